/*
 * Shows the signed-in user's pending history entries as a table that is rebuilt whenever that
 * user's record in the Firebase Realtime Database changes. onCreateView finds the views and calls
 * getUserData, which registers one ValueEventListener on userData/<uid>. Each snapshot is decoded
 * into UserData, and getPendingHistory filters its history. The result either shows a placeholder
 * text or goes to loadData, which builds a header row plus up to 50 data rows, newest first.
 * onDetach removes the listener, so no further snapshots reach the views.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PendingFragment extends Fragment {
    /**
     * Holds only the pending entries from the latest snapshot, reversed by loadData; it is
     * replaced on every snapshot.
     */
    private List<History> history;
    private DatabaseReference userDataDBRef;
    /**
     * Kept so the same listener instance can be removed again in getUserData and onDetach.
     */
    private ValueEventListener valueEventListener;
    private UserData userData;
    private TextView noPendingHistory;
    private TableLayout mTableLayout;

    /**
     * Fragments are re-created by the framework through a public no-argument constructor, so this
     * one must stay.
     */
    public PendingFragment(){}
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_pending, container, false);

        // Points at userData/<uid>. A signed-in user is a precondition: with no current user,
        // getCurrentUser returns null before getUid is reached.
        userDataDBRef= FirebaseDatabase.getInstance().getReference("userData").child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        mTableLayout= root.findViewById(R.id.tablePending);
        // Lets the four columns share the full table width instead of each shrinking to its
        // content.
        mTableLayout.setStretchAllColumns(true);
        noPendingHistory = root.findViewById(R.id.noPendingHistory);
        // Registered only after both views are found, because the callback writes to them.
        getUserData();

        return root;
    }

    private void getUserData() {
        // If the view is created again for the same fragment, the earlier listener is detached
        // first so two listeners never rebuild the table at once.
        if(valueEventListener!=null) {
            userDataDBRef.removeEventListener(valueEventListener);
        }
        valueEventListener=new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // getValue returns null when the node does not exist, which the next line turns
                // into a null history.
                userData = dataSnapshot.getValue(UserData.class);
                history = userData == null ? null : userData.getHistory();
                // getPendingHistory turns null into an empty list, so the empty branch covers a
                // missing record, a missing history and a history with no pending entries.
                history = getPendingHistory(history);
                try {
                    if (history == null || history.size() == 0) {
                        // Clears rows left from an earlier snapshot that still had pending
                        // entries.
                        mTableLayout.removeAllViews();
                        noPendingHistory.setText("No History");
                        noPendingHistory.setVisibility(View.VISIBLE);
                    } else {
                        // The placeholder is hidden only after loadData returns. If a date fails
                        // to parse, the rows built so far stay, and the placeholder keeps its
                        // previous visibility.
                        loadData();
                        noPendingHistory.setVisibility(View.GONE);
                    }
                }catch(ParseException e){
                    System.out.println(e);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        // The listener fires once with the current value and again after every change under this
        // node.
        userDataDBRef.addValueEventListener(valueEventListener);
    }

    private void loadData() throws ParseException {
        // Reverses in place so the last stored entry comes first. The list is the new one built by
        // getPendingHistory, so the order inside userData is untouched.
        Collections.reverse(history);
        // getDimension already returns pixels, which is why every size below is applied with
        // COMPLEX_UNIT_PX rather than scaled again.
        int fontSizeVerySmall = (int) getResources().getDimension(R.dimen.font_size_verysmall);
        int fontSizeSmall = (int) getResources().getDimension(R.dimen.font_size_small);
        int fontSizeMedium = (int) getResources().getDimension(R.dimen.font_size_medium);

        // No locale is given, so the displayed month name follows the device language, while
        // parsing below uses English.
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM, yyyy");
        // Caps the rows drawn: with 75 pending entries, limit becomes 50 and entries 50 to 74 of
        // the reversed list are not shown.
        int limit=history.size();
        if(limit>50)
            limit=50;

        mTableLayout.removeAllViews();
        // r = -1 builds the header row and r = 0 to limit-1 build data rows. With 3 entries the
        // loop runs four times: the header, then rows for indexes 0, 1 and 2.
        for(int r=-1;r<limit;r++) {
            History data = null;
            // data stays null for the header, so every read of data below sits behind an r > -1 or
            // else branch.
            if (r > -1)
                data = history.get(r);

            TextView itemId = new TextView(getActivity());
            itemId.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            itemId.setGravity(Gravity.LEFT);
            itemId.setPadding(5, 15, 0, 15);

            if (r == -1) {
                itemId.setText("Receipt Id.");
                itemId.setBackgroundColor(Color.parseColor("#f0f0f0"));
                itemId.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeSmall);

            } else {
                itemId.setBackgroundColor(Color.parseColor("#f8f8f8"));
                itemId.setText(String.valueOf(data.getReceiptId()));
                itemId.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeVerySmall);
            }

            // col 2
            TextView date = new TextView(getActivity());
            if (r == -1) {
                date.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

                date.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeSmall);
            } else {
                date.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));

                date.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeVerySmall);

            }
            date.setGravity(Gravity.LEFT);
            date.setPadding(5, 15, 0, 15);

            if (r == -1) {
                date.setText("Date");
                date.setBackgroundColor(Color.parseColor("#f7f7f7"));
            } else {
                date.setBackgroundColor(Color.parseColor("#ffffff"));

                date.setTextColor(Color.parseColor("#000000"));
                // time must match this pattern: four-digit year, abbreviated month name, day,
                // 12-hour time and an AM/PM marker. Month names and the marker are matched in
                // English, whatever the device language. The result is shown as day, short month
                // and year.
                Date indate = new SimpleDateFormat("yyyy-MMM-dd hh:mm:ss aa", Locale.ENGLISH).parse(data.getTime());
                String pTime = formatter.format(indate);
                date.setText(pTime);
            }

            //PayMode
            LinearLayout paymode = new LinearLayout(getActivity());
            paymode.setOrientation(LinearLayout.VERTICAL);
            paymode.setPadding(0, 10, 0, 10);
            paymode.setBackgroundColor(Color.parseColor("#f8f8f8"));

            TextView pay = new TextView(getActivity());
            if (r == -1) {
                pay.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                pay.setPadding(5, 5, 0, 5);
                pay.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeSmall);

            } else {
                pay.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                pay.setPadding(5, 0, 0, 5);
                pay.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeVerySmall);

            }
            pay.setGravity(Gravity.TOP);
            if (r == -1) {
                pay.setText("Coins");
                pay.setBackgroundColor(Color.parseColor("#f0f0f0"));

            } else {
                pay.setBackgroundColor(Color.parseColor("#f8f8f8"));
                pay.setTextColor(Color.parseColor("#000000"));
                pay.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeSmall);
                // A non-null redeemed amount marks a redemption entry and shows that amount. Any
                // other entry shows its earned coins.
                if (data.getRedeemedCoins()!=null) {
                    pay.setText("Redeem: "+data.getRedeemedCoins());
                }else{
                    pay.setText("Earned: "+String.valueOf(data.getEarnedCoin()));
                }
            }
            paymode.addView(pay);
            // Data rows get a second, grey line under the coins describing where the entry came
            // from; the header has only the title.
            if (r > -1) {
                TextView action = new TextView(getActivity());
                action.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                action.setGravity(Gravity.RIGHT);
                action.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeVerySmall);

                action.setPadding(5, 1, 0, 5);
                action.setTextColor(Color.parseColor("#aaaaaa"));
                action.setBackgroundColor(Color.parseColor("#f8f8f8"));

                // getType is called without a null check, so every pending entry is expected to
                // carry a type. The compared values differ, so at most one branch sets text, and
                // any other type leaves the line blank.
                if (data.getType().equalsIgnoreCase("ads")) {
                    action.setText("Action: Video");

                }
                if (data.getType().equalsIgnoreCase("referral")) {
                    action.setText("Action: Referral");

                }
                if (data.getType().equalsIgnoreCase("redeem")) {
                    action.setText("Via: PAYTM");

                }
                paymode.addView(action);

            }

            LinearLayout status = new LinearLayout(getActivity());
            status.setOrientation(LinearLayout.VERTICAL);
            status.setGravity(Gravity.RIGHT);
            status.setPadding(0, 10, 0, 10);
            status.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));

            TextView statusVal = new TextView(getActivity());
            if (r == -1) {
                statusVal.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                statusVal.setPadding(5, 5, 1, 5);
                status.setBackgroundColor(Color.parseColor("#f7f7f7"));
            } else {
                statusVal.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                statusVal.setPadding(5, 0, 1, 5);
                status.setBackgroundColor(Color.parseColor("#ffffff"));
            }
            statusVal.setGravity(Gravity.RIGHT);

            if (r == -1) {
                statusVal.setText("Amount");
                statusVal.setBackgroundColor(Color.parseColor("#f7f7f7"));
                statusVal.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeSmall);

            } else {
                statusVal.setBackgroundColor(Color.parseColor("#ffffff"));
                statusVal.setTextColor(Color.parseColor("#000000"));
                // Redemption entries show the money value. Others show a dash in the medium size.
                if (data.getRedeemedCoins()!=null) {
                    statusVal.setText(data.getMoney());
                    statusVal.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeVerySmall);

                }else{
                    statusVal.setGravity(Gravity.RIGHT);
                    statusVal.setText("-");
                    statusVal.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeMedium);

                }
            }
            status.addView(statusVal);
            // The status line is added to every data row but gets text only for redemption
            // entries. Because of the filter, that text is always a pending status.
            if (r > -1) {
                TextView statusVal1 = new TextView(getActivity());
                statusVal1.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                statusVal1.setGravity(Gravity.RIGHT);
                statusVal1.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeSmall);

                statusVal1.setPadding(2, 2, 1, 5);
                statusVal1.setTextColor(Color.parseColor("#00afff"));
                statusVal1.setBackgroundColor(Color.parseColor("#ffffff"));
                if (data.getRedeemedCoins()!=null) {
                    String val=data.getStatus();
                    statusVal1.setText(val);
                }
                status.addView(statusVal1);

            }

            TableRow row = new TableRow(getActivity());
            // Ids run from 0 for the header to limit for the last data row.
            row.setId(r + 1);
            TableLayout.LayoutParams layPr = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
            layPr.setMargins(0, 0, 0, 0);
            row.setPadding(0, 0, 0, 0);
            row.setLayoutParams(layPr);
            row.addView(itemId);
            row.addView(date);
            row.addView(paymode);
            row.addView(status);

            if (r > -1) {
                row.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    }
                });
            }
            mTableLayout.addView(row, layPr);
            // divider line between rows
            if (r > -1) {
                // A one-pixel divider row follows each data row but not the header, so 3 entries
                // produce 1 + 3 + 3 = 7 table rows.
                TableRow spacerTableRow = new TableRow(getActivity());
                TableLayout.LayoutParams spacerParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                spacerParams.setMargins(0, 0, 0, 0);
                spacerTableRow.setLayoutParams(spacerParams);

                TextView divider = new TextView(getActivity());
                TableRow.LayoutParams spacerParamsTextView = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                // A single cell spanning all columns draws the line across the whole table width.
                spacerParamsTextView.span = 4; // 4 columns
                divider.setLayoutParams(spacerParamsTextView);
                divider.setBackgroundColor(Color.parseColor("#d9d9d9"));
                divider.setHeight(1);

                spacerTableRow.addView(divider);
                mTableLayout.addView(spacerTableRow, spacerParams);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Detaching stops snapshots from reaching this fragment's views after it leaves its
        // activity.
        if(valueEventListener!=null) {
            userDataDBRef.removeEventListener(valueEventListener);
        }
    }

    /**
     * Returns a new list with the entries whose status equals "Pending" ignoring case, in their
     * stored order. Entries with a null status are skipped. A null input gives an empty list,
     * never null.
     */
    private static List<History> getPendingHistory(List<History> historyList) {
        List<History> history=new ArrayList<>();
        if(historyList!=null) {
            for (History data : historyList) {
                if (data.getStatus()!= null && data.getStatus().equalsIgnoreCase("Pending"))
                    history.add(data);
            }
        }
        return history;
    }
}
