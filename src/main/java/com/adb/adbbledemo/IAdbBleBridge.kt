/*
 * Declares the calls Dart can make on the plug-in channel. Each one takes its arguments in a
 * DataWrapper and should answer through success with a value or through failed with an error code
 * and a message. Dart has to send each name exactly as spelled here, bluetoothSeetingQuery
 * included. BridgeTest shows that a name not found here fails with code "6".
 */
package com.adb.adbbledemo

import com.alretro.adb_bluetooth_plugin.bridge.DataWrapper

/**
 * The calls the plug-in answers; PluginBridge finds them here by name.
 */
interface IAdbBleBridge {
    /**
     * In the tests, bluetoothMac, bluetoothKey and a type of "1", "2" or "3" are passed. A missing
     * address or an empty type fails with 7 JSON_EXCEPTION, and an unknown module fails with 10
     * BLUETOOTH_DISCONNECT.
     */
    fun initBluetooth(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit)
    fun inquireFromTbox(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit)
    fun bluetoothSetting(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit)
    fun bluetoothSeetingQuery(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit)
    fun bluetoothCommand(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit)
    fun autosensing(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit)
    fun autoSeeting(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit)
    fun setBluetoothStatus(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit)
    /**
     * In the tests, this succeeds while connected or idle and fails with 9 BLUETOOTH_DISABLE once
     * the adapter is off.
     */
    fun bluetoothstate(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit)
    fun clearBluetooth(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit)
    fun clearBLE(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit)
    fun usershare(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit)
    fun unshare(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit)
    fun openBluetooth(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit)
    fun bluetoothStatus(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit)
    fun openBluetoothSetting(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit)
    fun keyBluetooth(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit)
    /**
     * The tests read a status from the reply: "0" connected, "1" adapter on with location on, "2"
     * adapter off, "3" location off.
     */
    fun isBluetoothEnable(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit)
}
