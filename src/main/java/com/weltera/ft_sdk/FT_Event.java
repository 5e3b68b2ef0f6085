/*
 * Defines the action names for in-app local broadcasts and static helpers that post each one.
 * Every post method builds an Intent with an action string, attaches any extras and sends it
 * through the LocalBroadcastManager it is given. Some events have a matching getDataFrom... reader
 * that pulls the payload back out of a received Intent, so each sender and its reader must use the
 * same extra key, such as "value" or "group". The class keeps no state beyond these names, and the
 * receivers that register for each action sit outside it.
 */
package com.weltera.ft_sdk;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collection of local broadcast event types, with helpers to post them and read
 * their data back.
 */
public class FT_Event {

    //region Private Variables
    private final static String TAG  = "FT_Event";
    //endregion

    //region Public Variables
    public static String MOBILE_WEB_SERVICE_AVAILABLE = "mobile_web_service_available";
    /**
     * These action fields are public and not final, so any code can reassign them, and a receiver
     * matches only if it filters on the same string the sender uses at post time.
     */
    public static String COMPANY_SETTINGS_CHANGED     = "COMPANY_SETTINGS_CHANGED";
    /**
     * The broadcast action is "authentication_success", not the field name, so receivers must
     * filter on this string value.
     */
    public static String AUTHENTICATE_USER_RESPONSE   = "authentication_success";
    public static String SINGLE_SIGN_ON_LOGOUT        = "SINGLE_SIGN_ON_LOGOUT";
    public static String ANSWER_VIDEO_CALL_NOTIFICATION = "ANSWER_VIDEO_CALL_NOTIFICATION";

    /**
     * Package-private action names, posted by requestWebUpdate and requestEndUserActiveVideoCall
     * below with no extras.
     */
    static final String REQUEST_WEB_UPDATE             = "FT_REQUEST_WEB_UPDATE";
    static final String END_USER_ACTIVE_VIDEO_CALL     = "END_USER_ACTIVE_VIDEO_CALL";
    public static final String FT_REFRESH_WEB_SERVICE_NEW_COMPANY_CODE  = "FT_REFRESH_WEB_SERVICE_NEW_COMPANY_CODE";

    /**
     * Broadcast carrying whether a video chat is currently active.
     */
    public static final String FT_VIDEO_CHAT_ACTIVE_FLAG = "FT_VIDEO_CHAT_ACTIVE_FLAG";

    /**
     * Action names for the queue broadcasts; CALL_AVERAGE_WAIT_TIME is also reused as the extra
     * key in postCallAverageWaitTime.
     */
    public static final String CALL_QUEUE_POSITION = "callQueuePosition";
    public static final String CALL_AVERAGE_WAIT_TIME = "callAverageWaitTime";
    public static final String UPDATE_VIEW_STATE = "updateViewState";
    //endregion

    //region WebSocketAvailableEvent

    /**
     * Signals whether WebSockets are available.
     */
    public static final String WEB_SOCKETS_AVAILABLE_EVENT = "webSocketsAvailable";
    /**
     * Carries the flag under "value", which getDataFromWebSocketsAvailableEvent reads back.
     */
    static void postWebSocketsAvailable(LocalBroadcastManager bcManager, boolean available)
    {
        Intent intent = new Intent(WEB_SOCKETS_AVAILABLE_EVENT);
        intent.putExtra("value", available);

        bcManager.sendBroadcast(intent);
    }
    public static boolean getDataFromWebSocketsAvailableEvent(Intent intent)
    {
        // requireNonNull throws NullPointerException if the intent has no extras at all, while a
        // bundle without "value" yields false.
        return Objects.requireNonNull(intent.getExtras()).getBoolean("value");
    }
    //endregion

    //region API_LevelEvent

    /**
     * Signals the webview to update the API level code.
     */
    public static final String API_LEVEL_EVENT = "ft_api_level";
    static void postAPILevelEvent(LocalBroadcastManager bcManager, int apiLevel)
    {
        Intent intent = new Intent(API_LEVEL_EVENT);
        intent.putExtra("value", apiLevel);
        bcManager.sendBroadcast(intent);
    }
    public static int getDataFromAPILevelEvent(Intent intent)
    {
        // There is no null check here, so an intent without extras throws NullPointerException; a
        // missing "value" key returns 0.
        return intent.getExtras().getInt("value", 0);
    }
    //endregion

    //region GroupsAvailableEvent

