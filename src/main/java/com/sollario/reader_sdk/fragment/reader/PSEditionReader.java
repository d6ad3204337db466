package com.sollario.reader_sdk.fragment.reader;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.PageGroups;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader of an edition's pages (ReaderContainerActivity). Its popups are the edition's
 * articles; one opens in a reader of its own, over this one.
 */
public class PSEditionReader extends PSReader<ReaderEdition> {

    @Override
    protected PageGroups getPopups() {
        // Null while no edition is set.
        return mPageCollection != null ? mPageCollection.getArticles() : null;
    }

    @Override
    protected void openPopupsList(BaseReaderPage parentPage) {
        // Every article's id goes to the new reader, so it can page through all the articles and
        // not only the one tapped.
        List<String> ids = new ArrayList<>();
        for (BaseReaderPage popup : getPopups().getPageList()) {
            ids.add(popup.getId());
        }
        ContentOptions options = new ContentOptions();
        // The "popup" page type tells the new reader it shows articles, not edition pages.
        options.pageType = "popup";
        options.pageId = parentPage.getId();
        options.pageNum = parentPage.getPageNum(); // opens on the article tapped
        mReaderManager.loadReader(getContext(), ids, options, ReaderManager.sReaderLoadListener);
    }
}
