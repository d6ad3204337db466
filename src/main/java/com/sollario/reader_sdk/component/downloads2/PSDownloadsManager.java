/*
 * Runs each download as a GenericRequest registered in mActive under its url and, when it has a
 * uniqueId, as a RUNNING stub in mBigDownloads. download either asks the cache first or goes
 * straight to fetch. fetch performs the GET on a PSThreadManager worker, compares the response's
 * ETag with any kept copy, stores it through keep and ends in complete. Each finished request
 * passes through complete or fail, which drop it from mActive, update its stub and call the
 * listener unless the request was cancelled. Both maps are concurrent because they are touched
 * from the caller's thread, the worker and cache callbacks.
 */
package com.sollario.reader_sdk.component.downloads2;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.sollario.downloads.components.DownloadStub;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IPathManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager;
import com.sollario.reader_sdk.component.downloads2.request.GenericRequest;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.threading.PSThreadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads over HTTP(S) and keeps good responses in the cache (ICacheManager).
 * "prefer_cache" answers from a cached copy when there is one; otherwise the network is asked,
 * and when the network can't be reached a cached copy is used instead. A response other than
 * 200 is a failure. A response with the ETag of the copy already kept stays in that copy's folder
 * unless the options force a move (forceMove), which puts it in the requested path. The options' apiKey is sent as the "X-Api-Key" header. A download whose
 * options carry a uniqueId is a large download whose state queryBigDownloads gives.
 */
public class PSDownloadsManager implements IDownloadsManager {

    private static final String TAG = "PS_" + PSDownloadsManager.class.getSimpleName();
    public static final String API_KEY_HEADER = "X-Api-Key";
    /**
     * Applies to both connect and read, so a stalled server raises an IOException after 20 s and
     * the cache fallback in fetch takes over.
     */
    private static final int TIMEOUT_MS = 20000;

    private final Application mApplication;
    private final ICacheManager mCacheManager;
    private final IPathManager mPathManager;
    private final IEndpointManager mEndpointManager;

    /**
     * Keyed by url, so a second download of the same url replaces the entry; removals use
     * remove(url, request) so a finishing older request cannot evict the newer one.
     */
    private final Map<String, GenericRequest<byte[]>> mActive = new ConcurrentHashMap<>();
    /**
     * Keyed by uniqueId; entries outlive their download, holding the final status, until
     * cancelDownload(id, deleteFile) removes them.
     */
    private final Map<String, DownloadStub> mBigDownloads = new ConcurrentHashMap<>();

    public PSDownloadsManager(Application application, ICacheManager cacheManager, IPathManager pathManager, IEndpointManager endpointManager) {
        mApplication = application;
        mCacheManager = cacheManager;
        mPathManager = pathManager;
        mEndpointManager = endpointManager;
    }

    @Override
    public void download(Context context, final String url, ContentOptions options, final IDownloaderListener listener) {
        // The request gets its own ContentOptions, built from the caller's.
        final GenericRequest<byte[]> request = new GenericRequest<>(url, new ContentOptions(options));
        mActive.put(url, request);
        String uniqueId = request.getOptions().uniqueId;
        if (!TextUtils.isEmpty(uniqueId)) {
            // Registered before any lookup or network work, so queryBigDownloads reports RUNNING
            // with no uri right away.
            mBigDownloads.put(uniqueId, new DownloadStub(DownloadManager.STATUS_RUNNING, null));
        }
        if (ContentOptions.PREFER_CACHE.equals(request.getOptions().cacheStrategy)) {
            mCacheManager.getCachedObjectByUrl(url, new ICacheManager.CacheDaoListener() {
                @Override
                public void success(CachedObject cached) {
                    // A cache entry without bytes in memory or on disk counts as a miss and falls
                    // through to the network.
                    if (!deliverCached(request, cached, listener)) {
                        fetch(request, listener);
                    }
                }

                @Override
                public void failure(String msg, ContentException exc) {
                    fetch(request, listener);
                }
            });
        } else {
            fetch(request, listener);
        }
    }

    @Override
    public GenericRequest<?> getActiveRequest(String url) {
        // ConcurrentHashMap rejects null keys, hence the guard.
        return url != null ? mActive.get(url) : null;
    }

    @Override
    public void cancelDownload(String url) {
        GenericRequest<byte[]> request = url != null ? mActive.remove(url) : null;
        if (request != null) {
            request.cancel();
        }
    }

