/*
 * Plays GameActivity through its levels. option picks a right or wrong answer button by comparing
 * each one with answer. answer reads the private field ans by reflection for EASY; for other
 * levels it evaluates the question text and formats it with "#.##". win and earned parse the
 * Winner dialog's message to learn the coins paid, and pass moves the main looper clock to drive
 * the countdown. The tests check the weekly limit dropping by one per answer, the falling bonus,
 * timeouts, and the Winner buttons: positive gives a new question, negative returns Home, and
 * neutral plays an ad for double coins.
 */
package com.rennoto.calculateandearn;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import androidx.test.platform.app.InstrumentationRegistry;

import com.rennoto.calculateandearn.entity.History;
import com.rennoto.calculateandearn.entity.UserData;
import com.rennoto.calculateandearn.ui.game.GameActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Job 7 (play) and the game's rules: questions and answers per level, the weekly limit, the
 * timeout and the Winner dialog's buttons.
 */
public class GameTest extends AppFlow {

    /**
     * The six answer buttons, in the order option searches them; the first match wins.
     */
    private static final int[] OPTIONS = {R.id.option1, R.id.option2, R.id.option3,
            R.id.option4, R.id.option5, R.id.option6};

    @Test
    public void theLevelsOpenAGameWhereARightAnswerPaysAndAnyAnswerCostsAChance() {
        Home home = signUp("Asha", "9876543210");
        click(home, R.id.mediumLevel);
        assertLevel(nextStarted(), "MEDIUM", 15);
        click(home, R.id.hardLevel);
        assertLevel(nextStarted(), "HARD", 20);
        click(home, R.id.easyLevel);
        Intent easy = nextStarted();
        assertLevel(easy, "EASY", 10);
        GameActivity game = start(GameActivity.class, easy);
        assertEquals("EASY", text(game, R.id.levelSelected));

        // A wrong answer still costs a chance: the limit drops from 50 to 49.
        click(option(game, false));
        assertEquals("Wrong Answer", title());
        assertEquals(49, user(uid()).getWeeklyLimit());
        click(dialog().getButton(BUTTON_POSITIVE));

        // On EASY the bonus falls by 6 over 3 seconds, and earned checks that the Winner dialog
        // counted that reduced bonus.
        int bonus = Integer.parseInt(text(game, R.id.bonusCoins));
        pass(3);
        assertEquals(bonus - 6, Integer.parseInt(text(game, R.id.bonusCoins)));
        click(option(game, true));
        assertEquals("Winner", title());
        int coins = earned(bonus - 6);
        click(dialog().getButton(BUTTON_NEGATIVE));

        assertEquals(Home.class.getName(), nextStarted().getComponent().getClassName());
        UserData asha = user(uid());
        assertEquals(coins, asha.getCoins());
        assertEquals(coins, asha.getTotalEarnedSoFar());
        assertEquals(coins, asha.getTotalEarnedInWeek());
        // Two answers, one wrong and one right, take the limit from 50 to 48.
        assertEquals(48, asha.getWeeklyLimit());
        History entry = asha.getHistory().get(0);
        assertEquals("game", entry.getType());
        assertEquals(coins, entry.getEarnedCoin());
    }

    @Test
    public void watchingAnAdAfterAWinDoublesTheCoins() {
        Home home = signUp("Asha", "9876543210");
        click(home, R.id.easyLevel);
        GameActivity game = follow(GameActivity.class);
        int coins = win(game);
        click(dialog().getButton(BUTTON_NEUTRAL));

        assertEquals("Pro Player", title());
        assertEquals("Yipee! Double Coins Earned.", toast());
        // The neutral button's ad doubles both the coins and the weekly total.
        assertEquals(2 * coins, user(uid()).getCoins());
        assertEquals(2 * coins, user(uid()).getTotalEarnedInWeek());
    }

