package com.sollario.reader_sdk.component.content;

import android.net.Uri;
import android.text.TextUtils;

import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.util.PSUtils;
import com.sollario.utilities.NetworkUtils;

/**
 * Cache lookup for an edition feed. It falls back to a network fetch of uri whenever the cached
 * copy cannot be used.
 */
class PSContentManager$14 implements ICacheManager.CacheDaoListener {
    final PSContentManager contentManager;
    final IContentManager.IContentListener editionListener;
    final PageCollection edition;
    final IContentManager.IContentListener contentListener;
    final Uri uri;
    final ContentOptions options;


    PSContentManager$14(PSContentManager manager, IContentManager.IContentListener editionListener, PageCollection edition, IContentManager.IContentListener contentListener, Uri uri, ContentOptions options) {
        this.contentManager = manager;
        this.editionListener = editionListener;
        this.edition = edition;
        this.contentListener = contentListener;
        this.uri = uri;
        this.options = options;

    }

    @Override
    public void success(CachedObject cachedObject) {
        try {
            // Use the cached copy when offline, or when it is a valid copy from a zip
            if ((cachedObject != null) && ((!NetworkUtils.isConnected(this.contentManager.mApplication)) || ((!cachedObject.isExpired()) && (cachedObject.isFromZip())))) {
                cachedObject.setIsFromCache(true);
                if (cachedObject.data != null) {
                    editionListener.deliverContent(new Feed(cachedObject));
                    return;
                }
                // When the bytes are not held in memory, the copy is read back from its directory
                // on disk.
                if (!TextUtils.isEmpty(cachedObject.getDirPath())) {
                    cachedObject.data = contentManager.mCacheManager.getCachedBytesFromDisk(cachedObject);
                    if (cachedObject.data != null) {
                        editionListener.deliverContent(new Feed(cachedObject));
                        return;
                    }
                }
            }
        } catch (Throwable e) {
            contentManager.onError(edition, e, contentListener);
        }
        // This is reached after any non-returning path, including a caught exception, so the
        // network fetch always runs as the fallback.
        contentManager.getFeed(this.uri.toString(), this.options, editionListener);
    }

    @Override
    public void failure(String errorMsg, ContentException exception) {
        try {
            String lastModifiedDate = PSUtils.convertTimeStampToDate(options.lastModified);
            String strippedUrl = PSUtils.stripLastModified(uri.toString(), lastModifiedDate);
            // A refetch is done when the device is online, the error does not mention "lm", or
            // the failed URL is already the stripped one. Only other offline "lm" errors retry
            // the cache.
            if ((NetworkUtils.isConnected(contentManager.mApplication)) || (!errorMsg.contains("lm")) || strippedUrl.equals(errorMsg)) {
                contentManager.getFeed(uri.toString(), options, editionListener);
                return;
            }
            // The lookup is retried under the URL with the last-modified part removed, reusing
            // this same listener.
            contentManager.mCacheManager.getCachedObjectByUrl(strippedUrl, this);
            return;
        } catch (Throwable e) {
            contentManager.onError(edition, e, contentListener);
        }
    }
}
