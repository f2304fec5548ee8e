/*
 * Shows the signed-in user's referral code, read from the Firebase Realtime Database record at
 * userData/<uid> and mapped onto UserData. onCreateView builds the reference and registers a value
 * listener before inflating the layout. Firebase delivers callbacks on the main thread, so the
 * listener cannot run before the TextView field below is assigned. The listener is kept in a field
 * so that both fetchReferralCode and onDetach can detach it.
 */
package com.rennoto.calculateandearn.ui.share;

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

public class ShareFragment extends Fragment {

    private TextView referralCode;
    private String referralCodeText;

    private ValueEventListener valueEventListener;

    private DatabaseReference userDataDBRef;

    public ShareFragment(){

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The record is keyed by the current user's uid, so this reference only reaches that
        // account's data.
        userDataDBRef = FirebaseDatabase.getInstance().getReference("userData").child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        fetchReferralCode();
        View root = inflater.inflate(R.layout.fragment_share, container, false);
        referralCode =root.findViewById(R.id.referralCode);



        return root;
    }

    private void fetchReferralCode(){
        // Recreating the view calls this again, and dropping the old listener first keeps only one
        // registered.
        if(valueEventListener != null)
            userDataDBRef.removeEventListener(valueEventListener);
        valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing or empty record has no children, so nothing is shown and the listener
                // stays attached until data arrives.
                if(snapshot.hasChildren()) {
                    UserData userData = snapshot.getValue(UserData.class);
                    referralCodeText = userData.getMyRefrralCode();
                    referralCode.setText(referralCodeText);
                    // The code only needs to be read once
                    userDataDBRef.removeEventListener(valueEventListener);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };
        userDataDBRef.addValueEventListener(valueEventListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The null check covers a detach that happens before onCreateView ever registered a
        // listener.
        if(valueEventListener != null)
            userDataDBRef.removeEventListener(valueEventListener);
    }

}
