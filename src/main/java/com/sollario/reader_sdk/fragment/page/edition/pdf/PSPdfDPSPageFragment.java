/*
 * Shows a two-page spread as one PDF in a facing viewer, then adds each half's overlays and writes
 * the results back to disk. getPage turns a "{|}"-delimited id string into a PageGroup from the
 * database, and getPageContent fetches both halves. loadPdf then merges the halves, decrypting
 * them if needed, into one spread file that becomes mPdfDoc. Overlays go left then right, driven
 * by overlaySemaphore counting down from 4 across onRenderingFinished calls, with feeds downloaded
 * and parsed when a page has none in memory. saveGeneratedPdf copies each rendered half back into
 * that page's own PDF, and checkDPSSaveSituation saves and reloads the spread once
 * savePdfSemaphore reaches zero.
 */
package com.sollario.reader_sdk.fragment.page.edition.pdf;

import android.text.TextUtils;
import android.util.Log;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.MediaObject;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.content.SimpleContent;
import com.sollario.reader_sdk.component.parser.BasicParser;
import com.sollario.reader_sdk.component.parser.content.PXML_Parser;
import com.sollario.reader_sdk.component.parser.content.ReaderPageOverlayParser;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.util.PSUtils;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.PDFViewCtrl;
import com.pdftron.sdf.SDFDoc;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Treats mContent as a spread with left and right halves, reading them through getLeft, getRight,
 * hasLeft, hasRight and addContent. Almost every method catches Throwable and either reports it or
 * passes it to onPageLoadFailed, so failures do not leave the method.
 */
public class PSPdfDPSPageFragment extends PdfPageFragment
{
    /**
     * Used both as the Log tag and as the source label on every ContentException built in this
     * class.
     */
    private static final String TAG = "PSPdfDPSPageFragment";

    @Override
    public String getContentId() {
        // If mContent is null or getId throws, the parent's id is returned instead. A throw is
        // also reported first.
        try {
            if (mContent != null)
                return mContent.getId();
        } catch (Throwable t) {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(t);
            ReaderManager.reportError(error);
        }

        return super.getContentId();
    }

    @Override
    public boolean decrypt() {
        // Decrypts the spread held in mPdfDoc, using the spread's own id as the guid. mContent
        // must be set before this is called.
        return decryptPdfDoc(mPdfDoc, mContent.getId());
    }

    @Override
    public boolean decryptPdfDoc(PDFDoc pdfDoc, String guid) {
        try{
            // The encryption manager's answer is returned as is. Any throw is reported and turned
            // into false, so makeDoublePage treats an exception the same as a failed decryption.
            return mReaderManager.getEncryptionManager().decryptPdf(pdfDoc, guid);
        }catch (Throwable t){
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(t);
            ReaderManager.reportError(error);
        }
        return false;
    }

    @Override
    protected void onRenderingFinished() {
        // Trace of the counter: setupComponents leaves it at 4, so the first call runs
        // loadOverlays. That drops it to 3 and then 2 while the left half is dispatched. A later
        // call at 3 or 2 goes to handleRightOverlay, which sets it to 1. A call at 1 or below
        // falls through to the parent's normal handling.
        try {
            //Determine if we should do overlay logic here: above 3 this setup has not loaded the
            // left half yet, so overlays start from the left
            if (overlaySemaphore > 3) {
                loadOverlays();
            } else if (overlaySemaphore > 1) {
                handleRightOverlay();
            } else {
                super.onRenderingFinished();
            }
        } catch (Throwable t) {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(t);
            ReaderManager.reportError(error);
        }
    }

    @Override
    public void loadOverlays()
    {
        try
        {
            //Check if relevant
            if(mContent != null && mPdfDoc != null && overlaySemaphore > 3)
            {
                //Check if already saved
                if(hasWrittenOverlays(mContent))
                    overlaysLoaded();
                else
                {
                    // The loader must exist before handleLeftOverlay runs, because
                    // organiseOverlayLaunch writes into mOverlayLoader.titleList.
                    createOverlayLoader();

                    // Setting 3 before handleLeftOverlay makes its `<= 2` check false, so the left
                    // half is fetched for real. It also keeps a repeat loadOverlays from starting
                    // the sequence again.
                    overlaySemaphore = 3;
                    mOverlaysLoaded = false;

                    //Load the left half of the page first
                    handleLeftOverlay();
                }
            }
        }
        catch (Throwable t)
        {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(t);
            ReaderManager.reportError(error);
        }
    }

