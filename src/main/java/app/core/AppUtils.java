/*
 * Stateless static helpers for formatting numbers and API date strings, reading and writing string
 * preferences, validating email text, and checking network and app availability. Several helpers
 * catch their own exceptions and fall back to the input, an empty string or the literal
 * "Exception" instead of throwing.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class AppUtils {

    /**
     * The "#.#" pattern allows one fraction digit, but raising the minimum to d also lifts the
     * maximum to d. For example, (2.0, 2) gives "2.00", and (3.14159, 0) gives "3.1". English
     * symbols keep "." as the separator.
     */
    public static String formatDecimal(Double decimal, Integer d) {
        DecimalFormat form = new DecimalFormat("#.#");
        DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(Locale.ENGLISH);
        form.setDecimalFormatSymbols(dfs);
        form.setMinimumFractionDigits(d);
        return form.format(decimal);
    }

    /**
     * Whole amounts show no decimals and all others show two: 5.0 gives "5" and 5.25 gives "5.25".
     * Because intValue comes from the one-decimal string, 4.98 rounds to "5", but 4.98 minus 5 is
     * non-zero, so the result is still "4.98". If the default locale writes a comma, for example
     * "2,5", BigDecimal rejects it and the raw amount text is returned.
     */
    public static String formatAmount(Double amount) {
        String displayValue = "";
        try{
            String strValue;
            DecimalFormat df = new DecimalFormat("0.#");
            strValue = df.format(amount);
            BigDecimal value = new BigDecimal(strValue);
            Integer intValue = value.intValue();
            if(amount - intValue == 0) {
                displayValue = String.valueOf(intValue);
            } else {
                displayValue = String.format("%.2f", amount);
            }
        } catch (Exception e) {
            displayValue = "" + amount;
        }
        return displayValue;
    }

    /**
     * Returns "" both when the key is missing and when reading fails.
     */
    public static String getPref(Context context, String prefName, String pref) {
        String prefValue = "";
        try{
            final SharedPreferences sharedPref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            prefValue = sharedPref.getString(pref, "");
        } catch (Exception e) {}
        return prefValue;
    }

    /**
     * apply() writes asynchronously, so true only means the change was queued.
     */
    public static Boolean setPref(Context context, String prefName, String pref, String value) {
        try{
            SharedPreferences sharedPref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(pref, value);
            editor.apply();
            return true;
        } catch (Exception e) {return false;}
    }

    /**
     * sourceDate must be non-null, because indexOf runs outside the try. A "Z" after the first
     * character selects the pattern with a literal Z. Both patterns parse in the device time zone
     * here, unlike formatDate. Input that cannot be parsed is returned unchanged.
     */
    public static String formatApiDate(String sourceDate) {
        String targetDate = sourceDate;
        SimpleDateFormat sourceFormat;
        if(sourceDate.indexOf("Z") > 0) {
            sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        } else {
            sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        }
        SimpleDateFormat targetFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        try {
            Date date = sourceFormat.parse(sourceDate);
            targetDate = targetFormat.format(date);
        } catch (Exception e) {
        }
        return targetDate;
    }

    /**
     * An empty target pattern falls back to day-month-year with a 12-hour time. Z-suffixed input
     * is parsed as UTC and then shown in the device zone; input without a Z is parsed and shown in
     * the device zone.
     */
    public static String formatDate(String sourceDate, String targetDateFormat) {
        String targetDate = sourceDate;
        SimpleDateFormat sourceFormat;
        if(targetDateFormat.length() <= 0) {
            targetDateFormat = "dd-MMM-yyyy hh:mm a";
        }
        if(sourceDate.indexOf("Z") > 0) {
            sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        } else {
            sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        }
        try {
            Date date = sourceFormat.parse(sourceDate);
            SimpleDateFormat targetFormat = new SimpleDateFormat(targetDateFormat, Locale.US);
            targetDate = targetFormat.format(date);
        } catch (Exception e) {
        }
        return targetDate;
    }

    /**
     * Compiles the regex on every call. Domain labels may contain only letters and digits, and the
     * last label needs at least two letters, so a hyphenated domain label fails.
     */
    public static boolean matchesEmailPattern(String email) {
        Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
                "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

    /**
     * An empty pattern falls back to day-month-year; an invalid pattern returns the literal
     * "Exception".
     */
    public static String getCurrentDate(String pattern) {
        String currentDate = "Exception";
        try {
            if(pattern.length() == 0) pattern = "dd-MMM-yyyy";
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
            currentDate = sdf.format(calendar.getTime());
        } catch (Exception e) {}
        return currentDate;
    }

    /**
     * Returns the literal "Exception" when either pattern is invalid or inputDate does not match
     * currentPattern.
     */
    public static String convertDate(String inputDate, String currentPattern, String targetPattern) {
        String formattedDate = "Exception";
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat(currentPattern, Locale.US);
            SimpleDateFormat outputFormat = new SimpleDateFormat(targetPattern, Locale.US);
            formattedDate = outputFormat.format(inputFormat.parse(inputDate));
        } catch (Exception e) {}
        return formattedDate;
    }

    /**
     * Only networks typed WIFI or MOBILE count; any other type is ignored even when connected.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        boolean connected = false;
        boolean wifiAvailable = false;
        boolean mobileAvailable = false;
        final ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfos = conMgr.getAllNetworkInfo();
        for (NetworkInfo netInfo : networkInfos) {
            if (netInfo.getTypeName().equalsIgnoreCase("WIFI"))
                if (netInfo.isConnected())
                    wifiAvailable = true;
            if (netInfo.getTypeName().equalsIgnoreCase("MOBILE"))
                if (netInfo.isConnected())
                    mobileAvailable = true;
        }
        if (wifiAvailable || mobileAvailable) connected = true;
        return connected;
    }

    /**
     * True only when the package has a launch intent that resolves to at least one activity.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent mIntent = pm.getLaunchIntentForPackage(packageName);
        if (mIntent != null) {
            List<ResolveInfo> list = pm.queryIntentActivities(mIntent, PackageManager.MATCH_DEFAULT_ONLY);
            return list.size() > 0;
        } else {
            return false;
        }
    }

    /**
     * Returns false for null; otherwise it uses Android's built-in email pattern rather than the
     * regex above.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (target == null) return false;
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

}
