/*
 * Exercises the owner's Admin screen through the drawer after seeding users, either by signing up
 * and using the app's own screens or by saving records directly. Table rows are read back as
 * bar-joined texts and matched by prefix, and dialogs are answered through the latest AlertDialog.
 * Each outcome is checked twice: by the toast and by reading the users' records again from the
 * database. The owner signs up last in every test, so uid() afterwards returns the owner's uid.
 */
package com.rennoto.calculateandearn;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rennoto.calculateandearn.entity.History;
import com.rennoto.calculateandearn.entity.UserData;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Job 15: the owner's Admin screen, its payment cycles, row actions, resets, limits and replies.
 */
public class AdminTest extends AppFlow {

    @Test
    public void ownerPaysARedemptionOfTheLastCycle() {
        // This redemption falls in the current cycle, so the default view, which lists the
        // previous cycle, must not show it.
        redeemAs(signUp("Asha", "9876543210"), 500000);
        signUp("Ravi", "9123456780");
        String ravi = uid();
        UserData record = user(ravi);
        // Two pending entries, one two cycles back and one a single cycle back, each with a
        // matching redeem history; only the single-cycle-back entry should be listed.
        record.setHistory(new ArrayList<>(Arrays.asList(
                pending("r-old", RedeemTest.cycle(-2)), pending("r-last", RedeemTest.cycle(-1)))));
        record.setRedeemHistory(new ArrayList<>(Arrays.asList(
                RedeemTest.redeemed("r-old", RedeemTest.cycle(-2)),
                RedeemTest.redeemed("r-last", RedeemTest.cycle(-1)))));
        save(record);
        Home owner = signUp("Owner", "9000000000");

        View admin = open(owner, R.id.nav_admin).getView();
        // The stored time 2024-Jan-05 10:00:00 AM is shown as 05 Jan, 2024, the number gets the
        // +91- prefix, and the row adds the name and the payment way.
        assertEquals(Arrays.asList("Receipt Id.|Date|Number|Amount",
                        "r-last|05 Jan, 2024|+91-9123456780|Name: Ravi|Via: PAYTM|950.00|Pending"),
                RedeemTest.rows(admin, R.id.tableAdmin));
        assertEquals("Pending Transactions: (1)", owner.getSupportActionBar().getTitle().toString());

        click(row(admin, "r-last"));
        assertEquals("You paid to +91-9123456780?", shadowOf(dialog()).getMessage().toString());
        press(BUTTON_POSITIVE);
        assertEquals("You paid Rs.950.00 to +91-9123456780.", toast());
        UserData paid = user(ravi);
        // Paying touches only the listed entry: index 1 becomes completed and stops being under
        // process, while the older entry at index 0 stays Pending.
        assertEquals(Arrays.asList("Pending", "completed"),
                Arrays.asList(paid.getHistory().get(0).getStatus(), paid.getHistory().get(1).getStatus()));
        assertEquals(Arrays.asList(true, false), Arrays.asList(paid.getRedeemHistory().get(0).isUnderProcess(),
                paid.getRedeemHistory().get(1).isUnderProcess()));
    }

    @Test
    public void theToggleShowsThisCycleAndARejectRefundsTheCoins() {
        redeemAs(signUp("Asha", "9876543210"), 500000);
        String asha = uid();
        String receipt = user(asha).getHistory().get(0).getReceiptId();
        View admin = open(signUp("Owner", "9000000000"), R.id.nav_admin).getView();
        assertEquals("No Pending Transactions", text(admin, R.id.noPendingTransaction));
        assertEquals(View.VISIBLE, admin.findViewById(R.id.noPendingTransaction).getVisibility());

        click(admin.findViewById(R.id.toggleTransaction));
        assertEquals("Loading Upcoming Transactions...", toast());
        String today = today();
        // Row 1 is the first row after the header; its date is today in IST because the entry was
        // written just now.
        assertEquals(receipt + "|" + today + "|+91-9876543210|Name: Asha|Via: PAYTM|950.00|Pending",
                RedeemTest.rows(admin, R.id.tableAdmin).get(1));

        click(row(admin, receipt));
        press(BUTTON_NEGATIVE);
        // Negative opens a reason dialog. An empty reason is refused and leaves coins and status
        // unchanged: 100000 coins, which is 600000 minus the 500000 redeemed.
        answer("", BUTTON_POSITIVE);
        assertEquals("Invalid Data!", toast());
        assertEquals(100000, user(asha).getCoins());
        assertEquals("Pending", user(asha).getHistory().get(0).getStatus());

        click(row(admin, receipt));
        press(BUTTON_NEGATIVE);
        answer("Wrong number", BUTTON_POSITIVE);
        // After a valid reject the row ignores clicks, which shows as the latest dialog staying
        // the same object.
        AlertDialog last = dialog();
        click(row(admin, receipt));
        assertSame("a handled row takes no second action", last, dialog());
        UserData refunded = user(asha);
        // The refund returns the coins, 100000 + 500000 = 600000, and adds a refund entry after
        // the Rejected one, which carries the reason.
        assertEquals(600000, refunded.getCoins());
        History rejected = refunded.getHistory().get(0);
        History refund = refunded.getHistory().get(1);
        assertEquals(Arrays.asList("Rejected", "Wrong number", "refund", 500000),
                Arrays.asList(rejected.getStatus(), rejected.getReason(), refund.getStatus(), refund.getEarnedCoin()));
        assertEquals(false, refunded.getRedeemHistory().get(0).isUnderProcess());
    }

