// Stand-in for the React Native community package class com.krazylabs.OpenAppSettingsPackage: its native modules serve a JS engine
// that can't run on the JVM, so here the package is only listed.
package com.krazylabs;

import com.facebook.react.ReactPackage;

public class OpenAppSettingsPackage implements ReactPackage {
}
