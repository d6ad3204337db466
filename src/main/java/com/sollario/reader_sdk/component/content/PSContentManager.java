package com.sollario.reader_sdk.component.content;

import android.app.Application;
import android.net.Uri;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.config.IConfigManager;
import com.sollario.reader_sdk.component.downloads2.IDownloadsManager;
import com.sollario.reader_sdk.component.downloads2.IEndpointManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.PageGroups;
import com.sollario.reader_sdk.component.object.content.PopupPage;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.content.SimpleContent;
import com.sollario.reader_sdk.component.encryption.PSEncryptionManager;
import com.sollario.reader_sdk.component.object.db.ContentDatabase;
import com.sollario.reader_sdk.component.object.db.dao.PageDao;
import com.sollario.reader_sdk.component.object.db.dao.ReaderEditionDao;
import com.sollario.reader_sdk.component.parser.IParserManager;
import com.sollario.reader_sdk.component.parser.content.ReaderEditionParser;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.utilities.FileManipUtils;
import com.sollario.utilities.NetworkUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Content from the cache, the database (ContentDatabase) and the content server. Downloads are
 * registered per url against the download listener that serves them (PSContentManager$6 for
 * bytes, $7 for feeds); the listener looks up the caller's listener when the download answers.
 * Editions are parsed (EditionFeedListener, after a cache lookup by $14 when the cache is preferred or there is
 * no network), stored when their pages changed (mEditionHashes), and delivered. The numbered
 * classes are this class's callbacks, so this class declares no anonymous classes.
 */
public class PSContentManager implements IContentManager {

    static final String TAG = "PS_" + PSContentManager.class.getSimpleName();

    static final String PAGE_TYPE_NORMAL = "normal";
    static final String PAGE_TYPE_POPUP = "popup";

    final Application mApplication;
    final IEndpointManager mEndpointManager;
    final IDownloadsManager mDownloadsManager;
    final IParserManager mParserManager;
    final IPathManager mPathManager;
    final ICacheManager mCacheManager;
    final IConfigManager mConfigManager;
    final ReaderEditionDao mReaderEditionDao;
    final PageDao mPageDao;

    /** Hash of each edition's pages as last stored, by getEditionHashKey. */
    final Map<String, Integer> mEditionHashes = new ConcurrentHashMap<>();

    /** url -> (download listener serving it -> the caller's listener). */
    private final Map<String, Map<IDownloadsManager.IDownloaderListener, IContentListener>> mContentListeners = new ConcurrentHashMap<>();

    public PSContentManager(Application application, IEndpointManager endpointManager, IDownloadsManager downloadsManager, IParserManager parserManager, IPathManager pathManager, ICacheManager cacheManager, IConfigManager configManager) {
        mApplication = application;
        mEndpointManager = endpointManager;
        mDownloadsManager = downloadsManager;
        mParserManager = parserManager;
        mPathManager = pathManager;
        mCacheManager = cacheManager;
        mConfigManager = configManager;
        ContentDatabase database = ContentDatabase.create(application);
        mReaderEditionDao = database.readerEditionDao();
        mPageDao = database.pageDao();
    }

    // ---- config and feeds

    @Override
    public void getConfig(String configEndpoint, IContentListener<? super PSConfig> listener) {
        try {
            String endpoint = !TextUtils.isEmpty(configEndpoint) ? configEndpoint : mEndpointManager.getConfigEndpoint().toString();
            String scheme = Uri.parse(endpoint).getScheme();
            IContentListener<Feed> configListener = new PSContentManager$10(this, configEndpoint, scheme, listener);
            if (!TextUtils.isEmpty(scheme) && scheme.startsWith("http")) {
                getFeed(endpoint, new ContentOptions(), configListener);
            } else {
                // a local content folder holding config.json
                String text = FileManipUtils.loadFileAsString(mApplication, new File(endpoint, "config.json").getPath());
                if (text == null) {
                    listener.failed(new ContentException(ContentException.Reason.FILE_NOT_FOUND, TAG));
                    return;
                }
                CachedObject local = new CachedObject();
                local.data = text.getBytes(StandardCharsets.UTF_8);
                configListener.deliverContent(new Feed(local));
            }
        } catch (Throwable e) {
            onError(null, e, listener);
        }
    }

