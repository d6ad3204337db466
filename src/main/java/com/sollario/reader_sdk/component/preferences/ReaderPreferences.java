/*
 * Wraps one private SharedPreferences file in static helpers. The Context is held in a static
 * field, so setContext must run before any other call, or getInternalPrefs dereferences null.
 */
package com.sollario.reader_sdk.component.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The reader's own preferences ("internal prefs"): the saved API key, first-init flag, saved
 * pages. setContext must be called first (ReaderManager does).
 */
public class ReaderPreferences {

    private static final String INTERNAL_PREFS = "ps_reader_internal_prefs";
    private static Context sContext;

    public static void setContext(Context context) {
        // Keeps the application context when there is one, so a passed Activity is not held by the
        // static field.
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static SharedPreferences getInternalPrefs() {
        return sContext.getSharedPreferences(INTERNAL_PREFS, Context.MODE_PRIVATE);
    }

    public static void addInternalPref(String key, String value) {
        // commit writes synchronously and blocks the caller until the change is stored. The other
        // setters and remove below behave the same way.
        getInternalPrefs().edit().putString(key, value).commit();
    }

    public static void addInternalPref(String key, boolean value) {
        getInternalPrefs().edit().putBoolean(key, value).commit();
    }

    public static void addInternalPref(String key, int value) {
        getInternalPrefs().edit().putInt(key, value).commit();
    }

    public static void removeInternalPref(String key) {
        getInternalPrefs().edit().remove(key).commit();
    }
}
