/*
 * Runs a hidden WebView inside a started Android service and links it to the rest of the SDK
 * through local broadcasts. onStartCommand builds the page URL from intent extras or from resource
 * config and loads it. The page then calls back into WebAppInterface, whose methods update the
 * shared FTGlobals singleton, save company settings to SharedPreferences and re-send events
 * through FT_Event. Local receivers registered in onCreate turn SDK requests (authenticate, reset,
 * refresh with a new company code, update, end call, network status) into page loads or JavaScript
 * calls. A network callback reloads or stops the page as connectivity changes, and a 100 ms poll
 * announces availability once a page has fully loaded.
 */
package com.weltera.ft_sdk;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate restores settings, registers the network callback and seven local receivers, and builds
 * the WebView. onStartCommand loads the page, and onDestroy unregisters the same seven receivers
 * and the callback before destroying the WebView.
 */
public class FT_MobileWebService extends Service {

    //Log Tag
    private static final String TAG = "FT_MobileWebService";

    //Prefs
    public static final String SDK_PREFS_NAME = "BankSDKOnPrefsFile";

    // Webcenter
    private WebView webCenter;

    //Local Broadcast
    private LocalBroadcastManager mBroadcast;

    //Broadcast Messages
    public static final String AUTHENTICATE_USER = "AUTHENTICATE_USER";
    /**
     * Action strings that other SDK code broadcasts to reach the authenticate and reset receivers
     * registered in onCreate.
     */
    public static final String RESET_AUTHENTICATION = "RESET_AUTHENTICATION";
    /**
     * Each receiver is created and registered in onCreate and unregistered in onDestroy, so a new
     * receiver must be added in both places.
     */
    private BroadcastReceiver authenticateUserReceiver = null;
    private BroadcastReceiver resetAuthenticationReceiver = null;
    private BroadcastReceiver requestUpdateReceiver = null;
    private BroadcastReceiver refreshWebServiceReceiver = null;
    private BroadcastReceiver requestChromeVersionRx = null;
    private BroadcastReceiver requestEndUserActiveVideoCall = null;

    /**
     * Answers requests to re-send the current network state without waiting for a connectivity
     * change.
     */
    private BroadcastReceiver handleNetworkDetectionRequest = null;

    //URL
    private String baseUrl = "";

    /**
     * Mutable holder that authenticateUser fills as an out-parameter, because its Boolean return
     * cannot carry the failure text.
     */
    class AuthenticationError
    {
        /**
         * Stays empty on success; on a validation failure it holds the joined messages, one
         * sentence per missing field.
         */
        String error = "";
    }

    //Timer Handlers
    final Handler timerHandler = new Handler();
    /**
     * Created on the main thread along with the service, so the availability poll runs on the main
     * looper; onDestroy clears its queue.
     */
    final Handler postServiceReadyTimerHandler = new Handler();
    /**
     * Set to true only in onPageFinished after a load reaches progress 100, and nothing here sets
     * it back to false, so it stays true across later reloads. It gates ft.update() requests and
     * the availability broadcast.
     */
    private Boolean statusReady = false;

    /**
     * Written on the connectivity callback thread and sent with every network-detection broadcast;
     * stays false until a network becomes available, including when callback registration fails.
     */
    private Boolean hasInternetConnection = false;

    /**
     * Last known connection type name; it is kept when a lookup finds no info, so a broadcast
     * after onLost can still carry the previous type.
     */
    private String currentInternetConnectionType = "";

    /**
     * Exposed to page JavaScript as the global Android object. WebView calls these methods on a
     * background thread rather than the UI thread, which is why code here that drives webCenter
     * posts to the main looper.
     */
    public class WebAppInterface {
        final Context mContext;

        // Instantiate the interface and set the context
        WebAppInterface(Context c) {
            mContext = c;
        }

        // Web Sockets Available
        @JavascriptInterface
        public void mobileWebSocketsAvailable() {
            // Both socket callbacks go through the same event, carrying true or false.
            FT_Event.postWebSocketsAvailable(mBroadcast,true);
        }

        // Web Sockets Unavailable
        @JavascriptInterface
        public void mobileWebSocketsUnavailable() {
            FT_Event.postWebSocketsAvailable(mBroadcast,false);
        }

        // Set the Session ID
        @JavascriptInterface
        public void setSessionID(String sessionId) {
            // One-argument form for pages that send no decrypted ID; it overwrites any earlier
            // decrypted value with an empty string rather than keeping it.
            setSessionID(sessionId,"");
        }

        // Set the Session ID
        @JavascriptInterface
        public void setSessionID(String sessionId, String decryptedSessionId) {
            // createUrl appends the stored ID as session_id to every URL it builds until reset or
            // refresh clears it.
            FTGlobals.getInstanceDC().webserviceSessionID = sessionId;
            FTGlobals.getInstanceDC().webserviceSessionIDDecrypted = decryptedSessionId;
        }

