package com.sollario.reader_sdk.component.object.content;

import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;

import java.nio.charset.StandardCharsets;

/**
 * A downloaded text feed (JSON config, edition feed, page list): the text and where it came from.
 */
public class Feed extends BaseContent {

    private String mText;

    /**
     * Unlike ByteContent, the id is not taken from the cache key and stays at its default.
     */
    public Feed(CachedObject cachedObject) {
        if (cachedObject != null) {
            setKey(cachedObject.getKey());
            setUrl(cachedObject.getUrl());
            setContentDir(cachedObject.getDirPath());
            setFileName(cachedObject.getFilename());
            setIsFromZip(cachedObject.isFromZip());
            setIsFromCache(cachedObject.isFromCache());
            // The bytes are decoded as UTF-8. With no data the text stays null.
            if (cachedObject.data != null) {
                mText = new String(cachedObject.data, StandardCharsets.UTF_8);
            }
        }
    }

    /** The feed's text. */
    public String getContent() {
        return mText;
    }
}
