// Stands in for the PDFTron SDK (renderer not rebuilt): an annotation that keeps what is set on it, drawing nothing.
package com.pdftron.pdf;

import com.pdftron.sdf.Obj;

/**
 * Stores rectangle, id, colour, appearance and border width; setColor ignores the component count;
 * border styles are copied.
 */
public class Annot {
    public static class BorderStyle {
        double width;

        BorderStyle(double width) {
            this.width = width;
        }

        public void setWidth(double width) {
            this.width = width;
        }
    }

    protected final Rect rect;
    String uniqueId;
    ColorPt color;
    Obj appearance;
    private BorderStyle mBorderStyle = new BorderStyle(1);

    protected Annot(Rect rect) {
        this.rect = rect;
    }

    public boolean isValid() {
        return rect != null;
    }

    public void setUniqueID(String id) {
        uniqueId = id;
    }

    public void setColor(ColorPt color, int components) {
        this.color = color;
    }

    public void setAppearance(Obj appearance) {
        this.appearance = appearance;
    }

    public BorderStyle getBorderStyle() {
        return new BorderStyle(mBorderStyle.width);
    }

    public void setBorderStyle(BorderStyle style) {
        mBorderStyle = new BorderStyle(style.width);
    }
}
