// Stands in for the PDFTron SDK (renderer not rebuilt): points at one page of a document.
package com.pdftron.pdf;

public class PageIterator {
    final Page page;

    PageIterator(Page page) {
        this.page = page;
    }
}
