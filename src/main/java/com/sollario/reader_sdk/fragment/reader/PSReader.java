/*
 * Abstract reader fragment that shows a PageCollection in a ReaderPager, groups its pages into
 * single or dual spreads and tracks the page on screen. A new collection goes from
 * setPageCollection or updateCollection to loadReader and then loadCollection, which fetches the
 * full edition or observes its LiveData. onCollectionObserved then calls observePages, whose
 * loadPages groups the pages and posts loadContent to build the adapter and jump to the stored
 * page. The page to resume is held in mPostLoadPageJumpNum and in internal preferences keyed by
 * edition guid. handleAction takes incoming actions, page and edition changes go out as actions,
 * and most methods report any Throwable instead of throwing it.
 */
package com.sollario.reader_sdk.fragment.reader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.viewpager.widget.ViewPager;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.adapter.BasePagerAdapter;
import com.sollario.reader_sdk.adapter.reader.PSPagesAdapter;
import com.sollario.reader_sdk.adapter.reader.PagesAdapter;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.ReaderActionListener;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.listener.PageCallback;
import com.sollario.reader_sdk.component.listener.PageSelectedListener;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigFloatingMenu;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericReader;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericReaderSettings;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.content.BaseContent;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.MediaObject;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.PageGroups;
import com.sollario.reader_sdk.component.object.content.PopupPage;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.content.ReaderSection;
import com.sollario.reader_sdk.component.preferences.ReaderPreferences;
import com.sollario.reader_sdk.component.reader.ReaderPager;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.fragment.BaseFragment;
import com.sollario.reader_sdk.fragment.page.PageFragment;
import com.sollario.reader_sdk.util.PSLanguageTranslations;
import com.sollario.reader_sdk.util.PSUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
     * SollaRio Reader base class - handles all loading, passing and retrieving of content (pages, sections and articles etc).
     */
public abstract class PSReader<T extends PageCollection> extends BaseFragment implements IReader<T>, ReaderActionListener {

    //////////////////////////
    // logging

    private static final String TAG = "PS_" + PSReader.class.getSimpleName();


    //////////////////////////
    // PS vars

    public static String PAGE_NUM_SEPARATOR = " / ";

    //////////////////////////
    // internal vars

    protected int mBgColor = 0; // holds the background color for the content that would be loaded
    /**
     * Pending page number to show once content loads, with -1 meaning no pending jump.
     * setPostLoadPageJumpNum writes it together with an internal preference.
     * getPostLoadPageJumpNum reads the preference (using this field as the default) and then
     * clears both. As a result, a stored page survives even when this field is reset.
     */
    protected int mPostLoadPageJumpNum = -1; //  stores the page number with which content should load
    /**
     * Written by updateOrientation and init. onPause copies the current value into the previous
     * one, so a later updateOrientation compares against the orientation in effect when the
     * fragment was paused.
     */
    protected int mCurrentOrientation = Configuration.ORIENTATION_UNDEFINED;
    protected int mPreviousOrientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Set by loadReader from updateOrientation. loadContent reads it to decide whether to jump to
     * the stored page instead of refreshing the current one, and clears it when it finishes.
     */
    protected boolean mChangingOrientation;
    /**
     * Set to true by setPageCollection. While it is true, loadReader loads the whole collection
     * instead of only regrouping pages, and loadSettings may apply the broadsheet setting.
     * onCollectionObserved clears it once the observed collection has the same id as the current
     * one.
     */
    protected boolean mChangingCollection;
    /**
     * Set by setFitToWidth when the fit-to-width mode actually changes. loadReader turns it into a
     * regroup of the pages, and loadContent treats it like an orientation change by jumping to the
     * stored page before clearing it.
     */
    protected boolean mChangingFitToWidth;
    /**
     * One-shot switch: when true, the next doOnPostResume skips loadReader and resets the flag to
     * false, so only a single resume is skipped.
     */
    protected boolean mBlockReaderLoad;
    /**
     * Only ever set to true in this class, so the load listener's loaded() callback fires at most
     * once per fragment instance, on the first page that reports it has loaded.
     */
    private boolean mContentLoaded;

    //////////////////////////
    // reader vars

    protected ReaderLoadListener mLoadListener;
    /**
     * Options used to fetch the edition. loadSettings consumes pageNum by resetting it to 0 after
     * reading it, and loadCollection fills in uniqueId, requestedPath and lastModified before
     * requesting the edition.
     */
    protected ContentOptions mContentOptions;
    /**
     * Read from the "arg_page_type" argument with "normal" as the default. updateDoublePaged
     * leaves the spread untouched when this is "popup".
     */
    protected String mPageType;
    /**
     * The two force flags are kept mutually exclusive by their setters. isDualPageSpread() gives
     * forced dual priority over forced single, and both take priority over the plain
     * isDualPageSpread field.
     */
    protected boolean forceDualPageSpread;
    protected boolean forceSinglePageSpread;
    protected boolean isDualPageSpread;
    /**
     * isFitToWidth is the requested mode and wasFitToWidth is the mode before the last change.
     * setFitToWidth compares the two to decide whether to recompute the spread and announce
     * UPDATED_FIT_TO_WIDTH. Forced dual spread hides isFitToWidth through the isFitToWidth()
     * accessor.
     */
    protected boolean isFitToWidth;
    protected boolean wasFitToWidth;
    protected String mCurrentPageId;
    protected BaseReaderPage mCurrentPage;
    /**
     * Position in mPageGroups, which is also the adapter position, of the group on screen; -1
     * after resetContents. mPreviousPageIndex is written by onPageChanged with the index it was
     * just given.
     */
    protected int mCurrentPageIndex;
    protected int mPreviousPageIndex;
    /**
     * Grouping of the collection's pages that the adapter is filled from. It is null until
     * loadPages runs, and hasContent needs it to be set.
     */
    protected PageGroups mPageGroups;
    protected PageGroup mCurrentPageGroup;
    protected T mPageCollection;
    /**
     * Set when spread or fit-to-width changes make the current grouping stale. loadReader then
     * calls loadPages, which clears the flag again.
     */
    protected boolean mPageGroupsNeedUpdate;

    /**
     * mViewPager comes from the layout in setupViews. mPagesAdapter is created lazily by
     * loadContent through loadAdapter and set to null by resetContents, so a new collection gets a
     * new adapter.
     */
    protected ReaderPager mViewPager;
    protected PagesAdapter mPagesAdapter;
    protected ViewPager.OnPageChangeListener mOnPageChangeListener;
    /**
     * mPageCallback is built in setupComponents and handed to each adapter in loadAdapter.
     * mPopupFragmentManager defaults to the parent fragment manager in onAttach unless
     * setPopupFragmentManager already set it.
     */
    protected PageCallback mPageCallback;
    protected FragmentManager mPopupFragmentManager;

