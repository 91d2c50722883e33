/*
 * Shows garment prices as an expandable list of groups, and each group opens to a table of item
 * prices. onCreateView builds the list, reads the image base URL from the local CC_SETUP table and
 * calls loadPriceGroups. That method fetches the price list from the server, replaces the
 * CC_PRICE_LIST table with it and rebuilds the group list from the distinct group names stored
 * there. The local table is shared state: an expanded group reads its rows back from CC_PRICE_LIST
 * at bind time, so items appear only after a reply has been stored.
 */
package com.dalnonix.champions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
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

import app.core.ActivityDialogs;
import app.core.AppConfig;

public class PriceListFragment extends Fragment {

    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    PriceGroupAdapter groupAdapter;
    /**
     * Shared by reference with groupAdapter. loadPriceGroups clears and refills it in place, so
     * the adapter is never replaced.
     */
    List<PriceGroup> groups = new ArrayList<>();
    /**
     * Prefix for group images. It stays empty when CC_SETUP has no CAT_IMAGE_URL_NEW row, and
     * binding then loads no image.
     */
    String imageBaseUrl = "";

    Context context;

    public PriceListFragment(){}

    public PriceListFragment(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireContext throws IllegalStateException if the fragment is not attached. The host
        // context replaces any value the constructor set.
        context = requireContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_price_list, container, false);

        recyclerView = view.findViewById(R.id.rvPriceList);

        layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        groupAdapter = new PriceGroupAdapter(context, groups);
        recyclerView.setAdapter(groupAdapter);

        String message = "Price Guide (" + AppConfig.getInstance(context).getCurrency() + ")" + "   * VAT inclusive";
        SpannableString spannable = new SpannableString(message);

        spannable.setSpan(new RelativeSizeSpan(0.50f), 12, spannable.length(), 0);
        spannable.setSpan(new ForegroundColorSpan(Color.WHITE), 12, spannable.length(), 0);

        // Only the first row's CS_VALUE is used. It is joined directly to the base URL with no
        // separator added, so base B and value V give BV.
        Cursor catImageUrlCursor = AppConfig.getInstance(context).getDatabase().rawQuery("SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE ='CAT_IMAGE_URL_NEW'", null);
        if (catImageUrlCursor.getCount() > 0) {
            catImageUrlCursor.moveToFirst();
            imageBaseUrl = AppConfig.getInstance(context).getBaseUrl() + catImageUrlCursor.getString(0);
        }
        catImageUrlCursor.close();

        // The request is sent after imageBaseUrl is set, so groups bound from its reply already
        // see the prefix.
        loadPriceGroups();

