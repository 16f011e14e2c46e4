/*
 * Builds the two reply shapes. Success gets a map of status and message, and failed gets an
 * error's ordinal as a string plus its name, so ERROR gives "8" and "ERROR".
 */
package com.alretro.adb_bluetooth_plugin.bridge

/**
 * 监听Bridge反馈消息的辅助类
 */
class CallbackHelper {
    companion object {
        /**
         * 成功时反馈的消息
         */
        fun invokeSuccess(
            success: (Map<String, Any>) -> Unit,  status: String = "0" , msg: Any = "ok") {
            val jsonData = mutableMapOf<String, Any>()
            jsonData["status"] = status
            jsonData["message"] = msg
            success(jsonData)
        }

        /**
         * 失败时反馈的消息
         */
        fun invokeFailed(  failed: (String, String) -> Unit, status: ErrorStatus ) {
            val code = status.ordinal.toString()
            failed(code,status.toString())
        }
    }
}
