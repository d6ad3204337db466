// Stand-in for the React Native community package class com.idehub.GoogleAnalyticsBridge.GoogleAnalyticsBridgePackage: its native modules serve a JS engine
// that can't run on the JVM, so here the package is only listed.
package com.idehub.GoogleAnalyticsBridge;

import com.facebook.react.ReactPackage;

public class GoogleAnalyticsBridgePackage implements ReactPackage {
}
