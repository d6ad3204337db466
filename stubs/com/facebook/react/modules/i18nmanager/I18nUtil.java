// Stand-in for React Native's com.facebook.react.modules.i18nmanager.I18nUtil (react-android): keeps the app's
// "RTL allowed" choice in shared preferences, where React Native's layout would read it.
package com.facebook.react.modules.i18nmanager;

import android.content.Context;

public class I18nUtil {

    private static final String PREFS = "com.facebook.react.modules.i18nmanager.I18nUtil";
    private static final I18nUtil INSTANCE = new I18nUtil();

    public static I18nUtil getInstance() {
        return INSTANCE;
    }

    public void allowRTL(Context context, boolean allowRTL) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("allowRTL", allowRTL).apply();
    }
}
