/*
 * Shows the user's offline tasks in a WebView page whose URL is built from the global company code
 * and authentication key, and connects that page to the video chat. The page's script calls
 * showOfflineVideoPage through the "Android" interface, which starts FTVideoActivity in offline
 * mode with the ids it passed. When that activity returns success, the ratings screen opens for
 * the group it returned. From onCreate until onDestroy, an "offline_flow_tasks_available" local
 * broadcast makes the page refresh its task list.
 */
package com.weltera.ft_sdk;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
public class FTOfflineTasksActivity extends FragmentActivity {
    LocalBroadcastManager mBroadcastManager = null;
    public static final int OFFLINE_TASKS_REQUEST_CODE = 1;
    static final String TAG = "FT_OfflineTasksActivity";
    BroadcastReceiver offlineTasksReceiver = null;
    String first_name = "";
    String last_name = "";
    String email = "";
    String offlineTasksUrl = "";
    WebView offlineTasksView = null;
    static final int REQUEST_VIDEO_CHAT_STATUS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // An extra missing from the intent yields null here, and that null is then copied into
            // the video chat info.
            first_name = intent.getStringExtra("first_name");
            last_name = intent.getStringExtra("last_name");
            email = intent.getStringExtra("email");
        }
        // finish() only marks the activity to close, so the rest of onCreate still runs and sets
        // up the WebView. The toast is posted to the UI thread.
        if (FTGlobals.getInstanceDC().authenticationKey == null || FTGlobals.getInstanceDC().authenticationKey.isEmpty()) {
            runOnUiThread(() -> {
                Log.d(TAG, "Need Authentication Key for FTOfflineTaskActivity");
                Toast.makeText(this, "You must be authenticated to use this feature. Please authenticate and try again.", Toast.LENGTH_LONG).show();
            });
            finish();
        }
        setContentView(R.layout.ft_offline_tasks_view);

        ImageView backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(v -> {
            finish();
        });

        // The company code and authentication key are appended as they are, without URL encoding.
        offlineTasksUrl = FTGlobals.getInstanceDC().mainUrl + "financial_town/?view_type=page&action=mobile_offline_tasks&company_code=" + FTGlobals.getInstanceDC().companyCode + "&authentication_key=" + FTGlobals.getInstanceDC().authenticationKey + "&device_type_id=1";
        offlineTasksView = findViewById(R.id.offline_tasks_web_view);

        offlineTasksView.getSettings().setJavaScriptEnabled(true);
        offlineTasksView.getSettings().setLoadWithOverviewMode(true);
        offlineTasksView.getSettings().setUseWideViewPort(true);
        // The page's script reaches WebAppInterface under the name "Android". Only its methods
        // marked @JavascriptInterface are visible to the script.
        offlineTasksView.addJavascriptInterface(new WebAppInterface(getApplicationContext()), "Android");
        offlineTasksView.setBackgroundColor(Color.BLACK);
        offlineTasksView.setKeepScreenOn(true);

        offlineTasksView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Each navigation is loaded again inside this same WebView. Returning true tells
                // the WebView that the load has already been handled.
                view.loadUrl(request.getUrl().toString());
                return true;
            }
        });

        offlineTasksReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any intent with this action runs the page's getAllUserTasks function, so the
                // task list refreshes without reloading the page.
                Library.javascriptCall(offlineTasksView, null, "getAllUserTasks");
            }
        };
        mBroadcastManager =  LocalBroadcastManager.getInstance(this);
        mBroadcastManager.registerReceiver(offlineTasksReceiver, new IntentFilter("offline_flow_tasks_available"));

        offlineTasksView.loadUrl(offlineTasksUrl);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBroadcastManager != null) {
            // Registered in onCreate: the list keeps refreshing while a task is in front.
            mBroadcastManager.unregisterReceiver(offlineTasksReceiver);
        }
    }

    private void showOfflineVideoChatActivity(int offline_person_flow_id, int offline_note_id) {
        Intent intent = new Intent(this, FTVideoActivity.class);
        FTVideoActivityInfo info = new FTVideoActivityInfo();

        info.companyCode = FTGlobals.getInstanceDC().companyCode;
        info.firstName = first_name;
        info.lastName = last_name;
        info.email = email;
        info.authentication_key = FTGlobals.getInstanceDC().authenticationKey;
        // In FTMainPanelView, offline == 1 makes uploads and task scripts use offline_note_id in
        // place of the live chat note id. That is why the note id is stored as a string.
        info.offline = 1;
        info.offline_person_flow_id = offline_person_flow_id;
        info.offline_note_id = Integer.toString(offline_note_id);
        intent.putExtra("info", info);

        // The video activity's result returns to onActivityResult under
        // OFFLINE_TASKS_REQUEST_CODE.
        startActivityForResult(intent, OFFLINE_TASKS_REQUEST_CODE);
    }


    public void showRatingsActivity(String toGroup) {
        Intent intent = new Intent(this, FTRatingsActivity.class);
        intent.putExtra("toGroup", toGroup);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result that has no data intent is ignored, so the ratings screen does not open for it.
        if (requestCode == OFFLINE_TASKS_REQUEST_CODE && data != null) {
            videoActivityResult(resultCode, data);
        }
    }

    private void videoActivityResult(int resultCode, Intent data) {

        // Result codes other than these two fall through and do nothing.
        switch (resultCode) {
            case FTVideoActivity.VIDEO_CONNECTION_SUCCESS: {
                String toGroup = data.getStringExtra("toGroup");
                showRatingsActivity(toGroup);
                break;
            }
            case FTVideoActivity.VIDEO_CONNECTION_FAILURE: {
                Log.e(TAG, "Video Chat Connection Failure");
                break;
            }
        }
    }
    private class WebAppInterface {
        final Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }


        @JavascriptInterface
        public void showOfflineVideoPage(int offline_person_flow_id, int offline_note_id) {
            showOfflineVideoChatActivity(offline_person_flow_id, offline_note_id);
        }
    }
}
