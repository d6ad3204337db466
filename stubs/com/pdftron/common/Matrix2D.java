// Stands in for the PDFTron SDK (renderer not rebuilt): a 2D transform, the identity here.
package com.pdftron.common;

public class Matrix2D {
    public final double a = 1, b = 0, c = 0, d = 1, h = 0, v = 0;

    public Matrix2D() {
    }
}
