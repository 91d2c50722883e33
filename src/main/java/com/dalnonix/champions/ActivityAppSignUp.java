/*
 * Runs the customer sign-up screen. The Sign Up button checks the form, then asks the server
 * whether the phone number already belongs to an active customer. If the server answers with a
 * failed validation that carries a positive TOKEN, the token screen is started for a result. Only
 * a RESULT_OK from that screen triggers the customer-create POST. Both requests share the one
 * request field and the single onResult callback, which tells them apart by request code. A
 * successful create stores the returned customer in the AppConfig session, replaces the local
 * CC_USER row and opens the home screen.
 */
package com.dalnonix.champions;

import android.app.ActivityOptions;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.onesignal.OneSignal;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.AppConfig;
import app.core.ApiRequestTask;
import app.core.ActivityDialogs;
import app.core.AppUtils;
import app.core.HttpMethod;
import app.core.ResultCallback;

public class ActivityAppSignUp extends AppCompatActivity implements ResultCallback {

    /**
     * Set in onCreate. It supplies the base URL, API path and version code for requests, and
     * onResult writes the signed-in customer fields into it.
     */
    AppConfig session;
    /**
     * requestSignUp and requestIsValid are handed to ApiRequestTask, and onResult branches on
     * them. requestTokenValidate is used with startActivityForResult and checked in
     * onActivityResult.
     */
    final int requestSignUp = 1000;
    /**
     * Reassigned by each call, so it holds whichever request was started last.
     */
    ApiRequestTask request;
    final int requestIsValid = 1001;
    final int requestTokenValidate = 2000;

    /**
     * Called only from onActivityResult once the token is confirmed. It reads the form fields
     * again rather than reusing the values the button checked. It builds a full customer row, with
     * CS_SYS_ID 0 and most columns null or empty, and POSTs it to TbCustomerCreate. The reply is
     * handled in the requestSignUp branch of onResult.
     */
    private void submitSignUp(){
        try {

            String username = ((EditText) findViewById(R.id.etName)).getText().toString();
            String mobileno = ((EditText) findViewById(R.id.etPhoneNo)).getText().toString();
            String email = ((EditText) findViewById(R.id.etEmailID)).getText().toString();
            String pwd = ((EditText) findViewById(R.id.etPassword)).getText().toString();

            // The pattern gives day, abbreviated month and four-digit year, sent as the creation
            // date.
            String createdDt = AppUtils.getCurrentDate("dd-MMM-yyyy");

            JSONObject row = new JSONObject();
            row.put("CS_SYS_ID",0);
            row.put("CS_PHONE_NO",mobileno);
            row.put("CS_NAME",username);
            row.put("CS_PASSWORD",pwd);
            row.put("CS_EMAIL_ID",email);
            row.put("CS_REGISTER_DATE",null);
            row.put("CS_PICK_LAT",null);
            row.put("CS_PICK_LONG",null);
            row.put("CS_IS_ACTIVE","Y");
            row.put("CS_MIGRATED",null);
            row.put("CS_RESIDENT_TYPE","");
            row.put("CS_ADD1","");
            row.put("CS_ADD2","");
            row.put("CS_ADD3","");
            row.put("CS_PWD_CHNG_DATE",null);
            row.put("CS_PWD_REQUEST",null);
            row.put("CS_CREATED_DATE",createdDt);
            row.put("CS_UPDATED_DATE",null);
            // The OneSignal push user id of this device, stored with the customer record.
            row.put("CS_PLAYER_ID", OneSignal.getDeviceState().getUserId());
            row.put("CS_APP_DET","AND");
            // The version code is sent as a string, made by appending an empty string.
            row.put("CS_APP_VERSION", session.getVersionCode()+"");
            row.put("ROW_ISVALID",false);
            row.put("ROW_ERROR_STRING",null);

            final String url = session.getBaseUrl() + session.getApiPath() + "/TbCustomer/TbCustomerCreate";
            request = new ApiRequestTask(url, true, this, requestSignUp);
            request.callback = this;
            request.method = HttpMethod.POST;
            request.setBody(row);
            request.execute();

        } catch (Exception ex) {
            // Any failure while building or starting the request is shown in a dialog instead of
            // propagating.
            ActivityDialogs.showErrorDialog(this, "Champion Cleaners", ex.getMessage());
        }
    }

