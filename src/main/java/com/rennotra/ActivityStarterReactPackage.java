package com.rennotra;

import com.facebook.react.ReactPackage;

/**
 * The app's own React Native package, added by hand in MainApplication's host.
 */
public class ActivityStarterReactPackage implements ReactPackage {
}
