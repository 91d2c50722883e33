/*
 * Shows a paged list of notifications fetched from a server endpoint, and opens one in a dialog
 * when it is tapped. onCreateView builds the RecyclerView, gives the adapter the fragment's own
 * items list, attaches an endless-scroll listener and requests the first page. Each later page is
 * requested when that listener calls loadMore. Each successful reply appends its rows to the
 * shared list, advances pageNo, sets lastPage from the reply size and tells the adapter to redraw.
 * The loading flag is reported to the scroll listener, which reads it to decide whether a request
 * is still outstanding.
 */
package com.dalnonix.champions;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.ActivityDialogs;
import app.core.AppConfig;
import app.core.AppUtils;
import app.core.EndlessScrollListener;

/**
 * All paging state lives in this fragment's fields, and the nested adapter and the anonymous
 * listeners read and write those fields directly.
 */
public class NotificationsFragment extends Fragment {

    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    NotificationAdapter adapter;
    /**
     * The adapter holds this same list by reference. Replies only append to it, so rows from
     * earlier pages keep their positions.
     */
    List<NotificationItem> items = new ArrayList<>();

    /**
     * The 1-based number of the next page to request. It starts at 1 and is incremented only after
     * a successful reply.
     */
    Integer pageNo = 1;
    /**
     * Reported through isLoading to the scroll listener. It is set when loadMore fires and cleared
     * by every reply or error.
     */
    Boolean loading = false;
    /**
     * Becomes true once a reply holds fewer rows than a full page. isLastPage then reports it to
     * the scroll listener.
     */
    boolean lastPage = false;

    /**
     * Every request, dialog and layout manager here reads this field rather than the host's
     * context. onCreate sets it to the host again, as the no-argument constructor leaves it null.
     */
    Context context;

    /**
     * A public no-argument constructor lets the framework recreate the fragment. The context is
     * then supplied in onCreate.
     */
    public NotificationsFragment(){}

    /**
     * Stores the given context, but onCreate overwrites it with the host's context, so the value
     * passed here only matters before onCreate runs.
     */
    public NotificationsFragment(Context context) {
        this.context = context;
    }

