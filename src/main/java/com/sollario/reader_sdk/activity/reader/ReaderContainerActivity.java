/*
 * loadContent works out what to read from the starting intent. It takes an edition object from the
 * courier manager, otherwise a list of page ids loaded from the database, otherwise it reports an
 * error. showReader then commits the reader fragment synchronously, builds both nav bars and
 * registers the screen with the action manager, which onDestroy undoes. handleAction fills the
 * page browser from the reader's page collection and current page.
 */
package com.sollario.reader_sdk.activity.reader;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.activity.CustomToolbarActivity;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionListener;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.PageGroups;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.reader.PSReaderLoader;
import com.sollario.reader_sdk.fragment.pagebrowser.PSPageBrowserFragment;
import com.sollario.reader_sdk.fragment.reader.PSEditionReader;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen the reader opens in (started by PSReaderLoader). ReaderManager counts these screens
 * and takes the first one as its parent. It shows a PSEditionReader, between the reader's header
 * and footer nav bars, with the edition handed over by the courier manager, or with the pages
 * whose ids it was given. The reader's TOGGLE_PAGEBROWSER action opens or closes its page browser.
 */
public class ReaderContainerActivity extends CustomToolbarActivity implements IActionListener {

    private static final String TAG = "PS_" + ReaderContainerActivity.class.getSimpleName();
    /**
     * The tags under which the reader and page browser are committed and later looked up. Holding
     * no references, the screen reaches its fragments only through these tags.
     */
    private static final String READER_TAG = "reader";
    private static final String PAGE_BROWSER_TAG = "pageBrowser";

    @Override
    public int getLayout() {
        return R.layout.ps_toolbar_container;
    }