    /**
     * Volatile because it may be read off the UI thread. doOnPostResume, onDestroy and
     * mResetActionInProgressRunnable set it back to false.
     */
    protected volatile boolean mActionInProgress = false;
    //////////////////////////
    // runnables
    protected final Runnable mResetActionInProgressRunnable = () -> {
        // Clears the in-progress flag and then tells subscribers that further actions are
        // unblocked by sending BLOCK_FURTHER_ACTIONS with STATE false. doOnPostResume and
        // onDestroy remove pending runs of this runnable from mHandler.
        try {
            mActionInProgress = false;

            // Notify subscribers that further actions are no longer blocked
            Action action = new Action();
            action.setName(Action.ActionName.BLOCK_FURTHER_ACTIONS);
            action.addParam(Action.ActionParam.STATE, false);
            mReaderManager.getActionManager().notify(action);
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
    };

    /**
     * A single shared instance, so that onDestroy can cancel a run posted by loadPages with
     * removeCallbacks. Passing true makes loadContent publish EDITION_LOADED.
     */
    protected final Runnable mLoadContentRunnable = () -> loadContent(true);


    // stored variable to know when the collection has been updated and will not be again before
    // load action is sent
    private boolean alreadyTrackedOpening = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  super.onCreateView(inflater, container, savedInstanceState);
        // prevent screenshots unless the config allows them
        try {
            // allowScreenshots is inverted: when the config disallows screenshots, FLAG_SECURE is
            // added to the activity window. applyFlagSecure only adds the flag, so an allowed
            // config leaves an already set flag in place.
            applyFlagSecure(!mReaderManager.getConfigManager().allowScreenshots());
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            // These keys must match the ones read in onViewStateRestored. The collection itself is
            // not stored, only its edition guid, so a restore fetches the edition again.
            outState.putParcelable("contentoptions", mContentOptions);
            outState.putString("pagetype", mPageType);
            outState.putBoolean("forcedualpagespread", forceDualPageSpread);
            outState.putBoolean("dualpagespread", isDualPageSpread);
            outState.putBoolean("fitToWidth", isFitToWidth);
            outState.putBoolean("wasFitToWidth", wasFitToWidth);
            outState.putInt("postloadpagejump", mPostLoadPageJumpNum);
            outState.putInt("currentorientation", mCurrentOrientation);
            outState.putInt("previousorientation", mPreviousOrientation);
            outState.putString("currentpageid", mCurrentPageId);
            outState.putInt("previouspageindex", mPreviousPageIndex);
            outState.putParcelable("currentpage", mCurrentPage);
            outState.putBoolean("trackedopening", alreadyTrackedOpening);

            // When no collection is set, no guid is written and the restore skips the edition
            // fetch.
            if (mPageCollection != null) {
                outState.putString("editionguid", mPageCollection.getEditionGuid());
            }
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
    }

    @Override
    public void onViewStateRestored(Bundle loadbundle) {
        super.onViewStateRestored(loadbundle);

        if (loadbundle != null) {

            try {
                // Restores the values written by onSaveInstanceState. Missing keys read as false,
                // 0 or null.
                alreadyTrackedOpening = loadbundle.getBoolean("trackedopening");
                mContentOptions = loadbundle.getParcelable("contentoptions");
                mPageType = loadbundle.getString("pagetype");
                forceDualPageSpread = loadbundle.getBoolean("forcedualpagespread");
                isDualPageSpread = loadbundle.getBoolean("dualpagespread");
                isFitToWidth = loadbundle.getBoolean("fitToWidth");
                wasFitToWidth = loadbundle.getBoolean("wasFitToWidth");
                mPostLoadPageJumpNum = loadbundle.getInt("postloadpagejump");
                mCurrentOrientation = loadbundle.getInt("currentorientation");
                mPreviousOrientation = loadbundle.getInt("previousorientation");
                mCurrentPageId = loadbundle.getString("currentpageid");
                mCurrentPage = loadbundle.getParcelable("currentpage");
                mPreviousPageIndex = loadbundle.getInt("previouspageindex");

                String sEditionGuid = loadbundle.getString("editionguid");
                if (!TextUtils.isEmpty(sEditionGuid)) {

                    // The listener is typed for T but getEdition expects a PageCollection
                    // listener, so it is cast through the raw IContentListener type. A delivered
                    // edition goes to onRestoredEditionObtained. A failure reaches the load
                    // listener only when one is set.
                    mReaderManager.getContentManager().getEdition(sEditionGuid, (IContentManager.IContentListener<PageCollection>) (IContentManager.IContentListener) new IContentManager.IContentListener<T>() {
                        @Override
                        public void deliverContent(T content) {
                           onRestoredEditionObtained(content);
                        }

                        @Override
                        public void failed(ContentException exception) {
                            if (mLoadListener != null) {
                                mLoadListener.failed(exception);
                            }
                        }
                    });
                }
            } catch (Throwable throwable) {
                // This should never be triggered
                ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ex.setInternalException(throwable);
                ReaderManager.reportError(ex);
            }
        }
    }

    protected void onRestoredEditionObtained(T pageCollection) {
        try {
            // Reuses the restored options or starts from defaults. If a positive jump page is
            // pending, it overrides pageNum so loadSettings selects it. For example,
            // mPostLoadPageJumpNum 12 sets options.pageNum to 12, loadSettings resolves pnum 12
            // and resets pageNum to 0. When the restored options exist, they are changed in place.
            ContentOptions options = mContentOptions;
            if (options == null) {
                options = new ContentOptions();
            }
            if (mPostLoadPageJumpNum > 0) {
                options.pageNum = mPostLoadPageJumpNum;
            }
            updateCollection(pageCollection, options);
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // init records the starting orientation and clears the changing flags before any load
            // reads them.
            init();
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Only takes the parent fragment manager when the fragment is added and no manager was
            // supplied earlier, so a value given through setPopupFragmentManager is kept.
            if (isAdded() && mPopupFragmentManager == null) {
                mPopupFragmentManager = getParentFragmentManager();
            }
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
    }

    @Override
    protected void doOnPostResume(boolean hideMasterContainer) {
        super.doOnPostResume(hideMasterContainer);
        try {
            // Re-enables the observer that onPause disabled. It then cancels any pending reset
            // runnable and clears the in-progress flag before reloading, so no action block
            // carries over from before the pause.
            mReaderManager.getActionManager().enableObserver(this);

            // align flag change
            mHandler.removeCallbacks(mResetActionInProgressRunnable);
            mActionInProgress = false;
            // Loads the reader unless a one-shot block was set through setBlockReaderLoad, in
            // which case the block is consumed instead.
            if (!mBlockReaderLoad) {
                loadReader();
            } else {
                mBlockReaderLoad = false;
            }
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
    }

    // the reader UI should only be updated if the fragment is called from valid lifecycle states
    protected void loadReader() {
        try {
            // 1.checks
            mChangingOrientation = updateOrientation(getResources().getConfiguration().orientation);
            if (mChangingOrientation || isFirstLoad()) {
                // note that the overriding method may do some pre-checks/overrides
                onOrientationChanged(!isFirstLoad());
            }

            // A fit-to-width change invalidates the grouping, because fit-to-width turns off dual
            // spreads.
            if (mChangingFitToWidth) {
                mPageGroupsNeedUpdate = true;
                Log.d(TAG, "loadReader: mChangingFitToWidth true");
            }

            // 2. content
            if (mChangingCollection || (mObservedPages != null && mObservedPages.size() == 0)) {
                // Runs for a new collection, or while mObservedPages exists but is still empty, as
                // it is after setPageCollection or setupComponents and before observePages adds
                // page observers. A null list, as left by clearObservedPages, does not trigger
                // this branch.
                loadCollection();
            } else {
                if (mPageGroupsNeedUpdate) {
                    // Regroups the existing groups with the current spread and right-to-left mode.
                    // Without a pending update, nothing is reloaded here.
                    loadPages(mPageGroups, shouldBeDualPageSpread(), mReaderManager.isRightToLeftMode());
                }
            }
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
    }

    @Override
    public void onPause() {

        try {
            // Saves the orientation for the next updateOrientation comparison and stops receiving
            // actions while paused.
            mPreviousOrientation = mCurrentOrientation;
            mReaderManager.getActionManager().disableObserver(this);

            // remember the current page for the next load
            if (mCurrentPage != null) {
                // Stores the page on screen so the next load returns to it through
                // doPostLoadPageJump.
                setPostLoadPageJumpNum(mCurrentPage.getPageNum());
            }

            // savePSConfig returns false in this class, so the config is saved only when a
            // subclass overrides it.
            if (savePSConfig()) {
                PSConfig config = mReaderManager.getConfigManager().getConfig();
                if (config != null) {
                    ReaderManager.saveReaderConfig(config, "renewal_psconfigfile");
                }
            }

        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    protected void resetContents() {
        // Returns all page state to its empty values. Dropping mPagesAdapter makes loadContent
        // build a new adapter. The outgoing collection is kept in mPreviousCollection so
        // shouldResetAdapter can compare ids.
        mPostLoadPageJumpNum = -1;
        mCurrentPage = null;
        mCurrentPageId = null;
        mCurrentPageGroup = null;
        mCurrentPageIndex = -1;
        mPreviousPageIndex = -1;
        mPageGroups = null;
        mPagesAdapter = null;
        clearObservedPages();
        mPreviousCollection = mPageCollection;
        mPageCollection = null;
    }

    /**
     * Collection shown before the current one. shouldResetAdapter compares its id with the current
     * collection's id; it is set by resetContents and onCollectionObserved.
     */
    private T mPreviousCollection;

    //////////////////////////
    // CLEANUP/DESTROY LIFECYCLE

    protected void clearObservedPages(){
        // Page observers were registered with the view lifecycle owner, so they are removed from
        // that owner. getViewLifecycleOwner throws when there is no view; that error is ignored,
        // and the list is nulled either way.
        if(mObservedPages != null){
            try {
                LifecycleOwner owner = getViewLifecycleOwner();
                for(LiveData<? extends BaseReaderPage> observedPage : mObservedPages){
                    observedPage.removeObservers(owner);
                }
            } catch (Throwable ignore){}
            mObservedPages = null;
        }
    }

    @Override
    public void onDestroyView() {
        try {
            // Page observers are tied to the view, so they are detached before the view goes away.
            clearObservedPages();
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        try {
            // EDITION_CLOSED is sent before resetContents nulls the collection, because
            // trackEditionClosed only reports while a collection is set.
            trackEditionClosed();
            resetContents();
            mLoadListener = null;
            if(mViewPager != null){
                // Detaching the adapter before dropping the pager releases the adapter's page
                // fragments from the pager.
                mViewPager.setAdapter(null);
                mViewPager = null;
            }
            mContentOptions = null;
            mPostLoadPageJumpNum = -1; //  stores the page number with which content should load
            mCurrentOrientation = Configuration.ORIENTATION_UNDEFINED;
            mPreviousOrientation = Configuration.ORIENTATION_UNDEFINED;
            mActionInProgress = false;
            // Pending runnables are cancelled so that neither the action reset nor loadContent
            // runs after destruction.
            mHandler.removeCallbacks(mResetActionInProgressRunnable);
            mUIHandler.removeCallbacks(mLoadContentRunnable);

            mPageType = null;

            mReaderManager.getActionManager().removeObserver(this);
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results that carry extras are handled. Request code 10011 reads
        // "pageBrowserSelectedPage" and 10015 reads "arg_parent_page". Any other code, or a
        // missing key (which reads as 0), leaves pageNum at 0, and that is ignored because only
        // positive page numbers jump.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                try {
                    Bundle extras = data.getExtras();
                    int pageNum = 0;
                    if (extras != null) {
                        switch (requestCode) {
                            case 10011: {
                                pageNum = extras.getInt("pageBrowserSelectedPage");
                                break;
                            }

                            case 10015: {
                                pageNum = extras.getInt("arg_parent_page");
                                break;
                            }
                        }
                        if (pageNum > 0) {
                            goToPage(pageNum);
                        }
                    }
                } catch (Throwable throwable) {
                    // Errors here go to onContentException rather than the generic error report.
                    onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, throwable));
                }
            }
        }
    }

    //////////////////////////
    // SCREEN

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Reloads only while usable and resumed. Otherwise the orientation difference is
            // picked up by loadReader on the next resume.
            if (usableAndResumed()) {
                loadReader();
            }
        } catch (Throwable throwable) {
            // This should never be triggered
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, throwable));
        }
    }

    //////////////////////////
    // ORIENTATION LOGIC

    public void onOrientationChanged(boolean isUserChange) {
        try {
            // Uses the stored orientation, which loadReader has already updated by the time this
            // is called from there.
            onOrientationChanged(mCurrentOrientation, isUserChange);
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
    }

    public void onOrientationChanged(int orientation, boolean isUserChange) {
        try {
            // Recomputes the spread first. The ORIENTATION_CHANGED action, carrying the edition's
            // default parameters, is sent only for changes after the first load.
            updateDoublePaged(orientation);

            if (isUserChange) {
                Action action = new Action(Action.ActionName.ORIENTATION_CHANGED, TAG);
                action.addParam(Action.ActionParam.ORIENTATION, orientation);
                addDefaultParams(action);

                mReaderManager.getActionManager().notify(action);
            }

        } catch (Throwable throwable) {
            // This should never be triggered
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, throwable));
        }
    }

    /////////////////////////
    // LISTENERS

    /// lifecycle helper method
    private void init() {
        try {
            // Takes the orientation from the current resources so the first updateOrientation in
            // loadReader sees no change unless the device rotated in between.
            mCurrentOrientation = getResources().getConfiguration().orientation;
            mChangingOrientation = false;
            mChangingFitToWidth = false;
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
    }

    @Override
    public T getPageCollection() {
        return mPageCollection;
    }

    @Override
    public void setPageCollection(PageCollection pageCollection) {

        try {
            // The old collection is reported closed before it is reset. The cast to T is
            // unchecked, and because of erasure no ClassCastException occurs at this point.
            Log.d(TAG, "setEdition: "+pageCollection);
            trackEditionClosed();

            mChangingCollection = true;
            resetContents();

            mPageCollection = (T) pageCollection;

            // A fresh empty list, rather than null, is what makes loadReader call loadCollection
            // for the new collection.
            mObservedPages = new ArrayList<>();
        } catch (Throwable throwable) {
            // This should never be triggered

            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
    }

    @Override
    public void updateCollection(PageCollection pageCollection) {
        try {
            // Keeps the current options; when none are set, defaults are used.
            ContentOptions contentOptions = mContentOptions;
            if(contentOptions == null){
                contentOptions = new ContentOptions();
            }
            updateCollection(pageCollection, contentOptions);
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
    }

    /**
     * Update existing instance with a new PageCollection instance and update any observed subscribers
     * @param pageCollection to update current instance with
     */
    @Override
    public void updateCollection(PageCollection pageCollection, ContentOptions contentOptions) {

        try {

            // A collection with the same id is merged into the current one without reloading. Any
            // other id, or no current collection, replaces it and starts a full loadReader.
            mContentOptions = contentOptions;

            if (mPageCollection != null && mPageCollection.getId().equals(pageCollection.getId())) {
                mPageCollection.mergeWith(pageCollection);
            } else {
                setPageCollection(pageCollection);
                loadReader();
            }
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
    }

    //////////////////////////
    // ORIGINAL

    @Override
    public int doPostLoadPageJump() {
        try {

            // A jump needs both the collection and the grouping. Without them the method returns
            // -1.
            if (hasContent()) {

                // vars
                final int firstPageNumIndex = mPageGroups.getFirstPageIndex();
                final int lastPageNumIndex = mPageGroups.getLastPageIndex();

                // @NOTE: getPostLoadPageJumpNum() also clears the stored page number
                int pageNum = getPostLoadPageJumpNum();

                // checks
                if (mViewPager != null && mViewPager.getAdapter() != null && mPagesAdapter != null && (pageNum > -1 || mIsFirstLoad)) {

                    // vars
                    BaseReaderPage readerPage = null;

                    // retrieve page
                    if (mCurrentPage != null && pageNum == mCurrentPage.getPageNum()) {
                        // Lookup order: the current page when it has the same number; then a
                        // direct lookup by number when 0 < pageNum < page count; then
                        // findContentByPnum, which searches every group and returns the current
                        // page for numbers of 0 or below. If no page is found, the first index is
                        // used.
                        readerPage = mCurrentPage;
                    } else if(pageNum > 0 && pageNum < mPageGroups.getPageCount()){
                        readerPage = mPageGroups.getPageByPnum(pageNum);
                    }
                    // attempt a page query
                    if(readerPage == null){
                        readerPage = findContentByPnum(pageNum);
                    }

                    // updates
                    int pageNumIndex;
                    if(readerPage == null){
                        pageNumIndex = firstPageNumIndex;
                    } else {
                        pageNumIndex = mPageGroups.getIndexForPage(readerPage);
                    }

                    // check the (new) page exists, otherwise fall back to the first page
                    boolean pageNumInvalid = mPageGroups.isReversed() ? (pageNumIndex > firstPageNumIndex || pageNumIndex < lastPageNumIndex) : (pageNumIndex < firstPageNumIndex || pageNumIndex > lastPageNumIndex);
                    if (!pageNumInvalid) {
                        // view pager altering
                        if (mViewPager.getCurrentItem() != pageNumIndex) {
                            mViewPager.setCurrentItem(pageNumIndex);
                        }
                        if (mCurrentPageIndex != pageNumIndex) {
                            onPageChanged(pageNumIndex, false);
                        }
                    } else {
                        onPageChanged(firstPageNumIndex, false);
                    }
                    mPostLoadPageJumpNum = -1;

                    // loadContent uses this value as the current index. -1 means the preconditions
                    // failed or an error was reported.
                    return pageNumIndex;
                }
            }
        } catch (Throwable throwable) {
            // This should never be triggered
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, throwable));
        }

        return -1;
    }

    /**
     * @param orientation to update view with
     */
    @Override
    public void updateDoublePaged(int orientation) {

        try {
            Log.d(TAG, "updateDoublePaged: ");
            // Marks the next trackEditionOpened call to skip EDITION_OPENED, so a relayout is not
            // counted as a new opening.
            alreadyTrackedOpening = true;

            // Non-popup pages get a dual spread in landscape unless fit-to-width is on. For
            // example, landscape with fit-to-width off gives a dual spread and marks the grouping
            // for rebuild.
            if (!mPageType.equals("popup")) {
                setDualPageSpread(isLandscape(orientation) && !isFitToWidth(), false);
                mPageGroupsNeedUpdate = true;
            }

            // Keeps the page on screen as the jump target only when no positive jump is pending,
            // so an explicit request is not overwritten.
            if (mCurrentPage != null && mPostLoadPageJumpNum < 1) {
                setPostLoadPageJumpNum(mCurrentPage.getPageNum());
            }

        } catch (Throwable throwable) {
            // This should never be triggered
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, throwable));
        }
    }

    protected boolean checkForceDPS(int orientation) {
        // Returns false in this class; the orientation is not used here.
        return false;
    }


    @Override
    public int getPageCount() {
        try {
            // Counts pages in the collection, not groups. It is 0 until both the collection and
            // the grouping exist.
            if (hasContent()) {
                return mPageCollection.getPageCount();
            }
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }

        return 0;
    }

    @Override
    public void setBlockReaderLoad(boolean readerLoadBlocked) {
        // Blocks only the next doOnPostResume load; that resume clears the flag again.
        mBlockReaderLoad = readerLoadBlocked;
    }

    @Override
    public boolean isReaderLoadBlocked() {
        return mBlockReaderLoad;
    }

    /**
     * Checks if the fragment has the minimum content required for display all/any contents
     *
     * @return if content is valid for display
     */
    public boolean hasContent() {
        // Both the collection and its grouping are needed before any page can be shown or counted.
        return mPageCollection != null && mPageGroups != null;
    }

    /**
     * Check if a DPS layout should be displayed based on {@link #isDualPageSpread()} and {@link #isFitToWidth()}
     *
     * @return true if {@link #isDualPageSpread()} and not {@link #isFitToWidth()}
     */
    @Override
    public boolean shouldBeDualPageSpread() {
        // For example, forced dual gives true because isFitToWidth() then returns false. Landscape
        // with fit-to-width on gives false.
        return isDualPageSpread() && !isFitToWidth();
    }

    @Override
    public boolean isForcedDualPageSpread() {
        return forceDualPageSpread;
    }

    @Override
    public void setForcedDualPageSpread(boolean forceDualPageSpread) {
        // Turning one force flag on turns the other off. The nested call passes false, so the two
        // setters do not call each other endlessly. Turning a flag off leaves the other as it is.
        this.forceDualPageSpread = forceDualPageSpread;
        if (this.forceDualPageSpread) {
            this.setForcedSinglePageSpread(false);
        }
    }

    @Override
    public boolean isForceSinglePageSpread() {
        return forceSinglePageSpread;
    }

    @Override
    public void setForcedSinglePageSpread(boolean forceSinglePageSpread) {
        this.forceSinglePageSpread = forceSinglePageSpread;
        if (forceSinglePageSpread) {
            this.setForcedDualPageSpread(false);
        }
    }

    @Override
    public boolean isDualPageSpread() {
        // Priority: forced dual gives true, forced single gives false, and otherwise the
        // orientation-based flag is returned.
        if (forceDualPageSpread) {
            return forceDualPageSpread;
        } else if (forceSinglePageSpread) {
            return false;
        }
        return isDualPageSpread;
    }

    @Override
    public void setDualPageSpread(boolean isDualPageSpread, boolean pauseBeforeRefresh) {
        // Only stores the flag. The pages are regrouped later, when callers set
        // mPageGroupsNeedUpdate or mChangingFitToWidth.
        this.isDualPageSpread = isDualPageSpread;
    }

    @Override
    public boolean isFitToWidth() {
        // A forced dual spread turns fit-to-width off in the accessor while leaving the stored
        // flag unchanged.
        if (forceDualPageSpread) {
            return false;
        }
        return isFitToWidth;
    }

    @Override
    public void setFitToWidth(boolean fitToWidth, boolean pauseRefresh) {
        try {

            Log.d(TAG, "setFitToWidth: ");
            // The next trackEditionOpened skips EDITION_OPENED, since switching modes reloads the
            // same edition.
            alreadyTrackedOpening = true;

            // On the first load the old value is set equal to the new one, so the later check
            // relies on isFirstLoad to still act. Otherwise the previous field value is kept for
            // comparison.
            if (isFirstLoad()) {
                wasFitToWidth = fitToWidth;
            } else {
                wasFitToWidth = this.isFitToWidth;
            }
            this.isFitToWidth = fitToWidth;

            // Remembers the page on screen so loadContent jumps back to it after regrouping.
            if (mCurrentPage != null) {
                setPostLoadPageJumpNum(mCurrentPage.getPageNum());
            }

            // Example: a change from false to true in landscape makes isLandscape() &&
            // !isFitToWidth() false, so single pages are used, mChangingFitToWidth is set and
            // UPDATED_FIT_TO_WIDTH carries true.
            if (wasFitToWidth != isFitToWidth || isFirstLoad()) {
                setDualPageSpread(isLandscape() && !isFitToWidth(), false);
                mChangingFitToWidth = true;

                Action action = new Action(Action.ActionName.UPDATED_FIT_TO_WIDTH, TAG);
                action.addParam(Action.ActionParam.FIT_TO_WIDTH, isFitToWidth);
                mReaderManager.getActionManager().notify(action);
            }
        } catch (Throwable throwable) {
            // This should never be triggered
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, throwable));
        }
    }

    @Override
    public BasePagerAdapter getPagesAdapter() {
        return mPagesAdapter;
    }

    @Override
    public BaseReaderPage getCurrentPage() {
        return mCurrentPage;
    }

    @Override
    public String getCurrentPageId() {
        return mCurrentPageId;
    }

    @Override
    public int getCurrentPageIndex() {
        return mCurrentPageIndex;
    }

    public void updateCurrentPage(BaseReaderPage currentPage, int currentPageNumIndex, PageGroup pageGroup) {

        try {
            // Writes the group back into mPageGroups at that index, so later reads of the grouping
            // see the loaded version. A null page throws on getId and the error goes to
            // readerLoadFailure.
            mCurrentPage = currentPage;
            mCurrentPageId = currentPage.getId();
            mCurrentPageIndex = currentPageNumIndex;
            mCurrentPageGroup = pageGroup;
            mPageGroups.set(currentPageNumIndex, mCurrentPageGroup);
        } catch (Throwable throwable) {
            // This should never be triggered
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, throwable));
        }
    }

    public boolean updateOrientation(int orientation) {
        // Example: stored portrait and new landscape returns true, with previous set to portrait
        // and current set to landscape. The same value returns false and changes nothing.
        boolean updated = (mCurrentOrientation != orientation);
        if (updated) {
            mPreviousOrientation = mCurrentOrientation;
            mCurrentOrientation = orientation;
        }
        return updated;
    }

    public boolean isLandscape() {
        // The overloads funnel down to a comparison of the configuration orientation with
        // ORIENTATION_LANDSCAPE.
        return isLandscape(getResources().getConfiguration());
    }

    public boolean isLandscape(Configuration config) {
        return isLandscape(config.orientation);
    }

    public boolean isLandscape(int configOrientation) {
        return configOrientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public int getLayout() {
        return R.layout.ps_reader_fragment;
    }

    @Override
    public PageGroups getPageGroups() {
        // Before loadPages sets mPageGroups, this falls back to the collection's own groups.
        // loadSettings uses it to resolve a page id, and observePages uses it for its first
        // grouping.
        if (mPageGroups == null && mPageCollection != null) {
            return mPageCollection.getPageGroups();
        }
        return mPageGroups;
    }

    @Override
    public String getPageNumberLabel() {
        return getPageNumberLabel(mCurrentPageIndex);
    }

    @Override
    public String getPageNumberLabel(int index) {
        // Fills the {PAGENUM} and {TOTALNUM} tokens of the format string resource. For example,
        // page string "4 & 5" with 24 pages in the collection puts "4 & 5" and "24" into them. A
        // null page string becomes empty, and an unusable fragment returns "".
        try {
            if (usable()) {
                final String pageNumber = getPageNumberString(index);
                final String safePnum = TextUtils.isEmpty(pageNumber) ? "" : pageNumber;
                final int totalNum = getPageCount();

                return getResources().getString(R.string.reader_format_pagenumberlabel)
                                     .replace("{PAGENUM}", safePnum)
                                     .replace("{TOTALNUM}", Integer.toString(totalNum));
            }
        } catch (Throwable throwable) {
            // This should never be triggered
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, throwable));
        }

        return "";
    }

    @Override
    public String getPageNumberString(int index) {

        // Result is null when not usable or when the index is negative, and "" when the index is
        // past the grouping. Otherwise it is the group's page number, with " & " and the right
        // page number added for dual groups; for example, pages 4 and 5 give "4 & 5".
        String pageNum = null;

        try {
            if (usable() && index > -1) {
                pageNum = "";

                // checks
                if (mPageGroups != null && index < mPageGroups.size()) {

                    PageGroup pageGroup = mPageGroups.get(index);
                    BaseReaderPage curPage = pageGroup.getPage();
                    if (curPage != null) {
                        pageNum = Integer.toString(curPage.getPageNum());
                    }

                    if (pageGroup.isDualPage()) {
                        pageNum += " & " + pageGroup.getRight().getPageNum();
                    }


                }
            }
        } catch (Throwable throwable) {
            // This should never be triggered
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, throwable));
        }

        return pageNum;
    }

    @Override
    public int getPostLoadPageJumpNum() {

        try {
            // SP data
            String sKey = getPostLoadPageJumpNumKey();
            // The preference wins over the field. For example, field 7 and stored 12 return 12,
            // and both are then cleared. The key needs a current collection; without one the error
            // is reported and -1 is returned.
            int savedPnum = ReaderPreferences.getInternalPrefs().getInt(sKey, mPostLoadPageJumpNum);

            clearPostLoadPageJumpNum();

            return savedPnum;
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }

        return -1;
    }

    @Override
    public void setPostLoadPageJumpNum(int postLoadPageNum) {
        // restrict
        if (postLoadPageNum >= 0) {
            try {
                // set
                mPostLoadPageJumpNum = postLoadPageNum;
                // store
                ReaderPreferences.addInternalPref(getPostLoadPageJumpNumKey(), postLoadPageNum);
            } catch (Throwable throwable) {
                // This should never be triggered
                ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ex.setInternalException(throwable);
                ReaderManager.reportError(ex);
            }
        }
    }

    public void clearPostLoadPageJumpNum() {
        try {
            // Clears the field and the stored preference together, so getPostLoadPageJumpNum
            // cannot return the old value from either one.
            mPostLoadPageJumpNum = -1;
            ReaderPreferences.removeInternalPref(getPostLoadPageJumpNumKey());
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
    }

    protected String getPostLoadPageJumpNumKey() {
        // The key is built from the edition guid, so each edition keeps its own resume page. It
        // needs mPageCollection to be set.
        return mPageCollection.getEditionGuid() + "_savedPageRef";
    }

    @Override
    public int getPreviousPageIndex() {
        return mPreviousPageIndex;
    }

    @Override
    public BaseReaderPage getReaderPage(int pageIndex) {

        try {

            if (mPageGroups != null) {

                // In dual mode the index's parity selects the item inside the group at that index;
                // otherwise item 0. For example, index 3 in dual mode returns item 1 of group 3.
                final int itemIndex = shouldBeDualPageSpread() ? pageIndex % 2 : 0;
                PageGroup pageGroup = mPageGroups.get(pageIndex);
                return pageGroup.getPage(itemIndex);
            }
        } catch (Throwable throwable) {
            // This should never be triggered
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, throwable));
        }

        return null;
    }

    @Override
    public ReaderPager getViewPager() {
        return mViewPager;
    }


    //////////////////////////
    // ACTIONS

    @Override
    public void goToDirection(int direction) {
        try {
            // Moves by the given offset from the current index, with 1 for next and -1 for
            // previous. Range handling is left to goToIndex.
            goToIndex(mCurrentPageIndex + direction);
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
    }

    @Override
    public void goToEndPage() {
        try {
            if (mViewPager != null) {
                // The last adapter position. It needs the adapter; without one the error is
                // reported.
                goToIndex(getPagesAdapter().getCount() - 1);
            }
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
    }

    @Override
    public void goToNextPage() {
        try {
            goToDirection(1);
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
    }

    @Override
    public void goToPage(int pageNum) {
        try {
            // Only positive page numbers are used. When resumed the number is turned into a group
            // index; otherwise it is stored and applied by doPostLoadPageJump on the next load.
            // Both paths need the pager to exist.
            if (mViewPager != null && pageNum > 0) {
                if (usableAndResumed()) {
                    goToIndex(mPageGroups.getIndexForPnum(pageNum));
                } else {
                    setPostLoadPageJumpNum(pageNum);
                }
            }
        } catch (Throwable throwable) {
            // This should never be triggered
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, throwable));

        }
    }

    @Override
    public void goToIndex(int index) {
        try {
            if (mPageGroups != null) {
                // The pager moves only for an index within the adapter's count while resumed. It
                // then calls onPageSelected, which updates the current page. In any other case the
                // page number at that index is stored for the next load.
                if (index > -1 && usableAndResumed() && mViewPager != null && mPagesAdapter != null && mPagesAdapter.getCount() > index) {
                    mViewPager.setCurrentItem(index);
                } else {
                    setPostLoadPageJumpNum(mPageGroups.getPageByIndex(index).getPageNum());
                }
            }
        } catch (Throwable throwable) {
            // This should never be triggered
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, throwable));
        }
    }

    @Override
    public void goToPrevPage() {
        try {
            goToDirection(-1);
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
    }

    @Override
    public void goToStartPage() {
        try {
            goToIndex(0);
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
    }

    //////////////////////////
    // CONTENTS

    protected BaseContent findContentByPageId(String pageGuid) {
        try {
            // Linear search across all groups; an empty id returns null without searching.
            if (!TextUtils.isEmpty(pageGuid)) {
                for (PageGroup pageGroup : mPageGroups) {
                    BaseReaderPage pageFound = pageGroup.getPageById(pageGuid);
                    if (pageFound != null) {
                        return pageFound;
                    }
                }
            }
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }

        return null;
    }

    protected BaseReaderPage findContentByPnum(int pageNum) {
        try {
            // Numbers of 0 or below mean "stay here" and return the current page when there is
            // one. Otherwise the first group holding the number wins, or null when none does.
            if (pageNum <= 0 && mCurrentPage != null) {
                return mCurrentPage;
            }
            for (PageGroup pageGroup : mPageGroups) {
                BaseReaderPage pageFound = pageGroup.getPageByPnum(pageNum);
                if (pageFound != null) {
                    return pageFound;
                }
            }
        } catch (Throwable throwable) {
            // This should never be triggered
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, throwable));
        }

        return null;
    }


    //////////////////////////
    // IReader

    @Override
    public FragmentManager getPopupFragmentManager() {
        return mPopupFragmentManager;
    }

    @Override
    public void setPopupFragmentManager(FragmentManager fragmentManager) {
        mPopupFragmentManager = fragmentManager;
    }

    @SuppressWarnings ("deprecation")
    @Override
    public boolean handleAction(Action action) {

        // internal vars
        boolean handledAction = false;

        // verify parameters
        if (action != null) {

            // Returns true for every action name handled here and false for any other name. When
            // an error is thrown before the flag is set, it is reported and false is returned.
            try {
                // vars
                Action.ActionName actionName = action.getName();
                HashMap<Action.ActionParam, Object> params = action.getParams();
                boolean hasParams = params != null;

                switch (actionName) {
                    case OPEN_PREVIOUS_PAGE: {
                        goToPrevPage();
                        handledAction = true;
                        Log.d(TAG, "Action: " + actionName);
                        break;
                    }
                    case OPEN_NEXT_PAGE: {
                        goToNextPage();
                        handledAction = true;
                        Log.d(TAG, "Action: " + actionName);
                        break;
                    }
                    case OPEN_FIRST_PAGE: {
                        goToStartPage();
                        handledAction = true;
                        Log.d(TAG, "Action: " + actionName);
                        break;
                    }
                    case OPEN_FINAL_PAGE: {
                        goToEndPage();
                        handledAction = true;
                        Log.d(TAG, "Action: " + actionName);
                        break;
                    }

                    // GOTOPAGE prefers PAGE_NUM and falls back to PAGE_INDEX; GOTOINDEX does the
                    // reverse. Both count as handled even when neither parameter is an Integer.
                    case GOTOPAGE: {
                        if (hasParams) {
                            Object pnumObj = params.get(Action.ActionParam.PAGE_NUM);
                            if (pnumObj instanceof Integer) {
                                goToPage((Integer) pnumObj);
                            } else {
                                Object indexObj = params.get(Action.ActionParam.PAGE_INDEX);
                                if (indexObj instanceof Integer) {
                                    goToIndex((Integer) indexObj);
                                }
                            }
                        }
                        handledAction = true;
                        Log.d(TAG, "Action: " + actionName);
                        break;
                    }

                    case GOTOINDEX: {
                        if (hasParams) {
                            Object indexObj = params.get(Action.ActionParam.PAGE_INDEX);
                            if (indexObj instanceof Integer) {
                                goToIndex((Integer) indexObj);
                            } else {
                                Object pNumObj = params.get(Action.ActionParam.PAGE_NUM);
                                if (pNumObj instanceof Integer) {
                                    goToPage((Integer) pNumObj);
                                }
                            }
                        }
                        handledAction = true;
                        Log.d(TAG, "Action: " + actionName);
                        break;
                    }

                    case DOWNLOAD_PAGE:
                    case DELETE_PAGE:
                    case ADD_BOOKMARK:
                    case REMOVE_BOOKMARK: {

                        // These four names share one handler, which picks its dialog message by
                        // action name.
                        bookmarkSavePageAction(action);
                        handledAction = true;
                        break;
                    }

                    case PRINT_PAGE: {
                        // Only the fragment the adapter already holds for the pager's current item
                        // is used. Anything other than a PageFragment is skipped.
                        Fragment fragment = mPagesAdapter.getExistingFragment(mViewPager.getCurrentItem());
                        if (fragment instanceof PageFragment) {
                            PageFragment frag = (PageFragment) fragment;
                            frag.printPage();
                        }

                        handledAction = true;
                        Log.d(TAG, "Action: " + actionName);
                        break;
                    }

                    case SHARE_PAGE: {
                        sharePageAction(action);
                        handledAction = true;
                        break;
                    }

                    case SHARE_EDITION: {
                        if (usable()) {
                            // The share link comes from the endpoint manager for the collection id
                            // and is shared with empty title and text.
                            Uri sharableLink = mReaderManager.getEndpointManager().getShareLink(getPageCollection().getId(), 1);
                            mReaderManager.getSharingManager().share(getActivity(), "", "", sharableLink.toString());
                        }

                        handledAction = true;
                        Log.d(TAG, "Action: " + actionName);
                        break;
                    }

                    case OPEN_URI: {
                        if (hasParams) {
                            Object uriObj = params.get(Action.ActionParam.URI);
                            if (uriObj instanceof String) {
                                String uriStr = (String) uriObj;
                                if (!TextUtils.isEmpty(uriStr)) {
                                    // ACTION_VIEW, with the MIME type when one is given.
                                    // startActivity throws ActivityNotFoundException when no app
                                    // can open it, and the catch below handles that case.
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    Object mimeTypeObj = params.get(Action.ActionParam.MIME_TYPE);
                                    if(mimeTypeObj instanceof String) {
                                        intent.setDataAndType(Uri.parse(uriStr), (String)mimeTypeObj);
                                    } else {
                                        intent.setData(Uri.parse(uriStr));
                                    }
                                    startActivity(intent);
                                }
                            }
                        }

                        handledAction = true;
                        break;
                    }

                    case OPEN_EMAIL: {
                        if (hasParams) {
                            Object uriObj = params.get(Action.ActionParam.EMAIL);
                            if (uriObj instanceof String) {
                                String emailStr = (String) uriObj;
                                if (!TextUtils.isEmpty(emailStr)) {
                                    // The mailto: data limits the chooser to email apps, and the
                                    // address goes in the EXTRA_EMAIL array.
                                    Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
                                    intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailStr});
                                    startActivity(intent);
                                }
                            }
                        }

                        handledAction = true;
                        break;
                    }

                    case OPEN_MEDIA_OBJ: {

                        if (hasParams) {
                            Object mediaObjParam = params.get(Action.ActionParam.MEDIA_OBJECT);
                            if (mediaObjParam instanceof MediaObject) {
                                MediaObject mediaObj = (MediaObject) mediaObjParam;
                                // Media objects are only logged here.
                                Log.w(TAG, "Handling MediaObject: " + mediaObj.getMediaType());
                            }
                        }
                        handledAction = true;
                        break;
                    }

                    case OPEN_POPUP: {
                        if (hasParams) {
                            Object popupObj = params.get(Action.ActionParam.POPUP_ID);
                            if (popupObj instanceof String) {
                                String id = (String) popupObj;
                                PageGroups popupPages = getPopups();
                                // A matching popup is opened through the subclass. An unknown id
                                // reports INVALID_ARTICLES. With no popups at all, a download
                                // still active for additionalUrl shows a toast instead of the
                                // failure.
                                if (!TextUtils.isEmpty(id) && popupPages != null && popupPages.size() > 0) {
                                    BaseReaderPage popupPage = popupPages.getPageById(id);
                                    if (popupPage != null) {
                                        openPopupsList(popupPage);
                                    } else if (mLoadListener != null) {
                                        mLoadListener.failed(new ContentException(ContentException.Reason.INVALID_ARTICLES, getString(R.string.reader_popups_unavailable), TAG));
                                    }
                                } else if (mReaderManager.getDownloadsManager().getActiveRequest(mContentOptions.additionalUrl) != null) {
                                    // popups are still being downloaded
                                    displayToast(getString(R.string.reader_popups_downloading));
                                } else if (mLoadListener != null) {
                                    mLoadListener.failed(new ContentException(ContentException.Reason.INVALID_ARTICLES, getString(R.string.reader_popups_unavailable), TAG));
                                }
                            }
                        }

                        handledAction = true;
                        break;
                    }

                    case TOGGLE_FIT_TO_WIDTH: {
                        // Without a Boolean FIT_TO_WIDTH parameter this flips the stored flag.
                        // loadReader runs right away so the regroup from mChangingFitToWidth
                        // happens now.
                        boolean fitToWidth = !isFitToWidth;
                        if (hasParams) {
                            Object fitToWidthParam = params.get(Action.ActionParam.FIT_TO_WIDTH);
                            if (fitToWidthParam instanceof Boolean) {
                                fitToWidth = (Boolean) fitToWidthParam;
                            }
                        }
                        setFitToWidth(fitToWidth, true);
                        loadReader();
                        handledAction = true;
                        Log.d(TAG, "Action: " + actionName);
                        break;
                    }

                    case BOOKMARK_ADDED:
                    case BOOKMARK_REMOVED:
                    case PAGE_SAVED:
                    case PAGE_DELETED: {
                        // Returns true directly, skipping the log at the end. A null
                        // mCurrentPageGroup throws first, so the error is reported and false is
                        // returned.
                        mCurrentPageGroup.getPage();
                        return true;
                    }

                    case NOT_SUPPORTED: {
                        mReaderManager.getActionManager().handleNotSupported(getContext(), action);
                        handledAction = true;
                    } break;
                }
            } catch (Throwable e) {
                // Only an ActivityNotFoundException for an audio/mpeg MIME type shows the
                // no-audio-app toast. Every error is still reported.
                if (e instanceof ActivityNotFoundException) {
                    Object param = action.getParam(Action.ActionParam.MIME_TYPE);
                    if (param instanceof String) {
                        String mimeType = (String) param;
                        if ("audio/mpeg".equalsIgnoreCase(mimeType)) { // only generating this missing audio file app exception
                            PSUtils.displayToast(getContext(), getContext().getResources().getString(R.string.error_no_audio_app));
                        }
                    }
                }
                ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ex.setInternalException(e);
                ReaderManager.reportError(ex);
            }
        }

        return handledAction;
    }

    @Override
    public void addParams(Action action) {

        // verify action
        if (action != null) {

            try {

                // vars
                HashMap<Action.ActionParam, Object> params = action.getParams();

                // verify params
                if (params == null) {
                    // Starts from an empty map when the action carries none, so setParams always
                    // receives a map.
                    params = new HashMap<Action.ActionParam, Object>();
                }

                Action.ActionName actionName = action.getName();

                // actions that carry the current page number
                boolean requiresPageNum = false;
                switch (actionName) {
                    case ADD_BOOKMARK:
                    case REMOVE_BOOKMARK:
                    case DOWNLOAD_PAGE:
                    case DELETE_PAGE:
                    case BOOKMARK_ADDED:
                    case BOOKMARK_REMOVED:
                    case PAGE_SAVED:
                    case PAGE_DELETED:
                        requiresPageNum = true;
                        break;
                }

                // Page-related actions get the current page number. With no current page this
                // throws, the error is reported and setParams is skipped, so the action keeps its
                // earlier parameters.
                if (requiresPageNum) {
                    // The current page number is added to the actions listed above. This needs a
                    // current page to be set.
                    params.put(Action.ActionParam.PAGE_NUM, getCurrentPage().getPageNum());
                }

                // update action
                action.setParams(params);
            } catch (Throwable throwable) {
                // This should never be triggered
                ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ex.setInternalException(throwable);
                ReaderManager.reportError(ex);
            }
        }
    }

    protected PopupPage getPopupById(String popupId) {
        PageGroups popups = getPopups();
        // An empty id or an empty popup list returns null. A found page is cast to PopupPage.
        if (!TextUtils.isEmpty(popupId) && popups != null && popups.size() > 0) {
            return (PopupPage) popups.getPageById(popupId);
        }

        return null;
    }

    /**
     * Subclasses provide the popup pages, which handleAction and getPopupById search by id.
     */
    protected abstract PageGroups getPopups();

    /**
     * Subclasses show the popup for the page chosen by OPEN_POPUP.
     */
    protected abstract void openPopupsList(BaseReaderPage parentPage);

    //////////////////////////
    // ADAPTER

    // convenience
    public boolean shouldResetAdapter() {
        try {
            // True when the pager has no adapter or a different one, as after resetContents builds
            // a new one. With the same adapter it is true only when the collection id differs from
            // the previous collection's, and false when there is no content or no previous
            // collection.
            if (mViewPager.getAdapter() == null) {
                return true;
            } else if (!mViewPager.getAdapter().equals(mPagesAdapter)) {
                return true;
            } else {

                if (hasContent()) {
                    if (mPreviousCollection == null) {
                        return false;
                    } else {
                        return !mPageCollection.getId().equals(mPreviousCollection.getId());
                    }
                }
            }
        } catch (Throwable throwable) {
            // This should never be triggered
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, throwable));
        }

        return false;
    }

    protected LiveData<T> getLiveCollection(String editionGuid){

        // Always uses default options, so the observed edition does not depend on mContentOptions.
        // The double cast passes the LiveData through the raw type.
        ContentOptions options = new ContentOptions();
        return (LiveData<T>) (LiveData) mReaderManager.getContentManager().getDistinctLiveEdition(editionGuid, options);
    }


    //////////////////////////
    // CONTENT

    protected void loadSettings() {
        try {
            PSConfig config = mReaderManager.getConfigManager().getConfig();
            if (config != null) {
                PSConfigGenericReader readerConfig = config.getReader();
                if(readerConfig != null){
                    PSConfigGenericReaderSettings settings = readerConfig.getSettings();
                    if(settings != null){
                        // broadsheet + DPS ignore
                        if (settings.broadsheet && mChangingCollection && !isFitToWidth) {
                            alreadyTrackedOpening = true;

                            if (isFirstLoad()) {
                                wasFitToWidth = true;
                            } else {
                                wasFitToWidth = this.isFitToWidth;
                            }
                            isFitToWidth = true;

                            if (mCurrentPage != null) {
                                setPostLoadPageJumpNum(mCurrentPage.getPageNum());
                            }
                        }
                    }
                }
            }

            // resolve the page number to load with
            int pnum = 0;

            // first, look for an existing pnum setting
            if (mContentOptions != null) {
                // reset pnum
                if (mContentOptions.pageNum > 0) {
                    // The page number in the options is used once and reset to 0, so a later load
                    // does not jump back to it.
                    pnum =  mContentOptions.pageNum;
                    mContentOptions.pageNum = 0;
                } else if (!TextUtils.isEmpty(mContentOptions.pageId)) {
                    // Before grouping, the collection's own groups hold the page.
                    PageGroups pageGroups = getPageGroups();
                    // A page id is resolved through the collection's own groups, because
                    // mPageGroups may not be built yet.
                    BaseReaderPage page = pageGroups != null ? pageGroups.getPageById(mContentOptions.pageId) : null;
                    if (page != null) {
                        pnum = page.getPageNum();
                    }
                }
            }

            // Only when the options give no page does the stored resume page apply. Reading it
            // also clears it.
            if(pnum == 0) {
                // try from the shared prefs
                pnum = getPostLoadPageJumpNum();
            }

            // set or reset
            setPostLoadPageJumpNum(pnum);
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
    }

    public void loadCollection() {
        try {
            if (mPageCollection != null) {
                loadSettings();

                // reload with paged content
                final String editionId = mPageCollection.getId();
                // Without page groups the full edition is requested. When it is delivered,
                // updateCollection merges it (the id is the same) and its LiveData is then
                // observed. With groups present the LiveData is observed directly.
                if (mPageCollection.getPageGroups() == null) {
                    IContentManager.IContentListener<PageCollection> listener = new IContentManager.IContentListener<PageCollection>() {
                        @Override
                        public void deliverContent(PageCollection pageCollection) {
                            try {
                                updateCollection(pageCollection);
                                LiveData<T> liveData = getLiveCollection(pageCollection.getId());
                                observeCollection(liveData);
                            } catch (Throwable ex) {
                                ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                exception.setInternalException(ex);
                                ReaderManager.reportError(exception);
                            }
                        }

                        @Override
                        public void failed(ContentException exception) {
                            try {
                                onContentException(exception);
                            } catch (Throwable ex) {
                                ContentException ex2 = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                ex2.setInternalException(ex);
                                ReaderManager.reportError(ex2);
                            }
                        }
                    };

                    // finish setting the ContentOptions
                    if (TextUtils.isEmpty(mContentOptions.uniqueId)) {
                        // Fills only the missing request fields: uniqueId from the publication id,
                        // and requestedPath from the collection's content dir or, when that is
                        // empty, from the path manager. lastModified is always taken from the
                        // collection.
                        mContentOptions.uniqueId = mPageCollection.getPublicationId();
                    }
                    if (TextUtils.isEmpty(mContentOptions.requestedPath)) {
                        String contentDir = mPageCollection.getContentDir();
                        if(TextUtils.isEmpty(contentDir)) {
                            contentDir = mReaderManager.getPathManager().getCurrentPathForContent(mPageCollection);
                        }
                        mContentOptions.requestedPath = contentDir;
                    }
                    mContentOptions.lastModified = mPageCollection.getLastModified();

                    mReaderManager.getContentManager().getEdition(editionId, mContentOptions, listener);

                } else {

                    LiveData<T> liveData = getLiveCollection(editionId);
                    observeCollection(liveData);
                }
            }
        } catch (Throwable throwable) {
            // This should never be triggered
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, throwable));
        }
    }

    /**
     * Page LiveData observed with the view lifecycle owner. An empty list makes loadReader load
     * the collection, while null means no observers are tracked.
     */
    private List<LiveData<? extends BaseReaderPage>> mObservedPages;

    public void observeCollection(LiveData<T> liveData) {
        // EDITION_OPENED is sent before observing, unless a relayout asked to skip it. The skip
        // lasts for this one call.
        trackEditionOpened();

        // LiveData.observe must run on the main thread, so registration is submitted to the UI
        // thread. Existing observers for this fragment are removed first, so only one collection
        // observer is active per fragment.
        PSThreadManager.getInstance().submitOnUiThread(() -> {
            try {
                if (liveData != null) {
                    // detach any previous observers
                    if (liveData.hasObservers()) {
                        liveData.removeObservers(PSReader.this);
                    }

                    // observe with this
                    liveData.observe(PSReader.this, pageCollection -> {
                        Log.d(TAG, "observeCollection: ");

                        // Observer callbacks arrive on the UI thread, and the collection handling
                        // stays on it, where the reader's state and observers are changed.
                        PSThreadManager.getInstance().submitOnUiThread(() -> {
                            try {
                                // A null value clears the collection's groups before reloading, so
                                // loadCollection fetches the edition instead of observing the same
                                // cached value again.
                                if (pageCollection != null) { // updated PageCollection has been delivered
                                    onCollectionObserved(pageCollection);
                                } else {
                                    // empty PageCollection delivered -> reload the reader data
                                    // @NOTE: ensure cache data is removed else this will be delivered again by the parent listener!
                                    mPageCollection.setPageGroups(null);
                                    loadCollection();
                                }
                            } catch (Throwable throwable) {
                                // This should never be triggered
                                ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                ex.setInternalException(throwable);
                                ReaderManager.reportError(ex);
                            }
                        });
                    });
                } else if (PSUtils.isDebug()) {
                    Log.w(TAG, "liveCollection was null, is content still observed?");
                }
            } catch (Throwable throwable) {
                // This should never be triggered
                ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ex.setInternalException(throwable);
                ReaderManager.reportError(ex);
            }
        });
    }

    /**
     * Checks if PageCollection should be reloaded
     *
     * @param pageCollection
     */
    public void onCollectionObserved(T pageCollection) {
        try {
            // When switching to a different collection that has content, after the first load, the
            // current one is kept as previous so shouldResetAdapter sees the id change.
            if (mChangingCollection && !pageCollection.equals(mPageCollection) && pageCollection.hasContent() && !isFirstLoad()) {
                mPreviousCollection = mPageCollection;
            }

            // Same id: the update is merged, pages are regrouped and observed, and the changing
            // flag is cleared. A different id replaces the collection and starts a full reload.
            if (mPageCollection.getId().equals(pageCollection.getId())) {
                updateCollection(pageCollection);
                observePages();
                mChangingCollection = false;
            } else {
                setPageCollection(pageCollection);
                loadReader();
            }

        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
    }

    public void observePages() {
        // Needs the view, because page observers use the view lifecycle owner. Without it nothing
        // is grouped or observed.
        if (mOnCreateViewCalled) {
            loadPages(getPageGroups(), shouldBeDualPageSpread(), mReaderManager.isRightToLeftMode());

            final LifecycleOwner owner = getViewLifecycleOwner();
            // Posted to the same handler after loadPages posts loadContent, so the adapter is
            // refreshed before page observers are attached. The checks are repeated because the
            // view or groups may be gone by the time the post runs.
            mUIHandler.post(() -> {
                try {
                    // ensure we still have the required instances
                    if (mObservedPages != null && mPageGroups != null) {

                        List<BaseReaderPage> pages = mPageGroups.getPageList();

                        // detach all observers if they were already set
                        for(LiveData liveData : mObservedPages) {
                            // Observers from an earlier call are detached before new ones are
                            // added, so a page is not delivered twice to this owner.
                            liveData.removeObservers(owner);
                        }

                        for (BaseReaderPage page : pages) {
                            // Only ReaderPage entries get a page observer; other page types stay
                            // as grouped.
                            if (page instanceof ReaderPage) {
                                final ReaderPage readerPage = (ReaderPage) page;

                                // ensure we are using the right ContentOptions
                                ContentOptions contentOptions = new ContentOptions();
                                contentOptions.pageType = readerPage.getPageType();
                                contentOptions.pageId = readerPage.getId();
                                LiveData<ReaderPage> liveData = mReaderManager.getContentManager().getDistinctLivePage(contentOptions);
                                mObservedPages.add(liveData);
                                liveData.observe(owner, loadedPage -> {
                                    try {
                                        if (loadedPage != null && mPageGroups != null && mPageGroups.size() > 0) {
                                            // A delivered page replaces its entry in the grouping.
                                            // If it belongs to the group on screen, onPageChanged
                                            // refreshes the current page without sending
                                            // PAGE_CHANGED.
                                            int index = mPageGroups.setPage(loadedPage);
                                            if (index > -1 && mCurrentPageIndex == index) {
                                                onPageChanged(index, false);
                                            }
                                        }
                                    } catch (Throwable throwable) {
                                        // This should never be triggered
                                        ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                        ex.setInternalException(throwable);
                                        ReaderManager.reportError(ex);
                                    }
                                });
                            }
                        }
                    }
                } catch (Throwable throwable) {
                    // This should never be triggered
                    ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                    ex.setInternalException(throwable);
                    ReaderManager.reportError(ex);
                }
            });
        }
    }

    @Override
    public void loadContent(boolean updateReaderState) {
        try {
            // Needs a usable fragment, the pager and the grouping. Otherwise the load listener, if
            // set, gets CANT_RECOVER.
            if (usable() && mViewPager != null && mPageGroups != null) {
                // load adapter
                if (mPagesAdapter == null) {
                    loadAdapter();
                }

                // attach adapter
                if (shouldResetAdapter()) {
                    mViewPager.setAdapter(mPagesAdapter);
                }

                // update adapter
                updateAdapter();

                // manage current page data
                int currentPageIndexTmp = mCurrentPageIndex;

                // After a first load, rotation or fit-to-width change, the stored page is jumped
                // to; when the jump fails, the old index is kept. Otherwise the left page of the
                // current group is written back as the current page.
                if (mIsFirstLoad || mChangingOrientation || mChangingFitToWidth) {
                    // jump to the stored page
                    int jumpedIndex = doPostLoadPageJump();
                    if (jumpedIndex != -1) {
                        currentPageIndexTmp = jumpedIndex;
                    }
                } else {

                    // refresh the current page
                    if (currentPageIndexTmp > -1) {
                        PageGroup pageGroup = mPageGroups.get(currentPageIndexTmp);
                        BaseReaderPage page = pageGroup.getLeft();
                        if (page != null) {
                            updateCurrentPage(page, currentPageIndexTmp, pageGroup);
                        }
                    }
                }

                // Sends the page-change action renamed to EDITION_LOADED, with FIT_TO_WIDTH added.
                // Example: a first load that jumps to the group holding page 12 reports page 12's
                // number, label and states.
                if (updateReaderState && currentPageIndexTmp > -1 && mPageGroups != null && mPageGroups.size() > 0) {
                    // inform state
                    BaseReaderPage page = mPageGroups.get(currentPageIndexTmp).getPage();
                    if (page != null) {
                        Action action = createPageChangeAction(currentPageIndexTmp, page);
                        if (action != null) {
                            action.setName(Action.ActionName.EDITION_LOADED);
                            action.addParam(Action.ActionParam.FIT_TO_WIDTH, isFitToWidth);
                            mReaderManager.getActionManager().notify(action);
                        }
                    }
                }

                // visibility - @NOTE: this check is here to cover the orientation change scenario
                if (getVisibility() != View.VISIBLE) {
                    // Shows the view again if it was hidden; getVisibility returns GONE when there
                    // is no view, and setVisibility then has nothing to change.
                    setVisibility(View.VISIBLE);
                }

                // updates
                if (mIsFirstLoad) {
                    // The flags are cleared only now, because doPostLoadPageJump checks
                    // mIsFirstLoad during the jump above.
                    mIsFirstLoad = false;
                }
                mChangingOrientation = false;
                mChangingFitToWidth = false;
            } else if (mLoadListener != null) {
                mLoadListener.failed(new ContentException(ContentException.Reason.CANT_RECOVER, TAG));
            }
        } catch (Throwable throwable) {
            // This should never be triggered
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, throwable));
        }
    }


    @Override
    public void loadPages(List<BaseReaderPage> pages, boolean isForceLoad) {
        try {
            // Uses the current spread and right-to-left mode for the list.
            loadPages(pages, shouldBeDualPageSpread(), mReaderManager.isRightToLeftMode());
        } catch (Throwable throwable) {
            // This should never be triggered
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, throwable));
        }
    }

    // additional method for passing pages
    protected void loadPages(List<BaseReaderPage> pages, boolean isDualPageSpread, boolean isReversedSequence) {
        try {
            // transform
            PageGroups wrapper = new PageGroups(pages);
            // The plain list is wrapped so that one path handles both lists and groupings.
            loadPages(wrapper, isDualPageSpread, isReversedSequence);
        } catch (Throwable throwable) {
            // This should never be triggered
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, throwable));
        }
    }

    protected void loadPages(PageGroups pageGroups, boolean isDualPageSpread, boolean isReversedSequence) {

        try {

            // An existing grouping is updated in place with the new page list. A first grouping
            // takes the given one, sets its dual mode and reverses it when its order differs from
            // the right-to-left mode.
            if (mPageGroups != null) {
                mPageGroups.update(pageGroups.getPageList(), isDualPageSpread, false);
            } else {
                mPageGroups = pageGroups;
                mPageGroups.setDualPageMode(isDualPageSpread);
                if (isReversedSequence != mPageGroups.isReversed()) {
                    mPageGroups.reversePages();
                }
            }

            // update the collection
            if (mPageGroups != null) {
                // Storing the grouping on the collection lets getPageGroups find it and makes
                // loadCollection observe instead of fetching the edition again.
                mPageCollection.setPageGroups(mPageGroups);
            }

            mPageGroupsNeedUpdate = false;

            // loadContent is posted rather than called, so it runs after the current call stack,
            // and onDestroy can cancel it.
            mUIHandler.post(mLoadContentRunnable);
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
    }

    public void updateAdapter() {
        try {
            if (mPagesAdapter != null) {

                // update adapter
                boolean isFitToWidthChanged = mPagesAdapter.getFitToWidth() != isFitToWidth;
                mPagesAdapter.setEdition((ReaderEdition) mPageCollection);
                mPagesAdapter.setDualPageSpread(isDualPageSpread());
                mPagesAdapter.setFitToWidth(isFitToWidth());
                mPagesAdapter.updateContents(isFitToWidthChanged, new PageGroups(mPageGroups));
            }
        } catch (Throwable throwable) {
            // This should never be triggered
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, throwable));
        }
    }

    //////////////////////////
    // ON PAGE CHANGED

    public void onPageChanged(int pageNumIndex, boolean isUserChange) {
        try {
            // Valid indexes update the current page from the group's page. Only user changes, from
            // the pager listener, send PAGE_CHANGED. mPreviousPageIndex takes the given index in
            // every case that does not throw.
            if (pageNumIndex > -1 && mPageGroups != null && mPageGroups.size() > 0) {

                PageGroup pageGroup = mPageGroups.get(pageNumIndex);
                BaseReaderPage page = pageGroup.getPage();
                if (page != null) {
                    updateCurrentPage(page, pageNumIndex, pageGroup);

                    if (isUserChange) {
                        Action action = createPageChangeAction(pageNumIndex, page);
                        if (action != null) {
                            mReaderManager.getActionManager().notify(action);
                        }
                    }
                }
            }

            mPreviousPageIndex = pageNumIndex;
        } catch (Throwable throwable) {
            // This should never be triggered
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, throwable));
        }
    }

    protected Action createPageChangeAction(int pageNumIndex, BaseReaderPage page) {
        try {
            String pageNumLabel = getPageNumberLabel(pageNumIndex);
            Action action = new Action(Action.ActionName.PAGE_CHANGED, TAG);
            action.addParam(Action.ActionParam.PAGE_NUM_LABEL, pageNumLabel);
            action.addParam(Action.ActionParam.PAGE_NUM, page.getPageNum());
            action.addParam(Action.ActionParam.PAGE_GUID, page.getPageId());

            // set left area button states
            boolean isBookmarked = page.isBookmarked();
            action.addParam(Action.ActionParam.IS_BOOKMARKED, isBookmarked);
            PSConfigItemState.ITEM_STATE isBookmarkedState = PSConfigItemState.ITEM_STATE.DEFAULT;
            if (isBookmarked) {
                isBookmarkedState = PSConfigItemState.ITEM_STATE.ACTIVE;
            }

            boolean isDownloaded = page.isDownloaded();
            action.addParam(Action.ActionParam.IS_DOWNLOADED, isDownloaded);
            PSConfigItemState.ITEM_STATE isDownloadedState = PSConfigItemState.ITEM_STATE.DEFAULT;
            if (isDownloaded) {
                isDownloadedState = PSConfigItemState.ITEM_STATE.ACTIVE;
            }
            PSConfigItemState.ITEM_STATE isFirstPageState = PSConfigItemState.ITEM_STATE.DEFAULT;
            boolean isFirstPage = mPageGroups.isFirstPage(page);
            if (isFirstPage) {
                isFirstPageState = PSConfigItemState.ITEM_STATE.INACTIVE;
            }
            action.addParam(Action.ActionParam.IS_FIRSTPAGE, isFirstPage);

            PSConfigItemState.ITEM_STATE isLastPageState = PSConfigItemState.ITEM_STATE.DEFAULT;
            boolean isLastPage = mPageGroups.isLastPage(page);
            if (isLastPage) {
                isLastPageState = PSConfigItemState.ITEM_STATE.INACTIVE;
            }
            action.addParam(Action.ActionParam.IS_LASTPAGE, isLastPage);
            action.addParam(Action.ActionParam.IS_BOOKMARKED_STATE, isBookmarkedState);
            action.addParam(Action.ActionParam.IS_DOWNLOADED_STATE, isDownloadedState);


            // The first- and last-page states are added only when reader settings exist and the
            // previous and next buttons are hidden. For example, a bookmarked first page always
            // gets IS_FIRSTPAGE true and IS_BOOKMARKED_STATE ACTIVE, but IS_FIRSTPAGE_STATE
            // INACTIVE only with hidden buttons.
            if (mReaderManager.getConfigManager().getReaderSettings() != null && !mReaderManager.getConfigManager().getReaderSettings().showPrevNextBtns) {
                action.addParam(Action.ActionParam.IS_FIRSTPAGE_STATE, isFirstPageState);
                action.addParam(Action.ActionParam.IS_LASTPAGE_STATE, isLastPageState);
            }

            addSectionName(action, page);
            addDefaultParams(action);
            return action;
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }

        // Returns null after reporting an error, and callers skip sending in that case.
        return null;
    }

    //////////////////////////
    // ON PAGE LOADED

    public void onPageLoaded(PageGroup pageGroup, boolean isCurrentPage) {
        try {

            // listener
            if (!mContentLoaded) {
                if (mLoadListener != null) {
                    mLoadListener.loaded();
                }
                mContentLoaded = true;
            }

            // The current group is written through updateCurrentPage. Any other group replaces its
            // entry, found by group id. PAGE_LOADED then carries the group.
            if (isCurrentPage) {
                updateCurrentPage(pageGroup.getPage(), mCurrentPageIndex, pageGroup);
            } else {
                int index = mPageGroups.getIndexForId(pageGroup.getId());
                mPageGroups.set(index, pageGroup);
            }

            // notify
            Action action = new Action(Action.ActionName.PAGE_LOADED, TAG);
            action.addParam(Action.ActionParam.PAGE_CONTENT, pageGroup);
            mReaderManager.getActionManager().notify(action);
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
    }

    //////////////////////////
    // EDITION SECTIONS

    protected Action addSectionName(Action action, BaseReaderPage page) {
        try {
            if (mPageCollection instanceof ReaderEdition) {
                ReaderEdition readerEdition = (ReaderEdition) mPageCollection;
                List<ReaderSection> sections = readerEdition.getSections();
                if (sections != null) {
                    int size = sections.size();
                    String title = "";
                    // Sections are scanned from the last to the first, and the first whose
                    // startPage is at or below the page number wins, which assumes ascending
                    // starts. For example, starts 1, 5 and 12 with page 7 give the section
                    // starting at 5. A page before every start gets "".
                    for (int i = size - 1; i >= 0; i--) {
                        ReaderSection section = sections.get(i);
                        if (page.getPageNum() >= section.startPage) {
                            title = section.name;
                            break;
                        }
                    }
                    action.addParam(Action.ActionParam.SECTION_NAME, title);
                }
            }
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }

        return action;
    }

    protected void handleOverlayClicked(MediaObject mediaObject) {
        try {
            // Passes the edition's lastModified along with the media object.
            mReaderManager.getMediaLoader().loadMediaObject(mediaObject, mPageCollection.getLastModified());
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
    }

    protected void loadAdapter() {
        try {
            // Uses the child fragment manager because page fragments are nested in this fragment.
            mPagesAdapter = new PSPagesAdapter(getChildFragmentManager());
            // listen to page callbacks
            mPagesAdapter.setPageCallback(mPageCallback);
            // Gives page fragments the current edition guid on demand. The guid is read at call
            // time, so it follows collection changes, and it is "" when there is no collection.
            mPagesAdapter.setUniqueIdChecker(new PageFragment.Listener_UniqueIdChecker() {
                @Override
                public String getCurrentUniqueId() {
                    String id = "";
                    try {
                        if (mPageCollection != null) {
                            id = mPageCollection.getEditionGuid();
                        }
                    } catch (Throwable throwable) {
                        // This should never be triggered
                        ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        ex.setInternalException(throwable);
                        ReaderManager.reportError(ex);
                    }

                    return id;
                }
            });
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
    }


    //////////////////////////
    // IViewManager

    @SuppressWarnings ("deprecation")
    @Override
    public void setupArguments(Bundle args) {
        try {
            if (args != null) {
                // Page type defaults to "normal" when the argument is missing. It is left
                // unchanged when there are no arguments.
                mPageType = args.getString("arg_page_type", "normal");
            }

            // check bg color
            if (mBgColor == 0) {
                // default to any currently set one
                String bgColor = mReaderManager.getConfigManager().getReaderBackgroundColor();
                setBackgroundColorValue(bgColor);
            }

            // Force dual is set before force single. When the config requests both, single wins
            // because its setter clears dual.
            setForcedDualPageSpread(mReaderManager.getConfigManager().isForceDoublePageSpread());
            setForcedSinglePageSpread(mReaderManager.getConfigManager().isForceSinglePageSpread());

        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
    }

    @Override
    public void setupComponents() {
        try {

            // vars
            mObservedPages = new ArrayList<>();

            // observe events
            mReaderManager.getActionManager().addObserver(this);

            // retrieve any registered ReaderLoadListener
            mLoadListener = ReaderManager.sReaderLoadListener;

            // set orientation
            mCurrentOrientation = getResources().getConfiguration().orientation;

            // callback
            mPageCallback = new PageCallback() {

                @Override
                public void onOverlayClicked(MediaObject mediaObject) {
                    handleOverlayClicked(mediaObject);
                }

                @Override
                public void onPageLoaded(IContent content) {
                    // Only PageGroup content is handled. It counts as current when the group's
                    // page id matches the current page's id.
                    if (content instanceof PageGroup) {
                        boolean isCurrentPage = false;
                        PageGroup pageGroup = (PageGroup) content;
                        if (mCurrentPage != null) {
                            isCurrentPage = pageGroup.getPage().getId().equals(mCurrentPage.getId());
                        }

                        PSReader.this.onPageLoaded(pageGroup, isCurrentPage);
                    }
                }

                @Override
                public void onPageLoadFailed(Exception exception) {
                    // Page load failures go out as INVALID_PAGES through readerLoadFailure.
                    readerLoadFailure(new ContentException(ContentException.Reason.INVALID_PAGES, TAG, exception));
                }
            };
        } catch (Throwable throwable) {
            // This should never be triggered
            readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, throwable));
        }
    }

    @SuppressWarnings ("deprecation")
    @Override
    public void setupViews(View view) {

        if (view != null) {

            try {
                // ViewPager
                if(mOnPageChangeListener == null) {
                    // Created once and reused. Existing listeners are cleared before it is added,
                    // so setting up the view again does not attach it twice.
                    mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        }

                        @Override
                        public void onPageSelected(int position) {
                            try {
                                // Pager selections count as user changes, so they send
                                // PAGE_CHANGED.
                                onPageChanged(position, true);
                            } catch (Throwable throwable) {
                                // This should never be triggered
                                ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                ex.setInternalException(throwable);
                                ReaderManager.reportError(ex);
                            }
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }
                    };
                }
                mViewPager = (ReaderPager) view.findViewById(R.id.readerPager);
                mViewPager.clearOnPageChangeListeners();
                mViewPager.addOnPageChangeListener(mOnPageChangeListener);

                // check bg color
                setBackgroundColor(this.mBgColor);

            } catch (Throwable throwable) {
                // This should never be triggered
                readerLoadFailure(new ContentException(ContentException.Reason.EXCEPTION, TAG, throwable));
            }
        }
    }

    //////////////////////////
    // ANALYTICS

    public void addDefaultParams(Action action) {
        try {
            // Adds nothing when there is no collection.
            if (mPageCollection != null) {
                action.addParam(Action.ActionParam.EDITION_GUID, mPageCollection.getEditionGuid());
                action.addParam(Action.ActionParam.EDITION_NAME, mPageCollection.getName());
                action.addParam(Action.ActionParam.PUBLICATION_GUID, mPageCollection.getPublicationId());
            }
        } catch (Throwable th) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(th);
            ReaderManager.reportError(ex);
        }
    }

    protected void trackEditionOpened() {

        try {
            // Sends EDITION_OPENED unless a relayout set the skip flag. The flag is then reset, so
            // the skip applies to one call only.
            if (mPageCollection != null && !alreadyTrackedOpening) {

                // report
                Action trackerAction = new Action(Action.ActionName.EDITION_OPENED, TAG);
                addDefaultParams(trackerAction);
                mReaderManager.getActionManager().notify(trackerAction);
            }
            alreadyTrackedOpening = false;
        } catch (Throwable th) {

            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(th);
            ReaderManager.reportError(ex);
        }
    }

    protected void trackEditionClosed() {


        try {
            // Called before the collection is replaced or destroyed, so the outgoing edition's
            // parameters are sent.
            if (mPageCollection != null) {

                // report
                Action trackerAction = new Action(Action.ActionName.EDITION_CLOSED, TAG);
                addDefaultParams(trackerAction);
                mReaderManager.getActionManager().notify(trackerAction);
            }
        } catch (Throwable th) {

            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(th);
            ReaderManager.reportError(ex);
        }
    }


    //////////////////////////
    // UI

    @Override
    public BaseFragment getBaseFragment() {
        return this;
    }

    @Override
    public void enablePageSwipe(boolean enable) {
        try {
            if (mViewPager != null) {
                mViewPager.enablePageSwipe(enable);
            }
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
    }

    protected void bookmarkSavePageAction(Action action) {

        try {
            PSLanguageTranslations languageTranslations = PSLanguageTranslations.getInstance();

            // vars
            String msgStr;
            Action.ActionName action_name = action.getName();
            boolean bookmarkAction = false;
            // The message comes from the action name, with a valid translation taking priority.
            // isBookmark is true only for add and remove bookmark.
            if (action_name.equals(Action.ActionName.ADD_BOOKMARK)) {
                msgStr = getString(R.string.reader_dialog_selectPage_message_bookmark);
                if(languageTranslations != null && PSUtils.isValidString(languageTranslations.dpsDescriptionBookmark)) {
                    msgStr = languageTranslations.dpsDescriptionBookmark;
                }
                bookmarkAction = true;
            } else if (action_name.equals(Action.ActionName.REMOVE_BOOKMARK)) {
                msgStr = getString(R.string.reader_dialog_selectPage_message_bookmark_remove);
                if(languageTranslations != null && PSUtils.isValidString(languageTranslations.dpsDescriptionRemoveBookmark)) {
                    msgStr = languageTranslations.dpsDescriptionRemoveBookmark;
                }
                bookmarkAction = true;
            } else if (action_name.equals(Action.ActionName.DOWNLOAD_PAGE)) {
                msgStr = getString(R.string.reader_dialog_selectPage_message_page_downloaded);
            } else {
                msgStr = getString(R.string.reader_dialog_selectPage_message_page_deleted);
            }

            final boolean isBookmark = bookmarkAction;
            final String msg = msgStr;

            // make sure the PageCollection is available from the ContentManager
            mReaderManager.getContentManager().getEdition(mCurrentPageGroup.getParentId(), (String) null, new IContentManager.IContentListener<PageCollection>() {
                @Override
                public void deliverContent(final PageCollection edition) {
                    try {
                        // In a dual group a dialog asks for the left or right page. The callbacks
                        // read mCurrentPageGroup when tapped, so they act on whatever group is
                        // current at that time.
                        if (mCurrentPageGroup.isDualPage()) {

                            final PageSelectedListener listener = new PageSelectedListener() {
                                @Override
                                public void leftPageSelected() {
                                    try {
                                        // update star
                                        if (mCurrentPageGroup != null) {
                                            mReaderManager.getBookmarkManager().toggleBookmark((ReaderPage) mCurrentPageGroup.getLeft(), edition, isBookmark, null);
                                        }
                                    } catch (Throwable throwable) {
                                        // This should never be triggered
                                        ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                        ex.setInternalException(throwable);
                                        ReaderManager.reportError(ex);
                                    }
                                }

                                @Override
                                public void rightPageSelected() {
                                    try {
                                        // update star
                                        if (mCurrentPageGroup != null) {
                                            mReaderManager.getBookmarkManager().toggleBookmark((ReaderPage) mCurrentPageGroup.getRight(), edition, isBookmark, null);
                                        }
                                    } catch (Throwable throwable) {
                                        // This should never be triggered
                                        ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                        ex.setInternalException(throwable);
                                        ReaderManager.reportError(ex);
                                    }
                                }
                            };

                            // localized labels
                            String leftStr = getString(R.string.left);
                            String rightStr = getString(R.string.right);
                            if(languageTranslations != null) {
                                if(PSUtils.isValidString(languageTranslations.left)) {
                                    leftStr = languageTranslations.left;
                                }
                                if(PSUtils.isValidString(languageTranslations.right)) {
                                    rightStr = languageTranslations.right;
                                }
                            }

                            PSUtils.showSelectPageDialog(getActivity(), msg, leftStr, rightStr, listener, (ViewGroup) getView());

                        } else {
                            // update star
                            mReaderManager.getBookmarkManager().toggleBookmark(mCurrentPageGroup.getPage(), edition, isBookmark, null);
                        }
                    } catch (Throwable throwable) {
                        // This should never be triggered
                        ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        ex.setInternalException(throwable);
                        ReaderManager.reportError(ex);
                    }
                }

                @Override
                public void failed(ContentException exception) {
                    ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                    ex.setInternalException(exception);
                    ReaderManager.reportError(ex);
                }
            });


        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
    }

    protected void sharePageAction(Action action) {

        try {
            Action.ActionName action_name = action.getName();
            // In a dual group a dialog asks which page to share; a single group shares the current
            // page directly. Translations replace the message and the left and right labels when
            // valid.
            if (mCurrentPageGroup.isDualPage()) {

                final PageSelectedListener listener = new PageSelectedListener() {
                    @Override
                    public void leftPageSelected() {
                        try {
                            if (mCurrentPageGroup != null) {
                                doSharePage( mCurrentPageGroup.getLeft());
                            }
                        } catch (Throwable throwable) {
                            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            ex.setInternalException(throwable);
                            ReaderManager.reportError(ex);
                        }
                    }

                    @Override
                    public void rightPageSelected() {
                        try {
                            if (mCurrentPageGroup != null) {
                                doSharePage( mCurrentPageGroup.getRight());
                            }
                        } catch (Throwable throwable) {
                            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            ex.setInternalException(throwable);
                            ReaderManager.reportError(ex);
                        }
                    }
                };

                String msg = getString(R.string.reader_dialog_selectPage_message_share);
                String leftStr = getString(R.string.left);
                String rightStr = getString(R.string.right);
                PSLanguageTranslations languageTranslations = PSLanguageTranslations.getInstance();
                if(languageTranslations != null) {
                    if(PSUtils.isValidString(languageTranslations.dpsDescriptionShare)) {
                        msg = languageTranslations.dpsDescriptionShare;
                    }
                    if(PSUtils.isValidString(languageTranslations.left)) {
                        leftStr = languageTranslations.left;
                    }
                    if(PSUtils.isValidString(languageTranslations.right)) {
                        rightStr = languageTranslations.right;
                    }
                }

                PSUtils.showSelectPageDialog(getActivity(), msg, leftStr, rightStr, listener, (ViewGroup) getView());

            } else {
                if(mCurrentPage != null) {
                    doSharePage( mCurrentPage);
                }
            }

            Log.d(TAG, "Action: " + action_name);
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
    }

    public void doSharePage(BaseReaderPage page) {
        try {
            // Asks the PageFragment at the pager's current item to share. Other fragment types are
            // skipped.
            if (usable()) {
                Fragment fragment = mPagesAdapter.getExistingFragment(mViewPager.getCurrentItem());
                if (fragment instanceof PageFragment) {
                    PageFragment frag = (PageFragment) fragment;
                    frag.sharePage();
                }
            }
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
    }


    protected boolean savePSConfig() {
        // Returns false in this class. onPause saves the reader config only when this returns
        // true.
        return false;
    }

    // Accessor for Reader configuration
    public PSConfigGenericReader getConfig() {
        return mReaderManager.getConfigManager().getReader();
    }

    // Accessor for Floating Menu configuration
    public PSConfigFloatingMenu getConfigFloatingMenu() {
        return mReaderManager.getConfigManager().getReaderFloatingMenu();
    }

    public void readerLoadFailure(ContentException exception) {
        try {
            // A null exception becomes UNKNOWN. The failure goes to the load listener when one is
            // set, and otherwise to the error report.
            ContentException failure = exception;
            if (failure == null) {
                failure = new ContentException(ContentException.Reason.UNKNOWN, TAG);
            }
            if (mLoadListener != null) {
                mLoadListener.failed(failure);
            } else {
                ReaderManager.reportError(failure);
            }
        } catch (Throwable th) {
            // This should never be triggered
            if (mLoadListener != null) {
                // If delivery itself failed, the original failure and an UNKNOWN failure wrapping
                // the new error are both passed on.
                mLoadListener.failed(exception);
                mLoadListener.failed(new ContentException(ContentException.Reason.UNKNOWN, TAG, th));
            } else {
                if (exception != null) {
                    ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                    ex.setInternalException(exception);
                    ReaderManager.reportError(ex);
                }
                ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                ex.setInternalException(th);
                ReaderManager.reportError(ex);
            }
        }
    }

    public void readerLoadFailure() {
        try {
            // Reports an UNKNOWN failure.
            readerLoadFailure(null);
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
    }

    @Override
    public int getVisibility() {
        try {
            View v = getView();
            if (v != null) {
                return v.getVisibility();
            }
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }

        // With no view, GONE is returned.
        return View.GONE; // defaults to gone
    }

    @Override
    public void setVisibility(int visibility) {
        try {
            View v = getView();
            if (v != null) {
                v.setVisibility(visibility);
            }
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
    }

    public void applyFlagSecure(boolean isSecure) {
        try {
            // Adds FLAG_SECURE only when it is requested and not yet set; the flag is never
            // removed here.
            boolean changed = false;
            Window win = getActivity().getWindow();
            WindowManager winMan = getActivity().getWindowManager();
            int flags = win.getAttributes().flags;

            // only adds the flag; an already set flag is left untouched
            if (isSecure && ((flags & WindowManager.LayoutParams.FLAG_SECURE) == 0)) {
                changed = true;
                win.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }

            // do this only if changing something
            if (changed && ViewCompat.isAttachedToWindow(win.getDecorView())) {
                winMan.removeViewImmediate(win.getDecorView());
                winMan.addView(win.getDecorView(), win.getAttributes());
            }
        } catch (Throwable throwable) {
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
    }

    @Override
    public void setBackgroundColorValue(String hex) {
        try {
            // An unparseable string throws inside parseColor, so the error is reported and the
            // stored color stays as it was.
            int colourInt = Color.parseColor(hex);
            setBackgroundColorValue(colourInt);
        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
    }

    @Override
    public void setBackgroundColorValue(int bgColor) {

        // Only stores the value. setupViews applies it to the pager.
        mBgColor = bgColor;
    }

    public void setBackgroundColor(int bgColor) {
        try {
            // Does nothing until the pager exists.
            if (mViewPager != null) {
                mViewPager.setBackgroundColor(bgColor);
            }

        } catch (Throwable throwable) {
            // This should never be triggered
            ContentException ex = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ex.setInternalException(throwable);
            ReaderManager.reportError(ex);
        }
    }

    @Override
    public String getPageType() {
        return mPageType;
    }

    @Override
    public void setPageType(String pageType) {
        mPageType = pageType;
    }

    @Override
    public ContentOptions getContentOptions() {
        return mContentOptions;
    }

    @Override
    public void setContentOptions(ContentOptions contentOptions) {

        // Replaces the options used by the next collection load and restore, including any page
        // number still unread.
        mContentOptions = contentOptions;
    }

}
