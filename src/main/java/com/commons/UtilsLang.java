package com.commons;

import java.util.Locale;

public class UtilsLang {

    /** The app's language, the one its launch props name ("language"). */
    private static final String LANGUAGE = "en";

    public static Locale getLanguage() {
        return new Locale(LANGUAGE);
    }
}
