// Stand-in for React Native's com.facebook.react.ReactInstanceManager (react-android). The real one loads the JS
// bundle into a JS engine (native libraries that can't load on the JVM); this one only holds what it would load.
package com.facebook.react;

import androidx.annotation.Nullable;

import java.util.List;

public class ReactInstanceManager {

    static final String PACKAGED_BUNDLE = "assets://index.android.bundle";

    final boolean useDeveloperSupport;
    final List<ReactPackage> packages;
    final String bundle;
    final String jsMainModuleName;

    ReactInstanceManager(boolean useDeveloperSupport, List<ReactPackage> packages, @Nullable String jsBundleFile,
                         String jsMainModuleName) {
        this.useDeveloperSupport = useDeveloperSupport;
        this.packages = packages;
        this.bundle = jsBundleFile != null ? jsBundleFile : PACKAGED_BUNDLE;
        this.jsMainModuleName = jsMainModuleName;
    }
}
