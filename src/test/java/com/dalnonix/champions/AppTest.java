package com.dalnonix.champions;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
        Backend.start();
    }

    /** AppConfig keeps one instance per process; each test starts the app anew. */
    @Before
    public void freshConfig() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Field instance = AppConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Robolectric.setupContentProvider(PicassoProvider.class, "com.dalnonix.champions.com.squareup.picasso");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", true));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
    }

    /** A network as the device reports it, with its type name (Robolectric's default has none). */
    static NetworkInfo network(int type, String name, boolean connected) throws Exception {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        Field typeName = NetworkInfo.class.getDeclaredField("mTypeName");
        typeName.setAccessible(true);
        typeName.set(info, name);
        return info;
    }

    /** Runs what the main looper has queued, including delayed work up to the given time. */
    static void settle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T launch(Class<T> screen) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), screen), screen);
    }

    static <T extends Activity> T launch(Intent intent, Class<T> screen) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle(0);
        return activity;
    }

    /** Starts the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) return null;
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return launch(intent, screen);
    }

    /** Lets delayed work run until the activity starts another one, and starts it. */
    static Activity waitForNext(Activity from, long maxMillis) throws Exception {
        for (long waited = 0; waited <= maxMillis; waited += 250) {
            Activity started = next(from);
            if (started != null) return started;
            settle(250);
        }
        return null;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle(0);
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The texts of the dialog shown last, joined by new lines, or "" when none is showing. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return "";
        return String.join("\n", texts(dialog.getWindow().getDecorView()));
    }

    static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (!view.isShown()) return found;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return found;
    }
}
