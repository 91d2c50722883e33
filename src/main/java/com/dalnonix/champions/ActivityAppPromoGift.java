/*
 * Runs a gift-voucher purchase screen. It loads purchasable amounts from a promotion endpoint into
 * a horizontal list, checks a recipient mobile number and an optional email, and asks the server
 * to create an order. It then launches the payment SDK screen with merchant, billing and shipping
 * data read from local SQLite setup tables. Each successful HTTP reply goes through
 * onServerResponse, which picks the next step from the request code its listener passes in. After
 * payment, ApiCallTask calls onPaymentReturned on this activity (registered as its listener in
 * onCreate), which parses the gateway result, opens a completion screen on success and posts a
 * payment record. The orderId field carries the order reference from startPayment to
 * onPaymentReturned, and the proceed button stays disabled from a click until a step fails or the
 * record-save reply arrives.
 */
package com.dalnonix.champions;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import mumbai.dev.sdkdubai.PaymentOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.ActivityDialogs;
import app.core.AppConfig;
import app.core.AppUtils;
import payment.ApiCallTask;
import payment.BillingDetails;
import payment.MerchantDetails;
import payment.ShippingDetails;
import payment.StandardInstructions;

/**
 * Implements ApiCallTask.ApiCallListener so the payment flow can hand its outcome back through
 * onPaymentReturned, rather than through an activity result from the SDK screen.
 */
public class ActivityAppPromoGift extends AppCompatActivity implements ApiCallTask.ApiCallListener {

    EditText emailInput;
    EditText mobileInput;
    RecyclerView amountList;
    TextView descriptionText;
    TextView termsText;
    Button proceedButton;
    GiftAmountAdapter amountAdapter;
    RecyclerView.LayoutManager layoutManager;
    AppConfig session;
    /**
     * The same list instance is handed to GiftAmountAdapter in onCreate, so rows appended here in
     * onServerResponse appear once the adapter is notified; selection state also lives on these
     * objects.
     */
    List<GiftAmount> amounts = new ArrayList<>();
    /**
     * Set by startPayment before the SDK screen opens; onPaymentReturned uses it as the order
     * reference when the gateway response is not a JSON object.
     */
    String orderId = "";

    /**
     * Three distinct codes tag which request a server reply belongs to; onServerResponse compares
     * them against its int argument, so each must stay unique.
     */
    Integer amountRequestCode = 1000;
    Integer createRequestCode = 1001;
    Integer paymentRequestCode = 1002;
    /**
     * Passed to startActivityForResult for the completion screen and matched again in
     * onActivityResult.
     */
    final int paymentResultCode = 2000;


