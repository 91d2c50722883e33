/*
 * Exercises the promotions grid, promotion detail, referral, voucher entry and price list screens
 * against the backend, with the seeded customer signed in before each test. The tall screen
 * qualifier lets every row of these lists be laid out at once. row() measures and lays out a list
 * by hand before reading a row, since the test does not wait for a frame. Selections made in the
 * grid go back to the place order screen through a result passed by hand.
 */
package com.dalnonix.champions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** Promotions grid, promotion detail, refer a friend, voucher entry and the price list, against the backend. */
@Config(qualifiers = "w360dp-h1400dp")
public class PromoTest extends AppTest {

    /**
     * The database of the signed-in screen; tests write order rows into it directly.
     */
    SQLiteDatabase db;

    /** Start-up creates the tables and reads the settings; then the seeded customer is signed in as the sign-in screen records it. */
    @Before
    public void signIn() throws Exception {
        // Runs before each test, so every test starts signed in with a fresh database handle.
        db = db(signedIn("0501234567", "Sara", "1001"));
    }

    /** The view of a list's row, after the list has laid out what the last change gave it. */
    static View row(RecyclerView list, int position) {
        // settle(20) lets the adapter changes land before the list is measured at its current size
        // and laid out again.
        settle(20);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // Any row not laid out would give no view holder here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static List<String> rowTexts(RecyclerView list, int position) {
        return texts(row(list, position));
    }

    static void clickCard(ActivityAppPromoGrid grid, int position) {
        row(grid.promoList, position).findViewById(R.id.cvInfo).performClick();
        settle(0);
    }

    @Test
    public void gridSelectsAPromotionForTheOrderAndDeselectsAnother() throws Exception {
        // A current order must exist for the place order screen, which then opens the grid for its
        // promotions.
        ContentValues order = new ContentValues();
        order.put("CO_NO", "0");
        order.put("CO_ADD1", "Villa 12");
        order.put("CO_ADD2", "Al Barsha");
        order.put("CO_REMARKS", "");
        order.put("CO_AREA_ID", "1");
        order.put("CO_PICK_DATE", "");
        order.put("CO_PICK_TIME_ID", "");
        db.insert("CC_CURRENT_ORDER", null, order);
        Activity placeOrder = launch(ActivityAppPlaceOrder.class);
        click(placeOrder, R.id.mcvAddPromo);
        // The intent is kept so the grid's result can be delivered back to the same request.
        Intent gridIntent = shadowOf(placeOrder).peekNextStartedActivityForResult().intent;
        ActivityAppPromoGrid grid = (ActivityAppPromoGrid) next(placeOrder);

        assertEquals(3, grid.promos.size());
        assertTrue(rowTexts(grid.promoList, 0).contains("10% DISCOUNT"));
        // Card 0 and card 2 are selected; clicking card 2 again deselects it.
        clickCard(grid, 0);
        clickCard(grid, 2);
        assertTrue(rowTexts(grid.promoList, 2).contains("Selected"));
        clickCard(grid, 2);
        assertTrue(rowTexts(grid.promoList, 2).contains("Select"));
        // A second promotion of the same category is refused by the backend.
        clickCard(grid, 1);
        // The refusal leaves the earlier selection as it was and card 1 unselected.
        assertTrue(dialogText(), dialogText().contains("cannot be combined"));
        assertTrue(rowTexts(grid.promoList, 0).contains("Selected"));
        assertTrue(rowTexts(grid.promoList, 1).contains("Select"));

        click(grid, R.id.btnConfirm);
        assertTrue(grid.isFinishing());
        // The result is passed back by hand; the place order screen then reloads what the grid
        // left selected.
        shadowOf(placeOrder).receiveResult(gridIntent, Activity.RESULT_OK, new Intent());
        settle(0);
        List<String> shown = texts(placeOrder.findViewById(R.id.mcvPromos));
        assertTrue(shown.toString(), shown.contains("10% DISCOUNT on shirts"));
        assertTrue(shown.toString(), shown.contains("Welcome offer AED 5 off"));
        assertFalse(shown.toString(), shown.contains("Free pickup and delivery"));
    }

    @Test
    public void gridAddsAVoucherAndRefusesUnknownAndUsedCodes() throws Exception {
        ActivityAppPromoGrid grid = launch(ActivityAppPromoGrid.class);
        type(grid, R.id.etVoucherCode, "NOSUCH1");
        click(grid, R.id.tvAddPromo);
        // An unknown code and one already used are both refused by the backend.
        assertTrue(dialogText(), dialogText().contains("NOSUCH1 is not valid"));
        type(grid, R.id.etVoucherCode, "WELCOME50");
        click(grid, R.id.tvAddPromo);
        assertTrue(dialogText(), dialogText().contains("already been used"));

        type(grid, R.id.etVoucherCode, "SAVE10");
        click(grid, R.id.tvAddPromo);
        // A valid code shows the badge, counting one added voucher.
        assertEquals(View.VISIBLE, grid.findViewById(R.id.tvBadgeCnt).getVisibility());
        assertEquals("1", text(grid, R.id.tvBadgeCnt));
    }

