/*
 * Shows a dialog table of hourly winners built from the Firebase Remote Config string
 * "winner_user_hourly", which Gson parses into a Winners object. onCreateView inflates the layout,
 * configures and starts fetchAndActivate, and returns at once. When the task completes,
 * setAllWinners rebuilds the table with a header row and 24 winner rows, each showing an index, a
 * name, a reward and a payment status. A failed fetch only shows a toast and leaves the layout as
 * it was inflated.
 */
package com.rennoto.calculateandearn.ui.winner;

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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.rennoto.calculateandearn.R;
import com.rennoto.calculateandearn.entity.Winners;

import java.util.List;

public class Winner extends DialogFragment {

    private TableLayout mTableLayout;

    private TextView winnerDate, noWinner;

    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    public Winner(){

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_winner, container, false);
        mTableLayout = root.findViewById(R.id.tableWinner);
        // Stretching every column lets the four cells of each row share the full table width.
        mTableLayout.setStretchAllColumns(true);
        winnerDate = root.findViewById(R.id.dateWinner);
        noWinner = root.findViewById(R.id.noWinners);

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // With a 3600-second minimum interval, fetches made within an hour of the last successful
        // one are answered from cached values instead of the server.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // Passing the activity ties the listener to its lifecycle, so the Tasks API removes the
        // listener when that activity stops.
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(getActivity(), new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull Task<Boolean> task) {
                // A popup closed before the fetch completed has nothing left to fill.
                if (!isAdded()) {
                    return;
                }
                if (task.isSuccessful()) {
                    // This is read only after fetchAndActivate succeeds, so it parses the
                    // activated value for this key, and Gson maps its JSON fields onto Winners.
                    String winnerData = mFirebaseRemoteConfig.getString("winner_user_hourly");
                    Gson gson = new Gson();
                    Winners winners = gson.fromJson(winnerData, Winners.class);
                    setAllWinners(winners);
                } else {
                    Toast.makeText(getActivity(), "Winners data not loaded.", Toast.LENGTH_SHORT).show();
                }

            }
        });

        return root;
    }

    /**
     * The date line is set in both branches. When showData is false, only the "No Data Available!"
     * text is set and the table is left untouched.
     */
    private void setAllWinners(Winners winners){
        winnerDate.setText("Winners of " + winners.getDate());
        if(winners.isShowData()) {
            noWinner.setVisibility(View.GONE);
            // Starting at -1 makes the first pass build the header, and the loop runs 25 times in
            // all, ending after row 23.
            int currentRowId = -1;
            // getDimension returns pixels, so each size is applied later with COMPLEX_UNIT_PX to
            // avoid scaling it a second time.
            int xSmallRowTextSize = (int) getResources().getDimension(R.dimen.font_size_verysmall);
            int smallRowTextSize = (int) getResources().getDimension(R.dimen.font_size_small);
            // Winner rows read indices 0 through 23, so this list needs at least 24 names.
            final  List<String> winnersNameList = winners.getWinners();

            // Clearing first keeps a repeated call from appending a second table below the first
            // one.
            mTableLayout.removeAllViews();

            // Row -1 is the header, rows 0..23 are the winners
            while (currentRowId < 24) {
                // Create the name text.
                TextView name;
                String strName = null;
                // The header pass leaves strName null, and it is only read in the winner branch.
                if (currentRowId > -1) {
                    strName = winnersNameList.get(currentRowId);
                }
                TextView srno = new TextView(getActivity());
                srno.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                srno.setGravity(Gravity.CENTER);
                srno.setPadding(5, 15, 0, 15);

                // Header cells use the small text size and gray backgrounds, while winner cells
                // use the extra-small size.
                if (currentRowId == -1) {
                    srno.setText("Index");
                    srno.setBackgroundColor(Color.parseColor("#f0f0f0"));
                    srno.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallRowTextSize);
                } else {
                    srno.setBackgroundColor(Color.parseColor("#f8f8f8"));
                    // The displayed index is one-based: row 0 shows "1" and row 23 shows "24".
                    srno.setText(String.valueOf(currentRowId + 1));
                    srno.setTextSize(TypedValue.COMPLEX_UNIT_PX, xSmallRowTextSize);
                }

                // Create the name text.
                name = new TextView(getActivity());
                if (currentRowId == -1) {
                    name.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    name.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallRowTextSize);
                } else {
                    name.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    name.setTextSize(TypedValue.COMPLEX_UNIT_PX, xSmallRowTextSize);
                }
                name.setGravity(Gravity.LEFT);

                name.setPadding(5, 15, 0, 15);

                if (currentRowId == -1) {
                    name.setText("Name");
                    name.setBackgroundColor(Color.parseColor("#f7f7f7"));
                } else {
                    name.setBackgroundColor(Color.parseColor("#ffffff"));
                    name.setTextColor(Color.parseColor("#000000"));
                    name.setText(strName);
                }

                // The reward cell sits inside a vertical LinearLayout that carries its own padding
                // and background.
                LinearLayout vlLead = new LinearLayout(getActivity());
                vlLead.setOrientation(LinearLayout.VERTICAL);
                vlLead.setPadding(0, 10, 0, 10);
                vlLead.setBackgroundColor(Color.parseColor("#f8f8f8"));

                // add the amount
                TextView lead = new TextView(getActivity());
                if (currentRowId == -1) {
                    lead.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    lead.setPadding(5, 15, 0, 15);
                    lead.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallRowTextSize);
                } else {
                    lead.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    lead.setPadding(5, 0, 0, 5);
                    lead.setTextSize(TypedValue.COMPLEX_UNIT_PX, xSmallRowTextSize);
                }
                lead.setGravity(Gravity.TOP);

                if (currentRowId == -1) {
                    lead.setText("Amount");
                    lead.setBackgroundColor(Color.parseColor("#f0f0f0"));
                } else {
                    lead.setBackgroundColor(Color.parseColor("#f8f8f8"));
                    lead.setTextColor(Color.parseColor("#000000"));
                    // This later call overrides the extra-small size set above, so winner amounts
                    // use the small size.
                    lead.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallRowTextSize);
                    // The reward repeats every four rows through getReward: row 0 gives 0 and Rs.
                    // 3, row 1 gives Rs. 1, row 2 gives Rs. 2 and row 3 gives Rs. 1. Row 4 then
                    // starts again at Rs. 3.
                    lead.setText("Rs. " + String.valueOf(getReward(currentRowId%4)));
                }

                vlLead.addView(lead);

                // vlAmount holds the payment status text, right-aligned in the last column.
                LinearLayout vlAmount = new LinearLayout(getActivity());
                vlAmount.setOrientation(LinearLayout.VERTICAL);
                vlAmount.setGravity(Gravity.RIGHT);
                vlAmount.setPadding(0, 10, 0, 10);
                vlAmount.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                // add the payment status
                TextView paymentDate = new TextView(getActivity());
                if (currentRowId == -1) {
                    paymentDate.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    paymentDate.setPadding(5, 5, (int) 1, 5);
                    vlAmount.setBackgroundColor(Color.parseColor("#f7f7f7"));
                } else {
                    paymentDate.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    paymentDate.setPadding(5, 0, (int) 1, 5);
                    vlAmount.setBackgroundColor(Color.parseColor("#ffffff"));
                }
                paymentDate.setGravity(Gravity.RIGHT);

                if (currentRowId == -1) {
                    paymentDate.setText("Status");
                    paymentDate.setBackgroundColor(Color.parseColor("#f7f7f7"));
                    paymentDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallRowTextSize);
                } else {
                    paymentDate.setBackgroundColor(Color.parseColor("#ffffff"));
                    paymentDate.setTextColor(Color.parseColor("#26C6DA"));
                    // The status is chosen in order. allCompleted marks every row Completed in
                    // green. Otherwise, an empty skip list, or one holding this zero-based row
                    // index, leaves the row Processing in the teal color set above, and any other
                    // row is Completed. For example, with skip = [2] and allCompleted false, the
                    // row shown as 3 is Processing and the rest are Completed.
                    if(winners.isAllCompleted()){
                        paymentDate.setTextColor(Color.parseColor("#4CAF50"));
                        paymentDate.setText("Completed");
                    }else if(
                            winners.getSkip().size() == 0 || winners.getSkip().contains(currentRowId)){
                        paymentDate.setText("Processing");
                    }else{
                        paymentDate.setTextColor(Color.parseColor("#4CAF50"));
                        paymentDate.setText("Completed");
                    }
                    paymentDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, xSmallRowTextSize);
                }

                vlAmount.addView(paymentDate);

                // Create the table row and add all our TextViews to it.
                TableRow row = new TableRow(getActivity());
                // Ids run from 0 for the header to 1 through 24 for the winners.
                row.setId(currentRowId + 1);
                TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 0, 0);
                row.setPadding(0, 0, 0, 0);
                row.setLayoutParams(layoutParams);
                row.addView(srno);
                row.addView(name);
                row.addView(vlLead);
                row.addView(vlAmount);

                if (currentRowId > -1) {
                    row.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                        }
                    });
                }


                // Add the TableRow to the TableLayout
                mTableLayout.addView(row, layoutParams);

                // Add a divider line after each winner row.
                if (currentRowId > -1) {
                    // No divider goes under the header, so the table ends with 49 children: 1
                    // header, 24 winner rows and 24 dividers.
                    TableRow trBreak = new TableRow(getActivity());

                    TableLayout.LayoutParams layoutParamsBreak = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParamsBreak.setMargins(0, 0, 0, 0);
                    trBreak.setLayoutParams(layoutParamsBreak);

                    TextView tvBreak = new TextView(getActivity());

                    TableRow.LayoutParams tvBreakParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Spanning four columns makes the one-pixel gray line run across every cell of
                    // the row.
                    tvBreakParams.span = 4;
                    tvBreak.setLayoutParams(tvBreakParams);

                    tvBreak.setBackgroundColor(Color.parseColor("#d9d9d9"));
                    tvBreak.setHeight(1);

                    trBreak.addView(tvBreak);

                    mTableLayout.addView(trBreak, layoutParamsBreak);
                }
                currentRowId++;
            }
        }else{
            noWinner.setText("No Data Available!");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Maps currentRowId % 4 to the amount shown after "Rs.": 0 gives 3, 2 gives 2, and 1 and 3
     * give 1. Any other value also yields 1, but a non-negative row index modulo 4 is always 0 to
     * 3.
     */
    private int getReward(int multiplier){
        if(multiplier == 1){
            return 1;
        }else if(multiplier == 2){
            return 2;
        }else if(multiplier == 3){
            return 1;
        }else if(multiplier == 0){
            return 3;
        }else{
            return 1;
        }

    }
}
