// Stand-in for the React Native community package class com.github.amarcruz.rntextsize.RNTextSizePackage: its native modules serve a JS engine
// that can't run on the JVM, so here the package is only listed.
package com.github.amarcruz.rntextsize;

import com.facebook.react.ReactPackage;

public class RNTextSizePackage implements ReactPackage {
}
