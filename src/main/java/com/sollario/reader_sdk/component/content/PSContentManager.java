/*
 * Serves config, feeds, editions, page bytes, images and zips by combining the download manager,
 * the cache manager, the parser manager and the two DAOs of a ContentDatabase. Each download goes
 * through getFeed or getBytes, which register a fresh download listener in mContentListeners under
 * the url before starting it. When the download answers, that listener looks itself up to find the
 * caller's listener, delivers, and unregisters; cancel drops the whole url entry, so later answers
 * find nobody. Database reads and writes run as single-thread tasks on PSThreadManager, and
 * mEditionHashes lets insertEditionIfNeeded skip rewriting an unchanged edition. Unexpected
 * exceptions end in onError, which reports them and fails the caller's listener.
 */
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
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager;
import com.sollario.reader_sdk.component.downloads2.request.GenericRequest;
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
import com.sollario.reader_sdk.component.parser.config.ConfigParser;
import com.sollario.reader_sdk.component.parser.content.ReaderEditionParser;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.util.PSUtils;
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
 * registered per url against the download listener that serves them (ByteDownloadListener for
 * bytes, FeedDownloadListener for feeds); the listener looks up the caller's listener when the
 * download answers. Editions are parsed (EditionFeedListener, after a cache lookup by
 * EditionCacheListener when the cache is preferred or there is no network), stored when their
 * pages changed (mEditionHashes), and delivered.
 */
public class PSContentManager implements IContentManager {

    /**
     * Source tag attached to every ContentException this class raises.
     */
    static final String TAG = "PS_" + PSContentManager.class.getSimpleName();

    /**
     * "normal" is the default page type for editions; "popup" routes page lookups and storage to
     * the popup tables and marks articles.
     */
    static final String PAGE_TYPE_NORMAL = "normal";
    static final String PAGE_TYPE_POPUP = "popup";

    final Application mApplication;
    final IEndpointManager mEndpointManager;
    final IDownloadsManager mDownloadsManager;
    final IParserManager mParserManager;
    final IPathManager mPathManager;
    final ICacheManager mCacheManager;
    final IConfigManager mConfigManager;
    /**
     * Both DAOs come from the ContentDatabase created in the constructor and are used directly for
     * all page and edition storage.
     */
    final ReaderEditionDao mReaderEditionDao;
    final PageDao mPageDao;

    /** Hash of each edition's pages as last stored, by getEditionHashKey. */
    final Map<String, Integer> mEditionHashes = new ConcurrentHashMap<>();

    /** url -> (download listener serving it -> the caller's listener). */
    private final Map<String, Map<IDownloadsManager.IDownloaderListener, IContentListener>> mContentListeners = new ConcurrentHashMap<>();

