/*
 * Checks how the page bridge handles PDFs in the app's files directory. A one-page PDF written
 * with PDFBox is listed through displaySavedDocuments, opened in the PDFView with the header
 * shown, and closed with the back button. It is deleted only when the confirmation dialog's
 * positive button is pressed. Launch supplies the activity, the bridge and the page's last
 * evaluated script.
 */
package com.weltera.bankon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.github.barteksc.pdfviewer.PDFView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The documents a call saved (FTMainPanelView names them flow name + date + ".pdf"). */
@RunWith(RobolectricTestRunner.class)
public class SavedDocumentsTest {

    @Rule
    public final StandIns standIns = new StandIns();

    @Test
    public void savedDocumentIsListedShownAndHiddenAgain() throws Exception {
        Launch app = Launch.start();
        File saved = save(app, "Loan Terms2024-01-05 13:45:10.pdf");

        app.bridge.getSavedDocuments();
        Launch.idle();
        // The listed date is the file's modification time formatted as MM/dd/yy, not the time in
        // its name. The expected script writes each slash as \/ and follows every entry with a
        // comma and a space. display_name is the file name with its trailing date-time and .pdf
        // removed, so here it is Loan Terms.
        String today = new SimpleDateFormat("MM/dd/yy").format(new Date(saved.lastModified()));
        assertEquals("displaySavedDocuments([{\"date\":\"" + today.replace("/", "\\/") + "\",\"url\":\""
                + saved.getAbsolutePath().replace("/", "\\/") + "\",\"display_name\":\"Loan Terms\"}, ]);", app.pageScript());

        app.bridge.showDocument("{\"url\":\"" + saved.getAbsolutePath() + "\"}");
        PDFView pdfView = app.activity.findViewById(R.id.pdfView);
        // PDFView loads in the background, so the loop waits up to 200 × 50 ms, 10 s, idling the
        // main looper each time so the loaded pages are delivered.
        for (int i = 0; i < 200 && pdfView.getPageCount() == 0; i++) {
            Thread.sleep(50);
            Launch.idle();
        }
        assertEquals(1, pdfView.getPageCount());
        assertEquals(View.VISIBLE, pdfView.getVisibility());
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.header).getVisibility());

        app.activity.findViewById(R.id.backButton).performClick();
        assertEquals(View.GONE, pdfView.getVisibility());
        assertEquals(View.GONE, app.activity.findViewById(R.id.header).getVisibility());
    }

    @Test
    public void documentIsDeletedOnlyAfterConfirmation() throws Exception {
        Launch app = Launch.start();
        File saved = save(app, "Saved Document2024-01-05 13:45:10.pdf");
        String info = "{\"url\":\"" + saved.getAbsolutePath() + "\",\"id\":\"document0\"}";

        app.bridge.deleteDocument(info);
        Launch.idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Launch.idle();
        assertTrue(saved.exists());

        app.bridge.deleteDocument(info);
        Launch.idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.idle();
        assertFalse(saved.exists());
        assertEquals("$('#document0').remove();", app.pageScript());
    }

    /**
     * Writes a one-page PDF under the given name. The tests pass names made of a flow name, a
     * date-time and .pdf.
     */
    private static File save(Launch app, String name) throws Exception {
        File file = new File(app.activity.getFilesDir(), name);
        try (PDDocument pdf = new PDDocument()) {
            pdf.addPage(new PDPage());
            pdf.save(file);
        }
        return file;
    }
}
