/*
 * Pairs up to two pages shown together at one reader position and answers IContent questions for
 * the pair, mostly by delegating to the first non-null page (left, else right). Lookup helpers
 * find a page by id or by number. addContent hands fetched file content to the matching page, and
 * hasContent reports when every present page holds its content. Equality and hash code use the
 * group id. Parcelling writes both pages and reads them back left then right.
 */
package com.sollario.reader_sdk.component.object.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollario.reader_sdk.util.PSUtils;

import java.io.Serializable;

/**
 * What one reader position shows: one page, or a left and right page side by side. Its id is the
 * page id, or both page ids joined by PSUtils.insertSeparator for a spread.
 */
public class PageGroup implements IContent, Serializable, Parcelable {

    private BaseReaderPage mLeft;
    private BaseReaderPage mRight;

    /**
     * Single-page group: right stays null, so getPage, getId and the IContent getters all use this
     * page.
     */
    public PageGroup(BaseReaderPage left) {
        this(left, null);
    }

    public PageGroup(BaseReaderPage left, BaseReaderPage right) {
        mLeft = left;
        mRight = right;
    }

    public BaseReaderPage getLeft() { return mLeft; }
    public BaseReaderPage getRight() { return mRight; }
    public void setRight(BaseReaderPage right) { mRight = right; }

    /** The group's first page. */
    public BaseReaderPage getPage() { return mLeft != null ? mLeft : mRight; }

    /** The page at this position in the group: 0 left, 1 right. */
    public BaseReaderPage getPage(int position) { return position == 0 ? getPage() : position == 1 ? mRight : null; }

    public boolean hasLeft() { return mLeft != null; }
    public boolean hasRight() { return mRight != null; }
    public boolean hasBoth() { return mLeft != null && mRight != null; }

    public boolean isDualPage() { return mLeft != null && mRight != null; }

    /** The edition the pages belong to. */
    public String getParentId() { return getPage() != null ? getPage().getEditionGuid() : null; }

    public BaseReaderPage getPageById(String id) {
        // BaseContent.getId never returns null, so this equals call cannot throw; a null id
        // argument matches no page.
        if (mLeft != null && mLeft.getId().equals(id)) return mLeft;
        if (mRight != null && mRight.getId().equals(id)) return mRight;
        return null;
    }

    /**
     * Compares the long argument with the int page number; the left page is checked first, so a
     * duplicated number returns the left page.
     */
    public BaseReaderPage getPageByPnum(long pageNum) {
        if (mLeft != null && mLeft.getPageNum() == pageNum) return mLeft;
        if (mRight != null && mRight.getPageNum() == pageNum) return mRight;
        return null;
    }

    /**
     * Puts the content on the page it belongs to (same url, else same page guid): true when a
     * page took it.
     */
    public boolean addContent(SimpleContent<?> content) {
        boolean added = false;
        // Visits both slots and skips null ones; a page that already holds this very content
        // object is skipped, so repeating the call returns false.
        for (BaseReaderPage page : new BaseReaderPage[]{mLeft, mRight}) {
            // && binds tighter than ||, so a page takes the content when the urls match, or
            // whenever the group is not a full spread. Example: in a spread with urls A and B,
            // content with url B goes only to the right page, while a single page takes content
            // with any url.
            if (page != null && content != null && page.getPageContent() != content
                    && (content.getUrl() != null && content.getUrl().equals(page.getUrl()) || !hasBoth())) {
                page.setPageContent(content);
                added = true;
            }
        }
        return added;
    }

    /** Every page of the group has its file content. */
    public boolean hasContent() {
        // Needs at least one page, so an empty group gives false; a spread where only the left
        // page has content also gives false.
        return getPage() != null && (mLeft == null || mLeft.getPageContent() != null) && (mRight == null || mRight.getPageContent() != null);
    }

    public boolean isEncrypted() {
        return (mLeft != null && mLeft.isEncrypted()) || (mRight != null && mRight.isEncrypted());
    }

    /**
     * Zero when the group has no page.
     */
    public long getLastModified() { return getPage() != null ? getPage().getLastModified() : 0; }

    public String getDisplayName() { return getPage() != null ? getPage().getDisplayName() : null; }

    @Override
    public String getId() {
        // A spread's id joins both page ids, so it differs from either page's own id; a single
        // page uses its own id, and an empty group gives null.
        if (hasBoth()) {
            return PSUtils.insertSeparator(mLeft.getId(), mRight.getId());
        }
        return getPage() != null ? getPage().getId() : null;
    }

    @Override
    public String getKey() { return getPage() != null ? getPage().getKey() : null; }

    @Override
    public String getUrl() { return getPage() != null ? getPage().getUrl() : null; }

    @Override
    public String getContentDir() { return getPage() != null ? getPage().getContentDir() : null; }

    @Override
    public String getFileName() { return getPage() != null ? getPage().getFileName() : null; }

    @Override
    public String getFullPath() { return getPage() != null ? getPage().getFullPath() : null; }

    @Override
    public boolean isFromCache() { return getPage() != null && getPage().isFromCache(); }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PageGroup)) return false;
        PageGroup other = (PageGroup) o;
        // Groups holding different page objects with the same ids are equal, and two empty groups
        // are equal because both ids are null.
        return java.util.Objects.equals(getId(), other.getId());
    }

    @Override
    public int hashCode() { return java.util.Objects.hashCode(getId()); }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order createFromParcel reads them, left then right; each page parcels
        // itself as its Serializable form, and a null slot reads back as null.
        dest.writeParcelable(mLeft, flags);
        dest.writeParcelable(mRight, flags);
    }

    public static final Creator<PageGroup> CREATOR = new Creator<PageGroup>() {
        @Override
        public PageGroup createFromParcel(Parcel source) {
            // Both reads use BaseReaderPage's class loader to find its CREATOR; left is read first
            // to match the write order.
            ClassLoader loader = BaseReaderPage.class.getClassLoader();
            BaseReaderPage left = source.readParcelable(loader);
            return new PageGroup(left, source.readParcelable(loader));
        }

        @Override
        public PageGroup[] newArray(int size) { return new PageGroup[size]; }
    };
}
