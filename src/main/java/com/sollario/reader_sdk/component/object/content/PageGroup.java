package com.sollario.reader_sdk.component.object.content;

/**
 * What one reader position shows: one page, or a left and right page side by side.
 */
public class PageGroup {

    private BaseReaderPage mLeft;
    private BaseReaderPage mRight;

    public PageGroup(BaseReaderPage left, BaseReaderPage right) {
        mLeft = left;
        mRight = right;
    }

    public BaseReaderPage getLeft() { return mLeft; }
    public BaseReaderPage getRight() { return mRight; }
    public void setRight(BaseReaderPage right) { mRight = right; }

    /** The group's first page. */
    public BaseReaderPage getPage() { return mLeft != null ? mLeft : mRight; }

    public boolean isDualPage() { return mLeft != null && mRight != null; }
}
