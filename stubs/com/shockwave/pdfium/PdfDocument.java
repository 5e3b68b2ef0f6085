// Stand-in for PdfiumAndroid's com.shockwave.pdfium.PdfDocument (the native renderer behind the
// served PDF viewer, left out): an opened document, kept as the size of each page read from the
// PDF. Its bookmarks, links and meta data are always empty.
package com.shockwave.pdfium;

import android.graphics.RectF;

public class PdfDocument {
    /** Page widths and heights in PDF points, as displayed (rotation applied). */
    final float[] pageWidths;
    final float[] pageHeights;

    PdfDocument(float[] pageWidths, float[] pageHeights) {
        this.pageWidths = pageWidths;
        this.pageHeights = pageHeights;
    }

    /**
     * An entry of the table of contents; none is read here.
     */
    public static class Bookmark {
    }

    /**
     * A link on a page; none is read here.
     */
    public static class Link {
        private final RectF bounds;
        private final Integer destPageIdx;
        private final String uri;

        public Link(RectF bounds, Integer destPageIdx, String uri) {
            this.bounds = bounds;
            this.destPageIdx = destPageIdx;
            this.uri = uri;
        }

        public Integer getDestPageIdx() {
            return destPageIdx;
        }

        public String getUri() {
            return uri;
        }

        public RectF getBounds() {
            return bounds;
        }
    }

    /**
     * The document's information (title, author...); none is read here.
     */
    public static class Meta {
    }
}
