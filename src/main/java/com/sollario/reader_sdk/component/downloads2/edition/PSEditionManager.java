/*
 * Drives each edition download through a state machine stored in the edition database, keyed by
 * edition guid. A LiveData observer copies each emission into an in-memory map, and each changed
 * state leads to onDownloadStateChanged, which runs the step for that state and writes the next
 * one. The steps go from QUEUED through the zip download, copy, extraction and cache registration
 * of pages and articles to SUCCESS and then COMPLETED. Progress listeners registered per guid see
 * one 0-100 figure split across those stages. Removal takes a separate path: it moves or keeps
 * each page and article, counts the callbacks per guid, and deletes the edition directories once
 * the last one returns. Writes reach the map only through the observer, so getState shows a new
 * state only after its emission has been handled.
 */
package com.sollario.reader_sdk.component.downloads2.edition;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.downloads.components.DownloadStub;
import com.sollario.httputils.filemanager.PS_UnZipper;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.content.IPathManager;
import com.sollario.reader_sdk.component.downloads2.IDownloadsManager;
import com.sollario.reader_sdk.component.downloads2.IEndpointManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.DownloadEntry;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.PageGroups;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.db.EditionDatabase;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.util.PSLanguageTranslations;
import com.sollario.reader_sdk.util.PSUtils;
import com.sollario.utilities.Listeners;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;

/**
 * Most methods catch Throwable and report it through ReaderManager.reportError instead of
 * throwing. Callers therefore learn of a failed download only through listener callbacks, the
 * FAILURE state or the DOWNLOAD_EDITION_FAILED action.
 */
public class PSEditionManager implements IEditionManager {

    /**
     * Log tag for most messages here, and the source string given to each ContentException and
     * Action this class builds.
     */
    final static String TAG = "PS_" + PSEditionManager.class.getSimpleName();

    /**
     * Used for string resources and the toast, as the context for opening the edition database,
     * and for the ContentResolver that reads a finished system download in the DOWNLOADED step.
     */
    private final Application mApplication;
    /**
     * The collaborators are set once in the constructor and used without null checks, so a null
     * one shows up as a reported exception in whichever step uses it first.
     */
    private IPathManager mPathManager;
    private IEndpointManager mEndpointManager;
    private ICacheManager mCacheManager;
    private IContentManager mContentManager;
    private IActionManager mActionManager;
    private IDownloadsManager mDownloadsManager;

    /**
     * Keyed by edition guid. A list is replaced by a copy when a listener is added, so a list being
     * iterated is never changed.
     */
    ConcurrentHashMap<String, ArrayList<IContentManager.IContentProgressListener>> mDownloadListeners = new ConcurrentHashMap<>();

    /**
     * Countdown of outstanding page and article callbacks, per edition guid. processPagesArticles
     * and remove(PageCollection, ...) each put a new counter for their edition, with the starting
     * total of processing in mSemaphoreTotals.
     */
    private final ConcurrentHashMap<String, AtomicInteger> mSemaphoreCount = new ConcurrentHashMap<>();
    /**
     * Read by onContentReceived as the denominator of the 75-100 processing band. Only
     * processPagesArticles writes it; remove(PageCollection, ...) puts a counter but no total.
     */
    private final ConcurrentHashMap<String, Integer> mSemaphoreTotals = new ConcurrentHashMap<>();

    /**
     * Opened in the constructor. Its dao is where entries live: addEntry and cancelDownload
     * upsert, removeEntry deletes, and getDistinctEntries feeds the observer that fills the
     * in-memory map.
     */
    EditionDatabase mEditionDatabase;

    // Download Map Vars
    private ConcurrentHashMap<String, DownloadEntry> mDownloads;

    /**
     * Unzippers wait here while another extraction runs. New ones are inserted at index 0 and pop
     * takes the last element, so the Stack hands them out first in, first out: with A queued and
     * then B, the contents are [B, A] and A is extracted next.
     */
    private final Stack<PS_UnZipper> mExtractionQueue = new Stack<>();


    /**
     * Stores the collaborators, opens the database and, on the UI thread, starts observing the
     * distinct download entries with an observer this class never removes. completeFailedListener
     * gets complete once the observer is registered, not after the first emission, and failed if
     * registration throws.
     */
    public PSEditionManager(final Application application, final IPathManager pathManager, IEndpointManager endpointManager, ICacheManager cacheManager, IContentManager contentManager, final IActionManager actionManager, final IDownloadsManager downloadsManager, final Listeners.CompleteFailedListener completeFailedListener) {

        // The final field is assigned outside the try because the catch below lets the constructor
        // finish normally, and a final field must be definitely assigned on every path.
        mApplication = application;
        try {
            mPathManager = pathManager;
            mEndpointManager = endpointManager;
            mCacheManager = cacheManager;
            mContentManager = contentManager;
            mActionManager = actionManager;
            mDownloadsManager = downloadsManager;

//            Create DB connection here
            mEditionDatabase = EditionDatabase.create(mApplication);

//            Observe the download entries on the UI Thread
            PSThreadManager.getInstance().submitOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // LiveData.observeForever must be called on the main thread, which is why
                    // registration is posted there; the observer callback is then invoked on the
                    // main thread too.
                    try {
                        // Every emission is handed to the single worker thread, so updateDownloadsMap
                        // never runs on the UI thread and takes the emissions in their order (an
                        // older emission handled after a newer one would run its step again).
                        mEditionDatabase.editionDao().getDistinctEntries().observeForever(downloadEntries -> {

                            // A null listener map would make addDownloadListener and
                            // getDownloadListeners skip their work, so it is recreated before any
                            // emission is processed.
                            if (mDownloadListeners == null) {
                                mDownloadListeners = new ConcurrentHashMap<>();
                            }

                            PSThreadManager.getInstance().submitSingleThreadTask(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The exception stays inside this task, so a failure while
                                        // applying one emission is reported and later emissions
                                        // are still applied.
                                        updateDownloadsMap(downloadEntries);
                                    } catch (Throwable throwable) {
                                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                        contentException.setInternalException(throwable);
                                        ReaderManager.reportError(contentException);
                                    }
                                }
                            }, "updateDownloadsMap");

                        });

