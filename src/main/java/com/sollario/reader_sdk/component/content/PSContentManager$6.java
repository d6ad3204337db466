package com.sollario.reader_sdk.component.content;

import com.sollario.reader_sdk.component.downloads2.IDownloadsManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager;
import com.sollario.reader_sdk.component.downloads2.request.GenericRequest;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;

/**
 * Download listener for byte content. It forwards events to whichever listener is registered for
 * the URL against this instance.
 */
class PSContentManager$6 implements IDownloadsManager.IDownloaderWithProgressListener {

    final PSContentManager contentManager;
    final IContentManager.IContentListener internalContentListener;


    PSContentManager$6(PSContentManager manager, IContentManager.IContentListener listener) {
        this.contentManager = manager;
        this.internalContentListener = listener;

    }

    @Override
    public void progressUpdate(String url, int progress, PSEditionManager.PSDownloadState state, GenericRequest<?> request) {
        try {
            // The listener is looked up on every update rather than held, so a removed
            // registration stops receiving progress.
            IContentManager.IContentListener downloadListener = contentManager.getDownloadListener(url, this);
            if ((downloadListener instanceof IContentManager.IContentProgressListener)) {
                ((IContentManager.IContentProgressListener) downloadListener).progressUpdate(url, progress, state);
            }
            return;
        } catch (Throwable e) {
            contentManager.onError(null, e, internalContentListener);
        }
    }

    @Override
    public void downloadComplete(String url, CachedObject cachedObject, GenericRequest<?> request) {
        try {
            ByteContent content = new ByteContent(cachedObject);
            IContentManager.IContentListener downloadListener = contentManager.getDownloadListener(url, this);
            if (downloadListener != null) {
                downloadListener.deliverContent(content);
            }
            // The registration is removed on both success and failure, including when delivery
            // throws, so each URL delivers at most once.
            contentManager.removeContentListener(url, this);
            return;
        } catch (Throwable e) {
            contentManager.removeContentListener(url, this);
            contentManager.onError(null, e, internalContentListener);
        }
    }

    @Override
    public void failed(String url, GenericRequest<?> request, ContentException exception) {
        try {
            IContentManager.IContentListener downloadListener = contentManager.getDownloadListener(url, this);
            if (downloadListener != null) {
                downloadListener.failed(exception);
            }
            contentManager.removeContentListener(url, this);
            return;
        } catch (Throwable e) {
            contentManager.removeContentListener(url, this);
            contentManager.onError(null, e, internalContentListener);
        }
    }
}
