/*
 * Runs one video-chat screen. onCreate checks a bundled JSON configuration, builds a flow panel
 * around a signalling WebView, and shows a call-waiting page or an offline task panel until the
 * page's JavaScript asks startVideo to join a WebRTC room. Local broadcasts feed group
 * availability, socket and network state, queue data and view-state changes into the screen.
 * Remote streams reach cached SurfaceViewRenderers through ProxyRenderer sinks: the first fills
 * the display and later ones stack as tiles. Exit paths set mResultCode and converge on endCall,
 * which runs once, notifies the server, releases media and returns that code to the caller.
 */
package com.weltera.ft_sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weltera.ft_sdk.exception.FTIOException;
import com.weltera.ft_sdk.panel.FTCameraView;
import com.weltera.ft_sdk.panel.FTDocumentPanelView;
import com.weltera.ft_sdk.panel.FTPDFView;
import com.weltera.ft_sdk.panel.FTSignaturePanelView;
import com.weltera.ft_sdk.panel.FTTermsView;
import com.weltera.ft_sdk.panel.FTTextEntryView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.appspot.apprtc.AppRTCAudioManager;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

/**
 * The activity's result is whichever of the VIDEO_ or OFFLINE_ codes was last written to
 * mResultCode before endCall calls setResult. The result intent also carries the group under the
 * key "toGroup".
 */
public class FTVideoActivity extends FragmentActivity {

    /**
     * Private preferences file that holds the device code. onCreate reads it into info.deviceCode
     * and onPause writes it back.
     */
    private static final String MY_PREFS_NAME = "BankSDKOnPrefsFile";
    private static final String TAG = "FT_VideoActivity";

    /**
     * Text alpha uses the float range 0 to 1, while image alpha below uses the int range 0 to 255.
     * A disabled image at 64 is about a quarter of full opacity.
     */
    public static final float FULL_TEXT_OPACITY = 1;
    public static final float DISABLED_TEXT_OPACITY = 0.3f;

    public static final int FULL_OPACITY = 255;
    public static final int DISABLED_OPACITY = 64;

    /**
     * These codes are passed to setResult. The field below starts at VIDEO_DID_NOT_START and is
     * overwritten by connection callbacks, group checks, rejection and pause handling, so the last
     * write before endCall is the one returned.
     */
    public static final int VIDEO_DID_NOT_START = 0;
    public static final int VIDEO_CONNECTION_SUCCESS = 1;
    public static final int VIDEO_CONNECTION_FAILURE = 2;
    public static final int VIDEO_NO_SUPPORT = 3;
    public static final int VIDEO_REJECTED_CALL = 4;
    public static final  int OFFLINE_CONNECTION_SUCCESS = 5;

    private int mResultCode = VIDEO_DID_NOT_START;
    /**
     * Static, so the map outlives a single activity. When a "pdf" entry exists, setUpMainPanelView
     * detaches its view from any previous parent and reuses it instead of building a new
     * FTPDFView.
     */
    public static final Map<String, FTMainPanelView.FlowPanelView> flowPanelViews = new HashMap<>();

    private RelativeLayout mainPanelViewLayout;
    private RelativeLayout mainVideoLayout;
    private RelativeLayout displayView;
    /**
     * isLocalVideoAdded keeps the local track from being attached twice. isVideoStarted turns true
     * only once a remote peer arrives, and onLocalStreamAdded checks it before adding the local
     * stream.
     */
    private boolean isLocalVideoAdded = false;
    private boolean isVideoStarted = false;

    public SurfaceViewRenderer mLocalView;

    private FTMainPanelView mainPanelView;
    /**
     * Holds the system UI flags read just before setViewToFullScreenMode applies immersive mode.
     * onDestroy restores them on the panel.
     */
    private int mPrevUIFlag;

    /**
     * Parallel lists: the proxy at index i draws into the view at index i. The view list can be
     * longer than the proxy list after a reset, and onStreamAdded then reuses those cached views.
     */
    private final List<SurfaceViewRenderer> mRemoteViews = new LinkedList<>();
    private final List<ProxyRenderPeer> mRemoteProxy = new LinkedList<>();

    private RelativeLayout mReconnectingView;

    /**
     * Id of the most recently added small remote tile. At -1 no tile exists, so the next tile sits
     * at the top; otherwise it is laid out below this id.
     */
    private int lastRemoteViewID = -1;

    private ProxyRenderer mLocalProxy;
    private EglBase rootEglBase;
    private WebView webView;
    private WebView callWaitingWebview;
    private FTCameraView cameraView;
    private FTSimpleWebRTC webrtc;

    /**
     * Stays empty until the signalling page or offline mode sets it. endCall falls back to
     * info.note_id while it is still empty.
     */
    String noteID = "";

    private boolean hasRoom;
    private String room = "";
   /**
    * Created during construction, so it posts to the looper of the thread that builds the
    * activity. connectionReceiver uses it for the 10-second offline retry.
    */
   final Handler timerHandler = new Handler();
    private boolean hasConfigurationFile = false;
    public FTVideoActivityInfo info;
    private boolean isEnding = false;

    private String localMediaStreamLabel = "";
    /**
     * Set by the first startVideo call. While it is true, every later startVideo call returns
     * without doing anything.
     */
    private boolean mStartSignal = false;

    private LocalBroadcastManager mLocalBroadcastManager;
    private AppRTCAudioManager appRTCAudioManager;
    /**
     * True while setViewState is in "pdf" mode. webSocketReceiver uses it to decide which
     * disconnected label to show, the resized action bar's or the normal one's.
     */
    private boolean isOriginalActionBarHidden = false;
    private boolean offline_mode = false;
    private AlertDialog noInternetDialog = null;

    /**
     * Most end paths check and set callEnded before posting endCall, so only one is queued.
     * endedFromWeb makes endCall skip the server notifications because the web page ended the call
     * itself.
     */
    private Boolean endedFromWeb = false;
    private Boolean callEnded = false;

    private ImageButton audioMute = null;
    private ImageButton audioMuteResized = null;
    private ImageButton videoMute = null;
    private ImageButton videoMuteResized = null;
    private LinearLayout main_panel_offline_bar;


    /**
     * Shows the socket-disconnected label on whichever action bar is currently visible and hides
     * both labels on reconnect. If the normal label is not found, the broadcast is ignored.
     */
    private final BroadcastReceiver webSocketReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConnected = FT_Event.getDataFromWebSocketsAvailableEvent(intent);
            Log.d(TAG, "Web Sockets Available: "+ isConnected);
            TextView web_sockets_disconnected_text = findViewById(R.id.web_sockets_disconnected_text);
            TextView web_sockets_disconnected_text_resized = findViewById(R.id.web_sockets_disconnected_text_resized);

            if(web_sockets_disconnected_text != null) {
                if (isConnected) {
                    web_sockets_disconnected_text_resized.setVisibility(View.GONE);
                    web_sockets_disconnected_text.setVisibility(View.GONE);
                } else {
                    if (isOriginalActionBarHidden) {
                        web_sockets_disconnected_text_resized.setVisibility(View.VISIBLE);
                    } else {
                        web_sockets_disconnected_text.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    /**
     * The receiver is registered only for the "updateViewState" action, so the action check passes
     * for every intent delivered here. Flow and task names are copied into the header on every
     * broadcast.
     */
    private final BroadcastReceiver updateViewStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "updateViewState: "+intent.getStringExtra("state"));
            String action = intent.getAction();
            if (Objects.equals(action, "updateViewState")) {
                setViewState(intent.getStringExtra("state"));
            }

            TextView flow_name = findViewById(R.id.flow_name);
            TextView task_name = findViewById(R.id.task_name);

            flow_name.setText(intent.getStringExtra("flowName"));
            task_name.setText(intent.getStringExtra("taskName"));
        }
    };


