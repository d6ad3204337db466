package com.sollario.reader_sdk.util;

/**
 * Reader-wide settings. isDebug comes from the bool resource psutils_isdebug (set by ReaderManager).
 */
public class Consts {
    /**
     * Stays false until ReaderManager sets it; read through PSUtils.isDebug.
     */
    public static boolean isDebug = false;
}
