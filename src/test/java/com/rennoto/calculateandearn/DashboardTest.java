/*
 * Checks Home's dashboard against saved user records. Each test saves users with chosen coins,
 * weekly totals or limits, opens Home, and reads the figures from the shown fragment's view. The
 * extra-chance button is pressed with and without an ad available; the ads.nofill system property
 * selects which. HomeFragment's static callUpdateCoins and callAnimator are driven directly to
 * credit an ad reward, which is then checked in the coins, the weekly and lifetime totals, the
 * history and the redeem listing. other builds bare UserData records, and LeaderboardTest uses it
 * too.
 */
package com.rennoto.calculateandearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.rennoto.calculateandearn.entity.History;
import com.rennoto.calculateandearn.entity.UserData;
import com.rennoto.calculateandearn.ui.game.GameActivity;
import com.rennoto.calculateandearn.ui.home.HomeFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Jobs 6 and 18: the dashboard's figures, extra chances from an ad, and the ad reward calls.
 */
public class DashboardTest extends AppFlow {

    @Test
    public void theDashboardShowsTheFiguresAndAnAdEarnsExtraChances() {
        signUp("Asha", "9876543210");
        UserData asha = user(uid());
        asha.setCoins(900);
        asha.setTotalEarnedInWeek(300);
        save(asha);
        save(other("Ravi", "9000000001", 500));
        save(other("Mohan", "9000000002", 100));

        Home home = start(Home.class, new Intent(app(), Home.class));
        View dashboard = shown(home).getView();
        assertEquals("900", text(dashboard, R.id.currentCoins));
        assertEquals("300", text(dashboard, R.id.earnedInWeek));
        // Weekly totals are Ravi 500, Asha 300 and Mohan 100, so Asha ranks 2.
        assertEquals("2", text(dashboard, R.id.homeRank));
        // Mohan at 1000 would push Asha to third, but the rank shown stays 2 because it is read
        // once.
        save(other("Mohan", "9000000002", 1000));
        assertEquals("the rank is read once", "2", text(dashboard, R.id.homeRank));

        // With ads.nofill set, the press must not leave its dialog showing and must leave the
        // weekly limit at 50.
        System.setProperty("ads.nofill", "true");
        click(dashboard.findViewById(R.id.earnChance));
        assertFalse("no ad, no endless wait", ShadowDialog.getLatestDialog().isShowing());
        assertEquals(50, user(uid()).getWeeklyLimit());
        // Cleared before the second press so that an ad is available this time.
        System.clearProperty("ads.nofill");
        click(dashboard.findViewById(R.id.earnChance));
        assertEquals("Extra chances added!", toast());
        int limit = user(uid()).getWeeklyLimit();
        // The limit is accepted as 53 or 54, which is 3 or 4 extra chances added to 50.
        assertTrue("limit " + limit, limit == 53 || limit == 54);
    }

    @Test
    public void extraChancesLetAUserWithNoneLeftPlayAgain() {
        signUp("Asha", "9876543210");
        UserData asha = user(uid());
        // A limit of 0 makes the easy level refuse with a toast; after extra chances are earned,
        // the same click starts GameActivity.
        asha.setWeeklyLimit(0);
        save(asha);
        Home home = start(Home.class, new Intent(app(), Home.class));
        click(home, R.id.easyLevel);
        assertEquals("Oops! Weekly Limit exceeded.", toast());

        click(home, R.id.earnChance);
        assertEquals("Extra chances added!", toast());
        click(home, R.id.easyLevel);
        assertEquals(GameActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void anAdRewardIsCreditedCountedUpAndListedAsVideo() {
        signUp("Ravi", "9000000001");
        // The argument is evaluated before Asha's signup, while uid() is still Ravi's, so Asha
        // signs up with Ravi's referral code and starts at 150 coins.
        Home home = signUp("Asha", "9876543210", user(uid()).getMyRefrralCode());
        View dashboard = shown(home).getView();
        assertEquals("150", text(dashboard, R.id.currentCoins));

        // The reward value comes from callAnimator. The main looper then runs three seconds ahead
        // so delayed updates land before the texts are read.
        HomeFragment.callUpdateCoins();
        idle();
        int reward = HomeFragment.callAnimator();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(String.valueOf(150 + reward), text(dashboard, R.id.currentCoins));
        assertEquals(String.valueOf(150 + reward), text(dashboard, R.id.earnedInWeek));
        UserData asha = user(uid());
        assertEquals(150 + reward, asha.getCoins());
        assertEquals(150 + reward, asha.getTotalEarnedSoFar());
        assertEquals(150 + reward, asha.getTotalEarnedInWeek());
        // The ad reward is the second history entry; its type is "ads" and it earned exactly the
        // reward.
        History ad = asha.getHistory().get(1);
        assertEquals("ads", ad.getType());
        assertEquals(reward, ad.getEarnedCoin());
        assertTrue(RedeemTest.texts(open(home, R.id.nav_redeem).getView()).contains("Action: Video"));

        // Forty more rewards; every "ads" entry must lie between 21 and 100 coins inclusive, while
        // entries of other types are not checked.
        for (int i = 0; i < 40; i++) {
            HomeFragment.callUpdateCoins();
            idle();
        }
        for (History entry : user(uid()).getHistory()) {
            assertTrue(entry.getType() + " " + entry.getEarnedCoin(),
                    !entry.getType().equals("ads") || entry.getEarnedCoin() >= 21 && entry.getEarnedCoin() <= 100);
        }
    }

    /**
     * The uid is built from the phone, so saving a record for the same phone again, as with Mohan
     * above, writes to the same uid.
     */
    static UserData other(String name, String phone, int weekly) {
        UserData user = new UserData();
        user.setUid("uid-" + phone);
        user.setName(name);
        user.setPhoneNumber(phone);
        user.setTotalEarnedInWeek(weekly);
        return user;
    }
}
