// Stands in for the PDFTron SDK (renderer not rebuilt): a page's size, origin and the annotations pushed on it.
package com.pdftron.pdf;

import java.util.ArrayList;
import java.util.List;

public class Page {
    PDFDoc doc; // null once removed from its document
    final double width, height;
    final byte[] source; // bytes of the file this page was read from (null for a new page)
    final int sourceIndex, sourcePages;
    final List<Annot> annots = new ArrayList<>();
    String label; // the page's label (/PageLabels), null when the file gives none

    Page(PDFDoc doc, double width, double height, byte[] source, int sourceIndex, int sourcePages) {
        this.doc = doc;
        this.width = width;
        this.height = height;
        this.source = source;
        this.sourceIndex = sourceIndex;
        this.sourcePages = sourcePages;
    }

    /** A copy of another document's page, with its annotations. */
    Page(PDFDoc doc, Page from) {
        this(doc, from.width, from.height, from.source, from.sourceIndex, from.sourcePages);
        annots.addAll(from.annots);
        label = from.label;
    }

    public boolean isValid() {
        return doc != null;
    }

    public double getPageWidth() {
        return width;
    }

    public double getPageHeight() {
        return height;
    }

    public void annotPushBack(Annot annot) {
        annots.add(annot);
        if (doc != null) {
            doc.modified = true;
        }
    }
}
