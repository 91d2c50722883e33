/*
 * Lets a user set a new password for the mobile number handed in by the launching intent, after
 * checking locally that both entries are filled, at least 5 characters long and equal. A valid
 * submit first asks the server's IsValidCustomer endpoint for an active customer with that phone.
 * The first returned row supplies the profile fields that updateCustomer sends back, together with
 * the new password, to TbCustomerUpdate. Once the server accepts, the same password is written to
 * the local CC_USER table, and closing the confirmation dialog finishes with RESULT_OK. Back
 * finishes with RESULT_CANCELED.
 */
package com.dalnonix.champions;

import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.ActivityDialogs;
import app.core.AppConfig;
import app.core.AppUtils;
import app.core.LoadListener;

public class ActivityChangePassword extends AppCompatActivity {

    EditText newPasswordField, confirmPasswordField;
    AppConfig dataManager;
    /**
     * Filled from the USER_MOBILE extra in onCreate; it stays empty when that extra is absent, and
     * onUpdateClicked then rejects the submit before any request is made.
     */
    String mobileNumber = "";

    /**
     * Builds the complete customer record the update endpoint expects. Fields this screen does not
     * know are sent as null, and the resident and address fields fall back to "" when null. The
     * password is not taken as a parameter: it is read again from the new-password field,
     * untrimmed, so any leading or trailing spaces that passed the trimmed checks in
     * onUpdateClicked are sent as typed.
     */
    private void updateCustomer(final String userPhone, final String userName, final String userEmail,
                                final String userId, final String resType, final String resAdd1,
                                final String resAdd2, final String resAdd3){
        try {

            // Stamped as CS_PWD_CHNG_DATE, with day, abbreviated month, four-digit year and
            // 24-hour time.
            final String currentDate = AppUtils.getCurrentDate("dd-MMM-yyyy HH:mm:ss");
            final String userPwd = ((EditText) findViewById(R.id.etNewPassword)).getText().toString();

            JSONObject objPost = new JSONObject();

            objPost.put("CS_SYS_ID", userId);
            objPost.put("CS_PHONE_NO", userPhone);
            objPost.put("CS_NAME", userName);
            objPost.put("CS_PASSWORD", userPwd);
            objPost.put("CS_EMAIL_ID", userEmail);
            objPost.put("CS_REGISTER_DATE", null);
            objPost.put("CS_PICK_LAT", null);
            objPost.put("CS_PICK_LONG", null);
            objPost.put("CS_IS_ACTIVE", "Y");
            objPost.put("CS_MIGRATED", null);
            objPost.put("CS_RESIDENT_TYPE", (resType == null) ? "" : resType);
            objPost.put("CS_ADD1", (resAdd1 == null) ? "" : resAdd1);
            objPost.put("CS_ADD2", (resAdd2 == null) ? "" : resAdd2);
            objPost.put("CS_ADD3", (resAdd3 == null) ? "" : resAdd3);
            objPost.put("CS_PWD_CHNG_DATE", currentDate);
            objPost.put("CS_PWD_REQUEST", null);
            objPost.put("CS_CREATED_DATE", null);
            objPost.put("CS_UPDATED_DATE", null);
            objPost.put("ROW_ISVALID", false);
            objPost.put("ROW_ERROR_STRING", null);

            String requestUrl = dataManager.getBaseUrl() + dataManager.getApiPath() +
                    "TbCustomer/TbCustomerUpdate";

            new HttpRequestTask(ActivityChangePassword.this, new HttpRequestTask.ResponseListener() {
                @Override
                public void onSuccess(String json) {
                    try {
                        // A missing or non-boolean ValidationSuccess makes getBoolean throw, and
                        // that lands in the error dialog below.
                        JSONObject responseObj = new JSONObject(json);
                        boolean validationSuccess = responseObj.getBoolean("ValidationSuccess");
                        if (validationSuccess) {

                            // Mirrors the accepted password into the local CC_USER row keyed by
                            // phone, so the stored copy matches the server. It uses the
                            // mobileNumber field, which verifyCustomer also passed in as
                            // userPhone.
                            String updateQuery = "UPDATE CC_USER SET " +
                                    "USER_PWD = ?" +
                                    " WHERE USER_PHONE = ?";

                            // Wraps the single update in a transaction; marking it successful
                            // before endTransaction is what makes it commit.
                            dataManager.getDatabaseFromContext(ActivityChangePassword.this).beginTransaction();
                            dataManager.getDatabaseFromContext(ActivityChangePassword.this).execSQL(updateQuery,
                                    new Object[]{userPwd, mobileNumber});
                            dataManager.getDatabaseFromContext(ActivityChangePassword.this).setTransactionSuccessful();
                            dataManager.getDatabaseFromContext(ActivityChangePassword.this).endTransaction();

                            // The activity finishes only from the dialog's onLoadEnd. That
                            // RESULT_OK is what makes ActivityForgotPassword finish as well.
                            ActivityDialogs.showTickQuestionDialog(
                                    ActivityChangePassword.this,
                                    "Password Change",
                                    "Password has been successfully reset.",
                                    new LoadListener() {
                                        @Override
                                        public void onLoadStart() {}

                                        @Override
                                        public void onLoadEnd() {
                                            finishWithResult(RESULT_OK, "");
                                        }
                                    }
                            );

                        } else {
                            // A server-side rejection is rethrown with its ErrorString, so one
                            // catch shows every failure in the same dialog.
                            throw new Exception(responseObj.getString("ErrorString"));
                        }
                    } catch (Exception ex) {
                        ActivityDialogs.showErrorDialog(ActivityChangePassword.this,
                                "", ex.getMessage());
                    }
                }

                @Override
                public void onError(String message) {

                }
            }, requestUrl, objPost, HttpRequestTask.defaultRequestType).execute();

        } catch (Exception ex) {
            ActivityDialogs.showErrorDialog(this,
                    "Bright Laundry Co", ex.getMessage());
        }
    }

