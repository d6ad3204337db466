// Stands in for the PDFTron SDK (renderer not rebuilt): a link annotation holding its action.
package com.pdftron.pdf.annots;

import com.pdftron.pdf.Action;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.Rect;

public class Link extends Annot {
    final Action action;
    int highlightingMode;

    private Link(Rect rect, Action action) {
        super(rect);
        this.action = action;
    }

    public static Link create(PDFDoc doc, Rect pos, Action action) {
        return new Link(pos, action);
    }

    public Action getAction() {
        return action;
    }

    public void setHighlightingMode(int mode) {
        highlightingMode = mode;
    }
}
