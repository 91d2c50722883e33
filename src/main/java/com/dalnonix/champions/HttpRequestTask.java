/*
 * Runs one HTTPS request on a background thread and hands the response text to a ResponseListener
 * on the main thread. doInBackground sets JSON headers plus app version and device headers, writes
 * the JSON body for POST and PUT, and reads the body only on HTTP 200. Any failure, including a
 * non-200 status, becomes a JSON string with ValidationSuccess false and an ErrorString. That
 * string is returned like a normal reply, so callers check ValidationSuccess. An optional
 * non-cancelable spinner dialog is shown in onPreExecute and dismissed in onPostExecute.
 */
package com.dalnonix.champions;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppConfig;
import util.StreamUtils;

public class HttpRequestTask extends AsyncTask<Void, Void, String> {
    private ResponseListener listener;
    String url;
    Integer method;
    JSONObject requestBody;
    Context context;
    String errorMessage = "";
    private ProgressDialog progressDialog;

    /**
     * Request type 1, which doInBackground maps to POST.
     */
    public static int defaultRequestType = 1;

    Boolean showProgress;


    public HttpRequestTask(Context context, ResponseListener listener, String url, JSONObject requestBody, Integer method) {
        this.listener = listener;
        this.url = url;
        this.context = context;
        this.method = method;
        this.requestBody = requestBody;
        // This constructor never shows a progress dialog.
        this.showProgress = false;
    }

    public HttpRequestTask(Context context, ResponseListener listener, String url, JSONObject requestBody, Integer method, Boolean showProgress) {
        this.listener = listener;
        this.url = url;
        this.context = context;
        this.method = method;
        this.requestBody = requestBody;
        this.showProgress = showProgress;
    }

    @Override
    protected String doInBackground(Void... voids) {
        int responseCode = 0;
        HttpsURLConnection httpCon = null;
        String finalResult = "";

        try {
            URL request = new URL(url);
            // The cast requires an https URL; with an http URL the cast fails and the error JSON
            // gets the generic code.
            httpCon = (HttpsURLConnection) request.openConnection();
            httpCon.setConnectTimeout(5000);     //5 sec
            httpCon.setRequestProperty("Accept", "application/json");
            httpCon.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            httpCon.setRequestProperty("CustomOrigin", "SPARKLE_LAUNDRY");
            httpCon.setRequestProperty("APP_VERSION", "" + AppConfig.getInstance(context).getVersionCode());
            httpCon.setRequestProperty("APP_DEVICE", "ANDROID");
            // Method 1 maps to POST, 2 to GET and 3 to PUT.
            String modeName = "";
            if (method == 1) modeName = "POST";
            else if (method == 2) modeName = "GET";
            else if (method == 3) modeName = "PUT";
            // Any other method value leaves the name empty, which setRequestMethod rejects, so the
            // call ends in the error JSON.
            httpCon.setRequestMethod(modeName);

            if ((method == 1) || (method == 3)){
                httpCon.setDoOutput(true);
                httpCon.setDoInput(true);

                if (this.requestBody != null) {
                    OutputStream os = httpCon.getOutputStream();
                    String output = requestBody.toString();
                    // Encoded as UTF-8 to match the Content-Type header.
                    os.write(output.getBytes("UTF-8"));
                    os.close();
                }
            }

            responseCode = httpCon.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(httpCon.getInputStream());
                finalResult = StreamUtils.readString(in, "UTF-8");
                in.close();
                httpCon.disconnect();
            } else {
                // The leading tilde marks a message that carries its own code; a 404, for example,
                // yields ErrorString "ErrorCode: IPA-RESP404".
                throw new Exception("~IPA-RESP" + responseCode);
            }

        } catch (Exception e) {
            //errorCode is returned in the message, if no specific can be mapped to the error then it will return IPA-210487.
            String exceptionMessage = e.getMessage();
            // A timeout's message has no leading tilde, for example, so it yields "ErrorCode:
            // IPA-210487".
            String errorCode = exceptionMessage != null && exceptionMessage.indexOf("~") == 0 ? exceptionMessage.substring(1) : "IPA-210487";
            errorCode = "ErrorCode: " + errorCode;
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ValidationSuccess", false);
                jsonObject.put("ErrorString", errorCode);
            } catch (JSONException e1) {
                e1.getMessage();
            }
            finalResult = jsonObject.toString();
        } finally {
            if (httpCon != null) {
                httpCon.disconnect();
            }
        }

        return finalResult;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        try {
            // errorMessage starts empty, so failures from doInBackground reach onSuccess as the
            // error JSON; onError runs only if errorMessage holds text by this point.
            if(errorMessage.length() == 0) {
                listener.onSuccess(s);
            }

            else {
                listener.onError(errorMessage);
            }
        }catch (Exception e){

        }finally {
            // Dismissed in finally, so the dialog closes even if the listener throws.
            if (progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Only the six-argument constructor can turn the dialog on.
        if (showProgress) {
            progressDialog = new ProgressDialog(context, R.style.MyTheme);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Processing....");
            progressDialog.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.prograss_dialog));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    public interface ResponseListener {
        public void onSuccess(String response);
        public void onError(String error);
    }
}
