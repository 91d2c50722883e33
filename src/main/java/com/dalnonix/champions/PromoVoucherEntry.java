/*
 * Lets the user add voucher codes, see the vouchers already chosen, and apply the chosen
 * promotions before returning to the calling screen. Selections are kept in the local table
 * CC_SELECTED_PROMOS and promotion details in CC_AVAILABLE_PROMOS. Both server calls post the
 * customer, today's date and every selected ID, then rewrite those tables from the returned
 * ReturnRows. Entering a code posts to the voucher-validation route and reloads the voucher list.
 * The apply button posts to the fetch-promotion route and then either opens the promotion grid or
 * finishes. The list adapter's remove icon deletes a selection and reloads the list, and the
 * header icon, the Back key and a RESULT_OK from the grid all finish with RESULT_OK.
 */
package com.dalnonix.champions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.ActivityDialogs;
import app.core.AppConfig;
import app.core.AppUtils;

public class PromoVoucherEntry extends AppCompatActivity {
    /**
     * Holds the code the user types; applyVoucher trims it only for the blank check and posts the
     * untrimmed text as VoucherCode.
     */
    EditText voucherCodeInput;
    /**
     * Faded to 0.1 alpha while vouchers are listed and set back to full alpha when none are.
     */
    ImageView gridBackImage;
    ListView voucherList;
    TextView termsLink;
    Button applyButton;
    /**
     * Shows how many vouchers are listed; loadSelectedVouchers sets its text from the query count
     * and makes it visible only when that count is above zero.
     */
    Button badgeCountButton;
    TextView addPromoLink;
    /**
     * Set in onCreate from AppConfig.getInstance; supplies the database, base URL, API path,
     * customer ID and phone that every query and request here uses.
     */
    AppConfig appSession;

