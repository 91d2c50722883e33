/*
 * Drives the account screens from end to end: sign-in, sign-up with an OTP, sign-out, forgotten
 * password and refused input. Each test asserts which screen opens next, the dialog text, and the
 * rows written to CC_USER and CC_PICK_ADDRESS. Every flow runs startUp first so the local tables
 * exist, then launches a screen, types and clicks, and follows started intents with next. Screens
 * started for a result are launched from their captured intent, and enterOtp hands their result
 * back by hand. Customers created here get a fresh phone from newPhone, so the existing PHONE
 * customer keeps its password.
 */
package com.dalnonix.champions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import app.core.AppConfig;

/** The account jobs as a user runs them, against the replacement backend. */
public class AccountTest extends AppTest {

    /**
     * The sign-in tests use PHONE without signing it up, so the backend is expected to know this
     * customer already.
     */
    static final String PHONE = "0501234567", PASSWORD = "secret1";
    /**
     * Added to the clock in newPhone, so two calls in the same microsecond still give different
     * numbers.
     */
    static int signUps;

    @Test
    public void signedInUserIsValidatedAgainAtStartUpAndOpensHome() throws Exception {
        startUp();
        assertEquals(ActivityAppHome.class, next(signIn(PHONE, PASSWORD)).getClass());
        // restart drops the cached config and marks the tour as seen, so on the next start-up only
        // the stored sign-in decides which screen opens.
        restart();
        assertEquals(ActivityAppHome.class, startUp().getClass());
    }

    @Test
    public void signUpWithTheIssuedOtpCreatesTheCustomerAndOpensHome() throws Exception {
        String phone = newPhone();
        Activity home = signUp(phone, "first1");
        assertEquals(ActivityAppHome.class, home.getClass());
        // user() joins phone, the chosen password and the login flag, so IN means the sign-up left
        // the customer signed in.
        assertEquals(phone + " first1 IN", user(phone));
    }

    @Test
    public void signInStoresUserAndPickAddressAndOpensHome() throws Exception {
        startUp();
        assertEquals(ActivityAppHome.class, next(signIn(PHONE, PASSWORD)).getClass());
        assertEquals(PHONE + " secret1 IN", user(PHONE));
        // Sign-in is also expected to copy the customer's pick address from the backend into the
        // local table; the address line and latitude are checked together.
        Cursor c = AppConfig.getInstance(RuntimeEnvironment.getApplication()).getDatabase()
                .rawQuery("SELECT PICK_ADDRESS1, PICK_LATT FROM CC_PICK_ADDRESS WHERE PICK_USER_PHONE=?", new String[]{PHONE});
        assertTrue(c.moveToFirst());
        assertEquals("Flat 12 25.2048", c.getString(0) + " " + c.getString(1));
        c.close();
    }

    @Test
    public void signOutFromHomeLeadsBackToSignIn() throws Exception {
        startUp();
        Activity home = next(signIn(PHONE, PASSWORD));
        click(home, R.id.cvSignOut);
        Activity signIn = next(home);
        assertEquals(ActivityAppSignIn.class, signIn.getClass());
        // The sign-in screen returns with the phone filled in, and the row keeps its password
        // while its flag turns to OUT.
        assertEquals(PHONE, text(signIn, R.id.etPhoneNo));
        assertEquals(PHONE + " secret1 OUT", user(PHONE));
    }

    @Test
    public void forgotPasswordSetsTheNewPasswordForSignInAndRestart() throws Exception {
        String phone = newPhone();
        // A fresh phone keeps this password change away from the PHONE customer that other tests
        // sign in with.
        signUp(phone, "first1");
        Activity signIn = launch(ActivityAppSignIn.class);
        click(signIn, R.id.tvForgotPass);
        Activity forgot = next(signIn);
        type(forgot, R.id.etMobile, phone);
        click(forgot, R.id.btnSendOtp);
        // Null uses the OTP the backend issued, so verification passes and the forgot screen
        // starts the change-password screen for a result.
        enterOtp(forgot, null);
        IntentForResult change = shadowOf(forgot).getNextStartedActivityForResult();
        Activity changer = launch(change.intent, ActivityChangePassword.class);
        type(changer, R.id.etNewPassword, "second2");
        type(changer, R.id.etConfPassword, "second2");
        click(changer, R.id.btnUpdate);
        assertTrue(dialogText(), dialogText().contains("Password has been successfully reset."));
        // Confirming the success dialog is what finishes the change-password screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        assertTrue(changer.isFinishing());
        assertEquals(phone + " second2 IN", user(phone));

        // After a new process, start-up still opens Home, and signing in again with the new
        // password also works.
        restart();
        assertEquals(ActivityAppHome.class, startUp().getClass());
        assertEquals(ActivityAppHome.class, next(signIn(phone, "second2")).getClass());
    }

