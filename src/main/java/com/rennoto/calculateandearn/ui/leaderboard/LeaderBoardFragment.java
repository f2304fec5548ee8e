/*
 * Shows a weekly leaderboard built from every record under the "userData" node of the Firebase
 * Realtime Database, with a banner ad below it. onCreateView inflates the layout and calls
 * getAllUserData, which keeps a single value listener attached. Each snapshot refills userData,
 * picks out the signed-in user's record and calls loadData. loadData sorts the list by weekly
 * earnings and rebuilds the TableLayout from scratch: a header row, up to ten ranked rows, and an
 * eleventh highlighted row for the current user when they rank below tenth. Each row's coin reward
 * comes from prepareRewardsBonus by rank and is shown in rupees through convertMoney and
 * truncateDecimal.
 */
package com.rennoto.calculateandearn.ui.leaderboard;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.rennoto.calculateandearn.R;
import com.rennoto.calculateandearn.entity.UserData;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeaderBoardFragment extends Fragment {

    /**
     * Record of the signed-in user, matched by uid ignoring case; it is only reassigned on a
     * match, so a snapshot without that user keeps the earlier value.
     */
    private UserData currentUserData;
    private DatabaseReference userDataDBRef;
    private TableLayout mTableLayout;
    /**
     * Replaced by a new list on every snapshot; loadData sorts it in place and may overwrite index
     * 10, so after drawing it no longer mirrors the database order or contents.
     */
    private List<UserData> userData;
    private AdView adView;
    /**
     * Kept so the same listener can be removed before a new one is added and again in onDetach.
     */
    private ValueEventListener valueEventListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with attachToRoot false because the fragment returns the view and the framework
        // attaches it.
        View root = inflater.inflate(R.layout.fragment_leaderboard, container, false);

        // Must be set before getAllUserData, which attaches its listener to this reference.
        userDataDBRef = FirebaseDatabase.getInstance().getReference("userData");

        mTableLayout = root.findViewById(R.id.tableLeaderboard);
        mTableLayout.setStretchAllColumns(true);

        // The listener is attached here and stays active until onDetach, or until the next
        // onCreateView replaces it, so the table is rebuilt on every change under "userData".
        getAllUserData();

        LinearLayout adContainer = root.findViewById(R.id.leaderAd);
        // The ad SDK is initialized before the banner is created and loaded.
        AudienceNetworkAds.initialize(getContext());
        // A banner left from an earlier onCreateView is destroyed before the field is replaced, so
        // only the newest one stays alive.
        if(adView != null) {
            adView.destroy();
        }
        adView = new AdView(getContext(), "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        adContainer.addView(adView);
        adView.loadAd();

        return root;
    }

    private void getAllUserData() {
        // Removing the previous listener first keeps at most one attached, so a single change does
        // not redraw the table twice.
        if(valueEventListener != null) {
            userDataDBRef.removeEventListener(valueEventListener);
        }
        valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A fresh list per snapshot, in the order the snapshot returns its children;
                // loadData sorts it afterwards.
                userData = new ArrayList<>();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    UserData user = snapshot.getValue(UserData.class);
                    userData.add(user);

                    //Get current user data
                    if (FirebaseAuth.getInstance().getCurrentUser() != null && user.getUid().equalsIgnoreCase(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                        // With no signed-in user the check fails for every record and
                        // currentUserData keeps whatever it held before.
                        currentUserData = user;
                    }
                }

                // Every change under the node redraws the whole table; a ParseException from
                // loadData is printed to standard output instead of escaping the listener.
                try {
                    loadData();
                } catch (ParseException e) {
                    System.out.println(e);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        userDataDBRef.addValueEventListener(valueEventListener);

    }

    private void loadData() throws ParseException {

        // Sorts descending by weekly earnings: comparing 300 with 500 returns 200, a positive
        // value, so the 500 record is placed first.
        Collections.sort(userData, new Comparator<UserData>() {
            @Override
            public int compare(UserData u1, UserData u2) {
                return u2.getTotalEarnedInWeek() - u1.getTotalEarnedInWeek();
            }
        });

        // Zero-based position after sorting, or -1 when no element equals currentUserData; it
        // drives both the highlight and the extra row.
        int currentUserRank = userData.indexOf(currentUserData);

        int fontSize_verysmall = (int) getResources().getDimension(R.dimen.font_size_verysmall);
        int fontSize_small = (int) getResources().getDimension(R.dimen.font_size_small);

        // Top ten rows, plus an extra row for the current user when ranked below them
        int loop_count = userData.size();
        // If the user sits at index 10 or later, the list has at least 11 entries, so index 10
        // exists and is overwritten with the user's record to be drawn as an extra row. Example:
        // 25 users with the user at index 17 gives rows 0 to 9 plus row 10 labelled rank 18.
        // Otherwise at most ten rows are drawn, fewer when the list is shorter.
        if (loop_count > 9 && currentUserRank > 9) {
            loop_count = 11;
            userData.set(10, currentUserData);
        } else {
            loop_count = Math.min(loop_count, 10);
        }

        // Cleared first because this runs on every snapshot; without it the new rows would be
        // appended below the old ones.
        mTableLayout.removeAllViews();

        int i = -1;
        // Keys are ranks starting at 1, so data row i reads key i + 1.
        final Map<Integer, Integer> rankBonus = prepareRewardsBonus();

        // Row -1 is the header
        while(i < loop_count) {
            // Stays null only for the header row, which reads no record.
            UserData data = null;

            if(i > -1) {
                data = userData.get(i);
            }

            TextView rank = new TextView(getActivity());
            rank.setLayoutParams(new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            rank.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            rank.setPadding(5, 15, 0, 15);
            if(i == -1) {
                rank.setText("Rank");
                rank.setBackgroundColor(Color.parseColor("#f0f0f0"));
                rank.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize_small);
            }
            else {
                rank.setBackgroundColor(Color.parseColor("#f8f8f8"));
                // Row 10 only exists as the appended current-user row, so it shows the user's real
                // rank instead of 11; a user inside the top ten is instead highlighted in place
                // with the same colour.
                if (i == 10) {
                    rank.setBackgroundColor(Color.parseColor("#64B5F6"));
                    rank.setText(String.valueOf(currentUserRank + 1));
                } else if (i == currentUserRank) {
                    rank.setBackgroundColor(Color.parseColor("#64B5F6"));
                    rank.setText(String.valueOf(i + 1));
                } else {
                    rank.setText(String.valueOf(i + 1));
                }
                rank.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize_verysmall);
            }

            TextView name = new TextView(getActivity());
            if(i == -1) {
                name.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                name.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize_small);
            }
            else {
                name.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
                name.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize_verysmall);
            }
            name.setGravity(Gravity.LEFT);
            name.setPadding(5, 15, 0, 15);
            if (i == -1) {
                name.setText("Name");
                name.setBackgroundColor(Color.parseColor("#f7f7f7"));
            } else {
                name.setBackgroundColor(Color.parseColor("#ffffff"));
                name.setTextColor(Color.parseColor("#000000"));
                name.setText(data.getName());
            }

            LinearLayout coins_container = new LinearLayout(getActivity());
            coins_container.setOrientation(LinearLayout.VERTICAL);
            coins_container.setPadding(0,10,0,10);
            coins_container.setBackgroundColor(Color.parseColor("#f8f8f8"));

            TextView coins = new TextView(getActivity());
            if(i == -1) {
                coins.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                coins.setPadding(5, 15, 0, 15);
                coins.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize_small);
            }
            else {
                coins.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                coins.setPadding(5, 0, 0, 5);
                coins.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize_verysmall);
            }
            coins.setGravity(Gravity.TOP);
            if (i == -1) {
                coins.setText("Reward coins");
                coins.setBackgroundColor(Color.parseColor("#f0f0f0"));
            } else {
                coins.setBackgroundColor(Color.parseColor("#f8f8f8"));
                coins.setTextColor(Color.parseColor("#000000"));
                coins.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize_small);
                // Row i shows the reward for rank i + 1, e.g. row 0 gives 4000; the appended row
                // 10 reads key 11, the 50-coin entry, whatever the user's real rank.
                coins.setText("Coins: " + rankBonus.get(i + 1));
            }
            coins_container.addView(coins);

            LinearLayout amount_container = new LinearLayout(getActivity());
            amount_container.setOrientation(LinearLayout.VERTICAL);
            amount_container.setGravity(Gravity.RIGHT);
            amount_container.setPadding(0,10,0,10);
            amount_container.setLayoutParams(new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));

            TextView amount = new TextView(getActivity());
            if(i == -1) {
                amount.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                amount.setPadding(5, 5, 1, 5);
                amount_container.setBackgroundColor(Color.parseColor("#f7f7f7"));
            }
            else {
                amount.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                amount.setPadding(5, 0, 1, 5);
                amount_container.setBackgroundColor(Color.parseColor("#ffffff"));
            }
            amount.setGravity(Gravity.RIGHT);
            if (i == -1) {
                amount.setText("Amount");
                amount.setBackgroundColor(Color.parseColor("#f7f7f7"));
                amount.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize_small);
            } else {
                amount.setBackgroundColor(Color.parseColor("#ffffff"));
                amount.setTextColor(Color.parseColor("#000000"));
                // Worked example for row 0: 4000 coins fall in the first tier of convertMoney,
                // 4000 * 0.0012 is about 4.8, and truncateDecimal turns it into 4.80.
                amount.setText("Worth Rs: " + truncateDecimal(convertMoney(rankBonus.get(i + 1)), 2));
                amount.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize_verysmall);
            }

            amount_container.addView(amount);

            TableRow tableRow = new TableRow(getActivity());
            // Ids run from 0 for the header to loop_count for the last data row; separator rows
            // get no id.
            tableRow.setId(i+1);

            TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
            tableRowParams.setMargins(0, 0, 0, 0);
            tableRow.setPadding(0,0,0,0);
            tableRow.setLayoutParams(tableRowParams);

            tableRow.addView(rank);
            tableRow.addView(name);
            tableRow.addView(coins_container);
            tableRow.addView(amount_container);

            if(i > -1) {
                tableRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
            }

            mTableLayout.addView(tableRow, tableRowParams);

            // Thin separator line below each data row
            if(i > -1) {
                TableRow tableRow1 = new TableRow(getActivity());
                TableLayout.LayoutParams tableRowParams1 = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                tableRowParams1.setMargins(0, 0, 0, 0);
                tableRow1.setLayoutParams(tableRowParams1);
                TextView card_top = new TextView(getActivity());
                TableRow.LayoutParams cardParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                // Spans all four columns of a data row so the one-pixel line runs the full width
                // of the table.
                cardParams.span = 4;
                card_top.setLayoutParams(cardParams);
                card_top.setBackgroundColor(Color.parseColor("#d9d9d9"));
                card_top.setHeight(1);
                tableRow1.addView(card_top);
                mTableLayout.addView(tableRow1, tableRowParams1);
            }
            i++;
        }
    }

    @Override
    public void onDetach() {

        super.onDetach();

        // Releases the banner and detaches the listener set up in onCreateView, so later changes
        // under userData no longer call loadData for this fragment.
        if(adView != null) {
            adView.destroy();
        }

        if(valueEventListener != null) {
            userDataDBRef.removeEventListener(valueEventListener);
        }

    }

    /**
     * Coin reward keyed by rank from 1: halving from 4000 down to 125 for ranks 1 to 6, 100 for
     * ranks 7 to 10, and 50 under key 11, which the appended current-user row reads. A new map is
     * built on each call.
     */
    private static Map<Integer, Integer> prepareRewardsBonus() {
        Map<Integer, Integer> map = new HashMap<>();
        map.put(1, 4000);
        map.put(2, 2000);
        map.put(3, 1000);
        map.put(4, 500);
        map.put(5, 250);
        map.put(6, 125);
        map.put(7, 100);
        map.put(8, 100);
        map.put(9, 100);
        map.put(10, 100);
        map.put(11, 50);

        return map;
    }

    /**
     * Converts coins to rupees at a tiered rate: up to 20000 coins at 0.0012, 20001 to 50000 at
     * 0.0016, above 50000 at 0.0019. Every reward in prepareRewardsBonus is at most 4000, so only
     * the first rate applies here, e.g. 250 coins give about 0.3.
     */
    private double convertMoney(int coins) {

        if (coins <= 20000) {
            return coins * 0.0012;
        } else if (coins > 20000 && coins <= 50000) {
            return coins * 0.0016;
        } else if (coins > 50000) {
            return coins * 0.0019;
        } else {
            return coins * 0.0015;
        }
    }

    /**
     * Cuts x to the given number of decimals toward zero: floor for positive values, ceiling for
     * zero and negatives, e.g. 4.8 gives 4.80 and -1.237 gives -1.23. Going through String.valueOf
     * builds the BigDecimal from the double's short decimal text rather than its exact binary
     * value.
     */
    private static BigDecimal truncateDecimal(double x, int numberofDecimals)
    {
        if ( x > 0) {
            return new BigDecimal(String.valueOf(x)).setScale(numberofDecimals, BigDecimal.ROUND_FLOOR);
        } else {
            return new BigDecimal(String.valueOf(x)).setScale(numberofDecimals, BigDecimal.ROUND_CEILING);
        }
    }
}
