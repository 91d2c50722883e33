/*
 * Shows a price list of garment groups, each of which can expand into a table of item prices. On
 * create the screen reads the group-image base URL from the CC_SETUP table and starts an
 * asynchronous request. A successful response replaces every row of the local CC_PRICE_LIST table,
 * and the distinct group names then refill the shared `groups` list that the outer adapter draws.
 * Tapping a group flips its expanded flag and rebinds the list, and each expanded group queries
 * its own items from the local table into a nested list. Every navigation action ends in goBack,
 * which picks how to close from the SHOW_BOTTOM_MENU extra.
 */
package com.dalnonix.champions;

import android.app.ActivityOptions;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.AppConfig;
import app.core.ActivityDialogs;

public class ActivityAppPriceList extends AppCompatActivity {
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    PriceGroupAdapter adapter;
    AppConfig appConfig;
    /**
     * This same list instance is handed to PriceGroupAdapter in onCreate, so clearing and
     * refilling it in loadPriceList changes what the adapter shows once it is notified.
     */
    List<PriceGroup> groups = new ArrayList<>();
    /**
     * Stays empty when CC_SETUP has no image URL row; the adapter loads group images only when
     * this is non-empty.
     */
    String imageBaseUrl = "";

    /**
     * Set from the launching intent; it decides both whether the bottom bar is visible and how
     * goBack closes the screen.
     */
    Boolean showBottomMenu = false;

    /**
     * The click handlers are wired even when the bar is hidden, and any exception (for example a
     * missing view) is swallowed so the screen still opens.
     */
    private void setupBottomMenu(Boolean visibility) {
        try {
            int visibilityType = (visibility) ? View.VISIBLE : View.GONE;
            View bottomLayout = findViewById(R.id.layout_bottom);
            bottomLayout.setVisibility(visibilityType);

            // Set icon color
            ImageView imgPriceList = findViewById(R.id.imgPriceList);
            imgPriceList.setImageResource(R.drawable.png_doller_green);

            ImageView imgHome = (ImageView) findViewById(R.id.imgHome);
            imgHome.setOnClickListener(this::onHomeClicked);
            ImageView imgUserProfile = (ImageView) findViewById(R.id.imgUserProfile);
            imgUserProfile.setOnClickListener(this::onProfileClicked);
            ImageView imgNotification = (ImageView) findViewById(R.id.imgNotification);
            imgNotification.setOnClickListener(this::onNotificationClicked);

        } catch (Exception ex) {
        }
    }