    /** The reader shown, or null before the edition is known. */
    public PSEditionReader getReader() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(READER_TAG);
        return fragment instanceof PSEditionReader ? (PSEditionReader) fragment : null;
    }

    @Override
    public void loadContent() {
        try {
            // a recreated screen gets its reader back from the fragment manager
            if (getReader() != null || mReaderManager == null) {
                // Without a reader manager there is no courier or content manager, so nothing
                // loads and no error is raised.
                return;
            }
            ContentOptions options = getIntent().getParcelableExtra(PSReaderLoader.EXTRA_OPTIONS);
            // Missing options fall back to defaults. The final copy is the one the database
            // callback captures.
            final ContentOptions readerOptions = options != null ? options : new ContentOptions();
            Object edition = mReaderManager.getCourierManager().obtainObjectFromIntent(getIntent(), PSReaderLoader.EXTRA_EDITION);
            List<String> pageIds = getIntent().getStringArrayListExtra(PSReaderLoader.EXTRA_PAGE_IDS);
            // An edition in the intent takes precedence. Page ids are only used when the edition
            // is absent or of another type.
            if (edition instanceof ReaderEdition) {
                showReader((ReaderEdition) edition, readerOptions);
            } else if (pageIds != null && !pageIds.isEmpty()) {
                mReaderManager.getContentManager().getPageListFromDb(pageIds, readerOptions, new IContentManager.IContentListListener<List<? extends BaseReaderPage>>() {
                    @Override
                    public void deliverContent(List<? extends BaseReaderPage> pages) {
                        // A null or empty result counts as a failure, so a reader is never built
                        // over no pages.
                        if (pages == null || pages.isEmpty()) {
                            failed(new ContentException(ContentException.Reason.INVALID_PAGES, TAG));
                            return;
                        }
                        // Builds an edition over just the loaded pages. Its id is the first page's
                        // edition guid and its page count is the list size, so 3 pages give 3.
                        ReaderEdition edition = new ReaderEdition();
                        edition.setId(pages.get(0).getEditionGuid());
                        edition.setPages(new ArrayList<>(pages));
                        // grouped: the reader shows these pages, not the whole edition of their guid
                        edition.setPageGroups(new PageGroups(pages));
                        edition.setPageCount(pages.size());
                        // Posted through mUiHandler instead of being called inside the listener,
                        // so the fragment work runs on that handler's thread.
                        mUiHandler.post(() -> showReader(edition, readerOptions));
                    }

                    @Override
                    public void failed(ContentException exception) {
                        onContentException(exception);
                    }
                });
            } else {
                onContentException(new ContentException(ContentException.Reason.INVALID_EDITION, TAG));
            }
        } catch (Throwable e) {
            onContentException(e);
        }
    }

    protected void showReader(ReaderEdition edition, ContentOptions options) {
        // A commit after the state is saved would throw, and a finishing screen needs no reader,
        // so both cases return silently.
        if (isFinishing() || getSupportFragmentManager().isStateSaved()) {
            return;
        }
        // Only an edition that has no articles but does have a popup list url starts the download.
        if (edition.getArticles() == null && !TextUtils.isEmpty(edition.getPopupListUrl())) {
            // the edition's articles (its popup list) arrive while its pages show; OPEN_POPUP waits
            // for this download of the additional url
            options.additionalUrl = edition.getPopupListUrl();
            mReaderManager.getContentManager().getEditionArticlesOnly(edition, new IContentManager.IContentListener<PageCollection>() {
                @Override
                public void deliverContent(PageCollection withArticles) {
                }

                @Override
                public void failed(ContentException exception) {
                    // A failed download is reported, but the reader is still shown.
                    ReaderManager.reportError(exception);
                }
            });
        }
        PSEditionReader reader = new PSEditionReader();
        Bundle args = new Bundle();
        // A null or empty page type in the options becomes "normal".
        args.putString("arg_page_type", !TextUtils.isEmpty(options.pageType) ? options.pageType : "normal");
        reader.setArguments(args);
        reader.setContentOptions(options);
        reader.setPageCollection(edition);
        // commitNow makes the reader findable by getReader at once, before the nav bars and the
        // action observer rely on it.
        getSupportFragmentManager().beginTransaction().replace(R.id.contentView, reader, READER_TAG).commitNow();
        setupNavBar(getConfigNavBar(), true);
        setupFooterNavBar(getConfigFooterNavBar(), true);
        // Registered only once a reader exists, so actions arrive only when there is a reader to
        // act on.
        mReaderManager.getActionManager().addObserver(this);
    }

    @Override
    protected void onDestroy() {
        if (mReaderManager != null) {
            // Undoes the registration made in showReader. The null check covers screens that never
            // had a manager.
            mReaderManager.getActionManager().removeObserver(this);
        }
        super.onDestroy();
    }

    /** TOGGLE_PAGEBROWSER adds the page browser over the reader, on the reader's pages, or removes it. */
    @Override
    public boolean handleAction(Action action) {
        PSEditionReader reader = getReader();
        // Other actions, a missing reader or a saved state all return false without touching any
        // fragment.
        if (action == null || action.getName() != Action.ActionName.TOGGLE_PAGEBROWSER || reader == null || getSupportFragmentManager().isStateSaved()) {
            return false;
        }
        Fragment shown = getSupportFragmentManager().findFragmentByTag(PAGE_BROWSER_TAG);
        // Toggle: an existing browser is removed and nothing new is built.
        if (shown != null) {
            getSupportFragmentManager().beginTransaction().remove(shown).commitNow();
            return true;
        }
        PSPageBrowserFragment<BaseReaderPage> browser = new PSPageBrowserFragment<>();
        // Page ids in the collection's page order, which the browser gets as its page strings.
        ArrayList<String> pageIds = new ArrayList<>();
        for (BaseReaderPage page : reader.getPageCollection().getPages()) {
            pageIds.add(page.getPageId());
        }
        browser.setPageStrings(pageIds);
        // Sections are optional and are copied into a new list when present.
        if (reader.getPageCollection().getSections() != null) {
            browser.setSections(new ArrayList<>(reader.getPageCollection().getSections()));
        }
        browser.setReaderEdition(reader.getPageCollection());
        browser.setCurrentPageGroup(new PageGroup(reader.getCurrentPage()));
        // Committed immediately, so the next TOGGLE_PAGEBROWSER finds it by tag and removes it.
        getSupportFragmentManager().beginTransaction().add(R.id.pageBrowserContainer, browser, PAGE_BROWSER_TAG).commitNow();
        return true;
    }
}
