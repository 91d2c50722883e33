/*
 * Signs a customer in by phone number and password, then rebuilds the local user data.
 * attemptSignIn checks the input and posts a one-row search (phone number equal to the input and
 * active flag "Y") to the IsValidCustomer endpoint. handleLoginResponse compares the returned
 * password with the typed one, copies the identity into the shared AppConfig session, and replaces
 * CC_USER and CC_PICK_ADDRESS with one fresh row each before opening the home screen. onCreate
 * prefills the phone from any stored CC_USER row and wires the login, forgot-password and sign-up
 * controls.
 */
package com.dalnonix.champions;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.ActivityDialogs;
import app.core.AppConfig;
import app.core.AppUtils;

public class ActivityAppSignIn extends AppCompatActivity {

    AppConfig session;
    EditText phoneInput;

    /**
     * The text is 23 characters long, so the bold and coloured spans run from index 16 to 23.
     */
    private void setupSignUpLink(){
        SpannableString ss = new SpannableString("Need an account? SignUp");

        StyleSpan bold = new StyleSpan(Typeface.BOLD);
        // Highlight " SignUp" including the leading space
        int startPos = ss.length() - 7;
        int endPos = ss.length();
        ss.setSpan(bold, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        int fgColor = getResources().getColor(R.color.btngreen);
        ss.setSpan(new ForegroundColorSpan(fgColor), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView tv = findViewById(R.id.tvSignUp);
        tv.setText(ss);
        // The listener is on the whole TextView, so a tap anywhere on the line opens sign-up, not
        // only on the highlighted word.
        tv.setOnClickListener(this::onSignUpClicked);
    }

    private void attemptSignIn() {
        try {

            EditText phoneNoView = findViewById(R.id.etPhoneNo);
            EditText passwordView = findViewById(R.id.etPassword);

            String phoneNo = phoneNoView.getText().toString();
            String password = passwordView.getText().toString();

            // The phone must be exactly 10 characters and the password non-blank; the password is
            // not sent, because it is compared later in handleLoginResponse.
            if (phoneNo.length() != 10){
                throw new Exception("Invalid mobile number." );
            }
            if (password.trim().length() <= 0){
                throw new Exception("Invalid password." );
            }

            // Check Already registered or NOT

            String signInUrl = "";
            JSONObject requestJson;
            requestJson =   new JSONObject();
            // Page 1 with a row count of 1 asks the server for at most one matching customer.
            requestJson.put("PageNo",1);
            requestJson.put("RowCount",1);


            // Two rules joined as WHERE CS_PHONE_NO = phone AND CS_IS_ACTIVE = 'Y', both compared
            // as strings; SearchText1 and SearchTextList are left empty for these equality checks.
            JSONArray searchRules = new JSONArray();
            JSONObject condition = new JSONObject();
            condition.put("ConditionRow","WHERE");
            condition.put("QueryColumn","CS_PHONE_NO");
            condition.put("SearchTextList",new JSONArray());
            condition.put("SearchText",phoneNo);
            condition.put("SearchText1","");
            condition.put("ConditionColumn","=");
            condition.put("DataType","STRING");
            searchRules.put(condition);

            condition = new JSONObject();
            condition.put("ConditionRow","AND");
            condition.put("QueryColumn","CS_IS_ACTIVE");
            condition.put("SearchTextList",new JSONArray());
            condition.put("SearchText","Y");
            condition.put("SearchText1","");
            condition.put("ConditionColumn","=");
            condition.put("DataType","STRING");
            searchRules.put(condition);


            requestJson.put("Search", searchRules);
            requestJson.put("OrderBy",new JSONArray());
            signInUrl = session.getBaseUrl() +session.getApiPath()+"/TbCustomer/IsValidCustomer";
            new HttpRequestTask(this, new HttpRequestTask.ResponseListener() {
                @Override
                public void onSuccess(String response) {
                    handleLoginResponse(response);
                }

                @Override
                public void onError(String errorMessage) {
                    ActivityDialogs.showErrorDialog(ActivityAppSignIn.this, "", errorMessage);
                }
            }, signInUrl, requestJson, HttpRequestTask.defaultRequestType).execute();
        }
        catch (Exception e){
            ActivityDialogs.showErrorDialog(this, "", e.getMessage());
        }

    }

    //region Activity Events
    private void onLoginClicked(View view) {
       attemptSignIn();
    }

    private void onForgotClicked(View view) {
        startActivity(new Intent(getApplicationContext(), ActivityForgotPassword.class));
    }

    private void onSignUpClicked(View view) {
        try{
            startActivity(new Intent(this, ActivityAppSignUp.class));
            // Sign-in is finished so pressing back on the sign-up screen does not return here.
            finish();
        }
        catch(Exception e){
            ActivityDialogs.showErrorDialog(this, "", e.getMessage());
        }
    }


    public void handleLoginResponse(String response) {
        try {
            String pickAddress1,pickAddress2,pickAddress3;
            String firstName,accStatus;
            String password ="";
            String pickLat,pickLon,registeredDate;
            String pickArea = "";
            String userDate = "";
            String dateDOB = "";

            JSONObject responseJson = new JSONObject(response);
            if (responseJson.getBoolean("ValidationSuccess")) {
                JSONArray userDetails = responseJson.getJSONArray("ReturnRows");
                // Only the first returned row is read; an empty ReturnRows array throws a
                // JSONException, which the catch shows as an error dialog.
                JSONObject user = userDetails.getJSONObject(0);
                // Only a TOKEN of "-1" continues; any other value ends the method without
                // navigating.
                if (user.getString("TOKEN").equals("-1")) {
                    pickAddress1 = user.getString("CS_ADD1");
                    pickAddress2 = user.getString("CS_ADD2");
                    pickAddress3 = user.getString("CS_ADD3");
                    firstName = user.getString("CS_NAME");
                    accStatus = user.getString("CS_RESIDENT_TYPE");
                    password = user.getString("CS_PASSWORD");
                    userDate = user.getString("CS_CREATED_DATE");
                    // An absent CS_DOB gives ""; otherwise single quotes are stripped before
                    // AppUtils.formatApiDate formats it.
                    dateDOB = user.has("CS_DOB") ? AppUtils.formatApiDate(user.getString("CS_DOB").replace("'","")) : "";
                    // A missing key or the literal text "null" in any case, such as "NULL",
                    // becomes "", which lets locally stored coordinates fill in further down.
                    pickLat = user.has("CS_PICK_LAT") && !user.getString("CS_PICK_LAT").equalsIgnoreCase("null") ? user.getString("CS_PICK_LAT"):"";
                    pickLon = user.has("CS_PICK_LONG") && !user.getString("CS_PICK_LONG").equalsIgnoreCase("null") ? user.getString("CS_PICK_LONG"):"";
                    String passTyped = ((EditText) findViewById(R.id.etPassword)).getText().toString();

                    // The typed password is read from the field when the response arrives, so
                    // edits made while the request was running count.
                    if (!password.equals(passTyped)) {
                        throw new Exception("Invalid password....");
                    }


                    // The session is updated before any local table is touched, so it keeps these
                    // values even if a later SQL step fails.
                    session.setPhone(user.getString("CS_PHONE_NO"));
                    session.setFirstName(user.getString("CS_NAME"));
                    session.setEmail(user.getString("CS_EMAIL_ID"));
                    session.setServerSysId(user.getString("CS_SYS_ID"));

                    registeredDate =   user.has("CS_REGISTER_DATE")?user.getString("CS_REGISTER_DATE"):"";

                    // Clear all records from the local user table
                    session.getDatabaseFromContext(this).execSQL("DELETE FROM CC_USER");
                    // Insert fresh Record Now
                    ContentValues values = new ContentValues();
                    values.put("USER_PHONE", session.getPhone()); // Contact Person
                    values.put("USER_PWD",password);
                    values.put("USERFIRST_NAME",firstName );
                    values.put("USERSECOND_NAME","");
                    values.put("USER_EMAIL",session.getEmail());
                    // The new local row is stored as already verified and logged in.
                    values.put("USER_VERIFICATION","Y");
                    values.put("USER_LOGIN","IN");
                    values.put("USER_SERVER_SYS_ID",session.getServerSysId());
                    values.put("USER_CREATED_DATE", userDate);
                    values.put("USER_TYPE", accStatus);
                    values.put("USER_REGISTER_DATE", registeredDate);
                    values.put("USER_DOB",dateDOB );

                    session.getDatabase().insert("CC_USER", null, values);

                    // The old pick address for this phone is read before the table is wiped, so
                    // its coordinates and area survive the rebuild; IFNULL maps a null area to
                    // '0', which is later turned into "".
                    String userPickQuery = "SELECT PICK_LATT,PICK_LONG,IFNULL(PICK_AREA_ID,'0') FROM CC_PICK_ADDRESS WHERE PICK_USER_PHONE = ?";
                    Cursor pickRS  = session.getDatabaseFromContext(this).rawQuery(userPickQuery,new String[]{session.getPhone()});
                    if (pickRS.getCount() > 0){
                        pickRS.moveToFirst();
                        // Local coordinates replace the server's only when the server supplied
                        // neither latitude nor longitude.
                        if (pickLat.length()<=0 && pickLon.length()<=0){
                            pickLat = pickRS.getString(0);
                            pickLon = pickRS.getString(1);
                        }
                        pickArea = pickRS.getString(2).equalsIgnoreCase("0") ? "": pickRS.getString(2);
                    }
                    pickRS.close();

                    // ReCreate Pick Address Now
                    session.getDatabaseFromContext(this).execSQL("DELETE FROM CC_PICK_ADDRESS");
                    // The single new pick row takes the server address lines, uses CS_ADD3 as the
                    // remark and uses the resident type as the pick type.
                    values = new ContentValues();
                    values.put("PICK_USER_PHONE", session.getPhone());
                    values.put("PICK_GEO_ADDRESS", "");
                    values.put("PICK_ADDRESS1", pickAddress1);
                    values.put("PICK_ADDRESS2", pickAddress2);
                    values.put("PICK_REMARK",pickAddress3);
                    values.put("PICK_TYPE", accStatus);
                    values.put("PICK_LATT",pickLat);
                    values.put("PICK_LONG",pickLon);
                    values.put("PICK_AREA_ID",pickArea);
                    session.getDatabase().insert("CC_PICK_ADDRESS", null, values);

                    // Sign-in is finished so back from the home screen does not return to it.
                    startActivity(new Intent(getApplicationContext(), ActivityAppHome.class));
                    finish();
                }
            }
            else{
                // A failed validation whose ErrorString is "OK" is read as an unregistered number;
                // any other ErrorString is shown as-is.
                if (responseJson.getString("ErrorString").equalsIgnoreCase("OK")){
                    throw new Exception("User mobile not registered with us.Please use SignUp page to register" );
                }
                else{
                    throw new Exception(responseJson.getString("ErrorString") );
                }
            }

        } catch (SQLException se) {
            // android.database.SQLException is unchecked and would also be caught below; it gets
            // its own handler but shows the same dialog.
            ActivityDialogs.showErrorDialog(this, "Acme Laundry", se.getMessage());
        }
        catch(Exception e) {
            ActivityDialogs.showErrorDialog(this, "Acme Laundry", e.getMessage());
        }
    }

    public void setupLoginButton(){
        Button cmdLogin = findViewById(R.id.btnLogin);
        cmdLogin.setOnClickListener(this::onLoginClicked);
    }

    public void setupForgotLink(){
        TextView tv = findViewById(R.id.tvForgotPass);
        tv.setOnClickListener(this::onForgotClicked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_signin);

        session = AppConfig.getInstance(this);
        try {
            phoneInput  = findViewById(R.id.etPhoneNo);

            // Only USER_PHONE from the first CC_USER row is used, to remember the last signed-in
            // number.
            Cursor rs  = session.getDatabaseFromContext(this).rawQuery("SELECT USER_PHONE,USER_LOGIN,USER_PWD FROM CC_USER ",null);
            if (rs.getCount() > 0){
                rs.moveToFirst();
                session.setPhone(rs.getString(0));
            }
            rs.close();

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            setupForgotLink();
            setupLoginButton();
            setupSignUpLink();
            // When a phone number is known it is prefilled and focus moves to the password field,
            // so only the password has to be typed.
            if (session.getPhone().trim().length() > 0){
                phoneInput.setText(session.getPhone());
                ((EditText) findViewById(R.id.etPassword)).requestFocus();
            }
        }
        catch(Exception e){
            ActivityDialogs.showErrorDialog(this, "", e.getMessage());
        }

    }
    //endregion

}
