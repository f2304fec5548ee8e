/*
 * Verifies a phone number by SMS code through Firebase phone authentication, then logs the user in
 * or, for the sign-up flow, creates their record under userData. onCreate reads the launching
 * intent's extras, starts any referral lookup, begins verification and starts a resend countdown.
 * Both the automatic verification callback and the verify button end in
 * signInWithPhoneAuthCredential. The referral lookup runs asynchronously and leaves its result in
 * the refrralApplicable and referrer fields, which signUp reads after sign-in succeeds. A
 * connectivity receiver is registered in onCreate and removed in onDestroy.
 */
package com.rennoto.calculateandearn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.rennoto.calculateandearn.constants.CalculateAndEarnConstants;
import com.rennoto.calculateandearn.entity.History;
import com.rennoto.calculateandearn.entity.RefrralRefrence;
import com.rennoto.calculateandearn.entity.UserData;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class Otp extends AppCompatActivity {

    private TextView number, errorOtp, countDown, resendOtp;
    private EditText otp;
    private Button btnValue;
    private String name, refrralCode, mVerificationId;
    private Intent intent;
    private FirebaseAuth firebaseAuth;
    private PhoneAuthProvider phoneAuthProvider;
    private ProgressBar otpProgress;
    private boolean refrralApplicable;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks;
    private PhoneAuthProvider.ForceResendingToken mResendToken;
    private DatabaseReference userDataDBRef;
    private ValueEventListener valueEventListener;
    /**
     * Holds the referrer's record, already credited by the referral lookup, until signUp writes it
     * back.
     */
    private UserData referrer;
    /**
     * The number of coins given both to a new user with a valid referral code and to the owner of
     * that code.
     */
    private final static int referralCoin = 150;
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastReceiver = new NetworkChangeReceiver();
        registerNetworkBroadcast();

        setContentView(R.layout.activity_otp);
        intent = getIntent();

        firebaseAuth = FirebaseAuth.getInstance();
        phoneAuthProvider = PhoneAuthProvider.getInstance();

        number = findViewById(R.id.tvMessage);
        btnValue = findViewById(R.id.btnAction);
        otp = findViewById(R.id.etOTP);
        countDown = findViewById(R.id.countDown);
        resendOtp = findViewById(R.id.resendOtp);
        errorOtp = findViewById(R.id.otpError);
        errorOtp.setVisibility(View.INVISIBLE);
        otpProgress = findViewById(R.id.otpProgress);
        otpProgress.setVisibility(View.INVISIBLE);
        userDataDBRef = FirebaseDatabase.getInstance().getReference("userData");

        // Must run before the later calls: it fills name and refrralCode and starts the referral
        // lookup whose result signUp depends on.
        populateData();
        // Runs on every visit, so any previously stored role is overwritten.
        checkIfAdmin();
        phoneAuth(intent.getStringExtra("phoneNumber"));
        countDownResend();
    }

    private void phoneAuth(String phoneNumber) {
        // The incoming number carries no country code, so the +91 prefix is added here.
        String phNo ="+91"+phoneNumber;

        callbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
                // Called when Firebase obtains the credential without the user typing the code.
                // The code is shown in the field and sign-in starts at once, with the button
                // hidden behind the progress bar.
                otp.setText(phoneAuthCredential.getSmsCode());
                btnValue.setVisibility(View.INVISIBLE);
                otpProgress.setVisibility(View.VISIBLE);
                signInWithPhoneAuthCredential(phoneAuthCredential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                // Only a toast is shown, so the user can retry with resend once the countdown
                // ends.
                Toast.makeText(getApplicationContext(),"CONNECTION ERROR \n Try Again!",Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCodeSent(@NonNull String verificationId, @NonNull PhoneAuthProvider.ForceResendingToken token) {
                // verifyCode needs this id to build a credential from the typed code. A resend
                // overwrites it when the new code is sent.
                mVerificationId = verificationId;
                mResendToken = token;
            }
        };

        // Start Auth
        try {
            // Requests an SMS with a 60-second auto-retrieval timeout, with the callbacks bound to
            // this activity.
            phoneAuthProvider.verifyPhoneNumber(phNo, 60, TimeUnit.SECONDS, this, callbacks);
        }catch(Exception e){
            System.out.println(e.getMessage());
        }
    }

    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
            firebaseAuth.signInWithCredential(credential)
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                             // Only the sign-up flow writes a new user record before moving to
                             // Home; the login flow goes straight there.
                             if(intent.getStringExtra("buttonValue").equalsIgnoreCase("signup")){
                                 signUp(firebaseAuth.getCurrentUser().getUid());
                             }
                                Intent intent = new Intent(getApplicationContext(), Home.class);
                                startActivity(intent);
                                // The uid is committed synchronously under LOGIN UID before
                                // finishAffinity clears the task.
                                savedLoggedInfo(firebaseAuth.getCurrentUser().getUid());
                                finishAffinity();
                            } else {
                                // On failure the progress bar is swapped back for the button so
                                // the user can try another code.
                                errorOtp.setText("Invalid OTP");
                                otpProgress.setVisibility(View.INVISIBLE);
                                btnValue.setVisibility(View.VISIBLE);
                                errorOtp.setVisibility(View.VISIBLE);
                            }
                        }
                    });
    }

    public void verifyCode(View view) {

        String code = otp.getText().toString();
        // An empty field is rejected before any Firebase call is made.
        if(code.isEmpty()){
            errorOtp.setText("Empty Field!");
            errorOtp.setVisibility(View.VISIBLE);
            return;
        }

        // A null id means onCodeSent has not run yet, so no credential can be built and the code
        // is reported as invalid.
        if(mVerificationId != null){
            errorOtp.setVisibility(View.INVISIBLE);
            btnValue.setVisibility(View.INVISIBLE);
            otpProgress.setVisibility(View.VISIBLE);
            PhoneAuthCredential credential = PhoneAuthProvider.getCredential(mVerificationId, code);
            signInWithPhoneAuthCredential(credential);
            return;
        }else{
            errorOtp.setText("Invalid OTP");
            errorOtp.setVisibility(View.VISIBLE);
            return;
        }
    }

    private void signUp(String uid){
        UserData userData = new UserData();
        userData.setUid(uid);
        userData.setName(name);
        userData.setPhoneNumber(intent.getStringExtra("phoneNumber"));
        userData.setJoinDate(getDateTime());
        // Seven characters from a 36-symbol alphabet give 36^7, about 78 billion, possible
        // referral codes.
        userData.setMyRefrralCode(createRandomCode(7));
        // The referral lookup started in populateData sets refrralApplicable. When it is true, the
        // new user starts with 150 coins in the balance and in both the weekly and lifetime
        // totals, plus one history entry.
        if(refrralApplicable){
            userData.setCoins(referralCoin);
            userData.setTotalEarnedInWeek(referralCoin);
            userData.setTotalEarnedSoFar(referralCoin);
            if(userData.getHistory() != null){
                // The history id is a random non-negative int below Integer.MAX_VALUE, stored as
                // text.
                userData.getHistory().add(new History(referralCoin,"referral",getDateTime(),String.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE))));
            }else{
                userData.setHistory(Arrays.asList(new History(referralCoin,"referral",getDateTime(),String.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE)))));
            }
        }else{
            userData.setCoins(0);
            userData.setTotalEarnedInWeek(0);
            userData.setTotalEarnedSoFar(0);
        }
        userData.setMinimumToDebit(CalculateAndEarnConstants.MINIMUM_TO_DEBIT);
        userData.setAppliedRefrralcode(refrralCode);
        userData.setRedeemHistory(new ArrayList<>());
        userData.setFeedBack(new ArrayList<>());
        userData.setRefrralRefrence(new ArrayList<>());
        userData.setLoggedInDeviceName(getDeviceDetail());
        userData.setWeeklyLimit(50);
        // Writes the whole record at userData/<uid>, replacing anything already stored at that
        // path.
        userDataDBRef.child(uid).setValue(userData);
        // The referrer is paid only once the new user has verified.
        if(refrralApplicable){
            // The lookup already credited the referrer in memory, so this write stores its raised
            // balance, the new reference and the history entry.
            userDataDBRef.child(referrer.getUid()).setValue(referrer);
        }
        return;
    }

    private void populateData(){
            number.setText("OTP has been sent to +91-" + intent.getStringExtra("phoneNumber"));
            btnValue.setText(intent.getStringExtra("buttonValue"));
            name = intent.getStringExtra("name");
            refrralCode = intent.getStringExtra("refrralCode");
            // Referral codes are looked up only for sign-up, so on login refrralApplicable keeps
            // its default of false.
            if (intent.getStringExtra("buttonValue").equalsIgnoreCase("signup")) {
                refrralApplicable = checkIfRefrralApplicable(refrralCode);
            }
    }

    /**
     * Resend starts verification again and restarts the 20-second countdown.
     */
    public void resendOtp(View view){
        errorOtp.setVisibility(View.INVISIBLE);
        phoneAuth(intent.getStringExtra("phoneNumber"));
        countDownResend();
    }

    private void countDownResend(){
        // Counts down 20 seconds in 1-second ticks. For example, with 14,600 ms left, the integer
        // division shows 14s. The resend link stays hidden while the timer ticks and appears only
        // in onFinish.
        new CountDownTimer(20000, 1000) {
            public void onTick(long millisUntilFinished) {
                long toCountdown = millisUntilFinished/1000;
                countDown.setText(String.valueOf(toCountdown)+"s");
                countDown.setVisibility(View.VISIBLE);
                resendOtp.setVisibility(View.INVISIBLE);
            }
            public void onFinish() {
                countDown.setVisibility(View.INVISIBLE);
                resendOtp.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    private boolean checkIfRefrralApplicable(final String refrralCode){
        // An empty code means no referral, so no query runs.
        if(!refrralCode.isEmpty()){
            // Finds users whose myRefrralCode equals the code. The loop below checks the match
            // again, ignoring case.
            final Query query = userDataDBRef.orderByChild("myRefrralCode").equalTo(refrralCode);
            valueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot.hasChildren()) {
                        for (DataSnapshot dataSnapshot:snapshot.getChildren()) {
                            UserData userData = dataSnapshot.getValue(UserData.class);
                            if(userData.getMyRefrralCode().equalsIgnoreCase(refrralCode)){
                                // Only the referrer's balance and weekly total go up, by 150 each.
                                // For example, a balance of 40 becomes 190.
                                int coins = userData.getCoins() + referralCoin;
                                int totalEarnedThisWeek = userData.getTotalEarnedInWeek() + referralCoin;
                                userData.setCoins(coins);
                                userData.setTotalEarnedInWeek(totalEarnedThisWeek);
                                if(userData.getRefrralRefrence() != null){
                                    // Records who used the code: the new user's name, the time and
                                    // their phone number.
                                    userData.getRefrralRefrence().add(new RefrralRefrence(name,getDateTime(),intent.getStringExtra("phoneNumber")));
                                }else{
                                    userData.setRefrralRefrence(Arrays.asList(new RefrralRefrence(name,getDateTime(),intent.getStringExtra("phoneNumber"))));
                                }
                                if(userData.getHistory() != null){
                                    userData.getHistory().add(new History(referralCoin,"referral",getDateTime(),String.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE))));
                                }else{
                                    userData.setHistory(Arrays.asList(new History(referralCoin,"referral",getDateTime(),String.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE)))));
                                }
                                // Only the first matching child is used, and the loop stops here.
                                refrralApplicable = true;
                                query.removeEventListener(valueEventListener);
                                referrer = userData;
                                break;
                            }
                        }
                    }else{
                        refrralApplicable = false;
                        query.removeEventListener(valueEventListener);
                    }
                }
                @Override
                public void onCancelled(DatabaseError error) {
                    Toast.makeText(getApplicationContext(),"CONNECTION ERROR \n Try Again",Toast.LENGTH_LONG).show();
                }
            };
            query.addListenerForSingleValueEvent(valueEventListener);
        }else{
            refrralApplicable = false;
        }
        // Returns the field as it stands when this method returns. The listener sets the field and
        // referrer when the query answers.
        return refrralApplicable;
    }

    private void savedLoggedInfo(String uid){
        // The uid is stored under the key LOGIN UID in a preferences file of the same name. commit
        // writes it synchronously.
        SharedPreferences sharedPreferences= getSharedPreferences("LOGIN UID", Context.MODE_PRIVATE);
        SharedPreferences.Editor myEdit = sharedPreferences.edit();
        myEdit.putString("LOGIN UID",uid);
        myEdit.commit();
    }

    private static String createRandomCode(int codeLength) {
        // 36 symbols in all: 26 upper-case letters and 10 digits.
        char[] chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toCharArray();
        StringBuilder sb = new StringBuilder();
        Random random = new SecureRandom();
        for (int i = 0; i < codeLength; i++) {
            // nextInt(36) picks each character uniformly from SecureRandom.
            char c = chars[random.nextInt(chars.length)];
            sb.append(c);
        }
        return sb.toString();
    }

    private static String getDeviceDetail() {
        // Stored on the user record as the name of the device that signed up.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    private static String getDateTime() {
        // Uses a 12-hour clock with an AM/PM marker and an English month abbreviation. The time is
        // always given in India time, whatever the device's own zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd hh:mm:ss aa", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        return sdf.format(new Date());
    }

    private void registerNetworkBroadcast() {
        // Registered before setContentView, and undone in onDestroy through
        // unregisterNetworkChanges.
        this.registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void unregisterNetworkChanges() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException. It
            // is caught here so onDestroy goes on to remove the database listener.
            unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void checkIfAdmin(){
        SharedPreferences sharedPreferences = getSharedPreferences("ADMIN_ROLE", MODE_PRIVATE);
        SharedPreferences.Editor myEdit = sharedPreferences.edit();
        // Writes OWNER when the phone number equals one fixed value and USER for every other
        // number.
        if(intent.getStringExtra("phoneNumber").equalsIgnoreCase("9000000000")){
            myEdit.putString("ADMIN_ROLE","OWNER");
            myEdit.commit();
        }else{
            myEdit.putString("ADMIN_ROLE","USER");
            myEdit.commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterNetworkChanges();
        // The field is null when no referral lookup started, as on login or with an empty code.
        if(valueEventListener != null){
            userDataDBRef.removeEventListener(valueEventListener);
        }
    }
}