    /**
     * Asks IsValidCustomer for at most one row (page 1, row count 1) where CS_PHONE_NO equals the
     * entered number AND CS_IS_ACTIVE is Y. onResult reads the outcome. A successful validation
     * means an active customer already has the number, while a failed one carrying a TOKEN leads
     * to the token screen.
     */
    private void checkMobileNumber(String mobileno){
        try {
            JSONObject body = new JSONObject();
            body.put("PageNo",1);
            body.put("RowCount",1);

            JSONArray search = new JSONArray();
            JSONObject condition;

            // Each condition pairs a join word with a column, an operator, a value and a data
            // type. The first uses WHERE and later ones use AND.
            condition = new JSONObject();
            condition.put("ConditionRow","WHERE");
            condition.put("QueryColumn","CS_PHONE_NO");
            condition.put("SearchTextList",new JSONArray());
            condition.put("SearchText",mobileno);
            condition.put("SearchText1","");
            condition.put("ConditionColumn","=");
            condition.put("DataType","STRING");
            search.put(condition);

            condition = new JSONObject();
            condition.put("ConditionRow","AND");
            condition.put("QueryColumn","CS_IS_ACTIVE");
            condition.put("SearchTextList",new JSONArray());
            condition.put("SearchText","Y");
            condition.put("SearchText1","");
            condition.put("ConditionColumn","=");
            condition.put("DataType","STRING");
            search.put(condition);

            body.put("Search",search);

            JSONArray orderBy = new JSONArray();
            JSONObject orderItem = new JSONObject();
            // An empty OrderBy array is sent, so no ordering is requested.
            body.put("OrderBy",orderBy);

            final String url = session.getBaseUrl() + session.getApiPath() + "/TbCustomer/IsValidCustomer";
            request = new ApiRequestTask(url, true, this, requestIsValid);
            request.callback = this;
            request.method = HttpMethod.POST;
            request.setBody(body);
            request.execute();

        } catch (Exception ex) {
            ActivityDialogs.showErrorDialog(this, "Champion Cleaners", ex.getMessage());
        }
    }

