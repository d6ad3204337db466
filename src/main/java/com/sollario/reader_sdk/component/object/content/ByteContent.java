package com.sollario.reader_sdk.component.object.content;

import android.net.Uri;

import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;

import java.io.File;

/**
 * Raw bytes (an image, a zip, a page file) as downloaded or read from the cache.
 */
public class ByteContent extends SimpleContent<byte[]> {

    public ByteContent() {
    }

    public ByteContent(CachedObject cachedObject) {
        // A null cached object leaves empty content with no bytes and a null path.
        if (cachedObject != null) {
            // Id and key are both the cache key.
            setId(cachedObject.getKey());
            setKey(cachedObject.getKey());
            setUrl(cachedObject.getUrl());
            setContentDir(cachedObject.getDirPath());
            setFileName(cachedObject.getFilename());
            setIsFromZip(cachedObject.isFromZip());
            setIsFromCache(cachedObject.isFromCache());
            setContent(cachedObject.data);
        }
    }

    /** Where the bytes are on disk, as a file uri string (null when not on disk). */
    public String getZipLocation() {
        String path = getFullPath();
        return path != null ? Uri.fromFile(new File(path)).toString() : null;
    }
}
