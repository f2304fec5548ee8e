/*
 * Checks the share screen and the profile screen for a freshly signed-up user. Sharing must show
 * the user's referral code, start a chooser around a plain-text send that contains the code, and
 * copy the code to the clipboard with a toast. The profile must show name, phone, coins, code, the
 * weekly limit text and a rank worked out against other saved users.
 */
package com.rennoto.calculateandearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;

import com.rennoto.calculateandearn.entity.UserData;

import org.junit.Test;

import java.util.Arrays;

/**
 * Jobs 12 and 13: sharing the referral code and the profile with the user's weekly rank.
 */
public class ShareProfileTest extends AppFlow {

    @Test
    public void shareShowsTheCodeSendsItAndCopiesIt() {
        Home home = signUp("Asha", "9876543210");
        String code = user(uid()).getMyRefrralCode();
        View share = open(home, R.id.nav_share).getView();
        assertEquals(code, text(share, R.id.referralCode));

        click(share.findViewById(R.id.shareButton));
        // The share button must start a chooser whose wrapped ACTION_SEND intent carries the code
        // in plain text.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Use code " + code + " while registering."));

        click(share.findViewById(R.id.copyButton));
        ClipboardManager clipboard = app().getSystemService(ClipboardManager.class);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", toast());
    }

    @Test
    public void profileShowsTheRecordAndTheRankByWeeklyEarnings() {
        Home home = signUp("Asha", "9876543210");
        UserData asha = user(uid());
        asha.setCoins(1234);
        asha.setTotalEarnedInWeek(300);
        save(asha);
        save(DashboardTest.other("u1", "9000000011", 500));
        save(DashboardTest.other("u2", "9000000012", 120));
        // Two others get values above Asha's 300 (500 and 301) and one gets a value below (120),
        // so rank 3 is expected; 301 shows that a single point more already ranks higher.
        save(DashboardTest.other("u3", "9000000013", 301));

        View profile = open(home, R.id.nav_profile).getView();

        assertEquals(Arrays.asList("Asha", "+91-9876543210", "1234", asha.getMyRefrralCode(), "50", "3"),
                Arrays.asList(text(profile, R.id.profileUserName), text(profile, R.id.profilePhoneNumber),
                        text(profile, R.id.profileCoins), text(profile, R.id.profileReferralCode),
                        text(profile, R.id.weeklyLimit), text(profile, R.id.profileRank)));
    }
}
