/*
 * Shows and edits the signed-in user's profile. It loads the date of birth from CC_USER and one
 * pickup address from CC_PICK_ADDRESS, both found by the phone number in AppConfig, and fills the
 * form with them. The address and location rows hand work to other screens through
 * CC_CURRENT_ORDER: the table is cleared, given one seeded row, and read back in onActivityResult,
 * which then reloads the form. The update button asks for confirmation, then sends a JSON request
 * through HttpRequestTask. handleUpdateResponse writes the returned customer row back to
 * AppConfig, CC_USER and CC_PICK_ADDRESS. The isUpdating flag stops a second request from being
 * sent while one is still pending.
 */
package com.dalnonix.champions;

import android.app.ActivityOptions;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import app.core.AppConfig;
import app.core.AppUtils;
import app.core.LoadListener;
import app.core.ActivityDialogs;

public class ActivityAppProfile extends AppCompatActivity {
    /**
     * Set to true just before the HTTP task starts. It is cleared by onError, by the finally block
     * of handleUpdateResponse, and by the catch block of submitProfileUpdate. While it is true,
     * submitProfileUpdate still builds the request but does not send it.
     */
    Boolean isUpdating = false;
    /**
     * These request codes go to startActivityForResult and are matched in onActivityResult. Any
     * other code makes onActivityResult return without reloading the form.
     */
    final int requestPickAddress = 2000, requestSelectAddress = 2001;
    /**
     * No shown code changes this field, so it stays false. That hides the bottom menu in onCreate
     * and makes closeWithResult call finish with the slide-out animation.
     */
    Boolean useTransitionFinish = false;

    /**
     * Fills the form from the local tables and AppConfig. It runs at creation and again after
     * either address screen returns, so it must only read and never write.
     */
    private void loadProfileData() {
        try {
            String sSql, sDOB = "", sName, sMoile, sEmail, sAddress = "", sLocation = "";
            Cursor oCursor;

            // The CASE turns the literal text 'null' in USER_DOB into an empty string. A real SQL
            // NULL does not match the WHEN and passes through unchanged.
            sSql = "SELECT CASE USER_DOB WHEN 'null' THEN '' ELSE USER_DOB END USER_DOB FROM CC_USER WHERE USER_PHONE = ?";
            oCursor = AppConfig.getInstance(this).getDatabaseFromContext(this).rawQuery(sSql, new String[]{String.valueOf(AppConfig.getInstance(this).getPhone())});
            // If there is no user row, sDOB stays empty and the DOB field is cleared.
            if (oCursor.getCount() > 0) {
                oCursor.moveToFirst();
                sDOB = oCursor.getString(oCursor.getColumnIndexOrThrow("USER_DOB"));
            }
            oCursor.close();

            sSql = "SELECT * FROM CC_PICK_ADDRESS WHERE PICK_USER_PHONE = ?";
            oCursor = AppConfig.getInstance(this).getDatabaseFromContext(this).rawQuery(sSql, new String[]{String.valueOf(AppConfig.getInstance(this).getPhone())});
            if (oCursor.getCount() > 0) {
                // Only the first matching address row is used. The rest of the code assumes each
                // phone has a single pickup address.
                oCursor.moveToFirst();

                String sAddLatt = oCursor.getString(oCursor.getColumnIndexOrThrow("PICK_LATT"));
                String sAddLong = oCursor.getString(oCursor.getColumnIndexOrThrow("PICK_LONG"));
                String sAddress1 = oCursor.getString(oCursor.getColumnIndexOrThrow("PICK_ADDRESS1"));
                String sAddress2 = oCursor.getString(oCursor.getColumnIndexOrThrow("PICK_ADDRESS2"));
                String sRemarks = oCursor.getString(oCursor.getColumnIndexOrThrow("PICK_REMARK"));

                // Empty parts are skipped along with their comma. For example, ADDRESS1 "12 Main
                // St", ADDRESS2 "Block B" and REMARK "" give "12 Main St,Block B".
                sAddress = sAddress1 + (sAddress2.length() > 0 ? "," + sAddress2 : "");
                sAddress = sAddress + (sRemarks.length() > 0 ? "," + sRemarks : "");

                // Location is shown as "lat,long", for example "25.2,55.3". submitProfileUpdate
                // and openPickAddressMap later split this same text on the comma.
                sLocation = sAddLatt + (sAddLong.length() > 0 ? "," + sAddLong : "");
            }
            oCursor.close();

            // Name, phone and email come from AppConfig and not from CC_USER. handleUpdateResponse
            // keeps AppConfig current for this reason.
            sName = AppConfig.getInstance(this).getFirstName();
            sMoile = AppConfig.getInstance(this).getPhone();
            sEmail = AppConfig.getInstance(this).getEmail();

            ((EditText) findViewById(R.id.etName)).setText(sName);
            ((EditText) findViewById(R.id.etMobile)).setText(sMoile);
            ((EditText) findViewById(R.id.etEmail)).setText(sEmail);
            ((TextView) findViewById(R.id.tvAddress)).setText(sAddress);
            ((TextView) findViewById(R.id.tvLocation)).setText(sLocation);
            ((TextView) findViewById(R.id.tvDob)).setText(sDOB);
            ((EditText) findViewById(R.id.etName)).setSelection(((EditText) findViewById(R.id.etName)).getText().length());
        } catch (Exception e) {
            // Any failure while reading the cursor or filling a view ends in this dialog, which
            // has an empty title. Fields not yet set keep their layout defaults.
            ActivityDialogs.showErrorDialog(this, "", e.getMessage());
        }
    }

