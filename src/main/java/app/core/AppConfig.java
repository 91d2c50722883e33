/*
 * Holds app-wide settings and cached user details as a lazily created singleton backed by a
 * private SQLite database. getInstance records the latest context on every call. On first use
 * only, it applies the endpoint, currency, live mode, page size and database path, replacing the
 * field defaults. The user getters read the first CC_USER row on demand and keep non-empty values
 * in memory, while the version getters ask the package manager. Code that touches the database or
 * version info must go through getInstance first, so that the context and path are set.
 */
package app.core;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.content.pm.PackageInfoCompat;

public class AppConfig extends Application {

    /**
     * Created by the first getInstance call and never reset afterwards.
     */
    private static AppConfig instance;

    /**
     * Static so that the lazy getters can reach the database and the package manager; each
     * getInstance call replaces it with the context passed in.
     */
    private static Context appContext;
    /**
     * Opened lazily, and the same handle is shared by getDatabase and getDatabaseFromContext.
     */
    SQLiteDatabase database = null;

    /**
     * Stays empty until initDbPath fills it from the context's database directory.
     */
    String dbPath = "";
    /**
     * The first getInstance call overwrites this base URL and the API path below with its own
     * values.
     */
    String baseUrl = "https://apps.vendor.example/MobileV2/";
    String apiPath = "MobileWebAPI/api/";
    String currency = "AED";
    String phone = "";
    String firstName = "";
    String email = "";
    String serverSysId = "";
    String userType = "USER";
    String userName = "";

    Integer versionCode = 0;
    Integer pageSize = 20;

    Boolean liveMode = false;
    /**
     * Evaluated when liveMode is still false, so caching starts off; getInstance then sets both
     * fields again.
     */
    Boolean cacheEnabled = liveMode;

    Double amount = 0.0;

    // Empty constructor
    private AppConfig() {
    }

    /**
     * Returns the shared instance, creating and initialising it on first use.
     * @param context context used for database access and version lookups
     * @return the shared instance
     */
    public static AppConfig getInstance(Context context) {
        // Replaced on every call, even after the instance exists, so later lookups use the most
        // recent context.
        appContext = context;
        if (instance == null) {
            instance = new AppConfig();

            instance.setCurrency("AED");
            instance.setBaseUrl("https://dashboard.vendor.example/MobileV2");
            instance.setApiPath("/MobileWebAPI/api/");
            instance.setLiveMode(true);
            instance.setPageSize(20);
            instance.setCacheEnabled(false);
            // Resolves the database file path from the first context; later calls keep that path.
            instance.initDbPath(context);

        }
        return instance;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public Boolean getCacheEnabled() {
        return cacheEnabled;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getApiPath() {
        return apiPath;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDbPath() {
        return dbPath;
    }

    public String getDatabaseName() {
        return "ChampionDB";
    }

    public SQLiteDatabase getDatabase() {
        // The first call creates the database file if it is absent; a handle that has since been
        // closed is reopened at the same path.
        if (database == null) {
            database = appContext.openOrCreateDatabase(getDbPath(), Context.MODE_PRIVATE, null);
        }
        if(!database.isOpen()) {
            database = SQLiteDatabase.openDatabase(getDbPath(), null, Context.MODE_PRIVATE);
        }
        return database;
    }

    /**
     * Works like getDatabase, but uses the given context for the first open.
     */
    public SQLiteDatabase getDatabaseFromContext(Context ctx) {
        if (database == null) {
            database = ctx.openOrCreateDatabase(getDbPath(), Context.MODE_PRIVATE, null);
        }
        if(!database.isOpen()) {
            database = SQLiteDatabase.openDatabase(getDbPath(), null, Context.MODE_PRIVATE);
        }
        return database;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public String getServerMode() {
        return "LIVE";
    }

    public Boolean getLiveMode() {
        return liveMode;
    }

    public String getPromotionApiPath() {
        return "/PromotionPublish/api/";
    }

    public String getServerSysId() {
        // A non-empty cached value is returned as is; otherwise the first CC_USER row is read.
        // With no rows, the empty string is kept and the query repeats on the next call. A null
        // column leaves the field null, which also triggers a new query next time.
        if (serverSysId == null || serverSysId.length() == 0) {
            serverSysId = "";
            Cursor c = getDatabaseFromContext(appContext).rawQuery("SELECT USER_SERVER_SYS_ID FROM CC_USER", null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                serverSysId = c.getString(0);
            }
            c.close();
        }
        return serverSysId;
    }

    public String getEmail() {
        // Same lazy first-row read as getServerSysId, taken from USER_EMAIL.
        if (email == null || email.length() == 0) {
            email = "";
            Cursor c = getDatabaseFromContext(appContext).rawQuery("SELECT USER_EMAIL FROM CC_USER", null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                email = c.getString(0);
            }
            c.close();
        }
        return email;
    }

    public String getPhone() {
        // Same lazy first-row read, taken from USER_PHONE.
        if (phone == null || phone.length() == 0) {
            phone = "";
            Cursor c = getDatabaseFromContext(appContext).rawQuery("SELECT USER_PHONE FROM CC_USER", null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                phone = c.getString(0);
            }
            c.close();
        }
        return phone;
    }

    public String getFirstName() {
        // Same lazy first-row read, taken from USER_FIRST_NAME.
        if (firstName == null || firstName.length() == 0) {
            firstName = "";
            Cursor c = getDatabaseFromContext(appContext).rawQuery("SELECT USERFIRST_NAME FROM CC_USER", null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                firstName = c.getString(0);
            }
            c.close();
        }
        return firstName;
    }

    public Integer getVersionCode() {
        try {
            // Zero is treated as not yet read, so a failed lookup, which leaves 0, is retried on
            // the next call.
            if (versionCode == null || versionCode == 0) {
                // The long version code is narrowed to int before it is cached.
                versionCode = (int) PackageInfoCompat.getLongVersionCode(appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0));
            }
        } catch (Exception e) {}
        if (versionCode == null) versionCode = 0;
        return versionCode;
    }

    public String getVersionName() {
        String versionName = "";
        try {
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            // For example, a version name of "2.1" with version code 14 gives "2.1.14"; any
            // failure returns "".
            versionName = pInfo.versionName + "." + PackageInfoCompat.getLongVersionCode(pInfo);
        } catch (Exception e) {}
        return versionName;
    }

    public void setCacheEnabled(Boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setApiPath(String apiPath) {
        this.apiPath = apiPath;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void initDbPath(Context ctx) {
        // Only fills an empty path, so the first context's path sticks.
        if (dbPath == null || dbPath.length() < 1) {
            dbPath = ctx.getDatabasePath(getDatabaseName()).getPath();
        }
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }
    public void setLiveMode(Boolean liveMode) {
        this.liveMode = liveMode;
    }
    public void setServerSysId(String sysId) {
        this.serverSysId = sysId;
    }
}
