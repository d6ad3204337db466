// Stand-in for the Flutter embedding's io.flutter.embedding.android.FlutterActivity (not served by any
// registry): an activity owning one FlutterEngine. On create it makes the engine, lets the subclass
// configure it (add plug-ins), shows the Flutter view (where platform views appear; no Dart UI is
// drawn) and attaches the plug-ins to itself; on destroy it detaches them and destroys the engine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        FrameLayout flutterView = new FrameLayout(this);
        flutterEngine.getPlatformViewsController().attach(this, flutterView);
        flutterEngine.getPlugins().attachToActivity(this);
        setContentView(flutterView);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onDestroy() {
        flutterEngine.getPlugins().detachFromActivity();
        flutterEngine.destroy();
        super.onDestroy();
    }
}
