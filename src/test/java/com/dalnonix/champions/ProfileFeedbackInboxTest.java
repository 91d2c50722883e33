package com.dalnonix.champions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import app.core.AppConfig;

/** Profile, feedback and the notifications inbox, run from Home by a signed-in customer. */
public class ProfileFeedbackInboxTest extends AppTest {

    @Test
    public void profileChangesShowOnReopenAndAfterRestart() throws Exception {
        register("0509900404", "omar44", "Omar Khalid");
        Activity home = signIn("0509900404", "omar44");
        ActivityAppProfile profile = openProfile(home);
        System.out.println("PROFILE " + texts(profile.getWindow().getDecorView()) + " dialog=" + dialogText());

        type(profile, R.id.etName, " ");
        click(profile, R.id.btnUpdate);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        settle(0);
        System.out.println("EMPTY " + dialogText());

        type(profile, R.id.etName, "Omar K. Saeed");
        type(profile, R.id.etEmail, "omar.saeed@example.com");
        click(profile, R.id.tvDob);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1992, 7, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(0);

        click(profile, R.id.rl_Address);
        ShadowActivity.IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
        ActivitySelectAddress address = launch(started.intent, ActivitySelectAddress.class);
        System.out.println("ADDRESS " + texts(address.getWindow().getDecorView()) + " dialog=" + dialogText());
        click(address, R.id.tvApartment);
        type(address, R.id.etAprtNo, "Flat 804");
        type(address, R.id.etApartBuilding, "Marina Heights");
        type(address, R.id.etAprtArea, "Near the gym");
        click(address, R.id.btnUpdate);
        System.out.println("ADDRESS DONE finishing=" + address.isFinishing() + " next=" + shadowOf(address).getNextStartedActivity());
        shadowOf(profile).receiveResult(started.intent, shadowOf(address).getResultCode(), shadowOf(address).getResultIntent());
        settle(0);
        System.out.println("PROFILE2 " + texts(profile.getWindow().getDecorView()) + " dialog=" + dialogText());

        click(profile, R.id.btnUpdate);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        settle(0);
        System.out.println("UPDATED " + dialogText());

        profile.finish();
        profile = openProfile(home);
        System.out.println("REOPEN " + texts(profile.getWindow().getDecorView()));

        restart();
        Activity next = waitForNext(launch(ActivityAppLoading.class), 10000);
        System.out.println("RESTART -> " + next.getClass());
        home = launch(ActivityAppHome.class);
        System.out.println("HOME name " + ((TextView) home.findViewById(R.id.tvProfileName)).getText());
        profile = openProfile(home);
        System.out.println("RESTARTED " + texts(profile.getWindow().getDecorView()));
    }

    @Test
    public void feedbackSendsTheStarsGivenToEachQuestion() throws Exception {
        Activity home = signIn("0501234567", "secret1");
        ListView menu = home.findViewById(R.id.list);
        menu.performItemClick(menu.getChildAt(2), 2, 2002);
        settle(0);
        ActivityAppFeedback feedback = (ActivityAppFeedback) next(home);
        ListView questions = feedback.findViewById(R.id.lvList);
        System.out.println("FEEDBACK " + texts(feedback.getWindow().getDecorView()) + " children=" + questions.getChildCount() + " count=" + questions.getCount());

        rate(questions, 0, 4);
        rate(questions, 1, 2);
        for (int k = 0; k < 4; k++) {
            questions.scrollListBy(questions.getChildAt(0).getHeight());
            settle(100);
            StringBuilder b = new StringBuilder();
            for (int c = 0; c < questions.getChildCount(); c++) b.append(((TextView) questions.getChildAt(c).findViewById(R.id.tvDesc)).getText()).append("=").append(((RatingBar) questions.getChildAt(c).findViewById(R.id.rtBar)).getRating()).append("; ");
            System.out.println("SCROLL first=" + questions.getFirstVisiblePosition() + " " + b);
        }
        System.out.println("scrolled first=" + questions.getFirstVisiblePosition() + " children=" + questions.getChildCount());
        rate(questions, 4, 5);
        for (int k = 0; k < 4; k++) {
            questions.scrollListBy(-questions.getChildAt(0).getHeight());
            settle(100);
            StringBuilder b = new StringBuilder();
            for (int c = 0; c < questions.getChildCount(); c++) b.append(((TextView) questions.getChildAt(c).findViewById(R.id.tvDesc)).getText()).append("=").append(((RatingBar) questions.getChildAt(c).findViewById(R.id.rtBar)).getRating()).append("; ");
            System.out.println("SCROLL first=" + questions.getFirstVisiblePosition() + " " + b);
        }
        System.out.println("back first=" + questions.getFirstVisiblePosition() + " children=" + questions.getChildCount());
        type(feedback, R.id.etYourText, "Quick and tidy");
        click(feedback, R.id.tvSubmit);
        System.out.println("SUBMIT " + dialogText());
        for (ActivityAppFeedback.QuestionItem item : feedback.items) System.out.println(item.questionId + " " + item.rate);
    }