    @Test
    public void refusalsShowTheScreensOwnMessages() throws Exception {
        startUp();
        // A wrong password starts nothing (next returns null) and leaves the refusal in a dialog.
        assertNull(next(signIn(PHONE, "wrong")));
        assertTrue(dialogText(), dialogText().contains("Invalid password...."));
        // Each refusal shows a new dialog, so dialogText reads only the message for the latest
        // attempt.
        signIn("", "secret1");
        assertTrue(dialogText(), dialogText().contains("Invalid mobile number."));
        signIn("0509999999", "secret1");
        assertTrue(dialogText(), dialogText().contains("User mobile not registered with us."));

        Activity signUp = launch(ActivityAppSignUp.class);
        type(signUp, R.id.etName, "New Customer");
        type(signUp, R.id.etPassword, "first1");
        // Without a phone, sign-up is refused before any token screen starts.
        click(signUp, R.id.btnSignup);
        assertTrue(dialogText(), dialogText().contains("Enter your phone no."));
        type(signUp, R.id.etPhoneNo, newPhone());
        click(signUp, R.id.btnSignup);
        // A wrong OTP leaves the token screen open, so enterOtp passes no result back and the
        // screen is checked directly.
        Activity token = enterOtp(signUp, "0000");
        assertFalse(token.isFinishing());
        assertTrue(dialogText(), dialogText().contains("Token entered is invalid!!!"));
    }

    /** A new process after the tour was seen once: no screen of the old one is left to start. */
    private void restart() throws Exception {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // The loop above drains every queued start, so a later next() cannot follow a screen from
        // before the restart. freshConfig then drops the cached config while the database stays.
        freshConfig();
        RuntimeEnvironment.getApplication().getSharedPreferences("COMMON_SETUPS", Context.MODE_PRIVATE)
                .edit().putString("app_features_shown", "Y").commit();
    }

    /**
     * Start-up runs first so the local tables exist. The form is filled, the issued OTP is passed,
     * and the method returns whatever screen sign-up opens afterwards.
     */
    private static Activity signUp(String phone, String password) throws Exception {
        startUp();
        Activity signUp = launch(ActivityAppSignUp.class);
        type(signUp, R.id.etName, "New Customer");
        type(signUp, R.id.etPhoneNo, phone);
        type(signUp, R.id.etPassword, password);
        click(signUp, R.id.btnSignup);
        enterOtp(signUp, null);
        return next(signUp);
    }

    /** Types the OTP (the one the backend issued when null) into the token screen that the given screen started, and returns its result. */
    private static Activity enterOtp(Activity from, String otp) {
        IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        Activity token = launch(request.intent, ActivityAppTokenValidate.class);
        // With null, the TOKEN int extra on the token intent is used. For example, 4821 gives the
        // digits 4, 8, 2 and 1. The value needs at least four digits, or substring throws.
        String digits = otp != null ? otp : String.valueOf(request.intent.getIntExtra("TOKEN", 0));
        int[] boxes = {R.id.etDigit1, R.id.etDigit2, R.id.etDigit3, R.id.etDigit4};
        for (int i = 0; i < 4; i++) type(token, boxes[i], digits.substring(i, i + 1));
        click(token, R.id.btnVerify);
        // Only a finished token screen has a result. It is handed to the starting screen's
        // onActivityResult by hand, and the looper is run so that screen can react.
        if (token.isFinishing()) {
            shadowOf(from).receiveResult(request.intent, shadowOf(token).getResultCode(), shadowOf(token).getResultIntent());
            settle(0);
        }
        return token;
    }

    private static String newPhone() {
        // Microseconds plus the counter, taken modulo 10^7, give seven digits after 055. For
        // example, 123456789012 plus 1 gives 6789013, which becomes 0556789013. Smaller values are
        // padded with zeros.
        return String.format("055%07d", (System.nanoTime() / 1000 + ++signUps) % 10000000);
    }

    /** Phone, password and login flag of the local CC_USER row. */
    private static String user(String phone) {
        Cursor c = AppConfig.getInstance(RuntimeEnvironment.getApplication()).getDatabase()
                .rawQuery("SELECT USER_PHONE, USER_PWD, USER_LOGIN FROM CC_USER WHERE USER_PHONE=?", new String[]{phone});
        // A missing row gives an empty string, so an assertion fails with a readable mismatch
        // instead of a cursor error.
        String row = c.moveToFirst() ? c.getString(0) + " " + c.getString(1) + " " + c.getString(2) : "";
        c.close();
        return row;
    }
}
