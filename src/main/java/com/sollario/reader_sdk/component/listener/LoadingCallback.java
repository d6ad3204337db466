package com.sollario.reader_sdk.component.listener;

import com.sollario.reader_sdk.component.object.content.ContentException;

/**
 * Told when a screen's content has loaded (updated: it changed since last time), or failed.
 */
public interface LoadingCallback {
    /**
     * updated is false when the content is unchanged since the last load.
     */
    void loaded(boolean updated);
    void failed(ContentException exception);
}
