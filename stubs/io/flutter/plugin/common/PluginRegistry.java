// Stand-in for the Flutter embedding's io.flutter.plugin.common.PluginRegistry (not served by any
// registry): the v1 Registrar that plug-ins' registerWith methods take.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;

import io.flutter.plugin.platform.PlatformViewRegistry;

public interface PluginRegistry {
    /**
     * Flutter's Registrar has many more members.
     */
    interface Registrar {
        Activity activity();

        Context context();

        BinaryMessenger messenger();

        PlatformViewRegistry platformViewRegistry();
    }
}