    /**
     * Sets the title and wires the back icon. The back icon takes the same cancel path as the
     * hardware back key.
     */
    private void setupToolbar() {
        try {
            ImageView imgBack = (ImageView) findViewById(R.id.imgBack);

            ((TextView) findViewById(R.id.tvTitle)).setText("Edit Profile");

            // The back icon closes with RESULT_CANCELED, the same as onKeyDown does.
            imgBack.setOnClickListener(view -> onBackClick(view));
        } catch (Exception e) {
            ActivityDialogs.showErrorDialog(this, "Sample Laundry", e.getMessage());
        }
    }

    /**
     * The icon and the whole row share one action, so a tap on either opens the address selection
     * screen.
     */
    private void bindAddressClicks() {
        ((ImageView) findViewById(R.id.imgAddress)).setOnClickListener(view -> onAddressIconClick(view));
        ((RelativeLayout) findViewById(R.id.rl_Address)).setOnClickListener(view -> onAddressRowClick(view));
    }


    /**
     * The row and the location text both open the map picker.
     */
    private void bindLocationClicks() {
        ((RelativeLayout) findViewById(R.id.rl_location)).setOnClickListener(view -> onLocationRowClick(view));
        ((TextView) findViewById(R.id.tvLocation)).setOnClickListener(view -> onLocationTextClick(view));
    }

    /**
     * The text and the row both open the date picker, which starts from the current text.
     */
    private void bindDobClicks() {
        ((TextView) findViewById(R.id.tvDob)).setOnClickListener(view -> onDobTextClick(view));
        ((RelativeLayout) findViewById(R.id.rl_dob)).setOnClickListener(view -> onDobRowClick(view));
    }

    /**
     * The button does not save directly. It goes through confirmUpdate's yes/no dialog first.
     */
    private void bindUpdateButton() {
        Button btnUpdate = (Button) findViewById(R.id.btnUpdate);

        btnUpdate.setOnClickListener(view -> confirmUpdate(view));
    }

    /**
     * Closes with RESULT_CANCELED and an empty result string.
     */
    private void onBackClick(View view) {
        closeWithResult(RESULT_CANCELED, "");
    }

    private void onAddressIconClick(View view) {
        openSelectAddress();
    }

    private void onAddressRowClick(View view) {
        openSelectAddress();
    }

    private void onDobTextClick(View view) {
        showDatePicker();
    }

    private void onDobRowClick(View view) {
        showDatePicker();
    }

    private void onLocationRowClick(View view) {
        openPickAddressMap();
    }

    private void onLocationTextClick(View view) {
        openPickAddressMap();
    }

    /**
     * bShowBottom comes from useTransitionFinish, so the menu is shown only when this screen was
     * opened with transition finishing. The profile icon is always set to its highlighted image.
     */
    private void setupBottomMenu(Boolean bShowBottom) {
        try {
            findViewById(R.id.layout_bottom).setVisibility(bShowBottom ? View.VISIBLE : View.GONE);

            ((ImageView) findViewById(R.id.imgUserProfile)).setImageResource(R.drawable.png_profile_green);

            ((ImageView) findViewById(R.id.imgHome)).setOnClickListener(view -> onHomeClick(view));
            ((ImageView) findViewById(R.id.imgNotification)).setOnClickListener(view -> onNotificationClick(view));
            ((ImageView) findViewById(R.id.imgPriceList)).setOnClickListener(view -> onPriceListClick(view));
        } catch (Exception e) {
            ActivityDialogs.showErrorDialog(this, "", e.getMessage());
        }
    }