    @Override
    public void getFeed(String url, IContentListener<Feed> listener) {
        getFeed(url, new ContentOptions(), listener);
    }

    @Override
    public void getFeed(String url, ContentOptions options, IContentListener<Feed> listener) {
        try {
            IDownloadsManager.IDownloaderListener downloadListener = new PSContentManager$7(this, listener);
            addContentListener(url, downloadListener, listener);
            mDownloadsManager.download(mApplication, url, options, downloadListener);
        } catch (Throwable e) {
            onError(null, e, listener);
        }
    }

    // ---- editions

    @Override
    public void getEdition(String editionGuid, IContentListener<PageCollection> listener) {
        getEdition(editionGuid, new ContentOptions(), listener);
    }

    @Override
    public void getEdition(String editionGuid, ContentOptions contentOptions, IContentListener<PageCollection> listener) {
        try {
            ContentOptions options = new ContentOptions(contentOptions);
            if (TextUtils.isEmpty(options.pageType)) {
                options.pageType = PAGE_TYPE_NORMAL;
            }
            Uri uri = mEndpointManager.getEditionEndpoint(editionGuid, options.lastModified);
            IContentListener<Feed> editionListener = new EditionFeedListener(this, editionGuid, options, listener);
            if (ContentOptions.PREFER_CACHE.equals(options.cacheStrategy) || !NetworkUtils.isConnected(mApplication)) {
                mCacheManager.getCachedObjectByUrl(uri.toString(), new PSContentManager$14(this, editionListener, null, listener, uri, options));
            } else {
                getFeed(uri.toString(), options, editionListener);
            }
        } catch (Throwable e) {
            onError(null, e, listener);
        }
    }

    @Override
    public void getEdition(String editionGuid, String cacheStrategy, IContentListener<PageCollection> listener) {
        ContentOptions options = new ContentOptions();
        if (!TextUtils.isEmpty(cacheStrategy)) {
            options.cacheStrategy = cacheStrategy;
        }
        getEdition(editionGuid, options, listener);
    }

    @Override
    public void getEditionArticlesOnly(PageCollection edition, IContentListener<PageCollection> listener) {
        ContentOptions options = new ContentOptions();
        options.pageType = PAGE_TYPE_POPUP;
        downloadEditionArticles(edition.getEditionGuid(), options, edition, edition.getPages(), listener);
    }

    @Override
    public void getEditionListFromDb(boolean downloadedOnly, IContentListListener<List<PageCollection>> listener) {
        PSThreadManager.getInstance().submitSingleThreadTask(() -> {
            try {
                listener.deliverContent(new ArrayList<>(mReaderEditionDao.getEditions(downloadedOnly)));
            } catch (Throwable e) {
                ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
            }
        }, "getEditionListFromDb");
    }

    @Override
    public String getPubGuidForEditionGuid(String editionGuid) {
        return mReaderEditionDao.getPubGuidForEditionGuid(editionGuid);
    }

    String getEditionHashKey(String editionGuid, String pageType) {
        return editionGuid + "_" + pageType;
    }

