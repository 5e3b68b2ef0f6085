/*
 * Shows the video review terms as a web page and, once the page signals acceptance, swaps the page
 * for the camera fragment. onCreate loads the terms URL into a WebView and exposes a JavaScript
 * bridge named "Android". Through this bridge the page reads session values from FTGlobals and
 * drives the screen: showHideTermsButton and continueToVideoReview change views on the main
 * thread, and showMainFragment finishes the activity with VIDEO_VIEW_RESULT_CODE. A local
 * broadcast receiver follows network state from the "NETWORK_DETECTION" action. While the device
 * is offline, a Handler loop shows a no-internet dialog and closes the screen if the connection
 * has not returned within ten seconds.
 */
package com.weltera.ft_sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class FTVideoReviewActivity extends FragmentActivity {
    private static final String TAG = "FT_VideoReviewActivity";
    /**
     * This result is set only when the page calls showMainFragment; leaving through the skip
     * button or after a lost connection sets no result.
     */
    public static final int VIDEO_VIEW_RESULT_CODE = 1;

    LocalBroadcastManager mBroadcastManager = null;
    private Button mCloseTermsButton;
    private Button mSkipRatingButton;
    private AlertDialog noInternetDialog = null;
    WebView videoReviewTermsWebview = null;
    /**
     * connectionReceiver and the runnable it posts to timerHandler share both flags; hasRetried
     * records that the ten-second grace period has started.
     */
    private boolean isConnected = false;
    private boolean hasRetried = false;
    final Handler timerHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        setContentView(R.layout.ft_video_review_view);
        String url = FTGlobals.getInstanceDC().mainUrl + "financial_town/?view_type=page&action=mobile_video_review_terms" +
                "&company_code=" + FTGlobals.getInstanceDC().companyCode +
                "&device_type_id=1";
        TextView loadingTextView = findViewById(R.id.loadingTextView);
        videoReviewTermsWebview = findViewById(R.id.videoReviewTermsWebview);
        // JavaScript must be enabled so the terms page can call the bridge and hideTheTermsButton
        // can run hide_terms_and_conditions().
        videoReviewTermsWebview.getSettings().setJavaScriptEnabled(true);
        videoReviewTermsWebview.getSettings().setLoadWithOverviewMode(true);
        videoReviewTermsWebview.getSettings().setUseWideViewPort(true);
        videoReviewTermsWebview.addJavascriptInterface(new WebAppInterface(getApplicationContext()), "Android");
        videoReviewTermsWebview.setBackgroundColor(Color.BLACK);
        videoReviewTermsWebview.setKeepScreenOn(true); // Keep screen on if this view is showing.
        videoReviewTermsWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Every navigation goes to FTWebViewUtils.followLink together with the terms URL,
                // and returning true stops the WebView from loading the link itself.
                FTWebViewUtils.followLink(view, url, request.getUrl());
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(TAG, "onPageFinished: " + view.getProgress());
                // The page and the action bar stay hidden behind the loading text until the view
                // reports 100 percent progress.
                if (view.getProgress() == 100){
                    loadingTextView.setVisibility(View.GONE);
                    findViewById(R.id.videoReviewActionBar).setVisibility(View.VISIBLE);
                    videoReviewTermsWebview.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.d(TAG, "onReceivedError: " + errorCode);
                // On a load error the loading text changes to a failure message, and the page is
                // never revealed.
                loadingTextView.setText(R.string.failed_to_load_ratings_page);
            }
        });

        mCloseTermsButton = findViewById(R.id.videoReviewCloseTermsButton);
        mCloseTermsButton.setOnClickListener(view -> hideTheTermsButton(view));

        mSkipRatingButton = findViewById(R.id.videoReviewSkipReviewButton);
        mSkipRatingButton.setOnClickListener(view -> skipVideoReview(view));

        videoReviewTermsWebview.loadUrl(url);

        // The receiver is registered before the detection request is posted, so the reply to that
        // request can reach it.
        mBroadcastManager.registerReceiver(connectionReceiver, new IntentFilter("NETWORK_DETECTION"));
        FT_Event.postNetworkDetectionRequest(mBroadcastManager);
    }

    private void skipVideoReview(View view) {
        this.finish();
    }

    /**
     * Reverses showHideTermsButton: the arrow turns from 270 to 90 degrees, the bar turns white,
     * and the page is asked to hide its terms.
     */
    private void hideTheTermsButton(View view){
        mCloseTermsButton.setVisibility(View.GONE);
        mCloseTermsButton.setRotation(90);
        findViewById(R.id.videoReviewActionBar).setBackgroundColor(Color.WHITE);
        videoReviewTermsWebview.evaluateJavascript("hide_terms_and_conditions();", null);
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
    protected void onStop(){
        super.onStop();
        // Closing the dialog here keeps it from outliving the visible screen;
        // cancelNoInternetPrompt does nothing when no dialog is open.
        cancelNoInternetPrompt();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Registered in onCreate: network loss is followed until the screen is gone
        mBroadcastManager.unregisterReceiver(connectionReceiver);
        // Removing pending runnables stops a queued retry from showing a dialog or calling finish
        // after the activity is destroyed.
        timerHandler.removeCallbacksAndMessages(null);
    }

    //WebView Methods
    private class WebAppInterface {
        final Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void showMainFragment(){
            // Bridge methods run on a WebView thread, not the main thread. This one only sets the
            // result and finishes, while the methods below that touch views wrap their work in
            // runOnUiThread.
            setResult(VIDEO_VIEW_RESULT_CODE);
            FTVideoReviewActivity.this.finish();
        }

        /**
         * The getters give the page whatever FTGlobals holds at the moment of each call.
         */
        @JavascriptInterface
        public String getSessionID() {
            return FTGlobals.getInstanceDC().sessionID;
        }

        @JavascriptInterface
        public String getVideoChatNoteID(){
            return FTGlobals.getInstanceDC().chatNoteID;
        }

        @JavascriptInterface
        public String getMainServerURL(){
            return FTGlobals.getInstanceDC().mainUrl;
        }

        @JavascriptInterface
        public String getCompanyCode(){
            return FTGlobals.getInstanceDC().companyCode;
        }

        @JavascriptInterface
        public String getAuthenticationKey(){
            return FTGlobals.getInstanceDC().authenticationKey;
        }

        @JavascriptInterface
        public void showHideTermsButton(){
            runOnUiThread(() -> {
                //The main thread runs this code
                mCloseTermsButton.setVisibility(View.VISIBLE);
                mCloseTermsButton.setRotation(270);
                findViewById(R.id.videoReviewActionBar).setBackgroundColor(getResources().getColor(R.color.video_review_gray));
            });
        }

        @JavascriptInterface
        public void continueToVideoReview(){
            // Runs when the page reports that the terms were accepted. The fragment is committed
            // with commitAllowingStateLoss, so a bridge call that arrives after the activity state
            // was saved does not throw; the cost is that this transaction may not be restored.
            runOnUiThread(() -> {
                //The main thread runs this code
                videoReviewTermsWebview.setVisibility(View.GONE);
                findViewById(R.id.videoReviewFragmentContainer).setVisibility(View.VISIBLE);
                findViewById(R.id.videoReviewAcceptedTermsBar).setVisibility(View.VISIBLE);
                findViewById(R.id.videoReviewActionBar).setVisibility(View.VISIBLE);
                findViewById(R.id.videoReviewActionBarSpace).setVisibility(View.GONE);
                LinearLayout linearLayout = findViewById(R.id.videoReviewActionBar);
                linearLayout.setGravity(Gravity.END);

                // Begin FTCameraVideoFragment
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.videoReviewFragmentContainer, FT_CameraVideoFragment.newInstance())
                        .commitAllowingStateLoss();

            });
        }

    }

    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without extras are ignored, and a missing "connected" extra counts as
            // disconnected.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                isConnected = intent.getBooleanExtra("connected", false);
                String connectionType = intent.getStringExtra("connectionType");
                Log.d(TAG, "Checking Internet on FTRatingsActivity");
                if (isConnected) {
                    Log.d(TAG, "Already Connected");
                } else {
                    Log.d(TAG, "Not Connected: " + connectionType);
                    // Traced retry loop: the first run sees hasRetried false, sets it, shows the
                    // dialog and reposts itself for 10000 ms. If a "connected" broadcast sets
                    // isConnected in the meantime, the second run resets hasRetried and cancels
                    // the dialog; otherwise it finishes the activity.
                    timerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (hasRetried && !isConnected) {
                                Log.d(TAG, "Re-Tried and could not connect. Navigating home. : " + isConnected);
                                FTVideoReviewActivity.this.finish();
                            } else if (!isConnected && !hasRetried) {
                                Log.d(TAG, "Delay closing for 10 seconds");
                                hasRetried = true;
                                showNoInternetPrompt();
                                timerHandler.postDelayed(this, 10000);
                            } else {
                                hasRetried = false;
                                cancelNoInternetPrompt();
                                Log.d(TAG, "We have reconnected");
                            }
                        }
                    }, 0);
                }
            }
        }
    };

    /**
     * The null check, made under synchronized, keeps a single dialog; a second call while the
     * dialog is open returns at once.
     */
    public synchronized void showNoInternetPrompt() {
        if (noInternetDialog != null)
            return;
        Log.d(TAG, "Show No Internet Prompt");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.ft_dialog_no_internet_prompt, null);
        alertDialogBuilder.setView(dialogView);

        noInternetDialog = alertDialogBuilder.create();
        // Touches outside the dialog do not close it, so it stays until cancelNoInternetPrompt
        // removes it.
        noInternetDialog.setCanceledOnTouchOutside(false);
        noInternetDialog.show();
    }

    public synchronized void cancelNoInternetPrompt() {
        if (noInternetDialog != null) {
            noInternetDialog.cancel();
            noInternetDialog = null;
            // A web update is requested through FT_Event only when a dialog was actually closed;
            // with no dialog open, nothing is sent.
            FT_Event.requestWebUpdate(mBroadcastManager);
        }
    }

}
