/*
 * Keeps every ActivityController it built so @After can close them, newest first. Every other
 * member is a static helper that acts and then idles the main looper, so queued UI work and
 * listener callbacks have run by the time it returns. Tests chain these helpers: start or launch a
 * screen, type and click, then read the result from a view, a toast, the latest dialog, the next
 * queued intent or the database record.
 */
package com.rennoto.calculateandearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.android.material.navigation.NavigationView;
import com.rennoto.calculateandearn.entity.UserData;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Drives the app as a user would: starts its screens with Robolectric, clicks their views and
 * follows the screens they open. Each test starts from an empty database and a signed-out user,
 * and every screen it started is closed afterwards, so no listener outlives its test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppFlow {

    /**
     * Controllers in start order; closeScreens walks this list backwards.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startClean() {
        // Writing null removes the whole userData node, giving every test an empty store.
        FirebaseDatabase.getInstance().getReference("userData").setValue(null);
        FirebaseAuth.getInstance().signOut();
        // Idling here makes the removal and sign-out complete before the test body runs.
        idle();
    }

    @After
    public void closeScreens() {
        // Closes from the last-started screen back to the first, so each screen closes before the
        // one that opened it.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).close();
        }
        idle();
        // A system property lives for the whole JVM, so it is cleared here to keep a value from
        // reaching the next test.
        System.clearProperty("ads.nofill");
    }

    static void idle() {
        // Runs the tasks now due on the main looper but not delayed ones; the OTP test advances
        // the clock itself with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        // The controller is registered before setup, so the screen is still closed if setup
        // throws.
        screens.add(controller);
        // setup drives the activity through create, start, resume and visible.
        controller.setup();
        idle();
        return controller.get();
    }

    /** Starts the screen that the app asked for last, which must be of the given class. */
    <T extends Activity> T follow(Class<T> screen) {
        Intent intent = nextStarted();
        assertNotNull("no screen was started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    static Intent nextStarted() {
        // Takes one started intent off the application's record, so each is seen once; returns
        // null when none is left.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Starts the manifest's launcher and the screen it hands on to. */
    <T extends Activity> T launch(Class<T> expected) {
        // The launcher's hand-on intent is queued during its setup, so follow picks it up next.
        start(MainActivity.class, new Intent(app(), MainActivity.class));
        return follow(expected);
    }

    static void click(Activity screen, int id) {
        click(screen.findViewById(id));
    }

    static void click(View view) {
        // performClick runs the view's listener at once; idling then flushes anything that
        // listener posted.
        view.performClick();
        idle();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
        idle();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The code that the sign-in stand-in logged for the last verification. */
    static String smsCode() {
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("SMS");
        // Requires a verification to have logged under the SMS tag; the code is the last six
        // characters of the newest line.
        String line = sms.get(sms.size() - 1).msg;
        return line.substring(line.length() - 6);
    }

    /** Signs up through Signup and Otp, and returns the Home screen that Otp opens. */
    Home signUp(String name, String phone, String referralCode) {
        Signup signup = start(Signup.class, new Intent(app(), Signup.class));
        type(signup, R.id.etName, name);
        type(signup, R.id.etPhoneNumber, phone);
        // An empty referral code is typed as is, which is what the two-argument overload passes.
        type(signup, R.id.etRefrralCode, referralCode);
        click(signup, R.id.btnNext);
        Otp otp = follow(Otp.class);
        type(otp, R.id.etOTP, smsCode());
        click(otp, R.id.btnAction);
        return follow(Home.class);
    }

    Home signUp(String name, String phone) {
        return signUp(name, phone, "");
    }

    static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static String uid() {
        // Requires a signed-in user; after signUp that is the account just created.
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** The stored record of a user, read back from the database. */
    static UserData user(String uid) {
        // A holder the anonymous listener can write into, since a captured local must be
        // effectively final.
        AtomicReference<UserData> found = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference("userData").child(uid)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        found.set(snapshot.getValue(UserData.class));
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        // The single-value read completes while the looper idles, so found is set before
        // returning; it stays null when no record exists at that key.
        idle();
        return found.get();
    }

    static void save(UserData user) {
        // setValue replaces the whole child with this record, so any field left unset is removed.
        FirebaseDatabase.getInstance().getReference("userData").child(user.getUid()).setValue(user);
        idle();
    }

    /** Opens a drawer item of Home and returns the fragment shown for it. */
    static Fragment open(Home home, int item) {
        NavigationView navigation = home.findViewById(R.id.nav_view);
        // Acts as a tap on the drawer item, so Home's own selection handling does the navigation.
        navigation.getMenu().performIdentifierAction(item, 0);
        idle();
        return shown(home);
    }

    static Fragment shown(AppCompatActivity home) {
        // Home's nav host fragment holds the shown destination as the primary navigation fragment
        // of its child manager.
        return home.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }
}