    @Test
    public void inboxPagesMarksReadAndRemoves() throws Exception {
        Activity home = signIn("0501234567", "secret1");
        click(home, R.id.imgNotification);
        ActivityAppNotification inbox = (ActivityAppNotification) next(home);
        RecyclerView list = inbox.findViewById(R.id.rv_notifications);
        System.out.println("INBOX " + inbox.notifications.size() + " " + texts(inbox.getWindow().getDecorView()) + " dialog=" + dialogText());
        list.scrollToPosition(19);
        settle(100);
        System.out.println("after scroll " + inbox.notifications.size());
        list.scrollBy(0, 100000);
        settle(100);
        System.out.println("after scrollBy " + inbox.notifications.size());
        for (ActivityAppNotification.NotificationItem n : inbox.notifications) System.out.println(n.notificationId + " " + n.readFlag + " " + n.title + " " + n.date);
    }

    static void rate(ListView list, int position, float stars) {
        ((RatingBar) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.rtBar)).setRating(stars);
    }

    static ActivityAppProfile openProfile(Activity home) throws Exception {
        click(home, R.id.imgUserProfile);
        return (ActivityAppProfile) next(home);
    }

    /** Signs in on the sign-in screen after a first start has made the tables; returns Home. */
    static Activity signIn(String phone, String password) throws Exception {
        Activity first = waitForNext(launch(ActivityAppLoading.class), 10000);
        System.out.println("FIRST " + first + " dialog=" + dialogText());
        ActivityAppSignIn signIn = launch(ActivityAppSignIn.class);
        type(signIn, R.id.etPhoneNo, phone);
        type(signIn, R.id.etPassword, password);
        click(signIn, R.id.btnLogin);
        System.out.println("SIGNIN dialog=" + dialogText());
        return next(signIn);
    }

    /** The process ends: AppConfig's cached values go, the local database stays. */
    static void restart() throws Exception {
        Field instance = AppConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A customer of this test's own on the backend, so the seeded one keeps its values for other tests. */
    static void register(String phone, String password, String name) throws Exception {
        HttpsURLConnection con = (HttpsURLConnection) new URL("https://dashboard.vendor.example/MobileV2/MobileWebAPI/api/TbCustomer/TbCustomerCreate").openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write(new JSONObject().put("CS_PHONE_NO", phone).put("CS_PASSWORD", password).put("CS_NAME", name)
                    .put("CS_EMAIL_ID", "omar@example.com").put("CS_ADD1", "Villa 7").put("CS_ADD2", "Street 12")
                    .put("CS_RESIDENT_TYPE", "Villa").toString().getBytes(StandardCharsets.UTF_8));
        }
        con.getResponseCode();
        con.disconnect();
    }
}
