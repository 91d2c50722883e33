/*
 * Shows the customer's notifications in a paged list and lets the user open or delete each one.
 * onCreate wires the RecyclerView to the shared notifications list, requests the first page, and
 * adds a scroll listener that calls loadNotifications again. That listener is held back by the
 * loading and lastPage flags. Each page's rows are appended, pageNo moves on, and the adapter is
 * refreshed. Tapping a row shows it in a dialog and, if it is unread, marks it read on the server;
 * the delete icon asks the server to delete it. Both actions go through updateNotification, which
 * changes the local item only after the server confirms.
 */
package com.dalnonix.champions;

import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.util.Pair;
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

public class ActivityAppNotification extends AppCompatActivity {

    // Layout Manager
    LinearLayoutManager layoutManager;
    // Adapter for the list
    NotificationAdapter adapter;
    // Notifications list view
    RecyclerView recyclerView;
    // SwitchCompat Toggle
    SwitchCompat toggleSwitch;
    // Session
    AppConfig session;
    /**
     * Next page to request, starting at 1. It is raised only after a successful page load.
     */
    Integer pageNo = 1;
    /**
     * Set true just before a request and false when the request answers, fails, or cannot be
     * built, so the scroll listener does not ask for another page while one is pending.
     */
    Boolean loading = false;
    /**
     * Becomes true when a page's row count differs from the page size, for example 7 rows with a
     * page size of 10. After that the scroll listener stops asking for more.
     */
    boolean lastPage = false;

    // List for notifications
    List<NotificationItem> notifications = new ArrayList<>();

