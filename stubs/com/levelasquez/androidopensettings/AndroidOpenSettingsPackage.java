// Stand-in for the React Native community package class com.levelasquez.androidopensettings.AndroidOpenSettingsPackage: its native modules serve a JS engine
// that can't run on the JVM, so here the package is only listed.
package com.levelasquez.androidopensettings;

import com.facebook.react.ReactPackage;

public class AndroidOpenSettingsPackage implements ReactPackage {
}
