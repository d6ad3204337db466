// Stands in for the PDFTron SDK (renderer not rebuilt): writes elements into a form object (kept as a list).
package com.pdftron.pdf;

import com.pdftron.sdf.Obj;

import java.util.ArrayList;
import java.util.List;

public class ElementWriter {
    final List<Element> written = new ArrayList<>();

    public void begin(PDFDoc doc) {
        written.clear();
    }

    public void writeElement(Element element) {
        written.add(element);
    }

    public Obj end() {
        return new Obj();
    }

    public void destroy() {
    }
}
