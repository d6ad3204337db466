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

import java.util.List;

/**
 * Gets reader content (config, editions, pages, images, zips) from the cache, the database and
 * the content server, and keeps it.
 */
public interface IContentManager {

    interface IContentListener<T> {
        void deliverContent(T content);
        void failed(ContentException exception);
    }

    interface IContentListListener<T> {
        void deliverContent(T list);
        void failed(ContentException exception);
    }

    interface IContentProgressListener extends IContentListener<IContent> {
        void progressUpdate(String url, int progress, PSEditionManager.PSDownloadState state);
    }

    void getConfig(String configEndpoint, IContentListener<PSConfig> listener);

    void getFeed(String url, ContentOptions options, IContentListener<Feed> listener);
    void getFeed(String url, IContentListener<Feed> listener);

    void getEdition(String editionGuid, IContentListener<PageCollection> listener);

    void getEdition(String editionGuid, ContentOptions options, IContentListener<PageCollection> listener);

    /** The edition's popup articles (ReaderEdition.getArticles), then the edition. */
    void getEditionArticlesOnly(PageCollection edition, IContentListener<PageCollection> listener);

    void getEditionListFromDb(boolean downloadedOnly, IContentListListener<List<PageCollection>> listener);

    String getPubGuidForEditionGuid(String editionGuid);

    void getZip(String url, ContentOptions options, IContentProgressListener listener);

    void getImage(String url, IContentListener<ByteContent> listener);

    void getImage(String url, ContentOptions options, IContentListener<ByteContent> listener);

    /** Moves the content's cached file into newPath. */
    void moveContent(IContent content, String newPath, IContentListener<IContent> listener);

    void updatePage(BaseReaderPage page, IContentListener<BaseReaderPage> listener);

    /** Drops the large download with this id and its temporary file. */
    void deleteTempZip(long downloadId, IContentListener<IContent> listener);

    /** Drops stored editions whose content folder is gone; answers true when done. */
    void dbCleanup(ReaderManager.StartupListener listener);
}
