// Stand-in for the Flutter embedding's io.flutter.plugin.platform.PlatformViewFactory (not served by
// any registry): makes the platform views of one view type from their creation params.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {
    /**
     * The codec is dropped here, while Flutter keeps it for getCreateArgsCodec.
     */
    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}
