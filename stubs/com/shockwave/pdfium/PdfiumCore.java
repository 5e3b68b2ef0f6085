// Stand-in for PdfiumAndroid's com.shockwave.pdfium.PdfiumCore (the native renderer behind the
// served PDF viewer, com.github.mhiew:pdfium-android, left out). Documents are parsed with PDFBox
// for their page count and page sizes; pages are drawn blank (white). No bookmarks, links or meta
// data are read.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.util.Size;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PdfiumCore {

    public PdfiumCore(Context context) {
    }

    /**
     * Reads the whole file; the descriptor is closed once it is read.
     */
    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd)) {
            return readPages(PDDocument.load(in, password == null ? "" : password));
        }
    }

    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        return readPages(PDDocument.load(data, password == null ? "" : password));
    }

    /**
     * Keeps the size of each page and closes the parsed document.
     */
    private static PdfDocument readPages(PDDocument document) throws IOException {
        try {
            int count = document.getNumberOfPages();
            float[] widths = new float[count];
            float[] heights = new float[count];
            for (int i = 0; i < count; i++) {
                PDPage page = document.getPage(i);
                PDRectangle box = page.getCropBox();
                boolean turned = page.getRotation() % 180 != 0;
                widths[i] = turned ? box.getHeight() : box.getWidth();
                heights[i] = turned ? box.getWidth() : box.getHeight();
            }
            return new PdfDocument(widths, heights);
        } finally {
            document.close();
        }
    }

    public int getPageCount(PdfDocument doc) {
        return doc.pageWidths.length;
    }

    /**
     * Nothing is held per page; the page index stands for the opened page.
     */
    public long openPage(PdfDocument doc, int pageIndex) {
        return pageIndex;
    }

    /**
     * The page's size in PDF points.
     */
    public Size getPageSize(PdfDocument doc, int index) {
        // Points here; PdfiumAndroid gives pixels at the screen's dpi (points × dpi / 72, so 595
        // points at 320 dpi is 2644), so sizes differ from the library's on any screen but 72 dpi.
        return new Size(Math.round(doc.pageWidths[index]), Math.round(doc.pageHeights[index]));
    }

    /**
     * The bitmap is a part of the page, so a blank page fills all of it with white.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY, boolean renderAnnot) {
        bitmap.eraseColor(Color.WHITE);
    }

    /**
     * The parsed document was closed when it was read.
     */
    public void closeDocument(PdfDocument doc) {
    }

    public PdfDocument.Meta getDocumentMeta(PdfDocument doc) {
        return new PdfDocument.Meta();
    }

    public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument doc) {
        return new ArrayList<>();
    }

    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) {
        return new ArrayList<>();
    }

    /**
     * Maps a rectangle in page points (origin bottom left) onto the page drawn at startX, startY
     * with the given size. The viewer always passes rotate 0, the only case handled.
     */
    public RectF mapRectToDevice(PdfDocument doc, int pageIndex, int startX, int startY, int sizeX,
                                 int sizeY, int rotate, RectF coords) {
        float scaleX = sizeX / doc.pageWidths[pageIndex];
        float scaleY = sizeY / doc.pageHeights[pageIndex];
        float top = doc.pageHeights[pageIndex];
        return new RectF(startX + coords.left * scaleX, startY + (top - coords.top) * scaleY,
                startX + coords.right * scaleX, startY + (top - coords.bottom) * scaleY);
    }
}