        // Support Available in Web Service
        @JavascriptInterface
        public void supportAvailable() {

        }

        // Support Unavailable in Web Service
        @JavascriptInterface
        public void supportUnavailable() {

        }

        // Tell the SDK which API Level the Web Service is looking for
        @JavascriptInterface
        public void appAPIVersion(int api_version)
        {
            // Passed on unchanged; this service does not compare the level against anything
            // itself.
            FT_Event.postAPILevelEvent(mBroadcast,api_version);
        }

        // Groups Available callback
        @JavascriptInterface
        public void groupsAvailable(String groups) {
            // On a parse failure the exception, the raw text and a warning are logged, and no
            // event is posted.
            try {
                JSONObject jsonObj = new JSONObject(groups);
                FT_Event.postGroupsAvailableEvent(mBroadcast, jsonObj);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
                Log.e(TAG, groups);
                Log.w(TAG, "groupsAvailable failed to parse");
            }
        }

        // call queue position
        @JavascriptInterface
        public void callQueuePosition(int position) {
            // Queue position and average wait time are passed on as plain integers, with no range
            // check here.
            FT_Event.postCallQueuePosition(mBroadcast,position);
        }

        // average wait time
        @JavascriptInterface
        public void averageWaitTime(int average_wait_time) {
            FT_Event.postCallAverageWaitTime(mBroadcast,average_wait_time);
        }

