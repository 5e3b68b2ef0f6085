package com.weltera.ft_sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * View containing a button for uploading a document.
 */
@SuppressWarnings("unused")
public class FTUploadButton extends FrameLayout {
    private Button rejectButton;
    private ImageView mainButton;
    private TextView textView;

    /**
     * Constructors
     */
    public FTUploadButton(Context context) {
        super(context);
        init();
    }

    public FTUploadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FTUploadButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    //inflate and find views
    private void init() {
        // The layout is inflated with this view as its parent, so the ids below are searched
        // inside the inflated layout.
        View.inflate(getContext(), R.layout.ft_upload_button, this);
        rejectButton = findViewById(R.id.buttonRejectDocument);
        mainButton = findViewById(R.id.upload_button);
        textView = findViewById(R.id.upload_button_text);
    }

    /**
     * Re-assigns click listener to our image button
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        mainButton.setOnClickListener(listener);
    }

    /**
     * Assigns click listener to the reject button
     */
    public void setOnClickListenerRejectButton(OnClickListener listener) {
        rejectButton.setOnClickListener(listener);
    }

    /**
     * Set the document type label
     */
    public void setDocumentType(String documentType) {
        textView.setText(documentType);
    }
}
