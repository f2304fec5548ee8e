/*
 * Lets the signed-in user submit feedback and hosts a tab pager whose only tab is the AllFeeds
 * list. The fragment listens to the same "userData/<uid>" node and keeps the latest UserData in
 * memory. On submit, it appends a time-stamped FeedBack to that cached object and writes the whole
 * object back. AllFeeds' listener then receives the new value and redraws. onDetach hides the
 * keyboard and removes the listener.
 */
package com.rennoto.calculateandearn.ui.feedback;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.rennoto.calculateandearn.R;
import com.rennoto.calculateandearn.entity.FeedBack;
import com.rennoto.calculateandearn.entity.UserData;
import com.rennoto.calculateandearn.ui.redeemcoin.TabAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Feedback extends Fragment {

    //Tabs
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TabAdapter adapter;
    private Button submitFeedBack;
    private EditText message;
    private TextView thankYouMessage;

    //Database
    private UserData userData;
    private DatabaseReference userDataDBRef;
    /**
     * Kept so onDetach and repeated getUserData calls can unregister it.
     */
    private ValueEventListener valueEventListener;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_feedback, container, false);

        //Database Instance
        userDataDBRef = FirebaseDatabase.getInstance().getReference("userData")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid());

        //Load Data
        getUserData();
        //TextViews
        thankYouMessage=root.findViewById(R.id.thankyouMessage);
        //Buttons
        submitFeedBack=root.findViewById(R.id.sendFeedback);
        //editText
        message=root.findViewById(R.id.feedbackMessage);
        submitFeedBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The length is checked without trimming, so a message of only spaces is accepted.
                if(message.getText().toString().length()==0){
                    thankYouMessage.setTextColor(Color.parseColor("#F44336"));
                    thankYouMessage.setText("Empty Field!");
                }else if(userData!=null){
                    thankYouMessage.setTextColor(Color.parseColor("#81C784"));
                    thankYouMessage.setText("Thank you for your valuable feedback!");
                    sendFeedBack(message.getText().toString());
                    message.setText("");
                }
            }
        });


        viewPager=root.findViewById(R.id.viewPagerFeed);
        tabLayout=root.findViewById(R.id.tabLayoutFeed);
        // Uses the child fragment manager because AllFeeds is nested inside this fragment.
        adapter=new TabAdapter(getChildFragmentManager());
        adapter.addFragment(new AllFeeds(),"Feedback");

        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        return root;
    }

    private void getUserData(){
        if(valueEventListener!=null){
            userDataDBRef.removeEventListener(valueEventListener);
        }
        valueEventListener=new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Only caches the record; sendFeedBack later edits this cached copy.
                userData = dataSnapshot.getValue(UserData.class);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        userDataDBRef.addValueEventListener(valueEventListener);
    }
    private void sendFeedBack(String mes)  {
        // A null or empty list gets a fresh ArrayList first; both branches then append one entry
        // at the end of the list.
        if(userData.getFeedBack()==null || userData.getFeedBack().isEmpty()) {
            FeedBack feedBack=new FeedBack();
            feedBack.setMessage(mes);
            feedBack.setFeedBackTime(getDateTime());
            userData.setFeedBack(new ArrayList<FeedBack>());
            userData.getFeedBack().add(feedBack);
        }else {
            FeedBack fb = new FeedBack();
            fb.setMessage(mes);
            fb.setFeedBackTime(getDateTime());
            userData.getFeedBack().add(fb);
        }
        // Replaces the whole record at the user's node with the cached object, which includes the
        // new entry, and this fires the listeners on this node.
        userDataDBRef.setValue(userData);
    }

    /**
     * Formats the current time with English month abbreviations on a 12-hour clock with an AM/PM
     * marker. It always uses the Asia/Kolkata zone, whatever the device's zone is. A new formatter
     * is built on each call.
     */
    private static String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MMM-dd hh:mm:ss aa", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        Date date = new Date();
        return dateFormat.format(date);
    }
    @Override
    public void onDetach() {
        super.onDetach();
        //HideKeyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view in the window can provide the token, and thankYouMessage is used for it.
        imm.hideSoftInputFromWindow(thankYouMessage.getWindowToken(), 0);
        //Removing Listener
        if(valueEventListener!=null){
            // Unregistering stops snapshots from updating userData after the fragment is detached.
            userDataDBRef.removeEventListener(valueEventListener);
        }
    }
}
