/*
 * Base fragment for one reader page that first resolves a PageGroup, either the one already held
 * in mContent or one fetched from the database by mContentId through loadPage and getPage, then
 * gets that page's SimpleContent from the content manager and attaches it to mContent. The work
 * runs as a task submitted to PSThreadManager's page-process queue after checkValidUniqueId
 * agrees, and the returned Future is kept so onDestroy can cancel it. Failure paths in the load
 * chain route to an onPageLoadFailed overload, which shows the error card, calls the reportError
 * hook and tells mPageCallback. Changes to the progress bar and error card are posted through
 * mUIHandler, so they can be requested from the load task. Subclasses supply the page type, unique
 * id, the no-argument loadContent entry point, and the print and share actions.
 */
package com.sollario.reader_sdk.fragment.page;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.listener.PageCallback;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.SimpleContent;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.component.viewholders.ErrorCardVH;
import com.sollario.reader_sdk.fragment.ActionContentFragment;
import com.sollario.reader_sdk.util.PSUtils;

import java.io.File;
import java.util.concurrent.Future;

public abstract class PageFragment extends ActionContentFragment<PageGroup> {

    /**
     * Used as the source tag of every ContentException this class builds.
     */
    static final String TAG = "PS_" + PageFragment.class.getSimpleName();
    protected FrameLayout mErrorContainer;
    protected ErrorCardVH mErrorCardVH;
    /**
     * Told about success in onPageContentLoaded and about failure in onPageLoadFailed; when it is
     * null, nobody outside is told.
     */
    public PageCallback mPageCallback;
    /**
     * When set, its current id must match getUniqueId (ignoring case) before a load is submitted;
     * when null, loads always proceed.
     */
    public Listener_UniqueIdChecker mUniqueIdChecker;
    private ProgressBar mProgressBar;
    private Runnable mPageRunnable;
    /**
     * Handle of the submitted load task: set in loadContent, cleared in loadCompleted, and
     * cancelled in onDestroy.
     */
    private Future<?> mPageProcessFuture;


    /**
     * @return page type
     */
    @Override
    public abstract String getPageType();

    /**
     * @return unique identifier used to look up the page.
     */
    protected abstract String getUniqueId();

    /**
     * Called from onActivityCreated to load the content.
     */
    @Override
    public abstract void loadContent();

    public abstract void loadPageContent(File file);

    /**
     * Hook called by onPageLoadFailed on every failure, after the error card is requested and
     * before mPageCallback is told; the base version drops the error.
     */
    protected void reportError(ContentException e) {
        //Overridden by subclasses
    }

    /**
     * Called when the error card is tapped.
     */
    protected void onErrorCardTapped(View view) {
    }

