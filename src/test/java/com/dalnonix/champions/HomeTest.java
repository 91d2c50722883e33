/*
 * Screen tests for the feature tour, the advert screen, Home with its drawer, quick menu and
 * banners, and the contact and web-page screens. Each test starts from startUp, or from the
 * customer that signIn stores. It changes CC_SETUP rows with setting to steer a screen, launches
 * that screen, and then checks the intents it starts through started and screen, or opens the
 * started screen itself with next. Timers are driven in two ways: looper delays with settle, and
 * real java.util.Timer delays with sleep. Expected wallet, referral and customer values are
 * fetched from the backend with post rather than written into the test.
 */
package com.dalnonix.champions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/** Feature tour, advert video, Home with its drawer and menus, contacts and web pages. */
public class HomeTest extends AppTest {

    /** First start, then the CC_USER row that sign-in writes for the seeded customer. */
    static Activity signIn() throws Exception {
        // Stores sysId 1001, the id the post calls below send as the customer id.
        return signedIn("0501234567", "Sara Ahmed", "1001");
    }

    static void setting(Context context, String code, String value) {
        // Only updates an existing row, so a code with no CC_SETUP row stays absent.
        db(context).execSQL("UPDATE CC_SETUP SET CS_VALUE=? WHERE CS_CODE=?", new Object[]{value, code});
    }

    /** Draws the screen frame by frame for the given time, so that animations (the drawer) run as on a device. */
    static void frames(Activity activity, long millis) {
        View root = activity.getWindow().getDecorView();
        // The bitmap is the size of the laid-out window; a window of zero size would make
        // createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Steps of 16 ms stand for one frame each. For example, 500 ms gives 32 draws, and each
        // draw follows that step's looper work.
        for (long t = 0; t < millis; t += 16) {
            settle(16);
            root.draw(canvas);
        }
    }

