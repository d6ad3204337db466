package com.sollario.reader_sdk.component.object.content;

/**
 * A piece of reader content: an edition, a page, a feed or plain bytes, with where it came from
 * (url) and where it is kept (contentDir + fileName).
 */
public interface IContent {
    /**
     * Never null in BaseContent, where an unset id is the empty string.
     */
    String getId();
    String getKey();
    String getUrl();
    String getContentDir();
    String getFileName();
    String getFullPath();
    boolean isFromCache();
}
