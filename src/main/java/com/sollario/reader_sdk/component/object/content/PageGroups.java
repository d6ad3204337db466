package com.sollario.reader_sdk.component.object.content;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of an edition (or its articles) in reading order, grouped as the reader shows them.
 */
public class PageGroups extends ArrayList<PageGroup> {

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

    /** Every page of every group, in order. */
    public List<BaseReaderPage> getPageList() {
        List<BaseReaderPage> pages = new ArrayList<>();
        for (PageGroup group : this) {
            if (group.getLeft() != null) pages.add(group.getLeft());
            if (group.getRight() != null) pages.add(group.getRight());
        }
        return pages;
    }
}
