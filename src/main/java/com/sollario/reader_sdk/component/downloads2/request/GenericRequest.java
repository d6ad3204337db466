package com.sollario.reader_sdk.component.downloads2.request;

import android.util.Log;

import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.util.PSUtils;

/**
 * One download asked of PSDownloadsManager: its url, options, the etag of the copy being
 * revalidated (if any), and whether it was cancelled. T is the type of its response.
 */
public class GenericRequest<T> {

    private static final String TAG = "PS_" + GenericRequest.class.getSimpleName();

    private final String mUrl;
    private final ContentOptions mOptions;
    private String mEtag;
    /**
     * volatile so a cancel() on one thread is seen by the thread running the download without a
     * lock.
     */
    private volatile boolean mCancelled;

    public GenericRequest(String url, ContentOptions options) {
        mUrl = url;
        // Null options are replaced with a fresh ContentOptions, so getOptions never returns null.
        mOptions = options != null ? options : new ContentOptions();
    }

    public String getUrl() { return mUrl; }

    public ContentOptions getOptions() { return mOptions; }

    public String getEtag() { return mEtag; }

    /**
     * Set after construction when a cached copy is being revalidated; stays null otherwise.
     */
    public void setEtag(String etag) { mEtag = etag; }

    public boolean isCancelled() { return mCancelled; }

    public void cancel() { mCancelled = true; }

    /** Logs a line about this request when the reader is in debug mode. */
    public void debug(String message) {
        if (PSUtils.isDebug()) {
            Log.d(TAG, "[" + mUrl + "] " + message);
        }
    }
}
