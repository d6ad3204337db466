// Stand-in for the Flutter embedding's io.flutter.embedding.engine.dart.DartExecutor (not served by any
// registry): the engine's messenger between native code and the Dart side. Calls from Dart reach the
// handler set for their channel (notImplemented when none is); calls native code sends reach the Dart
// listener (notImplemented when none is set). Each call gets one reply: a second is an error.
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    /** The Dart side: receives what native code sends on any channel and may answer through reply. */
    public interface DartListener {
        void onMethodCall(String channel, MethodCall call, MethodChannel.Result reply);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartListener dart;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /**
     * Takes a MethodCallHandler, unlike Flutter's, which takes a BinaryMessageHandler with no
     * codec.
     */
    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result callback) {
        Reply reply = new Reply(callback);
        if (dart == null) {
            reply.notImplemented();
        } else {
            dart.onMethodCall(channel, call, reply);
        }
    }

    /** Sets the Dart side that receives native calls (null: none listens). */
    public void setDartListener(DartListener listener) {
        dart = listener;
    }

    /** What Dart's invokeMethod does: the call reaches the native handler of channel; its reply goes to callback. */
    public void invokeMethodFromDart(String channel, String method, Object arguments, MethodChannel.Result callback) {
        Reply reply = new Reply(callback);
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            Log.e("DartExecutor", "Failed to handle method call " + method + " on " + channel, e);
            if (!reply.done) {
                // Flutter's own error reply carries the stack trace as details; this stub sends
                // null.
                reply.error("error", e.getMessage(), null);
            }
        }
    }

    private static final class Reply implements MethodChannel.Result {
        private final MethodChannel.Result target;
        private boolean done;

        Reply(MethodChannel.Result target) {
            this.target = target;
        }

        private boolean submit() {
            if (done) {
                throw new IllegalStateException("Reply already submitted");
            }
            done = true;
            return target != null;
        }

        @Override
        public void success(Object result) {
            if (submit()) {
                target.success(result);
            }
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (submit()) {
                target.error(errorCode, errorMessage, errorDetails);
            }
        }

        @Override
        public void notImplemented() {
            if (submit()) {
                target.notImplemented();
            }
        }
    }
}
