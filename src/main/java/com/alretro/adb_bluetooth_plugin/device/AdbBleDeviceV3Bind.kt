/*
 * Runs the bind handshake over BLE and hands everything else to an AdbBleDeviceV2. firstSend
 * writes a bind packet built by adbBle from userId, keyBluetooth and serialNumber. The reply
 * arrives in onCharacteristicChanged, which strips a two-byte header, checks a trailing SHA-256
 * HMAC, AES-decrypts the body and reads a protocol byte and a result byte. A successful bind
 * starts OS bonding, reports CONNECTED and stops scanning. A failed bind or a failed first write
 * calls manager.onDestroy, and other protocols go to adbBleDeviceV2.realOnCharacteristicChanged.
 */
package com.alretro.adb_bluetooth_plugin.device

import android.bluetooth.BluetoothAdapter
import com.alretro.adb_bluetooth_plugin.adbUtils.Constant
import com.alretro.adb_bluetooth_plugin.adbUtils.Utils
import com.alretro.adb_bluetooth_plugin.bridge.CallbackHelper
import com.alretro.adb_bluetooth_plugin.bridge.ErrorStatus
import com.alretro.adb_bluetooth_plugin.manager.BleStatus
import com.alretro.adb_bluetooth_plugin.manager.IAdbBleManager
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.example.btInteraction.AESUtils
import com.example.btInteraction.AdbBle

/**
 * 用于连接邦车使用
 */

