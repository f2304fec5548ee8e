/*
 * Home dashboard that shows the signed-in user's coin balance, weekly earnings and weekly
 * leaderboard rank, read from the Firebase "userData" tree, under a banner ad. The static
 * callUpdateCoins and callAnimator route through homefrag to credit a random coin reward and
 * animate the counters toward the new totals. updateCoins, updateRank and updateLimit each attach
 * a listener that handles the first snapshot with children and then detaches itself. The "earn
 * chances" button loads an interstitial ad, and its load adds 3 or 4 to the user's weekly limit.
 * userDataDBRef and valueEventListener are shared by updateCoins and updateLimit, so onDetach
 * removes only the most recent listener.
 */
package com.rennoto.calculateandearn.ui.home;

import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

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
import com.rennoto.calculateandearn.R;
import com.rennoto.calculateandearn.entity.History;
import com.rennoto.calculateandearn.entity.UserData;

import java.security.SecureRandom;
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

public class HomeFragment extends Fragment {
    /**
     * The TextViews are static so that the static setters can reach them; they are null until
     * onCreateView has run on some instance.
     */
    private static TextView coinsTextView;
    private static TextView totalInWeek;
    private static TextView leaderBoardRank;
    private static TextView resetClockIn;
    private static TextView rules;
    private static TextView earnExtra;
    private String uid;
    private UserData currentUserData;
    /**
     * Drawn anew on every updateCoins call, so callAnimator reports the amount credited by the
     * latest call.
     */
    private static int coinsPerAd;
    /**
     * totalcoin, weekcoins and coins hold the values read before the latest credit and are the
     * start points of the count animation.
     */
    private int totalcoin;
    private int weekcoins;
    private int coins;
    private List<UserData> allUserData;

    private DatabaseReference userDataDBRef;
    private DatabaseReference updateRankDBRef;
    private ValueEventListener rankValueEventListener;
    private ValueEventListener valueEventListener;

    private Button earnChances;
    private AdView adView;
    private InterstitialAd mInterstitialAd;
    private static final Map<Integer, String> mapColor = new HashMap<>();
    private static final String colorlight = "#E0F7FA";

    private View root;
    private static HomeFragment homefrag = new HomeFragment();

