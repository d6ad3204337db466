// Stands in for the PDFTron SDK (renderer not rebuilt): an element's graphics state.
package com.pdftron.pdf;

public class GState {
    double fillOpacity = 1;

    public void setFillOpacity(double opacity) {
        fillOpacity = opacity;
    }
}