    @Override
    public void cancelDownload(String downloadId, boolean deleteFile) {
        if (downloadId == null) {
            return;
        }
        // Matches by url or by uniqueId; removing while iterating is allowed because
        // ConcurrentHashMap iterators are weakly consistent.
        for (GenericRequest<byte[]> request : mActive.values()) {
            if (downloadId.equals(request.getUrl()) || downloadId.equals(request.getOptions().uniqueId)) {
                request.cancel();
                mActive.remove(request.getUrl(), request);
            }
        }
        // The stub is dropped whether or not the file is deleted; only a successful stub holds a
        // localUri, set in complete.
        DownloadStub stub = mBigDownloads.remove(downloadId);
        if (deleteFile && stub != null && stub.localUri != null) {
            String path = Uri.parse(stub.localUri).getPath();
            if (path != null) {
                new File(path).delete();
            }
        }
    }

    @Override
    public DownloadStub queryBigDownloads(String downloadId) {
        return downloadId != null ? mBigDownloads.get(downloadId) : null;
    }

    private void fetch(final GenericRequest<byte[]> request, final IDownloaderListener listener) {
        // The network work runs on a PSThreadManager worker, not on the caller's thread; the task
        // name carries the url.
        PSThreadManager.getInstance().submit(() -> {
            final String url = request.getUrl();
            final CachedObject fetched;
            try {
                fetched = get(request, listener);
            } catch (final IOException e) {
                // No answer from the server: a cached copy will do
                request.debug("network failed (" + e + "), trying the cache");
                // Only an IOException (no connection, timeout, broken read) reaches this fallback;
                // a non-200 answer arrives as ContentException and fails without trying the cache.
                mCacheManager.getCachedObjectByUrl(url, new ICacheManager.CacheDaoListener() {
                    @Override
                    public void success(CachedObject cached) {
                        if (!deliverCached(request, cached, listener)) {
                            // A miss reports CONNECTION_ERROR wrapping the original network error,
                            // not the cache's message.
                            fail(request, listener, new ContentException(ContentException.Reason.CONNECTION_ERROR, TAG, e));
                        }
                    }

                    @Override
                    public void failure(String msg, ContentException exc) {
                        fail(request, listener, new ContentException(ContentException.Reason.CONNECTION_ERROR, TAG, e));
                    }
                });
                return;
            } catch (ContentException e) {
                fail(request, listener, e);
                return;
            }
            // Cancelled mid-read: no callback and no change to mBigDownloads.
            if (fetched == null) {
                return; // cancelled
            }
            mCacheManager.getCachedObjectByUrl(url, new ICacheManager.CacheDaoListener() {
                @Override
                public void success(CachedObject kept) {
                    // the same copy (same ETag) stays in its folder unless the request forces a move
                    if (!request.getOptions().forceMove && kept != null && fetched.etag != null && fetched.etag.equals(kept.etag)) {
                        fetched.getContentOptions().requestedPath = kept.getDirPath();
                    }
                    keep(request, fetched, listener);
                }

                @Override
                public void failure(String msg, ContentException exc) {
                    // No kept copy, or the lookup failed: store under the requested path as is.
                    keep(request, fetched, listener);
                }
            });
        }, "download " + request.getUrl());
    }

    private void keep(GenericRequest<byte[]> request, CachedObject fetched, IDownloaderListener listener) {
        // On success the listener receives the object the cache returns rather than fetched.
        mCacheManager.addToCache(fetched, request.getUrl(), new ICacheManager.CacheDaoListener() {
            @Override
            public void success(CachedObject cached) {
                complete(request, cached, listener);
            }

            @Override
            public void failure(String msg, ContentException exc) {
                // not kept, but the bytes are good
                complete(request, fetched, listener);
            }
        });
    }

