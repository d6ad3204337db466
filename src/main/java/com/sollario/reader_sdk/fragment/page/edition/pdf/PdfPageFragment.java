/*
 * Shows an edition page group as a PDF in a PDF view control, then stamps media overlays onto it;
 * it can also print or share the page, and subclasses supply decryption. setupViews finds the
 * view, and setupPdf configures it and registers a document load listener. loadContent passes the
 * group's bytes through the loadPdf overloads, which build a PDFDoc and post it to the view. When
 * the document loads, the listener records zoom and canvas size and calls loadOverlays.
 * loadOverlays takes media objects from the page or downloads them, then feeds them to an
 * OverlayLoaderPdf whose rendering callback marks overlays loaded. Per-edition SharedPreferences
 * flags mark pages whose overlays were saved into the cached PDF, and those pages skip overlay
 * loading.
 */
package com.sollario.reader_sdk.fragment.page.edition.pdf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.listener.RenderingFinishedListener;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.MediaObject;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.PopupContentObject;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.content.SimpleContent;
import com.sollario.reader_sdk.component.parser.BasicParser;
import com.sollario.reader_sdk.component.parser.content.PXML_Parser;
import com.sollario.reader_sdk.component.parser.content.ReaderPageOverlayParser;
import com.sollario.reader_sdk.component.reader.overlays.overlayloader.OverlayLoaderPdf;
import com.sollario.reader_sdk.component.reader.pdf.PSPdfViewCtrl;
import com.sollario.reader_sdk.component.reader.pdf.PSToolManager;
import com.sollario.reader_sdk.component.reader.pdf.PdfChangeListener;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.fragment.page.edition.EditionPageFragment;
import com.sollario.reader_sdk.util.PSUtils;
import com.sollario.utilities.DeviceUtils;
import com.sollario.utilities.NetworkUtils;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.PDFViewCtrl;
import com.pdftron.pdf.Print;
import com.pdftron.pdf.tools.ToolManager;
import com.pdftron.sdf.SDFDoc;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public abstract class PdfPageFragment extends EditionPageFragment {

    /**
     * Prefix of the SharedPreferences file names. The edition GUID is appended, so each edition
     * keeps its own set of keys for pages whose overlays were saved.
     */
    protected static final String FILE_WRITTEN_OVERLAYS = "pdfWrittenOverlays_";

    /**
     * Zoom captured by setInitialZoom at the first scale event after each resume; handleZoomState
     * measures the current zoom against it.
     */
    protected double initialZoom;
    protected double normalZoom; //Zoom level once the document has finished loading


    private static final String TAG = "PdfPageFragment";

    /**
     * Found in setupViews; null before that and after onDestroy, which is why most methods test it
     * first.
     */
    protected PSPdfViewCtrl mPdfViewCtrl;

    /**
     * Built from the page bytes in loadPdf(ByteContent) and shared with the overlay loader,
     * printing and saveGeneratedPdf.
     */
    protected PDFDoc mPdfDoc;

    protected PSToolManager mToolManager;
    /**
     * Assigned in setupPdf and kept as a field so onDestroy can remove exactly this listener from
     * the view.
     */
    public PDFViewCtrl.DocumentLoadListener mDocumentLoadListener;

    /**
     * Canvas size when the document finished loading; onPDFScaleChanged divides the per-page
     * canvas width by originalWidth to get the calculated zoom.
     */
    protected double originalWidth;
    protected double originalHeight;


    /**
     * Set true by the document load listener and cleared in onDestroy.
     */
    protected boolean mLoaded = false;
    /**
     * True once overlaysLoaded has run, either after the loader finished rendering or because the
     * page was already marked written; onResume uses it to choose between loading overlays and
     * recounting saves.
     */
    protected boolean mOverlaysLoaded = false;
    protected OverlayLoaderPdf mOverlayLoader;

    /**
     * Number of pages expected to be saved, recomputed by saveOverlays: 2 for a spread with both
     * sides present, 1 otherwise.
     */
    protected int savePdfSemaphore = 0;
    /**
     * One-shot gate for overlay loading. setupComponents sets it to 2, and loadOverlays proceeds
     * only while it is above 1 and drops it to 1. organiseOverlayLaunch then decrements it, so the
     * first launch sees 0 and calls load rather than add.
     */
    protected int overlaySemaphore;

    /**
     * Handed to the overlay loader in createOverlayLoader so the loader can call back when
     * rendering ends; nulled in onDestroy.
     */
    protected RenderingFinishedListener renderingFinishedListener = this::onRenderingFinished;


    /**
     * Builds a fresh loader on every call; createOverlayLoader is what keeps one in mOverlayLoader
     * and wires it to the document and view.
     */
    @Override
    public OverlayLoaderPdf getOverlayLoader() {
        return new OverlayLoaderPdf(getActivity());
    }

    public abstract boolean decryptPdfDoc(PDFDoc pdfDoc, String password);

    /**
     * Reached through renderingFinishedListener when the overlay loader finishes. It asks the view
     * to render again so it redraws with the overlays, recounts savePdfSemaphore, and marks
     * overlays loaded, which also turns the tool manager read-only. It is skipped once the
     * fragment is unusable or the view is gone.
     */
    protected void onRenderingFinished() {
        try {
            if (usable() && mPdfViewCtrl != null) {
                mPdfViewCtrl.requestRendering();
                saveOverlays();
                overlaysLoaded();
            }
        } catch (Throwable t) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION,TAG, t));
        }
    }




    @Override
    public void onResume() {
        super.onResume();
        try {
            // Clearing firstScale lets setInitialZoom take a new baseline, and the call right
            // after records the zoom as it stands at resume.
            firstScale = false;
            setInitialZoom();
            if (mPdfViewCtrl != null) {
                mPdfViewCtrl.resume();
            }
            if (mOverlayLoader != null) {
                mOverlayLoader.onResume();
            }
            Log.w("Marlow", "Overlays loaded: " + mOverlaysLoaded);
            // Overlays are not yet applied, so the tool manager is made writable for the overlay
            // pass; overlaysLoaded sets read-only again when it finishes. loadOverlays itself does
            // nothing unless mPdfDoc is set and the overlaySemaphore gate is still open.
            if (!mOverlaysLoaded) {
                if (mToolManager != null) {
                    mToolManager.setReadOnly(false);
                }
                loadOverlays();
            } else if (!hasWrittenOverlays(mContent)){
                saveOverlays();
            }
        } catch (Throwable t) {
            // Errors during resume are only reported; they do not mark the page as failed.
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Forwards the pause to the overlay loader if one has been created.
            if (mOverlayLoader != null) {
                mOverlayLoader.onPause();
            }
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            // Asks the view control to purge its memory when the system reports low memory.
            if (mPdfViewCtrl != null) {
                mPdfViewCtrl.purgeMemory();
            }
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    /**
     * Teardown order matters. Pending page and PXML downloads are cancelled first, so their
     * callbacks do not arrive after the view is gone. Listeners are detached next. Rendering is
     * cancelled before the document is closed. The view is removed from the root before it is
     * destroyed. mContent is assumed to be a PageGroup.
     */
    @Override
    public void onDestroy() {
        try {
            // Collects the page URL and the PXML URL for each side present, so a one-sided group
            // cancels two URLs and a full spread four.
            List<String> urls = new ArrayList<>();
            if (mContent != null) {
                PageGroup pages = mContent;

                if (pages.hasLeft()) {
                    BaseReaderPage leftPage = pages.getLeft();
                    urls.add(leftPage.getUrl());
                    // Built with the same endpoint call and getLastModified value as
                    // downloadOverlays, so these strings match the URLs that method requested.
                    urls.add(mReaderManager.getEndpointManager().getPXMLEndpoint(leftPage, getLastModified()).toString());
                }
                if (pages.hasRight()) {
                    BaseReaderPage rightPage = pages.getRight();
                    urls.add(rightPage.getUrl());
                    urls.add(mReaderManager.getEndpointManager().getPXMLEndpoint(rightPage, getLastModified()).toString());
                }

                for (String url : urls) {
                    mReaderManager.getContentManager().cancel(url);
                }
            }

            if (mToolManager != null) {
                mToolManager.mPdfChangeListener = null;
                mToolManager = null;
            }

            if (mOverlayLoader != null) {
                mOverlayLoader.onDestroy();
                mOverlayLoader.renderingFinishedListener = null;
            }

            renderingFinishedListener = null;

            if (mPdfViewCtrl != null) {
                mPdfViewCtrl.cancelRendering();
                mPdfViewCtrl.purgeMemory();
                mPdfViewCtrl.closeDoc();
                mPdfDoc = null;
                mPdfViewCtrl.removeDocumentLoadListener(mDocumentLoadListener);
                mDocumentLoadListener = null;
                mPdfViewCtrl.closeTool();
                mPdfViewCtrl.setToolManager(null);
                mRootView.removeView(mPdfViewCtrl);
                mPdfViewCtrl.destroy();
                mPdfViewCtrl = null;
            }
            mLoaded = false;
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
        // The base class teardown runs last, after all local teardown, and it still runs when that
        // teardown threw, because those errors are caught above.
        super.onDestroy();
    }

    @Override
    public int getLayout() {
        // The layout must contain a view with id pdfviewctrl, because setupViews looks it up
        // there.
        return R.layout.pspdf_page_fragment;
    }


    @Override
    public void onPageLoadFailed(ContentException e) {
        try {
            // The progress bar is hidden before the base class handles the failure. A throw while
            // hiding is reported and does not stop that call.
            hideProgressBar();
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
        super.onPageLoadFailed(e);
    }

    @Override
    protected void reportError(ContentException e) {
        // Base reporting runs first. A PAGE_LOAD_FAILED action then carries the edition GUID, the
        // current page group and the exception to the action manager.
        super.reportError(e);
        try {
            Action action = new Action(Action.ActionName.PAGE_LOAD_FAILED, TAG);
            action.addParam(Action.ActionParam.EDITION_GUID, getUniqueId());
            action.addParam(Action.ActionParam.STATE, mContent);
            action.addParam(Action.ActionParam.EXCEPTION, e);
            mReaderManager.getActionManager().notify(action);
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    @Override
    public void onPageContentLoaded(IContent result) {
        // The base class handles the content first, and the PDF view is then shown if it was
        // hidden. This is called from the load listener that loadPdf(PDFDoc) adds.
        super.onPageContentLoaded(result);
        try {
            if (mPdfViewCtrl != null && mPdfViewCtrl.getVisibility() != View.VISIBLE) {
                mPdfViewCtrl.setVisibility(View.VISIBLE);
            }
        } catch (Throwable t) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
        }
    }

    /**
     * Fetches the overlay feed for the page group's main page, parses it into media objects,
     * stores them on the page and delivers them to listener. Pages from a zip or already
     * downloaded try the cache first. Other pages, or pages the cache cannot serve, fetch from the
     * network.
     */
    public void downloadOverlays(IContentManager.IContentListListener<List<MediaObject>> listener) {
        try {
            if (!hasWrittenOverlays(mContent)) {
                if (mContent instanceof PageGroup) {
                    // Only a ReaderPage main page is fetched; any other content leaves listener
                    // uncalled.
                    PageGroup pages = mContent;
                    BaseReaderPage page = pages.getPage();

                    if (page instanceof ReaderPage) {
                        final ReaderPage pdfPage = ((ReaderPage) page);

                        ContentOptions options = new ContentOptions();
                        // The request path is the page's own content dir, or the path manager's
                        // current path for the page when that dir is empty.
                        options.requestedPath = pdfPage.getContentDir();
                        if (TextUtils.isEmpty(options.requestedPath)) {
                            options.requestedPath = mReaderManager.getPathManager().getCurrentPathForContent(pdfPage);
                        }

                        options.lastModified = mContent.getLastModified();
                        final String url = mReaderManager.getEndpointManager().getPXMLEndpoint(pdfPage, getLastModified()).toString();

                        // When the endpoint yields an empty URL, nothing is requested and listener
                        // is never called.
                        if (!TextUtils.isEmpty(url)) {
                            IContentManager.IContentListener<Feed> contentListener = new IContentManager.IContentListener<Feed>() {
                                @Override
                                public void deliverContent(Feed result) {
                                    try {
                                        // A feed that arrives after the fragment became unusable
                                        // is dropped without calling listener.
                                        if (usable()) {
                                            String content = result.getContent();
                                            if (!TextUtils.isEmpty(content)) {
                                                BasicParser parser;
                                                // Text starting with '<' is parsed as PXML with the
                                                // page's edition GUID and the last-modified value;
                                                // any other text goes to ReaderPageOverlayParser.
                                                if (content.startsWith("<")) {
                                                    parser = new PXML_Parser(pdfPage.getEditionGuid(), null, null, null, getLastModified());
                                                } else {
                                                    parser = new ReaderPageOverlayParser();
                                                }
                                                Object overlays = mReaderManager.getParserManager().parse(parser, result.getContent(), null);
                                                // Only a List result replaces the page's media
                                                // objects. Any other result leaves them as they
                                                // were, and listener then receives whatever the page
                                                // already held.
                                                if (overlays instanceof List) {
                                                    pdfPage.setMediaObjects((List) overlays);
                                                }

                                                if (listener != null) {
                                                    listener.deliverContent(pdfPage.getMediaObjects());
                                                }
                                            } else {
                                                // An empty feed is treated as a cache miss and
                                                // reported as MISSING_CACHE.
                                                if (listener != null) {
                                                    listener.failed(new ContentException(ContentException.Reason.MISSING_CACHE, TAG));
                                                }
                                            }
                                        }
                                    } catch (Throwable t) {
                                        if (listener != null) {
                                            listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
                                        }
                                    }
                                }

                                @Override
                                public void failed(ContentException e) {
                                    try {
                                        if (listener != null) {
                                            listener.failed(e);
                                        }
                                    } catch (Throwable t) {
                                        ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                        exception.setInternalException(t);
                                        ReaderManager.reportError(exception);
                                    }
                                }
                            };

                            // Only pages from a zip or already downloaded consult the cache first;
                            // all others go straight to the network.
                            if (pdfPage.isFromZip() || pdfPage.isDownloaded()) {
                                ICacheManager.CacheDaoListener cacheListener = new ICacheManager.CacheDaoListener() {
                                    @Override
                                    public void success(CachedObject cachedObject) {
                                        try {
                                            // A cached entry is used when the device is offline,
                                            // or when the entry is unexpired and came from a zip.
                                            // For example, an expired zip entry while online falls
                                            // through to the network request below.
                                            if (cachedObject != null && (!NetworkUtils.isConnected(mReaderManager.getApplicationContext()) || (!cachedObject.isExpired() && cachedObject.isFromZip()))) {
                                                cachedObject.setIsFromCache(true);
                                                // Bytes already held in memory are used directly.
                                                // Otherwise, if the entry names a directory, they
                                                // are read from disk, and a null read falls through
                                                // to the network.
                                                if (cachedObject.data != null) {
                                                    Feed feed = new Feed(cachedObject);
                                                    contentListener.deliverContent(feed);
                                                    return;
                                                } else if (!TextUtils.isEmpty(cachedObject.getDirPath())) {
                                                    // The bytes read from disk are stored back on the
                                                    // cached object before the Feed is built from it.
                                                    cachedObject.data = mReaderManager.getCacheManager().getCachedBytesFromDisk(cachedObject);
                                                    if (cachedObject.data != null) {
                                                        Feed feed = new Feed(cachedObject);
                                                        contentListener.deliverContent(feed);
                                                        return;
                                                    }
                                                }
                                            }
                                        } catch (Throwable t) {
                                            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                            exception.setInternalException(t);
                                            ReaderManager.reportError(exception);
                                        }
                                        // Reached when the entry is missing, not eligible or
                                        // unreadable, or when using it threw; the feed is then
                                        // requested from the network.
                                        try {
                                            mReaderManager.getContentManager().getFeed(url, options, contentListener);
                                        } catch (Throwable t) {
                                            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                            exception.setInternalException(t);
                                            ReaderManager.reportError(exception);
                                        }
                                    }

                                    @Override
                                    public void failure(String failedUrl, ContentException e) {
                                        try {
                                            // When offline, a URL carrying a last-modified marker
                                            // is retried once with that marker removed. Passing
                                            // this same listener means a second miss goes through
                                            // this check again. Stripping then takes nothing out,
                                            // so the retry goes to the network branch and does
                                            // not loop.
                                            String safeUrl = PSUtils.stripLastModified(failedUrl, PSUtils.convertTimeStampToDate(page.getLastModified()));
                                            if (!NetworkUtils.isConnected(mReaderManager.getApplicationContext()) && !TextUtils.equals(safeUrl, failedUrl)) {
                                                mReaderManager.getCacheManager().getCachedObjectByUrl(safeUrl, this);
                                            } else {
                                                mReaderManager.getContentManager().getFeed(url, options, contentListener);
                                            }
                                        } catch (Throwable t) {
                                            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                            exception.setInternalException(t);
                                            ReaderManager.reportError(exception);
                                        }
                                    }
                                };

                                // The cache lookup uses the full endpoint URL, and the success or
                                // failure callbacks above choose between cache and network.
                                mReaderManager.getCacheManager().getCachedObjectByUrl(url, cacheListener);
                            } else {
                                mReaderManager.getContentManager().getFeed(url, options, contentListener);
                            }
                        }
                    }
                }
            } else {
                // The page is already marked written, so nothing is fetched, listener is never
                // called, and the tool manager is only set read-only.
                mToolManager.setReadOnly(true);
            }
        } catch (Throwable t) {
            // Any throw while setting up the request goes to listener as an EXCEPTION failure.
            try {
                if (listener != null) {
                    listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
                }
            } catch (Throwable t2) {
                ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                exception.setInternalException(t2);
                ReaderManager.reportError(exception);
            }
        }
    }

    /**
     * Only recounts savePdfSemaphore; nothing is written here. A spread with left and right pages
     * gives 2, a single left page gives 1, and null content gives 1. It is synchronized on the
     * fragment, like saveGeneratedPdf, so the two never run at the same time.
     */
    protected synchronized void saveOverlays() {
        try {
            if (mContent instanceof PageGroup) {
                PageGroup pages = mContent;
                savePdfSemaphore = 0;
                if (pages.getLeft() != null) {
                    savePdfSemaphore++;
                }
                if (pages.getRight() != null) {
                    savePdfSemaphore++;
                }
            } else {
                savePdfSemaphore = 1;
            }
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    protected void overlaysLoaded() {
        try {
            // Read-only is set before the flag. If mToolManager is null, the throw is reported and
            // mOverlaysLoaded stays false, so onResume will try loading again.
            mToolManager.setReadOnly(true);
            mOverlaysLoaded = true;
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    @Override
    public void loadOverlays() {
        try {
            if (mContent != null && mPdfDoc != null && overlaySemaphore > 1) {
                if (!hasWrittenOverlays(mContent)) {
                    overlaySemaphore = 1;
                    // Cleared because a new pass is starting; onRenderingFinished sets it again
                    // through overlaysLoaded.
                    mOverlaysLoaded = false;
                    IContentManager.IContentListListener<List<MediaObject>> listener = new IContentManager.IContentListListener<List<MediaObject>>() {
                        @Override
                        public void deliverContent(List<MediaObject> result) {
                            // A null list ends the pass quietly, leaving the gate at 1 and
                            // overlays unloaded.
                            if (result != null) {
                                try {
                                    createOverlayLoader();
                                    organiseOverlayLaunch(1, result);
                                } catch (Throwable t) {
                                    ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
                                }
                            }
                        }

                        @Override
                        public void failed(ContentException e) {
                            try {
                                onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
                            } catch (Throwable t) {
                                ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
                            }
                        }
                    };

                    if (mContent != null) {
                        BaseReaderPage pdfPage = mContent.getPage();
                        // Media objects already on the page are delivered at once. A null list
                        // means they were never fetched, so they are downloaded; an empty list
                        // still counts as present.
                        List<MediaObject> pageOverlays = pdfPage.getMediaObjects();
                        if(pageOverlays != null) {
                            listener.deliverContent(pageOverlays);
                        } else {
                            downloadOverlays(listener);
                        }
                    } else {
                        downloadOverlays(listener);
                    }
                } else {
                    // The page is already written into its cached PDF, so it is marked loaded at
                    // once and the gate stays unchanged.
                    overlaysLoaded();
                }
            }
        } catch (Throwable t) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, t),false);
        }
    }

    /**
     * Records the group's display name as the loader title for page. After 100 ms on mHandler it
     * decrements overlaySemaphore: at 0 it calls load with these overlays, otherwise add. Nothing
     * happens if no loader exists.
     */
    protected void organiseOverlayLaunch(final int page, final List<MediaObject> overlays) {
        try {
            if (mOverlayLoader != null) {
                mOverlayLoader.titleList.put(page, mContent.getDisplayName());
                mHandler.postDelayed(() -> {
                    try {
                        overlaySemaphore--;
                        if (overlaySemaphore == 0) {
                            mOverlayLoader.load(page, overlays);
                        } else {
                            mOverlayLoader.add(page, overlays);
                        }
                    } catch (Throwable t2) {
                        ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        exception.setInternalException(t2);
                        ReaderManager.reportError(exception);
                    }
                }, 100L);
            }
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    @Override
    public void loadContent() {
        try {
            loadContent(new IContentManager.IContentListener<PageGroup>() {
                @Override
                public void failed(ContentException e) {
                    try {
                        onPageLoadFailed(e);
                    } catch (Throwable t) {
                        ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        exception.setInternalException(t);
                        ReaderManager.reportError(exception);
                    }
                }

                @Override
                public void deliverContent(PageGroup pages) {
                    try {
                        loadPdf(pages);
                    } catch (Throwable t) {
                        ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        exception.setInternalException(t);
                        ReaderManager.reportError(exception);
                    }
                }
            });
        } catch (Throwable t) {
            onPageLoadFailed(t);
        }
    }

    public void loadPageContent(String path) {
        try {
            // TextUtils.isEmpty covers both null and empty, so either one fails with INVALID_URL.
            if (!TextUtils.isEmpty(path)) {
                loadPageContent(new File(path));
            } else {
                Log.e(TAG, "Invalid path");
                onPageLoadFailed(new ContentException(ContentException.Reason.INVALID_URL, TAG));
            }
        } catch (Throwable t) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
        }
    }

    @Override
    public void loadPageContent(File file) {
        try {
            if (usable() && file != null) {
                FileUtils.readFileToByteArray(file);
                new NullPointerException().printStackTrace();
            } else {
                // A null file or an unusable fragment is reported as INVALID_PAGES with a
                // null-file message attached.
                ContentException exception = new ContentException(ContentException.Reason.INVALID_PAGES, TAG);
                exception.setInternalException(new Exception("File is null when trying to use loadPageContent"));
                onPageLoadFailed(exception);
            }
        } catch (Throwable t) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
        }
    }

    /**
     * Only the group's main page is loaded, and its content must be ByteContent; any other type
     * fails with INVALID_PAGES. A null group is ignored.
     */
    public void loadPdf(PageGroup pages) {
        if (pages != null) {
            try {
                SimpleContent content = pages.getPage().getPageContent();
                if (content instanceof ByteContent) {
                    loadPdf((ByteContent) content);
                } else {
                    ContentException exception = new ContentException(ContentException.Reason.INVALID_PAGES, TAG);
                    exception.setInternalException(new Exception("PageContent is not a ByteContent type"));
                    onPageLoadFailed(exception);
                }
            } catch (Throwable t) {
                ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                exception.setInternalException(t);
                ReaderManager.reportError(exception);
            }
        }
    }

    /**
     * The document is built in memory from the whole byte array and kept in mPdfDoc before it is
     * handed to the view. Null input is ignored, and a parse failure goes to onPageLoadFailed.
     */
    public void loadPdf(ByteContent bytes) {
        if (bytes != null) {
            try {
                byte[] data = bytes.getContent();
                mPdfDoc = new PDFDoc(data);
                loadPdf(mPdfDoc);
            } catch (Throwable t) {
                onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
            }
        }
    }

    /**
     * When mContent is encrypted, decrypt() must return true, or the load fails with
     * DECRYPTION_FAILED. Each run adds another load listener that calls onPageContentLoaded.
     * setDoc is posted to the view, so the document is attached on a later pass of the UI thread.
     */
    public void loadPdf(final PDFDoc doc) {
        try {
            if (usable()) {
                boolean decrypted = true;
                if (mContent.isEncrypted()) {
                    decrypted = decrypt();
                }

                if (decrypted) {
                    mPdfViewCtrl.addDocumentLoadListener(() -> {
                        try {
                            onPageContentLoaded(mContent);
                        } catch (Throwable t) {
                            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            exception.setInternalException(t);
                            ReaderManager.reportError(exception);
                        }
                    });
                    mPdfViewCtrl.post(() -> {
                        try {
                            // The fragment may have become unusable between posting and running,
                            // so usable() is checked again before attaching the document.
                            if(usable()) {
                                mPdfViewCtrl.setDoc(doc);
                            }
                        } catch (Throwable t) {
                            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            exception.setInternalException(t);
                            ReaderManager.reportError(exception);
                        }
                        // Sits outside the inner try, so the error card is hidden even when setDoc
                        // threw.
                        hideErrorCard();
                    });
                } else {
                    onPageLoadFailed(new ContentException(ContentException.Reason.DECRYPTION_FAILED, TAG));
                }
            }
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            // Orientation is updated before the base class sees the new configuration.
            if (usable()) {
                updateOrientation();
            }
        } catch (Throwable t) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, t),false);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void printPage(SimpleContent<?> content) {
        try {
            if (usable()) {
                try {
                    // Prints the loaded mPdfDoc, with the app name as the job title.
                    Print.startPrintJob(getActivity(), getActivity().getString(R.string.app_name), mPdfDoc, 1, false);
                } catch (Throwable t) {
                    onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
                }
            }
        } catch (Throwable t) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, t),false);
        }
    }

    @Override
    public void sharePage(final PageGroup pages) {
        try {
            mReaderManager.getContentManager().getEdition(pages.getParentId(), (String)null, new IContentManager.IContentListener<PageCollection>() {
                @Override
                public void deliverContent(PageCollection result) {
                    try {
                        doSharePage(pages, result);
                    } catch (Throwable t) {
                        ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        exception.setInternalException(t);
                        ReaderManager.reportError(exception);
                    }
                }

                @Override
                public void failed(ContentException e) {
                    try {
                        onPageLoadFailed(e);
                    } catch (Throwable t) {
                        ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        exception.setInternalException(t);
                        ReaderManager.reportError(exception);
                    }
                }
            });
        } catch (Throwable t) {
            onPageLoadFailed(t);
        }
    }

    public void doSharePage(final PageGroup pages, PageCollection edition) {
        try {
            if (usable() && mReaderManager != null) {
                // Nothing is shared when disableNativeShare is set in the reader settings.
                if (!mReaderManager.getConfigManager().getReader().getSettings().disableNativeShare) {
                    if (edition != null && pages != null) {
                        final String editionName = edition.getDisplayName();
                        // The publication name comes from the edition's name, unless the edition
                        // is a ReaderEdition, which supplies its own publication name.
                        String rootPublication = edition.getName();
                        if (edition instanceof ReaderEdition) {
                            rootPublication = ((ReaderEdition) edition).getPublicationName();
                        }
                        final BaseReaderPage page = pages.getPage();
                        if (page != null) {
                            // For example, publication "Daily", edition "Monday" and page display
                            // name "5" give "Daily, Monday - Page 5".
                            final String shareName = rootPublication + ", " + editionName + " - Page " + page.getDisplayName();
                            final String shareLink = mReaderManager.getEndpointManager().getShareLink(page.getEditionGuid(), page.getPageNum()).toString();
                            // File name for the shared image: the page id, or "image" when the id
                            // is null.
                            final String name = page.getPageId() != null ? page.getPageId() : "image";
                            // Thumbnail URL for the page, built from getIosPid() and the
                            // fragment's last-modified value.
                            Uri thumbUri = mReaderManager.getEndpointManager().getPageJpgEndpoint(page.getIosPid(), getLastModified());
                            share(thumbUri, shareName, "", shareLink, name);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
        }
    }

    /**
     * Downloads the image at imageUri, writes it as a JPEG at quality 100 into the external cache
     * dir, and shares it through a FileProvider URI with the title, description and link. A null
     * imageUri shares without an image, and a failed download only logs, so nothing is shared.
     */
    private void share(Uri imageUri, final String title, final String description, final String shareLink, final String imageName) {
        try {
            if (imageUri != null) {
                IContentManager.IContentListener<ByteContent> imageListener = new IContentManager.IContentListener<ByteContent>() {
                    @Override
                    public void deliverContent(ByteContent result) {
                        Log.e("Tavi", "deliverContent content");
                        if (result != null) {
                            try {
                                byte[] data = result.getContent();
                                Uri shareImageUri = null;

                                if (data != null) {
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                    // For example, imageName "p12" gives a file named p12.jpeg in
                                    // the external cache dir.
                                    File file = new File(getActivity().getExternalCacheDir() + "/" + imageName + ".jpeg");
                                    if (bitmap != null) {
                                        try {
                                            FileOutputStream out = new FileOutputStream(String.valueOf(file));
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                            out.close();
                                        } catch (Throwable t) {
                                            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                            exception.setInternalException(t);
                                            ReaderManager.reportError(exception);
                                        }
                                    }
                                    // The authority is the package name followed by
                                    // ".shareProvider", and under FileProvider rules it must match
                                    // a provider the app declares.
                                    shareImageUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".shareProvider", file);
                                }

                                // shareImageUri is null here only when the downloaded bytes were
                                // null.
                                mReaderManager.getSharingManager().share(getActivity(), title, description, shareLink, shareImageUri);
                            } catch (Throwable t) {
                                ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                exception.setInternalException(t);
                                ReaderManager.reportError(exception);
                            }
                        }

                    }

                    @Override
                    public void failed(ContentException e) {
                        Log.e(TAG, "failed content");
                    }
                };

                mReaderManager.getImageManager().downloadImage(getContext(), imageUri.toString(), imageListener);
            } else {
                mReaderManager.getSharingManager().share(getActivity(), title, description, shareLink, imageUri);
            }
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    /**
     * Returns the main page's content when it is a PopupContentObject. Otherwise it returns null,
     * which also happens when the fragment is unusable or the lookup throws, as with null pages.
     */
    public PopupContentObject getPopupContentObject(PageGroup pages) {
        try {
            BaseReaderPage page = pages.getPage();
            if (usable()) {
                SimpleContent pageContent = page.getPageContent();
                if (pageContent instanceof PopupContentObject) {
                    PopupContentObject popupContent = (PopupContentObject) pageContent;
                    if (popupContent != null) {
                        return popupContent;
                    }
                }
            }
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
        return null;
    }

    /**
     * Wires up the view control. It drops any existing overlay loader, builds the document load
     * listener, and installs a PSToolManager in pan mode with the gesture listener. It then
     * applies display settings. Nothing happens until mPdfViewCtrl has been found.
     */
    public void setupPdf() {
        try {
            if (mPdfViewCtrl != null) {
                if (mOverlayLoader != null) {
                    // The old loader is cancelled and unhooked so it cannot call back into this
                    // fragment; createOverlayLoader makes a new one when overlays arrive.
                    mOverlayLoader.cancel();
                    mOverlayLoader.renderingFinishedListener = null;
                    mOverlayLoader = null;
                }

                // Runs when a document finishes loading in the view. It captures the zoom and
                // canvas size as the baseline for later zoom maths, seeds the tool manager's
                // previous zoom with that zoom, and then starts overlays according to the
                // lifecycle state.
                mDocumentLoadListener = () -> {
                    try {
                        if (mPdfViewCtrl != null) {


                            updateOrientation();

                            normalZoom = mPdfViewCtrl.getZoom();
                            originalWidth = mPdfViewCtrl.getCanvasWidth();
                            originalHeight = mPdfViewCtrl.getCanvasHeight();

                            mToolManager.mPreviousZoom = normalZoom;

                            mLoaded = true;

                            Lifecycle.State state = getLifecycle().getCurrentState();
                            // When resumed, overlays load now. When started but not resumed, they
                            // load after one second if the fragment is still usable. Any other
                            // state does nothing here, which leaves the loading to onResume.
                            if (state == Lifecycle.State.RESUMED) {
                                loadOverlays();
                            } else if (state == Lifecycle.State.STARTED && mHandler != null) {
                                Runnable postOverlayRunnable = () -> {
                                    try {
                                        if(usable()) {
                                            loadOverlays();
                                        }
                                    } catch (Throwable t) {
                                        ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                        exception.setInternalException(t);
                                        ReaderManager.reportError(exception);
                                    }
                                };

                                mHandler.postDelayed(postOverlayRunnable, 1000);

                            }
                        }
                    } catch (Throwable t) {
                        onPageLoadFailed(t);
                    }
                };

                // Receives gestures from the tool manager and routes them to the zoom and tap
                // handlers in this class.
                PdfChangeListener scaleChangedListener = new PdfChangeListener() {
                    @Override
                    public void scaleBegin() {
                        try {
                            setInitialZoom();
                        } catch (Throwable t) {
                            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            exception.setInternalException(t);
                            ReaderManager.reportError(exception);
                        }
                    }

                    @Override
                    public void scaleChange(boolean userzoom) {
                        // Each scale step first makes sure a baseline zoom exists, then recomputes
                        // the calculated zoom.
                        try {
                            setInitialZoom();
                            onPDFScaleChanged(userzoom);
                        } catch (Throwable t) {
                            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            exception.setInternalException(t);
                            ReaderManager.reportError(exception);
                        }
                    }

                    @Override
                    public boolean onMove() {
                        return false;
                    }

                    @Override
                    public void tapped() {
                        try {
                            onPdfTapped();
                        } catch (Throwable t) {
                            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            exception.setInternalException(t);
                            ReaderManager.reportError(exception);
                        }
                    }

                    @Override
                    public void linkTapped(String uri) {
                        try {
                            // Link URIs from the document become media objects and reach the page
                            // callback as overlay clicks; nothing happens when there is no
                            // callback.
                            if (mPageCallback != null) {
                                mPageCallback.onOverlayClicked(MediaObject.fromString(uri));
                            }
                        } catch (Throwable t) {
                            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            exception.setInternalException(t);
                            ReaderManager.reportError(exception);
                        }
                    }

                    @Override
                    public void onScaleEnd(boolean userzoom) {
                        try {
                            handleZoomState();
                        } catch (Throwable t) {
                            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            exception.setInternalException(t);
                            ReaderManager.reportError(exception);
                        }
                    }

                    @Override
                    public void moved() {

                    }
                };

                try {
                    mToolManager = new PSToolManager(mPdfViewCtrl);
                    // The gesture listener is attached before the tool manager is given to the
                    // view.
                    mToolManager.mPdfChangeListener = scaleChangedListener;
                    mToolManager.setTool(mToolManager.createTool(ToolManager.ToolMode.PAN, null));
                    mToolManager.setBuiltInPageNumberIndicatorVisible(false);

                    mPdfViewCtrl.setToolManager(mToolManager);

                    mPdfViewCtrl.setBuiltInPageSlidingEnabled(false);
                    mPdfViewCtrl.setClientBackgroundColor(0, 0, 0, true);
                    // The thumbnail cache is capped at 50 * 1024 * 1024 = 52,428,800 bytes.
                    mPdfViewCtrl.setupThumbnails(true,
                            false,
                            false,
                            0,
                            50 * 1024 * 1024, // Maximum cache size
                            0.1); // 10% cache size
                    mPdfViewCtrl.setPageSpacing(0, 0, 0, 0);
                    mPdfViewCtrl.setZoomLimits(PDFViewCtrl.ZoomLimitMode.RELATIVE, 1, 6);
                    mPdfViewCtrl.setRenderedContentCacheSize(0);
                    mPdfViewCtrl.setLongPressEnabled(false);
                    mPdfViewCtrl.setLongClickable(false);
                    // Registered here once; loadPdf adds its own separate listener for
                    // onPageContentLoaded.
                    mPdfViewCtrl.addDocumentLoadListener(mDocumentLoadListener);
                    mPdfViewCtrl.setAntiAliasing(true);
                    mPdfViewCtrl.setImageSmoothing(false);
                    mPdfViewCtrl.setCaching(true);
                    mPdfViewCtrl.setDirectionalLockEnabled(false);
                    // Orientation is applied now and again by the load listener once a document
                    // has loaded.
                    updateOrientation();
                } catch (Throwable t) {
                    onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
                }
            }
        } catch (Throwable t) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
        }

    }

    /**
     * Derives the calculated zoom from the width of one page on the canvas relative to
     * originalWidth. For example, a canvas 1601 wide in a double-page spread gives 800 after the
     * int cast, and with originalWidth 800 the new zoom is 1.0. The old calculated zoom moves to
     * mPreviousZoom.
     */
    protected void onPDFScaleChanged(boolean userZoom) {
        try {
            if(mPdfViewCtrl != null) {
                boolean isDoublePageSpread = isDoublePageSpread();
                int pagesAcross = 1;
                if (isDoublePageSpread) {
                    pagesAcross = 2;
                }
                double newWidth = (int) (mPdfViewCtrl.getCanvasWidth() / pagesAcross);
                double newZoom = newWidth / originalWidth;
                mToolManager.mPreviousZoom = mToolManager.mCalculatedZoom;
                mToolManager.mCalculatedZoom = newZoom;
            }
        } catch (Throwable t) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, t),false);
        }
    }

    /**
     * Emits PDF_TAPPED only when reader settings exist and magazineMode is on; taps on the error
     * card take the same path.
     */
    protected void onPdfTapped() {
        try {
            if (mReaderManager.getConfigManager().getReader().getSettings() != null && mReaderManager.getConfigManager().getReader().getSettings().magazineMode) {
                Action action = new Action(Action.ActionName.PDF_TAPPED, TAG);
                mReaderManager.getActionManager().notify(action);
            }
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    /**
     * False until setInitialZoom has recorded a baseline; onResume clears it.
     */
    protected boolean firstScale = false;

    /**
     * Records the current zoom as initialZoom once per resume; later calls keep that first value.
     */
    protected void setInitialZoom() {
        try {
            if (!firstScale && mPdfViewCtrl != null) {
                initialZoom = mPdfViewCtrl.getZoom();
                firstScale = true;
            }
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    /**
     * Decides whether pinch zoom hides or shows the nav bar, and notifies PDF_PINCH_TO_ZOOM only
     * when hideNavbarOnPinchToZoom is on. The threshold is 0.5, or 0.2 on extra-large tablets and
     * on phones in landscape.
     */
    protected void handleZoomState() {
        try {
            setInitialZoom();
            if (mPdfViewCtrl != null) {
                double currentZoom = mPdfViewCtrl.getZoom();
                double zoomingSensitivity = 0.5;
                boolean inPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                if (DeviceUtils.isXLargeTablet(mReaderManager.getApplicationContext()) || (DeviceUtils.isPhone(mReaderManager.getApplicationContext()) && !inPortrait)) {
                    zoomingSensitivity = 0.2;
                }

                // Take threshold 0.5, normalZoom 1.0 and initialZoom 1.0. A zoom of 1.6 is above
                // 1.5 and differs from initialZoom by 0.6, so the bar hides. A zoom of 1.4 is not
                // above 1.5, so the bar shows.
                if (currentZoom - zoomingSensitivity > normalZoom) {
                    if (Math.abs(currentZoom - initialZoom) >= zoomingSensitivity) {
                        if (mReaderManager.getConfigManager().getReader().getSettings() != null && mReaderManager.getConfigManager().getReader().getSettings().hideNavbarOnPinchToZoom) {
                            Action action = new Action(Action.ActionName.PDF_PINCH_TO_ZOOM, TAG);
                            action.addParam(Action.ActionParam.VISIBILITY, View.GONE);
                            mReaderManager.getActionManager().notify(action);
                        }
                    } else {
                        // Zoomed past the threshold above normal, but still within the threshold
                        // of initialZoom, so the bar is shown.
                        if (mReaderManager.getConfigManager().getReader().getSettings() != null && mReaderManager.getConfigManager().getReader().getSettings().hideNavbarOnPinchToZoom) {
                            Action action = new Action(Action.ActionName.PDF_PINCH_TO_ZOOM, TAG);
                            action.addParam(Action.ActionParam.VISIBILITY, View.VISIBLE);
                            mReaderManager.getActionManager().notify(action);
                        }
                    }
                } else {
                    if (mReaderManager.getConfigManager().getReader().getSettings() != null && mReaderManager.getConfigManager().getReader().getSettings().hideNavbarOnPinchToZoom) {
                        Action action = new Action(Action.ActionName.PDF_PINCH_TO_ZOOM, TAG);
                        action.addParam(Action.ActionParam.VISIBILITY, View.VISIBLE);
                        mReaderManager.getActionManager().notify(action);
                    }
                }
            }
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    @Override
    public void setupViews(View rootView) {
        super.setupViews(rootView);
        try {
            // The view must be found before setupPdf runs, since setupPdf does nothing without it.
            mPdfViewCtrl = rootView.findViewById(R.id.pdfviewctrl);
            setupPdf();
        } catch (Throwable t) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
        }
    }

    @Override
    public void setupComponents() {
        super.setupComponents();
        // Arms the overlay gate; loadOverlays proceeds only while the gate is above 1.
        overlaySemaphore = 2;
    }

    @Override
    protected void onErrorCardTapped(View view) {
        try {
            onPdfTapped();
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    /**
     * Creates a loader only when a document exists and none is held. It then hands the loader the
     * document, view, handler and rendering listener, and onRenderingFinished is reached through
     * that listener.
     */
    protected void createOverlayLoader() {
        try {
            if (mPdfDoc != null && mOverlayLoader == null) {
                mOverlayLoader = getOverlayLoader();
                mOverlayLoader.doc = mPdfDoc;
                mOverlayLoader.viewCtrl = mPdfViewCtrl;
                mOverlayLoader.handler = mHandler;
                mOverlayLoader.renderingFinishedListener = renderingFinishedListener;
            }
        } catch (Throwable t) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, t),false);
        }
    }

    /**
     * Saves the modified document incrementally over the cached file of one page, marks the page
     * written, and reloads page content from that file. page is 1-based within a group, so page 1
     * is index 0. It runs only for pages of type normal with pdf content that are not yet written
     * and whose document is modified, and never after the document's xref was repaired.
     */
    protected synchronized void saveGeneratedPdf(IContent pages, int page) {
        try {
            if (!mPdfDoc.hasRepairedXRef()) {
                final ReaderPage finalPage;
                if (pages instanceof PageGroup) {
                    PageGroup pageGroup = (PageGroup) pages;
                    finalPage = (ReaderPage) pageGroup.getPage(page - 1);
                } else {
                    finalPage = (ReaderPage) pages;
                }
                if (finalPage != null && "normal".equals(finalPage.getPageType()) && "pdf".equals(finalPage.getContentType()) && !hasWrittenOverlays(finalPage) && mPdfDoc.isModified()) {
                    ICacheManager.CacheDaoListener cacheListener = new ICacheManager.CacheDaoListener() {
                        @Override
                        public void success(final CachedObject dbFile) {
                            try {
                                if (usable()) {
                                    // The save runs on the UI thread with the view's document lock
                                    // held; the finally block releases the lock only if it was
                                    // taken.
                                    Runnable runnable = () -> {
                                        try {
                                            if (usable()) {
                                                boolean locked = false;
                                                try {
                                                    mPdfViewCtrl.docLock(true);
                                                    locked = true;
                                                    // An incremental save appends the changes to the
                                                    // file at the cached object's full path.
                                                    mPdfDoc.save(dbFile.getFullPath(), SDFDoc.SaveMode.INCREMENTAL, null);
                                                    ICacheManager.CacheDaoListener cacheListener = new ICacheManager.CacheDaoListener() {
                                                        @Override
                                                        public void success(CachedObject cachedObject) {
                                                            try {
                                                                Log.d(TAG, "savedGeneratedPdf: " + cachedObject.getFullPath() + " & name: " + finalPage.getDisplayName());
                                                                // The page is marked written before the reload, so
                                                                // the reload and later overlay checks treat it as
                                                                // done.
                                                                writeHasWrittenOverlays(finalPage);
                                                                PSThreadManager.getInstance().submitOnUiThread(() -> {
                                                                    try {
                                                                        loadPageContent(cachedObject.getFullPath());
                                                                    } catch (Throwable t) {
                                                                        ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                                                        exception.setInternalException(t);
                                                                        ReaderManager.reportError(exception);
                                                                    }
                                                                });
                                                            } catch (Throwable t) {
                                                                ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                                                exception.setInternalException(t);
                                                                ReaderManager.reportError(exception);
                                                            }
                                                        }

                                                        @Override
                                                        public void failure(String url, ContentException exception) {
                                                            try {
                                                                onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG),false);
                                                            } catch (Throwable t) {
                                                                ContentException exception2 = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                                                exception2.setInternalException(t);
                                                                ReaderManager.reportError(exception2);
                                                            }
                                                        }
                                                    };
                                                    // Registers the saved file in the cache again under
                                                    // the page's URL; its success callback completes the
                                                    // flow.
                                                    mReaderManager.getCacheManager().addToCache(dbFile, finalPage.getUrl(), cacheListener);
                                                } catch (Throwable t) {
                                                    onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, t),false);
                                                } finally {
                                                    if (locked) {
                                                        mPdfViewCtrl.docUnlock();
                                                    }
                                                }
                                            }
                                        } catch (Throwable t) {
                                            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                            exception.setInternalException(t);
                                            ReaderManager.reportError(exception);
                                        }
                                    };

                                    PSThreadManager.getInstance().submitOnUiThread(runnable);
                                }
                            } catch (Throwable t) {
                                ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                exception.setInternalException(t);
                                ReaderManager.reportError(exception);
                            }
                        }

                        @Override
                        public void failure(String url, ContentException exception) {
                            try {
                                onPageLoadFailed(new ContentException(ContentException.Reason.CACHE_ERROR, TAG),false);
                            } catch (Throwable t) {
                                ContentException exception2 = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                exception2.setInternalException(t);
                                ReaderManager.reportError(exception2);
                            }
                        }
                    };
                    // The page's cache entry is looked up first to get the file path to save over;
                    // a failed lookup is reported as CACHE_ERROR.
                    mReaderManager.getCacheManager().getCachedObjectByUrl(finalPage.getUrl(), cacheListener);
                }
            } else {
                // No incremental save is tried on a document whose xref was repaired; only a
                // warning is logged.
                Log.w(TAG, "Document hasRepairedXRef - unable to incrementally save");
            }
        } catch (Throwable t) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, t),false);
        }
    }

    /**
     * Checks the edition's SharedPreferences file for the page's key. A single page uses its id. A
     * group uses the left id followed by the right id, so "p3" and "p4" give "p3p4", under the
     * left page's edition GUID, or the right's when the left gives none. Returns false when the
     * fragment is unusable, for other content, or on error.
     */
    protected boolean hasWrittenOverlays(IContent pages) {
        try {
            if (usable()) {
                if (pages instanceof BaseReaderPage) {
                    BaseReaderPage page = (BaseReaderPage) pages;
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences(FILE_WRITTEN_OVERLAYS + page.getEditionGuid(), Context.MODE_PRIVATE);
                    // Only the presence of the key matters; its stored value is never read.
                    return sharedPreferences.contains(page.getId());
                } else if (pages instanceof PageGroup) {
                    String leftId = "";
                    String rightId = "";
                    String pageEditionGuid = "";

                    BaseReaderPage leftPage = ((PageGroup) pages).getLeft();
                    if (leftPage != null) {
                        leftId = leftPage.getId();
                        pageEditionGuid = leftPage.getEditionGuid();
                    }
                    BaseReaderPage rightPage = ((PageGroup) pages).getRight();
                    if (rightPage != null) {
                        rightId = rightPage.getId();
                        if (TextUtils.isEmpty(pageEditionGuid)) {
                            pageEditionGuid = rightPage.getEditionGuid();
                        }
                    }

                    String fullId = leftId + rightId;
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences(FILE_WRITTEN_OVERLAYS + pageEditionGuid, Context.MODE_PRIVATE);
                    return sharedPreferences.contains(fullId);
                }
            }
        } catch (Throwable t) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, t),false);
        }
        return false;
    }

    /**
     * Writes true under the same key that hasWrittenOverlays looks for. apply updates the
     * in-memory preferences at once and writes to disk in the background, so a check that follows
     * already sees the key.
     */
    protected void writeHasWrittenOverlays(IContent page) {
        try {
            if (usable()) {
                if (page instanceof BaseReaderPage && usable()) {
                    BaseReaderPage pdfPage = (BaseReaderPage) page;
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences(FILE_WRITTEN_OVERLAYS + pdfPage.getEditionGuid(), Context.MODE_PRIVATE);
                    sharedPreferences.edit().putBoolean(pdfPage.getId(), true).apply();
                } else if (page instanceof PageGroup) {
                    String leftId = "";
                    String rightId = "";
                    String pageEditionGuid = "";

                    BaseReaderPage leftPage = ((PageGroup) page).getLeft();
                    if (leftPage != null) {
                        leftId = leftPage.getId();
                        pageEditionGuid = leftPage.getEditionGuid();
                    }
                    BaseReaderPage rightPage = ((PageGroup) page).getRight();
                    if (rightPage != null) {
                        rightId = rightPage.getId();
                        if (TextUtils.isEmpty(pageEditionGuid)) {
                            pageEditionGuid = rightPage.getEditionGuid();
                        }
                    }

                    String fullId = leftId + rightId;
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences(FILE_WRITTEN_OVERLAYS + pageEditionGuid, Context.MODE_PRIVATE);
                    sharedPreferences.edit().putBoolean(fullId, true).apply();
                }
            }
        } catch (Throwable t) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, t),false);
        }
    }
}
