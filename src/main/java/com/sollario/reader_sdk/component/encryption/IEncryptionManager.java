package com.sollario.reader_sdk.component.encryption;

/**
 * Decrypts encrypted page content.
 */
public interface IEncryptionManager {
    /** The plain bytes of data encrypted with key (see PSEncryptionManager). */
    byte[] decryptImage(byte[] data, String key) throws Exception;
}
