/*
 * Shows terms or a signing page in a WebView. Accept and reject buttons call the main panel for
 * the stored flow document and return to the default view. Buttons are enabled once a page
 * finishes loading. When a loaded URL carries a signing_complete, cancel or decline event, the
 * outcome is stored on the document and reported as an acceptance. startFlow sets the buttons for
 * the task type and loads the document URL, and cleanupFlow blanks the page.
 */
package com.weltera.ft_sdk.panel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.weltera.ft_sdk.FTMainPanelView;
import com.weltera.ft_sdk.FTSignalJavaScriptHandler;
import com.weltera.ft_sdk.R;

public class FTTermsView extends FrameLayout implements FTMainPanelView.FlowPanelView {
    private static final String TAG = "FT_TermsView";

    private WebView webView;
    Button acceptButton;
    private FTMainPanelView mainPanelView;
    private FTSignalJavaScriptHandler.FlowDocument flowDocument;
    private Handler mainHandler;
    private LinearLayout termsBar;

    public FTTermsView( Context context ) {
        super( context );

        Log.d( TAG, "ftTermsView constructor" );

        View.inflate( getContext(), R.layout.ft_panel_terms, this );
        mainHandler = new Handler( Looper.getMainLooper() );

        acceptButton = findViewById( R.id.buttonAcceptTerms );
        // Both buttons switch to the default view before calling the main panel.
        acceptButton.setOnClickListener( v -> {
            mainPanelView.showDefaultView();
            mainPanelView.callAcceptTermsJS( flowDocument );
        });

        Button button = findViewById( R.id.buttonRejectTerms );
        button.setOnClickListener( v -> {
            mainPanelView.showDefaultView();
            mainPanelView.callRejectTermsJS( flowDocument );
        });

        termsBar = findViewById( R.id.termsBar );

        webView = findViewById( R.id.showPage );
        webView.getSettings().setLoadWithOverviewMode( true );
        webView.getSettings().setUseWideViewPort( true );
        webView.getSettings().setBuiltInZoomControls( true );
        webView.getSettings().setJavaScriptEnabled( true );
        webView.setWebViewClient( new WebViewClient() {
            // Every link is loaded in this same WebView, and returning true keeps the request from
            // being handled elsewhere.
            @Override
            public boolean shouldOverrideUrlLoading( WebView view, WebResourceRequest request ) {
                view.loadUrl( request.getUrl().toString() );

                return true;
            }

            // Finishes the flow when the signing page redirects with a signing event in its URL
            @Override
            public void onPageFinished( WebView view, String url ) {
                super.onPageFinished( view, url );

                Log.d( TAG, "onPageFinished: " + view.getProgress() );

                // Only a finish at full progress enables the buttons and checks for events.
                if ( view.getProgress() == 100 ) {
                    acceptButton.setEnabled( true );
                    // button is the reject button, captured from the constructor's local variable.
                    button.setEnabled( true );

                    // The three checks are independent, so a URL matching several events runs each
                    // branch, and the last match sets the stored event. Every outcome, including
                    // cancel and decline, goes through callAcceptTermsJS.
                    if ( url.contains("event=signing_complete") ) {
                        flowDocument.docuSignEvent = "complete";
                        mainPanelView.callAcceptTermsJS( flowDocument );
                        mainPanelView.showDefaultView();
                    }

                    if ( url.contains( "event=cancel" ) ) {
                        flowDocument.docuSignEvent = "cancel";
                        mainPanelView.callAcceptTermsJS( flowDocument );
                        mainPanelView.showDefaultView();
                    }

                    if ( url.contains( "event=decline" ) ) {
                        flowDocument.docuSignEvent = "decline";
                        mainPanelView.callAcceptTermsJS( flowDocument );
                        mainPanelView.showDefaultView();
                    }
                }
            }

            @Override
            public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {
                super.onReceivedError( view, errorCode, description, failingUrl );
                Log.d( TAG, "onReceivedError: " + errorCode  );
            }
        });
    }

    @Override
    public void onAddedView( FragmentActivity fragmentActivity ) {

    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void startFlow( FTSignalJavaScriptHandler.FlowDocument ftFlowDocument ) {
        Log.d( TAG, "ftTermsView - startFlow" );

        flowDocument = ftFlowDocument;

        acceptButton = findViewById( R.id.buttonAcceptTerms );
        Button rejectButton = findViewById( R.id.buttonRejectTerms );

        // Task type 12 shows a single "OK" button and hides reject. Any other type shows "Accept"
        // and the reject button.
        if ( flowDocument.taskTypeId == 12 ) {
            acceptButton.setText( "OK" );
            rejectButton.setVisibility(View.GONE);
        } else {
            acceptButton.setText( "Accept" );
            rejectButton.setVisibility(View.VISIBLE);
        }

        // The terms bar follows showTerms, and the page load is posted to the main thread.
        mainHandler.post( () -> {
            termsBar.setVisibility( ftFlowDocument.showTerms ? View.VISIBLE : View.GONE );
            webView.loadUrl( ftFlowDocument.url );
        });
    }

    @Override
    public void cleanupFlow() {
        Log.d( TAG, "ftTermsView - cleanupFlow" );

        // Loading about:blank replaces the previous document before the next flow loads its own.
        if ( webView != null ) {
            webView.loadUrl( "about:blank" );
        }
    }

    @Override
    public void setMainPanelView( FTMainPanelView panelView ) {
        mainPanelView = panelView;
    }
}
