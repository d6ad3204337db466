package com.sollario.reader_sdk.component.listener;

import com.sollario.reader_sdk.component.object.content.IContent;

/**
 * Told by a page fragment when its page has loaded, or why it could not.
 */
public interface PageCallback {
    void onPageLoaded(IContent content);
    void onPageLoadFailed(Exception exception);
}
