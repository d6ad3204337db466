// Stands in for the PDFTron SDK (renderer not rebuilt): a content element (here an image) with its box.
package com.pdftron.pdf;

public class Element {
    final Image image;
    private final Rect mBBox;
    private final GState mGState = new GState();

    Element(Image image, Rect bbox) {
        this.image = image;
        mBBox = bbox;
    }

    public Rect getBBox() {
        return mBBox;
    }

    public GState getGState() {
        return mGState;
    }
}
