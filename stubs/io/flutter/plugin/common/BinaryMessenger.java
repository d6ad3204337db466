// Stand-in for the Flutter embedding's io.flutter.plugin.common.BinaryMessenger (not served by any
// registry). The engine stand-in carries method calls as objects instead of encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sends a call to the Dart side on channel; the reply goes to callback (may be null). */
    void send(String channel, MethodCall call, MethodChannel.Result callback);

    /** Sets the native handler of calls from Dart on channel; null removes it. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
