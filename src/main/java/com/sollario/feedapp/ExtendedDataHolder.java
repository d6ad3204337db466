package com.sollario.feedapp;

import java.util.HashMap;
import java.util.Map;

/** Hands data too large for intent extras from a plug-in to the screen it opens. */
public class ExtendedDataHolder {
    private static final ExtendedDataHolder INSTANCE = new ExtendedDataHolder();
    private final Map<String, Object> extras = new HashMap<>();

    public static ExtendedDataHolder getInstance() {
        return INSTANCE;
    }

    public void putExtra(String name, Object object) {
        extras.put(name, object);
    }

    public boolean hasExtra(String name) {
        return extras.containsKey(name);
    }

    public Object getExtra(String name) {
        return extras.get(name);
    }
}
