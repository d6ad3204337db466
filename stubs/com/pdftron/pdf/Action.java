// Stands in for the PDFTron SDK (renderer not rebuilt): a link action that opens a URI.
package com.pdftron.pdf;

public class Action {
    final String uri;

    private Action(String uri) {
        this.uri = uri;
    }

    public static Action createURI(PDFDoc doc, String uri) {
        return new Action(uri);
    }

    public boolean isValid() {
        return uri != null;
    }
}