    /** Gives the collection's pages what they take from it: edition, page type, time, folder. */
    void checkReaderPages(PageCollection collection, String pageType) {
        List<BaseReaderPage> pages = collection.getPages();
        if (pages == null) {
            return;
        }
        String contentDir = mPathManager.getCurrentPathForContent(collection);
        for (BaseReaderPage page : pages) {
            page.setEditionGuid(collection.getEditionGuid());
            if (TextUtils.isEmpty(page.getPageType())) {
                page.setPageType(pageType);
            }
            if (page.getLastModified() == 0) {
                page.setLastModified(collection.getLastModified());
            }
            if (TextUtils.isEmpty(page.getContentDir())) {
                page.setContentDir(contentDir);
            }
            if (TextUtils.isEmpty(page.getUrl()) && page instanceof ReaderPage) {
                page.setUrl(mEndpointManager.getPdfEndpoint(page, page.getLastModified()).toString());
            }
        }
    }

    /** Gives a freshly parsed page what only its stored copy holds: its file and its bookmark and saved flags. */
    void keepStoredPage(BaseReaderPage page) {
        BaseReaderPage stored = page instanceof PopupPage ? mPageDao.getPopupPage(page.getId()) : mPageDao.getReaderPage(page.getId());
        if (stored == null) {
            return;
        }
        if (TextUtils.isEmpty(page.getFileName()) && !TextUtils.isEmpty(stored.getFileName())) {
            page.setFileName(stored.getFileName());
            page.setContentDir(stored.getContentDir());
            page.setKey(stored.getKey());
            page.setIsFromZip(stored.isFromZip());
        }
        page.setIsBookmarked(page.isBookmarked() || stored.isBookmarked());
        page.setIsDownloaded(page.isDownloaded() || stored.isDownloaded());
    }

    /** Stores the edition and its pages when they differ from what was stored last. */
    void insertEditionIfNeeded(PageCollection edition, List<BaseReaderPage> pages, String pageType, IContentListener listener) {
        final int hash = hashOf(edition, pages);
        final String key = getEditionHashKey(edition.getEditionGuid(), pageType);
        Integer stored = mEditionHashes.get(key);
        if (stored != null && stored == hash) {
            return;
        }
        PSThreadManager.getInstance().submitSingleThreadTask(() -> {
            try {
                if (edition instanceof ReaderEdition) {
                    if (mReaderEditionDao.insert((ReaderEdition) edition) == -1) {
                        mReaderEditionDao.update((ReaderEdition) edition);
                    }
                }
                if (pages != null) {
                    for (BaseReaderPage page : pages) {
                        storePage(page);
                    }
                }
                mEditionHashes.put(key, hash);
            } catch (Throwable e) {
                onError(edition, e, listener);
            }
        }, "insertEdition " + edition.getEditionGuid());
    }

    /**
     * Fetches the edition's popup list (the pages of its popupListUrl feed) as its articles,
     * stores them, and delivers the edition. An edition without a popup list is delivered as is.
     */
    void downloadEditionArticles(String editionGuid, ContentOptions options, PageCollection edition, List<BaseReaderPage> pages, IContentListener listener) {
        String popupListUrl = edition instanceof ReaderEdition ? ((ReaderEdition) edition).getPopupListUrl() : null;
        if (TextUtils.isEmpty(popupListUrl)) {
            listener.deliverContent(edition);
            return;
        }
        getFeed(popupListUrl, options, new ArticlesListener(editionGuid, (ReaderEdition) edition, listener));
    }

    /** Turns a popup list feed into the edition's articles. */
    private class ArticlesListener implements IContentListener<Feed> {
        private final String mEditionGuid;
        private final ReaderEdition mEdition;
        private final IContentListener mListener;

        ArticlesListener(String editionGuid, ReaderEdition edition, IContentListener listener) {
            mEditionGuid = editionGuid;
            mEdition = edition;
            mListener = listener;
        }

