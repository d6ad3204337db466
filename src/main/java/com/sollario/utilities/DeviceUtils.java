package com.sollario.utilities;

import android.os.Build;

/** Device checks shared by the feed app and the reader SDK. */
public class DeviceUtils {

    /** True on devices with Google services (FCM push), false on Amazon devices. */
    public static boolean isGoogle() {
        return !"Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
