/*
 * Hosts a web page inside a panel that collects text for one flow step and reports the result to
 * the main panel. startFlow stores the flow document and loads its URL. When the page finishes
 * loading, the flow's extra data is passed to the page's processInputs function. Accept asks the
 * page to run checkInputs, and the page answers through the "Android" bridge with either the
 * entered text or a request for a warning toast. Entered text is forwarded only if the WebView's
 * current page shares scheme, host and port with the flow URL; reject returns to the default view
 * and notifies the script.
 */
package com.weltera.ft_sdk.panel;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.weltera.ft_sdk.FTMainPanelView;
import com.weltera.ft_sdk.FTSignalJavaScriptHandler;
import com.weltera.ft_sdk.Library;
import com.weltera.ft_sdk.R;

public class FTTextEntryView extends FrameLayout implements
        FTMainPanelView.FlowPanelView {

    private static final String TAG = "FT_TextEntryView";

    private FTMainPanelView mainPanelView;
    private FTSignalJavaScriptHandler.FlowDocument flowDocument;

    private WebView webView;
    private Handler mainHandler;

    public FTTextEntryView(@NonNull Context context) {
        super(context);
        inflate(getContext(), R.layout.ft_panel_text_entry, this);
        mainHandler = new Handler(Looper.getMainLooper());

        Button button = findViewById(R.id.buttonAcceptEntry);
        button.setOnClickListener((v) -> {
            // The result is not read here; the page reports back through inputSuccess or
            // invalidInputs on the bridge.
            webView.evaluateJavascript("checkInputs();", null);
        });

        Button rejectButton = findViewById(R.id.buttonRejectEntry);
        rejectButton.setOnClickListener((v) -> {
            mainPanelView.showDefaultView();
            mainPanelView.callRejectTermsJS(flowDocument);
        });

        webView = findViewById(R.id.showPage);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes WebAppInterface to page script as the global object "Android".
        webView.addJavascriptInterface(new WebAppInterface(context), "Android");
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Every link loads in this same WebView instead of being handed to another app;
                // returning true tells the WebView the navigation is handled.
                view.loadUrl(request.getUrl().toString());
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(TAG, "onPageFinished: "+ view.getProgress());
                // The buttons are enabled only once the load reports full progress.
                if (view.getProgress() == 100)
                {
                    button.setEnabled(true);
                    rejectButton.setEnabled(true);
                }
                // Hand the flow's extra data to the page's script
                String jsString = "processInputs(" + flowDocument.extraData.toString() + ");";
                view.evaluateJavascript(jsString, null);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.d(TAG, "onReceivedError: "+ errorCode);
            }
        });
    }

    /**
     * The WebView calls these bridge methods on a background thread, not the main thread.
     */
    private class WebAppInterface {
        final Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void inputSuccess(String textEntered) {
            // Posts to the main looper because WebView.getUrl and the panel's view changes must
            // run on the UI thread.
            mainHandler.post(() -> {
                if (!isFlowOrigin(webView.getUrl())) {
                    Log.w(TAG, "inputSuccess ignored for page outside the flow origin");
                    return;
                }
                mainPanelView.showDefaultView();
                mainPanelView.callCompleteTextEntryTask(flowDocument, textEntered);
            });
        }

        @JavascriptInterface
        public void invalidInputs() {
            Library.showToast(getContext(), getContext().getString(R.string.empty_text_entries_warning));
        }
    }

    private boolean isFlowOrigin(String url) {
        if (url == null || flowDocument == null || flowDocument.url == null) {
            return false;
        }
        Uri current = Uri.parse(url);
        Uri expected = Uri.parse(flowDocument.url);
        String scheme = expected.getScheme();
        if (scheme == null || !scheme.equalsIgnoreCase(current.getScheme())) {
            return false;
        }
        String host = expected.getHost();
        if (host == null ? current.getHost() != null : !host.equalsIgnoreCase(current.getHost())) {
            return false;
        }
        return current.getPort() == expected.getPort();
    }

    @Override
    public void setMainPanelView(FTMainPanelView mainPanelView) {
        this.mainPanelView = mainPanelView;
    }

    @Override
    public void startFlow(FTSignalJavaScriptHandler.FlowDocument flowDocument) {
        // Stored before the load is posted, so the page callbacks and the origin check see the
        // current flow document.
        this.flowDocument = flowDocument;

        // Posting to the main looper lets callers on any thread start a flow.
        mainHandler.post(() -> {
            webView.loadUrl(flowDocument.url);
        });
    }

    @Override
    public void onAddedView(FragmentActivity activity) {
    }

    @Override
    public void cleanupFlow() {
    }

    @Override
    public View getView() {
        return this;
    }
}
