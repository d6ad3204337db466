package com.sollario.reader_sdk.component.reader.pdf;

import android.content.Context;
import android.util.AttributeSet;

import com.pdftron.pdf.PDFViewCtrl;

/**
 * The PDF view of a reader page, inflated from pspdf_page_fragment.
 */
public class PSPdfViewCtrl extends PDFViewCtrl {

    public PSPdfViewCtrl(Context context) {
        super(context);
    }

    /**
     * Layout inflation from pspdf_page_fragment calls this constructor with the XML attributes.
     */
    public PSPdfViewCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
