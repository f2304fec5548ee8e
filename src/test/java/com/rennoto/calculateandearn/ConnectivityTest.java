/*
 * Tests what each screen does when the connection drops. watch opens a screen and diffs the
 * application's registered CONNECTIVITY_ACTION receivers before and after, so only the receivers
 * that screen added are kept. network sets ConnectivityManager's active network and calls those
 * receivers directly, with the screen as context. The tests go offline, expect the screen to
 * finish and NoInternet to follow, then go online and press NoInternet's button to see which
 * screen it starts. watch fills the receivers map and network reads it, so a screen must be opened
 * through watch before network can reach it.
 */
package com.rennoto.calculateandearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Job 17: losing the connection opens NoInternet, whose button returns to the last screen once online.
 */
public class ConnectivityTest extends AppFlow {

    /**
     * A sentinel, not a ConnectivityManager TYPE_ value; network turns it into a null active
     * network.
     */
    private static final int OFFLINE = -1;
    /**
     * Filled by watch and read by network; it maps each opened screen to the receivers it
     * registered.
     */
    private final Map<Activity, List<BroadcastReceiver>> receivers = new HashMap<>();

    @Test
    public void losingTheConnectionOnHomeOpensNoInternetWhichReturnsHomeOnceOnline() {
        signUp("Asha", "9876543210");
        Home home = watch(() -> start(Home.class, new Intent(app(), Home.class)));

        // Going offline on Home must finish it and open NoInternet.
        network(OFFLINE, home);
        assertTrue(home.isFinishing());
        NoInternet noInternet = follow(NoInternet.class);

        // While still offline, the button starts nothing, leaves NoInternet open and keeps the
        // button enabled, so the user can retry.
        click(noInternet, R.id.noInternet);
        assertNull(nextStarted());
        assertFalse(noInternet.isFinishing());
        assertTrue(noInternet.findViewById(R.id.noInternet).isEnabled());

        // Wi-Fi counts as online, so the next press finishes NoInternet and starts Home, the
        // screen that lost the connection.
        network(ConnectivityManager.TYPE_WIFI, noInternet);
        click(noInternet, R.id.noInternet);
        assertTrue(noInternet.isFinishing());
        assertEquals(Home.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void loginSignupAndOtpAlsoWatchTheConnectionAndRetryReturnsToTheLastOne() {
        Login login = watch(() -> launch(Login.class));
        // Gaining a connection is not treated like losing one: Login stays open and nothing is
        // started.
        network(ConnectivityManager.TYPE_MOBILE, login);
        assertFalse(login.isFinishing());
        assertNull(nextStarted());
        network(OFFLINE, login);
        assertTrue(login.isFinishing());
        assertEquals(Login.class.getName(), retryOnMobileData());

        Signup signup = watch(() -> start(Signup.class, new Intent(app(), Signup.class)));
        network(OFFLINE, signup);
        assertTrue(signup.isFinishing());
        assertEquals(Signup.class.getName(), retryOnMobileData());

        // Otp is opened with a LOGIN intent, yet the retry is expected to start Signup rather than
        // Otp.
        Otp otp = watch(() -> start(Otp.class, AccountTest.otpIntent("LOGIN", "9876543210")));
        network(OFFLINE, otp);
        assertTrue(otp.isFinishing());
        assertEquals(Signup.class.getName(), retryOnMobileData());
    }

    /** Opens NoInternet, goes online by mobile data, presses its button and returns the screen it asks for. */
    private String retryOnMobileData() {
        NoInternet noInternet = follow(NoInternet.class);
        network(ConnectivityManager.TYPE_MOBILE, noInternet);
        click(noInternet, R.id.noInternet);
        return nextStarted().getComponent().getClassName();
    }

    /** Opens a screen and notes the connectivity receivers it registers. */
    private <T extends Activity> T watch(Supplier<T> opening) {
        // Snapshot before opening. Each call to registered builds a new list, so removeAll on the
        // later list leaves only the receivers added while the screen opened. If nothing was
        // added, the list is empty and network notifies no one.
        List<BroadcastReceiver> before = registered();
        T screen = opening.get();
        List<BroadcastReceiver> added = registered();
        added.removeAll(before);
        receivers.put(screen, added);
        return screen;
    }

    /**
     * Keeps only receivers whose filter has CONNECTIVITY_ACTION, so receivers registered for other
     * broadcasts are never called by network.
     */
    private static List<BroadcastReceiver> registered() {
        List<BroadcastReceiver> found = new ArrayList<>();
        for (ShadowApplication.Wrapper receiver : shadowOf(app()).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                found.add(receiver.broadcastReceiver);
            }
        }
        return found;
    }

    /**
     * Sets the active network (a type, or OFFLINE) and hands the change to the receivers the screen
     * registered, with the screen as their context as Android does (Robolectric's own broadcast
     * passes a ContextImpl instead).
     */
    private void network(int type, Activity screen) {
        // A null active network models being offline; any other type becomes a connected
        // NetworkInfo of that type.
        NetworkInfo network = type == OFFLINE ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
        // getOrDefault yields an empty list for a screen not opened through watch, so the loop
        // does nothing for it.
        for (BroadcastReceiver receiver : receivers.getOrDefault(screen, new ArrayList<>())) {
            // A receiver the screen has since unregistered is skipped, just as the system would
            // stop delivering to it.
            if (registered().contains(receiver)) {
                receiver.onReceive(screen, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
        // Lets work queued by the receivers run before the caller checks whether the screen
        // finished or what it started.
        idle();
    }
}
