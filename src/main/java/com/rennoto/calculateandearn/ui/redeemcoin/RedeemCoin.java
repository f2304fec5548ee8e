/*
 * Lets the signed-in user turn earned coins into a rupee payout. It previews the amount while the
 * user types, and records each request against a weekly payment cycle that runs from a Saturday to
 * the following Friday. onCreateView binds the views, starts a realtime listener on the user's
 * database record, attaches the input watcher and the button handler, and sets up four history
 * tabs. The listener fills userData and availableUserCoins, and through checkIfAlreadyRedeemed it
 * also sets the alreadyRedeem flag; check() fills the cycle strings prevSaturday and currentFri. A
 * click runs redeemCoin, which edits the cached userData, writes the whole record back and then
 * offers a share dialog.
 */
package com.rennoto.calculateandearn.ui.redeemcoin;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.facebook.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.rennoto.calculateandearn.R;
import com.rennoto.calculateandearn.entity.History;
import com.rennoto.calculateandearn.entity.RedeemHistory;
import com.rennoto.calculateandearn.entity.UserData;
import com.rennoto.calculateandearn.ui.redeem.HistoryFragment;
import com.rennoto.calculateandearn.ui.redeem.PendingFragment;
import com.rennoto.calculateandearn.ui.redeem.RejectedFragment;
import com.rennoto.calculateandearn.ui.redeem.TransactionCompletedFragment;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class RedeemCoin extends Fragment {

    /**
     * Kept in a field so onDetach can remove the same watcher instance that was added.
     */
    private TextWatcher textWatcher;
    private TextView noteForPayment, processingEndDate, minimumDebit, phoneNumberPaytm;
    private EditText coinsRedeem;
    private UserData userData;
    private TextView moneyShow, errorredeem;
    private Button redeemButton;
    private DatabaseReference userDataDBRef;
    /**
     * Balance copied from the latest snapshot. It stays 0 until the first snapshot arrives, so
     * until then any entry of 850 or more reads as an insufficient balance.
     */
    private int availableUserCoins;
    private TextView availableCoins;
    /**
     * Held so getCurrentUserdata and onDetach can unregister the exact listener that was added,
     * which keeps at most one registered at a time.
     */
    private ValueEventListener valueEventListener;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TabAdapter adapter;
    private AdView adView;
    /**
     * Set to true by checkIfAlreadyRedeemed when the current cycle already has a redeem entry;
     * nothing in this class sets it back to false.
     */
    private boolean alreadyRedeem;
    /**
     * Cycle end (a Friday) and cycle start (the Saturday six days before), both in dd-MMM-yyyy
     * form. check() writes them, and every new history entry is stamped with them.
     */
    private String currentFri;
    private String prevSaturday;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {



        View root = inflater.inflate(R.layout.fragment_redeemcoin, container, false);
        noteForPayment = root.findViewById(R.id.processingDate);
        processingEndDate = root.findViewById(R.id.processingEndDate);
        coinsRedeem = root.findViewById(R.id.redeemCoins);
        moneyShow = root.findViewById(R.id.moneyShow);
        errorredeem = root.findViewById(R.id.errorRedeem);
        redeemButton = root.findViewById(R.id.redeemButton);
        availableCoins = root.findViewById(R.id.totalCoinsCanRedeem);
        phoneNumberPaytm = root.findViewById(R.id.phoneNumberPaytm);
        minimumDebit = root.findViewById(R.id.minimumToDebit);
        // Points at this user's record under userData. getCurrentUser() is dereferenced directly,
        // so the fragment expects a user to be signed in.
        userDataDBRef = FirebaseDatabase.getInstance().getReference("userData").child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        // Registered after the views above are bound, because the first snapshot arrives
        // asynchronously and fills several of them.
        getCurrentUserdata();
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit resets the message to the red error color, which undoes the green set
                // after a successful redeem.
                errorredeem.setTextColor(Color.parseColor("#E53935"));
                errorredeem.setText("");
                if (s.length() > 0) {
                    int enteredCoins = Integer.parseInt(s.toString());
                    // 850 is the smallest amount this watcher converts. The per-user minimum from
                    // the database is checked separately in redeemCoin, so an amount can pass here
                    // and still be refused on click.
                    if (enteredCoins >= 850) {
                        if (enteredCoins > availableUserCoins) {
                            errorredeem.setText("Insufficient Balance");
                            moneyShow.setText("");
                            redeemButton.setEnabled(false);
                        } else {
                            // Example: 30000 coins fall in the middle tier of convertMoney, giving
                            // about 48 before truncation to two decimals.
                            BigDecimal bigDecimal = truncateDecimal(convertMoney(enteredCoins), 2);
                            moneyShow.setText("Coins = Rs " + bigDecimal);
                            redeemButton.setEnabled(true);
                            errorredeem.setText("");
                        }
                    } else {
                        moneyShow.setText("");
                        redeemButton.setEnabled(false);
                        errorredeem.setText("To check conversion need minimum 850 Coins.");
                    }
                } else {
                    errorredeem.setText("");
                    moneyShow.setText("");
                    redeemButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        coinsRedeem.addTextChangedListener(textWatcher);

        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // alreadyRedeem comes from the database listener, so the weekly limit reflects the
                // most recent snapshot that has been checked.
                if (!alreadyRedeem) {
                    boolean isSuccess = redeemCoin();
                    if (isSuccess) {
                        Toast.makeText(getActivity(), "Transaction initiated!", Toast.LENGTH_LONG).show();
                        // Changes only the message color. redeemCoin has already cleared the
                        // input, and the watcher turns the color red again on the next edit.
                        errorredeem.setTextColor(Color.parseColor("#81C784"));
                    }
                } else {
                    errorredeem.setText("You can redeem only once in a week.");
                }

            }
        });

        // Stays disabled until the watcher sees an amount of at least 850 that is within the
        // balance.
        redeemButton.setEnabled(false);

        viewPager = root.findViewById(R.id.viewPager);
        tabLayout = root.findViewById(R.id.tabLayout);
        // The pages are hosted through the child fragment manager, so they follow this fragment's
        // lifecycle.
        adapter = new TabAdapter(getChildFragmentManager());
        adapter.addFragment(new HistoryFragment(), "History");
        adapter.addFragment(new TransactionCompletedFragment(), "Completed");
        adapter.addFragment(new PendingFragment(), "In Progress");
        adapter.addFragment(new RejectedFragment(), "Rejected");
        viewPager.setAdapter(adapter);
        // With four pages, a limit of three keeps every page alive while any one of them is shown.
        viewPager.setOffscreenPageLimit(3);
        tabLayout.setupWithViewPager(viewPager);
        check();
        return root;
    }

    /**
     * Computes the current payment cycle in India time and shows the payout Friday and the
     * expected Sunday. Formatting today's date and parsing it back drops the time of day, so the
     * calendar starts at midnight. DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7. Example: on a
     * Wednesday (4) the calendar moves 2 days forward to Friday; the start is that Friday minus 6,
     * a Saturday; the Sunday is that Saturday plus 8, two days after the Friday.
     */
    private void check() {
        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        df.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        String date = df.format(new Date());
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            c.setTime(df.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int day = c.get(Calendar.DAY_OF_WEEK);
        System.out.println(day);
        // Move forward to the Friday that ends the current cycle
        if (day < Calendar.FRIDAY) {
            c.add(Calendar.DAY_OF_WEEK, Calendar.FRIDAY - day);
        } else if (day == Calendar.SATURDAY) {
            c.add(Calendar.DAY_OF_WEEK, 6);
        }
        String friday = df.format(c.getTime());
        c.add(Calendar.DAY_OF_WEEK, -6);
        String saturday = df.format(c.getTime());
        c.add(Calendar.DAY_OF_WEEK, 8);
        String nextSunday = df.format(c.getTime());
        noteForPayment.setText("- Every Payment will process on Friday(" + friday.toUpperCase() + ").");
        processingEndDate.setText("- You can expect your payment by Sunday(" + nextSunday.toUpperCase() + ").");
        // check() is also called from checkIfAlreadyRedeemed, so these values are refreshed
        // whenever a new snapshot arrives.
        currentFri = friday;
        prevSaturday = saturday;


    }

    /**
     * Truncates toward zero: positive values round down, and zero or negative values round up. So
     * 1.239 becomes 1.23 and -1.239 becomes -1.23. Going through String.valueOf uses the double's
     * shortest decimal form rather than its full binary expansion.
     */
    private static BigDecimal truncateDecimal(double x, int numberofDecimals) {
        if (x > 0) {
            return new BigDecimal(String.valueOf(x)).setScale(numberofDecimals, BigDecimal.ROUND_FLOOR);
        } else {
            return new BigDecimal(String.valueOf(x)).setScale(numberofDecimals, BigDecimal.ROUND_CEILING);
        }
    }

    /**
     * Replaces any earlier listener with one that keeps the screen in step with the user's record.
     * It fires once with the current data and again after every change, including the write made
     * by redeemCoin.
     */
    private void getCurrentUserdata() {
        if (valueEventListener != null) {
            userDataDBRef.removeEventListener(valueEventListener);
        }
        valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                userData = dataSnapshot.getValue(UserData.class);
                availableUserCoins = userData.getCoins();
                availableCoins.setText("Available Coins: " + availableUserCoins);
                phoneNumberPaytm.setText("Money will be transfer to your Paytm number: +91-" + userData.getPhoneNumber());
                int number = userData.getMinimumToDebit();
                String finalNumber;
                // Integer division drops remainders, so 150000 shows as "1 Lakh" and 5500 as
                // "5,000".
                if (number >= 100000) {
                     finalNumber = number / 100000 + " Lakh";
                } else {
                    finalNumber= number / 1000 + ",000";
                }
                minimumDebit.setText("- You need minimum " + finalNumber + " Coins to redeem.");

                // Runs on every snapshot. After redeemCoin writes an entry for this cycle, the
                // next snapshot sets alreadyRedeem.
                checkIfAlreadyRedeemed();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Only the message changes; the balance, the labels and the flag keep their last
                // values.
                errorredeem.setText("Something went wrong!");
            }
        };
        userDataDBRef.addValueEventListener(valueEventListener);
    }

    /**
     * Undoes what onCreateView set up: it hides the keyboard, detaches the text watcher and stops
     * database updates from reaching this fragment's views.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(coinsRedeem.getWindowToken(), 0);
        coinsRedeem.removeTextChangedListener(textWatcher);
        if (valueEventListener != null) {
            userDataDBRef.removeEventListener(valueEventListener);
        }
    }

     private void startCountAnimation(int initial, int finalBalance) {
        ValueAnimator animator = ValueAnimator.ofInt(initial, initial - finalBalance);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                availableCoins.setText("Available Coins: " + animation.getAnimatedValue().toString());
            }
        });
        animator.start();
    }

    /**
     * Timestamp in India time on a 12-hour clock with an AM/PM marker. Each call reads the clock
     * again, so the several calls in redeemCoin can differ if a second boundary passes between
     * them.
     */
    private static String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MMM-dd hh:mm:ss aa", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));

        return dateFormat.format(new Date());
    }


    /**
     * Applies a redeem to the cached userData and writes it back. It returns false only when the
     * amount is below the user's minimumToDebit, and in that case the record is left untouched.
     * The button is enabled only after the watcher accepts the amount, so the field holds a number
     * of at least 850 that is within the balance.
     */
    private boolean redeemCoin() {

        int redeemCoins = Integer.parseInt(coinsRedeem.getText().toString());
        boolean isAbleToRedeem=true;

        if (redeemCoins < userData.getMinimumToDebit()) {
            errorredeem.setText("You need minimum " + userData.getMinimumToDebit() + " coins to redeem.");
            errorredeem.setTextColor(Color.parseColor("#E53935"));
            isAbleToRedeem=false;
        } else {
            // Deducts from the cached copy only; the database sees the change when setValue runs
            // below.
            userData.setCoins(userData.getCoins() - redeemCoins);
            userData.setLastRedeemedCoin(redeemCoins);
            userData.setLastRedeemedOn(getDateTime());
            userData.setTotalRedeemedCoins(userData.getTotalRedeemedCoins() + redeemCoins);
            BigDecimal bigDecimal = truncateDecimal(convertMoney(redeemCoins), 2);
            // The entry starts as "Pending" and carries the cycle bounds from check(), so
            // prevSaturday and currentFri must already be set.
            History presentHistory = new History(String.valueOf(redeemCoins), String.valueOf(bigDecimal), "Pending", getDateTime(), "redeem", prevSaturday, currentFri);
            SecureRandom random= new SecureRandom();
            // Receipt number from 0 up to Integer.MAX_VALUE minus one. The History entry and the
            // RedeemHistory entry share it, so both records of one redeem carry the same id.
            int num = random.nextInt(Integer.MAX_VALUE  );
            String receiptID= String.valueOf(num);
            presentHistory.setReceiptId(receiptID);
            // A list is null when the record has none stored, so it is created before the first
            // append.
            if (userData.getHistory() == null) {
                userData.setHistory(new ArrayList<History>());
                userData.getHistory().add(presentHistory);
            } else {
                userData.getHistory().add(presentHistory);
            }
            // Both branches build the same entry; the first branch also creates a new list when
            // the stored one is null or empty.
            if (userData.getRedeemHistory() == null || userData.getRedeemHistory().isEmpty()) {
                List<RedeemHistory> redeemHistory = new ArrayList<>();
                RedeemHistory presentRedeemHistory = new RedeemHistory();
                presentRedeemHistory.setMoney(String.valueOf(bigDecimal));
                presentRedeemHistory.setPaymentMode("PAYTM");
                presentRedeemHistory.setRedeemDate(getDateTime());
                presentRedeemHistory.setUnderProcess(true);
                presentRedeemHistory.setRedeemedCoin(redeemCoins);
                presentRedeemHistory.setCycleStart(prevSaturday);
                presentRedeemHistory.setCycleEnd(currentFri);
                presentRedeemHistory.setReceiptId(receiptID);
                redeemHistory.add(presentRedeemHistory);
                userData.setRedeemHistory(redeemHistory);
            } else {
                RedeemHistory presentRedeemHistory = new RedeemHistory();
                presentRedeemHistory.setMoney(String.valueOf(bigDecimal));
                presentRedeemHistory.setPaymentMode("PAYTM");
                presentRedeemHistory.setRedeemDate(getDateTime());
                presentRedeemHistory.setUnderProcess(true);
                presentRedeemHistory.setRedeemedCoin(redeemCoins);
                presentRedeemHistory.setCycleStart(prevSaturday);
                presentRedeemHistory.setCycleEnd(currentFri);
                presentRedeemHistory.setReceiptId(receiptID);
                userData.getRedeemHistory().add(presentRedeemHistory);
            }


            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(coinsRedeem.getWindowToken(), 0);

            // Overwrites the whole user record with the edited copy, including coins, totals and
            // both history lists. The listener then receives it as a new snapshot.
            userDataDBRef.setValue(userData);
            moneyShow.setText("");
            redeemButton.setEnabled(false);
            // Clearing the field runs the watcher's empty branch, which clears the messages and
            // disables the button.
            coinsRedeem.setText("");
            // The share prompt appears after the write has been issued, on every successful
            // redeem.
            preShare(String.valueOf(bigDecimal), userData.getMyRefrralCode());

        }
        return isAbleToRedeem;


    }

    /**
     * Picks one rate for the whole amount by tier, not per band: up to 20000 coins at 0.0012,
     * 20001 to 50000 at 0.0016, and above 50000 at 0.0019. So 20000 coins give about 24 rupees,
     * while 20001 give about 32.
     */
    private double convertMoney(int coins) {
        double money;
        if (coins <= 20000) {
            money = 0.00120 * coins;
        } else if (coins > 20000 && coins <= 50000) {
            money = 0.00160 * coins;
        } else if (coins > 50000) {
            money = 0.00190 * coins;
        } else {
            money = 0.00150 * coins;
        }

        return money;
    }

    private void RateApp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setCancelable(false);
        builder.setIcon(R.drawable.sign);
        builder.setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Uri uri = Uri.parse("market://details?id=" + getActivity().getApplicationContext().getPackageName());


                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getApplicationContext().getPackageName())));
                }
            }
        });
        builder.setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setMessage("You are valuable to us! Appreciate our initiative on Play store. \n Thank you!");
        builder.setTitle("Rate us on Playstore");

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A prompt that cannot be cancelled, shown after a redeem. Only "Share now" continues to
     * shareApp; "Ignore" just closes it.
     */
    private void preShare(String money, String referralCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setCancelable(false);
        builder.setIcon(R.drawable.sign);
        builder.setPositiveButton("Share now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                shareApp(money, referralCode);
            }
        });
        builder.setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setMessage("You are valuable to us! Appreciate our initiative on Play store and Share this with your friends. \n Thank you!");
        builder.setTitle("Referral Program");

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Opens the system chooser with a plain-text message. The message carries the user's referral
     * code and the app's store page, built from the package name, and the user picks the receiving
     * app.
     */
    public void shareApp(String money, String referralCode) {
        String shareMessage;
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // Add data to the intent, the receiving app will decide
        // what to do with it.
        String URL = "https://play.google.com/store/apps/details?id=" + getContext().getPackageName() + "&hl=en";
        shareMessage = "Hey buddy, " + "I just rewarded with money from this App, You can also earn real cash, just for solving simple math problems. Use code " + referralCode + " while registering." + " \n\n" + URL;
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    /**
     * Sets alreadyRedeem when a stored redeem entry belongs to the current Saturday-to-Friday
     * cycle. check() runs first so the comparison uses today's cycle. indexOf compares the probe
     * object against each stored entry, so RedeemHistory's equals decides what counts as a match.
     */
    private void checkIfAlreadyRedeemed() {

        List<RedeemHistory> redeemHistories = userData.getRedeemHistory();
        check();
        // With no stored history, the flag keeps whatever value it already had.
        if (redeemHistories != null && !redeemHistories.isEmpty()) {
            // Look for a redeem entry in the current payment cycle
            RedeemHistory compareHistory = new RedeemHistory();
            compareHistory.setCycleStart(prevSaturday);
            compareHistory.setCycleEnd(currentFri);
            if (redeemHistories.indexOf(compareHistory) > -1) {
                alreadyRedeem = true;
            }
        }
    }

}
