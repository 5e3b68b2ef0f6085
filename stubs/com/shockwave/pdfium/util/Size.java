// Stand-in for PdfiumAndroid's com.shockwave.pdfium.util.Size (the native renderer behind the
// served PDF viewer, left out): a whole-number width and height.
package com.shockwave.pdfium.util;

public class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
