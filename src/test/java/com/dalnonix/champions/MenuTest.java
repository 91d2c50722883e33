/*
 * Robolectric tests for the signed-in menu screen: its tab bar, the toolbar icon that either goes
 * back to the first tab or opens the drawer, the drawer entries, and the home, price list and
 * notification pages. Most tests call signedInMenu first, which runs start-up and sign-in through
 * AppTest's helpers and then launches a fresh MenuActivity. The other helpers wrap AppTest's
 * settle, which runs queued work and advances the clock. Some tests change state that later steps
 * read, such as CC_SETUP rows in the local database or the static Backend.failing list.
 */
package com.dalnonix.champions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.core.AppConfig;
import backend.Backend;
import me.relex.circleindicator.CircleIndicator;

/**
 * Every test runs at 360dp by 640dp, so the rows laid out by lists, which getChildAt and
 * findViewHolderForAdapterPosition depend on, are the same on every run.
 */
@Config(qualifiers = "w360dp-h640dp")
public class MenuTest extends AppTest {

    /** Runs start-up and signs the seeded customer in on the sign-in screen, then starts MenuActivity. */
    private static MenuActivity signedInMenu() throws Exception {
        startUp();
        signIn("0501234567", "secret1");
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // The loop above drains every intent that sign-in queued on the application, so later
        // checks of started screens only see what the menu itself starts.
        return launch(MenuActivity.class);
    }

    /** The view of the pager's page at the given position, after switching to it. */
    private static View page(MenuActivity menu, int position) {
        menu.viewPager.setCurrentItem(position);
        settle(0);
        // This relies on the adapter's getItem answering the fragment the pager attached for that
        // position; otherwise getView would be null.
        Fragment fragment = ((MenuActivity.SectionsAdapter) menu.viewPager.getAdapter()).getItem(position);
        return fragment.getView();
    }

    /** Clicks the toolbar icon; the host draws no frames, so the drawer's slide is completed by hand. */
    private static void clickToolbarIcon(MenuActivity menu) {
        click(menu, R.id.imgBack);
        settle(1000);
        // The drawer's slide is only advanced by computeScroll, so without this call isDrawerOpen
        // would stay false even after the clock moved on.
        menu.drawerLayout.computeScroll();
        settle(0);
    }

