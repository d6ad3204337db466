package com.sollario.reader_sdk.component.downloads2;

import android.content.Context;

import com.sollario.downloads.components.DownloadStub;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager;
import com.sollario.reader_sdk.component.downloads2.request.GenericRequest;
import com.sollario.reader_sdk.component.object.content.ContentException;

/**
 * Downloads over HTTP through the cache.
 */
public interface IDownloadsManager {

    interface IDownloaderListener {
        /** The download (or its cached copy) is in cachedObject; url is the url asked for. */
        void downloadComplete(String url, CachedObject cachedObject, GenericRequest<?> request);
        void failed(String url, GenericRequest<?> request, ContentException exception);
    }

    interface IDownloaderWithProgressListener extends IDownloaderListener {
        void progressUpdate(String url, int progress, PSEditionManager.PSDownloadState state, GenericRequest<?> request);
    }

    void download(Context context, String url, ContentOptions options, IDownloaderListener listener);

    /** The running request for url, or null. */
    GenericRequest<?> getActiveRequest(String url);

    void cancelDownload(String url);

    /** Cancels the download with this id (its url or its options' uniqueId); deleteFile also drops its file. */
    void cancelDownload(String downloadId, boolean deleteFile);

    /** The state of the large download with this id, or null when none is known. */
    DownloadStub queryBigDownloads(String downloadId);
}