    /** Real time passes (the banner timers are java.util.Timers), then the posted work runs. */
    static void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
        settle(0);
    }

    static Intent started(Activity from) {
        // Consumes the intent, so repeated calls return the next start or null.
        return shadowOf(from).getNextStartedActivity();
    }

    static String screen(Intent intent) {
        // Only explicit intents have a component, so this is used only on intents that start a
        // screen.
        return intent.getComponent().getClassName();
    }

    static void clickItem(Activity activity, int id, int position) {
        AdapterView<?> items = activity.findViewById(id);
        // With a null view, the item listener gets only the position and an id equal to it.
        items.performItemClick(null, position, position);
        settle(0);
    }

    /**
     * findViewHolderForAdapterPosition finds only bound holders, so the position must already be
     * laid out in the menu.
     */
    static void clickQuickMenu(ActivityAppHome home, int position) {
        ((RecyclerView) home.findViewById(R.id.rvHorMenu)).findViewHolderForAdapterPosition(position).itemView.performClick();
        settle(0);
    }

    /** The screen that Home started for a result comes back. */
    static void comeBack(Activity home, Intent intent) {
        // Reports the started screen as cancelled, so Home gets its result before the next item is
        // clicked.
        shadowOf(home).receiveResult(intent, Activity.RESULT_CANCELED, null);
    }

    // ---- feature tour ----

    @Test
    public void tourShowsFeaturePagesAdvancesAndSkipOpensIntro() throws Exception {
        Activity tour = startUp();
        assertEquals(ActivityAppFeature.class, tour.getClass());
        // Three pages with one indicator dot each; the first page's header and description are
        // showing.
        assertEquals(3, ((ViewPager) tour.findViewById(R.id.vpBanner)).getAdapter().getCount());
        assertEquals(3, ((ViewGroup) tour.findViewById(R.id.circle)).getChildCount());
        assertEquals("Free pickup", text(tour, R.id.tvHeader));
        assertEquals("We collect your laundry from your door", text(tour, R.id.tvDesc));

        // 5.3 s of real time lets the page timer fire once, so the pager moves to page 1 and the
        // texts change with it.
        sleep(5300);
        assertEquals(1, ((ViewPager) tour.findViewById(R.id.vpBanner)).getCurrentItem());
        assertEquals("Expert cleaning", text(tour, R.id.tvHeader));
        assertEquals("Washed and ironed with care", text(tour, R.id.tvDesc));

        click(tour, R.id.tvSkip);
        assertEquals(ActivityAppIntro.class.getName(), screen(started(tour)));
        // Skip records the tour as seen in COMMON_SETUPS, the same flag that restart in
        // AccountTest sets by hand.
        assertEquals("Y", tour.getSharedPreferences("COMMON_SETUPS", Context.MODE_PRIVATE).getString("app_features_shown", ""));
    }

    @Test
    public void aSignedInUserGoesHomeFromTheTourAndStraightHomeOnTheNextStart() throws Exception {
        signIn();
        // The tour was not skipped yet: the next start shows it again, now for a validated user.
        Activity tour = startUp();
        assertEquals(ActivityAppFeature.class, tour.getClass());
        click(tour, R.id.tvSkip);
        // Because a validated user is stored, skip goes to Home instead of the intro screen.
        assertEquals(ActivityAppHome.class.getName(), screen(started(tour)));

        // Skip saved the tour as seen, so this start-up goes straight to Home.
        Activity next = startUp();
        assertEquals(ActivityAppHome.class, next.getClass());
    }

    @Test
    public void tourWithFewerTextsThanImagesTurnsToEveryPage() throws Exception {
        // A single text entry for three images: turning to page 2 must not fail, and the header
        // keeps the first entry.
        setting(startUp(), "PCODE_SKIP_INFO", "Free pickup@We collect your laundry");
        Activity tour = launch(ActivityAppFeature.class);
        ((ViewPager) tour.findViewById(R.id.vpBanner)).setCurrentItem(2, false);
        assertEquals(2, ((ViewPager) tour.findViewById(R.id.vpBanner)).getCurrentItem());
        assertEquals("Free pickup", text(tour, R.id.tvHeader));
    }

    @Test
    public void aTourLeftBySkipStopsTurningItsPages() throws Exception {
        startUp();
        // Built with buildActivity instead of launch, so the controller can take the screen
        // through pause, stop and destroy.
        ActivityController<ActivityAppFeature> tour = Robolectric.buildActivity(ActivityAppFeature.class).setup();
        click(tour.get(), R.id.tvSkip);
        tour.pause().stop().destroy();
        sleep(5300);
        // After destroy the timer must not turn the pager, so it stays on page 0.
        assertEquals(0, ((ViewPager) tour.get().findViewById(R.id.vpBanner)).getCurrentItem());
    }

    // ---- advert video ----

    @Test
    public void advertVideoPlaysTheUrlAndLeavesForSignInWhenItEnds() throws Exception {
        Activity first = startUp();
        // Launched after start-up so the settings the advert reads are in the database.
        ActivityAppAdvVideo advert = launch(new Intent(first, ActivityAppAdvVideo.class), ActivityAppAdvVideo.class);
        // A file URL plays in the VideoView, asked for as .mov from Android 8.1 on.
        assertEquals("http://dashboard.vendor.example/MobileV2/Images/advert.mov", shadowOf(advert.videoView).getVideoURIString());
        assertEquals(View.VISIBLE, advert.videoView.getVisibility());
        // 4 s of looper time is still inside the advert time, so nothing has started yet.
        settle(4000);
        assertNull(started(advert));

        // Completion is triggered by hand because the shadow VideoView never plays. With no
        // USER_VALIDATED extra, the screen leaves for sign-in.
        shadowOf(advert.videoView).getOnCompletionListener().onCompletion(null);
        assertEquals(ActivityAppSignIn.class.getName(), screen(started(advert)));
        // Runs past the advert time, so an exit that was still scheduled would show up as a second
        // start.
        settle(2000);
        assertNull("ADVTIME must not leave a second time", started(advert));
    }

    @Test
    public void advertYoutubeVideoPlaysInThePlayerAndSkipGoesHome() throws Exception {
        Activity first = startUp();
        // An advert value that is not a file URL is shown in the embedded player view, and
        // USER_VALIDATED makes skip lead to Home.
        setting(first, "ANDROID_ADVURL", "lndry2026ad");
        ActivityAppAdvVideo advert = launch(new Intent(first, ActivityAppAdvVideo.class).putExtra("USER_VALIDATED", true), ActivityAppAdvVideo.class);
        assertEquals(View.VISIBLE, advert.findViewById(R.id.youtube_player).getVisibility());
        assertEquals(View.GONE, advert.videoView.getVisibility());

        click(advert, R.id.tvSkip);
        assertEquals(ActivityAppHome.class.getName(), screen(started(advert)));
    }

    @Test
    public void advertLeavesAfterAdvtime() throws Exception {
        Activity first = startUp();
        ActivityAppAdvVideo advert = launch(new Intent(first, ActivityAppAdvVideo.class), ActivityAppAdvVideo.class);
        // 5 s of looper time passes the advert time, so the screen leaves for sign-in on its own.
        settle(5000);
        assertEquals(ActivityAppSignIn.class.getName(), screen(started(advert)));
    }

    @Test
    public void aRotatedAdvertLeavesOnceAfterAdvtime() throws Exception {
        Activity first = startUp();
        ActivityController<ActivityAppAdvVideo> advert = Robolectric.buildActivity(ActivityAppAdvVideo.class, new Intent(first, ActivityAppAdvVideo.class)).setup();
        // recreate swaps in a new instance, as a configuration change would; the old instance's
        // scheduled exit is what the second assertion guards against.
        advert.recreate();
        settle(5000);
        assertEquals(ActivityAppSignIn.class.getName(), screen(started(advert.get())));
        assertNull("the screen before the rotation must not leave as well", started(advert.get()));
    }

    // ---- Home ----

    @Test
    public void homeShowsNameAndTheDrawerShowsWalletAndVersion() throws Exception {
        signIn();
        ActivityAppHome home = launch(ActivityAppHome.class);
        assertEquals("Sara Ahmed", text(home, R.id.tvProfileName));

        click(home, R.id.imgBack);
        // The drawer slides in by animation, so frames are drawn for half a second before its
        // state is read.
        frames(home, 500);
        assertTrue(home.drawerLayout.isDrawerOpen(GravityCompat.START));
        // The expected amount is read from the backend for customer 1001 and shown with the AED
        // prefix.
        JSONObject wallet = post("/PromotionPublish/api/TbPromo/TbPromoWalletRead", new JSONObject().put("CUSTOMER_ID", "1001"));
        assertEquals("AED " + wallet.getJSONObject("ReturnRow").getString("WALLET_AMOUNT"), text(home, R.id.tvRewardsAmt));
        assertEquals("V 1.0.1", text(home, R.id.tvVersion));

        click(home, R.id.imgBack);
        frames(home, 500);
        assertTrue(!home.drawerLayout.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void homeBannersComeFromSettingsWithTheirIndicator() throws Exception {
        signIn();
        ActivityAppHome home = launch(ActivityAppHome.class);
        ViewPager pager = home.findViewById(R.id.vpBanner);
        // Two banners from the settings, each with its own dot.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((ViewGroup) home.findViewById(R.id.circle)).getChildCount());
        assertEquals("https://dashboard.vendor.example/MobileV2/Images/banner_offer.png", home.banners.get(0).imageUrl);
        assertEquals("https://dashboard.vendor.example/MobileV2/Images/banner_service.png", home.banners.get(1).imageUrl);
        ImageView first = pager.getChildAt(0).findViewById(R.id.imgPic), second = pager.getChildAt(1).findViewById(R.id.imgPic);
        // Images load off the main thread, so real time and looper time both pass, in up to 50
        // rounds of 100 ms, until both drawables are set.
        for (int i = 0; i < 50 && (first.getDrawable() == null || second.getDrawable() == null); i++) {
            Thread.sleep(100);
            settle(100);
        }
        assertNotNull("first banner image loaded", first.getDrawable());
        assertNotNull("second banner image loaded", second.getDrawable());

        // One timer period later the banner pager is on page 1.
        sleep(5300);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void homeBannersStopTurningOnceTheScreenIsDestroyed() throws Exception {
        signIn();
        ActivityController<ActivityAppHome> home = Robolectric.buildActivity(ActivityAppHome.class).setup();
        ViewPager pager = home.get().findViewById(R.id.vpBanner);
        // The pager reference is kept across destroy, so its page can still be read; page 0 shows
        // that the timer stopped.
        home.pause().stop().destroy();
        sleep(5300);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void quickMenuOpensWhatsappGiftReferAndPromotions() throws Exception {
        signIn();
        ActivityAppHome home = launch(ActivityAppHome.class);

        // Position 0 starts a VIEW intent with a chat link rather than a screen, so its action and
        // data are checked instead.
        clickQuickMenu(home, 0);
        Intent whatsapp = started(home);
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        assertEquals("https://api.whatsapp.com/send?phone=971500000001&text=Hello!", whatsapp.getDataString());

        clickQuickMenu(home, 1);
        Intent gift = started(home);
        assertEquals(ActivityAppPromoGift.class.getName(), screen(gift));
        comeBack(home, gift);

        clickQuickMenu(home, 2);
        Intent refer = started(home);
        assertEquals(ActivityAppPromoReferral.class.getName(), screen(refer));
        // The referral extras must match the first promotion the backend returns for customer
        // 1001.
        JSONObject promo = post("/MobileWebAPI/api/TbPromo/TbPromoRefer", new JSONObject().put("CustomerID", "1001"))
                .getJSONArray("ReturnRows").getJSONObject(0);
        assertEquals(promo.getString("PR_ID"), refer.getStringExtra("PromoId"));
        assertEquals(promo.getString("PR_NAME"), refer.getStringExtra("Message"));
        assertEquals(promo.getString("PR_DESCRIPTION"), refer.getStringExtra("Description"));
        assertEquals(promo.getString("PR_IMAGE_SMALL"), refer.getStringExtra("HeaderImgUrl"));
        comeBack(home, refer);

        clickQuickMenu(home, 3);
        assertEquals(ActivityAppPromoGrid.class.getName(), screen(started(home)));
    }

    @Test
    public void drawerGridAndListOpenTheirScreens() throws Exception {
        signIn();
        ActivityAppHome home = launch(ActivityAppHome.class);
        // Drawer grid positions 0 to 5 in order; position 4 is the services web page, with its
        // title and link checked.
        List<Class<?>> grid = Arrays.asList(ActivityAppOrderStatus.class, ActivityShopBranch.class, ActivityAppPayment.class,
                ActivityAppPromoGrid.class, ActivityAppWebpage.class, ActivityAppContacts.class);
        for (int i = 0; i < grid.size(); i++) {
            clickItem(home, R.id.gdDrawerMenu, i);
            Intent intent = started(home);
            assertEquals(grid.get(i).getName(), screen(intent));
            if (i == 4) {
                assertEquals("Services", intent.getStringExtra("title"));
                assertEquals("https://dashboard.vendor.example/MobileV2/services", intent.getStringExtra("EXTRA_LINK"));
            }
        }
        // Drawer list positions 0 to 3; the feedback screen gets call status G and the last page
        // is the terms page.
        List<Class<?>> list = Arrays.asList(ActivityAppWebpage.class, ActivityAppPriceList.class, ActivityAppFeedback.class, ActivityAppWebpage.class);
        for (int i = 0; i < list.size(); i++) {
            clickItem(home, R.id.list, i);
            Intent intent = started(home);
            assertEquals(list.get(i).getName(), screen(intent));
            if (i == 2) assertEquals("G", intent.getStringExtra("call_status"));
            if (i == 3) assertEquals("Terms & Conditions", intent.getStringExtra("title"));
        }
    }

    @Test
    public void paymentEntryFollowsPayoption() throws Exception {
        signIn();
        ActivityAppHome home = launch(ActivityAppHome.class);
        // With PAYOPTION set to N, the payment item shows a dialog instead of starting a screen.
        setting(home, "PAYOPTION", "N");
        clickItem(home, R.id.gdDrawerMenu, 2);
        assertNull(started(home));
        assertTrue(dialogText().contains("Payment option not available at the moment."));

        // With no PAYOPTION row the payment screen opens.
        db(home).execSQL("DELETE FROM CC_SETUP WHERE CS_CODE='PAYOPTION'");
        clickItem(home, R.id.gdDrawerMenu, 2);
        assertEquals(ActivityAppPayment.class.getName(), screen(started(home)));
    }

    @Test
    public void pickupCardOpensTheMapWithoutAnAreaAndTheOrderScreenWithOne() throws Exception {
        signIn();
        ActivityAppHome home = launch(ActivityAppHome.class);
        // With no saved address, pickup opens the map with the NEW flag set.
        click(home, R.id.cvPickup);
        Intent map = started(home);
        assertEquals(ActivityPickAddressMap.class.getName(), screen(map));
        assertTrue(map.getBooleanExtra("NEW", false));
        comeBack(home, map);

        // After an address is saved, pickup copies it into CC_CURRENT_ORDER and opens the order
        // screen; the expected line and area are the ones savedAddress stores.
        OrderTest.savedAddress(db(home));
        click(home, R.id.cvPickup);
        assertEquals(ActivityAppPlaceOrder.class.getName(), screen(started(home)));
        Cursor order = db(home).rawQuery("SELECT CO_ADD1, CO_AREA_ID FROM CC_CURRENT_ORDER", null);
        assertTrue(order.moveToFirst());
        assertEquals("Villa 7", order.getString(0));
        assertEquals("1", order.getString(1));
        order.close();
    }

    @Test
    public void homeRefreshesSettingsAndSendsThePlayerIdOnCreate() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Version code 7 is the value Home is expected to send to the backend as the app version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(7);
        Activity first = signIn();
        // Deleting FAQ checks that Home reads the settings again, and exactly one FAQ row must
        // come back, not a duplicate.
        db(first).execSQL("DELETE FROM CC_SETUP WHERE CS_CODE='FAQ'");
        ActivityAppHome home = launch(ActivityAppHome.class);
        Cursor faq = db(home).rawQuery("SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE='FAQ'", null);
        assertEquals(1, faq.getCount());
        faq.close();

        // The backend's record for the phone shows the app type and version code that Home sent.
        JSONObject search = new JSONObject().put("QueryColumn", "CS_PHONE_NO").put("SearchText", "0501234567");
        JSONObject customer = post("/BrightWashMobileWebAPI/api/TbCustomer/IsValidCustomer",
                new JSONObject().put("Search", new JSONArray().put(search))).getJSONArray("ReturnRows").getJSONObject(0);
        assertEquals("AND", customer.getString("CS_APP_DET"));
        assertEquals("7", customer.getString("CS_APP_VERSION"));
    }

    // ---- contacts and web pages ----

    @Test
    public void contactsShowTheChampionContactSetting() throws Exception {
        signIn();
        ActivityAppHome home = launch(ActivityAppHome.class);
        clickItem(home, R.id.gdDrawerMenu, 5);
        Activity contacts = next(home);
        // No error dialog while the contact setting is read.
        assertEquals("", dialogText());
        assertEquals("Contact Us", text(contacts, R.id.tvTitle));
        assertEquals("Head Office, Al Quoz Industrial Area 3, Dubai", text(contacts, R.id.tvAddr));
        assertEquals("Tel: 800 2426", text(contacts, R.id.tvTelephone));
        assertEquals("Fax: 04 340 0000", text(contacts, R.id.tvFax));
        assertEquals("Email: care@champions.example", text(contacts, R.id.tvEmail));
        assertEquals("971500000001", text(contacts, R.id.tvWhatsapp));
    }

    @Test
    public void contactsWithoutAWhatsappNumberOrWithoutTheSettingShowNoError() throws Exception {
        Activity first = startUp();
        // The setting ends in a blank last field: the email still shows whole and the chat number
        // stays empty.
        setting(first, "ChampionContact", "Head Office@ Tel: 800 2426@ Fax: 04 340 0000@ Email: care@champions.example@ ");
        Activity contacts = launch(ActivityAppContacts.class);
        assertEquals("", dialogText());
        assertEquals("Email: care@champions.example", text(contacts, R.id.tvEmail));
        assertEquals("", text(contacts, R.id.tvWhatsapp));

        // With the setting deleted, the screen opens with empty fields instead of an error.
        db(first).execSQL("DELETE FROM CC_SETUP WHERE CS_CODE='ChampionContact'");
        contacts = launch(ActivityAppContacts.class);
        assertEquals("", dialogText());
        assertEquals("", text(contacts, R.id.tvAddr));
    }

    @Test
    public void webPagesShowFaqTermsAndServicesWithTheirTitlesAndLinks() throws Exception {
        signIn();
        ActivityAppHome home = launch(ActivityAppHome.class);
        clickItem(home, R.id.list, 0);
        Activity faq = next(home);
        assertEquals("FAQ", text(faq, R.id.tvTitle));
        // Each web page shows its own title and loads its own link.
        assertEquals("https://dashboard.vendor.example/MobileV2/faq", shadowOf((WebView) faq.findViewById(R.id.webview)).getLastLoadedUrl());

        clickItem(home, R.id.list, 3);
        Activity terms = next(home);
        assertEquals("Terms & Conditions", text(terms, R.id.tvTitle));
        assertEquals("https://dashboard.vendor.example/MobileV2/terms", shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());

        clickItem(home, R.id.gdDrawerMenu, 4);
        Activity services = next(home);
        assertEquals("Services", text(services, R.id.tvTitle));
        assertEquals("https://dashboard.vendor.example/MobileV2/services", shadowOf((WebView) services.findViewById(R.id.webview)).getLastLoadedUrl());
        // The text zoom follows the page that was opened: 100 for services and 75 for FAQ.
        assertEquals(100, ((WebView) services.findViewById(R.id.webview)).getSettings().getTextZoom());
        assertEquals(75, ((WebView) faq.findViewById(R.id.webview)).getSettings().getTextZoom());
    }
}
