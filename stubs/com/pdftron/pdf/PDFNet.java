// Stands in for the PDFTron SDK (renderer not rebuilt): the library entry point the reader calls (its version).
package com.pdftron.pdf;

public class PDFNet {
    /** Version of this stand-in: 0, as no PDFTron library is present. */
    public static double getVersion() {
        return 0;
    }
}
