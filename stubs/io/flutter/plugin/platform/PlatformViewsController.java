// Stand-in for the Flutter embedding's io.flutter.plugin.platform.PlatformViewsController (not served by
// any registry): keeps view factories by view type and, on the "flutter/platform_views" channel, creates
// ("create" {id, viewType, params}) and disposes ("dispose" id) platform views, shown in the Flutter view.
package io.flutter.plugin.platform;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps view factories by view type and answers create and dispose calls from Dart, adding each
 * new view to the attached Flutter view at full size, so attach must come before any create
 * succeeds.
 */
public class PlatformViewsController implements PlatformViewRegistry {
    public static final String CHANNEL = "flutter/platform_views";

    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final SparseArray<PlatformView> views = new SparseArray<>();
    private Context context;
    private ViewGroup flutterView;

    public PlatformViewsController(BinaryMessenger messenger) {
        new MethodChannel(messenger, CHANNEL).setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "create":
                    int id = call.<Number>argument("id").intValue();
                    String viewType = call.argument("viewType");
                    PlatformViewFactory factory = factories.get(viewType);
                    if (factory == null) {
                        result.error("error", "Trying to create a platform view of unregistered type: " + viewType, null);
                    } else if (flutterView == null || views.get(id) != null) {
                        result.error("error", "No Flutter view to show it in, or view id in use: " + id, null);
                    } else {
                        PlatformView view = factory.create(context, id, call.argument("params"));
                        views.put(id, view);
                        flutterView.addView(view.getView(), new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        result.success(id);
                    }
                    break;
                case "dispose":
                    PlatformView view = views.get(((Number) call.arguments).intValue());
                    if (view != null) {
                        views.remove(((Number) call.arguments).intValue());
                        flutterView.removeView(view.getView());
                        view.dispose();
                    }
                    result.success(null);
                    break;
                // Only create and dispose are served here; the Flutter embedding's controller also
                // handles calls such as resize and touch on this channel, which this stub answers
                // as not implemented.
                default:
                    result.notImplemented();
            }
        });
    }

    @Override
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) {
            return false;
        }
        factories.put(viewTypeId, factory);
        return true;
    }

    public PlatformView getPlatformViewById(int id) {
        return views.get(id);
    }

    /** The activity context views are made with and the Flutter view they are shown in. */
    public void attach(Context context, ViewGroup flutterView) {
        this.context = context;
        this.flutterView = flutterView;
    }

    public void detach() {
        for (int i = 0; i < views.size(); i++) {
            views.valueAt(i).dispose();
        }
        views.clear();
        flutterView = null;
        context = null;
    }
}
