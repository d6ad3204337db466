// Stand-in for React Native's com.facebook.react.ReactPackage (react-android). The JS engine that would ask a
// package for its native modules and view managers can't run on the JVM, so a package is only listed here.
package com.facebook.react;

public interface ReactPackage {
}
