// Stand-in for the React Native community package class com.oblador.vectoricons.VectorIconsPackage: its native modules serve a JS engine
// that can't run on the JVM, so here the package is only listed.
package com.oblador.vectoricons;

import com.facebook.react.ReactPackage;

public class VectorIconsPackage implements ReactPackage {
}
