package com.sollario.reader_sdk.component.viewholders;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollario.reader_sdk.R;

/**
 * The card a page shows when it could not load: a message, a retry button (loads the page
 * again) and a dismiss button (hides the card). Its views are the error_container's.
 */
public class ErrorCardVH extends BaseRecyclerViewVH {

    private final View.OnClickListener mRefreshListener;
    private final View.OnClickListener mDismissListener;
    private TextView mMessage;

    /**
     * The error container itself is the item view. Retry and dismiss do whatever the given
     * listeners do.
     */
    public ErrorCardVH(ViewGroup errorContainer, View.OnClickListener refreshListener, View.OnClickListener dismissListener) {
        super(errorContainer);
        mRefreshListener = refreshListener;
        mDismissListener = dismissListener;
    }

    /**
     * Buttons absent from the layout are skipped. The card ends hidden (GONE), and showing it is
     * up to the caller.
     */
    public void setupErrorCard() {
        init(itemView);
        mMessage = itemView.findViewById(R.id.error_message);
        View retry = itemView.findViewById(R.id.error_retry);
        View dismiss = itemView.findViewById(R.id.error_dismiss);
        if (retry != null) {
            retry.setOnClickListener(mRefreshListener);
        }
        if (dismiss != null) {
            dismiss.setOnClickListener(mDismissListener);
        }
        if (mMessage != null && mPrimaryFont != null) {
            mMessage.setTypeface(mPrimaryFont);
        }
        itemView.setVisibility(View.GONE);
    }

    /** The message is read again, so it follows a change of language. */
    public void onConfigurationChanged(Configuration newConfig) {
        // Does nothing before setupErrorCard has found the message view.
        if (mMessage != null) {
            mMessage.setText(R.string.reader_page_error);
        }
    }
}
