/*
 * Shows a horizontal carousel of page thumbnails for an edition, or of articles when in popup
 * mode. It can also show section tabs, jump-to-start and jump-to-end buttons, and a title label of
 * the form page X of Y. Callers use the setters to supply popup and zipped flags, the current page
 * group, sections and page identifiers. The fragment then reads config, finds its views, wires
 * listeners, and asks the content manager for the pages. The pages come back through
 * obtainedPagesFromDB, and loadContent builds the carousel items, the tabs, a page-number-to-tab
 * map and an optional per-section page index on the UI thread. Actions from the action manager
 * keep the carousel and label in step with the reader. Taps are turned back into GOTOPAGE,
 * SECTION_SELECTED and TOGGLE_PAGEBROWSER actions.
 */
package com.sollario.reader_sdk.fragment.pagebrowser;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.tabs.TabLayout;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.Action.ActionName;
import com.sollario.reader_sdk.component.action.Action.ActionParam;
import com.sollario.reader_sdk.component.action.IActionListener;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.downloads2.IEndpointManager;
import com.sollario.reader_sdk.component.images.ImageOptions;
import com.sollario.reader_sdk.component.listener.OnClickedIndexListener;
import com.sollario.reader_sdk.component.listener.OnMainImageChangedListener;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericView;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.PageBrowserPage;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.content.ReaderSection;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.fragment.BaseContentFragment;
import com.sollario.reader_sdk.util.PSLanguageTranslations;
import com.sollario.reader_sdk.util.PSUtils;
import com.sollario.reader_sdk.widget.ImageCarouselView;
import com.sollario.utilities.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every callback and lifecycle step below wraps its work in a catch of Throwable and reports it
 * through ReaderManager.reportError as a ContentException, so errors never propagate to the caller
 * or the framework.
 */
public class PSPageBrowserFragment<T extends BaseReaderPage> extends BaseContentFragment implements IPageBrowserFragment, IActionListener {
    private static final String TAG = "PS_" + PSPageBrowserFragment.class.getSimpleName();
    /**
     * Matches maximal runs of uppercase ASCII letters or of digits, so a display name "B12" yields
     * the groups "B" then "12". Lowercase letters match nothing, so "b12" yields only "12" and
     * gives no section prefix.
     */
    private static final Pattern VALID_PATTERN = Pattern.compile("[A-Z]+|[0-9]+");

    public TextView mCloseBtn;
    public TextView mTitleTV;
    private ImageView mJumpToStartIv;
    private ImageView mJumpToEndIv;
    public TextView mJumpToStartBtn;
    public TextView mJumpToEndBtn;
    private View mDivider1;
    private TabLayout mSectionTabs;
    private View mDivider2;
    public ImageCarouselView mImageCarouselView;
    /**
     * Number of pages at each end of the list near which the matching jump button is hidden. With
     * the value 2, the start buttons hide at indexes 0 and 1, and in a 10-page list the end
     * buttons hide at indexes 8 and 9. The field is public, static and mutable, so a change
     * affects every instance.
     */
    public static int JUMP_TO_EDGE_PAGE_LIMIT = 2;

    /**
     * Both flags are read once, when the fragment object is constructed, so later changes in
     * ReaderManager are not seen by this instance.
     */
    private final boolean mUsePageDisplayName = ReaderManager.getInstance().getUsePageDisplayName();
    private final boolean mUseSectionPageNumbering = ReaderManager.getInstance().getUseSectionPageNumbering();

    // Data
    private boolean mIsPopup = false;
    /**
     * Copied into ImageOptions.checkForDownloaded in setupComponents, so it has to be set before
     * that runs.
     */
    private boolean mIsZipped = false;
    /**
     * Identifiers handed to getPageListFromDb in onActivityCreated; when null or empty, no pages
     * are requested and the carousel is never filled.
     */
    private ArrayList<String> mPageStrings;
    /**
     * Supplies getLastModified for the fallback image endpoint URLs in loadContent; both
     * setPageCollection and setReaderEdition write it.
     */
    private ReaderEdition mPageCollection;
    /**
     * Its page provides the start page number in setupArguments and the label text for
     * SECTION_SELECTED.
     */
    private PageGroup mCurrentPageGroup;
    /**
     * Reordered in place by loadContent into ascending startPage order; after that, tab position i
     * and list index i name the same section.
     */
    private List<ReaderSection> mSections;
    /**
     * Pages delivered from the database; an index into this list is the carousel position, which
     * need not equal the page number.
     */
    private List<BaseReaderPage> mPages;
    /**
     * Maps a letter prefix taken from display names (such as "B") to the pages carrying it; it is
     * created only when section page numbering is on, and getPageLabel uses its sizes as totals.
     */
    private HashMap<String, ArrayList<BaseReaderPage>> mNamedSections;
    /**
     * Set to false just before a programmatic tab selection, so onSectionTabSelected only restyles
     * the tab instead of sending an action and scrolling; every selection callback sets it back to
     * true.
     */
    private boolean allowOnTabSelected = true;
    /**
     * Page number (not list index) to open on; -1 means none was known when setupArguments ran.
     */
    private int mStartPage = -1;
    /**
     * Page number to tab position, filled in loadContent; a lookup miss returns -1 in
     * findTabForPage.
     */
    private SparseIntArray mTabs;
    private PSConfigGenericView mConfig;
    /**
     * When false, the jump buttons are GONE; when true, they are shown only if there are no
     * sections.
     */
    private boolean mEnableSkipBtns = true;
    /**
     * Keeps SECTION_SELECTED from rewriting the label more than once; setupArguments clears it.
     */
    private boolean skipUpdateLabel = false;

