/*
 * Receives the result of the MTU request made by AdbBleManagerSetMtuRunnable. A failure reports
 * the manager's pending init-failure callback, and a success starts the device's first send.
 */
package com.alretro.adb_bluetooth_plugin.manager

import com.alretro.adb_bluetooth_plugin.adbUtils.Utils
import com.alretro.adb_bluetooth_plugin.bridge.CallbackHelper
import com.alretro.adb_bluetooth_plugin.bridge.ErrorStatus
import com.clj.fastble.callback.BleMtuChangedCallback
import com.clj.fastble.exception.BleException

internal class AdbBleManagerSetMtuCallback(val runnable: AdbBleManagerSetMtuRunnable) : BleMtuChangedCallback() {
    override fun onSetMTUFailure(exception: BleException) {
        // The report happens only if initFailed is still set. Both init callbacks are then
        // cleared, so a later failure cannot report a second time.
        runnable.manager.initFailed?.let {
            CallbackHelper.invokeFailed(it, ErrorStatus.ERROR)
            runnable.manager.initFailed = null
            runnable.manager.initSuccess = null
        }
        Utils.log("onMtuChanged", "设置MTU失败: $exception" )
    }

    override fun onMtuChanged(mtu: Int) {
        Utils.log("onMtuChanged", "設置MTU成功: $mtu" )
        // Nothing is sent if adbBleDevice is null.
        runnable.manager.adbBleDevice?.firstSend()
    }
}
