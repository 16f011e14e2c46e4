/*
 * A no-op failure callback that discards the code and the message it is given.
 */
package com.alretro.adb_bluetooth_plugin.device

internal object AdbBleDeviceV1FirstSendFailed : (String, String) -> Unit {
    override fun invoke(code: String, message: String) {
        // Do nothing
    }
}
