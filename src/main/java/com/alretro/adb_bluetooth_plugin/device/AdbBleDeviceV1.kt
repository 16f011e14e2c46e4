/*
 * Drives one first-generation Bluetooth vehicle module over FastBle: a handshake, then encrypted
 * status queries and control commands. The calls must run in order. firstSend writes the phone
 * random. The vehicle's reply frame of type 0x01 reaches onCharacteristicChanged, and check
 * derives mapSecret from it and writes the verification. Only after that can inquireFromTbox and
 * command build frames with the session keys. Every outgoing frame goes through write, which
 * advances ivPhoneNumber on each acknowledged write. Incoming notifications are reassembled into
 * whole frames, decrypted with ivBikeNumber, and routed to the stored query or per-command
 * callbacks. Operations the module lacks fail at once with INVALID_ACTION.
 */
package com.alretro.adb_bluetooth_plugin.device

import android.text.TextUtils
import com.alretro.adb_bluetooth_plugin.adbUtils.BluetoothProtocol
import com.alretro.adb_bluetooth_plugin.adbUtils.Constant
import com.alretro.adb_bluetooth_plugin.adbUtils.EncryptUtils
import com.alretro.adb_bluetooth_plugin.adbUtils.Utils
import com.alretro.adb_bluetooth_plugin.bridge.CallbackHelper
import com.alretro.adb_bluetooth_plugin.bridge.ErrorStatus
import com.alretro.adb_bluetooth_plugin.manager.BleStatus
import com.alretro.adb_bluetooth_plugin.manager.IAdbBleManager
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.example.btInteraction.AdbBle
import java.util.Calendar
import org.json.JSONException
import org.json.JSONObject

/**
 * @Description: 一代
 */