    @Override
    public void onDestroy() {
        try {
            if (mPageProcessFuture != null) {
                // cancel(true) also interrupts the task if it is running.
                mPageProcessFuture.cancel(true);
            }
            mHandler.removeCallbacks(mPageRunnable);
            // Clearing the reference turns progress-bar runnables that were posted earlier into
            // no-ops, because they check for null before touching the view.
            mProgressBar = null;
        } catch (Throwable e) {
            ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Catches what the subclass's loadContent throws so that activity creation goes on and
            // the error is only reported.
            loadContent();
        } catch (Throwable e) {
            ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            if (mErrorCardVH != null) {
                mErrorCardVH.onConfigurationChanged(newConfig);
            }
        } catch (Throwable e) {
            ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    public String getFullPath(String base, String extension) {
        return Uri.withAppendedPath(Uri.parse(base), extension).getPath();
    }

    /**
     * Method to load the content thats being viewed at the moment. Typically called when swiping onto a page
     * or orientation has changed.
     *
     * @param listener
     */
    protected void loadContent(IContentManager.IContentListener<PageGroup> listener) {
        try {
            // The bar shown here is hidden in this class only by onPageContentLoaded, so the
            // failure paths leave it visible beside the error card.
            showProgressBar();

            // False only when both ids are non-empty and differ; then nothing is submitted and the
            // failure below runs at once.
            boolean canProceed = checkValidUniqueId();

            if (canProceed) {
                // The choice of source is made inside the task, so mContent and mContentId are
                // read when the task runs, not when it is submitted.
                mPageProcessFuture = PSThreadManager.getInstance().submitPageProcessTask(new Runnable() {
                    @Override
                    public void run() {

                        // Order of sources: a PageGroup already held wins, then a lookup by
                        // mContentId, and with neither the load fails with INVALID_PAGES.
                        if (mContent != null) {
                            loadPageContent(mContent, listener);
                        } else if (!TextUtils.isEmpty(mContentId)) {
                            loadPage(mContentId, new IContentManager.IContentListener<PageGroup>() {
                                @Override
                                public void deliverContent(final PageGroup pageGroup) {
                                    try {
                                        if (pageGroup != null) {
                                            // Stored before loading because the content callbacks
                                            // in loadPageContent attach the page content to
                                            // mContent, not to the group passed in.
                                            mContent = pageGroup;
                                            loadPageContent(mContent, listener);
                                        } else {
                                            ContentException exception = new ContentException(ContentException.Reason.INVALID_PAGES, TAG);
                                            exception.setInternalException(new Exception("Failed to deliver content"));
                                            onPageLoadFailed(exception);
                                        }
                                    } catch (Throwable e) {
                                        ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                                    }
                                }

                                @Override
                                public void failed(final ContentException exception) {
                                    try {
                                        onPageLoadFailed(exception);
                                    } catch (Throwable e) {
                                        ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                                    }
                                }
                            });
                        } else {
                            //Unable to load content
                            ContentException exception = new ContentException(ContentException.Reason.INVALID_PAGES, TAG);
                            exception.setInternalException(new Exception("Content ID is null or empty"));
                            onPageLoadFailed(exception);
                        }
                    }
                });
            } else {
                ContentException exception = new ContentException(ContentException.Reason.INVALID_PAGES, TAG);
                // canProceed is always false in this branch, so the message always reads
                // "canProceed:false".
                exception.setInternalException(new Exception("canProceed:" + canProceed));
                onPageLoadFailed(exception);
            }
        } catch (Throwable e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * Method to load the content for a single page. Typically called to fetch the content for a page.
     *
     * @param pageGroup
     * @param pageContentListener
     */
    public void getPageContent(final PageGroup pageGroup, final IContentManager.IContentListener<SimpleContent<?>> pageContentListener) {
        try {
            // A null pageGroup throws here and ends in onPageLoadFailed(Throwable), which also
            // reports the error to ReaderManager.
            BaseReaderPage page = pageGroup.getPage();
            if (page != null) {
                //Check if we already have and SimpleContent object
                SimpleContent<?> pageContent = page.getPageContent();
                // Wraps the caller's listener so that an exception thrown inside it is reported
                // here instead of reaching the content manager.
                IContentManager.IContentListener<SimpleContent<?>> listener = new IContentManager.IContentListener<SimpleContent<?>>() {
                    @Override
                    public void deliverContent(SimpleContent<?> pageContent) {
                        try {
                            if (pageContentListener != null) {
                                pageContentListener.deliverContent(pageContent);
                            }
                        } catch (Throwable e) {
                            ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                        }
                    }

                    @Override
                    public void failed(ContentException exception) {
                        try {
                            if (pageContentListener != null) {
                                pageContentListener.failed(exception);
                            }
                        } catch (Throwable e) {
                            ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                        }
                    }
                };

                // A cached page content is handed straight to the caller's listener on the current
                // thread, without the wrapper; with a null listener, nothing happens at all.
                if (pageContent == null) {
                    //Get page content via content manager
                    mReaderManager.getContentManager().getPageContent(pageGroup.getPage(), getPageType(), listener);
                } else if (pageContentListener != null) {
                    pageContentListener.deliverContent(pageContent);
                }
            } else {
                ContentException exception = new ContentException(ContentException.Reason.INVALID_PAGES, TAG);
                exception.setInternalException(new Exception("getPageContent: page content is null"));
                onPageLoadFailed(exception);
            }
        } catch (Throwable e) {
            onPageLoadFailed(e);
        }
    }

    /**
     * Load content contained inside a page.
     *
     * @param content
     * @param contentListener
     */
    public void loadPageContent(PageGroup content, IContentManager.IContentListener<PageGroup> contentListener) {
        try {
            // The parameter is already typed PageGroup, so this is false only for null, which then
            // fails with INVALID_PAGES.
            if (content instanceof PageGroup) {
                getPageContent(content, new IContentManager.IContentListener<SimpleContent<?>>() {
                    @Override
                    public void deliverContent(SimpleContent<?> pageContent) {
                        try {
                            // Content is attached to mContent rather than to the content argument,
                            // so the result is only correct when the caller passes mContent, as
                            // loadContent does.
                            if (pageContent != null && mContent != null) {
                                // A true result from addContent sends the updated page to the
                                // content manager's insertPage with no listener; a false result
                                // skips that.
                                boolean didDeliver = mContent.addContent(pageContent);
                                if (didDeliver) {
                                    mReaderManager.getContentManager().insertPage(mContent.getPage(), null);
                                }
                                // The listener receives mContent whether or not addContent
                                // reported a change.
                                if (contentListener != null) {
                                    contentListener.deliverContent(mContent);
                                }
                            } else {
                                // Reached when either the delivered content or mContent is null,
                                // giving reason UNKNOWN.
                                onPageLoadFailed(new ContentException(ContentException.Reason.UNKNOWN, TAG));
                            }
                        } catch (Throwable e) {
                            ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                        }
                    }

                    @Override
                    public void failed(ContentException exception) {
                        try {
                            //Lets try again if last modified is present
                            if ((mContent.getLeft() != null && mContent.getLeft().getUrl().contains("lm")) || (mContent.getRight() != null && mContent.getRight().getUrl().contains("lm"))) {
                                // Retried only when stripping took something out of a URL;
                                // otherwise the same request would fail again without end.
                                boolean stripped = false;

                                if (mContent.getLeft() != null) {
                                    // The page's last-modified timestamp is turned into a date
                                    // string, which stripLastModified then takes out of the URL;
                                    // stripped is true only if the URL text changed.
                                    String lmLeft = PSUtils.convertTimeStampToDate(mContent.getLeft().getLastModified());
                                    String leftUrl = PSUtils.stripLastModified(mContent.getLeft().getUrl(), lmLeft);
                                    stripped = !TextUtils.equals(leftUrl, mContent.getLeft().getUrl());
                                    mContent.getLeft().setUrl(leftUrl);
                                }

                                if (mContent.getRight() != null) {
                                    String lmRight = PSUtils.convertTimeStampToDate(mContent.getRight().getLastModified());
                                    String rightUrl = PSUtils.stripLastModified(mContent.getRight().getUrl(), lmRight);
                                    // The |= keeps a change made on the left side, so a change on
                                    // either side is enough to retry.
                                    stripped |= !TextUtils.equals(rightUrl, mContent.getRight().getUrl());
                                    mContent.getRight().setUrl(rightUrl);
                                }

                                if (stripped) {
                                    // The retry reuses loadPageContent with the rewritten URLs; if
                                    // it fails again, it is retried only when stripping changes a
                                    // URL once more.
                                    loadPageContent(mContent, contentListener);
                                } else {
                                    onPageLoadFailed(exception);
                                }
                            } else {
                                onPageLoadFailed(exception);
                            }
                        } catch (Throwable e) {
                            ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                        }
                    }
                });
            } else {
                ContentException exception = new ContentException(ContentException.Reason.INVALID_PAGES, TAG);
                exception.setInternalException(new Exception("content is not a pagegroup"));
                onPageLoadFailed(exception);
            }
        } catch (Throwable e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    @Override
    public void loadCompleted() {
        super.loadCompleted();
        // Once the Future is cleared, onDestroy has no finished task left to cancel.
        mPageProcessFuture = null;
    }

    /**
     * Success path: notify mPageCallback, hide the progress bar, then mark the load completed,
     * which clears the Future.
     */
    public void onPageContentLoaded(IContent content) {
        try {
            if (mPageCallback != null) {
                mPageCallback.onPageLoaded(content);
            }
            hideProgressBar();
            loadCompleted();
        } catch (Throwable e) {
            ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    public void onPageLoadFailed(final ContentException exception) {
        try {
            onPageLoadFailed(exception, true);
        } catch (Throwable e) {
            ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * A null exception is replaced with UNKNOWN, so reportError and the callback always receive an
     * exception object.
     */
    public void onPageLoadFailed(ContentException exception, boolean showErrorCard) {
        try {
            if (exception == null) {
                exception = new ContentException(ContentException.Reason.UNKNOWN, TAG);
            }

            if (showErrorCard) {
                showErrorCard();
            }
            reportError(exception);

            if (mPageCallback != null) {
                mPageCallback.onPageLoadFailed(exception);
            }
        } catch (Throwable e1) {
            //Something has gone really wrong here, shout failure to the callback
            if (mPageCallback != null)
                mPageCallback.onPageLoadFailed(exception);
        }
    }

    /**
     * Unlike the other overloads, this one sends the error to ReaderManager first and then takes
     * the normal path with the card shown.
     */
    public void onPageLoadFailed(Throwable throwable) {
        try {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG, throwable);
            ReaderManager.reportError(exception);

            onPageLoadFailed(exception);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void onPageLoadFailed() {
        try {
            // The null literal resolves to the ContentException overload as the more specific
            // type, so this ends as an UNKNOWN failure with the error card shown.
            onPageLoadFailed(null);
        } catch (Throwable e) {
            ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * Fetches the page from the database and delivers it wrapped in a PageGroup.
     */
    public void getPage(final String pageId, final IContentManager.IContentListener<PageGroup> pageListener) {
        try {
            // When usable() is false, nothing happens: the listener is never called and no failure
            // is raised.
            if (usable()) {
                ContentOptions contentOptions = new ContentOptions();
                contentOptions.pageType = getPageType();
                contentOptions.pageId = pageId;

                // The database lookup is keyed by getUniqueId together with this fragment's page
                // type and the requested page id.
                mReaderManager.getContentManager().getPageFromDb(getUniqueId(), contentOptions, new IContentManager.IContentListener<BaseReaderPage>() {
                    @Override
                    public void deliverContent(BaseReaderPage baseReaderPage) {
                        try {
                            if (baseReaderPage != null) {
                                PageGroup pageGroup = new PageGroup(baseReaderPage);
                                if (pageListener != null) {
                                    pageListener.deliverContent(pageGroup);
                                }
                            } else {
                                if (pageListener != null) {
                                    // A missing page fails with INVALID_ARTICLES, not the
                                    // INVALID_PAGES used elsewhere in this class.
                                    pageListener.failed(new ContentException(ContentException.Reason.INVALID_ARTICLES, TAG));
                                }
                            }
                        } catch (Throwable e) {
                            ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                        }
                    }

                    @Override
                    public void failed(ContentException exception) {
                        try {
                            if (pageListener != null) {
                                pageListener.failed(exception);
                            }
                        } catch (Throwable e) {
                            ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                        }
                    }
                });
            }
        } catch (Throwable e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    @Override
    public void setupViews(View rootView) {
        super.setupViews(rootView);
        try {
            // Either view may be absent from the layout: a missing progress bar turns show and
            // hide into no-ops, and the error card holder is built only when the container exists.
            mProgressBar = rootView.findViewById(R.id.progress_bar);

            mErrorContainer = rootView.findViewById(R.id.error_container);
            if (mErrorContainer != null) {
                // Tapping the container calls onErrorCardTapped, the refresh action reruns
                // loadContent, and the dismiss action hides the card.
                mErrorContainer.setOnClickListener(this::onErrorCardTapped);
                View.OnClickListener onErrorCardRefreshedListener = this::onErrorCardRefreshed;
                View.OnClickListener onErrorCardDismissListener = this::onErrorCardDismissed;

                mErrorCardVH = createErrorCardVH(mErrorContainer, onErrorCardRefreshedListener, onErrorCardDismissListener);
                mErrorCardVH.setupErrorCard();
            }

            // Shown during view setup so the bar is already up before onActivityCreated starts the
            // load.
            showProgressBar();
        } catch (Throwable e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * Override to supply a different error card; it gets the container plus the refresh and
     * dismiss actions.
     */
    protected ErrorCardVH createErrorCardVH(ViewGroup errorContainer, View.OnClickListener refreshListener, View.OnClickListener dismissListener) {
        return new ErrorCardVH(errorContainer, refreshListener, dismissListener);
    }

    protected void onErrorCardRefreshed(View view) {
        try {
            // Calls the subclass's no-argument loadContent; the card is not hidden here.
            loadContent();
        } catch (Throwable e) {
            ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    protected void onErrorCardDismissed(View view) {
        try {
            if (usable()) {
                hideErrorCard();
            }
        } catch (Throwable e) {
            ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    protected void hideErrorCard() {
        try {
            if (usable()) {
                // usable() is checked both before posting and inside the runnable, because the
                // fragment can stop being usable before the post runs.
                if (mUIHandler != null) {
                    mUIHandler.post(() -> {
                        try {
                            if (usable() && mErrorContainer != null) {
                                if (mErrorContainer.getVisibility() != View.GONE) {
                                    mErrorContainer.setVisibility(View.GONE);
                                }
                            }
                        } catch (Throwable e) {
                            ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                        }
                    });
                }
            }
        } catch (Throwable e) {
            ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    protected void showErrorCard() {
        try {
            if (usable()) {
                if (mUIHandler != null) {
                    mUIHandler.post(() -> {
                        try {
                            if (usable() && mErrorContainer != null) {
                                // Visibility is only set when it differs from the target, here and
                                // in hideErrorCard.
                                if (mErrorContainer.getVisibility() != View.VISIBLE) {

                                    mErrorContainer.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (Throwable e) {
                            ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                        }
                    });
                }
            }
        } catch (Throwable e) {
            ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    protected void hideProgressBar() {
        try {
            // Only the hide path checks usable() before posting; inside the runnable, both show
            // and hide check only that mProgressBar is not null, which onDestroy clears.
            if (usable()) {
                if (mUIHandler != null) {
                    mUIHandler.post(() -> {
                        try {
                            if (mProgressBar != null) {
                                mProgressBar.setVisibility(View.GONE);
                            }
                        } catch (Throwable e) {
                            ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                        }
                    });
                }
            }
        } catch (Throwable e) {
            // Failures while toggling the progress bar are passed with showErrorCard false, so
            // they do not bring up the error card.
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
        }
    }

    protected void showProgressBar() {
        try {
            if (mUIHandler != null) {
                mUIHandler.post(() -> {
                    try {
                        if (mProgressBar != null) {
                            mProgressBar.setVisibility(View.VISIBLE);
                        }
                    } catch (Throwable e) {
                        ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                    }
                });
            }
        } catch (Throwable throwable) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, throwable), false);
        }
    }

    public abstract void printPage(SimpleContent<?> pageContent);

    /**
     * Prints the page's current content, which can be null before getPageContent has filled it;
     * printPage(SimpleContent) then receives null.
     */
    public void printPage() {
        try {
            if (mContent != null) {
                if (mContent.getPage() != null) {
                    printPage(mContent.getPage().getPageContent());
                } else {
                    ContentException exception = new ContentException(ContentException.Reason.INVALID_PAGES, TAG);
                    exception.setInternalException(new Exception("Page is null when trying to print"));
                    onPageLoadFailed(exception);
                }
            } else {
                ContentException exception = new ContentException(ContentException.Reason.INVALID_PAGES, TAG);
                exception.setInternalException(new Exception("Content is null when trying to print"));
                onPageLoadFailed(exception);
            }
        } catch (Throwable e) {
            ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    public abstract void sharePage(PageGroup pageGroup);

    public void sharePage() {
        try {
            if (mContent != null) {
                if (mContent.getPage() != null) {
                    // The whole group is shared, not only the page content as in printPage.
                    sharePage(mContent);
                } else {
                    ContentException exception = new ContentException(ContentException.Reason.INVALID_PAGES, TAG);
                    exception.setInternalException(new Exception("Page is null when trying to share"));
                    onPageLoadFailed(exception);
                }
            } else {
                ContentException exception = new ContentException(ContentException.Reason.INVALID_PAGES, TAG);
                exception.setInternalException(new Exception("Content is null when trying to share"));
                onPageLoadFailed(exception);
            }
        } catch (Throwable e) {
            ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    @Override
    protected String getItemId() {
        try {
            if (mContent != null) {
                IContent contentLeft = mContent.getLeft();
                if (contentLeft != null) {
                    String contentId = contentLeft.getId();

                    if (mContent.hasBoth()) {
                        IContent contentRight = mContent.getRight();
                        //Join both page ids with a separator
                        if (contentRight != null) {
                            contentId = PSUtils.insertSeparator(contentId, contentRight.getId());
                        }
                        return contentId;
                    }
                }
            }
        } catch (Throwable e) {
            ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
        return super.getItemId();
    }

    @Override
    public boolean update(PageGroup content) {
        // Reloads only when the parent's update reports a change: first updateOrientation, then
        // loadContent.
        boolean changedFlag = super.update(content);
        if (changedFlag) {
            try {
                updateOrientation();
                loadContent();
            } catch (Throwable e) {
                ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
            }
        }
        return changedFlag;
    }

    public void loadPage(String pageid, IContentManager.IContentListener<PageGroup> pageListener) {
        try {
            // An empty id does nothing and the listener is never called, which is why loadContent
            // checks mContentId first.
            if (!TextUtils.isEmpty(pageid)) {
                getPage(pageid, new IContentManager.IContentListener<PageGroup>() {
                    @Override
                    public void deliverContent(PageGroup pageGroup) {
                        try {
                            if (pageListener != null) {
                                pageListener.deliverContent(pageGroup);
                            }
                        } catch (Throwable e) {
                            ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                        }
                    }

                    @Override
                    public void failed(ContentException exception) {
                        try {
                            if (pageListener != null) {
                                pageListener.failed(exception);
                            }
                        } catch (Throwable e) {
                            ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                        }
                    }
                });
            }
        } catch (Throwable e) {
            ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    public void updateOrientation() {
        try {
            // The configuration is read but not used; only a failure to read it has an effect.
            getResources().getConfiguration();
        } catch (Throwable e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
        }
    }

    protected boolean checkValidUniqueId() {
        // Defaults to true, so with no checker, an empty id on either side, or an exception, the
        // load goes ahead; "ED1" against "ed1" proceeds, while "ED1" against "ED2" blocks.
        boolean canProceed = true;
        try {
            if (mUniqueIdChecker != null) {
                String currentEditionId = mUniqueIdChecker.getCurrentUniqueId();
                String fragmentEditionId = getUniqueId();

                if (!TextUtils.isEmpty(currentEditionId) && !TextUtils.isEmpty(fragmentEditionId)) {
                    if (!currentEditionId.equalsIgnoreCase(fragmentEditionId)) {
                        canProceed = false;
                    }
                }
            }
        } catch (Throwable e) {
            ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
        return canProceed;
    }

    /**
     * Supplies the unique id that checkValidUniqueId compares with this fragment's own id.
     */
    public interface Listener_UniqueIdChecker {
        String getCurrentUniqueId();
    }
}
