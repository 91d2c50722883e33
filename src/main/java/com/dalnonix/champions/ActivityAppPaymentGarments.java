/*
 * Fetches the invoice lines for the order id passed in "EXTRA_ORDER_ID", lists them and shows
 * gross, discount, tax and net totals. onCreate stores the id and calls loadOrderDetails, which
 * sends a search filtered on InvoiceHeadId through HttpRequestTask. On success the response
 * reaches onDetailsLoaded, which sorts rows by RowType into "~"-joined item and discount strings
 * for populateItems. populateItems builds GarmentItem entries for GarmentAdapter, sums the amounts
 * and hands them to showTotals. The back arrow and the hardware back key both leave through
 * finishWithResult with RESULT_CANCELED.
 */
package com.dalnonix.champions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.ActivityDialogs;
import app.core.AppConfig;
import app.core.AppUtils;

public class ActivityAppPaymentGarments extends AppCompatActivity {
    /**
     * Static, so the value is shared by every instance of this activity; each onCreate overwrites
     * it from the intent before the request is built.
     */
    static String orderId = "";
    AppConfig apiConfig;
    /**
     * populateItems only appends to this list, and GarmentAdapter is given this same list rather
     * than a copy.
     */
    List<GarmentItem> garments = new ArrayList<>();
    TextView descGarment;
    TextView descRate;
    TextView descService;
    TextView descSlNo;
    TextView descTax;
    ListView orderDetails;

    private void loadOrderDetails() {
        try {
            JSONObject request = new JSONObject();
            request.put("PageNo", -1);
            request.put("RowCount", -1);
            JSONArray searchArray = new JSONArray();
            JSONObject searchCondition = new JSONObject();
            // The single condition selects rows whose InvoiceHeadId equals orderId, compared as a
            // string; SearchTextList and SearchText1 stay empty.
            searchCondition.put("ConditionRow", "WHERE");
            searchCondition.put("QueryColumn", "InvoiceHeadId");
            searchCondition.put("SearchTextList", new JSONArray());
            searchCondition.put("SearchText", orderId);
            searchCondition.put("SearchText1", "");
            searchCondition.put("ConditionColumn", "=");
            searchCondition.put("DataType", "STRING");
            searchArray.put(searchCondition);
            request.put("Search", searchArray);
            request.put("OrderBy", new JSONArray());
            // Success goes to onDetailsLoaded and failure to an error dialog. The JSON is fully
            // built before this point, so a put that throws reaches the catch below before any
            // request is made.
            new HttpRequestTask(this, new HttpRequestTask.ResponseListener() {
                @Override
                public void onSuccess(String response) {
                    ActivityAppPaymentGarments.this.onDetailsLoaded(response);
                }

                @Override
                public void onError(String error) {
                    ActivityDialogs.showErrorDialog(ActivityAppPaymentGarments.this, "Demo Laundry", error);
                }
            }, this.apiConfig.getBaseUrl() + this.apiConfig.getApiPath() + "TbInvDetPayment/TbInvDetPaymentRead", request, HttpRequestTask.defaultRequestType).execute();
        } catch (Exception e) {
            ActivityDialogs.showErrorDialog(this, "Demo Laundry", e.getMessage());
        }
    }

