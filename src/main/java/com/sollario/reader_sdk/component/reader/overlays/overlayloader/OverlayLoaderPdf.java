/*
 * Places a page's media objects (links, images, video and audio thumbnails, live web adverts) onto
 * a PDFNet document as annotations. load records the page's list and runs processList, which
 * queues every object and fetches a bitmap or thumbnail through the content manager for
 * image-bearing types. Each object is marked ready as it reports back, and once the whole list is
 * ready renderPage moves the queue into objectRenderQueue. tryRenderObject then draws one object
 * per pass under doc.tryLock, reposting itself on handler every 100 ms until the queue is empty,
 * after which it asks viewCtrl to redraw and calls renderingFinishedListener. The caller must set
 * the public doc, viewCtrl and handler fields before load, because processing and drawing return
 * early while doc or viewCtrl is null.
 */
package com.sollario.reader_sdk.component.reader.overlays.overlayloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.images.IImageManager;
import com.sollario.reader_sdk.component.images.PSImageManager;
import com.sollario.reader_sdk.component.listener.RenderingFinishedListener;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.object.content.MediaObject;
import com.sollario.reader_sdk.component.threading.ITask;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.util.PSUtils;
import com.sollario.utilities.FileManipUtils;
import com.pdftron.common.Matrix2D;
import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.Action;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.ColorPt;
import com.pdftron.pdf.Element;
import com.pdftron.pdf.ElementBuilder;
import com.pdftron.pdf.ElementWriter;
import com.pdftron.pdf.Image;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.PDFViewCtrl;
import com.pdftron.pdf.Page;
import com.pdftron.pdf.Rect;
import com.pdftron.pdf.annots.Link;
import com.pdftron.pdf.annots.RubberStamp;
import com.pdftron.pdf.annots.Square;
import com.pdftron.pdf.tools.CustomRelativeLayout;
import com.pdftron.sdf.Obj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OverlayLoaderPdf implements IOverlayLoader {

    private final static String TAG = "PS_" + OverlayLoaderPdf.class.getSimpleName();
    /**
     * Per page number, every object that renderObject got past its early returns, appended in
     * render order; cancel and onDestroy leave it intact.
     */
    protected final SparseArray<ArrayList<MediaObject>> adServeList = new SparseArray<>();
    /**
     * Page number to the object list given to add or load; processList only reads the entry for
     * pnum, and its lock guards that read.
     */
    protected final SparseArray<List<MediaObject>> objectMap = new SparseArray<>();
    /**
     * Per page, the queue built by processList; renderPage empties it into objectRenderQueue, so
     * each queue is consumed once.
     */
    protected final SparseArray<LinkedList<MediaObject>> objectQueues = new SparseArray<>();
    /**
     * Flat queue drained one object per pass by tryRenderObject, which holds both this lock (via
     * renderPage) and the instance lock.
     */
    protected final LinkedList<MediaObject> objectRenderQueue = new LinkedList<>();
    /**
     * cancel passes each task to PSThreadManager.cancelTask and then empties the list.
     */
    protected final List<ITask> mRunnables = new ArrayList<>();
    public String customColour = "#000000";
    public String customTransparency = "";
    public SparseArray<String> titleList = new SparseArray<>();
    /**
     * While true, processing, download callbacks and rendering return early and cancel skips its
     * queue teardown; onResume sets it back to false.
     */
    public boolean isFinished = false;
    public PDFDoc doc;
    public PDFViewCtrl viewCtrl;
    public RenderingFinishedListener renderingFinishedListener;
    /**
     * Passed to the endpoint manager when resolving the cached media URI for an image object.
     */
    public long lastModified;
    /**
     * Drives the 100 ms render loop; with no handler, each tryRenderObject call draws at most one
     * object and does not repeat.
     */
    public Handler handler;
    protected Context context;
    /**
     * Page whose objects are being processed; it also becomes the page number of every object
     * readied in this class, and it defaults to 1.
     */
    protected int pnum = 1;
    /**
     * Keyed by MediaObject tracking value: once an object with a tracking value has produced a
     * valid link, later queued objects with the same value are skipped. onDestroy clears it.
     */
    protected HashMap<String, Boolean> renderFlags = new HashMap<>();
    /**
     * Set when a pass dequeues an object, so the redraw on the UI thread is posted only once per
     * batch, when the queue empties.
     */
    protected boolean renderInProgress = false;
    protected PSImageManager mImageManager;
    /**
     * WebViews whose injected script has run; onPause calls pauseVideos in each, and the close
     * button removes its own WebView.
     */
    protected List<WebView> mLiveAdverts;
    /**
     * When true, getColor returns dark red for every colour, so all link squares are drawn red.
     */
    protected boolean useRedLinks = false;
    /**
     * Count of objects in the current list that have not yet reported back: set to the list size
     * in processList and lowered by one in both isReadyToRender and updateObject.
     */
    protected int semaphoreCheck = 0;
    /**
     * Decoded bitmaps keyed by the URL they were fetched with; checked before the image manager's
     * memory cache.
     */
    protected HashMap<String, Bitmap> mBitmaps;

    /**
     * Errors are reported, not thrown. If the image manager is not a PSImageManager, mImageManager
     * stays null, and downloadBitmap and renderObject then fail inside their own error handling.
     */
    public OverlayLoaderPdf(Context pContext) {
        try {
            context = pContext;
            if (context != null) {
                useRedLinks = context.getResources().getBoolean(R.bool.mediaObjects_useRedLinks); //Override to draw links in red
            }
            IImageManager imgMgr = ReaderManager.getInstance().getImageManager();
            if (imgMgr instanceof PSImageManager) {
                mImageManager = (PSImageManager) imgMgr;
            }
            mLiveAdverts = new ArrayList<>();
            mBitmaps = new HashMap<>();
        } catch (Throwable e) {
            ContentException psException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            psException.setInternalException(e);
            ReaderManager.reportError(psException);
        }
    }

    /**
     * Builds a form XObject whose content is just the image, for use as an annotation appearance.
     * It returns null when doc is null or any PDFNet call fails, and drawBitmapOnPDF then adds no
     * stamp.
     */
    protected static Obj createImageAppearance(PDFDoc doc, Image img) {
        if (doc != null) {
            try {
                // Element builder is used to build new Element objects
                ElementBuilder builder = new ElementBuilder();
                // New appearance's content is written using ElementWriter
                ElementWriter writer = new ElementWriter();
                writer.begin(doc);
                // build just the image. Note that this doesn't write anything to
                // the stream so it doesn't need to be ended
                Element imgElement = builder.createImage(img, new Matrix2D());
                Rect bbox = imgElement.getBBox();

                // Fill opacity 1 draws the image fully opaque inside the stamp.
                imgElement.getGState().setFillOpacity(1);

                writer.writeElement(imgElement);
                // the appearance stream doesn't require any resources
                Obj appearanceStm = writer.end();

                // The writer and builder are released only after end() has returned the stream,
                // which stays valid as part of doc.
                writer.destroy();
                builder.destroy();

                // The BBox and the Form subtype make the stream a valid form XObject that a stamp
                // can use as its appearance.
                appearanceStm.putRect("BBox", bbox.getX1(), bbox.getY1(), bbox.getX2(), bbox.getY2());
                appearanceStm.putName("Subtype", "Form");

                return appearanceStm;

            } catch (Throwable e) {
                try {
                    ContentException psException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                    psException.setInternalException(e);
                    ReaderManager.reportError(psException);
                } catch (Throwable e1) {
                    ContentException psException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                    psException.setInternalException(e1);
                    ReaderManager.reportError(psException);
                }
            }
        }
        return null;

    }

    /**
     * Returns a mutable ARGB_8888 copy in which every pixel exactly equal to color is made fully
     * transparent. Matching is exact: with Color.WHITE (0xFFFFFFFF), a near-white 0xFFFEFEFE pixel
     * stays. Any failure, such as a null input, is reported and null is returned.
     */
    protected static Bitmap eraseBG(Bitmap origBtmp, int color) {
        Bitmap mutableBitmap = null;

        try {
            int mWidth = origBtmp.getWidth();
            int mHeight = origBtmp.getHeight();

            mutableBitmap = origBtmp.copy(Bitmap.Config.ARGB_8888, true);

            mutableBitmap.setHasAlpha(true);

            int[] allpixels = new int[mutableBitmap.getHeight() * mutableBitmap.getWidth()];

            // The pixels are read from the original, but the copy has the same size, so the copy's
            // width serves as stride and width.
            origBtmp.getPixels(allpixels, 0, mutableBitmap.getWidth(), 0, 0, mutableBitmap.getWidth(), mutableBitmap.getHeight());

            for (int i = 0; i < allpixels.length; i++) {
                if (allpixels[i] == color) {
                    allpixels[i] = Color.TRANSPARENT;
                }
            }

            mutableBitmap.setPixels(allpixels, 0, mutableBitmap.getWidth(), 0, 0, mutableBitmap.getWidth(), mutableBitmap.getHeight());
        } catch (Throwable e) {
            ContentException psException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            psException.setInternalException(e);
            mutableBitmap = null;
            ReaderManager.reportError(psException);
        }
        return mutableBitmap;
    }

    @Override
    public void onResume() {
        try {
            isFinished = false;
        } catch (Throwable e) {
            ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    @Override
    public void onPause() {
        try {
            if (mLiveAdverts != null) {
                for (WebView wv : mLiveAdverts) {
                    // Runs the page function pauseVideos in every WebView that received the
                    // injected advert script.
                    wv.loadUrl("javascript:pauseVideos();");
                }
            }
        } catch (Throwable e) {
            ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    @Override
    public void cancel() {
        try {
            if (!isFinished) {
                renderInProgress = false;
                if (handler != null) {
                    // Passing null removes every pending callback, including the tryRenderObject
                    // pass that is already posted, which stops the render loop.
                    handler.removeCallbacksAndMessages(null);
                }

                if (PSThreadManager.getInstance() != null) {
                    for (ITask task : mRunnables) {
                        PSThreadManager.getInstance().cancelTask(task);
                    }
                    mRunnables.clear();
                }

                mLiveAdverts.clear();

                objectMap.clear();
                objectQueues.clear();
                objectRenderQueue.clear();
                if (doc != null) {
                    // Releases the document lock in case a render pass is holding it.
                    doc.unlock();
                }
            }
            if (doc != null) {
                doc = null;
            }

            if (viewCtrl != null) {
                viewCtrl = null;
            }
            if (mBitmaps != null) {
                mBitmaps.clear();
            }

        } catch (PDFNetException e) {
            // A PDFNetException raised by unlock lands here; the document reference is dropped
            // either way.
            if (e.getFunction().equals("unlock")) {
                doc = null;
            }

            if (doc != null) {
                doc = null;
            }

            if (viewCtrl != null) {
                viewCtrl = null;
            }
            if (mBitmaps != null) {
                mBitmaps.clear();
            }
        } catch (Throwable e) {
            ContentException psException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            psException.setInternalException(e);
            ReaderManager.reportError(psException);
        } finally {
            if (doc != null) {
                doc = null;
            }

            if (viewCtrl != null) {
                viewCtrl = null;
            }
            if (mBitmaps != null) {
                mBitmaps.clear();
            }
        }
    }

    @Override
    public void onDestroy() {
        cancel();

        try {
            if (renderFlags != null) {
                renderFlags.clear();
            }
            if (context != null) {
                context = null;
            }
        } catch (Throwable e) {
            ContentException psException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            psException.setInternalException(e);
            ReaderManager.reportError(psException);
        }
    }

    @Override
    public void add(int pageNumber, List<MediaObject> objects) {
        try {
            objectMap.put(pageNumber, objects);
        } catch (Throwable e) {
            ContentException psException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            psException.setInternalException(e);
            ReaderManager.reportError(psException);
        }
    }

    @Override
    public void load(int pageNumber, List<MediaObject> objects) {
        try {
            objectMap.put(pageNumber, objects);
            pnum = pageNumber;
            processList();
        } catch (Throwable e) {
            ContentException psException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            psException.setInternalException(e);
            ReaderManager.reportError(psException);
        }
    }

    /**
     * Queues each object of the current page and starts fetching the images that need it. Objects
     * with no image, and AUDIO objects, are marked ready at once. For example, with [LINK, LINK]
     * the counter starts at 2: the first isReadyToRender call drops it to 1 and returns false, and
     * the second drops it to 0 with both ready, so the page renders.
     */
    protected void processList() {
        try {
            if (isFinished) {
                return;
            }

            if (doc == null) {
                return;
            }

            synchronized (objectMap) {
                // Queue the current page's objects, fetching images where needed
                // before they are rendered
                if (objectMap.get(pnum) != null) {
                    List<MediaObject> objects = objectMap.get(pnum);
                    if (objects.size() == 0) {
                        // An empty list has nothing to wait for, so the page is rendered straight
                        // away; tryRenderObject then finds no work and calls the finish listener.
                        renderPage(pnum);
                    } else {
                        // A fresh queue replaces any earlier queue for this page.
                        objectQueues.put(pnum, new LinkedList<>());
                        semaphoreCheck = objects.size();
                        LinkedList<MediaObject> mediaObjects = objectQueues.get(pnum);
                        for (final MediaObject object : objects) {
                            mediaObjects.add(object);
                            // AUDIO counts as an image type for drawing, but no image is fetched
                            // for it; it takes the ready-at-once branch below.
                            if (objectHasImage(object) && !"AUDIO".equalsIgnoreCase(object.getMediaType())) {
                                Uri cachedUri = ReaderManager.getInstance().getEndpointManager().getMediaFileEndpoint(object, lastModified);
                                String bitmapFile = cachedUri != null ? cachedUri.toString() : null;
                                if (!isFinished) {
                                    if ("VIDEO".equalsIgnoreCase(object.getMediaType())) {
                                        String fileId = "";
                                        String processedLink = object.getTarget();
                                        // The thumbnail is treated as a jpg whichever source is
                                        // chosen below.
                                        object.setFileExt("jpg");
                                        // A non-empty target other than "none" gives a YouTube
                                        // thumbnail URL built from the extracted video id;
                                        // otherwise the placeholder key is used as the image
                                        // source.
                                        if (!TextUtils.isEmpty(processedLink) && !"none".equalsIgnoreCase(processedLink)) {
                                            if (processedLink.contains("youtube")) {
                                                fileId = PSUtils.getVideoIdFromYoutubeLink(object.getTarget());
                                            }
                                            bitmapFile = "https://img.youtube.com/vi/" + fileId + "/0.jpg";
                                        } else {
                                            bitmapFile = "videoPlaceHolderImage";
                                        }
                                    } else if ("VIMEO".equalsIgnoreCase(object.getMediaType())) {
                                        // Marking the object async makes the direct download below
                                        // skip it, because its thumbnail URL is only known once
                                        // the Vimeo feed arrives.
                                        object.setDownloadedAsync(true);
                                        ReaderManager.getInstance().getContentManager().getFeed("https://vimeo.com/api/v2/video/" + object.getTarget() + ".json", new IContentManager.IContentListener<Feed>() {
                                            @Override
                                            public void deliverContent(Feed content) {
                                                if (content != null) {
                                                    try {
                                                        String feedContent = FileManipUtils.loadFileAsString(context, content.getFullPath());
                                                        if (!TextUtils.isEmpty(feedContent)) {
                                                            // The feed is a JSON array, and the thumbnail_large
                                                            // value of its first entry becomes the image URL.
                                                            JSONObject feedDetails = (new JSONArray(feedContent)).optJSONObject(0);
                                                            String url = feedDetails.optString("thumbnail_large");
                                                            downloadBitmap(url, object, objects);
                                                        }
                                                    } catch (Throwable e) {
                                                        ContentException err = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                                        err.setInternalException(e);
                                                        ReaderManager.reportError(err);
                                                    }
                                                }
                                            }

                                            @Override
                                            public void failed(ContentException e) {
                                                // as a failed image download: the object is ready
                                                // without its thumbnail, so the page still renders
                                                object.setReadyToRender(true);
                                                if (isReadyToRender(objects)) {
                                                    renderPage(pnum);
                                                }
                                            }
                                        });
                                    }

                                    // Every image type except VIMEO downloads here; VIMEO
                                    // downloads from its feed callback instead.
                                    if (!object.isDownloadedAsync()) {
                                        downloadBitmap(bitmapFile, object, objects);
                                    }
                                }
                            } else {
                                // Objects with no image to fetch are tagged with the current page
                                // and marked ready at once.
                                object.setPageNumber(pnum);
                                object.setReadyToRender(true);
                                if (isReadyToRender(objects)) {
                                    renderPage(pnum);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            ContentException psException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            psException.setInternalException(e);
            ReaderManager.reportError(psException);
        }
    }

    /**
     * Checks mBitmaps and the image manager's memory cache first. On a hit no request is made and
     * updateObject runs at once with bitmapFile as the key; otherwise the image is fetched and
     * decoded before the object is updated.
     */
    protected void downloadBitmap(String bitmapFile, MediaObject object, List<MediaObject> objects) {
        try {
            if (!mBitmaps.containsKey(bitmapFile) && mImageManager.getBitmapFromMemCache(bitmapFile) == null) {
                ReaderManager.getInstance().getContentManager().getImage(bitmapFile, new IContentManager.IContentListener<ByteContent>() {

                    @Override
                    public void deliverContent(ByteContent content) {
                        try {
                            if (isFinished) {
                                return;
                            }

                            if (object != null) {
                                attemptBitmapDecode(content.getContent(), content.getUrl());
                                // The URL reported by the content becomes the object's bitmap key,
                                // matching the key attemptBitmapDecode used for both caches.
                                updateObject(object, objects, content.getUrl());
                            }
                        } catch (Throwable e) {
                            ContentException psException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            psException.setInternalException(e);
                            ReaderManager.reportError(psException);
                        }
                    }

                    @Override
                    public void failed(ContentException e) {
                        try {
                            ContentException psException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            psException.setInternalException(e);
                            ReaderManager.reportError(psException);

                            // A failed download still counts as the object reporting back. It is
                            // marked ready with no bitmap file set here, so renderObject draws a
                            // plain link for it.
                            object.setReadyToRender(true);
                            if (isReadyToRender(objects)) {
                                renderPage(pnum);
                            }
                        } catch (Throwable ex) {
                            ContentException psException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            psException.setInternalException(ex);
                            ReaderManager.reportError(psException);
                        }
                    }
                });
            } else if (!isFinished) {
                updateObject(object, objects, bitmapFile);
            }
        } catch (Throwable e) {
            ContentException psException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            psException.setInternalException(e);
            ReaderManager.reportError(psException);
        }
    }

    /**
     * Like the failure path, this decrements semaphoreCheck (the object has reported back); it
     * renders once every object in the list is ready.
     */
    protected void updateObject(MediaObject object, List<MediaObject> objects, String bitmapFile) {
        // Unlike isReadyToRender, the all-ready check here does not require semaphoreCheck to
        // reach zero. The page number is taken from pnum when this runs, not when the download was
        // requested.
        if (!isFinished) {
            object.setBitmapFile(bitmapFile);
            object.setPageNumber(pnum);
            object.setReadyToRender(true);
            semaphoreCheck--;
            boolean readyToRender = true;
            for (MediaObject next : objects) {
                if (!next.isReadyToRender()) {
                    readyToRender = false;
                    break;
                }
            }

            if (readyToRender) {
                renderPage(pnum);
            }
        }
    }

    /**
     * Decodes at native size (inScaled is false) and stores the result in both the image manager's
     * memory cache and mBitmaps under bitmapFile. Bytes that do not decode give null and no cache
     * entry; the caller ignores the return value, so renderObject later finds no bitmap and falls
     * back to renderLink.
     */
    protected Bitmap attemptBitmapDecode(byte[] content, String bitmapFile) {
        Bitmap decodedBitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inDither = true;
            options.inPurgeable = true;
            options.inInputShareable = true;
            decodedBitmap = BitmapFactory.decodeByteArray(content, 0, content.length, options);
            if (decodedBitmap != null) {
                mImageManager.addToMemCache(bitmapFile, decodedBitmap);
                mBitmaps.put(bitmapFile, decodedBitmap);
            }
        } catch (Throwable e) {
            ContentException psException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            psException.setInternalException(e);
            ReaderManager.reportError(psException);
            decodedBitmap = null;
        }

        return decodedBitmap;
    }

    /**
     * Must be called exactly once per object that reports back, because each call lowers
     * semaphoreCheck. It returns true only when every object in the list is ready and the counter
     * has reached zero.
     */
    protected boolean isReadyToRender(List<MediaObject> objects) {
        boolean readyToRender = true;
        try {
            semaphoreCheck--;
            for (MediaObject next : objects) {
                if (!next.isReadyToRender()) {
                    readyToRender = false;
                }
            }

            if (semaphoreCheck != 0) {
                readyToRender = false;
            }

            return readyToRender;
        } catch (Throwable e) {
            ContentException psException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            psException.setInternalException(e);
            ReaderManager.reportError(psException);
        }
        return readyToRender;
    }

    @Override
    public void renderPage(final int pageNumber) {
        try {
            if (isFinished) {
                return;
            }

            if (doc == null) {
                return;
            }

            synchronized (objectQueues) {
                LinkedList<MediaObject> queue = objectQueues.get(pageNumber);
                synchronized (objectRenderQueue) {
                    while (queue != null && queue.size() > 0) {
                        if (!isFinished) {
                            objectRenderQueue.add(queue.removeFirst());
                        }
                    }
                    tryRenderObject();
                }
            }
        } catch (Throwable e) {
            ContentException psException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            psException.setInternalException(e);
            ReaderManager.reportError(psException);
        }
    }

    /**
     * Synchronized on the instance, so passes from the handler and from renderPage never overlap.
     * Each pass draws at most one object and, while the queue is non-empty, posts the next pass
     * 100 ms later.
     */
    protected synchronized void tryRenderObject() {
        try {
            if (isFinished) {
                return;
            }

            if (doc == null) {
                return;
            }

            if (viewCtrl == null) {
                return;
            }

            if (objectRenderQueue.size() > 0) {
                renderInProgress = true;
                // If another thread holds the document lock, the object stays queued and the next
                // pass retries it.
                if (doc.tryLock()) {
                    MediaObject object = objectRenderQueue.removeFirst();

                    Boolean rendered = renderFlags.get(object.getTracking());
                    // Objects whose tracking value has already produced a link are removed from
                    // the queue without being drawn.
                    if (rendered == null || rendered == false) {
                        renderObject(object);
                    }
                    // renderObject catches its own errors, so this unlock is reached after every
                    // object it handles.
                    doc.unlock();
                }
                if (handler != null) {
                    // The pass that empties the queue still reposts once, and that next pass takes
                    // the finishing branch below.
                    handler.postDelayed(this::tryRenderObject, 100L);
                }
            } else {
                if (renderInProgress) {
                    // The redraw runs on the UI thread; isFinished and viewCtrl are checked again
                    // there because cancel may have run in between.
                    Runnable finalRunnable = () -> {
                        try {
                            if (!isFinished && viewCtrl != null) {
                                viewCtrl.update(true);
                                viewCtrl.waitForRendering();
                            }
                        } catch (Throwable e) {
                            ContentException psException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            psException.setInternalException(e);
                            ReaderManager.reportError(psException);
                        }
                    };
                    PSThreadManager.getInstance().submitOnUiThread(finalRunnable);
                    renderInProgress = false;
                }

                // The listener is called on every pass that finds the queue empty, including
                // passes that drew nothing.
                if (renderingFinishedListener != null) {
                    renderingFinishedListener.renderingFinished();
                }
            }
        } catch (Throwable e) {
            ContentException psException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            psException.setInternalException(e);
            ReaderManager.reportError(psException);
        }
    }

    /**
     * This function can be invoked multiple times to render as many media objects
     * as you want in whatever order you want.
     */
    @Override
    public void renderObject(MediaObject object) {
        try {
            if (isFinished) {
                return;
            }

            if (doc == null) {
                return;
            }

            if (viewCtrl == null) {
                return;
            }

            if (context == null) {
                return;
            }

            int objectPageNumber = object.getPageNumber();
            Rect pos = null;

            Page page = doc.getPage(objectPageNumber);

            if (page == null) {
                return;
            }

            if (!page.isValid()) {
                return;
            }

            double pWidth = page.getPageWidth();
            double pHeight = page.getPageHeight();

            // convert the percentage-based position into page coordinates,
            // with the origin at the bottom of the page

            double x = object.getX();
            // Object coordinates are percentages measured from the top, so y is flipped. With
            // x=10, y=20, width=30, height=40 on a 600 by 800 page, y becomes 100-(20+40)=40,
            // giving Rect(60, 320, 240, 640); the top edge 640 is 20% down from 800.
            double y = 100 - (object.getY() + object.getHeight());
            double w = object.getWidth();
            double h = object.getHeight();

            x = (x * (pWidth / 100));
            y = (y * (pHeight / 100));
            w = w * (pWidth / 100);
            h = h * (pHeight / 100);

            pos = new Rect(x, y, x + w, y + h);
            Link lnk = null;

            Link videoClose = null;

            // The link's URI is the object's string form; MediaObject.fromString reads that form
            // back, as the close object below does.
            Action a = Action.createURI(doc, object.toString());
            if (a.isValid() && doc != null) {

                // Nothing is drawn when the URI action is invalid, but the object is still
                // recorded as served below.
                lnk = Link.create(doc, pos, a);
                if (lnk.isValid()) {
                    lnk.setHighlightingMode(0);

                    Bitmap bitmap = null;

                    Bitmap closeBtmp = null;
                    if (objectHasImage(object)) {
                        Bitmap icon = null;
                        if (!TextUtils.isEmpty(object.getBitmapFile())) {
                            // mBitmaps is checked before the image manager's memory cache; either
                            // may hold the bitmap under the object's key.
                            icon = mBitmaps.get(object.getBitmapFile());
                            if (icon == null) {
                                icon = mImageManager.getBitmapFromMemCache(object.getBitmapFile());
                            }

                            if (icon != null) {
                                if ("OLINK".equalsIgnoreCase(object.getMediaType())) {
                                    // For OLINK images, exactly-white pixels become transparent so
                                    // the page shows through.
                                    icon = eraseBG(icon, Color.WHITE);
                                }

                                // eraseBG returns null on failure, and the object then falls back
                                // to a plain styled link.
                                if (icon != null) {
                                    drawBitmapOnPDF(icon, pos, page, object.getTarget());
                                } else {
                                    renderLink(object, page, pos);
                                }
                            } else {
                                renderLink(object, page, pos);
                            }
                        } else {
                            renderLink(object, page, pos);
                        }

                        // The icon follows the target or type: YouTube targets get a YouTube play
                        // icon plus a close button, VIMEO gets its own icon, and OVIDEO, VIDEO and
                        // AUDIO get the generic play icon.
                        if (object.getTarget().contains("youtube")) {
                            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.youtube_play);
                            closeBtmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.video_close);
                        } else if ("VIMEO".equalsIgnoreCase(object.getMediaType())) {
                            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.vimeo_play);
                        } else if ("OVIDEO".equalsIgnoreCase(object.getMediaType()) || "VIDEO".equalsIgnoreCase(object.getMediaType()) || "AUDIO".equalsIgnoreCase(object.getMediaType())) {
                            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_reader_play);
                        }

                        if (bitmap != null) {
                            // Icon pixels divided by density give the size used in page units,
                            // centred in the object. A 144 px icon at density 3 is 48 units, so in
                            // Rect(60, 320, 240, 640) it goes at x 60+(180-48)/2 = 126 and y
                            // 320+(320-48)/2 = 456.
                            double density = context.getResources().getDisplayMetrics().density;
                            double playWidth = bitmap.getWidth() / density;
                            double playHeight = bitmap.getHeight() / density;

                            double playX = x + ((w - playWidth) / 2);
                            double playY = y + ((h - playHeight) / 2);

                            Rect playPos = new Rect(playX, playY, playX + playWidth, playY + playHeight);

                            drawBitmapOnPDF(bitmap, playPos, page, object.getTarget());

                            // Add the close button and its link
                            if (closeBtmp != null) {
                                // The close button is a third of the icon's width and 1/2.5 of its
                                // height, anchored at the object's top-left corner. A 48-unit icon
                                // at (60, 320, 180, 320) gives Rect(60, 640, 76, 620.8).
                                playWidth = bitmap.getWidth() / density;
                                playHeight = bitmap.getHeight() / density;
                                playWidth = playWidth / 3;
                                playHeight = playHeight / 2.5;

                                Rect closePlayPos = new Rect(x, y + h, x + playWidth, y + h - playHeight);
                                drawBitmapOnPDF(closeBtmp, closePlayPos, page, object.getTarget());
                                // The close link carries a copy of the object with media type
                                // VIDEOCLOSE and the video's rectangle in page units rather than
                                // percentages. It shares the target as unique ID with the stamps
                                // drawn for this video.
                                MediaObject closeObject = MediaObject.fromString(object.toString());
                                if (closeObject != null) {
                                    closeObject.setMediaType("VIDEOCLOSE");
                                    closeObject.setX(x);
                                    closeObject.setY(y);
                                    closeObject.setWidth(w);
                                    closeObject.setHeight(h);
                                    Action videoCloseAction = Action.createURI(doc, closeObject.toString());
                                    videoClose = Link.create(doc, closePlayPos, videoCloseAction);
                                    videoClose.setUniqueID(object.getTarget());
                                    page.annotPushBack(videoClose);
                                }
                            }

                        }

                    } else {
                        // Among objects without an image, only LINK draws anything besides the
                        // invisible link: a live advert when the target contains "liveadvert=yes",
                        // otherwise the styled squares.
                        if ("LINK".equalsIgnoreCase(object.getMediaType())) {
                            if (object.getTarget() != null && object.getTarget().contains("liveadvert=yes")) {
                                renderLiveAdvert(object, page, pos);
                            } else {
                                renderLink(object, page, pos);
                            }
                        }
                    }

                    // A zero-width border keeps the link's own outline from being drawn.
                    Annot.BorderStyle bstyle = lnk.getBorderStyle();
                    bstyle.setWidth(0);
                    lnk.setBorderStyle(bstyle);

                    if (page.isValid() && doc != null && viewCtrl != null) {
                        // The link is pushed after the stamps and squares, so it comes later in
                        // the page's annotation list than what was drawn for it.
                        page.annotPushBack(lnk);
                        if (videoClose != null) {
                            page.annotPushBack(videoClose);
                        }
                    }
                }

                // Recorded only when the URI action was valid, which lets tryRenderObject skip
                // later objects with this tracking value.
                renderFlags.put(object.getTracking(), true);
            }

            if (!isFinished) {
                synchronized (adServeList) {
                    // Served objects are grouped by the page stored on the object, and the hook
                    // below runs for each one while the lock is held.
                    ArrayList<MediaObject> servedObjects = adServeList.get(object.getPageNumber());

                    if (servedObjects == null) {
                        servedObjects = new ArrayList<>();
                        adServeList.put(object.getPageNumber(), servedObjects);
                    }

                    servedObjects.add(object);
                    onMediaObjectServed(context, object);
                }
            }
        } catch (Throwable e) {
            ContentException psException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            psException.setInternalException(e);
            ReaderManager.reportError(psException);
        }
    }

    /**
     * Runs on the UI thread: inflates a layout with a WebView, pins it over pos on page pnum,
     * loads the object's target, and injects an asset script once each page load finishes.
     */
    protected void renderLiveAdvert(final MediaObject object, final Page currentPage, final Rect pos) {
        PSThreadManager.getInstance().submitOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (context == null) {
                        return;
                    }

                    if (viewCtrl == null) {
                        return;
                    }

                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (inflater != null) {
                        final CustomRelativeLayout advertLayout = (CustomRelativeLayout) inflater.inflate(R.layout.view_reader_webview, viewCtrl, false);
                        ImageView close = null;
                        final WebView webView = advertLayout.findViewById(R.id.reader_webview);
                        if (webView != null) {
                            webView.setWebChromeClient(new WebChromeClient());
                            webView.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(final WebView webView, String url) {
                                    try {
                                        PSThreadManager.getInstance().submit(() -> {
                                            try {
                                                // The asset is read on a background task, then the
                                                // injection runs back on the UI thread.
                                                String script = FileManipUtils.loadAssetTextAsString(context, "liveadvert-injct.js");
                                                if (!TextUtils.isEmpty(script)) {
                                                    PSThreadManager.getInstance().submitOnUiThread(() -> {
                                                        // The asset text is spliced in raw as the value
                                                        // assigned to innerHTML, so the asset must be a
                                                        // JavaScript expression that yields the script
                                                        // source.
                                                        String injection = "javascript:(function() {" +
                                                                "var parent = document.getElementsByTagName('head').item(0);" +
                                                                "var script = document.createElement('script');" +
                                                                "script.type = 'text/javascript';" +
                                                                "script.innerHTML = " + script + ";" +
                                                                "parent.appendChild(script)" +
                                                                "})()";
                                                        // The WebView is tracked for onPause only after the
                                                        // injected script has been evaluated.
                                                        webView.evaluateJavascript(injection, s -> mLiveAdverts.add(webView));
                                                    });
                                                }
                                            } catch (Throwable throwable) {
                                                throwable.printStackTrace();
                                            }
                                        });
                                    } catch (Throwable e) {
                                        ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                                    }

                                    super.onPageFinished(webView, url);

                                }
                            });

                            String cacheDir = context.getCacheDir().getCanonicalPath();
                            WebSettings ws = webView.getSettings();
                            ws.setJavaScriptEnabled(true);
                            ws.setJavaScriptCanOpenWindowsAutomatically(true);
                            ws.setDatabaseEnabled(true);
                            ws.setDomStorageEnabled(true);
                            ws.setLoadsImagesAutomatically(true);
                            ws.setAppCacheEnabled(true);
                            ws.setAllowFileAccess(true);
                            ws.setAppCachePath(cacheDir);
                            // setMixedContentMode exists only from API 21, so older devices keep
                            // the default mixed-content rule.
                            if (Build.VERSION.SDK_INT >= 21) {
                                ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                            }

                            // The layout is positioned with the current pnum rather than the
                            // object's own page number.
                            advertLayout.setRect(viewCtrl, pos, pnum);
                            viewCtrl.addView(advertLayout);

                            webView.loadUrl(object.getTarget());
                        }

                        close = advertLayout.findViewById(R.id.reader_webview_close);
                        if (close != null) {
                            // A target containing "hideclose=true" hides the close button;
                            // otherwise tapping it removes the layout from viewCtrl and stops
                            // tracking the WebView.
                            if (object.getTarget().contains("hideclose=true")) {
                                close.setVisibility(View.GONE);
                            } else {
                                close.setOnClickListener(v -> {
                                    if (viewCtrl != null) {
                                        viewCtrl.removeView(advertLayout);
                                    }

                                    mLiveAdverts.remove(webView);

                                });
                                close.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (Throwable e) {
                    ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                }
            }
        });
    }

    /**
     * Draws up to two Square annotations styled by the object's colours and alpha strings; empty
     * alpha strings count as 0. When the alphas differ, the background square and the bordered
     * square each get their own opacity, for example bg "0.5" with border "1" gives two squares.
     * When they are equal, a single square with both colours is drawn if the alpha is above 0.
     */
    protected void renderLink(MediaObject object, Page page, Rect pos) {
        try {
            double brdrAlpha = 0;
            if (!TextUtils.isEmpty(object.getBorderAlpha())) {
                brdrAlpha = Double.parseDouble(object.getBorderAlpha());
            }

            double bgAlpha = 0;
            if (!TextUtils.isEmpty(object.getBgAlpha())) {
                bgAlpha = Double.parseDouble(object.getBgAlpha());
            }

            ColorPt bgColour = getColor(object.getBgColour());
            ColorPt brdrColour = getColor(object.getBorderColour());

            if (bgAlpha != brdrAlpha) {
                if (bgAlpha > 0 && doc != null && viewCtrl != null) {
                    Square bquad = Square.create(doc, pos);

                    if (bquad.isValid()) {
                        // The 3 is the number of colour components, matching the RGB ColorPt from
                        // getColor.
                        bquad.setInteriorColor(bgColour, 3);
                        bquad.setOpacity(bgAlpha);

                        if (page.isValid()) {
                            page.annotPushBack(bquad);
                        }
                    }
                }

                // The border square also requires the object to report a border; the single-square
                // branch below does not check this.
                if (brdrAlpha > 0 && object.hasBorder() && doc != null && viewCtrl != null) {
                    Square bquad = Square.create(doc, pos);

                    if (bquad.isValid()) {
                        bquad.setColor(brdrColour, 3);
                        bquad.setOpacity(brdrAlpha);

                        if (page.isValid()) {
                            page.annotPushBack(bquad);
                        }
                    }
                }
            } else {
                if (bgAlpha > 0 && doc != null && viewCtrl != null) {
                    Square bquad = Square.create(doc, pos);

                    if (bquad.isValid()) {
                        bquad.setInteriorColor(bgColour, 3);
                        bquad.setColor(brdrColour, 3);

                        bquad.setOpacity(bgAlpha);

                        if (page.isValid()) {
                            page.annotPushBack(bquad);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            ContentException psException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            psException.setInternalException(e);
            ReaderManager.reportError(psException);
        }
    }

    /**
     * Generate a Rubber Stamp that contains the image
     */
    protected void drawBitmapOnPDF(Bitmap bitmap, Rect pos, Page page, String identifier) {
        try {
            Image img = null;
            if (doc != null) {
                img = Image.create(doc, bitmap);
                if (img != null) {
                    // create a stamp
                    RubberStamp stamp;

                    Obj appearanceStm = createImageAppearance(doc, img);
                    // When the appearance cannot be built, no stamp is added.
                    if (appearanceStm != null) {
                        stamp = RubberStamp.create(doc, pos);
                        stamp.setAppearance(appearanceStm);
                        stamp.setUniqueID(identifier);
                        page.annotPushBack(stamp);
                    }
                }
            }
        } catch (Throwable e) {
            ContentException psException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            psException.setInternalException(e);
            ReaderManager.reportError(psException);
        }
    }

    /**
     * Return the PDF colour for a hex colour string, or null
     */
    protected ColorPt getColor(String hex) {
        try {
            // The red override applies whatever hex value is passed.
            if (context != null && useRedLinks) {
                return new ColorPt(0.7, 0, 0);
            }

            if (hex != null) {
                StringBuilder sb = new StringBuilder(hex.startsWith("#") ? hex.substring(1) : hex);
                // Short values are padded on the left: "FF" (or "#FF") becomes "0000FF", which is
                // blue.
                while (sb.length() < 6) {
                    sb.insert(0, "0"); // pad with leading zeros
                }

                String paddedHex = sb.toString();

                // Strings that Color.parseColor rejects throw here, and the method reports the
                // error and returns null. An 8-digit AARRGGBB value parses, but its alpha is
                // dropped.
                int rgb = Color.parseColor((paddedHex.startsWith("#") ? "" : "#") + paddedHex);

                double int_red = Color.red(rgb);
                double int_green = Color.green(rgb);
                double int_blue = Color.blue(rgb);


                // Channels are scaled from 0-255 to 0-1, so "#FF8000" gives (1.0, 0.502, 0.0).
                int_red = int_red / 255;
                int_green = int_green / 255;
                int_blue = int_blue / 255;

                return new ColorPt(int_red, int_green, int_blue);
            }
        } catch (Throwable e) {
            ContentException psException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            psException.setInternalException(e);
            ReaderManager.reportError(psException);
            return null;
        }
        return null;
    }

    /**
     * Decides which types try the bitmap path in processList and renderObject. Matching is exact
     * and case-sensitive, and a null media type makes the string switch throw
     * NullPointerException.
     */
    protected boolean objectHasImage(MediaObject object) {
        switch (object.getMediaType()) {
            case "OVIDEO":
            case "OGALLERY":
            case "OLINK":
            case "IMAGE":
            case "VIDEO":
            case "VIMEO":
            case "AUDIO":
                return true;
            default:
                return false;
        }
    }

    /**
     * Static, so a subclass cannot override it; renderObject always calls this empty version, once
     * per object it records as served.
     */
    public static void onMediaObjectServed(Context context, MediaObject mediaObject) {
        // You may wish to notify an analytics provider that the object has now been served
    }
}
