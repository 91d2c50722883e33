/*
 * Part of the replacement backend (see Backend): the endpoints of the orders: areas, pickup slots, orders, shops.
 * Areas (bounding boxes), pickup slots and shops come from data.json ("areas", "pickupSlots", "shops"); each
 * customer's pickup orders, with the promotions they were created with, are kept here.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class OrderApi {

    /** The fields of an order row as the app reads them. */
    static final String[] ORDER_FIELDS = {"ORD_NO", "ORD_DATE", "ORD_CUST_ID", "ORD_PICK_DATE", "ORD_PICK_TIME_ID", "ORD_STATUS",
            "ORD_DEV_NAME", "ORD_OS_VERSION", "ORD_CR_DATE", "ORD_CUR_LAT", "ORD_CUR_LONG", "ORD_REMARKS", "ORD_ADD_TYPE",
            "ORD_ADD1", "ORD_ADD2", "ORD_ADD3", "AREA_ID", "ORD_ALLOC_STATUS"};
    /** What an update may change. */
    static final String[] CHANGEABLE = {"ORD_PICK_TIME_ID", "ORD_CUR_LAT", "ORD_CUR_LONG", "ORD_REMARKS", "ORD_ADD_TYPE",
            "ORD_ADD1", "ORD_ADD2", "ORD_ADD3", "AREA_ID", "ORD_ALLOC_STATUS"};

    final Backend backend;
    /** Each customer's orders (CS_SYS_ID -> rows, oldest first). */
    final Map<String, List<JSONObject>> orders = new HashMap<>();
    /** The promotions each order was created with (ORD_NO -> [{PR_ID, PR_IS_REFER, PRC_CODE}]). */
    final Map<String, JSONArray> promotions = new HashMap<>();
    int nextOrderNo = 50001;

    OrderApi(Backend backend) {
        this.backend = backend;
        backend.endpoints.put("TbGeoArea/TbGeoArea_Find", this::findArea);
        backend.endpoints.put("TbPromo/TbPromoPickUpTime", this::pickUpTimes);
        backend.endpoints.put("TbPickUpHeader/TbPickUpHeaderRead", this::pickUpHeaders);
        backend.endpoints.put("TbCustomerOrder/TbCustomerOrderCreate", this::createOrder);
        backend.endpoints.put("TbCustomerOrder/TbCustomerOrderRead", this::readOrders);
        backend.endpoints.put("TbCustomerOrder/TbCustomerOrderUpdate", this::updateOrder);
        backend.endpoints.put("TbCustomerPromo/TbCustomerPromoRead", this::readOrderPromotions);
        backend.endpoints.put("TbChampLocation/TbChampLocationRead", this::readShops);
    }

    // ---- areas and pickup slots ----

    /** TbGeoArea_Find: the area whose box holds {Latitude, Longitude}, refused outside every area. */
    JSONObject findArea(JSONObject request) throws JSONException {
        double latitude = request.optDouble("Latitude");
        double longitude = request.optDouble("Longitude");
        JSONArray areas = backend.data.getJSONArray("areas");
        for (int i = 0; i < areas.length(); i++) {
            JSONObject area = areas.getJSONObject(i);
            if (latitude >= area.getDouble("LAT_MIN") && latitude <= area.getDouble("LAT_MAX")
                    && longitude >= area.getDouble("LONG_MIN") && longitude <= area.getDouble("LONG_MAX"))
                return Backend.ok(new JSONObject().put("AREA_ID", area.getString("AREA_ID")).put("AREA_NAME", area.getString("AREA_NAME")));
        }
        return Backend.refuse("The location " + latitude + ", " + longitude + " is outside our service areas");
    }

    /** The pickup slots of an area, or of every area for null. */
    JSONArray slots(String areaId) throws JSONException {
        JSONArray all = backend.data.getJSONArray("pickupSlots");
        JSONArray found = new JSONArray();
        for (int i = 0; i < all.length(); i++)
            if (areaId == null || all.getJSONObject(i).getString("PKP_AREA_ID").equals(areaId)) found.put(all.getJSONObject(i));
        return found;
    }

    /** TbPromoPickUpTime: the pickup slots of AreaID. */
    JSONObject pickUpTimes(JSONObject request) throws JSONException {
        JSONArray found = slots(request.optString("AreaID"));
        if (found.length() == 0) return Backend.refuse("No pickup times for area " + request.optString("AreaID"));
        return Backend.ok(found);
    }

    /** TbPickUpHeaderRead: the pickup slots of every area. */
    JSONObject pickUpHeaders(JSONObject request) throws JSONException {
        return Backend.ok(slots(null));
    }

    // ---- orders ----

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
    }

    /** A pickup date the app sends (dd-MMM-yyyy, any case, or the server's own form) in the server's form, or null. */
    static String pickDate(String sent) {
        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00", Locale.US);
        for (String pattern : new String[]{"dd-MMM-yyyy", "yyyy-MM-dd'T'HH:mm:ss"}) {
            try {
                return server.format(new SimpleDateFormat(pattern, Locale.US).parse(sent));
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    /** Why the slot can't be taken for the area, or null when it can. */
    String slotRefusal(String slotId, String areaId) throws JSONException {
        JSONArray area = slots(areaId);
        for (int i = 0; i < area.length(); i++)
            if (area.getJSONObject(i).getString("PKP_SYS_ID").equals(slotId))
                return "Y".equals(area.getJSONObject(i).getString("PKP_IS_ACTIVE")) ? null : "The pickup time is no longer offered";
        return "Pickup time " + slotId + " is not offered in area " + areaId;
    }

    JSONObject order(String orderNo) {
        for (List<JSONObject> rows : orders.values())
            for (JSONObject row : rows)
                if (row.optString("ORD_NO").equals(orderNo)) return row;
        return null;
    }

    /** TbCustomerOrderCreate: stores a new order (status 0) with the Promotions it names; answers the stored row. */
    JSONObject createOrder(JSONObject request) throws JSONException {
        String customerId = request.optString("ORD_CUST_ID");
        if (backend.customerById(customerId) == null) return Backend.refuse("Customer " + customerId + " not found");
        String date = pickDate(request.optString("ORD_PICK_DATE"));
        if (date == null) return Backend.refuse("Invalid pickup date " + request.optString("ORD_PICK_DATE"));
        String refusal = slotRefusal(request.optString("ORD_PICK_TIME_ID"), request.optString("AREA_ID"));
        if (refusal != null) return Backend.refuse(refusal);
        JSONObject row = new JSONObject();
        for (String field : ORDER_FIELDS) row.put(field, request.isNull(field) ? "" : request.get(field));
        row.put("ORD_NO", String.valueOf(nextOrderNo++));
        row.put("ORD_CR_DATE", now());
        row.put("ORD_PICK_DATE", date);
        row.put("ORD_STATUS", "0");
        orders.computeIfAbsent(customerId, k -> new ArrayList<>()).add(row);
        JSONArray sent = request.optJSONArray("Promotions");
        promotions.put(row.getString("ORD_NO"), sent == null ? new JSONArray() : sent);
        backend.promos.redeem(customerId, sent);
        return Backend.ok(row);
    }

    /** TbCustomerOrderRead: the orders of ORD_CUST_ID or the order ORD_NO, newest first, a page of RowCount (-1 all). */
    JSONObject readOrders(JSONObject request) throws JSONException {
        String customerId = Backend.search(request, "ORD_CUST_ID");
        String orderNo = Backend.search(request, "ORD_NO");
        List<JSONObject> found = new ArrayList<>();
        if (!customerId.isEmpty()) {
            found.addAll(orders.getOrDefault(customerId, new ArrayList<>()));
        } else if (order(orderNo) != null) {
            found.add(order(orderNo));
        }
        JSONArray rows = new JSONArray();
        int count = request.optInt("RowCount", -1);
        int skip = count > 0 ? (Math.max(request.optInt("PageNo", 1), 1) - 1) * count : 0;
        for (int i = found.size() - 1 - skip; i >= 0 && (count <= 0 || rows.length() < count); i--) rows.put(found.get(i));
        return Backend.ok(rows);
    }

    /**
     * TbCustomerOrderUpdate: moves an open order (status 0) of ORD_CUST_ID to another date and slot, or cancels it
     * (ORD_STATUS 9); refused once the order is no longer open.
     */
    JSONObject updateOrder(JSONObject request) throws JSONException {
        String orderNo = request.optString("ORD_NO");
        JSONObject row = order(orderNo);
        if (row == null || !row.getString("ORD_CUST_ID").equals(request.optString("ORD_CUST_ID")))
            return Backend.refuse("Order " + orderNo + " not found");
        if (!"0".equals(row.getString("ORD_STATUS"))) return Backend.refuse("Order " + orderNo + " can no longer be changed");
        String status = request.optString("ORD_STATUS", "0");
        if ("9".equals(status)) {
            row.put("ORD_STATUS", "9");
            row.put("ORD_ALLOC_STATUS", request.optString("ORD_ALLOC_STATUS", "X"));
            row.put("ORD_REMARKS", request.optString("ORD_REMARKS"));
            return Backend.ok(row);
        }
        if (!"0".equals(status)) return Backend.refuse("Invalid order status " + status);
        String date = pickDate(request.optString("ORD_PICK_DATE"));
        if (date == null) return Backend.refuse("Invalid pickup date " + request.optString("ORD_PICK_DATE"));
        String refusal = slotRefusal(request.optString("ORD_PICK_TIME_ID"), request.optString("AREA_ID", row.getString("AREA_ID")));
        if (refusal != null) return Backend.refuse(refusal);
        for (String field : CHANGEABLE)
            if (request.has(field) && !request.isNull(field)) row.put(field, request.get(field));
        row.put("ORD_PICK_DATE", date);
        return Backend.ok(row);
    }

    /** TbCustomerPromoRead: the promotions that the order TRAN_ORDER_NO was created with. */
    JSONObject readOrderPromotions(JSONObject request) throws JSONException {
        String orderNo = Backend.search(request, "TRAN_ORDER_NO");
        if (order(orderNo) == null) return Backend.refuse("Order " + orderNo + " not found");
        JSONArray stored = promotions.get(orderNo);
        JSONArray rows = new JSONArray();
        for (int i = 0; i < stored.length(); i++) {
            JSONObject row = new JSONObject(stored.getJSONObject(i).toString());
            row.put("TRAN_ORDER_NO", orderNo);
            rows.put(row);
        }
        return Backend.ok(rows);
    }

    // ---- shops ----

    /** TbChampLocationRead: the shops whose IS_ACTIVE is the one searched for (every shop without a search), a page of RowCount. */
    JSONObject readShops(JSONObject request) throws JSONException {
        String active = Backend.search(request, "IS_ACTIVE");
        JSONArray shops = backend.data.getJSONArray("shops");
        JSONArray rows = new JSONArray();
        int count = request.optInt("RowCount", -1);
        int skip = count > 0 ? (Math.max(request.optInt("PageNo", 1), 1) - 1) * count : 0;
        for (int i = 0; i < shops.length() && (count <= 0 || rows.length() < count); i++) {
            JSONObject shop = shops.getJSONObject(i);
            if (!active.isEmpty() && !active.equals(shop.getString("IS_ACTIVE"))) continue;
            if (skip-- > 0) continue;
            rows.put(shop);
        }
        return Backend.ok(rows);
    }
}