    @Test
    public void aRedeemMadeOnAGermanPhoneReachesTheOwnersList() {
        Locale english = Locale.getDefault();
        // The redeem runs under a German default locale, restored in finally so later tests keep
        // the original locale even if the redeem fails.
        Locale.setDefault(Locale.GERMAN);
        try {
            redeemAs(signUp("Asha", "9876543210"), 500000);
        } finally {
            Locale.setDefault(english);
        }
        View admin = open(signUp("Owner", "9000000000"), R.id.nav_admin).getView();
        click(admin.findViewById(R.id.toggleTransaction));
        // Header plus one row: the owner's list still reads a time written under the German
        // locale.
        assertEquals(2, RedeemTest.rows(admin, R.id.tableAdmin).size());
    }

    @Test
    public void resetPaysTheWeeksRanksThenRestoresEveryLimit() {
        // Expected bonus for ranks 1 to 12, highest weekly earner first.
        int[] bonus = {4000, 2000, 1000, 500, 250, 125, 100, 100, 100, 100, 50, 50};
        for (int i = 1; i <= 12; i++) {
            // Members e11 to e22 earn 100 to 1200 in the week, so e22 ranks first and e11 twelfth.
            save(member("e" + (i + 10), 100 * i, 3));
        }
        save(member("idle", 0, 7));
        View admin = open(signUp("Owner", "9000000000"), R.id.nav_admin).getView();

        click(admin.findViewById(R.id.resetLeaderboard));
        press(BUTTON_POSITIVE);
        assertEquals("Completed", toast());
        for (int rank = 1; rank <= 12; rank++) {
            // Rank r maps to member e(23 - r). Rank 1 is e22, with 1200 earned, and is expected at
            // 1000 + 4000 = 5000 coins, a weekly total of 0, a limit of 40 and a minimum of
            // 500000.
            UserData user = user("e" + (23 - rank));
            assertEquals(Arrays.asList(1000 + bonus[rank - 1], 0, 40, 500000),
                    Arrays.asList(user.getCoins(), user.getTotalEarnedInWeek(), user.getWeeklyLimit(),
                            user.getMinimumToDebit()));
            History leader = user.getHistory().get(0);
            assertEquals(Arrays.asList("leader", bonus[rank - 1]), Arrays.asList(leader.getType(), leader.getEarnedCoin()));
        }
        UserData idle = user("idle");
        // The member with nothing earned keeps 1000 coins, limit 7, minimum 1000 and an empty
        // history, so the reset passes such users over.
        assertEquals(Arrays.asList(1000, 7, 1000, 0),
                Arrays.asList(idle.getCoins(), idle.getWeeklyLimit(), idle.getMinimumToDebit(), idle.getHistory().size()));

        click(admin.findViewById(R.id.resetLeaderboard));
        // The neutral button resets only the weekly limit, setting it to 40 for everyone including
        // the owner; the minimum is left as it was.
        press(BUTTON_NEUTRAL);
        assertEquals("Weekly limit reset completed.", toast());
        assertEquals(40, user("idle").getWeeklyLimit());
        assertEquals(40, user(uid()).getWeeklyLimit());
        assertEquals(1000, user("idle").getMinimumToDebit());
    }

    @Test
    public void questionLimitAddsToEveryLimitAndRedeemLimitSetsEveryMinimum() {
        save(member("a", 0, 40));
        save(member("b", 0, 0));
        View admin = open(signUp("Owner", "9000000000"), R.id.nav_admin).getView();
        String owner = uid();

        click(admin.findViewById(R.id.resetLimit));
        // An empty number is refused and changes no limit.
        answer("", BUTTON_POSITIVE);
        assertEquals("Invalid Data!", toast());
        assertEquals(40, user("a").getWeeklyLimit());
        click(admin.findViewById(R.id.resetLimit));
        answer("5", BUTTON_POSITIVE);
        assertEquals("Question limit updated to 5.", toast());
        // The number is added to each limit, not set: 40 + 5 = 45, 0 + 5 = 5, and the owner's 50
        // from sign-up becomes 55.
        assertEquals(Arrays.asList(45, 5, 55), Arrays.asList(user("a").getWeeklyLimit(),
                user("b").getWeeklyLimit(), user(owner).getWeeklyLimit()));

        click(admin.findViewById(R.id.resetMin));
        answer("250000", BUTTON_POSITIVE);
        assertEquals("Minimum Redeem limit updated to 250000.", toast());
        // The redeem minimum, by contrast, is overwritten with the same value for every user.
        assertEquals(Arrays.asList(250000, 250000, 250000), Arrays.asList(user("a").getMinimumToDebit(),
                user("b").getMinimumToDebit(), user(owner).getMinimumToDebit()));
    }

