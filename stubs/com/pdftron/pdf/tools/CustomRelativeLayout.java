// Stands in for the PDFTron SDK (renderer not rebuilt): a layout that PDFViewCtrl places over a page rectangle.
package com.pdftron.pdf.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.pdftron.pdf.PDFViewCtrl;
import com.pdftron.pdf.Rect;

public class CustomRelativeLayout extends RelativeLayout {
    private Rect mRect;
    private int mPageNumber;

    public CustomRelativeLayout(Context context) {
        super(context);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** rect is in page units of page pageNumber (1-based) of the view's document. */
    public void setRect(PDFViewCtrl ctrl, Rect rect, int pageNumber) {
        mRect = rect;
        mPageNumber = pageNumber;
        requestLayout();
    }

    public Rect getRect() {
        return mRect;
    }

    public int getPageNumber() {
        return mPageNumber;
    }
}
