// Small working replacement for Mather Analytics' listener logger (com.matheranalytics, not served by any
// registry): writes to the log (tag MatherListener) at or above the level set.
package com.matheranalytics.listener.tracker;

import android.util.Log;

public class MLogger {
    public enum LogLevel { ERROR, DEBUG }

    static void log(LogLevel at, LogLevel level, String message) {
        if (level.ordinal() <= at.ordinal()) {
            Log.println(level == LogLevel.ERROR ? Log.ERROR : Log.DEBUG, "MatherListener", message);
        }
    }
}
