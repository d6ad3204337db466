/*
 * Takes a downloaded edition feed, parses it into a page collection, merges it into any stored
 * edition with the same id, applies the caller's bookmark and download flags, and stores the
 * result. It then either hands the edition to the wrapped listener or, for the popup page type,
 * passes it on to article downloading. Parse failures become PARSE_FAILED, a missing page list
 * becomes CACHE_ERROR, and any throwable goes to the content manager's onError.
 */
package com.sollario.reader_sdk.component.content;

import android.text.TextUtils;

import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.parser.content.ReaderEditionParser;

import java.util.List;

class EditionFeedListener implements IContentManager.IContentListener<Feed> {
    final PSContentManager contentManager;
    final String editionGuid;
    final ContentOptions options;
    final IContentManager.IContentListener contentListener;


    EditionFeedListener(PSContentManager manager, String editionGuid, ContentOptions options, IContentManager.IContentListener listener) {
        this.contentManager = manager;
        this.editionGuid = editionGuid;
        this.options = options;
        this.contentListener = listener;

    }

    @Override
    public void deliverContent(Feed feed) {
        try {
            // The guid is set before the parser is built from the feed, so the parser gets a feed
            // that already carries the requested id.
            feed.setId(editionGuid);
            ReaderEditionParser parser = new ReaderEditionParser(feed);
            // Pages are parsed only when a page type was asked for; TextUtils.isEmpty treats null
            // and "" alike.
            parser.setParsePages(!TextUtils.isEmpty(options.pageType));
            Object parsedObject = contentManager.mParserManager.parse(parser, feed.getContent(), null);
            if ((parsedObject instanceof PageCollection)) {
                PageCollection collection = (PageCollection) parsedObject;
                // A stored edition with the parsed id takes in the new content, which keeps its
                // stored state; with none stored, the parsed collection itself becomes the
                // edition.
                PageCollection edition = contentManager.mReaderEditionDao.getEdition(collection.getId());
                contentManager.checkReaderPages(collection, PSContentManager.PAGE_TYPE_NORMAL);
                if (edition != null) {
                    edition.addContent(collection);
                } else {
                    edition = collection;
                }
                List<BaseReaderPage> pages = edition.getPages();
                if ((edition == null) || (pages == null)) {
                    contentListener.failed(new ContentException(ContentException.Reason.CACHE_ERROR, PSContentManager.TAG));
                } else {
                    if (pages != null) {
                        for (BaseReaderPage page : pages) {
                            // Every page inherits the edition's from-cache flag, so per-page state
                            // matches the edition, and keeps its stored file and flags.
                            page.setIsFromCache(edition.isFromCache());
                            contentManager.keepStoredPage(page);
                        }
                    }
                    // Only flags the caller set override the edition; for example, bookmarked TRUE
                    // with downloaded null sets just the bookmark and leaves the download state as
                    // stored.
                    if (this.options != null) {
                        if (this.options.bookmarked != null) {
                            edition.setIsBookmarked(this.options.bookmarked);
                        }
                        if (this.options.downloaded != null) {
                            edition.setIsDownloaded(this.options.downloaded);
                        }
                    }
                    // The edition is stored before it is delivered or its articles are downloaded,
                    // and the listener goes along for that step.
                    contentManager.insertEditionIfNeeded(edition, pages, PSContentManager.PAGE_TYPE_NORMAL, this.contentListener);
                    // For the popup page type, delivery is left to downloadEditionArticles, so the
                    // listener is not called here.
                    if (PSContentManager.PAGE_TYPE_POPUP.equals(this.options.pageType)) {
                        contentManager.downloadEditionArticles(editionGuid, this.options, edition, pages, this.contentListener);
                    } else {
                        contentListener.deliverContent(edition);
                    }
                }
            } else {
                contentListener.failed(new ContentException(ContentException.Reason.PARSE_FAILED, PSContentManager.TAG));
            }
        } catch (Throwable e) {
            // This also catches throwables from the listener's own callbacks and reports them with
            // the feed.
            contentManager.onError(feed, e, contentListener);
        }
    }

    @Override
    public void failed(ContentException exception) {
        // An error is forwarded only if a listener is set; a throwable from the listener goes to
        // onError with no feed.
        try {
            if (this.contentListener != null) {
                contentListener.failed(exception);
            }
            return;
        } catch (Throwable e) {
            contentManager.onError(null, e, contentListener);
        }
    }
}