    /**
     * Asks for at most one row (page 1, row count 1) matching WHERE CS_PHONE_NO = mobile AND
     * CS_IS_ACTIVE = "Y", with no ordering.
     */
    private void verifyCustomer(final String mobile) {
        try {
            JSONObject objPost = new JSONObject();
            objPost.put("PageNo", 1);
            objPost.put("RowCount", 1);
            JSONArray objSearchArray = new JSONArray();
            JSONObject objSearch = new JSONObject();
            objSearch.put("ConditionRow", "WHERE");
            objSearch.put("QueryColumn", "CS_PHONE_NO");
            objSearch.put("SearchTextList", new JSONArray());
            objSearch.put("SearchText", mobile);
            objSearch.put("SearchText1", "");
            objSearch.put("ConditionColumn", "=");
            objSearch.put("DataType", "STRING");
            objSearchArray.put(objSearch);
            objSearch = new JSONObject();
            objSearch.put("ConditionRow", "AND");
            objSearch.put("QueryColumn", "CS_IS_ACTIVE");
            objSearch.put("SearchTextList", new JSONArray());
            objSearch.put("SearchText", "Y");
            objSearch.put("SearchText1", "");
            objSearch.put("ConditionColumn", "=");
            objSearch.put("DataType", "STRING");
            objSearchArray.put(objSearch);
            objPost.put("Search", objSearchArray);
            JSONArray objOrderBy = new JSONArray();
            objPost.put("OrderBy", objOrderBy);

            String requestUrl = dataManager.getBaseUrl() + dataManager.getApiPath() + "TbCustomer/IsValidCustomer";

            new HttpRequestTask(ActivityChangePassword.this, new HttpRequestTask.ResponseListener() {

                @Override
                public void onSuccess(String json) {
                    try {
                        JSONObject responseObj = new JSONObject(json);
                        boolean validationSuccess = responseObj.getBoolean("ValidationSuccess");
                        if (validationSuccess) {
                            // Only the first row is used. An empty ReturnRows array makes
                            // getJSONObject(0) throw, which is reported through the error dialog.
                            JSONArray objReturnRows = responseObj.getJSONArray("ReturnRows");
                            JSONObject objReturnRow = objReturnRows.getJSONObject(0);
                            String newPToken = objReturnRow.getString("TOKEN");

                            // The update is sent only when the row's TOKEN is the string "-1"; any
                            // other value ends the flow with no message.
                            if(newPToken.equals("-1")){

                                // Apostrophes in each profile field are replaced by spaces before
                                // the record is sent back, so "O'Neil" is stored as "O Neil".
                                // getString throws if any of these keys is missing.
                                final String userName = objReturnRow.getString("CS_NAME").replace("'", " ");
                                final String userEmail = objReturnRow.getString("CS_EMAIL_ID").replace("'", " ");
                                final String userId = objReturnRow.getString("CS_SYS_ID").replace("'", " ");
                                final String resType = objReturnRow.getString("CS_RESIDENT_TYPE").replace("'"," ");
                                final String resAdd1 = objReturnRow.getString("CS_ADD1").replace("'"," ");
                                final String resAdd2 = objReturnRow.getString("CS_ADD2").replace("'"," ");
                                final String resAdd3 = objReturnRow.getString("CS_ADD3").replace("'"," ");

                                // Continue password update process
                                updateCustomer(mobileNumber, userName, userEmail,
                                        userId, resType, resAdd1, resAdd2, resAdd3);
                            }

                        } else {
                            throw new Exception(responseObj.getString("ErrorString"));
                        }
                    } catch (Exception ex) {
                        ActivityDialogs.showErrorDialog(ActivityChangePassword.this,
                                "", ex.getMessage());
                    }
                }

                @Override
                public void onError(String message) {

                }

            }, requestUrl, objPost, HttpRequestTask.defaultRequestType).execute();
        } catch (Exception ex) {
            ActivityDialogs.showErrorDialog(this,
                    "Bright Laundry Co", ex.getMessage());
        }
    }

