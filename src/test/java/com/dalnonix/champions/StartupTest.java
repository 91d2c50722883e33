/*
 * Robolectric tests of start-up against the backend. A cold launch must end on the feature tour,
 * with the local tables and a default setting in place. A request task must get an answer whose
 * ValidationSuccess is true. A splash that is recreated during start-up must open the tour only
 * once. Rows written between two start-ups must keep their stored dates.
 */
package com.dalnonix.champions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.core.AppConfig;

public class StartupTest extends AppTest {

    @Test
    public void firstStartFillsSettingsAndOpensTheTour() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), ActivityAppLoading.class.getName());
        Activity splash = launch(launcher, ActivityAppLoading.class);
        Activity next = waitForNext(splash, 10000);
        assertEquals(ActivityAppFeature.class, next.getClass());

        SQLiteDatabase db = AppConfig.getInstance(next).getDatabase();
        // Each table is looked up by exact name in sqlite_master, so a count of 1 proves it
        // exists. The table name is the assertion message, so a failure names the missing table.
        for (String table : new String[]{"CC_USER", "CC_PICK_ADDRESS", "CC_SETUP", "CC_CURRENT_ORDER", "CC_PRICE_LIST", "CC_SELECTED_PROMOS"}) {
            Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{table});
            assertEquals(table, 1, c.getCount());
            c.close();
        }
        // CS_VALUE is read as text, so the default must be stored as the string "7".
        Cursor c = db.rawQuery("SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE='MAXDELDAYS'", null);
        assertTrue(c.moveToFirst());
        assertEquals("7", c.getString(0));
        c.close();
    }

    @Test
    public void requestTaskSendsMethodThreeWithItsBody() throws Exception {
        // A one-element array lets the anonymous listener hand its result back, because captured
        // locals must be effectively final. Both callbacks write to it, so an error string is also
        // parsed below, and it fails the test with that text as the message.
        String[] answer = new String[1];
        new HttpRequestTask(RuntimeEnvironment.getApplication(), new HttpRequestTask.ResponseListener() {
            public void onSuccess(String response) { answer[0] = response; }
            public void onError(String error) { answer[0] = error; }
        }, "https://dashboard.vendor.example/MobileV2/MobileWebAPI/api/TabMobileSettings/TabMobileSettingsRead", new JSONObject(), 3).execute();
        settle(0);
        // The raw answer is the assertion message, so a refusal shows the server's ErrorString.
        assertTrue(answer[0], new JSONObject(answer[0]).getBoolean("ValidationSuccess"));
    }

    @Test
    public void aSplashRotatedDuringStartUpOpensTheTourOnce() throws Exception {
        // setup() takes the splash through create, start and resume. recreate() then destroys and
        // rebuilds it, as a rotation would, giving start-up two instances that could each open the
        // next screen.
        ActivityController<ActivityAppLoading> splash = Robolectric.buildActivity(ActivityAppLoading.class).setup();
        splash.recreate();
        settle(10000);
        assertEquals(ActivityAppFeature.class, next(splash.get()).getClass());
        // A second started activity, such as one from the rebuilt splash, would be returned here
        // and fail the test.
        assertNull(next(splash.get()));
    }

    @Test
    public void aRestartKeepsTheStoredUsersDates() throws Exception {
        Activity first = startUp();
        ContentValues user = new ContentValues();
        user.put("USER_PHONE", "0501234567");
        user.put("USER_LOGIN", "OUT");
        user.put("USER_REGISTER_DATE", "01-Jan-2026");
        user.put("USER_DOB", "02-Feb-1990");
        // The row is written through the first activity's database between the two start-ups, so
        // it is already there when the second start-up runs.
        db(first).insert("CC_USER", null, user);
        startUp();
        Cursor c = db(first).rawQuery("SELECT USER_REGISTER_DATE, USER_DOB FROM CC_USER", null);
        assertTrue(c.moveToFirst());
        // Joining both columns with a space in one comparison catches a change to either stored
        // date text.
        assertEquals("01-Jan-2026 02-Feb-1990", c.getString(0) + " " + c.getString(1));
        c.close();
    }
}
