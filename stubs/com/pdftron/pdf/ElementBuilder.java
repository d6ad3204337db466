// Stands in for the PDFTron SDK (renderer not rebuilt): makes content elements.
package com.pdftron.pdf;

import com.pdftron.common.Matrix2D;

public class ElementBuilder {
    /** An image fills the unit square mapped by the matrix. */
    public Element createImage(Image img, Matrix2D m) {
        return new Element(img, new Rect(m.h, m.v, m.h + m.a + m.c, m.v + m.b + m.d));
    }

    public void destroy() {
    }
}
