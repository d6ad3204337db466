/*
 * Declares the cache operations over records keyed by etag, url or key, with the files kept on
 * disk. Lookups, adds, moves and deletes report through a CacheDaoListener instead of a return
 * value. Path building, name hashing and byte reads return their result directly.
 */
package com.sollario.reader_sdk.component.downloads2.cache;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.downloads2.request.GenericRequest;
import com.sollario.reader_sdk.component.object.content.ContentException;

import java.util.List;

public interface ICacheManager {

    /**
     * Callback pair for one cache operation. Success gets the record, or null where the operation
     * has none, such as a directory or record delete. Failure gets a message plus the
     * ContentException.
     */
    public interface CacheDaoListener {

        public void success(CachedObject cached);

        public void failure(String msg, ContentException exc);
    }

    public void updateCache(final CachedObject cached, String newDirPath, CacheDaoListener listener);

    public void addToCache(final String path, final String url, final CacheDaoListener listener);

    public void addToCache(CachedObject cached, String url, CacheDaoListener listener);

    public void getCached(GenericRequest<?> request, CacheDaoListener listener);

    public void getCached(GenericRequest<?> request, String keyToLookup, CacheDaoListener listener);

    /**
     * The string picks the route. In PSCacheManager a valid URL is looked up by url and answers
     * urlListener, and anything else is looked up by etag and answers eTagListener.
     */
    public void getCachedObject(String eTagORUrl, CacheDaoListener urlListener, CacheDaoListener eTagListener);

    public void getCachedObject(String eTagOrUrl, CacheDaoListener listener);

    public void getCachedObjectByEtag(String eTag, CacheDaoListener listener);

    public void getCachedObjectByUrl(String url, CacheDaoListener listener);

    public void getCachedObjectByKey(String key, CacheDaoListener listener);

    public String getFilePathFromKey(String key, String dirPath);

    public String getHashedName(String url);

    public void deleteCachedFile(String definitiveKey, CacheDaoListener listener);

    public void deleteCachedDir(String dirPath, CacheDaoListener listener);

    public void deleteCachedDir(String dirPath, List<String> excludedFiles, CacheDaoListener listener);

    public void deleteCachedRecordByKey(String key, CacheDaoListener listener);

    public void updateCachedObject(CachedObject cached, CacheDaoListener listener);

    public byte[] getCachedBytesFromDisk(final CachedObject cached);

    public byte[] getCachedBytesFromDisk(String filePath, boolean fromZip);

    public void dbCleanup(ReaderManager.StartupListener startupListener);

}
