/*
 * Shows the customer's pickup orders in a list and lets the user cancel an order or change its
 * pickup date, time or address. On open, pickup time slots are downloaded into CC_PICKUP_TIME.
 * Orders are then read from the server, rewritten into CC_ORDER_DETAILS and copied into the shared
 * orders list that the RecyclerView adapter renders. The checkbox later reloads that list from the
 * local table only. Row controls pass their position to the operation methods, which check the
 * order's status and a setup-defined lead time before staging the order locally or calling the
 * server; a successful edit or cancellation reloads the list.
 */
package com.dalnonix.champions;

import android.app.ActivityOptions;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.ActivityDialogs;
import app.core.AppConfig;
import app.core.AppUtils;

/**
 * Holds one mutable list, orders, which the adapter shares by reference. Every load clears and
 * refills that list in place and then calls notifyDataSetChanged, so assigning a new list object
 * would leave the adapter showing the old one.
 */
public class ActivityAppOrderStatus extends AppCompatActivity
{

    RecyclerView recyclerView;

    LinearLayoutManager layoutManager;

    OrderAdapter adapter;

    CheckBox confirmedCheckBox;

    /**
     * Supplies both database handles used here, getDatabase and getDatabaseFromContext, as well as
     * the server URL parts and the customer id sent in requests.
     */
    AppConfig dataManager;

    /**
     * Positions in this list are what the row views carry as tags, so the operation methods call
     * orders.get(position) and rely on the list not having been refilled in a different order
     * since the row was bound.
     */
    List<OrderItem> orders = new ArrayList<>();

    /**
     * Records which operation the screen last started: CANCEL at first, then CHANGE_DATE or
     * CHANGE_ADDRESS when those methods run.
     */
    String action = "CANCEL";

    /**
     * Request code for the order-edit screen. The onActivityResult parameter of the same name
     * shadows this field, which is why the comparison there reads this.requestCode.
     */
    final int requestCode = 5000;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            setContentView(R.layout.activity_order_status);

            this.dataManager = AppConfig.getInstance(this);

            confirmedCheckBox = findViewById(R.id.checkConfirmed);

            recyclerView = findViewById(R.id.rv_orders);

            layoutManager = new LinearLayoutManager(this,  LinearLayoutManager.VERTICAL, false);

            recyclerView.setLayoutManager(layoutManager);

            recyclerView.setItemAnimator(new DefaultItemAnimator());

            // The adapter must exist before syncPickupTimes runs, because the load chain it starts
            // ends in parseOrders calling adapter.notifyDataSetChanged.
            adapter = new OrderAdapter(this,orders);

            recyclerView.setAdapter(adapter);

            // Both promotion tables are emptied each time this screen is created, so no promotion
            // rows from an earlier visit remain.
            dataManager.getDatabaseFromContext(this).execSQL("DELETE FROM CC_AVAILABLE_PROMOS");
            dataManager.getDatabaseFromContext(this).execSQL("DELETE FROM CC_SELECTED_PROMOS");


            setupToolbar();

            // Starts the asynchronous load chain: pickup slots first, then orders, because each
            // order row looks up its slot text in CC_PICKUP_TIME.
            syncPickupTimes();

