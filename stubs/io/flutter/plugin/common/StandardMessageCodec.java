// Stand-in for the Flutter embedding's io.flutter.plugin.common.StandardMessageCodec (not served by any
// registry): values are null, Boolean, Integer/Long, Double, String, byte[], List and Map, which the
// engine stand-in passes as they are.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
