/*
 * A base holder whose init copies the primary and secondary fonts from the reader's styling
 * manager into fields for subclasses. The fonts stay null if init is not called, if the manager is
 * missing, or if the lookup throws.
 */
package com.sollario.reader_sdk.component.viewholders;

import android.graphics.Typeface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.ContentException;

/**
 * Base view holder of the reader's lists and cards: keeps the reader's fonts.
 */
public class BaseRecyclerViewVH extends RecyclerView.ViewHolder {

    private static final String TAG = "PS_" + BaseRecyclerViewVH.class.getSimpleName();
    protected Typeface mPrimaryFont;
    protected Typeface mSecondaryFont;

    public BaseRecyclerViewVH(View itemView) {
        super(itemView);
    }

    protected void init(View root) {
        try {
            // Any error, including one from getInstance, is passed to ReaderManager.reportError
            // and not rethrown, so a holder still works without fonts.
            if (ReaderManager.getInstance() != null && ReaderManager.getInstance().getStylingManager() != null) {
                mPrimaryFont = ReaderManager.getInstance().getStylingManager().getPrimaryFont();
                mSecondaryFont = ReaderManager.getInstance().getStylingManager().getSecondaryFont();
            }
        } catch (Throwable t) {
            ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
        }
    }
}
