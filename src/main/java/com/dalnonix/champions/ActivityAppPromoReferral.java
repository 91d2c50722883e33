/*
 * Shows a referral screen for one promotion and posts the friend's mobile number and optional
 * email to the promotion API. onCreate reads PromoId, Description and HeaderImgUrl from the
 * launching intent's extras, binds the views and wires the back, send and terms listeners. A send
 * tap disables the button and validates the input, then sendReferral builds the JSON body and runs
 * an HttpRequestTask; every outcome re-enables the button. The terms text comes from the local
 * CC_SETUP table, and leaving the screen always returns RESULT_CANCELED with an empty "result"
 * extra.
 */
package com.dalnonix.champions;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import app.core.ActivityDialogs;
import app.core.AppConfig;

public class ActivityAppPromoReferral extends AppCompatActivity {
    Button sendButton;
    TextView messageView;
    TextView termsView;
    ImageView headerImage;
    EditText emailInput;
    EditText mobileInput;
    AppConfig session;
    /**
     * Starts empty and is replaced from the PromoId extra in onCreate; an empty value makes every
     * send attempt fail with the "not available" message.
     */
    String promoId = "";

    /**
     * Expects the send button to be disabled already; each path turns it back on: the success
     * callback's finally block, onError, or the outer catch when building the request fails.
     */
    private void sendReferral(String email,String mobile)  {
        String sendUrl = "";
        try {

            JSONObject requestJson = new JSONObject();
            requestJson.put("PM_URL",session.getBaseUrl());
            requestJson.put("PM_FROM_CUSTOMER_ID",session.getServerSysId());
            requestJson.put("PM_MOBILE_NO",mobile);
            requestJson.put("PM_EMAIL",email);
            requestJson.put("PM_MESSAGE","");
            requestJson.put("PM_AMOUNT","");
            requestJson.put("PM_PR_ID",promoId);
            // The endpoint is the session base URL plus the promotion API path plus a fixed
            // referral-create route; the base URL is also sent in the body as PM_URL.
            sendUrl = session.getBaseUrl()+session.getPromotionApiPath()+"/TbPromo/TbPromoReferCreate";

            new HttpRequestTask(ActivityAppPromoReferral.this, new HttpRequestTask.ResponseListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject responseJson = new JSONObject(response);
                        if (responseJson.getBoolean("ValidationSuccess")) {

                            // The server text is used only if it is longer than one character, so
                            // "" or "." falls back to the default confirmation.
                            String successString = responseJson.getString("SuccessString").length() > 1 ? responseJson.getString("SuccessString"):"Your refer request is sent...";
                            ActivityDialogs.showErrorMessage(ActivityAppPromoReferral.this, "Acme Laundry", successString);
                        }
                        else{
                            // A failed validation is turned into an exception so the catch below
                            // shows ErrorString; a malformed response or a missing key lands in
                            // the same dialog.
                            throw new Exception(responseJson.getString("ErrorString"));
                        }
                    }  catch (Exception e) {
                        ActivityDialogs.showErrorDialog(ActivityAppPromoReferral.this, "", e.getMessage());
                    }
                    finally {
                        // Runs after both the success dialog and the error dialog, so the user can
                        // send again either way.
                        setSendEnabled(true);
                    }

                }

                @Override
                public void onError(String errorMessage) {
                    ActivityDialogs.showErrorDialog(ActivityAppPromoReferral.this, "", errorMessage);
                    setSendEnabled(true);
                }
            }, sendUrl, requestJson, HttpRequestTask.defaultRequestType).execute();

        } catch (Exception e) {
            ActivityDialogs.showErrorDialog(ActivityAppPromoReferral.this, "", e.getMessage());
            setSendEnabled(true);
        }
    }

    private void setupSendButton() {
        sendButton.setOnClickListener(this::onSendClicked);
    }

    private void setSendEnabled(Boolean value){
        sendButton.setEnabled(value);
    }

    private void setupBackButton(){
        try {
            ImageView mBackImage = findViewById(R.id.imgBack);
            TextView mTitle = findViewById(R.id.tvTitle);
            mTitle.setText(getString(R.string.title_activity_referral_promo));
            mBackImage.setOnClickListener(this::onBackClicked);
        }
        catch(Exception e) {
            ActivityDialogs.showErrorDialog(this, "Acme Laundry", e.getMessage());
        }
    }

    /**
     * Checks in order: promotion present, mobile exactly 10 characters, email well formed if not
     * blank, mobile starting with "05". For example "0512345678" passes, while "5123456789" passes
     * the length check but fails the prefix check.
     */
    private void onSendClicked(View view) {
        try {
            // Disabled before validation so repeated taps cannot start a second request; the catch
            // below re-enables it on any validation failure.
            setSendEnabled(false);

            String mobileNo = mobileInput.getText().toString();
            String emailID = emailInput.getText().toString();

            if (promoId.length() < 1) {
                throw new Exception("Currently this promotion is not available.");
            }

            if (mobileNo.length() != 10) {
                throw new Exception("Please input a valid mobile number.");
            }

            // Email is optional; trim is used only to detect blank input, and the untrimmed text
            // goes to the matcher, so a trailing space makes it invalid.
            if (emailID.trim().length() > 0 && !isValidEmail(emailID)) {
                throw new Exception("Please input a valid Email address.");
            }

            if (!mobileNo.startsWith("05")) {
                throw new Exception("Please input a valid mobile number beginning with '05'.");
            }
            if (promoId.length() < 1) {
                throw new Exception("Please input a valid mobile number beginning with '05'.");
            }

            sendReferral(emailID,mobileNo);
        }
        catch(Exception e) {
            setSendEnabled(true);
            ActivityDialogs.showErrorDialog(this, "Acme Laundry", e.getMessage());
        }


    }

    private void onTermsClicked(View view) {
        try {

            // Fallback text shown when CC_SETUP has no REFER_TERMS row.
            String termsMessage = "Terms1~Terms2~Terms3-~Terms4";
            String termsSource  = "";
            Cursor rs  = session.getDatabaseFromContext(this).rawQuery("SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE ='REFER_TERMS'",null);
            if (rs.getCount() > 0){
                rs.moveToFirst();
                termsMessage = rs.getString(0);
            }
            rs.close();

            // A value starting with "http" in any case is treated as a link source; otherwise the
            // source stays empty and the text itself is shown.
            if (termsMessage.regionMatches(true, 0, "http", 0, 4)){
                termsSource = termsMessage;
            }
            // A stored empty string suppresses the dialog entirely.
            if (termsMessage.length() > 0) {
                ActivityDialogs.showTermsDialog(this,termsMessage.regionMatches(true, 0, "http", 0, 4) ? termsMessage: termsSource, "Terms & Conditions",termsMessage);
            }
        }
        catch(Exception e) {
            ActivityDialogs.showErrorDialog(this, "Acme Laundry", e.getMessage());
        }
    }

    //region Activity Events
    private void onBackClicked(View view) {
        finishWithResult(RESULT_CANCELED,"");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral_promo);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN );

        Bundle extras = getIntent().getExtras();

        session = AppConfig.getInstance(this);

        sendButton = findViewById(R.id.btnSendNow);
        messageView = findViewById(R.id.tvMessage);
        termsView = findViewById(R.id.tvTermsAndConditions);
        emailInput = findViewById(R.id.etEmailID);
        mobileInput = findViewById(R.id.etMobileNo);
        headerImage = findViewById(R.id.imgBackImg);
        termsView.setText("Terms and conditions apply*");

        // All three extras come from the caller's intent; the header image is only requested when
        // its URL is non-empty.
        promoId = extras.getString("PromoId");

        messageView.setText(extras.getString("Description"));

        String imageUrl     = extras.getString("HeaderImgUrl");

        if (imageUrl.length() > 0){
            // Load the header image
            Picasso.get().load(imageUrl).into(headerImage);
        }

        setupBackButton();
        // Setup Send Button
        setupSendButton();
        // Setup Terms Click event
        setupTermsClick();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with RESULT_CANCELED; returning true consumes the key so the default back
        // handling does not also run, and only a failure while finishing returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            try {
                finishWithResult(RESULT_CANCELED, "");
            }
            catch(Exception e){
                return false;
            }
        }

        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    public void setupTermsClick(){
        termsView.setOnClickListener(this::onTermsClicked);
    }

    /**
     * The result message travels under the "result" extra; calling overridePendingTransition right
     * after finish replaces the default exit animation with a slide to the right.
     */
    public void finishWithResult(int result,String resultMessage) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("result", resultMessage);
        setResult(result, resultIntent);
        finish();
        // Slide this screen out to the right
        overridePendingTransition(0, R.anim.slide_to_right_full);
    }

    /**
     * Null gives false; otherwise the whole input must match Android's EMAIL_ADDRESS pattern,
     * since matches() rejects partial matches.
     */
    public final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }


    //endregion

}
