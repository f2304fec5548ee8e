/*
 * Runs a timed arithmetic quiz in which a correct pick earns coins and every miss or timeout uses
 * up one play from a weekly limit. onCreate sets up the ads, reads GAME_TYPE and TIME from the
 * intent, builds a question with six shuffled choices for that level, and starts a countdown that
 * lowers a bonus counter by 2 on each tick. A tap on any option goes through optionVerify, which
 * cancels the timer, checks the answer and opens a win or loss dialog. Wins add random coins plus
 * the remaining bonus to the user's Firebase Realtime Database record, and losses lower the weekly
 * limit there and in SharedPreferences "LIMIT". The asynchronous database listeners and the ad
 * callbacks share state through fields such as limitUpdated, finalUpdatedCoins, gameType and the
 * stored answers.
 */
package com.rennoto.calculateandearn.ui.game;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.rennoto.calculateandearn.Home;
import com.rennoto.calculateandearn.R;
import com.rennoto.calculateandearn.entity.History;
import com.rennoto.calculateandearn.entity.UserData;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

public class GameActivity extends AppCompatActivity {

    /**
     * Banner view built in onCreate and released in onDestroy.
     */
    private AdView mAdView;

    /**
     * Interstitial whose listener credits the doubled coins; it is only loaded when the player
     * taps Watch after a correct answer.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * Set by the asynchronous updateCoins and updateFalse listeners, false once a stored weekly
     * limit is found at zero; the Yes buttons after a win and after the ad read it to choose
     * between another question and going home.
     */
    private boolean limitUpdated = true;

    /**
     * bonus holds the running bonus as text, and handleTrue parses it back into the reward, so
     * this label is also game state.
     */
    private TextView level, time, bonus;

    /**
     * One timer per question: handleData replaces it, and an answer or onDestroy cancels it.
     */
    private CountDownTimer countDownTimer;

    /**
     * Matched case-insensitively in generateGameData, but used as an exact key in bonusMap.
     */
    private String gameType;

    /**
     * Question length in seconds, 10 when the intent carries no TIME extra.
     */
    private int seconds;

    /**
     * Shown while the interstitial loads; onAdLoaded and onError dismiss it.
     */
    ProgressDialog progress;

    //Options
    private Button option1, option2, option3, option4, option5, option6;

    //right ans
    private int ans;

    //Value ranges
    private static int easyMax = 1500, easyMin = 50, hardMax = 80000000;

    /**
     * Coin total set aside when Watch is tapped; onAdLoaded credits it doubled, onError credits it
     * once, and both reset it to 0.
     */
    private int finalUpdatedCoins = 0;

    /**
     * Formatted text answers for MEDIUM and HARD; a non-null value sends optionVerify to string
     * comparison. Only mediumLevel and hardLevel assign them, and nothing here clears them.
     */
    private String midAns, hardAns;

    //Qustion
    private TextView qustion;

    /**
     * Most recent listener registered by updateCoins or updateFalse, kept so onDestroy can detach
     * it.
     */
    private ValueEventListener valueEventListener;

    /**
     * Points at userData/<uid>, and each update call reassigns it; the listeners remove themselves
     * through this field.
     */
    private DatabaseReference userDataDBRef;

    /**
     * Starting bonus per level. A gameType that is not exactly one of these keys gets null, the
     * label shows "null", and the first tick's failed parse turns it into 0.
     */
    private static Map<String, Integer> bonusMap = new HashMap<>();

    static {
        // With 2 taken off per tick, EASY's 20 reaches 0 after ten ticks and then goes negative.
        bonusMap.put("EASY", 20);
        bonusMap.put("MEDIUM", 30);
        bonusMap.put("HARD", 40);
    }

    /**
     * Range for createRandomCoins, chosen per level in generateGameData.
     */
    int randomMaxCoin = 0, randomMinCoin = 0;

    /**
     * Integer choices for EASY. generateGameData clears them so each question gets exactly six.
     */
    List<Integer> options = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide every view id looked up below, or findViewById returns null and
        // the first setText fails.
        setContentView(R.layout.activity_game);

        // Container that receives the banner created below.
        LinearLayout adContainer = findViewById(R.id.adViewGame);
        // Initialize the Audience Network SDK
        AudienceNetworkAds.initialize(getApplicationContext());
        // Create a banner ad view
        mAdView = new AdView(getApplicationContext(),
                "YOUR_BANNER_PLACEMENT_ID",
                AdSize.BANNER_HEIGHT_50);
        // Add the ad view to your activity layout
        adContainer.addView(mAdView);
        // Request an ad
        mAdView.loadAd();

