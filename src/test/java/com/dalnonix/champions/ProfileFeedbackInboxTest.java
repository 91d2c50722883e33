/*
 * Runs the profile, feedback and notification inbox screens against the backend, reaching them
 * from Home or launching them directly. Screens started for a result are taken with started() and
 * run with launch(), and their result is handed back by hand through receiveResult, since
 * Robolectric does not deliver it between screens it did not link. Profile changes are checked on
 * reopening and again after dropConfig and startUp restart the app, so they must come back from
 * storage. Backend.failing makes chosen endpoints fail, and the test clears it again.
 */
package com.dalnonix.champions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.RatingBar;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import backend.Backend;

/** Profile, feedback and the notifications inbox, opened from Home by a signed-in customer. */
public class ProfileFeedbackInboxTest extends AppTest {

    @Test
    @Config(shadows = OrderTest.PlaceBook.class)
    public void profileChangesShowOnReopenAndAfterRestart() throws Exception {
        // Creates a customer of its own through the backend, so the profile changes leave the
        // seeded customer as it is.
        post("/MobileWebAPI/api/TbCustomer/TbCustomerCreate", new JSONObject().put("CS_PHONE_NO", "0509900404").put("CS_PASSWORD", "omar44")
                .put("CS_NAME", "Omar Khalid").put("CS_EMAIL_ID", "omar@example.com").put("CS_ADD1", "Villa 7").put("CS_ADD2", "Street 12")
                .put("CS_RESIDENT_TYPE", "Villa").put("CS_CREATED_DATE", "01-Mar-2026"));
        Activity home = signedInHome("0509900404", "omar44");
        ActivityAppProfile profile = (ActivityAppProfile) open(home, R.id.imgUserProfile);

        // A name of only a space is refused like an empty one.
        type(profile, R.id.etName, " ");
        confirm(profile);
        assertTrue(dialogText(), dialogText().contains("Enter your name."));

        ShadowActivity.IntentForResult started = started(profile, R.id.rl_Address);
        ActivitySelectAddress address = launch(started.intent, ActivitySelectAddress.class);
        // Choosing apartment shows the apartment fields, which the address is then built from.
        click(address, R.id.tvApartment);
        type(address, R.id.etAprtNo, "Flat 804");
        type(address, R.id.etApartBuilding, "Marina Heights");
        type(address, R.id.etAprtArea, "Near the gym");
        click(address, R.id.btnUpdate);
        // The address screen's result and data are passed back to the profile as the system would.
        shadowOf(profile).receiveResult(started.intent, shadowOf(address).getResultCode(), shadowOf(address).getResultIntent());

        LocationManager device = OrderTest.device();
        started = started(profile, R.id.rl_location);
        ActivityPickAddressMap map = launch(started.intent, ActivityPickAddressMap.class);
        // A location fix is simulated on the device's LocationManager so the map has a position to
        // confirm.
        shadowOf(device).simulateLocation(OrderTest.fix(25.0797, 55.14));
        settle(0);
        OrderTest.touchUp(map.findViewById(R.id.btnConfirm));
        shadowOf(profile).receiveResult(started.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        settle(0);

        type(profile, R.id.etName, "Omar K. Saeed");
        type(profile, R.id.etEmail, "omar.saeed@example.com");
        click(profile, R.id.tvDob);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from zero here, so 7 is August and 15 is the day.
        picker.updateDate(1992, 7, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        confirm(profile);
        assertTrue(dialogText(), dialogText().contains("Updated successfully"));
        List<String> expected = Arrays.asList("Omar K. Saeed", "omar.saeed@example.com", "15-Aug-1992",
                "Flat 804,Marina Heights,Near the gym", "25.0797,55.14");

        click(profile, R.id.imgBack);
        home = launch(ActivityAppHome.class);
        assertEquals("Omar K. Saeed", text(home, R.id.tvProfileName));
        assertEquals(expected, shown((ActivityAppProfile) open(home, R.id.imgUserProfile)));

        // Dropping the stored settings and starting again shows the profile is read back from
        // storage, not from memory.
        dropConfig();
        startUp();
        home = launch(ActivityAppHome.class);
        assertEquals("Omar K. Saeed", text(home, R.id.tvProfileName));
        assertEquals(expected, shown((ActivityAppProfile) open(home, R.id.imgUserProfile)));
    }

    @Test
    @Config(qualifiers = "fr")
    public void profileTakesADateOfBirthPickedOnAPhoneInFrench() throws Exception {
        signedIn("0501234567", "Sara Ahmed", "1001");
        ActivityAppProfile profile = launch(ActivityAppProfile.class);
        click(profile, R.id.tvDob);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1992, 7, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(0);
        // The French locale changes the picker, but the stored and shown date keeps English month
        // abbreviations.
        assertEquals("15-Aug-1992", text(profile, R.id.tvDob));
    }

    @Test
    public void feedbackCanBeSentAgainAfterAFailedSubmit() throws Exception {
        Activity first = signedIn("0501234567", "Sara Ahmed", "1001");
        ActivityAppFeedback feedback = launch(new Intent(first, ActivityAppFeedback.class).putExtra("call_status", "G"), ActivityAppFeedback.class);
        // Makes that endpoint answer with an error, whose code appears in the dialog.
        Backend.failing.add("TbFeedRate/TbFeedRateMultiCreate");
        click(feedback, R.id.tvSubmit);
        assertTrue(dialogText(), dialogText().contains("IPA-RESP503"));
        // After the failure the submit button is enabled again, so the user can retry.
        assertTrue(feedback.submitButton.isEnabled());

        Backend.failing.clear();
        click(feedback, R.id.tvSubmit);
        assertTrue(dialogText(), dialogText().contains("Successfully posted your feedback."));
    }

    @Test
    public void feedbackSendsTheStarsGivenToEachQuestion() throws Exception {
        Activity home = signedInHome("0501234567", "secret1");
        ListView menu = home.findViewById(R.id.list);
        // Item 2 of Home's menu opens feedback; the last argument is the row id passed to the
        // click listener.
        menu.performItemClick(menu.getChildAt(2), 2, 2002);
        ActivityAppFeedback feedback = (ActivityAppFeedback) next(home);
        ListView questions = feedback.findViewById(R.id.lvList);
        assertEquals(5, questions.getCount());

        rate(questions, 0, 4);
        rate(questions, 1, 2);
        // Four one-row scrolls bring the fifth question into view; rate() picks the child by its
        // position within the visible rows.
        for (int row = 0; row < 4; row++) scroll(questions, 1);
        rate(questions, 4, 5);
        for (int row = 0; row < 4; row++) scroll(questions, -1);
        type(feedback, R.id.etYourText, "Quick and tidy");
        click(feedback, R.id.tvSubmit);

        assertTrue(dialogText(), dialogText().contains("Successfully posted your feedback."));
        float[] sent = new float[5];
        for (int i = 0; i < 5; i++) sent[i] = Float.parseFloat(feedback.items[i].rate);
        // The ratings are kept on the items, not on the recycled rows, so rows scrolled away keep
        // them: unrated rows send 0.0.
        assertEquals("[4.0, 2.0, 0.0, 0.0, 5.0]", Arrays.toString(sent));
    }

    @Test
    public void inboxPagesMarksReadAndRemoves() throws Exception {
        // A customer of the inbox data of its own (the seeded one's inbox is left as it is for other tests),
        // signed in as the sign-in screen leaves it.
        signedIn("0509001901", "Layla Hassan", "1901");
        Activity home = launch(ActivityAppHome.class);
        click(home, R.id.imgNotification);
        ActivityAppNotification inbox = (ActivityAppNotification) next(home);
        // The first page holds 20 notifications, newest first.
        assertEquals(20, inbox.notifications.size());
        assertEquals("Your order is picked up (#25) N", row(inbox, 0));
        assertEquals("17 Mar 2026 12:15:00 PM", inbox.notifications.get(9).date);

        RecyclerView list = inbox.findViewById(R.id.rv_notifications);
        // Scrolling to the end asks for the next page, which brings the count to 25 and ends the
        // list.
        list.scrollBy(0, 100000);
        settle(0);
        assertEquals(25, inbox.notifications.size());
        list.scrollBy(0, 100000);
        settle(0);
        assertEquals("Your order is ready (#1) N", row(inbox, 24));

        // Opening a notification shows its title, date, subject and text, and closing it marks it
        // read.
        list.findViewHolderForAdapterPosition(24).itemView.performClick();
        settle(0);
        assertTrue(dialogText(), dialogText().contains("Your order is ready (#1)\n02 Mar 2026 09:15:00 AM\nYour order is ready\nNotification 1 for Layla."));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnClose).performClick();
        // The read flag turns from N to Y.
        assertEquals("Your order is ready (#1) Y", row(inbox, 24));
        list.findViewHolderForAdapterPosition(23).itemView.findViewById(R.id.imgNotRemove).performClick();
        settle(0);
        assertEquals(24, inbox.notifications.size());
        // Removing row 23 shifts the rows below it up; row 22 still holds the same notification.
        assertEquals("Your order is delivered (#3) N", row(inbox, 22));

        inbox = launch(ActivityAppNotification.class);
        // A fresh inbox must be scrolled twice to load both pages; the removal and the read flag
        // come back from the backend.
        for (int i = 0; i < 2; i++) {
            ((RecyclerView) inbox.findViewById(R.id.rv_notifications)).scrollBy(0, 100000);
            settle(0);
        }
        assertEquals(24, inbox.notifications.size());
        assertEquals("Your order is ready (#1) Y", row(inbox, 23));
    }

    static String row(ActivityAppNotification inbox, int position) {
        // Joins the title and read flag so one string shows both.
        return inbox.notifications.get(position).title + " " + inbox.notifications.get(position).readFlag;
    }

    static void rate(ListView list, int position, float stars) {
        ((RatingBar) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.rtBar)).setRating(stars);
    }

