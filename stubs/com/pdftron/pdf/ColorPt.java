// Stands in for the PDFTron SDK (renderer not rebuilt): a colour with parts from 0 to 1.
package com.pdftron.pdf;

public class ColorPt {
    final double x, y, z;

    public ColorPt(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
