// Stands in for PDFTron's PDFNet (com.pdftron.pdf.PDFNet), the PDF engine's entry point, which is not
// served by any registry. Only the members the reader SDK calls.
package com.pdftron.pdf;

public class PDFNet {
    /** The stand-in engine's version. */
    public static double getVersion() {
        return 0.0;
    }
}
