// Stands in for the PDFTron SDK (renderer not rebuilt): a rectangle annotation with fill colour and opacity.
package com.pdftron.pdf.annots;

import com.pdftron.pdf.Annot;
import com.pdftron.pdf.ColorPt;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.Rect;

public class Square extends Annot {
    ColorPt interiorColor;
    double opacity = 1;

    private Square(Rect rect) {
        super(rect);
    }

    public static Square create(PDFDoc doc, Rect pos) {
        return new Square(pos);
    }

    public void setInteriorColor(ColorPt color, int components) {
        // Ignores components, which PDFTron reads as the colour's number of components.
        interiorColor = color;
    }

    public void setOpacity(double opacity) {
        this.opacity = opacity;
    }
}
