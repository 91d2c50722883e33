/*
 * Builds and shows modal Android dialogs from static helpers: a one-button notice, a yes/no
 * question, error messages, order confirmations and a terms view that shows either a numbered list
 * or a web page. Each helper follows the same order: create a Dialog, drop its title bar, set a
 * layout, make the window background transparent, make it non-cancelable, show it, then look up
 * and fill its views. Button clicks are reported through a LoadListener, with the positive button
 * calling onLoadEnd and the negative one onLoadStart. One order confirmation also reads a setup
 * row from the app's SQLite database to decide whether to show a promotion that opens or installs
 * another app.
 */
package app.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalnonix.champions.R;

import java.util.List;

/**
 * Every member is static or a static nested class, so callers use the helpers without creating an
 * instance.
 */
public class ActivityDialogs extends Activity {
    /**
     * Log tag for failures while building the order success dialog with the promotion.
     */
    private static String SUCCESS_MSG = "SUCCESS_MSG";
    /**
     * Log tag for failures while opening the store page from that promotion.
     */
    private static String PLAY_STORE = "PLAY_STORE";


    /**
     * Shows a single Ok button. The No button is hidden, so only its onLoadEnd path is reachable,
     * and the dialog closes only through that button.
     */
    public static void showQuestionDialog(Context context, String title, String message, Integer imgID, LoadListener el) {
        // A null or empty title falls back to "Question"; this method is the only one here that
        // also accepts null.
        if (title == null || title.length() < 1) title = "Question";

        Dialog dialog = new Dialog(context, android.R.style.Theme_Dialog);


        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.message);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setCancelable(false);

        // The dialog is shown before its views are looked up and filled, so the texts are set on a
        // dialog already on screen.
        dialog.show();

        ImageView image = (ImageView) dialog.findViewById(R.id.imgQuestion);

        TextView header = (TextView) dialog.findViewById(R.id.tvHeader);
        TextView content = (TextView) dialog.findViewById(R.id.tvMessage);
        Button btnNo = (Button) dialog.findViewById(R.id.btnNo);
        Button btnYes = (Button) dialog.findViewById(R.id.btnYes);

        // The No button stays in the layout but is hidden, leaving only the Ok button.
        btnNo.setVisibility(View.GONE);

        // With no image id the layout's own image is kept.
        if (imgID != null) image.setImageResource(imgID);


        header.setText(title);
        content.setText(message);
        btnYes.setText("Ok");
        btnNo.setText("No");

        btnYes.setOnClickListener(v -> {
            el.onLoadEnd();
            dialog.dismiss();
        });

