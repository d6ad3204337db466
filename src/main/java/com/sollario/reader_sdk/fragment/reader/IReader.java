/*
 * Declares the reader's contract through its signatures. It covers holding and replacing the page
 * collection and its ContentOptions, and choosing between single and double-page spreads
 * (including forced modes) and fit-to-width. It also covers navigating by page number, pager
 * index, direction or the two ends, and reading page labels and the current page. Finally it
 * controls the ReaderPager, page swiping, visibility, background colour, page type, and the
 * fragment manager used for popups. A post-load jump number can be stored through its getter and
 * setter alongside doPostLoadPageJump.
 */
package com.sollario.reader_sdk.fragment.reader;

import androidx.fragment.app.FragmentManager;

import com.sollario.reader_sdk.adapter.BasePagerAdapter;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.PageGroups;
import com.sollario.reader_sdk.component.reader.ReaderPager;
import com.sollario.reader_sdk.fragment.BaseFragment;

import java.util.List;

/**
 * The reader screen showing the pages of a collection T: its content, spreads, fit to width and
 * page turning.
 */
public interface IReader<T extends PageCollection> {
    T getPageCollection();
    void setPageCollection(PageCollection pageCollection);
    void updateCollection(PageCollection pageCollection);
    /**
     * Same as the one-argument form but also takes new ContentOptions.
     */
    void updateCollection(PageCollection pageCollection, ContentOptions contentOptions);
    int doPostLoadPageJump();
    void updateDoublePaged(int orientation);
    int getPageCount();
    void setBlockReaderLoad(boolean readerLoadBlocked);
    boolean isReaderLoadBlocked();
    boolean shouldBeDualPageSpread();
    boolean isForcedDualPageSpread();
    void setForcedDualPageSpread(boolean forceDualPageSpread);
    boolean isForceSinglePageSpread();
    void setForcedSinglePageSpread(boolean forceSinglePageSpread);
    boolean isDualPageSpread();
    void setDualPageSpread(boolean isDualPageSpread, boolean pauseBeforeRefresh);
    boolean isFitToWidth();
    void setFitToWidth(boolean fitToWidth, boolean pauseRefresh);
    BasePagerAdapter getPagesAdapter();
    BaseReaderPage getCurrentPage();
    String getCurrentPageId();
    int getCurrentPageIndex();
    PageGroups getPageGroups();
    String getPageNumberLabel();
    /**
     * The no-argument form gives the label without an index; this form takes the index of the page
     * to label.
     */
    String getPageNumberLabel(int index);
    String getPageNumberString(int index);
    int getPostLoadPageJumpNum();
    void setPostLoadPageJumpNum(int postLoadPageNum);
    int getPreviousPageIndex();
    BaseReaderPage getReaderPage(int pageIndex);
    ReaderPager getViewPager();
    void goToDirection(int direction);
    void goToEndPage();
    void goToNextPage();
    void goToPage(int pageNum);
    void goToIndex(int index);
    void goToPrevPage();
    void goToStartPage();
    FragmentManager getPopupFragmentManager();
    void setPopupFragmentManager(FragmentManager fragmentManager);
    void loadContent(boolean updateReaderState);
    void loadPages(List<BaseReaderPage> pages, boolean isForceLoad);
    BaseFragment getBaseFragment();
    void enablePageSwipe(boolean enable);
    int getVisibility();
    void setVisibility(int visibility);
    /**
     * The same setting in two forms: a hex colour string, or the int overload below.
     */
    void setBackgroundColorValue(String hex);
    void setBackgroundColorValue(int bgColor);
    String getPageType();
    void setPageType(String pageType);
    ContentOptions getContentOptions();
    void setContentOptions(ContentOptions contentOptions);
}
