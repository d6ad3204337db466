package com.sollario.reader_sdk.component.encryption;

import com.pdftron.pdf.PDFDoc;

import android.net.Uri;

import com.sollario.utilities.MiscUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypted page files are AES-128/CBC/PKCS5: the first 16 bytes are the IV, the AES key is the
 * first 16 bytes of SHA-256 of the page's key, and a page's key is the SHA-1 (hex) of its guid.
 */
public class PSEncryptionManager implements IEncryptionManager {

    /** The key of the page with this guid. */
    public static String getDecryptionKey(String pageGuid) {
        // pageGuid must not be null. The guid is hashed as UTF-8 bytes.
        return MiscUtils.toSHA1(pageGuid.getBytes(StandardCharsets.UTF_8));
    }

    /** The page guid a page file url names: its last path segment up to the first ".". */
    public static String getPageGuidFromUri(String url) {
        // getLastPathSegment is null for a url with no path, and this method then returns null.
        String segment = Uri.parse(url).getLastPathSegment();
        if (segment == null) {
            return null;
        }
        int dot = segment.indexOf('.');
        // Cuts at the first ".", so "abc.enc.jpg" gives "abc". A segment with no dot, or one that
        // starts with ".", is returned whole.
        return dot > 0 ? segment.substring(0, dot) : segment;
    }

    @Override
    public byte[] decryptImage(byte[] data, String key) throws Exception {
        // SHA-256 yields 32 bytes; the first 16 make the AES-128 key.
        byte[] aesKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(data, 0, 16));
        // Bytes 0–15 are the IV and the rest is ciphertext. Data shorter than 16 bytes, or a wrong
        // key (bad padding), makes this throw.
        return cipher.doFinal(data, 16, data.length - 16);
    }

    @Override
    public boolean decryptPdf(PDFDoc pdfDoc, String guid) throws Exception {
        // A null document gives false rather than an exception. The security handler gets the same
        // SHA-1 key the page guid yields in getDecryptionKey.
        return pdfDoc != null && pdfDoc.initStdSecurityHandler(getDecryptionKey(guid));
    }
}