        @Override
        public void deliverContent(Feed feed) {
            try {
                feed.setId(mEditionGuid);
                ReaderEditionParser parser = new ReaderEditionParser(feed);
                parser.setParsePages(true);
                Object parsed = mParserManager.parse(parser, feed.getContent(), null);
                if (!(parsed instanceof PageCollection) || ((PageCollection) parsed).getPages() == null) {
                    mListener.failed(new ContentException(ContentException.Reason.INVALID_ARTICLES, TAG));
                    return;
                }
                List<PopupPage> articles = new ArrayList<>();
                for (BaseReaderPage page : ((PageCollection) parsed).getPages()) {
                    PopupPage article = new PopupPage();
                    article.setId(page.getId());
                    article.setEditionGuid(mEditionGuid);
                    article.setPageNum(page.getPageNum());
                    article.setPageId(page.getPageId());
                    article.setIosPid(page.getIosPid());
                    article.setDisplayName(page.getDisplayName());
                    article.setUrl(page.getUrl());
                    article.setThumbnailUrl(page.getThumbnailUrl());
                    article.setLastModified(page.getLastModified());
                    article.setPageType(PAGE_TYPE_POPUP);
                    keepStoredPage(article);
                    articles.add(article);
                }
                mEdition.setArticles(new PageGroups(articles));
                insertEditionIfNeeded(mEdition, new ArrayList<>(articles), PAGE_TYPE_POPUP, mListener);
                mListener.deliverContent(mEdition);
            } catch (Throwable e) {
                onError(feed, e, mListener);
            }
        }

        @Override
        public void failed(ContentException exception) {
            mListener.failed(exception);
        }
    }

    // ---- pages, images, zips

    @Override
    public void getZip(String url, ContentOptions options, IContentProgressListener listener) {
        getBytes(url, options, listener);
    }

    @Override
    public void getImage(String url, IContentListener<ByteContent> listener) {
        getImage(url, new ContentOptions(), listener);
    }

    @Override
    public void getImage(String url, ContentOptions options, IContentListener<ByteContent> listener) {
        getBytes(url, options, listener);
    }

    private void getBytes(String url, ContentOptions options, IContentListener listener) {
        try {
            IDownloadsManager.IDownloaderListener downloadListener = new PSContentManager$6(this, listener);
            addContentListener(url, downloadListener, listener);
            mDownloadsManager.download(mApplication, url, options, downloadListener);
        } catch (Throwable e) {
            onError(null, e, listener);
        }
    }

    @Override
    public void moveContent(final IContent content, final String newPath, final IContentListener<IContent> listener) {
        if (content instanceof BaseReaderPage || content instanceof PageCollection) {
            mCacheManager.getCachedObjectByUrl(content.getUrl(), new MoveListener(content, newPath, listener));
        } else if (listener != null) {
            listener.failed(new ContentException(ContentException.Reason.INVALID_URL, TAG));
        }
    }

    /** Moves a page's or edition's cached file once its record is found. */
    private class MoveListener implements ICacheManager.CacheDaoListener {
        private final IContent mContent;
        private final String mNewPath;
        private final IContentListener<IContent> mListener;

        MoveListener(IContent content, String newPath, IContentListener<IContent> listener) {
            mContent = content;
            mNewPath = newPath;
            mListener = listener;
        }

        @Override
        public void success(CachedObject cached) {
            if (mContent instanceof PageCollection) {
                ((PageCollection) mContent).setContentDir(mNewPath);
                mCacheManager.updateCache(cached, mNewPath, new PSContentManager$2(PSContentManager.this, (PageCollection) mContent, mListener));
            } else {
                ((BaseReaderPage) mContent).setContentDir(mNewPath);
                mCacheManager.updateCache(cached, mNewPath, new PSContentManager$1(PSContentManager.this, mListener, (BaseReaderPage) mContent));
            }
        }

        @Override
        public void failure(String msg, ContentException exc) {
            if (mListener != null) {
                mListener.failed(new ContentException(ContentException.Reason.MISSING_CACHE, msg, TAG));
            }
        }
    }

