/*
 * Runs the startup splash: it prepares the local SQLite store, downloads server settings,
 * optionally rechecks a signed-in customer, and then decides which screen to open. Two paths run
 * side by side. One is a timer that rechecks dataLoaded every splashDelay milliseconds. The other
 * is a callback chain: install referrer setup, prepareDatabase, createSchema, fetchSettings,
 * checkLoginState and, for a signed-in user, validateCustomer with handleLoginResponse. The chain
 * ends by setting dataLoaded, after which the timer moves on to checkAppVersion and
 * openNextScreen. Shared fields such as userValidated and showAdvert are written by the chain and
 * read when the next activity is chosen.
 */
package com.dalnonix.champions;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.AppConfig;
import app.core.AppUtils;
import app.core.LoadListener;
import app.core.ActivityDialogs;

/**
 * Splash activity whose fields are the only state passed between its asynchronous steps, so each
 * step reads what an earlier callback wrote.
 */
public class ActivityAppLoading extends AppCompatActivity {
    /**
     * Shared AppConfig instance that the steps below read and update; it holds the database
     * handle, the stored phone and profile values, the base URL and the currency.
     */
    AppConfig database;
    /**
     * Poll interval in milliseconds for scheduleProceed; with 2000, a chain that finishes at 2.5 s
     * is noticed at the 4 s tick, so the next screen opens then.
     */
    int splashDelay=2000;
    /**
     * Database file checked once in prepareDatabase; whether it exists decides if createSchema
     * rebuilds CC_USER.
     */
    File localFile ;
    /**
     * Set true by whichever branch ends the startup chain, error branches included;
     * proceedIfLoaded waits on it before leaving the splash.
     */
    Boolean dataLoaded=false;
    /**
     * True only when the server password matches the stored one in handleLoginResponse; it picks
     * home over sign-in and is passed on as the USER_VALIDATED extra.
     */
    Boolean userValidated=false;
    /**
     * Filled from the ANDROID_ADV_DISP setting in openNextScreen.
     */
    Boolean showAdvert=false;
    /**
     * Set when CC_USER has a row; cleared by prepareDatabase before each schema run.
     */
    Boolean hasUser=false;
    /**
     * Created on the thread that builds the activity, so posted checks run on that thread;
     * onDestroy removes any still pending.
     */
    Handler splashHandler=new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is reported as a long toast carrying its message.
        try {
            super.onCreate(savedInstanceState);
            getIntent();
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_main);
            // The database handle must exist before localFile is built from its path and before
            // any later step queries it.
            database = AppConfig.getInstance(this);
           // Registers the OneSignal handler for opened notifications, routing them to
           // onNotificationEvent.
           OneSignal.setNotificationOpenedHandler(ActivityAppLoading::onNotificationEvent);
            localFile = new File(database.getDbPath());
            end();
            end();
            // The poll is started before the network check, so it keeps running even while the
            // offline dialog is shown; without dataLoaded it never advances.
            scheduleProceed();
            AppUtils.isNetworkAvailable(this);
            // The startup chain begins only with a network connection; offline, the dialog's
            // onLoadEnd closes the activity.
            if (AppUtils.isNetworkAvailable(this))
                initInstallReferrer();
            else
                ActivityDialogs.showQuestionDialog(this, "No Internet", "Device not connected to network",R.drawable.x128, new LoadListener() {
                    @Override
                    public void onLoadStart() {
                    }
                    @Override
                    public void onLoadEnd() {
                        finish();
                    }
                });
        }
        catch(Exception ce)
        {
            Toast.makeText(getBaseContext(),ce.getMessage(),Toast.LENGTH_LONG).show();
        }
    }
    private static void onNotificationEvent(OSNotificationOpenedResult result) {
        result.getAction().getActionId();
        String.valueOf(result.getAction().getType());
    }
    public static void end() {
    }
    /**
     * Connects to the install referrer service; once setup finishes, with any response code, the
     * finally block starts prepareDatabase, so the rest of startup hangs on this callback
     * arriving.
     */
    private void initInstallReferrer()
    {
        InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                try {
                    // On the first OK connection the firstrun preference is set to false with a
                    // synchronous commit, so later launches skip this block and go straight to
                    // prepareDatabase.
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK
                            && getSharedPreferences("com.dalnonix.champions",MODE_PRIVATE).getBoolean("firstrun", true)) {
                        getSharedPreferences("com.dalnonix.champions", MODE_PRIVATE).edit().putBoolean("firstrun", false).commit();
                        referrerClient.getInstallReferrer().getInstallReferrer();
                        referrerClient.endConnection();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                }
                finally
                {
                    // Runs whether the block above succeeded, threw, or saw a response code other
                    // than OK, keeping startup moving.
                    prepareDatabase();
                }
            }
            @Override
            public void onInstallReferrerServiceDisconnected() { }
        });
    }
    /**
     * Asks the server whether the stored phone belongs to an active customer. The body is a paged
     * search for one row on page 1, with CS_PHONE_NO equal to the stored phone and CS_IS_ACTIVE
     * equal to Y joined by AND, and an empty ordering list.
     */
    private void validateCustomer(String lsURL) {
        try {
            JSONObject postData = new JSONObject();
            postData.put("PageNo", 1);
            postData.put("RowCount", 1);
            JSONObject searchObj1 = new JSONObject();
            JSONArray arrSearch = new JSONArray();

            searchObj1.put("ConditionRow", "WHERE");
            searchObj1.put("QueryColumn", "CS_PHONE_NO");
            searchObj1.put("SearchTextList", new JSONArray());
            searchObj1.put("SearchText", database.getPhone());
            searchObj1.put("SearchText1", "");
            searchObj1.put("ConditionColumn", "=");
            searchObj1.put("DataType", "STRING");
            arrSearch.put(searchObj1);

            searchObj1 = new JSONObject();
            searchObj1.put("ConditionRow", "AND");
            searchObj1.put("QueryColumn", "CS_IS_ACTIVE");
            searchObj1.put("SearchTextList", new JSONArray());
            searchObj1.put("SearchText", "Y");
            searchObj1.put("SearchText1", "");
            searchObj1.put("ConditionColumn", "=");
            searchObj1.put("DataType", "STRING");
            arrSearch.put(searchObj1);

            postData.put("Search", arrSearch);

            JSONArray arrOrderBy = new JSONArray();

            postData.put("OrderBy", arrOrderBy);
            // The reply arrives asynchronously. Success goes to handleLoginResponse, which sets
            // dataLoaded; an error shows a dialog and sets dataLoaded itself, so the splash still
            // moves on to checkAppVersion.
            new HttpRequestTask(ActivityAppLoading.this,new HttpRequestTask.ResponseListener() {
                @Override
                public void onSuccess(String response) {
                    handleLoginResponse(response);
                }
                @Override
                public void onError(String error) {
                    ActivityDialogs.showErrorDialog(ActivityAppLoading.this,"Bright Wash",error);
                    dataLoaded = true;
                }
            },lsURL,postData,HttpRequestTask.defaultRequestType).execute();
        }
        catch (Exception ce)
        {
        }

    }
    /**
     * hasUser is cleared first so that checkLoginState alone decides it from CC_USER once the
     * tables are ready.
     */
    private void prepareDatabase()
    {
        try
        {
            hasUser=false;
            // Passing whether the file already existed lets a brand-new install skip the CC_USER
            // copy-and-rebuild step.
            createSchema(localFile.exists());
        }
        catch (Exception ce)
        {
            ActivityDialogs.showErrorDialog(this,"",ce.getMessage());
        }
    }
    /**
     * Looks the table up in sqlite_master and drops it only if found, so naming a table that was
     * never created does nothing instead of raising an SQL error.
     */
    private void dropTableIfExists(String table)
    {
        boolean hasTable=false;
        try
        {
            String query=" SELECT name FROM sqlite_master WHERE type='table' AND name='" + table + "'";
            Cursor dbCursor = database.getDatabaseFromContext(this).rawQuery(query, null);
            if(dbCursor.getCount()>0)
            {
                dbCursor.moveToFirst();
                hasTable=true;
            }
            dbCursor.close();
            if(hasTable)
            {
                query="DROP TABLE " + table;
                database.getDatabaseFromContext(this).execSQL(query);
            }
        }
        catch (Exception ce)
        {
            ActivityDialogs.showErrorDialog(this,"",ce.getMessage());
        }

    }
    /**
     * Brings the local schema to the shape the rest of the app expects, then hands over to
     * fetchSettings. An exception here ends in the toast below, and the settings download is then
     * not started.
     */
    private void createSchema(Boolean update)
    {
        try
        {
            end();
            String query="";
            // USER_DOB must exist before the copy below because both INSERT ... SELECT statements
            // name it; when CC_USER does not exist yet, addColumnIfMissing leaves it alone.
            addColumnIfMissing("CC_USER","USER_DOB","TEXT");
            // For an existing database, CC_USER is rebuilt with its rows kept. Rows are copied to
            // TEMP_CC_USER, the table is dropped and recreated with the current column list, the
            // rows are copied back, and the temporary table is dropped.
            if(update) {
                database.getDatabaseFromContext(this).execSQL("CREATE TABLE IF NOT EXISTS TEMP_CC_USER (USER_PHONE TEXT, USER_PWD TEXT,USERFIRST_NAME VARCAHR,USERSECOND_NAME VARCAHR,USER_EMAIL VARCAHR,USER_VERIFICATION VARCAHR,USER_LOGIN VARCAHR,USER_SERVER_SYS_ID TEXT,USER_REGISTER_DATE TEXT,USER_MIGRATED TEXT,USER_PWD_CHNG_DATE TEXT ,USER_PWD_REQUEST TEXT ,USER_CREATED_DATE TEXT,USER_UPDATED_DATE TEXT,USER_TYPE TEXT,USER_DOB TEXT)");
                query="INSERT INTO  TEMP_CC_USER (USER_PHONE , USER_PWD ,USERFIRST_NAME ,USERSECOND_NAME ,USER_EMAIL ,USER_VERIFICATION ,USER_LOGIN ,USER_SERVER_SYS_ID ,USER_CREATED_DATE,USER_TYPE,USER_REGISTER_DATE,USER_MIGRATED,USER_PWD_CHNG_DATE,USER_PWD_REQUEST,USER_UPDATED_DATE,USER_DOB) SELECT USER_PHONE , USER_PWD ,USERFIRST_NAME ,USERSECOND_NAME ,USER_EMAIL ,USER_VERIFICATION ,USER_LOGIN ,USER_SERVER_SYS_ID ,USER_CREATED_DATE,USER_TYPE,USER_REGISTER_DATE,USER_MIGRATED,USER_PWD_CHNG_DATE,USER_PWD_REQUEST,USER_UPDATED_DATE,USER_DOB FROM CC_USER";
                database.getDatabaseFromContext(this).execSQL(query);
                dropTableIfExists("CC_USER");
                database.getDatabaseFromContext(this).execSQL("CREATE TABLE IF NOT EXISTS CC_USER (USER_PHONE TEXT, USER_PWD TEXT,USERFIRST_NAME VARCAHR,USERSECOND_NAME VARCAHR,USER_EMAIL VARCAHR,USER_VERIFICATION VARCAHR,USER_LOGIN VARCAHR,USER_SERVER_SYS_ID TEXT,USER_REGISTER_DATE TEXT,USER_MIGRATED TEXT,USER_PWD_CHNG_DATE TEXT ,USER_PWD_REQUEST TEXT ,USER_CREATED_DATE TEXT,USER_UPDATED_DATE TEXT,USER_TYPE TEXT,USER_DOB TEXT)");
                database.getDatabaseFromContext(this).execSQL("INSERT INTO  CC_USER(USER_PHONE , USER_PWD ,USERFIRST_NAME ,USERSECOND_NAME ,USER_EMAIL ,USER_VERIFICATION ,USER_LOGIN ,USER_SERVER_SYS_ID ,USER_CREATED_DATE,USER_TYPE,USER_REGISTER_DATE,USER_MIGRATED,USER_PWD_CHNG_DATE,USER_PWD_REQUEST,USER_UPDATED_DATE,USER_DOB) SELECT USER_PHONE , USER_PWD ,USERFIRST_NAME ,USERSECOND_NAME ,USER_EMAIL ,USER_VERIFICATION ,USER_LOGIN ,USER_SERVER_SYS_ID ,USER_CREATED_DATE,USER_TYPE,USER_REGISTER_DATE,USER_MIGRATED,USER_PWD_CHNG_DATE,USER_PWD_REQUEST,USER_UPDATED_DATE,USER_DOB FROM TEMP_CC_USER ");
                database.getDatabaseFromContext(this).execSQL("DROP TABLE TEMP_CC_USER");
            }
            // These tables are dropped on every start and recreated empty below; CC_SETUP is
            // refilled by fetchSettings.
            dropTableIfExists("CC_AVAILABLE_PROMOS");
            dropTableIfExists("CC_SELECTED_PROMOS");
            dropTableIfExists("CC_PRICE_LIST");
            dropTableIfExists("CC_UNPAID_INV");
            dropTableIfExists("CC_SETUP");
            dropTableIfExists("CC_PAID_INVOICES");
            dropTableIfExists("CC_CURRENT_ORDER");

            // Older CC_PICK_ADDRESS tables gain the area and coordinate columns; on a fresh
            // database the CREATE statement below already includes them.
            addColumnIfMissing("CC_PICK_ADDRESS","PICK_AREA_ID","TEXT");
            addColumnIfMissing("CC_PICK_ADDRESS","PICK_LATT","TEXT");
            addColumnIfMissing("CC_PICK_ADDRESS","PICK_LONG","TEXT");

            // IF NOT EXISTS makes each statement harmless for tables kept from an earlier run,
            // while it recreates the tables dropped above.
            query="CREATE TABLE IF NOT EXISTS CC_USER (USER_PHONE TEXT, USER_PWD TEXT,USERFIRST_NAME VARCAHR,USERSECOND_NAME VARCAHR,USER_EMAIL VARCAHR,USER_VERIFICATION VARCAHR,USER_LOGIN VARCAHR,USER_SERVER_SYS_ID TEXT,USER_REGISTER_DATE TEXT,USER_MIGRATED TEXT,USER_PWD_CHNG_DATE TEXT ,USER_PWD_REQUEST TEXT ,USER_CREATED_DATE TEXT,USER_UPDATED_DATE TEXT,USER_TYPE TEXT,USER_DOB TEXT)";
            database.getDatabaseFromContext(this).execSQL(query);
            query="CREATE TABLE IF NOT EXISTS CC_PICK_ADDRESS ( PICK_USER_PHONE TEXT,PICK_GEO_ADDRESS VARCAHR, PICK_ADDRESS1 VARCAHR,PICK_ADDRESS2 VARCAHR,PICK_REMARK VARCHAR,PICK_TYPE VARCAHR,PICK_LATT VARCHAR,PICK_LONG VARCHAR,PICK_AREA_ID TEXT)";
            database.getDatabaseFromContext(this).execSQL(query);
            query="CREATE TABLE IF NOT EXISTS CC_ORDER_DETAILS ( ORDER_NO VARCAHR,ORDER_USER_PHONE VARCAHR,ORDER_GEO_ADDRESS VARCAHR, ORDER_ADDRESS1 VARCAHR,ORDER_ADDRESS2 VARCAHR,ORDER_REMARK VARCHAR," +
                    "ORDER_TYPE VARCAHR,ORDER_DATE VARCAHR,ORDER_CUST_LATT TEXT,ORDER_CUST_LONG TEXT,ORDER_PICKUP_DT TEXT,ORDER_PICKUP_TIME_ID TEXT,ORDER_STATUS TEXT," +
                    "ORDER_ADD_TYPE TEXT,ORDER_ALLOC_STATUS VARCHAR,ORDER_AREA_ID VARCHAR)";
            database.getDatabaseFromContext(this).execSQL(query);
            query="CREATE TABLE IF NOT EXISTS CC_PICKUP_TIME ( CPT_SYS_ID TEXT,CPT_TIME_FROM TEXT,CPT_TIME_TO TEXT, CPT_IS_ACTIVE TEXT,CPT_AMPM TEXT,CPT_TIME_STRING TEXT,CPT_AREA_ID VARCHAR)";
            database.getDatabaseFromContext(this).execSQL(query);
            query="CREATE TABLE IF NOT EXISTS CC_SETUP ( CS_CODE TEXT,CS_VALUE TEXT,CS_DESC TEXT, CS_APP_VERSION TEXT,CS_CR_DT TEXT,CS_IS_VALID TEXT)";
            database.getDatabaseFromContext(this).execSQL(query);
            query="CREATE TABLE IF NOT EXISTS CC_SHOP_LOCATIONS (LOC_ID TEXT,LOC_CODE TEXT,LOC_NAME TEXT,LOC_ADDRESS TEXT,LOC_PHONE TEXT,LOC_LATT TEXT,LOC_LONG TEXT)";
            database.getDatabaseFromContext(this).execSQL(query);
            query="CREATE TABLE IF NOT EXISTS CC_BILLING_ADDRESS (BILL_NAME TEXT,BILL_ADDRESS TEXT,BILL_CITY TEXT,BILL_STATE TEXT,BILL_ZIP TEXT,BILL_COUNTRY TEXT,BILL_TELEPHONE TEXT,BILL_EMAIL TEXT)";
            database.getDatabaseFromContext(this).execSQL(query);
            query="CREATE TABLE IF NOT EXISTS CC_PAID_INVOICES (PI_ID TEXT,PI_INV_NO TEXT,PI_INV_AMT TEXT,PI_ORDER_ID TEXT,PI_TRACKING_ID TEXT,PI_BANK_REF TEXT,PI_CR_DT TEXT,PI_REMARKS TEXT,PI_UPLOAD_YN TEXT DEFAULT 'N',PI_WALLET_AMT TEXT,PI_CARD_AMT TEXT,PI_CARD_NAME TEXT)";
            database.getDatabaseFromContext(this).execSQL(query);
            query="CREATE TABLE IF NOT EXISTS CC_UNPAID_INV (UI_ORD_REF TEXT,UI_INV_NO TEXT,UI_INV_ID TEXT,UI_AMOUNT TEXT,UI_DEL_DT TEXT,UI_CR_DT TEXT,UI_ALLOW_ADD TEXT)";
            database.getDatabaseFromContext(this).execSQL(query);

            query="CREATE TABLE IF NOT EXISTS CC_AVAILABLE_PROMOS (_id integer primary key autoincrement,AP_PROMO_ID TEXT,AP_IMAGE_BIG TEXT,AP_IMAGE_SMALL TEXT,AP_IS_REFER TEXT,AP_PROMO_NAME TEXT,AP_PROMO_DESC TEXT,AP_IS_APPLIED_AUTO TEXT,AP_CUST_SPECIFIC TEXT,AP_PROMO_TYPE TEXT,AP_SELECTED_NOT_ADD TEXT,AP_IS_SHOW TEXT,AP_PRC_CODE TEXT)";
            database.getDatabaseFromContext(this).execSQL(query);
            query="CREATE TABLE IF NOT EXISTS CC_SELECTED_PROMOS (_id integer primary key autoincrement,SP_PROMO_ID TEXT,SP_PROMO_NAME TEXT,"
                    + " PROMO_TYPE TEXT,PROMO_CODE TEXT,SP_SELECTED_NOT_ADD TEXT,SP_IS_APPLIED_AUTO TEXT,SP_IS_SHOW TEXT)";
            database.getDatabaseFromContext(this).execSQL(query);
            query="CREATE TABLE IF NOT EXISTS CC_PRICE_LIST (_id integer primary key autoincrement,PL_GROUP_NAME TEXT,PL_ITEM_NAME TEXT,"
                    + " PL_ITEM_ID TEXT,PL_IRONING_PRICE TEXT,PL_DRYCLEANING_PRICE TEXT)";
            database.getDatabaseFromContext(this).execSQL(query);
            query="CREATE TABLE IF NOT EXISTS CC_CURRENT_ORDER (_id integer primary key autoincrement,CO_NO TEXT,CO_LATT TEXT,"
                    + " CO_LONG TEXT,CO_GEO_ADDRESS TEXT,CO_ADD1 TEXT,CO_ADD2 TEXT,CO_ADD_TYPE TEXT,CO_REMARKS TEXT,CO_AREA_ID TEXT,CO_PICK_DATE TEXT,CO_PICK_TIME_ID TEXT,CO_ALLOC_STATUS TEXT)";
            database.getDatabaseFromContext(this).execSQL(query);
            end();
            // The settings download starts only after every table exists, since its callback
            // writes CC_SETUP.
            fetchSettings();

        }
        catch (Exception ce)
        {
            Toast.makeText(getBaseContext(),ce.getMessage(),Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Posts one delayed check; proceedIfLoaded posts the next one itself, so this loop keeps a
     * single check pending at a time.
     */
    private void scheduleProceed()
    {
        splashHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                proceedIfLoaded();
            }
        }, splashDelay);

    }
    // Keeps polling until the startup data has been loaded.
    private void proceedIfLoaded()
    {
        // Once dataLoaded is true the loop stops reposting, so checkAppVersion runs once per pass
        // through this loop.
        if(dataLoaded==true)
            checkAppVersion();
        else
            scheduleProceed();
    }
    private void addColumnIfMissing(String tableName,String columnName,String colType)
    {
        try
        {
            String query ="PRAGMA table_info("+tableName+")";
            Cursor customer;
            customer = database.getDatabaseFromContext(this).rawQuery(query, null);
            boolean colExists= false;
            boolean tableExists= true;
            if(customer.getCount()>0)
            {
                customer.moveToFirst();
                do {
                    if(customer.getString(1).equalsIgnoreCase(columnName))
                        colExists=true;
                }while (customer.moveToNext());
            }
            else
                tableExists=false;
            customer.close();

           if(!colExists && tableExists) {
               query = "ALTER TABLE " + tableName + " ADD " + columnName + " NEW "+colType+";";
               database.getDatabaseFromContext(this).execSQL(query);
           }
        }
        catch (Exception ce)
        {
            ActivityDialogs.showErrorDialog(this,"",ce.getMessage());
        }

    }
    /**
     * Compares the server's AND_APP_VER setting with the installed versionCode. Example: with
     * AND_APP_VER 12, versionCode 10 and SKIP_VER Y, forceDownload becomes N and a yes/no dialog
     * appears; with SKIP_VER N it becomes Y and the store opens at once. A missing AND_APP_VER
     * leaves lVer at 0, so the next screen opens. A missing SKIP_VER row leaves forceDownload
     * empty, which takes the dialog path.
     */
    private void checkAppVersion() {
        try
        {
            int lVer=0;
            String forceDownload="";
            Cursor config = database.getDatabaseFromContext(this).rawQuery("SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE IN ( 'AND_APP_VER')", null);
            if(config.getCount()>0)
            {
                config.moveToFirst();
                lVer=Integer.parseInt(config.getString(0));
            }
            config.close();

            config = database.getDatabaseFromContext(this).rawQuery("SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE IN ( 'SKIP_VER')", null);
            if(config.getCount()>0)
            {
                config.moveToFirst();
                if(config.getString(0).equalsIgnoreCase("Y"))
                    forceDownload="N";
                else
                    forceDownload="Y";
            }
            config.close();

            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int verCode = pInfo.versionCode;
            if(lVer > verCode)
            {
                if(forceDownload.equals("Y"))
                {
                    openPlayStore();
                }
                else {
                    // The dialog's onLoadStart continues to the next screen and its onLoadEnd
                    // opens the store.
                    ActivityDialogs.showYesNoDialog(this, "New Version Available", "New app update available.Do you want to update now?", new LoadListener() {
                        @Override
                        public void onLoadStart() {
                            openNextScreen();
                        }

                        @Override
                        public void onLoadEnd() {
                            openPlayStore();
                        }
                    });
                }
            }
            else
            {
                openNextScreen();
            }
        }
        catch(Exception ce)
        {
            Toast.makeText(getBaseContext(),ce.getMessage(),Toast.LENGTH_LONG).show();
        }

    }
    /**
     * Chooses the next activity. The features screen wins whenever the COMMON_SETUPS preference
     * app_features_shown is N or absent, even with adverts on. Otherwise an ANDROID_ADV_DISP value
     * of Y opens the advert video, and without it userValidated picks home over sign-in. Example:
     * app_features_shown Y, ANDROID_ADV_DISP N and userValidated false open ActivityAppSignIn.
     */
    private void openNextScreen()
    {
        Intent newActivity;
        Cursor config=database.getDatabaseFromContext(this).rawQuery("SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE IN ( 'ANDROID_ADV_DISP')", null);
        if(config.getCount()>0)
        {
            config.moveToFirst();
            showAdvert=config.getString(0).equalsIgnoreCase("Y");
        }
        config.close();

        SharedPreferences common_setups = getSharedPreferences("COMMON_SETUPS", Context.MODE_PRIVATE);
        Boolean  featuresNotShown=common_setups.getString("app_features_shown","N").equalsIgnoreCase("N");

        // Clearing showAdvert here is what gives the features screen priority over the advert.
        if(featuresNotShown)
           showAdvert=false;

        if(showAdvert) {
            newActivity = new Intent(ActivityAppLoading.this, ActivityAppAdvVideo.class);
            newActivity.putExtra("USER_VALIDATED",userValidated);
        }
        else if(!featuresNotShown)
        {
            if(userValidated)
                newActivity = new Intent(ActivityAppLoading.this, ActivityAppHome.class);
            else
                newActivity = new Intent(ActivityAppLoading.this, ActivityAppSignIn.class);
        }
        else {
                newActivity= new Intent(ActivityAppLoading.this, ActivityAppFeature.class);
                newActivity.putExtra("USER_VALIDATED",userValidated);
        }

        startActivity(newActivity);
        // Finishing removes the splash from the back stack, so pressing back on the next screen
        // does not return here.
        finish();
    }
    /**
     * Builds a market details intent for this package and lists the activities that can handle it.
     * Each one whose class name contains com.google.android is launched by explicit component,
     * using a launcher-category main intent in a new task, and the splash is finished.
     */
    private void openPlayStore()
    {
        try {
            String appPackageName = getPackageManager().getPackageInfo(getPackageName(), 0).packageName; // getPackageName() from Context or Activity object
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + appPackageName));

            List<ResolveInfo> list= getPackageManager().queryIntentActivities(intent, 0);
            for (int i=0; i<list.size();i++) {
                ActivityInfo activityInfo = list.get(i).activityInfo;
                String activityName = activityInfo.name;
                if (activityName.contains("com.google.android")) {
                    ComponentName comp = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);

                    Intent mainIntent = new Intent(Intent.ACTION_MAIN, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));

                    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                    mainIntent.setComponent(comp);

                    startActivity(mainIntent);
                    finish();
                }
            }

        }
        catch (Exception e1) {
            Toast.makeText(ActivityAppLoading.this, "", Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * Downloads the server settings with no request body and mirrors them into CC_SETUP. Both the
     * success path, through its finally block, and the error path continue to checkLoginState, so
     * a failed download does not stall startup.
     */
    private void fetchSettings()
    {
        try
        {
            String lsURL = database.getBaseUrl() + database.getApiPath() + "TabMobileSettings/TabMobileSettingsRead";
            new HttpRequestTask(ActivityAppLoading.this,new HttpRequestTask.ResponseListener() {
                @Override
                public void onSuccess(String response) {
                    JSONObject jsonObject = null;
                    try
                    {
                        jsonObject = new JSONObject(response);
                        if (jsonObject.getBoolean("ValidationSuccess")) {
                            JSONArray output = jsonObject.getJSONArray("ReturnRows");
                            // Existing rows are deleted first, so the table holds exactly this
                            // response's rows plus the APP_VERSION row added below.
                            database.getDatabaseFromContext(ActivityAppLoading.this).execSQL("DELETE FROM CC_SETUP");
                            for(int i=0;i<output.length();i++) {
                                JSONObject jdata = output.getJSONObject(i);
                                ContentValues regValues = new ContentValues();
                                regValues.put("CS_CODE", jdata.getString("PCODE"));
                                regValues.put("CS_VALUE", jdata.getString("PVALUE"));
                                regValues.put("CS_DESC", jdata.getString("PDESC"));
                                regValues.put("CS_APP_VERSION", jdata.getString("PAPP_VERSION"));
                                regValues.put("CS_CR_DT", jdata.getString("PCREATED_DATE"));
                                regValues.put("CS_IS_VALID", jdata.getString("ROW_ISVALID"));
                                database.getDatabase().insert("CC_SETUP", null, regValues);
                            }
                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            String version = pInfo.versionName;
                            // Records the installed versionName under the APP_VERSION code.
                            String sql = "INSERT INTO CC_SETUP ( CS_CODE ,CS_VALUE ,CS_DESC , CS_APP_VERSION ,CS_CR_DT ,CS_IS_VALID ) VALUES ('APP_VERSION','"+ String.valueOf(version)+"','','1.0','','false'"+")";
                            database.getDatabaseFromContext(ActivityAppLoading.this).execSQL(sql);
                            Cursor config;

                            config=database.getDatabaseFromContext(ActivityAppLoading.this).rawQuery("SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE ='CURRENCY'", null);
                            if(config.getCount() > 0) {
                                config.moveToFirst();
                                database.setCurrency(config.getString(0));
                            }
                            config.close();

                            // MAINURLV2 replaces the base URL before checkLoginState runs, so
                            // validateCustomer builds its URL from this server-provided value.
                            config=database.getDatabaseFromContext(ActivityAppLoading.this).rawQuery("SELECT CS_VALUE FROM CC_SETUP WHERE CS_CODE ='MAINURLV2'", null);
                            if(config.getCount() > 0) {
                                config.moveToFirst();
                                database.setBaseUrl(config.getString(0));
                            }
                            config.close();
                        }
                        else
                            throw new Exception("Error : " + jsonObject.getString("ErrorString"));

                    }
                    catch (Exception ce)
                    {
                        ActivityDialogs.showErrorDialog(ActivityAppLoading.this,"Bright Wash",ce.getMessage());
                    }
                    finally{
                        checkLoginState();
                    }
                }
                @Override
                public void onError(String error) {
                    ActivityDialogs.showErrorDialog(ActivityAppLoading.this,"Bright Wash",error);
                    checkLoginState();
                }
            },lsURL,null,HttpRequestTask.defaultRequestType).execute();
        }
        catch(Exception ce)
        {
            Toast.makeText(getBaseContext(),ce.getMessage(),Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Applies the customer validation reply. Every ending sets dataLoaded except the invalid-user
     * branch, which finishes the activity instead. Under ValidationSuccess the profile is applied
     * only when the first row's TOKEN is -1; any other token still sets dataLoaded, with
     * userValidated left false.
     */
    private void handleLoginResponse(String response) {
        try{
            JSONObject jsonObject = new JSONObject(response);
            String outRows = jsonObject.getString("ReturnRows");
            JSONArray all_customers = new JSONArray(outRows);
            String pickCoordinate="";

            if (jsonObject.getBoolean("ValidationSuccess")) {
                JSONObject jsonCust = all_customers.getJSONObject(0);
                if (jsonCust.getString("TOKEN").equals("-1")) {
                    database.setPhone(jsonCust.getString("CS_PHONE_NO"));
                    database.setFirstName(jsonCust.getString("CS_NAME"));
                    database.setEmail(jsonCust.getString("CS_EMAIL_ID").replace("'", " "));
                    database.setServerSysId(jsonCust.getString("CS_SYS_ID"));

                    pickCoordinate="";
                    // A JSON null reads back as the string null, so it counts as no value.
                    // Example: CS_PICK_LAT null leaves lsLatt empty, and the stored pick address
                    // fills it in later.
                    if (jsonCust.has("CS_PICK_LAT")) {
                        if(!jsonCust.getString("CS_PICK_LAT").equalsIgnoreCase("null"))
                            pickCoordinate = jsonCust.getString("CS_PICK_LAT");
                    }
                    String lsLatt=pickCoordinate;
                    pickCoordinate="";
                    if (jsonCust.has("CS_PICK_LONG")) {
                        if(!jsonCust.getString("CS_PICK_LONG").equalsIgnoreCase("null"))
                            pickCoordinate = jsonCust.getString("CS_PICK_LONG");
                    }
                    String lsLong=pickCoordinate;
                    String lsAreaId="";

                    String lsPassword=jsonCust.getString("CS_PASSWORD");
                    database.setEmail(jsonCust.getString("CS_EMAIL_ID").replace("'", " "));

                    String pAddress1 = jsonCust.getString("CS_ADD1");
                    String pAddress2 = jsonCust.getString("CS_ADD2");
                    String pRemark = jsonCust.getString("CS_ADD3");
                    String pUserType = jsonCust.getString("CS_RESIDENT_TYPE");
                    String pDOB="";
                    if (jsonCust.has("CS_DOB")) {
                        pDOB = jsonCust.getString("CS_DOB").replace("'","");
                        pDOB=AppUtils.formatApiDate(pDOB);
                    }
                    String pCreatedDate =jsonCust.getString("CS_CREATED_DATE");

                    String pRegisterDate = "";
                    // The key name is looked for in the raw response text, not in the customer
                    // object.
                    if (response.contains("CS_REGISTER_DATE")) {

                        pRegisterDate = jsonCust.getString("CS_REGISTER_DATE");
                    }
                    String loginFlag="OUT";
                    // With no stored user row the local password stays 0, so the match below
                    // succeeds only if the server also sends 0.
                    String localPassword="0";
                    Cursor customer;
                    String query = "SELECT USER_PWD,USER_LOGIN FROM CC_USER WHERE USER_PHONE = ?";
                    customer = database.getDatabaseFromContext(this).rawQuery(query, new String[]{String.valueOf(database.getPhone())});
                    if (customer.getCount() > 0) {
                        customer.moveToFirst();
                        localPassword= customer.getString(0);
                        loginFlag= customer.getString(1);
                    }
                    customer.close();
                    // Validation is a plain string match of the stored password against
                    // CS_PASSWORD. On a match the local user and pick address are replaced;
                    // otherwise local data is left as it is.
                    userValidated=localPassword.equals(lsPassword);
                    if (userValidated) {
                        // CC_USER is emptied so it keeps a single row, the validated customer,
                        // with the previously stored login flag carried over.
                        database.getDatabaseFromContext(this).execSQL("DELETE FROM CC_USER");
                        ContentValues regValues = new ContentValues();
                        regValues.put("USER_PHONE", database.getPhone());
                        regValues.put("USER_PWD", lsPassword);
                        regValues.put("USERFIRST_NAME", database.getFirstName());
                        regValues.put("USERSECOND_NAME", "");
                        regValues.put("USER_EMAIL", database.getEmail());
                        regValues.put("USER_VERIFICATION", "Y");
                        regValues.put("USER_LOGIN", loginFlag);
                        regValues.put("USER_SERVER_SYS_ID", database.getServerSysId());
                        regValues.put("USER_CREATED_DATE", pCreatedDate);
                        regValues.put("USER_TYPE", pUserType);
                        regValues.put("USER_REGISTER_DATE", pRegisterDate);
                        regValues.put("USER_DOB", pDOB);
                        database.getDatabase().insert("CC_USER", null, regValues);
                        //user insert end

                        query="SELECT PICK_LATT,PICK_LONG,IFNULL(PICK_AREA_ID,'0') FROM CC_PICK_ADDRESS WHERE PICK_USER_PHONE = ?";
                        customer = database.getDatabaseFromContext(this).rawQuery(query, new String[]{String.valueOf(database.getPhone())});
                        if (customer.getCount() > 0){
                            customer.moveToFirst();
                            // Server coordinates take priority, and stored ones fill only blanks;
                            // an area id of 0 from IFNULL counts as none. Example: an empty server
                            // latitude and a stored 25.2 give lsLatt 25.2.
                            if(lsLatt.length()<=0)
                                lsLatt=customer.getString(0);
                            if(lsLong.length()<=0)
                                lsLong=customer.getString(1);
                            if(!customer.getString(2).equalsIgnoreCase("0"))
                                lsAreaId=customer.getString(2);
                        }
                        customer.close();

                        // The pick address table is cleared so it holds only this customer's
                        // single address row.
                        database.getDatabaseFromContext(this).execSQL("DELETE FROM CC_PICK_ADDRESS");
                        ContentValues localVals = new ContentValues();
                        localVals.put("PICK_USER_PHONE", database.getPhone());
                        localVals.put("PICK_GEO_ADDRESS", "");
                        localVals.put("PICK_ADDRESS1", pAddress1);
                        localVals.put("PICK_ADDRESS2", pAddress2);
                        localVals.put("PICK_REMARK", pRemark);
                        localVals.put("PICK_TYPE", pUserType);
                        localVals.put("PICK_LATT", lsLatt);
                        localVals.put("PICK_LONG", lsLong);
                        localVals.put("PICK_AREA_ID", lsAreaId);
                        database.getDatabase().insert("CC_PICK_ADDRESS", null, localVals);
                    }
                }
                dataLoaded = true;
            }
            else {
                // A TOKEN of zero or less throws, which lands in the catch that sets dataLoaded,
                // so the splash still proceeds; a positive token takes the branch below.
                if(Integer.parseInt(jsonObject.getJSONObject("ReturnRow").getString("TOKEN"))<=0)
                    throw new Exception("Error while loading application.");
                //
                // invalid user: the local database file is deleted and the screen is closed
                //
                File dbFile= new File(this.database.getDbPath());
                if(dbFile.exists()) {
                    dbFile.delete();
                }
                finish();
            }
        }
        catch (Exception ce)
        {
            // Any parse or database error still releases the poll, with userValidated as far as it
            // was set.
            dataLoaded = true;
        }
    }
    /**
     * Reads the first CC_USER row to get the stored phone and login flag, and tags the OneSignal
     * user with the phone under the key Mobile. It then validates the customer online when a user
     * exists and the flag is IN in any case; otherwise it sets dataLoaded directly.
     */
    private void checkLoginState()
    {

        try
        {
            String loginFlag="OUT";
            Cursor customer;
            String query = "SELECT USER_PHONE,USER_LOGIN FROM CC_USER";
            customer = database.getDatabaseFromContext(this).rawQuery(query, null);

            if (customer.getCount() > 0) {
                customer.moveToFirst();
                hasUser=true;
                database.setPhone(customer.getString(0));
                loginFlag= customer.getString(1);
            }
            customer.close();

            OneSignal.sendTag("Mobile",database.getPhone());
            if(hasUser && loginFlag.equalsIgnoreCase("IN"))
                validateCustomer(database.getBaseUrl() + "/BrightWashMobileWebAPI/api/TbCustomer/IsValidCustomer");
            else
                dataLoaded=true;

        }
        catch(Exception ce)
        {
            ActivityDialogs.showErrorDialog(this,"",ce.getMessage());
        }

    }
    @Override
    protected void onDestroy() {
        // A recreated splash polls on its own; this one's next check must not open a second screen.
        splashHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    /**
     * Back key-down returns false without calling the superclass, so the activity's default back
     * handling does not start from it; all other keys keep the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
