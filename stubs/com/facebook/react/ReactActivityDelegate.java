// Stand-in for React Native's com.facebook.react.ReactActivityDelegate (react-android): on create it makes the
// root view and starts it with the host's instance manager, the component name and the launch options.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.Nullable;

public class ReactActivityDelegate {

    private final Activity mActivity;
    private final @Nullable String mMainComponentName;

    public ReactActivityDelegate(Activity activity, @Nullable String mainComponentName) {
        mActivity = activity;
        mMainComponentName = mainComponentName;
    }

    protected @Nullable Bundle getLaunchOptions() {
        return null;
    }

    protected ReactRootView createRootView() {
        return new ReactRootView(mActivity);
    }

    protected void onCreate(Bundle savedInstanceState) {
        if (mMainComponentName != null) {
            ReactRootView rootView = createRootView();
            ReactNativeHost host = ((ReactApplication) mActivity.getApplication()).getReactNativeHost();
            rootView.startReactApplication(host.getReactInstanceManager(), mMainComponentName, getLaunchOptions());
            mActivity.setContentView(rootView);
        }
    }

    /** True when React Native took the intent; with no JS running nothing takes it. */
    public boolean onNewIntent(Intent intent) {
        return false;
    }

    /** True when React Native took the key (its developer menu); with no JS running nothing takes it. */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }
}
