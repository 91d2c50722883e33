// Stand-in for the card payment gateway SDK's payment screen (mumbai.dev.sdkdubai.PaymentOptions),
// which is not served here. Not a real gateway and no network: it reads the merchant, billing,
// shipping and instruction objects from the intent extras, builds the gateway's JSON result for
// the order id and amount it was given, hands it to payment.ApiCallTask (which tells the screen's
// listener) and closes. It answers unpaid (order_status "Aborted") unless a test has called
// setPaidForTests(true).
package mumbai.dev.sdkdubai;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

import payment.ApiCallTask;
import payment.BillingDetails;
import payment.MerchantDetails;
import payment.ShippingDetails;
import payment.StandardInstructions;

public class PaymentOptions extends Activity {

    private static volatile boolean paidForTests = false;
    private static final AtomicLong trackingSequence = new AtomicLong(0);

    /**
     * For tests only. true: later payments with a valid order (order id, positive amount, merchant
     * id and access code present) answer "Success"; false (the default): they answer "Aborted".
     */
    public static void setPaidForTests(boolean paid) {
        paidForTests = paid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        MerchantDetails merchant = (MerchantDetails) intent.getSerializableExtra("merchant");
        BillingDetails billing = (BillingDetails) intent.getSerializableExtra("billing");
        ShippingDetails shipping = (ShippingDetails) intent.getSerializableExtra("shipping");
        StandardInstructions instructions = (StandardInstructions) intent.getSerializableExtra("standard instructions");

        String response;
        try {
            response = buildResponse(merchant, billing, shipping, instructions).toString();
        } catch (JSONException e) {
            response = e.getMessage();
        }
        finish();
        ApiCallTask.getInstance().deliver(response);
    }

    private static JSONObject buildResponse(MerchantDetails merchant, BillingDetails billing,
                                            ShippingDetails shipping, StandardInstructions instructions)
            throws JSONException {
        JSONObject result = new JSONObject();
        String orderId = merchant == null ? "" : merchant.getOrderId();
        String amount = merchant == null ? "" : merchant.getAmount();
        String trackingId = String.valueOf(100000000000L + trackingSequence.incrementAndGet());

        String problem = null;
        if (merchant == null) {
            problem = "Merchant details missing";
        } else if (orderId == null || orderId.isEmpty()) {
            problem = "Order id missing";
        } else if (merchant.getMerchantId() == null || merchant.getMerchantId().isEmpty()) {
            problem = "Merchant id missing";
        } else if (merchant.getAccessCode() == null || merchant.getAccessCode().isEmpty()) {
            problem = "Access code missing";
        } else {
            try {
                if (Double.parseDouble(amount) <= 0) {
                    problem = "Amount must be positive";
                }
            } catch (RuntimeException e) {
                problem = "Invalid amount";
            }
        }

        String status;
        if (problem != null) {
            status = "Failure";
        } else if (paidForTests) {
            status = "Success";
        } else {
            status = "Aborted";
            problem = "Transaction cancelled";
        }
        boolean paid = status.equals("Success");

        result.put("order_id", orderId == null ? "" : orderId);
        result.put("tracking_id", trackingId);
        result.put("bank_ref_no", paid ? "BR" + trackingId : "");
        result.put("order_status", status);
        result.put("failure_message", problem == null ? "" : problem);
        result.put("payment_mode", paid ? "Credit Card" : "");
        result.put("card_name", paid ? "Stand-in Card" : "");
        result.put("amount", amount == null ? "" : amount);
        if (merchant != null) {
            result.put("currency", merchant.getCurrency());
            for (int i = 1; i <= 5; i++) {
                result.put("merchant_param" + i, merchant.getMerchantParam(i));
            }
        }
        if (billing != null) {
            result.put("billing_name", billing.getName());
            result.put("billing_address", billing.getAddress());
            result.put("billing_city", billing.getCity());
            result.put("billing_state", billing.getState());
            result.put("billing_country", billing.getCountry());
            result.put("billing_tel", billing.getTelephone());
            result.put("billing_email", billing.getEmail());
        }
        if (shipping != null) {
            result.put("delivery_name", shipping.getName());
            result.put("delivery_address", shipping.getAddress());
            result.put("delivery_city", shipping.getCity());
            result.put("delivery_state", shipping.getState());
            result.put("delivery_country", shipping.getCountry());
            result.put("delivery_tel", shipping.getTelephone());
        }
        if (instructions != null) {
            result.put("instructions", instructions.getInstruction());
        }
        return result;
    }
}
