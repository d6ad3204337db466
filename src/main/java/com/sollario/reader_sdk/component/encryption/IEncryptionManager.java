package com.sollario.reader_sdk.component.encryption;

import com.pdftron.pdf.PDFDoc;

/**
 * Decrypts encrypted page content.
 */
public interface IEncryptionManager {
    /** The plain bytes of data encrypted with key (see PSEncryptionManager). */
    byte[] decryptImage(byte[] data, String key) throws Exception;

    /**
     * Opens an encrypted page document for reading. Page files come decrypted from the content
     * manager (decryptImage); this opens the document's own security handler with the page's key.
     */
    boolean decryptPdf(PDFDoc pdfDoc, String guid) throws Exception;
}