    /** Scrolls the list by one row height, down (1) or up (-1), as a drag does. */
    static void scroll(ListView list, int direction) {
        // Scrolls by the height of the first visible row, so it assumes all rows are the same
        // height.
        list.scrollListBy(direction * list.getChildAt(0).getHeight());
        // settle(100) lets the list bind the rows that come into view.
        settle(100);
    }

    /** Name, email, date of birth, address and location as the profile shows them. */
    static List<String> shown(ActivityAppProfile profile) {
        return Arrays.asList(text(profile, R.id.etName),
                text(profile, R.id.etEmail),
                text(profile, R.id.tvDob),
                text(profile, R.id.tvAddress),
                text(profile, R.id.tvLocation));
    }

    static void confirm(Activity profile) {
        // The update button asks for confirmation, so Yes must be clicked before anything is
        // saved.
        click(profile, R.id.btnUpdate);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        settle(0);
    }

    /** Clicks the view and starts the screen that it started for a result. */
    @SuppressWarnings("unchecked")
    static Activity open(Activity from, int id) throws Exception {
        ShadowActivity.IntentForResult started = started(from, id);
        // The started screen's class is read from the intent, so one helper opens any screen.
        return launch(started.intent, (Class<? extends Activity>) Class.forName(started.intent.getComponent().getClassName()));
    }

    /** Clicks the view; the screen that it started for a result, not yet running (taken off both lists of started screens). */
    static ShadowActivity.IntentForResult started(Activity from, int id) {
        click(from, id);
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        // Also takes it off the list of plainly started screens, so a later next() does not launch
        // it again.
        shadowOf(from).getNextStartedActivity();
        return started;
    }

    /** Signs in on the sign-in screen after a first start has made the tables; returns Home. */
    static Activity signedInHome(String phone, String password) throws Exception {
        // startUp makes the tables before the sign-in screen is used.
        startUp();
        return next(signIn(phone, password));
    }
}