        // callback handler
        // contact - logs the decoded contact
        @JavascriptInterface
        public void callback(String callback)
        {
            // Dispatches on the "action" string; only "contact" is handled and any other action is
            // ignored. Malformed JSON or a missing "action" key throws JSONException, which is
            // printed and otherwise swallowed.
            try {
                JSONObject json = new JSONObject(callback);

                String action = json.getString("action");

                switch(action)
                {
                    case "contact":
                        contactAction(json);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Set Video Chat Active Flag
        @JavascriptInterface
        public void setVideoChatActiveFlag(boolean videoChatActive)
        {
            FT_Event.postVideoChatActiveFlag(mBroadcast,videoChatActive);
        }

        /**
         * Only a true "successful_end" clears the active-call flag. A false value is only logged,
         * and a response without that key does nothing. The request side is the
         * END_USER_ACTIVE_VIDEO_CALL receiver in onCreate.
         */
        @JavascriptInterface
        public void endUserActiveCallHandler(String response){
            try {
                JSONObject json = new JSONObject(response);
                if(json.has("successful_end")){
                    Boolean end_successful = json.getBoolean("successful_end");
                    if(end_successful){
                        FT_Event.postVideoChatActiveFlag(mBroadcast, false);
                    }else{
                        Log.d(TAG, "End User Active Video Call was Unsuccessful.");
                    }
                }
            } catch (JSONException jsonE) {
                jsonE.printStackTrace();
            }
        }

        //Toggles the WaitQueue Display
        @JavascriptInterface
        public void setShowCallWaitingQueue(boolean callWaitingQueue)
        {
            // Updates the in-memory global and the saved string together so setUpFTGlobals
            // restores the value on the next start; unlike setCompanySettings, it posts no change
            // event.
            SharedPreferences sharedPrefs = getSharedPreferences(SDK_PREFS_NAME,Context.MODE_PRIVATE);
            FTGlobals.getInstanceDC().show_wait_time = callWaitingQueue;
            Library.setPref(sharedPrefs,"show_wait_time",String.valueOf(callWaitingQueue));
        }

        // Offline Flow Tasks
        @JavascriptInterface
        public void offlineFlowTasksAvailable(String tasks)
        {
            Log.d(TAG,"offlineFlowTasksAvailable");
            FT_Event.postOfflineFlowTasksAvailableEvent(mBroadcast,tasks);
        }

        // Sending back authentication Key
        @JavascriptInterface
        public void setAuthenticationPayload(String payload) {

            // An empty payload or the literal "undefined" is answered with a failure broadcast.
            // Otherwise one response is broadcast only if the JSON parses; a parse failure sends
            // nothing.
            Intent responseInfo = new Intent(FT_Event.AUTHENTICATE_USER_RESPONSE);

            if (payload.isEmpty() || payload.equals("undefined")) {
                responseInfo.putExtra("authentication_success", false);
                mBroadcast.sendBroadcast(responseInfo);
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(payload);

                // Success needs an "authentication_key". For example,
                // {"authentication_key":"k1","success":true,"first_name":"A"} reloads the page
                // with k1 in the URL and broadcasts success with firstName "A" and empty lastName
                // and email, because optString returns "" for absent keys.
                if (!jsonObject.toString().isEmpty() && jsonObject.has("authentication_key")) {
                    String key = jsonObject.getString("authentication_key");
                    // Uses baseUrl and companyCode as last set by setConfigAndGetWebCenterURL or
                    // the refresh receiver, plus any stored session ID.
                    String refreshURL = createUrl(baseUrl, FTGlobals.getInstanceDC().companyCode, key);

                    // loadUrl has to run on the UI thread, but this method runs on the JavaScript
                    // bridge thread.
                    Handler refresh = new Handler(Looper.getMainLooper());
                    refresh.post(() -> webCenter.loadUrl(refreshURL));

                    // Stored so that resetAuthentication can send it when deactivating the device
                    // person.
                    FTGlobals.getInstanceDC().authenticationKey = key;
                    responseInfo.putExtra("authentication_success", true);
                    responseInfo.putExtra("authenticationKey", key);
                    responseInfo.putExtra("firstName", jsonObject.optString("first_name"));
                    responseInfo.putExtra("lastName", jsonObject.optString("last_name"));
                    responseInfo.putExtra("email", jsonObject.optString("email"));
                    mBroadcast.sendBroadcast(responseInfo);

                } else {
                    responseInfo.putExtra("authentication_success", false);
                    mBroadcast.sendBroadcast(responseInfo);
                }

                // Read only for logging, after the response has been broadcast. If "success" is
                // absent, getBoolean throws and the catch prints the error, but the broadcast has
                // already gone out.
                if (!jsonObject.getBoolean("success")) {
                    Log.e(TAG, "Error getting payload from server.");
                } else {
                    Log.d(TAG, "Authentication Successful!");
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        // SSO Logout
        @JavascriptInterface
        public void ssoLogout()
        {
            FT_Event.postSSOLogout(mBroadcast,true);
        }

        // Company Settings
        @JavascriptInterface
        public void setCompanySettings(String companySettings)
        {
            // Each known key is handled in turn: its value is converted, saved as a string in the
            // SDK prefs, compared with the current global and then written to it. One change event
            // is posted at the end if any value differed. If a value fails to convert,
            // JSONException skips the remaining keys and the event, while keys already handled
            // stay saved.
            try {
                JSONObject jsonCompanySettings = new JSONObject(companySettings);

                int intValue;
                Boolean changeEvent = false;
                SharedPreferences sharedPrefs;

                if(jsonCompanySettings.has("task_share"))
                {
                    intValue = jsonCompanySettings.getInt("task_share");
                    // Integer flags treat only 1 as true; 0, 2 or any other integer gives false.
                    Boolean task_share = intValue == 1;
                    sharedPrefs = getSharedPreferences(SDK_PREFS_NAME,Context.MODE_PRIVATE);
                    Library.setPref(sharedPrefs,"task_share",String.valueOf(task_share));
                    // The comparison must come before the overwrite; swapping these two lines
                    // would hide every change.
                    changeEvent |= !FTGlobals.getInstanceDC().task_share.equals(task_share);
                    FTGlobals.getInstanceDC().task_share = task_share;
                }

                if(jsonCompanySettings.has("show_wait_time"))
                {
                    intValue = jsonCompanySettings.getInt("show_wait_time");
                    Boolean show_wait_time = intValue == 1;
                    sharedPrefs = getSharedPreferences(SDK_PREFS_NAME,Context.MODE_PRIVATE);
                    Library.setPref(sharedPrefs,"show_wait_time",String.valueOf(show_wait_time));
                    changeEvent |= !FTGlobals.getInstanceDC().show_wait_time.equals(show_wait_time);
                    FTGlobals.getInstanceDC().show_wait_time = show_wait_time;
                }

                if(jsonCompanySettings.has("company_name"))
                {
                    String company_name = jsonCompanySettings.getString("company_name");
                    sharedPrefs = getSharedPreferences(SDK_PREFS_NAME,Context.MODE_PRIVATE);
                    Library.setPref(sharedPrefs,"company_name",company_name);
                    changeEvent |= !FTGlobals.getInstanceDC().company_name.equals(company_name);
                    FTGlobals.getInstanceDC().company_name = company_name;
                }

                if(jsonCompanySettings.has("service_provider_sso_enabled"))
                {
                    // Read as a string first so that an empty string maps to 0 (false) instead of
                    // making getInt throw; a numeric string such as "1" is converted by getInt to
                    // 1.
                    String str = jsonCompanySettings.getString("service_provider_sso_enabled");
                    int int_value = 0;
                    if(!str.isEmpty())
                    {
                        int_value = jsonCompanySettings.getInt("service_provider_sso_enabled");
                    }
                    Boolean service_provider_sso_enabled = int_value == 1;
                    sharedPrefs = getSharedPreferences(SDK_PREFS_NAME,Context.MODE_PRIVATE);
                    Library.setPref(sharedPrefs,"service_provider_sso_enabled",String.valueOf(service_provider_sso_enabled));
                    changeEvent |= !FTGlobals.getInstanceDC().service_provider_sso_enabled.equals(service_provider_sso_enabled);
                    FTGlobals.getInstanceDC().service_provider_sso_enabled = service_provider_sso_enabled;
                }

                if(jsonCompanySettings.has("record_call_type_id"))
                {
                    String str = jsonCompanySettings.getString("record_call_type_id");
                    int int_value = 0;
                    if(!str.isEmpty())
                    {
                        int_value = jsonCompanySettings.getInt("record_call_type_id");
                    }
                    // Two values turn recording on: 1 or 2 give true, while 0, 3 or "" give false.
                    Boolean video_call_recording_enabled = (int_value == 1) || (int_value == 2);
                    sharedPrefs = getSharedPreferences(SDK_PREFS_NAME,Context.MODE_PRIVATE);
                    Library.setPref(sharedPrefs,"video_call_recording_enabled",String.valueOf(video_call_recording_enabled));
                    changeEvent |= !FTGlobals.getInstanceDC().video_call_recording_enabled.equals(video_call_recording_enabled);
                    FTGlobals.getInstanceDC().video_call_recording_enabled = video_call_recording_enabled;
                }

                if(jsonCompanySettings.has("show_agents_on_calls"))
                {
                    intValue = jsonCompanySettings.getInt("show_agents_on_calls");
                    Boolean show_agents_on_calls = intValue == 1;
                    sharedPrefs = getSharedPreferences(SDK_PREFS_NAME,Context.MODE_PRIVATE);
                    Library.setPref(sharedPrefs,"show_agents_on_calls",String.valueOf(show_agents_on_calls));
                    changeEvent |= !FTGlobals.getInstanceDC().show_agents_on_calls.equals(show_agents_on_calls);
                    FTGlobals.getInstanceDC().show_agents_on_calls = show_agents_on_calls;
                }

                if(jsonCompanySettings.has("show_agent_team"))
                {
                    intValue = jsonCompanySettings.getInt("show_agent_team");
                    Boolean show_agent_team = intValue == 1;
                    sharedPrefs = getSharedPreferences(SDK_PREFS_NAME,Context.MODE_PRIVATE);
                    Library.setPref(sharedPrefs,"show_agent_team",String.valueOf(show_agent_team));
                    changeEvent |= !FTGlobals.getInstanceDC().show_agent_team.equals(show_agent_team);
                    FTGlobals.getInstanceDC().show_agent_team = show_agent_team;
                }

                if(jsonCompanySettings.has("download_documents_locally"))
                {
                    intValue = jsonCompanySettings.getInt("download_documents_locally");
                    Boolean download_documents_locally = intValue == 1;
                    sharedPrefs = getSharedPreferences(SDK_PREFS_NAME,Context.MODE_PRIVATE);
                    Library.setPref(sharedPrefs,"download_documents_locally",String.valueOf(download_documents_locally));
                    changeEvent |= !FTGlobals.getInstanceDC().download_documents_locally.equals(download_documents_locally);
                    FTGlobals.getInstanceDC().download_documents_locally = download_documents_locally;
                }

                if(jsonCompanySettings.has("enable_app_reviews"))
                {
                    intValue = jsonCompanySettings.getInt("enable_app_reviews");
                    Boolean enable_app_reviews = intValue == 1;
                    sharedPrefs = getSharedPreferences(SDK_PREFS_NAME,Context.MODE_PRIVATE);
                    Library.setPref(sharedPrefs,"enable_app_reviews",String.valueOf(enable_app_reviews));
                    changeEvent |= !FTGlobals.getInstanceDC().enable_app_reviews.equals(enable_app_reviews);
                    FTGlobals.getInstanceDC().enable_app_reviews = enable_app_reviews;
                }

                if(jsonCompanySettings.has("display_team_view_icons"))
                {
                    intValue = jsonCompanySettings.getInt("display_team_view_icons");
                    Boolean display_team_view_icons = intValue == 1;
                    sharedPrefs = getSharedPreferences(SDK_PREFS_NAME,Context.MODE_PRIVATE);
                    Library.setPref(sharedPrefs,"display_team_view_icons",String.valueOf(display_team_view_icons));
                    changeEvent |= !FTGlobals.getInstanceDC().display_team_view_icons.equals(display_team_view_icons);
                    FTGlobals.getInstanceDC().display_team_view_icons = display_team_view_icons;
                }


                // Kept as the raw string; nothing in this class interprets it.
                if(jsonCompanySettings.has("agent_display_name_format_selector"))
                {
                    String agent_display_name_format_selector = jsonCompanySettings.getString("agent_display_name_format_selector");
                    sharedPrefs = getSharedPreferences(SDK_PREFS_NAME,Context.MODE_PRIVATE);
                    Library.setPref(sharedPrefs,"agent_display_name_format_selector",agent_display_name_format_selector);
                    changeEvent |= !FTGlobals.getInstanceDC().agent_display_name_format_selector.equals(agent_display_name_format_selector);
                    FTGlobals.getInstanceDC().agent_display_name_format_selector = agent_display_name_format_selector;
                }

                // OR-accumulated across all keys, so an update that repeats the current values
                // posts no event.
                if(changeEvent) {
                    FT_Event.postCompanySettingsChange(mBroadcast);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The connectivity callback is built here so the final field exists before onCreate registers
     * it. Both handlers run on a connectivity thread rather than the main thread, so WebView work
     * is posted to the main looper, and both end by broadcasting the new state.
     */
    public FT_MobileWebService() {
        super();

        networkDetection = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.d(TAG,"Connection");
                hasInternetConnection = true;
                // this is when the service has a real connection
                if(webCenter != null)
                {
                    // webCenter can still be null here, because onCreate registers this callback
                    // before it creates the WebView and a network may be reported at once.
                    Handler reloadWebCenter = new Handler(Looper.getMainLooper());
                    reloadWebCenter.post(() -> {
                        Log.d(TAG,"Reloading mobile webservice after internet connected.");
                        webCenter.reload();
                    });
                }
                // The network passed in is used for the type lookup in
                // updateCurrentNetworkConnectionType.
                postNetworkDetectionRequest(network);
            }

            @Override
            public void onLost(Network network) {
                Log.d(TAG,"No Connection");
                hasInternetConnection = false;
                //this is when the service is no longer connected
                //to an active network
                if(webCenter != null)
                {
                    // Only stops loading in progress; the page is reloaded on the next
                    // onAvailable.
                    Handler stopWebCenter = new Handler(Looper.getMainLooper());
                    stopWebCenter.post(() -> {
                        Log.d(TAG,"Stopping mobile webservice after internet disconnected.");
                        webCenter.stopLoading();
                    });
                }
                postNetworkDetectionRequest(network);
            }
        };
    }

    /**
     * Order matters here. Prefs are restored first. mBroadcast is obtained before network
     * monitoring starts, because an immediate onAvailable broadcasts through it. The first
     * user-agent report runs only after webCenter exists, since it reads the WebView settings.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        setUpFTGlobals();

        mBroadcast = LocalBroadcastManager.getInstance(this);

        setUpNetworkConnectionMonitoring();

        Log.d(TAG, "onCreate");

        webCenter = new WebView(this);

        // setSafeBrowsingEnabled exists only from API 26, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webCenter.getSettings().setSafeBrowsingEnabled(false);
        }

        // Setup WebView
        WebSettings webSetting = webCenter.getSettings();
        webSetting.setJavaScriptEnabled(true);

        // Static setting that applies to every WebView in the process, not only this one.
        WebView.setWebContentsDebuggingEnabled(false);

        // "Android" is the global name the page uses to reach WebAppInterface.
        webCenter.addJavascriptInterface(new WebAppInterface(this), "Android");

        webCenter.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view,url);
                // onPageFinished can fire before loading is complete; only progress 100 marks the
                // service ready.
                if(view.getProgress() == 100)
                {
                    statusReady = true;
                }
            }
        });

        requestChromeVersionRx = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                postChromeVersion();
            }
        };

        requestUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Requests that arrive before the first full load are dropped, not queued.
                if(statusReady)
                {
                    Library.javascriptCallRAW(webCenter,null,"ft.update();");
                }
            }
        };

        requestEndUserActiveVideoCall = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPrefs = getSharedPreferences(SDK_PREFS_NAME,Context.MODE_PRIVATE);
                String device_code = Library.retrieveGUID(sharedPrefs);

                // The device GUID is inserted into the script between single quotes; the page
                // answers through endUserActiveCallHandler.
                Library.javascriptCallRAW(webCenter, null, "end_user_active_call('" + device_code + "');");
            }
        };

        // Local broadcasts are delivered on the main thread, so webCenter is used directly here.
        // Session IDs are cleared before the URL is built so createUrl adds no old session_id, and
        // the company code is saved globally for later rebuilds.
        refreshWebServiceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String companyCode = intent.getStringExtra("company_code");
                String authenticationKey = intent.getStringExtra("authentication_key");
                FTGlobals.getInstanceDC().webserviceSessionIDDecrypted = "";
                FTGlobals.getInstanceDC().webserviceSessionID = "";
                FTGlobals.getInstanceDC().companyCode = companyCode;

                Log.d(TAG,"Refreshing Web Service " + companyCode);
                // The socket is closed and the new page loaded only inside the cookie-removal
                // callback, so the new company page starts without the old cookies.
                CookieManager.getInstance().removeAllCookies(removed -> {
                    webCenter.evaluateJavascript("ft.close_ws_connection();",null);
                    webCenter.loadUrl(createUrl(baseUrl, companyCode, authenticationKey));
                });
            }
        };

        handleNetworkDetectionRequest = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                postNetworkDetectionRequest(null);
            }
        };

        // Registered before the first user-agent report is posted, so later requests are answered
        // through the same path.
        mBroadcast.registerReceiver(requestChromeVersionRx, new IntentFilter("REQUEST_CHROME_VERSION_EVENT"));
        mBroadcast.registerReceiver(requestUpdateReceiver,new IntentFilter("FT_REQUEST_WEB_UPDATE"));

        // Post the Chrome version once on creation
        postChromeVersion();

        mBroadcast.registerReceiver(refreshWebServiceReceiver,new IntentFilter("FT_REFRESH_WEB_SERVICE_NEW_COMPANY_CODE"));

        // Turns the parcelable info into JSON and validates it. Only a validation failure is
        // answered here; success is answered later by setAuthenticationPayload, once the page
        // responds.
        authenticateUserReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG,"Received Authenticate User Message");
                if(intent != null) {
                    FTAuthenticationInfo info = intent.getParcelableExtra("info");
                    Log.d(TAG,"Info: " + info);

                    JSONObject jsonObj = new JSONObject();

                    try {
                        // org.json removes the key when put is given a null value, so a null field
                        // becomes missing, which authenticateUser then reports through isNull.
                        jsonObj.put("first_name",info.firstName);
                        jsonObj.put("last_name",info.lastName);
                        jsonObj.put("email",info.email);
                        jsonObj.put("external_person_id",info.external_person_id);

                        Intent failInfo = new Intent(FT_Event.AUTHENTICATE_USER_RESPONSE);
                        AuthenticationError error = new AuthenticationError();
                        if(!authenticateUser(jsonObj,error))
                        {
                            failInfo.putExtra("authentication_success",false);
                            failInfo.putExtra("error_message",error.error);
                            mBroadcast.sendBroadcast(failInfo);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        resetAuthenticationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG,"Received Reset Authentication");
                resetAuthentication();
            }
        };

        mBroadcast.registerReceiver(authenticateUserReceiver, new IntentFilter(AUTHENTICATE_USER));
        mBroadcast.registerReceiver(resetAuthenticationReceiver, new IntentFilter(RESET_AUTHENTICATION));

        mBroadcast.registerReceiver(requestEndUserActiveVideoCall, new IntentFilter("END_USER_ACTIVE_VIDEO_CALL"));

        mBroadcast.registerReceiver(handleNetworkDetectionRequest, new IntentFilter("NETWORK_DETECTION_REQUEST"));
    }

    /**
     * Restores each saved setting into FTGlobals; an empty string means it was never saved, so the
     * global keeps its default. Booleans were saved with String.valueOf, and Boolean.valueOf reads
     * "true" in any case as true and anything else as false.
     */
    private void setUpFTGlobals(){
        SharedPreferences sharedPrefs = getSharedPreferences(SDK_PREFS_NAME,Context.MODE_PRIVATE);
        String str;

        str = Library.getPref(sharedPrefs,"show_wait_time","");
        if(!str.isEmpty()) {
            FTGlobals.getInstanceDC().show_wait_time = Boolean.valueOf(str);
        }

        str = Library.getPref(sharedPrefs,"task_share","");
        if(!str.isEmpty()) {
            FTGlobals.getInstanceDC().task_share = Boolean.valueOf(str);
        }

        str = Library.getPref(sharedPrefs,"company_name","");
        if(!str.isEmpty()) {
            FTGlobals.getInstanceDC().company_name = str;
        }

        str = Library.getPref(sharedPrefs,"service_provider_sso_enabled","");
        if(!str.isEmpty()) {
            FTGlobals.getInstanceDC().service_provider_sso_enabled = Boolean.valueOf(str);
        }

        str = Library.getPref(sharedPrefs,"video_call_recording_enabled","");
        if(!str.isEmpty()) {
            FTGlobals.getInstanceDC().video_call_recording_enabled = Boolean.valueOf(str);
        }

        str = Library.getPref(sharedPrefs,"show_agents_on_calls","");
        if(!str.isEmpty()) {
            FTGlobals.getInstanceDC().show_agents_on_calls = Boolean.valueOf(str);
        }

        str = Library.getPref(sharedPrefs,"show_agent_team","");
        if(!str.isEmpty()) {
            FTGlobals.getInstanceDC().show_agent_team = Boolean.valueOf(str);
        }

        str = Library.getPref(sharedPrefs,"download_documents_locally","");
        if(!str.isEmpty()) {
            FTGlobals.getInstanceDC().download_documents_locally = Boolean.valueOf(str);
        }

        str = Library.getPref(sharedPrefs,"enable_app_reviews","");
        if(!str.isEmpty()) {
            FTGlobals.getInstanceDC().enable_app_reviews = Boolean.valueOf(str);
        }

        str = Library.getPref(sharedPrefs,"display_team_view_icons","");
        if(!str.isEmpty()) {
            FTGlobals.getInstanceDC().display_team_view_icons = Boolean.valueOf(str);
        }

        str = Library.getPref(sharedPrefs,"agent_display_name_format_selector","");
        if(!str.isEmpty()) {
            FTGlobals.getInstanceDC().agent_display_name_format_selector = str;
        }
    }

    private void postChromeVersion()
    {
        // Sends the WebView's user-agent string as it is; requests arrive through the
        // REQUEST_CHROME_VERSION_EVENT receiver.
        final String php_chrome_version = webCenter.getSettings().getUserAgentString();
        FT_Event.postChromeVersionEvent(mBroadcast,php_chrome_version);
    }

    /**
     * With START_STICKY the system may restart the service with a null intent, and
     * setConfigAndGetWebCenterURL then falls back to resource config. Each start reloads the page
     * and begins a new availability poll.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "onStartCommand");

        // Set up other startup code
        String originalURL = setConfigAndGetWebCenterURL(intent);

        // Call WebView to load
        webCenter.loadUrl(originalURL);

        checkIfCanPostIfServiceIsAvailable();

        return START_STICKY;
    }

    /**
     * Checks again every 100 ms on the main looper until the page is ready.
     */
    private void setPostServiceReadyTimerHandler() {
        postServiceReadyTimerHandler.postDelayed(this::checkIfCanPostIfServiceIsAvailable, 100);
    }

    /**
     * Broadcasts MOBILE_WEB_SERVICE_AVAILABLE once per poll, as soon as statusReady is true.
     * Because statusReady is never reset, a second start broadcasts immediately, even while its
     * new URL is still loading.
     */
    private void checkIfCanPostIfServiceIsAvailable()
    {
        if(statusReady)
        {
            Intent i = new Intent(FT_Event.MOBILE_WEB_SERVICE_AVAILABLE);
            i.putExtra("success",true);
            mBroadcast.sendBroadcast(i);
        }
        else
        {
            setPostServiceReadyTimerHandler();
        }
    }

    /**
     * Binding is not supported; clients start the service and talk to it only through local
     * broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return null;
    }

    /**
     * Unregisters every receiver and the callback registered in onCreate. It then removes pending
     * polls so no availability broadcast fires after destruction, and destroys the WebView last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        mBroadcast.unregisterReceiver(handleNetworkDetectionRequest);
        mBroadcast.unregisterReceiver(authenticateUserReceiver);
        mBroadcast.unregisterReceiver(resetAuthenticationReceiver);
        mBroadcast.unregisterReceiver(requestUpdateReceiver);
        mBroadcast.unregisterReceiver(refreshWebServiceReceiver);
        mBroadcast.unregisterReceiver(requestChromeVersionRx);
        mBroadcast.unregisterReceiver(requestEndUserActiveVideoCall);
        ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkDetection);
        postServiceReadyTimerHandler.removeCallbacksAndMessages(null);
        webCenter.destroy();
        Log.d(TAG, "onDestroy");
    }

    /**
     * Decodes only in order to log the result; decode failures are printed and ignored.
     */
    private void contactAction(JSONObject jsonObject)
    {
        Log.d(TAG,"contactAction");
        try {
            Log.d(TAG,FT_Contact.decode(jsonObject).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * Network Detection
     * */
    private final ConnectivityManager.NetworkCallback networkDetection;

    /**
     * Below API 24 the callback is registered for networks matching a default-built
     * NetworkRequest; from API 24 only the system default network is tracked. A failure is logged
     * and leaves hasInternetConnection false.
     */
    private void setUpNetworkConnectionMonitoring(){
        try {
            ConnectivityManager cm = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                NetworkRequest networkRequest = new NetworkRequest.Builder().build();
                cm.registerNetworkCallback(networkRequest, networkDetection);
            }else{
                cm.registerDefaultNetworkCallback(networkDetection);
            }
        }catch (Exception e){
            Log.e(TAG, "failed to setUpNetworkConnectionMonitoring: " + e.getLocalizedMessage());
        }
    }

    /*
     * Update the current connection type based on the currently connected type
     * */
    private void updateCurrentNetworkConnectionType(Network network){
        // Looks up the type name, such as WIFI or MOBILE, for the given network; when no info is
        // returned, the previous type is kept.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo active_network_info = cm.getNetworkInfo(network);

        if(active_network_info != null){
            currentInternetConnectionType = active_network_info.getTypeName();
        }
    }

    /**
     * The type is refreshed before every broadcast, so the event pairs the current connection flag
     * with the latest known type.
     */
    private void postNetworkDetectionRequest(Network network){
        updateCurrentNetworkConnectionType(network);
        FT_Event.postNetworkDetection(mBroadcast, hasInternetConnection, currentInternetConnectionType);
    }

    /*
     * Construct and return the WebCenter URL
     * */
    private String setConfigAndGetWebCenterURL(Intent intent){
        // Intent extras take precedence when they convert to a configuration. Otherwise the URL
        // and company code come from app resources, with no authentication key. Either way
        // mainUrl, companyCode and baseUrl are updated so later rebuilds target the same server.
        FT_Configuration config = null;

        if(intent != null)
            config = Library.bundleToConfig(intent.getExtras());

        String originalURL = "";

        if(config != null) {
            FTGlobals.getInstanceDC().mainUrl = config.getMainServerURL();
            FTGlobals.getInstanceDC().companyCode = config.getCompanyCode();
            baseUrl = config.getMainServerURL();
            originalURL = createUrl(config.getMainServerURL(), config.getCompanyCode(), config.getAuthenticationKey());
        } else {

            FTGlobals.getInstanceDC().mainUrl = Library.getMainUrlFromConfig(getResources(), getPackageName());
            FTGlobals.getInstanceDC().companyCode = Library.getCompanyCodeFromConfig(getResources(), getPackageName());

            baseUrl = Library.getMainUrlFromConfig(getResources(), getPackageName());

            originalURL = createUrl(
                    Library.getMainUrlFromConfig(getResources(), getPackageName()),
                    Library.getCompanyCodeFromConfig(getResources(), getPackageName()),
                    null);
        }

        return originalURL;
    }

    /**
     * Checks all four fields and collects one message per missing field. For example, an empty
     * first_name and an absent email give "Payload missing field: first_name is required. Payload
     * missing field: email is required. ". A true result only means the JavaScript call was
     * issued; the page's answer arrives later.
     */
    private Boolean authenticateUser(JSONObject info, AuthenticationError error)
    {
        if(info == null)
        {
            Log.e(TAG,"JSONObject payload is null. A payload must be passed to authenticate.");
            return false;
        }

        String errorMessage = "";
        try {
            if(info.isNull("first_name") || info.getString("first_name").isEmpty())
            {
                errorMessage += "Payload missing field: first_name is required. ";
            }

            if(info.isNull("last_name") || info.getString("last_name").isEmpty())
            {
                errorMessage += "Payload missing field: last_name is required. ";
            }

            if(info.isNull("email") || info.getString("email").isEmpty())
            {
                errorMessage += "Payload missing field: email is required. ";
            }

            if(info.isNull("external_person_id") || info.getString("external_person_id").isEmpty())
            {
                errorMessage += "Payload missing field: external_person_id is required. ";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(!errorMessage.isEmpty())
        {
            Log.e(TAG,errorMessage);
            error.error = errorMessage;
            return false;
        }

        Library.javascriptCall(webCenter,null,"authenticate_user_with_payload",info);
        return true;
    }

    /**
     * Sends the device code and the current key to the page, then clears the key and session IDs
     * before the posted reload so the rebuilt URL carries neither. The reload uses resource
     * config, not the intent extras from the last start.
     */
    private void resetAuthentication()
    {
        JSONObject info = new JSONObject();
        SharedPreferences sharedPrefs = getSharedPreferences(SDK_PREFS_NAME,Context.MODE_PRIVATE);
        String device_code = Library.retrieveGUID(sharedPrefs);
        try {
            info.put("device_code",device_code);
            info.put("authentication_key",FTGlobals.getInstanceDC().authenticationKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG,"Deactivate associated device person");

        Library.javascriptCall(webCenter,null,"deactivate_associated_device_person",info);
        FTGlobals.getInstanceDC().authenticationKey = "";

        FTGlobals.getInstanceDC().webserviceSessionID = "";
        FTGlobals.getInstanceDC().webserviceSessionIDDecrypted = "";

        // Posting defers the load until after this method returns, behind the deactivate call
        // issued above.
        Handler logout = new Handler(Looper.getMainLooper());
        logout.post(() -> {
            Log.d(TAG,"Resetting Authentication");
            webCenter.loadUrl(setConfigAndGetWebCenterURL(null));
        });
    }

    /**
     * Values are appended as given and no separator is added, so mainServerUrl must end where the
     * path begins. With key "k1" and stored session "s9", the query ends in
     * "&authentication_key=k1&session_id=s9"; a null or empty key leaves out that parameter.
     */
    private String createUrl(String mainServerUrl, String companyCode, String authenticationKey) {
        String queryPath = "financial_town/?view_type=page&action=mobile&company_code=" + companyCode + "&device_type_id=1&sdk_version=1.1.52";

        if (authenticationKey != null && !authenticationKey.isEmpty()) {
            queryPath += "&authentication_key=" + authenticationKey;
        }

        // session_id comes from the global, not a parameter, so callers that want a fresh session
        // clear it first, as the refresh receiver and resetAuthentication do.
        if (!FTGlobals.getInstanceDC().webserviceSessionID.isEmpty()) {
            queryPath += "&session_id=" + FTGlobals.getInstanceDC().webserviceSessionID;
        }

        return mainServerUrl + queryPath;
    }
}