    /**
     * Consumes the next intent started from the screen, so each call sees a different intent; null
     * means nothing was started. A class in the app's own package gives a leading dot, as in
     * ".ActivityAppPayment".
     */
    private static String started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    @Test
    public void tabsTintTheSelectedIconAndTheToolbarIconOpensTheDrawerOrGoesBack() throws Exception {
        MenuActivity menu = signedInMenu();
        assertEquals(4, menu.tabs.getTabCount());
        TextView title = menu.findViewById(R.id.tvTitle);
        assertEquals("Welcome", title.getText().toString());

        // Selecting a tab moves the pager to that page and retitles the toolbar; the selected icon
        // is tinted green with SRC_IN while the others stay grey.
        menu.tabs.getTabAt(1).select();
        settle(0);
        assertEquals(1, menu.viewPager.getCurrentItem());
        assertEquals("Price List", title.getText().toString());
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(menu, R.color.btngreen), PorterDuff.Mode.SRC_IN),
                menu.tabs.getTabAt(1).getIcon().getColorFilter());
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(menu, R.color.quantum_grey), PorterDuff.Mode.SRC_IN),
                menu.tabs.getTabAt(0).getIcon().getColorFilter());

        // On the second tab the toolbar icon acts as back: the pager returns to page 0 and the
        // drawer stays shut.
        clickToolbarIcon(menu);
        assertEquals(0, menu.viewPager.getCurrentItem());
        assertEquals("Welcome", title.getText().toString());
        assertTrue(!menu.drawerLayout.isDrawerOpen(Gravity.START));

        // On the first tab the same icon opens the drawer instead; its header shows the seeded
        // customer's name and reward balance.
        clickToolbarIcon(menu);
        assertTrue(menu.drawerLayout.isDrawerOpen(Gravity.START));
        assertEquals("Sara Ahmed", text(menu, R.id.tvProfileName));
        assertEquals("AED 50", text(menu, R.id.tvRewardsAmt));
    }

    @Test
    public void profileTabOpensTheProfileAndComesBackToTheFirstTab() throws Exception {
        MenuActivity menu = signedInMenu();
        // The fourth tab has no page of its own: selecting it starts the profile screen for a
        // result.
        menu.tabs.getTabAt(3).select();
        settle(0);
        Intent profile = shadowOf(menu).getNextStartedActivity();
        assertEquals(ActivityAppProfile.class.getName(), profile.getComponent().getClassName());
        // The cancelled result is delivered to the menu, which then puts the pager and title back
        // on the first tab.
        shadowOf(menu).receiveResult(profile, Activity.RESULT_CANCELED, null);
        settle(0);
        assertEquals(0, menu.viewPager.getCurrentItem());
        assertEquals("Welcome", text(menu, R.id.tvTitle));
    }

    @Test
    public void homeAndNotificationsTabsShowAgainWhenTheScreenIsRecreated() throws Exception {
        startUp();
        signIn("0501234567", "secret1");
        // Built with a controller rather than signedInMenu so the test can recreate it; no started
        // intents are checked here, so none need draining.
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
        controller.get().viewPager.setCurrentItem(2);
        settle(0);
        // Recreation builds a new activity from saved state; the notifications page it was on must
        // reload its first 20 rows, and the home page its quick menu.
        MenuActivity menu = controller.recreate().get();
        settle(0);
        RecyclerView list = menu.findViewById(R.id.rv_notifications);
        assertEquals(20, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle(0);
        assertTrue(dialogText(), dialogText().startsWith("Your order is picked up (#25)"));
        menu.viewPager.setCurrentItem(0);
        settle(0);
        assertEquals(4, ((RecyclerView) menu.findViewById(R.id.rvHorMenu)).getAdapter().getItemCount());
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndPaymentFollowsPayOption() throws Exception {
        MenuActivity menu = signedInMenu();
        clickToolbarIcon(menu);
        List<String> screens = new ArrayList<>();
        for (int i = 0; i < menu.drawerMenu.getCount(); i++) {
            // getChildAt(i) is only non-null while every drawer entry is laid out, which the fixed
            // screen size allows.
            menu.drawerMenu.performItemClick(menu.drawerMenu.getChildAt(i), i, i);
            settle(0);
            screens.add(started(menu));
        }
        assertEquals("[.ActivityAppOrderStatus, .ActivityShopBranch, .ActivityAppPayment, .ActivityAppPromoGrid, .ActivityAppWebpage, .ActivityAppContacts]",
                screens.toString());

        // A second list in the drawer. Its second entry starts no screen, and after the loop the
        // pager has moved to page 1, the price list.
        ListView list = menu.findViewById(R.id.list);
        screens.clear();
        for (int i = 0; i < list.getCount(); i++) {
            list.performItemClick(list.getChildAt(i), i, i);
            settle(0);
            screens.add(started(menu));
        }
        assertEquals("[.ActivityAppWebpage, null, .ActivityAppFeedback, .ActivityAppWebpage]", screens.toString());
        assertEquals(1, menu.viewPager.getCurrentItem());

        // Setting the local PAYOPTION setup value to N makes the payment entry, index 2, which
        // opened the payment screen above, show a dialog instead of starting anything.
        AppConfig.getInstance(menu).getDatabase().execSQL("UPDATE CC_SETUP SET CS_VALUE = ? WHERE CS_CODE = ?", new Object[]{"N", "PAYOPTION"});
        menu.drawerMenu.performItemClick(menu.drawerMenu.getChildAt(2), 2, 2);
        settle(0);
        assertNull(started(menu));
        assertTrue(dialogText().contains("Payment option not available at the moment."));
    }

    @Test
    public void homeShowsTwoBannersAndItsQuickMenuOpensWhatsAppGiftPromotionsAndReferral() throws Exception {
        MenuActivity menu = signedInMenu();
        View home = page(menu, 0);
        // Two banner pages give the circle indicator one dot each.
        assertEquals(2, ((ViewPager) home.findViewById(R.id.vpBanner)).getAdapter().getCount());
        assertEquals(2, ((CircleIndicator) home.findViewById(R.id.circle)).getChildCount());

        RecyclerView quickMenu = home.findViewById(R.id.rvHorMenu);
        quickMenu.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle(0);
        // Position 0 starts a view intent whose data is a messaging link with a fixed phone number
        // and text.
        assertEquals("https://api.whatsapp.com/send?phone=971500000001&text=Hello!", shadowOf(menu).getNextStartedActivity().getDataString());

        // a screen opened from here blocks the others until it returns
        quickMenu.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle(0);
        Intent gift = shadowOf(menu).getNextStartedActivity();
        assertEquals(ActivityAppPromoGift.class.getName(), gift.getComponent().getClassName());
        quickMenu.findViewHolderForAdapterPosition(3).itemView.performClick();
        settle(0);
        // Position 3 starts nothing while the gift screen's result is still pending.
        assertNull(started(menu));
        shadowOf(menu).receiveResult(gift, Activity.RESULT_CANCELED, null);
        quickMenu.findViewHolderForAdapterPosition(3).itemView.performClick();
        settle(0);
        assertEquals(".ActivityAppPromoGrid", started(menu));
        // started already consumed the queued intent, so a new intent naming the same screen is
        // used to hand back its result.
        shadowOf(menu).receiveResult(new Intent(menu, ActivityAppPromoGrid.class), Activity.RESULT_CANCELED, null);

        quickMenu.findViewHolderForAdapterPosition(2).itemView.performClick();
        settle(0);
        Intent refer = shadowOf(menu).getNextStartedActivity();
        assertEquals(ActivityAppPromoReferral.class.getName(), refer.getComponent().getClassName());
        // The referral screen gets the promotion id as a string extra.
        assertEquals("105", refer.getStringExtra("PromoId"));
    }

    @Test
    public void pickupCardOpensTheMapWithoutASavedAreaAndTheOrderScreenWithOne() throws Exception {
        MenuActivity menu = signedInMenu();
        View home = page(menu, 0);
        // The seeded customer's saved address has no area id yet, so the pickup card sends the
        // customer to the map with NEW set.
        home.findViewById(R.id.cvPickup).performClick();
        settle(0);
        Intent map = shadowOf(menu).getNextStartedActivity();
        assertEquals(ActivityPickAddressMap.class.getName(), map.getComponent().getClassName());
        assertTrue(map.getBooleanExtra("NEW", false));
        shadowOf(menu).receiveResult(map, Activity.RESULT_CANCELED, null);

        // With no WHERE clause every saved pickup address gets area 1, after which the card opens
        // the order screen instead of the map.
        AppConfig.getInstance(menu).getDatabase().execSQL("UPDATE CC_PICK_ADDRESS SET PICK_AREA_ID = ?", new Object[]{"1"});
        home.findViewById(R.id.cvPickup).performClick();
        settle(0);
        assertEquals(".ActivityAppPlaceOrder", started(menu));
    }

    @Test
    public void priceListShowsGroupsThatExpandToTheirItems() throws Exception {
        MenuActivity menu = signedInMenu();
        RecyclerView groups = page(menu, 1).findViewById(R.id.rvPriceList);
        // texts flattens the visible rows in order, so only the two group titles show while both
        // are collapsed.
        assertEquals("[Shirts & Tops, Trousers]", texts(groups).toString());

        groups.getChildAt(0).performClick();
        settle(0);
        List<String> shown = texts(groups);
        // Expanding the first group inserts its header, its column headings and then each item
        // with its pressing and dry cleaning prices.
        assertEquals("[Shirts & Tops, Item, Pressing, Dry Cleaning, Shirt, 4.00, 8.00]", shown.subList(0, 7).toString());
        // Blouse coming before Trousers shows the first group's items sit between the two group
        // titles.
        assertTrue(shown.toString(), shown.contains("Blouse") && shown.indexOf("Trousers") > shown.indexOf("Blouse"));

        // Opening the second group binds the first again: it keeps one divider between its rows.
        groups.getChildAt(groups.getChildCount() - 1).performClick();
        settle(0);
        assertEquals(1, ((RecyclerView) groups.getChildAt(0).findViewById(R.id.rvList)).getItemDecorationCount());
    }

    @Test
    public void notificationsLoadPageByPageAndTapShowsTheDetail() throws Exception {
        MenuActivity menu = signedInMenu();
        RecyclerView list = page(menu, 2).findViewById(R.id.rv_notifications);
        assertEquals(20, list.getAdapter().getItemCount());

        // Showing the last loaded row, 19, makes the list fetch the next page: 5 more
        // notifications, 25 in all.
        list.scrollToPosition(19);
        settle(0);
        assertEquals(25, list.getAdapter().getItemCount());

        // Scrolling back lays out row 0 again; findViewHolderForAdapterPosition answers null for
        // rows that are not laid out.
        list.scrollToPosition(0);
        settle(0);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle(0);
        String detail = dialogText();
        assertTrue(detail, detail.startsWith("Your order is picked up (#25)"));
    }

    @Test
    public void aFailedNotificationsPageShowsItsErrorAndTheNextScrollLoadsIt() throws Exception {
        MenuActivity menu = signedInMenu();
        RecyclerView list = page(menu, 2).findViewById(R.id.rv_notifications);
        // Backend.failing makes the backend refuse this path, so the next page load shows the
        // error dialog with its code.
        Backend.failing.add("TbPromo/TbNotifyRead");
        list.scrollToPosition(19);
        settle(0);
        assertTrue(dialogText(), dialogText().contains("IPA-RESP503"));

        // Backend.failing is a static list, so it is cleared before retrying; scrolling away and
        // back is needed because staying on row 19 raises no new scroll to trigger the load.
        Backend.failing.clear();
        list.scrollToPosition(0);
        settle(0);
        list.scrollToPosition(19);
        settle(0);
        assertEquals(25, list.getAdapter().getItemCount());
    }

    @Test
    public void forgetPasswordShowsItsLayout() throws Exception {
        // Launched without start-up or sign-in; the first text in the window is the screen's
        // heading.
        Activity screen = launch(ForgetPassword.class);
        assertEquals("Forgot password", texts(screen.getWindow().getDecorView()).get(0));
    }
}
