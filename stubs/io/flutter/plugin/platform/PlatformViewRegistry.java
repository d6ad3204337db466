// Stand-in for the Flutter embedding's io.flutter.plugin.platform.PlatformViewRegistry (not served by
// any registry): where plug-ins register their view factories by view type.
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    /** False when a factory is already registered for viewTypeId. */
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
