// Stand-in for com.facebook.soloader.SoLoader. The served soloader 0.10.5 fails to init under Robolectric (the
// app has no native library directory there), and no native library loads on the JVM: init has nothing to set up.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {

    public static void init(Context context, boolean nativeExopackage) {
    }
}
