/*
 * Static helpers for an Android SDK: blocking HTTP GET and multipart POST calls over
 * HttpURLConnection, reading config from JSON raw resources, calling scripts in a WebView,
 * shared-preference access, and building incoming-call and new-task notifications. The network
 * methods block the calling thread, so HttpGetRequestAsync, rejectCall and updatePushToken run
 * HttpGetRequest on a new thread and only log or discard its result. The HTTPPost and HTTPost
 * overloads all end in one private byte-array method that sends a single multipart part and can
 * report through an HTTPCallback. The call notification uses the shared mID counter for its
 * notification id and its PendingIntent request codes, and hands its cancel and hangup intents to
 * FTBackgroundService through the extras it sets.
 */
package com.weltera.ft_sdk;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.weltera.ft_sdk.exception.FTIOException;
import com.weltera.ft_sdk.service.FTBackgroundService;
import com.github.barteksc.pdfviewer.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class Library {


    /**
     * Gets the filled-in response from the POST methods. onSuccess runs once a response code has
     * been read; onFailure runs on a malformed URL or any IOException, with whatever fields were
     * set before the failure.
     */
    interface HTTPCallback {
        void onSuccess(HTTPResponse httpResponse);
        void onFailure(HTTPResponse httpResponse);
    }

    /**
     * Fire-and-forget GET on a new thread. The HTTPResponse is thrown away, so this suits calls
     * where only the side effect on the server matters.
     */
    static void HttpGetRequestAsync(final String urlToRead) {
        new Thread(new Runnable() {
            public void run() {
                HttpGetRequest(urlToRead);
            }
        }).start();

    };

    /**
     * Blocking GET that returns both the status code and the body as text. An IOException is
     * logged and not thrown, so callers get a response with only the fields that were set before
     * the failure.
     */
    public static HTTPResponse HttpGetRequest(String sUrl) {
        HTTPResponse ret = new HTTPResponse();
        InputStream inputStream = null;
        HttpURLConnection conn = null;


        try {
            URL url = new URL(sUrl);
            conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            // The code is stored before the body is read. HttpURLConnection.getInputStream throws
            // for 4xx and 5xx statuses, so in that case ret.code still holds the status and only
            // content stays unset.
            int response = conn.getResponseCode();
            ret.code = response;
            Log.d(TAG, "URL: " + sUrl + ":" + Integer.toString(response));
            inputStream = conn.getInputStream();



            ret.content = InputStreamToString(inputStream);
        } catch (java.io.IOException ex) {
            Log.e(TAG, ex.getMessage());
        }
        finally {
            // Makes sure that the InputStream is closed after the app is
            // finished using it.
            if(conn != null) conn.disconnect();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (java.io.IOException e) {
                }
            }
        }
        return ret;
    }
    /**
     * Reads the whole file into memory and posts it. If the read fails, the server is never
     * contacted and a fresh HTTPResponse is returned.
     */
    public static HTTPResponse HTTPPost(String server, File file, String file_request_id) {
        byte[] byteArray = fileToByteArray(file);
        if (byteArray!=null) {
            return HTTPPost(server, byteArray, file_request_id);
        } else {
            return new HTTPResponse();
        }
    }

    /**
     * Sends the bitmap as PNG bytes through the shared multipart POST, with no callback.
     */
    public static HTTPResponse HTTPost(String server, Bitmap file, String file_request_id) {
        return HTTPPost(server, bitmapToByteArray(file), file_request_id);
    }
    static HTTPResponse HTTPost(String server, Bitmap file, String file_request_id, Library.HTTPCallback httpCallback) {
        return HTTPPost(server, bitmapToByteArray(file), file_request_id, httpCallback);
    }
    /**
     * No-callback form of the byte-array POST, used by the File overload.
     */
    private static HTTPResponse HTTPPost(String server, byte[] file, String file_request_id) {
        return HTTPPost(server, file, file_request_id, null);
    }

    /**
     * Same multipart upload as the private byte-array HTTPPost, with an explicit flush before
     * close. The whole body is written in one go, so the caller must pass the chunk already cut to
     * the size it wants sent.
     */
    static HTTPResponse HTTPPostChunk(String server, byte[] bytes_file, String file_request_id, Library.HTTPCallback httpCallback) {
        HTTPResponse ret = new HTTPResponse();
        HttpURLConnection conn = null;

        DataOutputStream dos = null;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";

        try {

            URL url = new URL(server);
            conn = (HttpURLConnection)url.openConnection();

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            // The boundary here must match the delimiter lines written below, or the server cannot
            // split the body into parts.
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            // file_request_id is sent twice: as a request header here and as the part's filename
            // below.
            conn.setRequestProperty("uploaded_file", file_request_id);

            dos = new DataOutputStream(conn.getOutputStream());
            // Body layout: "--boundary", the Content-Disposition header line, a blank line, the
            // raw bytes, CRLF, then the closing "--boundary--". Each header line ends in CRLF, as
            // multipart requires.
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"ft_document_upload\";filename=\""
                    + file_request_id + "\"" + lineEnd);

            dos.writeBytes(lineEnd);

            dos.write(bytes_file, 0, bytes_file.length);
            dos.writeBytes(lineEnd);
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            dos.flush();
            dos.close();
            // getResponseCode is what finishes the request and blocks until the server answers.
            // content then gets the status text (for example "OK"), not the response body.
            ret.code = conn.getResponseCode();
            ret.content = conn.getResponseMessage();
            if (httpCallback!=null) {
                httpCallback.onSuccess(ret);
            }


        }
        catch (MalformedURLException mue) {
            if (httpCallback!=null) {
                httpCallback.onFailure(ret);
            }
        }
        catch (IOException ioe) {
            if (httpCallback!=null) {
                httpCallback.onFailure(ret);
            }
        }
        finally {
            if (conn != null) conn.disconnect();
        }
        return ret;
    }

    /**
     * Shared end point of the HTTPPost and HTTPost overloads. It builds the same single-part
     * multipart/form-data request as HTTPPostChunk, under the field name ft_document_upload. The
     * callback gets the same HTTPResponse object that is returned, so both see the same code and
     * status text.
     */
    private static HTTPResponse HTTPPost(String server, byte[] bytes_file, String file_request_id, Library.HTTPCallback httpCallback) {
        HTTPResponse ret = new HTTPResponse();
        HttpURLConnection conn = null;

        DataOutputStream dos = null;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";

        try {

            URL url = new URL(server);
            conn = (HttpURLConnection)url.openConnection();

                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");

                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                conn.setRequestProperty("uploaded_file", file_request_id);

                dos = new DataOutputStream(conn.getOutputStream());
                dos.writeBytes(twoHyphens + boundary + lineEnd);
                dos.writeBytes("Content-Disposition: form-data; name=\"ft_document_upload\";filename=\""
                        + file_request_id + "\"" + lineEnd);

                dos.writeBytes(lineEnd);

                // bytes_file is dereferenced without a check, so a null array fails here with an
                // exception that neither catch block handles.
                dos.write(bytes_file, 0, bytes_file.length);
                dos.writeBytes(lineEnd);
                dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                dos.close();
                ret.code = conn.getResponseCode();
                ret.content = conn.getResponseMessage();
                if (httpCallback!=null) {
                    httpCallback.onSuccess(ret);
                }
        }
        catch (MalformedURLException mue) {
                if (httpCallback!=null) {
                    httpCallback.onFailure(ret);
                }
        }
        catch (IOException ioe) {
                    if (httpCallback!=null) {
                        httpCallback.onFailure(ret);
                    }
        }
        finally {
            if (conn != null) conn.disconnect();
        }
        return ret;
    }

    /**
     * Downloads the body as raw bytes. It returns null on any IOException, including the exception
     * getInputStream throws for error statuses, so null means the request failed or the server
     * answered with an error.
     */
    public static byte[] HttpGetByteArray(String sUrl) {
        byte[] bb = null;
        InputStream inputStream = null;
        HttpURLConnection conn = null;

        try {
            URL url = new URL(sUrl);
            conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            inputStream = conn.getInputStream();

            bb = Util.toByteArray(inputStream);

        } catch (java.io.IOException ex) {
        }
        finally {
            // Makes sure that the InputStream is closed after the app is
            // finished using it.
            if(conn != null) conn.disconnect();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (java.io.IOException e) {
                }
            }
        }
        return bb;
    }
    /**
     * Returns null when the download fails, and also when BitmapFactory cannot decode the bytes as
     * an image.
     */
    public static Bitmap httpGetBitmap(String url) {
        byte[] bytes = HttpGetByteArray(url);
        Bitmap ret = null;
        if (bytes!=null) {
            ret = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return ret;
    }
    /**
     * Extra keys shared by addConfigToIntent and bundleToConfig. The two methods must keep using
     * the same names for a configuration to survive an Intent round trip.
     */
    private static final String mainServerURLKey = "mainServerURL";
    private static final String companyCodeKey = "companyCode";

    private static final String TAG = "FT_Library";

    /**
     * Passes only if every listed permission is granted. A null context, a null array or an empty
     * array all give true, because the loop never runs.
     */
    static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
    private static String InputStreamToString(InputStream is) {
        // The \A delimiter matches only at the start of input, so the whole stream comes back as
        // one token. An empty stream gives "".
        java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Builds "function(p1,p2,...);" from each parameter's toString with no quoting or escaping.
     * For example, function "show" with params 3 and "x" gives show(3,x);, so a caller passing a
     * string must quote it as a JavaScript literal first. A null webView skips the call silently,
     * but a null param throws while the string is built.
     */
    public static void javascriptCall(WebView webView, ValueCallback<String> res, String function, Object... params) {
        StringBuilder command = new StringBuilder(function);
        command.append("(");
        for (int i=0; i< params.length; i++) {
            command.append(params[i].toString());
            if (i<params.length-1) {
                command.append(",");
            }
        }
        command.append(");");
        if (webView!=null) {
            webView.evaluateJavascript(command.toString(), res);
        }

    }

    /**
     * Unlike javascriptCall, this has no null check, so webView must be non-null.
     */
    static void javascriptCallRAW(WebView webView, ValueCallback<String> res, String script) {
        webView.evaluateJavascript(script, res);
    }

    /**
     * The buffer is sized from file.length() cast to int. One read call fills it, and the stream
     * is closed only on the success path. Returns null on IOException so HTTPPost can skip the
     * upload.
     */
    private static byte[] fileToByteArray(File file){
        FileInputStream fileInputStream = null;
        byte[] bFile = new byte[(int) file.length()];
        try {
            fileInputStream = new FileInputStream(file);
            fileInputStream.read(bFile);
            fileInputStream.close();
        }
        catch (IOException e){
            return null;
        }
        return bFile;
    }
    private static byte[] bitmapToByteArray(Bitmap bitmap){
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

        return stream.toByteArray();
    }

    public static void showToast(Context c, String msg) {
        Toast toast = Toast.makeText(c, msg, Toast.LENGTH_SHORT);
        toast.show();
    }


    /**
     * Copies the three configuration values into extras, so another component can rebuild the
     * configuration with bundleToConfig.
     */
    public static void addConfigToIntent(Intent intent, FT_Configuration config) {
        intent.putExtra(mainServerURLKey, config.getMainServerURL());
        intent.putExtra(companyCodeKey, config.getCompanyCode());
        intent.putExtra("authentication_key", config.getAuthenticationKey());
    }

    /**
     * Inverse of addConfigToIntent. A null bundle gives null. A missing key leaves that field null
     * rather than failing.
     */
    static FT_Configuration bundleToConfig(Bundle bundle) {
        if (bundle == null) {
            return null;
        }

        FT_ConfigManual ret = new FT_ConfigManual();
        ret.mainServerURL = bundle.getString(mainServerURLKey);
        ret.companycode = bundle.getString(companyCodeKey);
        ret.authentication_key = bundle.getString("authentication_key");

        return ret;
    }

    /**
     * Loads a raw resource by name (without extension) and decodes it as UTF-8. Returns null after
     * logging if the read throws an IOException.
     */
    public static String getJsonFromFile(String file_name, Resources resources, String packageName) {
        String enc = null;

        int id = resources.getIdentifier(file_name, "raw", packageName);

        try {
            InputStream stream = resources.openRawResource(id);
            if (stream!=null) {
                // available() is used as the full resource length, and the single read relies on
                // that.
                byte[] buffer = new byte[stream.available()];
                stream.read(buffer);
                stream.close();
                enc = new String(buffer, "UTF-8");
            }
        } catch (IOException ex) {
            Log.e(TAG, ex.toString());
            return  null;
        }

        return enc;
    }

    /**
     * Get Main URL From the Config File
     */
    static String getMainUrlFromConfig(Resources resources, String packageName) {

        // Both config getters re-read and re-parse ft_sdk_config on every call. Nothing is cached.
        String json = getJsonFromFile("ft_sdk_config", resources, packageName);

        String ret = "";
        try {
            // A missing mainURL key or invalid JSON is logged, and "" is returned.
            JSONObject obj = new JSONObject(json);
            ret = obj.getString("mainURL");
            if (ret == null || ret.isEmpty()) {
                ret = "";
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        return ret;
    }
    /**
     * Get  Company Code From the Config File
     */

    static String getCompanyCodeFromConfig(Resources resources, String packageName) {

        String json = getJsonFromFile("ft_sdk_config", resources, packageName);

        String ret = "";
        try {
            JSONObject obj = new JSONObject(json);
            // Same lookup as getMainUrlFromConfig, for companyCode. Only a found value is
            // lowercased, for example "ABC" becomes "abc"; the failure path returns "" as is.
            ret = obj.getString("companyCode");
            if (ret == null || ret.isEmpty()) {
                ret = "";
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            return ret;
        }

        return ret.toLowerCase();
    }
    /**
     * Takes the last integer token of the URL fragment, split on '='. For example, "...#page=7"
     * gives tokens "page" and "7"; "page" fails to parse and is logged, and 7 is returned. With no
     * fragment, or no numeric token, the result is 0.
     */
    public static int getPageNumberFromFlowDocumentUrlFragment(FTSignalJavaScriptHandler.FlowDocument flowDocument) {
        int page = 0;
        Uri uri = Uri.parse(flowDocument.url);


        String frag = uri.getFragment();
        if (frag!=null && !frag.isEmpty()) {
            StringTokenizer tokenizer = new StringTokenizer(frag,"=");

            while(tokenizer.hasMoreTokens()){
                String token = tokenizer.nextToken();
                try {
                    page = Integer.parseInt(token);
                    Log.d(TAG, "Page Number: " + page);
                } catch (NumberFormatException e) {
                    /* not a number */
                    Log.d(TAG, "Not a page number: " + token);
                }
            }
        }
        return page;
    }

    /**
     * Returns 0 both when the JSON is invalid and when the property is missing or not an int. A
     * caller cannot tell that apart from a real 0.
     */
    public static int getIntPropertyFromJsonString(String json, String propertyName) {
        int value;

        try {
            JSONObject obj = new JSONObject(json);
            value = obj.getInt(propertyName);
        } catch (JSONException e) {
            Log.d(TAG, "Unable to parse Json for Int Value: " + e);
            return  0;
        }
        return value;
    }
    /**
     * String counterpart of getIntPropertyFromJsonString. Any parse or lookup failure gives "".
     */
    public static String getStringPropertyFromJsonString(String json, String propertyName) {
        String value;

        try {
            JSONObject obj = new JSONObject(json);
            value = obj.getString(propertyName);
        } catch (JSONException e) {
            Log.d(TAG, "Unable to parse Json for Int Value: " + e);
            return  "";
        }
        return value;
    }




    /**
     * True only when no argument is null. A call with no arguments gives true.
     */
    public static boolean noNulls(Object ...objects) {
        for (Object o : objects)
            if (o == null) return false;
        return true;
    }

    /**
     * Shared counter for notification ids and PendingIntent request codes. incrementAndGet makes
     * the first id 2, and each call returns a distinct value, even across threads.
     */
    private static final AtomicInteger mID = new AtomicInteger(1);
    /**
     * Posts a heads-up incoming-call notification with answer and reject actions, and sets an
     * alarm that sends a cancelCall action to FTBackgroundService 20 seconds later. If any of the
     * five keys is missing from data, getString throws before anything is posted, and the
     * exception is only logged.
     */
    public static void postHeadsUpCallNotification(Context context, Map<String, String> data, AnswerNotificationPendingIntentBuilder pendingIntentBuilder) {
        try {
            String base_url = getString(data, "base_url");
            String note_id = getString(data, "note_id");
            String video_request_id = getString(data, "video_request_id");
            String name = getString(data, "name");
            String company_code = getString(data, "company_code");

            // Notification ID
            int id = getID();

            // Alarm Manager Pending Intent
            // Passing Cancel Intent to RejectCall to cancel Call Intent
            AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent cancelCall = new Intent(context, FTBackgroundService.class);
            cancelCall.putExtra("action", "cancelCall");
            cancelCall.putExtra("base_url", base_url);
            cancelCall.putExtra("note_id", note_id);
            cancelCall.putExtra("video_request_id", video_request_id);
            cancelCall.putExtra("id", id);
            cancelCall.putExtra("company_code", company_code);
            // Each PendingIntent gets a fresh request code from getID, so the cancel and reject
            // intents never replace each other or those of earlier calls. FLAG_CANCEL_CURRENT
            // drops any earlier intent that matches.
            PendingIntent pendingCancelCallIntent = PendingIntent.getService(context, getID(), cancelCall, PendingIntent.FLAG_CANCEL_CURRENT);


            // RejectCall PendingIntent
            Intent actionReject = new Intent(context, FTBackgroundService.class);
            actionReject.putExtra("action", "hangup");
            actionReject.putExtra("base_url", base_url);
            actionReject.putExtra("note_id", note_id);
            actionReject.putExtra("video_request_id", video_request_id);
            actionReject.putExtra("id", id);
            actionReject.putExtra("company_code", company_code);
            // The reject action carries the cancel PendingIntent, so the service can cancel the
            // pending alarm, for example through cancelAlarmManagerPendingIntent, once the user
            // hangs up.
            actionReject.putExtra("cancelPendingIntent", pendingCancelCallIntent);
            PendingIntent pendingRejectCallIntent = PendingIntent.getService(context, getID(), actionReject, PendingIntent.FLAG_CANCEL_CURRENT);




            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // ANSWER CALL PENDING INTENT
            PendingIntent pendingAnswerIntent = pendingIntentBuilder.create(id, pendingCancelCallIntent);


            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Library.channelId)
                    .setPriority(NotificationCompat.PRIORITY_MAX) //this is for heads up
                    .setSmallIcon(R.drawable.android_accept_small_icon)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentTitle("Incoming Call")
                    .setContentText(name)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .addAction(R.drawable.android_decline_small_icon, "reject", pendingRejectCallIntent)
                    .addAction(R.drawable.android_accept_small_icon, "answer", pendingAnswerIntent)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setAutoCancel(true);

            Notification notification = builder.build();
            notificationManager.notify(id, notification);

            Calendar wakeUpTime = Calendar.getInstance();
            wakeUpTime.add(Calendar.SECOND, 20);

            // RTC_WAKEUP fires at wall-clock time even if the device is asleep, which ends an
            // unanswered call after 20 seconds.
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, wakeUpTime.getTimeInMillis(), pendingCancelCallIntent);

        } catch (FTIOException ex) {
            Log.e(TAG, ex.getMessage());
        }


    }

    /**
     * Callback that lets the host app decide what happens when a notification is tapped or
     * answered. The cancel intent is null for task notifications.
     */
    public interface AnswerNotificationPendingIntentBuilder {
        PendingIntent create(int notificationID, PendingIntent pendingCancelCallIntent);
    }

    /**
     * A null pendingIntent is ignored. Otherwise the alarm that matches it is cancelled.
     */
    public static void cancelAlarmManagerPendingIntent(Context context, PendingIntent pendingIntent) {
        AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (pendingIntent != null) {
            mAlarmManager.cancel(pendingIntent);
            Log.d(TAG, "Cancel Alarm Pending Intent");
        }
    }
    /**
     * Tells the server in the background that the video call was declined
     * (accept_video_request=0). The values are joined into the URL as given, and the response is
     * ignored.
     */
    public static void rejectCall(String baseUrl, String noteId, String videoRequestId, String companyCode) {
        final String url = baseUrl + "/financial_town/index.php?company_code=" + companyCode + "&view_type=jsonp&jsonp=6&action=update_action&note_id=" + noteId + "&video_request_id=" + videoRequestId + "&is_video_call=1&accept_video_request=0";
        new Thread(() -> Library.HttpGetRequest(url)).start();
    }

    /**
     * Turns a missing extra into a checked FTIOException, so callers handle all missing keys in
     * one catch.
     */
    public static String getString(Intent intent, String key) throws FTIOException {
        String ret = intent.getStringExtra(key);
        if (ret == null) {
            throw new FTIOException("Unable to find key: " + key + " in Intent");
        }
        return ret;
    }
    /**
     * Map version of the lookup above, used for the push data. A key that is present with a null
     * value is treated as missing.
     */
    public static String getString(Map<String, String> data, String key) throws FTIOException {
        String ret = data.get(key);
        if (ret == null) {
            throw new FTIOException("Unable to find key: " + key + " in map");
        }
        return ret;
    }

    public static int getID() {
        return mID.incrementAndGet();
    }

    /**
     * Registers the push token with the server on a background thread and logs the response body.
     * The values are joined into the URL as given.
     */
    public static void updatePushToken(String base_url, String companyCode, String bundleIdentifier, String pushToken) {
        final String url = base_url + "financial_town/index.php?company_code="+companyCode+"&jsonnop=1&view_type=jsonp&action=device&device_action=set_push_token&device_code=" +
                bundleIdentifier +"&push_token="+ pushToken;

        new Thread(new Runnable() {
            public void run() {
                HTTPResponse response = Library.HttpGetRequest(url);
                Log.d(TAG, "Push Token Update: " + response.content);
            }
        }).start();


    }
    /**
     * Gives a per-install id: the first call creates a random UUID and stores it under "GUID", and
     * later calls return the stored value.
     */
    public static String retrieveGUID(SharedPreferences settings) {
        String guid;
        if (settings.contains("GUID")) {
            guid = getPref(settings, "GUID", "");
        } else {
            guid = UUID.randomUUID().toString();

            setPref(settings, "GUID", guid);
        }
        return guid;
    }
    public static void setPref(SharedPreferences sharedPreferences, String valueName, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(valueName, value);
        // apply writes to disk in the background, but the in-memory value can be read at once, so
        // retrieveGUID sees the id it just stored.
        editor.apply();
    }

    public static String getPref(SharedPreferences sharedPreferences, String valueName, String defaultValue) {
        return sharedPreferences.getString(valueName, defaultValue);
    }

    /**
     * Channel id used for both notifications. The channel must already exist on Android 8 and
     * later for them to show.
     */
    public static final String channelId = "pop_notifications";
    private static final String CHANNEL_ID = "FT_Incoming_Call_CHANNEL_ID";
    /**
     * Posts a "new task" notification whose id comes from person_flow_id, so a second notification
     * for the same flow replaces the first. A missing key is swallowed silently. A non-numeric id
     * throws NumberFormatException, which this method does not catch.
     */
    public static void postTaskAvailableNotification(Context context, Map<String, String> data, AnswerNotificationPendingIntentBuilder pendingIntentBuilder) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification ID
            int id = Integer.parseInt(getString(data, "person_flow_id"));

            String title = data.get("company_name");
            if (title == null) {
                title = "";
            }

            final int colorBackground = ContextCompat.getColor(context, R.color.color_background);

            // Tapping the notification opens the caller's PendingIntent. A null cancel intent is
            // passed because this notification has no timeout alarm.
            PendingIntent pendingIntent = pendingIntentBuilder.create(id, null);

            // GENERATE NOTIFICATION START
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Library.channelId)
                    .setPriority(NotificationCompat.PRIORITY_MAX) //this is for heads up
                    .setSmallIcon(R.drawable.notification_icon)
                    .setColor(colorBackground)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentTitle(title)
                    .setContentText("You have a new task!")
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setAutoCancel(true)
                    .setLights(colorBackground, 500, 500)
                    .setContentIntent(pendingIntent);

            Notification notification = builder.build();
            // GENERATE NOTIFICATION END

            notificationManager.notify(id, notification);

        } catch (FTIOException ex) {

        }
    }

}
