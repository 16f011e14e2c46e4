/*
 * Entry point for the host. init hands the Application to the FastBle manager and to
 * AdbBleManager, and every handler queries these two singletons. dispatch matches a method name
 * against IAdbBleBridge by reflection and invokes it on an AdbBleBridgeImpl. Replies travel only
 * through the callbacks, and dispatch's Boolean says only whether routing took place. Status
 * changes reach the host separately through the listener given to setBleStatusListener.
 */
package com.alretro.adb_bluetooth_plugin.bridge

import android.app.Application
import com.adb.adbbledemo.IAdbBleBridge
import com.alretro.adb_bluetooth_plugin.adbUtils.Utils
import com.alretro.adb_bluetooth_plugin.manager.AdbBleManager
import com.clj.fastble.BleManager
import java.lang.reflect.Method

class PluginBridge {

    public val adbBle: IAdbBleBridge = AdbBleBridgeImpl()

    fun init(application: Application) {
        BleManager.getInstance().init(application)
        AdbBleManager.instance.init(application)
    }

    fun dispatch(methodName: String, argument: DataWrapper, success: (Map<String, Any>) -> Unit, failed: (String, String) -> Unit) : Boolean {
        //检测设备是否支持蓝牙功能
        val bleManager = BleManager.getInstance()
        // Without BLE support the call fails with code "11" before any lookup, and dispatch
        // returns false.
        if (!bleManager.isSupportBle) { //不支持低功耗蓝牙功能
            CallbackHelper.invokeFailed(failed, ErrorStatus.BLUETOOTH_NOT_SUPPORT)
            return false
        }
        try {
            val methods = IAdbBleBridge::class.java.methods
            var method: Method? = null
            // The loop does not stop at a match, so when several interface methods share the name,
            // the last one found is the one invoked.
            for (method1 in methods) {
                if (method1.name == methodName) {
                    Utils.log("PluginBridge", "get the method is $method1" )
                    method = method1
                }
            }
            // An unknown name is answered as an invalid action, and true is still returned.
            if (method == null) CallbackHelper.invokeFailed(failed, ErrorStatus.INVALID_ACTION)
            method?.let { methodInfo ->
                methodInfo.invoke(adbBle, argument, success, failed)
            }
            return true
        } catch (t: Exception) {
            // Any reflective failure lands here, including an exception thrown inside the handler.
            // It is only printed, neither callback runs, and dispatch returns false.
            t.printStackTrace()
        }
        return false
    }

    //蓝牙状态监听
    fun setBleStatusListener(listener : (Map<String, Any?>)->Unit) {
        AdbBleManager.instance.setBleStatusListener(listener)
    }

}
