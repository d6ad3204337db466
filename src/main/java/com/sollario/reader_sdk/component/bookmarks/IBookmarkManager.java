/*
 * Declares the single operation that flips a page's bookmark or saved state within an edition and
 * reports the stored page to a listener.
 */
package com.sollario.reader_sdk.component.bookmarks;

import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.PageCollection;

/**
 * Bookmarks pages of an edition.
 */
public interface IBookmarkManager {
    void toggleBookmark(BaseReaderPage page, PageCollection edition, boolean isBookmark, IContentManager.IContentListener<BaseReaderPage> listener);
}
