// Stands in for the PDFTron SDK (renderer not rebuilt): receives the view's gestures; false = not handled,
// so the view does its own pan/zoom.
package com.pdftron.pdf.tools;

import android.view.MotionEvent;

import com.pdftron.pdf.PDFViewCtrl;

public class ToolManager {
    public enum ToolMode { PAN }

    public static class Tool {
        final ToolMode mode;

        Tool(ToolMode mode) {
            this.mode = mode;
        }
    }

    protected final PDFViewCtrl mPdfViewCtrl;
    Tool tool;
    boolean readOnly;
    boolean pageNumberIndicatorVisible = true;

    public ToolManager(PDFViewCtrl ctrl) {
        mPdfViewCtrl = ctrl;
    }

    public Tool createTool(ToolMode mode, Tool current) {
        return new Tool(mode);
    }

    public void setTool(Tool tool) {
        this.tool = tool;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setBuiltInPageNumberIndicatorVisible(boolean visible) {
        pageNumberIndicatorVisible = visible;
    }

    public void onDoubleTapEnd(MotionEvent e) {
    }

    public boolean onMove(MotionEvent e1, MotionEvent e2, float xDistance, float yDistance) {
        // Always false here, so the view pans; PDFTron's ToolManager passes moves to its current
        // tool.
        return false;
    }

    public void onPostSingleTapConfirmed() {
    }

    /** A tap on a link whose action opens uri; true when taken, else the tap goes on as a plain tap. */
    public boolean onLinkTapped(String uri) {
        return false;
    }

    public boolean onScaleBegin(float x, float y) {
        return false;
    }

    public boolean onScale(float x, float y) {
        return false;
    }

    public boolean onScaleEnd(float x, float y) {
        return false;
    }

    public void onScrollChanged(int l, int t, int oldl, int oldt) {
    }
}
