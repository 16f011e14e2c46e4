/*
 * Singleton function object that returns a new AdbBleManager on each call.
 */
package com.alretro.adb_bluetooth_plugin.manager

internal object AdbBleManagerInstanceFactory : () -> AdbBleManager {
        override fun invoke(): AdbBleManager = AdbBleManager()
    }
