/*
 * Serves as the main screen after login, with a navigation drawer. On creation it records HOME as
 * the last screen and registers a connectivity receiver. If a login uid is stored, it attaches a
 * one-shot listener to that user's record. The listener fills the drawer header, caches the weekly
 * limit in the LIMIT preferences and writes back device name and open time, or clears the session
 * and returns to MainActivity when the record is gone. It also compares the build's version name
 * with a Remote Config value and blocks with an update dialog when they differ. The public methods
 * taking a View act on the clicked view. openGameLevel relies on the limit the listener cached,
 * and onDestroy detaches the receiver and the listener.
 */
package com.rennoto.calculateandearn;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.rennoto.calculateandearn.entity.UserData;
import com.rennoto.calculateandearn.ui.game.GameActivity;
import com.rennoto.calculateandearn.ui.winner.Winner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Home extends AppCompatActivity {

    /**
     * Starts at the userData node and is narrowed to the uid child in checkIfUIDExists, so
     * setValue and the removals in onDestroy all act on that one user's node.
     */
    private DatabaseReference userDataDBRef;
    /**
     * Stays null when no uid is stored, which is why onDestroy checks it before removing.
     */
    private ValueEventListener valueEventListener;
    /**
     * Holds "NO" when nothing is stored, the sentinel both this class and Login test for.
     */
    private String uid;
    private String phoneNumber;
    /**
     * Assigned later in onCreate; database callbacks are posted to the main thread, so the
     * listener can only write to these after onCreate has returned.
     */
    private TextView sidebarUserName,sidebarPhoneNumber;
    /**
     * Null until the user-data listener has run; shareApp inserts it into the share text as it
     * stands.
     */
    private String referralCode;
    private AppBarConfiguration mAppBarConfiguration;
    private String userName;
    /**
     * Filled from the record, then re-read from the LIMIT preferences in openGameLevel rather than
     * trusted from memory.
     */
    private int weekLimit;
    /**
     * Created and registered in onCreate and unregistered in onDestroy, so its lifetime matches
     * this activity.
     */
    private BroadcastReceiver broadcastReceiver;

    private String appVersion;
    /**
     * Only set inside the Remote Config completion callback; it is not read anywhere else.
     */
    private String appVersionConfig;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Writes HOME under ACTIVITY_USE; the logout and session-expiry paths remove this key
        // again.
        updateActivity();
        broadcastReceiver = new NetworkChangeReceiver();
        registerNetworkBroadcast();
        userDataDBRef = FirebaseDatabase.getInstance().getReference("userData");
        // Needs the assignment on the line above, because it replaces userDataDBRef with its uid
        // child before attaching the listener.
        checkIfUIDExists();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sidebar_home);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_home, R.id.nav_leaderboard,R.id.nav_feedback,R.id.nav_redeem, R.id.nav_share,R.id.nav_profile)
                .setDrawerLayout(drawer)
                .build();

        // The completion callback is empty, so nothing here waits for ad initialisation to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // Uses the first header view of the drawer; the listener later writes the name and phone
        // number into these two views.
        sidebarUserName = navigationView.getHeaderView(0).findViewById(R.id.sideBarUserName);
        sidebarPhoneNumber = navigationView.getHeaderView(0).findViewById(R.id.sideBarPhoneNumber);
        // Must run after setContentView, since it looks up nav_view to hide the admin entry.
        checkIfAdmin();

        // Wires the same controller to both the action bar and the drawer, so drawer taps navigate
        // and the six top-level ids above show the drawer toggle instead of an up arrow.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
        NavigationUI.setupWithNavController(navigationView, navController);

        // Taken from BuildConfig.VERSION_NAME, e.g. "2.7", and compared as plain text with the
        // Remote Config value.
        appVersion = BuildConfig.VERSION_NAME;
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // A minimum fetch interval of 0 lets every fetchAndActivate call go to the server instead
        // of being throttled to cached values.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(0)
                .build();

        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);


        // Passing the activity scopes the completion listener to it; only a successful fetch leads
        // to the version comparison.
        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            appVersionConfig = mFirebaseRemoteConfig.getString("app_version_name");
                            updateApp(appVersion,appVersionConfig);
                        } else {
                            // On failure the user only sees a toast and can keep using the app
                            // without the version check.
                            Toast.makeText(Home.this, "APP Version check failed", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }


    /**
     * navigateUp opens the drawer on top-level destinations and pops the back stack elsewhere;
     * super handles anything it does not.
     */
    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }


    /**
     * Reads the stored uid and, unless it is the "NO" sentinel, attaches a value listener that
     * removes itself after its first delivery on both branches.
     */
    private void checkIfUIDExists(){
        SharedPreferences userData = getSharedPreferences("LOGIN UID", MODE_PRIVATE);
        uid=userData.getString("LOGIN UID","NO");
        if(!uid.equalsIgnoreCase("NO")){
            userDataDBRef = userDataDBRef.child(uid);
            valueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // A record with fields has children; a missing or empty node does not, and
                    // that is treated as an expired session.
                    if(snapshot.hasChildren()){
                        UserData userDataClass = snapshot.getValue(UserData.class);
                        // Device name and open time are set on the local object and then saved
                        // back with it by the setValue call below.
                        userDataClass.setLoggedInDeviceName(getDeviceDetail());
                        userDataClass.setLastAppOpenTime(getDateTime());
                        userName = userDataClass.getName();
                        weekLimit = userDataClass.getWeeklyLimit();
                        // commit writes synchronously, so the limit is on disk before
                        // openGameLevel reads it from the same file.
                        SharedPreferences limit = getSharedPreferences("LIMIT",MODE_PRIVATE);
                        SharedPreferences.Editor limitEditor = limit.edit();
                        limitEditor.putInt("LIMIT",weekLimit);
                        limitEditor.commit();
                        phoneNumber = userDataClass.getPhoneNumber();
                        sidebarUserName.setText(userName.toUpperCase());
                        // Shows the stored number behind a fixed prefix, e.g. 9876543210 becomes
                        // +91-9876543210.
                        sidebarPhoneNumber.setText("+91-"+phoneNumber);
                        referralCode = userDataClass.getMyRefrralCode();
                        // setValue replaces the whole node with this object, so every field of
                        // UserData is written back, not only the two changed ones.
                        userDataDBRef.setValue(userDataClass);
                        // Removing the listener right after the write keeps it one-shot, so later
                        // changes to the node do not rerun this block.
                        userDataDBRef.removeEventListener(valueEventListener);
                    }
                    else{
                        // Clears the same four preference keys as logoutProfile but goes to
                        // MainActivity and does not sign out of FirebaseAuth.
                        Toast.makeText(getApplicationContext(),"Session Expired",Toast.LENGTH_LONG).show();
                        SharedPreferences userDataDummy = getSharedPreferences("LOGIN UID",MODE_PRIVATE);
                        SharedPreferences.Editor loginData = userDataDummy.edit();
                        loginData.remove("LOGIN UID");
                        loginData.commit();
                        // Role, limit and last screen live in preference files of their own.
                        getSharedPreferences("ADMIN_ROLE",MODE_PRIVATE).edit().remove("ADMIN_ROLE").commit();
                        getSharedPreferences("LIMIT",MODE_PRIVATE).edit().remove("LIMIT").commit();
                        getSharedPreferences("ACTIVITY_USE",MODE_PRIVATE).edit().remove("ACTIVITY_USE").commit();
                        startActivity(new Intent(getApplicationContext(),MainActivity.class));
                        finish();
                        // finish does not end this method, so the listener is still removed after
                        // the activity change is requested.
                        userDataDBRef.removeEventListener(valueEventListener);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    // Only a toast is shown; the listener remains registered until onDestroy
                    // removes it.
                    Toast.makeText(getApplicationContext(),"CONNECTION ERROR",Toast.LENGTH_LONG).show();
                }
            };
            userDataDBRef.addValueEventListener(valueEventListener);
        }
    }

    /**
     * Joins manufacturer and model with a single space; the result is stored as the logged-in
     * device name.
     */
    private static String getDeviceDetail() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }


    /**
     * Signs out, clears LOGIN UID, ADMIN_ROLE, LIMIT and ACTIVITY_USE, then opens Login, whose
     * stored-uid check then falls back to "NO" and stays on the login screen.
     */
    public void logoutProfile(View v) {
        FirebaseAuth.getInstance().signOut();
        SharedPreferences userDataDummy = getSharedPreferences("LOGIN UID",MODE_PRIVATE);
        SharedPreferences.Editor loginData = userDataDummy.edit();
        loginData.remove("LOGIN UID");
        loginData.commit();
        getSharedPreferences("ADMIN_ROLE",MODE_PRIVATE).edit().remove("ADMIN_ROLE").commit();
        getSharedPreferences("LIMIT",MODE_PRIVATE).edit().remove("LIMIT").commit();
        getSharedPreferences("ACTIVITY_USE",MODE_PRIVATE).edit().remove("ACTIVITY_USE").commit();
        startActivity(new Intent(getApplicationContext(),Login.class));
        finish();
    }

    /**
     * Builds a plain-text share containing referralCode as last set by the user-data listener and
     * a store link built from the package name.
     */
    public void shareApp(View v){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        String sAux = "https://play.google.com/store/apps/details?id="+getPackageName()+"&hl=en" ;
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Join me on Calculate And Earn, an application that rewards you with exciting prizes, gadgets and real cash, just for solving simple math calculations. Use code "
                +referralCode +" while registering. \n\n"+sAux);
        Intent shareIntent = Intent.createChooser(sendIntent, "Share via");
        startActivity(shareIntent);
    }

    /**
     * Copies the text of the referralCode view found from the clicked view's root, not the
     * referralCode field of this class.
     */
    public void copyToClipBoard(View v) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Referral Code",
                ((TextView) v.getRootView().findViewById(R.id.referralCode)).getText().toString());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getApplicationContext(), "Copied", Toast.LENGTH_LONG).show();
    }


    public void onButtonShowPopupWindowClick(View view) {

        // inflate the layout of the popup window
        LayoutInflater inflater = (LayoutInflater)
                view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the PopupWindow supplies the container; the popup is
        // sized to fill the parent both ways.
        View popupView = inflater.inflate(R.layout.fragment_rules, null);

        // create the popup window
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        boolean focusable = true; // lets taps outside the popup also dismiss it
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height, focusable);
        // show the popup window
        // which view you pass in doesn't matter, it is only used for the window token
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        // The rules layout must contain messageButton, which closes the popup.
        Button messageButton = popupView.findViewById(R.id.messageButton);
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        // dismiss the popup window when touched
        popupView.setOnTouchListener(new View.OnTouchListener() {
            // Any touch on the popup content also closes it, and returning true consumes the
            // event.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popupWindow.dismiss();
                return true;
            }
        });

    }

    /**
     * Tries the store app through a market URI first; when no app handles it,
     * ActivityNotFoundException leads to the same page over http in a browser.
     */
    public void rateUsOnPlayStore(View v) {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // To count with Play market backstack, After pressing back button,
        // to taken back to our application, we need to add following flags to intent.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * Marks HOME as the last screen with a synchronous commit; Login writes LOGIN under the same
     * key.
     */
    private void updateActivity() {
        SharedPreferences userData = getSharedPreferences("ACTIVITY_USE", MODE_PRIVATE);
        SharedPreferences.Editor activityDone = userData.edit();
        activityDone.putString("ACTIVITY_USE","HOME");
        activityDone.commit();
    }

    private void registerNetworkBroadcast() {
        // CONNECTIVITY_ACTION broadcasts reach NetworkChangeReceiver with this activity as its
        // context.
        registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void unregisterNetworkChanges() {
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered; it
        // is caught and logged so onDestroy can continue.
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * The role defaults to USER, and any case of "user" hides the admin menu item; only another
     * stored value keeps it visible.
     */
    private void checkIfAdmin(){
        SharedPreferences userData = getSharedPreferences("ADMIN_ROLE", MODE_PRIVATE);
        String role = userData.getString("ADMIN_ROLE","USER");
        if(role.equalsIgnoreCase("USER")){
            NavigationView navigationView = findViewById(R.id.nav_view);
            Menu nav_Menu = navigationView.getMenu();
            MenuItem admin = nav_Menu.findItem(R.id.nav_admin);
            admin.setVisible(false);
        }
    }

    public void openGameLevel(View v) {
        // The default of 0 means that without a cached limit the game does not open and the limit
        // toast is shown.
        weekLimit = getSharedPreferences("LIMIT",MODE_PRIVATE).getInt("LIMIT",0);
        if(weekLimit>0){
            Intent gameActivity = new Intent(getApplicationContext(), GameActivity.class);
            // findViewById searches the clicked view and its children, so the first matching level
            // id sets the type and time: EASY 10, MEDIUM 15, HARD 20.
            if (v.findViewById(R.id.easyLevel) != null) {
                gameActivity.putExtra("GAME_TYPE", "EASY");
                gameActivity.putExtra("TIME",10);
            } else if (v.findViewById(R.id.mediumLevel) != null) {
                gameActivity.putExtra("GAME_TYPE", "MEDIUM");
                gameActivity.putExtra("TIME",15);
            } else if (v.findViewById(R.id.hardLevel) != null) {
                gameActivity.putExtra("GAME_TYPE", "HARD");
                gameActivity.putExtra("TIME",20);
            }
            // When none of the three ids match, GameActivity still starts, but with no GAME_TYPE
            // or TIME extras.
            startActivity(gameActivity);
        }
        else
            Toast.makeText(this,"Oops! Weekly Limit exceeded.",Toast.LENGTH_LONG).show();
    }


    private void updateApp(String appVersion, String appVersionConfig) {
        // Compares the two version names as text ignoring case, not by order, so a remote value
        // that is either higher or lower than the build's shows the dialog.
        if(!appVersion.equalsIgnoreCase(appVersionConfig)){
            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            // Not cancelable and with only an Update button, so back presses and outside taps
            // cannot dismiss it.
            builder.setCancelable(false);
            builder.setIcon(R.drawable.sign);
            builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        startActivity(goToMarket);
                        // finishAffinity closes every activity in this task once the store is
                        // launched, on both the store-app and browser paths.
                        finishAffinity();
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                        finishAffinity();
                    }
                }
            });
            builder.setMessage("Please, update app to newer version to continue earning.");
            builder.setTitle("New version available");
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Formats the current time as year, short month name, day and a 12-hour clock with AM/PM,
     * always in the Asia/Kolkata zone whatever the device's zone.
     */
    private static String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MMM-dd hh:mm:ss aa");
        dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Shows the Winner dialog fragment under the tag fragment_winner.
     */
    public void showWinnersPopUp(View v){
        FragmentManager fragmentManager = getSupportFragmentManager();
        Winner myDialogFragment = new Winner();
        myDialogFragment.show(fragmentManager, "fragment_winner");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver; the listener is removed only when one was created, which
        // happens only for a stored uid.
        unregisterNetworkChanges();
        if(valueEventListener!=null){
            userDataDBRef.removeEventListener(valueEventListener);
        }
    }
    
}
