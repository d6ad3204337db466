// Stand-in for the Flutter embedding's io.flutter.plugin.common.MessageCodec (not served by any
// registry). The engine stand-in passes values as Java objects, so a codec only names the value types.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
