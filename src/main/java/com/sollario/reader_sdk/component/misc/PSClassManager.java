package com.sollario.reader_sdk.component.misc;

import android.app.Application;

/**
 * The classes the reader uses for its screens, which an app may replace
 * (ReaderManager.setClassManager).
 */
public class PSClassManager {

    /**
     * Holds the Application, which lives as long as the process, so no Activity is kept alive
     * through this class.
     */
    private final Application mApplication;

    public PSClassManager(Application application) {
        mApplication = application;
    }
}
