/*
 * Drives the Redeem screen and its four history tabs through the AppFlow helpers, writing users
 * with user and save and typing into the coin field. The redeem tests check the minimum, the
 * tiered money shown as coins are typed, the balance and records written on success, and the
 * once-per-cycle rule. cycle() computes the expected cycle days in India time. The tab tests fill
 * a history and read each tab's table through page(), tab(), rows() and texts(), selecting a tab
 * next to any page they need to read. Two tests leave Redeem after churning its tabs and then save
 * data.
 */
package com.rennoto.calculateandearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.rennoto.calculateandearn.entity.History;
import com.rennoto.calculateandearn.entity.RedeemHistory;
import com.rennoto.calculateandearn.entity.UserData;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Jobs 9 and 10: redeeming coins and the Redeem tabs, with the conversion and once-per-cycle rules.
 */
public class RedeemTest extends AppFlow {

    /**
     * cycle() anchors and formats its days in this zone, so the expected day does not shift with
     * the JVM's default zone.
     */
    static final TimeZone IST = TimeZone.getTimeZone("Asia/Kolkata");
    @Test
    public void redeemShowsTheTermsAndPaysOutAtTheMinimum() {
        Home home = signUp("Asha", "9876543210");
        String uid = uid();
        setCoins(uid, 600000);
        View redeem = open(home, R.id.nav_redeem).getView();
        String[] cycle = cycle(0);

        assertEquals("Available Coins: 600000", text(redeem, R.id.totalCoinsCanRedeem));
        assertEquals("Money will be transfer to your Paytm number: +91-9876543210",
                text(redeem, R.id.phoneNumberPaytm));
        assertEquals("- You need minimum 5 Lakh Coins to redeem.", text(redeem, R.id.minimumToDebit));
        // The processing texts show the cycle's Friday and Sunday upper-cased, so a month
        // abbreviation such as Jan must appear as JAN.
        assertEquals("- Every Payment will process on Friday(" + cycle[1].toUpperCase() + ").",
                text(redeem, R.id.processingDate));
        assertEquals("- You can expect your payment by Sunday(" + cycle[2].toUpperCase() + ").",
                text(redeem, R.id.processingEndDate));

        // One coin under the 500000 minimum is refused before anything is written, so the balance
        // stays at 600000.
        type(redeem, "499999");
        click(redeem.findViewById(R.id.redeemButton));
        assertEquals("You need minimum 500000 coins to redeem.", text(redeem, R.id.errorRedeem));
        assertEquals(600000, user(uid).getCoins());

        type(redeem, "500000");
        click(redeem.findViewById(R.id.redeemButton));
        assertEquals("Transaction initiated!", toast());
        assertEquals("Referral Program", shadowOf(dialog()).getTitle().toString());
        // 600000 minus the redeemed 500000 leaves 100000, shown at once on the same screen.
        assertEquals("Available Coins: 100000", text(redeem, R.id.totalCoinsCanRedeem));
        UserData after = user(uid);
        assertEquals(100000, after.getCoins());
        assertEquals(500000, after.getTotalRedeemedCoins());
        History entry = after.getHistory().get(0);
        // 500000 coins at the top rate of 0.0019 per coin pay 950.00; the entry starts Pending and
        // carries the current cycle's start and end.
        assertEquals(Arrays.asList("500000", "950.00", "Pending", "redeem", cycle[0], cycle[1]),
                Arrays.asList(entry.getRedeemedCoins(), entry.getMoney(), entry.getStatus(),
                        entry.getType(), entry.getCycleStart(), entry.getCycleEnd()));
        RedeemHistory record = after.getRedeemHistory().get(0);
        // The RedeemHistory record must reuse the History entry's receipt id, which links the two
        // lists, and starts under process.
        assertEquals(Arrays.asList(entry.getReceiptId(), 500000, "950.00", true, cycle[0], cycle[1]),
                Arrays.asList(record.getReceiptId(), record.getRedeemedCoin(), record.getMoney(),
                        record.isUnderProcess(), record.getCycleStart(), record.getCycleEnd()));
    }