    /** GETs the request's url; null when it was cancelled meanwhile. */
    private CachedObject get(GenericRequest<byte[]> request, IDownloaderListener listener) throws IOException, ContentException {
        String url = request.getUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (!TextUtils.isEmpty(request.getOptions().apiKey)) {
                connection.setRequestProperty(API_KEY_HEADER, request.getOptions().apiKey);
            }
            // Sends the request; an IOException here or while reading goes to the cache fallback
            // in fetch.
            int code = connection.getResponseCode();
            // Any status other than 200 fails without the cache fallback.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new ContentException(ContentException.Reason.CONNECTION_ERROR, TAG,
                        new IOException("HTTP " + code + " for " + url));
            }
            // -1 when the server gives no length; then no progress is reported.
            long total = connection.getContentLengthLong();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[16384];
                int read;
                long done = 0;
                int lastProgress = -1;
                while ((read = in.read(buffer)) != -1) {
                    // Checked after each chunk arrives, so a cancel takes effect at the next read
                    // and the bytes read so far are discarded.
                    if (request.isCancelled()) {
                        return null;
                    }
                    bytes.write(buffer, 0, read);
                    done += read;
                    if (total > 0 && listener instanceof IDownloaderWithProgressListener) {
                        // E.g. 8192 of 32768 bytes gives 25; updates fire only when the percentage
                        // changes.
                        int progress = (int) (done * 100 / total);
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            ((IDownloaderWithProgressListener) listener).progressUpdate(url, progress, PSEditionManager.PSDownloadState.DOWNLOADING, request);
                        }
                    }
                }
            }
            CachedObject cached = new CachedObject();
            cached.setUrl(url);
            // Null when the server sends none; such a copy never matches a kept one in fetch.
            cached.etag = connection.getHeaderField("ETag");
            cached.data = bytes.toByteArray();
            cached.setExpires(expiry(connection));
            cached.setContentOptions(new ContentOptions(request.getOptions()));
            request.setEtag(cached.etag);
            return cached;
        } finally {
            // Runs on every exit, including the cancelled return and thrown exceptions.
            connection.disconnect();
        }
    }

    /** When the response goes stale: Cache-Control max-age, else Expires, else now. */
    private static long expiry(HttpURLConnection connection) {
        long now = System.currentTimeMillis();
        String cacheControl = connection.getHeaderField("Cache-Control");
        if (cacheControl != null) {
            for (String part : cacheControl.split(",")) {
                part = part.trim();
                if (part.startsWith("max-age=")) {
                    try {
                        // E.g. "public, max-age=600" yields now + 600000 ms; 8 is the length of
                        // "max-age=". A bad number moves on to the next directive and then to
                        // Expires.
                        return now + Long.parseLong(part.substring(8)) * 1000L;
                    } catch (NumberFormatException ignored) {
                        // fall through
                    }
                }
            }
        }
        // 0 when there is no Expires header; then the response counts as stale at once.
        long expires = connection.getExpiration();
        return expires > 0 ? expires : now;
    }

    /** Delivers a cached copy that has bytes (in memory or on disk); false when it has none. */
    private boolean deliverCached(GenericRequest<byte[]> request, CachedObject cached, IDownloaderListener listener) {
        if (cached == null) {
            return false;
        }
        if (cached.data == null || cached.data.length == 0) {
            // A cache record may hold only metadata, so the bytes are read from disk on demand.
            cached.data = mCacheManager.getCachedBytesFromDisk(cached);
        }
        if (cached.data == null || cached.data.length == 0) {
            return false;
        }
        // Flags the copy as coming from the cache before it is delivered.
        cached.setIsFromCache(true);
        complete(request, cached, listener);
        return true;
    }

    private void complete(GenericRequest<byte[]> request, CachedObject cached, IDownloaderListener listener) {
        // remove(url, request) leaves a newer request for the same url in place.
        mActive.remove(request.getUrl(), request);
        String uniqueId = request.getOptions().uniqueId;
        // The containsKey check stops a completion that arrives after cancelDownload(id, …)
        // removed the stub from recreating it.
        if (!TextUtils.isEmpty(uniqueId) && mBigDownloads.containsKey(uniqueId)) {
            String path = cached.getFullPath();
            mBigDownloads.put(uniqueId, new DownloadStub(DownloadManager.STATUS_SUCCESSFUL,
                    path != null ? Uri.fromFile(new File(path)).toString() : null));
        }
        // A cancelled request still updates the maps but gets no callback.
        if (!request.isCancelled() && listener != null) {
            listener.downloadComplete(request.getUrl(), cached, request);
        }
    }

    private void fail(GenericRequest<byte[]> request, IDownloaderListener listener, ContentException exception) {
        mActive.remove(request.getUrl(), request);
        String uniqueId = request.getOptions().uniqueId;
        // Same rule as complete: only a stub still present is marked FAILED.
        if (!TextUtils.isEmpty(uniqueId) && mBigDownloads.containsKey(uniqueId)) {
            mBigDownloads.put(uniqueId, new DownloadStub(DownloadManager.STATUS_FAILED, null));
        }
        if (!request.isCancelled() && listener != null) {
            listener.failed(request.getUrl(), request, exception);
        }
    }
}
