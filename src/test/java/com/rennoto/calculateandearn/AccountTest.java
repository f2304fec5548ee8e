/*
 * Drives the account screens end to end through AppFlow's helpers: launch routing, Signup's field
 * checks, Login's number checks, the Otp countdown and code check, and what a completed sign-up
 * writes. Several tests build their state with signUp first and then read the stored record or
 * shared preferences back. They rely on AppFlow having cleared the database and signed out before
 * each test. A screen that starts another is checked through the intent it queued, read with
 * nextStarted, rather than by running the next screen.
 */
package com.rennoto.calculateandearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.rennoto.calculateandearn.constants.CalculateAndEarnConstants;
import com.rennoto.calculateandearn.entity.UserData;

import org.junit.Test;

import java.time.Duration;

/**
 * Jobs 1 to 4: launch, sign up, log in and the OTP screen.
 */
public class AccountTest extends AppFlow {

    @Test
    public void launchMakesTheChannelAndShowsTheLoginForm() {
        Login login = launch(Login.class);

        // The channel can only be present because MainActivity, started by launch, created it.
        NotificationChannel channel = app().getSystemService(NotificationManager.class)
                .getNotificationChannel(CalculateAndEarnConstants.CHANNEL_ID);
        assertEquals(CalculateAndEarnConstants.CHANNEL_NAME, channel.getName().toString());
        // With no stored uid, Login stays open and shows its login button.
        assertFalse(login.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login).getVisibility());
    }

    @Test
    public void launchWithAStoredLoginGoesStraightHome() {
        // A stored uid under this key makes Login skip the form; commit writes it before launch
        // reads it.
        prefs("LOGIN UID").edit().putString("LOGIN UID", "someone").commit();

        Login login = launch(Login.class);

        assertTrue(login.isFinishing());
        assertEquals(Home.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void signupChecksItsFieldsAndHandsANewNumberToOtp() {
        Signup signup = start(Signup.class, new Intent(app(), Signup.class));
        click(signup, R.id.btnNext);
        assertEquals("Empty Field!", text(signup, R.id.nameError));
        assertEquals("Empty Field!", text(signup, R.id.phoneNumberError));

        type(signup, R.id.etName, "Asha");
        // Five digits fail the length check; the ten-digit number below passes it.
        type(signup, R.id.etPhoneNumber, "98765");
        click(signup, R.id.btnNext);
        assertEquals("Incorrect Number! Try Again", text(signup, R.id.phoneNumberError));

        type(signup, R.id.etPhoneNumber, "9876543210");
        type(signup, R.id.etRefrralCode, "CODE123");
        click(signup, R.id.btnNext);
        Intent otp = nextStarted();
        assertEquals(Otp.class.getName(), otp.getComponent().getClassName());
        // buttonValue tells Otp which flow it completes: SIGNUP here, LOGIN in the login test.
        assertEquals("SIGNUP", otp.getStringExtra("buttonValue"));
        assertEquals("Asha", otp.getStringExtra("name"));
        assertEquals("9876543210", otp.getStringExtra("phoneNumber"));
        assertEquals("CODE123", otp.getStringExtra("refrralCode"));
    }

    @Test
    public void signupRefusesANumberThatExists() {
        // The first sign-up leaves this number in the database, so the second attempt must be
        // refused.
        signUp("Asha", "9876543210");

        Signup signup = start(Signup.class, new Intent(app(), Signup.class));
        type(signup, R.id.etName, "Other");
        type(signup, R.id.etPhoneNumber, "9876543210");
        click(signup, R.id.btnNext);

        assertEquals("Number Already Exists! Login", text(signup, R.id.phoneNumberError));
        // Null means no screen was queued, so a refused number never reaches Otp.
        assertNull(nextStarted());
    }

    @Test
    public void loginChecksTheNumberAndHandsAKnownOneToOtp() {
        signUp("Asha", "9876543210");
        // signUp left a uid stored; clearing it keeps Login on its form instead of routing to
        // Home.
        prefs("LOGIN UID").edit().clear().commit();
        Login login = launch(Login.class);

        click(login, R.id.login);
        assertEquals("Empty Field!", text(login, R.id.errorLogin));
        type(login, R.id.phoneNumber, "98765");
        click(login, R.id.login);
        assertEquals("Incorrect Number! Try Again", text(login, R.id.errorLogin));
        // A well-formed number that has no record gives the not-a-user error.
        type(login, R.id.phoneNumber, "9123456789");
        click(login, R.id.login);
        assertEquals("Invalid User! Signup first", text(login, R.id.errorLogin));

        type(login, R.id.phoneNumber, "9876543210");
        click(login, R.id.login);
        Intent otp = nextStarted();
        assertEquals(Otp.class.getName(), otp.getComponent().getClassName());
        assertEquals("LOGIN", otp.getStringExtra("buttonValue"));
        assertEquals("9876543210", otp.getStringExtra("phoneNumber"));
    }

    @Test
    public void theLinksSwitchBetweenLoginAndSignup() {
        Login login = launch(Login.class);
        click(login, R.id.signupLink);
        assertTrue(login.isFinishing());
        Signup signup = follow(Signup.class);

        click(signup, R.id.loginLink);
        assertTrue(signup.isFinishing());
        assertNotNull(follow(Login.class));
    }

    @Test
    public void otpCountsDownThenVerifiesTheCodeAndSignsIn() {
        Otp otp = start(Otp.class, otpIntent("LOGIN", "9876543210"));
        assertEquals("OTP has been sent to +91-9876543210", text(otp, R.id.tvMessage));
        assertEquals(View.VISIBLE, otp.findViewById(R.id.countDown).getVisibility());
        assertEquals(View.INVISIBLE, otp.findViewById(R.id.resendOtp).getVisibility());
        // Advancing the main looper by 21 seconds lets the countdown finish, after which the
        // resend link appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(View.VISIBLE, otp.findViewById(R.id.resendOtp).getVisibility());

        click(otp, R.id.btnAction);
        assertEquals("Empty Field!", text(otp, R.id.otpError));
        String code = smsCode();
        // Picks a wrong code that cannot equal the real one: 111111 if the logged code is 000000,
        // otherwise 000000.
        type(otp, R.id.etOTP, code.equals("000000") ? "111111" : "000000");
        click(otp, R.id.btnAction);
        assertEquals("Invalid OTP", text(otp, R.id.otpError));

        type(otp, R.id.etOTP, code);
        click(otp, R.id.btnAction);
        assertEquals(Home.class.getName(), nextStarted().getComponent().getClassName());
        // A verified code stores the signed-in uid and the USER role; a stored uid is what sends
        // the next launch straight to Home.
        assertEquals(uid(), prefs("LOGIN UID").getString("LOGIN UID", null));
        assertEquals("USER", prefs("ADMIN_ROLE").getString("ADMIN_ROLE", null));
    }

    @Test
    public void signingUpWritesTheRecordAndPaysTheReferral() {
        signUp("Ravi", "9000000001");
        String referrerUid = uid();
        String code = user(referrerUid).getMyRefrralCode();
        // Opening Otp with the referrer's code but never entering the SMS code must leave the
        // referrer unpaid.
        start(Otp.class, otpIntent("SIGNUP", "9876543210").putExtra("refrralCode", code));
        assertEquals("no pay before the code is verified", 0, user(referrerUid).getCoins());

        signUp("Asha", "9876543210", code);

        UserData asha = user(uid());
        assertEquals("Asha", asha.getName());
        assertEquals("9876543210", asha.getPhoneNumber());
        // A new record gets a seven-character code, a weekly limit of 50, a minimum of 500000 and
        // 150 coins. The referrer also gets 150, with a referral history entry and the new user's
        // name in its references.
        assertEquals(7, asha.getMyRefrralCode().length());
        assertEquals(50, asha.getWeeklyLimit());
        assertEquals(500000, asha.getMinimumToDebit());
        assertEquals(150, asha.getCoins());
        UserData ravi = user(referrerUid);
        assertEquals(150, ravi.getCoins());
        assertEquals("referral", ravi.getHistory().get(0).getType());
        assertEquals("Asha", ravi.getRefrralRefrence().get(0).getName());
    }

    @Test
    public void theOwnerNumberGetsTheOwnerRole() {
        // Signing up with this number, unlike any other number in these tests, stores OWNER as the
        // role.
        signUp("Owner", "9000000000");

        assertEquals("OWNER", prefs("ADMIN_ROLE").getString("ADMIN_ROLE", null));
    }

    /**
     * Builds the intent that Otp expects, with a fixed name and an empty referral code; the
     * referral test overrides the code.
     */
    static Intent otpIntent(String buttonValue, String phone) {
        return new Intent(app(), Otp.class).putExtra("phoneNumber", phone).putExtra("buttonValue", buttonValue)
                .putExtra("name", "Asha").putExtra("refrralCode", "");
    }
}
