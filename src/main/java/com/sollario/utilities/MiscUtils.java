/*
 * Computes the SHA-1 digest of a byte array as a 40-character lower-case hex string.
 */
package com.sollario.utilities;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashing helper.
 */
public class MiscUtils {

    /** Lower-case hex SHA-1 of the bytes. */
    public static String toSHA1(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(bytes);
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // %02x pads to two digits and prints a negative byte unsigned: -1 gives ff, 10
                // gives 0a.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
