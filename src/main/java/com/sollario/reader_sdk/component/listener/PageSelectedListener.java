package com.sollario.reader_sdk.component.listener;

/**
 * Told which page of a two-page spread the user picked.
 */
public interface PageSelectedListener {
    void leftPageSelected();
    void rightPageSelected();
}
