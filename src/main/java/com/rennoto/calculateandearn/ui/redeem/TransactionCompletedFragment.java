/*
 * Shows the signed-in user's completed transactions as a table built in code. onCreateView points
 * a Firebase Realtime Database reference at "userData/<uid>" and calls getUserData, which attaches
 * a value listener to it. Each time the record arrives or changes, the listener maps it to
 * UserData and filters its history with getCompletedHistory. It then either rebuilds the table
 * through loadData or clears it and shows a "No History" label. The listener is stored in a field
 * so that getUserData and onDetach can remove it, which stops callbacks from touching the views
 * once the fragment is detached.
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
import java.util.List;
import java.util.Locale;

/**
 * Builds and updates the table only from the database callback; the layout XML supplies just the
 * empty TableLayout and the placeholder label.
 */
public class TransactionCompletedFragment extends Fragment {

    /**
     * Points at this user's record; set in onCreateView before getUserData uses it.
     */
    private DatabaseReference userDataDBRef;
    /**
     * Kept so the same listener instance can be removed again; removeEventListener only detaches
     * the exact object that was added.
     */
    private ValueEventListener valueEventListener;

    private UserData userData;
    private TableLayout mTableLayout;
    private TextView noCompletedHistory;
    /**
     * Completed entries from the latest snapshot; replaced with a new list on every update and
     * reversed in place by loadData.
     */
    private List<History> history;

