/*
 * The chosen flag is flipped on the given page object first, so the content manager stores the new
 * value. Observers hear about the change only after updatePage succeeds. A failure goes to the
 * listener alone, and no action is sent.
 */
package com.sollario.reader_sdk.component.bookmarks;

import android.app.Application;

import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionManager;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.content.IPathManager;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.PageCollection;

/**
 * Toggles a page's bookmark flag (isBookmark: a bookmark action) or else its saved (downloaded)
 * flag, stores the page, and tells the observers (BOOKMARK_ADDED / BOOKMARK_REMOVED or PAGE_SAVED /
 * PAGE_DELETED with the page and edition guids).
 */
public class PSBookmarkManager implements IBookmarkManager {

    private static final String TAG = "PS_" + PSBookmarkManager.class.getSimpleName();

    private final Application mApplication;
    /**
     * Stores the page once its flag has changed.
     */
    private final IContentManager mContentManager;
    private final IPathManager mPathManager;
    /**
     * Receives the bookmark or saved-page action after a successful store.
     */
    private final IActionManager mActionManager;

    public PSBookmarkManager(Application application, IContentManager contentManager, IPathManager pathManager, IActionManager actionManager) {
        mApplication = application;
        mContentManager = contentManager;
        mPathManager = pathManager;
        mActionManager = actionManager;
    }

    @Override
    public void toggleBookmark(final BaseReaderPage page, final PageCollection edition, final boolean isBookmark, final IContentManager.IContentListener<BaseReaderPage> listener) {
        // Holds the flag's new value after the flip, and it picks the action name. For example,
        // isBookmark true on a page that is not bookmarked gives set true and BOOKMARK_ADDED.
        final boolean set;
        final Action.ActionName name;
        if (isBookmark) {
            // page must not be null, since it is read here before anything else. edition may be
            // null.
            set = !page.isBookmarked();
            page.setIsBookmarked(set);
            name = set ? Action.ActionName.BOOKMARK_ADDED : Action.ActionName.BOOKMARK_REMOVED;
        } else {
            set = !page.isDownloaded();
            page.setIsDownloaded(set);
            name = set ? Action.ActionName.PAGE_SAVED : Action.ActionName.PAGE_DELETED;
        }
        mContentManager.updatePage(page, new IContentManager.IContentListener<BaseReaderPage>() {
            @Override
            public void deliverContent(BaseReaderPage content) {
                Action action = new Action(name, TAG);
                action.addParam(Action.ActionParam.PAGE_GUID, page.getId());
                // Falls back to the page's own edition guid when no edition is given.
                action.addParam(Action.ActionParam.EDITION_GUID, edition != null ? edition.getEditionGuid() : page.getEditionGuid());
                mActionManager.notify(action);
                if (listener != null) {
                    // Delivers the same page object that was passed in, not the content the store
                    // returned.
                    listener.deliverContent(page);
                }
            }

            @Override
            public void failed(ContentException exception) {
                if (listener != null) {
                    listener.failed(exception);
                }
            }
        });
    }
}
