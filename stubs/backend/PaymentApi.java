/*
 * Part of the replacement backend (see Backend): the endpoints of the payments: invoices, wallet and card payments, gift vouchers.
 * Unpaid invoices and their lines are seeded from data.json "invoices" (each with its LINES; NET_AMOUNT is computed from
 * them), the gift voucher amounts from "gift_amounts". Wallet balances are the core's `wallets`.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class PaymentApi {

    /** The ErrorCode with which the invoice read says that the customer has no unpaid invoices. */
    static final long NO_RECORDS = 963538034524748L;

    final Backend backend;
    /** Unpaid invoices by CUSTOMER_ID (rows as the invoice read answers them). */
    final Map<String, List<JSONObject>> unpaid = new HashMap<>();
    /** Invoice lines by INV_HEADER_ID, paid or not. */
    final Map<String, JSONArray> lines = new HashMap<>();
    /** Invoice payments by REF_NO: PM_STATUS "P" while the card part is open, "1" paid, "0" failed. */
    final Map<String, JSONObject> payments = new LinkedHashMap<>();
    /** Gift vouchers by PM_MOB_REF_NO, with the same PM_STATUS values. */
    final Map<String, JSONObject> vouchers = new LinkedHashMap<>();
    int nextRef = 1;

    PaymentApi(Backend backend) throws JSONException {
        this.backend = backend;
        JSONArray seeded = backend.data.optJSONArray("invoices");
        for (int i = 0; seeded != null && i < seeded.length(); i++) {
            JSONObject invoice = new JSONObject(seeded.getJSONObject(i).toString());
            JSONArray invoiceLines = (JSONArray) invoice.remove("LINES");
            double net = 0;
            for (int j = 0; invoiceLines != null && j < invoiceLines.length(); j++) {
                JSONObject line = invoiceLines.getJSONObject(j);
                if (line.getString("RowType").equals("D")) net -= line.getDouble("NetAmount");
                else net += line.getDouble("NetAmount") + line.getDouble("TaxValue");
            }
            invoice.put("NET_AMOUNT", round(net));
            lines.put(invoice.getString("INV_HEADER_ID"), invoiceLines == null ? new JSONArray() : invoiceLines);
            unpaid.computeIfAbsent(invoice.getString("CUSTOMER_ID"), k -> new ArrayList<>()).add(invoice);
        }
        backend.endpoints.put("TbUnPaidInvoice/TbUnPaidInvoiceRead", this::unpaidRead);
        backend.endpoints.put("TbInvDetPayment/TbInvDetPaymentRead", this::linesRead);
        backend.endpoints.put("TbMobPayment/TbMobPaymentWallet", this::walletPayment);
        backend.endpoints.put("TbMobPayment/TbMobPaymentStatus", this::paymentStatus);
        backend.endpoints.put("TbPromo/TbPromoGiftAmount", this::giftAmounts);
        backend.endpoints.put("TbPromo/TbPromoGiftCreate", this::giftCreate);
        backend.endpoints.put("TbMobPayment/TbMobPaymentGift", this::giftPayment);
    }

    static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    String reference(String prefix) {
        return prefix + (700000 + nextRef++);
    }

    // ---- invoices ----

    JSONObject unpaidRead(JSONObject request) throws JSONException {
        List<JSONObject> invoices = unpaid.getOrDefault(Backend.search(request, "CUSTOMER_ID"), new ArrayList<>());
        if (invoices.isEmpty()) {
            JSONObject answer = Backend.refuse("No records found");
            answer.put("ErrorCode", NO_RECORDS);
            return answer;
        }
        return Backend.ok(new JSONArray(invoices));
    }

    JSONObject linesRead(JSONObject request) throws JSONException {
        String id = Backend.search(request, "InvoiceHeadId");
        JSONArray invoiceLines = lines.get(id);
        if (invoiceLines == null) return Backend.refuse("Invoice " + id + " not found");
        return Backend.ok(invoiceLines);
    }

    /**
     * The wallet part and the selected invoices of a payment; the answer's REF_NO is the gateway order id of the card part.
     * A payment that the wallet covers is settled at once.
     */
    JSONObject walletPayment(JSONObject request) throws JSONException {
        String customerId = request.optString("CUSTOMER_ID");
        double wallet = request.optDouble("WALLET_AMOUNT", 0);
        JSONArray selected = request.optJSONArray("INV_LIST");
        if (selected == null || selected.length() == 0) return Backend.refuse("No invoice selected");
        List<JSONObject> open = unpaid.getOrDefault(customerId, new ArrayList<>());
        JSONArray ids = new JSONArray();
        double total = 0;
        for (int i = 0; i < selected.length(); i++) {
            String id = selected.getJSONObject(i).optString("INV_HEADER_ID");
            JSONObject invoice = find(open, id);
            if (invoice == null) return Backend.refuse("Invoice " + id + " is not an unpaid invoice of customer " + customerId);
            total += invoice.getDouble("NET_AMOUNT");
            ids.put(id);
        }
        double balance = backend.wallets.getOrDefault(customerId, 0.0);
        if (wallet < 0 || wallet > balance) return Backend.refuse("Insufficient wallet balance (" + balance + ")");
        if (wallet > round(total)) return Backend.refuse("Wallet amount is greater than the invoice total " + round(total));

        JSONObject payment = new JSONObject();
        payment.put("REF_NO", reference("MP"));
        payment.put("CUSTOMER_ID", customerId);
        payment.put("WALLET_AMOUNT", round(wallet));
        payment.put("CARD_AMOUNT", round(total - wallet));
        payment.put("INV_LIST", ids);
        payment.put("PM_STATUS", "P");
        payments.put(payment.getString("REF_NO"), payment);
        if (payment.getDouble("CARD_AMOUNT") <= 0) settle(payment);
        return Backend.ok(payment);
    }

    /** The gateway's outcome of a payment's card part: PM_STATUS "1" settles it, anything else leaves the invoices unpaid. */
    JSONObject paymentStatus(JSONObject request) throws JSONException {
        String ref = request.optString("PM_MOB_REF_NO");
        JSONObject payment = payments.get(ref);
        if (payment == null) return Backend.refuse("Payment " + ref + " not found");
        if (!payment.getString("PM_STATUS").equals("P")) return Backend.refuse("Payment " + ref + " is already closed");
        payment.put("PM_BNK_TXN", request.optString("PM_BNK_TXN"));
        payment.put("PM_BNK_REF_NO", request.optString("PM_BNK_REF_NO"));
        payment.put("CARD_NAME", request.optString("CARD_NAME"));
        if ("1".equals(request.optString("PM_STATUS"))) settle(payment);
        else payment.put("PM_STATUS", "0");
        return Backend.ok(payment);
    }

    /** Takes the wallet part off the balance and the invoices off the unpaid list. */
    void settle(JSONObject payment) throws JSONException {
        String customerId = payment.getString("CUSTOMER_ID");
        backend.wallets.put(customerId, round(backend.wallets.getOrDefault(customerId, 0.0) - payment.getDouble("WALLET_AMOUNT")));
        List<JSONObject> open = unpaid.getOrDefault(customerId, new ArrayList<>());
        JSONArray ids = payment.getJSONArray("INV_LIST");
        for (int i = 0; i < ids.length(); i++) open.remove(find(open, ids.getString(i)));
        payment.put("PM_STATUS", "1");
    }

    static JSONObject find(List<JSONObject> invoices, String headerId) {
        for (JSONObject invoice : invoices)
            if (invoice.optString("INV_HEADER_ID").equals(headerId)) return invoice;
        return null;
    }

    // ---- gift vouchers ----

    JSONObject giftAmounts(JSONObject request) throws JSONException {
        return Backend.ok(backend.data.optJSONArray("gift_amounts") == null ? new JSONArray() : backend.data.getJSONArray("gift_amounts"));
    }

    /** A voucher waiting for its card payment, for the offered amount whose total is PM_AMOUNT. */
    JSONObject giftCreate(JSONObject request) throws JSONException {
        String amount = request.optString("PM_AMOUNT");
        JSONArray offered = backend.data.optJSONArray("gift_amounts");
        JSONObject gift = null;
        try {
            double total = Double.parseDouble(amount);
            for (int i = 0; offered != null && i < offered.length(); i++)
                if (offered.getJSONObject(i).getDouble("GIFT_TOTAL_AMOUNT") == total) gift = offered.getJSONObject(i);
        } catch (NumberFormatException e) {
            // not an amount: no voucher matches
        }
        if (gift == null) return Backend.refuse("No gift voucher of amount " + amount);
        JSONObject voucher = new JSONObject();
        voucher.put("PM_MOB_REF_NO", reference("GV"));
        voucher.put("PM_AMOUNT", gift.getDouble("GIFT_TOTAL_AMOUNT"));
        voucher.put("GIFT_ID", gift.getString("GIFT_ID"));
        voucher.put("GIFT_WALLET_AMOUNT", gift.getDouble("GIFT_WALLET_AMOUNT"));
        voucher.put("PM_FROM_CUSTOMER_ID", request.optString("PM_FROM_CUSTOMER_ID"));
        voucher.put("PM_MOBILE_NO", request.optString("PM_MOBILE_NO"));
        voucher.put("PM_EMAIL", request.optString("PM_EMAIL"));
        voucher.put("PM_STATUS", "P");
        vouchers.put(voucher.getString("PM_MOB_REF_NO"), voucher);
        return Backend.ok(voucher);
    }

    /** The gateway's outcome of a voucher; once paid, a registered receiver's wallet gets the voucher's wallet amount. */
    JSONObject giftPayment(JSONObject request) throws JSONException {
        JSONArray bind = request.optJSONArray("BindObject");
        if (bind == null || bind.length() == 0) return Backend.refuse("BindObject is required");
        JSONObject record = bind.getJSONObject(0);
        String ref = record.optString("PM_MOB_REF_NO");
        JSONObject voucher = vouchers.get(ref);
        if (voucher == null) return Backend.refuse("Gift voucher " + ref + " not found");
        if (!voucher.getString("PM_STATUS").equals("P")) return Backend.refuse("Gift voucher " + ref + " is already closed");
        voucher.put("PM_BNK_TXN", record.optString("PM_BNK_TXN"));
        voucher.put("PM_BNK_REF_NO", record.optString("PM_BNK_REF_NO"));
        if ("1".equals(record.optString("PM_STATUS"))) {
            voucher.put("PM_STATUS", "1");
            JSONObject receiver = backend.customers.get(voucher.getString("PM_MOBILE_NO"));
            if (receiver != null) {
                String id = receiver.getString("CS_SYS_ID");
                backend.wallets.put(id, round(backend.wallets.getOrDefault(id, 0.0) + voucher.getDouble("GIFT_WALLET_AMOUNT")));
            }
        } else {
            voucher.put("PM_STATUS", "0");
        }
        return Backend.ok(voucher);
    }
}