    /**
     * Keeps the collaborators as given and creates the content database here, so both DAOs exist
     * before any method can query them.
     */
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
            IContentListener<Feed> configListener = new ConfigFeedListener(this, configEndpoint, scheme, listener);
            // startsWith("http") covers both http and https; any other scheme, or none, takes the
            // local file branch.
            if (!TextUtils.isEmpty(scheme) && scheme.startsWith("http")) {
                getFeed(endpoint, new ContentOptions(), configListener);
            } else {
                // a local content folder holding config.json
                String text = FileManipUtils.loadFileAsString(mApplication, new File(endpoint, "config.json").getPath());
                // A missing or unreadable file gives null text and a FILE_NOT_FOUND failure
                // without any parsing.
                if (text == null) {
                    listener.failed(new ContentException(ContentException.Reason.FILE_NOT_FOUND, TAG));
                    return;
                }
                // The file text is wrapped as UTF-8 bytes in a CachedObject so the local config
                // goes through the same ConfigFeedListener parsing as a downloaded one; only its
                // data is set here.
                CachedObject local = new CachedObject();
                local.data = text.getBytes(StandardCharsets.UTF_8);
                configListener.deliverContent(new Feed(local));
            }
        } catch (Throwable e) {
            // No content exists yet, so onError is given null content.
            onError(null, e, listener);
        }
    }

    /**
     * Parses a config feed into a PSConfig and records where it came from before delivering it.
     * The feed's own url is preferred; otherwise the endpoint string the caller passed is set as a
     * url or as a content directory according to its scheme.
     */
    static class ConfigFeedListener implements IContentManager.IContentListener<Feed> {
        final PSContentManager contentManager;
        final String configEndpointString;
        final String scheme;
        final IContentManager.IContentListener contentListener;


        ConfigFeedListener(PSContentManager manager, String configEndpointString, String scheme, IContentManager.IContentListener listener) {
            this.contentManager = manager;
            this.configEndpointString = configEndpointString;
            this.scheme = scheme;
            this.contentListener = listener;

        }

        @Override
        public void deliverContent(Feed feed) {
            try {
                // The third argument to parse is null here; the result type decides between
                // success and failure below.
                Object parsedObject = this.contentManager.mParserManager.parse(new ConfigParser(), feed.getContent(), null);
                // Any other result, null included, is reported as CACHE_ERROR rather than
                // delivered.
                if ((parsedObject instanceof PSConfig)) {
                    PSConfig config = (PSConfig) parsedObject;
                    // When the feed has no url and the caller passed no endpoint, the config is
                    // delivered with neither url nor content dir set.
                    if (!TextUtils.isEmpty(feed.getUrl())) {
                        config.setUrl(feed.getUrl());
                    } else if (!TextUtils.isEmpty(this.configEndpointString)) {
                        // Only http(s) endpoints are urls, anything else is a local content directory
                        if ((TextUtils.isEmpty(scheme)) || (!scheme.startsWith("http"))) {
                            config.setContentDir(this.configEndpointString);
                        } else {
                            config.setUrl(this.configEndpointString);
                        }
                    }
                    this.contentListener.deliverContent(config);
                    return;
                }
                this.contentListener.failed(new ContentException(ContentException.Reason.CACHE_ERROR, PSContentManager.TAG));
                return;
            } catch (Throwable e) {
                this.contentManager.onError(feed, e, this.contentListener);
            }
        }

        @Override
        public void failed(ContentException exception) {
            // A failure is passed on unchanged; if the caller's failed itself throws, onError
            // calls failed once more and reports any second throw.
            try {
                this.contentListener.failed(exception);
                return;
            } catch (Throwable e) {
                this.contentManager.onError(null, e, this.contentListener);
            }
        }
    }

    @Override
    public void getFeed(String url, IContentListener<Feed> listener) {
        // Default options: a new ContentOptions with its own defaults.
        getFeed(url, new ContentOptions(), listener);
    }

    @Override
    public void getFeed(String url, ContentOptions options, IContentListener<Feed> listener) {
        // A new FeedDownloadListener per call keys this caller's entry, so two callers of one url
        // each get their own answer. Registration comes before download so that an answer arriving
        // during the download call still finds the listener.
        try {
            IDownloadsManager.IDownloaderListener downloadListener = new FeedDownloadListener(this, listener);
            addContentListener(url, downloadListener, listener);
            mDownloadsManager.download(mApplication, url, options, downloadListener);
        } catch (Throwable e) {
            onError(null, e, listener);
        }
    }

    /**
     * Relays one feed download to the caller's listener found in the registry.
     * internalContentListener is only used to report exceptions thrown while relaying.
     */
    static class FeedDownloadListener implements IDownloadsManager.IDownloaderListener {
        final PSContentManager contentManager;
        final IContentManager.IContentListener internalContentListener;

        FeedDownloadListener(PSContentManager manager, IContentManager.IContentListener listener) {
            this.contentManager = manager;
            this.internalContentListener = listener;

        }

        @Override
        public void downloadComplete(String url, CachedObject cachedObject, GenericRequest<?> request) {
            try {
                Feed feed = new Feed(cachedObject);
                // Null when cancel removed the url entry; the result is then dropped, but the
                // entry is still removed below.
                IContentManager.IContentListener downloadListener = this.contentManager.getDownloadListener(url, this);
                if (downloadListener != null) {
                    downloadListener.deliverContent(feed);
                }
                // Unregisters after delivery so the registry does not keep this call's listeners
                // once the download has answered.
                this.contentManager.removeContentListener(url, this);
                return;
            } catch (Throwable e) {
                // Unregisters first, so an exception during delivery still leaves no entry behind,
                // then fails the caller via onError.
                this.contentManager.removeContentListener(url, this);
                this.contentManager.onError(null, e, this.internalContentListener);
            }
        }

        @Override
        public void failed(String url, GenericRequest<?> request, ContentException exception) {
            try {
                IContentManager.IContentListener downloadListener = this.contentManager.getDownloadListener(url, this);
                if (downloadListener != null) {
                    downloadListener.failed(exception);
                }
                // After telling the caller, the download for this url is also cancelled;
                // ByteDownloadListener's failure path does not do this.
                this.contentManager.mDownloadsManager.cancelDownload(url);
                this.contentManager.removeContentListener(url, this);
                return;
            } catch (Throwable e) {
                this.contentManager.removeContentListener(url, this);
                this.contentManager.onError(null, e, this.internalContentListener);
            }
        }
    }

    // ---- editions

    @Override
    public void getEdition(String editionGuid, IContentListener<PageCollection> listener) {
        // Default options; getEdition then fills in the normal page type.
        getEdition(editionGuid, new ContentOptions(), listener);
    }

    @Override
    public void getEdition(String editionGuid, ContentOptions contentOptions, IContentListener<PageCollection> listener) {
        try {
            // Works on a new ContentOptions built from the caller's, so setting the default page
            // type below does not change the caller's object.
            ContentOptions options = new ContentOptions(contentOptions);
            // An edition requested without a page type is treated as "normal".
            if (TextUtils.isEmpty(options.pageType)) {
                options.pageType = PAGE_TYPE_NORMAL;
            }
            // The endpoint is built from the guid and options.lastModified; EditionCacheListener
            // can strip the last-modified part for an offline retry.
            Uri uri = mEndpointManager.getEditionEndpoint(editionGuid, options.lastModified);
            IContentListener<Feed> editionListener = new EditionFeedListener(this, editionGuid, options, listener);
            // The cache is tried first when PREFER_CACHE is set or the device is offline;
            // otherwise the edition is downloaded straight away.
            if (ContentOptions.PREFER_CACHE.equals(options.cacheStrategy) || !NetworkUtils.isConnected(mApplication)) {
                // No edition exists yet, so the edition passed to EditionCacheListener is null and
                // only serves onError.
                mCacheManager.getCachedObjectByUrl(uri.toString(), new EditionCacheListener(this, editionListener, null, listener, uri, options));
            } else {
                getFeed(uri.toString(), options, editionListener);
            }
        } catch (Throwable e) {
            onError(null, e, listener);
        }
    }

    /**
     * Tries a cached edition feed before the network and falls back to getFeed when the cached
     * copy is unusable. editionListener parses the feed; contentListener is the caller, told of
     * exceptions.
     */
    static class EditionCacheListener implements ICacheManager.CacheDaoListener {
        final PSContentManager contentManager;
        final IContentManager.IContentListener editionListener;
        final PageCollection edition;
        final IContentManager.IContentListener contentListener;
        final Uri uri;
        final ContentOptions options;


        EditionCacheListener(PSContentManager manager, IContentManager.IContentListener editionListener, PageCollection edition, IContentManager.IContentListener contentListener, Uri uri, ContentOptions options) {
            this.contentManager = manager;
            this.editionListener = editionListener;
            this.edition = edition;
            this.contentListener = contentListener;
            this.uri = uri;
            this.options = options;

        }

        @Override
        public void success(CachedObject cachedObject) {
            try {
                // Use the cached copy when offline, or when it is a valid copy from a zip
                if ((cachedObject != null) && ((!NetworkUtils.isConnected(this.contentManager.mApplication)) || ((!cachedObject.isExpired()) && (cachedObject.isFromZip())))) {
                    // Marks the copy as coming from the cache before it is wrapped and delivered.
                    cachedObject.setIsFromCache(true);
                    // Data already in memory is used first; otherwise it is read from disk when
                    // the record has a directory path.
                    if (cachedObject.data != null) {
                        editionListener.deliverContent(new Feed(cachedObject));
                        return;
                    }
                    if (!TextUtils.isEmpty(cachedObject.getDirPath())) {
                        cachedObject.data = contentManager.mCacheManager.getCachedBytesFromDisk(cachedObject);
                        if (cachedObject.data != null) {
                            editionListener.deliverContent(new Feed(cachedObject));
                            return;
                        }
                    }
                }
            } catch (Throwable e) {
                contentManager.onError(edition, e, contentListener);
            }
            // Reached when no usable cached data exists, and also after an exception, when onError
            // has already failed the caller; in both cases the network fetch runs.
            contentManager.getFeed(this.uri.toString(), this.options, editionListener);
        }

        @Override
        public void failure(String errorMsg, ContentException exception) {
            try {
                // The last-modified time is turned into the date string that stripLastModified
                // removes from the url.
                String lastModifiedDate = PSUtils.convertTimeStampToDate(options.lastModified);
                String strippedUrl = PSUtils.stripLastModified(uri.toString(), lastModifiedDate);
                // A refetch is done when the device is online, the error does not mention "lm", or
                // the failed URL is already the stripped one. Only other offline "lm" errors retry
                // the cache.
                if ((NetworkUtils.isConnected(contentManager.mApplication)) || (!errorMsg.contains("lm")) || strippedUrl.equals(errorMsg)) {
                    contentManager.getFeed(uri.toString(), options, editionListener);
                    return;
                }
                // The retry reuses this listener, so its success runs the usual cache check and
                // its failure runs the test above again. A null errorMsg throws at contains and
                // ends in onError.
                contentManager.mCacheManager.getCachedObjectByUrl(strippedUrl, this);
                return;
            } catch (Throwable e) {
                contentManager.onError(edition, e, contentListener);
            }
        }
    }

    @Override
    public void getEdition(String editionGuid, String cacheStrategy, IContentListener<PageCollection> listener) {
        // An empty cacheStrategy keeps the default strategy of a new ContentOptions.
        ContentOptions options = new ContentOptions();
        if (!TextUtils.isEmpty(cacheStrategy)) {
            options.cacheStrategy = cacheStrategy;
        }
        getEdition(editionGuid, options, listener);
    }

    @Override
    public void getEditionArticlesOnly(PageCollection edition, IContentListener<PageCollection> listener) {
        // Popup page type so the articles are parsed, stored and keyed as popups, separate from
        // the edition's normal pages.
        ContentOptions options = new ContentOptions();
        options.pageType = PAGE_TYPE_POPUP;
        downloadEditionArticles(edition.getEditionGuid(), options, edition, edition.getPages(), listener);
    }

    @Override
    public void getEditionListFromDb(boolean downloadedOnly, IContentListListener<List<PageCollection>> listener) {
        // Runs on the single-thread worker, so the listener is called on that thread; the DAO
        // result is copied into a new ArrayList. A failure is both reported and sent to the
        // listener.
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
        // Runs the DAO query synchronously on the caller's thread, unlike the other database reads
        // here.
        return mReaderEditionDao.getPubGuidForEditionGuid(editionGuid);
    }

    String getEditionHashKey(String editionGuid, String pageType) {
        // Example: guid "abc" and type "popup" give "abc_popup", so an edition's normal pages and
        // its articles keep separate hashes.
        return editionGuid + "_" + pageType;
    }

    /** Gives the collection's pages what they take from it: edition, page type, time, folder. */
    void checkReaderPages(PageCollection collection, String pageType) {
        List<BaseReaderPage> pages = collection.getPages();
        // A collection without a page list is left untouched.
        if (pages == null) {
            return;
        }
        // Resolved once for the collection and given to every page that has no content dir of its
        // own.
        String contentDir = mPathManager.getCurrentPathForContent(collection);
        for (BaseReaderPage page : pages) {
            page.setEditionGuid(collection.getEditionGuid());
            // Only empty fields are filled, so values a page already carries are kept; a
            // lastModified of 0 counts as unset.
            if (TextUtils.isEmpty(page.getPageType())) {
                page.setPageType(pageType);
            }
            if (page.getLastModified() == 0) {
                page.setLastModified(collection.getLastModified());
            }
            if (TextUtils.isEmpty(page.getContentDir())) {
                page.setContentDir(contentDir);
            }
            // Runs after lastModified is filled, so a ReaderPage without a url gets a PDF endpoint
            // built from the inherited time; other page types keep an empty url.
            if (TextUtils.isEmpty(page.getUrl()) && page instanceof ReaderPage) {
                page.setUrl(mEndpointManager.getPdfEndpoint(page, page.getLastModified()).toString());
            }
        }
    }

    /** Gives a freshly parsed page what only its stored copy holds: its file and its bookmark and saved flags. */
    void keepStoredPage(BaseReaderPage page) {
        // The stored copy is looked up by id in the popup or reader table according to the page's
        // runtime type; the DAO is called on the current thread.
        BaseReaderPage stored = page instanceof PopupPage ? mPageDao.getPopupPage(page.getId()) : mPageDao.getReaderPage(page.getId());
        if (stored == null) {
            return;
        }
        // The four file fields are copied together, and only when the fresh page has no file name
        // but the stored one has, so dir, key and zip flag stay matched to that file.
        if (TextUtils.isEmpty(page.getFileName()) && !TextUtils.isEmpty(stored.getFileName())) {
            page.setFileName(stored.getFileName());
            page.setContentDir(stored.getContentDir());
            page.setKey(stored.getKey());
            page.setIsFromZip(stored.isFromZip());
        }
        // Flags are OR'ed: a stored true survives a parse that reports false, and a fresh true is
        // kept.
        page.setIsBookmarked(page.isBookmarked() || stored.isBookmarked());
        page.setIsDownloaded(page.isDownloaded() || stored.isDownloaded());
    }

    /** Stores the edition and its pages when they differ from what was stored last. */
    void insertEditionIfNeeded(PageCollection edition, List<BaseReaderPage> pages, String pageType, IContentListener listener) {
        // The key includes the page type, so normal pages and articles of one edition are compared
        // against separate stored hashes.
        final int hash = hashOf(edition, pages);
        final String key = getEditionHashKey(edition.getEditionGuid(), pageType);
        Integer stored = mEditionHashes.get(key);
        // Equal hashes mean nothing the hash covers changed since the last successful write, so
        // nothing is written.
        if (stored != null && stored == hash) {
            return;
        }
        // The write runs on the single-thread worker, so this method returns before anything is
        // stored.
        PSThreadManager.getInstance().submitSingleThreadTask(() -> {
            try {
                if (edition instanceof ReaderEdition) {
                    // An insert returning -1 stored no row, so the edition is taken to exist
                    // already and is updated instead. Collections that are not ReaderEditions only
                    // have their pages stored.
                    if (mReaderEditionDao.insert((ReaderEdition) edition) == -1) {
                        mReaderEditionDao.update((ReaderEdition) edition);
                    }
                }
                // Pages go through storePage, which skips any page that is neither a PopupPage nor
                // a ReaderPage.
                if (pages != null) {
                    for (BaseReaderPage page : pages) {
                        storePage(page);
                    }
                }
                // The hash is recorded only after every write succeeded, so a failed write is
                // retried on the next call. Two calls made before the first write finishes both
                // write.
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
        // Only a ReaderEdition can carry a popup list url.
        String popupListUrl = edition instanceof ReaderEdition ? ((ReaderEdition) edition).getPopupListUrl() : null;
        if (TextUtils.isEmpty(popupListUrl)) {
            // No popup list: the edition goes to the listener at once, with no fetch and no
            // storage.
            listener.deliverContent(edition);
            return;
        }
        // The popup list is fetched with the caller's options, normally page type popup from
        // getEditionArticlesOnly.
        getFeed(popupListUrl, options, new ArticlesListener(editionGuid, (ReaderEdition) edition, listener));
    }

    /** Turns a popup list feed into the edition's articles. */
    private class ArticlesListener implements IContentListener<Feed> {
        /**
         * Guid given to the feed, to each article and to the storage key.
         */
        private final String mEditionGuid;
        /**
         * Edition that receives the articles and is delivered.
         */
        private final ReaderEdition mEdition;
        /**
         * Caller's listener, given the edition or a failure.
         */
        private final IContentListener mListener;

        /**
         * Built per fetch; holds the edition until its popup list feed answers.
         */
        ArticlesListener(String editionGuid, ReaderEdition edition, IContentListener listener) {
            mEditionGuid = editionGuid;
            mEdition = edition;
            mListener = listener;
        }

        @Override
        public void deliverContent(Feed feed) {
            try {
                // The feed carries the edition guid as its id before the parser is built from it.
                feed.setId(mEditionGuid);
                ReaderEditionParser parser = new ReaderEditionParser(feed);
                // Pages must be parsed, since they become the articles; the result is rejected
                // below when it has none.
                parser.setParsePages(true);
                Object parsed = mParserManager.parse(parser, feed.getContent(), null);
                // A result that is not a PageCollection, or has no page list, fails with
                // INVALID_ARTICLES and leaves the edition unchanged.
                if (!(parsed instanceof PageCollection) || ((PageCollection) parsed).getPages() == null) {
                    mListener.failed(new ContentException(ContentException.Reason.INVALID_ARTICLES, TAG));
                    return;
                }
                List<PopupPage> articles = new ArrayList<>();
                for (BaseReaderPage page : ((PageCollection) parsed).getPages()) {
                    // Each parsed page is copied field by field into a new PopupPage typed popup,
                    // then merged with its stored copy so saved files and flags are kept.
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
                // The articles are attached before storing and delivering, so the delivered
                // edition always carries them.
                mEdition.setArticles(new PageGroups(articles));
                // Copying into a new ArrayList turns the List<PopupPage> into the
                // List<BaseReaderPage> the method takes; the write happens later on the worker
                // thread.
                insertEditionIfNeeded(mEdition, new ArrayList<>(articles), PAGE_TYPE_POPUP, mListener);
                // Delivery does not wait for the database write started just above.
                mListener.deliverContent(mEdition);
            } catch (Throwable e) {
                onError(feed, e, mListener);
            }
        }

        @Override
        public void failed(ContentException exception) {
            // A failed popup list fetch is passed on unchanged; the edition is not delivered.
            mListener.failed(exception);
        }
    }

    // ---- pages, images, zips

    @Override
    public void getZip(String url, ContentOptions options, IContentProgressListener listener) {
        // Zips go through the same byte download as images; the progress listener gets updates
        // because ByteDownloadListener forwards them.
        getBytes(url, options, listener);
    }

    @Override
    public void getImage(String url, IContentListener<ByteContent> listener) {
        // Default options for a plain image request.
        getImage(url, new ContentOptions(), listener);
    }

    @Override
    public void getImage(String url, ContentOptions options, IContentListener<ByteContent> listener) {
        // Images and zips differ only in listener type; both use getBytes.
        getBytes(url, options, listener);
    }

    private void getBytes(String url, ContentOptions options, IContentListener listener) {
        // Same register-then-download order as getFeed, with a ByteDownloadListener so results
        // arrive as ByteContent and progress is forwarded.
        try {
            IDownloadsManager.IDownloaderListener downloadListener = new ByteDownloadListener(this, listener);
            addContentListener(url, downloadListener, listener);
            mDownloadsManager.download(mApplication, url, options, downloadListener);
        } catch (Throwable e) {
            onError(null, e, listener);
        }
    }

    /**
     * Relays one byte download to the caller's listener found in the registry, including progress.
     * internalContentListener only receives exceptions thrown while relaying.
     */
    static class ByteDownloadListener implements IDownloadsManager.IDownloaderWithProgressListener {

        final PSContentManager contentManager;
        final IContentManager.IContentListener internalContentListener;


        ByteDownloadListener(PSContentManager manager, IContentManager.IContentListener listener) {
            this.contentManager = manager;
            this.internalContentListener = listener;

        }

        @Override
        public void progressUpdate(String url, int progress, PSEditionManager.PSDownloadState state, GenericRequest<?> request) {
            try {
                IContentManager.IContentListener downloadListener = contentManager.getDownloadListener(url, this);
                // Only listeners that implement IContentProgressListener get progress; others, or
                // a listener removed by cancel, are skipped.
                if ((downloadListener instanceof IContentManager.IContentProgressListener)) {
                    ((IContentManager.IContentProgressListener) downloadListener).progressUpdate(url, progress, state);
                }
                return;
            } catch (Throwable e) {
                contentManager.onError(null, e, internalContentListener);
            }
        }

        @Override
        public void downloadComplete(String url, CachedObject cachedObject, GenericRequest<?> request) {
            try {
                // The downloaded object is wrapped as ByteContent for the caller.
                ByteContent content = new ByteContent(cachedObject);
                IContentManager.IContentListener downloadListener = contentManager.getDownloadListener(url, this);
                if (downloadListener != null) {
                    downloadListener.deliverContent(content);
                }
                // Unregisters after delivery, as in FeedDownloadListener.
                contentManager.removeContentListener(url, this);
                return;
            } catch (Throwable e) {
                contentManager.removeContentListener(url, this);
                contentManager.onError(null, e, internalContentListener);
            }
        }

        @Override
        public void failed(String url, GenericRequest<?> request, ContentException exception) {
            try {
                IContentManager.IContentListener downloadListener = contentManager.getDownloadListener(url, this);
                if (downloadListener != null) {
                    downloadListener.failed(exception);
                }
                // On failure the caller is told and the entry removed; the download itself is not
                // cancelled here.
                contentManager.removeContentListener(url, this);
                return;
            } catch (Throwable e) {
                contentManager.removeContentListener(url, this);
                contentManager.onError(null, e, internalContentListener);
            }
        }
    }

    @Override
    public void moveContent(final IContent content, final String newPath, final IContentListener<IContent> listener) {
        // Only pages and page collections can be moved; any other content fails with INVALID_URL,
        // and with a null listener nothing is reported. The cache record is found by the content's
        // url.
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
            // The new dir is set on the object before the cache update runs, so it shows the new
            // path even when that update fails.
            if (mContent instanceof PageCollection) {
                ((PageCollection) mContent).setContentDir(mNewPath);
                mCacheManager.updateCache(cached, mNewPath, new EditionCacheUpdateListener(PSContentManager.this, (PageCollection) mContent, mListener));
            } else {
                ((BaseReaderPage) mContent).setContentDir(mNewPath);
                mCacheManager.updateCache(cached, mNewPath, new PageCacheUpdateListener(PSContentManager.this, mListener, (BaseReaderPage) mContent));
            }
        }

        @Override
        public void failure(String msg, ContentException exc) {
            if (mListener != null) {
                // A missing cache record fails the move with MISSING_CACHE carrying the cache
                // message.
                mListener.failed(new ContentException(ContentException.Reason.MISSING_CACHE, msg, TAG));
            }
        }
    }

    /**
     * Tells the caller the outcome of moving a page's cached files. A null listener is allowed,
     * and the page itself is delivered on success.
     */
    static class PageCacheUpdateListener implements ICacheManager.CacheDaoListener {
        final PSContentManager contentManager;
        final IContentManager.IContentListener contentListener;
        final BaseReaderPage page;

        PageCacheUpdateListener(PSContentManager manager, IContentManager.IContentListener listener, BaseReaderPage page) {
            this.contentManager = manager;
            this.contentListener = listener;
            this.page = page;
        }

        @Override
        public void success(CachedObject cachedObj) {
            try {
                if(this.contentListener != null) {
                    this.contentListener.deliverContent(this.page);
                }
            } catch (Throwable e) {
                this.contentManager.onError(this.page, e, this.contentListener);
            }
        }

        @Override
        public void failure(String errorMsg, ContentException reason) {
            try {
                if(this.contentListener != null) {
                    // The failure is re-raised as CACHE_ERROR with the cache's message; the
                    // cache's own exception is not passed on.
                    this.contentListener.failed(new ContentException(ContentException.Reason.CACHE_ERROR, errorMsg));
                }
            } catch (Throwable e) {
                this.contentManager.onError(this.page, e, this.contentListener);
            }
        }
    }

    /**
     * Ends an edition move and drops its stored hashes for both page types, keyed by the edition's
     * id. The hash does not cover the content dir, so without this a moved edition would look
     * unchanged and not be stored again.
     */
    static class EditionCacheUpdateListener implements ICacheManager.CacheDaoListener {
        final PSContentManager contentManager;
        final PageCollection edition;
        final IContentManager.IContentListener contentListener;

        EditionCacheUpdateListener(PSContentManager manager, PageCollection edition, IContentManager.IContentListener listener) {
            this.contentManager = manager;
            this.edition = edition;
            this.contentListener = listener;
        }

        @Override
        public void success(CachedObject cachedObj) {
            // Hashes are dropped before the caller hears of success, so a store it triggers is not
            // skipped.
            try {
                if(this.contentManager.mEditionHashes != null) {
                    this.contentManager.mEditionHashes.remove(this.contentManager.getEditionHashKey(this.edition.getId(), PSContentManager.PAGE_TYPE_NORMAL));
                    this.contentManager.mEditionHashes.remove(this.contentManager.getEditionHashKey(this.edition.getId(), PSContentManager.PAGE_TYPE_POPUP));
                }
                if(this.contentListener != null) {
                    this.contentListener.deliverContent(this.edition);
                }
            } catch (Throwable e) {
                this.contentManager.onError(this.edition, e, this.contentListener);
            }
        }

        @Override
        public void failure(String errorMsg, ContentException reason) {
            try {
                // Hashes are dropped on failure too, since the edition's content dir was already
                // changed before the update.
                if(this.contentManager.mEditionHashes != null) {
                    this.contentManager.mEditionHashes.remove(this.contentManager.getEditionHashKey(this.edition.getId(), PSContentManager.PAGE_TYPE_NORMAL));
                    this.contentManager.mEditionHashes.remove(this.contentManager.getEditionHashKey(this.edition.getId(), PSContentManager.PAGE_TYPE_POPUP));
                }

                if(this.contentListener != null) {
                    this.contentListener.failed(new ContentException(ContentException.Reason.CACHE_ERROR, errorMsg));
                }
            } catch (Throwable e) {
                this.contentManager.onError(this.edition, e, this.contentListener);
            }
        }
    }

    @Override
    public void updatePage(final BaseReaderPage page, final IContentListener<BaseReaderPage> listener) {
        // The page is stored on the single-thread worker and then handed back on that thread; the
        // listener may be null.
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
        // storePage upserts, so inserting and updating a page share one path.
        updatePage(page, listener);
    }

    @Override
    public void getPageContent(BaseReaderPage page, IContentListener<SimpleContent<?>> listener) {
        // Uses the page's own page type.
        getPageContent(page, page.getPageType(), listener);
    }

    @Override
    public void getPageContent(final BaseReaderPage page, String pageType, final IContentListener<SimpleContent<?>> listener) {
        try {
            // A page without a url gets the PDF endpoint built from its id and lastModified.
            final String url = !TextUtils.isEmpty(page.getUrl()) ? page.getUrl() : mEndpointManager.getPdfEndpoint(page, page.getLastModified()).toString();
            final ContentOptions options = new ContentOptions();
            // The options give the downloader the page's identity, time and folder.
            options.pageType = pageType;
            options.pageId = page.getId();
            options.lastModified = page.getLastModified();
            options.requestedPath = page.getContentDir();
            // Decrypts encrypted pages before they reach the caller, with a key derived from the
            // page guid in the url. Any exception, including one thrown by the caller's
            // deliverContent, becomes DECRYPTION_FAILED.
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
                        // Example: an expired copy is still used offline; online only an unexpired
                        // copy is used, with no zip requirement, unlike editions.
                        if (cached != null && (!cached.isExpired() || !NetworkUtils.isConnected(mApplication))) {
                            // Data not in memory is read from disk when the record has a directory
                            // path; with no data either way the server is asked.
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
                        // A failure while reading the cache is only reported; the page is still
                        // downloaded below.
                        ReaderManager.reportError(new ContentException(ContentException.Reason.CACHE_ERROR, TAG, e));
                    }
                    getBytes(url, options, pageListener);
                }

                @Override
                public void failure(String msg, ContentException exception) {
                    // No cache record: the page is downloaded.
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
                // The table is chosen by options.pageType, and the row is looked up by
                // options.pageId; the listener is called on the worker thread.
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
                // Same table choice as getPageFromDb, for a list of ids.
                listener.deliverContent(PAGE_TYPE_POPUP.equals(options.pageType) ? mPageDao.getPopupPages(pageIds) : mPageDao.getReaderPages(pageIds));
            } catch (Throwable e) {
                ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
            }
        }, "getPageListFromDb");
    }

    @Override
    public void cancel(String url) {
        // Removing every listener for the url first means any answer still arriving finds none and
        // is not delivered.
        mContentListeners.remove(url);
        mDownloadsManager.cancelDownload(url);
    }

    @Override
    public LiveData<PageCollection> getDistinctLiveEdition(String editionGuid, ContentOptions options) {
        // The raw LiveData cast lets the DAO's edition LiveData be returned as
        // LiveData<PageCollection>; distinctUntilChanged passes on a value only when it differs
        // from the last one.
        return Transformations.distinctUntilChanged((LiveData<PageCollection>) (LiveData) mReaderEditionDao.getLiveEdition(editionGuid));
    }

    @Override
    public LiveData<ReaderPage> getDistinctLivePage(ContentOptions options) {
        // Observes the reader page with options.pageId, passing on only changed values.
        return Transformations.distinctUntilChanged(mPageDao.getLiveReaderPage(options.pageId));
    }

    private void storePage(BaseReaderPage page) {
        // Each page type has its own upsert; pages of any other type are not stored.
        if (page instanceof PopupPage) {
            mPageDao.upsertPopupPage((PopupPage) page);
        } else if (page instanceof ReaderPage) {
            mPageDao.upsertReaderPage((ReaderPage) page);
        }
    }

    @Override
    public void deleteTempZip(long downloadId, IContentListener<IContent> listener) {
        // The download id is passed as a string to cancelDownload with true; the listener then
        // gets null content.
        mDownloadsManager.cancelDownload(String.valueOf(downloadId), true);
        if (listener != null) {
            listener.deliverContent(null);
        }
    }

    @Override
    public void dbCleanup(final ReaderManager.StartupListener listener) {
        // Deletes stored editions whose non-empty content dir no longer exists on disk; editions
        // with no dir are kept. The hashes are then cleared so every edition is stored again on
        // its next insert, and any exception makes the verdict false.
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
        // computeIfAbsent on the ConcurrentHashMap makes concurrent registrations for one url
        // share a single inner map.
        mContentListeners.computeIfAbsent(url, k -> new ConcurrentHashMap<>()).put(downloadListener, listener);
    }

    IContentListener getDownloadListener(String url, IDownloadsManager.IDownloaderListener downloadListener) {
        Map<IDownloadsManager.IDownloaderListener, IContentListener> listeners = mContentListeners.get(url);
        // Null when the url was cancelled or this download listener was already removed.
        return listeners != null ? listeners.get(downloadListener) : null;
    }

    void removeContentListener(String url, IDownloadsManager.IDownloaderListener downloadListener) {
        Map<IDownloadsManager.IDownloaderListener, IContentListener> listeners = mContentListeners.get(url);
        if (listeners != null) {
            listeners.remove(downloadListener);
            if (listeners.isEmpty()) {
                // The two-argument remove deletes the url entry only while it still maps to this
                // same inner map.
                mContentListeners.remove(url, listeners);
            }
        }
    }

    /** Reports an error met while handling content and tells the listener. */
    void onError(IContent content, Throwable e, IContentListener listener) {
        // Every error is reported as EXCEPTION with this class's tag before the listener is told.
        ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG, e);
        ReaderManager.reportError(exception);
        if (listener != null) {
            try {
                listener.failed(exception);
            } catch (Throwable t) {
                // An exception from the listener's own failed is reported rather than thrown back
                // to the caller.
                ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
            }
        }
    }

    private static int hashOf(PageCollection edition, List<BaseReaderPage> pages) {
        // Folds the 64-bit lastModified into an int as Long.hashCode does, and String.valueOf
        // turns a null url into "null". Example for flags: bookmarked and downloaded add 3,
        // downloaded only adds 2.
        int hash = (int) (edition.getLastModified() ^ (edition.getLastModified() >>> 32));
        hash = 31 * hash + String.valueOf(edition.getUrl()).hashCode();
        hash = 31 * hash + (edition.isBookmarked() ? 1 : 0) + (edition.isDownloaded() ? 2 : 0);
        if (pages != null) {
            // Each page adds its id and flags in list order, so reordering pages changes the hash;
            // other page fields, and the content dir, are not covered.
            for (BaseReaderPage page : pages) {
                hash = 31 * hash + page.getId().hashCode();
                hash = 31 * hash + (page.isBookmarked() ? 1 : 0) + (page.isDownloaded() ? 2 : 0);
            }
        }
        return hash;
    }
}