    /**
     * The listener is constructed with layoutManager, so this must run after onCreateView has
     * assigned it.
     */
    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {

            @Override
            public boolean isLoading() {
                return loading;
            }

            @Override
            public boolean isLastPage() {
                return lastPage;
            }

            @Override
            protected void loadMore() {
                // Set before the request is sent. Any reply or error clears it again.
                loading = true;
                loadNotifications();
            }

        });
    }

    /**
     * Requests page pageNo and appends the results to items. The body holds PageNo, RowCount (the
     * configured page size), one WHERE search row matching NOT_CUST_ID against getServerSysId, and
     * an OrderBy on DET_ID descending. An exception while building the request is shown in an
     * error dialog, and the request is then not sent.
     */
    private void loadNotifications() {
        try {
            JSONObject jsonReq = new JSONObject();
            jsonReq.put("PageNo", pageNo);
            jsonReq.put("RowCount", AppConfig.getInstance(context).getPageSize());

            JSONArray searches = new JSONArray();
            JSONObject jsonSerachRow = new JSONObject();
            jsonSerachRow.put("ConditionRow", "WHERE");
            jsonSerachRow.put("QueryColumn", "NOT_CUST_ID");
            jsonSerachRow.put("SearchTextList", new JSONArray());
            jsonSerachRow.put("SearchText", AppConfig.getInstance(context).getServerSysId());
            jsonSerachRow.put("SearchText1", "");
            jsonSerachRow.put("ConditionColumn", "=");
            jsonSerachRow.put("DataType", "STRING");
            searches.put(jsonSerachRow);
            jsonReq.put("Search", searches);

            JSONArray orderRows = new JSONArray();
            JSONObject jsonOrderRow = new JSONObject();
            jsonOrderRow.put("OrderColumn", "DET_ID");
            jsonOrderRow.put("OrderType", "DESC");
            orderRows.put(jsonOrderRow);
            jsonReq.put("OrderBy", orderRows);

            // The endpoint is the base URL, then the promotion API path, then the fixed resource
            // name. The listener below receives the reply text or an error message.
            String url = AppConfig.getInstance(context).getBaseUrl() + AppConfig.getInstance(context).getPromotionApiPath() + "TbPromo/TbNotifyRead";
            new HttpRequestTask(context, new HttpRequestTask.ResponseListener() {
                @Override
                public void onSuccess(String response) {
                    // Cleared first, so a reply that fails to parse still lets the scroll listener
                    // ask again.
                    loading = false;
                    try {
                        JSONObject respObj = new JSONObject(response);
                        // Rows are appended only when the server reports ValidationSuccess.
                        // Otherwise the error branch runs and nothing is appended.
                        if (respObj.getBoolean("ValidationSuccess")) {
                            JSONArray returnRows = respObj.getJSONArray("ReturnRows");
                            for (int i=0; i<returnRows.length(); i++) {
                                // getString throws if a key is missing. The loop then stops, rows
                                // already appended stay in items, pageNo is not advanced and the
                                // adapter is not notified.
                                JSONObject jsonItem = returnRows.getJSONObject(i);
                                String date = jsonItem.getString("D_NOT_CR_DT");
                                // Reformats the server timestamp for display, from the
                                // "yyyy-MM-dd'T'HH:mm:ss" pattern to "dd MMM yyyy hh:mm:ss a".
                                String dateStr = AppUtils.convertDate(date, "yyyy-MM-dd'T'HH:mm:ss", "dd MMM yyyy hh:mm:ss a");
                                String notImageUrl = jsonItem.getString("NOT_IMAGE_URL");
                                // The constructor takes message, read flag, return id, heading,
                                // date text, image url, in that order.
                                items.add(new NotificationItem(jsonItem.getString("NOT_MESSAGE"), jsonItem.getString("NOT_READ"), jsonItem.getString("NOT_RET_ID"), jsonItem.getString("NOT_HEADING"), dateStr, notImageUrl));
                            }
                            // Advances on every successful reply, even one with no rows. With a
                            // page size of 20, a reply of 20 rows leaves lastPage false and a reply
                            // of 7 sets it true.
                            pageNo ++;
                            // set when the server returned fewer rows than a full page
                            lastPage = returnRows.length() != AppConfig.getInstance(context).getPageSize();
                            loading = false;
                            // This is a full refresh rather than a range insert, so every visible
                            // row is rebound, including rows from earlier pages.
                            adapter.notifyDataSetChanged();
                        } else {
                            String errorStr = respObj.getString("ErrorString");
                            // A failed validation whose ErrorString is the literal text "null"
                            // shows nothing.
                            if (!errorStr.equalsIgnoreCase("null")) {
                                // Thrown so the shared catch below shows the server's message in
                                // the error dialog.
                                throw new Exception(respObj.getString("ErrorString"));
                            }
                        }
                    } catch (Exception ex) {
                        ActivityDialogs.showErrorDialog(context, "Fresh Press Laundry", ex.getMessage());
                    }
                }

                @Override
                public void onError(String error) {
                    loading = false;
                    // Transport failures arrive here as a plain message. pageNo and lastPage are
                    // untouched, so the next loadMore asks for the same page again.
                    ActivityDialogs.showErrorDialog(context, "Fresh Press Laundry", error);
                }
            }, url, jsonReq, HttpRequestTask.defaultRequestType).execute();
        } catch (Exception ex) {
            ActivityDialogs.showErrorDialog(context, "Fresh Press Laundry", ex.getMessage());
        }
    }

    /**
     * One notification row as parsed from a reply. A readFlag of exactly "N" marks it unread for
     * the adapter.
     */
    public class NotificationItem {
        public String message;
        public String dateText;
        public String heading;
        public String imageUrl;
        public String returnId;
        public String readFlag;
        public Boolean removed = false;

        public NotificationItem(String message, String readFlag, String returnId, String heading, String dateText, String imageUrl) {
            this.message = message;
            this.readFlag = readFlag;
            this.returnId = returnId;
            this.heading = heading;
            this.dateText = dateText;
            this.imageUrl = imageUrl;
        }
    }

    /**
     * Binds notifications to rows of list_notifications. It reads the list it was given by
     * reference, so pages appended by loadNotifications appear after notifyDataSetChanged without
     * a new adapter.
     */
    public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {
        private final Context context;
        private final List<NotificationItem> items;

        public NotificationAdapter(Context context, List<NotificationItem> items) {
            this.context = context;
            this.items = items;
        }

        public class NotificationViewHolder extends RecyclerView.ViewHolder {
            ImageView image;
            TextView title;
            TextView date;
            ImageView removeIcon;

            public NotificationViewHolder(@NonNull View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.imgTitle);
                title = itemView.findViewById(R.id.txtMsg);
                date = itemView.findViewById(R.id.txtDate);
                removeIcon = itemView.findViewById(R.id.imgNotRemove);
            }
        }

        @NonNull
        @Override
        public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_notifications, parent, false);
            return new NotificationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull NotificationViewHolder holder, int position) {
            try {
                // The adapter position is stored as the tag on both the row and its remove icon.
                // The click handlers read it back to find the item, so it reflects the position at
                // the last bind.
                holder.itemView.setTag(position);
                holder.removeIcon.setTag(position);

                NotificationItem item = items.get(position);
                holder.title.setText(item.heading);
                holder.date.setText(item.dateText);
                // Only the exact value "N" counts as unread: it gets the unread icon, a bold
                // heading and the green_extra_light_1 background. Any other value, including
                // lowercase "n", is shown as read. A null readFlag throws here and is reported by
                // the catch below.
                holder.image.setImageResource(item.readFlag.equals("N") ? R.drawable.png_notifica_unread : R.drawable.png_notifica_read);
                holder.title.setTypeface(null, item.readFlag.equals("N") ? Typeface.BOLD : Typeface.NORMAL);
                holder.itemView.setBackgroundColor(getResources().getColor(item.readFlag.equals("N") ? R.color.green_extra_light_1 : R.color.green_extra_light_2));

                // Listeners are assigned again on every bind because holders are recycled between
                // positions.
                holder.itemView.setOnClickListener(v -> onItemClick(v));
                holder.removeIcon.setOnClickListener(v -> onRemoveClick(v));
            } catch (Exception ex) {
                ActivityDialogs.showErrorDialog(context, "", ex.getMessage());
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        private void onItemClick(View view) {
            try {
                // The tag is the Integer set in onBindViewHolder. toString followed by parseInt
                // turns it back into the index into items.
                int position = Integer.parseInt(view.getTag().toString());
                NotificationItem item = items.get(position);
                showNotificationDialog(item.heading, item.message, item.dateText, item.imageUrl);
            } catch (Exception e) {
                ActivityDialogs.showErrorDialog(context, "", e.getMessage());
            }
        }

        private void onRemoveClick(View view) {
            try {
                int position = Integer.parseInt(view.getTag().toString());
                NotificationItem item = items.get(position);

            } catch (Exception e) {
                ActivityDialogs.showErrorDialog(context, "", e.getMessage());
            }
        }

    }

    /**
     * Shows one notification in a full-width dialog with the list_notification layout. Because it
     * is not cancelable, back presses and outside taps leave it open, and only the Close button
     * dismisses it. The message goes through Html.fromHtml, so markup in it is rendered as
     * formatting rather than shown as text.
     */
    public void showNotificationDialog(final String heading, final String msg, final String date, final String imageUrl) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.list_notification);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(false);
        dialog.show();

        TextView title = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView message = (TextView) dialog.findViewById(R.id.tvMessage);
        TextView dateText = (TextView) dialog.findViewById(R.id.tvDate);
        Button btnClose = (Button) dialog.findViewById(R.id.btnClose);
        ImageView bigPicture = dialog.findViewById(R.id.imgBigPicture);

        title.setText(heading);
        message.setText(Html.fromHtml(msg));
        dateText.setText(date);
        btnClose.setText("Close");
        btnClose.setOnClickListener(v -> dismissDialog(dialog, v));
    }

    /**
     * Static, so the click lambda captures only the dialog. The view argument is not used.
     */
    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);

        recyclerView = view.findViewById(R.id.rv_notifications);

        layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // onCreateView runs again each time the view is recreated. A new adapter is then built
        // over the same items list, which keeps rows already loaded.
        adapter = new NotificationAdapter(context, items);
        recyclerView.setAdapter(adapter);

        setupScrollListener();

        // The first request is sent without setting loading. The scroll listener sets loading only
        // for the requests it triggers.
        loadNotifications();

        return view;
    }
}