                        if (completeFailedListener != null) {
                            completeFailedListener.complete();
                        }
                    } catch (Throwable throwable) {
                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException.setInternalException(throwable);
                        ReaderManager.reportError(contentException);
                        if (completeFailedListener != null) {
                            completeFailedListener.failed();
                        }
                    }

                }
            });

        } catch (Throwable throwable) {
            // An exception here, for example while opening the database, is only reported: the UI
            // task is never posted, so completeFailedListener is called neither way.
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(throwable);
            ReaderManager.reportError(contentException);
        }

    }

    /***
     * IEditionManager Methods
     ****/

    @Override
    public void deleteEditionZip(IContent zip) {
        try {
            // Resets the shared extraction progress fields even when zip is null. The next
            // extraction's first setCurrent then differs from oldProgress and reports progress.
            totalFiles = -1;
            oldProgress = -1;
            // A null zip, or one whose file no longer exists, leaves the disk as it is.
            if (zip != null) {
                File zipFile = FileUtils.getFile(zip.getFullPath());
                if (zipFile.exists()) {
                    zipFile.delete();
                }
            }
        } catch (Throwable throwable) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(throwable);
            ReaderManager.reportError(contentException);
        }
    }

    /**
     * Delegates with default ContentOptions, so bookmarked and downloaded stay null and the main
     * get derives them from the collection's flags.
     */
    @Override
    public void get(String editionGuid, String pubId, IContentManager.IContentProgressListener contentListener) {
        try {
            get(editionGuid, pubId, new ContentOptions(), contentListener);
        } catch (Throwable throwable) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(throwable);
            ReaderManager.reportError(contentException);
        }
    }

    /**
     * Wraps the guid and publication id in a new PageCollection that carries nothing else. Its
     * path, flags and last-modified value, as read by the main get, come only from this new
     * object.
     */
    public void get(String editionGuid, String pubId, ContentOptions options, IContentManager.IContentProgressListener contentListener) {
        try {
            PageCollection newCollection = new PageCollection();
            newCollection.setEditionGuid(editionGuid);
            newCollection.setPublicationId(pubId);
            get(newCollection, options, contentListener);
        } catch (Throwable throwable) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(throwable);
            ReaderManager.reportError(contentException);
        }
    }


    @Override
    public void get(final PageCollection collection, IContentManager.IContentProgressListener contentListener) {
        try {
            get(collection, new ContentOptions(), contentListener);
        } catch (Throwable throwable) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(throwable);
            ReaderManager.reportError(contentException);
        }
    }

    /**
     * Registers contentListener for the guid, then either answers at once for a COMPLETED edition
     * or writes a QUEUED entry, which the observer turns into a download. Every state other than
     * COMPLETED, even one in mid-download, is overwritten with QUEUED. The options object passed
     * in is filled in place.
     */
    @Override
    public void get(final PageCollection collection, ContentOptions options, IContentManager.IContentProgressListener contentListener) {
        try {
            // A null collection or one with an empty id fails with INVALID_EDITION, and no
            // listener is registered.
            if (collection != null && !TextUtils.isEmpty(collection.getId())) {

                //add download listener (edition butler)
                addDownloadListener(collection.getEditionGuid(), contentListener);

                // getState reads the in-memory map. An edition whose entry has not yet been
                // emitted by the database has a null state and is queued.
                PSDownloadState downloadState = getState(collection.getEditionGuid());

                if (matchesState(downloadState, PSDownloadState.COMPLETED)) {

                    // onDownloadStateChanged finds the entry COMPLETED. It delivers the collection
                    // to each listener for the guid, including the one just added, and then drops
                    // them all.
                    onDownloadStateChanged(collection);

                } else {
                    // A path given by the caller is kept; otherwise the path manager's updated
                    // path becomes the download target. deliverContent later appends the zip file
                    // name to it.
                    if (TextUtils.isEmpty(options.requestedPath)) {
                        options.requestedPath = mPathManager.getUpdatedPathForContent(collection);
                    }

                    //allow caller to override bookmarked and downloaded status
                    if (options.bookmarked == null)
                        options.bookmarked = !collection.isBookmarked();

                    // Like bookmarked above, downloaded defaults to the inverse of the
                    // collection's flag. A collection whose isDownloaded() is false gets
                    // downloaded = true.
                    if (options.downloaded == null)
                        options.downloaded = !collection.isDownloaded();

                    // lastModified becomes the entry timestamp in addEntry. updateDownloadsMap
                    // passes it back as the last-modified value when it loads the edition.
                    options.lastModified = collection.getLastModified();

                    // Only writes to the database. The download begins when the observer sees
                    // QUEUED and onDownloadStateChanged calls download.
                    addEntry(collection.getEditionGuid(), PSDownloadState.QUEUED, options);
                }
            } else {
                // The listener was not registered on this path, so it is called directly.
                if(contentListener != null) {
                    contentListener.failed(new ContentException(ContentException.Reason.INVALID_EDITION, TAG));
                }
            }
        } catch (Throwable throwable) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(throwable);
            ReaderManager.reportError(contentException);
        }
    }

    /**
     * Fetches the edition zip through the content manager, with results going to contentListener,
     * which onDownloadStateChanged builds. Before fetching, it sends DOWNLOAD_EDITION_STARTED,
     * shows a toast and reports progress 0 with the current state. An empty zip url fails with
     * INVALID_URL and does nothing else.
     */
    @Override
    public void download(PageCollection collection, ContentOptions options, IContentManager.IContentProgressListener contentListener) {
        try {
            final String zipUrl = collection.getZipUrl();

            if (!TextUtils.isEmpty(zipUrl)) {

                //Notify Download Started
                Action action = new Action(Action.ActionName.DOWNLOAD_EDITION_STARTED, TAG);
                action.addParam(Action.ActionParam.STATE, PSConfigItemState.ITEM_STATE.ACTIVE);
                action.addParam(Action.ActionParam.EDITION_GUID, collection.getEditionGuid());

                mActionManager.notify(action);

                //display toast
                String downloadingEditionTxt = mApplication.getString(R.string.downloadManager_downloadingEdition);

                PSLanguageTranslations translation = PSLanguageTranslations.getInstance();

                // A non-empty translated message replaces the bundled string resource in the
                // toast.
                if(translation != null && translation.editionDownloadingMessage != null && !TextUtils.isEmpty(translation.editionDownloadingMessage)){
                    downloadingEditionTxt = translation.editionDownloadingMessage;
                }

                PSUtils.displayToast(mApplication, downloadingEditionTxt);

                //update client of download progress and status
                if (contentListener != null) {
                    // The state passed is the one in the map, for example QUEUED on a first
                    // download. The onDownloadStateChanged listener writes a state only when it
                    // differs, so this call writes nothing and reports 0 / 2 = 0.
                    contentListener.progressUpdate(zipUrl, 0, getState(collection.getEditionGuid()));
                }

                // Progress, the finished zip and failures come back through contentListener. The
                // delivered content's id, url and file name feed the DOWNLOADED step through
                // deliverContent.
                mContentManager.getZip(zipUrl, options, contentListener);
            } else {
                if(contentListener != null) {
                    contentListener.failed(new ContentException(ContentException.Reason.INVALID_URL, TAG));
                }
            }
        } catch (Throwable throwable) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(throwable);
            ReaderManager.reportError(contentException);
        }
    }

    /**
     * Unzips zip into its content directory, reports progress in the 50-75 band, and writes
     * EXTRACTED on success or FAILURE through onExtractionFailure on error. Only one extraction
     * runs at a time: a call made while one is running queues its unzipper, and finishedExtraction
     * starts the next one when either callback ends.
     */
    protected void extractZipFile(final PageCollection edition, final IContent zip) {
        try {
            PS_UnZipper.PS_UnZipListener unZipListener = new PS_UnZipper.PS_UnZipListener() {
                @Override
                public void setTotal(int total) {
                    try {
                        // totalFiles is one field for the whole manager, so it describes whichever
                        // extraction is running; the queue keeps that to one at a time.
                        totalFiles = total;
                    } catch (Throwable throwable) {
                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException.setInternalException(throwable);
                        ReaderManager.reportError(contentException);
                    }
                }

                @Override
                public void setCurrent(int current) {
                    try {
                        if (oldProgress != current) {

                            String editionGuid = edition.getEditionGuid();
                            // The state is read only to pass on to listeners, and is EXTRACTING
                            // while the unzip runs unless an emission has changed it.
                            PSDownloadState downloadState = getState(editionGuid);

                            // Maps the file count onto the 50-75 band. With totalFiles 120 and
                            // current 30, newProgress is 25 and progress is 25 / 4 + 50 = 56,
                            // since integer division drops the fraction. The last file gives 100 /
                            // 4 + 50 = 75.
                            int newProgress = (int) (((double) current / (double) totalFiles) * 100);
                            int progress = (newProgress / 4) + 50;
                            notifyDownloadProgressUpdate(editionGuid, edition.getZipUrl(), progress, downloadState);

                            oldProgress = newProgress;
                        }
                    } catch (Throwable throwable) {
                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException.setInternalException(throwable);
                        ReaderManager.reportError(contentException);
                    }
                }

                // Byte-level progress is ignored; only the per-file setCurrent count drives the
                // 50-75 band.
                @Override
                public void progressBarMax(int max) {
                    //no op
                }

                @Override
                public void progressBarUpdate(int increment) {
                    //no op
                }

                @Override
                public void finishedSuccessfully() {
                    try {
                        // EXTRACTED is written before the queue advances. The observer then
                        // reaches onExtractionSuccess for this edition through the EXTRACTED
                        // branch of onDownloadStateChanged.
                        addEntry(edition.getEditionGuid(), PSDownloadState.EXTRACTED);
                        // Must run on both outcomes. Without it, isExtractionInProgress would stay
                        // true and each later extraction would wait in the queue.
                        finishedExtraction();
                    } catch (Throwable throwable) {
                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException.setInternalException(throwable);
                        ReaderManager.reportError(contentException);
                    }
                }

                @Override
                public void unZipError(Exception e) {
                    // The raw error is reported first, then turned into a ZIP_ERROR failure that
                    // writes FAILURE and deletes the zip file and its cache record.
                    ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                    contentException.setInternalException(e);
                    ReaderManager.reportError(contentException);
                    try {
                        onExtractionFailure(zip, edition, e);
                        finishedExtraction();
                    } catch (Throwable throwable) {
                        ContentException contentException2 = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException2.setInternalException(throwable);
                        ReaderManager.reportError(contentException2);
                    }
                }

            };

            // Extracts into the zip object's content directory. The EXTRACTED and PROCESSING steps
            // read that same directory back from the cached zip object as dest.
            PS_UnZipper unZipper = new PS_UnZipper("", zip.getFullPath(), zip.getContentDir(), unZipListener);

            // The first extraction starts at once and sets the flag. Later ones wait in the queue
            // until finishedExtraction pops them.
            if (!isExtractionInProgress) {
                isExtractionInProgress = true;
                unZipper.unzip();
            } else {
                synchronized (mExtractionQueue) {
                    mExtractionQueue.add(0, unZipper);
                }
            }
        } catch (Throwable throwable) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(throwable);
            ReaderManager.reportError(contentException);
        }
    }

    /**
     * Starts the next queued unzipper, or clears the flag when the queue is empty so the next
     * extractZipFile runs immediately. The next unzip is started while the queue lock is held.
     */
    protected void finishedExtraction() {
        try {
            synchronized (mExtractionQueue) {
                if (mExtractionQueue.size() > 0)
                    mExtractionQueue.pop().unzip();
                else
                    isExtractionInProgress = false;
            }
        } catch (Throwable throwable) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(throwable);
            ReaderManager.reportError(contentException);
        }

    }

    /**
     * Checks that the extracted directory exists, reports 75 and writes PROCESSING, so the
     * observer runs processDownload. A missing directory fails the download with ZIP_ERROR.
     */
    public void onExtractionSuccess(String dest, IContent zip, PageCollection edition) {
        try {
            boolean fileExists = new File(dest).exists();

            if (fileExists) {

                String editionGuid = edition.getEditionGuid();
                // Unlike the other progress calls, which pass the zip url, this one passes the
                // edition url as the message.
                notifyDownloadProgressUpdate(editionGuid, edition.getUrl(), 75, getState(editionGuid));
                addEntry(editionGuid, PSDownloadState.PROCESSING);
            } else {
                onDownloadFailure(zip, edition, new ContentException(ContentException.Reason.ZIP_ERROR, TAG));
            }
        } catch (Throwable throwable) {
            // Any exception takes the Throwable overload, which wraps it as an EXCEPTION failure
            // and deletes the zip.
            onDownloadFailure(zip, edition, throwable);
        }
    }

    /**
     * Loads the edition's pages against the extracted directory, then its popup articles, and
     * passes the combined edition to processPagesArticles. A directory that does not exist fails
     * with ZIP_ERROR. When the directory already contains manifest.json, nothing is loaded and no
     * state is written.
     */
    public void processDownload(final String dest, final IContent zip, final String editionGuid) {
        try {
            File file = new File(dest);
            boolean fileExists = false;
            if (file.exists()) {
                try {
                    // dest is joined to the file name without a separator, so dest must end with
                    // one for this to name a file inside the directory.
                    File manifestFile = new File(dest + "manifest.json");
                    // An exception here is reported and leaves fileExists false, so loading goes
                    // ahead.
                    fileExists = FileUtils.directoryContains(file, manifestFile);
                } catch (Throwable throwable) {
                    ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                    contentException.setInternalException(throwable);
                    ReaderManager.reportError(contentException);
                }

                if (!fileExists) {
                    // These options point the edition load at the extracted directory and mark it
                    // downloaded. The same object is reused below for the article load.
                    ContentOptions options = new ContentOptions();
                    options.requestedPath = dest;
                    options.forceMove = true;
                    options.downloaded = true;

                    // The listeners are nested, pages first and articles second, so
                    // processPagesArticles receives one edition carrying both.
                    IContentManager.IContentListener<PageCollection> contentListener = new IContentManager.IContentListener<PageCollection>() {
                        @Override
                        public void deliverContent(PageCollection editionWithPages) {
                            try {
                                IContentManager.IContentListener<PageCollection> articlesListener = new IContentManager.IContentListener<PageCollection>() {
                                    @Override
                                    public void deliverContent(PageCollection editionWithArticles) {
                                        try {
                                            // Articles are copied onto the pages edition only when
                                            // both are ReaderEditions. Otherwise, or when the
                                            // article load fails below, processing goes ahead with
                                            // pages alone.
                                            if (editionWithPages instanceof ReaderEdition && editionWithArticles instanceof ReaderEdition) {
                                                ((ReaderEdition) editionWithPages).setArticles(((ReaderEdition) editionWithArticles).getArticles());
                                                processPagesArticles(dest, zip, editionGuid, (ReaderEdition) editionWithPages);
                                            } else {
                                                processPagesArticles(dest, zip, editionGuid, editionWithPages);
                                            }
                                        } catch (Throwable throwable) {
                                            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                            contentException.setInternalException(throwable);
                                            ReaderManager.reportError(contentException);
                                        }
                                    }

                                    @Override
                                    public void failed(ContentException contentException) {
                                        try {
                                            processPagesArticles(dest, zip, editionGuid, editionWithPages);
                                        } catch (Throwable throwable) {
                                            ContentException contentException2 = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                            contentException2.setInternalException(throwable);
                                            ReaderManager.reportError(contentException2);
                                        }
                                    }
                                };

                                // pageType changes on the shared options only after the pages load
                                // has delivered. The article request therefore asks for popup
                                // pages with the same path and flags.
                                options.pageType = "popup";
                                mContentManager.getEdition(editionGuid, options, articlesListener);
                            } catch (Throwable throwable) {
                                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                contentException.setInternalException(throwable);
                                ReaderManager.reportError(contentException);
                            }
                        }

                        @Override
                        public void failed(ContentException contentException) {
                            try {
                                // A failed pages load notifies listeners but writes no state here,
                                // so the entry is not moved to FAILURE and the listeners stay
                                // registered.
                                notifyDownloadFailure(editionGuid, contentException);
                            } catch (Throwable throwable) {
                                ContentException contentException2 = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                contentException2.setInternalException(throwable);
                                ReaderManager.reportError(contentException2);
                            }
                        }
                    };

                    mContentManager.getEdition(editionGuid, options, contentListener);
                }
            } else {
                // The failure is recorded under a new ReaderEdition whose id is set to the guid,
                // because this method receives only the guid.
                ReaderEdition edition = new ReaderEdition();
                edition.setId(editionGuid);
                onDownloadFailure(zip, edition, new ContentException(ContentException.Reason.ZIP_ERROR, TAG));
            }
        } catch (Throwable throwable) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(throwable);
            ReaderManager.reportError(contentException);
        }
    }

    /**
     * Registers every page and article file from the extracted directory in the cache and links
     * each page to its cached file. The counter starts at three per page (pdf, jpg, xml) plus
     * articles, and onContentReceived moves processing from 75 to 100. It writes SUCCESS when the counter
     * reaches zero. If anything throws while this is set up, the download fails with ZIP_ERROR.
     */
    public void processPagesArticles(final String dest, final IContent zip, String editionGuid, final PageCollection editionWithPages) {
        // zipLookupListener is never handed to the cache. The page and article listeners call its
        // failure to log a miss in debug builds, reworded when the reason is a valid url.
        try {ICacheManager.CacheDaoListener zipLookupListener = new ICacheManager.CacheDaoListener() {
            @Override
            public void success(CachedObject object) {

                try {
                    if (PSUtils.isDebug()) {
                        Log.d(TAG, "zip contains: " + object.getUrl());
                    }
                } catch (Throwable throwable) {
                    ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                    contentException.setInternalException(throwable);
                    ReaderManager.reportError(contentException);
                }
            }

            @Override
            public void failure(String reason, ContentException contentException) {
                if (PSUtils.isDebug()) {
                    if (PSUtils.isValidUrl(reason)) {
                        reason = "Entry for: " + reason + " was not found in the zip";
                    }
                    Log.e(TAG, reason);
                }

            }
        };

        // The counter is registered under the guid before any lookup is issued, so a callback that
        // arrives at once finds it. A missing counter would make onContentReceived throw and fail
        // the download.
        final AtomicInteger semaphoreCount = new AtomicInteger();
        mSemaphoreCount.put(editionWithPages.getEditionGuid(), semaphoreCount);

        // A null page list adds nothing to the counter and issues no page lookups.
        List<BaseReaderPage> pages = editionWithPages.getPages();
        if (pages != null) {
            // each page counts its pdf, jpg and xml lookups
            semaphoreCount.addAndGet(pages.size() * 3);
        }

        // Articles count only for a ReaderEdition whose article groups have a page list. The popup
        // list lookup below is also skipped otherwise.
        List<BaseReaderPage> articles = null;
        if (editionWithPages instanceof ReaderEdition) {
            PageGroups articleGroups = ((ReaderEdition) editionWithPages).getArticles();
            if (articleGroups != null) {
                articles = articleGroups.getPageList();
                if (articles != null) {
                    semaphoreCount.addAndGet(articles.size());
                }
            }
        }

        // The total is fixed before the first lookup, so early callbacks cannot reach zero too
        // soon. Example: 10 pages and 5 articles give 10 * 3 + 5 = 35.
        mSemaphoreTotals.put(editionWithPages.getEditionGuid(), semaphoreCount.get());

        if (pages != null) {
            for (final BaseReaderPage page : pages) {

                ICacheManager.CacheDaoListener zipFileListener = new ICacheManager.CacheDaoListener() {
                    @Override
                    public void success(CachedObject object) {
                        try {
                            // On a hit, the page is pointed at the extracted file, given the
                            // cached key and marked as coming from the zip before it is saved.
                            page.setFileName(object.getFilename());
                            page.setContentDir(object.getDirPath());
                            page.setKey(object.getKey());
                            page.setIsFromZip(true);

                            // updatePage gets no listener, so the count moves on without waiting
                            // for the save to finish.
                            mContentManager.updatePage(page, null);

                            onContentReceived(zip, editionWithPages);
                        } catch (Throwable throwable) {

                            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            contentException.setInternalException(throwable);
                            ReaderManager.reportError(contentException);

                        }
                    }

                    @Override
                    public void failure(String reason, ContentException contentException) {
                        try {
                            // Retried only when stripping took the last-modified part out of
                            // the url; else the same lookup would fail again without end.
                            String timestamp = PSUtils.convertTimeStampToDate(page.getLastModified());
                            String stripped = PSUtils.stripLastModified(reason, timestamp);
                            if (reason.contains("lm") && !stripped.equals(reason)) {
                                reason = stripped;

                                // Passing this registers the same listener again, so a retry that
                                // succeeds updates the page and counts once, like a first-time
                                // hit.
                                mCacheManager.addToCache(dest, reason, this);
                            } else {
                                //did not find in zip, assume its in cache
                                zipLookupListener.failure(reason, contentException);
                                // A miss that is not retried still counts toward the counter.
                                onContentReceived(zip, editionWithPages);
                            }
                        } catch (Throwable throwable) {
                            ContentException contentException2 = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            contentException2.setInternalException(throwable);
                            ReaderManager.reportError(contentException2);
                        }
                    }
                };

                String url = page.getUrl();

                // A page without a url gets the pdf endpoint for its own last-modified value, and
                // that url is stored on the page.
                if (TextUtils.isEmpty(url)) {
                    //no page url, build it from the pdf endpoint
                    url = mEndpointManager.getPdfEndpoint(page, page.getLastModified()).toString();
                    page.setUrl(url);
                }

                // The lookup is given the extraction directory and the url, and its callbacks
                // report whether the url was found among the extracted files.
                mCacheManager.addToCache(dest, url, zipFileListener);

                // The jpg and xml lookups for each page count toward the counter, whether they are
                // found or not.
                String jpgUrl = mEndpointManager.getPageJpgEndpoint(page.getIosPid(), page.isEncrypted(), editionWithPages.getLastModified()).toString();
                ICacheManager.CacheDaoListener zipJpgListener = new ICacheManager.CacheDaoListener() {
                    @Override
                    public void success(CachedObject object) {
                        // A found jpg or xml only counts; unlike the pdf, the page itself is not
                        // updated.
                        onContentReceived(zip, editionWithPages);
                    }

                    @Override
                    public void failure(String reason, ContentException contentException) {
                        try {
                            // Retried only when stripping took the last-modified part out of
                            // the url; else the same lookup would fail again without end.
                            String timestamp = PSUtils.convertTimeStampToDate(page.getLastModified());
                            String stripped = PSUtils.stripLastModified(reason, timestamp);
                            if (reason.contains("lm") && !stripped.equals(reason)) {
                                reason = stripped;
                                mCacheManager.addToCache(dest, reason, this);

                            } else {
                                //did not find in zip, assume its in cache
                                zipLookupListener.failure(reason, contentException);
                                onContentReceived(zip, editionWithPages);
                            }
                        } catch (Throwable throwable) {
                            ContentException contentException2 = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            contentException2.setInternalException(throwable);
                            ReaderManager.reportError(contentException2);
                        }
                    }
                };

                mCacheManager.addToCache(dest, jpgUrl, zipJpgListener);

                // Like the jpg, the xml url uses the edition's last-modified value, while the pdf
                // endpoint above uses the page's own.
                String xmlUrl = mEndpointManager.getPXMLEndpoint(page, editionWithPages.getLastModified()).toString();
                ICacheManager.CacheDaoListener zipXMLListener = new ICacheManager.CacheDaoListener() {
                    @Override
                    public void success(CachedObject object) {
                        onContentReceived(zip, editionWithPages);
                    }

                    @Override
                    public void failure(String reason, ContentException contentException) {
                        try {
                            // Retried only when stripping took the last-modified part out of
                            // the url; else the same lookup would fail again without end.
                            String timestamp = PSUtils.convertTimeStampToDate(page.getLastModified());
                            String stripped = PSUtils.stripLastModified(reason, timestamp);
                            if (reason.contains("lm") && !stripped.equals(reason)) {
                                reason = stripped;
                                mCacheManager.addToCache(dest, reason, this);

                            } else {
                                //did not find in zip, assume its in cache
                                zipLookupListener.failure(reason, contentException);
                                onContentReceived(zip, editionWithPages);
                            }
                        } catch (Throwable throwable) {
                            ContentException contentException2 = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            contentException2.setInternalException(throwable);
                            ReaderManager.reportError(contentException2);
                        }
                    }
                };

                mCacheManager.addToCache(dest, xmlUrl, zipXMLListener);

            }
        }

        if (articles != null) {
            String popupListUrl = ((ReaderEdition) editionWithPages).getPopupListUrl();
            ICacheManager.CacheDaoListener zipPopupUrlListener = new ICacheManager.CacheDaoListener() {
                @Override
                public void success(CachedObject object) {


                }

                @Override
                public void failure(String reason, ContentException contentException) {
                    try {
                        String timestamp = PSUtils.convertTimeStampToDate(editionWithPages.getLastModified());
                        // The retry uses the popup list url with the edition's last-modified
                        // value stripped, rather than the reason text, once: a failure of that url
                        // is not retried. This lookup never calls onContentReceived, so it does not
                        // count toward the counter.
                        String stripped = PSUtils.stripLastModified(((ReaderEdition) editionWithPages).getPopupListUrl(), timestamp);
                        if (reason.contains("lm") && !stripped.equals(reason)) {
                            reason = stripped;
                            mCacheManager.addToCache(dest, reason, this);

                        } else {
                            //did not find in zip, assume its in cache
                            zipLookupListener.failure(reason, contentException);
                        }
                    } catch (Throwable throwable) {
                        ContentException contentException2 = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException2.setInternalException(throwable);
                        ReaderManager.reportError(contentException2);
                    }
                }
            };

            // The popup list is looked up once per edition, not once per article, and its outcome
            // never moves the counter.
            mCacheManager.addToCache(dest, popupListUrl, zipPopupUrlListener);

            for (final BaseReaderPage page : articles) {

                ICacheManager.CacheDaoListener zipListener = new ICacheManager.CacheDaoListener() {
                    @Override
                    public void success(CachedObject object) {
                        try {

                            // Article hits update the page the same way a pdf hit does, but
                            // article urls are used as they stand, with no endpoint fallback.
                            page.setFileName(object.getFilename());
                            page.setContentDir(object.getDirPath());
                            page.setKey(object.getKey());
                            page.setIsFromZip(true);

                            mContentManager.updatePage(page, null);

                            onContentReceived(zip, editionWithPages);
                        } catch (Throwable throwable) {
                            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            contentException.setInternalException(throwable);
                            ReaderManager.reportError(contentException);
                        }
                    }

                    @Override
                    public void failure(String reason, ContentException contentException) {

                        try {
                            String timestamp = PSUtils.convertTimeStampToDate(page.getLastModified());
                            // The retry strips the last-modified part from the page url
                            // itself, not from the failure reason, once: a failure of the
                            // stripped url is not retried.
                            String stripped = PSUtils.stripLastModified(page.getUrl(), timestamp);
                            if (reason.contains("lm") && !stripped.equals(reason)) {
                                reason = stripped;
                                mCacheManager.addToCache(dest, reason, this);
                            } else {
                                //did not find in zip, assume its in cache
                                zipLookupListener.failure(reason, contentException);
                                onContentReceived(zip, editionWithPages);
                            }
                        } catch (Throwable throwable) {
                            ContentException contentException2 = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            contentException2.setInternalException(throwable);
                            ReaderManager.reportError(contentException2);
                        }
                    }
                };

                // A null or empty article url is still passed to the cache, and its outcome counts
                // like any other lookup.
                mCacheManager.addToCache(dest, page.getUrl(), zipListener);
            }
        }

        } catch (Throwable throwable) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(throwable);
            ReaderManager.reportError(contentException);

            // The failure is recorded under a new ReaderEdition built from the guid argument, so
            // it can be written even when editionWithPages is null.
            try {
                ReaderEdition edition = new ReaderEdition();
                edition.setId(editionGuid);
                onDownloadFailure(zip, edition, new ContentException(ContentException.Reason.ZIP_ERROR, TAG));
            } catch (Throwable throwable2) {
                ContentException contentException2 = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                contentException2.setInternalException(throwable2);
                ReaderManager.reportError(contentException2);
            }
        }
    }

    /**
     * Progress state of the running extraction, shared by all editions. Both start at 0, and
     * deleteEditionZip sets both to -1.
     */
    private int oldProgress, totalFiles = 0;
    /**
     * Set when an extraction starts. finishedExtraction clears it only once the queue is empty.
     */
    private boolean isExtractionInProgress = false;

    /**
     * Counts one finished lookup for the edition. The call that brings the counter to zero reports
     * 100 with SUCCESS and writes SUCCESS, which the observer turns into onDownloadSuccess; other
     * calls report progress in the 75-100 band. Any exception, such as a guid with no counter or
     * no total, fails the download.
     */
    public void onContentReceived(IContent zip, PageCollection editionWithPages) {
        try {
            String editionGuid = editionWithPages.getEditionGuid();
            int remaining = mSemaphoreCount.get(editionGuid).decrementAndGet();
            int totalSemaphoreCtn = mSemaphoreTotals.get(editionGuid);
            // Only the call that reaches exactly zero writes SUCCESS, so the entry is written once
            // per processing run.
            if (remaining == 0) {
                notifyDownloadProgressUpdate(editionGuid, editionWithPages.getZipUrl(), 100, PSDownloadState.SUCCESS);
                //on read of entry, send to handle success

                addEntry(editionGuid, PSDownloadState.SUCCESS);
            } else {

                // For intermediate updates, listeners get the stored state, normally PROCESSING,
                // rather than SUCCESS.
                PSDownloadState downloadState = getState(editionGuid);

                // Example: a total of 35 with 28 remaining gives 7 done, 7 / 35 * 100 = 20, and 20
                // / 4 + 75 = 80.
                double doneFiles = totalSemaphoreCtn - remaining;
                double newProgress = (doneFiles / (double) totalSemaphoreCtn) * 100;
                newProgress = (newProgress / 4) + 75;
                notifyDownloadProgressUpdate(editionGuid, editionWithPages.getZipUrl(), (int) newProgress, downloadState);
            }

        } catch (Throwable throwable) {
            try {
                onDownloadFailure(zip, editionWithPages, throwable);
            } catch (Throwable throwable2) {
                ContentException contentException2 = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                contentException2.setInternalException(throwable2);
                ReaderManager.reportError(contentException2);
            }
        }

    }

    /**
     * Finishes a processed edition. It deletes the zip file and its cache record, deletes the
     * temporary directory, delivers the edition to each listener for the guid, drops those
     * listeners, writes COMPLETED and sends DOWNLOAD_EDITION_FINISHED. A throw anywhere turns into
     * a failure that writes FAILURE.
     */
    public void onDownloadSuccess(IContent zip, PageCollection collection) {
        try{String editionGuid = collection.getEditionGuid();

            Log.d(TAG, "onDownloadSuccess: " + collection.getDisplayName() + ", " + collection.getUrl() + ", " + editionGuid);

        //remove the associated zip and entry from cache
        deleteEditionZip(zip);
        // The record key is read from zip, so zip must be non-null here even though
        // deleteEditionZip alone accepts null.
        removeTempZipCacheEntry(zip.getKey(), null);

        // This directory is built the same way as the requestedPath that updateDownloadsMap uses
        // to load the edition, here taking the publication id from the collection.
        String tempDir = mPathManager.getTempDirFor(collection.getPublicationId(), editionGuid);
        mCacheManager.deleteCachedDir(tempDir, null);

        // Listeners are told of success before they are removed; in the other order, no listener
        // would be left to call.
        notifyDownloadSuccess(editionGuid, collection);

        removeDownloadListener(editionGuid);

        // COMPLETED is the state that get, isDownloaded and updateDownloadsMap treat as finished,
        // so processing is not repeated on later emissions.
        addEntry(editionGuid, PSDownloadState.COMPLETED);

        //Notify Download Finished
        Action action = new Action(Action.ActionName.DOWNLOAD_EDITION_FINISHED, TAG);
        action.addParam(Action.ActionParam.STATE, PSConfigItemState.ITEM_STATE.INACTIVE);
        action.addParam(Action.ActionParam.EDITION_GUID, editionGuid);

        mActionManager.notify(action);
        } catch (Throwable throwable) {

            onDownloadFailure(zip, collection, throwable);

        }
    }

    /**
     * Runs the step for the entry's current state. Each step either writes the next state, which
     * brings the observer back here, or calls a method that does. A guid with no entry does
     * nothing. FAILURE, CANCELLED and DELETED have no branch.
     */
    protected void onDownloadStateChanged(final PageCollection editionWithPages) {
        try {
            final String editionGuid = editionWithPages.getEditionGuid();

            // Listener handed to download. It maps zip progress onto the 0-50 band, records state
            // changes reported by the content manager, and stores the finished zip as DOWNLOADED.
            IContentManager.IContentProgressListener contentListener = new IContentManager.IContentProgressListener() {
                @Override
                public void progressUpdate(String url, int progress, PSDownloadState downloadState) {
                    try {
                        String guidToUse = editionWithPages.getEditionGuid();

                        PSDownloadState stateOfEdition = getState(guidToUse);
                        // getState lags behind the database until the emission arrives, so several
                        // callbacks may write the same new state; updateDownloadsMap acts only on
                        // the first.
                        if (stateOfEdition != downloadState) {
                            addEntry(editionWithPages.getEditionGuid(), downloadState, getOptions(guidToUse));
                        }

                        // Example: 60 percent of the zip becomes 30 overall.
                        progress = progress / 2;

                        notifyDownloadProgressUpdate(guidToUse, url, progress, downloadState);
                    } catch (Throwable throwable) {
                        failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, throwable));
                    }
                }

                @Override
                public void deliverContent(IContent content) {
                    try {
                        // uniqueId gets the content id, which the DOWNLOADED step parses as the
                        // download id. additionalUrl gets the content url, which the later steps
                        // use to fetch the cached zip object.
                        ContentOptions currentDetails = getOptions(editionGuid);
                        currentDetails.uniqueId = content.getId();
                        currentDetails.additionalUrl = content.getUrl();

                        // Appending the zip file name gives the file that the DOWNLOADED step
                        // copies into; a null path stays null.
                        if (currentDetails.requestedPath != null) {
                            currentDetails.requestedPath = currentDetails.requestedPath + content.getFileName();
                        }

                        // The cast expects the delivered content to be a ByteContent; any other
                        // type throws and goes to failed.
                        addEntry(editionGuid, PSDownloadState.DOWNLOADED, ((ByteContent) content).getZipLocation(), currentDetails);

                    } catch (Throwable throwable) {

                        failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, throwable));

                    }
                }

                @Override
                public void failed(ContentException contentException) {
                    try {
                        // No zip is passed, so this failure writes FAILURE and notifies but
                        // deletes nothing on disk.
                        onDownloadFailure(null, editionWithPages, contentException);
                    } catch (Throwable throwable) {
                        ContentException contentException2 = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException2.setInternalException(throwable);
                        ReaderManager.reportError(contentException2);
                    }
                }
            };

            DownloadEntry entry = getEntry(editionWithPages.getEditionGuid());

            // No entry means there is no state to act on, so nothing happens.
            if (entry != null) {

                PSDownloadState state = entry.getState();

                Log.w("Tester", "[" + editionGuid + "] State: " + state.name());
                // The stored options are read once here and handed to the download and copy steps.
                ContentOptions contentOptions = getOptions(editionGuid);

                // The system download is looked up for each state, though only the DOWNLOADING
                // branch uses the result.
                DownloadStub stub = mDownloadsManager.queryBigDownloads(editionGuid);

                if (matchesState(state, PSDownloadState.DOWNLOADING)) {

                    ArrayList<IContentManager.IContentProgressListener> deliveryListeners =
                            mDownloadListeners.get(editionWithPages.getEditionGuid());

                    boolean download = false;

                    // An empty listener list means no download was started for this guid in this
                    // process, for example after a restart. A null listener is then registered, so
                    // the next DOWNLOADING pass takes the other branch instead of downloading
                    // again.
                    if (deliveryListeners == null || deliveryListeners.isEmpty()) {
                        download = true;
                        addDownloadListener(editionGuid, null);
                    }

                    if (download) {
                        // With no system download, the download starts afresh. A running one is
                        // resumed by calling download again. Any other status leaves the entry as
                        // it is.
                        if (stub == null) {

                            download(editionWithPages, contentOptions, contentListener);

                        } else {
                            if (stub.status == DownloadManager.STATUS_RUNNING) {
                                download(editionWithPages, getOptions(editionGuid), contentListener);

                                Log.d(TAG, "recovering download: " + editionWithPages.getDisplayName() + ", " + editionWithPages.getUrl());
                            }
                        }
                    } else {
                        // When listeners already exist, the only action is to record a finished
                        // system download as DOWNLOADED, with its local uri as the zip location.
                        if (stub != null) {
                            if (stub.status == DownloadManager.STATUS_SUCCESSFUL) {
                                addEntry(editionGuid, PSDownloadState.DOWNLOADED, stub.localUri, contentOptions);
                            }
                        }
                    }
                } else if (matchesState(state, PSDownloadState.QUEUED)) {
                    // A queued edition starts downloading with the options that get stored.
                    download(editionWithPages, contentOptions, contentListener);
                } else if (matchesState(state, PSDownloadState.DOWNLOADED)) {

                    // Copies the finished download from its content uri to requestedPath,
                    // replacing any file there, deletes the temporary zip by its numeric id and
                    // writes EXTRACTING. A null stream writes nothing, so the entry stays
                    // DOWNLOADED.
                    ContentResolver cr = mApplication.getContentResolver();
                    InputStream is = cr.openInputStream(Uri.parse(entry.getZipLocation()));

                    File destination = new File(contentOptions.requestedPath);
                    if (destination.exists())
                        FileUtils.deleteQuietly(destination);

                    if (is != null) {
                        FileUtils.copyInputStreamToFile(is, destination);

                        //delete the temp zip
                        try {
                            // uniqueId holds the download id as text. A null or non-numeric value
                            // is only logged, and the step still goes on to EXTRACTING.
                            long downloadId = Long.parseLong(contentOptions.uniqueId);

                            mContentManager.deleteTempZip(downloadId, null);
                        } catch (Throwable throwable) {
                            Log.e(TAG, "download id was null when attempting to delete the temporary zip", throwable);
                        }

                        // This two-argument addEntry clears the zip location, which is no longer
                        // needed once the file has been copied.
                        addEntry(editionGuid, PSDownloadState.EXTRACTING);
                    }
                } else if (matchesState(state, PSDownloadState.EXTRACTING)) {
                    // The cached object for the zip url gives the zip path and the directory to
                    // extract into; a missing one fails with ZIP_ERROR and no zip.
                    mCacheManager.getCachedObjectByUrl(contentOptions.additionalUrl, new ICacheManager.CacheDaoListener() {
                        @Override
                        public void success(CachedObject object) {
                            try {
                                ByteContent content = new ByteContent(object);

                                //do zip extraction
                                extractZipFile(editionWithPages, content);
                            } catch (Throwable throwable) {
                                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                contentException.setInternalException(throwable);
                                ReaderManager.reportError(contentException);
                            }
                        }

                        @Override
                        public void failure(String s, ContentException e) {
                            try {
                                onExtractionFailure(null, editionWithPages, new ContentException(ContentException.Reason.ZIP_ERROR, TAG));
                            } catch (Throwable throwable) {
                                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                contentException.setInternalException(throwable);
                                ReaderManager.reportError(contentException);
                            }
                        }
                    });

                } else if (matchesState(state, PSDownloadState.EXTRACTED)) {

                    // Same lookup as EXTRACTING. Its content directory is where
                    // onExtractionSuccess checks for the extracted files.
                    mCacheManager.getCachedObjectByUrl(contentOptions.additionalUrl, new ICacheManager.CacheDaoListener() {
                        @Override
                        public void success(CachedObject object) {
                            try {
                                ByteContent content = new ByteContent(object);
                                //Processing Step
                                onExtractionSuccess(content.getContentDir(), content, editionWithPages);
                            } catch (Throwable throwable) {
                                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                contentException.setInternalException(throwable);
                                ReaderManager.reportError(contentException);
                            }
                        }

                        @Override
                        public void failure(String s, ContentException e) {
                            try {
                                onExtractionFailure(null, editionWithPages, new ContentException(ContentException.Reason.ZIP_ERROR, TAG));
                            } catch (Throwable throwable) {
                                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                contentException.setInternalException(throwable);
                                ReaderManager.reportError(contentException);
                            }
                        }
                    });
                } else if (matchesState(state, PSDownloadState.PROCESSING)) {

                    // processDownload receives the cached zip's content directory as dest; a
                    // missing cache entry fails with PARSE_FAILED.
                    mCacheManager.getCachedObjectByUrl(contentOptions.additionalUrl, new ICacheManager.CacheDaoListener() {
                        @Override
                        public void success(CachedObject object) {
                            try {
                                ByteContent content = new ByteContent(object);
                                processDownload(content.getContentDir(), content, editionWithPages.getEditionGuid());
                            } catch (Throwable throwable) {
                                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                contentException.setInternalException(throwable);
                                ReaderManager.reportError(contentException);
                            }
                        }

                        @Override
                        public void failure(String s, ContentException e) {
                            try {
                                onDownloadFailure(null, editionWithPages, new ContentException(ContentException.Reason.PARSE_FAILED, TAG));
                            } catch (Throwable throwable) {
                                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                contentException.setInternalException(throwable);
                                ReaderManager.reportError(contentException);
                            }
                        }
                    });

                } else if (matchesState(state, PSDownloadState.SUCCESS)) {

                    // onDownloadSuccess needs the cached zip object to delete the file and its
                    // record; a missing one fails with CACHE_ERROR.
                    mCacheManager.getCachedObjectByUrl(contentOptions.additionalUrl, new ICacheManager.CacheDaoListener() {
                        @Override
                        public void success(CachedObject object) {
                            try {
                                ByteContent content = new ByteContent(object);
                                onDownloadSuccess(content, editionWithPages);
                            } catch (Throwable throwable) {
                                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                contentException.setInternalException(throwable);
                                ReaderManager.reportError(contentException);
                            }
                        }

                        @Override
                        public void failure(String s, ContentException e) {
                            try {
                                onDownloadFailure(null, editionWithPages, new ContentException(ContentException.Reason.CACHE_ERROR, TAG));
                            } catch (Throwable throwable) {
                                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                contentException.setInternalException(throwable);
                                ReaderManager.reportError(contentException);
                            }
                        }
                    });
                } else if (matchesState(state, PSDownloadState.COMPLETED)) {
                    // already downloaded (get() on a COMPLETED edition): the success path answers
                    notifyDownloadSuccess(editionGuid, editionWithPages);
                    // Dropping the listeners after delivery means each get on a finished edition
                    // answers its own listener once.
                    removeDownloadListener(editionGuid);
                }
            }
        } catch (Throwable throwable) {
            try {
                onDownloadFailure(null, editionWithPages, throwable);
            } catch (Throwable throwable2) {
                ContentException contentException2 = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                contentException2.setInternalException(throwable2);
                ReaderManager.reportError(contentException2);
            }
        }
    }

    /*****
     * End IEditionManager Methods
     ******/

    /***
     * Database upsert management
     ****/

    protected synchronized void updateDownloadsMap(List<DownloadEntry> downloadEntries) {
        // Applies one database emission to the in-memory map. A COMPLETED entry is stored without
        // reprocessing. A DELETED or CANCELLED entry is removed from the map and the database, and
        // a deleted action is sent. Any other entry is acted on only when its state differs from
        // the one already in the map. Repeated emissions of the same state do nothing; the
        // emissions come in their order from the single worker thread.
        if (downloadEntries != null) {

            try {
                // The map is created here, so it stays null until the first non-null emission, and
                // getState returns null for each guid until then.
                if (mDownloads == null) {
                    mDownloads = new ConcurrentHashMap<>();
                }

                for (DownloadEntry entry : downloadEntries) {
                    String editionGuid = entry.getEditionGuid();
                    PSDownloadState state = entry.getState();

                    boolean doUpdate = false;

                    DownloadEntry existingEntry = mDownloads.get(editionGuid);

                    PSDownloadState existingState = null;

                    // With no earlier entry, existingState stays null. Each entry in a pipeline
                    // state in the first emission after start-up therefore counts as changed and
                    // is resumed through onDownloadStateChanged.
                    if (existingEntry != null) {
                        existingState = existingEntry.getState();

                        // Options missing from the emitted entry are taken from the map's entry,
                        // so later steps keep the path and ids recorded earlier.
                        if (entry.getContentOptions() == null) {
                            //load the existing map with the actual entry
                            entry.setContentOptions(existingEntry.getContentOptions());
                        }
                    }

                    // COMPLETED entries are stored even when unchanged and never start processing,
                    // so a finished edition is not reloaded on later emissions.
                    if (matchesState(PSDownloadState.COMPLETED, state)) {
                        Log.w(TAG, "Edition already marked as complete, bailing early");
                        mDownloads.put(editionGuid, entry);
                    } else if (state.equals(PSDownloadState.DELETED) || state.equals(PSDownloadState.CANCELLED)) {

                        // removeEntry also deletes the row. With the guid gone from the map, a
                        // later entry for it counts as new.
                        removeEntry(entry);

                        Action action = new Action(Action.ActionName.DELETED_EDITION, TAG);
                        action.addParam(Action.ActionParam.STATE, PSConfigItemState.ITEM_STATE.DEFAULT);
                        action.addParam(Action.ActionParam.EDITION_GUID, editionGuid);

                        mActionManager.notify(action);
                    } else if (existingState != state) {
                        //state changed, do update
                        doUpdate = true;
                    }

                    if (doUpdate) {
                        // The map is updated before the edition load, so getState already returns
                        // the new state when onDownloadStateChanged runs.
                        mDownloads.put(editionGuid, entry);

                        //state changed, so deliver to a editionListener to handle processing
                        // On a state change, the edition is loaded with its normal pages, then its
                        // articles, and then onDownloadStateChanged runs. A failure to load
                        // articles still goes ahead with pages only. A failure to load the edition
                        // is reported as a download failure for that guid.
                        IContentManager.IContentListener<PageCollection> contentListener = new IContentManager.IContentListener<PageCollection>() {
                            @Override
                            public void deliverContent(PageCollection edition) {
                                IContentManager.IContentListener<PageCollection> contentListener = new IContentManager.IContentListener<PageCollection>() {
                                    @Override
                                    public void deliverContent(PageCollection editionWithArticles) {
                                        try {
                                            if (edition instanceof ReaderEdition && editionWithArticles instanceof ReaderEdition) {
                                                ((ReaderEdition) edition).setArticles(((ReaderEdition) editionWithArticles).getArticles());
                                                onDownloadStateChanged((ReaderEdition) edition);
                                            } else {
                                                onDownloadStateChanged(edition);
                                            }
                                        } catch (Throwable throwable) {
                                            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                            contentException.setInternalException(throwable);
                                            ReaderManager.reportError(contentException);
                                        }
                                    }

                                    @Override
                                    public void failed(ContentException contentException) {
                                        try {
                                            onDownloadStateChanged(edition);
                                        } catch (Throwable throwable) {
                                            ContentException contentException2 = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                            contentException2.setInternalException(throwable);
                                            ReaderManager.reportError(contentException2);
                                        }
                                    }
                                };

                                mContentManager.getEditionArticlesOnly(edition, contentListener);
                            }

                            @Override
                            public void failed(ContentException contentException) {
                                try {
                                    ReaderEdition edition = new ReaderEdition();
                                    edition.setId(editionGuid);
                                    onDownloadFailure(null, edition, contentException);
                                } catch (Throwable throwable) {
                                    ContentException contentException2 = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                    contentException2.setInternalException(throwable);
                                    ReaderManager.reportError(contentException2);
                                }
                            }
                        };

                        ContentOptions options = new ContentOptions();
                        // getPubGuidForEditionGuid supplies the publication id because the entry
                        // holds only the guid. onDownloadSuccess deletes this same temporary
                        // directory.
                        options.requestedPath = mPathManager.getTempDirFor(mContentManager.getPubGuidForEditionGuid(editionGuid), editionGuid);
                        // Only normal pages are asked for here; articles come from
                        // getEditionArticlesOnly, and processDownload requests popup pages
                        // separately.
                        options.pageType = "normal";
                        options.lastModified = entry.getTimestamp();

                        //get the edition using the timestamp of the download entry
                        mContentManager.getEdition(editionGuid, options, contentListener);
                    }
                }
            } catch (Throwable throwable) {
                Log.e(TAG, "Something went wrong when updating the download entry map", throwable);

                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                contentException.setInternalException(throwable);
                ReaderManager.reportError(contentException);
            }
        }
    }

    /*****
     * End Database upsert management
     ******/

