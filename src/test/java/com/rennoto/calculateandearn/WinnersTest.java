/*
 * Checks the hourly winners popup opened from Home. winnersConfig writes a winners object of 24
 * names with showData, allCompleted and skip flags into the config that HomeTest.config installs,
 * and each test opens the popup and reads its table through cells(). openWinners and closeWinners
 * find the dialog by its fragment tag, so a popup must be closed before the next one is opened.
 * The system property that names the config file is cleared after every test.
 */
package com.rennoto.calculateandearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Job 14: the hourly winners popup that Home's Winners button opens from Remote Config.
 */
public class WinnersTest extends AppFlow {

    /**
     * Set by each test so the helpers can reach the activity; JUnit creates a new instance per
     * test.
     */
    private Home home;

    @After
    public void clearConfig() {
        // Clearing it keeps a later test from inheriting this test's config file or the missing
        // path.
        System.clearProperty("remoteconfig.file");
    }

    @Test
    public void thePopupListsTheDaysWinnersWithAmountsAndStatus() throws IOException {
        home = signUp("Asha", "9876543210");
        winnersConfig(true, false, Arrays.asList(2, 7));

        View popup = openWinners();

        assertEquals("Winners of 05 Jan, 2026", text(popup, R.id.dateWinner));
        assertEquals(View.GONE, popup.findViewById(R.id.noWinners).getVisibility());
        TableLayout table = popup.findViewById(R.id.tableWinner);
        // One header plus 24 winners, each followed by a divider: 1 + 48 = 49 children.
        assertEquals(1 + 24 * 2, table.getChildCount());
        assertEquals("[Index, Name, Amount, Status]", cells(table, -1).toString());
        assertEquals("[1, Winner 1, Rs. 3, Completed]", cells(table, 0).toString());
        assertEquals("[2, Winner 2, Rs. 1, Completed]", cells(table, 1).toString());
        // skip holds zero-based row positions: 2 and 7 are the rows with indexes 3 and 8, the only
        // ones marked Processing.
        assertEquals("[3, Winner 3, Rs. 2, Processing]", cells(table, 2).toString());
        assertEquals("[4, Winner 4, Rs. 1, Completed]", cells(table, 3).toString());
        assertEquals("[8, Winner 8, Rs. 1, Processing]", cells(table, 7).toString());
        assertEquals("[24, Winner 24, Rs. 1, Completed]", cells(table, 23).toString());
    }

    @Test
    public void allCompletedOverridesTheSkipListAndAnEmptyListMeansAllProcessing() throws IOException {
        home = signUp("Asha", "9876543210");

        winnersConfig(true, true, Arrays.asList(2, 7));
        TableLayout table = openWinners().findViewById(R.id.tableWinner);
        for (int row = 0; row < 24; row++) {
            assertEquals("Completed", cells(table, row).get(3));
        }
        // Closing first makes the next openWinners find a new dialog under the tag instead of this
        // one.
        closeWinners();

        // An empty skip list with allCompleted off turns every row to Processing, not Completed.
        winnersConfig(true, false, Collections.emptyList());
        table = openWinners().findViewById(R.id.tableWinner);
        for (int row = 0; row < 24; row++) {
            assertEquals("Processing", cells(table, row).get(3));
        }
    }

    @Test
    public void hiddenDataOrAFailedFetchShowsAMessage() throws IOException {
        home = signUp("Asha", "9876543210");

        winnersConfig(false, false, Arrays.asList(2));
        View popup = openWinners();
        assertEquals("Winners of 05 Jan, 2026", text(popup, R.id.dateWinner));
        assertEquals("No Data Available!", text(popup, R.id.noWinners));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.noWinners).getVisibility());
        assertEquals(0, ((TableLayout) popup.findViewById(R.id.tableWinner)).getChildCount());
        closeWinners();

        // A config path that does not exist makes the fetch fail.
        System.setProperty("remoteconfig.file", "/nonexistent/remote-config.json");
        popup = openWinners();
        assertEquals("Winners data not loaded.", toast());
        assertEquals(0, ((TableLayout) popup.findViewById(R.id.tableWinner)).getChildCount());
    }

    @Test
    public void closingThePopupBeforeTheFetchCompletesIsSafe() throws IOException {
        home = signUp("Asha", "9876543210");
        winnersConfig(true, false, Arrays.asList(2));

        // performClick is used in place of click() so the popup can be added and dismissed before
        // idle() lets the fetch finish.
        shown(home).requireView().findViewById(R.id.winners).performClick();
        home.getSupportFragmentManager().executePendingTransactions();
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("fragment_winner")).dismiss();
        home.getSupportFragmentManager().executePendingTransactions();
        // idle() now runs whatever work remains against the dismissed dialog; the activity must
        // still be running afterwards.
        idle();
        assertFalse(home.isFinishing());
    }

    private View openWinners() {
        click(shown(home).requireView().findViewById(R.id.winners));
        DialogFragment winner = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("fragment_winner");
        assertTrue(winner.getDialog().isShowing());
        return winner.requireView();
    }

    private void closeWinners() {
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("fragment_winner")).dismiss();
        idle();
    }

    /** The texts of a winner row (-1 for the header); the table puts a divider after each winner. */
    private static List<String> cells(TableLayout table, int row) {
        // The header is child 0 and winner row r is child 1 + 2r, past r dividers, so row 7 is
        // child 15.
        ViewGroup tableRow = (ViewGroup) table.getChildAt(row < 0 ? 0 : 1 + 2 * row);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < tableRow.getChildCount(); i++) {
            View cell = tableRow.getChildAt(i);
            // A cell wrapped in a layout is read through its first child.
            if (cell instanceof ViewGroup) {
                cell = ((ViewGroup) cell).getChildAt(0);
            }
            texts.add(((TextView) cell).getText().toString());
        }
        return texts;
    }

    private static void winnersConfig(boolean showData, boolean allCompleted, List<Integer> skip) throws IOException {
        List<String> names = new ArrayList<>();
        for (int i = 1; i <= 24; i++) {
            names.add("Winner " + i);
        }
        // LinkedHashMap keeps the keys in insertion order in the JSON.
        Map<String, Object> winners = new LinkedHashMap<>();
        winners.put("date", "05 Jan, 2026");
        winners.put("showData", showData);
        winners.put("allCompleted", allCompleted);
        winners.put("skip", skip);
        winners.put("winners", names);
        Map<String, String> config = new LinkedHashMap<>();
        config.put("app_version_name", BuildConfig.VERSION_NAME);
        // The winners object goes into the config as a JSON string, not as a nested object.
        config.put("winner_user_hourly", new Gson().toJson(winners));
        HomeTest.config(new Gson().toJson(config));
    }
}
