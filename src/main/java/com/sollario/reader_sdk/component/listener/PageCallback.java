package com.sollario.reader_sdk.component.listener;

import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.MediaObject;

/**
 * Told by a page fragment when its page has loaded, or why it could not, and of a tapped overlay.
 */
public interface PageCallback {
    void onPageLoaded(IContent content);
    void onPageLoadFailed(Exception exception);
    /**
     * mediaObject is the media of the tapped overlay.
     */
    void onOverlayClicked(MediaObject mediaObject);
}
