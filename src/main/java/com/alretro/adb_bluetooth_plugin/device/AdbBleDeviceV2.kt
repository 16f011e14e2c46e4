/*
 * Drives one paired vehicle over BLE: each public request builds an encrypted frame through adbBle
 * with the current serialNumber, writes it, and only once the write succeeds stores the caller's
 * callbacks in a field or a per-commandId map. Replies arrive through onCharacteristicChanged,
 * which checks the header and HMAC, decrypts, and hands the frame to realOnCharacteristicChanged.
 * That method routes handshake, share and unshare replies directly, and sends application data to
 * parsers that look up and fire the stored callbacks. Because callbacks are stored after the
 * write, a reply that arrives before the write callback runs finds nothing to call.
 */
package com.alretro.adb_bluetooth_plugin.device

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.text.TextUtils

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

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements IAdbBleDevice for one BleDevice; keyBluetooth, userId and type are mutable copies of
 * the constructor arguments, and keyBluetooth and userId are read when the connect frame is built.
 */
class AdbBleDeviceV2(
    override val manager: IAdbBleManager,
    val adbBle: AdbBle,
    val bleDevice: BleDevice, keyBluetooth: String?,
    userId: String?,
    type: String?
) : IAdbBleDevice {
    override var keyBluetooth: String? = keyBluetooth
    override var userId: String? = userId
    override var type: String? = type
    private val TAG = "AdbBleDeviceV2"
    private var mBluetoothSeetingQuerySuccessCallback: ((data: Map<String, Any>) -> Unit)? = null
    private var mBluetoothSeetingQueryFailedCallback: ((code: String, message: String) -> Unit)? =
        null
    /**
     * Sequence number put into each outgoing frame; serialNumberAdd keeps it in 1..32767.
     */
    private var serialNumber: Short = 1
    private var statusQuerySuccessCallback: ((data: Map<String, Any>) -> Unit)? = null
    private var statusQueryFailedCallback: ((code: String, message: String) -> Unit)? = null
    /**
     * Pending control-command callbacks keyed by commandId; filled after a write succeeds and
     * emptied by resultCallback when a reply with that commandId arrives.
     */
    private val mCommandSuccessCallbackMap: MutableMap<Int, (data: Map<String, Any>) -> Unit> =
        LinkedHashMap()
    private val mCommandFailedCallbackMap: MutableMap<Int, (code: String, message: String) -> Unit> =
        LinkedHashMap()
    /**
     * Setting callbacks from autoSeeting, always stored under key 2 whatever the commandId, so a
     * newer call replaces a pending one.
     */
    private val mSeetingSuccessCallbackMap: MutableMap<Int, (data: Map<String, Any>) -> Unit> =
        LinkedHashMap()
    private val mSeetingFailedCallbackMap: MutableMap<Int, (code: String, message: String) -> Unit> =
        LinkedHashMap()
    /**
     * Pending autosensing callbacks keyed by the commandId passed to autosensing.
     */
    private val mAutosenseSuccessCallbackMap: MutableMap<Int, (data: Map<String, Any>) -> Unit> =
        LinkedHashMap()
    private val mAutosenseFailedCallbackMap: MutableMap<Int, (code: String, message: String) -> Unit> =
        LinkedHashMap()
    /**
     * Set to 6 on failures and 7 after a successful connect handshake; it is not read in this
     * class.
     */
    private var connectStatus = 0
    private var ivPhoneNumber = 0
    private var userShareSuccessCallback: ((data: Map<String, Any>) -> Unit)? = null
    private var userShareFailedCallback: ((code: String, message: String) -> Unit)? = null
    private var userUnShareSuccessCallback: ((data: Map<String, Any>) -> Unit)? = null
    private var userUnShareFailedCallback: ((code: String, message: String) -> Unit)? = null

    override fun autosensing(
        commandId: Int,
        commandParameter: Int,
        success: (data: Map<String, Any>) -> Unit,
        failed: (code: String, message: String) -> Unit
    ) {
        try {
            // Unknown commandId values fall through to byte 0 and are still sent.
            val command = when (commandId) {
                1 -> Constant.direction1
                2 -> Constant.direction2
                3 -> Constant.direction3
                4 -> Constant.direction4
                5 -> Constant.openautoSensing
                else -> {
                    0.toByte()
                }
            }

            // Any nonzero parameter is sent as 1, so 0 stays 0 and 5 becomes 1.
            val commParPt = if (commandParameter == 0) byteArrayOf(0) else byteArrayOf(1)
            val data = adbBle.inductionLock(serialNumber, command, commParPt)
            write(
                data,
                {
                    // Runs only after the write succeeds; an earlier callback for the same
                    // commandId is replaced.
                    mAutosenseSuccessCallbackMap[commandId] = success
                    mAutosenseFailedCallbackMap[commandId] = failed
                },
                failed
            )
            // Advanced only if building and starting the write did not throw; on an exception it
            // is printed and neither caller callback runs.
            serialNumberAdd()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    override fun usershare(
        uuid: String,
        success: (data: Map<String, Any>) -> Unit,
        failed: (code: String, message: String) -> Unit
    ) {
        // Share replies come back as type "03" and are handled in realOnCharacteristicChanged
        // through the two userShare fields.
        val data = adbBle.registUser(uuid, serialNumber)
        write(
            data,
            {
                userShareSuccessCallback = success
                userShareFailedCallback = failed
            },
            failed
        )
    }

    override fun unshare(
        uuid: String,
        success: (data: Map<String, Any>) -> Unit,
        failed: (code: String, message: String) -> Unit
    ) {
        // Unshare replies come back as type "04" and are handled through the two userUnShare
        // fields.
        val data = adbBle.unRegistUser(uuid, serialNumber)
        write(
            data,
            {
                userUnShareSuccessCallback = success
                userUnShareFailedCallback = failed
            },
            failed
        )
    }

    override fun autoSeeting(
        commandId: Int, commandParameter: Int,
        success: (data: Map<String, Any>) -> Unit,
        failed: (code: String, message: String) -> Unit
    ) {
        try {
            Utils.log(
                TAG,
                "autoSeeting commandId is " + commandId + " commmand paramter is " + commandParameter
            )
            // commPt equals commandId for 1, 2 and 4; every other id is sent as 0.
            val commPt: Int = when (commandId) {
                1 -> {
                    1
                }

                2 -> {
                    2
                }

                4 -> {
                    4
                }

                else -> {
                    0
                }
            }

            // Ids 1 and 2 send the parameter through short2byte; id 4 sends one byte, with 0, 1
            // and 2 passed through and anything else sent as 3 (for example 7 becomes 3); other
            // ids send byte 0 for 0, otherwise short2byte of the value.
            val commandCommPt = if (commandId == 1) {
                Utils.short2byte(commandParameter.toShort())
            } else if (commandId == 2) {
                Utils.short2byte(commandParameter.toShort())
            } else if (commandId == 4) {
                if (commandParameter == 0) {
                    byteArrayOf(0)
                } else if (commandParameter == 1) {
                    byteArrayOf(1)
                } else if (commandParameter == 2) {
                    byteArrayOf(2)
                } else {
                    byteArrayOf(3)
                }
            } else {
                if (commandParameter == 0) {
                    byteArrayOf(0)
                } else {
                    Utils.short2byte(commandParameter.toShort())
                }
            }
            Utils.log(TAG, "blueSeeting commPt is " + commPt + " commmand commPt is " + commandCommPt)
            val data = adbBle.blueSeeting(serialNumber, commPt.toByte(), commandCommPt)
            write(
                data,
                {
                    mSeetingSuccessCallbackMap[2] = success
                    mSeetingFailedCallbackMap[2] = failed
                },
                failed
            )
            serialNumberAdd()
        } catch (e: Exception) {
            e.printStackTrace()
            // On an exception no caller callback runs; only the status becomes 6.
            connectStatus = 6
        }
    }

    override fun command(
        commandId: Int, commandParameter: Int,
        success: (data: Map<String, Any>) -> Unit,
        failed: (code: String, message: String) -> Unit
    ) {
        try {
            Utils.log(TAG, "二代车控制，" + " command is " + commandId + " , param is " + commandParameter)
            // Id 16 maps to commandBootLock; gaps such as 5 to 15 send byte 0.
            val command = when (commandId) {
                1 -> Constant.commandCarSearch
                2 -> Constant.commandCarLock
                3 -> Constant.commandCarPower
                4 -> Constant.commandSeatLock
                16 -> Constant.commandBootLock
                else -> {
                    0.toByte()
                }
            }

            val commParPt = if (commandParameter == 0) byteArrayOf(0) else byteArrayOf(1)
            val data = adbBle.sencommandSprite(serialNumber, command, commParPt)
            write(
                data,
                {
                    mCommandSuccessCallbackMap[commandId] = success
                    mCommandFailedCallbackMap[commandId] = failed
                },
                failed
            )
            serialNumberAdd()
        } catch (e: Exception) {
            // The exception is swallowed without logging, and the failed callback is not called.
            connectStatus = 6
        }
    }

    override fun firstSend() {
        // Opens the session with userId, keyBluetooth and the current serial number; the handshake
        // result arrives later as reply type "01" or "02".
        val data = adbBle.bleConnectData(userId, keyBluetooth, serialNumber)
        write(data, firstSendSuccess, firstSendFailed)
    }

    override fun onCharacteristicChanged(data: ByteArray) {
        Utils.log(TAG, "onCharacteristicChanged: ${Utils.bytes2HexString(data)}")
        // Drops the first 4 hex characters, the two header bytes, keeping the rest for the HMAC
        // split below.
        val realData = Utils.intercept(
            Utils.bytes2HexString(data),
            4,
            Utils.bytes2HexString(data).length
        )

        // Frames whose first two bytes are not the expected header are ignored; a frame shorter
        // than two bytes throws here, outside the try.
        if (Utils.bytes2HexString(byteArrayOf(data[0], data[1])) != "2626") {
            return
        }
        try {
            // The last 64 hex characters are the 32-byte SHA-256 HMAC; for a 2-byte header,
            // 48-byte body and 32-byte HMAC, realData has 160 characters, hmac is 96..160 and
            // result is 0..96.
            val hmac = Utils.intercept(realData, realData.length - 64, realData.length)
            Utils.log("HMAC", hmac)
            val result = Utils.intercept(realData, 0, realData.length - 64)
            Utils.log("result", result)
            //校验
            if (Utils.bytes2HexString(
                    AESUtils.sha256_HMAC_String(result, "01234567890123456789012345678912")
                ) != hmac
            ) {
                return
            }
            val decode = AESUtils.decrypt(
                Utils.hexStrToByteArray(result),
                Constant.aesKey,
                Constant.aesIv
            )
            Utils.log("解密后的数据", Utils.bytes2HexString(decode))
            // Byte 9 of the decrypted frame selects the reply type and byte 10 carries the success
            // flag, 01 meaning success.
            val firstdata = Utils.bytes2HexString(byteArrayOf(decode[9]))
            val firstMake = byteArrayOf(decode[10])
            realOnCharacteristicChanged(firstdata, firstMake, decode)
        } catch (e: Exception) {
            e.printStackTrace()
            Utils.log("解密数据异常", e.message)

        }
    }

    fun realOnCharacteristicChanged(
        firstdata: String,
        firstMake: ByteArray,
        decryptData: ByteArray
    ) {

        // Type 01 is the binding handshake: on success report CONNECTED, start bonding with the
        // device's MAC and stop scanning; on failure tear the manager down.
        if (firstdata == "01") {

            if (Utils.bytes2HexString(firstMake) == "01") {
                Utils.log("------------", "onCharacteristicChanged: 绑定握手成功")

                manager.uploadBleStatus(BleStatus.CONNECTED)

                val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()


                val remoteDevice: BluetoothDevice = mBluetoothAdapter.getRemoteDevice(
                    bleDevice.mac
                )
                if (remoteDevice != null) {
                    remoteDevice.createBond()
                }

                BleManager.getInstance()?.cancelScan()

            } else {
                Utils.log("------------", "onCharacteristicChanged: 绑定握手失败")
                connectStatus = 6

                manager.onDestroy("绑定握手失败")

            }
        } else if (firstdata == "02") {
            // Type 02 is the connect handshake; success also bonds and sets status 7.
            Utils.log("------------", "onCharacteristicChanged: 连接握手判断")
            if (Utils.bytes2HexString(firstMake) == "01") { //蓝牙连接握手
                Utils.log("------------", "onCharacteristicChanged: 连接握手成功")
                val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                val remoteDevice: BluetoothDevice = mBluetoothAdapter.getRemoteDevice(
                    bleDevice.mac
                )
                remoteDevice.createBond()
                connectStatus = 7

                manager.uploadBleStatus(BleStatus.CONNECTED)

            } else {
                Utils.log("------------", "onCharacteristicChanged: 连接握手失败")
                connectStatus = 6

                manager.onDestroy("连接握手失败")

            }
        } else if (firstdata == "03") { //rigesSucess
            if (Utils.bytes2HexString(firstMake) == "01") {
                Utils.log("------------", "onCharacteristicChanged: registSuccess 车辆分享成功")
                // Only the success callback fires; the failed one is cleared, while the success
                // callback stays set.
                userShareSuccessCallback?.let {
                    CallbackHelper.invokeSuccess(
                        it
                    )
                }
                userShareFailedCallback = null
            } else {
                Utils.log("------------", "onCharacteristicChanged: registError 车辆分享失败")
                userShareFailedCallback?.let {
                    CallbackHelper.invokeFailed(
                        it,
                        ErrorStatus.ERROR
                    )
                }
                userShareSuccessCallback = null
            }
        } else if (firstdata == "04") { //unrigesSucess
            if (Utils.bytes2HexString(firstMake) == "01") {
                Utils.log("------------", "解除车辆分享成功 onCharacteristicChanged: unregistSuccess")
                userUnShareSuccessCallback?.let { CallbackHelper.invokeSuccess(it) }
                userUnShareFailedCallback = null
            } else {
                Utils.log("------------", "解除分享失败回掉 onCharacteristicChanged: unregistError")
                userUnShareFailedCallback?.let {
                    CallbackHelper.invokeFailed(
                        it,
                        ErrorStatus.ERROR
                    )
                }
                userUnShareSuccessCallback = null
            }
        } else if (firstdata == "40") {
            // 去掉前9个字节
            val getoutdata =
                Utils.intercept(
                    Utils.bytes2HexString(decryptData),
                    9 * 2,
                    Utils.bytes2HexString(decryptData).length
                )
            // getoutdata starts at decrypted byte 9, so index 2 here is decrypted byte 11, the
            // message type; values other than 1 to 5 are ignored.
            val messageType: Byte = Utils.hexStrToByteArray(getoutdata)[2]

            when (messageType.toInt()) {
                1 -> {
                    getcommandResult(getoutdata)
                }

                2 -> {
                    getseetingResult(getoutdata)
                }

                3 -> {
                    getQueryResult(getoutdata)
                }

                4 -> {
                    getAutoSensingResult(getoutdata)
                }

                5 -> {
                    getSeetingQueryResult(getoutdata)
                }
            }
        }
    }

    /**
     * Handlers for the connect write done in firstSend, passed straight to write.
     */
    private var firstSendSuccess: (data: Map<String, Any>) -> Unit = AdbBleDeviceV2FirstSendSuccess
    private var firstSendFailed: (code: String, message: String) -> Unit = AdbBleDeviceV2FirstSendFailed

    private fun getcommandResult(result: String) {
        val json = adbBle.getcommandResult(result)
        resultCallback(
            "控制指令信息", json,
            mCommandSuccessCallbackMap, mCommandFailedCallbackMap
        )
    }

    private fun getseetingResult(result: String) {
        val json = adbBle.getseetingResult(result)
        resultCallback(
            "getseetingResult 自动上下电等 设置指令信息", json,
            mSeetingSuccessCallbackMap, mSeetingFailedCallbackMap
        )
    }

    private fun getAutoSensingResult(result: String) {
        Utils.log("接收到的应用层感应解锁数据", result)
        val json = adbBle.getAutoSensingResult(result)
        resultCallback(
            "自动感应的设置指令回调", json,
            mAutosenseSuccessCallbackMap, mAutosenseFailedCallbackMap
        )
    }

    /**
     * Unlike resultCallback, the stored callbacks are not cleared, so they answer every later
     * settings-query reply too.
     */
    fun getSeetingQueryResult(result: String) {
        val json = adbBle.getSeetingQueryResult(result)
        try {
            Utils.log(TAG, "车辆设置 查询指令回调 获取到的数据结果: $json")
            val root = JSONObject(json)
            // A missing "result" key throws JSONException and falls to the failed callback below.
            if (!TextUtils.isEmpty(root.getString("result"))) {
                if (root.getString("result") == "success") {
                    val data = root.getString("dataresult")
                    mBluetoothSeetingQuerySuccessCallback?.let {
                        CallbackHelper.invokeSuccess(
                            it,
                            msg = data
                        )
                    }
                    return
                } else {
                    Utils.log(TAG, "getQueryResulterror: " + root.getString("dataresult"))
                }
            }
        } catch (e: JSONException) {
            Utils.log(TAG, "json解析异常")
            e.printStackTrace()
        }
        // Reached on a non-success result, an empty result or a parse error.
        mBluetoothSeetingQueryFailedCallback?.let {
            CallbackHelper.invokeFailed(
                it,
                ErrorStatus.ERROR
            )
        }
    }

    /**
     * Matches a parsed reply to the callback stored under its commandId, calls it with the
     * "dataresult" string, then removes both entries so each registration is answered once.
     */
    fun resultCallback(
        tag: String, json: String,
        successMap: MutableMap<Int, (data: Map<String, Any>) -> Unit>,
        failedMap: MutableMap<Int, (code: String, message: String) -> Unit>
    ) {
        try {
            Utils.log(TAG, "$tag 获取到的数据结果: $json")
            val root = JSONObject(json)
            // A reply without commandId gets -100, which matches no stored callback, so nothing is
            // called.
            val commandId = root.optInt("commandId", -100)
            if (!TextUtils.isEmpty(root.getString("result"))) {
                if (root.getString("result") == "success") {
                    val callback = successMap[commandId]
                    if (callback != null) {
                        val data = root.getString("dataresult")
                        CallbackHelper.invokeSuccess(
                            callback,
                            msg = data
                        )
                        successMap.remove(commandId)
                        failedMap.remove(commandId)
                    }
                } else {
                    // Failure replies call the failed callback with ErrorStatus.ERROR and likewise
                    // remove both entries.
                    val callback = failedMap[commandId]
                    if (callback != null) {
                        CallbackHelper.invokeFailed(
                            callback,
                            ErrorStatus.ERROR
                        )
                        successMap.remove(commandId)
                        failedMap.remove(commandId)
                    }
                }
            }
        } catch (e: JSONException) {
            Utils.log(TAG, "json解析异常")
            e.printStackTrace()
        }
    }

    /**
     * Parses a vehicle status reply; on success the data goes both to the manager and to the
     * inquireFromTbox callback.
     */
    private fun getQueryResult(result: String) {
        Utils.log("接收到的应用层查询数据", result)
        val json = adbBle.getQueryResult(result)
        try {
            val root = JSONObject(json)
            if (!TextUtils.isEmpty(root.getString("result"))) {

                if (root.getString("result") == "success") {
                    val data = root.getString("dataresult")
                    manager.uploadBleIndicateData(data)

                    statusQuerySuccessCallback?.let {
                        CallbackHelper.invokeSuccess(
                            it,
                            msg = data
                        )
                    }
                    return
                } else {
                    Utils.log(TAG, "getQueryResulterror: " + root.getString("dataresult"))
                }
            }
        } catch (e: JSONException) {
            Utils.log(TAG, "getQueryResulterror: 查询失败")
            e.printStackTrace()
        }
        // Reached on a non-success result, an empty result or a parse error; the callbacks remain
        // stored for later replies.
        statusQueryFailedCallback?.let {
            CallbackHelper.invokeFailed(
                it,
                ErrorStatus.ERROR
            )
        }
    }

    override fun inquireFromTbox(
        success: (data: Map<String, Any>) -> Unit,
        failed: (code: String, message: String) -> Unit
    ) {
        // The reply comes back as message type 3 and is handled by getQueryResult.
        val data = adbBle.carQuery(serialNumber)
        write(
            data,
            {
                statusQuerySuccessCallback = success
                statusQueryFailedCallback = failed
            },
            failed
        )
    }

    override fun bluetoothSeetingQuery(
        success: (data: Map<String, Any>) -> Unit,
        failed: (code: String, message: String) -> Unit
    ) {
        // The reply comes back as message type 5 and is handled by getSeetingQueryResult.
        val data = adbBle.blueseetingSeetingQuery(serialNumber)
        write(
            data,
            {
                mBluetoothSeetingQuerySuccessCallback = success
                mBluetoothSeetingQueryFailedCallback = failed
            },
            failed
        )
    }

    /**
     * Every frame goes out through this method; callers pass a registration lambda as success, so
     * it runs when CallbackHelper invokes it after the write completes.
     */
    private fun write(
        data: ByteArray,
        success: (data: Map<String, Any>) -> Unit,
        failed: (code: String, message: String) -> Unit
    ) {
        // Writes to the service and characteristic UUIDs held by the manager; the false argument
        // asks FastBle not to split data into packets.
        BleManager.getInstance().write(
            bleDevice,
            manager.writeServiceUUid,
            manager.writeUUid,
            data,
            false,
            object :
                BleWriteCallback() {
                override fun onWriteSuccess(
                    current: Int,
                    total: Int,
                    justWrite: ByteArray,
                ) {
                    Utils.log(TAG, "onWriteSuccess: ${Utils.bytes2HexString(justWrite)}")
                    Utils.log(
                        TAG,
                        "onWriteSuccess123: ${
                            Utils.bytes2HexString(
                                Utils.subByteArray(justWrite, 0, 9)
                            )
                        }"
                    )
                    // When the first 9 written bytes equal this fixed prefix, the write itself
                    // reports CONNECTED without waiting for a reply.
                    if (Utils.bytes2HexString(Utils.subByteArray(justWrite, 0, 9)) == "25250100010101008E") {
                        manager.uploadBleStatus(BleStatus.CONNECTED)
                    }

                    // Counts successful writes before the success callback is handed to
                    // CallbackHelper.
                    mCountAdd()
                    CallbackHelper.invokeSuccess(success)

                }

                override fun onWriteFailure(exception: BleException) {
                    Utils.log(TAG, "onWriteFailure: $exception")
                    // Any write failure reaches the caller's failed callback as IO_EXCEPTION, and
                    // nothing is registered for a reply.
                    CallbackHelper.invokeFailed(failed, ErrorStatus.IO_EXCEPTION)
                }
            })
    }


    /**
     * Wraps to 1, not 0: 32766 becomes 32767, and 32767 becomes 1.
     */
    private fun serialNumberAdd() {
        if (serialNumber < Short.MAX_VALUE) {
            serialNumber++
        } else {
            serialNumber = 1
        }
    }

    /**
     * Wraps to 0 after Int.MAX_VALUE, so the counter never overflows into negatives.
     */
    private fun mCountAdd() {
        if (ivPhoneNumber < Int.MAX_VALUE) {
            ivPhoneNumber++
        } else {
            ivPhoneNumber = 0
        }
    }
}
