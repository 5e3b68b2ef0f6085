// Stand-in for PdfiumAndroid's com.shockwave.pdfium.util.SizeF (the native renderer behind the
// served PDF viewer, left out): a width and height in floats.
package com.shockwave.pdfium.util;

public class SizeF {
    private final float width;
    private final float height;

    public SizeF(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