class AdbBleDeviceV3Bind(
    var adbBleDeviceV2: AdbBleDeviceV2,
    override val manager: IAdbBleManager,
    val adbBle: AdbBle,
    val bleDevice: BleDevice,
    override var keyBluetooth: String?,
    override var userId: String?,
    override var type: String?
) : IAdbBleDevice {

    private val TAG = "AdbBleDeviceV1"

    /**
     * Counts successful writes through mCountAdd and stays within 0..Int.MAX_VALUE.
     */
    private var ivPhoneNumber: Int = 0

    /**
     * Sequence number passed to bleBindData in firstSend; it starts at 1, and serialNumberAdd
     * keeps it within 1..32767.
     */
    private var serialNumber: Short = 1

    //计数器相加 越界清零
    private fun mCountAdd() {
        // At Int.MAX_VALUE the counter resets to 0 instead of overflowing to a negative value.
        if (ivPhoneNumber < Int.MAX_VALUE)
            ivPhoneNumber++
        else
            ivPhoneNumber = 0
    }

    private fun serialNumberAdd() {
        // At 32767 the value wraps back to 1, so 0 is never produced.
        if (serialNumber < Short.MAX_VALUE)
            serialNumber++
        else
            serialNumber = 1
    }

    override fun onCharacteristicChanged(data: ByteArray) {
        Utils.log(TAG, "onCharacteristicChanged: ${Utils.bytes2HexString(data)}")
        // Keeps the hex from index 4 to the end, which drops the 2-byte header; a 50-byte frame
        // gives 100 hex characters, of which 96 remain.
        val result = Utils.intercept(
            Utils.bytes2HexString(data),
            4,
            Utils.bytes2HexString(data).length
        ) //去掉头部信息，得到数据和HMAC加密码
        // Only frames whose first two bytes are 0x26 0x26 are processed; any other notification is
        // ignored.
        if ((Utils.bytes2HexString(
                byteArrayOf(
                    data[0],
                    data[1]
                )
            ) == "2626")
        ) {

            try {
                // The last 64 hex characters hold the 32-byte HMAC; in the 96-character example
                // they are indices 32..95, which leaves 32 characters (16 bytes) of ciphertext.
                val hmacCode = Utils.intercept(
                    result, result.length - 64,
                    result.length
                )                //拆分得到HMAC密码
                Utils.log("HMAC", "$hmacCode")

                val originalData =
                    Utils.intercept(result, 0, result.length - 64) //获取原始数据
                Utils.log("result", "$originalData")

                // Recomputes the HMAC over the ciphertext hex with a fixed key so it can be
                // compared as hex with the received code.
                val encryptString = Utils.bytes2HexString(
                    AESUtils.sha256_HMAC_String(
                        originalData,
                        "HMAC_KEY_PLACEHOLDER"
                    )
                ) //对数据进行HAMC加密

                // 如果本地加密只不相同，则丢弃不做任何操作，如果相同，则继续操作
                if (encryptString == hmacCode) {
                    // Decryption runs only when the HMAC matches; on a mismatch the method returns
                    // with no callback and no log.
                    val decData = AESUtils.decrypt(
                        Utils.hexStrToByteArray(originalData),
                        Constant.aesKey,
                        Constant.aesIv
                    )  //对数据进行AES解密
                    Utils.log("解密后的数据", "${Utils.bytes2HexString(decData)}")
                    // Byte 9 is the protocol and byte 10 is the result; a decrypted buffer shorter
                    // than 11 bytes throws here, and the catch below only logs it.
                    val bytesProtocol = byteArrayOf(decData[9])
                    val bytesOrder = byteArrayOf(decData[10])
                    val hexStringProtocol = Utils.bytes2HexString(bytesProtocol)
                    // Protocol 01 is the bind reply handled here; any other protocol is passed,
                    // together with the decrypted data, to adbBleDeviceV2.
                    if (hexStringProtocol == "01"){
                        if (Utils.bytes2HexString(bytesOrder) == "01"){
                            Utils.log("------------", "onCharacteristicChanged: 绑定握手成功")
                            //系统自动配对
                            val btAdapter = BluetoothAdapter.getDefaultAdapter()
                            // Starts OS bonding with the device at the BLE MAC, then reports
                            // CONNECTED and cancels scanning.
                            val remoteDevice = btAdapter.getRemoteDevice(bleDevice.mac)
                            remoteDevice?.createBond()
                            manager.uploadBleStatus(BleStatus.CONNECTED)
                            BleManager.getInstance().cancelScan()
                        }else{
                            Utils.log("------------", "onCharacteristicChanged: 绑定握手失败")
                            // Any result other than 01 ends the session through manager.onDestroy.
                            manager.onDestroy("绑定握手失败")
                        }
                    }else{
                        adbBleDeviceV2.realOnCharacteristicChanged(hexStringProtocol, bytesOrder, decData)
                    }
                } else {
                    return
                }

            } catch (exception: Exception) {
                exception.printStackTrace()
                Utils.log("解密数据异常", exception.message)
            }

        }
    }

    override fun firstSend() {
        //绑定
        val dataSend = adbBle.bleBindData(userId, keyBluetooth, serialNumber)
        // The success callback is a no-op, while a failed write destroys the manager session.
        write(dataSend, AdbBleDeviceV3BindFirstSendSuccess) { code, message ->
            manager.onDestroy("第一次写入绑定数据失败")
        }
    }

    override fun command(
        commandId: Int,
        commandParameter: Int,
        success: (Map<String, Any>) -> Unit,
        failed: (code: String, msg: String) -> Unit
    ) {

        Utils.log(TAG, "command 邦车不支持的指令")

        // Every command method here only logs and then forwards to adbBleDeviceV2 with the
        // caller's callbacks, so results come from that implementation.
        adbBleDeviceV2.command(commandId, commandParameter, success, failed)
    }

    override fun inquireFromTbox(
        success: (Map<String, Any>) -> Unit,
        failed: (code: String, msg: String) -> Unit
    ) {

        adbBleDeviceV2.inquireFromTbox(success, failed)
        Utils.log(TAG, "inquireFromTbox 邦车不支持的指令")
    }

    override fun bluetoothSeetingQuery(
        success: (Map<String, Any>) -> Unit,
        failed: (code: String, msg: String) -> Unit
    ) {

        Utils.log(TAG, "bluetoothSeetingQuery 邦车不支持的指令")

        adbBleDeviceV2.bluetoothSeetingQuery(success, failed)
    }

    override fun autoSeeting(
        commandId: Int,
        commandParameter: Int,
        success: (Map<String, Any>) -> Unit,
        failed: (code: String, msg: String) -> Unit
    ) {

        Utils.log(TAG, "autoSeeting 邦车不支持的指令")

        adbBleDeviceV2.autoSeeting(commandId, commandParameter, success, failed)
    }

    override fun autosensing(
        commandId: Int,
        commandParameter: Int,
        success: (Map<String, Any>) -> Unit,
        failed: (code: String, msg: String) -> Unit
    ) {

        Utils.log(TAG, "autosensing 邦车不支持的指令")

        adbBleDeviceV2.autosensing(commandId, commandParameter, success, failed)
    }

    override fun usershare(
        uuid: String,
        success: (Map<String, Any>) -> Unit,
        failed: (code: String, msg: String) -> Unit
    ) {
        Utils.log(TAG, "usershare 邦车不支持的指令")

        adbBleDeviceV2.usershare(uuid, success, failed)
    }

    override fun unshare(
        uuid: String,
        success: (Map<String, Any>) -> Unit,
        failed: (code: String, msg: String) -> Unit
    ) {
        Utils.log(TAG, "unshare 邦车不支持的指令")

        adbBleDeviceV2.unshare(uuid, success, failed)
    }

    private fun write(
        data: ByteArray,
        success: (Map<String, Any>) -> Unit,
        failed: (String, String) -> Unit
    ) {
        try {
            // Writes to the service and characteristic UUIDs supplied by the manager; the false
            // argument tells FastBle not to split the data.
            BleManager.getInstance().write(
                bleDevice,
                manager.writeServiceUUid,
                manager.writeUUid,
                data,
                false,
                object : BleWriteCallback() {
                    override fun onWriteSuccess(
                        current: Int,
                        total: Int,
                        justWrite: ByteArray
                    ) {
                        Utils.log(TAG, "onWriteSuccess: ${Utils.bytes2HexString(justWrite)}")
                        Utils.log(
                            TAG,
                            "onWriteSuccess123: ${
                                Utils.bytes2HexString(
                                    Utils.subByteArray(
                                        justWrite,
                                        0,
                                        9
                                    )
                                )
                            }"
                        )
                        // If the first 9 written bytes equal this fixed packet, the write itself
                        // counts as confirmation and CONNECTED is reported.
                        if (Utils.bytes2HexString(Utils.subByteArray(justWrite, 0, 9)) == "25250100010101008E") {
                            manager.uploadBleStatus(BleStatus.CONNECTED)
                        }
                        // Each successful write advances ivPhoneNumber before the success callback
                        // runs.
                        mCountAdd()
                        CallbackHelper.invokeSuccess(success)
                    }

                    override fun onWriteFailure(exception: BleException) {
                        Utils.log(TAG, "onWriteFailure: $exception")
                        // Failures reported by the callback and exceptions thrown by write both
                        // map to ErrorStatus.IO_EXCEPTION.
                        CallbackHelper.invokeFailed(failed, ErrorStatus.IO_EXCEPTION)
                    }
                })
        } catch (exception: Exception) {
            exception.printStackTrace()
            CallbackHelper.invokeFailed(failed, ErrorStatus.IO_EXCEPTION)
        }
    }
}
