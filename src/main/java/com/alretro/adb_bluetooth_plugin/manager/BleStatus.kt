/*
 * Bluetooth states, each carrying the integer code held in status.
 */
package com.alretro.adb_bluetooth_plugin.manager

enum class BleStatus(val status: Int) {
    CONNECTED(-2),
    SCAN(11),
    SCAN_FAILED(12),
    CONNECTING(0),
    CONNECT_FAILED(1),
    DISCONNECT(10),
    BLUETOOTH_OFF(2),
}
