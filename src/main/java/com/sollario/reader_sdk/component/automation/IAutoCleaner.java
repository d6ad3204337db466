package com.sollario.reader_sdk.component.automation;

import com.sollario.reader_sdk.ReaderManager;

/**
 * Cleans old content at start-up and then gives the start-up verdict.
 */
public interface IAutoCleaner {
    /**
     * The listener receives the start-up verdict once cleaning ends or fails.
     */
    void cleanUp(ReaderManager.StartupListener listener);
}
