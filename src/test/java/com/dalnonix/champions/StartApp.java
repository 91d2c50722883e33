/*
 * Runs the app in Robolectric the way the start command needs. A launcher intent opens the splash
 * activity, and the test waits up to 20000 for the screen it leads to. If a property names some
 * other activity, that activity is launched after start-up has finished. The window's decor view
 * is then drawn into a bitmap and written as a PNG, and its texts are printed.
 */
package com.dalnonix.champions;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): launches the app from the launcher against the backend, follows
 * start-up to the next screen (or then starts the activity named by -Dstart.activity), prints that
 * screen's activity and visible texts and saves it as target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends AppTest {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // The default is the splash's own class name, so without -Dstart.activity the name check
        // below is false and the screen reached by start-up is kept.
        String name = System.getProperty("start.activity", ActivityAppLoading.class.getName());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), ActivityAppLoading.class.getName());
        // Start-up always runs first, even when another activity is named, so what start-up
        // prepares is in place before that activity opens.
        Activity screen = waitForNext(launch(launcher, ActivityAppLoading.class), 20000);
        if (!name.equals(ActivityAppLoading.class.getName()))
            screen = launch(new Intent().setClassName(RuntimeEnvironment.getApplication(), name), (Class<? extends Activity>) Class.forName(name));
        settle(1000);
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the w360dp-h640dp qualifiers fix;
        // createBitmap rejects a width or height of zero.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Native graphics mode, set on the class, is what makes this draw real pixels.
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // The quality argument is ignored for PNG, which is lossless.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : texts(root)) System.out.println("  " + text);
        System.out.println("Saved target/screen.png");
    }
}
