/*
 * A no-op failure callback that ignores both the error code and the message.
 */
package com.alretro.adb_bluetooth_plugin.device

internal object AdbBleDeviceV1CheckFailed : (String, String) -> Unit {
    override fun invoke(code: String, msg: String) {
        // Do nothing
    }
}
