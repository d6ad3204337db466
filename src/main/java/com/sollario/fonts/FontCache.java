package com.sollario.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;

/**
 * Typefaces loaded once per path (an asset path or a file path) and kept for reuse.
 */
public class FontCache {

    private static final HashMap<String, Typeface> sCache = new HashMap<>();

    /** The typeface at path, or null when it can't be loaded. */
    public static synchronized Typeface get(String path, Context context, boolean fromAssets) {
        if (path == null) {
            return null;
        }
        Typeface typeface = sCache.get(path);
        if (typeface == null) {
            try {
                typeface = fromAssets ? Typeface.createFromAsset(context.getAssets(), path) : Typeface.createFromFile(path);
                sCache.put(path, typeface);
            } catch (Exception e) {
                Log.w("FontCache", "could not load font " + path, e);
            }
        }
        return typeface;
    }
}
