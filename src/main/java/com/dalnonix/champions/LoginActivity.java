/*
 * Builds a card payment request when the pay button is tapped and hands it to the payment SDK's
 * PaymentOptions screen. onClick makes a random order id with a fixed amount of "1". startPayment
 * reads the gateway settings from the local CC_SETUP table by code and combines them with the
 * phone, email and currency from AppConfig. It then packs merchant, billing, shipping and
 * instruction objects into the intent that starts the payment screen. A failure at any step ends
 * in an error dialog showing the exception message, and the payment screen is not started.
 */
package com.dalnonix.champions;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Random;

import mumbai.dev.sdkdubai.PaymentOptions;

import app.core.AppConfig;
import app.core.ActivityDialogs;
import payment.ApiCallTask;
import payment.BillingDetails;
import payment.MerchantDetails;
import payment.ShippingDetails;
import payment.StandardInstructions;

/**
 * Starts a payment from the pay button. onPaymentReturned() is the callback registered in onCreate
 * and shows the text from ApiCallTask.getInstance().getResponse() in a dialog.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener, ApiCallTask.ApiCallListener {

    /**
     * Config singleton set in onCreate; startPayment reads the phone, email, currency and local
     * database from it, so onCreate must have run before the first click.
     */
    AppConfig dataHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        dataHelper = AppConfig.getInstance(this);

        // register this activity for the payment SDK callback
        ApiCallTask.getInstance().setListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnPay) {
            Random rand = new Random();
            // nextInt(61) returns 0 to 60, so order ids run from 20 to 80; for example, a draw of
            // 37 gives order id 57, passed on as the string "57".
            int orderId = rand.nextInt(61) + 20;
            String  totalAmount = "1";

            startPayment(""+orderId,totalAmount  );
        }
    }

    private void startPayment(String orderId, String totalAmount){
        try{
            // Null or empty order ids are refused by throwing, so the catch at the end shows
            // "Invalid order id" and no payment screen opens.
            if(orderId == null) throw  new Exception("Invalid order id");
            else if(( orderId.length() < 1)) throw  new Exception("Invalid order id");

            final double minAmount = 0;
            // These constants serve as the CS_CODE keys in the query's IN list and as the values
            // each fetched row is compared against, so changing one changes both the lookup and
            // the match.
            final String RSAKEY_URL = "RSAKEY_URL";
            final String  CANCEL_URL = "CANCEL_URL";
            final String REDIRECT_URL = "REDIRECT_URL" ;
            final String  MERCHANT_ID = "MERCHANT_ID";
            final String  ACCESS_CODE = "ACCESS_CODE";
            final String  CURRENCY = "CURRENCY";
            final String  MINPAY = "MINPAY";

            String mobile = dataHelper.getPhone();
            String billPhone = dataHelper.getPhone();
            String billEmail = dataHelper.getEmail();
            String currency   = dataHelper.getCurrency();

            // Each setting starts as an empty string, so a code with no row in CC_SETUP leaves an
            // empty value rather than null, and the later length calls cannot hit null.
            String rsaKeyUrl = "";
            String cancelUrl = "";
            String redirUrl = "";
            String merchantId = "";
            String accessCode = "";

            SQLiteDatabase db = dataHelper.getDatabaseFromContext(this);
            // The cursor is closed explicitly after the loop below.
            @SuppressLint("Recycle")

            Cursor  cursor  = db.rawQuery("SELECT CS_CODE,CS_VALUE FROM CC_SETUP WHERE CS_CODE IN " +
                    "('"+RSAKEY_URL+"','"+CANCEL_URL+"','"+REDIRECT_URL+"'," +
                    "'"+MERCHANT_ID+"','"+ACCESS_CODE+"','"+CURRENCY+"','"+MINPAY+"')", null);

            // The getCount guard keeps the do-while from reading an empty cursor; each row is
            // tested against all five codes, and if a code appears twice the later row's value
            // wins.
            if(cursor.getCount() > 0){
                cursor.moveToFirst();
                do{
                    if(cursor.getString(0).equals(RSAKEY_URL)) rsaKeyUrl = cursor.getString(1);
                    if(cursor.getString(0).equals(CANCEL_URL)) cancelUrl = cursor.getString(1);
                    if(cursor.getString(0).equals(REDIRECT_URL)) redirUrl = cursor.getString(1);
                    if(cursor.getString(0).equals(MERCHANT_ID)) merchantId = cursor.getString(1);
                    if(cursor.getString(0).equals(ACCESS_CODE)) accessCode = cursor.getString(1);
                }while (cursor.moveToNext());
            }
            cursor.close();

            if(accessCode.length()<0) throw new Exception("ErrorCode: ACCESS9875");
            if(cancelUrl.length()<0) throw new Exception("ErrorCode: CANCEL2515");
            if(merchantId.length()<0) throw new Exception("ErrorCode: MERCH98765");
            if(redirUrl.length()<0) throw new Exception("ErrorCode: REDIR254765");
            if(rsaKeyUrl.length()<0) throw new Exception("ErrorCode: RSAKEY254765");

            // Double.valueOf throws NumberFormatException for non-numeric text, which reaches the
            // same catch as the other checks; with minAmount 0, "1" passes and only a negative
            // amount such as "-1" is refused with the currency in the message.
            if(Double.valueOf(totalAmount) < minAmount)
                throw new  Exception("Minimum amount of "+minAmount+" "+currency+" required to initiate payment.");


            // Merchant details carry the gateway settings read above plus this order's id and
            // amount, with the phone number doubling as the customer id.
            MerchantDetails merchantDetails = new MerchantDetails();
            merchantDetails.setAccessCode(accessCode);
            merchantDetails.setMerchantId(merchantId);
            merchantDetails.setCurrency(currency);
            merchantDetails.setAmount(totalAmount);
            merchantDetails.setRedirectUrl(redirUrl);
            merchantDetails.setCancelUrl(cancelUrl);
            merchantDetails.setRsaKeyUrl(rsaKeyUrl);
            merchantDetails.setOrderId(orderId);
            merchantDetails.setCustomerId(mobile);
            merchantDetails.setDescription("");

            merchantDetails.setMerchantParam1("TEST ADD1");
            merchantDetails.setMerchantParam2("TEST ADD2");
            merchantDetails.setMerchantParam3("N/A");
            merchantDetails.setMerchantParam4("");
            merchantDetails.setMerchantParam5("");

            // Billing uses fixed name and address values with the phone and email from AppConfig;
            // shipping below repeats them but carries no email.
            BillingDetails billingDetails = new BillingDetails();
            billingDetails.setName("TEST NAME");
            billingDetails.setAddress("TEST ADD1");
            billingDetails.setCountry("UAE");
            billingDetails.setState(" ");
            billingDetails.setCity("DXB");
            billingDetails.setTelephone(billPhone);
            billingDetails.setEmail(billEmail);

            ShippingDetails shippingDetails = new ShippingDetails();
            shippingDetails.setName("TEST NAME");
            shippingDetails.setAddress("TEST ADD1");
            shippingDetails.setCountry("UAE");
            shippingDetails.setState("DXB");
            shippingDetails.setCity("DXB");
            shippingDetails.setTelephone(billPhone);

            // Both flags are set before the intent is filled, so the merchant extra includes them.
            merchantDetails.setStandalone(false);
            merchantDetails.setUaePass(true);

            StandardInstructions standardInstructions = new StandardInstructions();
            standardInstructions.setInstruction("");

            // The four objects travel under the keys merchant, billing, shipping and standard
            // instructions; anything that reads these extras has to use the same keys.
            Intent intent = new Intent(this, PaymentOptions.class);
            intent.putExtra("merchant",merchantDetails);
            intent.putExtra("billing",billingDetails);
            intent.putExtra("shipping",shippingDetails);
            intent.putExtra("standard instructions",standardInstructions);
            startActivity(intent);
        }catch(Exception e){
            // Any exception from the steps above, whether from the explicit checks, the query or
            // the amount parsing, ends here: its message is shown in a dialog and the payment
            // screen is not started.
            ActivityDialogs.showErrorMessage(LoginActivity.this, "Example Laundry", e.getMessage());
        }
    }

    @Override
    public void onPaymentReturned() {
        // Runs when ApiCallTask reports that a payment returned, and shows the response text that
        // ApiCallTask holds at that moment.
        ActivityDialogs.showErrorMessage(LoginActivity.this, "pAYMENT", ApiCallTask.getInstance().getResponse());
    }
}
