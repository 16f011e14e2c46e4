/*
 * Ties the Flutter channel "adb_bluetooth_plugin" to a PluginBridge. Attaching creates the
 * channel, registers this object as its handler and initialises the bridge with the application
 * context. After that, each incoming call is passed to the bridge by method name. Replies return
 * through the call's Result, and the bridge's status listener sends events the other way, to Dart.
 */
package com.alretro.adb_bluetooth_plugin

import android.app.Application
import com.alretro.adb_bluetooth_plugin.bridge.DataWrapper
import com.alretro.adb_bluetooth_plugin.bridge.PluginBridge

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class AdbBluetoothPlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel between Flutter and the Bluetooth bridge
  private lateinit var channel : MethodChannel
  private val bridge = PluginBridge()

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "adb_bluetooth_plugin")
    channel.setMethodCallHandler(this)
    // The binding's context must be an Application, or this cast throws.
    bridge.init(flutterPluginBinding.applicationContext as Application)
    // Status changes and indicated vehicle data go to Dart as one method, the listener's map as arguments.
    bridge.setBleStatusListener { channel.invokeMethod("bleStatus", it) }
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    @Suppress("UNCHECKED_CAST")
    val arguments = HashMap(call.arguments as? Map<String, Any> ?: emptyMap())
    // A failure reaches Dart as an error with null details, so only the code and the message
    // arrive.
    bridge.dispatch(call.method, DataWrapper(arguments), result::success) { code, msg -> result.error(code, msg, null) }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // With the handler cleared, later calls on this channel find no handler.
    channel.setMethodCallHandler(null)
  }
}
