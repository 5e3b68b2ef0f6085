/*
 * Shows a PDF step of a flow with accept, apply and reject buttons. Each button calls back to the
 * main panel with the stored flow document and returns to the default view. startFlow chooses
 * which button and bar are shown, downloads the PDF on a new thread and renders it on the main
 * thread, dropping the result if another flow has started meanwhile. cleanupFlow sends an empty
 * "updateViewState" local broadcast and recycles the PDF view.
 */
package com.weltera.ft_sdk.panel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weltera.ft_sdk.FTMainPanelView;
import com.weltera.ft_sdk.FTSignalJavaScriptHandler;
import com.weltera.ft_sdk.Library;
import com.weltera.ft_sdk.R;
import com.github.barteksc.pdfviewer.PDFView;

public class FTPDFView extends FrameLayout implements FTMainPanelView.FlowPanelView {
    private static final String TAG = "FT_PDFView";

    private PDFView pdfView;
    private FTMainPanelView mainPanelView;
    private Handler mainHandler;
    Button acceptButton;
    Button applyButton;
    Button rejectButton;
    private FTSignalJavaScriptHandler.FlowDocument flowDocument;
    private Context mContext;
    private LinearLayout termsBar;

    private LocalBroadcastManager mLocalBroadcastManager;

    public FTPDFView( Context context ) {
        super( context );
        mContext = context;
        View.inflate( getContext(), R.layout.ft_panel_pdf, this );
        pdfView = findViewById( R.id.pdfShowPage );
        mainHandler = new Handler( Looper.getMainLooper() );

        acceptButton = findViewById( R.id.buttonAcceptPDFTerms );
        // Accept and apply both report acceptance. Accept reports before switching views, while
        // apply and reject switch first.
        acceptButton.setOnClickListener( view -> {
            mainPanelView.callAcceptTermsJS( flowDocument );
            mainPanelView.showDefaultView();
        });

        applyButton = findViewById( R.id.buttonApplyInitials );
        applyButton.setOnClickListener( view -> {
            mainPanelView.showDefaultView();
            mainPanelView.callAcceptTermsJS( flowDocument );
        });

        rejectButton = findViewById( R.id.buttonRejectPDFTerms );
        rejectButton.setOnClickListener( view -> {
            mainPanelView.showDefaultView();
            mainPanelView.callRejectTermsJS( flowDocument );
        });
        termsBar = findViewById(R.id.pdfTermsBar);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance( getContext() );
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
        Log.d( TAG, "startFlow" );
        InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService( Context.INPUT_METHOD_SERVICE );
        if( inputMethodManager != null ){
            inputMethodManager.hideSoftInputFromWindow( this.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
        }
        flowDocument = ftFlowDocument;

        // Exactly one of apply and accept is visible: apply only for APPLY_TASK_TYPE_ID tasks,
        // accept for every other type.
        mainHandler.post( () -> {
            applyButton.setVisibility( ftFlowDocument.taskTypeId == FTSignalJavaScriptHandler.FlowDocument.APPLY_TASK_TYPE_ID ? View.VISIBLE : View.GONE );
            acceptButton.setVisibility( ftFlowDocument.taskTypeId == FTSignalJavaScriptHandler.FlowDocument.APPLY_TASK_TYPE_ID ? View.GONE : View.VISIBLE );
            termsBar.setVisibility( ftFlowDocument.showTerms ? View.VISIBLE : View.GONE );
        });

        // Download the PDF off the main thread, then render it on the main thread
        new Thread( () -> {
            // A null result leaves nothing rendered and the buttons as they were.
            byte[] pdfBytes = Library.HttpGetByteArray( ftFlowDocument.url );

            if ( pdfBytes != null ) {
                // The flow check compares references, so passing the same document object to
                // startFlow twice lets both downloads render.
                mainHandler.post( () -> {
                    // A later flow has replaced this one
                    if ( flowDocument != ftFlowDocument ) return;
                    pdfView.fromBytes( pdfBytes )
                            .enableSwipe( true ) // allows to block changing pages using swipe
                            .swipeHorizontal( false )
                            .enableDoubletap( true )
                            .enableAnnotationRendering( false ) // render annotations (such as comments, colors or forms)
                            .password( null )
                            .scrollHandle( null )
                            .enableAntialiasing( false ) // improve rendering a little bit on low-res screens
                            // spacing between pages in dp. To define spacing color, set view background
                            .spacing( 5 ).onLoad( nbPages -> {
                        // After loading, the view renders without best quality on a dark grey
                        // background, and accept and reject are enabled. The apply button is not
                        // touched here.
                        pdfView.useBestQuality(false);
                        pdfView.loadPages();
                        pdfView.setBackgroundColor(Color.DKGRAY);
                        acceptButton.setEnabled(true);
                        rejectButton.setEnabled(true);
                        })
                        .onRender( nbPages -> {
                        // The page to show is taken from the URL fragment of the document
                        int pageNumber = Library.getPageNumberFromFlowDocumentUrlFragment(ftFlowDocument) - 1;
                        // The -1 turns a 1-based page into jumpTo's 0-based index. Page 3 gives
                        // index 2 and a jump, while page 1 gives 0 and no jump. A result of 0 or
                        // less also skips the jump.
                        if (pageNumber > 0) {
                            pdfView.jumpTo(pageNumber, true);
                        }
                        })
                        .load();
                });
            }
        }).start();

    }

    @Override
    public void cleanupFlow() {
        // Sent with an empty state to any receivers in this process registered for
        // "updateViewState".
        Intent localIntent = new Intent( "updateViewState" ).putExtra( "state", "" );
        mLocalBroadcastManager.sendBroadcast( localIntent );

        // The isRecycled guard keeps a repeated cleanup from recycling twice.
        if (! pdfView.isRecycled() ) pdfView.recycle();
    }

    @Override
    public void setMainPanelView( FTMainPanelView panelView ) {
        mainPanelView = panelView;
    }

}