    private void setupLoginLink(){
        String labelText1="Already have an account? Login";
        TextView loginText = findViewById(R.id.tvLogIn);
        // Both spans run from 24 to 30. Index 24 is the space before "Login" and indices 25 to 29
        // are its letters, so changing the label text means recomputing these offsets.
        SpannableString loginString = new SpannableString(labelText1);
        // highlight the trailing "Login"
        loginString.setSpan(new StyleSpan(Typeface.BOLD), 24, 30, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        loginString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.btngreen)),24, 30, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        loginText.setText(loginString);
        loginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Finishing after starting the sign-in screen removes the sign-up screen from
                    // the back stack.
                    Intent intent = new Intent(ActivityAppSignUp.this, ActivityAppSignIn.class);
                    startActivity(intent);
                    finish();
                } catch (Exception ex) {
                    ActivityDialogs.showErrorDialog(ActivityAppSignUp.this, "", ex.getMessage());
                }
            }
        });
    }

    @Override
    public Void onResult(String result, int requestCode) {
        try {
            JSONObject resultObject = new JSONObject(result);
            if (resultObject.getBoolean("ValidationSuccess") == true) {

                if (requestCode == requestSignUp) {
                    JSONObject json = resultObject.getJSONObject("ReturnRow");

                    session.setServerSysId(json.getString("CS_SYS_ID"));
                    session.setPhone(json.getString("CS_PHONE_NO"));
                    session.setEmail(json.getString("CS_EMAIL_ID"));
                    session.setFirstName(json.getString("CS_NAME"));

                    // A server id of two characters or fewer, such as "0", is rejected before
                    // anything is written locally.
                    if (session.getServerSysId().length() <= 2)
                        throw new Exception("Invalid server sys id");

                    // These three fields may be missing from ReturnRow, and each then defaults to
                    // an empty string.
                    String registerDate = json.has("CS_CREATED_DATE") ? json.getString("CS_CREATED_DATE") : "";
                    String pwd = json.has("CS_PASSWORD") ? json.getString("CS_PASSWORD") : "";
                    String resType = json.has("CS_RESIDENT_TYPE") ? json.getString("CS_RESIDENT_TYPE") : "";

                    // Within one transaction every CC_USER row is deleted before the insert, so
                    // the table ends up holding just the newly registered user.
                    session.getDatabaseFromContext(this).beginTransaction();
                    session.getDatabaseFromContext(this).execSQL("DELETE FROM  CC_USER");

                    ContentValues values = new ContentValues();
                    values.put("USER_PHONE", session.getPhone());
                    values.put("USER_PWD", pwd);
                    values.put("USERFIRST_NAME", session.getFirstName());
                    values.put("USERSECOND_NAME", "");
                    values.put("USER_EMAIL", session.getEmail());
                    values.put("USER_VERIFICATION", "Y");
                    // The local user is marked verified and logged in, because sign-up leads
                    // straight to the home screen.
                    values.put("USER_LOGIN", "IN");
                    values.put("USER_SERVER_SYS_ID", session.getServerSysId());
                    values.put("USER_CREATED_DATE", registerDate);
                    values.put("USER_TYPE", resType);

                    session.getDatabase().insert("CC_USER", null, values);
                    session.getDatabaseFromContext(this).setTransactionSuccessful();
                    session.getDatabaseFromContext(this).endTransaction();
                    Intent intent = new Intent(this, ActivityAppHome.class);
                    ActivityOptions options = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_from_right, R.anim.slide_to_left);
                    startActivity(intent, options.toBundle());
                    // Finishing removes the sign-up screen from the back stack once the user is
                    // registered.
                    finish();
                } else if (requestCode == requestIsValid) {
                    // For the phone check, a successful validation means an active customer with
                    // this number exists, so sign-up stops with this message.
                    throw new Exception("Mobile number is already registered with us.");
                }

            } else {
                String errorString = resultObject.getString("ErrorString");
                if (requestCode == requestSignUp) {
                    // A server error that mentions PRIMARY KEY is replaced with a message telling
                    // the user to log in with the mobile number instead.
                    if (errorString.indexOf("PRIMARY KEY") >= 0)
                        errorString = "Mobile no already registered with us.Kindly log in with mobile number.";

                    throw new Exception(errorString);
                } else if (requestCode == requestIsValid) {
                    JSONObject returnRow = resultObject.getJSONObject("ReturnRow");
                    // A missing TOKEN counts as 0. Only a positive token opens the token screen;
                    // otherwise the server's ErrorString is shown. The token goes as an int extra,
                    // and the token screen compares the typed digits against it.
                    int token = returnRow.has("TOKEN") ? returnRow.getInt("TOKEN") : 0;
                    if (token > 0) {
                        Intent intent = new Intent(this, ActivityAppTokenValidate.class);
                        intent.putExtra("TOKEN",token);
                        startActivityForResult(intent, requestTokenValidate);
                    } else
                        throw new Exception(errorString);
                } else
                    throw new Exception(errorString);
            }
        } catch (Exception ex)
        {
            ActivityDialogs.showErrorDialog(this, "Champion Cleaners", ex.getMessage());
        }
        // The return type is Void, so null is the only value it can return.
        return null;
    }

    /**
     * Name, password and phone must be non-blank, and email is checked only when one is entered.
     * The first failing check throws, and its message is shown. Input that passes starts only the
     * phone-number check, not the sign-up itself.
     */
    public void setupSignUpButton() {
        Button btnSignUp = (Button) findViewById(R.id.btnSignup);
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String username = ((EditText) findViewById(R.id.etName)).getText().toString();
                    String mobileno = ((EditText) findViewById(R.id.etPhoneNo)).getText().toString();
                    String email = ((EditText) findViewById(R.id.etEmailID)).getText().toString();
                    String pwd = ((EditText) findViewById(R.id.etPassword)).getText().toString();

                    if (username.trim().length() <= 0)
                        throw new Exception("Enter your name.");

                    if (pwd.trim().length() <= 0)
                        throw new Exception("Enter your password.");

                    if (mobileno.trim().length() <= 0)
                        throw new Exception("Enter your phone no.");

                    if (email.trim().length() > 0 && AppUtils.matchesEmailPattern(email) == false)
                        throw new Exception("Enter a valid email Id.");

                   checkMobileNumber(mobileno);

                } catch (Exception ex) {
                    ActivityDialogs.showErrorDialog(ActivityAppSignUp.this, "", ex.getMessage());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed token (RESULT_OK) goes on to the create request. A cancelled token
        // screen leaves the form as it was.
        if (requestCode == requestTokenValidate && resultCode == RESULT_OK) {
            try {
                submitSignUp();
            } catch (Exception ex) {
                ActivityDialogs.showErrorDialog(this, "Champion Cleaners", ex.getMessage());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        // session must be set before the button can be pressed, since both requests build their
        // URLs from it.
        session = AppConfig.getInstance(this);
        setupSignUpButton();
        setupLoginLink();
    }
}
