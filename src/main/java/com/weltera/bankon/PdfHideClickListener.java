/*
 * Click handler that hides a PDF viewer together with its header and back button by setting all
 * three to GONE. The views stay in the layout and can be shown again.
 */
package com.weltera.bankon;

import android.view.View;

import com.github.barteksc.pdfviewer.PDFView;

class PdfHideClickListener implements View.OnClickListener {
    final MainActivity.WebAppInterface webAppInterface;
    final View header;
    final View backButton;
    final PDFView pdfView;

    PdfHideClickListener(MainActivity.WebAppInterface webAppInterface, View header, View backButton, PDFView pdfView) {
        this.webAppInterface = webAppInterface;
        this.header = header;
        this.backButton = backButton;
        this.pdfView = pdfView;
    }

    @Override
    public void onClick(View view) {
        header.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        pdfView.setVisibility(View.GONE);
    }
}
