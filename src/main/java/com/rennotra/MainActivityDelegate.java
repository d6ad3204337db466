/*
 * Hosts the React Native root view for the main activity and turns the launch intent into initial
 * props. In onCreate, the deep-link URL or the extras of the intent are merged into the base props
 * from AppUtils and kept as launch options. Later intents, and every key down and key up, are not
 * handed to React directly: they are rebroadcast within the app's own package as a Bundle under
 * the extra "data". intentIsEmpty and getBundleFromIntent apply the same host test, so any intent
 * judged non-empty yields a url entry.
 */
package com.rennotra;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.library.utilities.AppUtils;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

public class MainActivityDelegate extends ReactActivityDelegate {
    private static final String TAG = "MAIN_ACTIVITY";

    /**
     * The activity given to the constructor; it serves as the Context for props, for the root view
     * and for sending broadcasts.
     */
    private Activity mActivity;
    /**
     * Stays null until onCreate fills it.
     */
    private Bundle mInitialProps = null;

    public MainActivityDelegate(Activity activity, String mainComponentName) {
        super(activity, mainComponentName);
        mActivity = activity;
    }

    @Override
    protected ReactRootView createRootView() {
        return new RNGestureHandlerEnabledRootView(mActivity);
    }

    @Override
    public boolean onNewIntent(Intent intent) {
        Log.d(TAG, "new intent received");
        // Empty intents are only passed to the superclass; no broadcast is sent for them.
        if (!intentIsEmpty(intent)) {
            // The broadcast carries the full prop set: the base props plus the url derived from
            // this intent.
            Bundle props = getPropsFromIntent(intent);
            Log.d(TAG, "new intent received props: " + props.toString());
            Intent broadcast = new Intent();
            broadcast.setAction("com.rennotra.newsmemory.onnewintent");
            // setPackage limits delivery to receivers inside this app.
            broadcast.setPackage(mActivity.getPackageName());
            broadcast.putExtra("data", props);
            mActivity.sendBroadcast(broadcast);
        }

        return super.onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mInitialProps = getPropsFromIntent(mActivity.getIntent());
        Log.d(TAG, "on create props: " + mInitialProps.toString());
        // Props must be ready before this call, because ReactActivityDelegate.onCreate starts the
        // app with the value of getLaunchOptions.
        super.onCreate(savedInstanceState);
    }

    /**
     * Treats an intent as non-empty when its data host equals the literal, when its extras hold a
     * non-empty path, or when they hold both a non-empty machine and a non-empty pSetup. For
     * example, extras {machine: x} alone leave the result true because pSetup is missing. A null
     * intent counts as empty.
     */
    private boolean intentIsEmpty(Intent intent) {
        boolean result = true;

        if (intent != null) {
            Uri data = intent.getData();

            if (data != null && "examplenews.example".equals(data.getHost())) {
                result = false;
            } else {
                if (intent.getExtras() != null) {
                    Bundle extras = intent.getExtras();
                    if ((extras.containsKey("path") && !extras.getString("path").isEmpty()) ||
                        (extras.containsKey("machine") && !extras.getString("machine", "").isEmpty() &&
                         extras.containsKey("pSetup") && !extras.getString("pSetup", "").isEmpty())) {
                        result = false;
                    }
                }
            }
        }

        Log.d(TAG, "intent is empty: " + result);
        return result;
    }

    private Bundle getPropsFromIntent(Intent intent) {
        Bundle props = AppUtils.initBaseAppProps(mActivity);

        if (!intentIsEmpty(intent)) {
            // The base props contain no url key, so putAll only adds the url; none of the defaults
            // are overwritten.
            props.putAll(this.getBundleFromIntent(intent));
        }

        return props;
    }

    private Bundle getBundleFromIntent(Intent intent) {
        Bundle props = new Bundle();
        if (intent != null) {
            Uri data = intent.getData();

            // A matching deep link is passed on whole as the url, and the extras are then ignored.
            if (data != null && "examplenews.example".equals(data.getHost())) {
                props.putString("url", data.toString());
            } else {
                if (intent.getExtras() != null) {
                    Bundle extras = intent.getExtras();

                    if (extras != null) {
                        if (extras.size() > 0) {
                            // Builds a custom-scheme URL whose host is the path extra, defaulting
                            // to load, and whose query lists every extra, including path itself.
                            String path = extras.getString("path", "load");
                            StringBuilder urlBuild = new StringBuilder("com.newsmemory://" + path + "/?");
                            for (String k : extras.keySet()) {
                                urlBuild.append(k).append("=").append(Uri.encode(String.valueOf(extras.get(k)))).append("&");
                            }
                            props.putString("url", urlBuild.toString());
                        }
                    }
                }
            }
        }

        return props;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The event is broadcast before the superclass handles it, and the superclass result is
        // returned unchanged.
        sendKeysEvent("com.rennotra.onkeyboardpress.down", event);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        sendKeysEvent("com.rennotra.onkeyboardpress.up", event);
        return super.onKeyUp(keyCode, event);
    }

    private void sendKeysEvent(String action, KeyEvent event) {
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.setPackage(mActivity.getPackageName());
        broadcast.putExtra("data", this.getKeysBundle(event));
        mActivity.sendBroadcast(broadcast);
    }

    private Bundle getKeysBundle(KeyEvent event) {
        Bundle props = new Bundle();
        try {
            // Wrapped so that a failure only leaves the label key out instead of stopping the
            // broadcast.
            props.putString("label", String.valueOf(event.getDisplayLabel()));
        } catch (Exception ignore) {}

        props.putString("number", String.valueOf(event.getNumber()));
        // KeyEvent.getCharacters is usually null except for multiple-character events, so
        // receivers must allow a missing value.
        props.putString("characters", event.getCharacters());

        // Uptime timestamps in milliseconds, stored as doubles.
        props.putDouble("downTime", event.getDownTime());
        props.putDouble("eventTime", event.getEventTime());

        props.putInt("keyCode", event.getKeyCode());
        props.putInt("unicodeChar", event.getUnicodeChar());
        props.putInt("repeatCount", event.getRepeatCount());

        return props;
    }

    @Override
    protected Bundle getLaunchOptions() {
        // Returns the props built in onCreate, or null if called before it.
        return mInitialProps;
    }
}
