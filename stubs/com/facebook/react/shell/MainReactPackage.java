// Stand-in for React Native's com.facebook.react.shell.MainReactPackage (react-android): React Native's core
// modules, the first package autolinking lists.
package com.facebook.react.shell;

import com.facebook.react.ReactPackage;

public class MainReactPackage implements ReactPackage {
}
