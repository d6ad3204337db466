package com.sollario.reader_sdk.component.content;

import com.sollario.reader_sdk.component.downloads2.IDownloadsManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.request.GenericRequest;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.Feed;

/**
 * Download listener for feed content, with the same per-URL registration as the byte variant.
 */
class PSContentManager$7 implements IDownloadsManager.IDownloaderListener {
    final PSContentManager contentManager;
    final IContentManager.IContentListener internalContentListener;

    PSContentManager$7(PSContentManager manager, IContentManager.IContentListener listener) {
        this.contentManager = manager;
        this.internalContentListener = listener;

    }

    @Override
    public void downloadComplete(String url, CachedObject cachedObject, GenericRequest<?> request) {
        try {
            Feed feed = new Feed(cachedObject);
            IContentManager.IContentListener downloadListener = this.contentManager.getDownloadListener(url, this);
            if (downloadListener != null) {
                downloadListener.deliverContent(feed);
            }
            this.contentManager.removeContentListener(url, this);
            return;
        } catch (Throwable e) {
            this.contentManager.removeContentListener(url, this);
            this.contentManager.onError(null, e, this.internalContentListener);
        }
    }

    @Override
    public void failed(String url, GenericRequest<?> request, ContentException exception) {
        try {
            IContentManager.IContentListener downloadListener = this.contentManager.getDownloadListener(url, this);
            if (downloadListener != null) {
                downloadListener.failed(exception);
            }
            // A failed feed download is also cancelled before its listener is unregistered; the
            // completion path does not do this.
            this.contentManager.mDownloadsManager.cancelDownload(url);
            this.contentManager.removeContentListener(url, this);
            return;
        } catch (Throwable e) {
            // The listener is unregistered even when delivery throws, so a failing URL does not
            // keep its registration.
            this.contentManager.removeContentListener(url, this);
            this.contentManager.onError(null, e, this.internalContentListener);
        }
    }
}
