/*
 * Part of the replacement backend (see Backend): the endpoints of the promotions, vouchers, referrals and the price list.
 * Promotions, vouchers and prices come from data.json ("promotions", "vouchers", "prices"); which vouchers each
 * customer has used and which mobiles were referred are its state. A selection is judged against the SelectedPromo
 * that each request sends.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

class PromoApi {

    /** The fields of a promotion row as the app reads them (the data file's rows may hold more). */
    static final String[] PROMO_FIELDS = {"PR_ID", "PR_NAME", "PR_DESCRIPTION", "PR_IMAGE_BIG", "PR_IMAGE_SMALL", "PR_IS_REFER",
            "PR_IS_APPLIED_AUTO", "PR_CUST_SPEC", "PR_SELECT_NOT_ADD", "PR_SHOW", "PRC_CODE", "PR_VOUCHER_CODE"};

    final Backend backend;
    /** Voucher codes (upper case) each customer (CS_SYS_ID) has used, seeded from the vouchers' USED_BY. */
    final Map<String, Set<String>> used = new HashMap<>();
    /** Referrals by the referred mobile number. */
    final Map<String, JSONObject> referrals = new LinkedHashMap<>();

    PromoApi(Backend backend) throws JSONException {
        this.backend = backend;
        JSONArray vouchers = backend.data.optJSONArray("vouchers");
        for (int i = 0; vouchers != null && i < vouchers.length(); i++) {
            JSONArray usedBy = vouchers.getJSONObject(i).optJSONArray("USED_BY");
            for (int j = 0; usedBy != null && j < usedBy.length(); j++)
                usedBy(usedBy.getString(j)).add(vouchers.getJSONObject(i).getString("PR_VOUCHER_CODE").toUpperCase());
        }
        backend.endpoints.put("TbPromo/TbPromoFetchPromotion", this::fetchPromotion);
        backend.endpoints.put("TbPromo/TbPromoRefer", this::refer);
        backend.endpoints.put("TbPromo/TbPromoValid", this::promoValid);
        backend.endpoints.put("TbPromo/TbPromoVoucherValid", this::voucherValid);
        backend.endpoints.put("TbPromo/TbPromoReferCreate", this::referCreate);
        backend.endpoints.put("TbMobGarPrice/TbMobGarPriceRead", this::priceRead);
    }

    Set<String> usedBy(String customerId) {
        return used.computeIfAbsent(customerId, k -> new HashSet<>());
    }

    /** Records that a customer used the vouchers among an order's promotions ([{PR_ID, ...}]). */
    void redeem(String customerId, JSONArray promotions) throws JSONException {
        JSONArray vouchers = backend.data.getJSONArray("vouchers");
        for (int i = 0; promotions != null && i < promotions.length(); i++)
            for (int j = 0; j < vouchers.length(); j++)
                if (vouchers.getJSONObject(j).getString("PR_ID").equals(promotions.getJSONObject(i).optString("PR_ID")))
                    usedBy(customerId).add(vouchers.getJSONObject(j).getString("PR_VOUCHER_CODE").toUpperCase());
    }

    static JSONObject row(JSONObject promotion) throws JSONException {
        JSONObject row = new JSONObject();
        for (String field : PROMO_FIELDS) row.put(field, promotion.optString(field));
        return row;
    }

    /**
     * The promotions a customer may take: every shown promotion that is not a referral one, and the referral
     * promotion for a mobile that a friend has referred (customer specific); an auto-applied promotion only
     * until the customer's first order.
     */
    JSONArray available(JSONObject customer) throws JSONException {
        JSONArray promotions = backend.data.getJSONArray("promotions");
        JSONArray rows = new JSONArray();
        for (int i = 0; i < promotions.length(); i++) {
            JSONObject promotion = promotions.getJSONObject(i);
            if (!"Y".equals(promotion.optString("PR_SHOW"))) continue;
            if ("Y".equals(promotion.optString("PR_IS_APPLIED_AUTO"))
                    && backend.orders.orders.containsKey(customer.optString("CS_SYS_ID"))) continue;
            if ("Y".equals(promotion.optString("PR_IS_REFER"))) {
                JSONObject referral = referrals.get(customer.optString("CS_PHONE_NO"));
                if (referral == null || !referral.optString("PM_PR_ID").equals(promotion.getString("PR_ID"))) continue;
            }
            rows.put(row(promotion));
        }
        return rows;
    }

    Set<String> selection(JSONObject request) throws JSONException {
        Set<String> ids = new HashSet<>();
        JSONArray sent = request.optJSONArray("SelectedPromo");
        for (int i = 0; sent != null && i < sent.length(); i++) ids.add(sent.getString(i));
        return ids;
    }

    /** TbPromoFetchPromotion: the promotions available to the customer. */
    JSONObject fetchPromotion(JSONObject request) throws JSONException {
        String id = request.optString("CustomerID");
        JSONObject customer = backend.customerById(id);
        if (customer == null) return Backend.refuse("Customer " + id + " not found");
        return Backend.ok(available(customer));
    }

    /** TbPromoRefer: the referral promotions a customer can pass on to a friend. */
    JSONObject refer(JSONObject request) throws JSONException {
        String id = request.optString("CustomerID");
        if (backend.customerById(id) == null) return Backend.refuse("Customer " + id + " not found");
        JSONArray promotions = backend.data.getJSONArray("promotions");
        JSONArray rows = new JSONArray();
        for (int i = 0; i < promotions.length(); i++) {
            JSONObject promotion = promotions.getJSONObject(i);
            if ("Y".equals(promotion.optString("PR_IS_REFER")) && "Y".equals(promotion.optString("PR_SHOW"))) rows.put(row(promotion));
        }
        return Backend.ok(rows);
    }

    /**
     * TbPromoValid: selects SelectingPromo for the customer when it is available to the customer and no promotion
     * of its category (PRC_CODE) is among the selected ones.
     */
    JSONObject promoValid(JSONObject request) throws JSONException {
        String id = request.optString("CustomerID");
        JSONObject customer = backend.customerById(id);
        if (customer == null) return Backend.refuse("Customer " + id + " not found");
        String selecting = request.optString("SelectingPromo");
        JSONArray available = available(customer);
        JSONObject promotion = null;
        for (int i = 0; i < available.length(); i++)
            if (available.getJSONObject(i).getString("PR_ID").equals(selecting)) promotion = available.getJSONObject(i);
        if (promotion == null) return Backend.refuse("This promotion is not available.");
        Set<String> ids = selection(request);
        for (int i = 0; i < available.length(); i++) {
            JSONObject other = available.getJSONObject(i);
            if (ids.contains(other.getString("PR_ID")) && !other.getString("PR_ID").equals(selecting)
                    && !other.getString("PRC_CODE").isEmpty() && other.getString("PRC_CODE").equals(promotion.getString("PRC_CODE")))
                return Backend.refuse("\"" + promotion.getString("PR_NAME") + "\" cannot be combined with \"" + other.getString("PR_NAME") + "\".");
        }
        return Backend.ok(new JSONArray().put(promotion));
    }

    /** TbPromoVoucherValid: the voucher of VoucherCode, refused when unknown or already used by the customer. */
    JSONObject voucherValid(JSONObject request) throws JSONException {
        String id = request.optString("CustomerID");
        if (backend.customerById(id) == null) return Backend.refuse("Customer " + id + " not found");
        String code = request.optString("VoucherCode").trim();
        JSONArray vouchers = backend.data.getJSONArray("vouchers");
        for (int i = 0; i < vouchers.length(); i++) {
            JSONObject voucher = vouchers.getJSONObject(i);
            if (!voucher.getString("PR_VOUCHER_CODE").equalsIgnoreCase(code)) continue;
            if (usedBy(id).contains(code.toUpperCase())) return Backend.refuse("The voucher code " + code + " has already been used.");
            return Backend.ok(new JSONArray().put(row(voucher)));
        }
        return Backend.refuse("The voucher code " + code + " is not valid.");
    }

    /** TbPromoReferCreate: records a referral of PM_MOBILE_NO for the referral promotion PM_PR_ID, once a mobile. */
    JSONObject referCreate(JSONObject request) throws JSONException {
        String mobile = request.optString("PM_MOBILE_NO").trim();
        if (mobile.isEmpty()) return Backend.refuse("The friend's mobile number is required.");
        if (backend.customerById(request.optString("PM_FROM_CUSTOMER_ID")) == null)
            return Backend.refuse("Customer " + request.optString("PM_FROM_CUSTOMER_ID") + " not found");
        JSONArray promotions = backend.data.getJSONArray("promotions");
        JSONObject promotion = null;
        for (int i = 0; i < promotions.length(); i++)
            if (promotions.getJSONObject(i).getString("PR_ID").equals(request.optString("PM_PR_ID"))
                    && "Y".equals(promotions.getJSONObject(i).optString("PR_IS_REFER"))) promotion = promotions.getJSONObject(i);
        if (promotion == null) return Backend.refuse("This referral promotion is not available.");
        if (referrals.containsKey(mobile)) return Backend.refuse("The mobile number " + mobile + " has already been referred.");
        JSONObject referral = new JSONObject(request.toString());
        referral.put("PM_MOBILE_NO", mobile);
        referral.put("PM_ID", String.valueOf(referrals.size() + 1));
        referrals.put(mobile, referral);
        JSONObject answer = Backend.ok(referral);
        answer.put("SuccessString", "Your invitation to " + mobile + " has been sent. " + promotion.getString("PR_NAME"));
        return answer;
    }

    /** TbMobGarPriceRead: ReturnRow maps each garment group to its items. */
    JSONObject priceRead(JSONObject request) throws JSONException {
        JSONArray groups = backend.data.getJSONArray("prices");
        JSONObject byGroup = new JSONObject();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            JSONArray items = new JSONArray();
            for (int j = 0; j < group.getJSONArray("ITEMS").length(); j++) {
                JSONObject item = new JSONObject(group.getJSONArray("ITEMS").getJSONObject(j).toString());
                item.put("GARMENT_GROUP", group.getString("GARMENT_GROUP"));
                items.put(item);
            }
            byGroup.put(group.getString("GARMENT_GROUP"), items);
        }
        return Backend.ok(byGroup);
    }
}
