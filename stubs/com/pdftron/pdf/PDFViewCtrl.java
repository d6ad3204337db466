// Stands in for the PDFTron SDK (renderer not rebuilt): a plain view that shows its document's pages as white
// pages labelled "Page N" (N: the page's /PageLabels number, else its place), keeps its zoom/fit settings,
// pans and zooms by touch and tells its listeners; a tap on a link annotation hands its URI to the tool manager.
package com.pdftron.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.annots.Link;
import com.pdftron.pdf.tools.CustomRelativeLayout;
import com.pdftron.pdf.tools.ToolManager;

import java.util.ArrayList;
import java.util.List;

public class PDFViewCtrl extends ViewGroup {
    public interface DocumentLoadListener {
        void onDocumentLoaded();
    }

    public enum PageViewMode { FIT_PAGE, FIT_WIDTH }

    /**
     * The SDK's enum also has continuous and cover modes, which this stub does not offer.
     */
    public enum PagePresentationMode { SINGLE, FACING }

    public enum ZoomLimitMode { RELATIVE }

    private PDFDoc mDoc;
    private PDFDoc mLockedDoc;
    private ToolManager mToolManager;
    private final List<DocumentLoadListener> mLoadListeners = new ArrayList<>();
    private boolean mLoadPending;
    private PageViewMode mPageViewMode = PageViewMode.FIT_PAGE;
    private PagePresentationMode mPresentationMode = PagePresentationMode.SINGLE;
    private boolean mFitting = true; // the zoom follows the page view mode
    private double mZoom;
    private ZoomLimitMode mZoomLimitMode; // null: no limits
    private double mMinZoom, mMaxZoom;
    private int mPageSpacing;
    private boolean mDirectionalLock;
    private int mBackground = Color.DKGRAY;
    private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector mGestures;
    private final ScaleGestureDetector mScaleGestures;

    public PDFViewCtrl(Context context) {
        this(context, null);
    }

