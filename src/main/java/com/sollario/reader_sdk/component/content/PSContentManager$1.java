package com.sollario.reader_sdk.component.content;

import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;

/**
 * Cache callback for a single page load. The cached object itself is ignored; the page captured at
 * construction is what gets delivered.
 */
class PSContentManager$1 implements ICacheManager.CacheDaoListener {
    final PSContentManager contentManager;
    final IContentManager.IContentListener contentListener;
    final BaseReaderPage page;

    PSContentManager$1(PSContentManager manager, IContentManager.IContentListener listener, BaseReaderPage page) {
        this.contentManager = manager;
        this.contentListener = listener;
        this.page = page;
    }

    @Override
    public void success(CachedObject cachedObj) {
        // Any exception thrown by the listener is routed to onError, so a faulty listener never
        // escapes into the cache layer.
        try {
            if(this.contentListener != null) {
                this.contentListener.deliverContent(this.page);
            }
        } catch (Throwable e) {
            this.contentManager.onError(this.page, e, this.contentListener);
        }
    }

    @Override
    public void failure(String errorMsg, ContentException reason) {
        try {
            if(this.contentListener != null) {
                // The incoming reason is dropped and replaced by a CACHE_ERROR that carries only
                // the message text.
                this.contentListener.failed(new ContentException(ContentException.Reason.CACHE_ERROR, errorMsg));
            }
        } catch (Throwable e) {
            this.contentManager.onError(this.page, e, this.contentListener);
        }
    }
}
