// Stands in for the PDFTron SDK (renderer not rebuilt): the save modes PDFDoc.save takes.
package com.pdftron.sdf;

public class SDFDoc {
    public enum SaveMode { INCREMENTAL, REMOVE_UNUSED }
}