    @Test
    public void promotionRowOpensItsDetail() throws Exception {
        ActivityAppPromoGrid grid = launch(ActivityAppPromoGrid.class);
        // Clicking the row itself, not its card, opens the detail.
        row(grid.promoList, 1).performClick();
        Activity detail = next(grid);
        assertEquals(Promotion.class, detail.getClass());
        List<String> shown = texts(detail.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("20% DISCOUNT on dry cleaning"));
        assertTrue(shown.toString(), shown.contains("20% off every dry cleaned garment in the order."));
    }

    @Test
    public void referralIsSentOnceAndAnEmptyMobileIsRefused() throws Exception {
        Activity home = launch(ActivityAppHome.class);
        // Home's quick menu: Whatsapp, Gift, Refer, Promos.
        row(home.findViewById(R.id.rvHorMenu), 2).performClick();
        settle(0);
        Activity referral = next(home);
        assertEquals(ActivityAppPromoReferral.class, referral.getClass());
        assertTrue(texts(referral.getWindow().getDecorView()).contains("Invite a friend: your friend gets 15% off the first order and you get wallet credit."));
        click(referral, R.id.tvTermsAndConditions);
        settle(20);
        // The terms are shown in a dialog; settle(20) lets it open.
        assertTrue(dialogText(), dialogText().contains("A mobile number can be invited only once."));
        click(referral, R.id.btnSendNow);
        // An empty mobile number is refused before anything is sent.
        assertTrue(dialogText(), dialogText().contains("Please input a valid mobile number."));

        type(referral, R.id.etMobileNo, "0559876543");
        click(referral, R.id.btnSendNow);
        assertTrue(dialogText(), dialogText().contains("Your invitation to 0559876543 has been sent."));
        click(referral, R.id.btnSendNow);
        // The same number is refused the second time, so an invitation is sent only once.
        assertTrue(dialogText(), dialogText().contains("0559876543 has already been referred"));
    }

    @Test
    public void voucherEntryAddsTwoCodesRemovesOneAndAppliesToTheGrid() throws Exception {
        Activity entry = launch(PromoVoucherEntry.class);
        type(entry, R.id.etVoucherCode, "SAVE10");
        click(entry, R.id.tvAddPromo);
        type(entry, R.id.etVoucherCode, "FRESH25");
        click(entry, R.id.tvAddPromo);
        ListView vouchers = entry.findViewById(R.id.lvList);
        settle(20);
        // Each voucher row shows its code, description and a remove button.
        assertEquals(List.of("SAVE10", "AED 10 voucher", "Remove", "FRESH25", "25% DISCOUNT voucher", "Remove"), texts(vouchers));

        vouchers.getChildAt(0).findViewById(R.id.ivRemoveVoucher).performClick();
        settle(20);
        assertEquals(List.of("FRESH25", "25% DISCOUNT voucher", "Remove"), texts(vouchers));
        // The badge counts the vouchers left after the removal.
        assertEquals("1", ((Button) entry.findViewById(R.id.btnBadgeCnt)).getText().toString());

        click(entry, R.id.btnApply);
        // Apply opens the grid with the vouchers.
        assertEquals(ActivityAppPromoGrid.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void priceListExpandsGroupsIntoItemsWithBothPrices() throws Exception {
        // The extra asks the price list to show the bottom menu, which has the profile icon used
        // at the end.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityAppPriceList.class).putExtra("SHOW_BOTTOM_MENU", true);
        ActivityAppPriceList prices = launch(intent, ActivityAppPriceList.class);
        assertEquals(2, prices.groups.size());

        // Clicking each group row expands it into a nested list of its items.
        row(prices.recyclerView, 0).performClick();
        row(prices.recyclerView, 1).performClick();
        settle(0);
        RecyclerView shirts = row(prices.recyclerView, 0).findViewById(R.id.rvList);
        // Each item row shows its name and then two prices.
        assertEquals(List.of("Shirt", "4.00", "8.00"), rowTexts(shirts, 1));
        RecyclerView trousers = row(prices.recyclerView, 1).findViewById(R.id.rvList);
        assertEquals(List.of("Jeans", "6.00", "11.00"), rowTexts(trousers, 2));

        click(prices, R.id.imgUserProfile);
        assertEquals(ActivityAppProfile.class.getName(), shadowOf(prices).getNextStartedActivity().getComponent().getClassName());
        // Opening the profile also finishes the price list.
        assertTrue(prices.isFinishing());
    }
}
