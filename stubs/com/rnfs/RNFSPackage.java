// Stand-in for the React Native community package class com.rnfs.RNFSPackage: its native modules serve a JS engine
// that can't run on the JVM, so here the package is only listed.
package com.rnfs;

import com.facebook.react.ReactPackage;

public class RNFSPackage implements ReactPackage {
}
