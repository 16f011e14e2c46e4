/*
 * A no-op failure callback that ignores the error code and the message it receives.
 */
package com.alretro.adb_bluetooth_plugin.device

internal object AdbBleDeviceV2FirstSendFailed : (String, String) -> Unit {
    override fun invoke(code: String, message: String) {
        // Do nothing
    }
}
