/*
 * Collects a name, phone number and optional referral code for a new account, then hands them to
 * Otp once the number proves unregistered under userData. OpenOtpPage validates the fields and
 * queries userData by phoneNumber. It then either shows an error or calls redirectToOtp, which
 * passes the inputs as intent extras. On creation the screen records SIGNUP under ACTIVITY_USE so
 * the no-internet screen can return here. It also registers a connectivity receiver that onDestroy
 * removes.
 */
package com.rennoto.calculateandearn;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.rennoto.calculateandearn.entity.UserData;

public class Signup extends AppCompatActivity {

    private EditText phoneno, name, refrralCode;
    private DatabaseReference userDataDBRef;
    /**
     * Kept as a field, like the listener below, so the listener can be removed from the same query
     * in redirectToOtp, on a match and in onDestroy.
     */
    private Query query;
    private TextView phoneNumbererror, nameError;
    private ProgressBar signUpProgress;
    private Button nextSignup;
    private ValueEventListener valueEventListener;
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recorded first so that a later connectivity retry routes back to sign-up.
        updateActivity();
        broadcastReceiver = new NetworkChangeReceiver();
        registerNetworkBroadcast();
        setContentView(R.layout.activity_signup);

        phoneno = findViewById(R.id.etPhoneNumber);
        name = findViewById(R.id.etName);
        // Capitalises each word of the name as it is typed.
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        refrralCode = findViewById(R.id.etRefrralCode);
        phoneNumbererror = findViewById(R.id.phoneNumberError);
        nameError = findViewById(R.id.nameError);
        signUpProgress = findViewById(R.id.progressSignUp);
        nextSignup = findViewById(R.id.btnNext);
        nextSignup.setVisibility(View.VISIBLE);
        signUpProgress.setVisibility(View.INVISIBLE);
        name.requestFocus();
        phoneNumbererror.setVisibility(View.INVISIBLE);
        nameError.setVisibility(View.INVISIBLE);
        userDataDBRef = FirebaseDatabase.getInstance().getReference("userData");
    }

    public void OpenOtpPage(View view){
        // The button is swapped for the progress bar while validation and the lookup run.
        nextSignup.setVisibility(View.INVISIBLE);
        signUpProgress.setVisibility(View.VISIBLE);
        if(checkValidData()){
            // The trimmed number must equal the stored phoneNumber exactly to match. The loop then
            // checks it again, ignoring case.
            query = userDataDBRef.orderByChild("phoneNumber").equalTo(phoneno.getText().toString().trim());
            valueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot.hasChildren()) {
                        for (DataSnapshot dataSnapshot:snapshot.getChildren()) {
                            UserData userData = dataSnapshot.getValue(UserData.class);
                            if(userData.getPhoneNumber().equalsIgnoreCase(phoneno.getText().toString().trim())){
                                phoneNumbererror.setVisibility(View.VISIBLE);
                                nextSignup.setVisibility(View.VISIBLE);
                                signUpProgress.setVisibility(View.INVISIBLE);
                                phoneNumbererror.setText("Number Already Exists! Login");
                                phoneno.requestFocus();
                                query.removeEventListener(valueEventListener);
                            }
                        }
                    }else{
                        // No record has this number, so sign-up can go on to verification.
                        redirectToOtp();
                    }
                }
                @Override
                public void onCancelled(DatabaseError error) {
                    nextSignup.setVisibility(View.VISIBLE);
                    signUpProgress.setVisibility(View.INVISIBLE);
                    Toast.makeText(getApplicationContext(),"CONNECTION ERROR \n Try Again", Toast.LENGTH_LONG).show();
                }
            };
            // This is a persistent listener rather than a single read, so it is removed explicitly
            // once a result is handled.
            query.addValueEventListener(valueEventListener);
        }else{
            signUpProgress.setVisibility(View.INVISIBLE);
            nextSignup.setVisibility(View.VISIBLE);
        }
    }

    public void OpenSigninPage(View view){
        // finish runs before startActivity, so this screen leaves the back stack and Login opens
        // in its place.
        finish();
        startActivity(new Intent(this,Login.class));
    }

    private void redirectToOtp(){
        signUpProgress.setVisibility(View.INVISIBLE);
        nextSignup.setVisibility(View.VISIBLE);
        Intent intent = new Intent(getApplicationContext(),Otp.class);
        intent.putExtra("phoneNumber",phoneno.getText().toString().trim());
        // Otp compares this value with signup, ignoring case, to decide whether to create a
        // record. It also shows the value as its button text.
        intent.putExtra("buttonValue","SIGNUP");
        intent.putExtra("name",name.getText().toString());
        // May be empty, in which case Otp skips the referral lookup.
        intent.putExtra("refrralCode",refrralCode.getText().toString());
        // Removing the listener stops later changes to userData from firing this callback again.
        // That includes the record Otp writes for this same number.
        query.removeEventListener(valueEventListener);
        nameError.setVisibility(View.INVISIBLE);
        phoneNumbererror.setVisibility(View.INVISIBLE);
        startActivity(intent);
    }

    private boolean checkValidData() {
        // All checks run even after one fails, so both error labels can show at once.
        boolean toAllow = true;

        if (name.getText().toString().trim().isEmpty()) {
            nameError.setVisibility(View.VISIBLE);
            nameError.setText("Empty Field!");
            toAllow = false;
        } else {
            nameError.setVisibility(View.INVISIBLE);
        }

        if (phoneno.getText().toString().trim().isEmpty()) {
            toAllow = false;
            phoneNumbererror.setVisibility(View.VISIBLE);
            phoneNumbererror.setText("Empty Field!");
        } else {
            // Only a minimum of ten characters after trimming is required. For example, 98765 has
            // 5 characters and is rejected.
            if (phoneno.getText().toString().trim().length() < 10) {
                toAllow = false;
                phoneNumbererror.setVisibility(View.VISIBLE);
                phoneNumbererror.setText("Incorrect Number! Try Again");
            } else {
                phoneNumbererror.setVisibility(View.INVISIBLE);
            }

        }
        return toAllow;
    }

    private void updateActivity(){
        SharedPreferences sharedPreferences = getSharedPreferences("ACTIVITY_USE", MODE_PRIVATE);
        SharedPreferences.Editor myEdit = sharedPreferences.edit();
        // NoInternet reads this key to decide which screen to reopen.
        myEdit.putString("ACTIVITY_USE","SIGNUP");
        myEdit.commit();
    }

    private void registerNetworkBroadcast() {
        this.registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void unregisterNetworkChanges() {
        try {
            // Caught so onDestroy still goes on to remove the database listener if the receiver is
            // already unregistered.
            unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterNetworkChanges();
        // The listener is non-null only after OpenOtpPage passed validation, which is also when
        // query was assigned.
        if(valueEventListener != null){
            userDataDBRef.removeEventListener(valueEventListener);
            query.removeEventListener(valueEventListener);
        }
    }
}
