// Stand-in for the React Native community package class com.lugg.ReactNativeConfig.ReactNativeConfigPackage: its native modules serve a JS engine
// that can't run on the JVM, so here the package is only listed.
package com.lugg.ReactNativeConfig;

import com.facebook.react.ReactPackage;

public class ReactNativeConfigPackage implements ReactPackage {
}
