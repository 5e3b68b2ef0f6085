/*
 * Handles a document upload step. The inflated layout holds an upload button: its main click asks
 * the main panel to take a picture for the current flow document, and its reject click reports
 * rejection and returns to the default view. startFlow hides the soft keyboard, stores the
 * document and gives the button the document's kind.
 */
package com.weltera.ft_sdk.panel;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.weltera.ft_sdk.FTMainPanelView;
import com.weltera.ft_sdk.FTSignalJavaScriptHandler;
import com.weltera.ft_sdk.FTUploadButton;
import com.weltera.ft_sdk.R;

import java.util.Objects;

public class FTDocumentPanelView extends FrameLayout implements FTMainPanelView.FlowPanelView {
    private FTMainPanelView mainPanelView;
    private FTUploadButton uploadButton;
    private FTSignalJavaScriptHandler.FlowDocument flowDocument;
    private Context mContext;

    public FTDocumentPanelView( Context context ) {
        super( context );
        mContext = context;
        View.inflate( getContext(), R.layout.ft_panel_document, this );

        uploadButton = findViewById( R.id.ft_panel_document_upload_button );

        uploadButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                // flowDocument stays null until startFlow runs, and mainPanelView until
                // setMainPanelView does. Both are needed here.
                mainPanelView.takePicture( flowDocument );
            }
        });
        uploadButton.setOnClickListenerRejectButton(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rejection is reported before the panel switches back to the default view.
                mainPanelView.callRejectTermsJS( flowDocument );
                mainPanelView.showDefaultView();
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
        InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService( Context.INPUT_METHOD_SERVICE );

        // requireNonNull throws NullPointerException if no input method service is returned,
        // rather than skipping the keyboard step.
        Objects.requireNonNull( inputMethodManager ).hideSoftInputFromWindow( this.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );

        this.flowDocument = ftFlowDocument;
        uploadButton.setDocumentType( ftFlowDocument.documentKind );
    }

    @Override
    public void cleanupFlow() {

    }

    @Override
    public void setMainPanelView( FTMainPanelView panelView ) {
        mainPanelView = panelView;
    }
}