    /**
     * Routes proceed-button taps to onProceedClicked; it needs proceedButton assigned first, which
     * onCreate does before calling it.
     */
    private void bindProceedClick() {
        proceedButton.setOnClickListener(this::onProceedClicked);
    }
    /**
     * Fetches the list of voucher amounts with no request body; a successful reply is routed to
     * onServerResponse with amountRequestCode, which fills the amounts list.
     */
    private void requestGiftAmounts()
    {
        try
        {
            String url =  session.getBaseUrl() + session.getPromotionApiPath() + "TbPromo/TbPromoGiftAmount";
            HttpRequestTask requestTask = new HttpRequestTask(
                    this,
                    new HttpRequestTask.ResponseListener() {
                        @Override
                        public void onSuccess(String response) {
                            onServerResponse(response,amountRequestCode);
                        }
                        @Override
                        public void onError(String error) {
                            // A network failure here only shows a dialog; the list stays empty and
                            // the user cannot select an amount.
                            ActivityDialogs.showErrorDialog(ActivityAppPromoGift.this, "", error);
                        }
                    },
                    url,
                    null,
                    HttpRequestTask.defaultRequestType
            );
            requestTask.execute();
        }
        catch (Exception ex)
        {
            ActivityDialogs.showErrorDialog(this, "Sparkle Laundry", ex.getMessage());
        }
    }
    /**
     * Second stage of a purchase, reached from onServerResponse once the server has created the
     * order. It reads pickup address and gateway settings from local SQLite tables, builds the SDK
     * detail objects and opens the payment options screen. Any failure is caught below,
     * re-enabling the proceed button so the user can try again.
     */
    private void startPayment(String orderId,Double paymentAmount)
    {
        try
        {
            // A null or empty order reference means the create-order reply was unusable; both
            // cases throw before anything is stored or launched.
            if(orderId == null)
            {
                throw new Exception("Invalid order id");
            }
            if(orderId.length()<1)
            {
                throw new Exception("Invalid order id");
            }
            // Stored before the SDK launch so onPaymentReturned still has a reference if the
            // gateway result cannot be parsed.
            this.orderId = orderId;

            // The amount is handed to the SDK as text with two decimal places requested.
            String amount = AppUtils.formatDecimal(paymentAmount,2);
            String custId = session.getServerSysId();
            String billingName = session.getFirstName();
            String billingTel = session.getPhone();
            String billingEmail = session.getEmail();

            String billingAddress = "";
            String billingCity = "";


            // Card Pick Up Address
            String strQuery = "SELECT * FROM CC_PICK_ADDRESS WHERE " +
                    "PICK_USER_PHONE = ?";
            SQLiteDatabase db = session.getDatabaseFromContext(this);
            // Looks up the saved pickup address by the signed-in user's phone; only the first
            // matching row is used, and with no row the address and city stay empty and the remark
            // stays "N/A".
            Cursor cursor = db.rawQuery(strQuery, new String[]{String.valueOf(session.getPhone())});

            String remark = "N/A";
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                billingAddress  = cursor.getString(cursor.getColumnIndexOrThrow("PICK_ADDRESS1"));
                billingCity     = cursor.getString(cursor.getColumnIndexOrThrow("PICK_ADDRESS2"));
                remark          = cursor.getString(cursor.getColumnIndexOrThrow("PICK_REMARK"));
            }
            cursor.close();

            // Get Payment Url
            strQuery = "SELECT CS_CODE,CS_VALUE FROM CC_SETUP WHERE CS_CODE IN ('RSAKEY_URL_SDK','CANCEL_URL_SDK','REDIRECT_URL_SDK','MERCHANT_ID','ACCESS_CODE','CURRENCY')";
            // Fetches the database again for the setup query; the cursor from the address query is
            // already closed at this point.
            db = session.getDatabaseFromContext(this);
            cursor = db.rawQuery(strQuery, null);

            String sdkAccessCode = "";
            String sdkMerchantId = "";
            String sdkRedirectUrl = "";
            String sdkCancelUrl = "";
            String sdkRsakeyUrl = "";

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                // Each setup row is a code/value pair; the loop matches the code in column 0 and
                // copies column 1 into the matching local, so row order does not matter.
                for(int i=0; i<cursor.getCount();i++)
                {
                    if(cursor.getString(0).equals("RSAKEY_URL_SDK"))
                    {
                        sdkRsakeyUrl = cursor.getString(1);
                    }
                    if(cursor.getString(0).equals("CANCEL_URL_SDK"))
                    {
                        sdkCancelUrl = cursor.getString(1);
                    }
                    if(cursor.getString(0).equals("REDIRECT_URL_SDK"))
                    {
                        sdkRedirectUrl = cursor.getString(1);
                    }
                    if(cursor.getString(0).equals("MERCHANT_ID"))
                    {
                        sdkMerchantId = cursor.getString(1);
                    }
                    if(cursor.getString(0).equals("ACCESS_CODE"))
                    {
                        sdkAccessCode = cursor.getString(1);
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();

            // Each required gateway setting must be non-empty; a missing one aborts with a
            // distinct error code shown in the dialog, before any SDK object is built.
            if(sdkAccessCode.length()<=0){throw new Exception("ErrorCode: ACCESS9875");}
            if(sdkCancelUrl.length()<=0){throw new Exception("ErrorCode: CANCEL2515");}
            if(sdkMerchantId.length()<=0){throw new Exception("ErrorCode: MERCH98765");}
            if(sdkRedirectUrl.length()<=0){throw new Exception("ErrorCode: REDIR254765");}
            if(sdkRsakeyUrl.length()<=0){throw new Exception("ErrorCode: RSAKEY254765");}


            MerchantDetails objMerchantDetails = new MerchantDetails();

            // Server mode comes from the shared AppConfig instance, while the currency is read
            // from the session.
            objMerchantDetails.setServerMode(AppConfig.getInstance(this).getServerMode());
            objMerchantDetails.setAccessCode(sdkAccessCode);
            objMerchantDetails.setMerchantId(sdkMerchantId);                // Your unique merchant account id
            objMerchantDetails.setCurrency(session.getCurrency());
            objMerchantDetails.setAmount(amount);                         // Order amount to be paid
            objMerchantDetails.setRedirectUrl(sdkRedirectUrl);
            objMerchantDetails.setCancelUrl(sdkCancelUrl);
            objMerchantDetails.setRsaKeyUrl(sdkRsakeyUrl);
            objMerchantDetails.setOrderId(orderId);                      // Your unique reference number for tagging
            objMerchantDetails.setCustomerId(custId);                              // Unique customer ID provided by you
            objMerchantDetails.setDescription("");
            // The pickup address, city and remark travel to the gateway as the first three
            // free-form merchant parameters; the last two are left blank.
            objMerchantDetails.setMerchantParam1(billingAddress);
            objMerchantDetails.setMerchantParam2(billingCity);
            objMerchantDetails.setMerchantParam3(remark);
            objMerchantDetails.setMerchantParam4("");
            objMerchantDetails.setMerchantParam5("");


            BillingDetails objBillingDetails = new BillingDetails();
            objBillingDetails.setName(billingName);                       // Billing Name
            objBillingDetails.setAddress(billingAddress);                   // Billing address
            // Country, state and city are fixed to "UAE" for both billing and shipping, regardless
            // of the pickup address read above.
            objBillingDetails.setCountry("UAE");                      // Billing country code
            objBillingDetails.setState("UAE");                        // Billing state
            objBillingDetails.setCity("UAE");                      // Billing city
            objBillingDetails.setTelephone(billingTel);                   // Billing mobile number
            objBillingDetails.setEmail(billingEmail);                        // Billing email address

            ShippingDetails objShippingDetails = new ShippingDetails();
            objShippingDetails.setName(billingName);                 // Shipping Name
            objShippingDetails.setAddress(billingAddress);               // Shipping address
            objShippingDetails.setCountry("UAE");                  // Shipping country code
            objShippingDetails.setState("UAE");                    // Shipping state
            objShippingDetails.setCity("UAE");                  // Shipping city
            objShippingDetails.setTelephone(billingTel);               // Shipping mobile number

            boolean isStandalone = false;
            objMerchantDetails.setStandalone(isStandalone);

            boolean isUAEPass = true;
            objMerchantDetails.setUaePass(isUAEPass);


            StandardInstructions objStandardInstr = new StandardInstructions();
            objStandardInstr.setInstruction("");

            // The detail objects are attached under fixed extra keys that the SDK screen reads.
            // The key "standard instructions" contains a space, so it must match exactly.
            Intent intentPaymentOptions = new Intent(this, PaymentOptions.class);

            intentPaymentOptions.putExtra("merchant", objMerchantDetails);
            intentPaymentOptions.putExtra("billing", objBillingDetails);
            intentPaymentOptions.putExtra("shipping", objShippingDetails);
            intentPaymentOptions.putExtra("standard instructions", objStandardInstr);

            // Started with startActivity, not for a result; the payment outcome reaches this
            // activity later through onPaymentReturned.
            startActivity(intentPaymentOptions);

        }
        catch (Exception ex) {
            setProceedEnabled(true);
            ActivityDialogs.showErrorDialog(this, "Sparkle Laundry", ex.getMessage());
        }
    }
    /**
     * Third stage: posts the payment outcome to the server as a single-row bind request. The
     * envelope carries SetComplete, a BindObject array with one record, and an SPM paging block.
     * The reply is routed to onServerResponse with paymentRequestCode, which re-enables the
     * proceed button. A network error also re-enables it.
     */
    private void savePaymentRecord(
            String paymentMobRefNo,
            String paymentTrackingId,
            String paymentBankRefNo,
            String paymentAmount,
            String paymentCardName,
            String paymentStatus
    )
    {
        try
        {
            JSONObject obj = new JSONObject();

            // Timestamp pattern gives day, abbreviated month, four-digit year and 24-hour time,
            // sent as the payment date.
            String pickDate = AppUtils.getCurrentDate("dd-MMM-yyyy HH:mm:ss");

            JSONObject objBindObject = new JSONObject();
            obj.put("SetComplete", true);
            JSONArray jBindArray = new JSONArray();


            // The record always carries id 1 and an empty invoice id; ROW_ISVALID is sent as
            // false.
            objBindObject.put("PM_ID",1);
            objBindObject.put("PM_MOB_REF_NO",paymentMobRefNo);
            objBindObject.put("PM_INV_ID","");
            objBindObject.put("PM_DATE",pickDate);
            objBindObject.put("PM_REMARKS","");
            objBindObject.put("PM_STATUS",paymentStatus);
            objBindObject.put("PM_BNK_TXN",paymentTrackingId);
            objBindObject.put("PM_BNK_REF_NO",paymentBankRefNo);
            objBindObject.put("ROW_ISVALID",false);

            JSONObject objPaymentDetail = new JSONObject();
            // The whole amount is booked to the card and the wallet share is fixed at "0".
            objPaymentDetail.put("WalletAmount","0");
            objPaymentDetail.put("CreditCardAmount",paymentAmount);
            objPaymentDetail.put("CreditCardName",paymentCardName);
            objBindObject.put("PM_PAY_DETAIL",objPaymentDetail);

            // This marker value is sent in the record so the gift payment is flagged for gift
            // invoice creation.
            objBindObject.put("PM_CREATE_GIFT_INVOICE","CREATEGIFT");

            jBindArray.put(objBindObject);
            obj.put("BindObject", jBindArray);


            JSONObject jsonObject = new JSONObject();
            // PageNo and RowCount of -1, with empty Search and OrderBy arrays, form the paging
            // block sent alongside the bind data.
            jsonObject.put("PageNo", -1);
            jsonObject.put("RowCount", -1);
            // Add search conditions (filter data)
            JSONArray conditionsArray = new JSONArray();
            jsonObject.put("Search", conditionsArray);
            // Add ordering information (optional)
            JSONArray orderingArray = new JSONArray();
            jsonObject.put("OrderBy", orderingArray);
            obj.put("SPM", jsonObject);


            HttpRequestTask requestTask = new HttpRequestTask(
                    this,
                    new HttpRequestTask.ResponseListener() {
                        @Override
                        public void onSuccess(String response) {
                            onServerResponse(response, paymentRequestCode);
                        }
                        @Override
                        public void onError(String error) {
                            ActivityDialogs.showErrorDialog(ActivityAppPromoGift.this, "", error);
                            setProceedEnabled(true);
                        }
                    },
                    session.getBaseUrl() + session.getApiPath() + "TbMobPayment/TbMobPaymentGift",
                    obj,
                    HttpRequestTask.defaultRequestType
            );
            requestTask.execute();
        }
        catch (Exception ex)
        {
            ActivityDialogs.showErrorDialog(this, "Sparkle Laundry", ex.getMessage());
        }
    }
    /**
     * Single place that toggles the proceed button, so double submissions are blocked while a
     * request is in flight.
     */
    private void setProceedEnabled(Boolean enabled)
    {
        proceedButton.setEnabled(enabled);
    }
    /**
     * Sets the header title and wires the back arrow to the same close path as the hardware back
     * key.
     */
    private void setupHeader() {
        try
        {
            ImageView imgBack = findViewById(R.id.imgBack);
            TextView tvTitle = findViewById(R.id.tvTitle);
            tvTitle.setText("Gift Voucher");
            imgBack.setOnClickListener(this::onBackClicked);
        }
        catch (Exception ex)
        {
            ActivityDialogs.showErrorDialog(this, "Sparkle Laundry", ex.getMessage());
        }
    }
    /**
     * Finishes the activity with no enter animation and a slide-to-right exit animation.
     */
    private void closeScreen()
    {
        finish();
        overridePendingTransition(0, R.anim.slide_to_right_full);
    }
    /**
     * Returns true only when the text parses as a JSON object; a JSON array string such as "[1]"
     * or plain text makes the constructor throw JSONException and yields false.
     */
    private Boolean isJsonValid(String s)
    {
        Boolean rv = false;
        try {
            JSONObject obj = new JSONObject(s);
            rv = true;
        }
        catch (JSONException ex)
        {
            rv = false;
        }
        return rv;
    }
    // Event Handlers
    private void onProceedClicked(View view) {
        try {
            setProceedEnabled(false);
            // Check for the selected amount
            int selectedGiftVouchar = -1;
            // Takes the first selected amount; the adapter keeps at most one selected, so this is
            // the user's choice or -1 when none was tapped.
            for(int i=0;i<amounts.size();i++)
            {
                if(amounts.get(i).isSelected())
                {
                    selectedGiftVouchar = i;
                    break;
                }
            }
            if(selectedGiftVouchar == -1)
            {
                throw new Exception("Please select gift voucher amount.");
            }

            // Check for valid data input
            String mobile = mobileInput.getText().toString();
            // The total amount is sent as its Double text form, so 105.0 becomes "105.0".
            String amount = "" + amounts.get(selectedGiftVouchar).getTotalAmount();
            String email = emailInput.getText().toString();

            // The mobile must be exactly 10 characters and, checked further down, must begin with
            // "05", so "05" followed by eight digits passes and a 9-digit number fails here.
            if(mobile.length()!=10){
                throw new Exception("Please input a valid mobile number.");
            }
            if(amount.length()<1){
                throw new Exception("Please select gift voucher amount.");
            }
            // Email is optional: a blank entry skips validation and is still sent as entered.
            if(email.trim().length()>0)
            {
                if(!AppUtils.isValidEmail(email)) {
                    throw new Exception("Please input a valid Email address.");
                }
            }
            if(!mobile.startsWith("05")){
                throw new Exception("Please input a valid mobile number beginning with '05'.");
            }

            // Call the server to create order id
            JSONObject obj = new JSONObject();
            // The order request carries the base URL, the sender's server id, recipient mobile and
            // email, the chosen amount, and blank message and promotion id fields.
            obj.put("PM_URL",session.getBaseUrl());
            obj.put("PM_FROM_CUSTOMER_ID",session.getServerSysId());
            obj.put("PM_MOBILE_NO",mobileInput.getText().toString());
            obj.put("PM_EMAIL",emailInput.getText().toString());
            obj.put("PM_MESSAGE","");
            obj.put("PM_AMOUNT",amount);
            obj.put("PM_PR_ID","");

            // Request Service
            HttpRequestTask requestTask = new HttpRequestTask(
                    this,
                    new HttpRequestTask.ResponseListener() {
                        @Override
                        public void onSuccess(String response) {
                            // A successful create reply continues in onServerResponse, which reads
                            // the order reference and amount and calls startPayment.
                            onServerResponse(response,createRequestCode);
                        }
                        @Override
                        public void onError(String error) {
                            ActivityDialogs.showErrorDialog(ActivityAppPromoGift.this, "", error);
                            setProceedEnabled(true);
                        }
                    },
                    session.getBaseUrl() + session.getPromotionApiPath() + "TbPromo/TbPromoGiftCreate",
                    obj,
                    HttpRequestTask.defaultRequestType
            );
            requestTask.execute();

        }
        catch (Exception ex)
        {
            ActivityDialogs.showErrorDialog(this, "Sparkle Laundry", ex.getMessage());
            setProceedEnabled(true);
        }
    }

    /**
     * Shows the terms dialog with text from the GIFT_TERMS setup row, falling back to the built-in
     * text when the row is absent.
     */
    private void showTerms(View view)
    {
        try {
            String terms = "Terms1\nHDHFSJF  HDHDFJJH  FSH FSJHF HJJH HJSKH HJ  HJJH  HJS HHJ HJSFH  HJHJSF~Terms2\nnSDHGHSDFGVSJH ~Terms3-nHASHISDFHHJFKSUFHSDIKD ~Terms4-ASHDHSFGSDFHBSDFJGBSDJBSDUVJ";
            String url = "";

            String strQuery = "SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE ='GIFT_TERMS'";
            SQLiteDatabase db = session.getDatabaseFromContext(this);
            Cursor cursor = db.rawQuery(strQuery, null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                terms = cursor.getString(0);
            }
            cursor.close();

            // regionMatches ignores case and returns false for text shorter than four characters,
            // so only a value beginning with "http" in any case becomes the link.
            if (terms.regionMatches(true, 0, "http", 0, 4))
            {
                url = terms;
            }
            // The length check keeps substring(0,4) from throwing; values of three characters or
            // fewer open no dialog. Both checks yield the same link, so the dialog gets the value
            // itself as the link, or an empty link with plain text.
            if(terms.length()>3)
            {
                String txtUrl = url;
                if (terms.substring(0,4).equalsIgnoreCase("http"))
                {
                    txtUrl = terms;
                }

                ActivityDialogs.showTermsDialog(this, txtUrl, "Terms & Conditions", terms);

            }

        } catch (Exception ex)
        {
            ActivityDialogs.showErrorDialog(this, "Sparkle Laundry", ex.getMessage());
        }
    }
    private void onBackClicked(View view) {
        closeScreen();
    }

    // Server Response
    public Void onServerResponse(
            String jsonString,
            int requestCode)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(jsonString);
            // Check for Success
            if(!jsonObject.getBoolean("ValidationSuccess"))
            {
                throw new Exception(jsonObject.getString("ErrorString"));
            }
            if(requestCode == amountRequestCode)
            {
                // Each ReturnRows entry becomes one GiftAmount appended to the list the adapter
                // shows; a missing key throws JSONException and stops the loop.
                JSONArray dataArray = jsonObject.getJSONArray("ReturnRows");
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject obj = dataArray.getJSONObject(i);

                    amounts.add(
                            new GiftAmount(
                                    obj.getDouble("GIFT_TOTAL_AMOUNT"),
                                    obj.getDouble("GIFT_WALLET_AMOUNT"),
                                    obj.getDouble("GIFT_AMOUNT"),
                                    obj.getString("GIFT_CURR"),
                                    obj.getString("GIFT_NAME"),
                                    obj.getString("GIFT_ID")
                            )
                    );

                }
                // The adapter shares this list, so a full refresh is enough to show the new rows.
                amountAdapter.notifyDataSetChanged(); // Notify the adapter of the data change
            }
            else if(requestCode == createRequestCode)
            {
                // ReturnRow is read as text and parsed again; PM_AMOUNT is then converted from
                // text, so a non-numeric value throws NumberFormatException into the catch below.
                JSONObject objReturnData = new JSONObject(jsonObject.getString("ReturnRow"));
                startPayment(objReturnData.getString("PM_MOB_REF_NO"),Double.valueOf(objReturnData.getString("PM_AMOUNT")));
            }
            else if(requestCode == paymentRequestCode)
            {
                // The payment record was saved, so the flow is over and the button becomes usable
                // again.
                setProceedEnabled(true);
            }
        }
        catch (Exception ex)
        {
            setProceedEnabled(true);
            ActivityDialogs.showErrorDialog(this, "Sparkle Laundry", ex.getMessage());
        }
        return null;
    }

    /**
     * Called once the payment SDK flow ends. It reads the raw gateway response from ApiCallTask
     * and extracts order, tracking, bank reference, amount, card and status, defaulting missing
     * keys to "". It always ends by calling savePaymentRecord unless an exception is thrown first.
     */
    @Override
    public void onPaymentReturned() {


        try {

            // Defaults apply when the response is not a JSON object. The record is then saved with
            // the stored orderId, "NA" for tracking, bank and card, an empty amount and status
            // "0".
            String orderId = "";
            String trackingId = "NA";
            String bankRefNo = "NA";
            String amount = "";
            String cardType = "NA";
            String message = "";
            String paymentStatus = "0";


            // The stored orderId is the starting value, but a valid JSON response without order_id
            // replaces it with "".
            String result = ApiCallTask.getInstance().getResponse();
            orderId = this.orderId;
            if (isJsonValid(result))
            {
                JSONObject objReturn = new JSONObject(result);

                if (objReturn.has("order_id")) {
                    orderId = objReturn.getString("order_id");
                } else {
                    orderId = "";
                }


                if(objReturn.has("tracking_id")){
                    trackingId = objReturn.getString("tracking_id");
                } else {
                    trackingId = "";
                }
                if (objReturn.has("billing_name")) {
                    objReturn.getString("billing_name");
                }

                if (objReturn.has("card_name")) {
                    cardType = objReturn.getString("card_name");
                } else {
                    cardType = "";
                }
                if (objReturn.has("amount")) {
                    amount = objReturn.getString("amount");
                }
                if (objReturn.has("bank_ref_no")) {
                    bankRefNo = objReturn.getString("bank_ref_no");
                } else {
                    bankRefNo = "";
                }

                String paymentResult = "";
                if (objReturn.has("order_status")) {
                    paymentResult = objReturn.getString("order_status");
                }


                // Only an order_status of "SUCCESS" in any case counts as paid: status becomes "1"
                // and the completion screen opens with the bank reference in its message. For
                // example, a bank_ref_no of 123 gives "Payment Completed Successfully.\n Ref# -
                // 123".
                if(paymentResult.equalsIgnoreCase("SUCCESS")){
                    message = "Payment Completed Successfully.\n Ref# - "+bankRefNo;
                    paymentStatus = "1";
                    Intent intent = new Intent(this, ActivityAppPaymentCompleted.class);
                    intent.putExtra("msg", message);
                    startActivityForResult(intent, paymentResultCode);
                }
                else
                {
                    // A failed payment shows a dialog but still reaches savePaymentRecord with
                    // status "0"; the button is re-enabled when that save reply arrives.
                    ActivityDialogs.showErrorDialog(this, "PAYMENT ERROR", "\nYour payment request has been failed.");
                }
            }
            else
            {
                paymentStatus = "0";
            }

            savePaymentRecord(
                    orderId,
                    trackingId,
                    bankRefNo,
                    amount,
                    cardType,
                    paymentStatus
            );
        }
        catch (Exception ex)
        {
            setProceedEnabled(true);
            ActivityDialogs.showErrorDialog(this, "Sparkle Laundry", ex.getMessage());
        }

    }
    /**
     * Only an OK result from the completion screen closes this screen; any other result leaves the
     * user here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == paymentResultCode)
        {
            if (resultCode == RESULT_OK)
            {
                closeScreen();
            }
        }
    }

    /**
     * Setup order matters: session must exist before requestGiftAmounts builds its URL, and the
     * ApiCallTask listener is registered before any payment can start. The click binders need
     * their views assigned first. The gift amount reply uses amountAdapter, which is assigned a
     * few lines later in this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_vouchar);

        session = AppConfig.getInstance(this);
        ApiCallTask.getInstance().setListener(this);

        emailInput = (EditText) findViewById(R.id.etEmailId);
        mobileInput = (EditText) findViewById(R.id.etMobileNo);
        amountList = (RecyclerView) findViewById(R.id.rvSelectAmt);
        descriptionText = (TextView) findViewById(R.id.tvDescription);
        termsText = (TextView) findViewById(R.id.tvTermsAndConditions);
        proceedButton = (Button) findViewById(R.id.btnProceed);

        bindProceedClick();
        requestGiftAmounts();
        bindTermsClick();
        setupHeader();

        // The amounts scroll horizontally.
        layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        amountList.setLayoutManager(layoutManager);
        amountList.setItemAnimator(new DefaultItemAnimator());
        // The adapter gets the same amounts list object, not a copy, which the network reply fills
        // later.
        amountAdapter = new GiftAmountAdapter(this, amounts);
        amountList.setAdapter(amountAdapter);

        // Get Description
        String strQuery = "SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE ='GIFT_DESC'";
        SQLiteDatabase db = session.getDatabaseFromContext(this);
        Cursor cursor = db.rawQuery(strQuery, null);

        // Fallback description when no GIFT_DESC setup row exists.
        String desc = "Get instant gift voucher for your family and friends from Sparkle Laundry";
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            desc = cursor.getString(0);
        }
        cursor.close();
        descriptionText.setText(desc);

        // Terms
        termsText.setText("Terms and conditions apply*");

        // Get Images for background
        strQuery = "SELECT CS_CODE,CS_VALUE FROM CC_SETUP WHERE CS_CODE IN ('CAT_IMAGE_URL_NEW','PCODE_GIFT_IMG')";
        db = session.getDatabaseFromContext(this);
        cursor = db.rawQuery(strQuery, null);

        String imgFolder = "";
        String imgList = "";

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            // The CAT_IMAGE_URL_NEW row supplies an image folder relative to the base URL; the
            // other requested row supplies a comma-separated list of image names.
            for(int i=0; i<cursor.getCount();i++)
            {
                if(cursor.getString(0).equalsIgnoreCase("CAT_IMAGE_URL_NEW"))
                {
                    imgFolder = session.getBaseUrl() + cursor.getString(1);
                }
                else
                {
                    imgList = cursor.getString(1);
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        // Check for empty values
        if(imgFolder.length()>0 && imgList.length()>0)
        {
            // Each name is appended directly to the folder URL, so a folder ending without a slash
            // joins to the name with no separator; a list "a.png,b.png" gives two paths, each
            // loaded by Picasso into the background view.
            String[] listBackImages = imgList.split(",");
            for (String imageName : listBackImages) {
                String imagePath = imgFolder + imageName;
                // Use the image path to load and set the image in the ImageView
                Picasso.get().load(imagePath).into((ImageView) findViewById(R.id.imgBackground));
            }
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The hardware back key uses the same close path and animation as the header arrow and
        // consumes the event by returning true.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            closeScreen();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Must run after termsText is assigned; tapping the terms text opens showTerms.
     */
    public void bindTermsClick() {
        termsText.setOnClickListener(this::showTerms);
    }
    /**
     * One purchasable voucher option from the amounts reply: total, wallet and gift amounts plus
     * currency, name and id. Each starts unselected, and the adapter flips the flag on tap.
     */
    public class GiftAmount {

        // Member variables
        Double totalAmount;
        Double walletAmount;
        Double giftAmount;
        String currency;
        String name;
        String id;
        Boolean selected;
        // Constructor
        public GiftAmount(Double totalAmount,
                          Double walletAmount,
                          Double giftAmount,
                          String currency,
                          String name,
                          String id) {
            setTotalAmount(totalAmount);
            setWalletAmount(walletAmount);
            setGiftAmount(giftAmount);
            setCurrency(currency);
            setName(name);
            setId(id);

            // Starts as false explicitly, because isSelected returns a boxed Boolean that would
            // throw on unboxing if it stayed null.
            setSelected(false);
        }

        // Getters
        public String getCurrency() {
            return currency;
        }
        public Double getGiftAmount() {
            return giftAmount;
        }
        public Double getTotalAmount() {
            return totalAmount;
        }
        public Boolean isSelected() {
            return selected;
        }
        public Double getWalletAmount() {
            return walletAmount;
        }

        // Setters
        public void setCurrency(String currency) {
            this.currency = currency;
        }
        public void setGiftAmount(Double giftAmount) {
            this.giftAmount = giftAmount;
        }
        public void setId(String id) {
            this.id = id;
        }
        public void setName(String name) {
            this.name = name;
        }
        public void setTotalAmount(Double totalAmount) {
            this.totalAmount = totalAmount;
        }
        public void setSelected(Boolean selected) {
            this.selected = selected;
        }
        public void setWalletAmount(Double walletAmount) {
            this.walletAmount = walletAmount;
        }
    }
    /**
     * Draws the amount options and keeps single-choice selection by writing the flag onto the
     * shared GiftAmount objects, which onProceedClicked later scans.
     */
    public class GiftAmountAdapter extends RecyclerView.Adapter<GiftAmountAdapter.GiftViewHolder> {

        private final List<GiftAmount> amounts;
        private final Context context;


        public GiftAmountAdapter(Context context, List<GiftAmount> amounts) {
            this.context = context;
            this.amounts = amounts;
        }


        @NonNull
        @Override
        public GiftViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_gift_vouchers, parent, false);
            return new GiftViewHolder(view);
        }

        /**
         * The position comes from the tag set in onBindViewHolder. Every item is rewritten so only
         * that index is selected; tapping index 2 of four items leaves only item 2 true, and a
         * full refresh redraws all check icons.
         */
        private void onItemClicked(View view)
        {
            int position = (int) view.getTag();
            for (int i = 0; i < amounts.size(); i++) {
                GiftAmount amount = amounts.get(i);
                amount.setSelected(i == position);
            }
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(@NonNull GiftViewHolder holder, int position) {
            // The adapter position is stored as the view's tag so the shared click handler knows
            // which row was tapped.
            holder.itemView.setTag(position);
            GiftAmount amount = amounts.get(position);

            // Double values print in Java's default form, so a gift amount of 100.0 shows as "Pay
            // " plus the currency and "100.0"; the wallet amount is shown without a currency.
            holder.payAmountText.setText("Pay "+amount.getCurrency()+" "+amount.getGiftAmount());
            holder.getAmountText.setText("Get "+amount.getWalletAmount());

            if(amount.isSelected())
            {
                holder.selectedIcon.setImageResource(R.drawable.png_checked);
            }
            else
            {
                holder.selectedIcon.setImageResource(R.drawable.png_unchecked);
            }
            // The same handler is set on every bind, since recycled views receive a new position
            // tag each time.
            holder.itemView.setOnClickListener(this::onItemClicked);
        }

        @Override
        public int getItemCount() {
            return amounts.size();
        }
        /**
         * Caches the two amount labels and the check icon looked up once per inflated row.
         */
        public class GiftViewHolder extends RecyclerView.ViewHolder {
            TextView payAmountText;
            TextView getAmountText;
            ImageView selectedIcon;

            public GiftViewHolder(@NonNull View itemView) {
                super(itemView);
                payAmountText = itemView.findViewById(R.id.tvPayAmt);
                getAmountText = itemView.findViewById(R.id.tvGetAmt);
                selectedIcon = itemView.findViewById(R.id.imgSelected);
            }
        }

    }

}
