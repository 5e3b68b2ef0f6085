/*
 * Shows a ratings web page in a WebView, lets the page reach the app through a JavaScript bridge
 * named "Android", and ends with a result code that tells the caller whether to start a call.
 * onCreate reads the launching intent's extras and builds a default page URL from FTGlobals when
 * none is given. It then sets up the WebView, may show a footer whose start button follows
 * "groupsAvailable" local broadcasts, loads the page and asks for a network check.
 * connectionReceiver handles "NETWORK_DETECTION" replies: on loss it shows a dialog, waits 10
 * seconds, then closes the screen or reloads the page. The flags isConnected and hasRetried carry
 * that state between broadcasts and the runnable posted on timerHandler.
 */
package com.weltera.ft_sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FTRatingsActivity extends FragmentActivity {

    /**
     * Result codes given to setResult. CALL is set only from the footer start button while support
     * is available; NO_CALL is set by the back button and by the page's showMainFragment.
     */
    public static final int RATINGS_RESULT_CODE_CALL = 1;
    public static final int RATINGS_RESULT_CODE_NO_CALL = 2;

    private static final String TAG = "FT_RatingsActivity";

    LocalBroadcastManager mBroadcastManager = null;

    BroadcastReceiver startButtonSupportReceiver = null;
    /**
     * Replaced in onCreate by the intent's "toGroup" extra whenever an intent exists, so it is
     * null if the extra is absent.
     */
    String toGroup = "support";
    Button ratingsFooterStartButton = null;
    /**
     * Seeded from the intent, then overwritten by each "groupsAvailable" broadcast that names
     * toGroup. It gates the footer start button.
     */
    boolean isSupportAvailable = false;
    WebView ratingsView = null;
    /**
     * Also serves as the base passed to followLink for every navigation and as the page reloaded
     * after reconnecting.
     */
    String htmlRatingsUrl = "";
    private AlertDialog noInternetDialog = null;
    /**
     * Written by every NETWORK_DETECTION broadcast and read later by the posted retry runnable, so
     * a reconnect reported during the 10-second wait is seen when it runs.
     */
    private boolean isConnected = false;
    /**
     * Set when the 10-second grace period starts and cleared after a reconnect. A run that finds
     * it set while still disconnected closes the screen.
     */
    private boolean hasRetried = false;
    /**
     * Created during activity construction on the main thread, so its runnables run on the UI
     * thread, where the dialog and WebView calls belong.
     */
    final Handler timerHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        boolean displayFooter = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, which sends control to the
            // default URL built below.
            htmlRatingsUrl = intent.getStringExtra("ratingsUrl");
            displayFooter = intent.getBooleanExtra("displayFooter", false);
            toGroup = intent.getStringExtra("toGroup");
            isSupportAvailable = intent.getBooleanExtra("isSupportAvailable", false);
        }

        setContentView(R.layout.ft_ratings_view);

        final ImageView backButton = findViewById(R.id.backButton);

        backButton.setOnClickListener(view -> {
            setResult(RATINGS_RESULT_CODE_NO_CALL);
            finish();
        });

        // mainUrl is concatenated with no separator, so it must carry its own trailing slash. With
        // company code C and note N, the query becomes
        // ?view_type=page&action=mobile_rating&app_api_version=3&company_code=C&device_type_id=1&note_id=N.
        if (htmlRatingsUrl == null) {
            htmlRatingsUrl = FTGlobals.getInstanceDC().mainUrl +
                "financial_town/" +
                "?view_type=page" +
                "&action=mobile_rating" +
                "&app_api_version=3" +
                "&company_code=" + FTGlobals.getInstanceDC().companyCode +
                "&device_type_id=1" +
                "&note_id=" + FTGlobals.getInstanceDC().chatNoteID;
        }

        final TextView loadingTextView = findViewById(R.id.loadingTextView);

        ratingsView = findViewById(R.id.ratings_web_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ratingsView.getSettings().setSafeBrowsingEnabled(false);
        }
        ratingsView.getSettings().setJavaScriptEnabled(true);
        ratingsView.getSettings().setLoadWithOverviewMode(true);
        ratingsView.getSettings().setUseWideViewPort(true);
        // Page scripts call these methods as Android.<method>(). The interface is an inner class,
        // so its calls still reach this activity's setResult and finish.
        ratingsView.addJavascriptInterface(new WebAppInterface(getApplicationContext()), "Android");
        ratingsView.setBackgroundColor(Color.BLACK);
        ratingsView.setKeepScreenOn(true);

        ratingsView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true stops the WebView from loading the link itself; followLink
                // decides with the start URL as the reference.
                FTWebViewUtils.followLink(view, htmlRatingsUrl, request.getUrl());
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(TAG, "onPageFinished: "+view.getProgress());
                // The loading label is swapped for the page only once progress reports 100.
                if (view.getProgress() == 100) {
                    loadingTextView.setVisibility(View.GONE);
                    ratingsView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.d(TAG, "onReceivedError: "+errorCode);
                // The label is only retitled, and no retry is started here; recovery comes only
                // from the network receiver path.
                loadingTextView.setText(R.string.failed_to_load_ratings_page);
            }

        });

        if (displayFooter) {
            ratingsFooterStartButton = findViewById(R.id.ratingsFooterStartButton);
            RelativeLayout footerLayout= findViewById(R.id.ratingsFooter);
            footerLayout.setVisibility(View.VISIBLE);

            startButtonSupportReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // The map goes from group name to a JSON string. For example, {"count":2}
                    // under toGroup gives count 2, so support is available and the button shows
                    // the start-video text; a count of 0 shows the no-support text.
                    Map<String,String> map = FT_Event.getDataFromGroupsAvailableEvent(intent);
                    if(map.containsKey(toGroup)) {
                        String message = map.get(toGroup);
                        int count = Library.getIntPropertyFromJsonString(message, "count");
                        if(count>0)
                        {
                            isSupportAvailable = true;
                            ratingsFooterStartButton.setText(getString(R.string.start_video_button_text));
                        } else {

                            isSupportAvailable = false;
                            ratingsFooterStartButton.setText(getString(R.string.start_video_button_text_no_support));
                        }
                    }
                }
            };

            // Registered only when the footer is shown; unregistered in onDestroy.
            mBroadcastManager.registerReceiver(startButtonSupportReceiver, new IntentFilter("groupsAvailable"));

            // A tap while support is unavailable does nothing and the screen stays open.
            ratingsFooterStartButton.setOnClickListener(view -> {
                if (isSupportAvailable) {
                    setResult(RATINGS_RESULT_CODE_CALL);
                    finish();
                }
            });
        } else {
            Log.d("FTRatings","Not Displaying the footer");
        }

        ratingsView.loadUrl(htmlRatingsUrl);

        // The receiver is registered before the detection request is posted so that the reply to
        // it can be received.
        mBroadcastManager.registerReceiver(connectionReceiver, new IntentFilter("NETWORK_DETECTION"));
        FT_Event.postNetworkDetectionRequest(mBroadcastManager);
    }

    private class WebAppInterface {
        final Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void showMainFragment() {
            setResult(RATINGS_RESULT_CODE_NO_CALL);
            finish();
        }

        /**
         * These getters read FTGlobals at call time, so values set elsewhere, such as by the
         * signal handler, reach the page.
         */
        @JavascriptInterface
        public String getSessionID() {
            return FTGlobals.getInstanceDC().sessionID;
        }

        @JavascriptInterface
        public String getVideoChatNoteID() {
            return FTGlobals.getInstanceDC().chatNoteID;
        }

        @JavascriptInterface
        public String getMainServerURL() {
                return FTGlobals.getInstanceDC().mainUrl;
        }

        @JavascriptInterface
        public String getCompanyCode() {
            return FTGlobals.getInstanceDC().companyCode;
        }

        @JavascriptInterface
        public String getAuthenticationKey() {
            return FTGlobals.getInstanceDC().authenticationKey;
        }

        @JavascriptInterface
        public void showVideoReview(String jsonData) {
            try {
                JSONObject json = new JSONObject(jsonData);
                if(json.has("rating_id"))
                    FTGlobals.getInstanceDC().rating_id = json.getString("rating_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Intent videoEval = new Intent(FTRatingsActivity.this, FTVideoReviewActivity.class);
            startActivityForResult(videoEval, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /**
         * since there is only one other activity that will
         * be called from this one we know where the result came from
         */
        if (requestCode == 1) {
            Log.d(TAG, "Video Review Finished.");
            // This finishes without calling setResult, so the caller receives the default
            // RESULT_CANCELED.
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // This hides the dialog whenever the screen leaves view; cancelNoInternetPrompt also posts
        // a web update request if a dialog was up.
        cancelNoInternetPrompt();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Registered in onCreate: network loss and support availability are followed until the
        // screen is gone, also after the user leaves the app and returns.
        if(mBroadcastManager != null) {
            mBroadcastManager.unregisterReceiver(startButtonSupportReceiver);
            mBroadcastManager.unregisterReceiver(connectionReceiver);
        }
        // Drops any pending retry runnable so it cannot call finish or reload after destruction.
        timerHandler.removeCallbacksAndMessages(null);
    }

    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with no extras are ignored. A broadcast reporting connected only updates
            // isConnected, which the pending runnable reads.
            if (intent.getExtras() != null) {
                isConnected = intent.getBooleanExtra("connected",false);
                String connectionType = intent.getStringExtra("connectionType");
                Log.d(TAG,"Checking Internet on FTRatingsActivity");
                if (isConnected) {
                    Log.d(TAG, "Already Connected");
                } else {
                    Log.d(TAG, "Not Connected: "+connectionType);
                    // Trace for a loss: the first run sees hasRetried false, sets it, shows the
                    // dialog and reposts itself for 10000 ms. The second run closes the screen if
                    // still disconnected; otherwise it clears the flag, hides the dialog and
                    // reloads the page. A further loss broadcast after hasRetried is set posts a
                    // run that closes at once if still disconnected.
                    timerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(hasRetried && !isConnected) {
                                Log.d(TAG, "Re-Tried and could not connect. Navigating home. : " + isConnected);
                                finish();
                            } else if(!isConnected && !hasRetried) {
                                Log.d(TAG,"Delay closing for 10 seconds");
                                hasRetried = true;
                                showNoInternetPrompt();
                                timerHandler.postDelayed(this, 10*1000);
                            } else {
                                hasRetried = false;
                                cancelNoInternetPrompt();
                                ratingsView.loadUrl(htmlRatingsUrl);
                                Log.d(TAG,"We have reconnected");
                            }
                        }
                    }, 0);
                }
            }
        }
    };

    /**
     * The null check under synchronized keeps at most one dialog at a time; the field is cleared
     * only by cancelNoInternetPrompt.
     */
    public synchronized void showNoInternetPrompt() {

        if(noInternetDialog != null)
            return;

        Log.d(TAG, "Show No Internet Prompt");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = this.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.ft_dialog_no_internet_prompt, null);
        builder.setView(dialogLayout);

        noInternetDialog = builder.create();
        noInternetDialog.setCanceledOnTouchOutside(false);
        noInternetDialog.show();
    }

    public synchronized void cancelNoInternetPrompt() {
        // Clearing the field lets a later loss create a new dialog. The web update request is sent
        // only when a dialog was actually showing.
        if(noInternetDialog != null) {
            noInternetDialog.cancel();
            noInternetDialog = null;
            FT_Event.requestWebUpdate(mBroadcastManager);
        }
    }
}