        return view;
    }

    /**
     * Fetches the full price list with no request body. On ValidationSuccess it rebuilds both the
     * local table and the group list. An exception part way through leaves the table holding only
     * the rows inserted up to that point, and leaves the group list cleared. Transport errors
     * reach onError, which takes no action, so the screen keeps its current groups.
     */
    private void loadPriceGroups() {
        try {
            String url = AppConfig.getInstance(context).getBaseUrl() + AppConfig.getInstance(context).getApiPath() + "TbMobGarPrice/TbMobGarPriceRead";
            new HttpRequestTask(context, new HttpRequestTask.ResponseListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject respObj = new JSONObject(response);
                        if (respObj.getBoolean("ValidationSuccess")) {
                            // Cleared before the reply is read, so a reply that fails later leaves
                            // the list empty.
                            groups.clear();
                            JSONObject jsonItems;
                            JSONArray jsonGroup;
                            String groupName;
                            List<String> arrGroupName = new ArrayList<>();
                            // Every cached price row is deleted before inserting, so the table
                            // holds only this reply's rows.
                            AppConfig.getInstance(context).getDatabase().execSQL("DELETE FROM CC_PRICE_LIST");

                            // ReturnRow is an object keyed by group, and each value is a list of
                            // price rows. getString followed by new JSONArray accepts a value sent
                            // either as a JSON array or as a string holding JSON array text.
                            JSONObject jsonReturn = respObj.getJSONObject("ReturnRow");
                            Iterator<String> iter = jsonReturn.keys();
                            while (iter.hasNext()) {
                                groupName = iter.next();
                                arrGroupName.add(groupName);
                                jsonGroup = new JSONArray(jsonReturn.getString(groupName));
                                for (int i = 0; i < jsonGroup.length(); i++) {
                                    jsonItems = jsonGroup.getJSONObject(i);
                                    ContentValues cValues = new ContentValues();
                                    // The stored group name comes from each row's GARMENT_GROUP
                                    // field, not from the ReturnRow key it was listed under.
                                    cValues.put("PL_GROUP_NAME", jsonItems.getString("GARMENT_GROUP"));
                                    cValues.put("PL_ITEM_NAME", jsonItems.getString("GARMENT_NAME"));
                                    cValues.put("PL_ITEM_ID", jsonItems.getString("SYS_ID"));
                                    cValues.put("PL_IRONING_PRICE", jsonItems.getString("IRONING_PRICE"));
                                    cValues.put("PL_DRYCLEANING_PRICE", jsonItems.getString("DRYCLEANING_PRICE"));
                                    AppConfig.getInstance(context).getDatabase().insert("CC_PRICE_LIST", null, cValues);
                                }
                            }

                            // Groups are rebuilt from the distinct names actually stored, and each
                            // starts collapsed with type "Q". An empty table leaves the list
                            // empty. No ORDER BY is given, so the order is whatever SQLite
                            // returns.
                            Cursor groupCursor = AppConfig.getInstance(context).getDatabase().rawQuery("SELECT DISTINCT PL_GROUP_NAME FROM CC_PRICE_LIST", null);
                            if (groupCursor.getCount() > 0) {
                                groupCursor.moveToFirst();
                                do {
                                    groups.add(new PriceGroup(groupCursor.getString(0), "Q", false));
                                } while (groupCursor.moveToNext());
                            }
                            groupCursor.close();

                            groupAdapter.notifyDataSetChanged();
                        } else {
                            String errorStr = respObj.getString("ErrorString");
                            // Thrown to the catch below for display, unless the server's text is
                            // "null" in any letter case; in that case the reply ends silently with
                            // the list already cleared.
                            if (!errorStr.equalsIgnoreCase("null")) {
                                throw new Exception(respObj.getString("ErrorString"));
                            }
                        }
                    } catch (Exception ex) {
                        ActivityDialogs.showErrorDialog(context, "Fresh Press Laundry", ex.getMessage());
                    }
                }

                @Override
                public void onError(String error) {

                }
            }, url, null, HttpRequestTask.defaultRequestType).execute();

        } catch (Exception ex) {
            ActivityDialogs.showErrorDialog(context, "Fresh Press Laundry", ex.getMessage());
        }
    }

    /**
     * One expandable group row. expanded is a primitive, so the constructor and setExpanded throw
     * NullPointerException if given a null Boolean.
     */
    public class PriceGroup {
        public boolean expanded;
        public String name;
        public String type;

        public PriceGroup(String name, String type, Boolean expanded) {
            setName(name);
            setType(type);
            setExpanded(expanded);
        }

        public String getName() {
            return name;
        }

        public Boolean isExpanded() {
            return expanded;
        }

        public void setType(String value) {
            this.type = value;
        }

        public void setName(String value) {
            this.name = value;
        }

        public void setExpanded(Boolean value) {
            this.expanded = value;
        }
    }

    /**
     * Outer adapter with one row per group. Each row has a nested RecyclerView that is filled only
     * while the group is expanded.
     */
    public class PriceGroupAdapter extends RecyclerView.Adapter<PriceGroupAdapter.PriceGroupViewHolder> {
        private final Context context;
        private final List<PriceGroup> groups;

        public PriceGroupAdapter(Context context, List<PriceGroup> groups) {
            this.context = context;
            this.groups = groups;
        }

        public class PriceGroupViewHolder extends RecyclerView.ViewHolder {
            ImageView profileImage;
            TextView groupName;
            ImageView arrow;
            RecyclerView itemList;

            public PriceGroupViewHolder(@NonNull View itemView) {
                super(itemView);
                profileImage = itemView.findViewById(R.id.ivProfile);
                groupName = itemView.findViewById(R.id.tvItemGroup);
                arrow = itemView.findViewById(R.id.ivImg);
                itemList = itemView.findViewById(R.id.rvList);
            }
        }

        @NonNull
        @Override
        public PriceGroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.price_list_multiview, parent, false);
            return new PriceGroupViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull PriceGroupViewHolder holder, int position) {
            try {
                // The position is stored as an Integer tag for onGroupClick to read back.
                holder.itemView.setTag(position);

                PriceGroup item = groups.get(position);
                holder.groupName.setText(item.getName());
                if (imageBaseUrl.length() > 0) {
                    // the group image file is named after the group, with separators replaced by underscores
                    String imageUrl = imageBaseUrl + holder.groupName.getText().toString().replace(" ", "_").replace("/", "_").replace(",", "_").replace("&","_") + ".png";
                    // For a group named "Shirts & Tops" the file name becomes "Shirts___Tops.png",
                    // since the space, the ampersand and the second space each become one
                    // underscore.
                    Picasso.get().load(imageUrl).into(holder.profileImage);
                }

                holder.arrow.setImageDrawable(getResources().getDrawable(item.isExpanded() ? R.drawable.arrowdown : R.drawable.arrow_right));
                // Expansion state lives in PriceGroup rather than in the holder, so a recycled
                // holder shows the state of whichever group it is bound to.
                holder.itemList.setVisibility(item.isExpanded() ? View.VISIBLE : View.GONE);

                if (item.isExpanded()) {
                    List<PriceItem> priceItems = new ArrayList<>();
                    // Rows are read fresh from CC_PRICE_LIST on each bind of an expanded group,
                    // matched by the exact group name just set on the TextView.
                    String sqlCatDetail = "SELECT PL_ITEM_NAME,PL_IRONING_PRICE,PL_DRYCLEANING_PRICE FROM CC_PRICE_LIST WHERE PL_GROUP_NAME = ?";
                    Cursor catDetailCursor = AppConfig.getInstance(context).getDatabase().rawQuery(sqlCatDetail, new String[]{holder.groupName.getText().toString()});
                    if (catDetailCursor.getCount() > 0) {
                        catDetailCursor.moveToFirst();
                        do {
                            // The header row is added once, before the first data row, and only if
                            // the group has rows. Three stored items give four entries with the
                            // header at position 0, which PriceItemAdapter shades grey. No rows
                            // give an empty list with no header.
                            if (priceItems.size() == 0) {
                                priceItems.add(new PriceItem("Item", "Pressing", "Dry Cleaning"));
                            }
                            priceItems.add(new PriceItem(catDetailCursor.getString(0), catDetailCursor.getString(1), catDetailCursor.getString(2)));
                        } while (catDetailCursor.moveToNext());
                    }
                    catDetailCursor.close();

                    LinearLayoutManager itemLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL,false);
                    holder.itemList.setLayoutManager(itemLayoutManager);
                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                    DividerItemDecoration decoration = new DividerItemDecoration(holder.itemList.getContext(), layoutManager.getOrientation());
                    // Holders are recycled, so the divider is added only when none is present;
                    // otherwise each rebind would stack another. Its orientation is taken from the
                    // outer layoutManager, which is vertical.
                    if (holder.itemList.getItemDecorationCount() == 0) holder.itemList.addItemDecoration(decoration);

                    // A new child adapter is set on every bind of an expanded group, replacing the
                    // list from the holder's previous group.
                    PriceItemAdapter childAdapter = new PriceItemAdapter(context, priceItems);
                    holder.itemList.setAdapter(childAdapter);
                }

                holder.itemView.setOnClickListener(v -> onGroupClick(v));
            } catch (Exception ex) {
                ActivityDialogs.showErrorDialog(context, "", ex.getMessage());
            }
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }

        private void onGroupClick(View view) {
            try {
                // The tag set in onBindViewHolder is an Integer, so the cast unboxes it to the
                // group index.
                final int idx = (int)view.getTag();
                groups.get(idx).setExpanded(!groups.get(idx).isExpanded());
                // A full refresh rebinds every group and queries the database again for each
                // expanded one. The arrow and the child list's visibility then follow the new
                // state.
                notifyDataSetChanged();
            } catch (Exception e) {
                try {
                    ActivityDialogs.showErrorDialog(context, "Fresh Press Laundry", e.getMessage());
                } catch (Exception ex) {
                    ActivityDialogs.showErrorDialog(context, "", ex.getMessage());
                }
            }
        }

    }

    /**
     * One row of a group's price table. The header row uses the same type, with column titles in
     * place of the name and prices.
     */
    public class PriceItem {
        public String name;
        public String ironingPrice;
        public String dryCleaningPrice;

        public PriceItem(String name, String ironingPrice, String dryCleaningPrice) {
            this.name = name;
            this.ironingPrice = ironingPrice;
            this.dryCleaningPrice = dryCleaningPrice;
        }
    }

    /**
     * Inner adapter for one group's price table. It draws row 0 on a grey background and all other
     * rows transparent, which marks the header row that PriceGroupAdapter puts first.
     */
    public class PriceItemAdapter extends RecyclerView.Adapter<PriceItemAdapter.PriceItemViewHolder> {
        private final Context context;
        private final List<PriceItem> items;

        public PriceItemAdapter(Context context, List<PriceItem> items) {
            this.context = context;
            this.items = items;
        }

        public class PriceItemViewHolder extends RecyclerView.ViewHolder {
            LinearLayout container;
            TextView itemName;
            TextView ironingPrice;
            TextView dryCleaningPrice;

            public PriceItemViewHolder(@NonNull View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.ll_item_price);
                itemName = itemView.findViewById(R.id.item);
                ironingPrice = itemView.findViewById(R.id.price);
                dryCleaningPrice = itemView.findViewById(R.id.price1);
            }
        }

        @NonNull
        @Override
        public PriceItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_price_list_new_view, parent, false);
            return new PriceItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull PriceItemViewHolder holder, int position) {
            try {
                holder.itemView.setTag(position);

                PriceItem item = items.get(position);
                // The background is set in both branches because holders are recycled. Without the
                // else, a holder that once showed the header would stay grey at other positions.
                if (position == 0) {
                    holder.container.setBackgroundColor(getResources().getColor(R.color.grey_extra_light));
                } else {
                    holder.container.setBackgroundColor(Color.TRANSPARENT);
                }
                holder.itemName.setText(item.name);
                holder.ironingPrice.setText(item.ironingPrice);
                holder.dryCleaningPrice.setText(item.dryCleaningPrice);

                holder.itemView.setOnClickListener(v -> onItemClick(v));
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
                final int idx = (int)view.getTag();
            } catch (Exception e) {
                try {
                    ActivityDialogs.showErrorDialog(context, "Fresh Press Laundry", e.getMessage());
                } catch (Exception ex) {
                    ActivityDialogs.showErrorDialog(context, "", ex.getMessage());
                }
            }
        }

    }

}
