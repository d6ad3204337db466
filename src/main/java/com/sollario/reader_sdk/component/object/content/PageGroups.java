package com.sollario.reader_sdk.component.object.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The pages of an edition (or its articles) in reading order, grouped as the reader shows them:
 * one page per group, or in dual page mode the first page alone and then pairs (2-3, 4-5, ...).
 * Reversed (right-to-left reading) holds the groups last to first.
 */
public class PageGroups extends ArrayList<PageGroup> {

    private boolean mDualPageMode;
    private boolean mReversed;

    public PageGroups() {
    }

    /** One group per page. */
    public PageGroups(List<? extends BaseReaderPage> pages) {
        if (pages != null) {
            for (BaseReaderPage page : pages) {
                add(new PageGroup(page, null));
            }
        }
    }

    /** A copy of these groups, in the same mode. */
    public PageGroups(PageGroups groups) {
        // A shallow copy: the PageGroup objects are shared with the source list.
        super(groups);
        mDualPageMode = groups.mDualPageMode;
        mReversed = groups.mReversed;
    }

    /** Every page of every group, in order. */
    public List<BaseReaderPage> getPageList() {
        List<BaseReaderPage> pages = new ArrayList<>();
        for (PageGroup group : this) {
            if (group.getLeft() != null) pages.add(group.getLeft());
            if (group.getRight() != null) pages.add(group.getRight());
        }
        return pages;
    }

    /** Regroups these pages in the given mode and order. */
    public void update(List<BaseReaderPage> pages, boolean dualPageMode, boolean reversed) {
        // The caller's list is copied, so reversing never touches it. mReversed is read here
        // before it is reset below, so the old order decides whether the input is turned round.
        List<BaseReaderPage> ordered = new ArrayList<>(pages);
        if (mReversed) {
            Collections.reverse(ordered);
        }
        mDualPageMode = dualPageMode;
        // Groups are built in reading order. reversePages() below sets the flag back when reversed
        // is asked for.
        mReversed = false;
        clear();
        for (int i = 0; i < ordered.size(); i++) {
            BaseReaderPage page = ordered.get(i);
            // i > 0 keeps the first page alone, and i + 1 < size keeps an unpaired last page
            // alone. Six pages give [0] [1,2] [3,4] [5]; five give [0] [1,2] [3,4].
            if (dualPageMode && i > 0 && i + 1 < ordered.size()) {
                add(new PageGroup(page, ordered.get(++i)));
            } else {
                add(new PageGroup(page, null));
            }
        }
        if (reversed) {
            reversePages();
        }
    }

    public void setDualPageMode(boolean dualPageMode) {
        if (dualPageMode != mDualPageMode) {
            // Regroups only when the mode changes, keeping the current direction.
            update(getPageList(), dualPageMode, mReversed);
        }
    }

    public boolean isReversed() {
        return mReversed;
    }

    public void reversePages() {
        Collections.reverse(this);
        // Each call flips the flag, so two calls restore the original order.
        mReversed = !mReversed;
    }

    public int getPageCount() {
        // Counts pages, not groups: a spread counts as two.
        return getPageList().size();
    }

    public int getFirstPageIndex() {
        // The group read first, which is the last index when reversed. -1 when empty.
        return isEmpty() ? -1 : mReversed ? size() - 1 : 0;
    }

    public int getLastPageIndex() {
        return isEmpty() ? -1 : mReversed ? 0 : size() - 1;
    }

    public boolean isFirstPage(BaseReaderPage page) {
        return page != null && getIndexForPage(page) == getFirstPageIndex();
    }

    public boolean isLastPage(BaseReaderPage page) {
        return page != null && getIndexForPage(page) == getLastPageIndex();
    }

    /** The first page of the group at this index, or null. */
    public BaseReaderPage getPageByIndex(int index) {
        // index is a group index. For a spread, the left page is returned.
        return index > -1 && index < size() ? get(index).getPage() : null;
    }

    public BaseReaderPage getPageById(String id) {
        int index = getIndexForPageId(id);
        return index > -1 ? get(index).getPageById(id) : null;
    }

    public BaseReaderPage getPageByPnum(long pageNum) {
        int index = getIndexForPnum(pageNum);
        return index > -1 ? get(index).getPageByPnum(pageNum) : null;
    }

    public int getIndexForPage(BaseReaderPage page) {
        return page != null ? getIndexForPageId(page.getId()) : -1;
    }

    public int getIndexForPnum(long pageNum) {
        for (int i = 0; i < size(); i++) {
            if (get(i).getPageByPnum(pageNum) != null) return i;
        }
        return -1;
    }

    /** The index of the group with this group id (a page id, or a spread's joined ids). */
    public int getIndexForId(String groupId) {
        for (int i = 0; i < size(); i++) {
            // Matches whole group ids only. A single page id does not find the spread holding it;
            // getIndexForPage does.
            if (get(i).getId() != null && get(i).getId().equals(groupId)) return i;
        }
        return -1;
    }

    /** Puts the page in place of the page with its id; answers the index of its group or -1. */
    public int setPage(BaseReaderPage page) {
        int index = getIndexForPage(page);
        if (index > -1) {
            PageGroup group = get(index);
            // When the id is not the left page's, the page replaces the right one.
            boolean isLeft = group.getLeft() != null && group.getLeft().getId().equals(page.getId());
            BaseReaderPage old = isLeft ? group.getLeft() : group.getRight();
            // A page arriving without content keeps the content already loaded for the page it
            // replaces.
            if (page.getPageContent() == null && old != null) {
                page.setPageContent(old.getPageContent());
            }
            set(index, isLeft ? new PageGroup(page, group.getRight()) : new PageGroup(group.getLeft(), page));
        }
        return index;
    }

    private int getIndexForPageId(String id) {
        for (int i = 0; i < size(); i++) {
            if (get(i).getPageById(id) != null) return i;
        }
        return -1;
    }
}
