/*
 * Shows the promotions stored in the local CC_AVAILABLE_PROMOS table as cards, lets the user
 * select or drop them and redeem a voucher code, and closes with RESULT_OK from the confirm button
 * or RESULT_CANCELED from either back action. Every server call goes through requestPromotions or
 * validateVoucher. The JSON reply reaches handleResponse with an action code that decides how
 * ReturnRows is written into CC_AVAILABLE_PROMOS and CC_SELECTED_PROMOS. A promo or voucher
 * validation then chains a fetch, and only a fetch reply, success or failure, ends in
 * refreshPromos, which rebuilds the promos list from the tables and redraws the grid. The promos
 * list is shared in place with PromoAdapter, while pendingPromoId, loading and openingPromo carry
 * state between taps, requests and replies.
 */
package com.dalnonix.champions;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.ActivityDialogs;
import app.core.AppConfig;
import app.core.AppUtils;

public class ActivityAppPromoGrid extends AppCompatActivity {

    Button confirmButton;
    RecyclerView promoList;
    EditText voucherInput;

    TextView addPromoView;

    PromoAdapter adapter;

    AppConfig session;

    /**
     * The same list object is handed to PromoAdapter, so refreshPromos clears and refills it in
     * place; assigning a new list here would leave the adapter drawing the old one.
     */
    List<Promo> promos = new ArrayList<>();

    /**
     * Registered at the end of onCreate and launched by openPromoDetail to open the Promotion
     * screen.
     */
    ActivityResultLauncher<Intent> resultLauncher;

    /**
     * Promo id sent as SelectingPromo. It is set when an unselected card is tapped and emptied
     * when a selected one is dropped. The fetch chained after a validation reuses it, so
     * validating promo X is followed by a fetch that still sends X.
     */
    String pendingPromoId = "";
    /**
     * Set just before the detail screen is launched and cleared in the result callback, so
     * repeated row taps start only one launch.
     */
    boolean openingPromo = false;

