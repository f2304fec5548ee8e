/*
 * Covers Home for a signed-in user: the drawer header and admin item, the device name and last
 * open time synced to the record, the fragment each menu item opens, and logout clearing the
 * session. The version gate reads a config that config writes to a temp file and points the
 * remoteconfig.file system property at; clearConfig removes that property after each test. resolve
 * adds a package-manager match for a view intent, so the rate-us button can choose the store link
 * or fall back to the web page. A record deleted behind a stored uid must expire the session and
 * send the user back to MainActivity.
 */
package com.rennoto.calculateandearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.rennoto.calculateandearn.entity.UserData;
import com.rennoto.calculateandearn.ui.feedback.Feedback;
import com.rennoto.calculateandearn.ui.home.AdminFragment;
import com.rennoto.calculateandearn.ui.home.HomeFragment;
import com.rennoto.calculateandearn.ui.leaderboard.LeaderBoardFragment;
import com.rennoto.calculateandearn.ui.profile.ProfileFragment;
import com.rennoto.calculateandearn.ui.redeemcoin.RedeemCoin;
import com.rennoto.calculateandearn.ui.share.ShareFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Job 5: Home's drawer, profile sync, session check, version gate, rules, rate us and logout.
 */
public class HomeTest extends AppFlow {

    /**
     * Opened by the update dialog and by rate us when a store activity resolves; WEB is the
     * fallback link.
     */
    private static final String STORE = "market://details?id=com.rennoto.calculateandearn";
    private static final String WEB = "http://play.google.com/store/apps/details?id=com.rennoto.calculateandearn";

    @After
    public void clearConfig() {
        // Cleared after each test so that a config written by one test cannot reach the next.
        System.clearProperty("remoteconfig.file");
    }

    @Test
    public void homeShowsTheOwnerSyncsTheRecordAndNavigatesTheDrawer() throws Exception {
        Home home = signUp("Owner", "9000000000");

        NavigationView navigation = home.findViewById(R.id.nav_view);
        // The header shows the name in upper case and the phone with a +91- prefix.
        assertEquals("OWNER", text(navigation.getHeaderView(0), R.id.sideBarUserName));
        assertEquals("+91-9000000000", text(navigation.getHeaderView(0), R.id.sideBarPhoneNumber));
        assertEquals(50, prefs("LIMIT").getInt("LIMIT", 0));
        UserData owner = user(uid());
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, owner.getLoggedInDeviceName());
        // The last open time is written with this pattern in Asia/Kolkata time and must fall
        // within two minutes of now.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MMM-dd hh:mm:ss aa");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        long opened = format.parse(owner.getLastAppOpenTime()).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - opened) < 120_000);

        assertTrue(navigation.getMenu().findItem(R.id.nav_admin).isVisible());
        assertTrue(open(home, R.id.nav_leaderboard) instanceof LeaderBoardFragment);
        assertTrue(open(home, R.id.nav_feedback) instanceof Feedback);
        assertTrue(open(home, R.id.nav_redeem) instanceof RedeemCoin);
        assertTrue(open(home, R.id.nav_share) instanceof ShareFragment);
        assertTrue(open(home, R.id.nav_admin) instanceof AdminFragment);
        assertTrue(open(home, R.id.nav_home) instanceof HomeFragment);
        Fragment profile = open(home, R.id.nav_profile);
        assertTrue(profile instanceof ProfileFragment);

        // Logout must sign out of FirebaseAuth, clear the uid, role and limit preferences, finish
        // Home and start Login.
        click(profile.requireView().findViewById(R.id.logoutButton));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(prefs("LOGIN UID").getString("LOGIN UID", null));
        assertNull(prefs("ADMIN_ROLE").getString("ADMIN_ROLE", null));
        assertFalse(prefs("LIMIT").contains("LIMIT"));
        assertTrue(home.isFinishing());
        assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aPlainUserHasNoAdminItem() {
        Home home = signUp("Asha", "9876543210");

        Menu menu = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        assertFalse(menu.findItem(R.id.nav_admin).isVisible());
        assertTrue(menu.findItem(R.id.nav_profile).isVisible());
    }

