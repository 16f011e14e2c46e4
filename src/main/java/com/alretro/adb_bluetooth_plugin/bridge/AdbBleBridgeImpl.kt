/*
 * Carries out each call named by IAdbBleBridge. Every method reads its arguments from a
 * DataWrapper and answers through CallbackHelper. Device work goes to the AdbBleManager singleton,
 * which receives the same success and failed callbacks. Guarded calls check the FastBle adapter
 * first and the manager's link second, so a disabled adapter is always reported ahead of a dropped
 * link. isBluetoothEnable reports every outcome through success with a status code, including a
 * device without BLE support.
 */
package com.alretro.adb_bluetooth_plugin.bridge

import android.content.Intent
import android.provider.Settings
import android.text.TextUtils
import com.adb.adbbledemo.IAdbBleBridge
import com.alretro.adb_bluetooth_plugin.adbUtils.Utils
import com.alretro.adb_bluetooth_plugin.manager.AdbBleManager
import com.clj.fastble.BleManager

/**
 * 实现蓝牙通信的具体方法类
 */
class AdbBleBridgeImpl : IAdbBleBridge {

    override fun initBluetooth(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit) {
        Utils.log("initBluetooth", "param is ${params.params}")
        val bluetoothName = params.getString("bluetoothName")
        val bluetoothMac = params.getString("bluetoothMac")
        val bluetoothKey = params.getString("bluetoothKey")
        val uuid = params.getString("uuid")
        val type = params.getString("type")
        // Missing keys read as empty strings, so only the MAC and type are required, and name, key
        // and uuid may reach initBle as "". With no bluetoothMac the call fails with code "7", the
        // ordinal of JSON_EXCEPTION, before the manager is touched.
        if(TextUtils.isEmpty(bluetoothMac) || TextUtils.isEmpty(type)) {
            CallbackHelper.invokeFailed(failed, ErrorStatus.JSON_EXCEPTION)
            return
        }
        // The manager gets both callbacks and answers the caller itself; this method returns
        // without reporting anything.
        AdbBleManager.instance
            .initBle(bluetoothName,bluetoothMac,bluetoothKey,uuid,type,success,failed)
    }

    override fun inquireFromTbox(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit) {
        val bleManager = BleManager.getInstance()
        // Adapter state is tested before link state, so with Bluetooth off the caller gets code
        // "9" (BLUETOOTH_DISABLE) even if no device was ever connected, and a dropped link gives
        // "10" (BLUETOOTH_DISCONNECT).
        if (!bleManager.isBlueEnable) {
            CallbackHelper.invokeFailed(failed, ErrorStatus.BLUETOOTH_DISABLE)
            return
        }
        if (!AdbBleManager.instance.isBLeConnected) {
            CallbackHelper.invokeFailed(failed, ErrorStatus.BLUETOOTH_DISCONNECT)
            return
        }
        AdbBleManager.instance.inquireFromTbox(success,failed)
    }

    override fun bluetoothSetting(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit) {

    }

    override fun bluetoothSeetingQuery(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit) {
        val bleManager = BleManager.getInstance()
        if (!bleManager.isBlueEnable) {
            CallbackHelper.invokeFailed(failed, ErrorStatus.BLUETOOTH_DISABLE)
            return
        }
        if (!AdbBleManager.instance.isBLeConnected) {
            CallbackHelper.invokeFailed(failed, ErrorStatus.BLUETOOTH_DISCONNECT)
            return
        }
        AdbBleManager.instance.bluetoothSeetingQuery(success,failed)
    }

    override fun bluetoothCommand(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit) {
        val bleManager = BleManager.getInstance()
        if (!bleManager.isBlueEnable) {
            CallbackHelper.invokeFailed(failed, ErrorStatus.BLUETOOTH_DISABLE)
            return
        }
        if (!AdbBleManager.instance.isBLeConnected) {
            CallbackHelper.invokeFailed(failed, ErrorStatus.BLUETOOTH_DISCONNECT)
            return
        }
        Utils.log("bridge", "bluetoothCommand param is $params" )
        // An absent key yields -1, which is forwarded to the manager unchanged. A value whose text
        // is not an integer makes getInt throw, and that exception ends up in
        // PluginBridge.dispatch.
        val commandId = params.getInt("commandId")
        val commandParameter = params.getInt("commandParameter")
        AdbBleManager.instance.command(commandId,commandParameter,success,failed)
    }

    override fun autosensing(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit) {
        val bleManager = BleManager.getInstance()
        if (!bleManager.isBlueEnable) {
            CallbackHelper.invokeFailed(failed, ErrorStatus.BLUETOOTH_DISABLE)
            return
        }
        if (!AdbBleManager.instance.isBLeConnected) {
            CallbackHelper.invokeFailed(failed, ErrorStatus.BLUETOOTH_DISCONNECT)
            return
        }
        Utils.log("bridge", "autosensing param is $params" )
        // This uses the same guards and argument parsing as bluetoothCommand; only the manager
        // method differs.
        val commandId = params.getInt("commandId")
        val commandParameter = params.getInt("commandParameter")
        AdbBleManager.instance.autosensing(commandId,commandParameter,success,failed)
    }

