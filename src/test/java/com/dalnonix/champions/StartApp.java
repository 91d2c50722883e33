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
 * The start command (see README): launches the activity named by -Dstart.activity (the launcher
 * by default) against the backend, follows start-up to the next screen, prints that screen's
 * activity and visible texts and saves it as target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends AppTest {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        String name = System.getProperty("start.activity", ActivityAppLoading.class.getName());
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(), name);
        if (name.equals(ActivityAppLoading.class.getName())) intent.addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = launch(intent, (Class<? extends Activity>) Class.forName(name));
        if (screen instanceof ActivityAppLoading) screen = waitForNext(screen, 20000);
        settle(1000);
        View root = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : texts(root)) System.out.println("  " + text);
        System.out.println("Saved target/screen.png");
    }
}