    @Override
    public void updatePage(final BaseReaderPage page, final IContentListener<BaseReaderPage> listener) {
        PSThreadManager.getInstance().submitSingleThreadTask(() -> {
            try {
                storePage(page);
                if (listener != null) {
                    listener.deliverContent(page);
                }
            } catch (Throwable e) {
                onError(page, e, listener);
            }
        }, "updatePage " + page.getId());
    }

    @Override
    public void insertPage(BaseReaderPage page, IContentListener<BaseReaderPage> listener) {
        updatePage(page, listener);
    }

    @Override
    public void getPageContent(BaseReaderPage page, IContentListener<SimpleContent<?>> listener) {
        getPageContent(page, page.getPageType(), listener);
    }

    @Override
    public void getPageContent(final BaseReaderPage page, String pageType, final IContentListener<SimpleContent<?>> listener) {
        try {
            final String url = !TextUtils.isEmpty(page.getUrl()) ? page.getUrl() : mEndpointManager.getPdfEndpoint(page, page.getLastModified()).toString();
            final ContentOptions options = new ContentOptions();
            options.pageType = pageType;
            options.pageId = page.getId();
            options.lastModified = page.getLastModified();
            options.requestedPath = page.getContentDir();
            final IContentListener<ByteContent> pageListener = new IContentListener<ByteContent>() {
                @Override
                public void deliverContent(ByteContent content) {
                    try {
                        if (page.isEncrypted()) {
                            String key = PSEncryptionManager.getDecryptionKey(PSEncryptionManager.getPageGuidFromUri(url));
                            content.setContent(ReaderManager.getInstance().getEncryptionManager().decryptImage(content.getContent(), key));
                        }
                        listener.deliverContent(content);
                    } catch (Throwable e) {
                        listener.failed(new ContentException(ContentException.Reason.DECRYPTION_FAILED, TAG, e));
                    }
                }

                @Override
                public void failed(ContentException exception) {
                    listener.failed(exception);
                }
            };
            // cache first: a stored copy that has not expired (or any, offline), else the server
            mCacheManager.getCachedObjectByUrl(url, new ICacheManager.CacheDaoListener() {
                @Override
                public void success(CachedObject cached) {
                    try {
                        if (cached != null && (!cached.isExpired() || !NetworkUtils.isConnected(mApplication))) {
                            if (cached.data == null && !TextUtils.isEmpty(cached.getDirPath())) {
                                cached.data = mCacheManager.getCachedBytesFromDisk(cached);
                            }
                            if (cached.data != null) {
                                cached.setIsFromCache(true);
                                pageListener.deliverContent(new ByteContent(cached));
                                return;
                            }
                        }
                    } catch (Throwable e) {
                        ReaderManager.reportError(new ContentException(ContentException.Reason.CACHE_ERROR, TAG, e));
                    }
                    getBytes(url, options, pageListener);
                }

                @Override
                public void failure(String msg, ContentException exception) {
                    getBytes(url, options, pageListener);
                }
            });
        } catch (Throwable e) {
            onError(page, e, listener);
        }
    }

    @Override
    public void getPageFromDb(final String uniqueId, final ContentOptions options, final IContentListener<BaseReaderPage> listener) {
        PSThreadManager.getInstance().submitSingleThreadTask(() -> {
            try {
                BaseReaderPage page = PAGE_TYPE_POPUP.equals(options.pageType) ? mPageDao.getPopupPage(options.pageId) : mPageDao.getReaderPage(options.pageId);
                listener.deliverContent(page);
            } catch (Throwable e) {
                onError(null, e, listener);
            }
        }, "getPageFromDb " + options.pageId);
    }

    @Override
    public void getPageListFromDb(final List<String> pageIds, ContentOptions options, final IContentListListener<List<? extends BaseReaderPage>> listener) {
        PSThreadManager.getInstance().submitSingleThreadTask(() -> {
            try {
                listener.deliverContent(PAGE_TYPE_POPUP.equals(options.pageType) ? mPageDao.getPopupPages(pageIds) : mPageDao.getReaderPages(pageIds));
            } catch (Throwable e) {
                ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
            }
        }, "getPageListFromDb");
    }

