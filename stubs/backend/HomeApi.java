/*
 * Part of the replacement backend (see Backend): the endpoints of the home screens' notifications inbox and feedback.
 * Feedback questions and each customer's notifications come from data.json ("feedbackQuestions", "notifications");
 * read flags, removals and submitted feedback are kept here.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class HomeApi {

    final Backend backend;
    /** Each customer's notifications (CS_SYS_ID -> rows), copied from the data file on first use. */
    final Map<String, List<JSONObject>> notifications = new HashMap<>();
    /** Submitted feedback records, by customer. */
    final Map<String, JSONArray> feedback = new HashMap<>();
    int nextFeedId = 1;

    HomeApi(Backend backend) {
        this.backend = backend;
        backend.endpoints.put("TbFeedRate/TbFeedRateQuestRead", this::questions);
        backend.endpoints.put("TbFeedRate/TbFeedRateMultiCreate", this::createFeedback);
        backend.endpoints.put("TbPromo/TbNotifyRead", this::readNotifications);
        backend.endpoints.put("TbPromo/TbNotifyUpdate", this::updateNotification);
    }

    // ---- feedback ----

    /** The questions of the requested QUEST_TYPE, in QUEST_ORDER. */
    JSONObject questions(JSONObject request) throws JSONException {
        String type = Backend.search(request, "QUEST_TYPE");
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = backend.data.optJSONArray("feedbackQuestions");
        for (int i = 0; all != null && i < all.length(); i++)
            if (all.getJSONObject(i).optString("QUEST_TYPE").equalsIgnoreCase(type)) found.add(all.getJSONObject(i));
        found.sort((a, b) -> Integer.compare(a.optInt("QUEST_ORDER"), b.optInt("QUEST_ORDER")));
        return Backend.ok(new JSONArray(found));
    }

    /** Keeps one record per answered question: customer, question, rate (0 to 5) and the message. */
    JSONObject createFeedback(JSONObject request) throws JSONException {
        JSONArray records = request.optJSONArray("BindObject");
        if (records == null || records.length() == 0) return Backend.refuse("No feedback to save");
        JSONArray saved = new JSONArray();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = new JSONObject(records.getJSONObject(i).toString());
            String questId = record.optString("QUESTID");
            if (question(questId) == null) return Backend.refuse("Question " + questId + " not found");
            double rate;
            try {
                rate = Double.parseDouble(record.optString("QUEST_RATE"));
            } catch (NumberFormatException e) {
                return Backend.refuse("Invalid rate " + record.optString("QUEST_RATE"));
            }
            if (rate < 0 || rate > 5) return Backend.refuse("Invalid rate " + record.optString("QUEST_RATE"));
            record.put("QUEST_RATE", rate);
            saved.put(record);
        }
        for (int i = 0; i < saved.length(); i++) {
            JSONObject record = saved.getJSONObject(i);
            record.put("FEED_ID", nextFeedId++);
            String customer = record.optString("QUEST_CUST_ID");
            if (!feedback.containsKey(customer)) feedback.put(customer, new JSONArray());
            feedback.get(customer).put(record);
        }
        return Backend.ok(saved);
    }

    JSONObject question(String id) throws JSONException {
        JSONArray all = backend.data.optJSONArray("feedbackQuestions");
        for (int i = 0; all != null && i < all.length(); i++)
            if (all.getJSONObject(i).optString("QUEST_ID").equals(id)) return all.getJSONObject(i);
        return null;
    }

    // ---- notifications ----

    List<JSONObject> notificationsOf(String customer) throws JSONException {
        if (!notifications.containsKey(customer)) {
            List<JSONObject> rows = new ArrayList<>();
            JSONArray all = backend.data.optJSONArray("notifications");
            for (int i = 0; all != null && i < all.length(); i++)
                if (all.getJSONObject(i).optString("NOT_CUST_ID").equals(customer))
                    rows.add(new JSONObject(all.getJSONObject(i).toString()));
            notifications.put(customer, rows);
        }
        return notifications.get(customer);
    }

    /** One page (PageNo from 1, RowCount rows) of the customer's notifications, by DET_ID in the requested order. */
    JSONObject readNotifications(JSONObject request) throws JSONException {
        List<JSONObject> rows = new ArrayList<>(notificationsOf(Backend.search(request, "NOT_CUST_ID")));
        JSONObject order = request.optJSONArray("OrderBy") != null ? request.getJSONArray("OrderBy").optJSONObject(0) : null;
        boolean descending = order != null && "DESC".equalsIgnoreCase(order.optString("OrderType"));
        rows.sort((a, b) -> (descending ? -1 : 1) * Integer.compare(a.optInt("DET_ID"), b.optInt("DET_ID")));
        int size = request.optInt("RowCount", -1), page = request.optInt("PageNo", -1);
        int from = size > 0 && page > 0 ? Math.min(rows.size(), (page - 1) * size) : 0;
        int to = size > 0 && page > 0 ? Math.min(rows.size(), from + size) : rows.size();
        return Backend.ok(new JSONArray(rows.subList(from, to)));
    }

    /** Status "DELETE" removes the notification; no status marks it read. */
    JSONObject updateNotification(JSONObject request) throws JSONException {
        List<JSONObject> rows = notificationsOf(request.optString("CustID"));
        String id = request.optString("NotifyID");
        for (JSONObject row : rows) {
            if (!row.optString("NOT_RET_ID").equals(id)) continue;
            if ("DELETE".equalsIgnoreCase(request.optString("Status"))) rows.remove(row);
            else row.put("NOT_READ", "Y");
            return Backend.ok(row);
        }
        return Backend.refuse("Notification " + id + " not found");
    }
}
