/*
 * Relays PDF viewer gestures (double-tap, drag, single tap, link tap, pinch begin/change/end and
 * scroll) to an optional PdfChangeListener while keeping the viewer's own handling. Each override
 * wraps the listener call in a try block and reports any Throwable through
 * ReaderManager.reportError, so a failing listener never breaks the gesture. mCalculatedZoom is
 * public and is read in onMove to decide whether to alter the drag position.
 */
package com.sollario.reader_sdk.component.reader.pdf;

import android.view.MotionEvent;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.pdftron.pdf.PDFViewCtrl;
import com.pdftron.pdf.tools.ToolManager;

public class PSToolManager extends ToolManager {
    private static final String TAG = PSToolManager.class.getSimpleName();
    /**
     * Starts at 1.0; onMove treats any value at or below 1.0 as not zoomed in.
     */
    public double mCalculatedZoom;
    public double mPreviousZoom;
    /**
     * Optional; while it is null every override only runs the ToolManager behaviour.
     */
    public PdfChangeListener mPdfChangeListener;


    public PSToolManager(PDFViewCtrl ctrl) {
        super(ctrl);
        mCalculatedZoom = 1.0;
        mPreviousZoom = -1.0;
    }

    @Override
    public void onDoubleTapEnd(MotionEvent e) {
        // The viewer finishes its double-tap zoom before the listener hears about it, so the
        // listener sees the new scale.
        super.onDoubleTapEnd(e);
        try {
            if (mPdfChangeListener != null) {
                // The true flag marks a double-tap zoom, while the pinch callbacks below pass
                // false; onScaleEnd is sent before scaleChange.
                mPdfChangeListener.onScaleEnd(true);
                mPdfChangeListener.scaleChange(true);
            }
        } catch (Throwable ex) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(ex);
            ReaderManager.reportError(exception);
        }
    }


    @Override
    public boolean onMove(MotionEvent e1, MotionEvent e2, float xDistance, float yDistance) {
        try {
            // when not zoomed in, keep single-finger moves horizontal only
            if (this.mCalculatedZoom <= 1.0 && e2 != null && e2.getPointerCount() == 1 && e1 != null) {
                // Sets e2's x to e1's x, so the event carries no horizontal offset from where the
                // gesture started; xDistance and yDistance are passed on unchanged.
                e2.setLocation(e1.getX(), e2.getY());
            }

            if (mPdfChangeListener != null) {
                // With a listener set, its result is returned and ToolManager.onMove is skipped;
                // the change to e2 above has already been made.
                return mPdfChangeListener.onMove();
            }

        } catch (Throwable ex) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(ex);
            ReaderManager.reportError(exception);
        }
        // Reached only without a listener or after an exception was reported.
        return super.onMove(e1, e2, xDistance, yDistance);
    }


    @Override
    public void onPostSingleTapConfirmed() {
        super.onPostSingleTapConfirmed();
        try {
            if (mPdfChangeListener != null) {
                // Runs after the viewer has processed the confirmed tap.
                mPdfChangeListener.tapped();
            }
        } catch (Throwable ex) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(ex);
            ReaderManager.reportError(exception);
        }
    }

    @Override
    public boolean onLinkTapped(String uri) {
        try {
            if (mPdfChangeListener != null) {
                mPdfChangeListener.linkTapped(uri);
                // Returning true skips ToolManager's own link handling, so the listener fully owns
                // the tap; if linkTapped throws, the error is reported and the link falls back to
                // super.
                return true;
            }
        } catch (Throwable ex) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(ex);
            ReaderManager.reportError(exception);
        }
        return super.onLinkTapped(uri);
    }

    @Override
    public boolean onScale(float x, float y) {
        try {
            if (mPdfChangeListener != null) {
                // Sent on every pinch step, before the viewer applies the step.
                mPdfChangeListener.scaleChange(false);
            }
        } catch (Throwable ex) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(ex);
            ReaderManager.reportError(exception);
        }
        return super.onScale(x, y);
    }

    @Override
    public boolean onScaleEnd(float x, float y) {

        try {
            if (mPdfChangeListener != null) {
                // Sent before the viewer ends the pinch, and the viewer's return value is passed
                // back unchanged.
                mPdfChangeListener.onScaleEnd(false);
            }
        } catch (Throwable ex) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(ex);
            ReaderManager.reportError(exception);
        }
        return super.onScaleEnd(x, y);
    }

    @Override
    public boolean onScaleBegin(float x, float y) {
        try {
            if (mPdfChangeListener != null) {
                mPdfChangeListener.scaleBegin();
            }
        } catch (Throwable ex) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(ex);
            ReaderManager.reportError(exception);
        }
        return super.onScaleBegin(x, y);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        try {
            if (mPdfChangeListener != null) {
                // Sent after the viewer has updated its scroll position, for any scroll change,
                // not only drags.
                mPdfChangeListener.moved();
            }
        } catch (Throwable ex) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(ex);
            ReaderManager.reportError(exception);
        }
    }


}
