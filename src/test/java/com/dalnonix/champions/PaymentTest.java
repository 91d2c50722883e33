/*
 * Drives the invoice payment, gift voucher and gateway test screens through Robolectric, each test
 * signing in a customer, launching a screen and following the screens it starts with next().
 * Payments reach the backend and a gateway whose answer is set by the static flag
 * PaymentOptions.setPaidForTests, so every test leaves it unpaid again in gatewayUnpaid. Results
 * are checked on screen texts, on dialogs still showing and, through wallet(), on the balance the
 * backend stores. Tests that change balances each use their own customer, so a test never depends
 * on what another has paid.
 */
package com.dalnonix.champions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import mumbai.dev.sdkdubai.PaymentOptions;

/**
 * Payments against the replacement backend and the gateway stand-in. Each test that pays uses a customer of its own
 * (data.json: 1001 has three unpaid invoices and is only read; 601, 602 pay; 603 receives a gift voucher).
 */
public class PaymentTest extends AppTest {

    /**
     * Runs after every test because the gateway flag is static and would otherwise carry a paid
     * answer into the next test.
     */
    @After
    public void gatewayUnpaid() {
        PaymentOptions.setPaidForTests(false);
    }

    /**
     * Returns the list only after laidOut has arranged its rows, so that view holders can be found
     * by adapter position.
     */
    private static RecyclerView list(Activity screen, int id) {
        return laidOut(screen.findViewById(id));
    }

    /** Taps a row of a list, as the user does. */
    private static void tap(Activity screen, int listId, int position) {
        // Goes through the row's view holder, so the row must already be laid out; settle(0) then
        // lets the selection and any backend call finish before the test reads totals.
        list(screen, listId).findViewHolderForAdapterPosition(position).itemView.performClick();
        settle(0);
    }

    /** The texts of all dialogs still showing (progress dialogs opened after a message hide it from dialogText). */
    private static String shownText() {
        StringBuilder shown = new StringBuilder();
        // Only dialogs still showing count, so messages already dismissed do not make a later
        // contains() check pass.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) shown.append(texts(dialog.getWindow().getDecorView())).append('\n');
        return shown.toString();
    }

    /** The wallet balance the backend keeps for a customer. */
    private static double wallet(String customerId) throws Exception {
        // Reads the balance straight from the backend, so it proves what was stored and not only
        // what the screen printed.
        return post("/PromotionPublish/api/TbPromo/TbPromoWalletRead", new JSONObject().put("CUSTOMER_ID", customerId)).getJSONObject("ReturnRow").getDouble("WALLET_AMOUNT");
    }

    @Test
    public void invoiceLinesShowTheirTotals() throws Exception {
        // This customer is only read by the tests, so its three unpaid invoices are the same in
        // every test.
        signedIn("0501234567", "Sara Ahmed", "1001");
        Activity pay = launch(ActivityAppPayment.class);
        assertEquals(3, list(pay, R.id.rv_invoices).getAdapter().getItemCount());
        // Clicks the row's items button, not the row itself, so the invoice opens its lines
        // instead of being selected for payment.
        list(pay, R.id.rv_invoices).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnItems).performClick();

