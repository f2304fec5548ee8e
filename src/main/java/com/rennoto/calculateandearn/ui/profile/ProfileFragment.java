/*
 * Shows the signed-in user's profile record from the Firebase Realtime Database along with their
 * weekly rank among all users. onCreateView binds the text views into static fields, then
 * populateProfiledata listens to the user's own child under "userData". Each snapshot of that
 * child fills the views and calls updateRank, which listens to the whole "userData" node, sorts
 * every record by weekly earnings and shows the user's position. Views, listeners and references
 * sit in static fields shared by all instances, and onDetach removes whichever listeners have been
 * set.
 */
package com.rennoto.calculateandearn.ui.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.rennoto.calculateandearn.entity.UserData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProfileFragment extends Fragment {
    /**
     * Rebuilt from scratch on every snapshot of the whole "userData" node, then sorted in place to
     * derive the rank.
     */
    private static List<UserData> allUserData;
    private static TextView profileUsername ;
    private static TextView profilePhoneNumber ;
    private static TextView profileCoins ;
    private static TextView profileRank ;
    private static TextView profileReferralCode ;
    private static TextView weeklyLimit ;

    private static DatabaseReference userDataDBRef;
    private static DatabaseReference updateRankDBRef;
    private static ValueEventListener valueEventListener;
    private static ValueEventListener rankValueEventListener;

    public ProfileFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_profile, container, false);

        // populateProfiledata replaces this with the user's own child reference before attaching
        // anything, so no listener is ever added at this root path.
        userDataDBRef = FirebaseDatabase.getInstance().getReference ("userData");
        profileUsername = root.findViewById(R.id.profileUserName);
        profilePhoneNumber = root.findViewById(R.id.profilePhoneNumber);
        profileCoins = root.findViewById(R.id.profileCoins);
        profileRank = root.findViewById(R.id.profileRank);
        profileReferralCode = root.findViewById(R.id.profileReferralCode);
        weeklyLimit = root.findViewById(R.id.weeklyLimit);
        // Must run after the views are bound, because the listener callbacks write straight into
        // these static fields.
        populateProfiledata();
        return root;
    }

    private static void populateProfiledata(){
        // Requires a signed-in user, since getCurrentUser() returns null when no one is signed in.
        userDataDBRef = FirebaseDatabase.getInstance().getReference ("userData").child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // getValue yields null when the user's node holds no data, so the record must
                // exist for the setters below.
                UserData userData = dataSnapshot.getValue(UserData.class);

                profileUsername.setText(userData.getName());
                profilePhoneNumber.setText("+91-"+userData.getPhoneNumber());
                profileCoins.setText(String.valueOf(userData.getCoins()));
                profileReferralCode.setText(userData.getMyRefrralCode());
                weeklyLimit.setText(String.valueOf(userData.getWeeklyLimit()));

                // Each new user snapshot rebuilds the rank listener so it captures this snapshot's
                // userData for the position lookup.
                updateRank(userData);

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };

        userDataDBRef.addValueEventListener(valueEventListener);

    }

    private static void updateRank(UserData userData) {
        updateRankDBRef = FirebaseDatabase.getInstance().getReference ("userData");
        // One rank listener at a time: the one for the previous copy of the record goes.
        if(rankValueEventListener != null){
            updateRankDBRef.removeEventListener(rankValueEventListener);
        }
        rankValueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // An empty "userData" node leaves the previously shown rank unchanged.
                if(dataSnapshot.hasChildren()){
                    allUserData  = new ArrayList<>();
                    for(DataSnapshot data : dataSnapshot.getChildren()){
                        UserData ud = data.getValue(UserData.class);
                        allUserData.add(ud);

                    }
                    // Sorts descending by weekly earnings, e.g. earnings 50, 80, 20 give order 80,
                    // 50, 20. Collections.sort is stable, so equal earners keep their snapshot
                    // order.
                    Collections.sort(allUserData,(r1, r2) -> r2.getTotalEarnedInWeek()-r1.getTotalEarnedInWeek());
                    // Position is found through UserData.equals; the user with 50 above gets 1+1 =
                    // 2. If no element matches, indexOf returns -1 and the rank shown is 0.
                    int rank = allUserData.indexOf(userData)+1;
                    profileRank.setText(String.valueOf(rank));

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };

        updateRankDBRef.addValueEventListener(rankValueEventListener);

    }

    @Override
    public void onDetach(){
        super.onDetach();
        // The rank listener is created only after the first user snapshot arrives, so each
        // listener is removed on its own.
        if(valueEventListener != null) {
            userDataDBRef.removeEventListener(valueEventListener);
        }
        if(rankValueEventListener != null) {
            updateRankDBRef.removeEventListener(rankValueEventListener);
        }
    }

}
