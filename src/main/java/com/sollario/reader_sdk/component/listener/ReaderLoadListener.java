package com.sollario.reader_sdk.component.listener;

import com.sollario.reader_sdk.component.object.content.ContentException;

/**
 * Told when the reader has loaded an edition, or why it could not.
 */
public interface ReaderLoadListener {
    /**
     * Called once the edition is ready to read.
     */
    void loaded();
    void failed(ContentException exception);
}
