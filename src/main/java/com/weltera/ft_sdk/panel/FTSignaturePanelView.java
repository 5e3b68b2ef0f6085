/*
 * Handles a signature step. The accept button uploads the drawn signature as a bitmap for the
 * current flow document and returns to the default view, or shows a toast when the pad is blank.
 * The reject button only clears the pad and reports nothing to the main panel. startFlow and
 * cleanupFlow both clear the pad, so each flow begins from an empty one.
 */
package com.weltera.ft_sdk.panel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.weltera.ft_sdk.FTMainPanelView;
import com.weltera.ft_sdk.FTSignalJavaScriptHandler;
import com.weltera.ft_sdk.FTSignatureView;
import com.weltera.ft_sdk.Library;
import com.weltera.ft_sdk.R;

public class FTSignaturePanelView extends FrameLayout implements FTMainPanelView.FlowPanelView {
    private FTMainPanelView mainPanelView;

    private FTSignatureView signatureView;
    private FTSignalJavaScriptHandler.FlowDocument flowDocument;
    private Handler mainHandler;

    public FTSignaturePanelView( Context context ) {
        super( context );

        View.inflate( getContext(), R.layout.ft_panel_signature, this );

        mainHandler = new Handler( Looper.getMainLooper() );
        signatureView = findViewById( R.id.signature_view );

        Button button = findViewById( R.id.buttonAcceptTerms );
        button.setOnClickListener( v -> {
            // An unsigned pad keeps the panel open and uploads nothing.
            if ( signatureView != null && signatureView.isSigned() ) {
                mainPanelView.postChunkBitmap( flowDocument, "signature.jpg", FTMainPanelView.ACTION_TYPE_SIGNATURE, signatureView.getBitmap() );
                mainPanelView.showDefaultView();
            } else {
                Library.showToast( getContext(), getContext().getString( R.string.signature_cannot_be_blank ) );
            }
        });

        button = findViewById( R.id.buttonRejectTerms );
        button.setOnClickListener( v -> mainHandler.post( () -> {
            if ( signatureView != null ) {
                signatureView.clear();
            }
        }) );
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
        flowDocument = ftFlowDocument;

        // The clear is posted, so it happens after this call returns, on the main thread.
        mainHandler.post( () -> {
            if ( signatureView != null ) {
                signatureView.clear();
            }
        });
    }

    @Override
    public void cleanupFlow() {
        if ( signatureView != null ) {
            // invalidate schedules a redraw so the cleared pad is shown empty.
            signatureView.clear();
            signatureView.invalidate();
        }
    }

    @Override
    public void setMainPanelView( FTMainPanelView panelView ) {
        mainPanelView = panelView;
    }
}
