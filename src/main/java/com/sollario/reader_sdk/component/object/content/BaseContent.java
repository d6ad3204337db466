/*
 * Holds the identity, storage location and flags that every content type shares, as private fields
 * behind plain getters and setters. The id is the Room primary key and is kept non-null.
 * getFullPath joins the storage folder and the file name into one path, or gives null when either
 * part is missing.
 */
package com.sollario.reader_sdk.component.object.content;

import androidx.annotation.NonNull;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.io.Serializable;

/**
 * Fields common to all content. The persisted ones are columns of the content tables (see
 * ReaderEditionDao_Impl); content bytes and the from-cache flag live only in memory.
 */
public class BaseContent implements IContent, Serializable {

    /**
     * Room primary key marked NonNull, so it starts as the empty string instead of null.
     */
    @PrimaryKey
    @NonNull
    private String id = "";
    private String lastModifiedString;
    private String contentDir;
    private String contentType;
    private String fileName;
    private boolean isBookmarked;
    private boolean isDownloaded;
    private String pageType;
    private String url;
    private String key;
    private boolean isFromZip;
    private boolean isEncrypted;
    private long lastModified;

    /**
     * Room ignores this field, so it is not stored and reads back as false on an object built from
     * a database row.
     */
    @Ignore
    private boolean isFromCache;

    @NonNull
    @Override
    public String getId() { return id; }
    /**
     * A null id becomes "", so getId never breaks the NonNull promise it makes to Room and to
     * callers.
     */
    public void setId(String id) { this.id = id != null ? id : ""; }

    public String getLastModifiedString() { return lastModifiedString; }
    public void setLastModifiedString(String lastModifiedString) { this.lastModifiedString = lastModifiedString; }

    @Override
    public String getContentDir() { return contentDir; }
    public void setContentDir(String contentDir) { this.contentDir = contentDir; }

    public String getContentType() { return contentType; }
    public void setContentType(String contentType) { this.contentType = contentType; }

    @Override
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }

    public boolean isBookmarked() { return isBookmarked; }
    public void setIsBookmarked(boolean bookmarked) { isBookmarked = bookmarked; }

    public boolean isDownloaded() { return isDownloaded; }
    public void setIsDownloaded(boolean downloaded) { isDownloaded = downloaded; }

    public String getPageType() { return pageType; }
    public void setPageType(String pageType) { this.pageType = pageType; }

    @Override
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    @Override
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }

    public boolean isFromZip() { return isFromZip; }
    public void setIsFromZip(boolean fromZip) { isFromZip = fromZip; }

    public boolean isEncrypted() { return isEncrypted; }
    public void setIsEncrypted(boolean encrypted) { isEncrypted = encrypted; }

    public long getLastModified() { return lastModified; }
    public void setLastModified(long lastModified) { this.lastModified = lastModified; }

    @Override
    public boolean isFromCache() { return isFromCache; }
    public void setIsFromCache(boolean fromCache) { isFromCache = fromCache; }

    /** contentDir + fileName; null when the content is not kept in a file. */
    @Override
    public String getFullPath() {
        // Both parts are required; content with no folder or no file name has no path, and
        // ByteContent.getZipLocation returns null in that case.
        if (contentDir == null || fileName == null) {
            return null;
        }
        // Adds a slash only when the folder lacks one: "/data/ed" with "p1.pdf" gives
        // "/data/ed/p1.pdf", and "/data/ed/" gives the same path.
        return contentDir + (contentDir.endsWith("/") ? "" : "/") + fileName;
    }
}
