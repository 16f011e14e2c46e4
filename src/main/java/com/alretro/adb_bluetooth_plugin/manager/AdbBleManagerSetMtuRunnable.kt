/*
 * When run, requests an MTU of 511 for the manager's device and hands the outcome to
 * AdbBleManagerSetMtuCallback.
 */
package com.alretro.adb_bluetooth_plugin.manager

import com.clj.fastble.BleManager

internal class AdbBleManagerSetMtuRunnable(val manager: AdbBleManager) : Runnable {
    override fun run() {
        BleManager.getInstance().setMtu(manager.mbleDevice, 511, AdbBleManagerSetMtuCallback(this))
    }
}