    override fun autoSeeting(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit) {
        val bleManager = BleManager.getInstance()
        if (!bleManager.isBlueEnable) {
            CallbackHelper.invokeFailed(failed, ErrorStatus.BLUETOOTH_DISABLE)
            return
        }
        if (!AdbBleManager.instance.isBLeConnected) {
            CallbackHelper.invokeFailed(failed, ErrorStatus.BLUETOOTH_DISCONNECT)
            return
        }
        Utils.log("bridge", " autoSeeting param is $params" )
        val commandId = params.getInt("commandId")
        val commandParameter = params.getInt("commandParameter")
        AdbBleManager.instance.autoSeeting(commandId,commandParameter,success,failed)
    }

    override fun setBluetoothStatus(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit) {

    }

    override fun bluetoothstate(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit) {
        val bleManager = BleManager.getInstance()
        // Here only a disabled adapter counts as a failure, and connection state is reported
        // through success.
        if (!bleManager.isBlueEnable) {
            CallbackHelper.invokeFailed(failed, ErrorStatus.BLUETOOTH_DISABLE)
            return
        }
        // Success with "ok" means the adapter is on and no device is connected.
        if (!AdbBleManager.instance.isBLeConnected) {
            CallbackHelper.invokeSuccess(success)
            return
        }
        // The connected reply keeps status "0", the same as the not-connected "ok" reply, so
        // callers must read the message to tell the two apart.
        CallbackHelper.invokeSuccess(success, "0", "蓝牙设备连接成功")
    }

    override fun clearBluetooth(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit) {
        // A missing action reads as "" and takes the else branch, so any value other than exactly
        // "unpair" tears down with "other".
        val msg = params.getString("action")
        if((msg=="unpair")) {
            AdbBleManager.instance.onDestroy("unpair")
        }else AdbBleManager.instance.onDestroy("other")
        // Success is reported unconditionally once onDestroy returns, with status "0" and message
        // "ok".
        CallbackHelper.invokeSuccess(success)
    }

    override fun clearBLE(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit) {
        AdbBleManager.instance.onDestroy("clearBLE,清除蓝牙信息")
        CallbackHelper.invokeSuccess(success)
    }

    override fun usershare(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit) {
        // A missing uuid is passed on as "" with no adapter or link check first, so the manager
        // alone decides the outcome.
        val uuid = params.getString("uuid")
        AdbBleManager.instance.usershare(uuid,success,failed)
    }

    override fun unshare(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit) {
        val uuid = params.getString("uuid")
        AdbBleManager.instance.unshare(uuid,success,failed)
    }

    override fun openBluetooth(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit) {

    }

    override fun bluetoothStatus(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit) {

    }

    override fun openBluetoothSetting(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit) {
        // Location services are checked first: with GPS off, the user is sent to location settings
        // instead of Bluetooth settings.
        val mApplication = AdbBleManager.instance.application
        val isOpenGps = Utils.isOPenGps(mApplication)
        if(!isOpenGps) {
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            // The activity is started from the Application context, outside any Activity, and
            // Android only allows that with FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            mApplication?.startActivity(intent)
        } else {
            val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            mApplication?.startActivity(intent)
        }
        // Success means only that a settings screen was requested. It does not wait for the user,
        // and it is still sent when application is null and nothing was launched.
        CallbackHelper.invokeSuccess(success)
    }

    override fun keyBluetooth(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit) {

    }

    //isBluetoothEnable反馈蓝牙连接状态
    override fun isBluetoothEnable(params: DataWrapper, success: (Any?) -> Unit, failed: (String, String) -> Unit) {
        val bleManger = BleManager.getInstance()
        // Every outcome here goes through success: "10" no BLE support, "2" adapter off, "0"
        // connected, "3" not connected with GPS off, "1" not connected with GPS on.
        if (!bleManger.isSupportBle) { //不支持蓝牙
            CallbackHelper.invokeSuccess(success, "10", "不支持BLE蓝牙")
            return
        }
        if (!bleManger.isBlueEnable) { //蓝牙未打开
            CallbackHelper.invokeSuccess(success, "2", "蓝牙未开启")
            return
        }
        // This reads isConnected, while the guards in the other methods read isBLeConnected; both
        // come from AdbBleManager.
        val isConnected = AdbBleManager.instance.isConnected
        if(isConnected) {
            CallbackHelper.invokeSuccess(success, "0", "蓝牙设备连接成功")
        } else {              //蓝牙未连接
            val application = AdbBleManager.instance.application
            val isOpenGps = Utils.isOPenGps(application)
            if(!isOpenGps) {
                CallbackHelper.invokeSuccess(success, "3", "蓝牙尚未连接，手机GPS尚未开启")
            }else CallbackHelper.invokeSuccess(success, "1", "蓝牙尚未连接")
        }
    }
}
