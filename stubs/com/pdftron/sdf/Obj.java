// Stands in for the PDFTron SDK (renderer not rebuilt): a PDF dictionary object that keeps its entries.
package com.pdftron.sdf;

import java.util.LinkedHashMap;
import java.util.Map;

public class Obj {
    final Map<String, Object> entries = new LinkedHashMap<>();

    public void putRect(String key, double x1, double y1, double x2, double y2) {
        entries.put(key, new double[]{x1, y1, x2, y2});
    }

    public void putName(String key, String name) {
        entries.put(key, name);
    }
}