        btnNo.setOnClickListener(v -> {
            el.onLoadStart();
            dialog.dismiss();
        });

    }

    /**
     * Same dialog, with a tick image passed as imgID.
     */
    public static void showTickQuestionDialog(Context context, String title, String message, LoadListener el) {
        showQuestionDialog(context, title, message, R.drawable.tick128, el);
    }


    /**
     * Opens the page of the application in the Play Store.
     */
    public static void openPlayStore(Context appContext, String appName) {

        try {
            Intent launchIntent = new Intent();
            launchIntent.setAction(Intent.ACTION_VIEW);
            launchIntent.setData(Uri.parse("market://details?id=" + appName));
            PackageManager pm = appContext.getPackageManager();

            // An empty result leaves the loop unrun, so nothing opens and no error is logged.
            List<ResolveInfo> list = pm.queryIntentActivities(launchIntent, 0);
            for (int i = 0; i < list.size(); i++) {
                ResolveInfo rInfo = list.get(i);
                ActivityInfo actInfo = rInfo.activityInfo;
                // Only handlers whose activity class name contains "com.google.android" are used.
                // Each match starts its own activity, so two matches open two activities.
                if ((actInfo.name).contains("com.google.android")) {
                    ComponentName componentName = new ComponentName(actInfo.applicationInfo.packageName, actInfo.name);
                    // An explicit ACTION_MAIN intent aimed at the matched component, carrying the
                    // web form of the store URL.
                    Intent intent = new Intent(Intent.ACTION_MAIN, Uri.parse("http://play.google.com/store/apps/details?id=" + appName));
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
                    // non-Activity context, such as the application context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.setComponent(componentName);
                    appContext.startActivity(intent);
                }
            }

        } catch (Exception e) {
            // Any failure, such as the activity not starting, is only logged; the caller gets no
            // signal.
            Log.e("OPEN PLAY STORE", "CallLoadPlayStoreApp: " + e.getMessage());
        }
    }

    /**
     * Launches the Installed mobile application, provided its package name as input.
     * Application is started in a new task.
     *
     * @param appContext  The context used to start the application.
     * @param packageName The package name of the mobile application to be launched.
     */
    private static void launchApp(Context appContext, String packageName) {
        try {
            Intent launchIntent = null;
            PackageManager packageManager = appContext.getPackageManager();
            // getLaunchIntentForPackage returns null when the package has no launcher activity.
            // The next line then throws, the empty catch swallows it, and nothing launches.
            launchIntent = packageManager.getLaunchIntentForPackage(packageName);
            // setFlags replaces any flags on the launch intent, then addFlags adds SINGLE_TOP to
            // NEW_TASK.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            appContext.startActivity(launchIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Shows YES NO dialog with the specified title and content to the user.
     */
    public static void showYesNoDialog(Context theContext, String title, String message, LoadListener el) {
        // title must not be null, because length() is called on it. An empty title becomes
        // "Question".
        final String qTitle = title.length() < 1 ? "Question" : title;

        // Unlike the other helpers, this uses the context's default dialog theme rather than
        // Theme_Dialog.
        final Dialog dialog = new Dialog(theContext);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_msg_question_new);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setCancelable(false);

        dialog.show();

        TextView header = (TextView) dialog.findViewById(R.id.tvHeader);
        TextView content = (TextView) dialog.findViewById(R.id.tvMessage);
        final Button btnNo = (Button) dialog.findViewById(R.id.btnNo);
        Button btnYes = (Button) dialog.findViewById(R.id.btnYes);

        header.setText(qTitle);
        content.setText(message);
        btnYes.setText("Yes");
        btnNo.setText("No");

        // Yes reports onLoadEnd and No reports onLoadStart. In both cases the listener runs before
        // the dialog is dismissed.
        btnYes.setOnClickListener(v -> {
            el.onLoadEnd();
            dialog.dismiss();
        });

        btnNo.setOnClickListener(v -> {
            el.onLoadStart();
            dialog.dismiss();
        });
    }

    /**
     * Shows Error dialog with the specified title and message to the user.
     */
    public static void showErrorDialog(Context theContext, String title, String message) {
        // A null title throws here. An empty one is replaced by a fixed default, which is never
        // seen because the header is hidden below.
        title = title.length() <= 0 ? "Sample Laundry Co" : title;

        final Dialog dialog = new Dialog(theContext, android.R.style.Theme_Dialog);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_msg_error);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setCancelable(false);

        dialog.show();

        ImageView iv = (ImageView) dialog.findViewById(R.id.imgQuestion);

        TextView header = (TextView) dialog.findViewById(R.id.tvHeader);
        TextView content = (TextView) dialog.findViewById(R.id.tvMessage);
        Button btnOK = (Button) dialog.findViewById(R.id.btnYes);

        // The header is hidden, so only the message and the Ok button show; the title text is set
        // but not visible.
        header.setVisibility(View.GONE);
        header.setText(title);
        content.setText(message);
        btnOK.setText("Ok");

        // Ok only dismisses; no listener is told.
        btnOK.setOnClickListener(v -> {
            dialog.dismiss();
        });
    }

    /**
     * Shows error message with the specified title and message.
     */
    public static void showErrorMessage(Context theContext, String title, String message) {
        // Same as showErrorDialog: the title must not be null and is hidden after it is set.
        title = title.length() <= 0 ? "Sample Laundry Co" : title;

        final Dialog dialog = new Dialog(theContext, android.R.style.Theme_Dialog);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_msg_error);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setCancelable(false);

        dialog.show();

        ImageView iv = (ImageView) dialog.findViewById(R.id.imgQuestion);

        TextView header = (TextView) dialog.findViewById(R.id.tvHeader);
        TextView content = (TextView) dialog.findViewById(R.id.tvMessage);
        Button btnOK = (Button) dialog.findViewById(R.id.btnYes);

        header.setVisibility(View.GONE);
        header.setText(title);
        content.setText(message);
        btnOK.setText("Ok");

        btnOK.setOnClickListener(v -> {
            dialog.dismiss();
        });
    }

    /**
     * Any exception from the views or the database lookup is caught and logged. A dialog that has
     * already been shown stays open even so.
     */
    public static void showOrderSuccessWithBolso(Context theContext, String caption, String dt, String msg, LoadListener el) {
        try {
            final Dialog dialog = new Dialog(theContext, android.R.style.Theme_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.layout_msg_order_success_with_bolso);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(false);
            dialog.show();

            TextView tvConfirmText = (TextView) dialog.findViewById(R.id.tvConfirmedText);
            TextView tvConfirmedDate = (TextView) dialog.findViewById(R.id.tvConfirmedDate);
            TextView tvMsg = (TextView) dialog.findViewById(R.id.tvOrderMessage);
            ImageView imgDone = (ImageView) dialog.findViewById(R.id.image);
            TextView tvDone = (TextView) dialog.findViewById(R.id.tvDone);

            RelativeLayout rlBolsoAdv = (RelativeLayout) dialog.findViewById(R.id.rlBolsoAdv);
            RelativeLayout rlDone = (RelativeLayout) dialog.findViewById(R.id.rlDone);
            ImageView imgBolso = (ImageView) dialog.findViewById(R.id.imgBolso);
            ImageView imgPlayStoreBtn = (ImageView) dialog.findViewById(R.id.imgPlayStore);

            imgDone.setImageResource(R.drawable.png_success);
            tvConfirmedDate.setText(dt);
            tvConfirmText.setText(caption);
            tvMsg.setText(msg);

            // Tapping the promo image opens the fixed app if it is installed, or its store page if
            // not.
            imgBolso.setOnClickListener(view -> {
                ActivityDialogs.openOrLaunchApp(theContext, view);
            });
            // The store button always goes to the store page, even when the app is installed.
            imgPlayStoreBtn.setOnClickListener(view -> {
                ActivityDialogs.openPlayStoreSafely(theContext, view);
            });
            // Done closes the dialog first, then calls onLoadEnd.
            tvDone.setOnClickListener(view -> {
                dialog.dismiss();
                el.onLoadEnd();
            });

            // The cursor is closed below before any visibility change. An exception thrown between
            // the query and the close skips the close.
            SQLiteDatabase db = AppConfig.getInstance(theContext).getDatabaseFromContext(theContext);
            Cursor cur = db.rawQuery("SELECT CS_APP_VERSION FROM CC_SETUP WHERE CS_CODE ='AND_APP_VER'", null);

            boolean showPromo = false;

            // The promo is shown only when the CC_SETUP row coded 'AND_APP_VER' exists and its
            // version equals "2.0", ignoring case. With no row or a null version it stays hidden.
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                showPromo = "2.0".equalsIgnoreCase(cur.getString(0));
            }

            cur.close();

            rlBolsoAdv.setVisibility(showPromo ? View.VISIBLE : View.GONE);
            // A grey Done area sets it apart from a visible promo panel; with the promo hidden it
            // is white.
            rlDone.setBackgroundColor(theContext.getResources().getColor(showPromo ? R.color.quantum_grey200 : R.color.white));

        } catch (Exception e) {
            // e.getMessage() can be null, and Log.d expects a non-null message.
            Log.d(SUCCESS_MSG, e.getMessage());
        }

    }

    /**
     * termsAppend holds the terms separated by "~". An empty termsUrl shows them as a numbered
     * list; otherwise the URL is loaded in a WebView.
     */
    public static void showTermsDialog(Context theContext, final String termsUrl, String title, String termsAppend) {

        // Splitting an empty string yields one empty element, so the list would show a single "1."
        // row with no text.
        String[] tcs = termsAppend.split("~");

        final Dialog dialog = new Dialog(theContext, android.R.style.Theme_Dialog);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.list_terms_conditions);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The list wraps its content. The web view's window is fixed at 200 pixels high, because
        // setLayout takes pixels, not dp.
        if (termsUrl.length() < 1)
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        else
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, 200);

        dialog.setCancelable(false);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // Window attributes are set before show() so the dialog first appears at the bottom of the
        // screen.
        wlp.gravity = Gravity.BOTTOM;
        window.setAttributes(wlp);

        ImageView imgClose = (ImageView) dialog.findViewById(R.id.imgClose);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        ListView lvTerms = (ListView) dialog.findViewById(R.id.lvTerms);

        WebView webTerms = (WebView) dialog.findViewById(R.id.webTerms);


        imgClose.setImageResource(R.drawable.cancel);
        tvTitle.setText(title);

        tvTitle.setTextColor(ContextCompat.getColor(theContext, R.color.white));

        imgClose.setOnClickListener(v -> {
            dialog.dismiss();
        });

        // Unlike the other helpers, show() comes after the views are found and set up; both orders
        // work because setContentView has already run.
        dialog.show();

        if (termsUrl.length() < 1) {
            lvTerms.setVisibility(View.VISIBLE);
            webTerms.setVisibility(View.INVISIBLE);

            TermItem[] itm = new TermItem[tcs.length];

            for (int i = 0; i < tcs.length; i++) {
                // Numbers start at 1. For example, "Pay first~No refunds" gives the rows "1." "Pay
                // first" and "2." "No refunds".
                itm[i] = new TermItem((i + 1) + ".", tcs[i]);
            }

            lvTerms.setAdapter(new TermsAdapter(theContext, R.layout.list_terms, itm));
        } else {

            lvTerms.setVisibility(View.INVISIBLE);
            webTerms.setVisibility(View.VISIBLE);

            WebSettings settings = webTerms.getSettings();
            // Web text is drawn at 75 percent of its normal size.
            settings.setTextZoom(75);

            // Setting any WebViewClient keeps links inside this WebView instead of passing them to
            // a browser. Load errors reach this override, which does nothing.
            webTerms.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                }
            });

            webTerms.loadUrl(termsUrl);
        }
    }

    /**
     * The same confirmation without the promotion or a listener; Done only dismisses.
     */
    public static void showOrderSuccess(Context theContext, String caption, String dt, String msg) {
        final Dialog dialog = new Dialog(theContext, android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_msg_order_success);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.show();

        TextView tvConfirmText = (TextView) dialog.findViewById(R.id.tvConfirmedText);
        TextView tvConfirmedDate = (TextView) dialog.findViewById(R.id.tvConfirmedDate);
        TextView tvMsg = (TextView) dialog.findViewById(R.id.tvOrderMessage);
        ImageView imgDone = (ImageView) dialog.findViewById(R.id.image);
        TextView tvDone = (TextView) dialog.findViewById(R.id.tvDone);

        imgDone.setImageResource(R.drawable.png_done);
        tvConfirmedDate.setText(dt);
        tvConfirmText.setText(caption);
        tvMsg.setText(msg);

        tvDone.setOnClickListener(view -> {
            dialog.dismiss();
        });
    }

    /**
     * isAppInstalled decides between the two paths. The view argument is not used.
     */
    private static void openOrLaunchApp(Context ctx, View view) {
        if (!AppUtils.isAppInstalled(ctx, "ntde.com.bolso")) {
            openPlayStore(ctx, "ntde.com.bolso");
        } else {
            launchApp(ctx, "ntde.com.bolso");
        }
    }

    /**
     * openPlayStore already catches its own exceptions, so this outer catch only adds a second log
     * point.
     */
    private static void openPlayStoreSafely(Context ctx, View view) {
        try {
            openPlayStore(ctx, "ntde.com.bolso");
        } catch (Exception e) {
            Log.d(PLAY_STORE, e.getMessage());
        }

    }

    /**
     * One row of the terms list: its label, such as "1.", and the term text.
     */
    public static class TermItem {
        public String number;
        public String text;

        public TermItem() {
        }

        public TermItem(String number, String text) {
            this.number = number;
            this.text = text;
        }
    }

    /**
     * Fills list rows from a TermItem array using the ViewHolder pattern, so recycled rows skip
     * inflation and view lookups.
     */
    public static class TermsAdapter extends ArrayAdapter<TermItem> {
        Context context;
        int layoutResId;
        /**
         * The same array handed to the superclass; getView reads from it directly by position.
         */
        TermItem data[];

        public TermsAdapter(Context context, int layoutResourceId, TermItem[] data) {
            super(context, layoutResourceId, data);
            this.layoutResId = layoutResourceId;
            this.context = context;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder = null;

            if (row == null) {
                // The context must be an Activity, or this cast throws. showTermsDialog passes its
                // caller's context straight through.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResId, parent, false);

                holder = new ViewHolder();
                holder.slNo = (TextView) row.findViewById(R.id.tvSlNo);
                holder.msg = (TextView) row.findViewById(R.id.tvMsg);

                row.setTag(holder);
            } else {
                // A recycled row carries the holder stored by setTag when it was first inflated.
                holder = (ViewHolder) row.getTag();
            }

            // position comes from the superclass count, which is the array length, so it stays
            // within data.
            TermItem item = data[position];
            holder.slNo.setText(item.number);
            holder.msg.setText(item.text);

            return row;
        }

        /**
         * Holds the number and text views of one row so a recycled row does not repeat
         * findViewById.
         */
        public class ViewHolder {
            TextView slNo;
            TextView msg;
        }

    }


}
