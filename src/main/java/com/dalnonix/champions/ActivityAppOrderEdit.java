/*
 * Edits or cancels one pickup order whose working copy sits in the local CC_CURRENT_ORDER table,
 * with setup values read from CC_SETUP. The date picker, slot list and address screen write their
 * choices into that table, and loadCurrentOrder redraws the screen from it and, when a pickup date
 * is set, asks the promotion API for that area's slots. Updates post the table row to the
 * order-update endpoint. Cancelling runs in three steps: a read of the order on the server, a
 * status check, then an update that marks it cancelled. Every server reply goes through
 * handleResponse, keyed by a request tag, and the screen closes through finishWithResult.
 */
package com.dalnonix.champions;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.ActivityDialogs;
import app.core.AppConfig;
import app.core.AppUtils;
import app.core.LoadListener;

/**
 * Screen state is split between views (tvDate, tvTime, tvAddress) and the first row of
 * CC_CURRENT_ORDER. Most actions write the table first and then redraw the views from it, so the
 * table is the value that gets sent to the server.
 */
public class ActivityAppOrderEdit extends AppCompatActivity {

    /**
     * Used as the title of every error dialog except those raised from date selection and from the
     * cancel request's network error.
     */
    private static final String APP_NAME = "Example Laundry";

    /**
     * Tags handed to handleResponse so one method can tell which request a reply belongs to; they
     * are never sent to the server or used as activity request codes.
     */
    final int pickupTimesRequest = 1000;
    final int modifyRequest = 1001;
    final int cancelRequest = 1002;

    /**
     * Tags the server read done before a cancel; its reply decides whether cancelOrder runs at
     * all.
     */
    final int readRequest = 1003;

    /**
     * The only real activity request code here, passed to startActivityForResult for the address
     * screen and checked again in onActivityResult.
     */
    final int addressRequest = 5000;

    /**
     * Set in onCreate before any other method runs; every database read, write and URL built here
     * goes through it.
     */
    AppConfig dbHelper;

    TextView updateButton;

    TextView cancelButton;

    /**
     * Rebuilt by showTimeSlots each time the slot dialog opens and shared by reference with
     * PickupTimeAdapter, so row taps in the dialog change the same objects that onSlotSelected
     * later reads.
     */
    List<PickupSlot> pickupSlots = new ArrayList();

    /**
     * From the PROMO_AVAILABLE extra; when true, onUpdateClick refuses edits, while cancelling
     * stays possible.
     */
    Boolean promoAvailable = false;
    /**
     * Position of the order in the caller's list, returned untouched as "order_pos" so the caller
     * knows which row to refresh; stays -1 when the extra is absent.
     */
    Integer orderListPos = -1;

    /**
     * Sets the title and makes the back arrow behave like the hardware back key. Any lookup
     * failure is shown in a dialog instead of crashing the screen.
     */
    private void setupToolbar() {
        try {
            ImageView imgBack = findViewById(R.id.imgBack);
            TextView tvToolLabel = findViewById(R.id.tvTitle);
            tvToolLabel.setText("Order Status");
            imgBack.setOnClickListener(v -> onBackClick(v));
        } catch (Exception ex) {
            ActivityDialogs.showErrorDialog(ActivityAppOrderEdit.this, APP_NAME, ex.getMessage());
        }
    }

    private void bindTimeListener() {
        ImageView imgPickTime = findViewById(R.id.imgTime);
        imgPickTime.setOnClickListener(v -> onTimeClick(v));
    }

    /**
     * The calendar icon opens showDatePicker; the chosen day reaches onDateSet only if it passes
     * the weekly-off and holiday checks there.
     */
    private void bindDateClick() {
        try {
            ImageView imgDate = findViewById(R.id.imgDate);
            imgDate.setOnClickListener(v -> showDatePicker(v));
        } catch (Exception ex) {
            ActivityDialogs.showErrorDialog(ActivityAppOrderEdit.this, APP_NAME, ex.getMessage());
        }
    }

    private void bindUpdateListener() {
        updateButton.setOnClickListener(v -> onUpdateClick(v));
    }

    private void bindCancelListener() {
        cancelButton.setOnClickListener(v -> confirmCancel(v));
    }

    private void bindLocationListener() {
        ImageView imgLocation = findViewById(R.id.imgLocation);
        imgLocation.setOnClickListener(v -> onLocationClick(v));
    }

    /**
     * Asks for confirmation first; submitCancel runs only from the listener's onLoadEnd, and
     * onLoadStart does nothing.
     */
    private void confirmCancel(View view) {
        try {
            ActivityDialogs.showYesNoDialog(ActivityAppOrderEdit.this, "Cancel Order", "Are you sure to cancel the order?", new LoadListener() {
                @Override
                public void onLoadStart() {
                }

                @Override
                public void onLoadEnd() {
                    submitCancel();
                }
            });
        } catch (Exception ex) {
            setButtonsEnabled(true);
            ActivityDialogs.showErrorDialog(ActivityAppOrderEdit.this, APP_NAME, ex.getMessage());
        }
    }

    /**
     * Used as a busy flag around every network request: both buttons are disabled and the update
     * button turns grey while a request is in flight, so a second tap cannot send another one.
     * Every error path sets it back to true.
     */
    private void setButtonsEnabled(Boolean enableButtons) {
        updateButton.setBackgroundResource(enableButtons ? R.drawable.shape_corners_curved_back_primary : R.drawable.shape_corners_curved_back_grey);
        updateButton.setEnabled(enableButtons);
        cancelButton.setEnabled(enableButtons);
    }

    /**
     * Opens the map address picker; onActivityResult handles its RESULT_OK by clearing the pickup
     * date and slot.
     */
    private void onLocationClick(View view) {
        try {
           Intent addressIntent = new Intent(ActivityAppOrderEdit.this, ActivityPickAddressMap.class);
            startActivityForResult(addressIntent, addressRequest);
        } catch (Exception ex) {
            ActivityDialogs.showErrorDialog(ActivityAppOrderEdit.this, APP_NAME, ex.getMessage());
        }
    }


