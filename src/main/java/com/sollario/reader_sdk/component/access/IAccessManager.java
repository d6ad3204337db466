package com.sollario.reader_sdk.component.access;

/**
 * Access rules an app may set on the reader (ReaderManager.setAccessManager); the reader has none
 * of its own.
 */
public interface IAccessManager {
}
