package com.sollario.downloads.components;

/**
 * The state of a large (background) download: a DownloadManager.STATUS_* value and, once done,
 * the uri of the downloaded file.
 */
public class DownloadStub {
    public int status;
    public String localUri;

    public DownloadStub(int status, String localUri) {
        this.status = status;
        this.localUri = localUri;
    }
}