    // Blocks long-press and the copy/paste action mode on both password fields
    private void disableTextSelection(){
        confirmPasswordField = (EditText)findViewById(R.id.etConfPassword);
        newPasswordField = (EditText)findViewById(R.id.etNewPassword);

        newPasswordField.setLongClickable(false);
        confirmPasswordField.setLongClickable(false);

        // Returning false from onCreateActionMode stops the selection toolbar from starting, so
        // the cut, copy and paste items never appear. The same callback is set on the confirm
        // field below.
        newPasswordField.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }

            @Override
            public void onDestroyActionMode(ActionMode mode) { }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) { return false; }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
        });

        confirmPasswordField.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }

            @Override
            public void onDestroyActionMode(ActionMode mode) { }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) { return false; }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
        });

    }

    /**
     * Returns resultData under the "result" extra, closes the screen, and slides it out to the
     * right with no enter animation for the screen underneath.
     */
    private void finishWithResult(Integer setResultCode, String resultData){
        Intent result = new Intent();
        result.putExtra("result", resultData);
        setResult(setResultCode, result);
        finish();
        overridePendingTransition(0, R.anim.slide_to_right_full);
    }

    /**
     * The checks run in order, and the first one that fails throws its message into the error
     * dialog. Both entries are trimmed first, so "  ab  " counts as 2 characters. For example,
     * "abcd" in both fields fails the 5-character rule before any match check is made.
     */
    private void onUpdateClicked(View v) {
        try {

            confirmPasswordField = (EditText)findViewById(R.id.etConfPassword);
            newPasswordField = (EditText)findViewById(R.id.etNewPassword);

            String newPassword = newPasswordField.getText().toString().trim();
            String confirmPassword = confirmPasswordField.getText().toString().trim();

            if (mobileNumber.length() <= 0) {
                throw new Exception("Invalid mobile number entered.");
            } else if (newPassword.length() < 1) {
                throw new Exception("New password not entered");
            } else if (confirmPassword.length() < 1) {
                throw new Exception("Confirm password not entered");
            } else if (newPassword.length() < 5) {
                throw new Exception("Password should contain at least 5 characters.");
            } else if (confirmPassword.length() < 5) {
                throw new Exception("Password should contain at least 5 characters.");
            } else if (!newPassword.equals(confirmPassword)) {
                throw new Exception("New password and confirm password does not match.");
            }

            // All local checks have passed. From here the server calls chain: verifyCustomer, then
            // updateCustomer.
            verifyCustomer(mobileNumber);

        } catch (Exception ex) {
            ActivityDialogs.showErrorDialog(this, "Bright Laundry Co", ex.getMessage());
        }
    }

    public void setupListeners() {
        ((Button) findViewById(R.id.btnUpdate))
                .setOnClickListener(v -> onUpdateClicked(v));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_change_password);

        dataManager = AppConfig.getInstance(this);

        // The hasExtra guard leaves mobileNumber as "" instead of null when the extra is missing,
        // so the length check in onUpdateClicked stays valid.
        if(getIntent().hasExtra("USER_MOBILE")){
            mobileNumber = getIntent().getExtras().getString("USER_MOBILE");
        }

        setupListeners();
        // Runs after setContentView, because it looks up both EditText views.
        disableTextSelection();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back sets RESULT_CANCELED and finishes the screen; the key event is still passed on to
        // super afterwards.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finishWithResult(RESULT_CANCELED, "");
        }

        return super.onKeyDown(keyCode, event);
    }

}