    @Test
    public void withNoAdToWatchTheWinIsPaidOnceAndTheGameEnds() {
        System.setProperty("ads.nofill", "true");
        Home home = signUp("Asha", "9876543210");
        click(home, R.id.easyLevel);
        GameActivity game = follow(GameActivity.class);
        int coins = win(game);
        click(dialog().getButton(BUTTON_NEUTRAL));

        assertFalse("no ad, no endless wait", ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Home.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(coins, user(uid()).getCoins());
    }

    @Test
    public void aWinIsSavedWhenTheScreenClosesBeforeTheRecordArrives() {
        Home home = signUp("Asha", "9876543210");
        click(home, R.id.easyLevel);
        // Built with Robolectric directly rather than through start, so the lifecycle calls below
        // can be made by hand.
        GameActivity game = Robolectric.buildActivity(GameActivity.class, nextStarted()).setup().get();
        int coins = win(game);
        // performClick followed by runOneTask runs only the next queued task, so the screen is
        // paused, stopped and destroyed while the rest of the save is still pending; the win must
        // be stored anyway.
        dialog().getButton(BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        android.callActivityOnPause(game);
        android.callActivityOnStop(game);
        android.callActivityOnDestroy(game);
        idle();

        assertEquals(coins, user(uid()).getCoins());
        // Only one answer was given, so the limit is 49.
        assertEquals(49, user(uid()).getWeeklyLimit());
    }

    @Test
    public void eachLevelAsksASumWhoseAnswerIsAmongTheOptionsAndJudgesIt() {
        Home home = signUp("Asha", "9876543210");
        int[] levels = {R.id.easyLevel, R.id.mediumLevel, R.id.hardLevel};
        for (int level : levels) {
            click(home, level);
            GameActivity game = follow(GameActivity.class);
            String question = text(game, R.id.question);
            click(option(game, true));
            assertEquals(question, "Winner", title());
            click(dialog().getButton(BUTTON_POSITIVE));
            // The positive button moves on to a different question.
            assertNotEquals(question, text(game, R.id.question));
            click(option(game, false));
            assertEquals("Wrong Answer", title());
            click(dialog().getButton(BUTTON_NEGATIVE));
        }
    }

    @Test
    public void eachAnswerLowersTheWeeklyLimitAndNoneIsLeftToPlayAtZero() {
        Home home = signUp("Asha", "9876543210");
        click(home, R.id.easyLevel);
        GameActivity game = follow(GameActivity.class);
        click(option(game, false));
        assertEquals(49, user(uid()).getWeeklyLimit());
        click(dialog().getButton(BUTTON_POSITIVE));
        click(option(game, true));
        click(dialog().getButton(BUTTON_POSITIVE));
        assertEquals(48, user(uid()).getWeeklyLimit());
        click(option(game, false));
        assertEquals(47, user(uid()).getWeeklyLimit());
        click(dialog().getButton(BUTTON_POSITIVE));

        Intent next = null;
        // Keeps answering wrong and continuing until the game starts an intent. 47 chances remain,
        // so 50 rounds are enough, and a null result means the game never ended.
        for (int i = 0; i < 50 && next == null; i++) {
            click(option(game, false));
            click(dialog().getButton(BUTTON_POSITIVE));
            next = nextStarted();
        }
        assertNotNull("still playing", next);
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        assertEquals("Oops! Weekly Limit exceeded.", toast());
        assertEquals(0, user(uid()).getWeeklyLimit());

        // Reopening Home from that intent: with a limit of 0, the easy level starts nothing and
        // shows the toast again.
        Home again = start(Home.class, next);
        click(again, R.id.easyLevel);
        assertNull(nextStarted());
        assertEquals("Oops! Weekly Limit exceeded.", toast());
    }

    @Test
    public void aQuestionTimesOutAfterTheLevelsSeconds() {
        Home home = signUp("Asha", "9876543210");
        click(home, R.id.hardLevel);
        GameActivity game = follow(GameActivity.class);
        // HARD gives 20 seconds. After 19 the bonus reads 0 and no dialog is showing; one more
        // second brings the Timeout dialog.
        pass(19);
        assertEquals("0", text(game, R.id.bonusCoins));
        assertNull(dialog());
        pass(1);
        assertEquals("Timeout!", title());
        assertEquals("GAME OVER", text(game, R.id.timeInSec));
        assertEquals("-", text(game, R.id.bonusCoins));
        assertEquals(49, user(uid()).getWeeklyLimit());

        click(dialog().getButton(BUTTON_POSITIVE));
        // The next question restarts the bonus at 38, and a second timeout costs another chance,
        // bringing the limit to 48.
        assertEquals("38", text(game, R.id.bonusCoins));
        pass(20);
        assertEquals("Timeout!", title());
        assertEquals(48, user(uid()).getWeeklyLimit());
        click(dialog().getButton(BUTTON_NEGATIVE));
        assertEquals(Home.class.getName(), nextStarted().getComponent().getClassName());
    }

    private static void assertLevel(Intent intent, String type, int seconds) {
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(type, intent.getStringExtra("GAME_TYPE"));
        assertEquals(seconds, intent.getIntExtra("TIME", 0));
    }

    private static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String title() {
        return shadowOf(dialog()).getTitle().toString();
    }

    /** Answers right at once and returns the coins the Winner dialog offers. */
    private static int win(GameActivity game) {
        int bonus = Integer.parseInt(text(game, R.id.bonusCoins));
        click(option(game, true));
        return earned(bonus);
    }

    /** The coins the Winner dialog offers, checking the bonus it counted. */
    private static int earned(int bonus) {
        // Group 1 is the base coins and group 2 the bonus. For example, "You earned 10(Extra bonus
        // earned:14)" with a bonus of 14 returns 24.
        Matcher m = Pattern.compile("You earned (\\d+)\\(Extra bonus earned:(\\d+)\\)")
                .matcher(shadowOf(dialog()).getMessage());
        assertTrue(m.find());
        assertEquals(bonus, Integer.parseInt(m.group(2)));
        return Integer.parseInt(m.group(1)) + bonus;
    }

    /** The first option that is (or is not) the answer; the answer must be among the six. */
    private static Button option(GameActivity game, boolean right) {
        // hits counts the buttons showing the answer, and the assertion requires at least one.
        // found stays null when no button fits, for example when a wrong one is asked for but all
        // six show the answer.
        String answer = answer(game);
        Button found = null;
        int hits = 0;
        for (int id : OPTIONS) {
            Button button = game.findViewById(id);
            boolean isAnswer = button.getText().toString().equals(answer);
            hits += isAnswer ? 1 : 0;
            if (found == null && isAnswer == right) {
                found = button;
            }
        }
        assertTrue(text(game, R.id.question) + " = " + answer, hits > 0);
        return found;
    }

    /** EASY keeps its answer in a field; MEDIUM and HARD are worked out from the question. */
    private static String answer(GameActivity game) {
        // Only EASY reads the field; a missing or inaccessible field fails the test as an
        // AssertionError.
        if (text(game, R.id.levelSelected).equals("EASY")) {
            try {
                Field ans = GameActivity.class.getDeclaredField("ans");
                ans.setAccessible(true);
                return String.valueOf(ans.getInt(game));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // "#.##" rounds to two decimals and drops trailing zeros, so 8.0 becomes "8", 7.5 becomes
        // "7.5" and 3.3333 becomes "3.33". This matches how answers appear on the buttons.
        DecimalFormat format = new DecimalFormat();
        format.applyPattern("#.##");
        return format.format(evaluate(text(game, R.id.question)));
    }

    /** Evaluates a sum of positive whole numbers with * and / before + and -, left to right. */
    private static double evaluate(String question) {
        // Only digits and the four operators are tokens, so spaces and other characters are
        // ignored. For example, "12 + 6 / 4 - 3" gives 12 + 1.5 - 3 = 10.5.
        Matcher token = Pattern.compile("\\d+|[-+*/]").matcher(question);
        double total = 0;
        double term = 0;
        char add = '+';
        char times = 0;
        while (token.find()) {
            String t = token.group();
            char c = t.charAt(0);
            if (Character.isDigit(c)) {
                double n = Double.parseDouble(t);
                // A number starts a new term, or is multiplied into or divides the current term
                // when a * or / came before it.
                term = times == 0 ? n : times == '*' ? term * n : term / n;
            } else if (c == '*' || c == '/') {
                times = c;
            } else {
                // A + or - closes the current term, adding or subtracting it under the previous
                // sign, then records the new sign and clears the pending * or /.
                total = add == '+' ? total + term : total - term;
                add = c;
                times = 0;
            }
        }
        // The last term is never followed by an operator, so it is folded in here.
        return add == '+' ? total + term : total - term;
    }
}