    /**
     * Sends the left half's overlays to view id 1. An empty list is launched when the left page is
     * already marked written or the counter is 2 or below, meaning the left was already handled.
     * Otherwise the counter is set to 2 and overlays come from the page in memory or from a
     * download. Having no left page, a left page that is not a ReaderPage, a null download result
     * or a failed download all move on to the right half instead.
     */
    protected void handleLeftOverlay()
    {
        try
        {
            if(hasWrittenOverlays(mContent.getLeft()) || overlaySemaphore <= 2)
                organiseOverlayLaunch(1, new ArrayList<MediaObject>());
            else
            {
                //Track semaphore
                overlaySemaphore = 2;

                if (mContent.hasLeft())
                {
                    BaseReaderPage baseLeft = mContent.getLeft();

                    if (baseLeft instanceof ReaderPage)
                    {
                        final ReaderPage left = (ReaderPage) baseLeft;

                        // A null list means the overlays were never fetched and triggers a
                        // download. A non-null empty list is launched as is, without a network
                        // call.
                        List<MediaObject> leftOverlays = left.getMediaObjects();

                        if (leftOverlays != null)
                            organiseOverlayLaunch(1, leftOverlays);
                        else
                        {
                            //We need to go grab the content
                            downloadIndividualOverlay(new IContentManager.IContentListListener<List<MediaObject>>()
                            {
                                @Override
                                public void deliverContent(List<MediaObject> overlays) {
                                    try
                                    {
                                        if(overlays != null)
                                            organiseOverlayLaunch(1, overlays);
                                        else
                                            handleRightOverlay();
                                    }
                                    catch (Throwable t)
                                    {
                                        ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                        error.setInternalException(t);
                                        ReaderManager.reportError(error);
                                    }
                                }

                                @Override
                                public void failed(ContentException exception) {
                                    try
                                    {
                                        // The failure is reported as soft, and the right half is
                                        // still processed so that one missing feed does not hold
                                        // back the other half's overlays.
                                        onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, exception), false); //NOTE: Not hard fail, as the page CAN still be read!
                                        handleRightOverlay();
                                    }
                                    catch (Throwable t)
                                    {
                                        ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                        error.setInternalException(t);
                                        ReaderManager.reportError(error);
                                    }
                                }
                            }, left);
                        }
                    }
                    else //Left side is not a reader page
                        handleRightOverlay();
                }
                else //No left page to load
                    handleRightOverlay();
            }
        }
        catch (Throwable t)
        {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(t);
            ReaderManager.reportError(error);
        }
    }

    /**
     * Does the same job as handleLeftOverlay for view id 2, with threshold 1 and setting the
     * counter to 1. There is no next half to fall through to: when the right page is absent, not a
     * ReaderPage, or its download fails, nothing is launched, and a failure is only passed on as
     * soft.
     */
    protected void handleRightOverlay()
    {
        try
        {
            // At 1 or below the right half was already dispatched, so an empty list is launched
            // instead of fetching again.
            if(hasWrittenOverlays(mContent.getRight()) || overlaySemaphore <= 1)
                organiseOverlayLaunch(2, new ArrayList<MediaObject>());
            else
            {
                //Track semaphore
                overlaySemaphore = 1;

                if(mContent.hasRight())
                {
                    BaseReaderPage baseRight = mContent.getRight();
                    //Only reader pages carry overlays
                    if (baseRight instanceof ReaderPage)
                    {
                        final ReaderPage right = (ReaderPage) baseRight;

                        List<MediaObject> rightOverlays = right.getMediaObjects();

                        if (rightOverlays != null)
                            organiseOverlayLaunch(2, rightOverlays);
                        else
                        {
                            // Uses the same download path as the left half. On success the result
                            // lands on the right page object and is launched for view 2.
                            downloadIndividualOverlay(new IContentManager.IContentListListener<List<MediaObject>>()
                            {
                                @Override
                                public void deliverContent(List<MediaObject> overlays)
                                {
                                    try
                                    {
                                        if(overlays != null)
                                            organiseOverlayLaunch(2, overlays);
                                    }
                                    catch (Throwable t)
                                    {
                                        ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                        error.setInternalException(t);
                                        ReaderManager.reportError(error);
                                    }
                                }

                                @Override
                                public void failed(ContentException exception)
                                {
                                    try
                                    {
                                        onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, exception),false); //NOTE: Not hard fail, as the page CAN still be read!
                                    }
                                    catch (Throwable t)
                                    {
                                        ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                        error.setInternalException(t);
                                        ReaderManager.reportError(error);
                                    }
                                }
                            }, right);
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(t);
            ReaderManager.reportError(error);
        }
    }

    /**
     * Fetches one page's overlay feed, parses it, stores the result on the page and then tells
     * overlaysListener. Parse and download outcomes reach the listener as deliverContent or
     * failed. Throws while setting up the request are only reported, and an empty URL sends no
     * request and no callback.
     */
    protected void downloadIndividualOverlay(final IContentManager.IContentListListener<List<MediaObject>> overlaysListener, final ReaderPage content)
    {
        try
        {
            // The first request asks for the version matching getLastModified(). The retry in
            // failed builds the URL again with 0 in its place.
            String url = mReaderManager.getEndpointManager().getPXMLEndpoint(content, getLastModified()).toString();

            if(!TextUtils.isEmpty(url))
            {
                //Configure retrieval Options
                final ContentOptions options = new ContentOptions();
                // The page's own full path is preferred as the requested path. The path manager's
                // current path is used only when that is empty.
                String path = content.getFullPath();

                //Content Specific Path
                if (TextUtils.isEmpty(path))
                    path = mReaderManager.getPathManager().getCurrentPathForContent(content);

                options.requestedPath = path;
                options.lastModified = getLastModified();

                mReaderManager.getContentManager().getFeed(url, options, new IContentManager.IContentListener<Feed>()
                {
                    // The flag lives on this listener instance. The retry passes `this`, so the
                    // flag carries over to the second response and limits retries to one.
                    protected boolean previouslyFailed = false;

                    @Override
                    public void deliverContent(Feed feed)
                    {
                        try
                        {
                            // A fragment that is no longer usable is handled like a missing feed
                            // and gets MISSING_CACHE. The caller still receives failed and can
                            // move on; handleLeftOverlay, for example, then goes to the right
                            // half.
                            if(!usable() || feed == null || TextUtils.isEmpty(feed.getContent())) //NULL feed
                            {
                                if(overlaysListener != null)
                                    overlaysListener.failed(new ContentException(ContentException.Reason.MISSING_CACHE, TAG));
                            }
                            else
                            {
                                //Construct Parser
                                String raw = feed.getContent();

                                // Example: a feed starting with "<" goes to PXML_Parser with the
                                // page's edition guid and the fragment's last-modified value. Any
                                // other first character goes to ReaderPageOverlayParser.
                                if(!TextUtils.isEmpty(raw))
                                {
                                    //XML content goes to the PXML parser, anything else to the overlay parser
                                    BasicParser parser = raw.startsWith("<") ? new PXML_Parser(content.getEditionGuid(), null, null, null, getLastModified()) : new ReaderPageOverlayParser();

                                    //Have parser handle Feed
                                    Object objects = mReaderManager.getParserManager().parse(parser, feed.getContent(), null);

                                    //Overlays parsed successfully
                                    if(objects instanceof List)
                                    {
                                        // Any List result is stored unchecked as the page's media
                                        // objects. The listener gets the list read back from the
                                        // page, not the raw parse result. A result that is not a
                                        // List becomes PARSE_FAILED.
                                        content.setMediaObjects((List)objects);

                                        if(overlaysListener != null)
                                            overlaysListener.deliverContent(content.getMediaObjects());
                                    }
                                    else if(overlaysListener != null)
                                        overlaysListener.failed(new ContentException(ContentException.Reason.PARSE_FAILED, TAG));
                                }
                            }
                        }
                        catch (Throwable t)
                        {
                            if(overlaysListener != null)
                                overlaysListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
                        }
                    }

                    @Override
                    public void failed(ContentException exception)
                    {
                        //Page is missing. We absolutely need to respond
                        try
                        {
                            // Example: the first failure retries once with a 0 last-modified URL,
                            // reusing the same options, so requestedPath and lastModified are
                            // unchanged. A second failure is passed to overlaysListener as it
                            // came.
                            if(!previouslyFailed) //We will try ONE more time
                            {
                                previouslyFailed = true;

                                String secondAttempt = mReaderManager.getEndpointManager().getPXMLEndpoint(content, 0L).toString();

                                mReaderManager.getContentManager().getFeed(secondAttempt, options, this);
                            }
                            else if(overlaysListener != null)
                                overlaysListener.failed(exception);
                        }
                        catch (Throwable t)
                        {
                            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            error.setInternalException(t);
                            ReaderManager.reportError(error);
                        }
                    }
                });
            }
        }
        catch (Throwable t)
        {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(t);
            ReaderManager.reportError(error);
        }
    }

    @Override
    protected void organiseOverlayLaunch(int viewId, List<MediaObject> overlays)
    {
        try
        {
            // Both view ids get the whole spread's display name as their title, not the half's own
            // name. The title is stored before load is called.
            mOverlayLoader.titleList.put(viewId, mContent.getDisplayName());
            mOverlayLoader.load(viewId, overlays);
        }
        catch (Throwable t)
        {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(t);
            ReaderManager.reportError(error);
        }
    }

    /**
     * Get the actual pages from IDs
     * @param ids delimited page IDs
     * @param pageListener receives the resulting page group
     */
    @Override
    public void getPage(String ids, final IContentManager.IContentListener<PageGroup> pageListener) {
        try {
            // Example of the split below: "A{|}B" gives ["A", "B"]. Pattern.quote is needed
            // because "{" and "|" are regex metacharacters. The array is copied into an ArrayList
            // so the list handed on is a modifiable one.
            List<String> pageIdList;

            //Delimited pageIds
            String[] pageIds = ids.split(Pattern.quote("{|}"));

            pageIdList = new ArrayList<>(Arrays.asList(pageIds));

            // A string without the delimiter gives one id and fails with INVALID_PAGES without
            // touching the database.
            if (pageIdList.size() > 1) {
                //Create Content Options - specific parameters are required
                ContentOptions options = new ContentOptions();
                // The "normal" page type is the same one saveGeneratedPdf requires before it
                // writes overlays back into a page.
                options.pageType = "normal";

                //Get Actual Pages
                mReaderManager.getContentManager().getPageListFromDb(pageIdList, options, new IContentManager.IContentListListener<List<? extends BaseReaderPage>>() {
                    @Override
                    public void deliverContent(List<? extends BaseReaderPage> pages) {
                        try {
                            //Verify Content
                            if (pages != null && pages.size() > 0) {
                                //Create Group
                                PageGroup pageGroup = new PageGroup(pages.get(0));

                                //Link the 2nd Page
                                if (pages.size() > 1) {
                                    // Only the first two pages are used: the first seeds the group
                                    // and the second is set as its right. A third id is fetched
                                    // but ignored. One page fails with INVALID_PAGES, as does an
                                    // empty or null result.
                                    pageGroup.setRight(pages.get(1));

                                    if (pageListener != null)
                                        pageListener.deliverContent(pageGroup);
                                } else if (pageListener != null)
                                    pageListener.failed(new ContentException(ContentException.Reason.INVALID_PAGES, TAG));
                            } else if (pageListener != null)
                                pageListener.failed(new ContentException(ContentException.Reason.INVALID_PAGES, TAG));
                        } catch (Throwable t) {
                            // A throw here goes to the one-argument onPageLoadFailed, unlike the
                            // soft, false-flagged calls used on the overlay paths.
                            onPageLoadFailed(t);
                        }
                    }

                    @Override
                    public void failed(ContentException e) {
                        try {
                            if (pageListener != null)
                                pageListener.failed(e);
                        } catch (Throwable t) {
                            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            error.setInternalException(t);
                            ReaderManager.reportError(error);
                        }
                    }
                });
            } else if (pageListener != null)
                pageListener.failed(new ContentException(ContentException.Reason.INVALID_PAGES, TAG));
        } catch (Throwable t) {
            onPageLoadFailed(t);
        }
    }

    /**
     * Fetches content for both pages of the spread. pageContentListener is only called once the
     * group reports hasContent(), so it may be called after either half arrives. A failure is
     * retried without the last-modified value while the url still carries it.
     */
    @Override
    public void getPageContent(final PageGroup pageGroup, final IContentManager.IContentListener<SimpleContent<?>> pageContentListener)
    {
        try
        {
            //Create listener to handle page validation
            IContentManager.IContentListener leftContentListener = new IContentManager.IContentListener<SimpleContent<?>>()
            {
                //Signal left content exists -- or FAIL
                @Override
                public void deliverContent(SimpleContent<?> left)
                {
                    try
                    {
                        // When addContent returns true, the spread's left half is written to the
                        // database through insertPage. Delivery waits until hasContent is true,
                        // and the value passed on carries only this half's content, whichever half
                        // finished the spread.
                        if(mContent.addContent(left)) //Force write
                            mReaderManager.getContentManager().insertPage(mContent.getLeft(), null);

                        if(mContent.hasContent() && pageContentListener != null)
                            pageContentListener.deliverContent(left);
                    }
                    catch (Throwable t)
                    {
                        ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        error.setInternalException(t);
                        ReaderManager.reportError(error);
                    }
                }

                @Override
                public void failed(ContentException exception)
                {
                    try
                    {
                        //Delete LM if present
                        // The timestamp is converted to the date text used in the url, so
                        // stripLastModified can find and remove exactly that part. Retried only
                        // when that took something out, else the same request fails again.
                        String lastModStr = PSUtils.convertTimeStampToDate(pageGroup.getLeft().getLastModified());
                        String newUrl = PSUtils.stripLastModified(pageGroup.getLeft().getUrl(), lastModStr);
                        if(!TextUtils.equals(newUrl, pageGroup.getLeft().getUrl()))
                        {
                            // Changing the page's URL in place means the retry, and any later
                            // compare in this same listener, work on the stripped URL. A second
                            // failure therefore finds nothing left to remove and reports the
                            // error.
                            pageGroup.getLeft().setUrl(newUrl);

                            mReaderManager.getContentManager().getPageContent(pageGroup.getLeft(), this);
                        }
                        else if(pageContentListener != null) //Deliver error
                            pageContentListener.failed(exception);
                    }
                    catch (Throwable t)
                    {
                        ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        error.setInternalException(t);
                        ReaderManager.reportError(error);
                    }
                }
            };

            //Create listener to handle page validation
            IContentManager.IContentListener rightContentListener = new IContentManager.IContentListener<SimpleContent<?>>()
            {
                //Signal right content exists -- or FAIL
                @Override
                public void deliverContent(SimpleContent<?> right)
                {
                    try
                    {
                        // insertPage writes the spread's right half, read from mContent, rather
                        // than the pageGroup's page object.
                        if(mContent.addContent(right)) //Force write
                            mReaderManager.getContentManager().insertPage(mContent.getRight(), null);

                        if(mContent.hasContent() && pageContentListener != null)
                            pageContentListener.deliverContent(right);
                    }
                    catch (Throwable t)
                    {
                        ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        error.setInternalException(t);
                        ReaderManager.reportError(error);
                    }
                }

                @Override
                public void failed(ContentException exception)
                {
                    try
                    {
                        //Delete LM if present
                        String lastModStr = PSUtils.convertTimeStampToDate(pageGroup.getRight().getLastModified());
                        String newUrl = PSUtils.stripLastModified(pageGroup.getRight().getUrl(), lastModStr);
                        if(!TextUtils.equals(newUrl, pageGroup.getRight().getUrl()))
                        {
                            pageGroup.getRight().setUrl(newUrl);

                            mReaderManager.getContentManager().getPageContent(pageGroup.getRight(), this);
                        }
                        else if(pageContentListener != null) //Deliver error
                            pageContentListener.failed(exception);
                    }
                    catch (Throwable t)
                    {
                        ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        error.setInternalException(t);
                        ReaderManager.reportError(error);
                    }
                }
            };

            //Both pages of the spread are required
            if(pageGroup.hasBoth())
            {
                // Both requests are sent back to back without waiting. Their listeners may finish
                // in either order, and each one checks hasContent for itself. A group missing
                // either half fetches nothing and fails with INVALID_PAGES.
                mReaderManager.getContentManager().getPageContent(pageGroup.getLeft(), leftContentListener);
                mReaderManager.getContentManager().getPageContent(pageGroup.getRight(), rightContentListener);
            }
            else if(pageContentListener != null)
                pageContentListener.failed(new ContentException(ContentException.Reason.INVALID_PAGES, TAG));
        }
        catch (Throwable t)
        {
            // Setup throws are passed on as a page failure through the one-argument
            // onPageLoadFailed.
            onPageLoadFailed(t);
        }
    }

    @Override
    public void loadPdf(PageGroup pageGroup) {
        try {
            //Make and RE-SAVE pdf file
            PDFDoc doublePdf = makeDoublePage(pageGroup);

            //Ensure creation was had
            if(doublePdf != null) {
                mPdfDoc = doublePdf;

                //Load PDFDoc into viewer
                loadPdf(mPdfDoc);
            }
            else
                onPageLoadFailed(new ContentException(ContentException.Reason.INVALID_PAGES, TAG));
        }
        catch (Throwable t)
        {
            onPageLoadFailed(t);
        }
    }

    @Override
    public void updateOrientation() {
        try
        {
            // Without a viewer, nothing is changed and no failure is raised.
            if(mPdfViewCtrl != null)
            {
                //Our only orientations are FIT PAGE and FACING
                mPdfViewCtrl.setPageViewMode(PDFViewCtrl.PageViewMode.FIT_PAGE);
                mPdfViewCtrl.setPagePresentationMode(PDFViewCtrl.PagePresentationMode.FACING);
                mPdfViewCtrl.setZoom(0);
            }
        }
        catch (Throwable t)
        {
            // A throw while setting the view modes is reported as a soft failure, so the page
            // stays open.
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, t), false);
        }
    }

    @Override
    public void setupComponents() {
        super.setupComponents();
        // Set after super so it replaces anything the parent left there. Only a value above 3
        // makes onRenderingFinished start the overlay sequence with loadOverlays.
        overlaySemaphore = 4;
    }

    /**
     * Writes one half's rendered page back into that half's own PDF. relativePos is 1-based: for a
     * PageGroup, 1 selects getPage(0) and 2 selects getPage(1); other content is cast directly.
     * Only pages of type "normal" with content type "pdf" are handled. A page already marked
     * written goes straight to checkDPSSaveSituation, so the save counter still falls.
     */
    @Override
    protected void saveGeneratedPdf(IContent currentPageContent, int relativePos)
    {
        try
        {
            //CHeck for DPS Content
            final ReaderPage page = (ReaderPage)((currentPageContent instanceof PageGroup) ? ((PageGroup)currentPageContent).getPage(relativePos-1) : currentPageContent);

            if(page != null && "normal".equals(page.getPageType()) && "pdf".equals(page.getContentType()))
            {
                if(!hasWrittenOverlays(page))
                {
                    //Need to write into the original PDF
                    mReaderManager.getCacheManager().getCachedObjectByUrl(page.getUrl(), new ICacheManager.CacheDaoListener()
                    {
                        @Override
                        public void success(final CachedObject cachedObject)
                        {
                            try
                            {
                                if(usable())
                                {
                                    Log.d(TAG, "getCachedPage: " + page.getDisplayName());

                                    ICacheManager.CacheDaoListener listener = new ICacheManager.CacheDaoListener()
                                    {
                                        @Override
                                        public void success(CachedObject cachedObject)
                                        {
                                            Log.d(TAG, "savedGeneratedPdf: " + page.getDisplayName());
                                            //NOTE: Check if usable. If NOT usable, don't bother trying to open PDF file
                                            try
                                            {
                                                if(usable())
                                                {
                                                    //Verify DPS spanned page writes
                                                    if(!hasWrittenOverlays(page)) { saveIndividualDPSPage(page, relativePos); writeHasWrittenOverlays(page);  }

                                                    checkDPSSaveSituation();
                                                }
                                            }
                                            catch (Throwable t)
                                            {
                                                ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                                error.setInternalException(t);
                                                ReaderManager.reportError(error);
                                            }
                                        }

                                        @Override
                                        public void failure(String message, ContentException exception)
                                        {
                                            try
                                            {
                                                onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG), false);
                                            }
                                            catch (Throwable t)
                                            {
                                                ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                                error.setInternalException(t);
                                                ReaderManager.reportError(error);
                                            }
                                        }
                                    };

                                    mReaderManager.getCacheManager().addToCache(cachedObject, page.getUrl(), listener);
                                }
                            }
                            catch (Throwable t)
                            {
                                ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                error.setInternalException(t);
                                ReaderManager.reportError(error);
                            }
                        }

                        @Override
                        public void failure(String message, ContentException exception)
                        {
                            try
                            {
                                // A cache lookup failure is reported as a soft CACHE_ERROR, so the
                                // spread stays readable.
                                onPageLoadFailed(new ContentException(ContentException.Reason.CACHE_ERROR, TAG), false);
                            }
                            catch (Throwable t)
                            {
                                ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                error.setInternalException(t);
                                ReaderManager.reportError(error);
                            }
                        }
                    });
                }
                else
                    checkDPSSaveSituation();
            }
        }
        catch (Throwable t)
        {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, t), false);
        }
    }

    /**
     * Replaces the first page of a half's original PDF with page pageNum of the spread and saves
     * it incrementally to the same path. Example: with one-page halves, pageNum 2 copies spread
     * page 2, the right half, into the right page's file. A missing original file returns at once,
     * with no lock taken and nothing written.
     */
    protected void saveIndividualDPSPage(BaseReaderPage spanContent, int pageNum)
    {
        boolean locked = false;

        try
        {

            if(usable())
            {

                String path = spanContent.getFullPath();

                File originalFile = new File(path);

                //The original file copy may be missing
                if(!originalFile.exists())
                    return;

                // The viewer's document lock is held while pages are copied out of mPdfDoc, the
                // document the viewer shows.
                mPdfViewCtrl.docLock(true);
                locked = true;

                PDFDoc originalDoc = new PDFDoc(originalFile.getCanonicalPath());

                //Replace the original page with the rendered page from the spread
                originalDoc.pageRemove(originalDoc.getPageIterator(1));

                // The spread page is inserted at position 0 after the old first page is removed,
                // so the file keeps its page count.
                originalDoc.insertPages(0, mPdfDoc, pageNum, pageNum, PDFDoc.InsertBookmarkMode.NONE, null);

                originalDoc.save(spanContent.getFullPath(), SDFDoc.SaveMode.INCREMENTAL, null);
                originalDoc.close();
            }

        }
        catch (Throwable t)
        {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
        finally
        {
            try
            {
                // Unlocks only when the lock was actually taken and the fragment is still usable.
                if(usable())
                {
                    if (locked)
                        mPdfViewCtrl.docUnlock();
                }
            }
            catch (Throwable t)
            {
                ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                exception.setInternalException(t);
                ReaderManager.reportError(exception);
            }
        }
    }

    /**
     * Counts down one pending half save per call. Example: starting from 2, the first call leaves
     * 1 and does nothing more; the second reaches 0, saves the spread under the viewer lock, marks
     * mContent written and reloads it.
     */
    protected void checkDPSSaveSituation()
    {
        try
        {
            //Count down pending page saves
            savePdfSemaphore--;

            // Only an exact 0 triggers the save. Further calls push the counter below zero and do
            // nothing.
            if (savePdfSemaphore == 0)
            {
                boolean locked = false;
                try
                {
                    mPdfViewCtrl.docLock(true);
                    locked = true;

                    //Need to write document to disk
                    mPdfDoc.save(mContent.getFullPath(), SDFDoc.SaveMode.INCREMENTAL, null);
                }
                catch (final Throwable t)
                {
                    onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, t), false);
                }
                finally
                {
                    if (locked)
                        mPdfViewCtrl.docUnlock();
                }

                writeHasWrittenOverlays(mContent);

                //ALL the DPS pages have been saved
                PSThreadManager.getInstance().submitOnUiThread(() -> {
                    try
                    {
                        loadPageContent(mContent.getFullPath());
                    }
                    catch (Throwable t)
                    {
                        ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        exception.setInternalException(t);
                        ReaderManager.reportError(exception);
                    }
                });
            }
        }
        catch (Throwable t)
        {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(t);
            ReaderManager.reportError(error);
        }
    }

    /**
     * Builds the spread from a group's two halves. Each half is read from its in-memory
     * ByteContent when possible, or else from the disk cache by full path, honouring isFromZip.
     * Encrypted halves are decrypted. An existing spread file is reopened rather than rebuilt.
     * Returns null after a decryption failure or a throw.
     */
    public PDFDoc makeDoublePage(PageGroup pageGroup)
    {
        try
        {
            PDFDoc doublePdf = null;

            PDFDoc firstPdf = null, secondPdf = null;

            if(pageGroup.hasLeft())
            {
                BaseReaderPage left = pageGroup.getLeft();

                SimpleContent content = left.getPageContent();

                if(content instanceof ByteContent)
                {
                    // Bytes that PDFDoc cannot open are ignored on purpose, which leaves firstPdf
                    // null so the disk copy below is tried instead.
                    try
                    {
                        firstPdf = new PDFDoc(((ByteContent) content).getContent());
                    }
                    catch (Throwable ignored)
                    { }
                }

                if(firstPdf == null)
                {
                    String spanPath = left.getFullPath();

                    firstPdf = new PDFDoc(mReaderManager.getCacheManager().getCachedBytesFromDisk(spanPath, left.isFromZip()));
                }
            }

            if(pageGroup.hasRight())
            {
                BaseReaderPage right = pageGroup.getRight();

                SimpleContent content = right.getPageContent();

                if(content instanceof ByteContent)
                {
                    try
                    {
                        secondPdf = new PDFDoc(((ByteContent) content).getContent());
                    }
                    catch (Throwable ignored)
                    { }
                }

                if(secondPdf == null)
                {
                    String spanPath = right.getFullPath();

                    secondPdf = new PDFDoc(mReaderManager.getCacheManager().getCachedBytesFromDisk(spanPath, right.isFromZip()));
                }
            }

            //Construct doublePage Path
            String outputPath = pageGroup.getLeft().getContentDir() + pageGroup.getLeft().getFileName() + "_" + pageGroup.getRight().getFileName();

            File outputDir = new File(outputPath);

            //Handle decryption
            boolean leftDecrypted = true, rightDecrypted = true;

            // Halves not flagged as encrypted keep their default of true, so only a flagged half
            // can block the build.
            if(pageGroup.getLeft().isEncrypted())
                leftDecrypted = decryptPdfDoc(firstPdf, pageGroup.getLeft().getEditionGuid());

            if(pageGroup.getRight().isEncrypted())
                rightDecrypted = decryptPdfDoc(secondPdf, pageGroup.getRight().getEditionGuid());

            // Decryption runs before the exists check, so halves are opened and decrypted even
            // when an existing spread file is reused.
            if(leftDecrypted && rightDecrypted)
            {
                //Reuse the spread file if it already exists
                if(outputDir.exists())
                {
                    doublePdf = new PDFDoc(outputDir.getCanonicalPath());
                    doublePdf.initSecurityHandler();
                    // The halves opened above are not needed for an existing spread.
                    firstPdf.close();
                    secondPdf.close();
                }
                else
                    doublePdf = makeDoublePage(firstPdf, secondPdf, outputDir.getCanonicalPath());
            }
            else
                onPageLoadFailed(new ContentException(ContentException.Reason.DECRYPTION_FAILED, TAG));

            return doublePdf;
        }
        catch (Throwable t)
        {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(t);
            ReaderManager.reportError(error);
        }

        return null;
    }

    /**
     * Copies every page of the first document and then every page of the second into a new one.
     * Example: a 1-page left and a 2-page right give spread pages 1 and 2-3. Both inputs are
     * closed once copied. The result is saved to outputPath with REMOVE_UNUSED and returned open;
     * loadPdf keeps it as mPdfDoc.
     */
    public PDFDoc makeDoublePage(PDFDoc firstPdf, PDFDoc secondPdf, String outputPath)
    {
        try
        {
            //Create base doc
            PDFDoc doublePdf = new PDFDoc();

            //Insert into ordered composite
            doublePdf.insertPages(1, firstPdf, 1, firstPdf.getPageCount(), PDFDoc.InsertBookmarkMode.NONE, null);

            //Done with left half
            firstPdf.close();

            //Add second half
            doublePdf.insertPages(doublePdf.getPageCount()+1, secondPdf, 1, secondPdf.getPageCount(), PDFDoc.InsertBookmarkMode.NONE, null);

            //Done with right half
            secondPdf.close();

            //Save the spread, removing unused objects
            doublePdf.save(outputPath, SDFDoc.SaveMode.REMOVE_UNUSED, null);

            return doublePdf;
        }
        catch (Throwable t)
        {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(t);
            ReaderManager.reportError(error);
        }

        return null;
    }

    /**
     * Builds a spread from two file paths. A path with no file is replaced by a fresh one-page
     * blank document, so the spread still has both sides. Example: a one-page first file and a
     * missing second give a two-page spread with a blank page 2.
     */
    public PDFDoc makeDoublePage(String firstPath, String secondPath, String outputPath)
    {
        try
        {
            PDFDoc firstPdf;
            PDFDoc secondPdf;

            if(new File(firstPath).exists())
                firstPdf= new PDFDoc(firstPath);
            else
            {
                //Create empty PDF file
                firstPdf = new PDFDoc();
                firstPdf.initSecurityHandler();
                firstPdf.pageCreate();
            }

            if(new File(secondPath).exists())
                secondPdf= new PDFDoc(secondPath);
            else
            {
                //Create empty PDF file
                secondPdf = new PDFDoc();
                secondPdf.initSecurityHandler();
                secondPdf.pageCreate();
            }

            return makeDoublePage(firstPdf, secondPdf, outputPath);
        }
        catch (Throwable t)
        {
            ContentException error = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            error.setInternalException(t);
            ReaderManager.reportError(error);
        }

        return null;
    }
}
