package com.sollario.reader_sdk.component.content;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.content.SimpleContent;

import androidx.lifecycle.LiveData;

import java.util.List;

/**
 * Gets reader content (config, editions, pages, images, zips) from the cache, the database and
 * the content server, and keeps it.
 */
public interface IContentManager {

    /**
     * How one request answers: deliverContent with the result, or failed with a ContentException
     * giving the reason.
     */
    interface IContentListener<T> {
        void deliverContent(T content);
        void failed(ContentException exception);
    }

    /**
     * The same two outcomes as IContentListener, for requests that answer with a whole list.
     */
    interface IContentListListener<T> {
        void deliverContent(T list);
        void failed(ContentException exception);
    }

    /**
     * Also told the download progress for url; getZip's listener gets these updates while the
     * download runs.
     */
    interface IContentProgressListener extends IContentListener<IContent> {
        void progressUpdate(String url, int progress, PSEditionManager.PSDownloadState state);
    }

    /**
     * An empty configEndpoint falls back to the endpoint manager's config endpoint; a value
     * without an http(s) scheme is read as a local folder holding config.json.
     */
    void getConfig(String configEndpoint, IContentListener<? super PSConfig> listener);

    void getFeed(String url, ContentOptions options, IContentListener<Feed> listener);
    /**
     * The same as the options variant, with a fresh ContentOptions.
     */
    void getFeed(String url, IContentListener<Feed> listener);

    void getEdition(String editionGuid, IContentListener<PageCollection> listener);

    /**
     * An empty options.pageType is taken as the normal page type.
     */
    void getEdition(String editionGuid, ContentOptions options, IContentListener<PageCollection> listener);

    /** The edition, taken as cacheStrategy says (null: the default strategy). */
    void getEdition(String editionGuid, String cacheStrategy, IContentListener<PageCollection> listener);

    /** The edition's popup articles (ReaderEdition.getArticles), then the edition. */
    void getEditionArticlesOnly(PageCollection edition, IContentListener<PageCollection> listener);

    void getEditionListFromDb(boolean downloadedOnly, IContentListListener<List<PageCollection>> listener);

    /**
     * Answered from the database on the calling thread, not through a listener.
     */
    String getPubGuidForEditionGuid(String editionGuid);

    void getZip(String url, ContentOptions options, IContentProgressListener listener);

    void getImage(String url, IContentListener<ByteContent> listener);

    void getImage(String url, ContentOptions options, IContentListener<ByteContent> listener);

    /** Moves the content's cached file into newPath. */
    void moveContent(IContent content, String newPath, IContentListener<IContent> listener);

    /**
     * Stores (inserts or replaces) the page on a background task, then delivers the same page
     * object; insertPage does the same.
     */
    void updatePage(BaseReaderPage page, IContentListener<BaseReaderPage> listener);

    /** Stores the page (its bookmark and download flags with it). */
    void insertPage(BaseReaderPage page, IContentListener<BaseReaderPage> listener);

    /** The page's file (its PDF): from the cache when held there, else from the server. */
    void getPageContent(BaseReaderPage page, IContentListener<SimpleContent<?>> listener);

    /**
     * pageType goes into the download options in place of the page's own type.
     */
    void getPageContent(BaseReaderPage page, String pageType, IContentListener<SimpleContent<?>> listener);

    /** The stored page options.pageId (of type options.pageType) of the edition uniqueId. */
    void getPageFromDb(String uniqueId, ContentOptions options, IContentListener<BaseReaderPage> listener);

    /** The stored pages with these ids, in page order. */
    void getPageListFromDb(List<String> pageIds, ContentOptions options, IContentListListener<List<? extends BaseReaderPage>> listener);

    /** Stops delivering what is being fetched from this url. */
    void cancel(String url);

    /** The stored edition, told again each time it changes. */
    LiveData<PageCollection> getDistinctLiveEdition(String editionGuid, ContentOptions options);

    /** The stored page options.pageId, told again each time it changes. */
    LiveData<ReaderPage> getDistinctLivePage(ContentOptions options);

    /** Drops the large download with this id and its temporary file. */
    void deleteTempZip(long downloadId, IContentListener<IContent> listener);

    /** Drops stored editions whose content folder is gone; answers true when done. */
    void dbCleanup(ReaderManager.StartupListener listener);
}