    /**
     * Refills the shared map on every call and returns the colour for keys 1 to 10, or null for
     * any other key.
     */
    private String getColorcode(final int nameValue) {
        mapColor.put(1, "#E91E63");
        mapColor.put(2, "#26C6DA");
        mapColor.put(3, "#26A69A");
        mapColor.put(4, "#66BB6A");
        mapColor.put(5, "#2196F3");
        mapColor.put(6, "#5C6BC0");
        mapColor.put(7, "#AB47BC");
        mapColor.put(8, "#EF5350");
        mapColor.put(9, "#29B6F6");
        mapColor.put(10, "#FFCA28");
        return mapColor.get(nameValue);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_home, container, false);
        // The public static calls act on the dashboard that is shown.
        homefrag = this;
        LinearLayout adContainer = root.findViewById(R.id.homeFragAd);
        // The Audience Network SDK is initialised before the banner and interstitial ads are
        // created.
        AudienceNetworkAds.initialize(getContext());
        adView = new AdView(getContext(),
                "BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        adContainer.addView(adView);
        adView.loadAd();
        // Shown while the interstitial loads; it cannot be cancelled, so only onAdLoaded or
        // onError closes it.
        final ProgressDialog progress = new ProgressDialog(getContext());
        // View ids
        coinsTextView = root.findViewById(R.id.currentCoins);
        totalInWeek = root.findViewById(R.id.earnedInWeek);
        leaderBoardRank = root.findViewById(R.id.homeRank);
        rules = root.findViewById(R.id.rules);
        earnExtra = root.findViewById(R.id.earnExtra);
        earnChances = root.findViewById(R.id.earnChance);

        mInterstitialAd = new InterstitialAd(getContext(), "INTERSTITIAL_PLACEMENT_ID");
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                progress.dismiss();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                progress.dismiss();
                mInterstitialAd.show();
                Random random = new Random();
                int limit = 3 + random.nextInt(2);
                updateLimit(limit);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                Toast.makeText(getActivity(), "Extra chances added!",Toast.LENGTH_LONG).show();
            }
        };
        mInterstitialAd.setAdListener(interstitialAdListener);

        earnChances.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInterstitialAd.loadAd();
                progress.setTitle("Loading");
                progress.setMessage("Wait while loading...");
                progress.setCancelable(false);
                progress.show();
            }
        });
        // With false, the stored values are only displayed and nothing is written back.
        updateCoins(false);

        return root;
    }

    private static void setCoins(String coins) {
        coinsTextView.setText(coins);
        coinsTextView.setBackgroundColor(Color.parseColor(colorlight));
    }

    /**
     * Credits a reward to the user on the dashboard instance that is currently shown.
     */
    public static void callUpdateCoins(){
        homefrag.updateCoins(true);
    }

    private void updateCoins(boolean updateDB) {
        coinsPerAd = createRandomCoins();
        // Needs a signed-in user, because getCurrentUser returns null when nobody is signed in.
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        userDataDBRef = FirebaseDatabase.getInstance()
                .getReference("userData").child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // An empty or absent record leaves the listener attached, so it fires again on the
                // next change.
                if (dataSnapshot.hasChildren()) {
                    UserData data = dataSnapshot.getValue(UserData.class);
                    updateRank(data);
                    if(updateDB){
                        // The old totals are saved before the reward is added so that
                        // startCountAnimation can count up from them.
                        coins = data.getCoins();
                        totalcoin = data.getTotalEarnedSoFar();
                        weekcoins = data.getTotalEarnedInWeek();
                        //UPDATE CURRENT COINS
                        data.setCoins(data.getCoins() + coinsPerAd);

                        //UPDATE TOTAL COINS
                        data.setTotalEarnedSoFar(data.getTotalEarnedSoFar() + coinsPerAd);

                        //UPDATE WEEK COINS
                        data.setTotalEarnedInWeek(data.getTotalEarnedInWeek() + coinsPerAd);

                        //UPDATE HISTORY
                        if (data.getHistory() != null) {
                            // Each history entry gets a random non-negative id below
                            // Integer.MAX_VALUE, written as a string.
                            data.getHistory().add(new History(coinsPerAd,
                                    "ads", getDateTime(), String.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE))));
                        } else {
                            // If there is no history yet, a one-element list is created.
                            data.setHistory(Arrays.asList(new History(coinsPerAd,
                                    "ads", getDateTime(), String.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE)))));
                        }
                        // The whole record is written back with the three totals raised by the
                        // same coinsPerAd.
                        userDataDBRef.setValue(data);
                    }else{
                        updateCoinsData(data);
                    }
                    // Removing the listener here keeps the record's own update from triggering a
                    // second credit.
                    userDataDBRef.removeEventListener(this);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(getActivity(), "CONNECTION ERROR",Toast.LENGTH_LONG).show();
                userDataDBRef.removeEventListener(this);
            }
        };
        userDataDBRef.addValueEventListener(valueEventListener);
    }

    private static void updateCoinsData(UserData userData) {
        setCoins(String.valueOf(userData.getCoins()));
        setTotalCoinsEarnedInWeek(String.valueOf(userData.getTotalEarnedInWeek()));
    }

    private static String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MMM-dd hh:mm:ss aa", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        Date date = new Date();
        return dateFormat.format(date);
    }

    private static int createRandomCoins() {
        Random random = new Random();
        // nextInt(80) yields 0 to 79, so the reward is 21 to 100 inclusive.
        return 21 + random.nextInt(101 - 21);
    }

    /**
     * Returns the reward amount so the caller can report it.
     */
    public static int callAnimator() {
        homefrag.startCountAnimation();
        return coinsPerAd;
    }

    private void startCountAnimation() {
        // For example, coins 500 and coinsPerAd 40 count the balance text from 500 to 540 over
        // 3000 ms.
        ValueAnimator animator = ValueAnimator.ofInt(coins, coins + coinsPerAd);
        ValueAnimator totalanimator = ValueAnimator.ofInt(totalcoin, totalcoin + coinsPerAd);
        ValueAnimator weekanimator = ValueAnimator.ofInt(weekcoins, weekcoins + coinsPerAd);
        animator.setDuration(3000);
        totalanimator.setDuration(3000);
        weekanimator.setDuration(3000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                setCoins(animation.getAnimatedValue().toString());
            }
        });
        weekanimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                setTotalCoinsEarnedInWeek(animation.getAnimatedValue().toString());
            }
        });
        animator.start();
        weekanimator.start();
    }

    private static void setTotalCoinsEarnedInWeek(String weekCoins) {
        totalInWeek.setText(weekCoins);
        totalInWeek.setBackgroundColor(Color.parseColor(colorlight));
    }

    /**
     * Reads every user once to compute the rank. data is the record from the caller's snapshot.
     */
    private void updateRank(UserData data) {
        updateRankDBRef = FirebaseDatabase.getInstance().getReference("userData");
        rankValueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChildren()) {
                    allUserData = new ArrayList<>();
                    for (DataSnapshot sanpshot : dataSnapshot.getChildren()) {
                        UserData userData = sanpshot.getValue(UserData.class);
                        allUserData.add(userData);
                    }
                    // Sorted by weekly earnings in descending order. Collections.sort is stable,
                    // so tied users keep their database order.
                    Collections.sort(allUserData, (a, b) -> b.getTotalEarnedInWeek() - a.getTotalEarnedInWeek());
                    // With weekly totals 900, 750 and 600, a user with 750 sits at index 1 and is
                    // shown as rank 2. If no element equals data, indexOf returns -1 and the rank
                    // shows 0.
                    int userRank = allUserData.indexOf(data) + 1;
                    leaderBoardRank.setText(String.valueOf(userRank));
                    leaderBoardRank.setBackgroundColor(Color.parseColor(colorlight));
                    updateRankDBRef.removeEventListener(this);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                updateRankDBRef.removeEventListener(this);
            }
        };
        updateRankDBRef.addValueEventListener(rankValueEventListener);
    }

    private static void setLeaderBoardRank(String position) {
        leaderBoardRank.setText(position);
    }

    /**
     * Overwrites the shared userDataDBRef and valueEventListener, so onDetach tracks this listener
     * rather than the one from updateCoins.
     */
    private void updateLimit(final int updateLimit){
        userDataDBRef = FirebaseDatabase.getInstance()
                .getReference("userData").child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChildren()) {
                    UserData data = dataSnapshot.getValue(UserData.class);
                    // For example, a weekly limit of 10 plus a random 4 is stored as 14.
                    data.setWeeklyLimit(data.getWeeklyLimit() + updateLimit);
                    userDataDBRef.setValue(data);
                    // commit writes the new limit to the "LIMIT" preferences synchronously,
                    // mirroring the value stored in the database.
                    getActivity().getSharedPreferences("LIMIT", Context.MODE_PRIVATE).edit()
                            .putInt("LIMIT", data.getWeeklyLimit()).commit();
                    userDataDBRef.removeEventListener(this);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(getActivity(), "CONNECTION ERROR",Toast.LENGTH_LONG).show();
                userDataDBRef.removeEventListener(this);
            }
        };
        userDataDBRef.addValueEventListener(valueEventListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (adView != null) {
            adView.destroy();
        }
        if(mInterstitialAd != null){
            mInterstitialAd.destroy();
        }
        // updateRankDBRef is assigned together with rankValueEventListener, so it is non-null
        // whenever this check passes.
        if (rankValueEventListener != null) {
            updateRankDBRef.removeEventListener(rankValueEventListener);
        }
        if (valueEventListener != null) {
            userDataDBRef.removeEventListener(valueEventListener);
        }
    }
}
