package com.sollario.utilities;

import android.os.Looper;

/**
 * Thread checks.
 */
public class ThreadUtils {

    /** Throws when not called on the main (UI) thread. */
    public static void checkForUiThread() {
        // Compares loopers, so a background thread that has its own looper still fails.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("must be called on the UI thread");
        }
    }
}