class AdbBleDeviceV1 (
        override val manager:IAdbBleManager,
        val adbBle: AdbBle,
        val bleDevice: BleDevice,
        override var keyBluetooth: String?,
        override var userId: String?,
        override var type: String?
        ) :IAdbBleDevice {
    private val TAG = "AdbBleDeviceV1"

    /**
     * Incremented before each decryption, so the first application frame is decrypted with 0 and
     * every later one with the next value.
     */
    private var ivBikeNumber:Int = -1//默认-1 每条消息+1
    /**
     * serialNumberAdd keeps it in 1..32767; after 32767 it returns to 1, not 0.
     */
    private var serialNumber:Short = 1//发送的序列号1-32767范围

    /**
     * These starting bytes are replaced in firstSend, and the replaced array is the one later fed
     * to EncryptUtils.prf.
     */
    private var RNDPhone:ByteArray = byteArrayOf(1,2,3,4,5,6,7,8,9,16,17,18,19,20,21,22,23,24,25,32,33,34,35,36,37,38,39,40)
    /**
     * Filled by check from the vehicle's type 0x01 frame; it is the second random input to key
     * derivation.
     */
    private var RNDBike:ByteArray? = null
    /**
     * Holds a partial incoming frame between notifications; it is null whenever no frame is being
     * assembled.
     */
    private var byteBuffer: ByteArray? = null
    /**
     * Stays null until check succeeds, so any session operation before the handshake has no keys.
     */
    private var mapSecret: Map<String, ByteArray>? = null  //key:WriteKey hmac iV 。。。。。。。 /value:byte[]
    /**
     * Counts writes the stack has acknowledged; it is passed into every encrypted frame the phone
     * builds and wraps to 0 after Int.MAX_VALUE.
     */
    private var ivPhoneNumber:Int = 0


    /**
     * Maps each commandId to the serial number it was last sent with; sending the same id again
     * overwrites the entry.
     */
    private val map: MutableMap<Int, Short> = LinkedHashMap()

    /**
     * A single slot: a newer query replaces these callbacks. They are not cleared after a reply,
     * so later status frames reuse them.
     */
    private var statusQuerySuccessCallback:((Map<String,Any>) -> Unit)? = null
    private var statusQueryFailedCallback:((String,String)  -> Unit)? = null

    /**
     * Keyed by the command byte value, not commandId, because the reply is matched by the
     * "command" field decoded from the vehicle frame.
     */
    private val mCommandSuccessCallbackMap: MutableMap<Int, (Map<String,Any>) -> Unit> = LinkedHashMap()
    private val mCommandFailedCallbackMap: MutableMap<Int, (String,String) -> Unit> = LinkedHashMap()

    //初始化
    override fun firstSend() {
        //第一步 发送应用层
        Utils.log("onMtuChanged","after onMtuChanged ,first send userId is ${this.userId}")
        // Current time in whole seconds, mixed into RNDPhone so each handshake uses a different
        // phone random.
        val timeStamp = (Calendar.getInstance().timeInMillis / 1000).toInt()
        RNDPhone = BluetoothProtocol.handleProtocolParam(timeStamp,RNDPhone)
        // The key is cut to its first 16 bytes. check cuts it the same way, so both sides of the
        // handshake use the same key material.
        val data = this.adbBle.firstSendData(this.userId?.toByteArray(),RNDPhone,Utils.subByteArray(this.keyBluetooth?.toByteArray(),0,16))
        this.write(data, AdbBleDeviceV1FirstSendSuccess, AdbBleDeviceV1FirstSendFailed)
    }
    //查询车辆状态
    override fun inquireFromTbox(success: (Map<String, Any>) -> Unit, failed: (String,String)  -> Unit) {
        // Without session keys nothing is written and the caller gets ERROR. The serial number
        // below still advances in either case.
        mapSecret?.let { secret ->
            val data = this.adbBle.inquireFromTbox(manager.application,secret["WriteKeyPhone"],secret["HMACKeyPhone"],ivPhoneNumber, serialNumber)
            // The callbacks are stored only once the write is acknowledged, so a failed write
            // never leaves a stale query callback.
            this.write(data,{
                statusQuerySuccessCallback = success
                statusQueryFailedCallback = failed
            },failed)
        } ?: CallbackHelper.invokeFailed(failed = failed, ErrorStatus.ERROR)
        this.serialNumberAdd()
    }
    //设置寻车声音 (写一代接口保留)
    override fun bluetoothSeetingQuery(
        success: (Map<String, Any>) -> Unit,
        failed: (String, String) -> Unit
    ) {
        Utils.log(TAG,"bluetoothSeetingQuery 一代模块不支持的指令")
        // No frame is sent. The caller is failed at once, and the other unsupported operations
        // below do the same.
        CallbackHelper.invokeFailed(failed = failed,ErrorStatus.INVALID_ACTION)
    }
    //自动设防(写一代接口保留)
    override fun autoSeeting(
        commandId: Int,
        commandParameter: Int,
        success: (Map<String, Any>) -> Unit,
        failed: (String, String) -> Unit
    ) {
        Utils.log(TAG,"autoSeeting 一代模块不支持的指令")
        CallbackHelper.invokeFailed(failed = failed,ErrorStatus.INVALID_ACTION)
    }
    //滑动检测(写一代接口保留)
    override fun autosensing(
        commandId: Int,
        commandParameter: Int,
        success: (Map<String, Any>) -> Unit,
        failed: (String, String) -> Unit
    ) {
        Utils.log(TAG,"autosensing 一代模块不支持的指令")
        CallbackHelper.invokeFailed(failed = failed,ErrorStatus.INVALID_ACTION)
    }
    //手机共享车辆(写一代接口保留)
    override fun usershare(uuid:String,success: (Map<String, Any>) -> Unit, failed: (String,String)  -> Unit) {
        Utils.log(TAG,"usershare 一代模块不支持的指令")
        CallbackHelper.invokeFailed(failed = failed,ErrorStatus.INVALID_ACTION)
    }
    //销毁蓝牙共享通道（写一代接口保留）
    override fun unshare(uuid:String,success: (Map<String, Any>) -> Unit, failed: (String,String)  -> Unit) {
        Utils.log(TAG,"unshare 一代模块不支持的指令")
        CallbackHelper.invokeFailed(failed = failed,ErrorStatus.INVALID_ACTION)
    }
    //控制 1寻车   2开关门 3开关电 4座桶  16 后备箱
    override fun command(commandId: Int, commandParameter: Int,success: (Map<String, Any>) -> Unit, failed: (String,String)  -> Unit) {
        try {
            Utils.log(TAG,"一代车控制， command is ${commandId} , param is $commandParameter")
            map[commandId] = this.serialNumber
            // Any id not listed, including -2, is sent as commandCarLock.
            val command: Byte =  when (commandId) {
                1 -> {
                    Constant.commandCarSearch
                }
                2 -> {
                    Constant.commandCarLock
                }
                3 -> {
                    Constant.commandCarPower
                }
                4 -> {
                    Constant.commandSeatLock
                }
                16->{
                    Constant.commandBootLock
                }
                else -> {
                    Constant.commandCarLock
                }
            }
            // The parameter byte is 0 when commandId is -2 or commandParameter is 0, and 1
            // otherwise. For example, command(2, 5) sends commandCarLock with 1.
            val param :ByteArray = if (commandId == -2) { //cmd == -2 时参数为0 余下根据 param决定
                byteArrayOf(0)
            }else{
                if (commandParameter == 0) {
                    byteArrayOf(0)
                }else if(commandId != -2) {
                    byteArrayOf(1)
                }else{
                    byteArrayOf(0)
                }
            }
            // Before the handshake, mapSecret is null and null keys are passed. If sendCommand
            // then returns null, the caller gets ERROR below.
            val commandData = this.adbBle.sendCommand(mapSecret?.get("WriteKeyPhone"),mapSecret?.get("HMACKeyPhone"),ivPhoneNumber, serialNumber,command,param)
            if (commandData != null) {
                // A second command with the same byte, sent before the first reply, replaces the
                // earlier callback pair, so only the newest caller is answered.
                this.write(commandData,{
                    mCommandSuccessCallbackMap[command.toInt()] = success
                    mCommandFailedCallbackMap[command.toInt()] = failed
                },failed)
                // Unlike inquireFromTbox, the serial advances only when a frame was actually
                // built.
                this.serialNumberAdd()
            } else CallbackHelper.invokeFailed(failed = failed, ErrorStatus.ERROR)
        }catch (e:Exception){
            CallbackHelper.invokeFailed(failed = failed, ErrorStatus.ERROR)
        }
    }


    override fun onCharacteristicChanged(data: ByteArray) {
        Utils.log(TAG,"onCharacteristicChanged: ${Utils.bytes2HexString(data)}")
        //第一条 第二条都需检查 是否为appTag  如果不是 拼接 如果是直接赋值
        if (data.size >= 2 && byteArrayOf(data[0],data[1]).contentEquals(Constant.appTag)){
            byteBuffer = null
        }
        byteBuffer = if (byteBuffer == null) data else{ BluetoothProtocol.concatAll(byteBuffer,arrayOf(data))}
        // Bytes 7–8 carry the body length and the header is 9 bytes. If they give 20, the frame is
        // complete once 29 bytes are buffered; with fewer, the method waits for the next
        // notification.
        if (byteBuffer!!.size < 9 || Utils.bytes2Int(byteArrayOf(byteBuffer!![7],byteBuffer!![8])) + 9 > byteBuffer!!.size){
            return
        }
        val dataTotal = byteBuffer!!
        // The buffer is cleared before parsing, so a parse failure cannot leave stale bytes. Bytes
        // past the declared length are not kept for the next frame.
        byteBuffer = null
        // Byte 4 selects the frame kind: 0x01 carries the handshake reply and 0x03 carries
        // encrypted application data. Other kinds are ignored.
        when (dataTotal.get(4).toInt()) {
            0x01 -> {
                check(dataTotal)
            }
            0x03 -> {
                try {
                    ivBikeNumber++
                    Utils.log("接收序列号：",ivBikeNumber.toString() + "")
                    // mapSecret!! throws before the handshake. The exception is caught below and
                    // only logged.
                    val data = BluetoothProtocol.getApplicationData(dataTotal, mapSecret!!["WriteKeyBike"], ivBikeNumber)
                    val result = Utils.bytes2HexString(data)
                    Utils.log(TAG,"解密后的应用层数据: $result")
                    // Byte 2 of the decrypted data separates query replies from command replies.
                    // Only a query whose byte 20 is commandInquireStatus is handled.
                    when(data!![2]){
                        Constant.dataQuery->{
                            if (data[20] == Constant.commandInquireStatus){
                                getEncryptBikeStatusResult(data,{
                                    statusQuerySuccessCallback?.let { it1 -> CallbackHelper.invokeSuccess(success = it1, msg = it) }
                                    // The status string goes to the manager even when no query
                                    // callback is stored.
                                    manager.uploadBleIndicateData(it)
                                },
                                { a, b ->
                                    statusQueryFailedCallback?.invoke(a,b)
                                })
                            }
                        }
                        Constant.command->{
                            getEncryptCommandResult(data)
                        }
                    }
                } catch (e: Exception) {
                    // Parse and decryption errors are only logged, and no stored callback is told.
                    Utils.log("解析发生错误",e.message)
                }
            }
        }
    }
    //车辆端随机数解析
    private fun check(data: ByteArray) {
        try {
            // Failure at any step here is only logged. No status is uploaded and no write happens,
            // so the handshake simply stops.
            this.RNDBike = this.adbBle.getRNDBike(data, Utils.subByteArray(this.keyBluetooth?.toByteArray(), 0, 16))
            if (this.RNDBike == null) {
                Utils.log("connectFail","check: 车辆端随机数解析失败")
                return
            }
            mapSecret = EncryptUtils.prf(this.keyBluetooth?.toByteArray(), this.RNDPhone,this.RNDBike)
            if (mapSecret != null) {
                // The vehicle's random is recovered with the bike-side key and IV. It is then
                // re-sealed with the phone-side keys as proof for the vehicle.
                val dataRNDBike = this.adbBle.getCheckRNDbike(data, mapSecret?.get("WriteKeyBike"), mapSecret?.get("IVBike"))
                val data = this.adbBle.check(dataRNDBike,mapSecret?.get("WriteKeyPhone"), mapSecret?.get("IVPhone"),mapSecret?.get("HMACKeyPhone"))
                this.write(data, AdbBleDeviceV1CheckSuccess, AdbBleDeviceV1CheckFailed)
            }
        }catch (e:Exception){
            Utils.log("connectFail", "车辆端随机数解析异常: ${e.message}")
        }
    }
    //车辆状态查询结果
    private fun getEncryptBikeStatusResult(data: ByteArray,success:(String) -> Unit,fail:(String,String)  -> Unit) {
        val eleBikeStatus = this.adbBle.getEncryptBikeStatusResult(data)
        try {
            val jsObj = JSONObject(eleBikeStatus)
            // getString throws when "result" or "dataresult" is missing, which ends in
            // JSON_EXCEPTION. A non-"success" result passes code "10" with the dataresult text.
            if (!TextUtils.isEmpty(jsObj.getString("result"))) {
                val error = jsObj.getString("dataresult")
                if (jsObj.getString("result") == "success") {
                    success.invoke(jsObj.getString("dataresult"))
                    Utils.log(TAG,"查询SUCCESS         : " + jsObj.getString("dataresult"))
                } else {
                    fail.invoke("10",jsObj.getString("dataresult"))
                    Utils.log(TAG,"查询ERROR         : " + jsObj.getString("dataresult"))
                }
            } else {
                val error = jsObj.getString("dataresult")
                fail.invoke("10",error)
                Utils.log(TAG,"查询失败         : " + jsObj.getString("dataresult"))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            CallbackHelper.invokeFailed(fail, ErrorStatus.JSON_EXCEPTION)
        }
    }
    //控车结果回调
    private fun getEncryptCommandResult(data: ByteArray) {
        val result = this.adbBle.getEncryptCommandResult(data)
        try {
            val jsObj = JSONObject(result)
            if (!TextUtils.isEmpty(jsObj.getString("result"))) {
                // A reply without "command" yields -100, which matches no stored callback, so
                // nothing fires.
                val command = jsObj.optInt("command", -100)
                if (jsObj.getString("result") == "success") {
                    Utils.log(TAG,"控制SUCCESS         : " + jsObj.getString("dataresult"))
                    mCommandSuccessCallbackMap[command]?.apply {
                        CallbackHelper.invokeSuccess(success = this, msg = jsObj.getString("dataresult"))
                        mCommandSuccessCallbackMap.remove(command)
                        mCommandFailedCallbackMap.remove(command)
                    }
                } else {
                    Utils.log(TAG,"控制ERROR         : " + jsObj.getString("dataresult"))
                    mCommandFailedCallbackMap[command]?.apply {
                        // The vehicle's dataresult text is not forwarded; the caller receives only
                        // ERROR. Both maps drop the entry on either outcome.
                        CallbackHelper.invokeFailed(failed = this,ErrorStatus.ERROR)
                        mCommandSuccessCallbackMap.remove(command)
                        mCommandFailedCallbackMap.remove(command)
                    }
                }
            } else {
                // An empty result leaves the stored callbacks in place for a later reply.
                Utils.log(TAG,"控制失败")
            }
        } catch (e: JSONException) {
            Utils.log(TAG,"控制异常")
            e.printStackTrace()
        }
    }

    private fun write(data:ByteArray,success:(Map<String,Any>) -> Unit,failed: (String,String)  -> Unit) {
        // The false argument sends the array as one write instead of letting FastBle split it.
        BleManager.getInstance().write(
            this.bleDevice,
            manager.writeServiceUUid, manager.writeUUid,
            data,
            false,
            object : BleWriteCallback() {
                override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                    Utils.log(TAG,"onWriteSuccess: " + Utils.bytes2HexString(justWrite))
                    Utils.log(TAG,"onWriteSuccess123: " + Utils.bytes2HexString(Utils.subByteArray(justWrite,0,9)))
                    // When the first nine written bytes equal this fixed prefix, the manager is
                    // told the link is CONNECTED.
                    if ( Utils.bytes2HexString(Utils.subByteArray(justWrite,0,9)) == "25250100010101008E"){
                        manager.uploadBleStatus(BleStatus.CONNECTED)
                    }
                    // The counter advances only on acknowledged writes, so a failed write does not
                    // consume an IV value.
                    mCountAdd()
                    CallbackHelper.invokeSuccess(success = success)
                }
                override fun onWriteFailure(exception: BleException) {
                    Utils.log(TAG,"onWriteFailure: $exception")
                    // Every write failure reaches the caller as IO_EXCEPTION, whatever the
                    // BleException was.
                    CallbackHelper.invokeFailed(failed = failed, status = ErrorStatus.IO_EXCEPTION)
                }
            })
    }
    private fun mCountAdd() {
        if (ivPhoneNumber < Int.MAX_VALUE) ivPhoneNumber++ else ivPhoneNumber = 0
    }

    private fun serialNumberAdd() {
        if ( serialNumber < Short.MAX_VALUE) serialNumber++ else serialNumber = 1
    }

}