    private void setupBackButton() {
        try {
            ImageView imageView = (ImageView) findViewById(R.id.imgBack);
            ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.title_activity_payment_garments));
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityAppPaymentGarments.this.onBackClicked(view);
                }
            });
        } catch (Exception e) {
            ActivityDialogs.showErrorDialog(this, "Demo Laundry", e.getMessage());
        }
    }

    private void populateItems(String[] itemRows, String[] discountRows) {
        Double grossTotal = 0.0;
        Double taxTotal = 0.0;
        Double discountTotal = 0.0;
        for (int i = 0; i < itemRows.length; i++) {
            // Each row needs at least eight fields. String.split drops trailing empty strings, so
            // the trailing space that onDetailsLoaded appends keeps index 7. For example
            // "Shirt~150~Wash~~18~27~~ " splits into Shirt, 150, Wash, "", 18, 27, "" and " ".
            String[] fields = itemRows[i].split("~");
            String garment = fields[0];
            String netAmount = fields[1];
            String service = fields[2];
            String addService = fields[3];
            String taxPerc = fields[4];
            String taxValue = fields[5];
            String type = fields[6];
            String remarks = fields[7];
            // The net amount is formatted to two decimals and parsed back, so the gross total adds
            // rounded values, and String.valueOf later shows a whole amount such as 150 as
            // "150.0".
            Double rate = Double.valueOf(AppUtils.formatDecimal(Double.valueOf(netAmount), 2));
            grossTotal += rate;
            // Tax is summed from the raw TaxValue text without rounding.
            taxTotal += Double.parseDouble(taxValue);
            int slNo = i + 1;
            // The serial number is 1-based. The color slot receives the tax percentage with a "%"
            // suffix and the pattern slot receives the tax value, so those two row views show tax
            // figures.
            this.garments.add(new GarmentItem(String.valueOf(slNo), garment, String.valueOf(rate), service, addService, taxPerc + '%', taxValue, type, remarks));
        }
        this.orderDetails.setAdapter(null);
        // The ListView is rebound to a new adapter over the shared garments list.
        this.orderDetails.setAdapter(new GarmentAdapter(this, R.layout.list_payment_garment, this.garments));
        for (String discountRow : discountRows) {
            // A discount row contributes its field 1, the NetAmount, as the discount amount.
            discountTotal += Double.parseDouble(discountRow.split("~")[1]);
        }
        // For example, items of 100 and 100 with tax 18 each and one discount row of 20 give gross
        // 200.00, tax 36.00, discount 20.00 and total 216.00.
        showTotals(grossTotal, taxTotal, discountTotal);
    }

    private void showTotals(Double gross, Double tax, Double discount) {
        try {
            ((TextView) findViewById(R.id.tvGrossTotal)).setText(AppUtils.formatDecimal(gross, 2));
            ((TextView) findViewById(R.id.tvDiscount)).setText(AppUtils.formatDecimal(discount, 2));
            ((TextView) findViewById(R.id.tvTax)).setText(AppUtils.formatDecimal(tax, 2));
            ((TextView) findViewById(R.id.tvTotal)).setText(AppUtils.formatDecimal(gross + tax - discount, 2));
        } catch (Exception e) {
            ActivityDialogs.showErrorDialog(this, "", e.getMessage());
        }
    }

    private void onBackClicked(View view) {
        finishWithResult(RESULT_CANCELED, "");
    }

    public void onDetailsLoaded(String response) {
        try {
            JSONObject result = new JSONObject(response);
            // The rows are accepted when ValidationSuccess is true or when ErrorString equals the
            // text "null", ignoring case. A missing key makes getBoolean or getString throw, and
            // the catch shows that error.
            if (result.getBoolean("ValidationSuccess") || result.getString("ErrorString").equalsIgnoreCase("null")) {
                // Rows are kept as "~"-separated fields: item, amount, service, add-on, tax %, tax value, type, remarks
                ArrayList<String> itemRows = new ArrayList<>();
                ArrayList<String> discountRows = new ArrayList<>();
                JSONArray rows = result.getJSONArray("ReturnRows");
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    String netAmount = row.getString("NetAmount");
                    String taxPerc = row.getString("TaxPerc");
                    String taxValue = row.getString("TaxValue");
                    // Rows whose RowType is neither "I" nor "D" are dropped.
                    if (row.getString("RowType").equals("I")) {
                        itemRows.add(row.getString("ItemName") + "~" + netAmount + "~" + row.getString("ServiceName")
                                + "~~" + taxPerc + "~" + taxValue + "~~ ");
                    } else if (row.getString("RowType").equals("D")) {
                        // Discount rows use the same layout as item rows, though only the amount
                        // field is read later.
                        discountRows.add(row.getString("ItemName") + "~" + netAmount + "~" + row.getString("ServiceName")
                                + "~~" + taxPerc + "~" + taxValue + "~~ ");
                    }
                }
                // Both arrays are passed even when empty. With no item rows the list is empty and
                // gross and tax are 0, so the total becomes minus the discount sum.
                populateItems(itemRows.toArray(new String[itemRows.size()]), discountRows.toArray(new String[discountRows.size()]));
                return;
            }
            // Reached only when validation failed; the server's ErrorString becomes the message
            // shown by the catch.
            throw new Exception(result.getString("ErrorString"));
        } catch (Exception e) {
            ActivityDialogs.showErrorDialog(this, "Demo Laundry", e.getMessage());
        }
    }

    public void finishWithResult(int resultCode, String result) {
        Intent intent = new Intent();
        intent.putExtra("result", result);
        setResult(resultCode, intent);
        finish();
        // Runs after finish() so the slide-to-right exit animation replaces the default one.
        overridePendingTransition(0, R.anim.slide_to_right_full);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // FEATURE_NO_TITLE must be requested before setContentView, which otherwise throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_payment_garments);
        // Read before the try because loadOrderDetails needs the base URL and API path.
        this.apiConfig = AppConfig.getInstance(this);
        try {
            // getStringExtra returns null when the extra is absent. JSONObject.put with a null
            // value removes the key, so the condition would then be sent without SearchText.
            orderId = getIntent().getStringExtra("EXTRA_ORDER_ID");
            this.orderDetails = (ListView) findViewById(R.id.lvOrderDetails);
            this.descSlNo = (TextView) findViewById(R.id.tvDescSlNo);
            this.descGarment = (TextView) findViewById(R.id.tvDescGarment);
            this.descRate = (TextView) findViewById(R.id.tvDescRate);
            this.descService = (TextView) findViewById(R.id.tvDescService);
            this.descTax = (TextView) findViewById(R.id.tvDescTax);
            setupBackButton();
            // Called last so orderDetails is already bound before any response needs it.
            loadOrderDetails();
        } catch (Exception e) {
            // Setup failures appear as a long toast rather than the error dialog used elsewhere.
            Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Consuming KEYCODE_BACK makes the back key cancel like the toolbar arrow.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        finishWithResult(RESULT_CANCELED, "");
        return true;
    }

    /**
     * Holds the display strings for one list row; populateItems fills it through the nine-argument
     * constructor.
     */
    public static class GarmentItem {
        public String addService;
        public String color;
        public String garment;
        public String pattern;
        public String rate;
        public String remarks;
        public String service;
        public String slNo;
        public String type;

        public GarmentItem() {
        }

        public GarmentItem(String slNo, String garment, String rate, String service, String addService, String color, String pattern, String type, String remarks) {
            this.slNo = slNo;
            this.garment = garment;
            this.rate = rate;
            this.service = service;
            this.addService = addService;
            this.color = color;
            this.pattern = pattern;
            this.type = type;
            this.remarks = remarks;
        }
    }

    /**
     * Inflates rows from layoutRes and caches their views in a ViewHolder stored as the row's tag.
     * The activity context must be an Activity, because getView casts it to reach the layout
     * inflater.
     */
    public class GarmentAdapter extends ArrayAdapter<GarmentItem> {
        Context context;
        List<GarmentItem> items;
        int layoutRes;

        public GarmentAdapter(Context context, int layoutRes, List<GarmentItem> items) {
            super(context, layoutRes, items);
            this.layoutRes = layoutRes;
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A null view means there is no recycled row, so one is inflated and its views are
            // looked up once. Otherwise the cached holder is reused.
            if (view == null) {
                view = ((Activity) this.context).getLayoutInflater().inflate(this.layoutRes, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.slNo = (TextView) view.findViewById(R.id.tvSlNo);
                viewHolder.garment = (TextView) view.findViewById(R.id.tvGarment);
                viewHolder.rate = (TextView) view.findViewById(R.id.tvRate);
                viewHolder.service = (TextView) view.findViewById(R.id.tvPService);
                viewHolder.addService = (TextView) view.findViewById(R.id.tvAddService);
                viewHolder.color = (TextView) view.findViewById(R.id.tvColor);
                viewHolder.pattern = (TextView) view.findViewById(R.id.tvPattern);
                viewHolder.type = (TextView) view.findViewById(R.id.tvType);
                viewHolder.remarks = (TextView) view.findViewById(R.id.tvRemarks);
                viewHolder.slNoSecond = (TextView) view.findViewById(R.id.tvSlNo1);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // Reads from the list passed at construction, which is the activity's garments list.
            GarmentItem garmentItem = this.items.get(i);
            viewHolder.slNo.setText(garmentItem.slNo);
            viewHolder.garment.setText(garmentItem.garment);
            viewHolder.rate.setText(garmentItem.rate);
            viewHolder.service.setText(garmentItem.service);
            viewHolder.addService.setText(garmentItem.addService);
            viewHolder.color.setText(garmentItem.color);
            viewHolder.pattern.setText(garmentItem.pattern);
            viewHolder.type.setText(garmentItem.type);
            viewHolder.remarks.setText(garmentItem.remarks);
            // The serial number is shown twice, in tvSlNo and in tvSlNo1.
            viewHolder.slNoSecond.setText(garmentItem.slNo);
            // Blank or all-space remarks collapse the view. Remarks must be non-null, which rows
            // built in onDetailsLoaded satisfy.
            viewHolder.remarks.setVisibility(garmentItem.remarks.trim().length() > 0 ? View.VISIBLE : View.GONE);
            // Tags the serial-number view with its item, so the row's GarmentItem can be read back
            // from that view with getTag().
            viewHolder.slNo.setTag(garmentItem);
            return view;
        }

        /**
         * Caches the row's ten TextViews so a recycled row needs no findViewById calls.
         */
        public class ViewHolder {
            TextView addService;
            TextView color;
            TextView garment;
            TextView pattern;
            TextView rate;
            TextView remarks;
            TextView service;
            TextView slNo;
            TextView slNoSecond;
            TextView type;
        }
    }
}
