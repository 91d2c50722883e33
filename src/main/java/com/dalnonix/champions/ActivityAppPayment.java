/*
 * Fetches the customer's unpaid invoices and wallet balance from the server and shows the invoices
 * in a selectable list. It settles the selected invoices by first posting a wallet payment, then
 * launching the card SDK for whatever the wallet does not cover. Every server call goes through
 * ApiRequestTask and returns to onResult, which tells the replies apart by request-code tag. The
 * gateway outcome returns through onPaymentReturned and is reported to the server as a status
 * update. Invoices are staged in the local CC_UNPAID_INV table before being read into the list
 * that the inner adapter shares with the activity. walletAmount, walletBalance, payAmount and
 * selectedCount are shared state: updateTotals and the wallet text watcher recompute them, and the
 * pay button checks them before any request is sent.
 */
package com.dalnonix.champions;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mumbai.dev.sdkdubai.PaymentOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.ApiRequestTask;
import app.core.AppConfig;
import app.core.AppUtils;
import app.core.ActivityDialogs;
import app.core.HttpMethod;
import app.core.ResultCallback;

import payment.ApiCallTask;
import payment.BillingDetails;
import payment.MerchantDetails;
import payment.ShippingDetails;
import payment.StandardInstructions;

/**
 * Lists the customer's unpaid invoices, lets the user select some and put part of the wallet
 * balance against them, then sends the rest to the card gateway. Server replies arrive in
 * onResult, sorted by request code; the gateway outcome arrives in onPaymentReturned.
 */
