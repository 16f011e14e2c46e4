/*
 * The no-op success callback that AdbBleDeviceV3Bind.firstSend passes; it ignores the result map.
 */
package com.alretro.adb_bluetooth_plugin.device

internal object AdbBleDeviceV3BindFirstSendSuccess : (Map<String, Any>) -> Unit {
    override fun invoke(it: Map<String, Any>) {
        // Do nothing
    }
}