    private void onBackClick(View view) {
        // RESULT_CANCELED is the same result the hardware back key returns.
        finishWithResult(RESULT_CANCELED, "");
    }


    /**
     * Update is blocked for promotion orders by throwing a message that the catch shows as an
     * error dialog; otherwise submitUpdate builds and posts the request.
     */
    private void onUpdateClick(View view) {
        try {
            if(promoAvailable) {
                throw new Exception("Option to edit is restricted for this order.  If you require to make changes please cancel this order and place a new one.");
            }

            submitUpdate();

        } catch (Exception ex) {
            ActivityDialogs.showErrorDialog(ActivityAppOrderEdit.this, APP_NAME, ex.getMessage());
        }
    }

    /**
     * The slot list depends on the date on screen, so the text is parsed back with the same
     * dd-MMM-yyyy pattern that onDateSet writes. With no date shown yet the parse fails and its
     * message appears in the error dialog instead of the slot list.
     */
    private void onTimeClick(View view) {
        try {
            TextView tvDate = findViewById(R.id.tvDate);
            String pickupDate = tvDate.getText().toString();
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
            Date selectedDate = formatter.parse(pickupDate);
            showTimeSlots(selectedDate);
        } catch (Exception ex) {
            ActivityDialogs.showErrorDialog(ActivityAppOrderEdit.this, APP_NAME, ex.getMessage());
        }
    }

    /**
     * Builds the slot list for the given day from the cached CC_PICKUP_TIME rows of the order's
     * area, keeps only slots that start after the lead time, marks the one matching the stored
     * slot id, and shows them in a popup.
     */
    private void showTimeSlots(Date date) {
        try {
            String advanceMinutes = "";
            // SKPICKTIME holds the lead time in minutes, used below to hide slots that start too
            // soon.
            Cursor cs = dbHelper.getDatabaseFromContext(ActivityAppOrderEdit.this).rawQuery("SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE ='SKPICKTIME'", null);
            if (cs.getCount() > 0) {
                cs.moveToFirst();
                advanceMinutes = cs.getString(0);
            }
            cs.close();

            String selectedAreaId = "";
            String selectedTimeId = "";
            // The area picks which slots apply, and the stored slot id marks the one shown as
            // already chosen; IFNULL turns a missing slot id into an empty string so the
            // comparison below cannot meet null.
            Cursor co = dbHelper.getDatabaseFromContext(ActivityAppOrderEdit.this).rawQuery("SELECT CO_AREA_ID,IFNULL(CO_PICK_TIME_ID,'') FROM CC_CURRENT_ORDER", null);
            if (co.getCount() > 0) {
                co.moveToFirst();
                selectedAreaId = co.getString(0);
                selectedTimeId = co.getString(1);
            }
            co.close();

            // Cleared first so reopening the dialog never shows slots from an earlier date or
            // area.
            pickupSlots.clear();

            String query = "SELECT CPT_TIME_STRING,CPT_TIME_FROM,CPT_AMPM,CPT_SYS_ID FROM CC_PICKUP_TIME WHERE CPT_IS_ACTIVE = 'Y' AND CPT_AREA_ID = ?";
            Cursor cursor = dbHelper.getDatabaseFromContext(ActivityAppOrderEdit.this).rawQuery(query, new String[]{String.valueOf(selectedAreaId)});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String cday = (String) DateFormat.format("dd", date);
                    String cmonth = (String) DateFormat.format("MMM", date);
                    String cyear = (String) DateFormat.format("yyyy", date);

                    // Builds the slot start on the chosen day. For example, CPT_TIME_FROM 9 and
                    // CPT_AMPM AM give the day's dd-MMM-yyyy text followed by 9:00:00 AM, which
                    // the 12-hour pattern below parses to nine in the morning.
                    String sRefFormat = cday + "-" + cmonth + "-" + cyear + " " + cursor.getString(1) + ":00:00 " + cursor.getString(2);

                    String pattern = "dd-MMM-yyyy hh:mm:ss a";
                    SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
                    Date ck = formatter.parse(sRefFormat);
                    Date current = new Date();
                    // Lead time in milliseconds is minutes times 60000; a value of 120 moves the
                    // cutoff 7,200,000 ms, so on today's date a 9 AM slot shows only if it is
                    // still more than two hours away.
                    current.setTime(current.getTime() + (Integer.parseInt(advanceMinutes) * 60000));

                    // only slots starting after now plus the configured lead time are offered
                    if (ck.after(current)) {
                        // A slot starts selected when its CPT_SYS_ID equals the order's stored
                        // slot id, compared as text ignoring case.
                        pickupSlots.add(new PickupSlot((Integer.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("CPT_SYS_ID")))), cursor.getString(0), selectedTimeId.equalsIgnoreCase(cursor.getString(cursor.getColumnIndexOrThrow("CPT_SYS_ID")))));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            // The dialog is shown before its views are looked up; the list, buttons and adapter
            // are bound to the views inside the shown layout.
            final Dialog dialog = new Dialog(ActivityAppOrderEdit.this, android.R.style.Theme_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.popup_pick_slot);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.setCancelable(true);
            dialog.show();

            RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.listview);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ActivityAppOrderEdit.this, LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.addItemDecoration(new DividerItemDecoration(ActivityAppOrderEdit.this, linearLayoutManager.getOrientation()));
            // The adapter gets the pickupSlots list itself, not a copy, which is what lets
            // onSlotSelected see which row the user tapped.
            recyclerView.setAdapter(new PickupTimeAdapter(ActivityAppOrderEdit.this, pickupSlots));

            Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
            btnCancel.setVisibility(View.GONE);
            btnCancel.setOnClickListener(v -> dismissDialog(dialog, v));

