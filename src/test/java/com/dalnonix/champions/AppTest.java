/*
 * Shared base for the screen tests. It calls Backend.start once per class, resets the app's
 * process state before each test, and provides helpers that launch activities, follow the intents
 * they start, fill in and click views, and read dialogs. AsyncTasks run inline, and the main
 * looper is idled after each launch and click, so a helper returns only after the work it
 * triggered has run. next and waitForNext follow started intents, startUp combines them with the
 * loading screen, and signedIn and signIn build on startUp. db reads the local side of the data
 * and post reads the backend side.
 */
package com.dalnonix.champions;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import app.core.AppConfig;
import backend.Backend;

/**
 * Runs screens under Robolectric against the replacement backend: requests run on the calling
 * thread, and started activities are followed the way the system would start them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        // Called once per test class, before the first freshConfig runs.
        Backend.start();
    }

    /** AppConfig keeps one instance per process; each test starts the app anew. */
    @Before
    public void freshConfig() throws Exception {
        // AsyncTask bodies run on the calling thread, so the network work started by a click is
        // done by the time click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Empties Backend.failing, so nothing an earlier test put there carries over.
        Backend.failing.clear();
        dropConfig();
        // Registers Picasso's provider under the authority built from the app package, so Picasso
        // has a context when screens load images.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.dalnonix.champions.com.squareup.picasso");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is reported as connected and mobile as disconnected, each with a type name.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", true));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
    }

    /** The process ends: AppConfig's cached values go, the local database stays. */
    static void dropConfig() throws Exception {
        // Clearing the static instance field through reflection forgets the cached object without
        // touching the database file.
        Field instance = AppConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A network as the device reports it, with its type name (Robolectric's default has none). */
    static NetworkInfo network(int type, String name, boolean connected) throws Exception {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // mTypeName is private in NetworkInfo, so it is set by reflection after the shadow builds
        // the object.
        Field typeName = NetworkInfo.class.getDeclaredField("mTypeName");
        typeName.setAccessible(true);
        typeName.set(info, name);
        return info;
    }

    /** Runs what the main looper has queued, including delayed work up to the given time. */
    static void settle(long millis) {
        // idleFor moves the fake clock forward and runs what falls due; the following idle runs
        // anything those tasks posted for now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T launch(Class<T> screen) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), screen), screen);
    }

    static <T extends Activity> T launch(Intent intent, Class<T> screen) {
        // setup runs create, start, post-create, resume and visible, so the views exist and are
        // attached; settle then runs what onCreate posted.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle(0);
        return activity;
    }

    /** Starts the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity consumes the intent, so each start is followed once, and null
        // means nothing was started since the last call.
        if (intent == null) return null;
        // The class comes from the intent's component, so only explicit intents can be followed;
        // an implicit one has no component.
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return launch(intent, screen);
    }

    /** Lets delayed work run until the activity starts another one, and starts it. */
    static Activity waitForNext(Activity from, long maxMillis) throws Exception {
        // Checks every 250 ms of fake time. With maxMillis 10000 that means at most 41 checks
        // before returning null.
        for (long waited = 0; waited <= maxMillis; waited += 250) {
            Activity started = next(from);
            if (started != null) return started;
            settle(250);
        }
        return null;
    }

    /** Runs start-up from the launcher (creating the local tables and reading the settings) and returns the screen it opens. */
    static Activity startUp() throws Exception {
        // Ten seconds of fake time cover the loading screen's delayed work. The tests expect
        // either the tour or Home, depending on the saved state.
        return waitForNext(launch(ActivityAppLoading.class), 10000);
    }

    /** Runs start-up, then stores the signed-in customer the way the sign-in screen does; returns the screen start-up opened. */
    static Activity signedIn(String phone, String name, String sysId) throws Exception {
        // Start-up comes first because it creates the CC_USER table that the insert below needs.
        Activity first = startUp();
        ContentValues user = new ContentValues();
        user.put("USER_PHONE", phone);
        user.put("USER_PWD", "secret1");
        user.put("USERFIRST_NAME", name);
        user.put("USER_EMAIL", "customer@example.com");
        user.put("USER_VERIFICATION", "Y");
        // The IN flag and Y verification mark the customer as signed in. HomeTest passes sysId
        // 1001, which is the id it then queries on the backend.
        user.put("USER_LOGIN", "IN");
        user.put("USER_SERVER_SYS_ID", sysId);
        db(first).insert("CC_USER", null, user);
        return first;
    }

    /** Types phone and password on a new sign-in screen and taps login; returns the sign-in screen. */
    static Activity signIn(String phone, String password) {
        Activity signIn = launch(ActivityAppSignIn.class);
        type(signIn, R.id.etPhoneNo, phone);
        type(signIn, R.id.etPassword, password);
        // Returns the sign-in screen rather than what it started, so callers use next() on success
        // and dialogText() on refusal.
        click(signIn, R.id.btnLogin);
        return signIn;
    }

    static SQLiteDatabase db(Context context) {
        return AppConfig.getInstance(context).getDatabase();
    }

    /** Asks the backend directly (path after MobileV2, e.g. "/MobileWebAPI/api/TbCustomer/TbCustomerCreate"), to look at or set up its state. */
    static JSONObject post(String path, JSONObject body) throws Exception {
        // The path goes after the fixed MobileV2 base. The reply is read whole and parsed, so a
        // reply that is not JSON throws JSONException.
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://dashboard.vendor.example/MobileV2" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Closing the output stream ends the request body before the reply is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle(0);
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lays a list out as on a phone screen. */
    static <T extends ViewGroup> T laidOut(T list) {
        // Measured exactly 1080 wide and at most 1920 high, then laid out at the measured height,
        // so an adapter view creates its rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list;
    }

    /** The texts of the dialog shown last, joined by new lines, or "" when none is showing. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so the isShowing check reports it as
        // empty.
        if (dialog == null || !dialog.isShowing()) return "";
        return String.join("\n", texts(dialog.getWindow().getDecorView()));
    }

    static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        // isShown needs the view and all its parents to be visible, so hidden subtrees add
        // nothing; texts are collected depth first in child order.
        if (!view.isShown()) return found;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return found;
    }
}
