/*
 * Singleton function object that builds a new AdbBle on each invocation.
 */
package com.alretro.adb_bluetooth_plugin.manager

import com.example.btInteraction.AdbBle

internal object AdbBleManagerAdbBleFactory : () -> AdbBle {
        override fun invoke(): AdbBle = AdbBle()
    }