    @Test
    public void typedCoinsShowTheHintTheBalanceOrTheMoneyByTier() {
        Home home = signUp("Asha", "9876543210");
        setCoins(uid(), 60000);
        View redeem = open(home, R.id.nav_redeem).getView();
        View button = redeem.findViewById(R.id.redeemButton);

        // 849 is one below the 850 a conversion needs, so no money is shown and the button stays
        // disabled.
        type(redeem, "849");
        assertEquals("To check conversion need minimum 850 Coins.", text(redeem, R.id.errorRedeem));
        assertEquals("", text(redeem, R.id.moneyShow));
        assertFalse(button.isEnabled());
        // 60001 is one coin over the 60000 balance.
        type(redeem, "60001");
        assertEquals("Insufficient Balance", text(redeem, R.id.errorRedeem));
        assertEquals("", text(redeem, R.id.moneyShow));
        assertFalse(button.isEnabled());

        // The pairs pin the tier edges: 850 and 12345 get 0.0012 per coin (14.814 shown as 14.81),
        // 20001 and 50000 get 0.0016 (32.0016 shown as 32.00), and 50001 and 60000 get 0.0019
        // (95.0019 shown as 95.00).
        String[][] tiers = {{"850", "1.02"}, {"12345", "14.81"}, {"20001", "32.00"},
                {"50000", "80.00"}, {"50001", "95.00"}, {"60000", "114.00"}};
        for (String[] tier : tiers) {
            type(redeem, tier[0]);
            // The typed amount is the assertion message, so a failure names the tier.
            assertEquals(tier[0], "Coins = Rs " + tier[1], text(redeem, R.id.moneyShow));
            assertEquals("", text(redeem, R.id.errorRedeem));
            assertTrue(button.isEnabled());
        }
        // Clearing the field disables the button again, even after valid amounts.
        type(redeem, "");
        assertFalse(button.isEnabled());
    }

    @Test
    public void onlyARedeemInThisCycleBlocksTheNext() {
        Home home = signUp("Asha", "9876543210");
        String uid = uid();
        UserData asha = user(uid);
        // The balance covers both attempts, so only the once-per-cycle rule can refuse the second.
        asha.setCoins(1200000);
        String[] last = cycle(-1);
        // A record from last week's cycle, still under process, must not count against this cycle.
        asha.setRedeemHistory(new ArrayList<>(Arrays.asList(redeemed("old", last))));
        save(asha);
        View redeem = open(home, R.id.nav_redeem).getView();

        type(redeem, "500000");
        click(redeem.findViewById(R.id.redeemButton));
        // The first redeem goes through despite the old record: 1200000 minus 500000 leaves
        // 700000.
        assertEquals(700000, user(uid).getCoins());

        type(redeem, "600000");
        click(redeem.findViewById(R.id.redeemButton));
        assertEquals("You can redeem only once in a week.", text(redeem, R.id.errorRedeem));
        assertEquals(700000, user(uid).getCoins());
        // The refused attempt changes neither the balance nor the records: the old one plus this
        // cycle's one make 2.
        assertEquals(2, user(uid).getRedeemHistory().size());
    }

    @Test
    public void theTabsSplitTheHistoryByStatus() {
        Home home = signUp("Asha", "9876543210");
        Fragment redeem = open(home, R.id.nav_redeem);
        // With no history both pages show their empty text; page 1 is readable without selecting
        // it because it is next to the current page.
        assertEquals("No History", text(page(redeem, 0), R.id.noHistory));
        assertEquals("No History", text(page(redeem, 1), R.id.noCompletedHistory));

        UserData asha = user(uid());
        List<History> history = new ArrayList<>();
        for (int i = 1; i <= 28; i++) {
            // 28 game entries on consecutive days, all older than the redeem and refund entries
            // that follow.
            history.add(new History(i, "game", time(i), "g" + i));
        }
        history.add(redeem("done", "20001", "32.00", "completed", time(29)));
        history.add(redeem("wait", "850", "1.02", "Pending", time(30)));
        History rejected = redeem("no", "900", "1.08", "Rejected", time(31));
        rejected.setReason("Wrong number");
        history.add(rejected);
        // A refund entry, built with the coin-count constructor and a null type, then marked
        // refund.
        History refund = new History(900, null, time(32), "back");
        refund.setStatus("refund");
        history.add(refund);
        asha.setHistory(history);
        save(asha);

        String header = "Receipt Id.|Date|Coins|Amount";
        String no = "no|31 Jan, 2024|Redeem: 900|Via: PAYTM|Reason: Wrong number|1.08|Rejected";
        List<String> all = rows(page(redeem, 0), R.id.tableHistory);
        // 32 entries go in but 31 rows come out: the header plus the newest 30, newest first, so
        // g1 and g2 drop out and g3 is the last row at index 30.
        assertEquals(31, all.size());
        // The refund row shows coins and Refunded with no Via cell; the rejected row puts its
        // reason before amount and status.
        assertEquals(Arrays.asList(header, "back|01 Feb, 2024|Coins: 900|Refunded", no),
                all.subList(0, 3));
        assertEquals("g3|03 Jan, 2024|Earned: 3|Via: Game|-", all.get(30));
        // Only the completed entry reaches this tab, its lowercase status shown as Completed.
        assertEquals(Arrays.asList(header, "done|29 Jan, 2024|Redeem: 20001|Via: PAYTM|32.00|Completed"),
                rows(page(redeem, 1), R.id.tableCompleted));
        // Selecting tab 2 puts page 3 next to the current page, so page() can read it.
        View pendingTab = tab(redeem, 2);
        View rejectedTab = page(redeem, 3);
        assertEquals(Arrays.asList(header, "wait|30 Jan, 2024|Redeem: 850|Via: PAYTM|1.02|Pending"),
                rows(pendingTab, R.id.tablePending));
        assertEquals(Arrays.asList(header, no), rows(rejectedTab, R.id.tableReject));

        // Clearing the history must switch the views already held to their empty texts, which
        // differ between the pending and rejected tabs.
        asha.setHistory(null);
        save(asha);
        assertEquals("No History", text(pendingTab, R.id.noPendingHistory));
        assertEquals(View.VISIBLE, pendingTab.findViewById(R.id.noPendingHistory).getVisibility());
        assertEquals("No Rejected History", text(rejectedTab, R.id.noRejectedHistory));
    }

