package com.sollario.fonts;

import android.content.Context;

import java.util.HashMap;

/**
 * The app's custom fonts: font name to the path of its file.
 */
public class FontsHandler {

    /**
     * Public and mutable: callers read and put entries directly.
     */
    public final HashMap<String, String> mFontsMap = new HashMap<>();
    public FontsHandler(Context context) {
    }
}
