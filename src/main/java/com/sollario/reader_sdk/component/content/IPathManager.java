package com.sollario.reader_sdk.component.content;

import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.PageCollection;

/**
 * Where the reader keeps its files. Every directory returned ends with "/".
 */
public interface IPathManager {
    /** Content kept until removed (downloaded or bookmarked editions, saved configs). */
    String getPersistentCacheDir();
    /** Content that may be cleaned up. */
    String getTempCacheDir();
    /** The temporary directory of one edition of a publication. */
    String getTempDirFor(String publicationId, String editionGuid);
    /** Where the collection's files are now. */
    String getCurrentPathForContent(PageCollection collection);
    /** Where the page's files are now (its own folder, else its edition's temporary one). */
    String getCurrentPathForContent(BaseReaderPage page);
    /**
     * Where the collection's files go when its downloaded flag flips (a download or a removal):
     * persistent when it becomes downloaded or is bookmarked.
     */
    String getUpdatedPathForContent(PageCollection collection);
}