    @Override
    public boolean handleAction(Action action) {
        // Returns true for the three handled action names, and false for a null action, any other
        // name, or when handling throws.
        if (action != null) {
            try {
                Action.ActionName actionName = action.getName();
                HashMap<ActionParam, Object> actionParams = action.getParams();
                boolean hasParams = actionParams != null;
                switch (actionName) {
                    // The label comes from the current page group, not from the section named in
                    // the action. The flag is only set once a label has actually been written, so
                    // while the data is missing, later SECTION_SELECTED actions keep retrying.
                    case SECTION_SELECTED:
                        // the label is updated only once until the arguments are set up again
                        if (!skipUpdateLabel) {
                            if (mPages != null && mCurrentPageGroup != null && mCurrentPageGroup.getPage() != null) {
                                int totalSize = mPages.size();
                                updatePageNumber(getPageLabel(mCurrentPageGroup.getPage(), totalSize));
                                skipUpdateLabel = true;
                            }
                        }
                        return true;
                    // The action carries a page number, which is mapped to a list position by
                    // scanning mPages. For example, with pages numbered 5, 6, 7, the number 6
                    // gives position 1, and both the label and the carousel selection move there.
                    case PAGE_CHANGED:
                        if (hasParams) {
                            Object pageNumValue = actionParams.get(ActionParam.PAGE_NUM);
                            if (pageNumValue instanceof Integer) {
                                int pageNum = (Integer) pageNumValue;
                                for (BaseReaderPage page : mPages) {
                                    if (page.getPageNum() == pageNum) {
                                        // The page was taken from mPages itself, so indexOf finds
                                        // a position here; the -1 check only guards the scroll
                                        // calls.
                                        int pagePosition = mPages.indexOf(page);
                                        if (pagePosition != -1) {
                                            int totalSize = mPages.size();
                                            updatePageNumber(getPageLabel(page, totalSize));
                                            mImageCarouselView.setCurrentPage(pagePosition);
                                            mImageCarouselView.scrollToSelectedChild(pagePosition, true);
                                        }
                                        // Stops at the first page with this number; later pages
                                        // sharing the number are never selected.
                                        return true;
                                    }
                                }
                            }
                        }
                        // Still reports the action as handled when no page matched or the
                        // parameter was missing or not an Integer.
                        return true;

                    // Reapplies margins and visibilities for the new orientation; a missing or
                    // non-Integer parameter skips that but still returns true.
                    case ORIENTATION_CHANGED:
                        if (hasParams) {
                            Object orientationValue = actionParams.get(ActionParam.ORIENTATION);
                            if (orientationValue instanceof Integer) {
                                onOrientationChanged((Integer) orientationValue);
                            }
                        }
                        Log.d(TAG, "Action: " + actionName);
                        return true;
                }
            } catch (Throwable t) {
                ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                exception.setInternalException(t);
                ReaderManager.reportError(exception);
            }
        }
        return false;
    }

    private void updatePageNumber(String pageLabel) {
        mTitleTV.setText(pageLabel);
    }

    /**
     * Builds the title from a resource template holding {PAGENUM} and {TOTALNUM}, using the
     * article template in popup mode. The page number is the display name or the numeric page
     * number, depending on the flag, and the total is the whole list size unless section numbering
     * picks a smaller total.
     */
    private String getPageLabel(BaseReaderPage page, int totalSize) {
        String translatedStr = getResources().getString(R.string.reader_edition_format_pagenumberlabel);
        String displayName = null;
        String totalPages = null;
        try {
            if (mIsPopup)
                translatedStr = getResources().getString(R.string.reader_article_format_pagenumberlabel);

            if (mUsePageDisplayName) {
                displayName = page.getDisplayName();
            } else {
                displayName = Integer.toString(page.getPageNum());
            }

            // Default total is the full list size, for example "12" for 12 pages.
            totalPages = Integer.toString(totalSize);
            if (mUseSectionPageNumbering && mNamedSections != null) {
                // the first non-numeric part of the display name names the section
                Matcher matcher = VALID_PATTERN.matcher(page.getDisplayName());
                while (matcher.find()) {
                    if (TextUtils.isDigitsOnly(matcher.group()))
                        continue;
                    ArrayList<BaseReaderPage> pages = mNamedSections.get(matcher.group());
                    if (pages != null) {
                        totalPages = Integer.toString(pages.size());
                    }
                    break;
                }
            }


            // Translations
            PSLanguageTranslations languageTranslations = PSLanguageTranslations.getInstance();
            // Translation swaps the literal English words "Page" or "Article" and "of" in the
            // template, so it changes nothing unless the template contains them. String.replace
            // changes every occurrence of "of", including inside other words.
            if (languageTranslations != null) {
                if (mIsPopup) { //translate "Articles" labels
                    if (PSUtils.isValidString(languageTranslations.article) && PSUtils.isValidString(languageTranslations.of)) {
                        translatedStr = translatedStr.replace("Article", languageTranslations.article);
                        translatedStr = translatedStr.replace("of", languageTranslations.of);
                    }
                } else { //translate "Pages" labels
                    if (PSUtils.isValidString(languageTranslations.page) && PSUtils.isValidString(languageTranslations.of)) {
                        translatedStr = translatedStr.replace("Page", languageTranslations.page);
                        translatedStr = translatedStr.replace("of", languageTranslations.of);
                    }
                }
            }
        } catch (Throwable e) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(e);
            ReaderManager.reportError(exception);
        }

