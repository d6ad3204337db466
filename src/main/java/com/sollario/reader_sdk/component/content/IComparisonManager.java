package com.sollario.reader_sdk.component.content;

/**
 * Content comparison an app may set on the reader (ReaderManager.setComparisonManager).
 */
public interface IComparisonManager {
}
