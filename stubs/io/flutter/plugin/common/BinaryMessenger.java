// Stand-in for Flutter's messenger interface: the Dart side sends a method call on a channel name, and
// the platform side sets one handler per channel name.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call, MethodChannel.Result result);
}
