/*
 * Runs one JSON HTTP request off the main thread and hands the response text back on the main
 * thread through a ResultCallback, tagged with the caller's request code. Callers construct the
 * task, then set method, the optional body and the callback before executing it. onPreExecute
 * optionally shows a spinner dialog. doInBackground performs the request and turns any failure
 * into a small JSON error object. onPostExecute delivers that string and then dismisses the
 * dialog.
 */
package app.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.dalnonix.champions.R;

import util.StreamUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
public class ApiRequestTask extends AsyncTask<Void, Void, String> {

    /**
     * Sent only for POST and PUT; when null, no request body is written.
     */
    JSONObject body;
    /**
     * Set from the response status; it keeps its previous value (0 initially) if no response
     * arrives.
     */
    int responseCode;
    /**
     * Has no default, so it must be set before execute(); doInBackground reads it directly.
     */
    public HttpMethod method;
    private ProgressDialog pDialog;
    /**
     * Called on the main thread with the response; anything it throws is swallowed in
     * onPostExecute.
     */
    public ResultCallback callback = null;
    String url;
    boolean showProgress;
    Activity activity;
    /**
     * Passed back unchanged so that one callback can tell several requests apart.
     */
    int requestCode;

    public ApiRequestTask(String url, boolean showProgress, Activity activity, int requestCode) {
        this.url = url;
        this.showProgress = showProgress;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    @SuppressLint({"NewApi", "StaticFieldLeak"})
    protected String doInBackground(Void... voids) {
        String response;
        HttpURLConnection con = null;
        try {
            // Every request switches caching off on the shared config instance as a side effect.
            AppConfig config = AppConfig.getInstance(activity);
            config.setCacheEnabled(false);
            URL url = new URL(this.url);
            con = (HttpURLConnection) url.openConnection();
            // Only the connect timeout is set; reads use the connection's default.
            con.setConnectTimeout(5000);
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            con.setRequestProperty("CustomOrigin", "SAMPLE_ORIGIN");
            con.setRequestProperty("APP_VERSION", config.getVersionCode() + "");
            con.setRequestProperty("APP_DEVICE", "ANDROID");
            con.setRequestMethod(method.toString());
            // Only POST and PUT open an output stream; other methods send headers only.
            if(method.equals(HttpMethod.POST) || method.equals(HttpMethod.PUT)) {
                con.setDoOutput(true);
                con.setDoInput(true);
                if(body != null) {
                    OutputStream os = con.getOutputStream();
                    os.write(body.toString().getBytes("UTF-8"));
                    os.close();
                }
            }
            int status = con.getResponseCode();
            responseCode = status;
            // Only 200 counts as success, so any other status, including other 2xx codes such as
            // 201, takes the error path.
            if(status == HttpURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(con.getInputStream());
                response = StreamUtils.readString(in, "UTF-8");
                in.close();
                con.disconnect();
            } else {
                // A leading "~" marks an error code raised here rather than by the HTTP stack
                throw new Exception("~IPA-RESP" + responseCode);
            }
        } catch (Exception e) {
            // Every failure becomes {"ValidationSuccess":false,"ErrorString":...}; for example a
            // 404 yields "ErrorCode: IPA-RESP404", while a timeout or any exception whose message
            // lacks the leading "~" yields "ErrorCode: IPA-210487".
            String errorString = "ErrorCode: ";
            String errorMsg = e.getMessage();
            if(errorMsg != null && errorMsg.indexOf("~") == 0) {
                errorString += errorMsg.substring(1);
            } else {
                errorString += "IPA-210487";
            }
            try {
                JSONObject ret = new JSONObject();
                ret.put("ValidationSuccess", false);
                ret.put("ErrorString", errorString);
                response = ret.toString();
            } catch (Exception ex) {
                response = ex.getMessage();
            }
        } finally {
            // Runs on both paths so that a failed request also disconnects.
            if(con != null) {
                con.disconnect();
            }
        }
        return response;
    }

    public void setBody(JSONObject body) {
        this.body = body;
    }

    @Override
    protected void onCancelled(String result) {
        super.onCancelled(result);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            callback.onResult(result, requestCode);
        } catch (Exception e) {
        } finally {
            // pDialog is created only when showProgress is true, so this check keeps a null dialog
            // from being touched.
            if(showProgress) {
                if(pDialog.isShowing()) pDialog.dismiss();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(showProgress) {
            pDialog = new ProgressDialog(activity, R.style.MyTheme);
            // Not cancelable, so the user cannot close the spinner while the request is still
            // running.
            pDialog.setCancelable(false);
            pDialog.setIndeterminateDrawable(activity.getResources().getDrawable(R.drawable.prograss_dialog));
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("");
            pDialog.show();
        }
    }
}
