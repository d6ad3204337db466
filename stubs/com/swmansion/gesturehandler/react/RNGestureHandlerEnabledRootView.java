// Stand-in for react-native-gesture-handler's RNGestureHandlerEnabledRootView: a React root view (gestures are
// handled by the JS side, which can't run on the JVM).
package com.swmansion.gesturehandler.react;

import android.content.Context;

import com.facebook.react.ReactRootView;

public class RNGestureHandlerEnabledRootView extends ReactRootView {

    public RNGestureHandlerEnabledRootView(Context context) {
        super(context);
    }
}