    /**
     * The request runs asynchronously; the listener's onSuccess does all parsing, storing and list
     * refreshing, while exceptions thrown while building or starting the task are shown as a
     * toast.
     */
    private void loadPriceList() {
        try {
            String url = appConfig.getBaseUrl() + appConfig.getApiPath() + "TbMobGarPrice/TbMobGarPriceRead";
            HttpRequestTask task = new HttpRequestTask(this, new HttpRequestTask.ResponseListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject responseObject = new JSONObject(response);
                        // A false ValidationSuccess throws with the server's ErrorString, which
                        // the catch below shows in a dialog; because this happens before the clear
                        // and delete, the list and table keep their old contents.
                        if (!responseObject.getBoolean("ValidationSuccess")) {
                            throw new Exception(responseObject.getString("ErrorString"));
                        }
                        // Cleared before rebuilding so repeated loads do not duplicate groups.
                        groups.clear();

                        List<String> groupNames = new ArrayList<String>();
                        // Delete the records first before processing the incoming records
                        SQLiteDatabase db = appConfig.getDatabaseFromContext(ActivityAppPriceList.this);
                        // Wiping the table first means groups or items the server no longer
                        // returns disappear. If parsing fails partway through, rows inserted
                        // before the failure stay, since the loop runs outside any transaction.
                        db.execSQL("DELETE FROM CC_PRICE_LIST");

                        // Process each group name
                        JSONObject jsonObject = responseObject.getJSONObject("ReturnRow");
                        Iterator<String> keys = jsonObject.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            groupNames.add(key);
                            JSONArray itemsList = new JSONArray(jsonObject.getString(key));
                            for (int i = 0; i < itemsList.length(); i++) {
                                JSONObject priceList = itemsList.getJSONObject(i);

                                ContentValues contentValues = new ContentValues();
                                // The stored group name comes from each item's GARMENT_GROUP
                                // field, not from the ReturnRow key, and grouping below depends
                                // only on this column.
                                contentValues.put("PL_GROUP_NAME", priceList.getString("GARMENT_GROUP"));
                                contentValues.put("PL_ITEM_NAME", priceList.getString("GARMENT_NAME"));
                                contentValues.put("PL_ITEM_ID", priceList.getString("SYS_ID"));
                                // Prices are kept as the strings received and are shown unchanged
                                // in the nested list.
                                contentValues.put("PL_IRONING_PRICE", priceList.getString("IRONING_PRICE"));
                                contentValues.put("PL_DRYCLEANING_PRICE", priceList.getString("DRYCLEANING_PRICE"));

                                appConfig.getDatabase().insert("CC_PRICE_LIST", null, contentValues);
                            }
                        }

                        // Load the category names from database
                        SQLiteDatabase database = appConfig.getDatabaseFromContext(ActivityAppPriceList.this);
                        // Groups come from the table rather than the JSON keys, so a key with an
                        // empty array yields no group. With no ORDER BY, the order is whatever
                        // SQLite returns.
                        String sql = "SELECT DISTINCT PL_GROUP_NAME FROM CC_PRICE_LIST";
                        Cursor cursor = database.rawQuery(sql, null);
                        // The count check keeps moveToFirst and the do-while from reading an empty
                        // result.
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            do {
                                // Each group starts collapsed with the code "Q".
                                groups.add(new PriceGroup(cursor.getString(0), "Q", false));
                            } while (cursor.moveToNext());
                        }
                        cursor.close();

                        // Reached only on the success path; a failure leaves the adapter
                        // unnotified.
                        adapter.notifyDataSetChanged();
                    } catch (Exception ex) {
                        ActivityDialogs.showErrorDialog(ActivityAppPriceList.this, "", ex.getMessage());
                    }
                }

                @Override
                public void onError(String errorMessage) {

                }
            }, url, null, HttpRequestTask.defaultRequestType);
            task.execute();
        } catch (Exception ex) {
            Toast.makeText(getBaseContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Failures here are shown in an error dialog instead of being swallowed.
     */
    private void setupToolbar() {
        try {
            ImageView imgBack = (ImageView) findViewById(R.id.imgBack);

            TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
            tvTitle.setText("Price List");

            imgBack.setOnClickListener(this::onBackClicked);
        } catch (Exception ex) {
            ActivityDialogs.showErrorDialog(ActivityAppPriceList.this, "Example Laundry", ex.getMessage());
        }
    }

    /**
     * Without the bottom bar the screen finishes with a slide-to-right exit animation; with it,
     * finishAfterTransition closes it instead.
     */
    private void goBack() {
        if (!showBottomMenu) {
            this.finish();
            overridePendingTransition(0, R.anim.slide_to_right_full);
        } else {
            this.finishAfterTransition();
        }
    }

    private void onHomeClicked(View view) {
        goBack();
    }

    /**
     * Opens the profile screen with its bottom bar shown and a fade, then closes this screen, so
     * bottom-bar screens replace one another rather than stacking.
     */
    private void onProfileClicked(View view) {
        Intent intent = new Intent(this, ActivityAppProfile.class);
        intent.putExtra("SHOW_BOTTOM_MENU", true);
        startActivity(intent, ActivityOptions.makeCustomAnimation(this.getApplicationContext(), R.anim.fade_in_anim, R.anim.fade_in_anim).toBundle());

        goBack();
    }

    /**
     * Works like onProfileClicked, but passes no SHOW_BOTTOM_MENU extra.
     */
    private void onNotificationClicked(View view) {
        Intent intent = new Intent(this, ActivityAppNotification.class);
        startActivity(intent, ActivityOptions.makeCustomAnimation(this.getApplicationContext(), R.anim.fade_in_anim, R.anim.fade_in_anim).toBundle());

        goBack();
    }


    private void onBackClicked(View view) {
        goBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price_list);

        // A missing extra gives false, so a plain launch shows no bottom bar and closes with the
        // slide animation.
        showBottomMenu = (getIntent().hasExtra("SHOW_BOTTOM_MENU")) ? getIntent().getExtras().getBoolean("SHOW_BOTTOM_MENU") : false;

        appConfig = AppConfig.getInstance(ActivityAppPriceList.this);

        recyclerView = (RecyclerView) findViewById(R.id.rvPriceList);
        layoutManager = new LinearLayoutManager(ActivityAppPriceList.this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter holds a reference to `groups`, which is still empty here and is filled later
        // by loadPriceList.
        adapter = new PriceGroupAdapter(ActivityAppPriceList.this, groups);
        recyclerView.setAdapter(adapter);

        // Build the title text
        String title = "Price Guide (" + appConfig.getCurrency() + ")   * VAT inclusive";
        SpannableString spanString = new SpannableString(title);
        spanString.setSpan(new RelativeSizeSpan(0.5f), 12,
                spanString.length(), 0);
        spanString.setSpan(new ForegroundColorSpan(Color.WHITE), 12,
                spanString.length(), 0);

        // Load the base URL for images from the CC_SETUP
        SQLiteDatabase database = appConfig.getDatabaseFromContext(ActivityAppPriceList.this);
        // The stored value is a path appended to the app's base URL; with no row, imageBaseUrl
        // stays empty.
        String sql = "SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE ='CAT_IMAGE_URL_NEW'";
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            imageBaseUrl = appConfig.getBaseUrl() + cursor.getString(0);
        }
        cursor.close();

        // loadPriceList only starts the request, so the bottom bar is set up before any price data
        // arrives.
        setupToolbar();
        loadPriceList();
        setupBottomMenu(showBottomMenu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key goes through goBack so it closes the screen the same way as the
        // toolbar button; returning true consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * One collapsible row of the outer list; `expanded` is toggled by a tap and read on every
     * bind.
     */
    public class PriceGroup {
        public String groupName;
        public boolean expanded;
        public String code;

        public PriceGroup(String groupName, String code, Boolean expanded) {
            setGroupName(groupName);
            setCode(code);
            setExpanded(expanded);
        }

        public PriceGroup() {
        }

        public String getGroupName() {
            return groupName;
        }

        public Boolean getExpanded() {
            return expanded;
        }

        public void setCode(String val) {
            code = val;
        }

        public void setGroupName(String val) {
            groupName = val;
        }

        public void setExpanded(Boolean val) {
            expanded = val;
        }
    }

    /**
     * One row of a group's nested table; the same type also carries the column labels for the
     * header row.
     */
    public class PriceItem {
        public String itemName;
        public String pressingPrice;
        public String dryCleaningPrice;

        public PriceItem(String itemName, String pressingPrice, String dryCleaningPrice) {
            this.itemName = itemName;
            this.pressingPrice = pressingPrice;
            this.dryCleaningPrice = dryCleaningPrice;
        }

        public PriceItem() {
        }
    }

    /**
     * Binds the outer group list. Each row holds its own RecyclerView, which is filled from the
     * local table only while that group is expanded.
     */
    public class PriceGroupAdapter extends RecyclerView.Adapter<PriceGroupAdapter.GroupViewHolder> {
        private final List<PriceGroup> groups;
        private final Context context;

        public PriceGroupAdapter(Context context, List<PriceGroup> items) {
            this.context = context;
            this.groups = items;
        }

        /**
         * The tag holds the adapter position set during binding. notifyDataSetChanged rebinds
         * every row, so every expanded group re-queries its items.
         */
        private void onGroupClicked(View view) {
            try {
                int tag = (int) view.getTag();

                PriceGroup group = groups.get(tag);
                groups.get(tag).setExpanded(!group.expanded);
                notifyDataSetChanged();
            } catch (Exception ex) {
                ActivityDialogs.showErrorDialog(context, "Example Laundry", ex.getMessage());
            }
        }

        @Override
        public void onBindViewHolder(@NonNull GroupViewHolder holder, int position) {
            try {
                // Stored so onGroupClicked can find which group was tapped.
                holder.itemView.setTag(position);
                PriceGroup group = groups.get(position);
                holder.groupNameView.setText(group.getGroupName());

                // Fetch the group image from the server
                if (imageBaseUrl.length() > 0) {
                    // The image file name is the shown group name with spaces, slashes, commas and
                    // ampersands turned into underscores; for example, "Bed & Bath" becomes
                    // "Bed___Bath.png".
                    String imageName = holder.groupNameView.getText().toString().replace(" ", "_")
                            .replace("/", "_").replace(",", "_")
                            .replace("&", "_");
                    String imageUrl = imageBaseUrl + imageName + ".png";
                    Picasso.get().load(imageUrl).into(holder.groupImage);
                }

                // The arrow and the nested list both follow the expanded flag, and collapsed rows
                // skip the database query entirely.
                holder.arrowIcon.setImageDrawable(getResources().getDrawable(group.getExpanded() ? R.drawable.arrowdown : R.drawable.arrow_right));
                holder.itemsList.setVisibility(group.getExpanded() ? View.VISIBLE : View.GONE);
                if (group.getExpanded()) {
                    List<PriceItem> dataList = new ArrayList<PriceItem>();
                    // Load the child items for the group
                    SQLiteDatabase db = appConfig.getDatabaseFromContext(context);
                    String sql = "SELECT PL_ITEM_NAME,PL_IRONING_PRICE,PL_DRYCLEANING_PRICE FROM CC_PRICE_LIST WHERE PL_GROUP_NAME = ?";
                    // The group name is passed as a bound argument, so names containing quotes
                    // still match.
                    Cursor cursor = db.rawQuery(sql, new String[]{holder.groupNameView.getText().toString()});
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        do {
                            // Add a header row before the first item
                            if (dataList.size() == 0) {
                                PriceItem header = new PriceItem("Item", "Pressing", "Dry Cleaning");
                                dataList.add(header);
                            }

                            PriceItem item = new PriceItem(cursor.getString(0), cursor.getString(1), cursor.getString(2));
                            dataList.add(item);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();

                    // Bind data to the adapter
                    LinearLayoutManager layoutManager = new LinearLayoutManager(ActivityAppPriceList.this, LinearLayoutManager.VERTICAL, false);
                    holder.itemsList.setLayoutManager(layoutManager);
                    recyclerView.setItemAnimator(new DefaultItemAnimator());

                    // The divider direction is taken from the outer list's vertical layout
                    // manager.
                    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(holder.itemsList.getContext(), ActivityAppPriceList.this.layoutManager.getOrientation());
                    // Holders are recycled, so this check keeps a reused nested list from
                    // collecting one more divider on each bind.
                    if (holder.itemsList.getItemDecorationCount() == 0) holder.itemsList.addItemDecoration(dividerItemDecoration);

                    PriceItemAdapter adapter = new PriceItemAdapter(context, dataList);
                    holder.itemsList.setAdapter(adapter);
                }

                // Set on every bind, because the same click handler serves every row and reads the
                // position from the tag.
                holder.itemView.setOnClickListener(this::onGroupClicked);
            } catch (Exception ex) {
                ActivityDialogs.showErrorDialog(context, "", ex.getMessage());
            }
        }

        @NonNull
        @Override
        public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

            View view = layoutInflater.inflate(R.layout.price_list_multiview, parent, false);
            return new GroupViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }

        /**
         * Holds the header views of a group row plus its nested RecyclerView.
         */
        public class GroupViewHolder extends RecyclerView.ViewHolder {
            TextView groupNameView;
            ImageView groupImage;
            ImageView arrowIcon;
            RecyclerView itemsList;

            public GroupViewHolder(View itemView) {
                super(itemView);
                groupImage = (ImageView) itemView.findViewById(R.id.ivProfile);
                groupNameView = (TextView) itemView.findViewById(R.id.tvItemGroup);
                arrowIcon = (ImageView) itemView.findViewById(R.id.ivImg);
                itemsList = (RecyclerView) itemView.findViewById(R.id.rvList);
            }
        }
    }

    /**
     * Binds one group's rows, where position 0 is the header built in onBindViewHolder above.
     */
    public class PriceItemAdapter extends RecyclerView.Adapter<PriceItemAdapter.ItemViewHolder> {
        private final List<PriceItem> items;

        private final Context context;

        public PriceItemAdapter(Context context, List<PriceItem> items) {
            this.context = context;
            this.items = items;
        }

        private static void onRowClicked(View view) {
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            try {
                holder.itemView.setTag(position);

                PriceItem item = items.get(position);
                // The transparent branch is needed because recycled row views may still carry the
                // header's grey background.
                if (position == 0)
                    holder.container.setBackgroundColor(getResources().getColor(R.color.grey_extra_light));
                else
                    holder.container.setBackgroundColor(Color.TRANSPARENT);

                holder.itemNameView.setText(item.itemName);
                holder.pressingPriceView.setText(item.pressingPrice);
                holder.dryCleaningPriceView.setText(item.dryCleaningPrice);

                holder.itemView.setOnClickListener(PriceItemAdapter::onRowClicked);
            } catch (Exception ex) {
                ActivityDialogs.showErrorDialog(ActivityAppPriceList.this, "", ex.getMessage());
            }
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

            View view = layoutInflater.inflate(R.layout.item_price_list_new_view, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }


        /**
         * Holds the three text columns and the row container whose background marks the header.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView itemNameView;
            TextView pressingPriceView;
            TextView dryCleaningPriceView;

            LinearLayout container;

            public ItemViewHolder(View itemView) {
                super(itemView);

                container = (LinearLayout) itemView.findViewById(R.id.ll_item_price);
                itemNameView = (TextView) itemView.findViewById(R.id.item);
                pressingPriceView = (TextView) itemView.findViewById(R.id.price);
                dryCleaningPriceView = (TextView) itemView.findViewById(R.id.price1);
            }
        }
    }
}
