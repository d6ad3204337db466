// Stand-in for the React Native community package class com.swmansion.gesturehandler.react.RNGestureHandlerPackage: its native modules serve a JS engine
// that can't run on the JVM, so here the package is only listed.
package com.swmansion.gesturehandler.react;

import com.facebook.react.ReactPackage;

public class RNGestureHandlerPackage implements ReactPackage {
}
