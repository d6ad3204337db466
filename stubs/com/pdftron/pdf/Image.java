// Stands in for the PDFTron SDK (renderer not rebuilt): an image added to a document, kept as its bitmap.
package com.pdftron.pdf;

import android.graphics.Bitmap;

public class Image {
    final Bitmap bitmap;

    private Image(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static Image create(PDFDoc doc, Bitmap bitmap) {
        return new Image(bitmap);
    }
}
