/*
 * Opens the leaderboard fragment and reads its TableLayout, whose rows are found by a view id
 * equal to their position (1, 2, …). Users saved through other set the weekly totals. The tests
 * check each row's rank, name, coin reward and rupee worth, and whether the signed-in user's row
 * is painted HIGHLIGHT. The table must rebuild as records change, even after logout. A layout pass
 * at 720×1280 checks the banner ad's 50dp height and that the table's parent is at least as tall
 * as the table.
 */
package com.rennoto.calculateandearn;

import static com.rennoto.calculateandearn.DashboardTest.other;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;

/**
 * Job 8: the weekly leaderboard, its rewards and where the signed-in user's row goes.
 */
public class LeaderboardTest extends AppFlow {

    private static final int HIGHLIGHT = Color.parseColor("#64B5F6");

    @Test
    public void theTopTenByWeeklyTotalEarnRewardsAndAUserPastThemGetsAnEleventhRow() {
        Home home = signUp("Asha", "9876543210");
        // User1 to User11 get weekly totals from 1100 down to 100, and Asha has none, so she ranks
        // 12th behind all eleven.
        for (int i = 1; i <= 11; i++) {
            save(other("User" + i, "90000000" + (10 + i), 1200 - 100 * i));
        }

        TableLayout table = board(home);
        // Rewards by row; worth is coins × 0.0012, so 4000 is 4.80 and 50 is 0.06. Row 11 is Asha,
        // shown with rank 12 and the last reward, while User11 is left off.
        String[] coins = {"4000", "2000", "1000", "500", "250", "125", "100", "100", "100", "100", "50"};
        String[] worth = {"4.80", "2.40", "1.20", "0.60", "0.30", "0.15", "0.12", "0.12", "0.12", "0.12", "0.06"};
        for (int row = 1; row <= 11; row++) {
            assertEquals(row == 11 ? "12" : String.valueOf(row), cell(table, row, 0).getText().toString());
            assertEquals(row == 11 ? "Asha" : "User" + row, cell(table, row, 1).getText().toString());
            assertEquals("Coins: " + coins[row - 1], cell(table, row, 2).getText().toString());
            assertEquals("Worth Rs: " + worth[row - 1], cell(table, row, 3).getText().toString());
            assertEquals(row == 11, highlighted(table, row));
        }
        // Only the top ten plus the signed-in user's row exist; there is no twelfth row.
        assertNull(table.findViewById(12));

        // Measured and laid out at a fixed size so that getHeight returns real pixel values.
        View screen = home.getWindow().getDecorView();
        screen.measure(MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1280, MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        View banner = ((ViewGroup) home.findViewById(R.id.leaderAd)).getChildAt(0);
        // The banner height is 50dp converted to pixels with the display density.
        assertEquals(Math.round(50 * home.getResources().getDisplayMetrics().density), banner.getHeight());
        assertTrue(((View) table.getParent()).getHeight() >= table.getHeight());
    }

    @Test
    public void aUserInTheTopTenIsHighlightedInPlaceAsTheBoardChanges() {
        Home home = signUp("Asha", "9876543210");
        // Asha's 0 weekly coins rank below Ravi's 500 and Mohan's 100, so she is row 3 and
        // highlighted, and no extra row is added.
        save(other("Ravi", "9000000001", 500));
        save(other("Mohan", "9000000002", 100));

        TableLayout table = board(home);
        assertEquals("Asha", cell(table, 3, 1).getText().toString());
        assertEquals(true, highlighted(table, 3));
        assertNull(table.findViewById(4));

        // Kiran at 1000 pushes Asha down to row 4; the highlight moves with her and leaves row 3.
        save(other("Kiran", "9000000003", 1000));
        assertEquals("Kiran", cell(table, 1, 1).getText().toString());
        assertEquals("Asha", cell(table, 4, 1).getText().toString());
        assertEquals("4", cell(table, 4, 0).getText().toString());
        assertEquals(false, highlighted(table, 3));
        assertEquals(true, highlighted(table, 4));
        assertNull(table.findViewById(5));
    }

    @Test
    public void theBoardStillRebuildsAfterALogoutWhileItIsShown() {
        Home home = signUp("Asha", "9876543210");
        TableLayout table = board(home);
        // After a logout, a saved record must still rebuild the shown table.
        home.logoutProfile(null);
        save(other("Ravi", "9000000001", 500));
        assertEquals("Ravi", cell(table, 1, 1).getText().toString());
    }

    private static TableLayout board(Home home) {
        return open(home, R.id.nav_leaderboard).getView().findViewById(R.id.tableLeaderboard);
    }

    /** Rank and name are cells of their own; coins and worth sit in a container each. */
    private static TextView cell(TableLayout table, int row, int column) {
        TableRow tableRow = table.findViewById(row);
        // Columns 0 and 1 are TextViews in the row; columns 2 and 3 are containers whose first
        // child is the text.
        return column < 2 ? (TextView) tableRow.getChildAt(column)
                : (TextView) ((ViewGroup) tableRow.getChildAt(column)).getChildAt(0);
    }

    private static boolean highlighted(TableLayout table, int row) {
        // The rank cell's background must be a ColorDrawable; its colour is compared with
        // HIGHLIGHT.
        return ((ColorDrawable) cell(table, row, 0).getBackground()).getColor() == HIGHLIGHT;
    }
}