        Activity lines = next(pay);
        assertEquals(ActivityAppPaymentGarments.class, lines.getClass());
        assertEquals(3, ((ListView) lines.findViewById(R.id.lvOrderDetails)).getAdapter().getCount());
        // The totals agree: 80.00 gross less 4.00 discount plus 4.00 tax gives the 80.00 total.
        assertEquals("80.00", text(lines, R.id.tvGrossTotal));
        assertEquals("4.00", text(lines, R.id.tvDiscount));
        assertEquals("4.00", text(lines, R.id.tvTax));
        assertEquals("80.00", text(lines, R.id.tvTotal));
    }

    @Test
    public void walletPaysAnInvoiceWhole() throws Exception {
        signedIn("0506000001", "Omar Khan", "601");
        Activity pay = launch(ActivityAppPayment.class);
        // The backend starts this customer with 50.0 in the wallet.
        assertEquals("Available Wallet : 50.0 AED", text(pay, R.id.tvAvailableWallet));
        tap(pay, R.id.rv_invoices, 0);
        // Typing the whole invoice amount into the wallet leaves nothing for the card: 8.40 − 8.40
        // gives 0.00.
        type(pay, R.id.etWalletAmt, "8.40");
        assertEquals("0.00", text(pay, R.id.tvCardAmt));
        click(pay, R.id.btnPay);

        Activity done = next(pay);
        assertEquals(ActivityAppPaymentCompleted.class, done.getClass());
        assertTrue(text(done, R.id.tvMessage).startsWith("Payment Completed Successfully."));
        // The screen reloads the balance after paying: 50.0 − 8.40 = 41.6.
        assertEquals("Available Wallet : 41.6 AED", text(pay, R.id.tvAvailableWallet));
        // Back from the completion screen reloads the list: nothing is left to pay.
        shadowOf(pay).receiveResult(new Intent(pay, ActivityAppPaymentCompleted.class), Activity.RESULT_CANCELED, null);
        // settle(0) shows the message of the empty reload; the longer settle(20) afterwards lets
        // the list clear its rows.
        settle(0);
        assertTrue(shownText().contains("No records found."));
        settle(20);
        assertEquals(0, ((RecyclerView) pay.findViewById(R.id.rv_invoices)).getChildCount());
        assertEquals("0.00", text(pay, R.id.tvTotalPayAmt));
    }

    @Test
    public void invoiceRowLosesTheOnHoldTintWhenItShowsAnotherInvoice() throws Exception {
        signedIn("0501234567", "Sara Ahmed", "1001");
        ActivityAppPayment pay = launch(ActivityAppPayment.class);
        // An editStatus of "0" marks the invoice as on hold, which the adapter shows as a
        // background tint on the row.
        pay.invoices.get(0).editStatus = "0";
        pay.invoiceAdapter.notifyDataSetChanged();
        assertTrue(list(pay, R.id.rv_invoices).getChildAt(0).getBackground() != null);
        // The invoice is released: the rows are bound again, each from the recycled views.
        pay.invoices.get(0).editStatus = "1";
        pay.invoiceAdapter.notifyDataSetChanged();
        // All three rows are checked, since any of them may have been bound from the recycled
        // tinted view.
        for (int i = 0; i < 3; i++) assertNull(list(pay, R.id.rv_invoices).getChildAt(i).getBackground());
    }

    @Test
    public void cardPaysWhatTheWalletDoesNot() throws Exception {
        signedIn("0506000002", "Layla Hassan", "602");
        Activity pay = launch(ActivityAppPayment.class);
        tap(pay, R.id.rv_invoices, 0);
        tap(pay, R.id.rv_invoices, 1);
        // Two invoices are selected and part is paid from the wallet: 125.50 − 25.50 leaves 100.00
        // for the card.
        type(pay, R.id.etWalletAmt, "25.50");
        assertEquals("125.50", text(pay, R.id.tvTotalPayAmt));
        assertEquals("100.00", text(pay, R.id.tvCardAmt));

        // The gateway answers unpaid: the invoices stay and the wallet is untouched.
        click(pay, R.id.btnPay);
        // The pay click starts the gateway screen, which next() runs; with the flag unpaid it
        // reports failure and nothing is charged.
        next(pay);
        assertTrue(shownText().contains("Your payment request has been failed."));
        assertEquals(2, list(pay, R.id.rv_invoices).getAdapter().getItemCount());
        // The wallet amount is charged only when the gateway answers paid, so the balance is still
        // 50.0.
        assertEquals(50.0, wallet("602"), 0.001);

        PaymentOptions.setPaidForTests(true);
        // The rows are tapped again to select both invoices for the second attempt; the wallet
        // field is not retyped.
        tap(pay, R.id.rv_invoices, 0);
        tap(pay, R.id.rv_invoices, 1);
        click(pay, R.id.btnPay);
        // The first next() runs the gateway screen, the second the completion screen it leads to.
        next(pay);
        assertEquals(ActivityAppPaymentCompleted.class, next(pay).getClass());
        assertEquals(0, list(pay, R.id.rv_invoices).getAdapter().getItemCount());
        // The wallet entry kept from the first attempt is charged now: 50.0 − 25.50 = 24.5.
        assertEquals("Available Wallet : 24.5 AED", text(pay, R.id.tvAvailableWallet));
    }

    @Test
    public void paymentRefusals() throws Exception {
        signedIn("0501234567", "Sara Ahmed", "1001");
        Activity pay = launch(ActivityAppPayment.class);
        View payButton = pay.findViewById(R.id.btnPay);
        // With no invoice selected the button is shown disabled, yet a click still answers with a
        // message, checked next.
        assertFalse(payButton.isEnabled());
        payButton.performClick();
        settle(0);
        assertTrue(shownText().contains("No invoice has been selected for check out"));

        type(pay, R.id.etWalletAmt, "60");
        // 60 exceeds this customer's wallet, so the amount is refused and the field is reset to
        // "0".
        assertEquals("Insufficient Wallet Amount", ShadowToast.getTextOfLatestToast());
        assertEquals("0", text(pay, R.id.etWalletAmt));

        tap(pay, R.id.rv_invoices, 2);
        type(pay, R.id.etWalletAmt, "20");
        click(pay, R.id.btnPay);
        // A wallet amount larger than the selected invoice is refused at the pay click.
        assertTrue(shownText().contains("Wallet amount entered is greater than pay amount, please re-enter valid amount"));

        type(pay, R.id.etWalletAmt, "");
        click(pay, R.id.btnPay);
        // With the wallet field empty the same invoice is refused by the minimum payment rule, and
        // all three invoices remain.
        assertTrue(shownText().contains("Minimum payment of 10.0 dhs required to process the payment"));
        assertEquals(3, list(pay, R.id.rv_invoices).getAdapter().getItemCount());
    }

    @Test
    public void completedScreenGoesHomeOrToFeedback() throws Exception {
        // Launched directly with the message extra, so no payment is needed to test its two exits.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityAppPaymentCompleted.class).putExtra("msg", "Payment Completed Successfully.");
        Activity done = launch(intent, ActivityAppPaymentCompleted.class);
        assertEquals("Payment Completed Successfully.", text(done, R.id.tvMessage));
        click(done, R.id.tvFeedback);
        assertEquals(ActivityAppFeedback.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
        click(done, R.id.tvHome);
        assertTrue(done.isFinishing());
        // Home finishes with RESULT_OK, unlike Back, which the payment screen receives as
        // RESULT_CANCELED and answers with a reload.
        assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
    }

    @Test
    public void giftVoucherPaidAndUnpaid() throws Exception {
        signedIn("0501234567", "Sara Ahmed", "1001");
        Activity gift = launch(ActivityAppPromoGift.class);
        assertEquals(2, list(gift, R.id.rvSelectAmt).getAdapter().getItemCount());
        click(gift, R.id.tvTermsAndConditions);
        assertTrue(shownText().contains("Vouchers cannot be refunded or exchanged for cash."));
        type(gift, R.id.etMobileNo, "0506000003");
        // The balance is read before paying so the check holds whatever the backend started with
        // for this customer.
        double before = wallet("603");

        PaymentOptions.setPaidForTests(true);
        tap(gift, R.id.rvSelectAmt, 0);
        click(gift, R.id.btnProceed);
        next(gift);
        assertEquals(ActivityAppPaymentCompleted.class, next(gift).getClass());
        // A paid voucher of the first amount adds 110.0 to the receiving customer's wallet.
        assertEquals(before + 110.0, wallet("603"), 0.001);

        PaymentOptions.setPaidForTests(false);
        tap(gift, R.id.rvSelectAmt, 1);
        click(gift, R.id.btnProceed);
        next(gift);
        assertTrue(shownText().contains("Your payment request has been failed."));
        // The second voucher is not paid, so the balance stays at the amount after the first
        // voucher.
        assertEquals(before + 110.0, wallet("603"), 0.001);
    }

    @Test
    public void testScreenShowsTheGatewayAnswer() throws Exception {
        // Only startUp, with no sign-in, is needed for the sign-in screen's pay button.
        startUp();
        Activity screen = launch(LoginActivity.class);
        click(screen, R.id.btnPay);
        assertEquals(PaymentOptions.class, next(screen).getClass());
        // The gateway's answer is shown as JSON text; with the flag unpaid its order_status is
        // Aborted.
        assertTrue(shownText().contains("\"order_status\":\"Aborted\""));
    }
}
