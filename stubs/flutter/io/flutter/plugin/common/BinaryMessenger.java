/*
 * Stand-in for Flutter's BinaryMessenger: the host's side of the channels. This stand-in carries
 * method calls as objects, with no codec.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {

    //Dart调用原生：通道的处理者，null表示移除
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    //原生调用Dart
    void invokeMethod(String channel, MethodCall call);
}