/*#########################
#
#   Remove
#
#########################*/

    @Override
    public void remove(String editionGuid, final IContentManager.IContentListener<PageCollection> contentListener) {
        try {
            if (!TextUtils.isEmpty(editionGuid)) {
                final IContentManager.IContentListener<PageCollection> articleContentListener = new IContentManager.IContentListener<PageCollection>() {
                    @Override
                    public void deliverContent(PageCollection editionWithPages) {
                        try {
                            IContentManager.IContentListener<PageCollection> articleListener = new IContentManager.IContentListener<PageCollection>() {
                                @Override
                                public void deliverContent(PageCollection editionWithArticles) {
                                    try {
                                        if (editionWithPages instanceof ReaderEdition && editionWithArticles instanceof ReaderEdition) {
                                            ((ReaderEdition) editionWithPages).setArticles(((ReaderEdition) editionWithArticles).getArticles());

                                            remove(((ReaderEdition) editionWithPages), contentListener);
                                        } else {
                                            //no articles, just remove pages
                                            remove(editionWithPages, contentListener);
                                        }
                                    } catch (Throwable throwable) {
                                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                        contentException.setInternalException(throwable);
                                        ReaderManager.reportError(contentException);
                                    }
                                }

                                @Override
                                public void failed(ContentException contentException) {
                                    try {
                                        remove(editionWithPages, contentListener);
                                    } catch (Throwable throwable) {
                                        ContentException contentException2 = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                        contentException2.setInternalException(throwable);
                                        ReaderManager.reportError(contentException2);
                                    }
                                }
                            };

                            mContentManager.getEditionArticlesOnly(editionWithPages, articleListener);

                        } catch (Throwable throwable) {
                            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            contentException.setInternalException(throwable);
                            ReaderManager.reportError(contentException);
                        }
                    }

                    @Override
                    public void failed(ContentException contentException) {
                        try {
                            if (contentListener != null)
                                contentListener.failed(contentException);
                        } catch (Throwable throwable) {
                            ContentException contentException2 = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            contentException2.setInternalException(throwable);
                            ReaderManager.reportError(contentException2);
                        }
                    }
                };

                mContentManager.getEdition(editionGuid, articleContentListener);

            } else {
                if(contentListener != null){
                    contentListener.failed(new ContentException(ContentException.Reason.INVALID_EDITION, TAG));
                }
            }
        } catch (Throwable throwable) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(throwable);
            ReaderManager.reportError(contentException);

        }
    }

    /**
     * Moves each page and article to newPath unless it is kept, collects the files to keep in
     * pathsToOmit, and counts callbacks in the per-guid counter, so onEditionContentRemoved cleans
     * up after the last one. A null edition or an empty newPath returns without calling
     * contentListener.
     */
    @Override
    public void remove(final PageCollection editionWithContent, final IContentManager.IContentListener<PageCollection> contentListener) {
        try {
            if (editionWithContent == null) {
                return;
            }

            List<BaseReaderPage> pages = editionWithContent.getPages();
            // editions read from the database (removeAllDownloadedEditions) come without pages
            if (pages == null || pages.isEmpty()) {
                remove(editionWithContent.getEditionGuid(), contentListener);
                return;
            }

            // newPath comes from the edition's current flags; onEditionContentRemoved later moves
            // the edition itself there as well.
            final String newPath = mPathManager.getUpdatedPathForContent(editionWithContent);

            if (TextUtils.isEmpty(newPath))
            {
                return;
            }

            // This counter replaces any processing counter stored for the same guid.
            final AtomicInteger semaphoreCount = new AtomicInteger();
            mSemaphoreCount.put(editionWithContent.getEditionGuid(), semaphoreCount);

            // Filled from several callbacks and read by onEditionContentRemoved when the counter
            // runs out.
            final List<String> pathsToOmit = new ArrayList<>();

            // Example: 4 pages, 1 of them kept, and 2 articles start at 4 + 2 = 6. The kept page
            // adds 2, giving 8, and 1 * 3 + 3 + 2 = 8 decrements bring the counter to zero.
            semaphoreCount.addAndGet(pages.size());

            List<BaseReaderPage> articles = null;
            if (editionWithContent instanceof ReaderEdition) {
                PageGroups articleGroups = ((ReaderEdition) editionWithContent).getArticles();
                if (articleGroups != null) {
                    articles = articleGroups.getPageList();
                    if (articles != null) {
                        semaphoreCount.addAndGet(articles.size());
                    }
                }
            }

            // Moved content counts the same whether the move succeeds or fails, so a failed move
            // does not hold up the cleanup.
            IContentManager.IContentListener<IContent> moveContentListener = new IContentManager.IContentListener<IContent>() {
                @Override
                public void deliverContent(IContent content) {
                    try {
                        onEditionContentRemoved(editionWithContent, newPath, contentListener, pathsToOmit);
                    } catch (Throwable throwable) {
                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException.setInternalException(throwable);
                        ReaderManager.reportError(contentException);
                    }
                }

                @Override
                public void failed(ContentException reason) {
                    try {
                        onEditionContentRemoved(editionWithContent, newPath, contentListener, pathsToOmit);
                    } catch (Throwable throwable) {
                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException.setInternalException(throwable);
                        ReaderManager.reportError(contentException);
                    }
                }
            };

            for (BaseReaderPage page : pages) {
                // Kept pages add their own path and the paths of their cached jpg and xml to the
                // omit list. Each kept page decrements the counter three times, once directly and
                // once per lookup, so it counts two more.
                if (page.isBookmarked() || page.isDownloaded()) {
                    //keep the content, omit it from the deletion
                    semaphoreCount.addAndGet(2);

                    // Shared by this page's jpg and xml lookups. A cached file that is found adds
                    // its path to the omit list, and either outcome counts once.
                    ICacheManager.CacheDaoListener pageStubListener = new ICacheManager.CacheDaoListener() {
                        @Override
                        public void success(CachedObject cache) {
                            try {
                                pathsToOmit.add(cache.getFullPath());
                                onEditionContentRemoved(editionWithContent, newPath, contentListener, pathsToOmit);
                            } catch (Throwable throwable) {
                                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                contentException.setInternalException(throwable);
                                ReaderManager.reportError(contentException);
                            }
                        }

                        @Override
                        public void failure(String url, ContentException reason) {
                            try {
                                onEditionContentRemoved(editionWithContent, newPath, contentListener, pathsToOmit);
                            } catch (Throwable throwable) {
                                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                contentException.setInternalException(throwable);
                                ReaderManager.reportError(contentException);
                            }
                        }
                    };

                    // The extra 2 is added before this direct decrement, so the counter cannot
                    // reach zero while the page's lookups are still pending.
                    pathsToOmit.add(page.getFullPath());
                    onEditionContentRemoved(editionWithContent, newPath, contentListener, pathsToOmit);

                    String jpgUrl = mEndpointManager.getPageJpgEndpoint(page.getIosPid(), page.isEncrypted(), editionWithContent.getLastModified()).toString();
                    // getCachedObject is used here rather than addToCache, because these files
                    // only need to be found so their paths can be kept.
                    mCacheManager.getCachedObject(jpgUrl, pageStubListener);

                    String xmlUrl = mEndpointManager.getPXMLEndpoint(page, editionWithContent.getLastModified()).toString();
                    mCacheManager.getCachedObject(xmlUrl, pageStubListener);
                } else {
                    // Content that is neither bookmarked nor downloaded is moved to newPath, from
                    // where the cleanup deletes it.
                    mContentManager.moveContent(page, newPath, moveContentListener);
                }
            }

            if (articles != null) {

                for (BaseReaderPage page : articles) {

                    // Each article is marked as not downloaded, whether it is kept or moved; only
                    // a bookmark keeps an article's file.
                    page.setIsDownloaded(false);

                    if (page.isBookmarked()) {
                        //keep the content, omit it from the deletion
                        pathsToOmit.add(page.getFullPath());
                        onEditionContentRemoved(editionWithContent, newPath, contentListener, pathsToOmit);

                    } else {
                        mContentManager.moveContent(page, newPath, moveContentListener);
                    }
                }
            }

        } catch (Throwable throwable) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(throwable);
            ReaderManager.reportError(contentException);

        }
    }

    /**
     * Remove all the downloaded Editions and pass the list of them into the listener
     */
    @Override
    public void removeAllDownloadedEditions(final IContentManager.IContentListListener<List<PageCollection>> listener) {
        try {
            // Appended to from removal callbacks; its size, not its contents, decides when the
            // list is delivered.
            final List<Boolean> deleted = new ArrayList<>();

            mContentManager.getEditionListFromDb(true, new IContentManager.IContentListListener<List<PageCollection>>() {
                @Override
                public void deliverContent(final List<PageCollection> list) {
                    if (list != null) {
                        try {
                            final int editionCount = list.size();

                            if (editionCount > 0) {

                                for (PageCollection edition : list) {
                                    //remove all the downloaded editions

                                    remove(edition, new IContentManager.IContentListener<PageCollection>() {
                                        @Override
                                        public void deliverContent(PageCollection content) {
                                            try {
                                                deleted.add(true);

                                                if (listener != null) {
                                                    if (deleted.size() == editionCount) {
                                                        listener.deliverContent(list);
                                                    }
                                                }
                                            } catch (Throwable throwable) {
                                                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                                contentException.setInternalException(throwable);
                                                ReaderManager.reportError(contentException);
                                            }
                                        }

                                        @Override
                                        public void failed(ContentException exception) {
                                            try {
                                                deleted.add(false);

                                                if (listener != null) {
                                                    if (deleted.size() == editionCount) {
                                                        listener.deliverContent(list);
                                                    }
                                                }
                                            } catch (Throwable throwable) {
                                                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                                contentException.setInternalException(throwable);
                                                ReaderManager.reportError(contentException);
                                            }
                                        }
                                    });
                                }
                            } else {
                                if (listener != null) {
                                    if (deleted.size() == editionCount) {
                                        listener.deliverContent(list);
                                    }
                                }
                            }
                        } catch (Throwable throwable) {
                            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            contentException.setInternalException(throwable);
                            ReaderManager.reportError(contentException);
                        }
                    }
                }

                @Override
                public void failed(ContentException exception) {
                    try {
                        if (listener != null) {
                            listener.failed(exception);
                        }
                    } catch (Throwable throwable) {
                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException.setInternalException(throwable);
                        ReaderManager.reportError(contentException);
                    }
                }
            });
        } catch (Throwable throwable) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(throwable);
            ReaderManager.reportError(contentException);
        }

    }

    /**
     * Runs cleanup once the counter drops below 1. The flags are
     * set to true first to get the path the content currently sits in, then cleared before the
     * edition is moved to newPath. The old directory is then deleted, except the omitted paths,
     * along with the directory the edition now resolves to. Finally DELETED is written, the
     * listener is called and the deleted action is sent.
     */
    protected void onEditionContentRemoved(final PageCollection edition, final String newPath, final IContentManager.IContentListener<PageCollection> contentListener, final List<String> pathsToOmit) {
        try {
            // Each removal callback comes through here and uses up one count; a guid without a
            // counter throws and is only reported.
            int result = mSemaphoreCount.get(edition.getEditionGuid()).decrementAndGet();
            Log.d(TAG, "onEditionContentRemoved: " + result);

            // Less than 1, not exactly 0, so a count driven below zero still runs the cleanup.
            if (result < 1) {
                edition.setIsBookmarked(true);
                edition.setIsDownloaded(true);

                final String oldPath = mPathManager.getCurrentPathForContent(edition);

                edition.setIsBookmarked(false);
                edition.setIsDownloaded(false);
                // No listener is given, so the cleanup below goes ahead without waiting for this
                // move.
                mContentManager.moveContent(edition, newPath, null);

                final String currentPath = mPathManager.getCurrentPathForContent(edition);

                mCacheManager.deleteCachedDir(oldPath, pathsToOmit, null);
                mCacheManager.deleteCachedDir(currentPath, null);

                // When the observer receives this DELETED entry, it removes it from the map and
                // the database and sends DELETED_EDITION again.
                addEntry(edition.getEditionGuid(), PSDownloadState.DELETED);

                if (contentListener != null)
                    contentListener.deliverContent(edition);

                //Notify
                Action action = new Action(Action.ActionName.DELETED_EDITION, TAG);
                action.addParam(Action.ActionParam.STATE, PSConfigItemState.ITEM_STATE.DEFAULT);
                action.addParam(Action.ActionParam.EDITION_GUID, edition.getEditionGuid());

                mActionManager.notify(action);
            }
        } catch (Throwable throwable) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(throwable);
            ReaderManager.reportError(contentException);
        }
    }