    @Test
    public void aReplyShowsBesideTheUsersMessage() {
        Fragment feedback = open(signUp("Asha", "9876543210"), R.id.nav_feedback);
        String asha = uid();
        for (String message : new String[]{"Love the app", "Add more levels"}) {
            ((TextView) feedback.getView().findViewById(R.id.feedbackMessage)).setText(message);
            click(feedback.getView().findViewById(R.id.sendFeedback));
        }
        View admin = open(signUp("Owner", "9000000000"), R.id.nav_admin).getView();

        click(admin.findViewById(R.id.happy));
        assertEquals("Happy Me!", toast());
        String today = today();
        // Rows are numbered from 1 in the order the messages were sent, each with today's IST
        // date.
        assertEquals(Arrays.asList("Index|Name|Date|Message", "1|Asha|" + today + "|Love the app",
                "2|Asha|" + today + "|Add more levels"), RedeemTest.rows(admin, R.id.tableAdmin));
        click(row(admin, "1|"));
        press(BUTTON_NEGATIVE);
        answer("Thanks!", BUTTON_POSITIVE);

        // The reply is appended to the user's own message after a marker; it is not stored as a
        // separate field.
        assertEquals("Love the app REPLYMARK13 Thanks!", user(asha).getFeedBack().get(0).getMessage());
        View list = feedback.getChildFragmentManager().getFragments().get(0).getView();
        // The user's feedback list splits the message back into text and reply, shows No Reply
        // where there is none, and puts the later message first.
        assertEquals(Arrays.asList("Feedback|Reply", "Add more levels|No Reply", "Love the app|Thanks!"),
                RedeemTest.rows(list, R.id.tableFeedBack));
    }

    /** Today as the admin table shows a time the app wrote: the date in Asia/Kolkata. */
    private static String today() {
        SimpleDateFormat format = new SimpleDateFormat("dd MMM, yyyy");
        format.setTimeZone(RedeemTest.IST);
        return format.format(new Date());
    }

    private static void redeemAs(Home home, int coins) {
        UserData user = user(uid());
        // The balance is the amount plus 100000, so after redeeming 500000 the user holds 100000.
        user.setCoins(coins + 100000);
        save(user);
        // The redemption is made through the Redeem screen itself rather than seeded, so the app
        // writes the entry.
        View redeem = open(home, R.id.nav_redeem).getView();
        ((TextView) redeem.findViewById(R.id.redeemCoins)).setText(String.valueOf(coins));
        click(redeem.findViewById(R.id.redeemButton));
    }

    private static History pending(String receipt, String[] cycle) {
        // The fixed time and amounts produce the row the admin tests expect; the cycle pair places
        // the entry in the cycle offset passed in.
        History history = new History("500000", "950.00", "Pending", "2024-Jan-05 10:00:00 AM", "redeem",
                cycle[0], cycle[1]);
        history.setReceiptId(receipt);
        return history;
    }

    private static UserData member(String uid, int weekly, int limit) {
        UserData user = new UserData();
        user.setUid(uid);
        user.setName(uid);
        user.setPhoneNumber("9999999999");
        // Every member starts at 1000 coins and a 1000 minimum so that changes made by a reset are
        // easy to read. The empty history makes any new entry index 0.
        user.setCoins(1000);
        user.setTotalEarnedInWeek(weekly);
        user.setWeeklyLimit(limit);
        user.setMinimumToDebit(1000);
        user.setHistory(new ArrayList<>());
        return user;
    }

    /** The row of the admin table whose texts start with the given text. */
    private static View row(View admin, String start) {
        ViewGroup table = admin.findViewById(R.id.tableAdmin);
        for (int i = 0; i < table.getChildCount(); i++) {
            // Texts are joined across the row, so the prefix can be a receipt id or an index
            // followed by a bar.
            if (RedeemTest.texts(table.getChildAt(i)).startsWith(start)) {
                return table.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + start);
    }

    private static void press(int button) {
        // Idling after the click lets the dialog's database writes and toast finish before the
        // caller asserts.
        dialog().getButton(button).performClick();
        idle();
    }

    /** Types into the latest dialog's text field and presses one of its buttons. */
    private static void answer(String text, int button) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        press(button);
    }
}
