package com.sollario.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Device facts shared by the feed app and the reader SDK.
 */
public class DeviceUtils {

    /** True on devices with Google services (FCM push), false on Amazon devices. */
    public static boolean isGoogle() {
        // Only the manufacturer name is checked, ignoring case. Every other maker counts as
        // Google.
        return !"Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The screen's width and height in pixels, in the current orientation. */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width comes first; the two swap when the orientation changes.
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /** An extra-large screen (10 inch tablets and up). */
    public static boolean isXLargeTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // A size class that is undefined (0) counts as not extra large.
        return size >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /** A phone: the screen's smaller side is under 600dp. */
    public static boolean isPhone(Context context) {
        // 600dp is Android's usual split between phones and tablets. Smallest width does not
        // change with rotation.
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }
}