/*######################
#
#       Failures
#
###############------######*/

    /***
     * Failure method
     ***/
    public void onExtractionFailure(IContent zip, PageCollection edition, Exception e1) {
        try {
            // Extraction errors always reach listeners as ZIP_ERROR, with the original exception
            // kept inside.
            onDownloadFailure(zip, edition, new ContentException(ContentException.Reason.ZIP_ERROR, TAG, e1));
        } catch (Throwable throwable) {
            ContentException contentException2 = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException2.setInternalException(throwable);
            ReaderManager.reportError(contentException2);
        }
    }


    /**
     * Chosen for a plain Throwable, as in catch blocks, and wraps it as EXCEPTION. A caller whose
     * argument is statically a ContentException gets the overload below, which keeps that reason.
     */
    public void onDownloadFailure(IContent zip, PageCollection edition, Throwable throwable) {
        try {
            onDownloadFailure(zip, edition, new ContentException(ContentException.Reason.EXCEPTION, TAG, throwable));
        } catch (Throwable throwable2) {
            ContentException contentException2 = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException2.setInternalException(throwable2);
            ReaderManager.reportError(contentException2);
        }
    }

    /**
     * Marks the edition FAILURE, tells its listeners, drops them, removes the zip and its cache
     * record when there is one, and sends DOWNLOAD_EDITION_FAILED. FAILURE has no branch in
     * onDownloadStateChanged, so the pipeline stops there until get queues the edition again.
     */
    public void onDownloadFailure(IContent zip, PageCollection edition, ContentException e) {
        try {
            String editionGuid = edition.getEditionGuid();

            addEntry(editionGuid, PSDownloadState.FAILURE);

            // A null exception becomes ZIP_ERROR, so listeners always receive one.
            if (e == null)
                e = new ContentException(ContentException.Reason.ZIP_ERROR, TAG);

            notifyDownloadFailure(editionGuid, e);

            removeDownloadListener(editionGuid);

            // Failures reached with a null zip, as from onDownloadStateChanged, leave any files on
            // disk.
            if (zip != null) {
                deleteEditionZip(zip);

                removeTempZipCacheEntry(zip.getKey(), null);
            }

            //Notify Download Failure
            Action action = new Action(Action.ActionName.DOWNLOAD_EDITION_FAILED, TAG);
            action.addParam(Action.ActionParam.STATE, PSConfigItemState.ITEM_STATE.DEFAULT);
            action.addParam(Action.ActionParam.EDITION_GUID, editionGuid);

            mActionManager.notify(action);
        } catch (Throwable throwable) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(throwable);
            ReaderManager.reportError(contentException);
        }
    }

    /*****
     * Delete Cache Entries
     ****/

    protected void removeTempZipCacheEntry(String key, final ICacheManager.CacheDaoListener deleteListener) {
        // Deletes the cache record with this key and passes the outcome to deleteListener when
        // there is one; both callers here pass null.
        try {
            mCacheManager.deleteCachedRecordByKey(key, new ICacheManager.CacheDaoListener() {
                @Override
                public void success(CachedObject cache) {
                    try {
                        if (deleteListener != null) {
                            deleteListener.success(cache);
                        }
                    } catch (Throwable throwable) {
                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException.setInternalException(throwable);
                        ReaderManager.reportError(contentException);
                    }
                }

                @Override
                public void failure(String message, ContentException contentException) {
                    try {
                        if (deleteListener != null) {
                            deleteListener.failure(message, contentException);
                        }
                    } catch (Throwable throwable) {
                        ContentException contentException2 = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException2.setInternalException(throwable);
                        ReaderManager.reportError(contentException2);
                    }
                }
            });
        } catch (Throwable throwable) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(throwable);
            ReaderManager.reportError(contentException);
        }
    }


