/*
 * Defines the contract for a BLE device protocol. firstSend starts the exchange, and
 * onCharacteristicChanged receives notified bytes. Each command-style method reports either a
 * result map to success or a code and message to failed. The manager supplies the write UUIDs and
 * receives status. keyBluetooth and userId feed the bind packet in AdbBleDeviceV3Bind.
 */
package com.alretro.adb_bluetooth_plugin.device

import com.alretro.adb_bluetooth_plugin.manager.IAdbBleManager

interface IAdbBleDevice {

    val manager : IAdbBleManager

    var keyBluetooth : String?

    var userId : String?

    var type : String?

    fun firstSend()

    //开启蓝牙数据监听
    fun onCharacteristicChanged(data: ByteArray)

    /**
     * 发送指令
     */
    fun command(commandId: Int, commandParameter: Int, success: (Map<String, Any>) -> Unit, failed: (code: String, msg: String) -> Unit)

    /**
     * 查询整车
     */
    fun inquireFromTbox(success: (Map<String, Any>) -> Unit, failed: (code: String, msg: String) -> Unit)

    /**
     * 蓝牙设备查询
     */
    fun bluetoothSeetingQuery(success: (Map<String, Any>) -> Unit, failed: (code: String, msg: String) -> Unit)

    /**
     * 自动伸缩
     */
    fun autoSeeting(commandId: Int, commandParameter: Int, success: (Map<String, Any>) -> Unit, failed: (code: String, msg: String) -> Unit)

    /**
     * 自动感应
     */
    fun autosensing(commandId: Int, commandParameter: Int, success: (Map<String, Any>) -> Unit, failed: (code: String, msg: String) -> Unit)

    /**
     * 用户链接
     */
    fun usershare(uuid: String, success: (Map<String, Any>) -> Unit, failed: (code: String, msg: String) -> Unit)

    /**
     * 用户取消链接
     */
    fun unshare(uuid: String, success: (Map<String, Any>) -> Unit, failed: (code: String, msg: String) -> Unit)
}
