package com.sollario.reader_sdk.adapter.reader;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.sollario.reader_sdk.adapter.BasePagerAdapter;
import com.sollario.reader_sdk.component.listener.PageCallback;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.PageGroups;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.fragment.page.PageFragment;

/**
 * The reader's pages: one item per page group of the edition (a page, or a spread in dual page
 * mode). Subclasses make the page fragment of a group.
 */
public abstract class PagesAdapter extends BasePagerAdapter {

    protected PageGroups mPageGroups = new PageGroups();
    protected ReaderEdition mEdition;
    protected boolean mDualPageSpread;
    protected boolean mFitToWidth;
    protected PageCallback mPageCallback;
    protected PageFragment.Listener_UniqueIdChecker mUniqueIdChecker;
    private boolean mRemakeAll;

    public PagesAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    protected abstract Fragment createFragment(PageGroup pageGroup);

    @Override
    public Fragment getItem(int position) {
        // position indexes mPageGroups, so it must stay below getCount.
        return createFragment(mPageGroups.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        if (item instanceof PageFragment) {
            // also fragments brought back from saved state report to this reader
            ((PageFragment) item).mPageCallback = mPageCallback;
            ((PageFragment) item).mUniqueIdChecker = mUniqueIdChecker;
        }
        return item;
    }

    @Override
    public int getCount() {
        return mPageGroups.size();
    }

    /** A page fragment stays where its group is unless the grouping or fit changed. */
    @Override
    public int getItemPosition(Object object) {
        // Returning the group's index keeps the fragment, moving it if needed. POSITION_NONE makes
        // the pager destroy it and call getItem again.
        if (!mRemakeAll && object instanceof PageFragment) {
            Object content = ((PageFragment) object).mContent;
            // Found by equals in the new groups. A group missing from them, as when pages are
            // regrouped into spreads, gets a new fragment.
            int index = content instanceof PageGroup ? mPageGroups.indexOf(content) : -1;
            if (index > -1) {
                return index;
            }
        }
        return POSITION_NONE;
    }

    /** Takes the new groups; fragments are remade for all pages when fit to width changed. */
    public void updateContents(boolean fitToWidthChanged, PageGroups pageGroups) {
        // The flag holds only while notifyDataSetChanged asks getItemPosition of each fragment. It
        // is cleared after, so later refreshes keep fragments whose group is unchanged.
        mRemakeAll = fitToWidthChanged;
        // Null gives an empty list, so the pager shows no pages.
        mPageGroups = pageGroups != null ? pageGroups : new PageGroups();
        notifyDataSetChanged();
        mRemakeAll = false;
    }

    public void setEdition(ReaderEdition edition) {
        mEdition = edition;
    }

    public void setDualPageSpread(boolean dualPageSpread) {
        mDualPageSpread = dualPageSpread;
    }

    public boolean getFitToWidth() {
        return mFitToWidth;
    }

    public void setFitToWidth(boolean fitToWidth) {
        mFitToWidth = fitToWidth;
    }

    public void setPageCallback(PageCallback pageCallback) {
        mPageCallback = pageCallback;
    }

    public void setUniqueIdChecker(PageFragment.Listener_UniqueIdChecker uniqueIdChecker) {
        mUniqueIdChecker = uniqueIdChecker;
    }
}