    /**
     * Home is the only bottom-menu action that closes with RESULT_OK. The caller can use that to
     * tell it apart from the other exits.
     */
    private void onHomeClick(View view) {
        closeWithResult(RESULT_OK, "");
    }

    private void onNotificationClick(View view) {
        // The next screen starts before this one closes, and SHOW_BOTTOM_MENU keeps its menu
        // visible.
        Intent intent = new Intent(this, ActivityAppNotification.class);
        Bundle bundle = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.fade_in_anim, R.anim.fade_in_anim).toBundle();

        intent.putExtra("SHOW_BOTTOM_MENU", true);

        startActivity(intent, bundle);

        // After the new screen starts, this one finishes with RESULT_CANCELED and is not kept in
        // the back stack.
        closeWithResult(RESULT_CANCELED, "");
    }

    private void onPriceListClick(View view) {
        // Follows the same launch-then-close pattern as the notification click.
        Intent intent = new Intent(this, ActivityAppPriceList.class);
        Bundle bundle = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.fade_in_anim, R.anim.fade_in_anim).toBundle();

        intent.putExtra("SHOW_BOTTOM_MENU", true);

        startActivity(intent, bundle);

        closeWithResult(RESULT_CANCELED, "");
    }

    /**
     * Uses dd-MMM-yyyy with US month names so that parsing and formatting match the text that
     * onDateSet writes.
     */
    private void showDatePicker() {
        SimpleDateFormat oDateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);

        try {
            int mDay, mMonth, mYear;
            String dDate = ((TextView) findViewById(R.id.tvDob)).getText().toString();
            Calendar oCalendar = Calendar.getInstance();

            try {
                // Text of five characters or fewer, including an empty field, is not parsed and
                // the picker opens on today. A ParseException is ignored for the same result.
                if (dDate.length() > 5)
                    oCalendar.setTime(oDateFormat.parse(dDate));
            } catch (ParseException e) {

            }

            // For "05-Mar-1990" this gives day 5, month 2 and year 1990, because Calendar.MONTH
            // starts at 0.
            mDay = oCalendar.get(Calendar.DAY_OF_MONTH);
            mMonth = oCalendar.get(Calendar.MONTH);
            mYear = oCalendar.get(Calendar.YEAR);

            // The same formatter is passed on so that onDateSet parses with the pattern used here.
            DatePickerDialog datePickerDialog = new DatePickerDialog(this, (view, year, monthOfYear, dayOfMonth) -> onDateSet(oDateFormat, view, year, monthOfYear, dayOfMonth), mYear, mMonth, mDay);
            datePickerDialog.show();
        } catch (Exception e) {
            ActivityDialogs.showErrorDialog(this, "", e.getMessage());
        }
    }

    /**
     * Builds "day-Mon-year" text and then puts it through a parse and a format so the result is in
     * canonical form.
     */
    private void onDateSet(SimpleDateFormat oDateFormat, DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        try {
            // monthOfYear starts at 0 and getMonthName expects 1 to 12, hence the +1. Picking 7
            // March 1990 gives "7-Mar-1990".
            String selectedDate = dayOfMonth + "-" + getMonthName(monthOfYear + 1).substring(0, 3) + "-" + year;

            SimpleDateFormat newFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);

            Date myDate = oDateFormat.parse(selectedDate);
            // The format pads the day to two digits, so "7-Mar-1990" becomes "07-Mar-1990".
            // showDatePicker can parse this text back later.
            selectedDate = newFormat.format(myDate);

            ((TextView) findViewById(R.id.tvDob)).setText(selectedDate);
        } catch (Exception e) {
            ActivityDialogs.showErrorDialog(this, "", e.getMessage());
        }
    }

    /**
     * month runs from 1 to 12. For example, 3 returns "March", and onDateSet cuts it to "Mar".
     */
    public String getMonthName(int month) {
        // US names, as the dd-MMM-yyyy formats that parse them are US.
        DateFormatSymbols dfs = new DateFormatSymbols(Locale.US);
        String[] months = dfs.getMonths();
        return months[month - 1];
    }

    private void confirmUpdate(View view) {
        // submitProfileUpdate runs only from this listener's onLoadEnd callback. onLoadStart does
        // nothing.
        ActivityDialogs.showYesNoDialog(this, "", "Are you sure update profile data?", new LoadListener() {
            @Override
            public void onLoadStart() {

            }

            @Override
            public void onLoadEnd() {
                submitProfileUpdate();
            }
        });
    }

    /**
     * Collects the form values and the stored password, checks them, copies the saved address
     * fields, and posts the result as one JSON customer row to the update endpoint.
     */
    private void submitProfileUpdate() {
        try {
            Cursor oCursor;
            String sSql, sName = "", sPassword = "", sEmail = "", sRegisterDate = "",
                    sLatt = "", sLong = "", sAdd1 = "", sAdd2 = "", sAdd3 = "", sDOB, sLocation, sType = "";

            sName = ((EditText) findViewById(R.id.etName)).getText().toString();
            sEmail = ((EditText) findViewById(R.id.etEmail)).getText().toString();
            sDOB = ((TextView) findViewById(R.id.tvDob)).getText().toString();
            sLocation = ((TextView) findViewById(R.id.tvLocation)).getText().toString();

            // This timestamp is sent as CS_UPDATED_DATE, not as the register date.
            sRegisterDate = AppUtils.getCurrentDate("dd-MMM-yyyy HH:mm:ss");

            // The stored password is read so it can be sent back unchanged in the request. If
            // there is no user row, sPassword stays empty and the check at the password step
            // fails.
            sSql = "SELECT USER_PWD FROM CC_USER WHERE USER_PHONE = ?";
            oCursor = AppConfig.getInstance(this).getDatabaseFromContext(this).rawQuery(sSql, new String[]{String.valueOf(AppConfig.getInstance(this).getPhone())});
            if (oCursor.getCount() > 0) {
                oCursor.moveToFirst();
                sPassword = oCursor.getString(oCursor.getColumnIndexOrThrow("USER_PWD"));
            }
            oCursor.close();

            // The checks run in this order and before any network call. The first failure's
            // message reaches the catch dialog, which also clears isUpdating.
            if (sName.trim().length() <= 0)
                throw new Exception("Enter your name.");
            if (sEmail.trim().length() <= 0)
                throw new Exception("Enter your email Id.");
            if (!AppUtils.matchesEmailPattern(sEmail))
                throw new Exception("Enter a valid email Id.");
            if (sPassword.length() <= 0)
                throw new Exception("Unable to update the details");

            // The address fields are taken from the local table as they are, because this screen
            // does not edit them. They are only changed in onActivityResult.
            sSql = "SELECT PICK_ADDRESS1,PICK_ADDRESS2,PICK_REMARK,PICK_TYPE FROM CC_PICK_ADDRESS WHERE PICK_USER_PHONE = ?";
            oCursor = AppConfig.getInstance(this).getDatabaseFromContext(this).rawQuery(sSql, new String[]{String.valueOf(AppConfig.getInstance(this).getPhone())});
            if (oCursor.getCount() > 0) {
                oCursor.moveToFirst();

                sType = oCursor.getString(oCursor.getColumnIndexOrThrow("PICK_TYPE"));
                sAdd1 = oCursor.getString(oCursor.getColumnIndexOrThrow("PICK_ADDRESS1"));
                sAdd2 = oCursor.getString(oCursor.getColumnIndexOrThrow("PICK_ADDRESS2"));
                sAdd3 = oCursor.getString(oCursor.getColumnIndexOrThrow("PICK_REMARK"));

                // Only the first character of the type is sent. For example, "Villa" becomes "V".
                // onActivityResult cuts the type the same way.
                if (sType.length() > 0)
                    sType = sType.substring(0, 1);
            }
            oCursor.close();

            String[] aLocation;

            // A comma must exist after position 0 and the text must split into exactly two parts.
            // "25.2,55.3" gives lat "25.2" and long "55.3". An empty text, ",55.3" or "1,2,3" all
            // give null.
            if (sLocation.indexOf(",") > 0) {
                aLocation = sLocation.split(",");
                if (aLocation.length == 2) {
                    sLatt = aLocation[0];
                    sLong = aLocation[1];
                } else {
                    sLatt = null;
                    sLong = null;
                }
            } else {
                sLatt = null;
                sLong = null;
            }

            // org.json's put with a null value removes the key. Fields set to null here, including
            // lat and long when parsing failed, are left out of the request body.
            JSONObject reqObject = new JSONObject();

            reqObject.put("CS_SYS_ID", AppConfig.getInstance(this).getServerSysId());
            reqObject.put("CS_PHONE_NO", AppConfig.getInstance(this).getPhone());
            reqObject.put("CS_NAME", sName);
            reqObject.put("CS_PASSWORD", sPassword);
            reqObject.put("CS_EMAIL_ID", sEmail);
            reqObject.put("CS_REGISTER_DATE", null);
            reqObject.put("CS_PICK_LAT", sLatt);
            reqObject.put("CS_PICK_LONG", sLong);
            reqObject.put("CS_IS_ACTIVE", "Y");
            reqObject.put("CS_MIGRATED", null);
            // Null cursor values are sent as empty strings rather than left out.
            reqObject.put("CS_RESIDENT_TYPE", sType == null ? "" : sType);
            reqObject.put("CS_ADD1", sAdd1 == null ? "" : sAdd1);
            reqObject.put("CS_ADD2", sAdd2 == null ? "" : sAdd2);
            reqObject.put("CS_ADD3", sAdd3 == null ? "" : sAdd3);

            // CS_DOB is included only when a date is shown, so a blank DOB is not sent.
            if (sDOB.trim().length() > 0)
                reqObject.put("CS_DOB", sDOB);

            reqObject.put("CS_PWD_CHNG_DATE", null);
            reqObject.put("CS_PWD_REQUEST", null);
            reqObject.put("CS_CREATED_DATE", null);
            reqObject.put("CS_UPDATED_DATE", sRegisterDate);
            reqObject.put("ROW_ISVALID", false);
            reqObject.put("ROW_ERROR_STRING", null);

            // The JSON is built every time, but a request is only sent when none is pending.
            if (!isUpdating) {
                isUpdating = true;

                // The endpoint is the configured base URL and API path with a fixed
                // customer-update route added.
                String apiUrl = AppConfig.getInstance(this).getBaseUrl() + AppConfig.getInstance(this).getApiPath() + "TbCustomer/TbCustomerUpdate";
                // Create an instance of HttpRequestTask class and execute the task
                HttpRequestTask task = new HttpRequestTask(this, new HttpRequestTask.ResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        // The success path clears isUpdating inside handleUpdateResponse's finally
                        // block.
                        handleUpdateResponse(response);
                    }

                    @Override
                    public void onError(String error) {
                        // Clearing the flag here lets the user send the update again after a
                        // failure.
                        isUpdating = false;
                        ActivityDialogs.showErrorDialog(ActivityAppProfile.this, "", error);
                    }
                }, apiUrl, reqObject, HttpRequestTask.defaultRequestType);
                task.execute();
            }
        } catch (Exception e) {
            // This catches validation messages as well as cursor and JSON errors. It clears the
            // flag so a later submit can send.
            ActivityDialogs.showErrorDialog(this, "Sample Laundry", e.getMessage());
            isUpdating = false;
        }
    }


    /**
     * Puts the current coordinates into CC_CURRENT_ORDER and opens the map picker. On return,
     * onActivityResult does not read this row. It only reloads the form.
     */
    private void openPickAddressMap() {
        try {
            String sLat = "", sLong = "", sUserLocation = "";

            sUserLocation = ((TextView) findViewById(R.id.tvLocation)).getText().toString();

            // A non-empty location must be in "lat,long" form. Its first two comma-separated parts
            // become the seeded coordinates.
            if (sUserLocation.length() > 0) {
                String[] aUserLatLong = sUserLocation.split(",");
                sLat = aUserLatLong[0];
                sLong = aUserLatLong[1];
            }

            // Clearing the table first leaves exactly one row in CC_CURRENT_ORDER, with CO_NO '0'.
            AppConfig.getInstance(this).getDatabaseFromContext(this).execSQL("DELETE FROM CC_CURRENT_ORDER");
            String sSql = "INSERT INTO CC_CURRENT_ORDER (CO_NO" +
                    " ,CO_LATT " +
                    " , CO_LONG " +
                    " ,CO_ADD1 " +
                    " ,CO_ADD2 " +
                    " ,CO_ADD_TYPE " +
                    " ,CO_REMARKS " +
                    " ,CO_AREA_ID" +
                    ",CO_PICK_DATE " +
                    ",CO_PICK_TIME_ID" +
                    " ) VALUES ('0'" +
                    " ,?" +
                    " , ?" +
                    " ,''" +
                    " ,''" +
                    " ,''" +
                    " ,''" +
                    " ,''" +
                    ",'' " +
                    ",''" +
                    " )";
            // Only the latitude and longitude are bound. Every other column is set to an empty
            // string in the SQL text.
            AppConfig.getInstance(this).getDatabaseFromContext(this).execSQL(sSql, new Object[]{sLat, sLong});

            Intent intent = new Intent(this, ActivityPickAddressMap.class);
            // NEW and EDIT_PROFILE tell the map screen how it was opened. Its result comes back
            // under requestPickAddress.
            intent.putExtra("NEW", true);
            intent.putExtra("EDIT_PROFILE", true);
            // This will make it slide from right to left
            Bundle bundle = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_from_right, R.anim.no_movement).toBundle();

            startActivityForResult(intent, requestPickAddress, bundle);
        } catch (Exception e) {
            ActivityDialogs.showErrorDialog(this, "", e.getMessage());
        }
    }

    /**
     * Copies the saved pickup address into a CC_CURRENT_ORDER row with CO_NO '-1'. That is the
     * exact key onActivityResult queries when the selection screen returns.
     */
    private void openSelectAddress() {
        try {
            String sSql, sAddress1 = "", sAddress2 = "", sRemarks = "", sType = "", sLatt = "", sLong = "";
            Cursor oCursor;

            sSql = "SELECT PICK_ADDRESS1,PICK_ADDRESS2,PICK_REMARK,PICK_TYPE,PICK_LATT,PICK_LONG FROM CC_PICK_ADDRESS WHERE PICK_USER_PHONE = ?";
            oCursor = AppConfig.getInstance(this).getDatabaseFromContext(this).rawQuery(sSql, new String[]{String.valueOf(AppConfig.getInstance(this).getPhone())});
            // If no address is saved, every copied field stays an empty string.
            if (oCursor.getCount() > 0) {
                oCursor.moveToFirst();

                sType = oCursor.getString(oCursor.getColumnIndexOrThrow("PICK_TYPE"));
                sAddress1 = oCursor.getString(oCursor.getColumnIndexOrThrow("PICK_ADDRESS1"));
                sAddress2 = oCursor.getString(oCursor.getColumnIndexOrThrow("PICK_ADDRESS2"));
                sRemarks = oCursor.getString(oCursor.getColumnIndexOrThrow("PICK_REMARK"));
                sLatt = oCursor.getString(oCursor.getColumnIndexOrThrow("PICK_LATT"));
                sLong = oCursor.getString(oCursor.getColumnIndexOrThrow("PICK_LONG"));

            }
            oCursor.close();

            // The table is emptied first so that the '-1' row is the only row present.
            AppConfig.getInstance(this).getDatabaseFromContext(this).execSQL("DELETE FROM CC_CURRENT_ORDER");

            ContentValues newRow = new ContentValues();
            // The '-1' key must match the WHERE clause in onActivityResult, or the chosen address
            // is never copied back.
            newRow.put("CO_NO", "-1");
            newRow.put("CO_LATT", sLatt);
            newRow.put("CO_LONG", sLong);
            newRow.put("CO_ADD1", sAddress1);
            newRow.put("CO_ADD2", sAddress2);
            newRow.put("CO_ADD_TYPE", sType);
            newRow.put("CO_REMARKS", sRemarks);
            newRow.put("CO_AREA_ID", "");
            newRow.put("CO_PICK_DATE", "");
            newRow.put("CO_PICK_TIME_ID", "");

            AppConfig.getInstance(this).getDatabase().insert("CC_CURRENT_ORDER", null, newRow);
            Intent intent = new Intent(this, ActivitySelectAddress.class);
            // This will make it slide from right to left
            Bundle bundle = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_from_right, R.anim.no_movement).toBundle();
            intent.putExtra("NEW", true);
            // The result comes back under requestSelectAddress and is applied only on RESULT_OK.
            startActivityForResult(intent, requestSelectAddress, bundle);
        } catch (Exception e) {
            ActivityDialogs.showErrorDialog(this, "", e.getMessage());
        }
    }

    /**
     * Returns ResultCode with ResultData under the "result" extra. Every exit from this screen
     * goes through here.
     */
    public void closeWithResult(int ResultCode, String ResultData) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", ResultData);

        setResult(ResultCode, returnIntent);
        if (!useTransitionFinish) {
            finish();
            // Calling this right after finish sets the exit animation: no enter animation, and
            // this screen slides out to the right.
            overridePendingTransition(0, R.anim.slide_to_right_full);
        } else {
            // Used only when useTransitionFinish is true, which no shown code sets.
            finishAfterTransition();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the super call, the address selection result is applied, or the screen reloads for
        // the map result.
        super.onActivityResult(requestCode, resultCode, data);

        try {
            if (requestCode == requestSelectAddress) {
                // A cancelled selection leaves CC_PICK_ADDRESS as it was and skips the reload.
                if (resultCode != RESULT_OK)
                    return;

                Cursor oCursor;
                String sSql, sAddress1 = "", sAddress2 = "", sRemarks = "", sGeoAddress = "", sType = "";
                // Reads back the row seeded by openSelectAddress. The selection screen may have
                // changed its fields.
                sSql = "SELECT CO_ADD1,CO_ADD2,CO_REMARKS,CO_ADD_TYPE,CO_GEO_ADDRESS FROM CC_CURRENT_ORDER WHERE CO_NO = '-1'";
                oCursor = AppConfig.getInstance(this).getDatabaseFromContext(this).rawQuery(sSql, null);
                if (oCursor.getCount() > 0) {
                    oCursor.moveToFirst();

                    sGeoAddress = oCursor.getString(oCursor.getColumnIndexOrThrow("CO_GEO_ADDRESS"));
                    sAddress1 = oCursor.getString(oCursor.getColumnIndexOrThrow("CO_ADD1"));
                    sAddress2 = oCursor.getString(oCursor.getColumnIndexOrThrow("CO_ADD2"));
                    sRemarks = oCursor.getString(oCursor.getColumnIndexOrThrow("CO_REMARKS"));
                    sType = oCursor.getString(oCursor.getColumnIndexOrThrow("CO_ADD_TYPE"));
                    // Only the first character of the type is stored, matching what
                    // submitProfileUpdate sends.
                    sType = sType.substring(0, 1);
                    ContentValues updateData = new ContentValues();
                    updateData.put("PICK_GEO_ADDRESS", sGeoAddress);
                    updateData.put("PICK_ADDRESS1", sAddress1);
                    updateData.put("PICK_ADDRESS2", sAddress2);
                    updateData.put("PICK_REMARK", sRemarks);
                    updateData.put("PICK_TYPE", sType);

                    // This is an update, not an insert. If the phone has no CC_PICK_ADDRESS row,
                    // nothing is written.
                    AppConfig.getInstance(this).getDatabase().update("CC_PICK_ADDRESS", updateData, "PICK_USER_PHONE = ?", new String[]{String.valueOf(AppConfig.getInstance(this).getPhone())});
                }
                oCursor.close();
            } else if (requestCode != requestPickAddress) {
                return;
            }

            // Reached after a successful address copy or any map return, so the form shows the
            // table's current values.
            loadProfileData();
        } catch (Exception e) {
            ActivityDialogs.showErrorDialog(this, "Sample Laundry", e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before every findViewById call below. The form is filled before
        // the click handlers are wired.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        loadProfileData();
        setupToolbar();

        bindUpdateButton();
        // useTransitionFinish is false here, so the bottom menu is hidden.
        setupBottomMenu(useTransitionFinish);

        bindDobClicks();
        bindLocationClicks();
        bindAddressClicks();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // The back key is consumed and closes with RESULT_CANCELED, matching the toolbar back
            // icon.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                closeWithResult(RESULT_CANCELED, "");
                return true;
            }
        } catch (Exception e) {
            // If closing throws, the event is reported as not handled.
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles the server reply. It refreshes AppConfig, then CC_USER, then rebuilds
     * CC_PICK_ADDRESS from the returned row. It always returns null.
     */
    public Void handleUpdateResponse(String jsonResponse) {
        try {
            JSONObject jsonObject = new JSONObject(jsonResponse);

            Boolean bValidationSuccess = jsonObject.getBoolean("ValidationSuccess");
            // If ValidationSuccess is false, the server's ErrorString is thrown and shown by the
            // catch dialog. No local data changes.
            if (!bValidationSuccess) {
                throw new Exception(jsonObject.getString("ErrorString"));
            }

            JSONObject targetObject = jsonObject.getJSONObject("ReturnRow");
            // AppConfig is updated first. The CC_USER row below reads the name and email back from
            // AppConfig.
            AppConfig.getInstance(this).setFirstName(targetObject.getString("CS_NAME"));
            AppConfig.getInstance(this).setEmail(targetObject.getString("CS_EMAIL_ID"));
            String sPassword = targetObject.getString("CS_PASSWORD");
            String sResidential = targetObject.getString("CS_RESIDENT_TYPE");
            String sUserCreatedDate = targetObject.getString("CS_CREATED_DATE");

            String sDob = "";

            // Quote characters are removed before AppUtils.formatApiDate converts the date.
            // Without CS_DOB, the stored DOB becomes an empty string.
            if (targetObject.has("CS_DOB")) {
                String sDOB = targetObject.getString("CS_DOB");
                sDob = AppUtils.formatApiDate(sDOB.replace("\'", ""));
            }

            String sLocationLatt = "";
            String sLocationLong = "";

            if (targetObject.has("CS_PICK_LAT")) {
                // org.json's getString returns the text "null" for a JSON null, so that text is
                // treated as no value and the latitude stays empty.
                if (!targetObject.getString("CS_PICK_LAT").equalsIgnoreCase("null")) {
                    sLocationLatt = targetObject.getString("CS_PICK_LAT");
                }
            }

            if (targetObject.has("CS_PICK_LONG")) {
                if (!targetObject.getString("CS_PICK_LONG").equalsIgnoreCase("null")) {
                    sLocationLong = targetObject.getString("CS_PICK_LONG");
                }
            }

            String sRegisterDate = "";

            // If CS_REGISTER_DATE is absent, it is stored as an empty string.
            if (targetObject.has("CS_REGISTER_DATE")) {
                sRegisterDate = targetObject.getString("CS_REGISTER_DATE");
            }

            String sAddress1 = targetObject.getString("CS_ADD1");
            String sAddress2 = targetObject.getString("CS_ADD2");
            String sAddress3 = targetObject.getString("CS_ADD3");

            // Prepare new row values
            ContentValues newRow = new ContentValues();
            // The password is stored as the server returns it, so a later update sends this value.
            newRow.put("USER_PWD", sPassword);
            newRow.put("USERFIRST_NAME", AppConfig.getInstance(this).getFirstName());
            newRow.put("USERSECOND_NAME", "");
            newRow.put("USER_EMAIL", AppConfig.getInstance(this).getEmail());
            newRow.put("USER_VERIFICATION", "Y");
            newRow.put("USER_LOGIN", "IN");
            newRow.put("USER_SERVER_SYS_ID", AppConfig.getInstance(this).getServerSysId());
            newRow.put("USER_CREATED_DATE", sUserCreatedDate);
            newRow.put("USER_TYPE", sResidential);
            newRow.put("USER_REGISTER_DATE", sRegisterDate);
            newRow.put("USER_DOB", sDob);

            // Updates only the CC_USER row for the current phone. If there is no such row, nothing
            // changes.
            AppConfig.getInstance(this).getDatabase().update("CC_USER", newRow, "USER_PHONE = ?", new String[]{AppConfig.getInstance(this).getPhone()});

            Cursor oCursor;
            // The server coordinates are the defaults, used as they are when no local address row
            // exists.
            String sSql, sLatt = sLocationLatt, sLong = sLocationLong, sAreaId = "";

            // IFNULL turns a missing area into '0'. '0' is then treated as no area and stored as
            // an empty string.
            sSql = "SELECT PICK_LATT,PICK_LONG,IFNULL(PICK_AREA_ID,'0') FROM CC_PICK_ADDRESS WHERE PICK_USER_PHONE = ?";
            oCursor = AppConfig.getInstance(this).getDatabaseFromContext(this).rawQuery(sSql, new String[]{String.valueOf(AppConfig.getInstance(this).getPhone())});
            if (oCursor.getCount() > 0) {
                oCursor.moveToFirst();

                sLatt = oCursor.getString(0);
                sLong = oCursor.getString(1);

                // Server coordinates win if either one is non-empty. Otherwise the local values
                // are kept. For example, server "" and "" with local "25.2" and "55.3" keeps the
                // local pair.
                if (sLocationLatt.length() > 0 || sLocationLong.length() > 0) {
                    sLatt = sLocationLatt;
                    sLong = sLocationLong;
                }

                if (!oCursor.getString(2).equalsIgnoreCase("0"))
                    sAreaId = oCursor.getString(2);

            }

            oCursor.close();

            // Every row is deleted, not just this phone's, so the table ends up with exactly the
            // one row inserted below.
            AppConfig.getInstance(this).getDatabaseFromContext(this).execSQL("DELETE FROM CC_PICK_ADDRESS");

            ContentValues newRow1 = new ContentValues();
            newRow1.put("PICK_USER_PHONE", AppConfig.getInstance(this).getPhone());
            newRow1.put("PICK_GEO_ADDRESS", "");
            newRow1.put("PICK_ADDRESS1", sAddress1);
            newRow1.put("PICK_ADDRESS2", sAddress2);
            newRow1.put("PICK_REMARK", sAddress3);
            // The type is stored exactly as the server returns it in CS_RESIDENT_TYPE.
            newRow1.put("PICK_TYPE", sResidential);
            newRow1.put("PICK_LATT", sLatt);
            newRow1.put("PICK_LONG", sLong);
            newRow1.put("PICK_AREA_ID", sAreaId);

            AppConfig.getInstance(this).getDatabase().insert("CC_PICK_ADDRESS", null, newRow1);
            // The success dialog is shown only after both tables have been written.
            ActivityDialogs.showErrorMessage(ActivityAppProfile.this, "Customer", "Updated successfully");
        } catch (Exception e) {

            ActivityDialogs.showErrorDialog(this, "Sample Laundry", e.getMessage());
        } finally {
            // The flag is cleared on success and on failure, so another update can be sent.
            isUpdating = false;
        }

        return null;
    }
}