public class ActivityAppPayment extends AppCompatActivity implements ResultCallback,
        ApiCallTask.ApiCallListener {

    /**
     * Views are looked up once in onCreate. The enabled state of payButton is changed only through
     * setPayEnabled, which updateTotals, the click handler and the error paths all call.
     */
    Button payButton;
    TextView selectedTotalText;
    TextView walletText;
    TextView walletLabel;
    EditText walletAmountInput;
    RecyclerView invoiceList;
    LinearLayoutManager layoutManager;
    /**
     * Holds the reference handed to the card gateway. startGatewayPayment stores it, and
     * onPaymentReturned falls back to it when the gateway reply is not JSON. The constructor sets
     * it to an empty string, so it is non-null before any payment starts.
     */
    String orderId;
    /**
     * Sent as STATUS in the wallet payment body. The pay button sets it to "T" just before calling
     * submitWalletPayment.
     */
    String paymentMode;

    /**
     * session supplies the database, URLs and customer data. currentTask is replaced by every
     * request, so it refers only to the latest one; onResult tells replies apart by their tag, not
     * through this field.
     */
    AppConfig session;
    ApiRequestTask currentTask;

    /**
     * The first four codes are passed to ApiRequestTask and come back as onResult's tag, which
     * picks the handling branch. paymentResultRequestCode is instead the startActivityForResult
     * code for the completion screen and is checked in onActivityResult.
     */
    final int unpaidRequestCode = 1000;
    final int walletRequestCode = 1001;
    final int walletPayRequestCode = 1002;
    final int statusRequestCode = 1003;
    final int paymentResultRequestCode = 2000;

    /**
     * The same list object is handed to InvoiceAdapter. Clearing or adding here and then calling
     * notifyDataSetChanged is how the rows change, so the list must be cleared in place, never
     * replaced with a new one.
     */
    List<Invoice> invoices = new ArrayList<>();
    InvoiceAdapter invoiceAdapter = null;

    /**
     * walletAmount is the value typed in the wallet box, walletBalance is the balance the server
     * reported, lastValidWalletAmount is the last typed value that did not exceed the balance, and
     * payAmount is the sum of the selected invoices as computed by updateTotals.
     */
    Double walletAmount=0.00;
    Double walletBalance=0.00;
    Double lastValidWalletAmount=0.00;
    Double payAmount=0.00;

    /**
     * Number of selected invoices, recomputed by updateTotals. The pay button refuses to continue
     * while this is below one.
     */
    Integer selectedCount=0;

    public ActivityAppPayment()
    {
        // Base constructor
        orderId="";

    }

    /**
     * Target of the back image's method reference, so the on-screen back arrow leaves through the
     * same animated exit as the hardware back key.
     */
    private void onBackClicked(View view)
    {
        closeScreen();
    }


    /**
     * Empties the local staging table and the on-screen list before asking the server, so every
     * reload starts from nothing and each invoice comes back unselected. The reply is handled in
     * onResult under unpaidRequestCode, which refills the table and the list.
     */
    private void loadUnpaidInvoices()
    {
        try
        {
            // When offline, the exception is thrown before anything is cleared, so the current
            // list stays on screen and the message appears in the error dialog.
            if (!isOnline()) {
                throw new Exception("An active intenet connection required to process your request.");
            }

            //Clear temp data
            SQLiteDatabase db = session.getDatabaseFromContext(this);
            String dropTrans = "DELETE FROM CC_UNPAID_INV";
            db.execSQL(dropTrans);

            // Calling updateTotals on the empty list resets payAmount and selectedCount to zero
            // and disables the pay button while the reply is pending.
            invoices.clear();
            invoiceAdapter.notifyDataSetChanged();
            updateTotals();

            // The body carries one search condition, CUSTOMER_ID equal to session.getServerSysId()
            // compared as a STRING, together with an empty OrderBy list.
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("PageNo", -1);
            jsonBody.put("RowCount", -1);

            JSONArray jsonArray = new JSONArray();
            JSONObject tempFilter = new JSONObject();
            tempFilter.put("ConditionRow", "WHERE");
            tempFilter.put("QueryColumn", "CUSTOMER_ID");
            JSONArray tempArray = new JSONArray();
            tempFilter.put("SearchTextList", tempArray);
            tempFilter.put("SearchText", session.getServerSysId());
            tempFilter.put("SearchText1", "");
            tempFilter.put("ConditionColumn", "=");
            tempFilter.put("DataType", "STRING");
            jsonArray.put(tempFilter);
            jsonBody.put("Search", jsonArray);
            jsonBody.put("OrderBy", new JSONArray());

            String apiUrl = session.getBaseUrl() + session.getApiPath() + "TbUnPaidInvoice/TbUnPaidInvoiceRead";
            currentTask = new ApiRequestTask(apiUrl, session.getLiveMode(), this, unpaidRequestCode);
            currentTask.callback = this;
            currentTask.method= HttpMethod.POST;
            currentTask.setBody(jsonBody);
            currentTask.execute();

        } catch (Exception e) {
            ActivityDialogs.showErrorDialog(ActivityAppPayment.this,
                    "Sparkle Laundry",
                    e.getMessage());
        }
    }

    /**
     * Reports the gateway outcome to the server, with paymentLogId sent as PM_MOB_REF_NO and
     * status as set by onPaymentReturned ("1" or "0"). The reply comes back under
     * statusRequestCode: on success it reloads both invoices and wallet, and on failure it reloads
     * invoices only.
     */
    private void updatePaymentStatus(String paymentLogId, String trackingId, String bankRefNo, String txnAmount,
                                     String cardName, String status)
    {
            //Update payment success or failure
        try
        {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("PM_MOB_REF_NO", paymentLogId); //Payment log id
            jsonBody.put("PM_STATUS", status);
            jsonBody.put("PM_BNK_TXN", trackingId);
            jsonBody.put("CARD_NAME", cardName);
            jsonBody.put("PM_BNK_REF_NO", bankRefNo);

            String apiUrl = session.getBaseUrl() + session.getApiPath() + "TbMobPayment/TbMobPaymentStatus";
            currentTask = new ApiRequestTask(apiUrl, false, this, statusRequestCode);
            currentTask.callback = this;
            currentTask.method= HttpMethod.POST;
            currentTask.setBody(jsonBody);
            currentTask.execute();

        } catch (Exception e) {
            ActivityDialogs.showErrorDialog(ActivityAppPayment.this,
                    "Sparkle Laundry",
                    e.getMessage());
        }



    }

    /**
     * Posts the wallet portion together with every selected invoice. The pay button always calls
     * this, even when walletAmount is 0. REF_NO from the reply becomes the gateway order id
     * whenever the wallet does not cover the selection. For example, a 120 selection with 20 from
     * the wallet sends WALLET_AMOUNT 20, and later charges 100 by card.
     */
    private void submitWalletPayment()
    {
        try
        {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("CUSTOMER_ID", session.getServerSysId());
            jsonBody.put("WALLET_AMOUNT", walletAmount);
            jsonBody.put("STATUS", paymentMode);

            JSONArray array =new JSONArray();
            // Only selected rows are included, each sending its amount as the formatted string
            // built in onResult.
            for (int i=0;i<invoices.size();i++)
            {
                Invoice temp=invoices.get(i);
                if (temp.selected)
                {
                    JSONObject pick = new JSONObject();
                    pick.put("INV_HEADER_ID", temp.invoiceHeaderId);
                    pick.put("ORDER_ID", temp.orderId);
                    pick.put("AMOUNT", temp.amount);
                    array.put(pick);
                }
            }
            jsonBody.put("INV_LIST", array);

            String apiUrl = session.getBaseUrl() + session.getApiPath() + "TbMobPayment/TbMobPaymentWallet";
            currentTask = new ApiRequestTask(apiUrl, false, this, walletPayRequestCode);
            currentTask.callback = this;
            currentTask.method= HttpMethod.POST;
            currentTask.setBody(jsonBody);
            currentTask.execute();

        } catch (Exception e) {
            ActivityDialogs.showErrorDialog(ActivityAppPayment.this,
                    "Sparkle Laundry",
                    e.getMessage());
            // The click handler disabled the button before calling here, so a failure re-enables
            // it to allow a retry.
            setPayEnabled(true);
        }

    }

    /**
     * Builds the merchant, billing, shipping and instruction objects and starts the PaymentOptions
     * activity. The outcome does not return to this method; it arrives through onPaymentReturned
     * via the ApiCallTask listener registered in onCreate.
     */
    private void startGatewayPayment(Double payAmount,String orderId)
    {
        try
        {
            // A null id and an empty id are both rejected with the same message, and the catch
            // re-enables the pay button.
            if (orderId==null)
            {
                throw new Exception("Invalid order id");
            }

            if (orderId.length()<1)
            {
                throw new Exception("Invalid order id");
            }

            // Kept so onPaymentReturned can fall back to it when the gateway response is not JSON.
            this.orderId=orderId;

            String formattedAmount=AppUtils.formatDecimal(payAmount, 2);

            String customerId=session.getServerSysId();
            String accessCode="";
            String merchantId="";
            String amount=formattedAmount;
            String redirectUrl="";
            String cancelUrl="";
            String rsaKeyUrl="";

            String name=session.getFirstName();
            String phoneNum=session.getPhone();
            String email=session.getEmail();

            String cityDelivery="";
            String stateDelivery="";
            String remarkDelivery="";

            //Read pick address
            String pickQuery="SELECT * FROM CC_PICK_ADDRESS WHERE PICK_USER_PHONE = ?";
            // The pickup address is looked up by the user's phone, and only the first matching row
            // is used. Its three fields fill merchant params 1 to 3 and the billing and shipping
            // address. With no row, param 3 becomes "N/A" and the others stay empty.
            Cursor pickCursor = session.getDatabaseFromContext(this).rawQuery(pickQuery,
                    new String[]{String.valueOf(session.getPhone())});

            if (pickCursor.getCount()>0) {
                // loop through the cursor (result set) and build the objects
                pickCursor.moveToFirst();
                cityDelivery=pickCursor.getString(pickCursor.getColumnIndexOrThrow("PICK_ADDRESS1"));
                stateDelivery=pickCursor.getString(pickCursor.getColumnIndexOrThrow("PICK_ADDRESS2"));
                remarkDelivery=pickCursor.getString(pickCursor.getColumnIndexOrThrow("PICK_REMARK"));
            }
            else
            {
                cityDelivery="";
                stateDelivery="";
                remarkDelivery="N/A";
            }

            //Free cursor
            pickCursor.close();

            // Gateway settings come from the local CC_SETUP table. Each matching code is copied
            // into its variable, so a code missing from the table leaves its variable empty and is
            // rejected below. The CURRENCY row is selected but not read; the currency given to the
            // SDK comes from session.getCurrency().
            String setupQuery="SELECT CS_CODE,CS_VALUE FROM CC_SETUP WHERE CS_CODE IN ('RSAKEY_URL_SDK','CANCEL_URL_SDK','REDIRECT_URL_SDK','MERCHANT_ID','ACCESS_CODE','CURRENCY')";

            Cursor setupCursor = session.getDatabaseFromContext(this).rawQuery(setupQuery, null);

            if (setupCursor.getCount()>0)
            {
                setupCursor.moveToFirst();
                do {
                    if (setupCursor.getString(0).equals("RSAKEY_URL_SDK"))
                    {
                        rsaKeyUrl=setupCursor.getString(1);
                    }

                    if (setupCursor.getString(0).equals("CANCEL_URL_SDK"))
                    {
                        cancelUrl=setupCursor.getString(1);
                    }

                    if (setupCursor.getString(0).equals("REDIRECT_URL_SDK"))
                    {
                        redirectUrl=setupCursor.getString(1);
                    }

                    if (setupCursor.getString(0).equals("MERCHANT_ID"))
                    {
                        merchantId=setupCursor.getString(1);
                    }

                    if (setupCursor.getString(0).equals("ACCESS_CODE"))
                    {
                        accessCode=setupCursor.getString(1);
                    }
                } while (setupCursor.moveToNext());
            }

            //Close cursor
            setupCursor.close();


            // Every required setting must be non-empty. Otherwise an exception carrying that
            // setting's own error code reaches the dialog and the pay button is re-enabled.
            // Because the checks run in this order, the first missing setting is the one reported.
            if (accessCode.length()<=0)
            {
                throw new Exception("ErrorCode: ACCESS9875");
            }

            if (cancelUrl.length()<=0)
            {
                throw new Exception("ErrorCode: CANCEL2515");
            }

            if (merchantId.length()<=0)
            {
                throw new Exception("ErrorCode: MERCH98765");
            }

            if (redirectUrl.length()<=0)
            {
                throw new Exception("ErrorCode: REDIR254765");
            }

            if (rsaKeyUrl.length()<=0)
            {
                throw new Exception("ErrorCode: RSAKEY254765");
            }

            MerchantDetails merchantDetails = new MerchantDetails();

            merchantDetails.setServerMode(AppConfig.getInstance(this).getServerMode());

            merchantDetails.setAccessCode(accessCode);
            merchantDetails.setMerchantId(merchantId);
            merchantDetails.setCurrency(session.getCurrency());
            merchantDetails.setAmount(amount);
            merchantDetails.setRedirectUrl(redirectUrl);
            merchantDetails.setCancelUrl(cancelUrl);
            merchantDetails.setRsaKeyUrl(rsaKeyUrl);
            merchantDetails.setOrderId(orderId);
            merchantDetails.setCustomerId(customerId);

            merchantDetails.setDescription("");
            // The pickup address fields read above travel as the free merchant parameters.
            merchantDetails.setMerchantParam1(cityDelivery);
            merchantDetails.setMerchantParam2(stateDelivery);
            merchantDetails.setMerchantParam3(remarkDelivery);
            merchantDetails.setMerchantParam4("");
            merchantDetails.setMerchantParam5("");

            merchantDetails.setStandalone(false);
            merchantDetails.setUaePass(true);

            BillingDetails billingDetails = new BillingDetails();

            billingDetails.setName(name);
            billingDetails.setAddress(cityDelivery);
            billingDetails.setCountry("UAE");
            billingDetails.setState("UAE");
            billingDetails.setCity("UAE");
            billingDetails.setTelephone(phoneNum);
            billingDetails.setEmail(email);

            ShippingDetails shippingDetails = new ShippingDetails();
            shippingDetails.setName(name);
            shippingDetails.setAddress(cityDelivery);
            shippingDetails.setCountry("UAE");
            shippingDetails.setCity("DXB");
            shippingDetails.setState("UAE");
            shippingDetails.setTelephone(phoneNum);

            StandardInstructions standardInstruction = new StandardInstructions();
            standardInstruction.setInstruction("");

            Intent payintent = new Intent(this,PaymentOptions.class);

            //pass all details to sdk
            payintent.putExtra("merchant",merchantDetails);
            payintent.putExtra("billing",billingDetails);
            payintent.putExtra("shipping",shippingDetails);
            payintent.putExtra("standard instructions",standardInstruction);

            // Launched with startActivity rather than for a result: the gateway reply reaches this
            // screen through the ApiCallTask listener, not through onActivityResult. The pay
            // button stays disabled while the SDK runs.
            startActivity(payintent);

        } catch (Exception e) {
            // Re-enabled before the dialog so the user can retry after any setup or validation
            // failure.
            setPayEnabled(true);
            ActivityDialogs.showErrorDialog(ActivityAppPayment.this,
                    "Sparkle Laundry",
                    e.getMessage());
        }
    }

    /**
     * The only place the pay button's enabled state is changed.
     */
    private void setPayEnabled(Boolean paymentEnable)
    {
        payButton.setEnabled(paymentEnable);
    }

    /**
     * Any exception while wiring the header is shown in a dialog instead of escaping onCreate.
     */
    private void setupHeader()
    {

        try
        {
            ImageView btnBack = (ImageView)findViewById(R.id.imgBack);
            TextView titleText=(TextView)findViewById(R.id.tvTitle);
            titleText.setText(getString(R.string.title_activity_payment));

            //Close the screen on back click
            btnBack.setOnClickListener(this::onBackClicked);

        }
        catch (Exception e)
        {
            ActivityDialogs.showErrorDialog(ActivityAppPayment.this,
                    "Sparkle Laundry",
                    e.getMessage());
        }

    }

    /**
     * Close the current screen and return to previous
     */
    private void closeScreen()
    {

        // overridePendingTransition right after finish applies to this exit: 0 means no enter
        // animation for the screen below, and the slide resource animates this screen out.
        finish();

        //Scale closing animation
        overridePendingTransition(0,R.anim.slide_to_right_full);
    }



    /**
     * Reads the balance through the promotion API path. The reply under walletRequestCode sets
     * walletBalance. Until that reply arrives walletBalance stays 0.0, so the text watcher rejects
     * any non-zero wallet entry as insufficient.
     */
    private void loadWalletBalance()
    {
        try
        {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("CUSTOMER_ID", session.getServerSysId());

            String apiUrl = session.getBaseUrl() + session.getPromotionApiPath() + "TbPromo/TbPromoWalletRead";
            currentTask = new ApiRequestTask(apiUrl, session.getLiveMode(), this, walletRequestCode);
            currentTask.callback = this;
            currentTask.method= HttpMethod.POST;
            currentTask.setBody(jsonBody);
            currentTask.execute();

        } catch (Exception e) {

            ActivityDialogs.showErrorDialog(ActivityAppPayment.this,
                    "Sparkle Laundry",
                    e.getMessage());
        }
    }

    /**
     * Recomputes everything from the invoices list on each call rather than adjusting running
     * totals, so toggles, reloads and wallet edits all end in one consistent state. Example:
     * 120.00 selected, 45.50 unselected and a wallet of 20 give a total of 165.50, payAmount 120,
     * selectedCount 1, a card line of 100.00, and an enabled pay button.
     */
    private void updateTotals()
    {
        try
        {

            Double totalAmount=0.0;
            payAmount=0.0;
            selectedCount=0;

            for (int x=0;x<invoices.size();x++)
            {
                totalAmount+=Double.valueOf(invoices.get(x).amount);

                if (invoices.get(x).isSelected()) {
                    payAmount+=Double.valueOf(invoices.get(x).amount);
                    selectedCount+=1;
                }

            }

            // The span runs from the "(" through the ")" inclusive, because the end index is
            // exclusive and gets +1. This shrinks the currency part, such as "(AED)", to 0.65 of
            // the label size.
            String text = "Total Amount ("+session.getCurrency()+")";
            SpannableString ss1=  new SpannableString(text);
            ss1.setSpan(new RelativeSizeSpan(0.65f), text.indexOf("("), text.indexOf(")") + 1, 0);

            //Display sum of all invoice amounts
            TextView selectedTotalText = (TextView)findViewById(R.id.tvSelectedInvTotal);
            selectedTotalText.setText(AppUtils.formatDecimal(totalAmount,2));

            TextView tvCardAmt = (TextView)findViewById(R.id.tvCardAmt);
            // The card line is payAmount minus the wallet amount the user typed.
            tvCardAmt.setText(AppUtils.formatDecimal(payAmount-walletAmount,2));
            //Find header amount element and update text
            TextView payTotalText = (TextView)findViewById(R.id.tvTitlePayAmt);
            payTotalText.setText(TextUtils.concat(ss1));

            TextView amount = (TextView)findViewById(R.id.tvTotalPayAmt);
            amount.setText(AppUtils.formatDecimal(payAmount,2));

            //Enable the pay button
            if (payAmount>0)
            {
                // Any positive selection enables paying. An empty selection disables it, which is
                // also the state onCreate's final updateTotals leaves the screen in.
                setPayEnabled(true);
            }
            else
            {
                setPayEnabled(false);
            }

        }
        catch (Exception e)
        {
            ActivityDialogs.showErrorDialog(ActivityAppPayment.this, "", e.getMessage());
        }
    }

    /**
     * Checks every edit of the wallet box against walletBalance. A value is accepted only if it
     * does not exceed the balance; otherwise the box is reverted to the last accepted value.
     */
    private void watchWalletInput()
    {
        walletAmountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try
                {
                    // An empty box means no wallet use.
                    if (walletAmountInput.getText().length()<1)
                    {
                        walletAmount=0.0;
                    }
                    else
                    {
                        // A lone "." becomes "0.", which Double.valueOf parses as 0.0 instead of
                        // throwing. Other unparsable text throws and is reported by the catch
                        // below.
                        String tempDecimal=s.toString();
                        if (tempDecimal.equalsIgnoreCase("."))
                        {
                            tempDecimal="0.";
                        }

                        walletAmount=Double.valueOf(tempDecimal);
                    }
                    
                    // Example: with a balance of 50 and 30 accepted earlier, typing 300 exceeds
                    // 50, so the toast shows and walletAmount returns to 30 before the box is
                    // rewritten.
                    if (walletAmount>walletBalance)
                    {
                        Toast.makeText(ActivityAppPayment.this, "Insufficient Wallet Amount", Toast.LENGTH_LONG).show();
                        walletAmount=lastValidWalletAmount;
                        // Calling setText inside the watcher fires onTextChanged again with the
                        // restored text, which passes the check and reruns updateTotals.
                        // setSelection then puts the cursor back at the end of the rewritten text.
                        walletAmountInput.setText(AppUtils.formatAmount(walletAmount));
                        walletAmountInput.setSelection(walletAmountInput.getText().toString().length());

                    }
                    else
                    {
                        lastValidWalletAmount = walletAmount;
                    }

                    // Runs for both accepted and reverted values, so the card line always follows
                    // the current walletAmount.
                    updateTotals();

                }
                catch (Exception e)
                {
                    ActivityDialogs.showErrorDialog(ActivityAppPayment.this,
                            "Sparkle Laundry",
                            e.getMessage());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * The click handler disables the button first so repeated taps cannot send duplicate requests.
     * Checks run in order: selection, connectivity, wallet not above the pay amount, wallet not
     * above the balance, then the minimum payment. Every failure re-enables the button in the
     * catch; on success it stays disabled until the server replies.
     */
    private void setupPayButton()
    {
        //Assign click event to pay button

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try
                {

                    //Disable pay button
                    setPayEnabled(false);

                    //Check if atleast one invoice has been selected in list or not
                    if (selectedCount<1)
                    {
                        throw new Exception("No invoice has been selected for check out");
                    }

                    //Check if active internet connection available or not
                    if (!isOnline()) {
                        throw new Exception("An active internet connection required to process your request.");
                    }

                    //Check if wallet amount if greater than invoice pay amount
                    if (walletAmount > payAmount) {
                        throw new Exception("Wallet amount entered is greater than pay amount, please re-enter valid amount");
                    }

                    //Check if wallet amount if greater than wallet balance
                    if (walletAmount > walletBalance) {
                        throw new Exception("Wallet amount entered greater than balance amount, please re-enter valid amount.");
                    }

                    //Check if minimum payment required
                    //Check if more than minimum pay amount is selected
                    Double minVal = 30.0;

                    SQLiteDatabase db = session.getDatabaseFromContext(ActivityAppPayment.this);
                    String paramQuery = "SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE ='MINPAY'";

                    Cursor paramCursor = db.rawQuery(paramQuery,null);

                    if (paramCursor.getCount()>0) {
                        // loop through the cursor (result set) and build the objects
                        paramCursor.moveToFirst();
                        minVal=Double.valueOf( paramCursor.getString(0));
                    }

                    //Clear the cursor from memory to avoid leak
                    paramCursor.close();

                    // The minimum applies only when part of the amount would go to the card. With
                    // a minimum of 30: paying 25 with 25 from the wallet passes, paying 25 with 10
                    // from the wallet is rejected, and paying 40 is not checked at all.
                    if (payAmount<minVal )
                    {
                        if (payAmount>walletAmount)
                        {
                            throw new Exception("Minimum payment of "+String.valueOf(minVal)+" dhs required to process the payment");
                        }
                    }

                    // The wallet payment is always submitted first. Whether the gateway follows is
                    // decided in onResult from the amounts.
                    paymentMode="T";
                    submitWalletPayment();

                }
                catch (Exception e)
                {

                    setPayEnabled(true);
                    ActivityDialogs.showErrorDialog(ActivityAppPayment.this, "Sparkle Laundry", e.getMessage());

                }
            }
        });

    }


    /**
     * Returns true only when the whole text parses as a JSON object. JSON array text and plain
     * text both return false.
     */
    private Boolean isJson(String inputString)
    {
        Boolean isjson=false; //Default is text
        try
        {
            new JSONObject(inputString);
            isjson=true;

        } catch (JSONException e) {
            //Do nothing here
        }

        return isjson;
    }

    /**
     * All ApiRequestTask replies arrive here. The body must be JSON with a ValidationSuccess flag,
     * or the exception ends in the error dialog. The tag chooses the branch, and null is returned
     * because the interface type is Void.
     */
    @Override
    public Void onResult(String result, int tag) {

        try
        {

            JSONObject serverResponse = new JSONObject(result);
            Boolean status=serverResponse.getBoolean("ValidationSuccess");

            if (status) {
                // Each returned row is inserted into CC_UNPAID_INV, then the whole table is read
                // back into invoices. The list mirrors the table, which loadUnpaidInvoices emptied
                // before sending the request.
                if (tag == unpaidRequestCode) {

                    JSONArray array = new JSONArray(serverResponse.getString("ReturnRows"));

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject temp = array.getJSONObject(i);

                        // Both dates are read from SHIFT_DATE. A value containing T keeps only the
                        // part before it and is reformatted from yyyy-MM-dd to dd-MMM-yyyy, and
                        // the delivery date is then set equal to the converted creation date. A
                        // value without T is kept raw for both.
                        String delDt = temp.getString("SHIFT_DATE");
                        String crDt = temp.getString("SHIFT_DATE");

                        if (delDt.indexOf("T") >= 0) {
                            delDt = AppUtils.convertDate(delDt.split("T")[0], "yyyy-MM-dd", "dd-MMM-yyyy");
                        }

                        if (crDt.indexOf("T") >= 0) {
                            crDt = AppUtils.convertDate(crDt.split("T")[0], "yyyy-MM-dd", "dd-MMM-yyyy");
                            delDt = crDt;
                        }

                        // Values are bound through ? placeholders, so the JSON strings are passed
                        // as parameters, not spliced into the SQL text.
                        String sqlTxn = "INSERT INTO  CC_UNPAID_INV (UI_ORD_REF ,UI_INV_NO ,UI_AMOUNT ,UI_DEL_DT ,UI_CR_DT,UI_INV_ID,UI_ALLOW_ADD ) " +
                                "VALUES (?,?,?,?,?,?,?);";

                        //Execute sql insert/update query
                        SQLiteDatabase db = session.getDatabaseFromContext(ActivityAppPayment.this);
                        db.execSQL(sqlTxn, new Object[]{temp.getString("MOB_ORDER_NO"), temp.getString("INV_DOC_NO"),
                                temp.getString("NET_AMOUNT"), delDt, crDt, temp.getString("INV_HEADER_ID"),
                                temp.getString("EDIT_STATUS")});

                    }

                    invoices.clear();

                    //Load orders from temp sql table
                    SQLiteDatabase db = session.getDatabaseFromContext(ActivityAppPayment.this);
                    String dataQuery="SELECT UI_ORD_REF ,UI_INV_NO ,UI_AMOUNT ,UI_DEL_DT ,UI_CR_DT,UI_INV_ID,UI_ALLOW_ADD  FROM CC_UNPAID_INV ";
                    Cursor cursor = db.rawQuery(dataQuery, null);

                    // Rows are read in cursor order and every invoice starts unselected. The
                    // amount is re-formatted with AppUtils.formatDecimal at 2 decimal places, and
                    // UI_ALLOW_ADD becomes editStatus, which the adapter uses to block selection
                    // when it is "0".
                    if (cursor.getCount()>0)
                    {
                        // loop through the cursor (result set) and build the objects
                        cursor.moveToFirst();
                        for (int i=0;i<cursor.getCount();i++)
                        {
                            invoices.add(new Invoice(cursor.getString (cursor.getColumnIndexOrThrow("UI_ORD_REF")),
                                    cursor.getString (cursor.getColumnIndexOrThrow("UI_DEL_DT")),
                                    AppUtils.formatDecimal(Double.valueOf(cursor.getString (cursor.getColumnIndexOrThrow("UI_AMOUNT"))),2),
                                    cursor.getString (cursor.getColumnIndexOrThrow("UI_INV_ID")),
                                    false,
                                    cursor.getString (cursor.getColumnIndexOrThrow("UI_ALLOW_ADD"))));

                            // move the cursor to next
                            cursor.moveToNext();
                        }

                        //Trigger the adapter refresh event
                        invoiceAdapter.notifyDataSetChanged();
                    }

                    //Clear the cursor from memory to avoid leak
                    cursor.close();

                    //Update total
                    updateTotals();

                    // An empty result is reported as an error only after the list and totals have
                    // been refreshed, so the screen already shows zero invoices.
                    if (invoices.size()<=0) {
                        throw new Exception("No invoices available for payment");
                    }


                }
                else if (tag==walletRequestCode)
                {
                    // walletBalance comes from the WALLET_AMOUNT string. The label shows the
                    // Double's own text, so 50 is displayed as "Available Wallet : 50.0 AED".
                    JSONObject tempObj=serverResponse.getJSONObject("ReturnRow");
                    walletBalance=Double.valueOf(tempObj.getString("WALLET_AMOUNT"));
                    walletText.setText("Available Wallet : "+walletBalance + " AED");
                }
                else if (tag==walletPayRequestCode)
                {
                    // Here ReturnRow is read as a string and parsed a second time, while the
                    // wallet-balance branch reads it directly as an object.
                    String returnRow=serverResponse.getString("ReturnRow");
                    JSONObject walletReturn = new JSONObject(returnRow);

                    // Example: payAmount 120 and walletAmount 20 start the gateway for 100, using
                    // REF_NO as the order id, and the pay button stays disabled. A wallet amount
                    // of 120 takes the completion branch instead.
                    if (walletAmount<payAmount) {
                        startGatewayPayment(payAmount-walletAmount, walletReturn.getString("REF_NO"));
                    }

                    else
                    {
                        // Paid entirely from the wallet: the pay button stays disabled, the
                        // completion screen opens for a result, and the wallet balance is read
                        // again.
                        setPayEnabled(false);
                        //Redirect to completion page
                        String paymentRef="Payment Ref# - "+walletReturn.getString("REF_NO");
                        String responseMsg="Payment Completed Successfully.\n "+paymentRef;
                        Intent completionIntent = new Intent(ActivityAppPayment.this, ActivityAppPaymentCompleted.class);
                        completionIntent.putExtra("msg", responseMsg);
                        startActivityForResult(completionIntent, paymentResultRequestCode);
                        loadWalletBalance();
                    }

                }
                else if (tag==statusRequestCode)
                {
                    // getString throws when ReturnRows is missing, which sends control to the
                    // catch and skips both reloads.
                    serverResponse.getString("ReturnRows");

                    //Reload the invoice list and the wallet balance after the status update
                    loadUnpaidInvoices();
                    loadWalletBalance();
                }

            }
            else
            {
                // Any failed validation re-enables the pay button so the user can try again.
                setPayEnabled(true);

                //Error code returned when no records are found
                if (tag==unpaidRequestCode  && serverResponse.getDouble("ErrorCode")==963538034524748.0) {
                    throw new Exception("No records found.");

                } else
                {

                    // A failed status update shows no dialog and only reloads the invoice list.
                    // Other tags show ErrorString unless it is the literal text "null", while an
                    // unpaid-invoice request failing with the specific code above shows "No
                    // records found." instead.
                    if (tag!=statusRequestCode)
                    {

                        if (!serverResponse.getString("ErrorString").equalsIgnoreCase("null"))
                        {
                            throw new Exception(serverResponse.getString("ErrorString"));
                        }
                    }
                    else
                    {
                        //Reload the invoice list after the status update
                        loadUnpaidInvoices();
                    }
                }
            }

        }
        catch (Exception e)
        {
            ActivityDialogs.showErrorDialog(ActivityAppPayment.this,
                    "Sparkle Laundry",
                    e.getMessage());
        }

        return null;
    }

    /**
     * Called through the ApiCallTask listener registered in onCreate once the SDK finishes, with
     * the raw gateway response read from the ApiCallTask singleton.
     */
    @Override
    public void onPaymentReturned()
    {
            try
            {

                String rawInput=ApiCallTask.getInstance().getResponse();
                // Starts from the order id stored by startGatewayPayment and the "NA" markers,
                // which survive only when the response is not JSON. Both branches reach
                // updatePaymentStatus, so each return sends one status request unless an exception
                // occurs first.
                String orderId=this.orderId;
                String status="0";

                String txnId="NA";
                String refNo="NA";
                String cardName="NA";
                String amount="";

            //Check if string is json or normal text

            if (isJson(rawInput)) {

                JSONObject jsonObject = new JSONObject(rawInput);

                // In a JSON reply, each missing key becomes an empty string rather than keeping
                // "NA". order_id from the reply replaces the stored id, so a reply without it
                // reports an empty reference.
                if (jsonObject.has("order_id")) {
                    orderId = jsonObject.getString("order_id");
                } else {
                    orderId = "";
                }

                if (jsonObject.has("tracking_id")) {
                    txnId = jsonObject.getString("tracking_id");
                } else {
                    txnId = "";
                }

                if (jsonObject.has("billing_name")) {
                    jsonObject.getString("billing_name");
                }

                if (jsonObject.has("card_name")) {
                    cardName = jsonObject.getString("card_name");
                } else {
                    cardName = "";
                }

                if (jsonObject.has("amount")) {
                    amount = jsonObject.getString("amount");
                } else {
                    amount = "";
                }

                if (jsonObject.has("bank_ref_no")) {
                    refNo = jsonObject.getString("bank_ref_no");
                } else {
                    refNo = "";
                }

                String orderStatus = "";

                if (jsonObject.has("order_status")) {
                    orderStatus = jsonObject.getString("order_status");
                } else {
                    orderStatus = "";
                }

                // Only order_status SUCCESS, compared ignoring case, counts as paid: status
                // becomes "1" and the completion screen opens. Any other value, including a
                // missing one, shows the failure dialog and leaves status at "0".
                if (orderStatus.equalsIgnoreCase("SUCCESS")) {
                    //Payment was successfull
                    String responseMsg="Payment Completed Successfully.\n Ref# - "+refNo;
                    status="1";

                    //Redirect to completion page
                    Intent completionIntent = new Intent(ActivityAppPayment.this, ActivityAppPaymentCompleted.class);
                    completionIntent.putExtra("msg", responseMsg);
                    startActivityForResult(completionIntent, paymentResultRequestCode);
                }
                else
                {
                    //Show the payment failed popup
                    ActivityDialogs.showErrorDialog(ActivityAppPayment.this, "Sparkle Laundry", "\n" + "Your payment request has been failed.\n");

                }

            }
            else
            {
                //Do something when string is not json
                status="0";
                // A non-JSON reply still reaches the server as a failed attempt, with status "0"
                // and the stored order id.
                txnId="NA";
                refNo="NA";
                cardName="NA";
                amount="";
            }

            //Update payment status
            updatePaymentStatus(orderId, txnId, refNo, amount, cardName, status);

        } catch (Exception e) {

                setPayEnabled(true);
                ActivityDialogs.showErrorDialog(ActivityAppPayment.this,
                        "Sparkle Laundry",
                        e.getMessage());

            }


    }

    /**
     * Handles the completion screen's result. RESULT_OK closes this payment screen; any other
     * result code reloads the invoice list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode==paymentResultRequestCode)
        {
            if (resultCode==RESULT_OK)
            {

                //Close the payment screen
                closeScreen();
            }
            else
            {
                //Reload the invoice list
                loadUnpaidInvoices();
            }
        }

    }

    /**
     * Order matters here: setContentView comes before any findViewById, session is set before any
     * load, and the adapter exists before loadUnpaidInvoices calls
     * invoiceAdapter.notifyDataSetChanged. The gateway listener is also registered before any
     * payment can start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //Call when activity is first created
        super.onCreate(savedInstanceState);

        // Window features must be requested before content is added, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // set the view from the layout resource
        setContentView(R.layout.activity_payment);

        //Set orientation fixed to portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //Register a callback for gateway
        ApiCallTask.getInstance().setListener(this);

        //Loading session informations
        session=AppConfig.getInstance(ActivityAppPayment.this);

        payButton=(Button)findViewById(R.id.btnPay);

        selectedTotalText=(TextView)findViewById(R.id.tvSelectedInvTotal);
        walletText=(TextView)findViewById(R.id.tvAvailableWallet);

        walletLabel=(TextView)findViewById(R.id.tvWallet);
        walletAmountInput=(EditText)findViewById(R.id.etWalletAmt);

        //Get recycler view and set layout manager
        invoiceList=(RecyclerView) findViewById(R.id.rv_invoices);
        layoutManager =new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        invoiceList.setLayoutManager(layoutManager);
        invoiceList.setItemAnimator(new DefaultItemAnimator());
        invoiceList.addItemDecoration( new DividerItemDecoration(invoiceList.getContext(), layoutManager.getOrientation()));

        walletText.setText("Available Wallet : 0.00 AED");
        walletLabel.setText("Wallet to be used");

        // The adapter receives the activity's own invoices list, so later changes to that list
        // show up in its rows.
        invoiceAdapter = new InvoiceAdapter(this,invoices);

        invoiceList.setAdapter(invoiceAdapter);

        //Start loading unpaid invoices
        loadUnpaidInvoices();

        setupPayButton();
        watchWalletInput();

        loadWalletBalance();

        setupHeader();
        // The final updateTotals shows zero totals and leaves the pay button disabled until an
        // invoice is selected.
        updateTotals();
    }

    /**
     * The back key is intercepted so leaving the screen uses closeScreen's animation, and
     * returning true skips the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        //Perform back button feature
        if ( keyCode == KeyEvent.KEYCODE_BACK )
        {
            closeScreen();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true when either the mobile or the Wi-Fi network is connected or connecting. These
     * two network types are the only ones queried.
     */
    public Boolean isOnline() {
        //method to check if active internet connection available or not
        Boolean isInternet = false;
        ConnectivityManager cm=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean is3g = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
        boolean isWifi = wifiInfo != null && wifiInfo.isConnectedOrConnecting();
        if(!is3g && !isWifi)
        {
            isInternet = false;
        }

        else
        {
            isInternet = true;
        }
        return isInternet;
    }


    /**
     * Row model for one unpaid invoice. amount holds the formatted string that updateTotals
     * parses, selected is toggled by the adapter, and editStatus "0" marks an invoice that cannot
     * be newly selected.
     */
    public class Invoice
    {
        public String orderId;
        public String deliveryDate;
        public String amount;
        public String invoiceHeaderId;
        public boolean selected;
        public String editStatus;

        public Invoice(String orderId,String deliveryDate,String amount,String invoiceHeaderId,boolean isSelected,String editStatus)
        {
            this.orderId=orderId;
            this.deliveryDate=deliveryDate;
            this.amount=amount;
            this.invoiceHeaderId=invoiceHeaderId;
            setSelected(isSelected);
            this.editStatus=editStatus;
        }

        /**
         * These accessors are private but still reachable from the activity and the adapter,
         * because all three are nested in the same outer class.
         */
        private Boolean isSelected()
        {
            return selected;
        }

        private void setSelected(Boolean isSelec)
        {
            this.selected=isSelec;
        }
    }

    /**
     * Binds the shared invoices list to rows. Row clicks change selection and call the activity's
     * updateTotals, so the totals and the pay button follow each toggle.
     */
    public class InvoiceAdapter extends RecyclerView.Adapter<InvoiceAdapter.InvoiceViewHolder> {

        private Context context;
        private List<Invoice> invoices;

        public InvoiceAdapter(Context context, List<Invoice> invoices) {
            this.context = context;
            this.invoices = invoices;
        }

        @Override
        public void onBindViewHolder(InvoiceAdapter.InvoiceViewHolder holder, final int position) {
            try
            {

                // The bound position is stored in each tag, and the click handlers read it back to
                // find their invoice.
                holder.itemView.setTag(Integer.valueOf(position));
                holder.checkBox.setTag(Integer.valueOf(position));
                holder.itemsButton.setTag(Integer.valueOf(position));

                Invoice invoice = invoices.get(position);
                holder.checkBox.setText(invoice.orderId);
                holder.itemText.setText(invoice.orderId);
                holder.dateText.setText(invoice.deliveryDate);
                holder.statusText.setText(invoice.amount);
                holder.checkBox.setChecked(invoice.isSelected());
                // The checkbox only displays the state. Making it unclickable leaves the row click
                // as the single way to toggle selection.
                holder.checkBox.setClickable(false);


                // Rows with editStatus "0" get a highlight. Other rows have the background cleared
                // so a recycled view does not keep an old highlight.
                if (invoice.editStatus.equalsIgnoreCase("0"))
                {
                    holder.itemView.setBackgroundColor( getResources().getColor(R.color.btnred_light));
                }
                else
                {
                    holder.itemView.setBackground(null);
                }

                //Toggle invoice selection on row click
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Blocks selecting an unselected on-hold invoice, but an invoice that is
                        // already selected can still be deselected. For example, a row with
                        // editStatus "0" shows the hold message when tapped while unselected.
                        try
                        {
                            //Position stored in the view tag
                            Integer clickedPosition = Integer.valueOf(v.getTag().toString());
                            //Get clicked invoice
                            Invoice selectedInvoice = invoices.get(clickedPosition);

                            //if not selected and order is not in addable status then show the status error
                            if (!selectedInvoice.isSelected() && selectedInvoice.editStatus.equals("0"))
                            {
                                throw new Exception("Selected invoice is on hold due to payment issue.Please check after some time.");
                            }

                            //Toggle selection
                            selectedInvoice.setSelected(selectedInvoice.isSelected()?false:true);

                            //Update the totals
                            updateTotals();
                            // Rebinds every row so each checkbox matches its invoice's selected
                            // flag after the toggle.
                            notifyDataSetChanged();

                        }
                        catch (Exception e)
                        {
                            ActivityDialogs.showErrorDialog(ActivityAppPayment.this,
                                    "Sparkle Laundry",
                                    e.getMessage());
                        }




                    }
                });

                //Open invoice item view
                holder.itemsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Opens the garment screen for the tapped invoice, passing invoiceHeaderId
                        // as EXTRA_ORDER_ID and using a slide-in animation.
                        try
                        {
                            //Position stored in the view tag
                            Integer clickedPosition = Integer.valueOf(v.getTag().toString());
                            //Get clicked invoice
                            Invoice selectedInvoice = invoices.get(clickedPosition);

                            Intent payScreenIntent = new Intent(ActivityAppPayment.this, ActivityAppPaymentGarments.class);

                            Bundle garmentBundle = ActivityOptions.makeCustomAnimation(getApplicationContext(),
                                    R.anim.slide_from_right, R.anim.no_movement).toBundle();

                            //Pass required parameters to child activity
                            payScreenIntent.putExtra("EXTRA_ORDER_ID", selectedInvoice.invoiceHeaderId);

                            //Open the garment activity by using bundle properties
                            startActivity(payScreenIntent,garmentBundle);

                        }
                        catch (Exception e)
                        {
                            ActivityDialogs.showErrorDialog(ActivityAppPayment.this,
                                    "",
                                    e.getMessage());
                        }
                    }

                });

            }
            catch (Exception e)
            {
                ActivityDialogs.showErrorDialog(ActivityAppPayment.this,
                        "",
                        e.getMessage());
            }
        }


        @Override
        public InvoiceAdapter.InvoiceViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.list_order_payment,viewGroup,false);

            return new InvoiceAdapter.InvoiceViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return invoices.size();
        }

        /**
         * Caches the row's views once at creation so onBindViewHolder can fill them without
         * looking them up again.
         */
        public class InvoiceViewHolder extends RecyclerView.ViewHolder {

            CheckBox checkBox;
            TextView itemText;
            TextView statusText;
            TextView dateText;
            ImageButton itemsButton;
            TextView invoiceIdText;

            public InvoiceViewHolder(View itemView) {
                super(itemView);

                checkBox = (CheckBox)itemView.findViewById(R.id.chkOrder);
                itemText = (TextView)itemView.findViewById(R.id.tvOrderItem);
                statusText = (TextView)itemView.findViewById(R.id.tvOrderStatus);
                dateText = (TextView)itemView.findViewById(R.id.tvPickupDate);
                itemsButton = (ImageButton)itemView.findViewById(R.id.btnItems);
                invoiceIdText = (TextView)itemView.findViewById(R.id.tvInvoiceId);

            }
        }
    }
}