    private boolean isConnected = false;
    private boolean hasRetried = false;
    /**
     * Handles NETWORK_DETECTION broadcasts. A connected broadcast with a known room and granted
     * permissions restarts video. A disconnected one starts a single retry timer, unless a retry
     * is already pending.
     */
    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if(extras != null) {
                isConnected = intent.getBooleanExtra("connected",false);
                String connectionType = intent.getStringExtra("connectionType");

                // The isConnected field is shared with the retry runnable below. Both run on the
                // main thread, so the runnable sees the latest broadcast's value when it fires.
                if (isConnected) {
                    /*HTML5 was taken offline and set back online */
                    if(hasRoom && checkChatPermissions()) {
                        Log.d(TAG,"Connected Starting Video for room: "+ room);
                        /* Resetting the peers, clear previous proxy... and start again */
                        for (ProxyRenderPeer proxy : mRemoteProxy) {
                            // Detaching the targets first makes frames still arriving for old
                            // peers drop inside ProxyRenderer, rather than reaching views that
                            // will be rebound.
                            proxy.renderer.setTarget(null);
                        }
                        mRemoteProxy.clear();

                        // The soft reset below keeps the call on this client, and its audio routing with it
                        if(webrtc == null && appRTCAudioManager != null) {
                            appRTCAudioManager.stop();
                            appRTCAudioManager = null;
                        }

                        // Clearing these lets the restarted call attach the local stream again. It
                        // also makes the first new small tile start at the top instead of below a
                        // tile id from the old call.
                        isLocalVideoAdded = false;
                        lastRemoteViewID = -1;
                        if(webrtc != null) {
                            webrtc.softReset();
                        }

                        startVideo(room);
                    }
                } /*HTML5 went offline
                        wait 10 seconds, if the UI is not back up, end the call */
                else if (!hasRetried) {
                    // Trace of the runnable: the first run, with no connection and no retry, shows
                    // the prompt, sets hasRetried and reposts itself for 10 s. On the second run,
                    // a restored connection resets hasRetried and closes the prompt, while a
                    // still-missing one ends the call. If the connection is already back on the
                    // first run, only the reset branch runs.
                    Log.d(TAG,"Not Connected: "+connectionType);
                    timerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!hasRetried || isConnected) {
                                if(!isConnected && !hasRetried) {
                                    Log.d(TAG,"Delay closing for 10 seconds");
                                    showNoInternetPrompt();
                                    hasRetried = true;
                                    timerHandler.postDelayed(this, 10000);
                                }
                                else {
                                    hasRetried = false;
                                    cancelNoInternetPrompt();
                                    Log.d(TAG,"We have reconnected");
                                }
                            }

                            else {
                                Log.d(TAG,"Re-Tried and could not connect. Ending the call. : "+isConnected);
                                if(!callEnded) {
                                    callEnded = true;
                                    runOnUiThread(()->endCall());
                                }
                            }
                        }
                    },0);
                }
            }
        }
    };

   private final BroadcastReceiver groupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Map<String, String> groups = FT_Event.getDataFromGroupsAvailableEvent(intent);
            // Meeting-code sessions join a specific meeting, so group availability never ends
            // them.
            if(!info.meetingCode.isEmpty()) {
                return;
            }

            /* Grabs the group map to pull count from so we know if an agent of the group is available */
            String currentGroupID = info.getGroup();
            // Availability is decided in two ways. First the current group id is looked up
            // directly as a key, then any entry whose JSON "person_group_id" matches is accepted.
            // In both cases the entry's JSON "count" must be above zero; for example, a matching
            // entry with count 0 is not available.
            boolean groupIsAvailable = false;

            if(groups.containsKey(currentGroupID)) {
                /* Direct key is there so checks the map for group count */
                int count = Library.getIntPropertyFromJsonString(groups.get(currentGroupID), "count");
                groupIsAvailable =  (count > 0);
            } else {

                for (String key :
                        groups.keySet()) {
                    String currentPersonGroupID = Library.getStringPropertyFromJsonString(groups.get(key), "person_group_id");
                    int count = Library.getIntPropertyFromJsonString(groups.get(key), "count");

                    /*If user is available in server's People_Group_ID Map then they're in a
                    * group with an agent that is available to start their video chat.*/
                    if (currentPersonGroupID.equals(currentGroupID) && count > 0) {
                        groupIsAvailable = true;
                        break;
                    }
                }
            }
            /* no agent available: end the call */
            if(!groupIsAvailable && !offline_mode && info.video_request_id.isEmpty()) {
                runOnUiThread(()->{
                    mResultCode = VIDEO_NO_SUPPORT;
                    if(!callEnded) {
                        callEnded = true;
                        runOnUiThread(() -> endCall());
                    }
                });
            }

        }
    };

    /**
     * Forwards the queue position to the waiting page's updateQueuePosition JavaScript function. A
     * missing extra becomes 0.
     */
    private final BroadcastReceiver callQueueReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (callWaitingWebview != null) {
                int position = intent.getIntExtra("callPosition", 0);
                Library.javascriptCall(callWaitingWebview, null, "updateQueuePosition", position);
            }
        }
    };

    /**
     * Forwards the average wait time to the waiting page's updateAverageCallWaitingValue function,
     * with 0 when the extra is missing.
     */
    private final BroadcastReceiver callAverageWaitTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (callWaitingWebview != null) {
                int time = intent.getIntExtra("callAverageWaitTime", 0);
                Library.javascriptCall(callWaitingWebview, null, "updateAverageCallWaitingValue", time);
            }

        }
    };

   /**
    * Registered as non-exported, so only this app's broadcasts reach it. It dismisses the
    * notification when its id is positive and cancels the pending alarm. It then copies the call's
    * note, group, room and request ids into info and answers on this screen.
    */
   private final BroadcastReceiver answerVideoCallNotification =new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extras = intent.getExtras();
            if(extras != null) {
                int notificationId = extras.getInt("id",0);
                if(notificationId > 0) {
                    String ns = Context.NOTIFICATION_SERVICE;
                    NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(ns);
                    if(nMgr != null) {
                        nMgr.cancel(notificationId);
                    }


                }
                Library.cancelAlarmManagerPendingIntent(context,extras.getParcelable("cancelPendingIntent"));
                Map<String, String> vn_info = (Map) extras.getSerializable("vn_info");
                try {
                    // If a lookup throws FTIOException, the answer step after it is skipped too,
                    // and the fields already copied stay in info.
                    if(vn_info != null) {
                        info.note_id = Library.getString(vn_info, "note_id");
                        info.to_person_group_id = Library.getString(vn_info, "person_group_id");
                        info.room = Library.getString(vn_info, "room");
                        info.video_request_id = Library.getString(vn_info, "video_request_id");
                    }
                    answerVideoCallWhileInVideoView();
                } catch (FTIOException ignored) { }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Permissions are requested before anything else, and the request result arrives later in
        // onRequestPermissionsResult. info must come from the intent before the configuration
        // check, because that check returns false when info is null.
        super.onCreate(savedInstanceState);
        checkChatPermissions();
        setContentView(R.layout.content_video2);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        if(intent != null) {
            info = intent.getParcelableExtra("info");
            Log.d(TAG, "Info: " + info);
        }

        /* Check that the Config file json file exists and has correct data */
        if (!checkForConfigurationFile()) {
            // On this early return hasConfigurationFile stays false, so onDestroy skips
            // unregistering receivers that were never registered. Closing the dialog ends the
            // session.
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Configuration File doesn't exist or has incorrect data.");
            alert.setPositiveButton("Close", (dialog, which) -> {
                if(!callEnded) {
                    callEnded = true;
                    runOnUiThread(() -> endCall());
                }
            });
            alert.create().show();
            return;
        }
        hasConfigurationFile = true;

        mainVideoLayout = findViewById(R.id.main_video_layout);
        mainPanelView = findViewById(R.id.main_panel_view);
        mainPanelViewLayout = findViewById(R.id.main_panel_view_layout);
        callWaitingWebview = findViewById(R.id.callWaitingWebview);
        callWaitingWebview.setBackgroundColor(Color.WHITE);
        // The device code comes from the private preferences; onPause saves it back.
        info.deviceCode = Library.retrieveGUID(getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE));
        toggleCallWaitingView();

        if(!info.meetingCode.isEmpty()) {
            TextView connectionMesssage = findViewById(R.id.connecting_message);
            connectionMesssage.setText(getString(R.string.joining_meeting));
        }

        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this,R.color.color_black));
        Button endCallButton = findViewById(R.id.endcall_button);
        endCallButton.setOnClickListener(v -> runOnUiThread(() -> endCall()));

        mReconnectingView = findViewById(R.id.reconnecting_view);
        displayView = findViewById(R.id.display_view);
        rootEglBase = EglBase.create();
        mLocalView = findViewById(R.id.main_local_view);
        RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) mLocalView.getLayoutParams());
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Local is 18% of the screen width
        params.width = (int) (size.x * 0.18);
        // Example: on a display 1080 px wide, the local preview is (int)(194.4) = 194 px wide with
        // bottom and right margins of (int)(43.2) = 43 px.
        int newMargins = (int) (size.x * .04); //4% margin
        params.setMargins(0, 0, newMargins, newMargins);
        mLocalView.setLayoutParams(params);
        // The local view shares rootEglBase's context with the remote views. The overlay Z-order
        // draws it above the full-screen remote renderer.
        mLocalView.init(rootEglBase.getEglBaseContext(), null);
        mLocalView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        mLocalView.setZOrderMediaOverlay(true);
        mLocalView.setEnableHardwareScaler(true);

        setUpMainPanelView();
        setUpButtonVideoButtons();

        // Register to receive messages.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Every local receiver here is unregistered in onDestroy. groupReceiver is also dropped in
        // startVideo once the call begins.
        mLocalBroadcastManager.registerReceiver(groupReceiver, new IntentFilter("groupsAvailable"));
        mLocalBroadcastManager.registerReceiver(webSocketReceiver, new IntentFilter("webSocketsAvailable"));
        mLocalBroadcastManager.registerReceiver(callQueueReceiver, new IntentFilter("callQueuePosition"));
        mLocalBroadcastManager.registerReceiver(callAverageWaitTimeReceiver, new IntentFilter("callAverageWaitTime"));
        mLocalBroadcastManager.registerReceiver(updateViewStateReceiver, new IntentFilter("updateViewState"));
        mLocalBroadcastManager.registerReceiver(connectionReceiver, new IntentFilter("NETWORK_DETECTION"));
        ContextCompat.registerReceiver(this, answerVideoCallNotification, new IntentFilter(FT_Event.ANSWER_VIDEO_CALL_NOTIFICATION), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Asks the web side to re-send its state, which then arrives through the receivers just
        // registered.
        FT_Event.requestWebUpdate(mLocalBroadcastManager);


        main_panel_offline_bar = findViewById(R.id.main_panel_offline_bar);
        // In offline mode the waiting page and video area are hidden, and the task panel runs with
        // the offline bar. The result is preset to OFFLINE_CONNECTION_SUCCESS; the start button
        // switches to a live call and the back button ends the session.
        if(info.offline == 1) {
            noteID = info.offline_note_id;
            mResultCode = OFFLINE_CONNECTION_SUCCESS;
            offline_mode = true;
            callWaitingWebview.setVisibility(View.GONE);
            mainVideoLayout.setVisibility(View.GONE);
            mainPanelViewLayout.setVisibility(View.VISIBLE);
            callWaitingWebview.invalidate();
            FTGlobals.getInstanceDC().isCompletingTask = true;
            main_panel_offline_bar.setVisibility(View.VISIBLE);
            Button start_button = findViewById(R.id.start_button);
            Button task_back_button = findViewById(R.id.task_back_button);
            start_button.setOnClickListener(v -> offlineStartVideoCall());
            task_back_button.setOnClickListener(v -> offlineModeEndCall());
        } else {
            FTGlobals.getInstanceDC().inCall = true;
        }

        // The reply reaches connectionReceiver, which may start video for a known room or begin
        // the offline retry timer.
        FT_Event.postNetworkDetectionRequest(mLocalBroadcastManager);
    }

    /**
     * Both mute controls start dimmed and disabled until onStreamAdded enables them. The normal
     * and resized variants share one listener instance, so their toggle state stays in step.
     * Clicks land on the container layouts rather than the image buttons.
     */
    private void setUpButtonVideoButtons() {
        /* when we re-size the main panel view and enter the PDF mode,the action bar is hidden.  It now includes resized versions of the mute / unmute buttons
        resize buttons will have the same events */
        videoMute = findViewById(R.id.video_mute_button);
        videoMuteResized = findViewById(R.id.video_mute_button_resized);
        videoMute.setImageAlpha(DISABLED_OPACITY);
        videoMuteResized.setImageAlpha(DISABLED_OPACITY);
        videoMute.setEnabled(false);
        videoMuteResized.setEnabled(false);
        TextView videoMuteText = findViewById(R.id.video_mute_button_text);
        TextView videoMuteTextResized = findViewById(R.id.video_mute_button_resized_text);
        videoMuteText.setAlpha(DISABLED_TEXT_OPACITY);
        videoMuteTextResized.setAlpha(DISABLED_TEXT_OPACITY);

        RelativeLayout videoMuteLayout = findViewById(R.id.video_mute_button_container);
        RelativeLayout videoMuteLayoutResized = findViewById(R.id.video_mute_button_resized_container);
        View.OnClickListener videoMuteListener = videoMuteButtonListener(videoMute,videoMuteResized);
        videoMuteLayout.setOnClickListener(videoMuteListener);
        videoMuteLayoutResized.setOnClickListener(videoMuteListener);

        audioMute = findViewById(R.id.audio_mute_button);
        audioMuteResized = findViewById(R.id.audio_mute_button_resized);
        audioMute.setImageAlpha(DISABLED_OPACITY);
        audioMuteResized.setImageAlpha(DISABLED_OPACITY);
        audioMute.setEnabled(false);
        audioMuteResized.setEnabled(false);
        TextView audioMuteText = findViewById(R.id.audio_mute_button_text);
        TextView audioMuteTextResized = findViewById(R.id.audio_mute_button_resized_text);
        audioMuteText.setAlpha(DISABLED_TEXT_OPACITY);
        audioMuteTextResized.setAlpha(DISABLED_TEXT_OPACITY);

        RelativeLayout audioMuteLayout = findViewById(R.id.audio_mute_button_container);
        RelativeLayout audioMuteLayoutResized = findViewById(R.id.audio_mute_button_resized_container);
        View.OnClickListener audioMuteListener = audioMuteClickListener(audioMute,audioMuteResized);
        audioMuteLayout.setOnClickListener(audioMuteListener);
        audioMuteLayoutResized.setOnClickListener(audioMuteListener);

        ImageButton screenResize = findViewById(R.id.screen_resize_button);
        ImageButton screenResizeResized = findViewById(R.id.screen_resize_button_resized);
        // The normal resize button switches to "pdf" and the resized one passes an empty state,
        // which setViewState treats as the default layout.
        screenResize.setRotation(180f);

        RelativeLayout screenRelativeLayout = findViewById(R.id.screen_resize_button_container);
        RelativeLayout screenRelativeLayoutResized = findViewById(R.id.screen_resize_button_resized_container);
        screenRelativeLayout.setOnClickListener(screenResizeClickListener(screenResize,"pdf"));
        screenRelativeLayoutResized.setOnClickListener(screenResizeClickListener(screenResizeResized,""));
    }

    /**
     * Synchronized and idempotent: while a dialog exists, further calls return at once. A touch
     * outside the dialog does not dismiss it.
     */
    public synchronized void showNoInternetPrompt() {

        if(noInternetDialog != null) {
            return;
        }
        Log.d(TAG,"Show No Internet Prompt");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(inflater.inflate(R.layout.ft_dialog_no_internet_prompt, null));
        noInternetDialog = builder.create();
        noInternetDialog.setCanceledOnTouchOutside(false);
        noInternetDialog.show();
    }

    /**
     * Clearing the reference lets a later disconnect show the prompt again. After reconnecting,
     * the web side is asked to re-send its state.
     */
    public synchronized void cancelNoInternetPrompt() {

        if(noInternetDialog != null) {
            noInternetDialog.cancel();
            noInternetDialog = null;
            FT_Event.requestWebUpdate(mLocalBroadcastManager);
        }
    }

    /**
     * When wait times are enabled, the waiting page is loaded with JavaScript and the "Android"
     * bridge. Otherwise the video and panel areas show at once. offlineStartVideoCall calls this
     * again when an offline session turns live.
     */
    @SuppressLint("JavascriptInterface")
    private void toggleCallWaitingView() {
        /* if show_wait_time is disabled, the callWaitingWebview never shows and the main_video_layout & main_panel_view_layout show immediately */
        if(FTGlobals.getInstanceDC().show_wait_time) {
            callWaitingWebview.setWebViewClient(new WebViewClient());
            callWaitingWebview.getSettings().setJavaScriptEnabled(true);
            callWaitingWebview.getSettings().setLoadWithOverviewMode(true);
            callWaitingWebview.getSettings().setUseWideViewPort(true);
            callWaitingWebview.addJavascriptInterface(new CallWaitingJavascriptInterface(getApplicationContext()), "Android");
            callWaitingWebview.loadUrl(info.callWaitingURL());
        } else {
            callWaitingWebview.setVisibility(View.GONE);
            mainVideoLayout.setVisibility(View.VISIBLE);
            mainPanelViewLayout.setVisibility(View.VISIBLE);
            callWaitingWebview.invalidate();
        }
    }

    /**
     * Bridge methods are called by the WebView on a thread other than the UI thread. endCall
     * therefore posts the activity's endCall, and the queue methods only re-broadcast locally.
     */
    private class CallWaitingJavascriptInterface {
        CallWaitingJavascriptInterface(Context context) {
            mContext = context;
        }

        @JavascriptInterface
        public void endCall() {
            if(!callEnded) {
                callEnded = true;
                runOnUiThread(() -> FTVideoActivity.this.endCall());
            }
        }

        @JavascriptInterface
        public void callQueuePosition(int position) {
            // The broadcast returns to callQueueReceiver, which pushes the value back into this
            // same page through updateQueuePosition.
            FT_Event.postCallQueuePosition(mLocalBroadcastManager, position);
        }

        @JavascriptInterface
        public void averageWaitTime(int waitTime) {
            FT_Event.postCallAverageWaitTime(mLocalBroadcastManager, waitTime);
        }

        private final Context mContext;
    }

    private void setUpMainPanelView() {
        // The signalling WebView gets mActivityEvent. That field is declared further down but,
        // being an instance initializer, is already set before onCreate runs.
        mainPanelView.setFragmentActivity(this);
        webView = FTWebViewUtils.createWebView(this, new FTSignalJavaScriptHandler(this,mActivityEvent,mainPanelView), true);
        // This main view only supplies the WebView; its flow lifecycle methods do nothing.
        mainPanelView.addMainView(new FTMainPanelView.FlowPanelView() {
            @Override
            public void startFlow(FTSignalJavaScriptHandler.FlowDocument flow) {

            }

            @Override
            public void onAddedView(FragmentActivity activity) {

            }

            @Override
            public View getView() {
                return webView;
            }

            @Override
            public void cleanupFlow() {

            }

            @Override
            public void setMainPanelView(FTMainPanelView mainPanelView) {

            }
        });

        cameraView = FTCameraView.createView(this, this);
        cameraView.setBaseURL(info.baseURL);
        // The string key given with each trigger view is the name the panel uses to pick that
        // view: camera, document, pdf, url, signature or text.
        mainPanelView.addTriggerView(cameraView, "camera");

        FTDocumentPanelView documentView = new FTDocumentPanelView(this);
        mainPanelView.addTriggerView(documentView, "document");

        if(flowPanelViews.containsKey("pdf")) {
            FTMainPanelView.FlowPanelView pdfView = flowPanelViews.get("pdf");
            ViewGroup parent = (ViewGroup) pdfView.getView().getParent();
            if (parent != null) {
                parent.removeView((ViewGroup)pdfView);
            }
            mainPanelView.addTriggerView(pdfView, "pdf");
        } else {
            FTPDFView pdfView = new FTPDFView(this);
            mainPanelView.addTriggerView(pdfView, "pdf");
        }

        FTTermsView termsView = new FTTermsView(this);
        mainPanelView.addTriggerView(termsView, "url");

        FTSignaturePanelView signaturePanelView = new FTSignaturePanelView(this);
        mainPanelView.addTriggerView(signaturePanelView, "signature");

        FTTextEntryView textView = new FTTextEntryView(this);
        mainPanelView.addTriggerView(textView, "text");
    }

    /**
     * isMuted lives in the one shared listener instance. Clicks before webrtc exists are ignored
     * and leave the state unchanged. A bright icon and label mean video is muted; dimmed means it
     * is live.
     */
    private View.OnClickListener videoMuteButtonListener(ImageButton videoMute, ImageButton videoMuteResized) {
        return new View.OnClickListener() {
            boolean isMuted = false;
            @Override
            public void onClick(View v) {
                if(webrtc != null) {
                    isMuted = !isMuted;
                    TextView videoMuteText = findViewById(R.id.video_mute_button_text);
                    TextView videoMuteTextResized = findViewById(R.id.video_mute_button_resized_text);
                    if (isMuted) {
                        pauseVideo();
                        videoMute.setImageAlpha(FULL_OPACITY);
                        videoMuteResized.setImageAlpha(FULL_OPACITY);
                        videoMuteText.setAlpha(FULL_TEXT_OPACITY);
                        videoMuteTextResized.setAlpha(FULL_TEXT_OPACITY);
                    } else {
                        resumeVideo();
                        videoMute.setImageAlpha(DISABLED_OPACITY);
                        videoMuteResized.setImageAlpha(DISABLED_OPACITY);
                        videoMuteText.setAlpha(DISABLED_TEXT_OPACITY);
                        videoMuteTextResized.setAlpha(DISABLED_TEXT_OPACITY);
                    }
                }
            }
        };
    }
    /**
     * Trace: audioEnabled starts true, and the first click flips it to false. If the track is
     * still enabled it gets disabled and the icons brighten to show mute. If the track already
     * matches the flipped value, the method returns without touching the icons. Nothing happens
     * until webrtc and its local audio track exist.
     */
    private View.OnClickListener audioMuteClickListener(ImageButton audioMute, ImageButton audioMuteResized) {
        return new View.OnClickListener() {
            // holds the audio track's enabled state, which starts on
            boolean audioEnabled = true;
            @Override
            public void onClick(View v) {

                if(webrtc != null && webrtc.webrtc != null && webrtc.webrtc.localAudioTrack != null) {
                    audioEnabled = !audioEnabled;
                    if(webrtc.webrtc.localAudioTrack.enabled() == audioEnabled) {
                        return;
                    }

                    webrtc.webrtc.localAudioTrack.setEnabled(audioEnabled);
                    int opacity = !audioEnabled ? FULL_OPACITY: DISABLED_OPACITY;
                    float textOpacity = !audioEnabled ? FULL_TEXT_OPACITY: DISABLED_TEXT_OPACITY;
                    audioMute.setImageAlpha(opacity);
                    audioMuteResized.setImageAlpha(opacity);
                    TextView audioMuteText = findViewById(R.id.audio_mute_button_text);
                    TextView audioMuteResize = findViewById(R.id.audio_mute_button_resized_text);
                    audioMuteText.setAlpha(textOpacity);
                    audioMuteResize.setAlpha(textOpacity);
                }
            }
        };
    }

    /**
     * The returned listener applies its fixed state each time; the button argument is not used.
     */
    @SuppressLint("ClickableViewAccessibility")
    private View.OnClickListener screenResizeClickListener(ImageButton screenResize,String state) {
        return v ->  {
            setViewState(state);
        };
    }

    /* Set the panel to full screen like youtube. */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            setViewToFullScreenMode();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        setViewToFullScreenMode();
    }

    /* Checks for camera permissions and loads the webView with info for
    * android to WebRTC connection */
    @Override
    protected void onResume() {
        // resumeVideo does nothing before webrtc exists. The signalling page is loaded here only
        // when both permissions are already granted; otherwise onRequestPermissionsResult loads it
        // after the grant.
        super.onResume();
        resumeVideo();
        setViewToFullScreenMode();
        if(webView != null) {
            if(quickPermissionCheck(Manifest.permission.CAMERA) && quickPermissionCheck(Manifest.permission.RECORD_AUDIO)){
                Log.d(TAG,"ChatURL: "+ info.chatURL());
                webView.loadUrl(info.chatURL());
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(info != null) {
            Library.setPref(getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE), "deviceCode", info.deviceCode);
        }

        if(quickPermissionCheck(Manifest.permission.CAMERA) && quickPermissionCheck(Manifest.permission.RECORD_AUDIO)) {
                mResultCode = offline_mode? OFFLINE_CONNECTION_SUCCESS:VIDEO_CONNECTION_FAILURE;
                if(!callEnded) {
                    callEnded = true;
                    runOnUiThread(()->endCall());
                }
        }
    }

    @Override
    protected void onDestroy() {
        // Cleanup is gated on hasConfigurationFile because receivers, the panel and the local view
        // are only set up after the configuration check passed. The no-internet dialog is
        // cancelled in every case.
        Log.d(TAG,"OnDestroy");
        if(hasConfigurationFile) {
            if (mainPanelView != null) {
                Log.d(TAG, "mainPanelView is not null onStop");
                mainPanelView.setKeepScreenOn(false);
                mainPanelView.setSystemUiVisibility(mPrevUIFlag);
                mainPanelView.removeAllTriggerViews();
                mainPanelView.cleanUpWebView();
            }

            unregisterReceiver(answerVideoCallNotification);
            if(mLocalBroadcastManager != null) {
                mLocalBroadcastManager.unregisterReceiver(groupReceiver);
                mLocalBroadcastManager.unregisterReceiver(webSocketReceiver);
                mLocalBroadcastManager.unregisterReceiver(callQueueReceiver);
                mLocalBroadcastManager.unregisterReceiver(callAverageWaitTimeReceiver);
                mLocalBroadcastManager.unregisterReceiver(updateViewStateReceiver);
                mLocalBroadcastManager.unregisterReceiver(connectionReceiver);
            }
            if(mLocalView != null) {
                mLocalView.release();
                mLocalView = null;
            }
        }
        if(noInternetDialog != null) {
            noInternetDialog.cancel();
        }
        super.onDestroy();
    }

    /** stops the local video stream and hides the local view if it stays muted */
    private void pauseVideo() {
        // clearImage blanks the preview at once. The delayed check hides the view after 10 s only
        // if the video is still muted, so unmuting within that window keeps it visible.
        if(webrtc != null && webrtc.webrtc != null){
            webrtc.webrtc.isLocalVideoMuted = true;
            webrtc.webrtc.stopLocalVideoStream();
            mLocalView.clearImage();

            new Handler().postDelayed(() -> {
                if(webrtc != null && webrtc.webrtc != null) {
                    if(webrtc.webrtc.isLocalVideoMuted)
                    mLocalView.setVisibility(View.INVISIBLE);
                }
            }, 10000);
        }
    }

    /**
     * The current flags are saved before immersive mode is applied, so onDestroy can restore them.
     * Hiding navigation with sticky immersive lets a swipe reveal the bars only briefly.
     */
    public void setViewToFullScreenMode() {
        if (mainPanelView != null) {
            Log.d(TAG, "mainPanelView setViewToFullScreenMode");
            mainPanelView.setKeepScreenOn(true);
            mPrevUIFlag = mainPanelView.getSystemUiVisibility();
            mainPanelView.setSystemUiVisibility(
                      View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    /**
     * Clears the mute flag that pauseVideo's delayed hide checks, so a pending hide leaves the
     * preview visible.
     */
    private void resumeVideo() {
        if(webrtc != null && webrtc.webrtc != null){
            webrtc.webrtc.isLocalVideoMuted = false;
            webrtc.webrtc.restartLocalVideoStream();
            mLocalView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * isEnding makes this body run once even if several paths post it. The server requests are
     * built before disconnect, while room still holds the joined room. The group is returned with
     * whatever mResultCode holds at this point.
     */
    private void endCall() {
        Log.d(TAG,"FTVideoActivity End Call");
        if (isEnding) {
            return;
        } else {
            isEnding = true;
        }

        FTGlobals.getInstanceDC().inCall = false;
        FTGlobals.getInstanceDC().isCompletingTask = false;
        if(Objects.equals(noteID, "")) {
            noteID = info.note_id;
        }
        // notify the server unless the web page ended the call
        if (!endedFromWeb)  {
            makeActionEndCallRequest("cancel_pending_video_request");
            makeActionEndCallRequest("video_notification");
        }

        disconnect();
        isLocalVideoAdded = false;
        isVideoStarted = false;
        setResult(mResultCode, new Intent().putExtra("toGroup",info.getGroup()));
        finish();
    }

    /**
     * Builds a GET URL by hand from a HashMap, so parameter order is not fixed. Only the session
     * id and authentication key are URL-encoded. Example: "video_notification" adds room and
     * video_display=0. The request runs on a new thread, since Android forbids network calls on
     * the main thread.
     */
    private void makeActionEndCallRequest(String action) {

        String url = FTGlobals.getInstanceDC().mainUrl+"financial_town/index.php";
        Map<String,String> params = new HashMap<>();
        params.put("company_code", FTGlobals.getInstanceDC().companyCode);
        params.put("view_type", "jsonp");
        params.put("session_id",URLEncoder.encode(FTGlobals.getInstanceDC().sessionID));
        params.put("authentication_key",URLEncoder.encode(FTGlobals.getInstanceDC().authenticationKey));
        params.put("action",action);
        params.put("note_id", FTGlobals.getInstanceDC().chatNoteID);
        if(action == "video_notification"){
            params.put("room",room);
            params.put("video_display","0");
        }
        boolean isFirst = true;
        url = url+"?";
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if(!isFirst) {
                url = url+"&";
            }
            isFirst = false;
            url = url+key+"="+value;
        }

        String finalUrl = url;
        new Thread(() -> {
            Library.HttpGetRequest(finalUrl);
        }).start();
    }

    /**
     * Runs at most once, guarded by mStartSignal. groupReceiver is dropped so a no-agent broadcast
     * cannot end a started call. If setup throws, the exception is only printed and mStartSignal
     * stays true.
     */
    private void startVideo(String roomname) {
        Log.d(TAG,"FTVideoActivity startVideo");
        if(mStartSignal) {
            return;
        }
        mStartSignal = true;

        // Stop listening for group availability once the video starts.
        mLocalBroadcastManager.unregisterReceiver(groupReceiver);

        try {
            room = roomname;
            hasRoom = true;
            Map<String,Object> properties = new HashMap<>();
            properties.put("url",info.loadBalancerUrl);
            properties.put("first_name",info.firstName);
            properties.put("last_name",info.lastName);
            properties.put("email",info.email);
            webrtc = new FTSimpleWebRTC(rootEglBase.getEglBaseContext(), this, properties,
                    new FTSimpleWebRTC.Observer() {
                        @Override
                        public void onReady(FTSimpleWebRTC simpleWebRTC) {
                            Log.d(TAG,"WebRTC Connect");
                            simpleWebRTC.joinRoom(roomname, null,() -> {
                                Log.e(TAG,"Joined Room Failure");
                                mResultCode = VIDEO_CONNECTION_FAILURE;
                            });
                        }

                        @Override
                        public void onPeerAdded(FTSimpleWebRTC webRTC, FTWebRTCPeer peer, MediaStream stream) {
                            Log.d(TAG,"onStreamAdded");
                            isVideoStarted = true;
                            mResultCode = VIDEO_CONNECTION_SUCCESS;
                            onStreamAdded(webRTC, peer, stream);
                        }

                        @Override
                        public void onPeersRemoved(FTSimpleWebRTC webRTC, FTWebRTCPeer[] peers) {
                            Log.d(TAG,"onStreamRemoved");
                            onStreamRemoved(webRTC, peers);
                        }

                        @Override
                        public void onLocalStreamAdded(FTSimpleWebRTC webRTC, MediaStream stream) {
                            if (!isLocalVideoAdded && isVideoStarted) {
                                addLocalStream(webRTC);
                            }
                        }

                        @Override
                        public void onLocalStreamRemoved(FTSimpleWebRTC webRTC, MediaStream stream) {
                           isLocalVideoAdded = false;
                        }

                        @Override
                        public void onConnectionFailure(FTSimpleWebRTC webRTC) {
                            Log.e(TAG,"Joined Room Failure");
                            mResultCode = VIDEO_CONNECTION_FAILURE;
                        }

                        @Override
                        public void onIceDisconnected(FTSimpleWebRTC webRTC) {
                            Log.d(TAG,"onIceDisconnected FTVideoActivity");
                        }

                        @Override
                        public void onReconnecting(FTSimpleWebRTC webRTC) {
                        }

                        @Override
                        public void onReset(FTSimpleWebRTC webRTC) {

                        }

                    });

            mainPanelView.setWebRTCClient(webrtc);
            // connect starts the signalling flow that ends in onReady. The audio manager is
            // started afterwards with speakerphone as the default device.
            webrtc.connect();

            appRTCAudioManager = AppRTCAudioManager.create(getApplicationContext());
            appRTCAudioManager.start((audioDevice, audioDevices) -> onAudioManagerDevicesChanged(audioDevice, audioDevices));
            appRTCAudioManager.setDefaultAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs the selected and available audio devices.
     */
    private void onAudioManagerDevicesChanged( final AppRTCAudioManager.AudioDevice device,
                                               final Set<AppRTCAudioManager.AudioDevice> availableDevices) {
        Log.d(TAG, "onAudioManagerDevicesChanged: " + availableDevices + ", "
                + "selected: " + device);
    }

    /**
     * Proxies are detached before renderers and the EGL base are released, so frames still in
     * flight are dropped in ProxyRenderer rather than reaching released surfaces. Leaving the room
     * comes last.
     */
    private void disconnect() {
        Log.d(TAG,"Disconnecting Video");

        if (appRTCAudioManager != null) {
            appRTCAudioManager.stop();
            appRTCAudioManager = null;
        }

        if (mLocalProxy != null) {
            mLocalProxy.setTarget(null);
            mLocalProxy = null;
        }

        for (final ProxyRenderPeer peer: mRemoteProxy) {
            if(peer != null && peer.renderer != null) {
                peer.renderer.setTarget(null);
            }
        }

        mRemoteProxy.clear();

        if(mLocalView != null) {
            mLocalView.release();
        }
        for (final SurfaceViewRenderer view: mRemoteViews) {
            displayView.removeView(view);
            view.release();
        }
        mRemoteViews.clear();

        if(rootEglBase != null) {
            rootEglBase.release();
            rootEglBase = null;
        }

        if(webrtc != null) {
            webrtc.leaveRoom();
            webrtc = null;
        }
    }

    /**
     * The flag is set before posting, so a second call made before the post runs is skipped by the
     * callers' checks. The proxy becomes a sink of the first local video track on the client
     * thread. The stream id is recorded unless the stream was disposed.
     */
    private void addLocalStream(FTSimpleWebRTC webRTC) {
        isLocalVideoAdded = true;
        mLocalProxy = new ProxyRenderer();
        webRTC.runOnClientThread(() -> {
                VideoTrack videoTrack = webRTC.webrtc.localMediaStream.videoTracks.get(0);
                videoTrack.setEnabled(true);
                mLocalProxy.setTarget(mLocalView);
                videoTrack.addSink(mLocalProxy);
        });
        if(webRTC.webrtc != null && webRTC.webrtc.localMediaStream != null) {
            if(!webRTC.webrtc.localMediaStreamdisposed)
            localMediaStreamLabel = webRTC.webrtc.localMediaStream.getId();
        }
    }

    private void onStreamAdded(final FTSimpleWebRTC webRTC, final FTWebRTCPeer peer, final MediaStream stream) {
        runOnUiThread(() -> {
            Log.d(TAG, "onStreamReAdded");

            // Once a screen-share peer has appeared, only screen peers are shown, and other new
            // streams are ignored until onStreamRemoved leaves that mode.
            if (onlyShowScreenStreams && !peer.type.equals("screen") ){
                return;
            }


            // The first remote stream replaces the waiting page with the video and panel areas and
            // enables the mute controls.
            if(callWaitingWebview != null){
                callWaitingWebview.setVisibility(View.GONE);
                mainVideoLayout.setVisibility(View.VISIBLE);
                mainPanelViewLayout.setVisibility(View.VISIBLE);

                audioMute.setEnabled(true);
                audioMuteResized.setEnabled(true);
                videoMute.setEnabled(true);
                videoMuteResized.setEnabled(true);
            }

            Map<String, String> cameraInfo = webRTC.getCameraInfo();
            Log.d(TAG,"Camera Orientation: "+ cameraInfo.get("Orientation"));
            Log.d(TAG,"Phone model: "+ Build.MODEL);
            // For this one device model, orientation "270" is sent instead of the camera's
            // reported value.
            if(Objects.equals(Build.MODEL, "SM-P600")) {
                updateVideoCallWithCameraOrientation("270");
            } else {
                updateVideoCallWithCameraOrientation(cameraInfo.get("Orientation"));
            }
            cameraInfo.clear();


            // The first screen peer switches to screen-only mode, removes every existing remote
            // view and hides the local preview.
            if (!onlyShowScreenStreams && peer.type.equals("screen")) {
                onlyShowScreenStreams = true;
                clearStreams(webRTC);
                mLocalView.setVisibility(View.INVISIBLE);
            }
            else if(mLocalView != null) {
                mLocalView.setVisibility(View.VISIBLE);
            }

            if (mReconnectingView != null) {
                mReconnectingView.setVisibility(View.GONE);
            }

            if (!isLocalVideoAdded) {
                addLocalStream(webRTC);
            }

            // primary is decided before the new proxy is added, so it is true only for the first
            // remote stream. For that stream the cache check compares view and proxy counts.
            // Example: after a network reset, the proxies are cleared but one view remains, so 1
            // >= 1 and view 0 is reused rather than adding a second full-screen renderer.
            boolean primary = mRemoteProxy.size() == 0;
            ProxyRenderer remoteRenderer = new ProxyRenderer();
            mRemoteProxy.add(new ProxyRenderPeer(remoteRenderer, peer));
            if (primary) {
                Log.d(TAG,"Re-Adding Main Remote View");
                boolean cached = mRemoteViews.size() >= mRemoteProxy.size();
                SurfaceViewRenderer remoteView;
                if (cached) {
                    remoteView = mRemoteViews.get(mRemoteProxy.size() - 1);
                } else {

                    remoteView = new SurfaceViewRenderer(this);
                }
                if (!cached) {
                    if (rootEglBase != null) {
                        remoteView.init(rootEglBase.getEglBaseContext(), null);
                    }
                    remoteView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                    remoteView.setEnableHardwareScaler(true);
                    mRemoteViews.add(remoteView);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    displayView.addView(remoteView, params);
                }

                // Attaching the track on the client thread keeps WebRTC track calls off the UI
                // thread. The proxy is bound to the view before it is added as a sink.
                webRTC.runOnClientThread(() -> {
                    remoteView.setEnabled(true);
                    VideoTrack videoTrack = stream.videoTracks.get(0);
                    videoTrack.setEnabled(true);
                    remoteRenderer.setTarget(remoteView);
                    videoTrack.addSink(remoteRenderer);
                    Log.d(TAG,"Re-Added 1st RemoteView - Done");
                });
            }
            // additional remote streams
            else {
                Log.d(TAG,"Re-Adding Small Remote View");
                boolean cached = mRemoteViews.size() >= mRemoteProxy.size();
                SurfaceViewRenderer remoteView;
                if (cached) {
                    remoteView = mRemoteViews.get(mRemoteProxy.size() - 1);
                } else {
                    remoteView = new SurfaceViewRenderer(this);
                }
                if (!cached) {
                    Log.d(TAG,"Calling Not Cached stuff");
                    remoteView.init(rootEglBase.getEglBaseContext(), null);
                    remoteView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                    remoteView.setZOrderMediaOverlay(true);
                    remoteView.setEnableHardwareScaler(true);
                    mRemoteViews.add(remoteView);

                    // Example: a display 1080 px wide gives a tile 270 px wide and (int)(202.5) =
                    // 202 px high. Each new tile is placed below the previous tile's generated id.
                    int width = (int) (displayView.getWidth() * 0.25);
                    //4:3 aspect ratio
                    int height = (int) ((width) * 0.75);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                    if (lastRemoteViewID > 0) {
                        params.addRule(RelativeLayout.BELOW, lastRemoteViewID);
                    }
                    displayView.addView(remoteView, params);
                    lastRemoteViewID = View.generateViewId();
                    remoteView.setId(lastRemoteViewID);
                }
                webRTC.runOnClientThread(() -> {
                    remoteView.setEnabled(true);
                    VideoTrack videoTrack = stream.videoTracks.get(0);
                    videoTrack.setEnabled(true);
                    remoteRenderer.setTarget(remoteView);
                    videoTrack.addSink(remoteRenderer);
                    Log.d(TAG,"Added Extra RemoteView - Done");
                });
            }
        });
    }

    /**
     * Leaving screen-only mode requires that no screen peers remain. In that case all views are
     * cleared and every remaining peer is re-added through onStreamAdded. Otherwise each removed
     * peer's view is dropped, and the client then cleans up those peers.
     */
    private void onStreamRemoved(final FTSimpleWebRTC webRTC, final FTWebRTCPeer[] peers) {
        runOnUiThread(() -> {
            if (onlyShowScreenStreams && webRTC.webrtc.getPeers(null,"screen").size() == 0) {
                onlyShowScreenStreams =  false;
                clearStreams(webRTC);
                for (FTWebRTCPeer peer :
                webRTC.webrtc.getPeers()) {
                    onStreamAdded(webRTC,peer,peer.stream);
                }
                Log.d(TAG,"number of peers = "+ webRTC.webrtc.getPeers().size());
            } else {
                Log.d(TAG, "onStreamRemoved - onRemovedPeer");
                for (FTWebRTCPeer peer : peers) {
                    onPeerRemoved(peer);
                }
                webRTC.cleanUpRemotePeers(peers);
            }
        });
    }

    /* Removing Remote View from webrtc connection */
    private void onPeerRemoved(final FTWebRTCPeer peer) {
        // The match needs both id and type, so a peer id that appears with another type keeps its
        // other entry. Remaining proxies are rebound to views 0..n-1 and the last view is
        // released. Example: A, B and C on views 0, 1, 2; removing B gives A on 0, C on 1, and
        // view 2 is released.
        Log.d(TAG,"onPeerRemoved: "+peer.id);

        boolean found = false;
        for (ProxyRenderPeer proxy: mRemoteProxy) {
            if (proxy.peer.id.equals(peer.id) && proxy.peer.type.equals(peer.type)) {
                mRemoteProxy.remove(proxy);
                proxy.renderer.setTarget(null);
                found = true;
                break;
            }
        }
        // An unknown peer changes nothing and does not show the reconnecting view.
        if (!found) {
            return;
        }

        for(int x=0;x<mRemoteProxy.size();x++) {
            SurfaceViewRenderer remoteView = mRemoteViews.get(x);
            ProxyRenderPeer proxy = mRemoteProxy.get(x);
            proxy.renderer.setTarget(remoteView);
        }

        SurfaceViewRenderer view = mRemoteViews.remove(mRemoteViews.size() - 1);
        displayView.removeView(view);
        view.release();


        // After a peer leaves, the reconnecting view is shown unless the call is ending.
        if (mReconnectingView != null && !isEnding) {
            Log.d(TAG,"Setting Reconnecting View");
            mReconnectingView.setVisibility(View.VISIBLE);
        }
    }

    /* Clear RemoteView from webrtc connection */
    private void clearStreams(FTSimpleWebRTC webRTC) {
        // Every peer the client reports is removed. The list is then emptied, so proxies whose
        // peers the client no longer reports are dropped as well.
        for (FTWebRTCPeer peer : webRTC.webrtc.getPeers()) {
            onPeerRemoved(peer);
        }
        mRemoteProxy.clear();

    }

    /**
     * Pairs a sink with its peer so onPeerRemoved can find it by id and type.
     */
    private static class ProxyRenderPeer {
        final ProxyRenderer renderer;
        final FTWebRTCPeer peer;

        ProxyRenderPeer(ProxyRenderer renderer, FTWebRTCPeer peer) {
            this.renderer = renderer;
            this.peer = peer;
        }
    }

    /**
     * The indirection lets a view be swapped or detached without removing the sink from the track.
     * Because both methods are synchronized, once setTarget returns, no later frame reaches the
     * old target.
     */
    private static class ProxyRenderer implements VideoSink {
        private VideoSink target;

        @Override
        synchronized public void onFrame(VideoFrame videoFrame) {
            if (target == null) {
                Log.d(TAG,"Dropping frame in proxy because target is null.");
                return;
            }

            target.onFrame(videoFrame);
        }

        synchronized public void setTarget(VideoSink target) {
            this.target = target;
        }
    }

    private boolean onlyShowScreenStreams = false;
    /**
     * Callbacks from the signalling page. Those that touch the activity's UI or call flow post to
     * the UI thread, while rejectCall calls endCall directly.
     */
    private final FTSignalJavaScriptHandler.OnActivityEvent mActivityEvent = new FTSignalJavaScriptHandler.OnActivityEvent() {
        @Override
        public void dropCall(String externalData) {
            // Ignored in offline mode; otherwise the call ends with VIDEO_CONNECTION_FAILURE.
            Log.d(TAG,"Dropping Call: "+ externalData);
            if(!offline_mode) {
                mResultCode = VIDEO_CONNECTION_FAILURE;
                if (!callEnded) {
                    callEnded = true;
                    runOnUiThread(() -> FTVideoActivity.this.endCall());
                }
            }
        }

        /* called by the webpage when it's ready to end communication*/
        @Override
        public void endCall(String externalData) {
            // callEnded is set without checking, and endedFromWeb stops endCall from sending the
            // server notifications. isEnding still keeps the teardown to one run.
            Log.d(TAG,"FTSignalJSHandler fired endCall");
            callEnded = true;
            endedFromWeb = true;
            runOnUiThread(() -> FTVideoActivity.this.endCall());
        }

        @Override
        public void rejectCall() {
            // Sets VIDEO_REJECTED_CALL and ends at once, without the callEnded check; endCall's
            // isEnding guard still applies.
            if(!offline_mode) {
                mResultCode = VIDEO_REJECTED_CALL;
                FTVideoActivity.this.endCall();
            }
        }

        @Override
        public void callNotAnswered() {

        }

        /* called by the webpage's javascript, this allows the activity to track the java side noteID */
        @Override
        public void setVideoChatNoteID(String videoChatNoteID) {
            // The stored noteID is kept by endCall instead of the info.note_id fallback.
            if(!offline_mode) {
                runOnUiThread(() ->FTVideoActivity.this.noteID = videoChatNoteID);
            }
        }

        @Override
        public void startVideo(String room) {
            // Offline sessions never start video from the page; they must go through
            // offlineStartVideoCall first.
            if(!offline_mode) {
                runOnUiThread(() -> FTVideoActivity.this.startVideo(room));
            }
        }

        @Override
        public void showRepName(String repName) {
            runOnUiThread(() -> FTVideoActivity.this.showRepName(repName));
        }


        @Override
        public void showFlowTasksCompleted(boolean cancelled) {
            runOnUiThread(() -> {
               FTVideoActivity.this.showFlowTaskCompletedHeader(cancelled);
            });
        }

        @Override
        public void callQueuePosition(int position) {
            // Re-broadcast locally; callQueueReceiver and callAverageWaitTimeReceiver push the
            // values into the waiting page.
            FT_Event.postCallQueuePosition(mLocalBroadcastManager, position);
        }

        @Override
        public void averageWaitTime(int seconds) {
            FT_Event.postCallAverageWaitTime(mLocalBroadcastManager, seconds);
        }


    };

    /**
     * The name is wrapped in single quotes so it reaches the page's answeringCall function as a
     * JavaScript string argument.
     */
    private void showRepName(String repName) {

       if(callWaitingWebview!= null) {
           String args = "'"+ repName+"'";
           Library.javascriptCall(callWaitingWebview, null, "answeringCall", args);
       }
    }

    /**
     * The orientation is quoted the same way and sent to the signalling page, not the waiting
     * page.
     */
    private void updateVideoCallWithCameraOrientation(String orientation) {

        if(webView!= null) {
            String args = "'"+ orientation+"'";
            Library.javascriptCall(webView, null, "updateVideoCallWithCameraOrientation", args);
        }
    }

    /* Checks that the configuration file exists and has correct baseURL, companyCode, and loadBalancerUrl */
    private boolean checkForConfigurationFile()  {
        // Passes only when info is set and baseURL, companyCode and loadBalancerUrl are all
        // non-empty. A missing key throws JSONException and yields false. Values already in info
        // win; for example, an empty info.baseURL takes the file's baseURL.
        JSONObject json;
        String jsonString = Library.getJsonFromFile("ft_sdk_config", getResources(), getPackageName());
        try {
            json = new JSONObject(jsonString);
            if(info != null) {
                String baseURL = json.getString("baseURL");
                String companyCode = json.getString("companyCode");
                String loadBalancerUrl = json.getString("loadBalancerUrl");

                if (baseURL != null && !baseURL.isEmpty()
                        && companyCode != null && !companyCode.isEmpty()
                        && loadBalancerUrl != null && !loadBalancerUrl.isEmpty()
                ) {

                    info.baseURL = !info.baseURL.isEmpty() ? info.baseURL : baseURL;
                    info.companyCode = !info.companyCode.isEmpty() ? info.companyCode : companyCode;
                    info.loadBalancerUrl = !info.loadBalancerUrl.isEmpty() ? info.loadBalancerUrl : loadBalancerUrl;

                    return true;
                }
            }
        } catch (JSONException ex) {
            Log.e(TAG,ex.toString());
        }

        return false;
    }


    //REQUEST_ID for permission request
    private static final int PERMISSION_ALL = 1;

    private boolean quickPermissionCheck(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    //check for permissions to start chat
    private boolean checkChatPermissions() {
        // Requests camera and microphone permissions when they are missing, and returns whether
        // both were already granted.
        return checkPermission(Manifest.permission.CAMERA ,Manifest.permission.RECORD_AUDIO);
    }

    private boolean hasPermissions = false;
    /**
     * The request is asynchronous, so this returns false until a later call finds every permission
     * granted. Once hasPermissions is true it is never reset.
     */
    private boolean checkPermission(String... permissions) {
        if (!Library.hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_ALL);
        } else {
            hasPermissions = true;
        }
        return hasPermissions;
    }

    /**
     * An empty result array, from a cancelled request, changes nothing. Any denied permission ends
     * the session. When all are granted the signalling page is loaded, as onResume would have
     * done.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG,"PermissionsResult");
        switch (requestCode) {
            case PERMISSION_ALL: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 0) break;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        if (!callEnded) {
                            callEnded = true;
                            runOnUiThread(() -> endCall());
                        }
                        return;
                    }
                }

                if (webView != null) {
                    Log.d(TAG,"ChatURL: "+ info.chatURL());
                    webView.loadUrl(info.chatURL());
                }

                break;
            }
        }
    }

    /**
     * "pdf" weights the video area 1 and the panel 4, giving 20% and 80% of the height; any other
     * value uses 9 and 11, giving 45% and 55%. Zero heights let the weights divide the parent. A
     * null state throws.
     */
    @SuppressLint("RestrictedApi")
    public void setViewState(String state) {

        LinearLayout parentActionBar = findViewById(R.id.parent_action_bar);
        LinearLayout resizedActionBar = findViewById(R.id.resized_action_bar);
        SurfaceViewRenderer main_local_view = findViewById(R.id.main_local_view);

        if(state.equals("pdf")) {
            LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1f
            );

            LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    4f
            );

           mainPanelViewLayout.setLayoutParams(param2);
            mainVideoLayout.setLayoutParams(param1);

            //Hide the action bar
            parentActionBar.setVisibility(View.GONE);

            //Hide the camera capture view.
            main_local_view.setVisibility(View.GONE);

           //show the resized action_bar
            resizedActionBar.setVisibility(View.VISIBLE);

            isOriginalActionBarHidden = true;

        } else {
            LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    9f
            );

            LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    11f
            );

            mainVideoLayout.setLayoutParams(param1);
            mainPanelViewLayout.setLayoutParams(param2);
            //show hidden UI
            main_local_view.setVisibility(View.VISIBLE);
            parentActionBar.setVisibility(View.VISIBLE);
            //hide the resized mute / unmute buttons and re-sized action_bar_parent
            resizedActionBar.setVisibility(View.GONE);

            isOriginalActionBarHidden = false;
        }

    }

    /**
     * Applies only in offline mode. The header labels are cleared and a "Completed" or "Cancelled"
     * flow is sent to the panel's default view. The session then ends 5 seconds later with
     * OFFLINE_CONNECTION_SUCCESS.
     */
    private void showFlowTaskCompletedHeader(boolean cancelled) {

        if(offline_mode) {
            TextView flow_name = findViewById(R.id.flow_name);
            TextView task_name = findViewById(R.id.task_name);
            flow_name.setText("");
            task_name.setText("");
            FTSignalJavaScriptHandler.FlowDocument flow = new FTSignalJavaScriptHandler.FlowDocument();

            if(cancelled) {
                flow.taskName = "Cancelled";
            } else {
                flow.taskName = "Completed";
            }
            mainPanelView.onSignalEvent("default", flow);

            new Handler().postDelayed(this::offlineModeEndCall, 5000);

        }
    }

    /**
     * Offline exits always report OFFLINE_CONNECTION_SUCCESS.
     */
    private void offlineModeEndCall() {
        mResultCode = OFFLINE_CONNECTION_SUCCESS;
        if(!callEnded) {
            callEnded = true;
            runOnUiThread(() -> endCall());
        }
    }

    /**
     * Turns an offline session into a live one. The global flags are set for a call, the result is
     * reset, the offline fields in info are cleared and the panel leaves offline mode. The waiting
     * page is shown and reloaded through toggleCallWaitingView, and a web update is requested half
     * a second later.
     */
    private void offlineStartVideoCall() {
        FTGlobals.getInstanceDC().isCompletingTask = false;
        FTGlobals.getInstanceDC().inCall = true;
        mResultCode = VIDEO_DID_NOT_START;

        offline_mode = false;
        info.offline = 0;
        info.offline_note_id = "";
        info.offline_person_flow_id = 0;
        mainPanelView.disableOfflineViewMode();

        main_panel_offline_bar.setVisibility(View.GONE);
        mainPanelViewLayout.setVisibility(View.GONE);

        callWaitingWebview.setVisibility(View.VISIBLE);
        toggleCallWaitingView();
        new Handler().postDelayed(()-> FT_Event.requestWebUpdate(mLocalBroadcastManager), 500);
    }

    /**
     * Reuses the offline-to-live switch, then skips the waiting page and shows video and panel at
     * once. The panel is asked to accept the call with the note and request ids copied in by the
     * notification receiver.
     */
    private void answerVideoCallWhileInVideoView() {
        offlineStartVideoCall();
        callWaitingWebview.setVisibility(View.GONE);
        mainVideoLayout.setVisibility(View.VISIBLE);
        mainPanelViewLayout.setVisibility(View.VISIBLE);

        callWaitingWebview.invalidate();
        mainPanelView.mobileAcceptVideoChat(info.note_id, info.video_request_id);


    }

}