        // Created once and reused for every Watch tap.
        progress = new ProgressDialog(this);

        // Sets up the listener now, so the Watch button only has to call loadAd.
        loadInterAd();

        level = findViewById(R.id.levelSelected);
        time = findViewById(R.id.timeInSec);
        bonus = findViewById(R.id.bonusCoins);

        // Selects the question generator, the coin range and the starting bonus.
        gameType = getIntent().getStringExtra("GAME_TYPE");

        seconds = getIntent().getIntExtra("TIME", 10);

        option1 = findViewById(R.id.option1);
        option2 = findViewById(R.id.option2);
        option3 = findViewById(R.id.option3);
        option4 = findViewById(R.id.option4);
        option5 = findViewById(R.id.option5);
        option6 = findViewById(R.id.option6);

        qustion = findViewById(R.id.question);

        // Order matters: the question and choices are filled in first, then handleData sets the
        // labels and starts the timer.
        generateGameData(gameType);
        handleData();
    }

    /**
     * Resets the choices, sets the coin range and builds one question for the level. An unmatched
     * type leaves the previous question and the coin range unchanged.
     */
    private void generateGameData(String typeREceived) {
        options.clear();
        if ("EASY".equalsIgnoreCase(typeREceived)) {
            // createRandomCoins returns min to max-1, so EASY gives 5..14, MEDIUM 5..19 and HARD
            // 5..24.
            randomMaxCoin = 15;
            randomMinCoin = 5;
            easyLevel();
        } else if ("MEDIUM".equalsIgnoreCase(typeREceived)) {
            randomMaxCoin = 20;
            randomMinCoin = 5;
            mediumLevel();
        } else if ("HARD".equalsIgnoreCase(typeREceived)) {
            randomMaxCoin = 25;
            randomMinCoin = 5;
            hardLevel();
        }
    }

    /**
     * Resets the level label and bonus to the level's starting value, then starts a fresh
     * countdown for this question.
     */
    private void handleData() {
        level.setText(gameType);
        bonus.setText(String.valueOf(bonusMap.get(gameType)));
        countDownGame(seconds);
    }

    /**
     * Counts down secCount seconds with roughly one tick per second. Each tick lowers the bonus
     * label by 2; onFinish counts a timeout as a loss.
     */
    private void countDownGame(int secCount) {
        countDownTimer = new CountDownTimer(secCount * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Integer division shows whole seconds left, for example 7400 ms becomes "7s".
                time.setText(String.valueOf(millisUntilFinished / 1000) + "s");
                int bonusEarned = 0;
                try {
                    // Text that is not a number, such as "-" after a timeout, leaves bonusEarned
                    // at 0, so the label restarts from "0" and not from a parse exception. The
                    // value can go below zero.
                    bonusEarned = Integer.parseInt(bonus.getText().toString()) - 2;
                } catch (Exception e) {
                }
                bonus.setText(String.valueOf(bonusEarned));
            }

            // Timeout path: the label shows "-", updateFalse charges one play, and the player
            // picks Yes for a new question or No for Home.
            public void onFinish() {
                time.setText("GAME OVER");
                bonus.setText("-");
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(GameActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                // Not cancelable, so the back key cannot close the dialog and leave the screen
                // with no question running.
                builder.setCancelable(false);
                builder.setIcon(R.drawable.sign);
                builder.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Yes here starts a new question without reading the stored limit,
                                // unlike the Yes button in handleFalse.
                                generateGameData(gameType);
                                handleData();
                            }
                        });
                builder.setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent goToHome = new Intent(getApplicationContext(), Home.class);
                                GameActivity.this.startActivity(goToHome);
                                // Finishes this activity and the ones beneath it in the task, so
                                // Home is left as the only screen.
                                GameActivity.this.finishAffinity();
                            }
                        });
                // Called before the dialog appears, but its read and write finish later on a
                // listener callback.
                updateFalse();
                builder.setMessage("Do you want to play Again?");
                builder.setTitle("Timeout!");
                AlertDialog alert = builder.create();
                alert.show();
            }
        }.start();
    }

    /**
     * Builds an addition/subtraction question that evaluates to ans. ans and the five distractors
     * are (int)(50 + r*1500), so each lies in 50..1549, and a distractor can equal ans.
     */
    private void easyLevel() {
        ans = (int) (easyMin + Math.random() * (easyMax));
        int option1Val = (int) (easyMin + Math.random() * (easyMax));
        int option2Val = (int) (easyMin + Math.random() * (easyMax));
        int option4Val = (int) (easyMin + Math.random() * (easyMax));
        int option5Val = (int) (easyMin + Math.random() * (easyMax));
        int option6Val = (int) (easyMin + Math.random() * (easyMax));
        System.out.println(ans);
        StringBuilder qustionStr = new StringBuilder();
        options.add(option1Val);
        options.add(option2Val);
        options.add(ans);
        options.add(option4Val);
        options.add(option5Val);
        options.add(option6Val);
        // Shuffles so the right value can land on any button. Because buttons are checked by
        // value, a distractor equal to ans also counts as correct.
        Collections.shuffle(options);
        // Math.random()*2+1 lies in [1,3), so one or two operands are made, each between 100 and
        // 599.
        int numberOfOperands = (int) (Math.random() * 2 + 1);
        List<Integer> operator = new ArrayList<>();
        List<Integer> operand = new ArrayList<>();
        for (int i = 0; i < numberOfOperands; i++) {
            int op = (int) (Math.random() * 2 + 1);
            int val = (int) (Math.random() * 500 + 100);
            operator.add(op);
            operand.add(val);
        }
        Collections.sort(operator);
        if (operator.size() == 1) {
            if (operator.get(0) == 1) {
                // One operator of 1 means the value is written as (ans-x)+x, for example ans 300
                // and x 450 give "-150+450".
                qustionStr.append(ans - operand.get(0));
                qustionStr.append('+');
                qustionStr.append(operand.get(0));
            } else if (operator.get(0) == 2) {
                // Operator 2 writes (ans+x)-x, for example ans 300 and x 450 give "750-450".
                qustionStr.append(ans + operand.get(0));
                qustionStr.append('-');
                qustionStr.append(operand.get(0));
            }
        } else if (operator.size() == 2) {
            // With two operands the operators are ignored and a third term makes the sum equal
            // ans. For example ans 1200, x 300, y 400 give t=-500 and "300+400+500", while ans 500
            // gives t=200 and "300+400-200".
            int totalLength = operand.get(0) + operand.get(1) - ans;
            if (totalLength < 0) {
                qustionStr.append(operand.get(0));
                qustionStr.append('+');
                qustionStr.append(operand.get(1));
                qustionStr.append('+');
                qustionStr.append(Math.abs(totalLength));
            } else {
                qustionStr.append(operand.get(0));
                qustionStr.append('+');
                qustionStr.append(operand.get(1));
                qustionStr.append('-');
                qustionStr.append(totalLength);
            }
        }
        populateOptions(options, qustionStr.toString());
    }

    /**
     * Builds a MEDIUM question of two, three or four operands, each in 50..1549, using +, - and /.
     * The result is computed as a double in the order the string reads, then formatted to text.
     */
    private void mediumLevel() {
        int type = (int) (Math.random() * 3 + 1);
        double result = 0;
        StringBuilder qusString = new StringBuilder();
        if (type == 1) {
            int val1 = (int) (easyMin + Math.random() * (easyMax));
            int val2 = (int) (easyMin + Math.random() * (easyMax));
            // oper 1 adds, 2 subtracts and 3 divides.
            int oper = (int) (Math.random() * 3 + 1);
            if (oper == 3) {
                // Dividing as a double keeps the fraction, so 700/1200 becomes about 0.5833, later
                // shown as "0.58".
                result = val1 / (double) val2;
                qusString.append(val1);
                qusString.append('/');
                qusString.append(val2);
            }
            if (oper == 2) {
                result = val1 - val2;
                qusString.append(val1);
                qusString.append('-');
                qusString.append(val2);
            }
            if (oper == 1) {
                result = val1 + val2;
                qusString.append(val1);
                qusString.append('+');
                qusString.append(val2);
            }
        }
        if (type == 2) {
            int val1 = (int) (easyMin + Math.random() * (easyMax));
            int val2 = (int) (easyMin + Math.random() * (easyMax));
            int val3 = (int) (easyMin + Math.random() * (easyMax));
            int oper1 = (int) (Math.random() * 3 + 1);
            int oper2 = (int) (Math.random() * 3 + 1);
            boolean firstCompleted = false;
            // The checks run division, then subtraction, then addition. firstCompleted makes a
            // later operator append val3 and not start again, for example opers 3 and 2 give
            // "val1/val2-val3". When both opers are equal, only val1 and val2 are used.
            if (oper1 == 3 || oper2 == 3) {
                result = val1 / (double) val2;
                qusString.append(val1);
                qusString.append('/');
                qusString.append(val2);
                firstCompleted = true;
            }

            if (oper1 == 2 || oper2 == 2) {
                if (firstCompleted) {
                    result -= val3;
                    qusString.append('-');
                    qusString.append(val3);
                } else {
                    result = val1 - val2;
                    qusString.append(val1);
                    qusString.append('-');
                    qusString.append(val2);
                    firstCompleted = true;
                }
            }
            if (oper1 == 1 || oper2 == 1) {
                if (firstCompleted) {
                    qusString.append('+');
                    qusString.append(val3);
                    result += val3;
                } else {
                    result = val1 + val2;
                    qusString.append(val1);
                    qusString.append('+');
                    qusString.append(val2);
                }
            }
        }

        if (type == 3) {
            int val1 = (int) (easyMin + Math.random() * (easyMax));
            int val2 = (int) (easyMin + Math.random() * (easyMax));
            int val3 = (int) (easyMin + Math.random() * (easyMax));
            int val4 = (int) (easyMin + Math.random() * (easyMax));
            int oper1 = (int) (Math.random() * 3 + 1);
            int oper2 = (int) (Math.random() * 3 + 1);
            int oper3 = (int) (Math.random() * 3 + 1);
            boolean firstCompleted = false;
            // Only one value can repeat among three operators, so at most one of these three pair
            // tests holds.
            if ((oper1 == 3 && oper2 == 3) || (oper2 == 3 && oper3 == 3) || (oper3 == 3 && oper1 == 3)) {
                result = (val1 / (double) val2) / val3;
                qusString.append(val1);
                qusString.append('/');
                qusString.append(val2);
                qusString.append('/');
                qusString.append(val3);
                firstCompleted = true;
            }
            if ((oper1 == 2 && oper2 == 2) || (oper2 == 2 && oper3 == 2) || (oper3 == 2 && oper1 == 2)) {
                result = val1 - val2 - val3;
                qusString.append(val1);
                qusString.append('-');
                qusString.append(val2);
                qusString.append('-');
                qusString.append(val3);
                firstCompleted = true;
            }
            if ((oper1 == 1 && oper2 == 1) || (oper2 == 1 && oper3 == 1) || (oper3 == 1 && oper1 == 1)) {
                result = val1 + val2 + val3;
                qusString.append(val1);
                qusString.append('+');
                qusString.append(val2);
                qusString.append('+');
                qusString.append(val3);
                firstCompleted = true;
            }
            // oper3 sets the sign of the fourth term, and division maps to "+", so opers 2,2,3
            // give "val1-val2-val3+val4".
            if (firstCompleted && oper3 == 3) {
                result += val4;
                qusString.append('+');
                qusString.append(val4);
            }

            if (firstCompleted && oper3 == 2) {
                result -= val4;
                qusString.append('-');
                qusString.append(val4);
            }

            if (firstCompleted && oper3 == 1) {
                result += val4;
                qusString.append('+');
                qusString.append(val4);
            }
            // Reached when all three operators differ, which gives a fixed "a/b+c+d" form.
            if (!firstCompleted) {
                result = (val1 / (double) val2) + val3 + val4;
                qusString.append(val1);
                qusString.append('/');
                qusString.append(val2);
                qusString.append('+');
                qusString.append(val3);
                qusString.append('+');
                qusString.append(val4);
            }
        }
        // "#.##" prints up to two decimals, drops trailing zeros and has no grouping, so 250/50
        // shows "5" and 700/1200 shows "0.58".
        DecimalFormat df = new DecimalFormat();
        df.applyPattern("#.##");
        String newAns = df.format(result);
        List<String> optionList = new ArrayList<>();
        // Distractors use the same format, so they look like the answer. Those cast to int show no
        // decimals.
        optionList.add(df.format((easyMin + Math.random() * (easyMax))));
        optionList.add(df.format((easyMin + Math.random() * (easyMax))));
        optionList.add(newAns);
        optionList.add(df.format((int) (easyMin + Math.random() * (easyMax))));
        optionList.add(df.format((easyMin + Math.random() * (easyMax))));
        optionList.add(df.format((int) (easyMin + Math.random() * (easyMax))));
        Collections.shuffle(optionList);
        // Setting midAns makes every later tap use string comparison for the rest of this
        // activity.
        midAns = newAns;
        populateMidOptions(optionList, qusString.toString());
    }

    /**
     * Shows the MEDIUM question at text size 30 and the six string choices in shuffled order; the
     * list must have at least six entries.
     */
    private void populateMidOptions(List<String> options, String qus) {
        qustion.setText(qus);
        qustion.setTextSize(30);
        option1.setText(options.get(0));
        option2.setText(options.get(1));
        option3.setText(options.get(2));
        option4.setText(options.get(3));
        option5.setText(options.get(4));
        option6.setText(options.get(5));
    }

    /**
     * Shows the integer choices and leaves the question's text size as the layout or an earlier
     * call set it.
     */
    private void populateOptions(List<Integer> options, String qus) {
        qustion.setText(qus);
        option1.setText(String.valueOf(options.get(0)));
        option2.setText(String.valueOf(options.get(1)));
        option3.setText(String.valueOf(options.get(2)));
        option4.setText(String.valueOf(options.get(3)));
        option5.setText(String.valueOf(options.get(4)));
        option6.setText(String.valueOf(options.get(5)));
    }

    /**
     * view.findViewById returns the view itself when its id matches. Since the tapped button is
     * passed in, only its own id gives non-null, and that button's text is checked.
     */
    private void optionVerifyMid(View view) {
        if (view.findViewById(R.id.option1) != null) {
            checkForAnsMid(option1.getText().toString());
        } else if (view.findViewById(R.id.option2) != null) {
            checkForAnsMid(option2.getText().toString());
        } else if (view.findViewById(R.id.option3) != null) {
            checkForAnsMid(option3.getText().toString());
        } else if (view.findViewById(R.id.option4) != null) {
            checkForAnsMid(option4.getText().toString());
        } else if (view.findViewById(R.id.option5) != null) {
            checkForAnsMid(option5.getText().toString());
        } else if (view.findViewById(R.id.option6) != null) {
            checkForAnsMid(option6.getText().toString());
        }
    }

    /**
     * Works like optionVerifyMid but compares against hardAns.
     */
    private void optionVerifyHard(View view) {
        if (view.findViewById(R.id.option1) != null) {
            checkForAnsHard(option1.getText().toString());
        } else if (view.findViewById(R.id.option2) != null) {
            checkForAnsHard(option2.getText().toString());
        } else if (view.findViewById(R.id.option3) != null) {
            checkForAnsHard(option3.getText().toString());
        } else if (view.findViewById(R.id.option4) != null) {
            checkForAnsHard(option4.getText().toString());
        } else if (view.findViewById(R.id.option5) != null) {
            checkForAnsHard(option5.getText().toString());
        } else if (view.findViewById(R.id.option6) != null) {
            checkForAnsHard(option6.getText().toString());
        }
    }

    /**
     * Takes the tapped option view. midAns and then hardAns decide the comparison; otherwise the
     * button text is parsed as an int and compared with ans.
     */
    public void optionVerify(View view) {
        if (midAns != null) {
            optionVerifyMid(view);
        } else if (hardAns != null) {
            optionVerifyHard(view);
        } else if (view.findViewById(R.id.option1) != null) {
            checkForAns(Integer.parseInt(option1.getText().toString()));
        } else if (view.findViewById(R.id.option2) != null) {
            checkForAns(Integer.parseInt(option2.getText().toString()));
        } else if (view.findViewById(R.id.option3) != null) {
            checkForAns(Integer.parseInt(option3.getText().toString()));
        } else if (view.findViewById(R.id.option4) != null) {
            checkForAns(Integer.parseInt(option4.getText().toString()));
        } else if (view.findViewById(R.id.option5) != null) {
            checkForAns(Integer.parseInt(option5.getText().toString()));
        } else if (view.findViewById(R.id.option6) != null) {
            checkForAns(Integer.parseInt(option6.getText().toString()));
        }
    }

    /**
     * Cancels first, so onFinish cannot open a timeout dialog over the result dialog. ans is boxed
     * for the equals check.
     */
    private void checkForAns(Integer selectedAns) {
        countDownTimer.cancel();
        if (selectedAns.equals(ans)) {
            handleTrue();
        } else {
            handleFalse();
        }
    }

    /**
     * Exact text match against midAns, so the button text must match the formatted answer
     * character for character.
     */
    private void checkForAnsMid(String selectedAns) {
        countDownTimer.cancel();
        if (selectedAns.equals(midAns)) {
            handleTrue();
        } else {
            handleFalse();
        }
    }

    private void checkForAnsHard(String selectedAns) {
        countDownTimer.cancel();
        if (selectedAns.equals(hardAns)) {
            handleTrue();
        } else {
            handleFalse();
        }
    }

    /**
     * Reads the user record once, adds coins to the balance and to the all-time and weekly totals,
     * lowers the weekly limit by one, adds a history entry and writes the whole object back. The
     * listener removes itself after its first callback.
     */
    private void updateCoins(int coins) {
        // Needs a signed-in user; FirebaseAuth returns null from getCurrentUser when nobody is
        // signed in.
        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        userDataDBRef = FirebaseDatabase.getInstance().getReference("userData").child(userId);
        valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // If the node is missing or has no children, nothing is written, but the listener
                // is still removed below.
                if (dataSnapshot.hasChildren()) {
                    UserData userData = dataSnapshot.getValue(UserData.class);
                    userData.setCoins(userData.getCoins() + coins);
                    userData.setTotalEarnedSoFar(userData.getTotalEarnedSoFar() + coins);
                    userData.setTotalEarnedInWeek(userData.getTotalEarnedInWeek() + coins);
                    SharedPreferences sharedPreferences = getSharedPreferences("LIMIT", MODE_PRIVATE);
                    // A limit of 3 becomes 2 both in the database and in the "LIMIT" preference
                    // that handleFalse and updateFalse read later. At zero the limit stays 0 and
                    // limitUpdated goes false.
                    if (userData.getWeeklyLimit() > 0) {
                        userData.setWeeklyLimit(userData.getWeeklyLimit() - 1);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("LIMIT", userData.getWeeklyLimit());
                        editor.commit();
                        limitUpdated = true;
                    } else {
                        if (userData.getWeeklyLimit() <= 0) {
                            userData.setWeeklyLimit(0);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putInt("LIMIT", 0);
                            editor.commit();
                            limitUpdated = false;
                        } else {
                            userData.setWeeklyLimit(userData.getWeeklyLimit() - 1);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putInt("LIMIT", userData.getWeeklyLimit() - 1);
                            editor.commit();
                            limitUpdated = true;
                        }
                    }
                    if (userData.getHistory() != null) {
                        // Each entry stores the coins, the "game" label, a timestamp and a random
                        // id from 0 to Integer.MAX_VALUE-1.
                        userData.getHistory().add(new History(coins, "game", getDateTime(), String.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE))));
                    } else {
                        userData.setHistory(Arrays.asList(new History(coins, "game", getDateTime(), String.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE)))));
                    }
                    // Overwrites the whole userData/<uid> node with the changed object.
                    userDataDBRef.setValue(userData);
                }
                userDataDBRef.removeEventListener(this);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(GameActivity.this, "CONNECTION ERROR", Toast.LENGTH_LONG).show();
            }
        };
        userDataDBRef.addValueEventListener(valueEventListener);
    }

    /**
     * Timestamp with year, English short month, day and a 12-hour clock with AM/PM marker, always
     * in the Asia/Kolkata zone whatever the device zone is.
     */
    private static String getDateTime() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MMM-dd hh:mm:ss aa", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Returns a value from randomMin up to randomMax-1. randomMax must be larger than randomMin,
     * since nextInt throws for a bound of zero or less.
     */
    private int createRandomCoins(int randomMax, int randomMin) {
        Random rand = new Random();
        return rand.nextInt(randomMax - randomMin) + randomMin;
    }

    /**
     * Reward is the remaining bonus plus a random amount, for example a bonus label of 14 and a
     * roll of 9 give 23. A negative bonus lowers the total, and unparsable text counts as 1.
     */
    private void handleTrue() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(GameActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setCancelable(false);
        builder.setIcon(R.drawable.sign);
        int bonusRec = 1;
        try {
            bonusRec = Integer.parseInt(bonus.getText().toString());
        } catch (Exception e) {
        }
        int number = createRandomCoins(randomMaxCoin, randomMinCoin);
        int totalCoins = bonusRec + number;
        builder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // limitUpdated reflects the last completed database update, before this
                        // win is credited. If it is false, nothing is credited and the player goes
                        // home.
                        if (limitUpdated) {
                            updateCoins(totalCoins);
                            generateGameData(gameType);
                            handleData();
                        } else {
                            Intent goToHome = new Intent(getApplicationContext(), Home.class);
                            GameActivity.this.startActivity(goToHome);
                            GameActivity.this.finishAffinity();
                            Toast.makeText(GameActivity.this, "Oops! Weekly Limit exceeded.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
        builder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // No credits the coins once and leaves for Home; the write finishes on its
                        // own listener.
                        updateCoins(totalCoins);
                        Intent goToHome = new Intent(getApplicationContext(), Home.class);
                        GameActivity.this.startActivity(goToHome);
                        GameActivity.this.finishAffinity();
                    }
                });
        builder.setNeutralButton("Watch",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Saved for the interstitial callbacks, which decide between a doubled and
                        // a single credit.
                        finalUpdatedCoins = totalCoins;
                        mInterstitialAd.loadAd();
                        progress.setTitle("Loading");
                        progress.setMessage("Wait while loading...");
                        progress.setCancelable(false);
                        progress.show();
                    }
                });
        builder.setMessage("You earned " + number + "(Extra bonus earned:" + bonusRec + ") \nDo you want to play Again? \n\n" + "Double your coins " + "Watch Now!");
        builder.setTitle("Winner");
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Loss dialog: updateFalse charges one play, then Yes checks the stored limit when it is
     * tapped.
     */
    private void handleFalse() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(GameActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setCancelable(false);
        builder.setIcon(R.drawable.sign);
        builder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences sharedPreferences = getSharedPreferences("LIMIT", MODE_PRIVATE);
                        // Reads the preference kept by updateCoins and updateFalse; a missing key
                        // counts as 0, which sends the player home.
                        if (sharedPreferences.getInt("LIMIT", 0) > 0) {
                            generateGameData(gameType);
                            handleData();
                        } else {
                            Intent goToHome = new Intent(getApplicationContext(), Home.class);
                            GameActivity.this.startActivity(goToHome);
                            GameActivity.this.finishAffinity();
                            Toast.makeText(GameActivity.this, "Oops! Weekly Limit exceeded.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
        builder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent goToHome = new Intent(getApplicationContext(), Home.class);
                        GameActivity.this.startActivity(goToHome);
                        GameActivity.this.finishAffinity();
                    }
                });
        updateFalse();
        builder.setMessage("Do you want to play Again?");
        builder.setTitle("Wrong Answer");
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds a HARD question from five operands in 50..1549 and one of five fixed templates. Each
     * result is computed with normal precedence, so it matches the string: for type 3,
     * 100*20-300/400+50 gives 2000-0.75+50 = 2049.25.
     */
    private void hardLevel() {
        double result = 0;
        StringBuilder qusString = new StringBuilder();
        int val1 = (int) (easyMin + Math.random() * (easyMax));
        int val2 = (int) (easyMin + Math.random() * (easyMax));
        int val3 = (int) (easyMin + Math.random() * (easyMax));
        int val4 = (int) (easyMin + Math.random() * (easyMax));
        int val5 = (int) (easyMin + Math.random() * (easyMax));
        // Math.random()*5+1 gives a type from 1 to 5, and 5 uses the final else.
        int type = (int) (Math.random() * 5 + 1);
        if (type == 1) {
            result = ((val1 / (double) val2) * val3) + val4 - val5;
            qusString.append(val1);
            qusString.append('/');
            qusString.append(val2);
            qusString.append('*');
            qusString.append(val3);
            qusString.append('+');
            qusString.append(val4);
            qusString.append('-');
            qusString.append(val5);
        } else if (type == 2) {
            result = ((val1 * (double) val2) / val3) - val4 + val5;
            qusString.append(val1);
            qusString.append('*');
            qusString.append(val2);
            qusString.append('/');
            qusString.append(val3);
            qusString.append('-');
            qusString.append(val4);
            qusString.append('+');
            qusString.append(val5);

        } else if (type == 3) {
            result = val1 * val2 - (val3 / (double) val4) + val5;
            qusString.append(val1);
            qusString.append('*');
            qusString.append(val2);
            qusString.append('-');
            qusString.append(val3);
            qusString.append('/');
            qusString.append(val4);
            qusString.append('+');
            qusString.append(val5);

        } else if (type == 4) {
            result = val1 * val2 - val3 + (val4 / (double) val5);
            qusString.append(val1);
            qusString.append('*');
            qusString.append(val2);
            qusString.append('-');
            qusString.append(val3);
            qusString.append('+');
            qusString.append(val4);
            qusString.append('/');
            qusString.append(val5);
        } else {
            result = ((val1 / (double) val2) * val3 * val4) - val5;
            qusString.append(val1);
            qusString.append('/');
            qusString.append(val2);
            qusString.append('*');
            qusString.append(val3);
            qusString.append('*');
            qusString.append(val4);
            qusString.append('-');
            qusString.append(val5);
        }
        DecimalFormat df = new DecimalFormat();
        df.applyPattern("#.##");
        String newAns = df.format(result);
        List<String> optionList = new ArrayList<>();
        // Distractors range from 50 to about 80000050, so they can be far larger than a typical
        // answer.
        optionList.add(df.format((easyMin + Math.random() * hardMax)));
        optionList.add(df.format((easyMin + Math.random() * hardMax)));
        optionList.add(newAns);
        optionList.add(df.format((int) (easyMin + Math.random() * hardMax)));
        optionList.add(df.format((easyMin + Math.random() * hardMax)));
        optionList.add(df.format((int) (easyMin + Math.random() * hardMax)));
        Collections.shuffle(optionList);
        // Setting hardAns makes taps compare strings against this text.
        hardAns = newAns;
        populateHardOptions(optionList, qusString.toString());
    }

    /**
     * Same as populateMidOptions but with a smaller size, 25, for the longer expressions.
     */
    private void populateHardOptions(List<String> options, String qus) {
        qustion.setText(qus);
        qustion.setTextSize(25);
        option1.setText(options.get(0));
        option2.setText(options.get(1));
        option3.setText(options.get(2));
        option4.setText(options.get(3));
        option5.setText(options.get(4));
        option6.setText(options.get(5));
    }

    /**
     * Sets up the interstitial and its listener. The flow runs Watch, then loadAd, then onAdLoaded
     * (doubled credit and show), then onInterstitialDismissed (play-again dialog); a failed load
     * goes to onError instead.
     */
    private void loadInterAd() {
        // Instantiate an InterstitialAd object.
        mInterstitialAd = new InterstitialAd(getApplicationContext(), "YOUR_INTERSTITIAL_PLACEMENT_ID");

        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial ad displayed callback

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Coins were already credited in onAdLoaded, so this only shows a message and
                // offers another round.
                Toast.makeText(getApplicationContext(), "Yipee! Double Coins Earned.", Toast.LENGTH_LONG).show();
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(GameActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                builder.setCancelable(false);
                builder.setIcon(R.drawable.sign);
                builder.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Same limit check as the winner's Yes button, without another
                                // credit.
                                if (limitUpdated) {
                                    generateGameData(gameType);
                                    handleData();
                                } else {
                                    Intent goToHome = new Intent(getApplicationContext(), Home.class);
                                    GameActivity.this.startActivity(goToHome);
                                    GameActivity.this.finishAffinity();
                                    Toast.makeText(GameActivity.this, "Oops! Weekly Limit exceeded.", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                builder.setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent goToHome = new Intent(getApplicationContext(), Home.class);
                                GameActivity.this.startActivity(goToHome);
                                GameActivity.this.finishAffinity();
                            }
                        });
                builder.setMessage("Yipee! Double Coins Earned. \nDo you want to play Again?");
                builder.setTitle("Pro Player");
                AlertDialog alert = builder.create();
                alert.show();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // No ad to watch: the coins are credited once, not doubled, and the game ends as
                // with No.
                progress.dismiss();
                updateCoins(finalUpdatedCoins);
                // Reset so a later callback cannot credit this amount again.
                finalUpdatedCoins = 0;
                startActivity(new Intent(getApplicationContext(), Home.class));
                finishAffinity();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed

                progress.dismiss();
                // Credits double before the ad is shown, for example 23 becomes 46, so the reward
                // does not depend on watching to the end.
                updateCoins(finalUpdatedCoins * 2);
                finalUpdatedCoins = 0;
                // Shows the loaded ad; onInterstitialDismissed runs when it closes.
                mInterstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback

            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback

            }
        };
        mInterstitialAd.setAdListener(interstitialAdListener);
    }

    /**
     * Charges one play for a miss or timeout. It reads the limit from the "LIMIT" preference and
     * not from the database, then writes limit-1 to both. For example 1 becomes 0 with
     * limitUpdated true, and a later miss keeps 0 and sets it false.
     */
    private void updateFalse() {
        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        userDataDBRef = FirebaseDatabase.getInstance().getReference("userData").child(userId);
        valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChildren()) {
                    UserData userData = dataSnapshot.getValue(UserData.class);
                    SharedPreferences sharedPreferences = getSharedPreferences("LIMIT", MODE_PRIVATE);
                    // A missing preference counts as 0, which sets the remote limit to 0.
                    int weeklyLimit = sharedPreferences.getInt("LIMIT", 0);
                    if (weeklyLimit > 0) {
                        userData.setWeeklyLimit(weeklyLimit - 1);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("LIMIT", (weeklyLimit - 1));
                        editor.commit();
                        limitUpdated = true;
                    } else {
                        userData.setWeeklyLimit(0);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("LIMIT", 0);
                        editor.commit();
                        limitUpdated = false;
                    }
                    // Overwrites the user node with the fetched object and the new limit.
                    userDataDBRef.setValue(userData);
                }
                userDataDBRef.removeEventListener(this);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(GameActivity.this, "CONNECTION ERROR", Toast.LENGTH_LONG).show();
            }
        };
        userDataDBRef.addValueEventListener(valueEventListener);
    }

    /**
     * Releases both ad objects and stops the timer, so onFinish cannot open a dialog after the
     * activity is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdView != null) {
            mAdView.destroy();
        }
        if (mInterstitialAd != null) {
            mInterstitialAd.destroy();
        }
        countDownTimer.cancel();
        // A screen that is finishing leaves its last coin or limit update to arrive; the listener
        // removes itself then.
        if (valueEventListener != null && !isFinishing()) {
            userDataDBRef.removeEventListener(valueEventListener);
        }
    }
}
