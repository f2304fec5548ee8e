/*
 * Shows the signed-in user's coin history as a table built entirely in code. onCreateView binds
 * the table and the empty-state label, then getUserData listens to the user's child under
 * "userData". Each snapshot either rebuilds the table through loadData or clears it and shows "No
 * History". loadData reverses the stored list and writes a header row plus at most 30 entry rows,
 * each followed by a thin separator row. Each row has four cells: receipt id, date, coins with
 * their action, and amount with its status. onDetach removes the listener.
 */
package com.rennoto.calculateandearn.ui.redeem;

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

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.rennoto.calculateandearn.R;
import com.rennoto.calculateandearn.entity.History;
import com.rennoto.calculateandearn.entity.UserData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryFragment extends Fragment {
    private UserData userData;
    private DatabaseReference userDataDBRef;
    private TableLayout mTableLayout;
    /**
     * Holds the list from the latest snapshot; loadData reverses it in place before drawing.
     */
    private List<History> history;
    private TextView noHistory;
    private ValueEventListener valueEventListener;

    public HistoryFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_history, container, false);

        // Requires a signed-in user, since getCurrentUser() returns null otherwise.
        userDataDBRef = FirebaseDatabase.getInstance().getReference ("userData").child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        mTableLayout = view.findViewById(R.id.tableHistory);
        // Stretches every column so the four cells share the full table width.
        mTableLayout.setStretchAllColumns(true);
        noHistory = view.findViewById(R.id.noHistory);

        // Called only after the table and label are bound, because the callback touches both.
        getUserData();
        return view;
    }

    private void getUserData(){
        // onCreateView can run again for the same fragment when its view is recreated. The earlier
        // listener is removed first so only one listener redraws the table.
        if(valueEventListener != null) {
            userDataDBRef.removeEventListener(valueEventListener);
        }
        valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                userData = dataSnapshot.getValue(UserData.class);
                // A missing record is treated the same as having no history.
                history = userData == null ? null : userData.getHistory();
                try{
                    // A null or empty list clears any rows left from an earlier snapshot and shows
                    // the empty-state label instead.
                    if(history!=null && history.size()!=0){
                        loadData();
                        noHistory.setVisibility(View.GONE);
                    }else{
                        mTableLayout.removeAllViews();
                        noHistory.setText("No History");
                        noHistory.setVisibility(View.VISIBLE);
                    }
                }
                catch (ParseException pe){
                    System.out.println(pe);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };

        userDataDBRef.addValueEventListener(valueEventListener);

    }


    private void loadData() throws ParseException {
        // The entries stored last end up at the top, and the 30-row cap below keeps the first 30
        // after reversal.
        Collections.reverse(history);
        // getDimension returns pixels, which is why every setTextSize call below uses
        // COMPLEX_UNIT_PX.
        int fontsizeVerySmall = (int)getResources().getDimension(R.dimen.font_size_verysmall);
        int fontsizeSmall = (int)getResources().getDimension(R.dimen.font_size_small);
        int fontsizeMedium = (int)getResources().getDimension(R.dimen.font_size_medium);
        // Output format for the date column, using the device's default locale for the month name.
        SimpleDateFormat dateFormat =new SimpleDateFormat("dd MMM, yyyy");

        // Caps the entry rows at 30. For example, 45 entries give 30 rows and 12 entries give 12
        // rows.
        int maxIndex = (history.size()>30?30:history.size());
        // Clears old rows so each snapshot replaces the table rather than appending to it.
        mTableLayout.removeAllViews();

        // -1 is for header row
        for (int index = -1; index<maxIndex; index++) {
            // Stays null for the header pass, so every cell checks index == -1 before reading from
            // it.
            History historyObj = null;
            if(index > -1){
                historyObj = history.get(index);
            }

            //ID Cell
            TextView viewID = new TextView(getActivity());
            viewID.setLayoutParams(new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT));

            viewID.setGravity(Gravity.LEFT);
            viewID.setPadding(5, 15, 0, 15);
            if(index == -1){
                viewID.setText("Receipt Id.");
                viewID.setBackgroundColor(Color.parseColor("#f0f0f0"));
                viewID.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontsizeSmall);

            }else{
                viewID.setBackgroundColor(Color.parseColor("#f8f8f8"));
                viewID.setText(String.valueOf(historyObj.getReceiptId()));
                viewID.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontsizeVerySmall);

            }

            //Date Cell
            TextView viewName = new TextView(getActivity());
            if(index == -1) {
                viewName.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT));
                viewName.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontsizeSmall);
            }else{
                viewName.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.WRAP_CONTENT,
                        TableRow.LayoutParams.MATCH_PARENT));
                viewName.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontsizeVerySmall);

            }

            viewName.setGravity(Gravity.LEFT);
            viewName.setPadding(5, 15, 0, 15);
            if(index == -1) {
                viewName.setText("Date");
                viewName.setBackgroundColor(Color.parseColor("#f7f7f7"));
            }else{

                viewName.setBackgroundColor(Color.parseColor("#ffffff"));
                viewName.setTextColor(Color.parseColor("#000000"));

                // Stored times are parsed with English month abbreviations and an AM/PM marker,
                // then reformatted as day, short month and year.
                SimpleDateFormat simpleDateFormat =
                        new SimpleDateFormat("yyyy-MMM-dd hh:mm:ss aa", Locale.ENGLISH);

                // Throws ParseException when the stored time does not match the pattern; the
                // exception propagates to the listener's catch.
                Date date = simpleDateFormat.parse(historyObj.getTime());
                viewName.setText(dateFormat.format(date));

            }

            //Earned Cell Vertical Inner Layout
            LinearLayout earnedLayout = new LinearLayout(getActivity());
            earnedLayout.setOrientation(LinearLayout.VERTICAL);
            earnedLayout.setPadding(0,10,0,10);
            earnedLayout.setBackgroundColor(Color.parseColor("#f8f8f8"));

            TextView viewEarned = new TextView(getActivity());
            if(index == -1) {
                viewEarned.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.MATCH_PARENT));
                viewEarned.setPadding(5, 15, 0, 15);
                viewEarned.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontsizeSmall);

            }else{
                viewEarned.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.MATCH_PARENT));
                viewEarned.setPadding(5, 0, 0, 5);
                viewEarned.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontsizeVerySmall);

            }
            viewEarned.setGravity(Gravity.TOP);
            if(index == -1) {
                viewEarned.setText("Coins");
                viewEarned.setBackgroundColor(Color.parseColor("#f0f0f0"));
            }else{
                viewEarned.setBackgroundColor(Color.parseColor("#f8f8f8"));
                viewEarned.setTextColor(Color.parseColor("#000000"));
                // Overrides the very small size set above, so entry coin text uses the small size.
                viewEarned.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontsizeSmall);
                // A refund status takes precedence and shows the earned coins. Otherwise a
                // non-null redeemed amount marks a redeem entry ("Redeem: n"), and anything else
                // is shown as earned ("Earned: n").
                if(historyObj.getStatus()!=null && historyObj.getStatus().equalsIgnoreCase("refund")){
                    viewEarned.setText("Coins: "+historyObj.getEarnedCoin());
                }else{
                    if(historyObj.getRedeemedCoins()!=null)
                    viewEarned.setText("Redeem: "+historyObj.getRedeemedCoins());
                    else
                    viewEarned.setText("Earned: "+String.valueOf(historyObj.getEarnedCoin()));

                }

            }
            // This cell stacks vertically: the coins line, then the action line, then for rejected
            // redeems a reason line.
            earnedLayout.addView(viewEarned);

            if (index>-1) {
                TextView viewVia = new TextView(getActivity());
                viewVia.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.WRAP_CONTENT,
                        TableRow.LayoutParams.WRAP_CONTENT));
                viewVia.setGravity(Gravity.RIGHT);
                viewVia.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontsizeVerySmall);
                viewVia.setPadding(5, 1, 0, 5);
                viewVia.setTextColor(Color.parseColor("#aaaaaa"));
                viewVia.setBackgroundColor(Color.parseColor("#f8f8f8"));

                // Case-insensitive mapping from entry type to label. A null or unlisted type
                // leaves the line empty, but it is still added to the cell.
                if(historyObj.getType()!=null){
                    if(historyObj.getType().equalsIgnoreCase("ads")){
                        viewVia.setText("Action: Video");
                    }
                    if(historyObj.getType().equalsIgnoreCase("referral")){
                        viewVia.setText("Action: Referral");
                    }
                    if(historyObj.getType().equalsIgnoreCase("redeem")){
                        viewVia.setText("Via: PAYTM");
                    }
                    if(historyObj.getType().equalsIgnoreCase("leader")){
                        viewVia.setText("Via: Leaderboard");
                    }
                    if(historyObj.getType().equalsIgnoreCase("game")){
                        viewVia.setText("Via: Game");
                    }

                }

                earnedLayout.addView(viewVia);
            }

            //Amount Layout cell
            LinearLayout amountLayout = new LinearLayout(getActivity());
            amountLayout.setOrientation(LinearLayout.VERTICAL);
            amountLayout.setGravity(Gravity.RIGHT);
            amountLayout.setPadding(0,10,0,10);
            // Right-aligns the amount and its status line inside the fourth column.
            amountLayout.setLayoutParams(new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.MATCH_PARENT));

            TextView viewAmount = new TextView(getActivity());
            if(index == -1) {
                viewAmount.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.MATCH_PARENT));
                viewAmount.setPadding(5, 5, 1, 5);
                amountLayout.setBackgroundColor(Color.parseColor("#f7f7f7"));
            }else{
                viewAmount.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT));
                viewAmount.setPadding(5, 0, 1, 5);
                amountLayout.setBackgroundColor(Color.parseColor("#ffffff"));
            }

            viewAmount.setGravity(Gravity.RIGHT);
            if(index == -1) {
                viewAmount.setText("Amount");
                viewAmount.setBackgroundColor(Color.parseColor("#f7f7f7"));
                viewAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontsizeSmall);


            }else{

                viewAmount.setBackgroundColor(Color.parseColor("#ffffff"));
                viewAmount.setTextColor(Color.parseColor("#000000"));
                // A refund shows "Refunded" in orange. A redeem shows the stored money string, and
                // an earning shows "-" in the medium size.
                if(historyObj.getStatus()!=null && historyObj.getStatus().equalsIgnoreCase("refund")){
                    viewAmount.setText("Refunded");
                    viewAmount.setTextColor(Color.parseColor("#F57F17"));
                }else{
                    if(historyObj.getRedeemedCoins()!=null){
                        viewAmount.setText(historyObj.getMoney());
                        viewAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontsizeVerySmall);
                    }else{
                        viewAmount.setGravity(Gravity.RIGHT);
                        viewAmount.setText("-");
                        viewAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontsizeMedium);

                    }

                }

            }
            amountLayout.addView(viewAmount);


            if(index > -1) {
                TextView status = new TextView(getActivity());
                status.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT));
                status.setGravity(Gravity.RIGHT);
                status.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsizeSmall);
                status.setPadding(2, 2, 1, 5);
                status.setTextColor(Color.parseColor("#00afff"));

                status.setBackgroundColor(Color.parseColor("#ffffff"));
                // Only redeem entries with a status get a status line. A status not in the four
                // handled values leaves the line blank, but it is still added.
                if(historyObj.getRedeemedCoins()!=null && historyObj.getStatus()!=null){
                    String statusVal = historyObj.getStatus();
                    if (statusVal.equalsIgnoreCase("completed")) {
                        status.setText("Completed");
                        status.setTextColor(Color.parseColor("#4CAF50"));
                    } else if (statusVal.equalsIgnoreCase("pending")) {
                        status.setText("Pending");
                    } else if (statusVal.equalsIgnoreCase("Rejected")) {
                        status.setText("Rejected");
                        // The rejection reason goes into the coins cell under the action line,
                        // with a fixed width of 300 px so it wraps there.
                        TextView reason = new TextView(getActivity());
                        reason.setLayoutParams(new TableRow.LayoutParams(
                                TableRow.LayoutParams.WRAP_CONTENT,
                                TableRow.LayoutParams.WRAP_CONTENT));
                        reason.setGravity(Gravity.LEFT);
                        reason.setWidth(300);
                        reason.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontsizeVerySmall);
                        reason.setPadding(5, 1, 0, 5);
                        reason.setTextColor(Color.parseColor("#E57373"));
                        reason.setBackgroundColor(Color.parseColor("#f8f8f8"));
                        reason.setText("Reason: " + historyObj.getReason());
                        earnedLayout.addView(reason);
                        status.setTextColor(Color.parseColor("#B71C1C"));

                    } else if (statusVal.equalsIgnoreCase("refund")) {
                        status.setText("Refunded");
                        status.setTextColor(Color.parseColor("#F57F17"));
                    }
                    amountLayout.addView(status);
                }

            }


            TableRow tableRow = new TableRow(getActivity());
            // Ids run from 0 for the header to maxIndex for the last entry, so a row's id is its
            // position in the reversed list plus one.
            tableRow.setId(index+1);

            TableLayout.LayoutParams tableRowParams=
                    new TableLayout.LayoutParams
                            (TableLayout.LayoutParams.MATCH_PARENT,
                                    TableLayout.LayoutParams.WRAP_CONTENT);

            tableRowParams.setMargins(0, 0, 0, 0);

            tableRow.setPadding(0,0,0,0);

            tableRow.setLayoutParams(tableRowParams);

            tableRow.addView(viewID);
            tableRow.addView(viewName);
            tableRow.addView(earnedLayout);
            tableRow.addView(amountLayout);

            if(index>-1) {
            // Entry rows only print their id to standard output when tapped; the header row gets
            // no listener.
            tableRow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                  TableRow tr = (TableRow)v;

                  System.out.println(tr.getId()+"Clicked");

                }
              });
            }

            mTableLayout.addView(tableRow,tableRowParams);


            // Each entry row is followed by a one-pixel grey row that acts as a divider line.
            if(index > -1) {
                TableRow trw = new TableRow(getActivity());
                TableLayout.LayoutParams lp =
                        new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0, 0, 0);
                trw.setLayoutParams(lp);

                TextView sep = new TextView(getActivity());

                TableRow.LayoutParams params = new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                // Spans all four columns so the divider crosses the full width of the table.
                params.span = 4;


                sep.setLayoutParams(params);
                sep.setBackgroundColor(Color.parseColor("#d9d9d9"));
                sep.setHeight(1);

                trw.addView(sep);
                mTableLayout.addView(trw,lp);
            }

        }

    }

    @Override
    public void onDetach(){
        super.onDetach();
        // The listener exists only after onCreateView has run, hence the null check.
        if(valueEventListener != null) {
            userDataDBRef.removeEventListener(valueEventListener);
        }
    }

    }
