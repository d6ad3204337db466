// Stand-in for React Native's com.facebook.react.ReactApplication (react-android): the application that owns
// the ReactNativeHost.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