    @Test
    public void noTabListenerOutlivesRedeemAfterTheTabsWereRebuilt() {
        Home home = signUp("Asha", "9876543210");
        Fragment redeem = open(home, R.id.nav_redeem);
        // Every tab is visited and the first selected last before Redeem is left.
        for (int i : new int[] {1, 2, 3, 0}) {
            tab(redeem, i);
        }
        open(home, R.id.nav_home);

        UserData asha = user(uid());
        // The save comes after Redeem is closed, the case the test name ties to the tabs'
        // listeners; the size check confirms the data was stored.
        asha.setHistory(new ArrayList<>(Arrays.asList(new History(3, "game", time(1), "g1"))));
        save(asha);
        assertEquals(1, user(uid()).getHistory().size());
    }

    @Test
    @Config(qualifiers = "de")
    public void onAGermanDeviceTheTabsReadEnglishTimesAndARedeemWithoutStatus() {
        Home home = signUp("Asha", "9876543210");
        UserData asha = user(uid());
        List<History> history = new ArrayList<>();
        // The null status is the redeem without status; the expected counts below show it only in
        // the first tab.
        for (String status : new String[] {"completed", "Pending", "Rejected", null}) {
            // time() formats with the default locale, so a literal keeps an English month
            // abbreviation in the stored time on a German device.
            history.add(redeem("r", "900", "1.08", status, "2024-Mar-05 10:00:00 AM"));
        }
        asha.setHistory(history);
        save(asha);
        Fragment redeem = open(home, R.id.nav_redeem);
        // Each tab shows its header plus its matching rows: all four entries in the first tab and
        // one in each of the others.
        assertEquals(Arrays.asList(5, 2, 2, 2), Arrays.asList(rows(page(redeem, 0), R.id.tableHistory).size(),
                rows(page(redeem, 1), R.id.tableCompleted).size(), rows(page(redeem, 2), R.id.tablePending).size(),
                rows(page(redeem, 3), R.id.tableReject).size()));
    }

    @Test
    public void noTabListenerOutlivesRedeemAfterATabViewWasRecreated() {
        Home home = signUp("Asha", "9876543210");
        Fragment redeem = open(home, R.id.nav_redeem);
        ViewPager pager = redeem.getView().findViewById(R.id.viewPager);
        for (int i : new int[] {0, 2, 3}) {
            // Detach and attach destroy and recreate the tab's view, as a pager or back stack does.
            Fragment tab = ((FragmentPagerAdapter) pager.getAdapter()).getItem(i);
            redeem.getChildFragmentManager().beginTransaction().detach(tab).commitNow();
            redeem.getChildFragmentManager().beginTransaction().attach(tab).commitNow();
        }
        open(home, R.id.nav_home);

        UserData asha = user(uid());
        // One pending and one rejected entry, the statuses the pending and rejected tabs show.
        asha.setHistory(new ArrayList<>(Arrays.asList(redeem("p", "850", "1.02", "Pending", time(1)),
                redeem("x", "900", "1.08", "Rejected", time(2)))));
        save(asha);
        assertEquals(2, user(uid()).getHistory().size());
    }