    public static final String GROUPS_AVAILABLE_EVENT = "groupsAvailable";
    /**
     * Flattens the top-level keys of groupSettings into a string Bundle; a key whose value cannot
     * be read as a string is logged and left out, and the loop carries on with the rest.
     */
    static void postGroupsAvailableEvent(LocalBroadcastManager bcManager, JSONObject groupSettings)
    {
        Log.d("FT_Event", "postGroupsAvailableEvent");
        Intent intent = new Intent(GROUPS_AVAILABLE_EVENT);
        Bundle groupExtras = new Bundle();
        Iterator<String> iter = groupSettings.keys();
        while(iter.hasNext())
        {
            String key = iter.next();
            try
            {
                groupExtras.putString(key, groupSettings.getString(key));
            }
            catch (JSONException e)
            {
                Log.e("FT_Event", "Invalid Group Data", e);
            }
        }
        // The settings travel as a nested Bundle under "group", which
        // getDataFromGroupsAvailableEvent expects.
        intent.putExtra("group", groupExtras);
        bcManager.sendBroadcast(intent);
    }
    public static Map<String, String> getDataFromGroupsAvailableEvent(Intent intent)
    {
        Map<String, String> groups = new HashMap<>();

        // getBundleExtra returns null when no "group" extra is present, and keySet would then
        // throw; an empty bundle gives an empty map.
        Bundle bundle = intent.getBundleExtra("group");
        Set<String> allKeys = bundle.keySet();

        for(String key : allKeys)
        {
            // Values that are not strings fall back to "", but the poster stores only strings, so
            // each key maps to its posted text.
            groups.put(key, bundle.getString(key, ""));
        }

        return groups;
    }
    //endregion

    //region ChromeVersionEvent

    /**
     * Broadcast providing the Chrome major version found in a user agent string.
     */
    public static final String CHROME_VERSION_EVENT = "CHROME_VERSION_EVENT";
    static void postChromeVersionEvent(LocalBroadcastManager bcManager, String userAgentString)
    {
        // Captures the digits between "Chrome/" and the first following dot, so "Mozilla/5.0 ...
        // Chrome/118.0.5993.65 Mobile" gives 118; the pattern is compiled again on every call.
        Pattern chromeVersion = Pattern.compile("Chrome/([0-9]+)\\.");
        Matcher matcher = chromeVersion.matcher(userAgentString);

        int chromeMajorVersion = 0;
        // With one capture group groupCount is always 1, so the outcome rests on find(); no match
        // leaves 0. A digit run too long for an int makes Integer.valueOf throw
        // NumberFormatException.
        if(matcher.find() && matcher.groupCount() > 0)
            chromeMajorVersion = Integer.valueOf(matcher.group(1));

        Intent intent = new Intent(CHROME_VERSION_EVENT);
        intent.putExtra("value", chromeMajorVersion);

        bcManager.sendBroadcast(intent);
    }
    public static int getDataFromChromeVersionEvent(Intent intent)
    {
        // Unlike the other readers this uses getIntExtra, so an intent with no extras returns 0
        // instead of throwing.
        return intent.getIntExtra("value", 0);
    }

    static final String REQUEST_CHROME_VERSION_EVENT = "REQUEST_CHROME_VERSION_EVENT";
    /**
     * Sends a bare request action with no extras.
     */
    public static void requestChromeVersionEvent(LocalBroadcastManager bcManager)
    {
        Intent intent = new Intent(REQUEST_CHROME_VERSION_EVENT);
        bcManager.sendBroadcast(intent);
    }
    //endregion

    //region WebRequestUpdateEvent

    /**
     * Broadcast requesting a web update.
     */
    public static void requestWebUpdate(LocalBroadcastManager bcManager)
    {
        Log.d("FT_Event", "requestWebUpdate");
        Intent intent = new Intent(REQUEST_WEB_UPDATE);
        bcManager.sendBroadcast(intent);
    }
    //endregion

    //region WebServiceNewCompanyCode

    /**
     * Broadcast requesting a web service refresh with a new company code and authentication key.
     */
    public static void refreshWebServiceNewCompanyCode(LocalBroadcastManager bcManager, String newCompanyCode, String newAuthenticationKey)
    {
        Log.d("FT_Event", "refreshWebServiceNewCompanyCode");
        // Receivers must read the new values from the "company_code" and "authentication_key"
        // string extras.
        Intent intent = new Intent(FT_REFRESH_WEB_SERVICE_NEW_COMPANY_CODE);
        intent.putExtra("company_code", newCompanyCode);
        intent.putExtra("authentication_key", newAuthenticationKey);
        bcManager.sendBroadcast(intent);
    }
    //endregion

    //region VideoChatActiveFlag