    /**
     * Android needs an empty public constructor to re-create the fragment after a configuration
     * change.
     */
    public TransactionCompletedFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_transaction_completed, container, false);

        // getCurrentUser() must not be null here, so the fragment has to be shown only after
        // sign-in.
        userDataDBRef = FirebaseDatabase.getInstance().getReference("userData").child(FirebaseAuth.getInstance().getCurrentUser().getUid());

        mTableLayout = root.findViewById(R.id.tableCompleted);
        // Stretching all columns spreads the four cells across the full table width.
        mTableLayout.setStretchAllColumns(true);

        noCompletedHistory = root.findViewById(R.id.noCompletedHistory);

        // The listener fires once with the current value and again on every later change, so each
        // change rebuilds the table.
        getUserData();

        return root;
    }

    private void getUserData() {
        // Removes any earlier listener so repeated calls never stack duplicate callbacks on the
        // same reference.
        if (valueEventListener != null) {
            userDataDBRef.removeEventListener(valueEventListener);
        }
        valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                userData = snapshot.getValue(UserData.class);
                // A missing record gives a null UserData; getCompletedHistory turns the null into
                // an empty list, so that case ends in the "No History" branch.
                history = userData == null ? null : userData.getHistory();
                history = getCompletedHistory(history);

                try {
                    if (history != null && history.size() != 0) {
                        loadData();
                        // Runs only after loadData returns; if it throws, the placeholder keeps
                        // whatever visibility it had before.
                        noCompletedHistory.setVisibility(View.GONE);
                    } else {
                        // Clearing the table stops rows from an earlier non-empty update staying
                        // on screen once nothing completed remains.
                        mTableLayout.removeAllViews();
                        noCompletedHistory.setText("No History");
                        noCompletedHistory.setVisibility(View.VISIBLE);
                    }
                } catch (ParseException e) {
                    System.out.println(e);
                }
            }

            // Errors are ignored, so the table keeps showing the last data it loaded.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };
        userDataDBRef.addValueEventListener(valueEventListener);
    }

    private void loadData() throws ParseException {
        // Reverses the list in place. It is the fresh list built by getCompletedHistory, so the
        // UserData list is not reordered. For example, stored entries A, B, C are shown as C, B,
        // A.
        Collections.reverse(history);

        // getDimension returns pixels, which is why every setTextSize below uses COMPLEX_UNIT_PX,
        // so the size is not scaled a second time.
        final int fontSizeVerySmall = (int) getResources().getDimension(R.dimen.font_size_verysmall);
        final int fontSizeSmall = (int) getResources().getDimension(R.dimen.font_size_small);
        final int fontSizeMedium = (int) getResources().getDimension(R.dimen.font_size_medium);

        // Uses the device's default locale, so the displayed month abbreviation follows the device
        // language while parsing stays English.
        final SimpleDateFormat targetFormat = new SimpleDateFormat("dd MMM, yyyy");

        TableLayout.LayoutParams mPaddingLayoutParams, mRowLayoutParams;
        int size = history.size();
        // With 120 completed entries, only the first 50 after reversal are drawn: stored positions
        // 119 down to 70.
        if (size > 50) size = 50;

        // Clears the table so each update replaces the rows instead of appending to them.
        mTableLayout.removeAllViews();

        //Create up to 50 rows dynamically, index -1 is the header row
        for (int i = -1; i < size; i++) {
            // Stays null for the header pass; every later use of transaction sits behind an i > -1
            // or i == -1 check.
            History transaction = null;
            if (i > -1) {
                transaction = history.get(i);
            }

            //====== CELL 1 ======//
            TextView receiptId = new TextView(getActivity());
            receiptId.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            receiptId.setGravity(Gravity.LEFT);
            receiptId.setPadding(5, 15, 0, 15);

            //If this is header row
            if (i == -1) {
                receiptId.setText("Receipt Id.");
                receiptId.setBackgroundColor(Color.parseColor("#f0f0f0"));
                receiptId.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeSmall);
            } else {
                receiptId.setBackgroundColor(Color.parseColor("#f8f8f8"));
                // String.valueOf handles a numeric or null receipt id without a cast.
                receiptId.setText(String.valueOf(transaction.getReceiptId()));
                receiptId.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeVerySmall);
            }

            //====== CELL 2 ======//
            TextView date = new TextView(getActivity());
            // The header cell matches the parent's width, while data cells wrap their width and
            // fill the row's height.
            if (i == -1) {
                date.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                date.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeSmall);
            } else {
                date.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
                date.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeVerySmall);
            }
            date.setGravity(Gravity.LEFT);
            date.setPadding(5, 15, 0, 15);

            //If this is header row
            if (i == -1) {
                date.setText("Date");
                date.setBackgroundColor(Color.parseColor("#f7f7f7"));
            } else {
                date.setBackgroundColor(Color.parseColor("#ffffff"));
                date.setTextColor(Color.parseColor("#000000"));
                // The stored time must match "yyyy-MMM-dd hh:mm:ss aa" with English month names,
                // whatever the device language. A mismatch throws ParseException,
                // which stops the loop and leaves the rows already added on screen.
                date.setText(targetFormat.format(new SimpleDateFormat("yyyy-MMM-dd hh:mm:ss aa", Locale.ENGLISH).parse(transaction.getTime())));
            }

            //====== CELL 3 ======//
            //Merging coins and action fields in one column
            LinearLayout linearLayoutCoins = new LinearLayout(getActivity());
            linearLayoutCoins.setOrientation(LinearLayout.VERTICAL);
            linearLayoutCoins.setPadding(0, 10, 0, 10);
            linearLayoutCoins.setBackgroundColor(Color.parseColor("#f8f8f8"));

            //===3.1===//
            TextView mCellCoins = new TextView(getActivity());

            //If this is header row
            if (i == -1) {
                mCellCoins.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                mCellCoins.setPadding(5, 5, 0, 5);
                mCellCoins.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeSmall);
            } else {
                mCellCoins.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                mCellCoins.setPadding(5, 0, 0, 5);
                mCellCoins.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeVerySmall);
            }

            //If header row
            mCellCoins.setGravity(Gravity.TOP);
            if (i == -1) {
                mCellCoins.setText("Coins");
                mCellCoins.setBackgroundColor(Color.parseColor("#f0f0f0"));
            } else {
                mCellCoins.setBackgroundColor(Color.parseColor("#f8f8f8"));
                mCellCoins.setTextColor(Color.parseColor("#000000"));
                // Overrides the very small size set above, so data-row coin text ends up at the
                // small size.
                mCellCoins.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeSmall);
                // A non-null redeemed amount marks a redeem entry; anything else is shown as
                // earned. Cell 4 uses the same test.
                if (transaction.getRedeemedCoins() != null) {
                    mCellCoins.setText("Redeem: " + transaction.getRedeemedCoins());
                } else {
                    mCellCoins.setText("Earned: " + transaction.getEarnedCoin());
                }
            }

            linearLayoutCoins.addView(mCellCoins);

            if (i > -1) {
                TextView mCellAction = new TextView(getActivity());

                mCellAction.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                mCellAction.setGravity(Gravity.RIGHT);
                mCellAction.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeVerySmall);
                mCellAction.setPadding(5, 1, 0, 5);
                mCellAction.setTextColor(Color.parseColor("#aaaaaa"));
                mCellAction.setBackgroundColor(Color.parseColor("#f8f8f8"));
                // getType() must be non-null or this throws. When none of the three types matches,
                // the action line is added with no text.
                if (transaction.getType().equalsIgnoreCase("ads")) {
                    mCellAction.setText("Action: Video");
                }
                if (transaction.getType().equalsIgnoreCase("referral")) {
                    mCellAction.setText("Action: Referral");
                }
                if (transaction.getType().equalsIgnoreCase("redeem")) {
                    mCellAction.setText("Via: PAYTM");
                }
                linearLayoutCoins.addView(mCellAction);
            }

            //====== CELL 4 ======//
            //Add Amount and Status field in one LinearLayout
            LinearLayout linearLayoutStatus = new LinearLayout(getActivity());
            linearLayoutStatus.setOrientation(LinearLayout.VERTICAL);
            // Right gravity puts the amount and the status line on the right of the cell.
            linearLayoutStatus.setGravity(Gravity.RIGHT);
            linearLayoutStatus.setPadding(0, 10, 0, 10);
            linearLayoutStatus.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));

            //====4.1====//
            //columns amount
            TextView mCellAmount = new TextView(getActivity());

            //If this is header row
            if (i == -1) {
                mCellAmount.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                mCellAmount.setPadding(5, 5, 1, 5);
                linearLayoutStatus.setBackgroundColor(Color.parseColor("#f7f7f7"));
            } else {
                mCellAmount.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                mCellAmount.setPadding(5, 0, 1, 5);
                linearLayoutStatus.setBackgroundColor(Color.parseColor("#ffffff"));
            }

            mCellAmount.setGravity(Gravity.RIGHT);

            //If header row
            if (i == -1) {
                mCellAmount.setText("Amount");
                mCellAmount.setBackgroundColor(Color.parseColor("#f7f7f7"));
                mCellAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeSmall);
            } else {
                mCellAmount.setBackgroundColor(Color.parseColor("#ffffff"));
                mCellAmount.setTextColor(Color.parseColor("#000000"));
                // A redeem shows its money value. An earned entry shows a dash in a larger font,
                // since no money changed hands.
                if (transaction.getRedeemedCoins() != null) {
                    mCellAmount.setText(transaction.getMoney());
                    mCellAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeVerySmall);
                } else {
                    mCellAmount.setGravity(Gravity.RIGHT);
                    mCellAmount.setText("-");
                    mCellAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeMedium);
                }
            }

            linearLayoutStatus.addView(mCellAmount);

            //If this is not header row add status to column amount/status, filled for completed redeems
            if (i > -1) {
                TextView mCellStatus = new TextView(getActivity());
                mCellStatus.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                mCellStatus.setGravity(Gravity.RIGHT);
                mCellStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeSmall);
                mCellStatus.setPadding(2, 2, 1, 5);
                mCellStatus.setTextColor(Color.parseColor("#00afff"));
                mCellStatus.setBackgroundColor(Color.parseColor("#ffffff"));
                // Every entry here has already passed the completed filter, so redeem rows always
                // get a green "Completed". Earned rows keep an empty status line.
                if (transaction.getRedeemedCoins() != null) {
                    if (transaction.getStatus().equalsIgnoreCase("completed")) {
                        mCellStatus.setText("Completed");
                        mCellStatus.setTextColor(Color.parseColor("#4CAF50"));
                    }
                }
                linearLayoutStatus.addView(mCellStatus);
            }

            //====== ROW ======//
            TableRow mRow = new TableRow(getActivity());
            // The header row gets id 0 and data rows get ids 1 to size, following the loop index.
            mRow.setId(i + 1);

            mRowLayoutParams = new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
            mRowLayoutParams.setMargins(0, 0, 0, 0);
            mRow.setPadding(0, 0, 0, 0);
            mRow.setLayoutParams(mRowLayoutParams);
            mRow.addView(receiptId);
            mRow.addView(date);
            mRow.addView(linearLayoutCoins);
            mRow.addView(linearLayoutStatus);

            if (i > -1) {
                // Setting a listener, even an empty one, makes data rows clickable; no action
                // happens yet.
                mRow.setOnClickListener(view -> {
                });
            }

            mTableLayout.addView(mRow, mRowLayoutParams);

            //add separator line under row
            if (i > -1) {
                TableRow rowSep = new TableRow(getActivity());
                mPaddingLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                mPaddingLayoutParams.setMargins(0, 0, 0, 0);
                rowSep.setLayoutParams(mPaddingLayoutParams);
                TextView divider = new TextView(getActivity());
                TableRow.LayoutParams dividerParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                // A span of 4 lets the one divider cell cross all four columns.
                dividerParams.span = 4;
                divider.setLayoutParams(dividerParams);
                divider.setBackgroundColor(Color.parseColor("#d9d9d9"));
                // A one-pixel height turns the grey cell into a thin line below each data row.
                divider.setHeight(1);
                rowSep.addView(divider);
                mTableLayout.addView(rowSep, mPaddingLayoutParams);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (valueEventListener != null) {
            userDataDBRef.removeEventListener(valueEventListener);
        }
    }

    /**
     * Returns a new list that keeps the input order and holds only entries whose status equals
     * "completed", ignoring case. Null input gives an empty list, and entries with a null status
     * are skipped.
     */
    private static List<History> getCompletedHistory(List<History> history) {
        List<History> completedHistory = new ArrayList<>();

        if (history != null) {
            for (History child : history) {
                if (child.getStatus() != null) {
                    if (child.getStatus().equalsIgnoreCase("completed")) completedHistory.add(child);
                }
            }
        }

        return completedHistory;
    }
}
