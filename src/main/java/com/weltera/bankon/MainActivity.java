/*
 * Hosts a local HTML interface in a WebView and connects it to the video-banking SDK. The page
 * calls into the activity through the Android JavaScript bridge, and the activity answers by
 * evaluating functions in the page. At creation it picks a server from saved preferences or the
 * bundled config, derives the URLs from it, loads the start page, and starts the SDK mobile web
 * service with the company code and any saved authentication key. While resumed it listens to
 * local broadcasts from that service and forwards them to the page or to dialogs. Calls, meeting
 * codes, calling codes and offline tasks all end in the SDK video activity started for a result,
 * which can lead on to the ratings activity.
 */
package com.weltera.bankon;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weltera.ft_sdk.FTGlobals;
import com.weltera.ft_sdk.FTRatingsActivity;
import com.weltera.ft_sdk.FTVideoActivity;
import com.weltera.ft_sdk.FTVideoActivityInfo;
import com.weltera.ft_sdk.FT_ConfigManual;
import com.weltera.ft_sdk.FT_Event;
import com.weltera.ft_sdk.FT_MobileWebService;
import com.weltera.ft_sdk.HTTPResponse;
import com.weltera.ft_sdk.Library;
import com.weltera.ft_sdk.Server;
import com.weltera.ft_sdk.exception.FTIOException;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class MainActivity extends FragmentActivity implements AppReviewDialogFragment.AppReviewDialogListener {
    public static class AppReviewDialogConfig {
        private int timesLaunched;
        private int daysInstalled;
        private String url = null;
    }

    public static final String TAG = "FT_MainActivity";

    public static final boolean DEBUG = false;

    /**
     * Writes a verbose log line only when DEBUG is true; with DEBUG fixed at false the body never
     * runs.
     */
    @SuppressWarnings("unused")
    private static void log(final String s) {
        if (MainActivity.DEBUG)
            Log.v(TAG, s);
    }

    private void SetupPSPDF() {
    }

    /**
     * Starts as the production server but is replaced in onCreate by the server stored in
     * preferences, or by GetDefaultServer when nothing is stored; the hidden server dialog can
     * change it again at run time.
     */
    public Server serverMode = PRODUCTION_MODE;
    public String serverModeText = "";

    /**
     * Each built-in server is constructed from an id, a display name, a main URL and a
     * load-balancer URL, in that order; GetDefaultServer chooses between PRODUCTION_MODE and
     * POP_MODE.
     */
    public static final Server PRODUCTION_MODE = new Server("production"
            , "Production"
            , "https://main.videobank.example/"
            , "https://webrtclb.videobank.example:443");
    public static final Server DEMO_MODE = new Server("demo"
            , "Demo Server"
            , "https://demomain.videobank.example/"
            , "https://demowebrtclb.videobank.example:443");
    public static final Server POP_MODE = new Server("pop"
            , "Partner Server"
            , "https://main.partnervideo.example/"
            , "https://webrtclb.partnervideo.example:443");

    /**
     * Servers from the startup-data response, keyed by the JSON key of each entry. It stays null
     * until getStartupDataCallback succeeds, and showHiddenMode falls back to the default server
     * while it is null; being static, it outlives a single activity instance.
     */
    private static HashMap<String, Server> serverList;

    /**
     * Marker returned by the last startUpServerCheck response; it is also saved under the same
     * name in preferences and sent back with the next check.
     */
    static String lastStartUpServerCheck = "";

    /**
     * Name of the private SharedPreferences file used by every setPref/getPref helper; the user
     * keys below are stored in it.
     */
    public static final String MY_PREFS_NAME = "BankOnPrefsFile";
    /**
     * Separate preferences file from which Library.retrieveGUID reads the device code for the
     * bridge and the device association request.
     */
    public static final String SDK_PREFS_NAME = "BankSDKOnPrefsFile";
    public static final String AUTHENTICATION_PREF_KEY = "authentication_key";
    public static final String FIRST_NAME_PREF_KEY = "first_name";
    public static final String LAST_NAME_PREF_KEY = "last_name";
    public static final String EMAIL_PREF_KEY = "email";
    public static final String TERMS_VERSION_ID_PREF_KEY = "terms_version_id";
    public static final String ACCEPT_TERMS_DATE_PREF_KEY = "accept_terms_date";
    public static final String SERVER_MODE_PREFERENCE_KEY = "SERVER_MODE";
    public static final String SERVER_MODE_NAME = "SERVER_MODE_NAME";
    public static final String SERVER_MODE_MAIN_URL = "SERVER_MODE_MAIN_URL";
    public static final String SERVER_MODE_LOADBALANCER_URL = "SERVER_MODE_WEBRTCLB_URL";
    public static final String COMPANY_CODE_PREF_KEY = "company_code";
    public static final String COMPANY_NAME_PREF_KEY = "company_name";
    /**
     * Appended to the app version reported to the page and shown in the title of the hidden server
     * dialog.
     */
    public static String INTERNAL_BUILD_NUMBER = "FQ.5";

    /**
     * API level of this client; apiLevelReceiver prompts for an update when the service reports a
     * higher one, so a reported 4 triggers the prompt while 3 does not.
     */
    public static final int APP_API_VERSION = 3;

    WebView mainWebView;
    ImageView backButton;

    /**
     * Fetched once by getStartupData at creation; a successful response fills serverList.
     */
    public final String GET_STARTUP_DATA_URL = "https://www.partnerbanking.example/get_startup_data.php";

    GifImageView loading_bar;

    /**
     * Returned to the page by getVideoChatNoteID; nothing in this class assigns it after
     * initialisation.
     */
    public String videoChatNoteID = "0";

    /**
     * Default company code; answerCall and updateCompanyCodeReceiver can replace it at run time,
     * and several calls lower-case it before sending it on.
     */
    public String companyCode = "POP";
    public String subCompanyCode = "";

    // the sub company code is only defined in some build flavours
    {
        // Reads SUB_COMPANY_CODE from BuildConfig by reflection; when the flavour lacks the field
        // the exception is swallowed and the code stays an empty string.
        try {
            subCompanyCode = (String) BuildConfig.class.getField("SUB_COMPANY_CODE").get(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
        }
    }

    /**
     * Mirror of the saved authentication key; an empty string means no user key, which
     * checkForIncomingNotification, showVideoActivity and updateDeviceInfoOnServer test for.
     */
    public String authenticationKey = "";
    /**
     * Set by videoChatActiveFlagReceiver; together with a non-empty key it makes showVideoActivity
     * show the already-active dialog instead of starting a call.
     */
    public boolean videoChatActiveFlag = false;

    /**
     * Both URLs are derived from serverMode by setMainURLByServerMode; baseURL prefixes every
     * server request made in this class except the startup-data request.
     */
    public String mainServerURL = "";
    public String baseURL ="";

    public String supportUnavailableURL = "";
    /**
     * Serialized call payload taken from a notification intent or the answer broadcast; answerCall
     * casts it to a Map and reads the call fields from it.
     */
    Serializable vn_info = null;
    private AlertDialog noInternetDialog = null;

    /**
     * Caller details supplied by the page; when a field is null, calls fall back to the saved name
     * and email preferences.
     */
    public String memberFirstName = null;
    public String memberLastName = null;
    public String memberEmail = null;
    /**
     * Meeting code from the launching intent; reported by getPreferences, validated by
     * checkIfMeetingCodeExists, and cleared once showVideoActivity runs.
     */
    public String urlMeetingCode = null;
    /**
     * Calling code from the launching intent; cleared by showVideoActivity after it is copied into
     * the call info, or when the server rejects it.
     */
    public String callingCode = null;
    /**
     * Team name and individualType of the last call chosen on the page, read by
     * displayVideoConnectionError and blanked after each video result.
     */
    public Map<String,String> lastCallData = null;
    /**
     * Set when the ratings activity returns with anything other than a request to call again.
     */
    public Boolean came_from_ratings = false;
    /**
     * True when camera or microphone permission was missing at creation;
     * onRequestPermissionsResult then starts the pending call once both are granted.
     */
    private boolean firstTimeVideoChat = false;
    /**
     * Group of the last requested call; reused to call again from the ratings screen or after
     * permissions are granted.
     */
    private String  toGroup;
    /**
     * Created lazily by the SSO paths with the baseURL and companyCode current at that moment;
     * null means no single sign-on has been used in this activity.
     */
    private SSOService ssoService = null;
    /**
     * Latest groups map for sendGroupsDataToJS; null until supportReceiver has run, in which case
     * a web update is requested instead.
     */
    private Map<String,String> groupsAvailableData = null;
    private static final int REQUEST_CAMERA_CODE = 10001;
    private static final int REQUEST_AUDIO_CODE = 10002;

    /**
     * Tap counter and the start time of the current three-second window, both used only by
     * hiddenModeRequestChange.
     */
    int cnt = 0;
    long startTime;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    static final int REQUEST_VIDEO_CHAT_STATUS = 1;
    static final int REQUEST_RATING_STATUS = 2;
    static final int REQUEST_SSO_LOGIN = 3;
    /**
     * Set when a disconnect broadcast arrives, so that cancelNoInternetPrompt reloads the page
     * only after a recorded outage.
     */
    boolean isNotConnectedToInternet = false;

    /**
     * Handles the service's NETWORK_DETECTION reply; intents without extras are ignored, and a
     * missing connected flag counts as disconnected.
     */
    final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                boolean connected = intent.getBooleanExtra("connected", false);
                String connectionType = intent.getStringExtra("connectionType");
                if (connected) {
                    Log.d(TAG, "Connection");
                    cancelNoInternetPrompt();
                } else {
                    Log.d(TAG, "No Connection");
                    isNotConnectedToInternet = true;
                    showNoInternetPrompt();
                }
            }
        }
    };
    /**
     * Created in onCreate, and by answerCall if still null; the receivers below are registered on
     * it in onResume and removed in onPause.
     */
    LocalBroadcastManager mLocalBroadcastManager = null;
    /**
     * Group availability from the groupsAvailable broadcast; each value is a JSON string carrying
     * at least count and person_group_id, read by isSupportAvailableForGroup and getIdForGroup.
     */
    public Map<String,String> groupSupportAvailable = new HashMap<String, String>();

    /**
     * Shares the groupsAvailable action with supportReceiver, so both run for each such broadcast;
     * this one only asks the page to refresh its groups for one specific company code.
     */
    final BroadcastReceiver groupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            groupSupportAvailable = FT_Event.getDataFromGroupsAvailableEvent(intent);
            if (companyCode.toLowerCase().equals("iccu")){
                mainWebView.evaluateJavascript("groupsUpdated();", null);
            }
        }
    };

    /**
     * Any level above APP_API_VERSION opens the update prompt, which showUpdateAppPrompt displays
     * at most once.
     */
    final BroadcastReceiver apiLevelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int api_level = FT_Event.getDataFromAPILevelEvent(intent);
            if (api_level > APP_API_VERSION) {
                showUpdateAppPrompt();
            }
        }
    };

    /**
     * Versions below 41, such as 40, open the WebView update dialog; 41 and above do nothing.
     */
    final BroadcastReceiver chromeVersionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int chromeVersion = FT_Event.getDataFromChromeVersionEvent(intent);
            if (chromeVersion < 41) {
                showUpdateWebView();
            }
        }
    };

    /**
     * On success, persists name, email and key, copies them into the fields so the next call uses
     * them, and moves the page to video_chat.html; on failure only a log line is written.
     */
    final BroadcastReceiver authenticationResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Boolean success = intent.getBooleanExtra("authentication_success", false);
            if (success) {
                Log.v(TAG, "Authentication Successful");
                setPref(FIRST_NAME_PREF_KEY, intent.getStringExtra("firstName"));
                setPref(LAST_NAME_PREF_KEY, intent.getStringExtra("lastName"));
                setPref(EMAIL_PREF_KEY, intent.getStringExtra("email"));
                setPref(AUTHENTICATION_PREF_KEY, intent.getStringExtra("authenticationKey"));
                memberFirstName = intent.getStringExtra("firstName");
                memberLastName = intent.getStringExtra("lastName");
                memberEmail = intent.getStringExtra("email");
                authenticationKey = intent.getStringExtra("authenticationKey");
                mainWebView.evaluateJavascript("window.location='video_chat.html';", null);
            } else {
                Log.v(TAG, "Authentication Failed - "+intent.getStringExtra("error_message"));
            }
        }
    };

    /**
     * Pushes the current settings into the page as an object literal; if building the JSON fails,
     * getAllCompanySettings returns an empty string and the script becomes
     * updateCompanySettings(); with no argument.
     */
    final BroadcastReceiver companySettingsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String settingsJsonString = getAllCompanySettings();
            mainWebView.evaluateJavascript("updateCompanySettings(" + settingsJsonString + ");", null);
        }
    };

    /**
     * Each time the mobile web service reports itself available, the app-review launch counter
     * advances by one.
     */
    final BroadcastReceiver webServiceAvailableReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkIfAppReviewDialogShouldShow();
        }
    };

    /**
     * Keeps the groups map for later bridge requests and sends it to the page right away.
     */
    final BroadcastReceiver supportReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            groupsAvailableData = FT_Event.getDataFromGroupsAvailableEvent(intent);
            Log.d(TAG, "onReceive Groups: "+groupsAvailableData.size());
            sendGroupsDataToJS();
        }
    };

    /**
     * Relays web socket availability to the page as one of two function calls, chosen by the
     * boolean in the event.
     */
    final BroadcastReceiver webSocketReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean webSocketsAvailable = FT_Event.getDataFromWebSocketsAvailableEvent(intent);
            Log.d(TAG, "Web Sockets Available: "+webSocketsAvailable);
            if (webSocketsAvailable){
                Library.javascriptCall(mainWebView, null, "webSocketsAvailable");
            } else {
                Library.javascriptCall(mainWebView, null, "webSocketsUnavailable");
            }
        }
    };

    /**
     * Registered through the context rather than the local manager, so it receives broadcasts of
     * this action from outside the activity while it is resumed.
     */
    private final BroadcastReceiver answerVideoCallNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "got answerVideoCallNotification broadcast");

            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Cancels the ringing notification when an id above zero is supplied; 0, the
                // default, means there is nothing to cancel.
                int notificationID = extras.getInt("id",0);
                if(notificationID >0) {
                    NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                    if(manager !=null) {
                        manager.cancel(notificationID);
                    }
                }

                // Also cancels the alarm tied to the call, then answers with the payload carried
                // in the broadcast, replacing any earlier vn_info.
                PendingIntent pendingCancelIntent = extras.getParcelable("cancelPendingIntent");
                Library.cancelAlarmManagerPendingIntent(context, pendingCancelIntent);

                vn_info = extras.getSerializable("vn_info");
                answerCall();

            }

        }
    };

    /**
     * Passes the tasks string unchanged to the page's updateOfflineFlowTasks.
     */
    final BroadcastReceiver offlineTasksReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tasks = intent.getStringExtra("tasks");
            Library.javascriptCall(mainWebView, null, "updateOfflineFlowTasks", tasks);
        }
    };

    /**
     * Acts only when an SSO session is active: ends it, wipes the saved user, lets the page clear
     * its own state, and tells the user why.
     */
    final BroadcastReceiver ssoLogoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ssoService != null && ssoService.isLoggedIn) {
                ssoService.logOutOfSSO();
                clearAllPreferences();
                mainWebView.evaluateJavascript("clearPreferencesCallBack();", null);
                displaySystemMessage("Your session has expired. Please log back in.");
            }
        }
    };

    /**
     * Keeps companyCode in step with the code the service was switched to, so later requests and
     * calls use it.
     */
    final BroadcastReceiver updateCompanyCodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            companyCode = intent.getStringExtra("company_code");
        }
    };

    /**
     * Reads the flag from extras, defaulting to true when the value key is missing; an intent with
     * no extras at all would throw here.
     */
    final BroadcastReceiver videoChatActiveFlagReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            videoChatActiveFlag = intent.getExtras().getBoolean("value", true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // On Android M and later, lays content under a transparent status bar and asks for dark
        // status-bar icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LinearLayout mView = findViewById(R.id.main_activity_view);//get the root container
            mView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            Window window = getWindow();
            window.setStatusBarColor(Color.TRANSPARENT);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // Starts the asynchronous server-list request first; its result arrives later on a
        // background thread and only fills serverList.
        getStartupData();

        // Create the NotificationChannel for versions of Android that support it.
        createNotificationChannel();

        // Each of the four server fields comes from preferences, falling back to the default
        // server field by field, so a partly saved server mixes stored and default values.
        Server defaultServer = GetDefaultServer(getResources(), getPackageName());
        serverMode = new Server(getPref(SERVER_MODE_PREFERENCE_KEY, defaultServer.id)
                                , getPref(SERVER_MODE_NAME, defaultServer.name)
                                , getPref(SERVER_MODE_MAIN_URL, defaultServer.mainUrl)
                                , getPref(SERVER_MODE_LOADBALANCER_URL, defaultServer.loadBalancerUrl));
        // Must run before LoadWebView, startUpServerCheck and the SSO handling below, which read
        // baseURL or mainServerURL.
        setMainURLByServerMode();

        backButton = findViewById(R.id.backButton);
        // Back button steps back through the page history; showDocument later replaces this
        // listener on the same view.
        backButton.setOnClickListener(view -> {
            mainWebView.goBack();});
        // The header starts hidden; only the SSO view and the document viewer show it again.
        View v = findViewById(R.id.header);
        v.setVisibility(View.GONE);
        LoadWebView();

        // The server check needs a connection; with none at creation it is skipped for this
        // launch.
        if (isNetworkAvailable()) {
            startUpServerCheck();
        }

        // Registered here rather than in onResume, so an SSO logout broadcast is handled even
        // while the activity is paused.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Held until destroy, so the web center's SSO logout is heard while the app is away
        mLocalBroadcastManager.registerReceiver(ssoLogoutReceiver, new IntentFilter(FT_Event.SINGLE_SIGN_ON_LOGOUT));

        // Configures the SDK web service with the main URL, the lower-cased company code and,
        // depending on the launch data, an authentication key, then starts it.
        Intent intent = new Intent(MainActivity.this, FT_MobileWebService.class);
        FT_ConfigManual config = new FT_ConfigManual();
        config.mainServerURL = mainServerURL;
        config.companycode = companyCode.toLowerCase();

        // handle universal link data
        Intent startUpIntent = getIntent();
        // SSO link data takes precedence over app-to-app data; the SSO handler saves the user
        // before its key goes into the config, while the app-to-app branch leaves the config key
        // unset.
        if(startUpIntent.hasExtra("ssoData")) {
            // With reloadWebView false nothing is reloaded here; the extra stays on the intent, so
            // onResume processes it again with a reload and then removes it.
            processSSODataFromUniversalLink(startUpIntent, false);
            config.authentication_key = authenticationKey;
        } else if (startUpIntent.hasExtra("appToAppData")) {
            processOpenAppFromAnotherAppData(startUpIntent, false);
        } else {
            config.authentication_key = getPref(AUTHENTICATION_PREF_KEY, null);
            authenticationKey = getPref(AUTHENTICATION_PREF_KEY, "");
        }
        Library.addConfigToIntent(intent, config);
        startService(intent);
        // True if either camera or microphone permission is still missing at creation.
        firstTimeVideoChat = !quickPermissionCheck(Manifest.permission.CAMERA) || !quickPermissionCheck(Manifest.permission.RECORD_AUDIO);
        // Re-reads the key after every branch above, so the field matches whatever was saved by
        // the launch handling.
        authenticationKey = getPref(AUTHENTICATION_PREF_KEY, "");

        // Lifts all StrictMode thread checks on the UI thread from this point on, so blocking
        // calls later made on it are not penalised.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Launch extras are read last, after the server URLs and service are set up; an incoming
        // call or task starts the video activity straight away.
        checkForMeetingCode();
        checkForCallingCode();
        checkForIncomingNotification();
    }

    /**
     * Logged in means first name, last name and email are all saved non-empty; the authentication
     * key is not checked.
     */
    private Boolean isUserLoggedIn() {
        String firstName = getPref(FIRST_NAME_PREF_KEY, "");
        String lastName = getPref(LAST_NAME_PREF_KEY, "");
        String email = getPref(EMAIL_PREF_KEY, "");
        return !firstName.isEmpty() && !lastName.isEmpty() && !email.isEmpty() ? true : false;
    }

    private void LoadWebView() {
        View mainActivityView = findViewById(R.id.main_activity_view);
        // Chooses the start page from the saved identity, so a user with only an email saved still
        // gets main.html.
        String pageToLoad = isUserLoggedIn() ? "video_chat.html" : "main.html";
        mainWebView = findViewById(R.id.mainWebView);
        if(mainWebView != null) {
            mainWebView.getSettings().setJavaScriptEnabled(true);
            CookieManager.getInstance().setAcceptCookie(true);
            WebView.setWebContentsDebuggingEnabled(false);
            // Makes the view visible whenever any page finishes loading, including after reloads.
            mainWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    mainWebView.setVisibility(View.VISIBLE);
                }
            });
            // Exposes WebAppInterface to page scripts as the Android object; its methods are
            // called off the UI thread.
            mainWebView.addJavascriptInterface(new WebAppInterface(getApplicationContext()), "Android");
            CookieManager.getInstance().setAcceptCookie(true);
            // Nothing is loaded if the chosen page is not among the assets.
            if(assetExists(getAssets(), pageToLoad)){
                mainWebView.loadUrl("file:///android_asset/" + pageToLoad);
            }
        }
    }

    private void createNotificationChannel() {

        // Notification channels exist only from Android O; creating a channel with an existing id
        // again updates its name and description, so this runs on every launch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "pop_notifications";
            String name = "Video Banking Outbound Notifications";
            String description = "Used for inbound calls and task share notifications.";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if(manager !=null) {
                manager.createNotificationChannel(channel);
            }

        }
    }

    /**
     * Handles the two kinds of notification that can launch the activity: an incoming video
     * request, answered at once, and an offline task for the logged-in user.
     */
    private void checkForIncomingNotification() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            vn_info = extras.getSerializable("vn_info");
            // Commits a transaction that shows a new incoming-call fragment, clears the
            // notification and its alarm, and answers with the vn_info read just above.
            if(extras.getBoolean("incoming_video_request", false)) {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentIncomingCall ringingDialogFragment = new FragmentIncomingCall();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.show(ringingDialogFragment);
                fragmentTransaction.commit();
                int notificationID = extras.getInt("id", 0);
                if(notificationID >0) {
                    NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                    if(manager !=null) {
                        manager.cancel(notificationID);
                    }
                }
                PendingIntent pendingCancelIntent = extras.getParcelable("cancelPendingIntent");
                Library.cancelAlarmManagerPendingIntent(this, pendingCancelIntent);
                answerCall();
            }
            if (extras.getBoolean("incoming_task_available", false)) {
                int notificationID = extras.getInt("id", 0);
                int personGroupFlowID = extras.getInt("person_flow_id",0);
                int noteID = extras.getInt("offline_note_id",0);
                String authKey = extras.getString("push_notification_authentication_key", "");
                if(notificationID >0) {
                    NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                    if(manager !=null) {
                        manager.cancel(notificationID);
                    }
                }
                // The task's key must match the held one: an empty key asks the user to log in, a
                // different key refuses the task, and a match opens the offline flow with its flow
                // and note ids.
                if (authenticationKey.isEmpty()){
                    displaySystemMessage("Please login to complete the task!");
                } else if (!authenticationKey.equals(authKey)) {
                    displaySystemMessage("Cannot complete the task because it is assigned to a different user who had logged in previously on this device!");
                } else {
                    showVideoActivity("", 1, personGroupFlowID, noteID, "");
                }
            }
        }
    }

    /**
     * Takes the meeting code from the intent once and removes the extra, so the onResume calls do
     * not pick it up again; the field keeps its old value when the extra is absent.
     */
    private void checkForMeetingCode() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("meetingCode")) {
                urlMeetingCode = extras.getString("meetingCode");
                getIntent().removeExtra("meetingCode");
            }
            Log.d(TAG, "urlMeetingCode: "+urlMeetingCode);
        }
    }
    /**
     * Same one-shot read as checkForMeetingCode, for the calling code.
     */
    private void checkForCallingCode() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("callingCode")) {
                callingCode = extras.getString("callingCode");
                getIntent().removeExtra("callingCode");
            }
            Log.d(TAG, "callingCode: "+callingCode);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the other local receivers were already removed
        // in onPause.
        mLocalBroadcastManager.unregisterReceiver(ssoLogoutReceiver);
        // Stops the SDK service started in onCreate and lets an SSO session react to the app
        // closing.
        stopService(new Intent(MainActivity.this, FT_MobileWebService.class));
        if (ssoService != null) {
            ssoService.logoutOnAppWillClose();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkForMeetingCode();
        checkForCallingCode();
        // Each registration here has a matching unregister in onPause, so the two lists must
        // change together when receivers are added or removed.
        registerReceiver(answerVideoCallNotification, new IntentFilter(FT_Event.ANSWER_VIDEO_CALL_NOTIFICATION));
        mLocalBroadcastManager.registerReceiver(networkReceiver, new IntentFilter("NETWORK_DETECTION"));
        mLocalBroadcastManager.registerReceiver(groupReceiver, new IntentFilter("groupsAvailable"));
        mLocalBroadcastManager.registerReceiver(apiLevelReceiver, new IntentFilter("ft_api_level"));
        mLocalBroadcastManager.registerReceiver(chromeVersionReceiver, new IntentFilter("CHROME_VERSION_EVENT"));
        mLocalBroadcastManager.registerReceiver(updateCompanyCodeReceiver, new IntentFilter("FT_REFRESH_WEB_SERVICE_NEW_COMPANY_CODE"));
        mLocalBroadcastManager.registerReceiver(videoChatActiveFlagReceiver, new IntentFilter("FT_VIDEO_CHAT_ACTIVE_FLAG"));
        mLocalBroadcastManager.registerReceiver(supportReceiver, new IntentFilter("groupsAvailable"));
        mLocalBroadcastManager.registerReceiver(webSocketReceiver, new IntentFilter("webSocketsAvailable"));
        mLocalBroadcastManager.registerReceiver(offlineTasksReceiver, new IntentFilter("offline_flow_tasks_available"));
        mLocalBroadcastManager.registerReceiver(authenticationResponseReceiver, new IntentFilter(FT_Event.AUTHENTICATE_USER_RESPONSE));
        mLocalBroadcastManager.registerReceiver(companySettingsChangedReceiver, new IntentFilter(FT_Event.COMPANY_SETTINGS_CHANGED));
        mLocalBroadcastManager.registerReceiver(webServiceAvailableReceiver, new IntentFilter(FT_Event.MOBILE_WEB_SERVICE_AVAILABLE));
        // handle universal link data
        Intent startUpIntent = getIntent();
        // SSO data is processed with a reload and then removed, so a later resume does not apply
        // it twice.
        if(startUpIntent.hasExtra("ssoData")) {
            processSSODataFromUniversalLink(startUpIntent, true);
            getIntent().removeExtra("ssoData");
        }

        // check for app 2 app data
        if(startUpIntent.hasExtra("authenticationKey")) {
            // App-to-app data is detected here by the authenticationKey extra, while onCreate
            // looks for appToAppData; the extra is removed after use.
            processOpenAppFromAnotherAppData(startUpIntent, true);
            getIntent().removeExtra("authenticationKey");
        }

        // Asks the service for the web engine version, answered through chromeVersionReceiver.
        FT_Event.requestChromeVersionEvent(mLocalBroadcastManager);

        if (ssoService != null) {
            ssoService.shouldLogOutOnAppResume();
        }
        // Network detection is requested after a one-second delay; the answer arrives at
        // networkReceiver if the activity is still resumed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                FT_Event.postNetworkDetectionRequest(mLocalBroadcastManager);
            }
        }, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(answerVideoCallNotification);
        mLocalBroadcastManager.unregisterReceiver(networkReceiver);
        mLocalBroadcastManager.unregisterReceiver(groupReceiver);
        mLocalBroadcastManager.unregisterReceiver(apiLevelReceiver);
        mLocalBroadcastManager.unregisterReceiver(chromeVersionReceiver);
        mLocalBroadcastManager.unregisterReceiver(updateCompanyCodeReceiver);
        mLocalBroadcastManager.unregisterReceiver(videoChatActiveFlagReceiver);
        mLocalBroadcastManager.unregisterReceiver(supportReceiver);
        mLocalBroadcastManager.unregisterReceiver(webSocketReceiver);
        mLocalBroadcastManager.unregisterReceiver(offlineTasksReceiver);
        mLocalBroadcastManager.unregisterReceiver(authenticationResponseReceiver);
        mLocalBroadcastManager.unregisterReceiver(companySettingsChangedReceiver);
        mLocalBroadcastManager.unregisterReceiver(webServiceAvailableReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Sends the cached groups map to the page as JSON, or, if none has arrived yet, asks the
     * service for an update whose groupsAvailable broadcast will reach this method again through
     * supportReceiver.
     */
    private void sendGroupsDataToJS() {
        if (groupsAvailableData != null) {
            JSONObject groupsData = new JSONObject(groupsAvailableData);
            Library.javascriptCall(mainWebView, null, "sortGroupsToDisplay", groupsData.toString());
        } else {
            FT_Event.requestWebUpdate(mLocalBroadcastManager);
        }
    }

    public void toast(String text, int LENGTH){
        Toast.makeText(getApplicationContext(), text, LENGTH).show();
    }

    /**
     * Falls back to the unknown-mode label and leaves mainServerURL unchanged when serverMode is
     * null.
     */
    private void setMainURLByServerMode()
    {
        serverModeText = getString(R.string.unknown_mode);

        if(serverMode != null)
        {
            serverModeText = serverMode.name;
            mainServerURL = serverMode.mainUrl;
        }

        setURLs();
    }

    /**
     * Both URLs are plain concatenations, so mainServerURL must end with a slash; a main URL M
     * gives M plus financial_town/ as baseURL.
     */
    private void setURLs()
    {
        supportUnavailableURL = mainServerURL+"financial_town/view/mobile/ft_support_unavailable.php";
        baseURL = mainServerURL+"financial_town/";
    }

    public static final String AUTHORITY = "com.popinmobile.PopIn.fileprovider";
    public static final String KEY_LAUNCH_TIMES = "launch_times";
    public static final String KEY_UPDATED_VERSION = "updated_version";
    public static final String KEY_INSTALL_DATE = "install_date";
    public static final String KEY_MAX_LAUNCH_TIMES_PER_YEAR = "max_launch_times_per_year";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "got into on activty with result!");

        // Video results without data are ignored; otherwise videoActivityResult decides the next
        // step.
        if (requestCode == REQUEST_VIDEO_CHAT_STATUS) {
            if (data != null) {
                Log.d(TAG, "To Group from call: " + data.getStringExtra("toGroup"));
                videoActivityResult(resultCode, data);
            }
        }
        // From the ratings screen, the call result code starts another call to the same group; any
        // other result refreshes the page data. The chat note id is reset in both cases.
        if (requestCode == REQUEST_RATING_STATUS) {
            if (resultCode == FTRatingsActivity.RATINGS_RESULT_CODE_CALL) {
                showVideoActivity(toGroup);
            } else {
                FT_Event.requestWebUpdate(mLocalBroadcastManager);
                came_from_ratings = true;
            }
            FTGlobals.getInstanceDC().chatNoteID = "0";
        }
    }

    /**
     * Plain online call to a group, with no offline task or meeting code.
     */
    public void showVideoActivity(String groupID)
    {
        showVideoActivity(groupID,0, 0, 0, "");
    }

    /**
     * Keeps the map instance but blanks both fields, so the next error message does not name an
     * old team.
     */
    private void resetLastCallInfo(){
        if (lastCallData == null){
            lastCallData = new HashMap<String, String>();
        }
        lastCallData.put("teamName", "");
        lastCallData.put("individualType", "");
    }

    public void showVideoActivity(String groupID, int offline, int offline_person_flow_id, int offlineNoteID, String meetingCode)
    {
        // The condition reduces to a non-empty key with videoChatActiveFlag true; for example key
        // k with the flag set shows the already-active dialog, while an empty key always proceeds
        // to the call.
        if(!authenticationKey.equals("") && (authenticationKey.equals("") || videoChatActiveFlag)){
            showVideoCallAlreadyActiveDialog();
            FT_Event.requestWebUpdate(mLocalBroadcastManager);
        } else {
            // Builds the call description from the current URLs, company codes, caller identity
            // and task data.
            Intent intent = new Intent(MainActivity.this, FTVideoActivity.class);
            FTVideoActivityInfo info = new FTVideoActivityInfo();
            info.baseURL = baseURL;
            info.companyCode = companyCode;
            info.subCompanyCode = subCompanyCode;
            info.loadBalancerUrl = serverMode.loadBalancerUrl;
            info.setGroup(groupID);
            // Remembers the group as returned by info.getGroup() for a retry from ratings or after
            // permissions.
            toGroup = info.getGroup();

            // Names supplied by the page take priority over the saved preferences.
            info.firstName = (memberFirstName == null) ? getPref(FIRST_NAME_PREF_KEY, "") : memberFirstName;
            info.lastName = (memberLastName == null) ? getPref(LAST_NAME_PREF_KEY, "") : memberLastName;
            info.email = (memberEmail == null) ? getPref(EMAIL_PREF_KEY, "") : memberEmail;
            intent.putExtra("info", info);

            info.pushToken = FirebaseInstanceId.getInstance().getToken();

            // The key is read from preferences here rather than from the authenticationKey field.
            info.authentication_key = getPref(AUTHENTICATION_PREF_KEY, null);
            info.termsVersionID = getPrefInt(TERMS_VERSION_ID_PREF_KEY, 0);
            info.offline = offline;
            info.userName = "";

            info.offline_person_flow_id = offline_person_flow_id;
            info.offline_note_id = Integer.toString(offlineNoteID);
            info.meetingCode = meetingCode;
            // Meeting and calling codes are cleared so each is used for one call only.
            urlMeetingCode = null;
            info.callingCode = callingCode;
            callingCode = null;

            startActivityForResult(intent, REQUEST_VIDEO_CHAT_STATUS);
        }
    }

    /**
     * Returns at once without a payload. Otherwise reads the call fields from vn_info, switches
     * company if the call belongs to another one, and starts the video activity to join the given
     * room.
     */
    public void answerCall() {
        if(vn_info == null) {
            return;
        }
        Map vn_data = (Map) vn_info;
        try {
            String fromNoteID = Library.getString(vn_data, "note_id");
            String fromGroupID = Library.getString(vn_data, "person_group_id");
            String room = Library.getString(vn_data, "room");
            String video_request_id = Library.getString(vn_data, "video_request_id");
            String authKey = Library.getString(vn_data, "authentication_key");
            String companyCode = Library.getString(vn_data, "company_code");
            String companyName = Library.getString(vn_data, "company_name");
            // A call for another company persists its code and name and restarts the web service
            // for it before joining.
            if(!companyCode.equals(this.companyCode)){
                setPref(COMPANY_CODE_PREF_KEY, companyCode);
                this.companyCode = companyCode;

                setPref(COMPANY_NAME_PREF_KEY,companyName);
                if (mLocalBroadcastManager == null) {
                    mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
                }
                FT_Event.refreshWebServiceNewCompanyCode(mLocalBroadcastManager,companyCode.toLowerCase(), getPref(AUTHENTICATION_PREF_KEY, null));

            }
            FTVideoActivityInfo info = new FTVideoActivityInfo();
            info.baseURL = baseURL;
            info.companyCode = this.companyCode;
            info.loadBalancerUrl = serverMode.loadBalancerUrl;

            info.firstName = (memberFirstName == null) ? getPref(FIRST_NAME_PREF_KEY, "") : memberFirstName;
            info.lastName = (memberLastName == null) ? getPref(LAST_NAME_PREF_KEY, "") : memberLastName;
            info.email = (memberEmail == null) ? getPref(EMAIL_PREF_KEY, "") : memberEmail;

            info.appBuild = Integer.toString(APP_API_VERSION);
            info.pushToken = FirebaseInstanceId.getInstance().getToken();
            info.note_id = fromNoteID;
            info.to_person_group_id = fromGroupID;
            info.room = room;
            info.video_request_id = video_request_id;

            // The call uses the key sent with the call, not the saved one.
            info.authentication_key = authKey;

            info.termsVersionID = getPrefInt(TERMS_VERSION_ID_PREF_KEY, 0);
            Intent intent = new Intent(MainActivity.this, FTVideoActivity.class);
            intent.putExtra("info", info);
            info.pushToken = FirebaseInstanceId.getInstance().getToken();
            startActivityForResult(intent, REQUEST_VIDEO_CHAT_STATUS);
        } catch (FTIOException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Opens the ratings screen without its footer and tells it whether the group currently has
     * agents available.
     */
    public void showRatingsActivity(String toGroup)
    {
      Intent intent = new Intent(MainActivity.this, FTRatingsActivity.class);
      intent.putExtra("displayFooter", false);
      intent.putExtra("toGroup", toGroup);

      boolean isServiceAvailable = isSupportAvailableForGroup(toGroup);
      intent.putExtra("isSupportAvailable", isServiceAvailable);
      startActivityForResult(intent, REQUEST_RATING_STATUS);
    }

    // three requests within three seconds open the hidden server mode dialog
    public void hiddenModeRequestChange() {
        // Trace: taps at 0 s, 1 s and 2 s give cnt 1, 2 and 3 and open the dialog; a tap more than
        // 3000 ms after the window start restarts the count at 1.
        if (cnt == 0) {
            startTime = SystemClock.elapsedRealtime();
            cnt++;
        } else {
            long now = SystemClock.elapsedRealtime();
            long stallTime = now - startTime;
            if (stallTime > 3000) {
                startTime = now;
                cnt = 1;
            } else {
                cnt++;
            }
        }
        if (cnt > 2) {
            cnt = 0;
            showHiddenMode();
        }
    }

    /**
     * Asks for a password first; only the expected text opens the server list, anything else shows
     * a short wrong-password toast.
     */
    public void showHiddenMode() {

        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final View inflatedView = getLayoutInflater().inflate(R.layout.dialog_hidden_prompt, null);
        final EditText editTextHiddenPasswd;
        editTextHiddenPasswd = inflatedView.findViewById(R.id.editTextHiddenPasswd);

        alert.setView(inflatedView);
        alert.setPositiveButton("OK", (dialog, whichButton) -> {
            String str = editTextHiddenPasswd.getText().toString();

            if(str.equals("test"))
            {
                AlertDialog.Builder serverModeAlert = new AlertDialog.Builder(this);
                serverModeAlert.setTitle("Select Mode - " + INTERNAL_BUILD_NUMBER);

                List<Server> productionList = new ArrayList<>();
                List<Server> otherList = new ArrayList<>();
                List<Server> serverList = new ArrayList<>();

                // Servers whose names are in this list come first, in list order; the rest follow
                // sorted by Server's natural order. For names Zeta, demo and Production Server the
                // dialog shows Production Server, demo, Zeta.
                List<String> preferredList = Arrays.asList("Production Server", "Pop In Server", "demo", "qa", "qahoc", "qaprod", "auto", "New Prod Server");
                // Records each name once placed, so a server is added to one list only, and
                // servers sharing a name appear once.
                Map<String, Boolean> dup = new HashMap<String, Boolean>();

                if(MainActivity.serverList != null)
                {
                    productionList.addAll(MainActivity.serverList.values());
                }
                else
                {
                    productionList.add(GetDefaultServer(getResources(), getPackageName()));
                }

                for(String preferredName: preferredList)
                {
                    for(Server srv: productionList)
                    {
                        if(dup.containsKey(srv.name))
                        {
                            continue;
                        }

                        if(srv.name.equals(preferredName))
                        {
                            dup.put(srv.name, true);
                            serverList.add(srv);
                        }
                        else if(!preferredList.contains(srv.name))
                        {
                            dup.put(srv.name, true);
                            otherList.add(srv);
                        }
                    }
                }

                Collections.sort(otherList);
                serverList.addAll(otherList);

                final ServerListAdapter adapter = new ServerListAdapter(this, serverList);
                // Choosing a server switches serverMode at once, recomputes the URLs and saves all
                // four fields, so the next launch starts with it.
                serverModeAlert.setAdapter(adapter, (dialog1, id) ->
                {
                    Server srv = (Server) adapter.getItem(id);
                    serverMode = srv;
                    setMainURLByServerMode();
                    setPref(SERVER_MODE_PREFERENCE_KEY, srv.id);
                    setPref(SERVER_MODE_NAME, srv.name);
                    setPref(SERVER_MODE_MAIN_URL, srv.mainUrl);
                    setPref(SERVER_MODE_LOADBALANCER_URL, srv.loadBalancerUrl);
                });

                serverModeAlert.create().show();

            }
            else
            {
                toast(getString(R.string.wrong_password), Toast.LENGTH_SHORT);
            }
        });

        alert.setNegativeButton(R.string.cancel, (dialog, whichButton) -> {
            // Canceled.
        });
        alert.create().show();
    }

    /**
     * Shows the offline message inside the page rather than as a native dialog; the text is
     * inserted between single quotes in the script.
     */
    public synchronized void showNoInternetPrompt(){
        String message = getResources().getString(R.string.sorry_no_internet_connection_was_detected);
        mainWebView.evaluateJavascript("displaySystemMessage('"+message+"', 3, false);", null);
    }

    /**
     * Reloads the page only after an outage was recorded, then clears the flag, so repeated
     * connected broadcasts do nothing.
     */
    public synchronized void cancelNoInternetPrompt(){
        if (isNotConnectedToInternet) {
            isNotConnectedToInternet = false;
            mainWebView.reload();
        }
    }

    /**
     * Hang Up asks the service to end the active call; Close only dismisses.
     */
    public synchronized void showVideoCallAlreadyActiveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        final View inflatedView = getLayoutInflater().inflate(R.layout.dialog_video_chat_active, null);
        builder.setView(inflatedView);
        builder.setPositiveButton("Hang Up", (dialog, id) -> {
            FT_Event.requestEndUserActiveVideoCall(mLocalBroadcastManager);
        });
        builder.setNegativeButton("Close", (dialog, id) -> {
        });
        builder.create().show();
    }


    /**
     * Writes use apply, so they reach disk asynchronously but getPref in this process sees the new
     * value at once.
     */
    public void setPref (String key, String value){
        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }
    public void setPrefInt (String key, int value){
        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.apply();
    }
    /**
     * Stored as a float, so a double loses precision; 0.1 reads back as 0.10000000149011612.
     */
    public void setPrefDouble (String key, double value){
        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
        editor.putFloat(key, (float)value);
        editor.apply();
    }

    public String getPref (String key, String defaultValue){
        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        return prefs.getString(key, defaultValue);
    }
    /**
     * Returns 0, not defaultValue, when reading fails; the clear methods write terms_version_id as
     * the string 0, so getInt throws and 0 comes back either way.
     */
    public int getPrefInt (String key, int defaultValue){
        int returnValue = 0;
        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        try {
            returnValue = prefs.getInt(key, defaultValue);
        } catch (Exception e){

        }
        return returnValue;
    }
    public double getPrefDouble (String key, double defaultValue){
        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        return prefs.getFloat(key, (float)defaultValue);
    }

    /**
     * True only with an active network that reports itself connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager != null){
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
        return false;

    }

    /**
     * Fire-and-forget; the response is handled inside the task.
     */
    private void getStartupData() {
        new GetJSON().execute(GET_STARTUP_DATA_URL);
    }

    /**
     * Runs one GET request on a background thread and hands a successful JSON response to
     * processJSON on that same thread; it always returns null.
     */
    private class GetJSON extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params) {
            // No URL means no request and a null result.
            String url = (params.length > 0)?params[0]:"";
            if(url.equals(""))
            {
                return null;
            }

            try {
                // Only HTTP 200 is parsed, and only a body with success true is passed on;
                // anything else, parse errors included, is just logged.
                HTTPResponse response = Library.HttpGetRequest(url);
                //HTTP Status code
                if (response.code == 200) {
                    JSONObject jsonObject = new JSONObject(response.content);
                    Boolean success = jsonObject.getBoolean("success");
                    if(success){
                        processJSON(jsonObject);
                    } else {
                        Log.d(TAG, "Error = " + jsonObject.getString("error_message"));
                    }
                }
            } catch (Exception e){
                Log.d(TAG, "Error: " + e.getMessage());
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values)
        {
        }

        @Override
        protected void onPostExecute(String err)
        {
        }
    };

    /**
     * Builds a fresh map from the servers object, one entry per key with name, ft_main_url and
     * webrtclb_domain; an entry missing any of these is skipped, and the map replaces serverList
     * as a whole. Without a servers key the list becomes empty.
     */
    private void getStartupDataCallback(JSONObject response) {
        try {
            HashMap<String, Server> list = new HashMap<>();

            JSONObject serversListResponse = new JSONObject();
                if (response.has("servers")) {
                serversListResponse = response.getJSONObject("servers");
            }

            Iterator<String> iter = serversListResponse.keys();

            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    JSONObject value = serversListResponse.getJSONObject(key);
                    Server srv = new Server(key
                            , value.getString("name")
                            , value.getString("ft_main_url")
                            , value.getString("webrtclb_domain"));

                    list.put(key, srv);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            serverList = list;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the marker saved from the previous check, URL-encoded, so the first check sends an
     * empty value; the company code in this query is a fixed value, not companyCode.
     */
    private void startUpServerCheck() {
        GetJSON getJSON = new GetJSON();
        String requestJSON = "?view_type=jsonp&action=mobile&company_code=cfcu&mobile_action=startUpServerCheck&jsonnop=1";
        try {
            requestJSON += "&lastStartUpServerCheck=" + URLEncoder.encode(getPref("lastStartUpServerCheck", ""), "utf-8");
        } catch (Exception e) {
        }

        getJSON.execute(baseURL + requestJSON);
    }
    /**
     * Stores the new marker in the static field and in preferences; a response without it leaves
     * both unchanged.
     */
    private void startUpServerCheckCallback(JSONObject jsonObject)
    {
        Log.d(TAG, "startUpServerCheckCallback");
        try {
            try {
                lastStartUpServerCheck = jsonObject.getString("lastStartUpServerCheck");
                setPref("lastStartUpServerCheck", lastStartUpServerCheck);
            } catch (JSONException e) {
                Log.d(TAG, "Missing JSON value: " + e.getLocalizedMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes a successful response by its action field to the matching callback; it runs on the
     * task's background thread, not the UI thread.
     */
    protected void processJSON(JSONObject jsonObject)
    {
        try {
            Boolean success = jsonObject.getBoolean("success");
            String action = jsonObject.getString("action");
            if (success) {
                if (action.equals("startUpServerCheck")) {
                    startUpServerCheckCallback(jsonObject);
                }

                if (action.equals("getStartupData")) {
                    getStartupDataCallback(jsonObject);
                }
            } else {
                Log.d(TAG, "Error = " + jsonObject.getString("error_message"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getServerModeName(){
        String serverModeName = getString(R.string.unknown);
        if(serverMode != null)
        {
            serverModeName = serverMode.name;
        }

        return serverModeName;
    }

    /**
     * Returns true when the permission is already granted. Otherwise starts a request, through a
     * rationale dialog when the system asks for one, and returns false; the outcome arrives in
     * onRequestPermissionsResult.
     */
    private boolean checkPermission(String permission, String rationaleMessage, int requestCode) {
        if (ContextCompat.checkSelfPermission(MainActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, permission)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(rationaleMessage);
                dialog.setPositiveButton("Continue",(dialog1, id) -> {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{permission}, requestCode);
                });
                dialog.setNegativeButton("Cancel", (dialog1, id) -> {});
                AlertDialog dialogMain = dialog.create();
                dialogMain.show();
            } else {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{permission}, requestCode);
            }
            return false;
        } else {
            return true;
        }
    }

    private boolean quickPermissionCheck(String permission) {
        return ContextCompat.checkSelfPermission(MainActivity.this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.d(TAG, "PermissionsResult");
        // Both permission codes lead to the same check: once camera and microphone are both
        // granted, the call deferred at first use is started for toGroup.
        if ((requestCode == REQUEST_CAMERA_CODE) || (requestCode == REQUEST_AUDIO_CODE)) {
            if (firstTimeVideoChat) {
                boolean permissionAllowed = quickPermissionCheck(Manifest.permission.CAMERA) && quickPermissionCheck(Manifest.permission.RECORD_AUDIO);
                if (permissionAllowed) {
                    firstTimeVideoChat = false;
                    showVideoActivity(toGroup);
                }
            }
        }
    }

    AlertDialog updateAppDialog = null;
    /**
     * Shown at most once per activity, since updateAppDialog is never reset; the only button
     * quits, and touching outside does not dismiss it.
     */
    public synchronized void showUpdateAppPrompt(){
        if (updateAppDialog != null){
            return;
        }
        Log.d(TAG, "show needs update");
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        final View inflatedView = getLayoutInflater().inflate(R.layout.dialog_need_to_update, null);
        builder.setView(inflatedView);
        builder.setNegativeButton("Quit", (dialog, id) -> {
            finish();
        });

        updateAppDialog = builder.create();
        updateAppDialog.setCanceledOnTouchOutside(false);
        updateAppDialog.show();
    }

    /**
     * A null team means support. A team present as a key is available unless its count is 0 or
     * less. Otherwise the team is matched against the person_group_id of the support entry; team
     * 42 with a support entry for group 42 and count 2 gives true.
     */
    public boolean isSupportAvailableForGroup(String teamName){
        if (teamName == null) {
            teamName = "support";
        }
        if(groupSupportAvailable.containsKey(teamName)){
            int numAgentsAvailable = Library.getIntPropertyFromJsonString(groupSupportAvailable.get(teamName), "count");
            if (numAgentsAvailable <= 0){
                return false;
            }
        } else {
            boolean result = false;
            for(String key : groupSupportAvailable.keySet()){
                String groupID = Library.getStringPropertyFromJsonString(groupSupportAvailable.get(key), "person_group_id");
                int numAgentsAvailable = Library.getIntPropertyFromJsonString(groupSupportAvailable.get(key), "count");
                if (key.equals("support") && groupID.equals(teamName)) {
                    if (numAgentsAvailable > 0) {
                        result = true;
                        break;
                    }
                }
            }
            return result;
        }

        return true;
    }

    /**
     * Looks up the team's entry by key and returns its person_group_id field.
     */
    public String getIdForGroup(String teamName) {
        return Library.getStringPropertyFromJsonString(groupSupportAvailable.get(teamName), "person_group_id");
    }

    /**
     * Like isSupportAvailableForGroup for an explicit map, but without the group-id fallback: a
     * team missing from the map is unavailable.
     */
    public boolean isGroupAvailable(String teamName, Map<String, String> mapOfGroups){
        if (teamName == null) {
            teamName = "support";
        }
        if(mapOfGroups.containsKey(teamName)){
            int numAgentsAvailable = Library.getIntPropertyFromJsonString(mapOfGroups.get(teamName), "count");
            if (numAgentsAvailable <= 0){
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    AlertDialog updateWebViewDialog = null;
    /**
     * Replaces any earlier update dialog, so repeated version events leave one on screen; Update
     * opens the WebView store page and Quit finishes the activity.
     */
    public void showUpdateWebView(){
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        LayoutInflater inflater = this.getLayoutInflater();
        builder.setView(inflater.inflate(R.layout.dialog_webview_update, null));
        // Add action buttons
        builder.setNegativeButton("Quit",(dialog, id) -> {
            finish();
        });
        builder.setPositiveButton("Update",(dialog, id) -> {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.google.android.webview")));

        });

        if(updateWebViewDialog != null){
            updateWebViewDialog.dismiss();
        }

        updateWebViewDialog = builder.create();
        updateWebViewDialog.setCanceledOnTouchOutside(false);
        updateWebViewDialog.show();
    }


    /**
     * Uses the package's first install time and falls back to now if the package cannot be found;
     * it only fills the editor, the caller applies it.
     */
    private static long storeInstallDate(Context context, SharedPreferences.Editor editor) {
        Date installDate = new Date();
        final PackageManager packageManager = context.getPackageManager();
        try {
            final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            installDate = new Date(packageInfo.firstInstallTime);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        editor.putLong(KEY_INSTALL_DATE, installDate.getTime());
        return installDate.getTime();
    }

    /**
     * Returns versionName, or null if the package lookup fails.
     */
    public static String getVersionCode(Context context){

        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each service-available event counts one launch, and every fourth shows the review dialog.
     * Trace: launches 1 to 3 only count, launch 4 shows dialog 1 and resets to 0. After the third
     * dialog the stored date is set to now and counting stops until a later calendar year, when
     * both counters start over.
     */
    public void checkIfAppReviewDialogShouldShow() {
        if (FTGlobals.getInstanceDC().enable_app_reviews) {
            // Counters live in their own preferences file, separate from MY_PREFS_NAME.
            SharedPreferences prefs = getSharedPreferences("com.popinmobile.PopIn", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            long installDate = prefs.getLong(KEY_INSTALL_DATE, 0L);
            // 0 means no date stored yet; the install time is recorded on the first check.
            if (installDate == 0L) {
                installDate = storeInstallDate(this, editor);
            }
            int maxNumLaunchesPerYear = prefs.getInt(KEY_MAX_LAUNCH_TIMES_PER_YEAR, 0);
            int numLaunches = prefs.getInt(KEY_LAUNCH_TIMES, 0);

            // Once three dialogs were shown, a calendar year later than the stored date resets
            // both counters.
            if (maxNumLaunchesPerYear >= 3) {
                Calendar installCal = new GregorianCalendar();
                installCal.setTime(new Date(installDate));
                int installedYear = installCal.get(Calendar.YEAR);

                Calendar todaysCal = new GregorianCalendar();
                todaysCal.setTime(new Date());
                int todaysYear = todaysCal.get(Calendar.YEAR);

                if (todaysYear > installedYear) {
                    maxNumLaunchesPerYear = 0;
                    numLaunches = 0;
                    editor.putInt(KEY_MAX_LAUNCH_TIMES_PER_YEAR, maxNumLaunchesPerYear);
                }
            }

            if (maxNumLaunchesPerYear < 3) {

                numLaunches += 1;
                if (numLaunches > 3) {
                    maxNumLaunchesPerYear += 1;
                    numLaunches = 0;
                    //create dialog
                    AppReviewDialogFragment dialog = new AppReviewDialogFragment();
                    dialog.show(getSupportFragmentManager(), "app_review");

                    editor.putInt(KEY_MAX_LAUNCH_TIMES_PER_YEAR, maxNumLaunchesPerYear);
                    // Reuses the install-date key as the start of the quiet period after the third
                    // dialog.
                    if (maxNumLaunchesPerYear >= 3) editor.putLong(KEY_INSTALL_DATE, new Date().getTime());
                }
                editor.putInt(KEY_LAUNCH_TIMES, numLaunches);
                // Applied only inside this branch; it also carries the year reset made above,
                // which always reaches here since that reset sets the count to 0.
                editor.apply();
            }
        }
    }

    /**
     * Positive answer opens the app's store listing.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.popinmobile.PopIn")));
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Chooses POP_MODE when the bundled ft_sdk_config JSON has non-empty mainURL, baseURL,
     * companyCode and loadBalancerUrl; an empty or missing field, or unparsable JSON, gives
     * PRODUCTION_MODE. The result is always one of the two constants, not built from these values.
     */
    public static Server GetDefaultServer(Resources res, String packageName)
    {
        String configFileContent = Library.getJsonFromFile("ft_sdk_config", res, packageName);

        try {
            JSONObject configJson = new JSONObject(configFileContent);

            String mainURLResource = configJson.getString("mainURL");
            String baseURLResource = configJson.getString("baseURL");
            String companyCodeResource = configJson.getString("companyCode");
            String loadBalancerURLResource = configJson.getString("loadBalancerUrl");

            if ((mainURLResource != null && !mainURLResource.isEmpty())
                    && (baseURLResource != null && !baseURLResource.isEmpty())
                    && (companyCodeResource != null && !companyCodeResource.isEmpty())
                    && (loadBalancerURLResource != null && !loadBalancerURLResource.isEmpty()))
            {
                return POP_MODE;
            }
            else
            {
                return PRODUCTION_MODE;
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            Log.e(TAG, "Failed to Parse Config");
            return PRODUCTION_MODE;
        }
    }
    /**
     * Maps the video result code to the next step: success opens ratings for the returned group,
     * failures show a reason-specific message, a rejected call also restarts the web service, and
     * a cancelled or offline result resets the chat note id. Afterwards the last call data is
     * blanked and the page data refreshed.
     */
    private void videoActivityResult(int resultCode, Intent data) {
        Log.d(TAG, "Video Chat is done!");
        if (resultCode == Activity.RESULT_CANCELED) {
            FTGlobals.getInstanceDC().chatNoteID = "0";
            Log.v(TAG, "Video Chat did not start.");
        } else if (resultCode == FTVideoActivity.VIDEO_CONNECTION_SUCCESS) {
            String toGroup = data.getStringExtra("toGroup");
            showRatingsActivity(toGroup);
        } else if (resultCode == FTVideoActivity.VIDEO_CONNECTION_FAILURE) {
            Log.e(TAG, "Video Chat Connection Failure");
            displayVideoConnectionError("dropped_call");
        } else if (resultCode == FTVideoActivity.VIDEO_NO_SUPPORT) {
            displayVideoConnectionError("support_unavailable");
        } else if (resultCode == FTVideoActivity.VIDEO_REJECTED_CALL) {
            FT_Event.refreshWebServiceNewCompanyCode(mLocalBroadcastManager,companyCode.toLowerCase(), authenticationKey);
            displayVideoConnectionError("reject_call");
        } else if (resultCode == FTVideoActivity.OFFLINE_CONNECTION_SUCCESS) {
            FTGlobals.getInstanceDC().chatNoteID = "0";
            Log.v(TAG, "Video Chat did not start.");
        }
        resetLastCallInfo();
        FT_Event.requestWebUpdate(mLocalBroadcastManager);
    }

    /**
     * Reasons other than the three cases keep the generic apology.
     */
    private void displayVideoConnectionError(String reason) {
        String message = "We apologize something went wrong.";
        switch (reason) {
            case "support_unavailable":
                // No team is named yet when the first call came from a notification, meeting or calling code
                if (lastCallData == null) resetLastCallInfo();
                // individualType 1 marks a call to a single person and gets a personal message;
                // otherwise the team name is used, so team Loans gives We apologize Loans is not
                // available at this time.
                if (lastCallData.get("individualType").equals("1")) {
                    message = "Hi, sorry I am unavailable right now and missed your call. Please try calling me back later.";
                } else {
                    message = "We apologize " + lastCallData.get("teamName") + " is not available at this time. Please try calling again later.";
                }
                break;
            case "dropped_call":
                message = "We apologize. Something went wrong and your call was disconnected.";
                break;
            case "reject_call":
                message = "The representative disconnected your call.";
                break;
        }
        displaySystemMessage(message);

    }
    /**
     * Runs on the UI thread, so bridge threads and receivers can all call it.
     */
    private void displaySystemMessage(String message) {
        runOnUiThread(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                builder.setMessage(message);

                builder.setPositiveButton("OK", (dialog, id) -> { });

                Dialog dialog = builder.create();
                dialog.show();
        });
    }
    /**
     * Posts to the UI thread and does nothing before backButton is found in onCreate.
     */
    public void toggleBackButtonDisplay(boolean display){
        runOnUiThread(() -> {
                if(backButton != null) {
                    if (display) {
                        backButton.setVisibility(View.VISIBLE);
                    } else {
                        backButton.setVisibility(View.GONE);
                    }
                }
            });
    }

    /**
     * Splits the path into directory and file name and looks the name up in that asset listing;
     * main.html has no parent, so the asset root is listed. An I/O error or an empty directory
     * gives false.
     */
    private static boolean assetExists(AssetManager mgr, String path) {
        try {
            File filePath = new File(path);
            String directory = filePath.getParent();
            if(directory == null){
                directory = "";
            }
            String filename = filePath.getName();
            String [] list = mgr.list(directory);
            if (list != null && list.length > 0) {
                for (String file : list) {
                    if (filename.equals(file)) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return false;
        }

        return false;
    }

    /**
     * Loads main.html only if the asset exists.
     */
    public void loadMainPage(){
        if(assetExists(getAssets(), "main.html")){
            mainWebView.loadUrl("file:///android_asset/" + "main.html");
        }
    }

    /**
     * Saves the identity passed by another app and, when reloadWebView is true, restarts the
     * service with the new key and reloads the page. termsVersionId must be a decimal string; a
     * null or non-numeric value throws NumberFormatException, which is not caught here.
     */
    public void processOpenAppFromAnotherAppData(Intent intent, Boolean reloadWebView) {
        String firstName = intent.getStringExtra("firstName");
        String lastName = intent.getStringExtra("lastName");
        String email = intent.getStringExtra("email");
        String authenticationKey = intent.getStringExtra("authenticationKey");
        int termsVersionId = Integer.parseInt(intent.getStringExtra("termsVersionId"));

        saveSSOPrefs(firstName, lastName, email, authenticationKey, termsVersionId);

        if (reloadWebView) {
            FT_Event.refreshWebServiceNewCompanyCode(mLocalBroadcastManager, companyCode, authenticationKey);
            mainWebView.reload();
        }
    }

    /**
     * ssoData is Base64 text holding UTF-8 JSON with first_name, last_name, email and
     * authentication_key, plus an optional terms_version_id defaulting to 0. The user is saved and
     * the SSO keep-alive started; a JSON error is logged and skips both.
     */
    private void processSSODataFromUniversalLink(Intent intent, Boolean reloadWebView) {
        if (ssoService == null) {
            ssoService = new SSOService(MainActivity.this, baseURL, companyCode);
        }
        try {
            byte[] data = Base64.decode(intent.getStringExtra("ssoData"), Base64.DEFAULT);
            String ssoLoginJsonString = new String(data, StandardCharsets.UTF_8);
            JSONObject ssoLoginJson = new JSONObject(ssoLoginJsonString);
            String authKey = ssoLoginJson.getString("authentication_key");

            saveSSOPrefs(ssoLoginJson.getString("first_name"),
                    ssoLoginJson.getString("last_name"),
                    ssoLoginJson.getString("email"),
                    authKey,
                    (ssoLoginJson.has("terms_version_id") ? ssoLoginJson.getInt("terms_version_id") : 0));

            ssoService.startSSOSessionKeepAlive(ssoLoginJson);
        } catch (JSONException e) {
            Log.e(TAG, "ssoLogin JSON Exception: "+e.toString());
        }
        // The reload passes the field, which saveUserInfo has just updated when the key changed.
        if (reloadWebView) {
            FT_Event.refreshWebServiceNewCompanyCode(mLocalBroadcastManager, companyCode, authenticationKey);
            mainWebView.reload();
        }
    }

    /**
     * Swaps the page for the SSO web view under a visible header; the SSO view is added to the
     * layout the first time only, later calls just make it visible again.
     */
    public void startSSOService() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainWebView.setVisibility(View.GONE);
                findViewById(R.id.header).setVisibility(View.VISIBLE);
                if (ssoService == null) {
                    ssoService = new SSOService(MainActivity.this, baseURL, companyCode);
                }
                if (ssoService.getWebView().getParent() == null) {
                    RelativeLayout mainRelativeLayout = findViewById(R.id.main_relative_layout);
                    WebView ssoWebView = ssoService.getWebView();
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    params.addRule(RelativeLayout.ALIGN_BOTTOM);
                    params.addRule(RelativeLayout.END_OF, R.id.footerHTML);
                    ssoWebView.setLayoutParams(params);
                    mainRelativeLayout.addView(ssoWebView);
                } else {
                    ssoService.getWebView().setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Entry point for SSO code; identical in effect to saveUserInfo.
     */
    public void saveSSOPrefs(String first_name, String last_name, String email, String authenticationKey, int termsVersionId) {
        saveUserInfo(first_name, last_name, email, authenticationKey, termsVersionId);
    }

    /**
     * Persists the identity, updates the held key, asks the server to link this device to the
     * user, and restarts the web service with the key.
     */
    private void saveUserInfo(String first_name, String last_name, String email, String authenticationKey, int termsVersionId) {
        setPref(FIRST_NAME_PREF_KEY, first_name);
        setPref(LAST_NAME_PREF_KEY, last_name);
        setPref(EMAIL_PREF_KEY, email);
        setPref(AUTHENTICATION_PREF_KEY, authenticationKey);
        setPrefInt(TERMS_VERSION_ID_PREF_KEY, termsVersionId);
        // Compares String references, so any distinct String instance counts as a change; the
        // server update then runs on the UI thread and any exception from it is ignored.
        if (authenticationKey != this.authenticationKey) {
            this.authenticationKey = authenticationKey;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        updateDeviceInfoOnServer();
                    } catch (Exception e) { }
                }
            });
        }
        // The restart happens on every save, whether or not the key changed.
        restartMobileWebService(companyCode, authenticationKey);
    }

    /**
     * Does nothing without a key. Otherwise sends a GET with the device code from the SDK
     * preferences file, the push token and the key, and logs any non-empty error_message; the
     * request blocks the calling thread.
     */
    private void updateDeviceInfoOnServer() {
        if(authenticationKey.isEmpty()) return;
        try {
            SharedPreferences prefs = getSharedPreferences(SDK_PREFS_NAME, MODE_PRIVATE);
            String deviceCode = Library.retrieveGUID(prefs);

            String requestJSON = "?company_code="+companyCode
                    +"&view_type=jsonp&jsonp=6&jsonnop=1&action=device&device_action=associate_device_to_user_from_mobile&device_code="
                    + URLEncoder.encode(deviceCode)
                    + "&push_token="+URLEncoder.encode(FirebaseInstanceId.getInstance().getToken())
                    + "&authentication_key="+URLEncoder.encode(authenticationKey)
                    + "&device_type_id=1";

            HTTPResponse response = Library.HttpGetRequest(baseURL + requestJSON);
            JSONObject resObj = new JSONObject(response.content);
            if (resObj.has("error_message") && !resObj.getString("error_message").equals("")){
                Log.e(TAG, "Error occured while trying to associate user with device on server: "+resObj.getString("error_message"));
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * No-op until the broadcast manager exists; the company code is lower-cased, and
     * clearAllPreferences passes a null key.
     */
    public void restartMobileWebService(String companyCode, String authenticationKey) {
        if (mLocalBroadcastManager != null){
            FT_Event.refreshWebServiceNewCompanyCode(mLocalBroadcastManager,companyCode.toLowerCase(), authenticationKey);
        }
    }

    /**
     * Returns from the SSO view to the page; if SSO is not logged in, its login page is loaded
     * again. ssoService must already exist when this is called.
     */
    public void showMainWebViewAfterSSOLogin (Boolean goToLoggedInPage) {
        findViewById(R.id.header).setVisibility(View.GONE);
        if (!ssoService.isLoggedIn) {
            ssoService.loadLoginURL();
        }
        ssoService.getWebView().setVisibility(WebView.INVISIBLE);
        mainWebView.setVisibility(WebView.VISIBLE);
        if (goToLoggedInPage) {
            mainWebView.evaluateJavascript("goToLoggedInPage();", null);
        }
    }

    /**
     * While the SSO view is showing, back returns to the page instead of leaving the activity.
     */
    @Override
    public void onBackPressed() {
        if (ssoService != null && ssoService.getWebView().getVisibility() == WebView.VISIBLE) {
            showMainWebViewAfterSSOLogin(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Blanks the identity and key, ends any SSO session and restarts the service with no key.
     */
    public void clearAllPreferences(){
        setPref(FIRST_NAME_PREF_KEY, "");
        setPref(LAST_NAME_PREF_KEY, "");
        setPref(EMAIL_PREF_KEY, "");
        setPref(AUTHENTICATION_PREF_KEY, "");
        setPref(TERMS_VERSION_ID_PREF_KEY, "0");
        authenticationKey = "";

        if(ssoService != null){
            ssoService.logOutOfSSO();
        }
        restartMobileWebService(companyCode, null);
    }

    /**
     * Returns the SDK's company settings as a JSON string, or an empty string if building it
     * fails.
     */
    public String getAllCompanySettings() {
        String settingsString = "";
        try {
            JSONObject company_settings =  new JSONObject();
            company_settings.put("task_share",FTGlobals.getInstanceDC().task_share);
            company_settings.put("company_name",FTGlobals.getInstanceDC().company_name);
            company_settings.put("service_provider_sso_enabled", FTGlobals.getInstanceDC().service_provider_sso_enabled);
            company_settings.put("video_call_recording_enabled",FTGlobals.getInstanceDC().video_call_recording_enabled);
            company_settings.put("show_agents_on_calls",FTGlobals.getInstanceDC().show_agents_on_calls);
            company_settings.put("show_agent_team",FTGlobals.getInstanceDC().show_agent_team);
            company_settings.put("download_documents_locally",FTGlobals.getInstanceDC().download_documents_locally);
            company_settings.put("display_team_view_icons",FTGlobals.getInstanceDC().display_team_view_icons);
            company_settings.put("agent_display_name_format_selector",FTGlobals.getInstanceDC().agent_display_name_format_selector);
            settingsString = company_settings.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return settingsString;
    }

    /**
     * Bridge object the page reaches as Android; its methods run on a WebView background thread,
     * so UI work is posted with runOnUiThread or mainWebView.post.
     */
    public class WebAppInterface {
        /** Instantiate the interface and set the context */
        final Context mContext;
        WebAppInterface(Context context) {
            mContext = context;
        }
        /**
         * Returns a JSON string; company_settings is itself a JSON string nested inside it, so the
         * page must parse it a second time.
         */
        @JavascriptInterface
        public String getPreferences() {
            JSONObject obj = new JSONObject();
            try {
                SharedPreferences prefs = getSharedPreferences(MainActivity.SDK_PREFS_NAME, MODE_PRIVATE);
                String deviceCode = Library.retrieveGUID(prefs);
                // The reported version is a fixed prefix joined with INTERNAL_BUILD_NUMBER.
                obj.put("app_version", "1.1.383-"+INTERNAL_BUILD_NUMBER);
                obj.put("first_name", getPref(FIRST_NAME_PREF_KEY, ""));
                obj.put("last_name", getPref(LAST_NAME_PREF_KEY, ""));
                obj.put("email", getPref(EMAIL_PREF_KEY, ""));
                obj.put("company_code", companyCode.toLowerCase());
                obj.put("authentication_key", getPref(AUTHENTICATION_PREF_KEY, ""));
                obj.put("session_id", FTGlobals.getInstanceDC().webserviceSessionID);
                obj.put("device_code", deviceCode);
                obj.put("push_token", FirebaseInstanceId.getInstance().getToken());
                obj.put("terms_version_id", getPrefInt(TERMS_VERSION_ID_PREF_KEY, 0));
                // May be null, which the page receives as a missing meeting code.
                obj.put("url_meeting_code", urlMeetingCode);
                obj.put("company_settings", getAllCompanySettings());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj.toString();
        }

        /**
         * Saves only when first name, last name and email are non-empty and terms_version_id is
         * present; authentication_key must also exist, otherwise getString throws and nothing is
         * saved.
         */
        @JavascriptInterface
        public void savePreferences(String jsonString) {
            try {
                JSONObject jsonPreferences = new JSONObject(jsonString);
                if(jsonPreferences.has("first_name") && !jsonPreferences.getString("first_name").equals("")
                        && jsonPreferences.has("last_name") && !jsonPreferences.getString("last_name").equals("")
                        && jsonPreferences.has("email") && !jsonPreferences.getString("email").equals("")
                        && jsonPreferences.has("terms_version_id")) {
                    String first_name = jsonPreferences.getString("first_name");
                    String last_name = jsonPreferences.getString("last_name");
                    String email = jsonPreferences.getString("email");
                    String authKey = jsonPreferences.getString("authentication_key");
                    int termsVersionId = jsonPreferences.getInt("terms_version_id");

                    saveUserInfo(first_name, last_name, email, authKey, termsVersionId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Same clearing as clearAllPreferences, but it restarts through restartFTMobileWebService
         * and posts the SSO logout to the UI thread.
         */
        @JavascriptInterface
        public void clearPreferences(){
            setPref(FIRST_NAME_PREF_KEY, "");
            setPref(LAST_NAME_PREF_KEY, "");
            setPref(EMAIL_PREF_KEY, "");
            setPref(AUTHENTICATION_PREF_KEY, "");
            authenticationKey = "";
            setPref(TERMS_VERSION_ID_PREF_KEY, "0");
            restartFTMobileWebService(companyCode, null);
            if(ssoService != null){
                runOnUiThread(() -> {
                    ssoService.logOutOfSSO();
                });
            }
        }

        @JavascriptInterface
        public void restartFTMobileWebService(String companyCode, String authenticationKey) {
            Log.d(TAG, "restarting web service");
            if (mLocalBroadcastManager != null) {
                FT_Event.refreshWebServiceNewCompanyCode(mLocalBroadcastManager,companyCode.toLowerCase(), authenticationKey);
            }
        }

        /**
         * Takes a JSON description of the target: a non-empty to_group replaces toGroup, empty
         * name fields reset the caller to the saved identity, and to_group_name and
         * to_group_type_is_individual fill lastCallData for error messages.
         */
        @JavascriptInterface
        public void showVideoPage(String serviceCode) {
            try {
                JSONObject serviceCodeJson = new JSONObject(serviceCode);
                if(serviceCodeJson.has("to_group") && !serviceCodeJson.getString("to_group").equals("")) {
                    toGroup = serviceCodeJson.getString("to_group");
                }
                if (serviceCodeJson.has("first_name") && !serviceCodeJson.getString("first_name").equals("")) {
                    memberFirstName = serviceCodeJson.getString("first_name");
                } else {
                    memberFirstName = null;
                }
                if (serviceCodeJson.has("last_name") && !serviceCodeJson.getString("last_name").equals("")) {
                    memberLastName = serviceCodeJson.getString("last_name");
                } else {
                    memberLastName = null;
                }
                if (serviceCodeJson.has("email") && !serviceCodeJson.getString("email").equals("")) {
                    memberEmail = serviceCodeJson.getString("email");
                } else {
                    memberEmail = null;
                }
                if (lastCallData == null) {
                    lastCallData = new HashMap<String, String>();
                    lastCallData.put("teamName", "");
                    lastCallData.put("individualType", "");
                }
                if (serviceCodeJson.has("to_group_name") && !serviceCodeJson.getString("to_group_name").equals("")){
                    lastCallData.put("teamName", serviceCodeJson.getString("to_group_name"));
                }
                if (serviceCodeJson.has("to_group_type_is_individual") && !serviceCodeJson.getString("to_group_type_is_individual").equals("")) {
                    lastCallData.put("individualType", serviceCodeJson.getString("to_group_type_is_individual"));
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
            // The call starts even if parsing failed, using the previous toGroup.
            runOnUiThread(() -> {
                showVideoActivity(toGroup);
            });
        }

        /**
         * A missing or empty meeting_code gives an empty code; the meeting call is started with it
         * either way.
         */
        @JavascriptInterface
        public void showMeetingVideoPage(String meetingCodeString) {
            String meetingCode = "";
            try {
                JSONObject meetingCodeJson = new JSONObject(meetingCodeString);
                if (meetingCodeJson.has("meeting_code") && !meetingCodeJson.getString("meeting_code").equals("")) {
                    meetingCode = meetingCodeJson.getString("meeting_code");
                } else {
                    meetingCode = "";
                }

                if (meetingCodeJson.has("first_name") && !meetingCodeJson.getString("first_name").equals("")) {
                    memberFirstName = meetingCodeJson.getString("first_name");
                } else {
                    memberFirstName = null;
                }
                if (meetingCodeJson.has("last_name") && !meetingCodeJson.getString("last_name").equals("")) {
                    memberLastName = meetingCodeJson.getString("last_name");
                } else {
                    memberLastName = null;
                }
                if (meetingCodeJson.has("email") && !meetingCodeJson.getString("email").equals("")) {
                    memberEmail = meetingCodeJson.getString("email");
                } else {
                    memberEmail = null;
                }

            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
            Log.v(TAG, "meeting code: "+meetingCode);

            // Copied into an effectively final local so the lambda can capture it.
            String finalMeetingCode = meetingCode;
            runOnUiThread(() -> {
                showVideoActivity("", 0, 0, 0 , finalMeetingCode);
            });
        }

        /**
         * Needs integer person_flow_id and note_id; if either is missing, only the error is logged
         * and no call starts.
         */
        @JavascriptInterface
        public void showOfflineVideoPage(String task_info) {
            try {
                JSONObject task = new JSONObject(task_info);
                int person_flow_id = task.getInt("person_flow_id");
                int note_id = task.getInt("note_id");
                runOnUiThread(() -> {
                    showVideoActivity("", 1, person_flow_id, note_id, "");
                });
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }

        }

        /**
         * startSSOService posts its own work to the UI thread.
         */
        @JavascriptInterface
        public void showServiceProviderSSO() {
            startSSOService();
        }

        /**
         * Opens the local PDF named by url full-screen under the header; the back arrow hides the
         * viewer and keeps that new listener, so it no longer steps back through the page history.
         */
        @JavascriptInterface
        public void showDocument(String resourceData){
            try {
                JSONObject json = new JSONObject(resourceData);
                String documentPath = json.getString("url");
                File documentFile = new File(documentPath);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PDFView pdfView = findViewById(R.id.pdfView);
                        View header = findViewById(R.id.header);
                        View backArrow = findViewById(R.id.backButton);
                        Log.d(TAG, documentPath);
                        pdfView.fromFile(documentFile)
                                .enableAntialiasing(true)
                                .pageFitPolicy(FitPolicy.BOTH)
                                .load();
                        backArrow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                header.setVisibility(View.GONE);
                                pdfView.setVisibility(View.GONE);
                                backArrow.setVisibility(View.GONE);
                            }
                        });
                        header.setVisibility(View.VISIBLE);
                        backArrow.setVisibility(View.VISIBLE);
                        pdfView.setVisibility(View.VISIBLE);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Lists the app's private files and sends them to displaySavedDocuments as a JSON-style
         * array string, with each entry followed by a comma and space.
         */
        @JavascriptInterface
        public void getSavedDocuments() {
            String[] files = fileList();
            SimpleDateFormat simpleDate =  new SimpleDateFormat("MM/dd/yy");
            String savedDocuments = "[";
            for (String document : files) {
                File file = new File(getFilesDir()+"/"+document);
                String date = simpleDate.format(new Date(file.lastModified()));
                String filename = file.getName();
                // The display name drops the last 23 characters of the file name, so a
                // 30-character name shows its first 7.
                String displayString = filename.substring(0, filename.length()-23);
                JSONObject json = new JSONObject();
                try {
                    json.put("date", date);
                    json.put("url", file.getAbsolutePath());
                    json.put("display_name", displayString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                savedDocuments+= json.toString() + ", ";
            }
            savedDocuments += "]";
            String finalFormattedFileList = savedDocuments;
            Log.d("FILES LIST", finalFormattedFileList);
            // The script call is posted to the WebView's thread, since this method runs on the
            // bridge thread.
            mainWebView.post(new Runnable() {
                @Override
                public void run() {
                    Library.javascriptCall(mainWebView, null, "displaySavedDocuments", finalFormattedFileList);
                }
            });
        }

        /**
         * Needs url and id; after Yes in the confirmation dialog the file is deleted and the page
         * element with that id is removed, whatever delete returned.
         */
        @JavascriptInterface
        public void deleteDocument(String info) {
            try {
                JSONObject documentInfo = new JSONObject(info);
                String url = documentInfo.getString("url");
                String id = documentInfo.getString("id");
                runOnUiThread(() -> {
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage(R.string.delete_document_prompt)
                            .setPositiveButton("Yes", (dialogInterface, i) -> {
                                Log.d(TAG, "Deleting Document.");
                                File file = new File(url);
                                file.delete();
                                mainWebView.evaluateJavascript("$('#"+id+"').remove();", null);
                            }).setNegativeButton("No", (dialogInterface, i) -> {
                        Log.d(TAG, "Not Deleting Document");
                    }).create().show();
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public String getSessionID() {
            return FTGlobals.getInstanceDC().webserviceSessionID;
        }

        @JavascriptInterface
        public String getVideoChatNoteID() { return videoChatNoteID; }

        @JavascriptInterface
        public String getMainServerURL() { return mainServerURL; }

        @JavascriptInterface
        public String getServerMode() {
            return getServerModeName();
        }

        /**
         * Each request counts as one tap toward the hidden server dialog.
         */
        @JavascriptInterface
        public void changeModeRequest() {
            runOnUiThread(() -> {
                hiddenModeRequestChange();
            });
        }

        /**
         * Shows msg as a native dialog; an object without msg is ignored.
         */
        @JavascriptInterface
        public void displayAlert(String alertInfo) {
            try {
                JSONObject alertInfoJson = new JSONObject(alertInfo);
                if (alertInfoJson.has("msg")) {
                    String message = alertInfoJson.getString("msg");
                    displaySystemMessage(message);
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        @JavascriptInterface
        public void requestUpdate(){
            if (mLocalBroadcastManager != null){
                FT_Event.requestWebUpdate(mLocalBroadcastManager);
            }
        }

        /**
         * Does nothing without a pending meeting code. Otherwise takes the caller fields as
         * showVideoPage does and validates the code on the server.
         */
        @JavascriptInterface
        public void checkIfMeetingCodeExists(String userInfoString) {
            Log.d(TAG, "check for meeting code: " + urlMeetingCode);
            if(urlMeetingCode == null){
                return;
            }

            try {
                JSONObject userInfo = new JSONObject(userInfoString);

                if(userInfo.has("first_name") && !userInfo.getString("first_name").equals("")) {
                    memberFirstName = userInfo.getString("first_name");
                } else {
                    memberFirstName= null;
                }
                if (userInfo.has("last_name") && !userInfo.getString("last_name").equals("")) {
                    memberLastName = userInfo.getString("last_name");
                } else {
                    memberLastName = null;
                }
                if (userInfo.has("email") && !userInfo.getString("email").equals("")) {
                    memberEmail = userInfo.getString("email");
                } else {
                    memberEmail = null;
                }

                // Blocking request made on the bridge thread; the meeting call is posted to the UI
                // thread on success.
                HTTPResponse response = Library.HttpGetRequest(baseURL + "?company_code=" + companyCode + "&view_type=jsonp&jsonp=6&jsonnop=1&action=meeting&meeting_action=validate_meeting_code&meeting_code=" + URLEncoder.encode(urlMeetingCode) );
                JSONObject jsonData = new JSONObject(response.content);

                if (jsonData.has("success") && jsonData.getBoolean("success")) {
                    String meetingCode = urlMeetingCode;
                    runOnUiThread(() -> showVideoActivity("", 0, 0, 0 , meetingCode));
                } else if (jsonData.has("error_message") && !jsonData.getString("error_message").equals("")) {
                    displaySystemMessage(jsonData.get("error_message").toString());
                    urlMeetingCode=null;
                }

            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }

        }

        /**
         * Resolves the pending calling code to a group id on the server and calls that group.
         */
        @JavascriptInterface
        public void checkIfCallingCodeExists(String userInfoString) {
            Log.d(TAG, "check for calling code: " + callingCode);
            if(callingCode == null){
                return;
            }

            try {
                JSONObject userInfo = new JSONObject(userInfoString);

                if(userInfo.has("first_name") && !userInfo.getString("first_name").equals("")) {
                    memberFirstName = userInfo.getString("first_name");
                } else {
                    memberFirstName= null;
                }
                if (userInfo.has("last_name") && !userInfo.getString("last_name").equals("")) {
                    memberLastName = userInfo.getString("last_name");
                } else {
                    memberLastName = null;
                }
                if (userInfo.has("email") && !userInfo.getString("email").equals("")) {
                    memberEmail = userInfo.getString("email");
                } else {
                    memberEmail = null;
                }

                HTTPResponse response = Library.HttpGetRequest(baseURL + "?company_code=" + companyCode + "&view_type=jsonp&jsonp=6&jsonnop=1&action=contact&contact_action=get_person_group_id_from_calling_code&calling_code=" + URLEncoder.encode(callingCode) );
                JSONObject jsonData = new JSONObject(response.content);

                if (jsonData.has("success") && jsonData.getBoolean("success")) {
                    // A success without person_group_id and a server error both show a message and
                    // clear the code.
                    if(jsonData.has("person_group_id")){
                        String person_group_id = jsonData.getString("person_group_id");
                        runOnUiThread(() -> showVideoActivity(person_group_id , 0, 0, 0 , ""));
                    } else {
                        displaySystemMessage("Calling Code/Url is incorrect. Please make sure you have the correct calling code and try again.");
                        callingCode=null;
                    }
                } else if (jsonData.has("error_message") && !jsonData.getString("error_message").equals("")) {
                    displaySystemMessage(jsonData.get("error_message").toString());
                    callingCode=null;
                }

            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }

        }

        /**
         * Forwards the queue position from the page to the service as a broadcast.
         */
        @JavascriptInterface
        public void callQueuePosition(int queuePosition) {
            FT_Event.postCallQueuePosition(mLocalBroadcastManager, queuePosition);
        }

        /**
         * Forwards the average wait time in seconds to the service as a broadcast.
         */
        @JavascriptInterface
        public void averageWaitTime(int seconds) {
            FT_Event.postCallAverageWaitTime(mLocalBroadcastManager, seconds);
        }

        /**
         * Posts to the UI thread before sending the groups data or requesting an update.
         */
        @JavascriptInterface
        public void getTeamsAvailable() {
            runOnUiThread(() -> {
                sendGroupsDataToJS();
            });
        }
    }

}
