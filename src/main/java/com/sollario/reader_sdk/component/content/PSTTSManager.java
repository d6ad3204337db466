package com.sollario.reader_sdk.component.content;

import android.app.Application;

/**
 * The reader's text-to-speech manager; the reader itself asks nothing of it yet.
 */
public class PSTTSManager implements ITTSManager {

    private final Application mApplication;

    public PSTTSManager(Application application) {
        mApplication = application;
    }
}
