/*
 * Supplies fixed app settings and device checks, chiefly the Bundle of initial properties that
 * MainActivityDelegate passes to the React Native app as launch options. Each call to
 * initBaseAppProps combines hard-coded strings with two values computed at that moment: the
 * density read through Utils and the result of isKindle.
 */
package com.library.utilities;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

public class AppUtils {
    public static boolean isDebug() {
        return false;
    }

    public static String getApplicationId() {
        return "com.olive.shell.examplenews";
    }

    /**
     * Returns true at the first match: a manufacturer string, a model containing both words, or a
     * model prefix. Only when none of these match does it probe for the messaging class.
     */
    public static boolean isKindle() {
        if (Build.MANUFACTURER.contains("Amazon") ||
                (Build.MODEL.contains("Kindle") && Build.MODEL.contains("Fire")) ||
                Build.MODEL.startsWith("KF")) {
            return true;
        }

        // Amazon devices ship the ADM messaging class
        try {
            Class.forName("com.amazon.device.messaging.ADM");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * Builds a new Bundle on every call, so callers can add or overwrite keys without affecting
     * later calls. MainActivityDelegate relies on this when it merges intent data over these
     * defaults with putAll.
     */
    public static Bundle initBaseAppProps(Context context) {
        Bundle initialProps = new Bundle();
        initialProps.putString("pSetup", "examplenews_rn_3405");
        initialProps.putString("machine", "https://app.examplenews.example");
        initialProps.putString("language", "en");
        initialProps.putString("splashBgColor", "#8b0e03");
        initialProps.putString("loadingColor", "#000000");
        initialProps.putString("androidVersionName", "");
        initialProps.putString("appName", "Example News");
        initialProps.putString("appVersionName", "3.4.05");
        initialProps.putString("appVersionCode", "2021092238");
        initialProps.putString("amazonIapDeveloperSecret", "");
        initialProps.putString("iosIapSharedSecret", "");
        initialProps.putString("androidAppId", getApplicationId());
        initialProps.putString("pushService", "firebase");
        initialProps.putString("pushChannel", "PUSH_NOTIFICATION_TECNAVIA_CHANNEL");
        initialProps.putString("pushChannelSilent", "PUSH_NOTIFICATION_TECNAVIA_SILENT_CHANNEL");
        initialProps.putString("oneSignalAppId", "");
        initialProps.putBoolean("isTecnaviaHelperApp", false);
        initialProps.putBoolean("debugMode", isDebug());
        // Stored with putDouble, so anything reading densityDPI must fetch it as a double.
        initialProps.putDouble("densityDPI", Utils.getDensityDpi(context));

        initialProps.putBoolean("isKindle", isKindle());

        return initialProps;
    }
}
