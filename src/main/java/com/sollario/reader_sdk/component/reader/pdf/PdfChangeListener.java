package com.sollario.reader_sdk.component.reader.pdf;

/**
 * Told by PSToolManager of the gestures on a PDF page: scaling, moving and tapping.
 */
public interface PdfChangeListener {
    void scaleBegin();
    void scaleChange(boolean userzoom);
    boolean onMove();
    void tapped();
    void onScaleEnd(boolean userzoom);
    void moved();
}
