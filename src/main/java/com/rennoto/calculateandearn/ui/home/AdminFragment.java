/*
 * Admin screen that reads every user record from the userData node of a Firebase Realtime Database
 * once, keeps the records in memory, and lets an operator settle payouts, reset weekly counters,
 * award leaderboard bonuses and reply to feedback. onCreateView first computes the
 * Saturday-to-Friday cycle boundaries and then starts the read. The read callback picks at most
 * one pending history entry per user, for either the last finished cycle or the running one, and
 * draws the picks as a table. Clicking a row marks the entry completed or rejected; buttons apply
 * bulk changes to every cached user. Each change edits the cached UserData and writes that whole
 * object back under the user's uid.
 */
package com.rennoto.calculateandearn.ui.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.rennoto.calculateandearn.R;
import com.rennoto.calculateandearn.constants.CalculateAndEarnConstants;
import com.rennoto.calculateandearn.entity.AdminFeedback;
import com.rennoto.calculateandearn.entity.AdminProcessing;
import com.rennoto.calculateandearn.entity.FeedBack;
import com.rennoto.calculateandearn.entity.History;
import com.rennoto.calculateandearn.entity.RedeemHistory;
import com.rennoto.calculateandearn.entity.UserData;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Its single shared state is the cached user list: every table, dialog and bulk action reads and
 * mutates allUsersData rather than querying the database again.
 */
public class AdminFragment extends Fragment {