    private static void setCoins(String uid, int coins) {
        UserData user = user(uid);
        user.setCoins(coins);
        save(user);
    }

    /**
     * idle() runs after the text is set, before the caller reads the error text, the money text or
     * the button state.
     */
    private static void type(View redeem, String coins) {
        ((TextView) redeem.findViewById(R.id.redeemCoins)).setText(coins);
        idle();
    }

    /**
     * Builds a redeem entry from the given coins, money, status and time; the last two constructor
     * arguments are passed as null.
     */
    private static History redeem(String receipt, String coins, String money, String status, String time) {
        History history = new History(coins, money, status, time, "redeem", null, null);
        history.setReceiptId(receipt);
        return history;
    }

    /**
     * A record fixed at 500000 coins and under process, spanning the given cycle's start and end,
     * elements 0 and 1.
     */
    static RedeemHistory redeemed(String receipt, String[] cycle) {
        RedeemHistory record = new RedeemHistory();
        record.setReceiptId(receipt);
        record.setRedeemedCoin(500000);
        record.setUnderProcess(true);
        record.setCycleStart(cycle[0]);
        record.setCycleEnd(cycle[1]);
        return record;
    }

    /** A history time on day d of January 2024 (day 32 is 1 February), as the app writes it. */
    private static String time(int d) {
        // The local time becomes an instant in the default zone and SimpleDateFormat formats in
        // that same zone, so the text reads 10:00 AM on day d, with d = 1 the first day since
        // plusDays adds d - 1.
        return new SimpleDateFormat("yyyy-MMM-dd hh:mm:ss aa")
                .format(Date.from(LocalDate.of(2024, 1, 1).plusDays(d - 1).atTime(10, 0)
                        .atZone(ZoneId.systemDefault()).toInstant()));
    }

    /**
     * The Saturday, Friday and following Sunday (dd-MMM-yyyy, Asia/Kolkata) of the payment cycle
     * that runs now (weeks 0) or weeks from now.
     */
    static String[] cycle(int weeks) {
        ZoneId india = IST.toZoneId();
        // nextOrSame keeps a Friday as it is: run on a Friday, weeks 0 uses that day; run on a
        // Saturday, the Friday is six days ahead.
        LocalDate friday = LocalDate.now(india).with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY))
                .plusWeeks(weeks);
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy");
        format.setTimeZone(IST);
        String[] days = new String[3];
        // The start is six days before the Friday and the end two days after, so a Friday on the
        // 12th gives the 6th, 12th and 14th.
        LocalDate[] dates = {friday.minusDays(6), friday, friday.plusDays(2)};
        for (int i = 0; i < 3; i++) {
            // Start of day and formatter both use India time, so each instant formats back to the
            // same calendar day.
            days[i] = format.format(Date.from(dates[i].atStartOfDay(india).toInstant()));
        }
        return days;
    }

    /** Selects tab i of Redeem's ViewPager and returns that tab's view. */
    private static View tab(Fragment redeem, int i) {
        ((ViewPager) redeem.getView().findViewById(R.id.viewPager)).setCurrentItem(i);
        idle();
        return page(redeem, i);
    }

    /** The view of page i, which the ViewPager must hold (the current page or a neighbour). */
    private static View page(Fragment redeem, int i) {
        ViewPager pager = redeem.getView().findViewById(R.id.viewPager);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView();
    }

    /** The non-empty rows of a table, each as its texts joined by "|". */
    static List<String> rows(View root, int table) {
        List<String> rows = new ArrayList<>();
        // The TableLayout cast requires the id to name a table.
        ViewGroup layout = (TableLayout) root.findViewById(table);
        for (int i = 0; i < layout.getChildCount(); i++) {
            String row = texts(layout.getChildAt(i));
            // Children with no text at all are left out, so only rows that carry text are counted.
            if (!row.isEmpty()) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Depth-first: a TextView gives its own text, a ViewGroup joins its children's non-empty texts
     * with a bar, and any other view gives an empty string. A row whose TextViews read g3 and
     * Earned: 3 gives g3|Earned: 3.
     */
    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder joined = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) {
                joined.append(joined.length() > 0 ? "|" : "").append(text);
            }
        }
        return joined.toString();
    }
}
