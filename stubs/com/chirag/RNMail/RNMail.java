// Stand-in for the React Native community package class com.chirag.RNMail.RNMail: its native modules serve a JS engine
// that can't run on the JVM, so here the package is only listed.
package com.chirag.RNMail;

import com.facebook.react.ReactPackage;

public class RNMail implements ReactPackage {
}
