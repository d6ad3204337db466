package com.sollario.reader_sdk.component.adverts;

/**
 * Adverts an app may set on the reader (ReaderManager.setAdvertManager); the reader has none of
 * its own.
 */
public interface IAdvertManager {
}
