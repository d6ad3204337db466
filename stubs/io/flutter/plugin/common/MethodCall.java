// Stand-in for the Flutter embedding's io.flutter.plugin.common.MethodCall (not served by any registry):
// a method name and its arguments, as a method channel hands them to a handler.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The value under key when the arguments are a map; null when they are null. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        } else if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        }
        // Flutter also reads JSONObject arguments, but this stub throws for them.
        throw new ClassCastException();
    }
}
