package com.sollario.downloads.cache;

/**
 * Names of the files the download cache keeps its entries in.
 */
public class BufferedDiskBasedCache {

    /** A file name for a cache key (url or etag): the hashes of the key's two halves. */
    public static String getFilenameForKey(String key) {
        int firstHalfLength = key.length() / 2;
        String localFilename = String.valueOf(key.substring(0, firstHalfLength).hashCode());
        localFilename += String.valueOf(key.substring(firstHalfLength).hashCode());
        return localFilename;
    }
}
