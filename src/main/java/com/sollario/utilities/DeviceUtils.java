package com.sollario.utilities;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Device facts shared by the feed app and the reader SDK.
 */
public class DeviceUtils {

    /** True on devices with Google services (FCM push), false on Amazon devices. */
    public static boolean isGoogle() {
        return !"Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The screen's width and height in pixels, in the current orientation. */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