    /**
     * Makes the apply button post the selected promo IDs to the fetch-promotion route and then
     * sync the local tables from the reply. It must run after onCreate has bound applyButton and
     * set appSession, or setting the listener or handling the click hits a null field.
     */
    private void bindApplyButton() {
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The date uses the dd-MMM-yyyy pattern and is upper-cased, so a mixed-case
                    // month part is sent in capitals as ORD_DATE.
                    String todayDate = AppUtils.getCurrentDate("dd-MMM-yyyy").toUpperCase();
                    JSONObject postObject = new JSONObject();
                    postObject.put("APP_promo", "Y");
                    postObject.put("CustomerID", appSession.getServerSysId());
                    postObject.put("CustomerMobile", appSession.getPhone());
                    postObject.put("ORD_DATE", todayDate);

                    JSONArray selectedPromoArray = new JSONArray();
                    // Collects every selected ID, vouchers included, in table order; an empty
                    // table still sends SelectedPromo, as an empty array rather than a missing
                    // key.
                    Cursor voucherRows = appSession.getDatabase().rawQuery("SELECT SP_PROMO_ID FROM CC_SELECTED_PROMOS ", null);
                    if(voucherRows.getCount()>0) {
                        voucherRows.moveToFirst();
                        for (int i = 0;i<voucherRows.getCount(); i++) {
                           selectedPromoArray.put(voucherRows.getString(0));
                           voucherRows.moveToNext();
                        }
                    }
                    voucherRows.close();

                    postObject.put("SelectedPromo",selectedPromoArray );
                    // SelectingPromo is always sent empty on this path.
                    postObject.put("SelectingPromo","");

                    // The URL is the base URL plus the promotion API path plus a fixed route;
                    // applyVoucher builds its URL the same way with a different route.
                    String fullUrl =  appSession.getBaseUrl()+ appSession.getPromotionApiPath() +"/TbPromo/TbPromoFetchPromotion";
                    // Perform the request
                    HttpRequestTask requestTask = new HttpRequestTask(PromoVoucherEntry.this, new HttpRequestTask.ResponseListener() {
                        @Override
                        public void onSuccess(String response) {
                            try {
                                JSONObject responseObject = new JSONObject(response);
                                // Only a successful validation rewrites the tables; the failure
                                // branch below leaves them as they are.
                                if(responseObject.getBoolean("ValidationSuccess")) {

                                    //Delete available table rows which are not selected
                                    appSession.getDatabase().execSQL("DELETE FROM CC_AVAILABLE_PROMOS  WHERE  NOT EXISTS (SELECT 1 FROM CC_SELECTED_PROMOS WHERE SP_PROMO_ID = AP_PROMO_ID)");
                                    JSONArray promoRows = responseObject.getJSONArray("ReturnRows");
                                    for(int i = 0; i < promoRows.length(); i++) {
                                        JSONObject promotion = promoRows.getJSONObject(i);
                                        //Delete available table row if exists
                                        String command = "DELETE FROM CC_AVAILABLE_PROMOS  WHERE  AP_PROMO_ID = ?";
                                        // Deleting by ID before inserting makes the insert act as
                                        // an upsert, so a row kept by the earlier delete, or an ID
                                        // returned twice, ends as one row holding the latest
                                        // server values.
                                        appSession.getDatabase().execSQL(command, new Object[]{promotion.getString("PR_ID")});

                                        //Add Promo row to available table (With selected not add value and show or not value)
                                        command = "INSERT INTO CC_AVAILABLE_PROMOS ( AP_PROMO_ID ,AP_IMAGE_BIG ,AP_IMAGE_SMALL ,AP_IS_REFER ,AP_PROMO_NAME ,AP_PROMO_DESC ,AP_IS_APPLIED_AUTO ,AP_CUST_SPECIFIC,AP_PROMO_TYPE,AP_SELECTED_NOT_ADD,AP_IS_SHOW,AP_PRC_CODE ) VALUES (?,?,?,?,?,?,?,?,'PROMOTION',?,?,?)";
                                        // AP_PROMO_TYPE is fixed to PROMOTION here, and both
                                        // openPromoGridOrFinish and loadSelectedVouchers filter on
                                        // that column, so these rows never appear in the voucher
                                        // list. A missing key makes getString throw, the catch
                                        // below shows its message, and rows already written stay
                                        // in place.
                                        appSession.getDatabase().execSQL(command, new Object[]{
                                                promotion.getString("PR_ID"),
                                                promotion.getString("PR_IMAGE_BIG"),
                                                promotion.getString("PR_IMAGE_SMALL"),
                                                promotion.getString("PR_IS_REFER"),
                                                promotion.getString("PR_NAME"),
                                                promotion.getString("PR_DESCRIPTION"),
                                                promotion.getString("PR_IS_APPLIED_AUTO"),
                                                promotion.getString("PR_CUST_SPEC"),
                                                promotion.getString("PR_SELECT_NOT_ADD"),
                                                promotion.getString("PR_SHOW"),
                                                promotion.getString("PRC_CODE")});

                                        //Add promotions which is automatically applied from API to selected promos table
                                            if(promotion.getString("PR_IS_APPLIED_AUTO").equals("Y")) {
                                                //Delete selected table if exists
                                                command = "DELETE FROM CC_SELECTED_PROMOS  WHERE  SP_PROMO_ID = ? ";
                                                // An auto-applied promotion replaces any earlier
                                                // selected row with the same ID, and its new row is
                                                // written with SP_IS_APPLIED_AUTO set to Y.
                                                appSession.getDatabase().execSQL(command, new Object[]{promotion.getString("PR_ID")});

                                                //Add Promo row to selected table
                                                command = "INSERT INTO CC_SELECTED_PROMOS  ( SP_PROMO_ID ,SP_PROMO_NAME , PROMO_TYPE,PROMO_CODE,SP_SELECTED_NOT_ADD,SP_IS_APPLIED_AUTO,SP_IS_SHOW ) VALUES (?,?,'PROMOTION',?,?,'Y',?)";
                                                appSession.getDatabase().execSQL(command, new Object[]{
                                                        promotion.getString("PR_ID"),
                                                        promotion.getString("PR_NAME"),
                                                        promotion.getString("PR_VOUCHER_CODE"),
                                                        promotion.getString("PR_SELECT_NOT_ADD"),
                                                        promotion.getString("PR_SHOW")});
                                            }
                                        }
                                    // Runs only after every row is written, because the grid
                                    // decision reads CC_AVAILABLE_PROMOS.
                                    openPromoGridOrFinish();
                                }
                                else {
                                    // A failed validation with a non-empty ErrorString is shown as
                                    // an error. With an empty one, the flow goes on to the grid
                                    // check using whatever rows are already stored.
                                    if(responseObject.getString("ErrorString").length()>0){
                                        throw new Exception(responseObject.getString("ErrorString"));
                                    }

                                    openPromoGridOrFinish();
                                }
                            } catch (Exception e) {
                                // JSON parse errors, missing keys and SQL failures all end here,
                                // and the exception message is shown.
                                ActivityDialogs.showErrorDialog(PromoVoucherEntry.this,"Sparkle Laundry",e.getMessage());
                            }
                        }
                        @Override
                        public void onError(String error) {
                            ActivityDialogs.showErrorDialog(PromoVoucherEntry.this,"Sparkle Laundry",error);
                        }
                    }, fullUrl, postObject, HttpRequestTask.defaultRequestType);
                    // The listener above handles both outcomes, so nothing after this call depends
                    // on the reply.
                    requestTask.execute();

                } catch (Exception e) {
                    // Only failures while building the request reach this handler, such as a
                    // failing query on the selected table.
                    ActivityDialogs.showErrorDialog(PromoVoucherEntry.this,"Sparkle Laundry",e.getMessage());
                }
            }
        });
    }



    /**
     * Checks a typed voucher code with the server and, on success, stores each returned voucher as
     * both available and selected, then reloads the list. The guard rejects blank input such as
     * three spaces before any request is built.
     */
    private void applyVoucher() {
        try{
            String todayDate = AppUtils.getCurrentDate("dd-MMM-yyyy").toUpperCase();

            if(voucherCodeInput.getText().toString().trim().length()<1) {
                throw new Exception("Please input the promo code.");
            }

            JSONObject postObject = new JSONObject();
            postObject.put("APP_promo", "Y");
            postObject.put("CustomerID", appSession.getServerSysId());
            postObject.put("CustomerMobile", appSession.getPhone());
            postObject.put("ORD_DATE", todayDate);

            JSONArray selectedPromoArray = new JSONArray();
            // Sends the current selections with the code, gathered the same way as in
            // bindApplyButton.
            Cursor voucherRows = appSession.getDatabase().rawQuery("SELECT SP_PROMO_ID FROM CC_SELECTED_PROMOS ", null);
            if(voucherRows.getCount()>0) {
                voucherRows.moveToFirst();
                for (int i = 0;i<voucherRows.getCount(); i++) {
                    selectedPromoArray.put(voucherRows.getString(0));
                    voucherRows.moveToNext();
                }
            }
            voucherRows.close();

            postObject.put("SelectedPromo",selectedPromoArray );
            postObject.put("SelectingPromo","");
            postObject.put("VoucherCode", voucherCodeInput.getText().toString());
            String fullUrl =  appSession.getBaseUrl() + appSession.getPromotionApiPath() + "/TbPromo/TbPromoVoucherValid";

            // Perform the request
            HttpRequestTask requestTask = new HttpRequestTask(PromoVoucherEntry.this, new HttpRequestTask.ResponseListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject responseObject = new JSONObject(response);
                        if (responseObject.getBoolean("ValidationSuccess")) {
                            JSONArray voucherRows = responseObject.getJSONArray("ReturnRows");
                            for (int i = 0; i < voucherRows.length(); i++) {
                                JSONObject voucher = voucherRows.getJSONObject(i);
                                //Delete available table row if exists
                                String command = "DELETE FROM CC_AVAILABLE_PROMOS  WHERE  AP_PROMO_ID = ?";
                                // Delete-then-insert keeps at most one available row per ID,
                                // stored with type VOUCHER. Unlike the promotion insert, this one
                                // leaves AP_SELECTED_NOT_ADD and AP_PRC_CODE unset.
                                appSession.getDatabase().execSQL(command, new Object[]{voucher.getString("PR_ID")});

                                //Add Promo row to available table
                                command = "INSERT INTO CC_AVAILABLE_PROMOS ( AP_PROMO_ID ,AP_IMAGE_BIG ,AP_IMAGE_SMALL ,AP_IS_REFER ,AP_PROMO_NAME ,AP_PROMO_DESC ,AP_IS_APPLIED_AUTO ,AP_CUST_SPECIFIC,AP_PROMO_TYPE,AP_IS_SHOW ) VALUES (?,?,?,?,?,?,?,?,'VOUCHER',?)";
                                appSession.getDatabase().execSQL(command, new Object[]{
                                        voucher.getString("PR_ID"),
                                        voucher.getString("PR_IMAGE_BIG"),
                                        voucher.getString("PR_IMAGE_SMALL"),
                                        voucher.getString("PR_IS_REFER"),
                                        voucher.getString("PR_NAME"),
                                        voucher.getString("PR_DESCRIPTION"),
                                        voucher.getString("PR_IS_APPLIED_AUTO"),
                                        voucher.getString("PR_CUST_SPEC"),
                                        voucher.getString("PR_SHOW")});

                                //Delete selected table if exists
                                command = "DELETE FROM CC_SELECTED_PROMOS  WHERE  SP_PROMO_ID = ? ";
                                // Every returned voucher is selected without condition, while
                                // promotions are selected only when PR_IS_APPLIED_AUTO is Y.
                                // Writing VOUCHER as the type on both rows is what lets
                                // loadSelectedVouchers join them.
                                appSession.getDatabase().execSQL(command, new Object[]{voucher.getString("PR_ID")});

                                //Add Promo row to selected table
                                command = "INSERT INTO CC_SELECTED_PROMOS  ( SP_PROMO_ID ,SP_PROMO_NAME , PROMO_TYPE,PROMO_CODE ) VALUES (?,?,'VOUCHER',?)";
                                appSession.getDatabase().execSQL(command, new Object[]{
                                        voucher.getString("PR_ID"),
                                        voucher.getString("PR_NAME"),
                                        voucher.getString("PR_VOUCHER_CODE")});

                            }
                            // Refreshes the list and badge from the rows just written; the input
                            // text is not cleared here.
                            loadSelectedVouchers();

                        } else {

                            // Unlike the apply path, any failed validation is treated as an error
                            // here, so an empty ErrorString produces a dialog with an empty
                            // message.
                            throw new Exception(responseObject.getString("ErrorString"));
                        }
                    } catch (Exception e) {
                        ActivityDialogs.showErrorDialog(PromoVoucherEntry.this, "Sparkle Laundry", e.getMessage());
                    }
                }

                @Override
                public void onError(String error) {
                    ActivityDialogs.showErrorDialog(PromoVoucherEntry.this,"Sparkle Laundry",error);
                }
            }, fullUrl, postObject, HttpRequestTask.defaultRequestType);
            requestTask.execute();
        }catch (Exception e) {
            ActivityDialogs.showErrorDialog(this,"Sparkle Laundry",e.getMessage());
        }
    }

    /**
     * Used from onCreate; all of the work happens in loadSelectedVouchers.
     */
    private void refreshSelectedVouchers(){
        //Show or hide promo grid back image
        loadSelectedVouchers();
    }

    /**
     * Opens the promotion grid with request code 100 when at least one stored non-voucher row has
     * AP_IS_APPLIED_AUTO set to N, meaning it still needs a manual choice; otherwise it finishes
     * with RESULT_OK. onActivityResult matches the same 100 and finishes when the grid returns
     * RESULT_OK.
     */
    private void openPromoGridOrFinish(){
        try {
            Cursor promoRows = appSession.getDatabase().rawQuery("SELECT 1 FROM CC_AVAILABLE_PROMOS WHERE AP_IS_APPLIED_AUTO = 'N' AND AP_PROMO_TYPE NOT IN ('VOUCHER') ", null);
            Boolean isOpenPopup = (promoRows.getCount() > 0) ? true : false;
            promoRows.close();
            if(isOpenPopup) {
                Intent intentPromoGrid = new Intent(PromoVoucherEntry.this, ActivityAppPromoGrid.class);
                startActivityForResult(intentPromoGrid, 100);
                overridePendingTransition(R.anim.slide_from_right, R.anim.no_movement);
            }
            else {
                finishWithResult();
            }
            promoRows.close();
        }catch (Exception e){

        }
    }

    /**
     * Sets the title and makes the header back icon finish the same way the hardware Back key
     * does.
     */
    private void setupHeader() {
        try {
            ImageView backButton = findViewById(R.id.imgBack);
            TextView headerTitle = findViewById(R.id.tvTitle);
            headerTitle.setText("Promotion");

            //Back button click action
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finishWithResult();
                }
            });
        }catch (Exception e) {
            ActivityDialogs.showErrorDialog(this,"Sparkle Laundry",e.getMessage());
        }
    }

    /**
     * Always reports RESULT_OK with an empty Intent, so callers get no data back; the outcome is
     * held only in the promo tables.
     */
    private void finishWithResult() {
        setResult(RESULT_OK,new Intent());
        finish();
        // Called after finish so the exit slides right, with no animation for the screen
        // underneath.
        overridePendingTransition(0, R.anim.slide_to_right_full);
    }

    /**
     * The add-promo link, not the apply button, is what submits the typed voucher code.
     */
    private void bindAddPromoLink() {
        addPromoLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               applyVoucher();
            }
        });
    }



    /**
     * Rebuilds the voucher list from selected rows joined to their available rows, keeping only
     * rows typed VOUCHER on both sides, so a selected voucher with no available row is neither
     * listed nor counted. With two matches the list gets two items, the backdrop fades to 0.1 and
     * the badge shows 2. With none, the adapter is null, the badge is hidden and its text becomes
     * 0.
     */
    private void loadSelectedVouchers() {
        try{

            List<VoucherItem> voucherItems = new ArrayList<VoucherItem>();
            SQLiteDatabase db = appSession.getDatabase();

            VoucherAdapter vouchersAdapter = null;

            Cursor voucherRows = db.rawQuery("SELECT AP_PROMO_ID,AP_PROMO_NAME,AP_IMAGE_SMALL,PROMO_CODE FROM CC_SELECTED_PROMOS,CC_AVAILABLE_PROMOS WHERE AP_PROMO_ID = SP_PROMO_ID AND AP_PROMO_TYPE = PROMO_TYPE AND PROMO_TYPE = 'VOUCHER'", null);
            if(voucherRows.getCount()>0) {
                voucherRows.moveToFirst();
                for (int i=0; i<voucherRows.getCount(); i++) {
                    // The columns come back as ID, name, small image, code, while the constructor
                    // takes code, name, image, ID, so the indices are 3, 1, 2, 0.
                    VoucherItem voucher = new VoucherItem(voucherRows.getString(3),voucherRows.getString(1) ,voucherRows.getString(2),voucherRows.getString(0));
                    voucherItems.add(voucher);
                    voucherRows.moveToNext();
                }
                vouchersAdapter = new VoucherAdapter(this, R.layout.list_selected_vouchers, voucherItems);
                gridBackImage.setAlpha(0.1f);
                badgeCountButton.setVisibility(View.VISIBLE);
            }
            else {
                gridBackImage.setAlpha(1f);
                badgeCountButton.setVisibility(View.INVISIBLE);
            }
            badgeCountButton.setText(String.valueOf(voucherRows.getCount()));
            voucherRows.close();
            // A null adapter on the empty path clears items left from an earlier load, for example
            // after the last voucher is removed.
            voucherList.setAdapter(vouchersAdapter);



        } catch (Exception e){
            ActivityDialogs.showErrorDialog(this,"Sparkle Laundry",e.getMessage());
        }
    }

    /**
     * Reads the PROMO_TERMS value from CC_SETUP and shows a terms dialog only when that value is
     * longer than three characters. A value starting with http in any letter case is also passed
     * as the link argument. Otherwise the link argument is empty, and the raw value is still
     * passed as the last argument.
     */
    public void bindTermsLink(){
        termsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Cursor setupRows = appSession.getDatabase().rawQuery("SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE ='PROMO_TERMS'", null);
                    String webLink = "";
                    if(setupRows.getCount()>0) {
                        setupRows.moveToFirst();
                        webLink = setupRows.getString(0) ;
                    }

                    setupRows.close();

                    String termsLink = "";
                    if(webLink.length()>3) {
                        if (webLink.substring(0, 4).equalsIgnoreCase("http"))
                            termsLink = webLink;
                        ActivityDialogs.showTermsDialog(PromoVoucherEntry.this,termsLink,"Terms & Conditions",webLink);
                    }

                }
                catch (Exception e) {
                    ActivityDialogs.showErrorDialog(PromoVoucherEntry.this,"Sparkle Laundry",e.getMessage());
                }
            }
        });
    }


    /**
     * Only request code 100, the promotion grid, is handled. A RESULT_OK from it closes this
     * screen too; any other result leaves the user here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            if(resultCode == Activity.RESULT_OK){
                finishWithResult();
            }
        }
    }



    /**
     * Back is consumed and finishes with RESULT_OK, like the header icon; other keys fall through
     * to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) ) {
            finishWithResult();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Views must be bound and appSession set before the bind and load calls below, because each of
     * them reads those fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, which is the only point at which window features can still
        // be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_promo_voucher_entry);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Keeps the keyboard closed when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        appSession = AppConfig.getInstance(this);

        //Bind control variables
        voucherCodeInput = findViewById(R.id.etVoucherCode);
        badgeCountButton = findViewById(R.id.btnBadgeCnt);
        addPromoLink = findViewById(R.id.tvAddPromo);
        gridBackImage = findViewById(R.id.imgGridBackImg);
        voucherList = findViewById(R.id.lvList);
        applyButton =  findViewById(R.id.btnApply);
        termsLink = findViewById(R.id.tvTermsAndConditions);
        termsLink.setText("Terms and conditions apply*");
        setupHeader();
        bindAddPromoLink();
        bindApplyButton();

        // Fills the list and badge from tables that may already hold selections from an earlier
        // visit.
        refreshSelectedVouchers();

        bindTermsLink();
    }

    /**
     * Renders VoucherItem rows with the view-holder pattern. As an inner class, its remove
     * listener uses the enclosing activity's appSession and loadSelectedVouchers.
     */
    public class VoucherAdapter extends ArrayAdapter<VoucherItem> {
        int layoutId;
        Context context;
        List<VoucherItem> items;

        public class ViewHolder {
           TextView voucherNameView;
           TextView voucherCodeView;
           ImageView voucherImage;
           ImageView removeButton;
        }

        public VoucherAdapter(Context context, int resource, List<VoucherItem> objects) {
            super(context, resource, objects);
            layoutId = resource;
            this.context = context;
            items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VoucherAdapter.ViewHolder holder = null;
            if (convertView == null) {
                // inflate the layout
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(layoutId, parent, false);
                holder = new VoucherAdapter.ViewHolder();
                holder.voucherCodeView = convertView.findViewById(R.id.VoucherCode);
                holder.voucherNameView = convertView.findViewById(R.id.VoucherName);
                holder.voucherImage = convertView.findViewById(R.id.ivVoucherImg);
                holder.removeButton =  convertView.findViewById(R.id.ivRemoveVoucher);
                // The listener is attached once per inflated view and reads the promo ID from the
                // button's tag at click time, so a recycled view removes whichever item it
                // currently shows.
                holder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                     try{

                         String command = "DELETE FROM CC_SELECTED_PROMOS WHERE SP_PROMO_ID = ?";
                         // Only the selected row is deleted and the available row stays, so the
                         // voucher no longer matches the join and drops out of the list on reload.
                         appSession.getDatabase().execSQL(command, new Object[]{v.getTag().toString()});
                         loadSelectedVouchers();
                        }catch (Exception e) {
                            ActivityDialogs.showErrorDialog(PromoVoucherEntry.this,"Sparkle Laundry",e.getMessage());
                        }
                    }
                });
                convertView.setTag(holder);
            } else {
                // re-use existing view
                holder = (VoucherAdapter.ViewHolder) convertView.getTag();
            }

            // object item based on the position
            VoucherItem objectItem = items.get(position);

            holder.voucherCodeView.setText(objectItem.voucherCode);
            holder.voucherNameView.setText(objectItem.voucherName);
            // Tags are set again on every bind because a recycled view still carries the previous
            // item's ID.
            holder.voucherCodeView.setTag(objectItem.promoId);
            holder.removeButton.setTag(objectItem.promoId);
            // Picasso is asked to load only non-empty URLs; an empty small-image value skips the
            // load.
            if (objectItem.imageUrl.length()>0) {
                holder.voucherImage.setTag(objectItem.imageUrl);
                Picasso.get().load(objectItem.imageUrl).into(holder.voucherImage);
            }

            return convertView;
        }
    }

    /**
     * Holds one listed voucher. The constructor takes its arguments in a different order from the
     * field declarations.
     */
    public class VoucherItem {
        public String voucherName;
        public String voucherCode;
        public String imageUrl;
        public String promoId;

        // constructor
        public VoucherItem(String voucherCode, String voucherName , String imageUrl, String promoId) {
            this.voucherCode = voucherCode;
            this.voucherName = voucherName;
            this.imageUrl = imageUrl;
            this.promoId = promoId;
        }

    }
}