    //region App Initialization
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_notifications);

            session = AppConfig.getInstance(this);

            //region Initialize Notifications
            toggleSwitch = findViewById(R.id.switch_ON_OFF);
            recyclerView = findViewById(R.id.rv_notifications);
            layoutManager = new LinearLayoutManager(ActivityAppNotification.this, RecyclerView.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            // The adapter gets this same list object, so appending to notifications and calling
            // notifyDataSetChanged is enough to show new rows.
            adapter = new NotificationAdapter(this, notifications);
            recyclerView.setAdapter(adapter);
            //endregion

            setupBackButton();
            // The first page is requested before setupPaging adds the scroll listener.
            loadNotifications();
            setupIcons();
            setupPaging();
        } catch (Exception e) {
            ActivityDialogs.showErrorDialog(this, "Fresh Press Laundry", e.getMessage());
        }
    }
    //endregion

    // region Event Handling
    private void onBackClick(View view) {
        closeScreen();
    }

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private void closeScreen() {
        // Closes through finishAfterTransition, which home, back and the back key all share.
        finishAfterTransition();
    }

    private void onHomeClick(View view) {
        closeScreen();
    }

    private void onPriceListClick(View view) {

        Intent intent = new Intent(ActivityAppNotification.this, ActivityAppPriceList.class);
        // SHOW_BOTTOM_MENU is passed to the next screen. The same fade animation is used for
        // entering and leaving.
        intent.putExtra("SHOW_BOTTOM_MENU", true);

        Bundle options = ActivityOptions.makeCustomAnimation(getApplicationContext(),
                R.anim.fade_in_anim,
                R.anim.fade_in_anim).toBundle();

        startActivity(intent, options);
        // This screen closes after the price list opens, so it is not left underneath it.
        closeScreen();

    }

    private void onProfileClick(View view) {

        closeScreen();
        // Opens the profile screen with the same extra and fade animation as the price list.
        Intent intent = new Intent(ActivityAppNotification.this, ActivityAppProfile.class);

        View sharedView = findViewById(R.id.imgPriceList);
        String transitionName = "price_list";
        Pair.create(sharedView, transitionName);
        ActivityOptions activityOptions = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.fade_in_anim, R.anim.fade_in_anim);
        Bundle options = activityOptions.toBundle();
        intent.putExtra("SHOW_BOTTOM_MENU", true);

        startActivity(intent, options);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            closeScreen();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    //endregion

    // region Support Methods

    //region openDetailDialog

    /**
     * Shows a notification in a dialog.
     *
     * @param title    notification heading
     * @param message  notification text, as HTML
     * @param date     formatted creation date
     * @param imageUrl image location of the notification
     */
    public void showDetailDialog(String title, String message, String date, String imageUrl) {

        // Create dialog
        Dialog dialog = new Dialog(ActivityAppNotification.this, android.R.style.Theme_Dialog);
        // No title bar and a transparent window background, so only the layout shows. Width fills
        // the screen and height fits the content.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.list_notification);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Not cancelable, so the back key and taps outside do not close it; only the Close button
        // dismisses it.
        dialog.setCancelable(false);
        dialog.show();

        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        TextView tvMessage = dialog.findViewById(R.id.tvMessage);
        TextView tvDate = dialog.findViewById(R.id.tvDate);

        Button btnDone = dialog.findViewById(R.id.btnClose);
        ImageView imgBigPicture = dialog.findViewById(R.id.imgBigPicture);

        tvTitle.setText(title);
        // The message is rendered as HTML, so tags in it become formatting instead of plain text.
        tvMessage.setText(Html.fromHtml(message));
        tvDate.setText(date);

        btnDone.setText("Close");

        btnDone.setOnClickListener((v) -> {
            ActivityAppNotification.dismissDialog(dialog, v);
        });

    }
    //endregion

    //region Setting Up Screen
    // Loads the next page when the list is scrolled to its end
    private void setupPaging() {
        // isLoading and isLastPage read the activity's fields at the moment they are called. The
        // listener therefore sees loading as soon as loadNotifications sets it, and sees lastPage
        // once a short page arrives.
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
                loadNotifications();
            }
        });
    }

    private void setupBackButton() {
        try {
            ImageView backButton = findViewById(R.id.imgBack);
            TextView textView = findViewById(R.id.tvTitle);
            textView.setText(getString(R.string.title_activity_notifications));
            backButton.setOnClickListener(ActivityAppNotification.this::onBackClick);
        } catch (Exception ex) {
            ActivityDialogs.showErrorDialog(ActivityAppNotification.this, "Fresh Press Laundry", ex.getMessage());
        }
    }

    private void setupIcons() {

        try {
            ImageView notificationIcon = findViewById(R.id.imgNotification);
            // The bottom-bar inbox icon is shown in green on this screen. Home closes the screen,
            // while profile and price list open their own screens.
            notificationIcon.setImageResource(R.drawable.png_inbox_green);
            findViewById(R.id.imgHome).setOnClickListener(ActivityAppNotification.this::onHomeClick);
            findViewById(R.id.imgUserProfile).setOnClickListener(ActivityAppNotification.this::onProfileClick);
            findViewById(R.id.imgPriceList).setOnClickListener(ActivityAppNotification.this::onPriceListClick);
        } catch (Exception e) {
            ActivityDialogs.showErrorDialog(this, "Fresh Press Laundry", e.getMessage());
        }
    }

    //endregion
    // endregion

    //region CallBack Methods
    private void loadNotifications() {

        try {

            JSONObject requestData = new JSONObject();
            // RowCount is the session page size, the same value that the row count is later
            // compared with to detect the last page.
            requestData.put("PageNo", pageNo);
            requestData.put("RowCount", session.getPageSize());

            JSONArray searchConditions = new JSONArray();

            // Only notifications whose NOT_CUST_ID equals the server system id, sorted by DET_ID
            // descending.
            JSONObject searchCondition1 = new JSONObject();
            searchCondition1.put("ConditionRow", "WHERE");
            searchCondition1.put("QueryColumn", "NOT_CUST_ID");
            searchCondition1.put("SearchTextList", new JSONArray());
            searchCondition1.put("SearchText", session.getServerSysId());

            searchCondition1.put("SearchText1", "");
            searchCondition1.put("ConditionColumn", "=");
            searchCondition1.put("DataType", "STRING");
            searchConditions.put(searchCondition1);

            requestData.put("Search", searchConditions);

            JSONArray orderCondition = new JSONArray();
            JSONObject sort1 = new JSONObject();
            sort1.put("OrderColumn", "DET_ID");
            sort1.put("OrderType", "DESC");
            orderCondition.put(sort1);

            requestData.put("OrderBy", orderCondition);

            String requestUrl = session.getBaseUrl() + session.getPromotionApiPath() + "TbPromo/TbNotifyRead";
            // Set before the task is built. The current value is also handed to the task.
            loading = true;

            HttpRequestTask requestTask = new HttpRequestTask(ActivityAppNotification.this, new HttpRequestTask.ResponseListener() {
                @Override
                public void onSuccess(String response) {

                    loading = false;
                    try {

                        JSONObject resultJson = new JSONObject(response);
                        if (resultJson.getBoolean("ValidationSuccess")) {

                            JSONArray rows = resultJson.getJSONArray("ReturnRows");
                            for (int i = 0; i < rows.length(); i++) {

                                JSONObject row = rows.getJSONObject(i);
                                // The creation time arrives as yyyy-MM-dd'T'HH:mm:ss and is shown
                                // as a two-digit day, short month name, year, and 12-hour time
                                // with AM/PM.
                                String dateValue =
                                        AppUtils.convertDate(
                                                row.getString("D_NOT_CR_DT"),
                                                "yyyy-MM-dd'T'HH:mm:ss",
                                                "dd MMM yyyy hh:mm:ss a");

                                String imageLocation = row.getString("NOT_IMAGE_URL");

                                // Rows are appended, so earlier pages stay in the list.
                                notifications.add(new NotificationItem(
                                        row.getString("NOT_MESSAGE"),
                                        row.getString("NOT_READ"),
                                        row.getString("NOT_RET_ID"),
                                        row.getString("NOT_HEADING"),
                                        dateValue,
                                        imageLocation));

                            }

                            // With a page size of 10, a page of 10 rows moves pageNo from 1 to 2
                            // and leaves lastPage false, while a page of 4 sets lastPage true. A
                            // full final page leaves lastPage false, so one more request returns 0
                            // rows and only then sets it.
                            pageNo = pageNo + 1;
                            lastPage = rows.length() != session.getPageSize();
                            loading = false;

                            adapter.notifyDataSetChanged();

                        } else {
                            // org.json returns the text "null" for a JSON null, so a failed
                            // validation with no error text is ignored silently. Any other error
                            // text is shown.
                            if (!resultJson.getString("ErrorString").equalsIgnoreCase("null")) {
                                throw new Exception(resultJson.getString("ErrorString"));
                            }
                        }

                    } catch (Exception e) {
                        ActivityDialogs.showErrorDialog(ActivityAppNotification.this, "Fresh Press Laundry", e.getMessage());
                    }

                }

                @Override
                public void onError(String error) {
                    // pageNo is left unchanged on error, so the next scroll asks for the same page
                    // again.
                    loading = false;
                    ActivityDialogs.showErrorDialog(ActivityAppNotification.this, "", error);
                }
            }, requestUrl, requestData, HttpRequestTask.defaultRequestType, loading);

            requestTask.execute();

        } catch (Exception ex) {
            ActivityDialogs.showErrorDialog(ActivityAppNotification.this, "Fresh Press Laundry", ex.getMessage());
            loading = false;
        }

    }
    //endregion

    private void updateNotification(String status, String notifyId, int position) {

        // An empty status marks the item read and "DELETE" deletes it. position picks the item at
        // the moment of the call.
        try {
            // The row itself is kept: an earlier delete may move it before the reply comes.
            NotificationItem item = notifications.get(position);

            JSONObject requestData = new JSONObject();
            requestData.put("CustID", session.getServerSysId());
            requestData.put("NotifyID", notifyId);
            // An empty status sends no Status field; the reply handling below tells read from
            // delete by status alone.
            if (status.length() > 0) {
                requestData.put("Status", status);
            }

            String requestUrl = session.getBaseUrl() + session.getPromotionApiPath() + "TbPromo/TbNotifyUpdate";

            HttpRequestTask requestTask = new HttpRequestTask(ActivityAppNotification.this, new HttpRequestTask.ResponseListener() {
                @Override
                public void onSuccess(String response) {

                    try {

                        JSONObject resultJson = new JSONObject(response);
                        if (resultJson.getBoolean("ValidationSuccess")) {

                            if (status.equalsIgnoreCase("DELETE")) {
                                // Removing the item shifts later items up by one, and
                                // notifyDataSetChanged rebinds them so their tags match again.
                                notifications.remove(item);
                            } else {
                                // Any status other than DELETE, including the empty one sent by
                                // taps, marks the item read locally by setting "Y".
                                item.readFlag = "Y";
                            }
                            // The refresh redraws every row, so icon, bold title and background
                            // follow the new read state.
                            adapter.notifyDataSetChanged();

                        } else {
                            if (!resultJson.getString("ErrorString").equalsIgnoreCase("null")) {
                                throw new Exception(resultJson.getString("ErrorString"));
                            }
                        }
                    } catch (Exception e) {
                        ActivityDialogs.showErrorDialog(ActivityAppNotification.this, "", e.getMessage());
                    }

                }

                @Override
                public void onError(String error) {
                    ActivityDialogs.showErrorDialog(ActivityAppNotification.this, "", error);
                }
            }, requestUrl, requestData, HttpRequestTask.defaultRequestType);

            requestTask.execute();

        } catch (Exception e) {
            ActivityDialogs.showErrorDialog(this, "", e.getMessage());
        }

    }

    // region List Handling
    // NotificationAdapter - binds the notifications to the list and handles their events
    public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationHolder> {

        // Context and all the notifications list
        private final Context context;
        /**
         * Same list object as the activity's notifications, so both see the same adds and removes.
         */
        private final List<NotificationItem> notifications;

        // NotificationHolder for the UI Binding
        public class NotificationHolder extends RecyclerView.ViewHolder {

            ImageView icon;
            ImageView removeIcon;
            TextView titleText;
            TextView dateText;

            public NotificationHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.imgTitle);
                titleText = itemView.findViewById(R.id.txtMsg);
                dateText = itemView.findViewById(R.id.txtDate);
                removeIcon = itemView.findViewById(R.id.imgNotRemove);
            }
        }

        public NotificationAdapter(Context context, List<NotificationItem> notifications) {
            this.context = context;
            this.notifications = notifications;
        }

        //region Event Handling
        private void onItemClick(View view) {
            try {
                // The position comes from the tag set at bind time, not from the holder. It is
                // stored as an Integer and read back through its text.
                int position = Integer.parseInt(view.getTag().toString());
                NotificationItem selectedItem = notifications.get(position);
                showDetailDialog(selectedItem.title, selectedItem.message, selectedItem.date, selectedItem.imageUrl);

                // Only unread items ("N") trigger a server update; the dialog is shown either way.
                if (selectedItem.readFlag.equals("N")) {
                    updateNotification("", selectedItem.notificationId, position);
                }

            } catch (Exception ex) {
                ActivityDialogs.showErrorDialog(context, "", ex.getMessage());
            }
        }

        private void onDeleteClick(View view) {
            try {
                int position = Integer.parseInt(view.getTag().toString());
                NotificationItem selectedItem = notifications.get(position);
                // The item is removed only after the server confirms the delete.
                updateNotification("DELETE", selectedItem.notificationId, position);
            } catch (Exception ex) {
                ActivityDialogs.showErrorDialog(context, "", ex.getMessage());
            }
        }
        //endregion

        //region Adapter Methods
        @Override
        public void onBindViewHolder(NotificationHolder holder, int position) {

            try {

                // Both tags hold the bind-time position that the click handlers use to find the
                // item. That is why every change to the list is followed by notifyDataSetChanged.
                holder.itemView.setTag(position);
                holder.removeIcon.setTag(position);

                NotificationItem item = notifications.get(position);

                holder.titleText.setText(item.title);
                holder.dateText.setText(item.date);

                // A readFlag of "N" gets the unread icon, a bold title and the light_1 background.
                // Any other value is drawn as read.
                holder.icon.setImageResource(item.readFlag.equals("N") ? R.drawable.png_notifica_unread : R.drawable.png_notifica_read);

                holder.titleText.setTypeface(null, item.readFlag.equals("N") ? Typeface.BOLD : Typeface.NORMAL);

                holder.itemView.setBackgroundColor(getResources().getColor(item.readFlag.equals("N") ? R.color.green_extra_light_1 : R.color.green_extra_light_2));

                // The listeners are set again on every bind, each replacing the one left by the
                // row's previous item.
                holder.itemView.setOnClickListener((v) -> {
                    onItemClick(v);
                });

                holder.removeIcon.setOnClickListener((v) -> {
                    onDeleteClick(v);
                });

            } catch (Exception ex) {
                ActivityDialogs.showErrorDialog(context, "", ex.getMessage());
            }

        }

        @Override
        public NotificationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_notifications, parent, false);
            return new NotificationHolder(view);
        }

        @Override
        public int getItemCount() {
            // Counts the shared list, so rows appended by loadNotifications show once the adapter
            // is notified.
            return notifications.size();
        }
        // endregion

    }

    // NotificationItem - a single notification
    public class NotificationItem {

        public String message;
        public String notificationId;
        public Boolean flagged = false;
        /**
         * Holds the server's NOT_READ text: "N" means unread, and it becomes "Y" once the server
         * confirms the read.
         */
        public String readFlag;
        public String title;
        public String date;
        public String imageUrl;

        public NotificationItem() {
        }

        public NotificationItem(String message, String readFlag, String notificationId, String title, String date, String imageUrl) {

            this.message = message;
            this.readFlag = readFlag;
            this.notificationId = notificationId;
            this.title = title;
            this.date = date;
            this.imageUrl = imageUrl;

        }

    }
    //endregion

}
