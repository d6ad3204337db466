/*
 * Keeps cached downloads as files on disk plus a CachedObject row per file in CacheDatabase, and
 * implements ICacheManager over both. Most operations are submitted as named tasks through
 * PSThreadManager.submitSingleThreadTask, so their listener callbacks run inside that task rather
 * than in the caller. deleteCachedRecordByKey, dbCleanup's scan and the byte reads run on the
 * calling thread. A record carries a key (the etag when present, else the url), plus a filename
 * and a hashedUrl made by getHashedName, so it can be found by key, by etag or by url. Errors are
 * passed to ReaderManager.reportError and, where a listener exists, usually also to its failure
 * callback.
 */
package com.sollario.reader_sdk.component.downloads2.cache;

import android.app.Application;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.downloads.RequestQueueSingleton;
import com.sollario.downloads.cache.BufferedDiskBasedCache;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IPathManager;
import com.sollario.reader_sdk.component.downloads2.request.GenericRequest;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.db.CacheDatabase;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.util.PSUtils;
import com.sollario.utilities.MiscUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class PSCacheManager implements ICacheManager {

    /**
     * Log tag, also given as the source string to many of the ContentExceptions built on error
     * paths.
     */
    private static final String TAG = "PS_" + PSCacheManager.class.getSimpleName();

    /**
     * Set once in the constructor and stays null if CacheDatabase.initDb throws. The methods that
     * use it then fall into their own catch blocks.
     */
    private CacheDatabase mCacheDatabase;
    /**
     * Supplies the persistent and temporary cache directories that addToCache falls back to when a
     * record has no directory. It is assigned after initDb, so it also stays null when that call
     * throws.
     */
    private IPathManager mPathManager;

    /**
     * Failures during setup are reported rather than thrown, so a caller gets an instance either
     * way.
     */
    public PSCacheManager(Application application, IPathManager pathManager) {
        super();
        try {
            mCacheDatabase = CacheDatabase.initDb(application);
            mPathManager=pathManager;
        } catch (Throwable exception) {
            ContentException exc = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exc.setInternalException(exception);
            ReaderManager.reportError(exc);
        }
    }

    /**
     * Moves the file a record points at into newDirPath, then upserts the record with its new
     * location and calls the listener. The file is named newFileName or, when that is empty, the
     * hash of the record's key. It runs as a single-thread task, so the listener fires later from
     * that task. A missing source with no existing zip copy ends in a CACHE_ERROR failure and
     * leaves the record unsaved.
     */
    public void updateCache(final CachedObject cached, final String newDirPath, final String newFileName, final CacheDaoListener listener) {
        PSThreadManager.getInstance().submitSingleThreadTask(()->{
            try {
                // Decoding first turns percent-escapes back into characters. getPath then gives
                // the same file path whether the stored value is a plain path or a file: URI.
                Uri uri = Uri.parse(Uri.decode(cached.getFullPath()));
                File tempFile = new File(uri.getPath());
                boolean shouldDoTheRest = false;
                File persisted = FileUtils.getFile(newDirPath);
                String hashedFileName=newFileName;
                // Null and empty newFileName both count as absent here.
                if(TextUtils.isEmpty(hashedFileName)){
                    hashedFileName=getHashedName(cached.getKey());
                }
                File finalDestination = FileUtils.getFile(persisted, hashedFileName);
                // The result of mkdirs is not checked. If the directory cannot be made, moveFile
                // throws an IOException that the catch below turns into a failure.
                if(!persisted.exists()){
                    persisted.mkdirs();
                }
                try {
                    // Only the path strings are compared, so the move is skipped just when the
                    // destination spells exactly the same path as the decoded source.
                    if (!finalDestination.getPath().equals(tempFile.getPath())) {//Don't move oneself

                        if(tempFile.exists()){
                            // Commons IO moveFile refuses an existing destination, so any earlier
                            // copy there is deleted first and the new file replaces it.
                            if(finalDestination.exists()){
                                FileUtils.deleteQuietly(finalDestination);
                            }
                            FileUtils.moveFile(tempFile, finalDestination);
                            shouldDoTheRest = true;
                        }else if(cached.isFromZip() && finalDestination.exists()){//It was from zip, check if exists already in good path
                            Log.d(TAG,"updateCache: file was already moved: "+tempFile.getCanonicalPath()+", url: "+cached.getKey());
                            shouldDoTheRest = true;
                        }
                        if(shouldDoTheRest) {
                            // Stores the directory the file was moved into, with a trailing slash
                            // ("/a/b/c" is stored as "/a/b/c/").
                            String dirPath = newDirPath.endsWith("/") ? newDirPath : newDirPath + "/";
                            // FilenameUtils.getPath leaves out the prefix, so it is added back.
                            // For "/a/b/c/", getPrefix gives "/" and getPath gives "a/b/c/".
                            cached.setDirPath(FilenameUtils.getPrefix(dirPath) + FilenameUtils.getPath(dirPath));
                            cached.setFilename(hashedFileName);
                            // Upsert writes the record whether or not a row for it already exists,
                            // so the saved row now points at the new location.
                            mCacheDatabase.cacheDao().upsert(cached);
                            if (listener != null) {
                                listener.success(cached);
                            }
                        }else if(listener!=null){
                            listener.failure(cached.getKey(), new ContentException(ContentException.Reason.CACHE_ERROR));
                        }
                    } else {//fullPath of cached and destination are the same

                        // When source and destination are the same path, nothing is moved or
                        // saved. Success then only means the file is still there.
                        if (tempFile.exists()) {
                            if(listener!=null){
                                listener.success(cached);
                            }
                        } else if (listener != null) {//CachedObject is not in FS
                            listener.failure(cached.getKey(), new ContentException(ContentException.Reason.CACHE_ERROR));
                        }
                    }
                } catch (FileNotFoundException exception) {
                    // FileNotFoundException is caught ahead of IOException, its superclass. A
                    // missing file therefore gets FILE_NOT_FOUND, with the source path and key in
                    // the message, instead of the general EXCEPTION reason.
                    if (listener != null) {
                        listener.failure("File: " + tempFile.getCanonicalPath() + " not found, tried with: " + cached.getKey(), new ContentException(ContentException.Reason.FILE_NOT_FOUND, TAG, exception));
                    }
                } catch (IOException exc) {
                    if (listener != null) {
                        listener.failure(cached.getKey(), new ContentException(ContentException.Reason.EXCEPTION, TAG, exc));
                    } else if (PSUtils.isDebug()) {
                        ContentException contentEx = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentEx.setInternalException(exc);
                        ReaderManager.reportError(contentEx);
                    }
                }
            }catch (Throwable t){
                // Anything not caught above, such as a RuntimeException, is reported and sent to
                // the listener as a failure. That includes one thrown from listener.success, so
                // such a listener can then also get failure.
                ContentException exc = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                exc.setInternalException(t);
                ReaderManager.reportError(exc);
                if (listener != null) {
                    listener.failure(cached.getKey(), exc);
                }
            }
        }, "updateCache"+cached.getFullPath());
    }

    /**
     * Leaves the file name to the four-argument overload, which then names the file by the hash of
     * the key. The catch covers only submitting the task, since the work itself runs later.
     */
    @Override
    public void updateCache(final CachedObject cached, final String newDirPath, final CacheDaoListener listener) {
        try {
            updateCache(cached, newDirPath, null, listener);
        } catch (Throwable t) {
            ContentException contEx = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contEx.setInternalException(t);
            ReaderManager.reportError(contEx);
        }
    }

    /**
     * Registers a file already written under path for url. The record gets key and url both set to
     * url, filename set to the SHA-1 of the url's bytes, and hashedUrl from getHashedName.
     * updateCache then moves the file the record points at into path under the getHashedName(url)
     * name and upserts the record. A failure while building the record is only reported, and the
     * listener hears only from that task.
     */
    @Override
    public void addToCache(final String path, final String url, final CacheDaoListener listener) {
        try {
            CachedObject cached = new CachedObject();

            String key = url;
            cached.setKey(key);

            // String.getBytes uses the platform default charset, which is UTF-8 on Android.
            String fileName = MiscUtils.toSHA1(key.getBytes());
            cached.setFilename(fileName);

            String hashedUrl = getHashedName(url);
            cached.setHashedUrl(hashedUrl);

            cached.setUrl(url);
            // Marking the record as zip-sourced lets updateCache accept a destination that already
            // exists when the source file is gone.
            cached.setIsFromZip(true);
            cached.setIsFromCache(true);
            cached.setDirPath(path);

            updateCache(cached, path, listener);
        } catch (Throwable throwable) {
            ContentException exc = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exc.setInternalException(throwable);
            ReaderManager.reportError(exc);
        }
    }

    /**
     * Saves a record for freshly loaded data inside a single-thread task. It works out the key,
     * names and directory, optionally writes cached.data to disk, optionally saves the row, then
     * reports success. Success is reported whenever nothing throws, even when the options turn off
     * both the write and the save.
     */
    @Override
    public void addToCache(CachedObject cached, final String url, final CacheDaoListener listener) {
        PSThreadManager.getInstance().submitSingleThreadTask(()->{
            try {
                String key = url;
                // An etag takes priority as the key. A response with etag "e1" from url "u" is
                // stored under key "e1", with filename getHashedName("e1") and hashedUrl
                // getHashedName("u"), so it can be found by etag or by url.
                if (cached.etag != null) {
                    key = cached.etag;
                }
                cached.setKey(key);
                cached.setFilename(getHashedName(key));
                cached.setHashedUrl(getHashedName(url));
                String dirPath = null;
                ContentOptions options = cached.getContentOptions();
                // Without options, a default ContentOptions is used and the directory comes from
                // the record. With options, the requested path wins and is cleared from the
                // options once read.
                if(options==null){
                    options=new ContentOptions();
                    dirPath=cached.getDirPath();
                }else{
                    dirPath = options.requestedPath;
                    options.requestedPath = null;
                }

                // An empty directory falls back to the path manager: the persistent directory for
                // zip-sourced records, the temporary one otherwise.
                if(TextUtils.isEmpty(dirPath)){
                    if(cached.isFromZip()){
                        dirPath=mPathManager.getPersistentCacheDir();
                    }else{
                        dirPath=mPathManager.getTempCacheDir();
                    }
                }

                cached.setDirPath(dirPath);

                File saveDir = new File(dirPath);
                if (!saveDir.exists()) {
                    saveDir.mkdirs();
                }

                // The bytes go to RequestQueueSingleton.fileWasGood with the key and directory.
                // Nothing is written when data is null or shouldWriteFile is false.
                if (cached.data != null && options.shouldWriteFile) {

                    RequestQueueSingleton.getInstance().fileWasGood(key, saveDir, cached);
                }

                if(options.shouldSaveRecord){
                    mCacheDatabase.cacheDao().upsert(cached);
                }
                if (listener != null) {
                    listener.success(cached);
                }

            }catch (Throwable t){
                // On this path the listener gets the url as message, not the computed key.
                ContentException exc = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                exc.setInternalException(t);
                ReaderManager.reportError(exc);
                if (listener != null) {
                    listener.failure(url, exc);
                }
            }
        },"addToCache"+cached.getUrl());
    }

    /**
     * Looks up the request's etag when it has one, else its url. A null request is skipped without
     * calling the listener, and exceptions are only reported.
     */
    @Override
    public void getCached(GenericRequest<?> request, CacheDaoListener listener) {
        if (request != null) {
            try {
                String etag = request.getEtag();
                String url = request.getUrl();
                String keyToLookup = etag != null ? etag : url;
                getCached(request, keyToLookup, listener);
            } catch (Throwable t) {
                ContentException contEx = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                contEx.setInternalException(t);
                ReaderManager.reportError(contEx);
            }
        }
    }

    /**
     * A keyToLookup that PSUtils.isValidUrl accepts goes straight to a url lookup answered by
     * listener. Anything else is looked up as an etag, and a miss is retried by the request's url
     * through fallbackListener. The caller therefore sees the url lookup's outcome after an etag
     * miss.
     */
    @Override
    public void getCached(final GenericRequest<?> request, String keyToLookup, CacheDaoListener listener) {
        try {
            // Used for etag lookups: on a miss, falls back to a lookup by the request's url
            CacheDaoListener fallbackListener = new CacheDaoListener() {
                @Override
                public void success(CachedObject cached) {
                    try {
                        // A throw from the caller's success callback is reported here. Otherwise
                        // it would reach the etag task's catch, which calls failure and would
                        // start the url fallback.
                        listener.success(cached);
                    } catch (Throwable throwable) {
                        ContentException exc = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        exc.setInternalException(throwable);
                        ReaderManager.reportError(exc);
                    }
                }

                @Override
                public void failure(String msg, ContentException exc) {
                    try {
                        if (request != null) {
                            String url = request.getUrl();
                            // The retry answers the caller's listener directly. A url miss is
                            // reported with the url as message and there is no further fallback.
                            request.debug("cache not found: " + msg + ", trying: " + url);
                            PSCacheManager.this.getCachedObjectByUrl(url, listener);
                        }
                    } catch (Throwable throwable) {
                        ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        exception.setInternalException(throwable);
                        ReaderManager.reportError(exception);
                    }
                }
            };
            request.debug("cache lookup for: " + keyToLookup);
            getCachedObject(keyToLookup, listener, fallbackListener);
        } catch (Throwable t) {
            ContentException contEx = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contEx.setInternalException(t);
            ReaderManager.reportError(contEx);
        }
    }

    /**
     * Strings PSUtils.isValidUrl accepts go to getCachedObjectByUrl with urlListener, and all
     * others go to getCachedObjectByEtag with eTagListener. Only one of the two listeners is used
     * per call.
     */
    @Override
    public void getCachedObject(final String eTagORUrl, CacheDaoListener urlListener, CacheDaoListener eTagListener) {
        try {
            if (PSUtils.isValidUrl(eTagORUrl)) {
                getCachedObjectByUrl(eTagORUrl, urlListener);
            } else {
                getCachedObjectByEtag(eTagORUrl, eTagListener);
            }
        } catch (Throwable t) {
            ContentException contEx = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contEx.setInternalException(t);
            ReaderManager.reportError(contEx);
        }
    }

    /**
     * Same routing with one listener for both branches, so an etag miss is just a failure with no
     * url retry.
     */
    @Override
    public void getCachedObject(final String eTagORUrl, CacheDaoListener listener) {
        try {
            getCachedObject(eTagORUrl, listener, listener);
        } catch (Throwable t) {
            ContentException contEx = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contEx.setInternalException(t);
            ReaderManager.reportError(contEx);
        }
    }

    /**
     * Etag lookup inside a single-thread task, so callbacks come from the task, not from the
     * caller. A missing row gives a CACHE_ERROR failure with the etag as message.
     */
    @Override
    public void getCachedObjectByEtag(final String eTag, final CacheDaoListener listener) {
        PSThreadManager.getInstance().submitSingleThreadTask(()->{
            try {
                CachedObject foundObject = mCacheDatabase.cacheDao().getCachedObjectByEtag(eTag);
                if (listener != null) {
                    if(foundObject!=null) {
                        listener.success(foundObject);
                    } else {
                        listener.failure(eTag, new ContentException(ContentException.Reason.CACHE_ERROR));
                    }
                }
            } catch (Throwable t) {
                ContentException exc = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                exc.setInternalException(t);
                ReaderManager.reportError(exc);
                listener.failure(eTag, exc);
            }
        },"getCachedObjectByEtag");
    }

    /**
     * Url lookups go through the hashed url, the same getHashedName value addToCache stores as
     * hashedUrl. The query therefore matches rows saved from that url whatever their key.
     */
    @Override
    public void getCachedObjectByUrl(final String url, final CacheDaoListener listener) {
        PSThreadManager.getInstance().submitSingleThreadTask(()->{
            try {
                String hashedUrl = getHashedName(url);

                CachedObject foundObject = mCacheDatabase.cacheDao().getCachedObjectByHashedUrl(hashedUrl);
                if (foundObject != null) {
                    if (listener != null) {
                        listener.success(foundObject);
                    }
                } else if (listener != null) {
                    listener.failure(url, new ContentException(ContentException.Reason.CACHE_ERROR));
                }
            } catch (Throwable t) {
                // A second ContentException is built for the listener, separate from the one
                // reported.
                ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
                if (listener != null) {
                    listener.failure(url, new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
                }
            }
        },"getCachedObjectByUrl "+url);
    }

    /**
     * Matches the key addToCache sets, which is the etag if there was one, else the url. A missing
     * row gives CACHE_ERROR with the key as message.
     */
    @Override
    public void getCachedObjectByKey(final String key, final CacheDaoListener listener) {
        PSThreadManager.getInstance().submitSingleThreadTask(()->{
            try {
                CachedObject foundObject = mCacheDatabase.cacheDao().getCachedObjectByKey(key);
                if (listener != null) {
                    if(foundObject!=null) {
                        listener.success(foundObject);
                    } else {
                        listener.failure(key, new ContentException(ContentException.Reason.CACHE_ERROR));
                    }
                }
            } catch (Throwable t) {
                ContentException exc = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                exc.setInternalException(t);
                ReaderManager.reportError(exc);
                listener.failure(key, new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
            }
        },"getCachedObjectByKey");
    }


    /**
     * Joins dirPath and the hashed key with one slash between them. "/c" and "/c/" both give "/c/"
     * plus the hash, and an empty dirPath gives "/" plus the hash.
     */
    @Override
    public String getFilePathFromKey(String key, String dirPath) {
        return dirPath + (!TextUtils.isEmpty(dirPath) && dirPath.endsWith("/") ?"":"/") + getHashedName(key);
    }

    /**
     * Names come from BufferedDiskBasedCache.getFilenameForKey. If that throws, the error is
     * reported and an empty string is returned.
     */
    @Override
    public String getHashedName(String url) {
        String hashedName = "";
        try {
            hashedName = BufferedDiskBasedCache.getFilenameForKey(url);
        } catch (Throwable t) {
            ContentException contEx = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contEx.setInternalException(t);
            ReaderManager.reportError(contEx);
        }
        return hashedName;
    }

    /**
     * Removes both the row and the file for a key inside a single-thread task, deleting the row
     * before the file. deleteQuietly's result is ignored, so success is reported even if the file
     * stays on disk. A key with no row gives CACHE_ERROR and touches nothing.
     */
    @Override
    public void deleteCachedFile(final String key, final CacheDaoListener listener) {
        PSThreadManager.getInstance().submitSingleThreadTask(()->{
            try {
                CachedObject cachedObject = mCacheDatabase.cacheDao().getCachedObjectByKey(key);
                if (cachedObject != null) {
                    //delete DB record of it too
                    mCacheDatabase.cacheDao().deleteByKey(key);

                    File file = new File(cachedObject.getFullPath());
                    FileUtils.deleteQuietly(file);
                    if(listener!=null) {
                        listener.success(cachedObject);
                    }
                } else if(listener!=null) {
                    listener.failure(key, new ContentException(ContentException.Reason.CACHE_ERROR));
                }
            } catch (Throwable t) {
                ContentException exc = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                exc.setInternalException(t);
                ReaderManager.reportError(exc);
                if(listener!=null) {
                    listener.failure(key, new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
                }
            }
        },"deleteCachedFile");
    }

    /**
     * Delegates with an empty exclusion list, so the whole directory is cleared.
     */
    @Override
    public void deleteCachedDir(final String dirPath, CacheDaoListener listener) {

        try {
            deleteCachedDir(dirPath, new ArrayList<>(0), listener);
        } catch (Throwable t) {
            ContentException contEx = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contEx.setInternalException(t);
            ReaderManager.reportError(contEx);
        }

    }

    /**
     * Clears a directory tree inside a single-thread task. Each file found, except those listed in
     * exceptions, has its row deleted by dirPath and file name and is then deleted itself. The
     * listener is told once, and the directory is removed afterwards if nothing was kept. A path
     * that is not an existing directory gives FILE_NOT_FOUND. Errors reaching the outer catch are
     * only reported, without a listener call.
     */
    @Override
    public void deleteCachedDir(final String dirPath, final List<String> exceptions, CacheDaoListener listener) {

        PSThreadManager.getInstance().submitSingleThreadTask(()->{
            try {
                boolean success = true;
                boolean kept = false;
                File dir = new File(dirPath);
                if (dir.exists() && dir.isDirectory()) {
                    // With TrueFileFilter as the directory filter, listFiles descends into every
                    // subdirectory and returns files only, not the directories.
                    Collection<File> files = FileUtils.listFiles(dir, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
                    // Rows are matched by the dirPath argument as passed, not by each file's own
                    // parent, so files in subdirectories are looked up under the top directory.
                    for (File cacheFile : files) {
                        // Exclusions are compared with canonical paths, so entries must be
                        // canonical too. An entry given in any other form will not match, and that
                        // file is deleted.
                        if (!exceptions.contains(cacheFile.getCanonicalPath())) {
                            //Delete DB record of files too
                            mCacheDatabase.cacheDao().deleteByPathAndFilename(dirPath, cacheFile.getName());
                            boolean deleted = FileUtils.deleteQuietly(cacheFile);
                            // One failed delete turns success false for good, but the remaining
                            // files are still processed.
                            if (success && !deleted) {
                                success = false;
                            }
                        } else {
                            kept = true;
                        }
                    }
                    // The listener is called once for the whole directory; a failed delete of any
                    // file reports failure.
                    if (listener != null) {
                        if (success) {
                            listener.success(null);
                        } else {
                            listener.failure(dirPath, new ContentException(ContentException.Reason.CACHE_ERROR));
                        }
                    }

                    // The listener has already been called by this point, so removing the
                    // directory has no effect on what it was told.
                    try {
                        // The directory itself goes only when no file was kept through exceptions;
                        // any error here is only reported.
                        if (!kept) {
                            FileUtils.deleteDirectory(dir);
                        }
                    } catch (Throwable exc) {
                        // NoSuchMethodError is only logged as a warning, not reported.
                        if (exc instanceof NoSuchMethodError) {
                            Log.w(TAG, "NoSuchMethodError: " + exc.getMessage());
                        } else {
                            ContentException contEx = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            // Only the message is copied into a new Exception, so the reported
                            // error carries this call's stack trace rather than the original one.
                            Exception exception = new Exception(exc.getMessage());
                            contEx.setInternalException(exception);
                            ReaderManager.reportError(contEx);
                        }
                    }
                } else if (listener != null) {
                    listener.failure(dirPath, new ContentException(ContentException.Reason.FILE_NOT_FOUND));
                }
            } catch (Throwable t) {
                ContentException exc = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                exc.setInternalException(t);
                ReaderManager.reportError(exc);
            }
        },"deleteCachedDir");
    }

    /**
     * Runs on the caller's thread, so the listener is called before the method returns, with null
     * on success. dbCleanup relies on this to collect results in a plain list.
     */
    @Override
    public void deleteCachedRecordByKey(String key, CacheDaoListener listener) {
        try {
            mCacheDatabase.cacheDao().deleteByKey(key);
            if (listener != null) {
                listener.success(null);
            }
        } catch (Throwable t) {
            ContentException contEx = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contEx.setInternalException(t);
            ReaderManager.reportError(contEx);
            if (listener != null) {
                listener.failure(key, contEx);
            }
        }
    }

    /**
     * Writes changes with update rather than upsert, inside a single-thread task. Errors are only
     * reported.
     */
    @Override
    public void updateCachedObject(final CachedObject cachedObject, CacheDaoListener listener) {
        PSThreadManager.getInstance().submitSingleThreadTask(()->{
            try {
                mCacheDatabase.cacheDao().update(cachedObject);
            } catch (Throwable t) {
                ContentException exc = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                exc.setInternalException(t);
                ReaderManager.reportError(exc);
            }
        },"updateCachedObject"+cachedObject.getUrl());
    }

    /**
     * Returns null for a null record. The two-argument overload returns an empty array when the
     * file is missing.
     */
    @Override
    public byte[] getCachedBytesFromDisk(final CachedObject cached) {
        try {
            if (cached != null) {
                String filePath = cached.getFullPath();
                boolean isFromZip = cached.isFromZip();
                return getCachedBytesFromDisk(filePath, isFromZip);
            }
        } catch (Throwable t) {
            ContentException contEx = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contEx.setInternalException(t);
            ReaderManager.reportError(contEx);
        }
        return null;
    }

    /**
     * Reads synchronously. Zip-sourced files are read whole as raw bytes. Other files go through
     * RequestQueueSingleton.getEntryFromDisk, and only the entry's data is returned. An absent
     * file or a failed read gives an empty array.
     */
    @Override
    public byte[] getCachedBytesFromDisk(String filePath, boolean isFromZip) {
        byte[] data = new byte[0];
        try {

            // Same decoding as updateCache, so a stored plain path and a file: URI both map to a
            // File.
            Uri uri = Uri.parse(Uri.decode(filePath));
            File file = new File(uri.getPath());

            if (file.exists()) {
                if (isFromZip) {
                    data = FileUtils.readFileToByteArray(file);
                } else {
                    data = RequestQueueSingleton.getInstance().getEntryFromDisk(file).data;
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "Error reading from: " + filePath + ", isFromZip: " + isFromZip);
            ContentException contEx = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contEx.setInternalException(t);
            ReaderManager.reportError(contEx);
        }
        return data;
    }

    /**
     * Drops rows whose file is gone and reports a startup verdict. Every record is checked on the
     * calling thread, and those with a null full path or a missing file are deleted by key. The
     * verdict is true when every deletion succeeds or there was nothing to delete. An exception
     * during the scan reports false.
     */
    @Override
    public void dbCleanup(ReaderManager.StartupListener startupListener) {
        try {
            List<CachedObject> all = mCacheDatabase.cacheDao().getAllCachedObjects();
            List<CachedObject> casualties = new ArrayList<>();
            for (CachedObject obj : all) {
                String fullPath = obj.getFullPath();
                if (fullPath != null) {
                    File file = new File(fullPath);
                    if (!file.exists()) {
                        casualties.add(obj);
                    }
                } else {
                    casualties.add(obj);
                }
            }

            // A plain list is enough because deleteCachedRecordByKey calls back before returning,
            // so every add happens on this thread during the loop.
            final List<Boolean> deleted = new ArrayList<>();

            if (!casualties.isEmpty()) {
                for (CachedObject casualty : casualties) {
                    deleteCachedRecordByKey(casualty.getKey(), new CacheDaoListener() {
                        @Override
                        public void success(CachedObject cached) {
                            try {

                                // Example: three casualties whose second deletion fails fill the
                                // list as true, false, true. The third callback sees size 3 and
                                // reports !contains(false), which is false.
                                deleted.add(true);
                                if (deleted.size() == casualties.size()) {
                                    if (startupListener != null) {
                                        startupListener.startupVerdict(!deleted.contains(false));
                                    }
                                }

                            } catch (Throwable t) {
                                ContentException exc = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                exc.setInternalException(t);
                                ReaderManager.reportError(exc);
                            }
                        }

                        @Override
                        public void failure(String msg, ContentException exc) {
                            try {

                                deleted.add(false);
                                // Any failed deletion makes the verdict false, whichever answers
                                // last.
                                if (deleted.size() == casualties.size()) {
                                    if (startupListener != null) {
                                        startupListener.startupVerdict(false);
                                    }
                                }

                            } catch (Throwable t) {
                                ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                exception.setInternalException(t);
                                ReaderManager.reportError(exception);
                            }
                        }
                    });
                }
            } else if (startupListener != null) {//No casualties found
                startupListener.startupVerdict(true);
            }
        } catch (Throwable t) {
            ContentException contEx = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contEx.setInternalException(t);
            ReaderManager.reportError(contEx);
            if (startupListener != null) {
                startupListener.startupVerdict(false);
            }
        }
    }
}
