/*
 * Holds what a content fragment shows: a content id, a page type and the parcelable content
 * object, filled from the fragment arguments and kept across recreation. setupArguments reads the
 * arguments bundle when BaseFragment finishes creation. onSaveInstanceState writes the id, page
 * type and concrete class name, and onViewStateRestored takes the id and page type back only when
 * the saved class name matches this class. update swaps in different content and re-derives the id
 * through getItemId, which prefers the content object's own id. Subclasses supply decrypt, and
 * loadCompleted clears the fragment arguments.
 */
package com.sollario.reader_sdk.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.fragment.content.IContentFragment;

/**
 * An extended fragment capable of handling encrypted content of a certain type.
 *
 * @param <T> type of the content to be handled
 */
public abstract class BaseContentFragment<T extends IContent> extends BaseFragment implements IContentFragment<T> {

    private static final String TAG = "PS_" + BaseContentFragment.class.getSimpleName();

    protected String mContentId;
    protected String mPageType;
    public T mContent;

    /*
     * **********************************************************************************************
     * Lifecycle
     ************************************************************************************************
     */

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setupArguments(Bundle arguments) {
        // An empty contentId keeps any earlier mContentId, and a missing or empty page type falls
        // back to "popup". The content's own id is used only when no explicit id was given.
        // Example: arguments holding only arg_content whose getId returns "42" leave mContentId
        // "42" and mPageType "popup".
        if (arguments != null) {
            try {
                String contentId = arguments.getString("arg_contentId");
                if (!TextUtils.isEmpty(contentId)) {
                    mContentId = contentId;
                }

                String pageType = arguments.getString("arg_page_type");
                if (!TextUtils.isEmpty(pageType)) {
                    mPageType = pageType;
                } else {
                    mPageType = "popup";
                }

                // After erasure this cast checks only IContent. A parcelable that is not an
                // IContent throws here and is reported, but a different IContent type passes
                // unnoticed.
                T content = (T) arguments.getParcelable("arg_content");
                if (content != null) {
                    mContent = content;

                    if (TextUtils.isEmpty(mContentId)) {
                        mContentId = mContent.getId();
                    }
                }
            } catch (Throwable t) {
                ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                exception.setInternalException(t);
                ReaderManager.reportError(exception);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        try {
            // The class name is stored so that onViewStateRestored can ignore a bundle written by
            // a different fragment class.
            outstate.putString("arg_fragment_type", this.getClass().getCanonicalName());
            outstate.putString("arg_contentId", mContentId);
            outstate.putString("arg_page_type", mPageType);
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            try {
                String fragType = savedInstanceState.getString("arg_fragment_type");
                // getCanonicalName is null for anonymous or local subclasses, and then this call
                // throws and is reported. mContent is not part of the saved state and comes back
                // only through the arguments read in setupArguments. Restored values are taken as
                // they are, so a null id or page type is not replaced by the defaults used in
                // setupArguments.
                if (this.getClass().getCanonicalName().equals(fragType)) {
                    mContentId = savedInstanceState.getString("arg_contentId");
                    mPageType = savedInstanceState.getString("arg_page_type");
                }
            } catch (Throwable t) {
                ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                exception.setInternalException(t);
                ReaderManager.reportError(exception);
            }
        }
    }

    @Override
    public void loadContent() {

    }

    /**
     * With the arguments cleared, a later setupArguments receives null and leaves the fields
     * untouched.
     */
    public void loadCompleted() {
        setArguments(null);
    }

    public IContent getContent() {
        return mContent;
    }

    public String getContentId() {
        return mContentId;
    }

    public String getPageType() {
        return mPageType;
    }

    /*
     * **********************************************************************************************
     * Handling
     ************************************************************************************************
     */

    public abstract boolean decrypt();

    @Override
    public void onDestroy() {
        // ActionContentFragment removes its observer before this point, and the fields are cleared
        // before BaseFragment drops the handlers and root view.
        mContentId = null;
        mContent = null;
        mPageType = null;

        super.onDestroy();
    }

    /**
     * apiContent must not be null because equals is called on it. When it equals the current
     * content, nothing changes and false is returned. Otherwise mContentId is taken from the new
     * content through getItemId.
     */
    public boolean update(T apiContent) {
        boolean contentUpdated = !apiContent.equals(mContent);
        if (contentUpdated) {
            mContent = apiContent;
            mContentId = getItemId();
        }
        return contentUpdated;
    }

    /**
     * Prefers the content object's id, then the stored mContentId, and returns null with an error
     * log when neither is set.
     */
    protected String getItemId() {
        if (mContent != null) {
            return mContent.getId();
        } else if (mContentId != null) {
            return mContentId;
        } else {
            Log.e(TAG, "missing itemId");
        }
        return null;
    }
}
