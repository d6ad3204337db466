// Stands in for the PDFTron SDK (renderer not rebuilt): a stamp annotation (its appearance is set on Annot).
package com.pdftron.pdf.annots;

import com.pdftron.pdf.Annot;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.Rect;

public class RubberStamp extends Annot {
    private RubberStamp(Rect rect) {
        super(rect);
    }

    public static RubberStamp create(PDFDoc doc, Rect pos) {
        return new RubberStamp(pos);
    }
}