    @Override
    public void cancel(String url) {
        mContentListeners.remove(url);
        mDownloadsManager.cancelDownload(url);
    }

    @Override
    public LiveData<PageCollection> getDistinctLiveEdition(String editionGuid, ContentOptions options) {
        return Transformations.distinctUntilChanged((LiveData<PageCollection>) (LiveData) mReaderEditionDao.getLiveEdition(editionGuid));
    }

    @Override
    public LiveData<ReaderPage> getDistinctLivePage(ContentOptions options) {
        return Transformations.distinctUntilChanged(mPageDao.getLiveReaderPage(options.pageId));
    }

    private void storePage(BaseReaderPage page) {
        if (page instanceof PopupPage) {
            mPageDao.upsertPopupPage((PopupPage) page);
        } else if (page instanceof ReaderPage) {
            mPageDao.upsertReaderPage((ReaderPage) page);
        }
    }

    @Override
    public void deleteTempZip(long downloadId, IContentListener<IContent> listener) {
        mDownloadsManager.cancelDownload(String.valueOf(downloadId), true);
        if (listener != null) {
            listener.deliverContent(null);
        }
    }

    @Override
    public void dbCleanup(final ReaderManager.StartupListener listener) {
        PSThreadManager.getInstance().submitSingleThreadTask(() -> {
            boolean success = true;
            try {
                for (ReaderEdition edition : mReaderEditionDao.getEditions(false)) {
                    String dir = edition.getContentDir();
                    if (!TextUtils.isEmpty(dir) && !new File(dir).exists()) {
                        mReaderEditionDao.delete(edition);
                    }
                }
                mEditionHashes.clear();
            } catch (Throwable e) {
                ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                success = false;
            }
            if (listener != null) {
                listener.startupVerdict(success);
            }
        }, "contentDbCleanup");
    }

    // ---- listener registry and errors

    private void addContentListener(String url, IDownloadsManager.IDownloaderListener downloadListener, IContentListener listener) {
        mContentListeners.computeIfAbsent(url, k -> new ConcurrentHashMap<>()).put(downloadListener, listener);
    }

    IContentListener getDownloadListener(String url, IDownloadsManager.IDownloaderListener downloadListener) {
        Map<IDownloadsManager.IDownloaderListener, IContentListener> listeners = mContentListeners.get(url);
        return listeners != null ? listeners.get(downloadListener) : null;
    }

    void removeContentListener(String url, IDownloadsManager.IDownloaderListener downloadListener) {
        Map<IDownloadsManager.IDownloaderListener, IContentListener> listeners = mContentListeners.get(url);
        if (listeners != null) {
            listeners.remove(downloadListener);
            if (listeners.isEmpty()) {
                mContentListeners.remove(url, listeners);
            }
        }
    }

    /** Reports an error met while handling content and tells the listener. */
    void onError(IContent content, Throwable e, IContentListener listener) {
        ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG, e);
        ReaderManager.reportError(exception);
        if (listener != null) {
            try {
                listener.failed(exception);
            } catch (Throwable t) {
                ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
            }
        }
    }

    private static int hashOf(PageCollection edition, List<BaseReaderPage> pages) {
        int hash = (int) (edition.getLastModified() ^ (edition.getLastModified() >>> 32));
        hash = 31 * hash + String.valueOf(edition.getUrl()).hashCode();
        hash = 31 * hash + (edition.isBookmarked() ? 1 : 0) + (edition.isDownloaded() ? 2 : 0);
        if (pages != null) {
            for (BaseReaderPage page : pages) {
                hash = 31 * hash + page.getId().hashCode();
                hash = 31 * hash + (page.isBookmarked() ? 1 : 0) + (page.isDownloaded() ? 2 : 0);
            }
        }
        return hash;
    }
}