    /**
     * Points at the userData node. Each user is a child keyed by uid, and that child is where
     * every write in this class goes.
     */
    private DatabaseReference userDataDBRef;
    /**
     * Kept in a field so the same listener can be detached after the first non-empty snapshot, and
     * again in onDetach.
     */
    private ValueEventListener valueEventListener;
    private View root;
    private TableLayout mTableLayout;
    /**
     * In-memory copy of every user, replaced on each non-empty snapshot. Actions mutate these
     * objects before writing them back, so toggling the view after an action already shows the
     * updated statuses without a new read.
     */
    private List<UserData> allUsersData =  new ArrayList<>();
    /**
     * Maps the receipt id shown in a row to the owning user's uid, so the row dialogs can find the
     * user from the row's text. It is cleared on each table render.
     */
    private final Map<String, String> refIdMap = new HashMap<>();
    /**
     * Leaderboard bonus by 1-based rank. Ranks 1 to 10 each have their own amount, and key 11
     * holds the flat amount for every rank after 10.
     */
    private static final Map<Integer, Integer> bonusMap = new HashMap<>();
    /**
     * False shows the previous cycle's pending entries and true the running cycle's. The read
     * callback uses it so it picks the same list the toggle last chose.
     */
    private boolean currentSelectedTransaction = false;
    static {
        bonusMap.put(1, 4000);
        bonusMap.put(2, 2000);
        bonusMap.put(3, 1000);
        bonusMap.put(4, 500);
        bonusMap.put(5, 250);
        bonusMap.put(6, 125);
        bonusMap.put(7, 100);
        bonusMap.put(8, 100);
        bonusMap.put(9, 100);
        bonusMap.put(10, 100);
        bonusMap.put(11, 50);
    }
    /**
     * Cycle boundaries as dd-MMM-yyyy strings, written by check(). They are static, so they hold
     * whatever the most recent check() computed, and they must be set before any history filtering
     * runs.
     */
    private static String currentFri;
    private static String prev2Sat;
    private static String prevFri;
    private static String prevSat;
    private Button reset;
    private Button resetMWeek;
    private Button resetMRedeem;
    private Button happyM;
    private TextView noPending;
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater,
                             ViewGroup viewGroup, Bundle bundle) {
        root = layoutInflater.inflate(R.layout.fragment_admin, viewGroup, false);
        // Must run before the read starts, because the read callback filters histories against the
        // cycle strings that check() sets.
        check();
        userDataDBRef = FirebaseDatabase.getInstance().getReference("userData");
        mTableLayout = root.findViewById(R.id.tableAdmin);
        // Stretching all columns spreads the row cells across the full table width.
        mTableLayout.setStretchAllColumns(true);
        reset = root.findViewById(R.id.resetLeaderboard);
        resetMWeek =  root.findViewById(R.id.resetLimit);
        resetMRedeem = root.findViewById(R.id.resetMin);
        happyM = root.findViewById(R.id.happy);
        noPending = root.findViewById(R.id.noPendingTransaction);
        ToggleButton simpleToggleButton = root.findViewById(R.id.toggleTransaction); // initiate a toggle button
        // Starts on the pending view, matching the initial false value of
        // currentSelectedTransaction.
        simpleToggleButton.setChecked(false);
        simpleToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                List<AdminProcessing> allTransactionForProcessing = null;
                // Both branches rebuild the list from the cached users without a database read. A
                // toggle pressed before the first snapshot arrives therefore finds an empty list.
                if (isChecked) {
                    // The toggle is enabled
                    allTransactionForProcessing = addUserHistory(allUsersData, true);
                    Toast.makeText(getActivity(),
                            "Loading Upcoming Transactions...", Toast.LENGTH_SHORT).show();
                    // The empty-state text is set before the list is checked, so it matches the
                    // chosen mode whether or not the table ends up shown.
                    noPending.setText("No Upcoming Transactions");
                    currentSelectedTransaction = true;
                } else {
                    // The toggle is disabled
                    allTransactionForProcessing = addUserHistory(allUsersData, false);
                    Toast.makeText(getActivity(),
                            "Loading Pending Transactions...", Toast.LENGTH_SHORT).show();
                    noPending.setText("No Pending Transactions");
                    currentSelectedTransaction = false;
                }
                // An empty result hides the table and resets the action bar title, because
                // loadData is the only place that writes the count into the title.
                if (allTransactionForProcessing == null || allTransactionForProcessing.size() == 0) {
                    noPending.setVisibility(View.VISIBLE);
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Admin");
                    mTableLayout.setVisibility(View.GONE);
                } else {
                    noPending.setVisibility(View.GONE);
                    mTableLayout.setVisibility(View.VISIBLE);
                    try {
                        loadData(allTransactionForProcessing);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Started after the views are bound and the toggle listener is attached, because its
        // callback touches noPending and mTableLayout.
        getUserData();
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One dialog offers two different resets. The positive button awards leaderboard
                // bonuses and clears weekly totals, the neutral button only restores weekly
                // limits, and the negative button does nothing.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                // Not cancelable by tapping outside, so one of the three buttons must be chosen.
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setIcon(R.drawable.sign);
                alertDialogBuilder.setPositiveButton("Leader Board", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        resetLeaderBoard();
                        // The setValue writes in resetLeaderBoard are asynchronous. This toast
                        // confirms that the writes were issued, not that the server accepted them.
                        Toast.makeText(getActivity(),"Completed",
                                Toast.LENGTH_LONG).show();

                    }
                });
                alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                alertDialogBuilder.setNeutralButton("Weekly Limit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        resetWeeklyLimit();
                        Toast.makeText(getActivity(),"Weekly limit reset completed."
                                ,Toast.LENGTH_LONG).show();
                    }
                });
                alertDialogBuilder.setMessage("You Really want to reset?");
                alertDialogBuilder.setTitle("Confirm Action");
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

        // These three calls only attach click listeners. Their actions run later, against whatever
        // users are cached at that moment.
        resetWeeklyLimitManual();
        resetMinimumRedeemManual();
        haapyMe();
        return root;
    }

    /**
     * Reads the userData node and rebuilds the cached user list and the table from it. The
     * listener detaches itself after handling the first snapshot that has children, so it acts as
     * a one-time read. A snapshot with no children leaves the listener attached and waiting.
     */
    private void getUserData() {
        valueEventListener = (new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.hasChildren()) {
                    // A fresh list rather than clear(), so this callback never appends to users
                    // left over from an earlier read.
                    allUsersData = new ArrayList<>();
                    for (DataSnapshot singleUserSnapshot : snapshot.getChildren()) {
                        // getValue maps each child to UserData through the class's bean
                        // properties.
                        UserData userData = singleUserSnapshot.getValue(UserData.class);
                        allUsersData.add(userData);
                    }
                    try {
                        // Uses the mode the toggle last chose, so a read that arrives after a
                        // toggle shows the same kind of list.
                        List<AdminProcessing> allTransactionForProcessing = addUserHistory(allUsersData, currentSelectedTransaction);
                        if (allTransactionForProcessing == null || allTransactionForProcessing.size() == 0) {
                            if (currentSelectedTransaction) {
                                noPending.setText("No Upcoming Transactions");
                            } else {
                                noPending.setText("No Pending Transactions");
                            }
                            noPending.setVisibility(View.VISIBLE);
                            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Admin");
                            mTableLayout.setVisibility(View.GONE);
                        } else {
                            noPending.setVisibility(View.GONE);
                            mTableLayout.setVisibility(View.VISIBLE);
                            loadData(allTransactionForProcessing);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // After this detach, later server changes are not seen by this screen until it
                    // is created again. All edits work on the list loaded here.
                    userDataDBRef.removeEventListener(valueEventListener);
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
        userDataDBRef.addValueEventListener(valueEventListener);
    }

    /**
     * Rebuilds the transaction table. Index -1 produces the header row, and every later index
     * produces one data row followed by a one-pixel separator row. Each data row stores its
     * receipt id in refIdMap and gets a click handler that settles the transaction. The method
     * throws ParseException when an entry's time fits neither date pattern.
     */
    private void loadData(List<AdminProcessing> allTransactionForProcessing) throws ParseException {
        // Cleared so that only the receipts of the rows being drawn can be resolved.
        refIdMap.clear();
        // getDimension returns pixels, which is why setTextSize below uses COMPLEX_UNIT_PX.
        int headerFonstSize = (int) getResources().getDimension(R.dimen.font_size_verysmall);
        int headerMiddleFonstSize = (int) getResources().getDimension(R.dimen.font_size_small);
        // Display pattern for the date column. Parsing uses the patterns further down.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, yyyy");
        int allTransactionSize = allTransactionForProcessing.size();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Pending Transactions: " + "(" + allTransactionSize + ")");
        // Remove all row before add.
        mTableLayout.removeAllViews();
        // Starting at -1 builds the header before the data. For three items the loop runs four
        // times. Both callers skip this method when the list is empty.
        for (int i = -1; i < allTransactionSize; i++) {
            // The header pass has no item, so every item access below is guarded by an i > -1 or i
            // == -1 check.
            final AdminProcessing adminListItem = (i > -1) ? allTransactionForProcessing.get(i) : null;
            if (i > -1) {
                System.out.println(i + " " + adminListItem.getUid());
            }
            final TextView receiptId = new TextView(getActivity());
            receiptId.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            receiptId.setGravity(Gravity.LEFT);
            receiptId.setPadding(5, 15, 0, 15);
            if (i == -1) {
                receiptId.setText("Receipt Id.");
                receiptId.setBackgroundColor(Color.parseColor("#f0f0f0"));
                receiptId.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerMiddleFonstSize);
            } else {
                receiptId.setBackgroundColor(Color.parseColor("#f8f8f8"));
                receiptId.setText(String.valueOf(adminListItem.getReceiptId()));
                // Receipt ids must be unique across the shown rows. A repeated id would map to
                // whichever user was drawn last.
                refIdMap.put(adminListItem.getReceiptId(), adminListItem.getUid());
                receiptId.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerFonstSize);
            }

            TextView dateText = new TextView(getActivity());
            if (i == -1) {
                dateText.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerMiddleFonstSize);

            } else {
                dateText.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
                dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerFonstSize);
            }
            dateText.setGravity(Gravity.LEFT);
            dateText.setPadding(5, 15, 0, 15);
            if (i == -1) {
                //headers
                dateText.setText("Date");
                dateText.setBackgroundColor(Color.parseColor("#f7f7f7"));
            } else {
                Date date;
                dateText.setBackgroundColor(Color.parseColor("#ffffff"));
                dateText.setTextColor(Color.parseColor("#000000"));
                try {
                    // First tries the 12-hour pattern with the AM/PM marker that getDateTime
                    // writes, and falls back to the pattern without a marker. parse(String) reads
                    // from the start and need not consume all the text. A ParseException thrown by
                    // the fallback leaves loadData.
                    date = (new SimpleDateFormat("yyyy-MMM-dd hh:mm:ss aa", Locale.ENGLISH)).parse(adminListItem.getTime());
                } catch (Exception e) {
                    date = (new SimpleDateFormat("yyyy-MMM-dd hh:mm:ss", Locale.ENGLISH)).parse(adminListItem.getTime());
                }
                dateText.setText(sdf.format(date));
            }
            // The middle column stacks the phone number, then, for data rows only, the name and
            // the action label.
            final LinearLayout aboutColumn = new LinearLayout(this.getActivity());
            aboutColumn.setOrientation(LinearLayout.VERTICAL);
            aboutColumn.setPadding(0, 10, 0, 10);
            aboutColumn.setBackgroundColor(Color.parseColor("#f8f8f8"));
            TextView about = new TextView(getActivity());
            if (i == -1) {
                about.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                about.setPadding(5, 5, 0, 5);
                about.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerMiddleFonstSize);
            } else {
                about.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                about.setPadding(5, 0, 0, 5);
                about.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerFonstSize);
            }
            about.setGravity(Gravity.TOP);
            if (i == -1) {
                about.setText("Number");
                about.setBackgroundColor(Color.parseColor("#f0f0f0"));
            } else {
                about.setBackgroundColor(Color.parseColor("#f8f8f8"));
                about.setTextColor(Color.parseColor("#000000"));
                about.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerMiddleFonstSize);
                if (adminListItem.getPhoneNumber() != null) {
                    // The four-character prefix added here is exactly what transactionDone and
                    // transactionRejected strip with substring(4) when they read this text back.
                    about.setText("+91-" + adminListItem.getPhoneNumber());
                }
            }
            aboutColumn.addView(about);
            if (i > -1) {
                TextView type = new TextView(getActivity());
                type.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                type.setGravity(Gravity.RIGHT);
                type.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerFonstSize);
                type.setPadding(5, 1, 0, 5);
                type.setTextColor(Color.parseColor("#aaaaaa"));
                type.setBackgroundColor(Color.parseColor("#f8f8f8"));
                // Only the three known types get a label. Any other type leaves the label empty.
                if (adminListItem.getType().equalsIgnoreCase("ads")) {
                    type.setText("Action: Video");
                }
                if (adminListItem.getType().equalsIgnoreCase("referral")) {
                    type.setText("Action: Referral");
                }
                if (adminListItem.getType().equalsIgnoreCase("redeem")) {
                    type.setText("Via: PAYTM");
                }
                TextView name = new TextView(getActivity());
                name.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                name.setGravity(Gravity.RIGHT);
                name.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerFonstSize);
                name.setPadding(5, 1, 0, 5);
                name.setTextColor(Color.parseColor("#aaaaaa"));
                name.setBackgroundColor(Color.parseColor("#f8f8f8"));
                name.setText("Name: " + adminListItem.getName());
                aboutColumn.addView(name);
                aboutColumn.addView(type);
            }
            final LinearLayout amountColumn = new LinearLayout(this.getActivity());
            amountColumn.setOrientation(LinearLayout.VERTICAL);
            amountColumn.setGravity(Gravity.RIGHT);
            amountColumn.setPadding(0, 10, 0, 10);
            amountColumn.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
            TextView amount = new TextView(getActivity());
            if (i == -1) {
                amount.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                amount.setPadding(5, 5, 1, 5);
                amountColumn.setBackgroundColor(Color.parseColor("#f7f7f7"));
            } else {
                amount.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                amount.setPadding(5, 0, 1, 5);
                amountColumn.setBackgroundColor(Color.parseColor("#ffffff"));
            }
            amount.setGravity(Gravity.RIGHT);
            if (i == -1) {
                amount.setText("Amount");
                amount.setBackgroundColor(Color.parseColor("#f7f7f7"));
                amount.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerMiddleFonstSize);
            } else {
                amount.setBackgroundColor(Color.parseColor("#ffffff"));
                amount.setTextColor(Color.parseColor("#000000"));
                amount.setText(adminListItem.getMoney());
                amount.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerFonstSize);
            }
            amountColumn.addView(amount);
            // Never added to the row. It only carries the entry's redeemed coin count to the
            // reject handler, which reads its text.
            final TextView redeemedCoins = new TextView(getActivity());
            final TextView status;
            if (i > -1) {
                status = new TextView(getActivity());
                status.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                status.setGravity(Gravity.RIGHT);
                status.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerMiddleFonstSize);
                status.setPadding(2, 2, 1, 5);
                status.setTextColor(Color.parseColor("#00afff"));
                status.setBackgroundColor(Color.parseColor("#ffffff"));
                status.setText(adminListItem.getStatus());
                status.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                redeemedCoins.setGravity(Gravity.RIGHT);
                redeemedCoins.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerMiddleFonstSize);
                redeemedCoins.setPadding(2, 2, 1, 5);
                redeemedCoins.setTextColor(Color.parseColor("#FFF9C4"));
                redeemedCoins.setBackgroundColor(Color.parseColor("#ffffff"));
                redeemedCoins.setText(adminListItem.getRedeemedCoins());
                amountColumn.addView(status);
            }
            final TableRow mainRow = new TableRow(getActivity());
            // The header row gets id 0, and data row i gets id i + 1.
            mainRow.setId(i + 1);
            final TableLayout.LayoutParams mainRowLp = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
            mainRowLp.setMargins(0, 0, 0, 0);
            mainRow.setPadding(0, 0, 0, 0);
            mainRow.setLayoutParams(mainRowLp);
            mainRow.addView(receiptId);
            mainRow.addView(dateText);
            mainRow.addView(aboutColumn);
            mainRow.addView(amountColumn);
            if (i > -1) {
                // Only data rows are clickable. The handler reads the row's own views, so it acts
                // on exactly what the row shows.
                mainRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    // If the row is clicked. A dialog should pop up
                    public void onClick(View row) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                        // Settles the entry using the uid looked up from the receipt id text,
                        // passing the phone text with its prefix still attached.
                        alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                transactionDone(refIdMap.get(receiptId.getText().toString()),
                                        receiptId.getText().toString(),
                                        about.getText().toString());
                                // The table is not reloaded after a write, so a handled row takes
                                // no second action.
                                mainRow.setOnClickListener(null);
                                        Toast.makeText(getActivity(), "You paid Rs." + amount.getText().toString() + " to " + about.getText().toString() + ".",
                                                Toast.LENGTH_LONG).show();
                            }
                        });
                        // A rejection needs a non-empty reason. The coins to refund are read from
                        // the unattached redeemedCoins view.
                        alertDialogBuilder.setNegativeButton("Reject", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                AlertDialog.Builder alertReject = new AlertDialog.Builder(getActivity());
                                alertReject.setTitle("Reject Payment");
                                alertReject.setMessage("Reason for rejection?");
                                alertReject.setCancelable(false);
                                alertReject.setIcon(R.drawable.sign);
                                final EditText input = new EditText(getActivity());
                                input.setWidth(40);
                                alertReject.setView(input);
                                alertReject.setPositiveButton("Reject", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        String msg = input.getText().toString();
                                        // An empty reason shows a toast and leaves both the data
                                        // and the row's click handler unchanged, so the row can be
                                        // tried again.
                                        if (!"".equalsIgnoreCase(msg)) {
                                            transactionRejected(msg, refIdMap.get(receiptId.getText().toString()),
                                                    receiptId.getText().toString(), about.getText().toString(), redeemedCoins.getText().toString());
                                            mainRow.setOnClickListener(null);
                                        } else {
                                            Toast.makeText(getActivity(), "Invalid Data!",
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                                alertReject.setNegativeButton("Cancel",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Toast.makeText(getActivity(), "Cancelled.",
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        });
                                alertReject.show();
                            }
                        });

                        alertDialogBuilder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Toast.makeText(getActivity(), "Transaction Cancelled!",
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                        alertDialogBuilder.setMessage("You paid to " + about.getText().toString() + "?");
                        alertDialogBuilder.setTitle("Confirm Payment Action");
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                });
            }

            // Added with the same params object the row already carries.
            mTableLayout.addView(mainRow, mainRowLp);// added main row.
            if (i > -1) {
                // Separator row: a single one-pixel-high cell that spans four columns, drawn only
                // after data rows.
                final TableRow trEmpty = new TableRow(getActivity());
                final TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0, 0, 0);
                trEmpty.setLayoutParams(lp);
                final TextView remarkLine = new TextView(getActivity());
                TableRow.LayoutParams lp2 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                lp2.span = 4;
                remarkLine.setLayoutParams(lp2);
                remarkLine.setBackgroundColor(Color.parseColor("#d9d9d9"));
                remarkLine.setHeight(1);
                trEmpty.addView(remarkLine);
                mTableLayout.addView(trEmpty, lp);// added line row.
            }
        }
    }

    /**
     * Turns each user into at most one row: the first matching history entry for the chosen cycle,
     * combined with the user's uid, phone number and name. A value of true for after selects the
     * running cycle, and false selects the previous one. Users with no match are left out, so the
     * result may be empty but is never null.
     */
    private static List<AdminProcessing> addUserHistory (List <UserData> allUsersData, boolean after) {
        List<AdminProcessing> allTransactionForProcessing = new ArrayList<>();
        for (UserData userData: allUsersData) {
            History historyForCycle = null;
            if (after) {
                historyForCycle = getUpcomingHistory(userData.getHistory());
            } else {
                historyForCycle = getPendingHistory(userData.getHistory());
            }
            if (historyForCycle != null) {
                AdminProcessing p = new AdminProcessing();
                p.setUid(userData.getUid());
                p.setReceiptId(historyForCycle.getReceiptId());
                p.setTime(historyForCycle.getTime());
                p.setPhoneNumber(userData.getPhoneNumber());
                p.setStatus(historyForCycle.getStatus());
                p.setMoney(historyForCycle.getMoney());
                p.setType(historyForCycle.getType());
                p.setRedeemedCoins(historyForCycle.getRedeemedCoins());
                p.setName(userData.getName());
                allTransactionForProcessing.add(p);
            }
        }
        return allTransactionForProcessing;

    }

    /**
     * Returns the first entry whose status is Pending in any letter case and whose cycle runs from
     * prev2Sat to prevFri, the cycle that ended on the Friday before the current one. A null list
     * or no match gives null. Cycle strings are compared as text, so they must be stored in the
     * dd-MMM-yyyy form that check() produces.
     */
    private static History getPendingHistory(List<History> historyList) {
        if (historyList != null) {
            for (History history : historyList) {
                if (history.getStatus() != null && history.getStatus().equalsIgnoreCase("Pending") && (history.getCycleStart().equalsIgnoreCase(prev2Sat) && history.getCycleEnd().equalsIgnoreCase(prevFri))) {
                    return history;
                }
            }
        }
        return null;
    }

    /**
     * Finds the cached user and history entry, marks the entry completed, clears the under-process
     * flag on matching redeem records, and writes the whole user back. Lookup goes through
     * indexOf, so it relies on UserData equality matching a probe that carries only a uid and
     * phone number. It likewise relies on History equality matching a probe that carries only a
     * receipt id.
     */
    private void transactionDone(String uid, String receiptId, String phoneNumber) {
        UserData dummy = new UserData();
        dummy.setUid(uid);
        // Drops the four-character prefix that loadData put before the number, so the probe
        // carries the number as stored.
        dummy.setPhoneNumber(phoneNumber.substring(4));
        int index = allUsersData.indexOf(dummy);
        // indexOf gives -1 when no cached user matches, and get(-1) then throws before anything is
        // written.
        UserData actual = allUsersData.get(index);
        History history = new History();
        history.setReceiptId(receiptId);
        int indexHistory = actual.getHistory().indexOf(history);
        actual.getHistory().get(indexHistory).setStatus("completed");
        // Every redeem record with this receipt id is updated, not just the first one.
        for (RedeemHistory redeemHistory : actual.getRedeemHistory()) {
            if (redeemHistory.getReceiptId().equals(receiptId)) {
                redeemHistory.setUnderProcess(false);
            }
        }
        // Replaces the user's whole node with the cached object, so every field written comes from
        // the copy loaded at read time.
        userDataDBRef.child(uid).setValue(actual);
    }

    /**
     * Rejects a pending entry: it records the status and reason, returns the redeemed coins to the
     * balance and appends a refund history entry. For example, a balance of 200 with redeemVal
     * 1000 becomes 1200, and the refund entry records 1000 earned coins. redeemVal must be a
     * decimal integer; otherwise parseInt throws after the status and reason are set in the cache
     * but before anything is written.
     */
    private void transactionRejected(String reason, String uid, String receiptIdToReject, String phoneNumber, String redeemVal) {
        UserData dummy = new UserData();
        dummy.setUid(uid);
        dummy.setPhoneNumber(phoneNumber.substring(4));
        int index = allUsersData.indexOf(dummy);
        UserData actual = allUsersData.get(index);
        History history = new History();
        history.setReceiptId(receiptIdToReject);
        int indexHistory = actual.getHistory().indexOf(history);
        actual.getHistory().get(indexHistory).setStatus("Rejected");
        actual.getHistory().get(indexHistory).setReason(reason);
        actual.setCoins(actual.getCoins() + Integer.parseInt(redeemVal));
        History failedHistory = new History();
        // A random non-negative int below Integer.MAX_VALUE serves as the refund entry's receipt
        // id.
        failedHistory.setReceiptId(String.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE)));
        // Stamped in the same format that loadData tries first when parsing.
        failedHistory.setTime(getDateTime());
        failedHistory.setEarnedCoin(Integer.parseInt(redeemVal));
        failedHistory.setStatus("refund");
        actual.getHistory().add(failedHistory);
        // Clears the under-process flag of the matching redeem records, as transactionDone does.
        for (RedeemHistory redeemHistory : actual.getRedeemHistory()) {
            if (redeemHistory.getReceiptId().equals(receiptIdToReject)) {
                redeemHistory.setUnderProcess(false);
            }
        }
        userDataDBRef.child(uid).setValue(actual);
    }

    /**
     * Ranks the cached users by weekly earnings, highest first. Each user with a nonzero weekly
     * total then has the weekly total, weekly limit and minimum debit reset, gets a bonus by rank,
     * and gets a leader history entry. Rank is the position in the sorted list: positions 0 to 9
     * use bonusMap keys 1 to 10, and every later position uses key 11. For example, position 0
     * earns 4000, position 4 earns 250 and position 14 earns 50.
     */
    private void resetLeaderBoard() {
        // Sorting reorders allUsersData itself. Other code finds users by uid, so the new order
        // does not affect it.
        Collections.sort(allUsersData, new Comparator<UserData>() {
            @Override
            public int compare(UserData a, UserData b) {
                return b.getTotalEarnedInWeek() - a.getTotalEarnedInWeek();
            }
        });
        for (int i = 0; i < allUsersData.size(); i++) {
            UserData userData = allUsersData.get(i);
            // With non-negative totals, zero-total users sort after every earner, so they do not
            // take a bonus position from one. Nothing is written for them.
            if (userData.getTotalEarnedInWeek() != 0) {
                userData.setTotalEarnedInWeek(0);
                userData.setWeeklyLimit(CalculateAndEarnConstants.QUESTION_LIMIT);
                userData.setMinimumToDebit(CalculateAndEarnConstants.MINIMUM_TO_DEBIT);
                if (i < 10) {
                    // Adding 1 turns the zero-based position into the map's 1-based rank key.
                    userData.setCoins(userData.getCoins() + bonusMap.get(i + 1));
                    userData.getHistory().add(new History(bonusMap.get(i + 1), "leader",
                            getDateTime(), String.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE))));
                } else if (i >= 10) {
                    userData.setCoins(userData.getCoins() + bonusMap.get(11));
                    userData.getHistory().add(new History(bonusMap.get(11), "leader",
                            getDateTime(), String.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE))));
                }
                // Written per user inside the loop, right after that user's changes.
                userDataDBRef.child(userData.getUid()).setValue(userData);
            }
        }
    }

    /**
     * Sets every cached user's weekly limit back to the default constant and writes each user,
     * whatever their current limit is.
     */
    private void resetWeeklyLimit() {
        for (int i = 0; i < allUsersData.size(); i++) {
            UserData userData = allUsersData.get(i);
            userData.setWeeklyLimit(CalculateAndEarnConstants.QUESTION_LIMIT);
            userDataDBRef.child(userData.getUid()).setValue(userData);
        }
    }

    /**
     * Current time as 12-hour text with an AM/PM marker, in the Asia/Kolkata zone with English
     * month names. This is the first pattern loadData parses.
     */
    private static String getDateTime() {
        String format = "yyyy-MMM-dd hh:mm:ss aa";
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat(format, Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        return simpleDateFormat.format(new Date());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the read from calling back after the fragment leaves its activity, in case no
        // non-empty snapshot arrived to detach the listener first.
        if (valueEventListener != null) {
            userDataDBRef.removeEventListener(valueEventListener);
        }
    }

    /**
     * Computes the cycle strings, treating Saturday to Friday as one week. It takes today's date
     * at midnight in Asia/Kolkata, then moves to the Friday on or after today. Sunday through
     * Thursday move forward to this Friday, Friday stays put, and Saturday jumps six days to the
     * next Friday. From there prevFri is 7 days back, prev2Sat is 6 days before that, and prevSat
     * is the day after prevFri.
     */
    private static void check() {
        SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        sdf1.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        String current_date = sdf1.format(new Date());
        Calendar c1 = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            // Formatting and then parsing back drops the time of day, so all later arithmetic
            // starts from midnight.
            c1.setTime(sdf1.parse(current_date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int day = c1.get(Calendar.DAY_OF_WEEK);
        System.out.println(day);
        if (day < Calendar.FRIDAY) {
            // Calendar numbers Sunday 1 through Saturday 7, with Friday as 6, so on a Tuesday (3)
            // this adds 3 days. Adding to DAY_OF_WEEK moves the date by whole days.
            c1.add(Calendar.DAY_OF_WEEK, Calendar.FRIDAY - day);
        } else if (day == Calendar.SATURDAY) {
            // Saturday starts a new cycle, so the current Friday is six days ahead.
            c1.add(Calendar.DAY_OF_WEEK, 6);
        }
        currentFri = sdf1.format(c1.getTime());
        // Counted from the current Friday: prevFri is 7 days earlier, prev2Sat is 13 days earlier,
        // and prevSat is 6 days earlier, which is the first day of the running cycle.
        c1.add(Calendar.DAY_OF_WEEK, -7);
        prevFri = sdf1.format(c1.getTime());
        c1.add(Calendar.DAY_OF_WEEK, -6);
        prev2Sat = sdf1.format(c1.getTime());
        c1.add(Calendar.DAY_OF_WEEK, 7);
        prevSat = sdf1.format(c1.getTime());
    }

    /**
     * Same test as getPendingHistory, but for the cycle still running, from prevSat to currentFri.
     */
    private static History getUpcomingHistory(List<History> historyList) {
        if (historyList != null) {
            for (History history : historyList) {
                if (history.getStatus() != null && history.getStatus().equalsIgnoreCase("Pending") && (history.getCycleStart().equalsIgnoreCase(prevSat) &&
                        history.getCycleEnd().equalsIgnoreCase(currentFri))) {
                    return history;
                }
            }
        }
        return null;
    }

    /**
     * Attaches a dialog to the weekly limit button. The dialog reads a number and adds it to every
     * cached user's limit.
     */
    private void resetWeeklyLimitManual() {
        resetMWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle("Question Limit");
                alertDialog.setMessage("Do you want to Update Weekly Question Limit?");
                alertDialog.setCancelable(false);
                alertDialog.setIcon(R.drawable.sign);

                final EditText input = new EditText(getActivity());
                // The number input type accepts digits only, so parseInt sees an unsigned value.
                // An empty field is refused with a toast.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setWidth(40);
                alertDialog.setView(input);
                alertDialog.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String limit = input.getText().toString();
                        if (!"".equalsIgnoreCase(limit)) {
                            int newLimit = Integer.parseInt(limit);
                            // Calls the int overload, which adds to the current limits rather than
                            // replacing them.
                            resetWeeklyLimitManual(newLimit);
                            Toast.makeText(getActivity(), "Question limit updated to " + newLimit
                                    + ".", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), "Invalid Data!",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
                alertDialog.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Toast.makeText(getActivity(), "Cancelled.",
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                alertDialog.show();
            }
        });
    }

    /**
     * Attaches a dialog to the redeem limit button. The dialog reads a number and sets it as every
     * cached user's minimum debit.
     */
    private void resetMinimumRedeemManual() {
        resetMRedeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle("Redeem Limit");
                alertDialog.setMessage("Do you want to Update Redeem Limit?");
                alertDialog.setCancelable(false);
                alertDialog.setIcon(R.drawable.sign);

                final EditText input = new EditText(getActivity());
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                alertDialog.setView(input);
                alertDialog.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String limit = input.getText().toString();
                        if (!"".equalsIgnoreCase(limit)) {
                            int newLimit = Integer.parseInt(limit);
                            // Calls the int overload, which replaces each minimum debit outright.
                            resetMinimumRedeemManual(newLimit);
                            Toast.makeText(getActivity(), "Minimum Redeem limit updated to " + newLimit + ".",
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), "Invalid Data!",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
                alertDialog.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Toast.makeText(getActivity(), "Cancelled.",
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                alertDialog.show();    }
        });
    }

    /**
     * Adds newLimit to each cached user's weekly limit and writes each user. A limit of 20 with
     * input 5 becomes 25, and input 0 rewrites every user unchanged.
     */
    private void resetWeeklyLimitManual(int newLimit) {
        for (int i = 0; i < allUsersData.size(); i++) {
            UserData userData = allUsersData.get(i);
            userData.setWeeklyLimit(userData.getWeeklyLimit() + newLimit);
            userDataDBRef.child(userData.getUid()).setValue(userData);
        }
    }

    /**
     * Replaces each cached user's minimum debit with newLimit, unlike the weekly overload, which
     * adds.
     */
    private void resetMinimumRedeemManual(int newLimit) {
        for (int i = 0; i < allUsersData.size(); i++) {
            UserData userData = allUsersData.get(i);
            userData.setMinimumToDebit(newLimit);
            userDataDBRef.child(userData.getUid()).setValue(userData);
        }
    }

    /**
     * Attaches the feedback view to its button. Clicking shows the table area and fills it with
     * every user's feedback instead of transactions. The action bar title and the toggle's mode
     * stay as they were.
     */
    private void haapyMe() {
        happyM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noPending.setVisibility(View.GONE);
                mTableLayout.setVisibility(View.VISIBLE);
                try {
                    // getAllFeed reads the cached users, so feedback sent after the one-time read
                    // does not appear here.
                    allFeedBack(getAllFeed());
                } catch (ParseException e) {
                    System.out.println("Feedback error " + e);
                }
                Toast.makeText(getActivity(), "Happy Me!",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Flattens the cached users' feedback lists into one list, ordered by user and then by
     * message. Each item copies the name, time and message and is tagged with the uid, so replies
     * can find the user. Users with a null feedback list add nothing.
     */
    private List<AdminFeedback> getAllFeed() {
        List<AdminFeedback> adminFeedbackList = new ArrayList<>();
        for (int i = 0; i < allUsersData.size(); i++) {
            UserData userData = allUsersData.get(i);
            if (userData.getFeedBack() != null) {
                List<FeedBack> feedBack = userData.getFeedBack();
                for (int j = 0; j < feedBack.size(); j++) {
                    AdminFeedback a = new AdminFeedback();
                    a.setName(userData.getName());
                    a.setFeedBackTime(feedBack.get(j).getFeedBackTime());
                    a.setMessage(feedBack.get(j).getMessage());
                    a.setUid(userData.getUid());
                    adminFeedbackList.add(a);
                }
            }
        }
        return adminFeedbackList;
    }

    /**
     * Draws the feedback table with the same header-first loop as loadData. The columns are a
     * 1-based index, name, date, message and an empty right column. uidMap ties each index to its
     * uid, and the index text is what the reply handler reads back. The method throws
     * ParseException on a feedback time that does not parse.
     */
    private void allFeedBack(List<AdminFeedback> allTransactionForProcessing) throws ParseException {
        Map<Integer,String> uidMap = new HashMap<>();
        int headerFonstSize = (int) getResources().getDimension(R.dimen.font_size_verysmall);
        int headerMiddleFonstSize = (int) getResources().getDimension(R.dimen.font_size_small);
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, yyyy");
        int allTransactionSize = allTransactionForProcessing.size();
        // Remove all row before add.
        mTableLayout.removeAllViews();
        for (int i = -1; i < allTransactionSize; i++) {
            final AdminFeedback adminListItem = (i > -1) ? allTransactionForProcessing.get(i) : null;
            final TextView indexVal = new TextView(getActivity());
            indexVal.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            indexVal.setGravity(Gravity.LEFT);
            indexVal.setPadding(5, 15, 0, 15);
            if (i == -1) {
                indexVal.setText("Index");
                indexVal.setBackgroundColor(Color.parseColor("#f0f0f0"));
                indexVal.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerMiddleFonstSize);
            } else {
                indexVal.setBackgroundColor(Color.parseColor("#f8f8f8"));
                int index = i+1;
                indexVal.setText(String.valueOf(index));
                // The displayed index is the key, not i, because the reply handler parses it back
                // from the view's text. For example, i = 0 is shown and keyed as 1.
                uidMap.put(index, adminListItem.getUid());
                indexVal.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerFonstSize);
            }

            TextView dateText = new TextView(getActivity());
            if (i == -1) {
                dateText.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerMiddleFonstSize);

            } else {
                dateText.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
                dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerFonstSize);
            }
            dateText.setGravity(Gravity.LEFT);
            dateText.setPadding(5, 15, 0, 15);
            if (i == -1) {
                //headers
                dateText.setText("Name");
                dateText.setBackgroundColor(Color.parseColor("#f7f7f7"));
            } else {
                dateText.setBackgroundColor(Color.parseColor("#ffffff"));
                dateText.setTextColor(Color.parseColor("#000000"));
                dateText.setText(adminListItem.getName());
            }
            final LinearLayout aboutColumn = new LinearLayout(this.getActivity());
            aboutColumn.setOrientation(LinearLayout.VERTICAL);
            aboutColumn.setPadding(0, 10, 0, 10);
            aboutColumn.setBackgroundColor(Color.parseColor("#f8f8f8"));
            TextView about = new TextView(getActivity());
            if (i == -1) {
                about.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                about.setPadding(5, 15, 0, 15);
                about.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerMiddleFonstSize);
            } else {
                about.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                about.setPadding(5, 0, 0, 5);
                about.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerFonstSize);
            }
            about.setGravity(Gravity.TOP);
            if (i == -1) {
                about.setText("Date");
                about.setBackgroundColor(Color.parseColor("#f0f0f0"));
            } else {
                about.setBackgroundColor(Color.parseColor("#f8f8f8"));
                about.setTextColor(Color.parseColor("#000000"));
                about.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerMiddleFonstSize);
                // Only the pattern without a marker is used. parse(String) need not consume the
                // whole text, so a trailing AM/PM marker is ignored.
                SimpleDateFormat parseDate = new SimpleDateFormat("yyyy-MMM-dd hh:mm:ss", Locale.ENGLISH);
                Date _date = parseDate.parse(adminListItem.getFeedBackTime());
                about.setText(sdf.format(_date));
            }
            aboutColumn.addView(about);
            final LinearLayout amountColumn = new LinearLayout(this.getActivity());
            amountColumn.setOrientation(LinearLayout.VERTICAL);
            amountColumn.setGravity(Gravity.RIGHT);
            amountColumn.setPadding(0, 10, 0, 10);
            amountColumn.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
            LinearLayout amountColumn1 = new LinearLayout(this.getActivity());
            amountColumn1.setOrientation(LinearLayout.VERTICAL);
            amountColumn1.setPadding(0, 10, 0, 10);
            TextView amount = new TextView(getActivity());
            if (i == -1) {
                amount.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                amount.setPadding(5, 5, 1, 5);
                amountColumn.setBackgroundColor(Color.parseColor("#f7f7f7"));
            } else {
                amount.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                amount.setPadding(5, 0, 1, 5);
                amountColumn.setBackgroundColor(Color.parseColor("#ffffff"));
            }
            if (i == -1) {
                amount.setText("Message");
                amount.setBackgroundColor(Color.parseColor("#f7f7f7"));
                amount.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerMiddleFonstSize);
            } else {
                amount.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                amount.setGravity(Gravity.LEFT);
                amount.setWidth(300);
                amount.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerFonstSize);
                amount.setPadding(5, 1, 0, 5);
                amount.setTextColor(Color.parseColor("#E57373"));
                amount.setBackgroundColor(Color.parseColor("#f8f8f8"));
                amount.setText(adminListItem.getMessage());
            }
            amountColumn1.addView(amount);
            final TableRow mainRow = new TableRow(getActivity());
            mainRow.setId(i + 1);
            final TableLayout.LayoutParams mainRowLp = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
            mainRowLp.setMargins(0, 0, 0, 0);
            mainRow.setPadding(0, 0, 0, 0);
            mainRow.setLayoutParams(mainRowLp);
            mainRow.addView(indexVal);
            mainRow.addView(dateText);
            mainRow.addView(aboutColumn);
            mainRow.addView(amountColumn1);
            mainRow.addView(amountColumn);
            if (i > -1) {
                mainRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    // If the row is clicked. A dialog should pop up
                    public void onClick(View row) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        // Reply is this dialog's only button, and it opens a second dialog for the
                        // reply text. This first dialog keeps the default cancelable setting, so
                        // it can be dismissed without a choice.
                        alertDialogBuilder.setNegativeButton("Reply", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                AlertDialog.Builder alertReject = new AlertDialog.Builder(getActivity());
                                alertReject.setTitle("Feedback reply!");
                                alertReject.setCancelable(false);
                                alertReject.setIcon(R.drawable.sign);
                                final EditText input = new EditText(getActivity());
                                input.setWidth(40);
                                alertReject.setView(input);
                                alertReject.setPositiveButton("Send", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        String msg = input.getText().toString();
                                        // An empty reply is refused. Otherwise the uid comes from
                                        // the row's index text, and the message text identifies
                                        // which feedback to update.
                                        if (!"".equalsIgnoreCase(msg)) {
                                            sendReply(msg, uidMap.get(Integer.parseInt(indexVal.getText().toString())),
                                                    amount.getText().toString());
                                        } else {
                                            Toast.makeText(getActivity(), "Invalid!",
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                                alertReject.setNegativeButton("Cancel",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Toast.makeText(getActivity(), "Cancelled.",
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        });
                                alertReject.show();
                            }
                        });
                        alertDialogBuilder.setMessage("You want to reply?");
                        alertDialogBuilder.setTitle("Confirm Action");
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                });
            }

            mTableLayout.addView(mainRow, mainRowLp);// added main row.
            if (i > -1) {
                final TableRow trEmpty = new TableRow(getActivity());
                final TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0, 0, 0);
                trEmpty.setLayoutParams(lp);
                final TextView remarkLine = new TextView(getActivity());
                TableRow.LayoutParams lp2 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                lp2.span = 4;
                remarkLine.setLayoutParams(lp2);
                remarkLine.setBackgroundColor(Color.parseColor("#d9d9d9"));
                remarkLine.setHeight(1);
                trEmpty.addView(remarkLine);
                mTableLayout.addView(trEmpty, lp);// added line row.
            }
        }
    }

    /**
     * Appends the reply to the user's first feedback whose message equals the given text, ignoring
     * case, with the marker REPLYMARK13 between the two, then writes the user. Two identical
     * messages from one user resolve to the first. An unknown uid writes nothing, while a known
     * uid with no matching message still rewrites the user unchanged.
     */
    private void sendReply(String reply, String uid, String message) {
        UserData user = getUser(uid);
        System.out.println(uid + " YUUU " + user);
        if (user != null) {
            for (FeedBack feedBack : user.getFeedBack()) {
                if (feedBack.getMessage().equalsIgnoreCase(message)) {
                    feedBack.setMessage(message + " REPLYMARK13 " + reply);
                    break;
                }
            }
            // Writes the cached object in full, the same way the transaction handlers do.
            userDataDBRef.child(uid).setValue(user);
        }
    }

    /**
     * Linear search of the cache by uid. Returns null when no cached user has that uid.
     */
    private UserData getUser(String uid) {
        for (UserData userData : allUsersData) {
            if (userData.getUid().equals(uid)) {
                return userData;
            }
        }
        return null;
    }
}