    /**
     * Codes carried from the request to handleResponse to choose how the reply is stored; only
     * their distinctness matters.
     */
    final int ACTION_VALIDATE_PROMO = 1000, ACTION_FETCH_PROMOS = 1001, ACTION_VALIDATE_VOUCHER = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion_grid);

        session = AppConfig.getInstance(this);
        confirmButton = findViewById(R.id.btnConfirm);
        voucherInput = findViewById(R.id.etVoucherCode);
        addPromoView = findViewById(R.id.tvAddPromo);

        promoList = findViewById(R.id.rvPromotions);
        promoList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        promoList.setItemAnimator(new DefaultItemAnimator());
        promoList.setNestedScrollingEnabled(false);
        adapter = new PromoAdapter(this, R.layout.list_promotion, promos);
        promoList.setAdapter(adapter);

        bindConfirmClick();

        setupHeader();

        bindAddPromoClick();

        // First load: an empty SelectingPromo with action ACTION_FETCH_PROMOS, so the grid stays
        // empty until handleResponse stores the rows and calls refreshPromos.
        requestPromotions(session.getBaseUrl() + session.getPromotionApiPath() + "TbPromo/TbPromoFetchPromotion", pendingPromoId, ACTION_FETCH_PROMOS);

        // Registered during onCreate, before the activity starts, as the Activity Result API
        // requires.
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {

                        // Cleared for every result code, including a cancelled detail screen, so
                        // the next row tap can open details again.
                        openingPromo = false;

                        if (result.getResultCode() == RESULT_OK) {

                            result.getData();

                        }
                    }
                });

    }

    /**
     * Binds each Promo to a card row. Both click handlers receive only a View, so they read the
     * row position back from the tag that onBindViewHolder sets.
     */
    public class PromoAdapter extends RecyclerView.Adapter<PromoAdapter.PromoViewHolder> {
        private final Context context;
        private final List<Promo> promos;
        Integer layoutRes;

        public PromoAdapter(Context context, Integer layoutRes, List<Promo> promos) {
            this.context = context;
            this.promos = promos;
            this.layoutRes = layoutRes;
        }

        @Override
        public int getItemCount() {
            return promos.size();
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so a row's id changes whenever refreshPromos rebuilds the
            // list in a different order.
            return position;
        }

        @Override
        public PromoAdapter.PromoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(layoutRes, parent, false);
            return new PromoViewHolder(v);
        }

        @Override
        public void onBindViewHolder(PromoViewHolder holder, int position) {
            try {
                // Holders are recycled, so the position tag is rewritten on every bind; a stale
                // tag would make a tap act on another promo.
                holder.itemView.setTag(position);
                holder.card.setTag(position);
                Promo promo = promos.get(position);
                holder.messageText.setText(promo.getName());
                // Picasso rejects an empty path with an exception, so an empty URL is replaced by
                // the non-empty "NA" and the placeholder icon is shown instead; a null URL throws
                // here and ends in the catch below.
                String imageUrl = promo.getImageUrl().length() > 0 ? promo.getImageUrl() : "NA";
                Picasso.get().load(imageUrl).placeholder(R.drawable.app_icon).into(holder.promoImage);
                // The selected flag drives four views at once: green card with white "Selected"
                // text and a checked icon, or white card with grey "Select" text and an unchecked
                // icon.
                holder.card.setCardBackgroundColor(context.getResources().getColor(promo.isSelected() ? R.color.btngreen : R.color.white));
                holder.infoText.setTextColor(context.getResources().getColor(promo.isSelected() ? R.color.white : R.color.grey));
                holder.infoText.setText(promo.isSelected() ? "Selected" : "Select");
                holder.addIcon.setImageResource(promo.isSelected() ? R.drawable.png_checked : R.drawable.png_uncheck);
                // The type holds the title split off in refreshPromos, for example "10% DISCOUNT",
                // or "PROMOTION" when no split was made.
                holder.titleText.setText(promo.getType());
            } catch (Exception ex) {
                // A bind failure shows a dialog instead of crashing; the listeners below sit
                // outside the try, so the row still reacts to taps.
                ActivityDialogs.showErrorDialog(context, "", ex.getMessage());
            }

            // The row tap opens the detail screen, while the card tap toggles selection.
            holder.itemView.setOnClickListener(v -> openPromoDetail(holder, v));
            holder.card.setOnClickListener(v -> toggleSelection(v));
        }

        private void openPromoDetail(PromoViewHolder holder, View v) {
            try {
                // The position comes from the tag set in onBindViewHolder, not from the holder's
                // adapter position.
                int position = (Integer) v.getTag();

                if (!openingPromo) {

                    openingPromo = true;

                    Intent intent = new Intent(ActivityAppPromoGrid.this, Promotion.class);
                    // The id is sent as a string extra; a null id becomes the text "null".
                    intent.putExtra("PROMO_ID", "" + promos.get(position).getId());

                    // The shared-element pair uses the bound holder's image and whatever
                    // transition name that view carries.
                    Pair<View, String> imagePair = Pair.create(holder.promoImage, holder.promoImage.getTransitionName());

                    ActivityOptionsCompat.makeSceneTransitionAnimation(ActivityAppPromoGrid.this, imagePair);

                    // openingPromo stays true until the launcher's callback runs.
                    resultLauncher.launch(intent);
                }

            } catch (Exception e) {
                ActivityDialogs.showErrorDialog(ActivityAppPromoGrid.this, "Sparkle Laundry", e.getMessage());
            }
        }

        /**
         * Removes a selected promo or asks the server to validate an unselected one. The loading
         * flag and the disabled confirm button hold until handleResponse finishes or the request
         * fails, so only one toggle is in flight at a time.
         */
        private void toggleSelection(View v) {
            try {
                // The position is read before the loading check; a tap during a request is simply
                // dropped.
                int position = (Integer) v.getTag();

                if (loading) {
                    return;
                }
                setConfirmEnabled(false);
                loading = true;

                String url;

                int actionType;

                // Deselect path. A promo marked auto-applied in CC_SELECTED_PROMOS is refused by
                // throwing, which the catch below turns into a dialog and a reset of loading and
                // the button.
                if (promos.get(position).isSelected()) {
                    String sql = "SELECT 1 FROM CC_SELECTED_PROMOS WHERE SP_IS_APPLIED_AUTO = 'Y' AND SP_PROMO_ID = ? ";
                    Cursor cr = session.getDatabase().rawQuery(sql, new String[]{String.valueOf(promos.get(position).getId())});
                    if (cr.getCount() > 0) {
                        cr.close();
                        throw new Exception("This is auto applied promotion which cannot be removed.");
                    }
                    cr.close();

                    // Only VOUCHER availability rows are deleted, so a dropped voucher vanishes
                    // from the grid while a dropped PROMOTION stays listed as unselected after the
                    // refresh.
                    sql = "DELETE FROM CC_AVAILABLE_PROMOS WHERE AP_PROMO_ID = ? AND AP_PROMO_TYPE = 'VOUCHER'";
                    session.getDatabase().execSQL(sql, new Object[]{String.valueOf(promos.get(position).getId())});
                    sql = "DELETE FROM CC_SELECTED_PROMOS WHERE SP_PROMO_ID = ? ";
                    session.getDatabase().execSQL(sql, new Object[]{String.valueOf(promos.get(position).getId())});

                    // Only the in-memory flag changes here; the card is redrawn when refreshPromos
                    // rebuilds the list after the fetch reply.
                    promos.get(position).setSelected(false);

                    // Emptied so the follow-up fetch no longer asks the server about any promo
                    // being selected.
                    pendingPromoId = "";
                    url = session.getBaseUrl() + session.getPromotionApiPath() + "TbPromo/TbPromoFetchPromotion";
                    actionType = ACTION_FETCH_PROMOS;
                } else {
                    // Select path: nothing is written locally yet; the server checks this id, and
                    // handleResponse stores the rows it returns.
                    pendingPromoId = promos.get(position).getId();
                    url = session.getBaseUrl() + session.getPromotionApiPath() + "TbPromo/TbPromoValid";
                    actionType = ACTION_VALIDATE_PROMO;
                }


                // loading stays set until handleResponse's finally block or the request's onError
                // handler runs.
                requestPromotions(url, pendingPromoId, actionType);

            } catch (Exception ex) {
                // Failures before the request is sent, such as the auto-applied refusal or a
                // database error, reset the flag and the button here so the grid accepts taps
                // again.
                loading = false;
                setConfirmEnabled(true);
                ActivityDialogs.showErrorDialog(ActivityAppPromoGrid.this, "Sparkle Laundry", ex.getMessage());
            }
        }

        /**
         * Caches the row's views once per inflated layout so binding does no repeated lookups.
         */
        public class PromoViewHolder extends RecyclerView.ViewHolder {
            ImageView promoImage;

            TextView messageText;
            MaterialCardView card;

            ImageView addIcon;

            TextView infoText;

            RelativeLayout promoLayout;

            TextView titleText;

            public PromoViewHolder(View itemView) {
                super(itemView);

                promoImage = (ImageView) itemView.findViewById(R.id.imgViewMain);
                messageText = itemView.findViewById(R.id.tvMsg);
                card = itemView.findViewById(R.id.cvInfo);
                addIcon = itemView.findViewById(R.id.imgAdd);
                infoText = itemView.findViewById(R.id.tvInfo);
                promoLayout = (RelativeLayout) itemView.findViewById(R.id.rl_promo);
                titleText = itemView.findViewById(R.id.tvTitle);
            }
        }
    }

    /**
     * Builds the JSON body (promo flag, customer id, phone, a date-time stamp, the selected ids
     * and the promo being selected) and posts it to url. The reply goes to handleResponse with
     * requestType, so the same method serves the initial fetch, a validation and every chained
     * fetch.
     */
    private void requestPromotions(String url, String pendingPromo, Integer requestType) {
        try {
            setConfirmEnabled(false);

            // Uppercased so the month abbreviation from the dd-MMM-yyyy HH:mm:ss pattern is sent
            // in capitals.
            String currentDateTimeStr = AppUtils.getCurrentDate("dd-MMM-yyyy HH:mm:ss").toUpperCase();

            JSONObject obj = new JSONObject();
            obj.put("APP_promo", "Y");
            obj.put("CustomerID", session.getServerSysId());
            obj.put("CustomerMobile", session.getPhone());
            obj.put("ORD_DATE", currentDateTimeStr);

            JSONArray jsonArray = new JSONArray();
            // Only selected rows with SP_SELECTED_NOT_ADD = 'N' are sent, whereas validateVoucher
            // sends every selected row; an empty table yields an empty JSON array.
            Cursor cr = session.getDatabase().rawQuery("SELECT SP_PROMO_ID FROM CC_SELECTED_PROMOS WHERE SP_SELECTED_NOT_ADD = 'N'", null);

            if (cr.getCount() > 0) {
                cr.moveToFirst();
                for (int i = 0; i < cr.getCount(); i++) {
                    jsonArray.put(cr.getString(0));
                    cr.moveToNext();
                }
            }
            cr.close();

            obj.put("SelectedPromo", jsonArray);

            obj.put("SelectingPromo", pendingPromo);

            HttpRequestTask httpRequestTask = new HttpRequestTask(ActivityAppPromoGrid.this, new HttpRequestTask.ResponseListener() {
                @Override
                public void onSuccess(String response) {
                    // requestType is captured by this listener, so the reply is matched to the
                    // action that started the request.
                    handleResponse(response, requestType);
                }

                @Override
                public void onError(String error) {
                    // A failed request clears loading and re-enables the button so the user can
                    // try again.
                    ActivityDialogs.showErrorDialog(ActivityAppPromoGrid.this, "", error);
                    loading = false;
                    setConfirmEnabled(true);
                }
            }, url, obj, HttpRequestTask.defaultRequestType);

            httpRequestTask.execute();

        } catch (Exception ex) {
            // Failures while building the body, such as a database or JSON error, re-enable the
            // button and show a dialog; no request is sent.
            setConfirmEnabled(true);
            ActivityDialogs.showErrorDialog(this, "Sparkle Laundry", ex.getMessage());
        }
    }

    /**
     * Redeems the typed voucher code. The body matches requestPromotions except that the date has
     * no time part, SelectingPromo is empty and VoucherCode is added; the reply is handled as
     * ACTION_VALIDATE_VOUCHER.
     */
    private void validateVoucher() {
        try {
            setConfirmEnabled(false);

            String currentDateTimeStr = AppUtils.getCurrentDate("dd-MMM-yyyy").toUpperCase();

            // The check runs after the button is disabled; the thrown exception reaches the catch,
            // which re-enables it. For example, input of three spaces trims to length 0 and is
            // rejected.
            if (voucherInput.getText().toString().trim().length() < 1) {
                throw new Exception("Please input the promo code.");
            }

            JSONObject obj = new JSONObject();
            obj.put("APP_promo", "Y");
            obj.put("CustomerID", session.getServerSysId());
            obj.put("CustomerMobile", session.getPhone());
            obj.put("ORD_DATE", currentDateTimeStr);

            JSONArray jsonArray = new JSONArray();
            // Unlike requestPromotions, every row of CC_SELECTED_PROMOS is sent, whatever
            // SP_SELECTED_NOT_ADD holds.
            Cursor cr = session.getDatabase().rawQuery("SELECT SP_PROMO_ID FROM CC_SELECTED_PROMOS ", null);

            if (cr.getCount() > 0) {
                cr.moveToFirst();
                for (int i = 0; i < cr.getCount(); i++) {
                    jsonArray.put(cr.getString(0));
                    cr.moveToNext();
                }
            }
            cr.close();

            obj.put("SelectedPromo", jsonArray);

            obj.put("SelectingPromo", "");

            // The code is sent exactly as typed; only the emptiness check trims it.
            obj.put("VoucherCode", voucherInput.getText().toString());

            String url = session.getBaseUrl() + session.getPromotionApiPath() + "/TbPromo/TbPromoVoucherValid";

            HttpRequestTask httpRequestTask = new HttpRequestTask(ActivityAppPromoGrid.this, new HttpRequestTask.ResponseListener() {
                @Override
                public void onSuccess(String response) {
                    handleResponse(response, ACTION_VALIDATE_VOUCHER);
                }

                @Override
                public void onError(String error) {
                    ActivityDialogs.showErrorDialog(ActivityAppPromoGrid.this, "", error);
                    // A failed voucher request re-enables the button so the code can be sent
                    // again.
                    setConfirmEnabled(true);
                }
            }, url, obj, HttpRequestTask.defaultRequestType);

            httpRequestTask.execute();

        } catch (Exception ex) {
            setConfirmEnabled(true);
            ActivityDialogs.showErrorDialog(this, "Sparkle Laundry", ex.getMessage());
        }
    }

    /**
     * True from a card toggle until handleResponse's finally block, or until the request fails.
     * While it is set, further toggles are ignored.
     */
    Boolean loading = false;

    private void bindConfirmClick() {
        confirmButton.setOnClickListener(this::onConfirmClick);
    }

    /**
     * Rebuilds the grid from the tables. Only promos with AP_IS_APPLIED_AUTO = 'N' are listed, so
     * auto-applied ones never appear as cards. It then updates the badge with the number of
     * selected vouchers and re-enables the button whether or not a step failed.
     */
    private void refreshPromos() {
        try {

            promos.clear();

            // Columns by index: 0 id, 1 name, 2 small image, 3 SELECTED. The scalar subquery gives
            // 'Y' when any selected row has the same id, and ifnull turns no match into 'N'.
            Cursor cr = session.getDatabase().rawQuery("SELECT AP_PROMO_ID,AP_PROMO_NAME,AP_IMAGE_SMALL,ifnull((SELECT 'Y' FROM CC_SELECTED_PROMOS WHERE SP_PROMO_ID = AP_PROMO_ID ),'N') SELECTED " +
                    "FROM CC_AVAILABLE_PROMOS WHERE AP_IS_APPLIED_AUTO = 'N'", null);
            if (cr.getCount() > 0) {
                cr.moveToFirst();
                for (int i = 0; i < cr.getCount(); i++) {

                    String desc = cr.getString(cr.getColumnIndexOrThrow("AP_PROMO_NAME"));
                    // A name starting with "... DISCOUNT" is split into a title and the rest
                    int index = desc.toUpperCase().indexOf("DISCOUNT");
                    String discount = "PROMOTION";
                    // DISCOUNT must start at index 1 to 4, and 8 is its length. For example, "10%
                    // DISCOUNT on shirts" has DISCOUNT at 4, giving title "10% DISCOUNT" and name
                    // "on shirts"; "DISCOUNT DAY" has it at 0, so nothing is split and the title
                    // stays "PROMOTION".
                    if (index > 0 && index < 5) {
                        discount = desc.substring(0, (index + 8));
                        desc = desc.substring((index + 8)).trim();
                    }

                    // Column 3 is the SELECTED alias, which the ifnull makes 'Y' or 'N' and never
                    // null.
                    Boolean selected = cr.getString(3).equalsIgnoreCase("Y");

                    // The constructor takes (icon, name, imageUrl, id, type, selected), so the
                    // trimmed name, small image, id and split title go in that order.
                    promos.add(new Promo(
                            R.drawable.app_icon,
                            desc,
                            cr.getString(2),
                            cr.getString(0),
                            discount,
                            selected)
                    );

                    cr.moveToNext();
                }
            }

            cr.close();

            // One full redraw after the list is rebuilt, since rows may have been added, removed
            // or reordered.
            adapter.notifyDataSetChanged();

            // Counts selected rows whose id is also an available VOUCHER row, that is, vouchers
            // the user currently holds.
            cr = session.getDatabase().rawQuery("SELECT COUNT(1) CNT FROM CC_SELECTED_PROMOS,CC_AVAILABLE_PROMOS WHERE AP_PROMO_ID =SP_PROMO_ID AND AP_PROMO_TYPE = 'VOUCHER' ", null);

            int cnt = 0;

            if (cr.getCount() > 0) {
                cr.moveToFirst();
                cnt = cr.getInt(0);
            }

            cr.close();

            // The badge is hidden when the count is zero and otherwise shows the count.
            findViewById(R.id.tvBadgeCnt).setVisibility(cnt > 0 ? View.VISIBLE : View.GONE);
            ((TextView) findViewById(R.id.tvBadgeCnt)).setText(cnt + "");

        } catch (Exception e) {
            ActivityDialogs.showErrorDialog(this, "Sparkle Laundry", e.getMessage());
        } finally {
            // Runs on success and failure alike, so the confirm button never stays disabled after
            // a refresh.
            setConfirmEnabled(true);
        }
    }

    private void setConfirmEnabled(Boolean enable) {
        confirmButton.setEnabled(enable);
    }

    private void setupHeader() {
        try {
            ImageView back = findViewById(R.id.imgBack);
            TextView tvTitle = findViewById(R.id.tvTitle);
            tvTitle.setText(getString(R.string.promotions));
            back.setOnClickListener(this::onBackClick);
        } catch (Exception e) {
            ActivityDialogs.showErrorDialog(this, "Sparkle Laundry", e.getMessage());
        }
    }

    /**
     * The result intent carries no extras, so the caller learns only the result code; the exit
     * uses the slide-to-right animation.
     */
    private void finishWithResult(int resultCode) {
        Intent intent = new Intent();
        setResult(resultCode, intent);
        finish();
        overridePendingTransition(0, R.anim.slide_to_right_full);
    }

    private void bindAddPromoClick() {
        addPromoView.setOnClickListener(this::onAddPromoClick);
    }

    private void onConfirmClick(View view) {
        finishWithResult(RESULT_OK);
    }

    private void onBackClick(View view) {
        finishWithResult(RESULT_CANCELED);
    }

    private void onAddPromoClick(View view) {
        validateVoucher();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key is handled like the header back arrow, and returning true stops
        // the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult(RESULT_CANCELED);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Built only in refreshPromos, from a CC_AVAILABLE_PROMOS row; toggleSelection flips selected
     * in place.
     */
    public class Promo {
        Integer iconRes;
        String id;
        String name;
        String imageUrl;
        String type;
        Boolean selected;

        public Promo(Integer iconRes, String name, String imageUrl, String id, String type, Boolean selected) {
            this.setIconRes(iconRes);
            this.setId(id);
            this.setName(name);
            this.setSelected(selected);
            this.setImageUrl(imageUrl);
            this.setType(type);
        }

        public String getName() {
            return name;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getType() {
            return type;
        }

        public Boolean isSelected() {
            return selected;
        }

        public String getId() {
            return id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setIconRes(Integer iconRes) {
            this.iconRes = iconRes;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setSelected(Boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * Stores a server reply in the two tables according to actionType. A validation writes its
     * ReturnRows and chains a fetch, returning early; a fetch adds new promos and then refreshes
     * the grid. A failed validation shows the server's ErrorString, while a failed fetch prunes
     * unselected promos before refreshing. The return value is always null.
     */
    public Void handleResponse(String json, int actionType) {

        try {

            JSONObject jo = new JSONObject(json);

            // A missing or non-boolean ValidationSuccess throws a JSONException, which ends in the
            // error dialog below.
            Boolean success = jo.getBoolean("ValidationSuccess");

            if (success) {

                if (actionType == ACTION_VALIDATE_PROMO) {

                    JSONArray jsonArray = jo.getJSONArray("ReturnRows");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        // The delete before the insert keeps one selected row per promo id when
                        // the same promo is validated again.
                        String sql = "DELETE FROM CC_SELECTED_PROMOS  WHERE  SP_PROMO_ID = ? ";
                        session.getDatabase().execSQL(sql, new Object[]{item.getString("PR_ID")});
                        ContentValues cv = new ContentValues();
                        cv.put("SP_PROMO_ID", item.getString("PR_ID"));
                        cv.put("SP_PROMO_NAME", item.getString("PR_NAME"));
                        cv.put("PROMO_TYPE", "PROMOTION");
                        cv.put("PROMO_CODE", item.getString("PR_VOUCHER_CODE"));
                        // This flag decides whether the id is later sent in requestPromotions'
                        // SelectedPromo list, which includes only 'N' rows.
                        cv.put("SP_SELECTED_NOT_ADD", item.getString("PR_SELECT_NOT_ADD"));
                        cv.put("SP_IS_APPLIED_AUTO", item.getString("PR_IS_APPLIED_AUTO"));
                        cv.put("SP_IS_SHOW", item.getString("PR_SHOW"));
                        session.getDatabase().insert("CC_SELECTED_PROMOS", null, cv);
                    }

                    String url = session.getBaseUrl() + session.getPromotionApiPath() + "TbPromo/TbPromoFetchPromotion";
                    requestPromotions(url, pendingPromoId, ACTION_FETCH_PROMOS);
                    // The finally block still runs on this return, so loading is cleared and the
                    // button re-enabled while the chained fetch is in flight; the grid refreshes
                    // only when that fetch replies.
                    return null;
                }

                // Voucher path: each returned row replaces its entry in both tables with type
                // VOUCHER. insertOrThrow turns a failed insert into an exception, and no
                // transaction wraps the loop, so rows written before the failure stay.
                if (actionType == ACTION_VALIDATE_VOUCHER) {
                    JSONArray jsonArray = jo.getJSONArray("ReturnRows");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        // Update Available Promo
                        String sql = "DELETE FROM CC_AVAILABLE_PROMOS  WHERE  AP_PROMO_ID = ?";
                        session.getDatabase().execSQL(sql, new Object[]{item.getString("PR_ID")});
                        ContentValues cv = new ContentValues();
                        cv.put("AP_PROMO_ID", item.getString("PR_ID"));
                        cv.put("AP_IMAGE_BIG", item.getString("PR_IMAGE_BIG"));
                        cv.put("AP_IMAGE_SMALL", item.getString("PR_IMAGE_SMALL"));
                        cv.put("AP_IS_REFER", item.getString("PR_IS_REFER"));
                        cv.put("AP_PROMO_NAME", item.getString("PR_NAME"));
                        cv.put("AP_PROMO_DESC", item.getString("PR_DESCRIPTION"));
                        cv.put("AP_IS_APPLIED_AUTO", item.getString("PR_IS_APPLIED_AUTO"));
                        cv.put("AP_CUST_SPECIFIC", item.getString("PR_CUST_SPEC"));
                        // The VOUCHER type lets toggleSelection delete the row when the voucher is
                        // dropped, and the badge query counts it.
                        cv.put("AP_PROMO_TYPE", "VOUCHER");
                        cv.put("AP_IS_SHOW", item.getString("PR_SHOW"));
                        session.getDatabase().insertOrThrow("CC_AVAILABLE_PROMOS", null, cv);
                        // Update Selected Promo
                        sql = "DELETE FROM CC_SELECTED_PROMOS  WHERE  SP_PROMO_ID = ? ";
                        session.getDatabase().execSQL(sql, new Object[]{item.getString("PR_ID")});
                        cv = new ContentValues();
                        cv.put("SP_PROMO_ID", item.getString("PR_ID"));
                        cv.put("SP_PROMO_NAME", item.getString("PR_NAME"));
                        cv.put("PROMO_TYPE", "VOUCHER");
                        cv.put("PROMO_CODE", item.getString("PR_VOUCHER_CODE"));
                        cv.put("SP_SELECTED_NOT_ADD", item.getString("PR_SELECT_NOT_ADD"));
                        cv.put("SP_IS_APPLIED_AUTO", item.getString("PR_IS_APPLIED_AUTO"));
                        cv.put("SP_IS_SHOW", item.getString("PR_SHOW"));
                        session.getDatabase().insertOrThrow("CC_SELECTED_PROMOS", null, cv);
                    }
                    String url = session.getBaseUrl() + session.getPromotionApiPath() + "TbPromo/TbPromoFetchPromotion";
                    requestPromotions(url, pendingPromoId, ACTION_FETCH_PROMOS);
                    return null;
                }

                // Only a fetch reply continues past here; any other code returns without
                // refreshing.
                if (actionType != ACTION_FETCH_PROMOS) {
                    return null;
                }

                JSONArray jsonArray = jo.getJSONArray("ReturnRows");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    // Existing promos are left as they are; only ids not yet stored are inserted,
                    // so changed server data for a known id is not applied here.
                    String sql = "SELECT AP_PROMO_ID FROM CC_AVAILABLE_PROMOS WHERE  AP_PROMO_ID = ?";
                    Cursor cr = session.getDatabase().rawQuery(sql, new String[]{item.getString("PR_ID")});
                    boolean exists = cr.getCount() > 0;
                    cr.close();
                    if (!exists) {
                        ContentValues cv = new ContentValues();
                        cv.put("AP_PROMO_ID", item.getString("PR_ID"));
                        cv.put("AP_IMAGE_BIG", item.getString("PR_IMAGE_BIG"));
                        cv.put("AP_IMAGE_SMALL", item.getString("PR_IMAGE_SMALL"));
                        cv.put("AP_IS_REFER", item.getString("PR_IS_REFER"));
                        cv.put("AP_PROMO_NAME", item.getString("PR_NAME"));
                        cv.put("AP_PROMO_DESC", item.getString("PR_DESCRIPTION"));
                        cv.put("AP_IS_APPLIED_AUTO", item.getString("PR_IS_APPLIED_AUTO"));
                        cv.put("AP_CUST_SPECIFIC", item.getString("PR_CUST_SPEC"));
                        cv.put("AP_PROMO_TYPE", "PROMOTION");
                        cv.put("AP_SELECTED_NOT_ADD", item.getString("PR_SELECT_NOT_ADD"));
                        session.getDatabase().insert("CC_AVAILABLE_PROMOS", null, cv);
                        // A newly stored promo with PR_IS_APPLIED_AUTO exactly "Y" is also
                        // selected, marked auto-applied so toggleSelection refuses to drop it;
                        // refreshPromos hides it from the grid.
                        if (item.getString("PR_IS_APPLIED_AUTO").equals("Y")) {
                            sql = "DELETE FROM CC_SELECTED_PROMOS  WHERE  SP_PROMO_ID = ? ";
                            session.getDatabase().execSQL(sql, new Object[]{item.getString("PR_ID")});
                            cv = new ContentValues();
                            cv.put("SP_PROMO_ID", item.getString("PR_ID"));
                            cv.put("SP_PROMO_NAME", item.getString("PR_NAME"));
                            cv.put("PROMO_TYPE", "PROMOTION");
                            cv.put("PROMO_CODE", item.getString("PR_VOUCHER_CODE"));
                            cv.put("SP_SELECTED_NOT_ADD", item.getString("PR_SELECT_NOT_ADD"));
                            cv.put("SP_IS_APPLIED_AUTO", "Y");
                            cv.put("SP_IS_SHOW", item.getString("PR_SHOW"));
                            session.getDatabase().insert("CC_SELECTED_PROMOS", null, cv);
                        }
                    }
                }

            } else {

                if (actionType != ACTION_FETCH_PROMOS) {
                    // A failed validation shows the server's ErrorString and skips the refresh, so
                    // the grid keeps its previous state.
                    throw new Exception(jo.getString("ErrorString"));
                }
                // A failed fetch keeps only the available promos that are still selected; with no
                // selected rows the whole table is emptied and the grid shows nothing.
                session.getDatabase().execSQL("DELETE FROM CC_AVAILABLE_PROMOS WHERE AP_PROMO_ID NOT IN (SELECT SP_PROMO_ID FROM CC_SELECTED_PROMOS)");

            }

            // Reached only after a fetch reply, successful or not, since validation replies return
            // earlier or throw.
            refreshPromos();

        } catch (Exception ex) {
            ActivityDialogs.showErrorDialog(this, "Sparkle Laundry", ex.getMessage());
        } finally {
            // Runs on every path, early returns included, so taps are accepted again and the
            // button re-enabled.
            loading = false;
            setConfirmEnabled(true);
        }

        return null;
    }
}