    static void postVideoChatActiveFlag(LocalBroadcastManager bcManager, boolean enabled)
    {
        Log.d("FT_Event", "postVideoChatActiveFlag");
        // The flag goes under "value"; this class has no matching reader for it.
        Intent intent = new Intent(FT_VIDEO_CHAT_ACTIVE_FLAG);
        intent.putExtra("value", enabled);
        bcManager.sendBroadcast(intent);
    }
    //endregion

    //region OfflineFlowTasksAvailable
    /**
     * Signals that new offline flow tasks are available. The raw task list and, when it
     * parses as a JSON array, the number of tasks in it are provided as extras.
     */
    public static final String OFFLINE_FLOW_TASKS_AVAILABLE = "offline_flow_tasks_available";
    /**
     * The raw list is always sent under "tasks"; "new_task_count" is added only when the text
     * parses as a JSON array, so "[{...},{...}]" gives 2, while an object or malformed text leaves
     * the count out and receivers need a default.
     */
    static void postOfflineFlowTasksAvailableEvent(LocalBroadcastManager bcManager, String offlineFlowTaskList)
    {
        Log.d("FT_Event", "postOfflineFlowTasksAvailable");
        Intent intent = new Intent(OFFLINE_FLOW_TASKS_AVAILABLE);
        intent.putExtra("tasks", offlineFlowTaskList);

        try {
            JSONArray array = new JSONArray(offlineFlowTaskList);
            intent.putExtra("new_task_count", array.length());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        bcManager.sendBroadcast(intent);
    }
    //endregion

    //region QueueCallData
    /**
     * The purpose of the Call QueueData methods are to provide communication to the webview layer
     * regarding:
     * 1 callQueuePosition - the user position in queue
     * 2 callAverageWaitTime - the average user time is queue
     */
    public static void postCallQueuePosition(LocalBroadcastManager bcManager, int callQueuePosition) {
        // The position goes under the "callPosition" key, whereas the wait time below uses the
        // action name itself as its extra key.
        Intent intent = new Intent(CALL_QUEUE_POSITION);
        intent.putExtra("callPosition", callQueuePosition);
        bcManager.sendBroadcast(intent);
    }

    public static void postCallAverageWaitTime(LocalBroadcastManager bcManager, int estimatedAverageWait) {
        Intent intent = new Intent(CALL_AVERAGE_WAIT_TIME);
        intent.putExtra(CALL_AVERAGE_WAIT_TIME, estimatedAverageWait);
        bcManager.sendBroadcast(intent);
    }
    //endregion

    //region -

    public static void postSSOLogout(LocalBroadcastManager bcManager, Boolean ssoLogout)
    {
        Intent intent = new Intent(SINGLE_SIGN_ON_LOGOUT);
        // The boxed Boolean may be null, and it is stored under "ssoLogout" as given; reading it
        // with getBooleanExtra then returns the caller's default.
        intent.putExtra("ssoLogout", ssoLogout);
        bcManager.sendBroadcast(intent);
    }

    public static void postCompanySettingsChange(LocalBroadcastManager bcManager)
    {
        Intent intent = new Intent(COMPANY_SETTINGS_CHANGED);
        // The extra is always true, so the action itself is the signal.
        intent.putExtra("company_setting_change", true);
        bcManager.sendBroadcast(intent);
    }
    //endregion

    //region RequestEndUserActiveVideoCall
    public static void requestEndUserActiveVideoCall(LocalBroadcastManager bcManager)
    {
        Log.d("FT_Event", "requestEndUserActiveVideoCall");
        Intent intent = new Intent(END_USER_ACTIVE_VIDEO_CALL);
        bcManager.sendBroadcast(intent);
    }
    //endregion

    //region NetworkDetection
    public static final String NETWORK_DETECTION = "NETWORK_DETECTION";
    public static void postNetworkDetection(LocalBroadcastManager bcManager, Boolean connected, String connectionType)
    {
        Log.d("FT_Event", "postNetworkDetection");
        Intent intent = new Intent(NETWORK_DETECTION);
        // connected is a boxed Boolean and may be null; connectionType is passed through as given.
        intent.putExtra("connected", connected);
        intent.putExtra("connectionType", connectionType);
        bcManager.sendBroadcast(intent);
    }

    public static final String NETWORK_DETECTION_REQUEST = "NETWORK_DETECTION_REQUEST";
    public static void postNetworkDetectionRequest(LocalBroadcastManager bcManager)
    {
        Log.d("FT_Event", "postNetworkDetectionRequest");
        // A bare request with no extras, separate from the NETWORK_DETECTION result action.
        Intent intent = new Intent(NETWORK_DETECTION_REQUEST);
        bcManager.sendBroadcast(intent);
    }

    //endregion
}