/*#################

  # Status Methods

*##################*/

    @Override
    public boolean isDownloaded(PageCollection edition) {
        // Only COMPLETED counts, so an edition at SUCCESS, still cleaning up, is not yet
        // downloaded.
        boolean isDownloaded = false;

        if (edition == null) {
            return false;
        }

        String editionGuid = edition.getEditionGuid();

        PSEditionManager.PSDownloadState downloadState = getState(editionGuid);

        if (matchesState(downloadState, PSEditionManager.PSDownloadState.COMPLETED)) {
            isDownloaded = true;
        }

        return isDownloaded;
    }


    @Override
    public boolean isDownloadedOrDownloading(PageCollection edition) {
        boolean result = false;

        if (edition == null) {
            return result;
        }

        // Example: a QUEUED edition is neither downloaded nor in progress, so this returns false.
        if (isDownloaded(edition) || isInProgress(edition))
            result = true;

        return result;
    }

    @Override
    public boolean isDownloadedOrDownloadingOrQueued(PageCollection edition) {
        boolean result = false;

        if (edition == null) {
            return result;
        }

        // Adds QUEUED to the states above, so each pipeline state from QUEUED to PROCESSING
        // counts, and COMPLETED too, but SUCCESS does not.
        if (isDownloadedOrDownloading(edition) || isQueued(edition))
            result = true;

        return result;
    }

    @Override
    public boolean isInProgress(PageCollection edition) {
        boolean result = false;

        if (edition == null) {
            return result;
        }

        String editionGuid = edition.getEditionGuid();

        PSEditionManager.PSDownloadState downloadState = getState(editionGuid);

        boolean checkDownloading = matchesState(downloadState, PSEditionManager.PSDownloadState.DOWNLOADING);
        boolean checkDownloaded = matchesState(downloadState, PSEditionManager.PSDownloadState.DOWNLOADED);
        boolean checkExtracting = matchesState(downloadState, PSEditionManager.PSDownloadState.EXTRACTING);
        boolean checkExtracted = matchesState(downloadState, PSEditionManager.PSDownloadState.EXTRACTED);

        boolean checkProcessing = matchesState(downloadState, PSEditionManager.PSDownloadState.PROCESSING);

        // Non-short-circuit | evaluates every flag, and result is still false here, so it adds
        // nothing. QUEUED, SUCCESS and COMPLETED are not in progress.
        result = checkDownloading | checkDownloaded | checkExtracting | checkExtracted | result | checkProcessing;

        return result;
    }

    @Override
    public boolean isQueued(PageCollection edition) {
        boolean result = false;

        if (edition == null) {
            return result;
        }

        String editionGuid = edition.getEditionGuid();

        PSEditionManager.PSDownloadState downloadState = getState(editionGuid);

        // An edition with no entry has a null state and is never reported as queued.
        result = matchesState(downloadState, PSEditionManager.PSDownloadState.QUEUED);

        return result;
    }

