package com.sollario.reader_sdk.component.downloads2.cache;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.sollario.reader_sdk.component.content.ContentOptions;

/**
 * One cached download (CacheDatabase): its key (the etag when the server gave one, else the url),
 * url, hashed url, and the file it is kept in (dirPath + filename). expires is when the copy goes
 * stale (ms, from the response's cache headers; 0 = stale at once). The bytes (data) and the
 * options it was fetched with only live in memory.
 */
@Entity
public class CachedObject {

    /**
     * Room needs a non-null primary key. The field starts as "" and setKey turns null into "", so
     * the column never holds null.
     */
    @PrimaryKey
    @NonNull
    private String key = "";
    public String etag;
    private String url;
    private String hashedUrl;
    private String filename;
    private String dirPath;
    private boolean isFromZip;
    /**
     * Epoch milliseconds. 0 is always in the past, so a 0 copy is expired as soon as it is
     * checked.
     */
    private long expires;

    @Ignore
    public byte[] data;
    @Ignore
    private boolean isFromCache;
    @Ignore
    private ContentOptions contentOptions;

    @NonNull
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key != null ? key : ""; }

    public String getEtag() { return etag; }
    public void setEtag(String etag) { this.etag = etag; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getHashedUrl() { return hashedUrl; }
    public void setHashedUrl(String hashedUrl) { this.hashedUrl = hashedUrl; }

    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename; }

    public String getDirPath() { return dirPath; }
    public void setDirPath(String dirPath) { this.dirPath = dirPath; }

    public boolean isFromZip() { return isFromZip; }
    public void setIsFromZip(boolean fromZip) { isFromZip = fromZip; }

    public long getExpires() { return expires; }
    public void setExpires(long expires) { this.expires = expires; }

    public boolean isFromCache() { return isFromCache; }
    public void setIsFromCache(boolean fromCache) { isFromCache = fromCache; }

    public ContentOptions getContentOptions() { return contentOptions; }
    public void setContentOptions(ContentOptions contentOptions) { this.contentOptions = contentOptions; }

    /** Files from an edition's zip stay good until the edition is removed. */
    public boolean isExpired() {
        // Strictly earlier than now counts as expired. A zip file is never expired, whatever
        // expires holds.
        return !isFromZip && expires < System.currentTimeMillis();
    }

    /** dirPath + filename; null while the object has no file. */
    public String getFullPath() {
        if (dirPath == null || filename == null) {
            return null;
        }
        // Adds "/" only when dirPath lacks it, e.g. "dir" + "a.jpg" and "dir/" + "a.jpg" both give
        // "dir/a.jpg".
        return dirPath + (dirPath.endsWith("/") ? "" : "/") + filename;
    }
}
