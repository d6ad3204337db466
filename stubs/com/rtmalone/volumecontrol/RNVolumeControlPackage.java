// Stand-in for the React Native community package class com.rtmalone.volumecontrol.RNVolumeControlPackage: its native modules serve a JS engine
// that can't run on the JVM, so here the package is only listed.
package com.rtmalone.volumecontrol;

import com.facebook.react.ReactPackage;

public class RNVolumeControlPackage implements ReactPackage {
}
