package com.sollario.reader_sdk.fragment.page.edition;

import com.sollario.reader_sdk.component.reader.overlays.overlayloader.IOverlayLoader;
import com.sollario.reader_sdk.fragment.page.PageFragment;

/**
 * A page of an edition: one page or a spread of the edition's PageGroups, with the overlays of its
 * pages laid over it. Its unique id is the edition guid.
 */
public abstract class EditionPageFragment extends PageFragment {

    public abstract void loadOverlays();

    public abstract IOverlayLoader getOverlayLoader();

    @Override
    public String getPageType() {
        return mPageType;
    }

    @Override
    protected String getUniqueId() {
        // The content's parent id, or null when there is no content yet.
        return mContent != null ? mContent.getParentId() : null;
    }

    /** The pages' last-modified time (0 when not known). */
    public long getLastModified() {
        return mContent != null ? mContent.getLastModified() : 0;
    }

    /**
     * False without content; true only when the content holds both pages of a spread.
     */
    public boolean isDoublePageSpread() {
        return mContent != null && mContent.hasBoth();
    }
}
