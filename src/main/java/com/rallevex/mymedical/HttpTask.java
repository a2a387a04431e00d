/*
 * Sends a form-encoded POST in the background and reports the outcome to a RequestResultListener
 * on the main thread. Subclasses supply only the URL. sendRequest copies the caller's single
 * ContentValues, adds device and locale fields, posts them and parses the reply into the shared
 * responseValues field, which onPostExecute reads for the status. Success means the reply's code
 * is 1; any I/O failure gives code 0 and a local error message.
 */
package com.rallevex.mymedical;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

public abstract class HttpTask
        extends AsyncTask<ContentValues, Object, Boolean> {

    private ContentValues responseValues;
    private RequestResultListener callback;

    public HttpTask(RequestResultListener callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(ContentValues... params) {
        return sendRequest(params);
        
    }
    
    /**
     * Called inside sendRequest's try block, so a MalformedURLException, being an IOException,
     * takes the failure path with code 0.
     */
    protected abstract URL getUrl() throws MalformedURLException;

    /**
     * API 9 is targeted because Build.SERIAL is read only behind the Gingerbread check below.
     */
    @TargetApi(9)
    private Boolean sendRequest(ContentValues... params) {

        // Exactly one argument is required, so execute() with zero or several ContentValues throws
        // instead of sending.
        if (params.length != 1) {
            throw new IllegalArgumentException(
                    "must be exactly 1 ContentValues params");
        }

        String uid = Settings.Secure.getString(MyMedicalApplication
                .getAppContext().getContentResolver(), 
                Settings.Secure.ANDROID_ID);
        ContentValues requestValues = new ContentValues(params[0]);
        requestValues.put("response", "GET");
        requestValues.put(
                "identifier", 
                "com.rallevex.mymedical-android");
        requestValues.put(
                "device", 
                Build.MANUFACTURER + " " + Build.MODEL);
        requestValues.put(
                "system", 
                "Android " + Build.VERSION.RELEASE);
        requestValues.put(
                "lang", 
                Locale.getDefault().getLanguage());
        requestValues.put(
                "country", 
                Locale.getDefault().getCountry());
        requestValues.put(
                "uid", 
                uid);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) { 
            // Gingerbread and above
            requestValues.put(
                    "serial", 
                    Build.SERIAL);
        }

        StringBuilder requestBuf = new StringBuilder();
        // Each pair becomes key=value& with the value URL-encoded in UTF-8 and the key left as is,
        // e.g. lang en gives lang=en&, so the body ends with a trailing ampersand.
        for (Map.Entry<String, Object> kv : requestValues.valueSet()) {
            String key = kv.getKey();
            String urlEncoded = null;
            try {
                urlEncoded = URLEncoder.encode(
                        requestValues.getAsString(key), 
                        "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            requestBuf.append(key)
                    .append("=")
                    .append(urlEncoded)
                    .append("&");
        }

        InputStream in = null;
        OutputStream out = null;
        HttpURLConnection urlConnection = null;
        Boolean isSuccess;
        // Values are ASCII after URL encoding. This array's length is what both the fixed-length
        // mode and the Content-Length header announce.
        byte[] postData = requestBuf.toString().getBytes();
        try {
            urlConnection = (HttpURLConnection) getUrl().openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);
            // Fixed-length streaming must be set before the output stream is opened and must match
            // the bytes written, or the request fails.
            urlConnection.setFixedLengthStreamingMode(postData.length);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty(
                    "Content-Length", 
                    Integer.toString(postData.length));
            urlConnection.setRequestProperty(
                    "Content-Type", 
                    "application/x-www-form-urlencoded");
            urlConnection.setUseCaches(false);

            out = new BufferedOutputStream(urlConnection.getOutputStream());
            out.write(postData);
            out.close();

            in = new BufferedInputStream(urlConnection.getInputStream());
            StringBuilder resultBuf = new StringBuilder();
            byte[] buf = new byte[1024];
            // Reads the response in 1 KB chunks until the end of the stream (-1).
            for (int read = 0; (read = in.read(buf)) != -1;) {
                resultBuf.append(new String(buf, 0, read));
            }

            responseValues = parseResponse(resultBuf.toString());
            // Success holds only when the parsed code equals 1; a missing or non-numeric code
            // gives false.
            isSuccess = Integer.valueOf(1).equals(responseValues.getAsInteger("code"));

        } catch (IOException e) {
            // Any I/O failure, including a bad URL or unsupported encoding, replaces the response
            // with code 0 and a local error status.
            responseValues = new ContentValues();
            responseValues.put("code", 0);
            responseValues.put("status",
                    ResourceUtils.getString(
                            R.string.password_could_not_be_reset));
            isSuccess = false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }

        return isSuccess;
    }

    /**
     * Splits the reply on & and each piece on =, keeping only pieces with exactly one =. For
     * example, code=1&status=OK%21 gives code 1 and status OK!, while a=b=c or a bare flag is
     * dropped.
     */
    private static ContentValues parseResponse(String resultStr)
            throws UnsupportedEncodingException {

        ContentValues values = new ContentValues();
        for (String kvPair : resultStr.split("&")) {
            String[] kv = kvPair.split("=");
            if (kv.length == 2) {
                values.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return values;
    }

    /**
     * Runs on the main thread after doInBackground; status is null when the reply had no status
     * pair.
     */
    @Override
    protected void onPostExecute(Boolean isSuccess) {

        String status = null;
        if (responseValues != null) {
            status = responseValues.getAsString("status");
        }
        callback.onResult(isSuccess, status);

    }

}
