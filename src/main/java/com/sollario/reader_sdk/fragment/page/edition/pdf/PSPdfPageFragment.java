package com.sollario.reader_sdk.fragment.page.edition.pdf;

import com.pdftron.pdf.PDFDoc;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.ContentException;

/**
 * A single PDF page of an edition (spreads are PSPdfDPSPageFragment's). An encrypted page is
 * opened with its page guid through the encryption manager.
 */
public class PSPdfPageFragment extends PdfPageFragment {

    private static final String TAG = "PSPdfPageFragment";

    @Override
    public boolean decrypt() {
        // The content's id is the guid the page is decrypted with. Content must be set before this
        // is called.
        return decryptPdfDoc(mPdfDoc, mContent.getId());
    }

    @Override
    public boolean decryptPdfDoc(PDFDoc pdfDoc, String guid) {
        // Any throwable from the encryption manager is reported and treated as a failed decryption
        // (false).
        try {
            return mReaderManager.getEncryptionManager().decryptPdf(pdfDoc, guid);
        } catch (Throwable t) {
            ReaderManager.reportError(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
        }
        return false;
    }
}
