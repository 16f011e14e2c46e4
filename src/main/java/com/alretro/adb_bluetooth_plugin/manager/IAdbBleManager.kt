/*
 * Contract for a BLE manager: an application and write UUIDs, reporting of status and indicate
 * data, and teardown by id.
 */
package com.alretro.adb_bluetooth_plugin.manager

import android.app.Application

interface IAdbBleManager {
    var application: Application?
    var writeUUid:String
    var writeServiceUUid:String

    fun uploadBleStatus(bleStatus:BleStatus)
    fun uploadBleIndicateData(data: String)
    fun onDestroy(id:String)
}