        // Placeholders are filled after the word translations, so translated text cannot collide
        // with them.
        translatedStr = translatedStr.replace("{PAGENUM}", displayName);
        translatedStr = translatedStr.replace("{TOTALNUM}", totalPages);

        return translatedStr;
    }


    /**
     * The bundle is not read. The start page is taken from the current page group when one is set,
     * the page browser config is cached for setupComponents, and the label flag is reset so the
     * next SECTION_SELECTED updates the label.
     */
    @Override
    public void setupArguments(Bundle args) {
        try {
            if (mCurrentPageGroup != null && mCurrentPageGroup.getPage() != null) {
                mStartPage = mCurrentPageGroup.getPage().getPageNum();
            }

            // Get configuration
            PSConfig psConfig = mReaderManager.getConfigManager().getConfig();
            mConfig = psConfig.pageBrowser;
            skipUpdateLabel = false;

        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    @Override
    public void setupViews(View view) {
        try {
            // Close
            mCloseBtn = (TextView) view.findViewById(R.id.pageBrowser_close);
            if (mCloseBtn != null) {
                if (mPrimaryFont != null) {
                    mCloseBtn.setTypeface(mPrimaryFont);
                }
            }

            //page browser title
            mTitleTV = (TextView) view.findViewById(R.id.pageBrowser_title);
            if (mTitleTV != null) {
                if (mPrimaryFont != null) {
                    mTitleTV.setTypeface(mPrimaryFont);
                }
            }

            mDivider1 = view.findViewById(R.id.pageBrowser_divider1);

            // Sections
            mSectionTabs = (TabLayout) view.findViewById(R.id.pageBrowser_sections);

            // Image carousel
            mDivider2 = view.findViewById(R.id.pageBrowser_divider2);
            mImageCarouselView = (ImageCarouselView) view.findViewById(R.id.pageBrowser_imageCarousel);

            // jump first buttons
            final View.OnClickListener startListener = v -> jumpToEdge(true);

            // jump last buttons
            final View.OnClickListener endListener = v -> jumpToEdge(false);

            final TextView jumpToStartBtnTV = (TextView) view.findViewById(R.id.pageBrowser_jumpToStartTv);
            mJumpToStartBtn = jumpToStartBtnTV;
            if (jumpToStartBtnTV != null) {
                jumpToStartBtnTV.setOnClickListener(startListener);
            }
            final TextView jumpToEndBtnTV = (TextView) view.findViewById(R.id.pageBrowser_jumpToEndTv);
            mJumpToEndBtn = jumpToEndBtnTV;
            if (jumpToEndBtnTV != null) {
                jumpToEndBtnTV.setOnClickListener(endListener);
            }

            final ImageView jumpToStartBtnIV = (ImageView) view.findViewById(R.id.pageBrowser_jumpToStartIv);
            mJumpToStartIv = jumpToStartBtnIV;
            if (mJumpToStartIv != null) {
                jumpToStartBtnIV.setOnClickListener(startListener);
            }

            final ImageView jumpToEndBtnIV = (ImageView) view.findViewById(R.id.pageBrowser_jumpToEndIv);
            mJumpToEndIv = jumpToEndBtnIV;
            if (jumpToEndBtnIV != null) {
                jumpToEndBtnIV.setOnClickListener(endListener);
            }

            // The translated title is applied only inside the close-button check, so a layout
            // without the close button keeps the default title text.
            if (mCloseBtn != null) {
                PSLanguageTranslations languageTranslations = PSLanguageTranslations.getInstance();
                if (languageTranslations != null) {
                    if (PSUtils.isValidString(languageTranslations.close)) {
                        mCloseBtn.setText(languageTranslations.close);
                    }
                    if (PSUtils.isValidString(languageTranslations.pageBrowser)) {
                        mTitleTV.setText(languageTranslations.pageBrowser);
                    }
                }
            }
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    @Override
    public void setupComponents() {

        try {
            // Listen to Actions
            mReaderManager.getActionManager().addObserver(this);


            // Update Background
            if (mRootView != null) {
                // mConfig must already be set by setupArguments.
                int backgroundColor = mConfig.settings.backgroundColor;

                // The config radius is in dp and is converted to pixels. For example, 8 dp at a
                // density of 2 gives 16 px; 0 means a plain colour fill with no drawable.
                int rounding = mConfig.settings.bkgCornerRadius;
                if (rounding != 0) {
                    rounding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rounding, getResources().getDisplayMetrics());
                    // mutate gives this fragment its own drawable state, so setColor and
                    // setCornerRadii do not change other users of the same resource.
                    GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.background_curved).mutate();
                    drawable.setColor(backgroundColor);

                    if (isFlatDesign()) {
                        drawable.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
                    } else { //ROUND TOP CORNERS only
                        // The eight values are x/y radius pairs for top-left, top-right,
                        // bottom-right and bottom-left, so only the first two corners are rounded.
                        drawable.setCornerRadii(new float[]{rounding, rounding, rounding, rounding, 0, 0, 0, 0});
                    }

                    mRootView.setBackground(drawable);
                } else {
                    mRootView.setBackgroundColor(backgroundColor);
                }
            }

            // Listeners
            if (mCloseBtn != null) {
                // Closing sends TOGGLE_PAGEBROWSER and leaves hiding the fragment to whoever
                // handles that action.
                mCloseBtn.setOnClickListener(view -> {
                    try {
                        if (usable()) {
                            Action hideBrowserAction = new Action(ActionName.TOGGLE_PAGEBROWSER, TAG);
                            mReaderManager.getActionManager().notify(hideBrowserAction);
                        }
                    } catch (Throwable t) {
                        ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        exception.setInternalException(t);
                        ReaderManager.reportError(exception);
                    }
                });
            }

            // Image View Carousel
            if (mImageCarouselView != null) {
                // Config
                mImageCarouselView.setUsePageDisplayName(mUsePageDisplayName);
                mImageCarouselView.setShowPageNumbers(true);

                mImageCarouselView.setImageClickListener(new OnClickedIndexListener() {
                    @Override
                    public void onClick(View v, int position) {
                        try {
                            onIndexClickedListener(v, position);
                        } catch (Throwable t) {
                            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            exception.setInternalException(t);
                            ReaderManager.reportError(exception);
                        }
                    }
                });

                // Page change
                OnMainImageChangedListener mainImageChangedListener = (index, visible) -> {
                    try {
                        // Update tabs
                        if (index > -1 && visible) {
                            BaseReaderPage page = getPageForPosition(index);
                            if (page != null) {
                                updateTabs(page);
                            }
                        }

                        // Set page load labels
                        int skipButtonVisibility = mEnableSkipBtns
                                ? (mSections == null || mSections.size() == 0 ? View.VISIBLE : View.INVISIBLE)
                                : View.GONE;

                        if (mJumpToStartBtn != null && mJumpToStartIv != null) {
                            int visibility = (index < JUMP_TO_EDGE_PAGE_LIMIT) ? View.INVISIBLE : skipButtonVisibility;
                            mJumpToStartBtn.setVisibility(visibility);
                            mJumpToStartIv.setVisibility(visibility);
                        }

                        if (mJumpToEndBtn != null && mJumpToEndIv != null) {
                            // With 10 pages and a limit of 2, indexes above 7 hide the end
                            // buttons.
                            int visibility = (index > (mPages.size() - 1) - JUMP_TO_EDGE_PAGE_LIMIT) ? View.INVISIBLE : skipButtonVisibility;
                            mJumpToEndBtn.setVisibility(visibility);
                            mJumpToEndIv.setVisibility(visibility);
                        }

                    } catch (Throwable t) {
                        ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        exception.setInternalException(t);
                        ReaderManager.reportError(exception);
                    }
                };

                mImageCarouselView.setPopup(mIsPopup);
                mImageCarouselView.setOnMainImageChangedListener(mainImageChangedListener);

                //Options
                ImageOptions options = new ImageOptions();
                options.placeholderResource = R.drawable.pagebrowser_placeholder;
                options.fallbackResource = R.drawable.pagebrowser_fallback;
                options.errorResource = R.drawable.pagebrowser_fallback;
                // Loaded thumbnails use MATRIX scaling, while placeholder and error images are
                // centred with FIT_CENTER.
                options.checkForDownloaded = mIsZipped;
                options.placeholder = mReaderManager.getImageManager().getPlaceHolderDrawable();
                options.fallback = mReaderManager.getImageManager().getFallbackDrawable();
                options.error = mReaderManager.getImageManager().getErrorDrawable();
                options.errorScaleType = ImageView.ScaleType.FIT_CENTER;
                options.placeholderScaleType = ImageView.ScaleType.FIT_CENTER;
                options.loadedScaleType = ImageView.ScaleType.MATRIX;
                mImageCarouselView.setImageOptions(options);
            }

            // Tabs
            if (mSectionTabs != null) {
                // The page-to-tab map exists only when the tab layout does; without it,
                // findTabForPage always returns null.
                mTabs = new SparseIntArray();
                // A reselect is handled like a select, so tapping the current tab sends the
                // section action again. An unselect only restores the normal typeface.
                mSectionTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        try {
                            PSPageBrowserFragment.this.onSectionTabSelected(tab);
                        } catch (Throwable t) {
                            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            exception.setInternalException(t);
                            ReaderManager.reportError(exception);
                        }
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                        try {
                            PSPageBrowserFragment.this.setTabAppearance(tab, false);
                        } catch (Throwable t) {
                            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            exception.setInternalException(t);
                            ReaderManager.reportError(exception);
                        }
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                        try {
                            PSPageBrowserFragment.this.onSectionTabSelected(tab);
                        } catch (Throwable t) {
                            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            exception.setInternalException(t);
                            ReaderManager.reportError(exception);
                        }
                    }
                });
            }

            // Translations
            if (mTitleTV != null) {
                PSLanguageTranslations languageTranslations = PSLanguageTranslations.getInstance();

                String title = getResources().getString(R.string.page_browser);
                String btnLeftStr = getResources().getString(R.string.pageBrowser_jumpToStart_page);
                String btnRightStr = getResources().getString(R.string.pageBrowser_jumpToEnd_page);


                // Page-mode labels are resolved first. Popup mode then replaces them with article
                // strings and article translations, so page translations never show in popup mode.
                if (languageTranslations != null) {
                    if (PSUtils.isValidString(languageTranslations.frontPage)) {
                        btnLeftStr = languageTranslations.frontPage;
                    }
                    if (PSUtils.isValidString(languageTranslations.backPage)) {
                        btnRightStr = languageTranslations.backPage;
                    }
                }

                if (mIsPopup) {
                    title = getResources().getString(R.string.article_browser);
                    btnLeftStr = getResources().getString(R.string.pageBrowser_jumpToStart_article);
                    btnRightStr = getResources().getString(R.string.pageBrowser_jumpToEnd_article);

                    if (languageTranslations != null) {
                        if (PSUtils.isValidString(languageTranslations.firstArticle)) {
                            btnLeftStr = languageTranslations.firstArticle;
                        }
                        if (PSUtils.isValidString(languageTranslations.lastArticle)) {
                            btnRightStr = languageTranslations.lastArticle;
                        }
                    }
                }
                mJumpToStartBtn.setText(btnLeftStr);
                mJumpToEndBtn.setText(btnRightStr);
            }
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    /**
     * Reads isFlatDesign from the reader settings, and returns false when any level of the config
     * is missing or the read throws.
     */
    protected boolean isFlatDesign() {
        try {
            // Get configuration
            if (mReaderManager != null) {
                PSConfig psConfig = mReaderManager.getConfigManager().getConfig();
                if (psConfig != null) {
                    if (psConfig.getReader() != null) {
                        if (psConfig.getReader().getSettings() != null) {
                            return psConfig.getReader().getSettings().isFlatDesign;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
        return false;
    }


    /**
     * Selects the tab holding the given page without sending a section action. Because the flag is
     * cleared only when the tab is not already selected, it is never left false by a selection
     * that would not fire a callback.
     */
    protected void updateTabs(BaseReaderPage page) {
        try {
            TabLayout.Tab tab = findTabForPage(page);
            if (tab != null && !tab.isSelected()) {
                allowOnTabSelected = false;
                tab.select();
            }
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    /**
     * Returns the page at a carousel position, or null for a null or empty list; an out-of-range
     * position is reported and also gives null.
     */
    protected BaseReaderPage getPageForPosition(int position) {
        try {
            if (mPages != null && mPages.size() > 0) {
                return mPages.get(position);
            }
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
        return null;
    }

    /**
     * Expects the tab view's child at index 1 to be its TextView. The selected style keeps that
     * view's current typeface made bold, while the unselected style returns to the secondary font
     * at normal weight.
     */
    private void setTabAppearance(TabLayout.Tab tab, boolean enabled) {
        try {
            TextView tv = (TextView) ((ViewGroup) tab.view).getChildAt(1);
            if (enabled) {
                tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
            } else {
                tv.setTypeface(mSecondaryFont, Typeface.NORMAL);
            }
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    /**
     * Converts the tapped carousel position into a page number and sends GOTOPAGE with it, so the
     * reader navigates by number rather than by index.
     */
    protected void onIndexClickedListener(View v, int position) {
        try {
            if (usable()) {
                if (mPages != null) {
                    BaseReaderPage page = mPages.get(position);
                    Action gotoPageAction = new Action(ActionName.GOTOPAGE, TAG, ActionParam.PAGE_NUM, page.getPageNum());
                    mReaderManager.getActionManager().notify(gotoPageAction);
                }

            }
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    /**
     * The tab position indexes mSections, which loadContent ordered the same way the tabs were
     * added. The scroll target is startPage minus 1, which treats page numbers as 1-based list
     * positions; for example, a section starting at page 5 scrolls to index 4.
     */
    protected void onSectionTabSelected(TabLayout.Tab tab) {

        try {
            if (usable()) {

                if (allowOnTabSelected) {
                    int tabPos = tab.getPosition();

                    ReaderSection readerSection = mSections.get(tabPos);
                    if (readerSection != null) {
                        Action gotoSectionAction = new Action(ActionName.SECTION_SELECTED, TAG);
                        gotoSectionAction.addParam(ActionParam.SECTION_NAME, readerSection.name);
                        gotoSectionAction.addParam(ActionParam.PAGE_NUM, readerSection.startPage);
                        mReaderManager.getActionManager().notify(gotoSectionAction);

                        mImageCarouselView.scrollToSelectedChild((readerSection.startPage - 1), true, true);
                    }
                }

                // Reset after every callback, whether it came from the user or from updateTabs, so
                // the next user tap sends its action.
                allowOnTabSelected = true;
                setTabAppearance(tab, true);
            }
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            boolean hasSections = mSections != null && mSections.size() > 0;
            int sectionVisibility = hasSections ? View.VISIBLE : View.GONE;
            int divider2Visibility = sectionVisibility;

            // Sections
            if (mSectionTabs != null) {
                mSectionTabs.setVisibility(sectionVisibility);
            }

            // Skip buttons
            if (mJumpToStartBtn != null && mJumpToEndBtn != null) {
                // This is the same rule as in the carousel listener: visible only with skip
                // buttons enabled and no sections.
                int skipButtonVisibility = mEnableSkipBtns ? (hasSections ? View.INVISIBLE : View.VISIBLE) : View.GONE;
                // Replaces the listeners that setupViews put on the two text buttons with versions
                // that report errors; the image buttons keep the listeners from setupViews.
                mJumpToStartBtn.setOnClickListener(view -> {
                    try {
                        jumpToEdge(true);
                    } catch (Throwable t) {
                        ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        exception.setInternalException(t);
                        ReaderManager.reportError(exception);
                    }
                });
                mJumpToEndBtn.setOnClickListener(view -> {
                    try {
                        jumpToEdge(false);
                    } catch (Throwable t) {
                        ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        exception.setInternalException(t);
                        ReaderManager.reportError(exception);
                    }
                });
                // When both text buttons exist, the second divider follows the jump buttons rather
                // than the tabs. For example, with skip buttons enabled and no sections, both are
                // VISIBLE.
                divider2Visibility = skipButtonVisibility;
            }
            if (mDivider2 != null) {
                mDivider2.setVisibility(divider2Visibility);
            }

            // Load Content
            if (mPageStrings != null && mPageStrings.size() > 0) {
                // Load the pages
                ContentOptions options = new ContentOptions();
                // Tells the content manager which kind of page list to return: popup articles or
                // normal pages.
                if (mIsPopup) {
                    options.pageType = "popup";
                } else {
                    options.pageType = "normal";
                }
                // On success the list goes to obtainedPagesFromDB and then loadContent; on failure
                // it goes to onContentException.
                mReaderManager.getContentManager().getPageListFromDb(mPageStrings, options, new IContentManager.IContentListListener<List<? extends BaseReaderPage>>() {
                    @Override
                    public void deliverContent(List<? extends BaseReaderPage> pages) {
                        try {
                            PSPageBrowserFragment.this.obtainedPagesFromDB(pages);

                        } catch (Throwable t) {
                            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            exception.setInternalException(t);
                            ReaderManager.reportError(exception);
                        }
                    }

                    @Override
                    public void failed(ContentException exception) {
                        try {
                            PSPageBrowserFragment.this.onContentException(exception);
                        } catch (Throwable t) {
                            ContentException exception2 = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                            exception2.setInternalException(t);
                            ReaderManager.reportError(exception2);
                        }
                    }
                });
            }

        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    /**
     * Stores the delivered list itself (an unchecked cast from the wildcard type) and rebuilds the
     * carousel from it.
     */
    protected void obtainedPagesFromDB(List<? extends BaseReaderPage> pages) {
        try {
            mPages = (List<BaseReaderPage>) pages;
            loadContent();
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    @Override
    public void loadContent() {
        try {
            PSThreadManager.getInstance().submitOnUiThread(() -> {
                try {
                    // Sanity-check
                    if (mPages == null || mImageCarouselView == null) return;

                    // Get item Queue
                    IEndpointManager endpointManager = mReaderManager.getEndpointManager();
                    int queueSize = mPages.size();
                    ArrayList<PageBrowserPage> queue = new ArrayList<>(queueSize);
                    ArrayList<ReaderSection> sectionsReversed = new ArrayList<>();

                    // Store positions of sections
                    if (mSections != null && mSections.size() > 0) {
                        // SparseArray keeps its keys in ascending order, so reading by index
                        // yields sections sorted by startPage; for example, start pages 10, 1, 5
                        // come out as 1, 5, 10. Two sections with the same startPage keep only the
                        // one added last.
                        SparseArray<ReaderSection> sections = new SparseArray<>();
                        // Sort by their starting position
                        for (ReaderSection section : mSections) {
                            sections.put(section.startPage, section);
                        }
                        int sectionsSize = sections.size();
                        // mSections is rebuilt in sorted order in the same loop that adds the
                        // tabs, so a tab position and a list index always agree.
                        mSections.clear();
                        for (int i = 0; i < sectionsSize; i++) {
                            ReaderSection section = sections.get(sections.keyAt(i));
                            mSections.add(section);
                            TabLayout.Tab tab = mSectionTabs.newTab();
                            tab.setText(section.name);
                            if (mSecondaryFont != null) {
                                if (tab.view instanceof ViewGroup) {
                                    ViewGroup tabViewGroup = (ViewGroup) tab.view;
                                    int tabChildsCount = tabViewGroup.getChildCount();
                                    for (int j = 0; j < tabChildsCount; j++) {
                                        View tabViewChild = tabViewGroup.getChildAt(j);
                                        if (tabViewChild instanceof TextView) {
                                            ((TextView) tabViewChild).setTypeface(mSecondaryFont);
                                        }
                                    }
                                }
                            }
                            mSectionTabs.addTab(tab);
                            sectionsReversed.add(section);
                        }

                        // Reverse sections list
                        Collections.reverse(sectionsReversed);
                    }

                    // Recreated on every load, so section page lists never carry over from an
                    // earlier load.
                    if (mUseSectionPageNumbering) {
                        mNamedSections = new HashMap<>();
                    }

                    // Initialise
                    int startPage = mStartPage;
                    BaseReaderPage startRP = null;
                    BaseReaderPage pageItem;
                    PageBrowserPage pageBrowserPage;
                    String url = null;
                    ReaderPage readerPage;
                    // Declared outside the page loop, so a page that matches no section keeps the
                    // tab position found for the previous page; it stays -1 only until the first
                    // match.
                    int tabPosition = -1;

                    // Build queue
                    for (int i = 0; i < queueSize; i++) {
                        pageItem = mPages.get(i);
                        pageBrowserPage = new PageBrowserPage();
                        // The start page is found by page number, and its list index is used later
                        // to position the carousel.
                        if (pageItem.getPageNum() == startPage)
                            startRP = pageItem;

                        // A ReaderPage's thumbnail URL is preferred. An empty or missing one falls
                        // back to the page JPG endpoint, keyed by getPageId in popup mode and by
                        // getIosPid otherwise, plus the edition's last-modified value.
                        url = "";
                        if (pageItem instanceof ReaderPage) {
                            // Prefer the page thumbnail
                            readerPage = (ReaderPage) pageItem;
                            url = readerPage.getThumbnailUrl();
                        }
                        if (TextUtils.isEmpty(url)) {
                            if (mIsPopup) {
                                url = endpointManager.getPageJpgEndpoint(pageItem.getPageId(), pageItem.isEncrypted(), mPageCollection.getLastModified()).toString();
                            } else {
                                url = endpointManager.getPageJpgEndpoint(pageItem.getIosPid(), pageItem.isEncrypted(), mPageCollection.getLastModified()).toString();
                            }
                        }

                        // Set Display Name
                        String name = pageItem.getName();
                        // The name is only carried into the carousel item in popup mode, and only
                        // when it is not empty.
                        if (mIsPopup && !TextUtils.isEmpty(name)) {
                            pageBrowserPage.name = name;
                        }

                        //Display Name
                        if (mUsePageDisplayName) {
                            pageBrowserPage.displayName = pageItem.getDisplayName();
                        }

                        // Set URL
                        pageBrowserPage.url = url;

                        pageBrowserPage.isEncrypted = pageItem.isEncrypted();

                        //Page Number
                        pageBrowserPage.number = pageItem.getPageNum();

                        // Last modified
                        pageBrowserPage.lastModified = pageItem.getLastModified();

                        // Add item to queue
                        queue.add(pageBrowserPage);


                        // Add section tab
                        int pagePosition = pageItem.getPageNum();
                        // With sections starting at 1, 5 and 10 (reversed to 10, 5, 1), page 7
                        // first matches the section starting at 5, which has index 1 in mSections.
                        for (ReaderSection readerSection : sectionsReversed) {
                            if (pagePosition >= readerSection.startPage) {
                                tabPosition = mSections.indexOf(readerSection);
                                break;
                            }
                        }
                        if (tabPosition > -1) {
                            mTabs.put(pageItem.getPageNum(), tabPosition);
                        }

                        //NAMED PAGES POSITION
                        if (mUseSectionPageNumbering) {
                            // Each letter group in the display name adds this page to that
                            // prefix's list, so "A1B" lands under both "A" and "B". The put is
                            // needed because a newly created list is not yet in the map.
                            Matcher matcher = VALID_PATTERN.matcher(pageItem.getDisplayName());
                            while (matcher.find()) {
                                if (TextUtils.isDigitsOnly(matcher.group()))
                                    continue;
                                ArrayList<BaseReaderPage> pages = mNamedSections.get(matcher.group());
                                if (pages == null)
                                    pages = new ArrayList<>();
                                pages.add(pageItem);
                                pages.trimToSize();
                                mNamedSections.put(matcher.group(), pages);
                            }
                        }
                    }

                    // Add items to image carousel, on the start page's place in the list
                    int startIndex = startRP != null ? mPages.indexOf(startRP) : mStartPage - 1;
                    mImageCarouselView.setCurrentPage(startIndex);
                    mImageCarouselView.setItems(queue);

                    mRootView.setVisibility(View.VISIBLE);

                    // Jumps without animation, and only when a positive start page number was
                    // known.
                    if (startPage > 0) {
                        mImageCarouselView.scrollToSelectedChild(startIndex, false);
                    }

                    // Update section tabs
                    if (startRP != null && mSections != null) {
                        final BaseReaderPage finalStartRP = startRP;
                        // Posted again so the tab selection and label run after the carousel has
                        // laid out its new items.
                        PSThreadManager.getInstance().submitOnUiThread(() -> {
                            try {
                                updateTabs(finalStartRP);
                                updatePageNumber(getPageLabel(finalStartRP, mPages.size()));
                            } catch (Throwable t) {
                                ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                                exception.setInternalException(t);
                                ReaderManager.reportError(exception);
                            }
                        });
                    }
                } catch (Throwable t) {
                    ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                    exception.setInternalException(t);
                    ReaderManager.reportError(exception);
                }

            });
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    /**
     * Looks up the page's number in the page-to-tab map and returns that tab, or null when the
     * page, the map or the entry is missing.
     */
    private TabLayout.Tab findTabForPage(BaseReaderPage page) {
        TabLayout.Tab tab = null;
        try {
            if (page != null && mTabs != null) {
                // Get tab position
                int tabPosition = mTabs.get(page.getPageNum(), -1);
                if (tabPosition > -1) {
                    tab = mSectionTabs.getTabAt(tabPosition);
                }
            }
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
        return tab;
    }

    /**
     * In right-to-left mode the two ends swap. With 12 pages, start scrolls to index 11 and end to
     * index 0, while left-to-right gives 0 and 11.
     */
    private void jumpToEdge(boolean start) {
        try {
            boolean isRightToLeft = mReaderManager.getConfigManager().isRightToLeft();
            int endPageIndex = mPages.size() - 1;
            int selectedItem = 0;

            if (!start) {
                selectedItem = isRightToLeft ? 0 : endPageIndex;
            } else {
                selectedItem = isRightToLeft ? endPageIndex : 0;
            }

            mImageCarouselView.scrollToSelectedChild(selectedItem, false);
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    /**
     * Acts only when the fragment is usable and its container's parent is a ConstraintLayout,
     * because every view's layout params are cast to ConstraintLayout.LayoutParams. Margins are
     * re-read from resources on each call, so any per-configuration dimension values are picked
     * up.
     */
    public void onOrientationChanged(int orientation) {
        try {
            if (mParentContainer != null && usable() && mParentContainer.getParent() instanceof ConstraintLayout) {

                int sectionVisibility = View.GONE;
                int divider2Visibility = View.GONE;
                boolean hasSections = mSections != null && mSections.size() > 0;

                // Section tabs are hidden on phones in landscape
                if (hasSections && DeviceUtils.isPhone(getActivity()) && orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    hasSections = false;
                }
                if (hasSections) {
                    sectionVisibility = View.VISIBLE;
                }
                // Here the second divider is visible when tabs show or skip buttons are enabled,
                // which is a looser rule than the one used in onActivityCreated.
                if (hasSections || mEnableSkipBtns) {
                    divider2Visibility = View.VISIBLE;
                }

                // Title
                int topMargin = getResources().getDimensionPixelOffset(R.dimen.page_browser_title_margin_top);
                if (mTitleTV != null) {

                    ConstraintLayout.LayoutParams titleTVLP = (ConstraintLayout.LayoutParams) mTitleTV.getLayoutParams();
                    titleTVLP.topMargin = topMargin;
                }

                // Close Button
                if (mCloseBtn != null) {
                    topMargin = getResources().getDimensionPixelOffset(R.dimen.page_browser_close_margin_top);
                    ConstraintLayout.LayoutParams closeBtnLP = (ConstraintLayout.LayoutParams) mCloseBtn.getLayoutParams();
                    closeBtnLP.topMargin = topMargin;
                }

                // Divider 1
                if (mDivider1 != null) {
                    topMargin = getResources().getDimensionPixelOffset(R.dimen.page_browser_divider1_margin_top);
                    ConstraintLayout.LayoutParams divider1LP = (ConstraintLayout.LayoutParams) mDivider1.getLayoutParams();
                    divider1LP.topMargin = topMargin;
                }

                // Section Tabs
                if (mSectionTabs != null) {
                    topMargin = getResources().getDimensionPixelOffset(R.dimen.page_browser_sectiontab_margin_top);
                    ConstraintLayout.LayoutParams sectionTabsLP = (ConstraintLayout.LayoutParams) mSectionTabs.getLayoutParams();
                    sectionTabsLP.topMargin = topMargin;
                    if (mSectionTabs.getVisibility() != sectionVisibility) {
                        mSectionTabs.setVisibility(sectionVisibility);
                    }
                }

                // Divider 2
                if (mDivider2 != null) {
                    topMargin = getResources().getDimensionPixelOffset(R.dimen.quad_offset);
                    ConstraintLayout.LayoutParams divider2LP = (ConstraintLayout.LayoutParams) mDivider2.getLayoutParams();
                    divider2LP.topMargin = topMargin;
                    if (mDivider2.getVisibility() != divider2Visibility) {
                        mDivider2.setVisibility(divider2Visibility);
                    }
                }

                // Image carousel
                if (mImageCarouselView != null) {
                    topMargin = getResources().getDimensionPixelOffset(R.dimen.page_browser_imagecarousel_margin_top);
                    ConstraintLayout.LayoutParams imageCarouselViewLP = (ConstraintLayout.LayoutParams) mImageCarouselView.getLayoutParams();
                    imageCarouselViewLP.topMargin = topMargin;
                    // Asks the adapter to rebind every item after the carousel margin changes.
                    mImageCarouselView.getAdapter().notifyDataSetChanged();
                }
            }
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
    }

    /**
     * Null until the database delivers pages.
     */
    @Override
    public List<BaseReaderPage> getPages() {
        return mPages;
    }

    /**
     * Read by setupComponents, onActivityCreated, getPageLabel and loadContent, so it should be
     * set before the fragment's views are set up.
     */
    public void setIsPopup(boolean isPopup) {
        mIsPopup = isPopup;
    }

    public void setIsZipped(boolean isZipped) {
        mIsZipped = isZipped;
    }

    public void setCurrentPageGroup(PageGroup pageGroup) {
        mCurrentPageGroup = pageGroup;
    }

    /**
     * The list is stored as given, and loadContent reorders it in place.
     */
    public void setSections(ArrayList<ReaderSection> sections) {
        mSections = sections;
    }

    /**
     * Must be set before onActivityCreated runs, since that is the only place a page load is
     * started.
     */
    public void setPageStrings(ArrayList<String> pageStrings) {
        mPageStrings = pageStrings;
    }

    public boolean isEnableSkipBtns() {
        return mEnableSkipBtns;
    }

    public void setEnableSkipBtns(boolean enableSkipBtns) {
        mEnableSkipBtns = enableSkipBtns;
    }

    @Override
    protected void doOnPostResume(boolean isAlive) {
        super.doOnPostResume(isAlive);
        // Adjust for orientation
        try {
            if (usable()) {
                onOrientationChanged(getActivity().getResources().getConfiguration().orientation);
            }
        } catch (Throwable t) {
            ContentException ce = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            ce.setInternalException(t);
            ReaderManager.reportError(ce);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        try {
            mReaderManager.getActionManager().removeObserver(this);

            // Hide section browser
            Action showPageBrowserAction = new Action(ActionName.PAGEBROWSER_VISBILITY_CHANGED, TAG);
            showPageBrowserAction.addParam(ActionParam.VISIBILITY, View.GONE);
            mReaderManager.getActionManager().notify(showPageBrowserAction);
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
        super.onDestroy();
    }

    @Override
    public int getLayout() {
        return R.layout.ps_pagebrowser_fragment;
    }

    /**
     * Writes the same field as setReaderEdition.
     */
    public void setPageCollection(ReaderEdition pageCollection) {
        mPageCollection = pageCollection;
    }

    /**
     * Always returns true.
     */
    @Override
    public boolean decrypt() {
        return true;
    }

    public void setReaderEdition(ReaderEdition readerEdition) {
        mPageCollection = readerEdition;
    }
}