            // Attaching the listener does not fire it, so the first list comes from the server
            // load above, and only later toggles of the checkbox reload from the local table.
            setupListeners();

        }
        catch(Exception e)
        {
            e.printStackTrace();
            ActivityDialogs.showErrorDialog(ActivityAppOrderStatus.this,"Example Laundry",e.getMessage());
        }
    }

    //region Setup User Interface
    private void setupToolbar() {
        try
        {
            ImageView backButton = findViewById(R.id.imgBack);
            TextView tvTitle = findViewById(R.id.tvTitle);
            tvTitle.setText("Order Status");
            backButton.setOnClickListener(this::onBackClicked);
        }
        catch(Exception e)
        {
            ActivityDialogs.showErrorDialog(ActivityAppOrderStatus.this,"Example Laundry",e.getMessage());
        }
    }

    private void setupListeners(){
        confirmedCheckBox.setOnCheckedChangeListener(this::onConfirmedChanged);
    }
    //endregion

    private void onBackClicked(View v){
        goBack();
    }

    /**
     * Rebuilds the list from CC_ORDER_DETAILS instead of the server, so it shows whatever
     * parseOrders or submitCancellation last wrote there. When checked, only rows with
     * ORDER_STATUS '0' are shown; when unchecked, all rows are shown. Apart from the checkbox,
     * submitCancellation calls this method to refresh the list after a cancellation.
     */
    private void onConfirmedChanged(CompoundButton buttonView, boolean isChecked){
        try
        {
             orders.clear();

             String sqlQuery = "SELECT ORDER_NO,ORDER_PICKUP_DT,ORDER_PICKUP_TIME_ID,ORDER_STATUS,ORDER_DATE,ORDER_ADDRESS1 ,ORDER_ADDRESS2 ,ORDER_REMARK FROM CC_ORDER_DETAILS";

            if(isChecked){
               sqlQuery += " WHERE ORDER_STATUS ='0'";
            }

            Cursor cuorders = dataManager.getDatabase().rawQuery(sqlQuery, null);

            // With zero rows the loop is skipped, the list stays empty after the clear, and the
            // adapter is still notified below.
            if(cuorders.getCount() > 0)
            {
                cuorders.moveToFirst();

                String orderstatusdesc = "";

                do
                {
                    String temppickupdt = cuorders.getString(cuorders.getColumnIndexOrThrow("ORDER_PICKUP_DT"));
                    String orderDate    = cuorders.getString(cuorders.getColumnIndexOrThrow("ORDER_DATE"));
                    String pickuptimeid = cuorders.getString(cuorders.getColumnIndexOrThrow("ORDER_PICKUP_TIME_ID"));
                    String orderStatus  = cuorders.getString(cuorders.getColumnIndexOrThrow("ORDER_STATUS"));
                    String address = cuorders.getString(cuorders.getColumnIndexOrThrow("ORDER_ADDRESS1")) + " " + cuorders.getString(cuorders.getColumnIndexOrThrow("ORDER_ADDRESS2"));
                    address += " " + cuorders.getString(cuorders.getColumnIndexOrThrow("ORDER_REMARK"));
                    // A stored date with a 'T' time part keeps only the text before the 'T', which
                    // is reformatted from yyyy-MM-dd to dd-MMM-yyyy; any other value is shown as
                    // stored.
                    if(temppickupdt.contains("T")) {
                        String[] splitvals = temppickupdt.split("T");
                        temppickupdt = AppUtils.convertDate(splitvals[0],"yyyy-MM-dd","dd-MMM-yyyy");
                    }
                    // Replaces the slot id with its display text, such as '9-11 AM' as built in
                    // syncPickupTimes. If no slot matches, the raw id stays in pickuptimeid and is
                    // shown instead.
                    String sqlpickuptimeid = "SELECT CPT_TIME_STRING FROM CC_PICKUP_TIME WHERE CPT_SYS_ID =?";
                    Cursor curpickuptime = dataManager.getDatabase().rawQuery(sqlpickuptimeid,new String[]{String.valueOf(pickuptimeid)});
                    if(curpickuptime.getCount() > 0)
                    {
                        curpickuptime.moveToFirst();
                        pickuptimeid = curpickuptime.getString(0);
                    }
                    curpickuptime.close();

                    // The setup value is read again for every row and overwrites orderstatusdesc,
                    // which the previous iteration cut down to a single description.
                    String strordersts = "SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE ='ORDSTATUS'";
                    Cursor curorderstatus = dataManager.getDatabase().rawQuery(strordersts,null);
                    if(curorderstatus.getCount() > 0)
                    {
                        curorderstatus.moveToFirst();
                        orderstatusdesc = curorderstatus.getString(0);
                    }
                    curorderstatus.close();

                    // The setup value holds entries of the form ST<code>#<description>@
                    String tempsts = orderstatusdesc.substring(orderstatusdesc.indexOf("ST"+orderStatus));
                    // Worked example: with the setup value 'ST0#Pending@ST9#Cancelled@' and status
                    // '9', the first substring gives 'ST9#Cancelled@', cutting at the first '@'
                    // gives 'ST9#Cancelled', and the replace leaves 'Cancelled'. No contains check
                    // guards this path. A status missing from the value, or an empty value, makes
                    // indexOf return -1 and substring throw, and the catch shows that as an error
                    // dialog.
                    orderstatusdesc = tempsts.substring(tempsts.indexOf("ST"+orderStatus),tempsts.indexOf("@"));
                    orderstatusdesc = orderstatusdesc.replace("ST"+orderStatus +"#","");
                    OrderItem order = new OrderItem(cuorders.getString(cuorders.getColumnIndexOrThrow("ORDER_NO")), temppickupdt, pickuptimeid, orderStatus, orderstatusdesc,address);
                    orders.add(order);
                }
                while(cuorders.moveToNext());
            }
            // The cursor is closed and the list repainted once, after all rows have been added.
            cuorders.close();
            adapter.notifyDataSetChanged();
        }
        catch (Exception e) {

            ActivityDialogs.showErrorDialog(ActivityAppOrderStatus.this,"Example Laundry",e.getMessage());
        }
    }

    //region Order Operations
    private void changeDateTime(final int position)
    {
        try
        {
            action = "CHANGE_DATE";

            OrderItem selectedOrder = orders.get(position);

            Boolean isAllowed = false;

            if(!selectedOrder.status.equals("0")){
               throw new Exception("The order pickup date/time can not be changed at this moment.");
            }

            // ALWCHGPICKUPDT is a lead time in minutes; when the setup row is missing, 120 is
            // used.
            String allowedMinutes;
            String sqlalwmins = "SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE ='ALWCHGPICKUPDT'";
            Cursor curalwmins = dataManager.getDatabase().rawQuery(sqlalwmins,null);
            if(curalwmins.getCount() > 0 )
            {
                curalwmins.moveToFirst();
                allowedMinutes = curalwmins.getString(0);
            }
            else
            {
                allowedMinutes = "120";
            }
            curalwmins.close();

            // CC_CURRENT_ORDER is emptied before the copy, so no earlier order's row remains
            // beside the selected one.
            dataManager.getDatabaseFromContext(this).execSQL("DELETE FROM CC_CURRENT_ORDER");

            String sqlselcurorder = "INSERT INTO CC_CURRENT_ORDER (CO_NO ,CO_LATT , CO_LONG ,CO_GEO_ADDRESS ,CO_ADD1 ,CO_ADD2 ,CO_ADD_TYPE ,CO_REMARKS ,CO_AREA_ID ,CO_PICK_DATE ,CO_PICK_TIME_ID ,CO_ALLOC_STATUS ) SELECT ORDER_NO,ORDER_CUST_LATT,ORDER_CUST_LONG,ORDER_GEO_ADDRESS,ORDER_ADDRESS1,ORDER_ADDRESS2,ORDER_TYPE,ORDER_REMARK,ORDER_AREA_ID,ORDER_PICKUP_DT,ORDER_PICKUP_TIME_ID,ORDER_ALLOC_STATUS FROM CC_ORDER_DETAILS WHERE  ORDER_NO =?";
            dataManager.getDatabaseFromContext(this).execSQL(sqlselcurorder, new Object[]{selectedOrder.orderNo});

            String sqlorderdets = "SELECT ORDER_NO,ORDER_DATE,ORDER_PICKUP_DT,ORDER_PICKUP_TIME_ID,ORDER_STATUS,ORDER_CUST_LATT,ORDER_CUST_LONG,ORDER_STATUS,ORDER_TYPE,ORDER_GEO_ADDRESS,ORDER_ADDRESS1,ORDER_ADDRESS2,ORDER_REMARK,ORDER_DATE,ORDER_ALLOC_STATUS,ORDER_AREA_ID FROM CC_ORDER_DETAILS WHERE  ORDER_NO =?";

            Cursor curorderdets = dataManager.getDatabase().rawQuery(sqlorderdets,new String[]{String.valueOf(selectedOrder.orderNo)});

            // If the order row is no longer in the local table, isAllowed stays false and the
            // refusal message is shown.
            if(curorderdets.getCount() > 0 )
            {
                curorderdets.moveToFirst();

                // pickupTime holds the slot text built in syncPickupTimes as FROM-TO AMPM. For
                // '9-11 AM', timefrom is '9', the text before the dash, and timeto is 'AM', the
                // last two characters. Text without a dash makes indexOf return -1 and substring
                // throw.
                String timefrom = selectedOrder.pickupTime;
                timefrom = timefrom.substring(0,timefrom.indexOf("-"));
                String timeto = selectedOrder.pickupTime;
                timeto = timeto.substring(timeto.length()-2);

                // With the example slot this builds '<pickup date> 9:00:00 AM', which the 12-hour
                // pattern below reads as 9 AM on that date. The stored pickup date must be in
                // dd-MMM-yyyy form, or parse throws ParseException and the catch shows it.
                String pickupdate = curorderdets.getString(2) + " " + timefrom + ":00:00 " + timeto;

                Date dtpickupDate = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.US).parse(pickupdate);

                Date currentTime = new Date();

                // Minutes are converted to milliseconds: 120 adds 7,200,000 ms, so the pickup must
                // start more than two hours from now. A non-numeric setup value makes parseInt
                // throw.
                currentTime.setTime(currentTime.getTime() + (Integer.parseInt(allowedMinutes) * 60000L));

                isAllowed = dtpickupDate.after(currentTime);
            }
            curorderdets.close();


            if(isAllowed)
            {
                // The request filters promotions by TRAN_ORDER_NO equal to this order, with -1
                // sent as both paging values. The Search array uses the same clause shape as the
                // other reads in this class.
                JSONObject payloadObject = new JSONObject();
                payloadObject.put("PageNo", -1);
                payloadObject.put("RowCount", -1);

                JSONArray whereClause = new JSONArray();
                JSONObject clause = new JSONObject();
                clause.put("ConditionRow", "WHERE");
                clause.put("QueryColumn", "TRAN_ORDER_NO");
                clause.put("SearchTextList", new JSONArray());
                clause.put("SearchText", selectedOrder.orderNo);
                clause.put("SearchText1", "");
                clause.put("ConditionColumn", "=");
                clause.put("DataType", "STRING");
                whereClause.put(clause);
                payloadObject.put("Search", whereClause);

                JSONArray orderByArray = new JSONArray();
                payloadObject.put("OrderBy", orderByArray);

                String readurl = dataManager.getBaseUrl() + dataManager.getPromotionApiPath() + "TbCustomerPromo/TbCustomerPromoRead";

                new HttpRequestTask(this, new HttpRequestTask.ResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            if (jsonResponse.getBoolean("ValidationSuccess")) {

                                Intent in = new Intent(ActivityAppOrderStatus.this, ActivityAppOrderEdit.class);
                                // The edit screen receives whether any promotion rows came back,
                                // plus the list position. It is started for a result so that a
                                // RESULT_OK return triggers the reload in onActivityResult.
                                in.putExtra("PROMO_AVAILABLE",jsonResponse.getJSONArray("ReturnRows").length() > 0);
                                in.putExtra("ORDER_LIST_POS", position);
                                Bundle bndlanimation = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_from_right, R.anim.no_movement).toBundle();
                                startActivityForResult(in,requestCode,bndlanimation);
                            } else {
                                // A failed validation rethrows the server's ErrorString so that
                                // the catch below shows it.
                                throw new Exception(jsonResponse.getString("ErrorString"));
                            }
                        } catch (Exception e) {
                            ActivityDialogs.showErrorDialog(ActivityAppOrderStatus.this, "", e.getMessage());
                        }
                    }
                    @Override
                    public void onError(String error) {
                        ActivityDialogs.showErrorDialog(ActivityAppOrderStatus.this, "", error);

                    }
                }, readurl, payloadObject, HttpRequestTask.defaultRequestType, true).execute();
            }
            else
                throw new Exception("The order pickup date/time can not be changed at this moment.");
        }
        catch (Exception e) {
            ActivityDialogs.showErrorDialog(ActivityAppOrderStatus.this,"Example Laundry",e.getMessage());
        }
    }

    /**
     * Applies the same status '0' and lead-time checks as changeDateTime, then opens the map
     * screen without waiting for a result. Here both the copy into CC_CURRENT_ORDER and the
     * details query join CC_PICKUP_TIME, so an order whose pickup time id has no slot row is
     * neither copied nor allowed. The slot's start hour and AM/PM come directly from CPT_TIME_FROM
     * and CPT_AMPM instead of being cut from the display text.
     */
    private void changeAddress(int position)
    {
        try
        {
            action = "CHANGE_ADDRESS";

            OrderItem selectedOrder = orders.get(position);

            Boolean isAllowed = false;

            if(!selectedOrder.status.equals("0")){
                throw new Exception("The order pickup address can not be changed at this moment.");
            }

            String allowedMinutes = "";
            String sqlalwmins = "SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE ='ALWCHGPICKUPDT'";
            Cursor curalwmins = dataManager.getDatabase().rawQuery(sqlalwmins,null);
            if(curalwmins.getCount() > 0 )
            {
                curalwmins.moveToFirst();
                allowedMinutes = curalwmins.getString(0);
            }
            else
            {
                allowedMinutes = "120";
            }
            curalwmins.close();

            dataManager.getDatabaseFromContext(this).execSQL("DELETE FROM CC_CURRENT_ORDER");

            String sqliscurorder = "INSERT INTO CC_CURRENT_ORDER (CO_NO ,CO_LATT , CO_LONG ,CO_GEO_ADDRESS ,CO_ADD1 ,CO_ADD2 ,CO_ADD_TYPE ,CO_REMARKS ,CO_AREA_ID ,CO_PICK_DATE ,CO_PICK_TIME_ID ,CO_ALLOC_STATUS ) SELECT ORDER_NO,ORDER_CUST_LATT,ORDER_CUST_LONG,ORDER_GEO_ADDRESS,ORDER_ADDRESS1,ORDER_ADDRESS2,ORDER_TYPE,ORDER_REMARK,ORDER_AREA_ID,ORDER_PICKUP_DT,ORDER_PICKUP_TIME_ID,ORDER_ALLOC_STATUS FROM CC_ORDER_DETAILS,CC_PICKUP_TIME WHERE ORDER_PICKUP_TIME_ID = CPT_SYS_ID  AND ORDER_NO =?";

            dataManager.getDatabaseFromContext(this).execSQL(sqliscurorder, new Object[]{selectedOrder.orderNo});

            String sqlorderdets = "SELECT ORDER_NO,ORDER_DATE,ORDER_PICKUP_DT,ORDER_PICKUP_TIME_ID,ORDER_STATUS,CPT_TIME_FROM,CPT_AMPM,ORDER_CUST_LATT,ORDER_CUST_LONG,ORDER_TYPE,ORDER_GEO_ADDRESS,ORDER_ADDRESS1,ORDER_ADDRESS2,ORDER_REMARK,ORDER_ALLOC_STATUS,ORDER_AREA_ID FROM CC_ORDER_DETAILS,CC_PICKUP_TIME WHERE ORDER_PICKUP_TIME_ID = CPT_SYS_ID  AND ORDER_NO =?";

            Cursor curorderdets = dataManager.getDatabase().rawQuery(sqlorderdets,new String[]{String.valueOf(selectedOrder.orderNo)});

            if(curorderdets.getCount() > 0 )
            {

                curorderdets.moveToFirst();
                // Columns 2, 5 and 6 are ORDER_PICKUP_DT, CPT_TIME_FROM and CPT_AMPM in the select
                // list above, so reordering that list changes what is read here. For a slot
                // starting at 9 AM the text becomes '<pickup date> 9:00:00 AM'.
                String pickupdate = curorderdets.getString(2) + " " + curorderdets.getString(5) + ":00:00 " + curorderdets.getString(6);

                Date dtpickupDate = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.US).parse(pickupdate);

                Date currentTime = new Date();

                currentTime.setTime(currentTime.getTime() + (Integer.parseInt(allowedMinutes) * 60000L));

                isAllowed = dtpickupDate.after(currentTime);
            }
            curorderdets.close();



            if(isAllowed) {
                Intent in = new Intent(ActivityAppOrderStatus.this, ActivityPickAddressMap.class);
                Bundle bndlanimation = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_from_right, R.anim.no_movement).toBundle();
                startActivity(in, bndlanimation);
            }
            else
                throw new Exception("The order pickup address can not be changed at this moment.");
        }
        catch (Exception e) {
            ActivityDialogs.showErrorDialog(ActivityAppOrderStatus.this,"Example Laundry",e.getMessage());
        }
    }

    /**
     * Reads the order's current status from the server instead of relying on the list, and hands
     * over to submitCancellation only if that status is still '0'. The request asks for one row
     * matching ORD_NO, sorted by ORD_CR_DATE descending. If the server returns no rows, the loop
     * does nothing and no message is shown.
     */
    private void cancelOrder(int position)
    {
        try
        {
            JSONObject payloadObject = new JSONObject();
            payloadObject.put("PageNo", 1);
            payloadObject.put("RowCount", 1);

            JSONArray whereClause = new JSONArray();
            JSONObject clause = new JSONObject();
            clause.put("ConditionRow", "WHERE");
            clause.put("QueryColumn", "ORD_NO");
            clause.put("SearchTextList", new JSONArray());
            clause.put("SearchText", orders.get(position).orderNo);
            clause.put("SearchText1", "");
            clause.put("ConditionColumn", "=");
            clause.put("DataType", "STRING");
            whereClause.put(clause);
            payloadObject.put("Search", whereClause);

            JSONArray orderByArray = new JSONArray();
            JSONObject orderObject = new JSONObject();
            orderObject.put("OrderColumn", "ORD_CR_DATE");
            orderObject.put("OrderType", "DESC");
            orderByArray.put(orderObject);
            payloadObject.put("OrderBy", orderByArray);

            String readurl = dataManager.getBaseUrl() + dataManager.getApiPath() + "TbCustomerOrder/TbCustomerOrderRead";

            new HttpRequestTask(this, new HttpRequestTask.ResponseListener() {
                @Override
                public void onSuccess(String response) {
                   try {

                       JSONObject jsonResponse = new JSONObject(response);
                       if (jsonResponse.getBoolean("ValidationSuccess")) {

                           JSONArray orderJSONArray = jsonResponse.getJSONArray("ReturnRows");

                           for(int i=0;i< orderJSONArray.length(); i++)
                           {
                               JSONObject orderjsobj = orderJSONArray.getJSONObject(i);
                               // Any returned row that is not in status '0' ends processing with
                               // the refusal message; each returned row with status '0' triggers
                               // submitCancellation for the same position.
                               if(!orderjsobj.getString("ORD_STATUS").equals("0")) {
                                   throw new Exception("Your pickup order cannot be cancelled.");
                               }
                               else
                               {
                                   submitCancellation(position);
                               }
                           }
                       } else {
                           throw new Exception(jsonResponse.getString("ErrorString"));
                       }
                   } catch (Exception e) {
                        ActivityDialogs.showErrorDialog(ActivityAppOrderStatus.this, "", e.getMessage());
                   }
                }
                    @Override
                    public void onError(String error) {
                        ActivityDialogs.showErrorDialog(ActivityAppOrderStatus.this, "", error);
                    }
                }, readurl, payloadObject, HttpRequestTask.defaultRequestType, true).execute();
        }
        catch (Exception e) {
            ActivityDialogs.showErrorDialog(ActivityAppOrderStatus.this,"Example Laundry",e.getMessage());
        }
    }

    /**
     * Downloads the customer's most recent orders and passes the ReturnRows text to parseOrders.
     * The page size comes from the NOOFTXN setup value, or 3 without one. The filter is
     * ORD_CUST_ID equal to getServerSysId, and rows are sorted by ORD_CR_DATE descending, so the
     * page holds the newest orders.
     */
    private void fetchOrders()
    {
        try
        {
            // Without a mobile or Wi-Fi connection no request is sent, and the message reaches the
            // user through the outer catch.
            if (!isNetworkAvailable())
            {
                throw new Exception("An active internet connection required to process your request.");
            }

            Integer totalOrders = 3;

            String sqlCurNoofRecords = "SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE ='NOOFTXN'";

            Cursor curCurOrdRecords = dataManager.getDatabase().rawQuery(sqlCurNoofRecords, null);
            if (curCurOrdRecords.getCount() > 0)
            {
                curCurOrdRecords.moveToFirst();
                // Integer.valueOf throws NumberFormatException for a non-numeric setup value,
                // which ends in the outer catch before any request is made.
                totalOrders = Integer.valueOf(curCurOrdRecords.getString(0));
            }

            curCurOrdRecords.close();

            JSONObject payloadObject = new JSONObject();
            payloadObject.put("PageNo", 1);
            payloadObject.put("RowCount", totalOrders);

            JSONArray whereClause = new JSONArray();
            JSONObject clause = new JSONObject();
            clause.put("ConditionRow", "WHERE");
            clause.put("QueryColumn", "ORD_CUST_ID");
            clause.put("SearchTextList", new JSONArray());
            clause.put("SearchText", dataManager.getServerSysId());
            clause.put("SearchText1", "");
            clause.put("ConditionColumn", "=");
            clause.put("DataType", "STRING");
            whereClause.put(clause);
            payloadObject.put("Search", whereClause);

            JSONArray orderByArray = new JSONArray();
            JSONObject orderObject = new JSONObject();
            orderObject.put("OrderColumn", "ORD_CR_DATE");
            orderObject.put("OrderType", "DESC");
            orderByArray.put(orderObject);
            payloadObject.put("OrderBy", orderByArray);

            String readurl = dataManager.getBaseUrl() + dataManager.getApiPath() + "TbCustomerOrder/TbCustomerOrderRead";

            new HttpRequestTask(this, new HttpRequestTask.ResponseListener()
            {
                @Override
                public void onSuccess(String response)
                {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        if (jsonResponse.getBoolean("ValidationSuccess"))
                        {
                            String retRows = jsonResponse.getString("ReturnRows");
                            parseOrders(retRows);
                        } else {
                            // One specific ErrorCode is reported as 'No records found.'. Because
                            // parseOrders is not called in this branch, the list and
                            // CC_ORDER_DETAILS keep their previous contents.
                            double errCode = jsonResponse.getDouble("ErrorCode");
                            if (errCode == 963538034524748D){
                                throw new Exception("No records found.");
                            }
                        }
                    } catch (Exception e) {
                        ActivityDialogs.showErrorDialog(ActivityAppOrderStatus.this, "", e.getMessage());

                    }
                }
                    @Override
                    public void onError(String error) {
                        ActivityDialogs.showErrorDialog(ActivityAppOrderStatus.this, "", error);

                    }
                }, readurl, payloadObject, HttpRequestTask.defaultRequestType).execute();
            }
            catch (Exception e)
            {
                ActivityDialogs.showErrorDialog(ActivityAppOrderStatus.this, "Example Laundry", e.getMessage());
            }
    }

    /**
     * Replaces both the in-memory list and CC_ORDER_DETAILS with the downloaded rows, so the local
     * table mirrors the latest server page that the checkbox filter and the edit and cancel checks
     * read later. Both are cleared before the loop. If a row fails partway through, rows already
     * added stay, the remaining rows are dropped, and the error is shown.
     */
    private void parseOrders(String retOrder){
        try {
            JSONArray orderJSONArray = new JSONArray(retOrder);

            dataManager.getDatabase().execSQL("DELETE FROM CC_ORDER_DETAILS");

            orders.clear();

            for (int i = 0; i < orderJSONArray.length(); i++) {
                JSONObject orderjsobj = orderJSONArray.getJSONObject(i);

                String orderNo = orderjsobj.getString("ORD_NO");
                String pickupDate = orderjsobj.getString("ORD_PICK_DATE");
                String pickupTime = "";
                String orderDate = orderjsobj.getString("ORD_CR_DATE");
                // The display address joins whichever of ORD_ADD1, ORD_ADD2 and ORD_ADD3 are
                // present, separated by spaces; absent keys add nothing. The insert below reads
                // the same keys with getString, which throws JSONException when a key is missing.
                String address = (orderjsobj.has("ORD_ADD1") ? orderjsobj.getString("ORD_ADD1") : "") + (orderjsobj.has("ORD_ADD2") ? " " + orderjsobj.getString("ORD_ADD2") : "") + (orderjsobj.has("ORD_ADD3") ? " " + orderjsobj.getString("ORD_ADD3") : "");

                // Dates with a 'T' time part are reformatted with AppUtils.formatApiDate. The
                // reformatted value is also what gets stored, so later reads of ORDER_PICKUP_DT
                // and ORDER_DATE see this form.
                if(pickupDate.contains("T")) {
                    pickupDate = AppUtils.formatApiDate(pickupDate);
                }

                if(orderDate.contains("T")) {
                    orderDate = AppUtils.formatApiDate(orderDate);
                }

                // This lookup needs CC_PICKUP_TIME to be loaded already, which syncPickupTimes
                // ensures by calling fetchOrders only after inserting the slots. An unmatched id
                // leaves the time text empty.
                String sqlpickuptimeid = "SELECT CPT_TIME_STRING FROM CC_PICKUP_TIME WHERE CPT_SYS_ID =?";
                Cursor curpickuptime = dataManager.getDatabase().rawQuery(sqlpickuptimeid, new String[]{orderjsobj.getString("ORD_PICK_TIME_ID")});
                if (curpickuptime.getCount() > 0) {
                    curpickuptime.moveToFirst();
                    pickupTime = curpickuptime.getString(0);
                }
                curpickuptime.close();

                String orderstatusdesc = "";

                String strordersts = "SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE ='ORDSTATUS'";
                Cursor curorderstatus = dataManager.getDatabase().rawQuery(strordersts, null);
                if (curorderstatus.getCount() > 0) {
                    curorderstatus.moveToFirst();
                    orderstatusdesc = curorderstatus.getString(0);
                }
                curorderstatus.close();

                // Same ST<code>#<description>@ lookup as in onConfirmedChanged, but guarded by
                // contains: a status absent from the setup value shows 'Not available'.
                if(orderstatusdesc.contains("ST"+orderjsobj.getString("ORD_STATUS"))){
                    String tempsts = orderstatusdesc.substring(orderstatusdesc.indexOf("ST" + orderjsobj.getString("ORD_STATUS")));
                    orderstatusdesc = tempsts.substring(tempsts.indexOf("ST" + orderjsobj.getString("ORD_STATUS")), tempsts.indexOf("@"));
                    orderstatusdesc = orderstatusdesc.replace("ST" + orderjsobj.getString("ORD_STATUS") + "#", "");
                }
                else
                    orderstatusdesc = "Not available";

                OrderItem order = new OrderItem(orderNo, pickupDate, pickupTime, orderjsobj.getString("ORD_STATUS"), orderstatusdesc,address);
                orders.add(order);

                // The stored row keeps ORD_ADD3 as ORDER_REMARK and ORD_ADD_TYPE in both
                // ORDER_TYPE and ORDER_ADD_TYPE. The pickup time is stored as its id, not its
                // display text, which is why the local queries join or look up CC_PICKUP_TIME
                // again.
                ContentValues cvOrder = new ContentValues();
                cvOrder.put("ORDER_NO", orderjsobj.getString("ORD_NO"));
                cvOrder.put("ORDER_ADDRESS1", orderjsobj.getString("ORD_ADD1"));
                cvOrder.put("ORDER_ADDRESS2", orderjsobj.getString("ORD_ADD2"));
                cvOrder.put("ORDER_REMARK", orderjsobj.getString("ORD_ADD3"));
                cvOrder.put("ORDER_TYPE", orderjsobj.getString("ORD_ADD_TYPE"));
                cvOrder.put("ORDER_DATE", orderDate);
                cvOrder.put("ORDER_CUST_LATT", orderjsobj.getString("ORD_CUR_LAT"));
                cvOrder.put("ORDER_CUST_LONG", orderjsobj.getString("ORD_CUR_LONG"));
                cvOrder.put("ORDER_PICKUP_DT", pickupDate);
                cvOrder.put("ORDER_PICKUP_TIME_ID", orderjsobj.getString("ORD_PICK_TIME_ID"));
                cvOrder.put("ORDER_STATUS", orderjsobj.getString("ORD_STATUS"));
                cvOrder.put("ORDER_ADD_TYPE", orderjsobj.getString("ORD_ADD_TYPE"));
                cvOrder.put("ORDER_ALLOC_STATUS", orderjsobj.getString("ORD_ALLOC_STATUS"));
                cvOrder.put("ORDER_AREA_ID", orderjsobj.getString("AREA_ID"));

                dataManager.getDatabase().insert("CC_ORDER_DETAILS", null, cvOrder);
            }

            adapter.notifyDataSetChanged();

        } catch (Exception ex) {
            ActivityDialogs.showErrorDialog(ActivityAppOrderStatus.this, "Example Laundry", ex.getMessage());
        }
    }

    //endregion

    public void submitCancellation(int position)
    {
        // Builds the full updated order record from the local row, sets ORD_STATUS to '9' and
        // ORD_ALLOC_STATUS to 'X', and posts the record to the update endpoint. It is reached from
        // cancelOrder after the server reports status '0'. The lead time here defaults to 0
        // minutes, so without a setup row any pickup that is still in the future can be cancelled.
        try
        {
            JSONObject payloadObject = new JSONObject();

            // sysTime uses the 24-hour HH pattern and is only embedded in the remark text sent to
            // the server.
            String sysTime = AppUtils.getCurrentDate("dd-MMM-yyyy HH:mm:ss");

            String allowedMinutes = "";
            String sqlalwmins = "SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE ='ALWCHGPICKUPDT'";
            Cursor curalwmins = dataManager.getDatabase().rawQuery(sqlalwmins,null);
            if(curalwmins.getCount() > 0 )
            {
                curalwmins.moveToFirst();
                allowedMinutes = curalwmins.getString(0);
            }
            else
            {
                allowedMinutes = "0";
            }
            curalwmins.close();

            // Joins CC_PICKUP_TIME for the slot's start hour and AM/PM. If no joined row exists,
            // the payload stays empty and the length check below refuses the cancellation.
            String sqlorderdets = "SELECT ORDER_NO,ORDER_DATE,ORDER_PICKUP_DT,ORDER_PICKUP_TIME_ID,ORDER_STATUS,CPT_TIME_FROM,CPT_AMPM,ORDER_CUST_LATT,ORDER_CUST_LONG,ORDER_STATUS,ORDER_TYPE,ORDER_GEO_ADDRESS,ORDER_ADDRESS1,ORDER_ADDRESS2,ORDER_REMARK,ORDER_DATE,ORDER_ALLOC_STATUS,ORDER_AREA_ID FROM CC_ORDER_DETAILS,CC_PICKUP_TIME WHERE ORDER_PICKUP_TIME_ID = CPT_SYS_ID  AND ORDER_NO =?";

            Cursor curorderdets = dataManager.getDatabase().rawQuery(sqlorderdets,new String[]{String.valueOf(orders.get(position).orderNo)});

            if(curorderdets.getCount() > 0 )
            {
                curorderdets.moveToFirst();
                payloadObject.put("ORD_NO", curorderdets.getString(0));
                payloadObject.put("ORD_DATE", curorderdets.getString(1));
                payloadObject.put("ORD_CUST_ID", dataManager.getServerSysId());
                payloadObject.put("ORD_PICK_DATE",curorderdets.getString(2));
                payloadObject.put("ORD_PICK_TIME_ID", curorderdets.getString(3));
                payloadObject.put("ORD_STATUS", "9");
                payloadObject.put("ORD_DEV_NAME", "ANDROID");
                payloadObject.put("ORD_OS_VERSION", "API :" + Build.VERSION.SDK_INT + " - OS: " + Build.VERSION.RELEASE);
                // ORD_CR_DATE is filled from ORDER_DATE, the creation date that parseOrders
                // stored, so the record sent back keeps its original creation date.
                payloadObject.put("ORD_CR_DATE", curorderdets.getString(curorderdets.getColumnIndexOrThrow("ORDER_DATE")));
                payloadObject.put("ORD_CUR_LAT", curorderdets.getString(curorderdets.getColumnIndexOrThrow("ORDER_CUST_LATT")));
                payloadObject.put("ORD_CUR_LONG", curorderdets.getString(curorderdets.getColumnIndexOrThrow("ORDER_CUST_LONG")));
                // The cancellation note is placed in front of the existing remark, giving 'Order
                // Cancelled by user on <time>.' followed by the ORDER_REMARK text.
                payloadObject.put("ORD_REMARKS", "Order Cancelled by user on " + sysTime + "." + curorderdets.getString(curorderdets.getColumnIndexOrThrow("ORDER_REMARK")));
                // Only the first character of the stored address type is sent; an empty ORDER_TYPE
                // makes substring throw.
                payloadObject.put("ORD_ADD_TYPE", curorderdets.getString(curorderdets.getColumnIndexOrThrow("ORDER_TYPE")).substring(0, 1));
                payloadObject.put("ORD_ADD1", curorderdets.getString(curorderdets.getColumnIndexOrThrow("ORDER_ADDRESS1")));
                payloadObject.put("ORD_ADD2",  curorderdets.getString(curorderdets.getColumnIndexOrThrow("ORDER_ADDRESS2")));
                payloadObject.put("ORD_ADD3", curorderdets.getString(curorderdets.getColumnIndexOrThrow("ORDER_REMARK")));
                payloadObject.put("ORD_ALLOC_STATUS", "X");
                payloadObject.put("AREA_ID", curorderdets.getString(curorderdets.getColumnIndexOrThrow("ORDER_AREA_ID")));
                payloadObject.put("ROW_ISVALID", false);
                payloadObject.put("ROW_ERROR_STRING", null);

                String pickuptimefromhr = curorderdets.getString(5);

                // Builds the same '<date> <hour>:00:00 <AM/PM>' text as changeAddress and parses
                // it with the 12-hour pattern.
                String pickupdate = curorderdets.getString(2) + " " + pickuptimefromhr + ":00:00 " + curorderdets.getString(6);

                Date dtpickupDate = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss a", Locale.US).parse(pickupdate);

                Date currentTime = new Date();

                currentTime.setTime(currentTime.getTime() + (Integer.parseInt(allowedMinutes) * 60000L));

                // The time check runs after the payload is filled, so a refusal throws before any
                // request is sent. The message names the setup minutes, and reads '0' when the
                // default applies.
                if(!(dtpickupDate.after(currentTime)))
                {
                    throw new Exception("Order cancellation should have been done " + allowedMinutes + " minutes prior to pick up time.");

                }
            }

            curorderdets.close();

            // An empty payload ("{}") means the order details were not found locally
            if(payloadObject.toString().length() < 5)
                throw new Exception("Unable to cancel the order.Please try after some time.");

            String submitURL = dataManager.getBaseUrl() + dataManager.getApiPath() + "TbCustomerOrder/TbCustomerOrderUpdate";

            new HttpRequestTask(ActivityAppOrderStatus.this, new HttpRequestTask.ResponseListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        if (jsonResponse.getBoolean("ValidationSuccess")) {

                           // On success the local row gets the same status '9' and allocation 'X'
                           // as the payload, so the local filter and the adapter's cancelled
                           // styling match the server without another download.
                           String cancelSql = "UPDATE CC_ORDER_DETAILS SET ORDER_STATUS ='9', ORDER_ALLOC_STATUS='X' WHERE ORDER_NO = ?";
                            dataManager.getDatabase().beginTransaction();
                            dataManager.getDatabase().execSQL(cancelSql, new Object[]{orders.get(position).orderNo});
                            dataManager.getDatabase().setTransactionSuccessful();
                            dataManager.getDatabase().endTransaction();

                            // The order number is read before onConfirmedChanged clears and
                            // refills the list, while position still points at the cancelled
                            // order.
                            Toast.makeText(getBaseContext(), "Your pickup Order(" + orders.get(position).orderNo + ") has been cancelled.", Toast.LENGTH_LONG).show();
                            // Reloads from the local table using the current checkbox state, so a
                            // cancelled order drops out of the status '0' view, or stays visible
                            // with its new status when all orders are shown.
                            onConfirmedChanged(confirmedCheckBox, confirmedCheckBox.isChecked());
                            adapter.notifyDataSetChanged();

                        } else {
                            throw new Exception(jsonResponse.getString("ErrorString"));
                        }
                    }
                    catch (Exception e)
                    {
                        ActivityDialogs.showErrorDialog(ActivityAppOrderStatus.this, "", e.getMessage());
                    }
                }

                @Override
                public void onError(String error) {
                    ActivityDialogs.showErrorDialog(ActivityAppOrderStatus.this, "", error);
                }
            }, submitURL, payloadObject, HttpRequestTask.defaultRequestType,true).execute();
        }
        catch (Exception e) {
            ActivityDialogs.showErrorDialog(ActivityAppOrderStatus.this,"Example Laundry",e.getMessage());
        }
    }

    /**
     * Only the edit screen is started for a result. When it returns RESULT_OK, the whole load
     * chain runs again and refreshes slots and orders from the server.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == this.requestCode && resultCode == RESULT_OK)
        {
            syncPickupTimes();
        }
    }

    /**
     * Renders the activity's orders list, which it receives by reference, so the activity's clear
     * and add calls change what it shows once it is notified. Each clickable view carries its row
     * position as a tag, and the click handlers pass that position to the activity's operation
     * methods.
     */
    public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder> {

        private final Context context;
        private final List<OrderItem> orders;

        public OrderAdapter(Context context, List<OrderItem> orders) {
            this.context = context;
            this.orders = orders;
        }

        @Override
        public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_order_status, parent, false);
            return new OrderViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final OrderViewHolder holder, final int position) {
            try
            {
                // Tags are set on every bind because recycled holders move between positions; a
                // stale tag would direct a click to another order.
                holder.itemView.setTag(position);
                holder.cancelImage.setTag(position);
                holder.editDateText.setTag(position);
                holder.editAddressText.setTag(position);

                OrderItem order = orders.get(position);

                holder.orderItemText.setText("REF - " + order.orderNo);
                // The pickup line shows the date and slot text together; the slot text is also set
                // on its own view.
                holder.pickupDateText.setText(order.pickupDate + " " + order.pickupTime);
                holder.pickupTimeText.setText(order.pickupTime);
                holder.statusText.setText(order.status);
                holder.statusDescText.setText(order.statusDescription);
                holder.addressText.setText(order.getAddress());

                // The address edit control is hidden for every row.
                holder.editAddressText.setVisibility(View.GONE);

                // Status '9', the value that submitCancellation writes, hides the date edit
                // control and colours the description red; every other status keeps the control
                // and shows the description in grey.
                holder.editDateText.setVisibility(order.status.equalsIgnoreCase("9") ? View.INVISIBLE : View.VISIBLE);
                holder.statusDescText.setTextColor(ActivityAppOrderStatus.this.getResources().getColor(order.status.equalsIgnoreCase("9") ? R.color.btnred : R.color.grey));

                holder.itemView.setOnClickListener(OrderAdapter::onItemClick);
                holder.cancelImage.setOnClickListener(this::onCancelClick);
                holder.editDateText.setOnClickListener(this::onEditDateClick);
                holder.editAddressText.setOnClickListener(this::onEditAddressClick);
            }
            catch (Exception e) {
                ActivityDialogs.showErrorDialog(ActivityAppOrderStatus.this, "", e.getMessage());
            }
        }

        private void onEditAddressClick(View view)
        {
            try
            {
                // The tag set in onBindViewHolder is unboxed back to an int; a view without a tag
                // makes the unboxing throw, and the catch shows the error.
                final int position = (int)view.getTag();
                changeAddress(position);
            }
            catch (Exception e) {
                ActivityDialogs.showErrorDialog(ActivityAppOrderStatus.this, "", e.getMessage());
            }
        }

        private void onEditDateClick(View view)
        {
            try
            {
                final int position = (int)view.getTag();
                changeDateTime(position);
            }
            catch (Exception e) {
                ActivityDialogs.showErrorDialog(context, "", e.getMessage());
            }
        }

        private void onCancelClick(View view)
        {
            try
            {
                final int position = (int)view.getTag();

                // cancelOrder only starts the server status check; the cancellation itself happens
                // later, in submitCancellation.
                cancelOrder(position);
            }
            catch (Exception e)
            {
                ActivityDialogs.showErrorDialog(ActivityAppOrderStatus.this, "", e.getMessage());
            }
        }

        private static void onItemClick(View view)
        {

        }

        @Override
        public int getItemCount() {
            // Reads the shared list's current size, so the count reflects clears and adds made by
            // the activity.
            return orders.size();
        }

        /**
         * Looks up each row view once, when the holder is created, so onBindViewHolder only sets
         * text, tags and listeners.
         */
        public class OrderViewHolder extends RecyclerView.ViewHolder {
            TextView orderItemText;

            TextView statusText;

            TextView statusDescText;

            TextView pickupDateText;

            TextView pickupTimeText;

            TextView addressText;

            ImageView cancelImage;

            TextView editAddressText;

            TextView editDateText;

            public OrderViewHolder(View itemView) {
                super(itemView);

                orderItemText = itemView.findViewById(R.id.tvOrderItem);
                statusText = itemView.findViewById(R.id.tvOrderStatus);
                pickupDateText = itemView.findViewById(R.id.tvPickupDate);
                pickupTimeText = itemView.findViewById(R.id.tvPickupTime);
                statusDescText = itemView.findViewById(R.id.tvStatusDesc);
                addressText = itemView.findViewById(R.id.tvAddress);
                cancelImage = itemView.findViewById(R.id.img_cancel);
                editAddressText = itemView.findViewById(R.id.tvEditAddress);
                editDateText = itemView.findViewById(R.id.tvEditDate);
            }
        }
    }

    /**
     * Replaces CC_PICKUP_TIME with the server's slot list and then calls fetchOrders, so that
     * order rows can resolve their slot text. The local table is emptied first, so the count check
     * that follows finds no rows and takes the download path. The network check there stops the
     * chain before any request is sent. Runs from onCreate and again after a successful edit.
     */
    private void syncPickupTimes()
    {
        try
        {
            dataManager.getDatabase().execSQL("DELETE FROM CC_PICKUP_TIME");

            String sqlPickupTime = "SELECT 1 FROM CC_PICKUP_TIME";

            Cursor curPickupTime = dataManager.getDatabase().rawQuery(sqlPickupTime,null);
            if(curPickupTime.getCount() < 1)
            {
                if (!isNetworkAvailable())
                {
                    curPickupTime.close();
                    // The cursor is closed before throwing, because the throw skips the close at
                    // the end of the try block.
                    throw new Exception("An active internet connection required to process your request.");
                }

                String readurl = dataManager.getBaseUrl() + dataManager.getApiPath() + "TbPickUpHeader/TbPickUpHeaderRead";
                new HttpRequestTask(ActivityAppOrderStatus.this, new HttpRequestTask.ResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            if (jsonResponse.getBoolean("ValidationSuccess"))
                            {
                                JSONArray pickupTimesJsonArray = jsonResponse.getJSONArray("ReturnRows");

                                // The table is emptied again inside the callback before inserting,
                                // so only the downloaded slots remain.
                                dataManager.getDatabase().execSQL("DELETE FROM CC_PICKUP_TIME");

                                for (int i = 0; i < pickupTimesJsonArray.length(); i++)
                                {
                                    JSONObject jsonPickupTimeObj = pickupTimesJsonArray.getJSONObject(i);

                                    String sqlInsertQuery = "INSERT INTO CC_PICKUP_TIME (CPT_SYS_ID ," +
                                            "CPT_TIME_FROM ," +
                                            "CPT_TIME_TO , " +
                                            "CPT_IS_ACTIVE ," +
                                            "CPT_AMPM ," +
                                            "CPT_TIME_STRING," +
                                            "CPT_AREA_ID ) VALUES (?,?,?,?,?,?,?)";

                                    // CPT_TIME_STRING is composed as FROM-TO AMPM, for example
                                    // '9-11 AM' from the values 9, 11 and AM. changeDateTime later
                                    // cuts this text at the '-' and takes its last two characters.
                                    dataManager.getDatabase().execSQL(sqlInsertQuery, new Object[]{
                                            jsonPickupTimeObj.getString("PKP_SYS_ID"),
                                            jsonPickupTimeObj.getString("PKP_TIME_FROM"),
                                            jsonPickupTimeObj.getString("PKP_TIME_TO"),
                                            jsonPickupTimeObj.getString("PKP_IS_ACTIVE"),
                                            jsonPickupTimeObj.getString("PKP_AMPM"),
                                            jsonPickupTimeObj.getString("PKP_TIME_FROM") + "-" +
                                                jsonPickupTimeObj.getString("PKP_TIME_TO") + " " +
                                                jsonPickupTimeObj.getString("PKP_AMPM"),
                                            jsonPickupTimeObj.getString("PKP_AREA_ID")});
                                }

                                // Orders are fetched only after every slot row has been inserted,
                                // since parseOrders looks up slot text by CPT_SYS_ID.
                                fetchOrders();
                            }
                            else
                            {
                                // One specific ErrorCode becomes 'No records found.', and any
                                // other failure shows the server's ErrorString. In both cases
                                // fetchOrders is not called, so no orders are loaded.
                                double errCode = jsonResponse.getDouble("ErrorCode");
                                if(errCode == 963538034524748D)
                                {
                                    throw new Exception("No records found.");
                                }
                                else
                                {
                                    throw new Exception(jsonResponse.getString("ErrorString"));
                                }
                            }
                        } catch (Exception e) {
                            ActivityDialogs.showErrorDialog(ActivityAppOrderStatus.this, "Example Laundry", e.getMessage());
                        }
                    }

                    @Override
                    public void onError(String error) {
                        ActivityDialogs.showErrorDialog(ActivityAppOrderStatus.this, "Example Laundry", error);
                    }
                }, readurl, null, HttpRequestTask.defaultRequestType).execute();
            }
            else
            {
                fetchOrders();
            }

            curPickupTime.close();
        }
        catch (Exception e)
        {
            ActivityDialogs.showErrorDialog(ActivityAppOrderStatus.this, "Example Laundry", e.getMessage());
        }
    }

    /**
     * Returns true when either the mobile or the Wi-Fi network is connected or connecting. Other
     * transports are not checked, and a missing NetworkInfo counts as not connected.
     */
    public Boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean mobileDataEnabled = mobile != null && mobile.isConnectedOrConnecting();

        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean wifiConnected = wifi != null && wifi.isConnectedOrConnecting();

        if (mobileDataEnabled || wifiConnected)
            return true;
        else return false;
    }

    /**
     * One list row. status holds the raw code, such as '0' or '9', that the adapter and the
     * operation methods compare. statusDescription holds the text resolved from the ORDSTATUS
     * setup value. pickupTime holds the slot display text, or the raw id or an empty string when
     * no slot matched.
     */
    public class OrderItem {
        public String orderNo;
        public String pickupDate;
        public String pickupTime;
        public String status;
        public String statusDescription;
        String address;

        public OrderItem(String orderNo, String pickUpDate, String pickupTime, String status, String statusDescription, String address) {
            this.orderNo = orderNo;
            this.pickupDate = pickUpDate;
            this.pickupTime = pickupTime;
            this.status = status;
            this.statusDescription = statusDescription;
            this.setAddress(address);
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }
    }

    /**
     * The back key is routed through goBack and consumed, so leaving by key uses the same exit
     * animation as the toolbar arrow.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * finish is followed by overridePendingTransition: 0 gives the screen below no enter
     * animation, and this screen slides out to the right.
     */
    public void goBack(){
        finish();
        overridePendingTransition(0, R.anim.slide_to_right_full);
    }

}
