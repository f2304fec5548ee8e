/*
 * Handles phone-number login and forwards known users to the OTP screen. onCreate marks LOGIN as
 * the last screen, registers the connectivity receiver, and sends a user with a stored uid
 * straight to Home. OpenOtpPage validates the number, queries userData by phoneNumber, and on a
 * match opens Otp with the number and a LOGIN button value. When nothing matches it shows an
 * error. The login button and progress bar swap visibility while a query is pending.
 */
package com.rennoto.calculateandearn;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.rennoto.calculateandearn.entity.UserData;

public class Login extends AppCompatActivity implements View.OnTouchListener {

    private EditText phoneNumber;
    private Button nextMain;
    private TextView errorLogin;
    private DatabaseReference userDataDBRef;
    private ValueEventListener valueEventListener;
    private String uid;
    private ProgressBar mainProgress;
    /**
     * Kept as a field so the listener is removed from the same query it was added to.
     */
    private Query query;
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        updateActivity();
        broadcastReceiver = new NetworkChangeReceiver();
        registerNetworkBroadcast();
        userDataDBRef = FirebaseDatabase.getInstance().getReference("userData");
        // finish does not return from onCreate, so the login layout is still set even when Home is
        // being opened.
        checkIfAlreadyLoggedIn();
        setContentView(R.layout.activity_login);
        phoneNumber = findViewById(R.id.phoneNumber);
        errorLogin = findViewById(R.id.errorLogin);
        mainProgress = findViewById(R.id.progressMain);
        nextMain = findViewById(R.id.login);
        nextMain.setVisibility(View.VISIBLE);
        mainProgress.setVisibility(View.INVISIBLE);
        phoneNumber.requestFocus();
    }

    public void OpenSignupPage(View view){
        // Finishes first so Login is not left on the back stack behind Signup.
        this.finish();
        startActivity(new Intent(this,Signup.class));
    }

    public void OpenOtpPage(View view){
        // The progress bar replaces the button until the query answers or validation fails.
        mainProgress.setVisibility(View.VISIBLE);
        nextMain.setVisibility(View.INVISIBLE);
        if(checkIfCorrectNumber()){
            // The number is trimmed, as checkIfCorrectNumber validates the trimmed length.
            query = userDataDBRef.orderByChild("phoneNumber").equalTo(phoneNumber.getText().toString().trim());
            valueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if(snapshot.hasChildren()){
                        // Matches are compared again case-insensitively with the trimmed input,
                        // and each match calls prepareOtpScreenData.
                        for (DataSnapshot snapshot1 : snapshot.getChildren()) {
                            UserData userData = snapshot1.getValue(UserData.class);
                            if(userData.getPhoneNumber().equalsIgnoreCase(phoneNumber.getText().toString().trim())) {
                                prepareOtpScreenData();
                            }
                        }
                    }
                    else{
                        // No user has this number: the error is shown, the button restored and the
                        // listener detached.
                        errorLogin.setVisibility(View.VISIBLE);
                        mainProgress.setVisibility(View.INVISIBLE);
                        nextMain.setVisibility(View.VISIBLE);
                        errorLogin.setText("Invalid User! Signup first");
                        query.removeEventListener(valueEventListener);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    // The error text is hidden and the button restored, but the listener stays
                    // attached to the query.
                    errorLogin.setVisibility(View.INVISIBLE);
                    mainProgress.setVisibility(View.INVISIBLE);
                    nextMain.setVisibility(View.VISIBLE);
                    Toast.makeText(getApplicationContext(),"CONNECTION ERROR! \n Try Again",Toast.LENGTH_LONG).show();
                }
            };

            query.addValueEventListener(valueEventListener);
        }
        else{
            mainProgress.setVisibility(View.INVISIBLE);
            nextMain.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restores the button for when the user returns, and removes the listener before starting Otp
     * so later data changes do not open it again.
     */
    private void prepareOtpScreenData() {
        mainProgress.setVisibility(View.INVISIBLE);
        nextMain.setVisibility(View.VISIBLE);
        Intent otpSend = new Intent(getApplicationContext(), Otp.class);
        otpSend.putExtra("phoneNumber", phoneNumber.getText().toString().trim());
        otpSend.putExtra("buttonValue", "LOGIN");
        query.removeEventListener(valueEventListener);
        startActivity(otpSend);
    }

    private void checkIfAlreadyLoggedIn() {
        SharedPreferences userData = getSharedPreferences("LOGIN UID", MODE_PRIVATE);
        uid=userData.getString("LOGIN UID","NO");

        // Any stored uid other than "NO" counts as logged in; Home later clears it if the record
        // no longer exists.
        if(!uid.equalsIgnoreCase("NO")){
            startActivity(new Intent(getApplicationContext(),Home.class));
            finish();
        }
    }

    /**
     * Checks only the trimmed length; e.g. "  98765 " trims to 5 characters, fewer than 10, and is
     * rejected, while any 10 or more characters pass.
     */
    private boolean checkIfCorrectNumber(){
        if(phoneNumber.getText().toString().trim().isEmpty()){
            errorLogin.setVisibility(View.VISIBLE);
            errorLogin.setText("Empty Field!");
            phoneNumber.requestFocus();

            return false;
        }
        else if(phoneNumber.getText().toString().trim().length()<10) {
            errorLogin.setVisibility(View.VISIBLE);
            errorLogin.setText("Incorrect Number! Try Again");
            phoneNumber.requestFocus();
            return false;
        }
        else{
            errorLogin.setVisibility(View.INVISIBLE);
            return true;
        }
    }


    private void registerNetworkBroadcast() {
        registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered; it
     * is caught and logged.
     */
    private void unregisterNetworkChanges() {
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterNetworkChanges();
        // valueEventListener and query are set in the same branch of OpenOtpPage, so a non-null
        // listener means query is also set.
        if(valueEventListener!=null){
            userDataDBRef.removeEventListener(valueEventListener);
            query.removeEventListener(valueEventListener);
        }
    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning false leaves every touch unconsumed.
        return false;
    }

    /**
     * Marks LOGIN as the last screen with a synchronous commit, the key Home sets to HOME.
     */
    private void updateActivity() {
        SharedPreferences userData = getSharedPreferences("ACTIVITY_USE", MODE_PRIVATE);
        SharedPreferences.Editor activityDone = userData.edit();
        activityDone.putString("ACTIVITY_USE","LOGIN");
        activityDone.commit();
    }
}
