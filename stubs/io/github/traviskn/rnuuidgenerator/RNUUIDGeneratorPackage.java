// Stand-in for the React Native community package class io.github.traviskn.rnuuidgenerator.RNUUIDGeneratorPackage: its native modules serve a JS engine
// that can't run on the JVM, so here the package is only listed.
package io.github.traviskn.rnuuidgenerator;

import com.facebook.react.ReactPackage;

public class RNUUIDGeneratorPackage implements ReactPackage {
}
