package com.sollario.reader_sdk.component.listener;

import android.graphics.Typeface;

import com.sollario.reader_sdk.component.object.content.ContentException;

/**
 * Told when a font has loaded, or why it could not.
 */
public interface FontLoadListener {
    void fontLoaded(Typeface font);
    /**
     * exception carries the reason the font could not load.
     */
    void failed(ContentException exception);
}