    @Test
    public void aStoredUidWithoutARecordExpiresTheSession() {
        signUp("Asha", "9876543210");
        String uid = uid();
        // Deleting the record leaves the uid stored in preferences but with nothing behind it.
        FirebaseDatabase.getInstance().getReference("userData").child(uid).setValue(null);
        idle();

        // With the uid still stored, Login finishes at once and Home opens; Home then finds no
        // record and expires the session.
        assertTrue(launch(Login.class).isFinishing());
        Home home = follow(Home.class);

        assertEquals("Session Expired", toast());
        assertNull(prefs("LOGIN UID").getString("LOGIN UID", null));
        assertNull(prefs("ADMIN_ROLE").getString("ADMIN_ROLE", null));
        assertFalse(prefs("LIMIT").contains("LIMIT"));
        assertTrue(home.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Expiring the session must not recreate the deleted record.
        assertNull(user(uid));
    }

    @Test
    public void theVersionGateAsksForAnUpdateAndReportsAFailedCheck() throws IOException {
        // A remote version equal to BuildConfig.VERSION_NAME shows no dialog.
        config("{\"app_version_name\": \"" + BuildConfig.VERSION_NAME + "\"}");
        signUp("Asha", "9876543210");
        assertNull(dialog());

        // Any other version shows a non-cancelable dialog whose button opens the store link and
        // finishes Home.
        config("{\"app_version_name\": \"2.8\"}");
        Home home = start(Home.class, new Intent(app(), Home.class));
        AlertDialog update = dialog();
        assertTrue(update.isShowing());
        assertEquals("New version available", shadowOf(update).getTitle().toString());
        assertFalse(shadowOf(update).isCancelable());
        click(update.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(Uri.parse(STORE), nextStarted().getData());
        assertTrue(home.isFinishing());

        // Clears the earlier dialog so that dialog() can only return one opened after this point.
        ShadowAlertDialog.reset();
        // A config file that cannot be read makes the check fail with a toast and no dialog.
        System.setProperty("remoteconfig.file", "/nonexistent/remote-config.json");
        start(Home.class, new Intent(app(), Home.class));
        assertEquals("APP Version check failed", toast());
        assertNull(dialog());
    }

    @Test
    public void theRulesPopupOpensAndItsButtonClosesItAndTheFragmentShowsTheSameRules() {
        Home home = signUp("Asha", "9876543210");

        click(shown(home).requireView().findViewById(R.id.rules));
        PopupWindow rules = shadowOf(app()).getLatestPopupWindow();
        assertTrue(rules.isShowing());
        // The popup's first child is the "Rules" title, and the Rules fragment's view starts with
        // the same title.
        assertEquals("Rules", ((TextView) ((ViewGroup) rules.getContentView()).getChildAt(0)).getText());
        click(rules.getContentView().findViewById(R.id.messageButton));
        assertFalse(rules.isShowing());

        Rules fragment = new Rules();
        home.getSupportFragmentManager().beginTransaction().add(fragment, "rules").commitNow();
        assertEquals("Rules", ((TextView) ((ViewGroup) fragment.requireView()).getChildAt(0)).getText());
    }

    @Test
    public void rateUsOpensTheStoreAppOrElseTheWebPage() {
        Home home = signUp("Asha", "9876543210");
        Fragment share = open(home, R.id.nav_share);
        // With checkActivities on, Robolectric only starts an intent that resolves, so rate us
        // must test which link is resolvable. With only WEB registered it opens the web page; once
        // STORE is registered too, it opens the store.
        shadowOf(app()).checkActivities(true);
        resolve(WEB);

        click(share.requireView().findViewById(R.id.rateButton));
        assertEquals(Uri.parse(WEB), nextStarted().getData());

        resolve(STORE);
        click(share.requireView().findViewById(R.id.rateButton));
        assertEquals(Uri.parse(STORE), nextStarted().getData());
    }

    private static void resolve(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "store.View";
        // The registered match is for an ACTION_VIEW intent with exactly this URI.
        shadowOf(app().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    static void config(String json) throws IOException {
        // Each call writes a new temp file, removed when the JVM exits, and points the property at
        // its path.
        Path file = Files.createTempFile("remote-config", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, json.getBytes("UTF-8"));
        System.setProperty("remoteconfig.file", file.toString());
    }
}
