/*
 * Starts the password reset: Send OTP posts a CS_PHONE_NO search for the typed number to the
 * ForgotPassword endpoint. When ReturnRow's TOKEN is above 999, ActivityAppTokenValidate opens
 * with that token. When it returns RESULT_OK, ActivityChangePassword opens with the number read
 * again from the field, and its RESULT_OK finishes this screen with RESULT_OK too. Any other
 * result leaves this screen open.
 */
package com.dalnonix.champions;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.ActivityDialogs;
import app.core.AppConfig;

public class ActivityForgotPassword extends AppCompatActivity {

    AppConfig dataManager;
    /**
     * The two request codes let onActivityResult tell which child screen is reporting back.
     */
    final int tokenRequestCode = 2000;
    final int changePasswordRequestCode = 2001;

    private void setupSendOtpListener(){
        Button btnSendOtp = (Button) findViewById(R.id.btnSendOtp);
        btnSendOtp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The number is neither trimmed nor checked here; even an empty field is sent
                    // as typed.
                    String mobileNumber = ((EditText) findViewById(R.id.etMobile)).getText().toString();

                    JSONObject objPost = new JSONObject();
                    objPost.put("PageNo", -1);
                    objPost.put("RowCount", -1);
                    JSONArray objSearchArray = new JSONArray();
                    JSONObject objSearch = new JSONObject();
                    objSearch.put("ConditionRow", "WHERE");
                    objSearch.put("QueryColumn", "CS_PHONE_NO");
                    objSearch.put("SearchTextList", new JSONArray());
                    objSearch.put("SearchText", mobileNumber);
                    objSearch.put("SearchText1", "");
                    objSearch.put("ConditionColumn", "=");
                    objSearch.put("DataType", "STRING");
                    objSearchArray.put(objSearch);
                    objPost.put("Search", objSearchArray);
                    JSONArray objOrderBy = new JSONArray();
                    objPost.put("OrderBy", objOrderBy);

                    String requestUrl = dataManager.getBaseUrl() + dataManager.getApiPath() + "TbCustomer/ForgotPassword";
                    new HttpRequestTask(ActivityForgotPassword.this, new HttpRequestTask.ResponseListener() {

                        @Override
                        public void onSuccess(String json) {
                            try {
                                JSONObject responseObj = new JSONObject(json);
                                boolean validationSuccess = responseObj.getBoolean("ValidationSuccess");
                                if (validationSuccess) {

                                    // Unlike the change-password lookup, this response carries a
                                    // single ReturnRow object rather than a ReturnRows array.
                                    JSONObject objReturnRow = responseObj.getJSONObject("ReturnRow");

                                    // getInt throws if TOKEN is missing or not numeric, and the
                                    // catch below shows that as an error dialog.
                                    Integer newPToken = objReturnRow.getInt("TOKEN");

                                    // A token of 999 or less opens nothing and shows no message.
                                    if (newPToken > 999) {
                                        Intent intent = new Intent(ActivityForgotPassword.this, ActivityAppTokenValidate.class);
                                        // The token travels as an Integer extra under "TOKEN".
                                        intent.putExtra("TOKEN", newPToken);
                                        startActivityForResult(intent, tokenRequestCode);
                                    }


                                } else {
                                    throw new Exception(responseObj.getString("ErrorString"));
                                }
                            } catch (Exception ex) {
                                ActivityDialogs.showErrorDialog(ActivityForgotPassword.this,
                                        "", ex.getMessage());
                            }
                        }

                        @Override
                        public void onError(String message) {

                        }
                    }, requestUrl,
                            objPost,
                            HttpRequestTask.defaultRequestType,
                            true
                    ).execute();
                } catch (Exception ex) {
                    ActivityDialogs.showErrorDialog(ActivityForgotPassword.this,
                            "Bright Laundry Co", ex.getMessage());
                }
            }
        });
    }

    private void finishWithResult(Integer setResultCode, String resultData){
        Intent result = new Intent();
        result.putExtra("result", resultData);
        setResult(setResultCode, result);
        finish();
        overridePendingTransition(0, R.anim.slide_to_right_full);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK moves the flow forward. A cancelled token or password screen returns here
        // and keeps the entered number.
        if(requestCode == tokenRequestCode){
            if(resultCode == RESULT_OK){
                Intent intent = new Intent(ActivityForgotPassword.this, ActivityChangePassword.class);
                // The number is read from the field again instead of being kept from the request,
                // so whatever the field holds now is what ActivityChangePassword receives.
                intent.putExtra("USER_MOBILE", ((EditText) findViewById(R.id.etMobile)).getText().toString());
                startActivityForResult(intent, changePasswordRequestCode);
            }
        } else if(requestCode == changePasswordRequestCode){
            if(resultCode == RESULT_OK){
                finishWithResult(RESULT_OK,"");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        dataManager = AppConfig.getInstance(this);

        setupSendOtpListener();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back cancels the whole flow with RESULT_CANCELED, then still hands the event to super.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finishWithResult(RESULT_CANCELED, "");
        }

        return super.onKeyDown(keyCode, event);
    }

}
