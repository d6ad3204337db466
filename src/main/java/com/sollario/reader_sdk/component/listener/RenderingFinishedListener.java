package com.sollario.reader_sdk.component.listener;

/**
 * Told when an overlay loader has rendered the overlays of its page.
 */
public interface RenderingFinishedListener {
    /**
     * Called after all overlays of the page are rendered.
     */
    void renderingFinished();
}
