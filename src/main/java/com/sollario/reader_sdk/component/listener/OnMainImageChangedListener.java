package com.sollario.reader_sdk.component.listener;

/**
 * Told which item of an image carousel is now the main (centred) one.
 */
public interface OnMainImageChangedListener {
    /**
     * index is the item's position in the carousel.
     */
    void onMainImageChanged(int index, boolean visible);
}
