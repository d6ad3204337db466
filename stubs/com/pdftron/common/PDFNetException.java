// Stands in for the PDFTron SDK (renderer not rebuilt): the error its document calls throw.
package com.pdftron.common;

public class PDFNetException extends Exception {
    private final String mFunction;

    public PDFNetException(String function, String message) {
        super(function + ": " + message);
        mFunction = function;
    }

    /** Name of the call that failed, e.g. "unlock". */
    public String getFunction() {
        return mFunction;
    }
}