    public PDFViewCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mPagePaint.setColor(Color.WHITE);
        mBorderPaint.setColor(Color.GRAY);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mLabelPaint.setColor(Color.DKGRAY);
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // a tap on a link runs its action through the tool manager; other taps are told after
                String uri = linkUriAt(e.getX() + getScrollX(), e.getY() + getScrollY());
                if (mToolManager != null && (uri == null || !mToolManager.onLinkTapped(uri))) {
                    mToolManager.onPostSingleTapConfirmed();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // zoomed in: back to the fit; at the fit: twice the fit
                setZoom(mFitting ? fitZoom() * 2 : 0);
                if (mToolManager != null) {
                    mToolManager.onDoubleTapEnd(e);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (mToolManager == null || !mToolManager.onMove(e1, e2, dx, dy)) {
                    if (mDirectionalLock) {
                        if (Math.abs(dx) > Math.abs(dy)) {
                            dy = 0;
                        } else {
                            dx = 0;
                        }
                    }
                    scrollTo(getScrollX() + (int) dx, getScrollY() + (int) dy);
                }
                return true;
            }
        });
        mScaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector d) {
                if (mToolManager != null) {
                    mToolManager.onScaleBegin(d.getFocusX(), d.getFocusY());
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector d) {
                if (mToolManager == null || !mToolManager.onScale(d.getFocusX(), d.getFocusY())) {
                    setZoom(getZoom() * d.getScaleFactor());
                }
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector d) {
                if (mToolManager != null) {
                    mToolManager.onScaleEnd(d.getFocusX(), d.getFocusY());
                }
            }
        });
    }

    // ---- document ----

    /** Shows doc; its load listeners are told once the view has a size. */
    public void setDoc(PDFDoc doc) {
        mDoc = doc;
        mFitting = true;
        scrollTo(0, 0);
        requestLayout();
        invalidate();
        post(() -> {
            if (mDoc == doc) {
                if (getWidth() > 0 || getVisibility() == GONE) {
                    notifyLoaded();
                } else {
                    mLoadPending = true;
                }
            }
        });
    }

    public void closeDoc() {
        mDoc = null;
        mLoadPending = false;
        invalidate();
    }

    public void addDocumentLoadListener(DocumentLoadListener listener) {
        mLoadListeners.add(listener);
    }

    public void removeDocumentLoadListener(DocumentLoadListener listener) {
        mLoadListeners.remove(listener);
    }

    private void notifyLoaded() {
        mLoadPending = false;
        for (DocumentLoadListener listener : new ArrayList<>(mLoadListeners)) {
            listener.onDocumentLoaded();
        }
    }

    /**
     * The cancelRendering argument is ignored here, while the SDK cancels rendering when it is
     * true.
     */
    public void docLock(boolean cancelRendering) {
        if (mDoc != null) {
            mDoc.lock();
            mLockedDoc = mDoc;
        }
    }

    public void docUnlock() {
        if (mLockedDoc != null) {
            try {
                mLockedDoc.unlock();
            } catch (PDFNetException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void setToolManager(ToolManager toolManager) {
        mToolManager = toolManager;
    }

    public void closeTool() {
        if (mToolManager != null) {
            mToolManager.setTool(null);
        }
    }

    public void destroy() {
        closeDoc();
        mLoadListeners.clear();
        mToolManager = null;
        removeAllViews();
    }

    // ---- drawing: pages are drawn at once, so there is nothing to wait for, cancel or free ----

    public void requestRendering() {
        invalidate();
    }

    public void update(boolean all) {
        invalidate();
    }

    public void resume() {
        invalidate();
    }

    public void waitForRendering() {
    }

    public void cancelRendering() {
    }

    public void purgeMemory() {
    }

    // Nothing is rendered, cached or thumbnailed here and pages are not slid: these settings have no effect.
    public void setupThumbnails(boolean embedded, boolean generate, boolean persist, int maxSide, long maxCacheBytes,
                                double maxCacheShare) {
    }

    public void setRenderedContentCacheSize(long bytes) {
    }

    public void setCaching(boolean caching) {
    }

    public void setImageSmoothing(boolean smoothing) {
    }

    public void setBuiltInPageSlidingEnabled(boolean enabled) {
    }

    public void setAntiAliasing(boolean antiAliasing) {
        mPagePaint.setAntiAlias(antiAliasing);
        mBorderPaint.setAntiAlias(antiAliasing);
        mLabelPaint.setAntiAlias(antiAliasing);
        invalidate();
    }

    public void setClientBackgroundColor(int r, int g, int b, boolean transparent) {
        mBackground = transparent ? Color.TRANSPARENT : Color.rgb(r, g, b);
        invalidate();
    }

    /** horizontal: the gap in pixels between facing pages. */
    public void setPageSpacing(int horizontal, int vertical, int horizontalPadding, int verticalPadding) {
        // Only the horizontal gap is kept; the vertical spacing and both paddings are ignored in
        // this stub, unlike the SDK, which applies all four.
        mPageSpacing = horizontal;
        requestLayout();
        invalidate();
    }

    public void setLongPressEnabled(boolean enabled) {
        mGestures.setIsLongpressEnabled(enabled);
    }

    public void setDirectionalLockEnabled(boolean enabled) {
        mDirectionalLock = enabled;
    }

    // ---- zoom and fit ----

    public void setPageViewMode(PageViewMode mode) {
        mPageViewMode = mode;
        mFitting = true;
        refit();
    }

    public void setPagePresentationMode(PagePresentationMode mode) {
        mPresentationMode = mode;
        refit();
    }

    /** limits are factors of the fit zoom. */
    public void setZoomLimits(ZoomLimitMode mode, double min, double max) {
        mZoomLimitMode = mode;
        mMinZoom = min;
        mMaxZoom = max;
        if (!mFitting) {
            setZoom(mZoom);
        }
    }

    /** A zoom of 0 (or less) returns to the page view mode's fit. */
    public void setZoom(double zoom) {
        mFitting = zoom <= 0;
        if (!mFitting) {
            double fit = fitZoom();
            mZoom = mZoomLimitMode == null ? zoom : Math.max(fit * mMinZoom, Math.min(fit * mMaxZoom, zoom));
        }
        refit();
    }

    /** Pixels per page unit. */
    public double getZoom() {
        return mFitting ? fitZoom() : mZoom;
    }

    public double getCanvasWidth() {
        double width = 0;
        int[] shown = shownPages();
        for (int n = shown[0]; n <= shown[1]; n++) {
            width += mDoc.getPage(n).width * getZoom() + (n > shown[0] ? mPageSpacing : 0);
        }
        return width;
    }

    public double getCanvasHeight() {
        double height = 0;
        int[] shown = shownPages();
        for (int n = shown[0]; n <= shown[1]; n++) {
            height = Math.max(height, mDoc.getPage(n).height * getZoom());
        }
        return height;
    }

    /** First and last page number on screen: page 1, with page 2 beside it when facing; {1, 0} for none. */
    private int[] shownPages() {
        // Unlike the SDK view, which lays out and scrolls through every page, pages after the
        // first (or after the second when facing) are never shown here.
        int count = mDoc == null ? 0 : mDoc.getPageCount();
        return new int[]{1, Math.min(count, mPresentationMode == PagePresentationMode.FACING ? 2 : 1)};
    }

    private double fitZoom() {
        int[] shown = shownPages();
        double width = 0, height = 0;
        for (int n = shown[0]; n <= shown[1]; n++) {
            width += mDoc.getPage(n).width;
            height = Math.max(height, mDoc.getPage(n).height);
        }
        if (width <= 0 || height <= 0 || getWidth() <= 0 || getHeight() <= 0) {
            return 1;
        }
        double byWidth = (getWidth() - mPageSpacing * (shown[1] - shown[0])) / width;
        return mPageViewMode == PageViewMode.FIT_WIDTH ? byWidth : Math.min(byWidth, getHeight() / height);
    }

    private void refit() {
        scrollTo(getScrollX(), getScrollY());
        requestLayout();
        invalidate();
    }

    /** Where page pageNumber is drawn, in this view's content coordinates; null when not on screen. */
    private RectF pageRect(int pageNumber) {
        int[] shown = shownPages();
        if (pageNumber < shown[0] || pageNumber > shown[1]) {
            return null;
        }
        double zoom = getZoom();
        double left = Math.max(0, (getWidth() - getCanvasWidth()) / 2);
        double top = Math.max(0, (getHeight() - getCanvasHeight()) / 2);
        for (int n = shown[0]; n < pageNumber; n++) {
            left += mDoc.getPage(n).width * zoom + mPageSpacing;
        }
        Page page = mDoc.getPage(pageNumber);
        top += (getCanvasHeight() - page.height * zoom) / 2;
        return new RectF((float) left, (float) top, (float) (left + page.width * zoom), (float) (top + page.height * zoom));
    }

    /** The URI of the last link annotation pushed on a shown page under (x, y) content coordinates, or null. */
    private String linkUriAt(float x, float y) {
        int[] shown = shownPages();
        for (int n = shown[0]; n <= shown[1]; n++) {
            RectF r = pageRect(n);
            Page page = mDoc.getPage(n);
            for (int i = page.annots.size() - 1; i >= 0; i--) {
                Annot annot = page.annots.get(i);
                Action action = annot instanceof Link ? ((Link) annot).getAction() : null;
                double px = (x - r.left) / getZoom(), py = page.height - (y - r.top) / getZoom(); // page units
                if (action != null && action.uri != null
                        && px >= Math.min(annot.rect.getX1(), annot.rect.getX2()) && px <= Math.max(annot.rect.getX1(), annot.rect.getX2())
                        && py >= Math.min(annot.rect.getY1(), annot.rect.getY2()) && py <= Math.max(annot.rect.getY1(), annot.rect.getY2())) {
                    return action.uri;
                }
            }
        }
        return null;
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(Math.max(0, Math.min(x, (int) getCanvasWidth() - getWidth())),
                Math.max(0, Math.min(y, (int) getCanvasHeight() - getHeight())));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mToolManager != null) {
            mToolManager.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return Math.max(getWidth(), (int) getCanvasWidth());
    }

    @Override
    protected int computeVerticalScrollRange() {
        return Math.max(getHeight(), (int) getCanvasHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleGestures.onTouchEvent(event);
        mGestures.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only a blank white page with a label is painted; the SDK draws the page's real content.
        canvas.drawColor(mBackground);
        int[] shown = shownPages();
        for (int n = shown[0]; n <= shown[1]; n++) {
            RectF r = pageRect(n);
            canvas.drawRect(r, mPagePaint);
            canvas.drawRect(r, mBorderPaint);
            mLabelPaint.setTextSize(Math.max(12, r.width() / 8));
            Page page = mDoc != null ? mDoc.getPage(n) : null;
            String label = page != null && page.label != null ? page.label : String.valueOf(n);
            canvas.drawText("Page " + label, r.centerX(), r.centerY() + mLabelPaint.getTextSize() / 3, mLabelPaint);
        }
    }

    // ---- children: a CustomRelativeLayout covers its page rectangle, other views the whole view ----

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        for (int i = 0; i < getChildCount(); i++) {
            RectF r = childRect(getChildAt(i));
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(Math.round(r.width()), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.round(r.height()), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            RectF rect = childRect(child);
            child.layout(Math.round(rect.left), Math.round(rect.top),
                    Math.round(rect.left) + child.getMeasuredWidth(), Math.round(rect.top) + child.getMeasuredHeight());
        }
        if (mLoadPending && getWidth() > 0) {
            post(this::notifyLoaded);
            mLoadPending = false;
        }
    }

    private RectF childRect(View child) {
        RectF whole = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
        if (!(child instanceof CustomRelativeLayout) || ((CustomRelativeLayout) child).getRect() == null) {
            return whole;
        }
        CustomRelativeLayout layout = (CustomRelativeLayout) child;
        RectF page = pageRect(layout.getPageNumber());
        if (page == null) {
            return new RectF();
        }
        // page units have their origin at the page's bottom left
        Rect pos = layout.getRect();
        double zoom = getZoom();
        double pageHeight = mDoc.getPage(layout.getPageNumber()).height;
        return new RectF((float) (page.left + Math.min(pos.getX1(), pos.getX2()) * zoom),
                (float) (page.top + (pageHeight - Math.max(pos.getY1(), pos.getY2())) * zoom),
                (float) (page.left + Math.max(pos.getX1(), pos.getX2()) * zoom),
                (float) (page.top + (pageHeight - Math.min(pos.getY1(), pos.getY2())) * zoom));
    }
}