/*#################

  # Downloads Map Methods

*##################*/

    public void addEntry(String editionGuid, PSDownloadState downloadState) {
        // Keeps the stored options, or fresh ones when there is no entry, and clears the zip
        // location. For example, addEntry(guid, EXTRACTING) gives the new entry no DOWNLOADED zip
        // uri.
        try {
            addEntry(editionGuid, downloadState, null, getOptions(editionGuid));
        } catch (Throwable throwable) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(throwable);
            ReaderManager.reportError(contentException);
        }
    }

    /**
     * Keeps the stored options and sets the zip location given.
     */
    public void addEntry(String editionGuid, PSDownloadState downloadState, String zipLocation) {
        try {
            addEntry(editionGuid, downloadState, zipLocation, getOptions(editionGuid));
        } catch (Throwable throwable) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(throwable);
            ReaderManager.reportError(contentException);
        }
    }

    /**
     * Replaces the options with the ones given and clears the zip location.
     */
    public void addEntry(String editionGuid, PSDownloadState downloadState, ContentOptions contentDetails) {
        try {
            addEntry(editionGuid, downloadState, null, contentDetails);
        } catch (Throwable throwable) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(throwable);
            ReaderManager.reportError(contentException);
        }
    }

    /**
     * Builds the next entry from a clone of the current one, so other fields carry over, then sets
     * location, guid, state, options and timestamp. The in-memory map is not touched: the write
     * goes to the database and reaches the map only through the observer. A null contentDetails
     * throws on the timestamp, is reported, and nothing is written.
     */
    public void addEntry(String editionGuid, final PSDownloadState downloadState, String zipLocation, ContentOptions contentDetails) {
        try {
            DownloadEntry existingEntry = getEntry(editionGuid);

            DownloadEntry existingEntryClone;
            if (existingEntry == null) {
                existingEntryClone = new DownloadEntry();
            } else {
                existingEntryClone = existingEntry.clone();
            }

            existingEntryClone.setZipLocation(zipLocation);
            existingEntryClone.setEditionGuid(editionGuid);
            existingEntryClone.setState(downloadState);
            existingEntryClone.setContentOptions(contentDetails);
            existingEntryClone.setTimestamp(contentDetails.lastModified);

            addEntry(existingEntryClone);

        } catch (Throwable throwable) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(throwable);
            ReaderManager.reportError(contentException);
        }
    }

    /**
     * Submitted as a single-thread task, the same way emissions are handled, so the upsert runs
     * off the calling thread; a failure is only reported.
     */
    public void addEntry(final DownloadEntry entry) {
        if (entry != null) {
            try {
                PSThreadManager.getInstance().submitSingleThreadTask(() -> {
                    try {
                        mEditionDatabase.editionDao().upsert(entry);
                    } catch (Throwable throwable) {
                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException.setInternalException(throwable);
                        ReaderManager.reportError(contentException);
                    }
                }, "addEntry");

            } catch (Throwable throwable) {
                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                contentException.setInternalException(throwable);
                ReaderManager.reportError(contentException);
            }
        }
    }

    /**
     * Deletes by a new entry that carries only the guid, for callers that hold no entry.
     */
    public void removeEntry(String editionGuid) {
        try {
            DownloadEntry existingEntry = new DownloadEntry();
            existingEntry.setEditionGuid(editionGuid);

            removeEntry(existingEntry);

        } catch (Throwable throwable) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(throwable);
            ReaderManager.reportError(contentException);
        }
    }

    /**
     * Drops the guid from the map at once, unlike addEntry, then deletes the row as a
     * single-thread task. Before the first emission has created the map, nothing happens, not even
     * the database delete.
     */
    public void removeEntry(final DownloadEntry entry) {
        try {
            if (mDownloads != null && entry != null) {

                mDownloads.remove(entry.getEditionGuid());

                PSThreadManager.getInstance().submitSingleThreadTask(() -> {

                    try {
                        mEditionDatabase.editionDao().delete(entry);

                    } catch (Throwable throwable) {
                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException.setInternalException(throwable);
                        ReaderManager.reportError(contentException);
                    }
                }, "removeEntry");
            }
        } catch (Throwable throwable) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(throwable);
            ReaderManager.reportError(contentException);
        }
    }

    /**
     * Returns the in-memory entry, or null for a null guid or before the first emission.
     */
    protected DownloadEntry getEntry(String editionGuid) {
        DownloadEntry result = null;
        try {
            if (mDownloads != null && editionGuid != null) {
                result = mDownloads.get(editionGuid);
            }
        } catch (Throwable throwable) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(throwable);
            ReaderManager.reportError(contentException);
        }
        return result;
    }

    /**
     * Returns the entry's stored options, which can be null if the entry has none, or a fresh
     * ContentOptions when there is no entry.
     */
    protected ContentOptions getOptions(String editionGuid) {
        try {
            DownloadEntry entry = getEntry(editionGuid);
            if (entry != null) {
                return entry.getContentOptions();
            }
        } catch (Throwable throwable) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(throwable);
            ReaderManager.reportError(contentException);
        }
        return new ContentOptions(); //default options when there is no entry
    }

    /**
     * null means there is no entry; matchesState treats null as matching nothing.
     */
    @Override
    public PSDownloadState getState(String editionGuid) {
        try {
            DownloadEntry entry = getEntry(editionGuid);
            if (entry != null) {
                return entry.getState();
            }
        } catch (Throwable throwable) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(throwable);
            ReaderManager.reportError(contentException);
        }

        return null;
    }

    /**
     * Returns the map itself, not a copy; it is null until the first database emission.
     */
    @Override
    public ConcurrentHashMap<String, DownloadEntry> getDownloads() {
        return mDownloads;
    }


    /*#################

      # Download Listener Methods

    *##################*/

    protected void notifyDownloadSuccess(String guid, PageCollection collection) {
        try {
            ArrayList<IContentManager.IContentProgressListener> listeners = getDownloadListeners(guid);

            //onDownloadSuccess to any registered listeners
            if (listeners != null && listeners.size() > 0) {
                for (IContentManager.IContentProgressListener listener : listeners) {
                    // Null entries, added by onDownloadStateChanged to mark a resumed download,
                    // are skipped.
                    if (listener != null) {
                        listener.deliverContent(collection);
                    }
                }
            }
        } catch (Throwable throwable) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(throwable);
            ReaderManager.reportError(contentException);
        }
    }

    protected void notifyDownloadFailure(String guid, ContentException e) {
        try {
            ArrayList<IContentManager.IContentProgressListener> listeners = getDownloadListeners(guid);

            //notify any registered listeners of the failure
            if (listeners != null && listeners.size() > 0) {
                for (IContentManager.IContentProgressListener listener : listeners) {
                    if (listener != null) {
                        listener.failed(e);
                    }
                }
            }
        } catch (Throwable throwable) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(throwable);
            ReaderManager.reportError(contentException);
        }
    }

    /**
     * message carries a url: the zip url during download, extraction and processing, and the
     * edition url for the 75 sent by onExtractionSuccess.
     */
    protected void notifyDownloadProgressUpdate(String guid, String message, int progress, PSDownloadState downloadState) {
        try {
            ArrayList<IContentManager.IContentProgressListener> listeners = getDownloadListeners(guid);

            //notify any registered listeners of the progress
            if (listeners != null && listeners.size() > 0) {
                for (IContentManager.IContentProgressListener listener : listeners) {
                    if (listener != null) {
                        listener.progressUpdate(message, progress, downloadState);
                    }
                }
            }
        } catch (Throwable throwable) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(throwable);
            ReaderManager.reportError(contentException);
        }

    }

    /**
     * Returns null for an empty guid or when nothing is registered for it.
     */
    protected ArrayList<IContentManager.IContentProgressListener> getDownloadListeners(String guid) {

        try {
            if (mDownloadListeners != null && !TextUtils.isEmpty(guid)) {
                return mDownloadListeners.get(guid);
            }
        } catch (Throwable throwable) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(throwable);
            ReaderManager.reportError(contentException);
        }

        return null;
    }

    /**
     * synchronized so two callers cannot both copy the old list and lose one addition. A listener
     * already in the list, null included, is not added twice.
     */
    @Override
    public synchronized void addDownloadListener(String guid, IContentManager.IContentProgressListener contentListener) {
        try {
            if (mDownloadListeners != null && !TextUtils.isEmpty(guid)) {
                ArrayList<IContentManager.IContentProgressListener> contentListeners = mDownloadListeners.get(guid);

                contentListeners = contentListeners == null ? new ArrayList<>() : new ArrayList<>(contentListeners);

                if (!contentListeners.contains(contentListener)) {
                    contentListeners.add(contentListener);
                    contentListeners.trimToSize();
                }

                mDownloadListeners.put(guid, contentListeners);
            }
        } catch (Throwable throwable) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(throwable);
            ReaderManager.reportError(contentException);
        }
    }

    /**
     * Drops each listener for the guid, the null marker included, so a later DOWNLOADING pass in
     * this process sees an empty list.
     */
    protected synchronized void removeDownloadListener(String guid) {

        try {
            if (mDownloadListeners != null && !TextUtils.isEmpty(guid)) {
                mDownloadListeners.remove(guid);
            }
        } catch (Throwable throwable) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(throwable);
            ReaderManager.reportError(contentException);
        }
    }


    /**
     * Compares enum constants by identity and returns false when either side is null, so an
     * unknown state never matches.
     */
    public boolean matchesState(PSDownloadState compare, PSDownloadState match) {
        boolean result = false;

        if (match != null && compare != null) {
            if (match == compare) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Builds a CANCELLED copy of the current entry, keeping its options and timestamp but clearing
     * the zip location, and passes it on with the system download id. A null id or guid does
     * nothing.
     */
    @Override
    public void cancelDownload(String downloadId, String editionGuid) {
        if (downloadId != null && editionGuid != null) {
            try {
                DownloadEntry existingEntry = getEntry(editionGuid);

                ContentOptions options = getOptions(editionGuid);

                DownloadEntry existingEntryClone;
                if (existingEntry == null) {
                    existingEntryClone = new DownloadEntry();
                } else {
                    existingEntryClone = existingEntry.clone();
                }

                existingEntryClone.setZipLocation(null);
                existingEntryClone.setEditionGuid(editionGuid);
                existingEntryClone.setState(PSDownloadState.CANCELLED);
                existingEntryClone.setContentOptions(options);

                cancelDownload(downloadId, existingEntryClone);

            } catch (Throwable throwable) {
                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                contentException.setInternalException(throwable);
                ReaderManager.reportError(contentException);
            }
        }
    }

    protected void cancelDownload(final String downloadId, final DownloadEntry entry) {

        // A null entry does nothing; otherwise the database write and the system cancel run in one
        // background task, in that order.
        if (entry != null) {
            try {
                PSThreadManager.getInstance().submit(() -> {

                    // The entry is stored as CANCELLED before the system download is cancelled, on a
                    // worker thread; the observer then removes it from the map and the database.
                    try {//mark as cancelled in db
                        mEditionDatabase.editionDao().upsert(entry);

                        //remove from download manager
                        mDownloadsManager.cancelDownload(downloadId, true);
                    } catch (Throwable throwable) {
                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException.setInternalException(throwable);
                        ReaderManager.reportError(contentException);
                    }

                }, "cancelDownloadZip");
            } catch (Throwable throwable) {
                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                contentException.setInternalException(throwable);

                ReaderManager.reportError(contentException);
            }
        }
    }

    /**
     * Pipeline states in the order the steps write them are QUEUED, DOWNLOADING, DOWNLOADED,
     * EXTRACTING, EXTRACTED, PROCESSING, SUCCESS and COMPLETED; the constants are declared in a
     * different order. DOWNLOADING comes from the content manager's progress callback. FAILURE,
     * CANCELLED and DELETED end a run.
     */
    public enum PSDownloadState {
        SUCCESS,
        FAILURE,
        DOWNLOADING,
        DOWNLOADED,
        EXTRACTING,
        EXTRACTED,
        PROCESSING,
        QUEUED,
        CANCELLED,
        DELETED, COMPLETED
    }

}