            Button btnSelect = (Button) dialog.findViewById(R.id.btnSelect);
            btnSelect.setOnClickListener(v -> onSlotSelected(dialog, v));

        } catch (Exception ex) {
            ActivityDialogs.showErrorDialog(ActivityAppOrderEdit.this, APP_NAME, ex.getMessage());
        }
    }

    /**
     * Closes the slot dialog without saving anything; it is wired to the dialog's cancel button,
     * which is hidden.
     */
    private static void dismissDialog(final Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Saves the chosen slot: the label goes to tvTime and the slot id to CO_PICK_TIME_ID. After
     * any tap in the list only one slot is selected; if none is selected the dialog just closes
     * and the stored slot stays as it was.
     */
    private void onSlotSelected(Dialog dialog, View v) {
        for (int n = 0; n < pickupSlots.size(); n++) {
            if (pickupSlots.get(n).getSelected()) {
                TextView tvTime = (TextView) findViewById(R.id.tvTime);
                tvTime.setText(pickupSlots.get(n).slotLabel);
                // The UPDATE has no WHERE clause, so it writes every row of CC_CURRENT_ORDER;
                // every read in this class uses the first row.
                String query = "UPDATE CC_CURRENT_ORDER SET CO_PICK_TIME_ID = '" + pickupSlots.get(n).slotId + "'";
                dbHelper.getDatabaseFromContext(ActivityAppOrderEdit.this).execSQL(query);
            }
        }
        dialog.dismiss();
    }

    /**
     * Opens a date picker starting at the date already shown, or today, and limits it to today
     * through the MAXDELDAYS window. The chosen day is handled by onDateSet.
     */
    private void showDatePicker(View view) {
        Date date = null;
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        Calendar c = Calendar.getInstance();
        TextView tvDate = findViewById(R.id.tvDate);
        String pickupDate = tvDate.getText().toString();

        try {
            // Text shorter than six characters counts as no date, and a parse failure is ignored,
            // so in both cases the picker opens on today.
            if (pickupDate.length() > 5) {
                date = formatter.parse(pickupDate);
                c.setTime(date);
            }
        } catch (ParseException ex) {
        }

        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(ActivityAppOrderEdit.this,
                (DatePicker view1, int year, int month, int dayOfMonth) -> onDateSet(view1, year, month, dayOfMonth), mYear, mMonth, mDay);
        datePickerDialog.show();

        // Default window of two days, used when CC_SETUP has no MAXDELDAYS row.
        int MAXDELDAYS = 2;

        Cursor maxDays = dbHelper.getDatabaseFromContext(ActivityAppOrderEdit.this).rawQuery("SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE = 'MAXDELDAYS'", null);
        if (maxDays.getCount() > 0) {
            maxDays.moveToFirst();
            MAXDELDAYS = maxDays.getInt(0);
        }
        maxDays.close();

        Date currentDate = new Date();
        Date maxDate = new Date();
        // The window includes today, so the last day is today plus MAXDELDAYS minus one; with the
        // default of 2, today and tomorrow can be picked, and a value of 1 allows only today.
        maxDate.setDate(maxDate.getDate() + (MAXDELDAYS - 1));

        datePickerDialog.getDatePicker().setMinDate(currentDate.getTime());    //set minimum date
        datePickerDialog.getDatePicker().setMaxDate(maxDate.getTime());    //set maximum date

    }

    /**
     * First step of cancelling: asks the server for the order's current record. The reply goes to
     * handleResponse as readRequest, which calls cancelOrder only for a record still in status 0.
     */
    private void submitCancel() {
        try {
            // Buttons stay disabled until a reply or an error turns them back on.
            setButtonsEnabled(false);


            String orderNo = "";
            Cursor co = dbHelper.getDatabaseFromContext(ActivityAppOrderEdit.this).rawQuery("SELECT * FROM CC_CURRENT_ORDER", null);
            if (co.getCount() > 0) {
                co.moveToFirst();
                orderNo = (co.getString(co.getColumnIndexOrThrow("CO_NO")));
                // An order number of "0" means the order has no server number yet, so it is
                // treated as empty and the cancel is refused below.
                if (orderNo.equalsIgnoreCase("0")) orderNo = "";
            }
            co.close();

            // The request body filters on ORD_NO equal to the local number, sorts by ORD_CR_DATE
            // descending, and asks for page 1 with one row.
            if (orderNo.length() > 0) {

                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("PageNo", 1);
                jsonRequest.put("RowCount", 1);

                JSONArray searchArray = new JSONArray();
                JSONObject searchJson = new JSONObject();

                searchJson.put("ConditionRow", "WHERE");
                searchJson.put("QueryColumn", "ORD_NO");
                searchJson.put("SearchTextList", new JSONArray());
                searchJson.put("SearchText", orderNo);
                searchJson.put("SearchText1", "");
                searchJson.put("ConditionColumn", "=");
                searchJson.put("DataType", "STRING");
                searchArray.put(searchJson);

                jsonRequest.put("Search", searchArray);


                JSONArray orderArray = new JSONArray();
                JSONObject orderJson = new JSONObject();

                orderJson.put("OrderColumn", "ORD_CR_DATE");
                orderJson.put("OrderType", "DESC");
                orderArray.put(orderJson);

                jsonRequest.put("OrderBy", orderArray);

                // Read endpoint is the base URL plus API path plus the controller route; update
                // and cancel use the same prefix.
                String readUrl = dbHelper.getBaseUrl() + dbHelper.getApiPath() + "TbCustomerOrder/TbCustomerOrderRead";

                new HttpRequestTask(
                        ActivityAppOrderEdit.this,
                        new HttpRequestTask.ResponseListener() {
                            @Override
                            public void onSuccess(String response) {
                                // Network errors turn the buttons back on here; replies the server
                                // rejects are handled inside handleResponse.
                                handleResponse(response, readRequest);
                            }

                            @Override
                            public void onError(String message) {
                                setButtonsEnabled(true);
                                ActivityDialogs.showErrorDialog(ActivityAppOrderEdit.this, APP_NAME, message);
                            }
                        },
                        readUrl,
                        jsonRequest,
                        HttpRequestTask.defaultRequestType).execute();
            } else {
                // Thrown so the catch below shows the message and turns the buttons back on.
                throw new Exception("Unable to Cancel.Kindly try after some time.");
            }

        } catch (Exception ex) {
            ActivityDialogs.showErrorDialog(ActivityAppOrderEdit.this, APP_NAME, ex.getMessage());
            setButtonsEnabled(true);
        }
    }

    /**
     * Posts the edited order to the update endpoint. Every field comes from CC_CURRENT_ORDER, and
     * the reply goes to handleResponse as modifyRequest.
     */
    private void submitUpdate() {
        try {
            TextView tvDate = findViewById(R.id.tvDate);
            String pickupDate = tvDate.getText().toString();

            // Disabled before the database work so a tap during the request cannot send it twice;
            // each failure below turns them back on in the catch.
            setButtonsEnabled(false);


            String currentDate = AppUtils.getCurrentDate("dd-MMM-yyyy");

            String orderNo = "";
            String address1 = "";
            String address2 = "";
            String address3 = "";
            String addressType = "";
            String areaId = "";
            String pickupTime = "";
            String allocStatus = "";
            String custLat = "";
            String custLong = "";

            // When a row exists it overrides the on-screen date read above, so the stored
            // CO_PICK_DATE is what gets sent.
            Cursor co = dbHelper.getDatabaseFromContext(ActivityAppOrderEdit.this).rawQuery("SELECT * FROM CC_CURRENT_ORDER", null);
            if (co.getCount() > 0) {
                co.moveToFirst();
                orderNo = (co.getString(co.getColumnIndexOrThrow("CO_NO")));
                address1 = (co.getString(co.getColumnIndexOrThrow("CO_ADD1")));
                address2 = (co.getString(co.getColumnIndexOrThrow("CO_ADD2")));
                address3 = (co.getString(co.getColumnIndexOrThrow("CO_REMARKS")));
                addressType = (co.getString(co.getColumnIndexOrThrow("CO_ADD_TYPE")));
                areaId = (co.getString(co.getColumnIndexOrThrow("CO_AREA_ID")));
                custLat = co.getString(co.getColumnIndexOrThrow("CO_LATT"));
                custLong = co.getString(co.getColumnIndexOrThrow("CO_LONG"));
                co.getString(co.getColumnIndexOrThrow("CO_GEO_ADDRESS"));
                // The slot id is read only from the table, so a slot shown on screen but never
                // saved through the dialog is not sent.
                pickupDate = (co.getString(co.getColumnIndexOrThrow("CO_PICK_DATE")));
                pickupTime = (co.getString(co.getColumnIndexOrThrow("CO_PICK_TIME_ID")));
                allocStatus = (co.getString(co.getColumnIndexOrThrow("CO_ALLOC_STATUS")));

                if (orderNo.equalsIgnoreCase("0")) orderNo = "";

            }

            co.close();

            // Both checks throw messages the catch turns into an error dialog while the buttons
            // come back on.
            if (pickupDate.length() < 1)
                throw new Exception("Pickup date not selected.");
            if (pickupTime.length() < 1) throw new Exception("Pickup time slot not selected.");

            JSONObject jsonRequest = new JSONObject();

            jsonRequest.put("ORD_NO", orderNo);
            jsonRequest.put("ORD_DATE", currentDate);
            jsonRequest.put("ORD_CUST_ID", dbHelper.getServerSysId());
            jsonRequest.put("ORD_PICK_DATE", pickupDate);
            jsonRequest.put("ORD_PICK_TIME_ID", pickupTime);
            jsonRequest.put("ORD_STATUS", 0);
            jsonRequest.put("ORD_DEV_NAME", "ANDROID");
            // Device details in the form "API :<sdk int> - OS: <release> - APP: <version code>".
            jsonRequest.put("ORD_OS_VERSION", "API :" + Build.VERSION.SDK_INT + " - OS: " + Build.VERSION.RELEASE + " - APP: " + dbHelper.getVersionCode());
            jsonRequest.put("ORD_CR_DATE", currentDate);
            jsonRequest.put("ORD_CUR_LAT", custLat);
            jsonRequest.put("ORD_CUR_LONG", custLong);
            jsonRequest.put("ORD_REMARKS", "");
            // Only the first character of the stored address type is sent.
            jsonRequest.put("ORD_ADD_TYPE", addressType.substring(0, 1));
            jsonRequest.put("ORD_ADD1", address1);
            jsonRequest.put("ORD_ADD2", address2);
            jsonRequest.put("ORD_ADD3", address3);
            jsonRequest.put("AREA_ID", areaId);
            jsonRequest.put("ORD_ALLOC_STATUS", allocStatus);
            jsonRequest.put("ROW_ISVALID", false);
            jsonRequest.put("ROW_ERROR_STRING", null);


            // Same endpoint that cancelOrder uses; the two differ only in the status fields they
            // send.
            String url = dbHelper.getBaseUrl() + dbHelper.getApiPath() + "TbCustomerOrder/TbCustomerOrderUpdate";

            new HttpRequestTask(
                    ActivityAppOrderEdit.this,
                    new HttpRequestTask.ResponseListener() {
                        @Override
                        public void onSuccess(String response) {
                            handleResponse(response, modifyRequest);
                        }

                        @Override
                        public void onError(String message) {
                            setButtonsEnabled(true);
                            ActivityDialogs.showErrorDialog(ActivityAppOrderEdit.this, APP_NAME, message);
                        }
                    },
                    url,
                    jsonRequest,
                    HttpRequestTask.defaultRequestType).execute();

        } catch (Exception ex) {
            ActivityDialogs.showErrorDialog(ActivityAppOrderEdit.this, APP_NAME, ex.getMessage());
            setButtonsEnabled(true);
        }
    }

    /**
     * Handles the date the user picked: refuses weekly-off days and holidays from CC_SETUP,
     * otherwise stores the date, blanks the time on screen and reloads the order so slots for the
     * new date are fetched.
     */
    private void onDateSet(final DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        try {

            SimpleDateFormat form = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, monthOfYear, dayOfMonth);

            // Formatting then parsing gives the day at midnight, dropping the time of day that
            // Calendar.getInstance carried into the calendar.
            String date = form.format(calendar.getTime());
            Date selectedDate = form.parse(date);

            // Full English weekday name, for example Sunday; the check below uses its first three
            // letters in upper case.
            String weekdayName = new SimpleDateFormat("EEEE", Locale.US).format(selectedDate);
            String[] WEEKLIST = {}, HOLIDAYSLIST = {};

            Cursor cursor = dbHelper.getDatabaseFromContext(ActivityAppOrderEdit.this).rawQuery("SELECT UPPER(CS_VALUE) FROM CC_SETUP WHERE CS_CODE = 'WEEKLYOFF'", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                WEEKLIST = cursor.getString(0).split(",");
            }
            cursor.close();

            cursor = dbHelper.getDatabaseFromContext(ActivityAppOrderEdit.this).rawQuery("SELECT UPPER(CS_VALUE) FROM CC_SETUP WHERE CS_CODE = 'HOLIDAYS'", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                HOLIDAYSLIST = cursor.getString(0).split(",");
            }
            cursor.close();


            // Weekly offs are matched on the first three letters of the English weekday in upper
            // case, for example Sunday becomes SUN. Holidays must be stored in dd-MMM-yyyy form,
            // and case does not matter because both sides are upper-cased. A missing setting row
            // leaves its array empty, so no day is refused on its account.
            if (Arrays.asList(WEEKLIST).contains(weekdayName.substring(0, 3).toUpperCase()))
                throw new Exception("No pickup on selected day . Please choose another day");
            else if (Arrays.asList(HOLIDAYSLIST).contains(date.toUpperCase()))
                throw new Exception("Chosen date is marked as Holiday.");
            else {
                TextView tvDate = findViewById(R.id.tvDate);
                tvDate.setText(date);
                // Only the date is written here; the stored slot id is left as it was.
                String query = "UPDATE CC_CURRENT_ORDER SET CO_PICK_DATE='" + date + "'";
                dbHelper.getDatabaseFromContext(ActivityAppOrderEdit.this).execSQL(query);
                TextView tvTime = findViewById(R.id.tvTime);
                // Blanks the time for the new date; loadCurrentOrder may refill it right away from
                // the stored slot id.
                tvTime.setText("");

                // Redraws from the table and, because a date is now set, requests the slot list
                // for that date.
                loadCurrentOrder();
            }

        } catch (Exception ex) {
            ActivityDialogs.showErrorDialog(ActivityAppOrderEdit.this, "", ex.getMessage());
        }
    }

    /**
     * Redraws reference number, date, time and address from the first CC_CURRENT_ORDER row and,
     * when a pickup date is stored, starts fetchPickupTimes. With no row every field is blank and
     * the address view keeps its old text.
     */
    private void loadCurrentOrder() {
        try {

            String pickUpDate, pickUpTime, address = "";
            String query = "SELECT CO_AREA_ID,CO_PICK_DATE ,CO_PICK_TIME_ID,CO_ADD1 ,CO_ADD2 ,CO_ADD_TYPE ,CO_REMARKS,CO_NO FROM CC_CURRENT_ORDER";
            Cursor cursor = dbHelper.getDatabaseFromContext(ActivityAppOrderEdit.this).rawQuery(query, null);

            pickUpDate = "";
            pickUpTime = "";
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                TextView tvRefNo = findViewById(R.id.tvOrdNo);
                // Shown as "REF - " followed by CO_NO, so an order without a server number reads
                // "REF - 0".
                tvRefNo.setText("REF - " + cursor.getString(cursor.getColumnIndexOrThrow("CO_NO")));
                address = cursor.getString(3) + "," + cursor.getString(4) + "," + cursor.getString(6) + ",";
                if (cursor.getString(1).length() > 0) pickUpDate = cursor.getString(1);
                if (cursor.getString(2).length() > 0) pickUpTime = cursor.getString(2);
            }
            cursor.close();

            TextView tvDate = findViewById(R.id.tvDate);
            tvDate.setText(pickUpDate);
            TextView tvTime = findViewById(R.id.tvTime);
            tvTime.setText(pickUpTime);
            // tvTime holds the raw slot id for now; when the slot reply arrives, handleResponse
            // replaces it with the slot's time text.
            if (pickUpDate.length() > 0) fetchPickupTimes();
            if (address.length() > 0) {
                TextView tvAddress = findViewById(R.id.tvAddress);
                tvAddress.setText(address);
            }
        } catch (Exception ex) {
            ActivityDialogs.showErrorDialog(ActivityAppOrderEdit.this, APP_NAME, ex.getMessage());
        }
    }

    /**
     * Asks the promotion API for the pickup slots of the order's area on its pickup date, sending
     * the customer and the promotions already picked. The reply refills CC_PICKUP_TIME in
     * handleResponse.
     */
    private void fetchPickupTimes() {
        try {

            String areaId = "";
            String currentPickDate = "";

            Cursor cursor = dbHelper.getDatabaseFromContext(ActivityAppOrderEdit.this).rawQuery("SELECT CO_AREA_ID,CO_PICK_DATE ,CO_PICK_TIME_ID FROM CC_CURRENT_ORDER", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                areaId = cursor.getString(0);
                if (cursor.getString(1).length() > 0) currentPickDate = cursor.getString(1);
            }
            cursor.close();

            // With no stored date, today's date is sent in dd-MMM-yyyy form in upper case, for
            // example 05-MAR-followed by the year.
            currentPickDate = currentPickDate.length() > 0 ? currentPickDate : AppUtils.getCurrentDate("dd-MMM-yyyy").toUpperCase();

            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("APP_promo", "Y");
            jsonRequest.put("CustomerID", dbHelper.getServerSysId());
            jsonRequest.put("CustomerMobile", dbHelper.getPhone());
            jsonRequest.put("ORD_DATE", currentPickDate);
            jsonRequest.put("AreaID", areaId);
            JSONArray selectedList = new JSONArray();
            // Each row of CC_SELECTED_PROMOS adds one promotion id to SelectedPromo; an empty
            // table sends an empty array.
            cursor = dbHelper.getDatabaseFromContext(ActivityAppOrderEdit.this).rawQuery("SELECT SP_PROMO_ID FROM CC_SELECTED_PROMOS ", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    selectedList.put(cursor.getString(0));
                    cursor.moveToNext();
                }
            }
            cursor.close();
            jsonRequest.put("SelectedPromo", selectedList);
            jsonRequest.put("SelectingPromo", "");


            String url = dbHelper.getBaseUrl() + dbHelper.getPromotionApiPath() + "TbPromo/TbPromoPickUpTime";

            // Only errors are shown here; the buttons are not touched because this request does
            // not disable them.
            new HttpRequestTask(
                    ActivityAppOrderEdit.this,
                    new HttpRequestTask.ResponseListener() {
                        @Override
                        public void onSuccess(String response) {
                            handleResponse(response, pickupTimesRequest);
                        }

                        @Override
                        public void onError(String message) {
                            ActivityDialogs.showErrorDialog(ActivityAppOrderEdit.this, APP_NAME, message);
                        }
                    },
                    url,
                    jsonRequest,
                    HttpRequestTask.defaultRequestType).execute();

        } catch (Exception ex) {
            ActivityDialogs.showErrorDialog(ActivityAppOrderEdit.this, APP_NAME, ex.getMessage());
        }
    }

    /**
     * Single handler for every server reply. It checks ValidationSuccess, then branches on the
     * request tag: slots refill the local cache, modify shows a success dialog and closes, read
     * checks the order status and starts the cancel, cancel shows a success dialog. Any failure
     * ends in an error dialog with the buttons on again. It always returns null.
     */
    public Void handleResponse(String response, int requestType) {

        try {
            JSONObject jsonObject = new JSONObject(response);

            // A missing ValidationSuccess key or a body that is not JSON throws, which lands in
            // the catch and is shown as an error.
            boolean success = jsonObject.getBoolean("ValidationSuccess");
            if (success) {
                if (requestType == pickupTimesRequest) {
                    JSONArray jSlots = jsonObject.getJSONArray("ReturnRows");

                    // The cache is wiped before the insert, so CC_PICKUP_TIME holds only the slots
                    // of the latest reply, for one area and date.
                    dbHelper.getDatabaseFromContext(ActivityAppOrderEdit.this).execSQL("DELETE FROM CC_PICKUP_TIME");

                    for (int n = 0; n < jSlots.length(); n++) {
                        JSONObject jObj = jSlots.getJSONObject(n);
                        String sSQL = "INSERT INTO CC_PICKUP_TIME (CPT_SYS_ID ,CPT_TIME_FROM ,CPT_TIME_TO , CPT_IS_ACTIVE ,CPT_AMPM ,CPT_TIME_STRING,CPT_AREA_ID ) VALUES (?,?,?,?,?,?,?)";
                        // CPT_TIME_STRING is built as from-to plus AM/PM; for example TIME_FROM 9,
                        // TIME_TO 11 and AMPM AM give "9-11 AM".
                        dbHelper.getDatabaseFromContext(ActivityAppOrderEdit.this).execSQL(sSQL, new Object[]{jObj.getString("PKP_SYS_ID"), jObj.getString("PKP_TIME_FROM"), jObj.getString("PKP_TIME_TO"), jObj.getString("PKP_IS_ACTIVE"), jObj.getString("PKP_AMPM"), jObj.getString("PKP_TIME_FROM") + "-" + jObj.getString("PKP_TIME_TO") + " " + jObj.getString("PKP_AMPM"), jObj.getString("PKP_AREA_ID")});
                    }

                    String orderTime = "";
                    // Joins the stored slot id to the fresh cache to replace the raw id in tvTime
                    // with its time text; if the id is not in the reply, tvTime keeps what it had.
                    Cursor cursor = dbHelper.getDatabaseFromContext(ActivityAppOrderEdit.this).rawQuery("SELECT CPT_TIME_STRING FROM CC_PICKUP_TIME,CC_CURRENT_ORDER WHERE CO_PICK_TIME_ID = CPT_SYS_ID", null);
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        orderTime = cursor.getString(0);
                        TextView tvTime = findViewById(R.id.tvTime);
                        tvTime.setText(orderTime);
                    }
                    cursor.close();
                } else if (requestType == modifyRequest) {
                    JSONObject orderJson = jsonObject.getJSONObject("ReturnRow");
                    ActivityDialogs.showOrderSuccessWithBolso(ActivityAppOrderEdit.this, "Order Modified",
                            AppUtils.formatDate(orderJson.getString("ORD_CR_DATE"), "dd MMM yyyy hh:mm a"),
                            "Your Example Laundry order Ref - " + orderJson.getString("ORD_NO") + " has been modified. Thank you for choosing Example Laundry.",
                            new LoadListener() {
                                @Override
                                public void onLoadStart() {

                                }

                                @Override
                                public void onLoadEnd() {
                                    finishWithResult(RESULT_OK, "Success");
                                }
                            });
                } else if (requestType == cancelRequest) {
                    // Reading ReturnRow makes a reply without that key throw and show as an error
                    // instead of a success message.
                    jsonObject.getJSONObject("ReturnRow");
                    ActivityDialogs.showOrderSuccess(ActivityAppOrderEdit.this, "Order Cancelled", "", "Your Example Laundry order has been Cancelled.");
                    setButtonsEnabled(true);

                } else if (requestType == readRequest) {
                    JSONArray orderArray = jsonObject.getJSONArray("ReturnRows");
                    // An empty result means the order was not found on the server, so nothing is
                    // cancelled.
                    if (orderArray.length() == 0) throw new Exception("Unable to Cancel.Kindly try after some time.");
                    for (int i = 0; i < orderArray.length(); i++) {
                        JSONObject order = orderArray.getJSONObject(i);

                        // Only orders still in status "0" are cancelled; any other status stops
                        // with a message and cancelOrder is not called.
                        if (!order.getString("ORD_STATUS").equals("0"))
                            throw new Exception("Your pickup order cannot be cancelled.");
                        else
                            cancelOrder(order.getString("ORD_NO"));
                    }
                }
            } else {
                // A rejected reply turns the buttons back on and then throws the server's
                // ErrorString, which the catch shows as an error dialog.
                if (requestType == modifyRequest || requestType == readRequest || requestType == cancelRequest) {
                    setButtonsEnabled(true);
                }
                String err = jsonObject.getString("ErrorString");
                throw new Exception(err);
            }
        } catch (Exception ex) {
            // Every failure path, including a rejected slot request, turns the buttons back on.
            setButtonsEnabled(true);
            ActivityDialogs.showErrorDialog(ActivityAppOrderEdit.this, APP_NAME, ex.getMessage());
        }

        return null;
    }

    /**
     * After a new address is picked, the stored pickup date and slot are cleared because slots are
     * fetched per area; loadCurrentOrder then shows both blank and does not fetch slots. Any other
     * result leaves the order as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == addressRequest && resultCode == RESULT_OK) {
            String query = "UPDATE CC_CURRENT_ORDER SET CO_PICK_DATE ='',CO_PICK_TIME_ID=''";
            dbHelper.getDatabaseFromContext(ActivityAppOrderEdit.this).execSQL(query);

            loadCurrentOrder();
        }
    }

    /**
     * dbHelper and both buttons are assigned before loadCurrentOrder and the binders run, because
     * those read them; the order is drawn before the click handlers are bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_edit);

        // An extra that is absent counts as false, so edits are allowed unless the caller sets it.
        promoAvailable = getIntent().hasExtra("PROMO_AVAILABLE") && getIntent().getExtras().getBoolean("PROMO_AVAILABLE");

        orderListPos = getIntent().hasExtra("ORDER_LIST_POS") ? getIntent().getExtras().getInt("ORDER_LIST_POS") : -1;

        dbHelper = AppConfig.getInstance(ActivityAppOrderEdit.this);
        updateButton = findViewById(R.id.tvUpdate);
        cancelButton = findViewById(R.id.tvCancel);

        setupToolbar();

        loadCurrentOrder();
        bindTimeListener();
        bindDateClick();
        bindLocationListener();
        bindUpdateListener();
        bindCancelListener();
    }

    /**
     * Back closes the screen with RESULT_CANCELED and the event counts as handled; any other key
     * goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        switch (keycode) {
            case KeyEvent.KEYCODE_BACK:
                try {
                    finishWithResult(RESULT_CANCELED, "");
                } catch (Exception ex) {
                    return false;
                }
        }

        return keycode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keycode, e);
    }

    /**
     * Ends the screen with a result carrying "result" (the message) and "order_pos" (the caller's
     * list position). The exit animation slides the screen off to the right with no enter
     * animation.
     */
    public void finishWithResult(int result, String message) {

        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", message);
        returnIntent.putExtra("order_pos", orderListPos);
        setResult(result, returnIntent);
        finish();
        overridePendingTransition(0, R.anim.slide_to_right_full);
    }

    /**
     * One row of the slot dialog: the CPT_SYS_ID, the shown time text, and whether the row is
     * ticked.
     */
    private class PickupSlot {

        Integer slotId;
        String slotLabel;
        /**
         * Starts true for the slot already stored on the order; PickupTimeAdapter keeps at most
         * one row true after any tap.
         */
        Boolean selected;

        public PickupSlot(Integer sltId, String sltLabel, Boolean slctd) {
            setSlotId(sltId);
            setSlotLabel(sltLabel);
            setSelected(slctd);
        }

        public Boolean getSelected() {
            return selected;
        }

        public void setSelected(Boolean slctd) {
            this.selected = slctd;
        }

        public void setSlotId(Integer sltId) {
            this.slotId = sltId;
        }

        public void setSlotLabel(String sltLabel) {
            this.slotLabel = sltLabel;
        }

    }

    /**
     * Draws pickupSlots as rows with a tick or an empty box. Tapping a row selects it alone; the
     * choice is saved only when the dialog's select button runs onSlotSelected.
     */
    private class PickupTimeAdapter extends RecyclerView.Adapter<PickupTimeAdapter.PickupTimeViewHolder> {

        private final List<PickupSlot> slots;
        private Context context;

        /**
         * Keeps a reference to the caller's list, so selection changes made here are seen by the
         * activity.
         */
        public PickupTimeAdapter(Context context, List slots) {
            this.context = context;
            this.slots = slots;
        }

        @Override
        public PickupTimeAdapter.PickupTimeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_pickup_times, viewGroup, false);
            return new PickupTimeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PickupTimeAdapter.PickupTimeViewHolder holder, int pos) {
            // The position is stored in the row's tag so the shared click handler can find which
            // slot was tapped.
            holder.itemView.setTag(pos);

            PickupSlot slot = slots.get(pos);
            holder.label.setText(slot.slotLabel);
            // The tick image follows the slot's selected flag and is redrawn each time the row is
            // bound.
            int img = slot.getSelected() ? R.drawable.png_checked : R.drawable.png_unchecked;
            Picasso.get().load(img).into(holder.checkIcon);

            holder.itemView.setOnClickListener(v -> onItemClick(v));
        }

        /**
         * Marks the tapped slot selected and every other slot unselected, then redraws all rows so
         * the old tick disappears.
         */
        private void onItemClick(View v) {
            try {
                int itemPos = (int) v.getTag();
                if (itemPos >= 0) {
                    for (int i = 0; i < slots.size(); i++) {
                        slots.get(i).setSelected(i == itemPos);
                    }
                    notifyDataSetChanged();
                }
            } catch (Exception ex) {
                ActivityDialogs.showErrorDialog(ActivityAppOrderEdit.this, APP_NAME, ex.getMessage());
            }
        }

        @Override
        public int getItemCount() {
            return slots.size();
        }

        /**
         * Holds the time label and the tick image of one row.
         */
        public class PickupTimeViewHolder extends RecyclerView.ViewHolder {
            TextView label;
            ImageView checkIcon;

            public PickupTimeViewHolder(View view) {
                super(view);
                label = (TextView) view.findViewById(R.id.tvCategName);
                checkIcon = (ImageView) view.findViewById(R.id.imgCheck);
            }
        }

    }

    /**
     * serverOrderNo is the order number read back from the server. Details come from the local current
     * order joined with its order details row. With no matching row, only the number is sent and
     * the other fields are blank.
     */
    public void cancelOrder(String serverOrderNo) {
        // Last step of cancelling, run from handleResponse after the server record passes the
        // status check. It rebuilds the order from local tables, sends it to the update endpoint
        // with cancel status values, and handles the reply as cancelRequest.
        try {
            JSONObject jsonRequest = new JSONObject();
            TextView tvDate = findViewById(R.id.tvDate);
            // PickDate starts as the date on screen and is replaced only when a local order detail
            // row is found.
            String PickDate = tvDate.getText().toString(), orderNo, address1, address2, address3, addressType, areaId, custLat, custLong, pickupTime, OrderDate;

            Cursor cursor = dbHelper.getDatabase().rawQuery("SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE ='ALWCHGPICKUPDT'", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                cursor.getString(0);
            }
            cursor.close();


            // Local details come from CC_ORDER_DETAILS joined to the current order on the server's
            // order number.
            String query = "SELECT * FROM CC_CURRENT_ORDER,CC_ORDER_DETAILS WHERE ORDER_NO=CO_NO AND ORDER_NO=?";
            cursor = dbHelper.getDatabaseFromContext(ActivityAppOrderEdit.this).rawQuery(query, new String[]{String.valueOf(serverOrderNo)});

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                orderNo = (cursor.getString(cursor.getColumnIndexOrThrow("CO_NO")));
                address1 = (cursor.getString(cursor.getColumnIndexOrThrow("ORDER_ADDRESS1")));
                address2 = (cursor.getString(cursor.getColumnIndexOrThrow("ORDER_ADDRESS2")));
                address3 = (cursor.getString(cursor.getColumnIndexOrThrow("ORDER_REMARK")));
                addressType = (cursor.getString(cursor.getColumnIndexOrThrow("ORDER_TYPE")));
                areaId = (cursor.getString(cursor.getColumnIndexOrThrow("ORDER_AREA_ID")));
                custLat = cursor.getString(cursor.getColumnIndexOrThrow("ORDER_CUST_LATT"));
                custLong = cursor.getString(cursor.getColumnIndexOrThrow("ORDER_CUST_LONG"));
                cursor.getString(cursor.getColumnIndexOrThrow("ORDER_GEO_ADDRESS"));
                PickDate = (cursor.getString(cursor.getColumnIndexOrThrow("ORDER_PICKUP_DT")));
                pickupTime = (cursor.getString(cursor.getColumnIndexOrThrow("ORDER_PICKUP_TIME_ID")));
                cursor.getString(cursor.getColumnIndexOrThrow("ORDER_ALLOC_STATUS"));
                OrderDate = (cursor.getString(cursor.getColumnIndexOrThrow("ORDER_DATE")));

                if (orderNo.equalsIgnoreCase("0")) orderNo = "";

            } else {
                // With no local row, the server's number is sent and every other field is empty,
                // except PickDate, which keeps the date on screen.
                orderNo = serverOrderNo;
                address1 = "";
                address2 = "";
                address3 = "";
                addressType = "";
                areaId = "";
                custLat = "";
                custLong = "";
                pickupTime = "";
                OrderDate = "";

            }

            cursor.close();

            jsonRequest.put("ORD_NO", orderNo);
            jsonRequest.put("ORD_DATE", OrderDate);
            jsonRequest.put("ORD_CUST_ID", dbHelper.getServerSysId());
            jsonRequest.put("ORD_PICK_DATE", PickDate);
            jsonRequest.put("ORD_PICK_TIME_ID", pickupTime);
            // Status "9" and allocation status "X" are what set this request apart from
            // submitUpdate, which sends 0 and the stored status.
            jsonRequest.put("ORD_STATUS", "9");
            jsonRequest.put("ORD_DEV_NAME", "ANDROID");
            jsonRequest.put("ORD_OS_VERSION", "API :" + Build.VERSION.SDK_INT + " - OS: " + Build.VERSION.RELEASE + " - APP: " + dbHelper.getVersionCode());
            jsonRequest.put("ORD_CR_DATE", OrderDate);
            jsonRequest.put("ORD_CUR_LAT", custLat);
            jsonRequest.put("ORD_CUR_LONG", custLong);
            jsonRequest.put("ORD_REMARKS", "");
            // Unlike submitUpdate, an empty address type is checked here and sent as an empty
            // string.
            jsonRequest.put("ORD_ADD_TYPE", addressType.length() > 0 ? addressType.substring(0, 1) : "");
            jsonRequest.put("ORD_ADD1", address1);
            jsonRequest.put("ORD_ADD2", address2);
            jsonRequest.put("ORD_ADD3", address3);
            jsonRequest.put("AREA_ID", areaId);
            jsonRequest.put("ORD_ALLOC_STATUS", "X");
            jsonRequest.put("ROW_ISVALID", false);
            jsonRequest.put("ROW_ERROR_STRING", null);


            if (jsonRequest.toString().length() < 5)
                throw new Exception("Unable to cancel the order.Please try after some time.");

            String url = dbHelper.getBaseUrl() + dbHelper.getApiPath() + "TbCustomerOrder/TbCustomerOrderUpdate";

            // Network errors here use an empty dialog title; the buttons come back on in both
            // error paths.
            new HttpRequestTask(
                    ActivityAppOrderEdit.this,
                    new HttpRequestTask.ResponseListener() {
                        @Override
                        public void onSuccess(String response) {
                            handleResponse(response, cancelRequest);
                        }

                        @Override
                        public void onError(String message) {
                            setButtonsEnabled(true);
                            ActivityDialogs.showErrorDialog(ActivityAppOrderEdit.this, "", message);
                        }
                    },
                    url,
                    jsonRequest,
                    HttpRequestTask.defaultRequestType).execute();

        } catch (Exception ex) {
            setButtonsEnabled(true);
            ActivityDialogs.showErrorDialog(ActivityAppOrderEdit.this, APP_NAME, ex.getMessage());
        }
    }
}
