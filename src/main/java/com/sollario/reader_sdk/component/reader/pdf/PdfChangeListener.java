package com.sollario.reader_sdk.component.reader.pdf;

/**
 * Told by PSToolManager of the gestures on a PDF page: scaling, moving and tapping (a page or an overlay link).
 */
public interface PdfChangeListener {
    void scaleBegin();
    void scaleChange(boolean userzoom);
    /**
     * The only callback that returns a value to PSToolManager.
     */
    boolean onMove();
    void tapped();
    void linkTapped(String uri); // an overlay link: uri is its MediaObject's string form
    void onScaleEnd(boolean userzoom);
    void moved();
}
