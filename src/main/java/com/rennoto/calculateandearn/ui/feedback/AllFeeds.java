/*
 * Shows the signed-in user's feedback messages and their replies as a two-column table that stays
 * in sync with the Firebase Realtime Database node "userData/<uid>". onCreateView resolves that
 * node, the table and the placeholder text, then calls getUserData to register a
 * ValueEventListener. Each data change replaces feedBacks and calls loadData, which clears the
 * table and rebuilds a header row plus one row and one divider per entry. If there is no feedback,
 * it shows the "No Feedback" text instead. onDetach unregisters the listener.
 */
package com.rennoto.calculateandearn.ui.feedback;

import android.app.ActionBar;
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
import com.rennoto.calculateandearn.entity.FeedBack;
import com.rennoto.calculateandearn.entity.UserData;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AllFeeds extends Fragment {

    /**
     * Rebuilt from scratch on every data change by loadData.
     */
    private TableLayout mTableLayout;

    //Database
    private UserData userData;
    private DatabaseReference userDataDBRef;
    private ValueEventListener valueEventListener;
    /**
     * Holds the list taken from the latest snapshot, which loadData reverses in place before
     * drawing it.
     */
    List<FeedBack> feedBacks = new ArrayList<>();
    private TextView noFeedback;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_all_feeds, container, false);

        //Database Instance
        userDataDBRef = FirebaseDatabase.getInstance().getReference("userData")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid());

        mTableLayout = root.findViewById(R.id.tableFeedBack);
        mTableLayout.setStretchAllColumns(true);

        noFeedback=root.findViewById(R.id.noFeed);
        getUserData();

        return root;
    }

    private void getUserData() {
        // Drops any listener from an earlier call so repeated calls do not stack duplicate
        // callbacks on the same node.
        if(valueEventListener!=null){
            userDataDBRef.removeEventListener(valueEventListener);
        }
        valueEventListener=new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Null when the user's node does not exist.
                userData = dataSnapshot.getValue(UserData.class);

                try {
                    // A missing record, a null list and an empty list all take this branch, which
                    // only shows the placeholder and does not touch the table.
                    if (userData == null || userData.getFeedBack() == null || userData.getFeedBack().size() == 0) {
                        noFeedback.setText("No Feedback");
                        noFeedback.setVisibility(View.VISIBLE);
                    } else {
                        feedBacks = userData.getFeedBack();
                        loadData();
                        noFeedback.setVisibility(View.GONE);
                    }
                } catch (ParseException e) {
                    // loadData declares ParseException, so the call has to sit inside this try.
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

        // Feedback.sendFeedBack appends new entries at the end, so reversing shows the newest
        // first.
        Collections.reverse(feedBacks);
        // getDimension returns pixels, and the cast truncates the fraction; the sizes are later
        // applied with COMPLEX_UNIT_PX so they are not scaled a second time.
        int sm_fs = (int) getResources().getDimension(R.dimen.font_size_verysmall);
        int fs = (int) getResources().getDimension(R.dimen.font_size_small);
        int lastItemNo = feedBacks.size();
        // Clears the rows from the previous snapshot so entries are not drawn twice.
        mTableLayout.removeAllViews();

        // Index -1 builds the header row, and indexes 0 to size-1 build the data rows; for
        // example, 3 entries give 1 header, 3 data rows and 3 dividers.
        for (int i = -1; i < lastItemNo; i++) {
            String message = "", reply = "";
            if (i > -1) {
                // Message and reply are stored joined by the " REPLYMARK13 " separator that
                // AdminFragment.sendReply writes
                String[] reply_convert = feedBacks.get(i).getMessage().split(" REPLYMARK13 ");
                // "Hi REPLYMARK13 Thanks" splits into two parts and shows both. A message without
                // the separator, or one ending in it (split drops the trailing empty string),
                // yields one part and "No Reply". Two separators give three parts, so only the
                // first part is shown, with "No Reply".
                if(reply_convert.length==2){
                    message=reply_convert[0];
                    reply=reply_convert[1];
                }else{
                    message=reply_convert[0];
                    reply="No Reply";
                }

            }
            // Layout that holds the feedback message
            LinearLayout messageLayout = new LinearLayout(getActivity());
            messageLayout.setOrientation(LinearLayout.VERTICAL);
            messageLayout.setPadding(0, 10, 0, 10);
            final TextView messageText = new TextView(getActivity());
            messageText.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            messageText.setGravity(Gravity.LEFT);
            messageText.setPadding(5, 15, 0, 15);
            if (i == -1) {
                messageText.setText("Feedback");
                messageText.setBackgroundColor(Color.parseColor("#f0f0f0"));
                messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fs);
            } else {
                // Data cells replace the header's layout params and use a fixed 320 px width, so
                // long text wraps inside the column.
                messageText.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                messageText.setGravity(Gravity.LEFT);
                messageText.setWidth(320);
                messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sm_fs);
                messageText.setPadding(5, 1, 0, 5);
                messageText.setTextColor(Color.parseColor("#F06292"));
                messageText.setBackgroundColor(Color.parseColor("#f8f8f8"));
                messageText.setText(String.valueOf(message));
            }

            messageLayout.addView(messageText);

            // Layout that holds the reply
            LinearLayout replyLayout = new LinearLayout(getActivity());
            replyLayout.setOrientation(LinearLayout.VERTICAL);
            replyLayout.setPadding(0, 10, 0, 10);
            final TextView replyText = new TextView(getActivity());
            if (i == -1) {
                replyText.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                replyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fs);
            } else {
                // This is overwritten again in the data branch below, so only the header keeps the
                // WRAP_CONTENT height.
                replyText.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
                replyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sm_fs);
            }

            replyText.setGravity(Gravity.LEFT);
            replyText.setPadding(5, 15, 0, 15);
            if (i == -1) {
                replyText.setText("Reply");
                replyText.setBackgroundColor(Color.parseColor("#f7f7f7"));
            } else {

                replyText.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                replyText.setGravity(Gravity.LEFT);
                replyText.setWidth(320);
                replyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sm_fs);
                replyText.setPadding(5, 1, 0, 5);
                replyText.setTextColor(Color.parseColor("#CE93D8"));
                replyText.setBackgroundColor(Color.parseColor("#f8f8f8"));
                replyText.setText(reply);

            }
            replyLayout.addView(replyText);

            TableRow tableRow = new TableRow(getActivity());
            // The header gets id 0 and the entry at index i gets i + 1, which is the value the
            // click handler prints.
            tableRow.setId(i + 1);
            TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
            tableParams.setMargins(0, 0, 0, 0);
            tableRow.setPadding(0, 0, 0, 0);
            tableRow.setLayoutParams(tableParams);

            tableRow.addView(messageLayout);
            tableRow.addView(replyLayout);

            // Only data rows react to clicks; the header row has no listener.
            if (i > -1) {
                tableRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TableRow tr = (TableRow) v;
                        System.out.println(tr.getId() + "Clicked");
                    }
                });
            }
            mTableLayout.addView(tableRow, tableParams);
            // Grey divider line

            if (i > -1) {
                TableRow dividerRow = new TableRow(getActivity());
                TableLayout.LayoutParams dividerParams = new TableLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
                dividerParams.setMargins(0, 0, 0, 0);
                dividerRow.setLayoutParams(dividerParams);

                TextView divider = new TextView(getActivity());
                TableRow.LayoutParams p = new TableRow.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
                // The single divider cell spans four columns so one 1 px view runs across the row
                // instead of filling only the message column.
                p.span = 4;
                divider.setLayoutParams(p);
                divider.setBackgroundColor(Color.parseColor("#d9d9d9"));
                divider.setHeight(1);

                dividerRow.addView(divider);

                mTableLayout.addView(dividerRow, dividerParams);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        //Removing Listener
        if(valueEventListener!=null){
            // Stops database callbacks from updating views after the fragment leaves its activity.
            userDataDBRef.removeEventListener(valueEventListener);
        }
    }

}
