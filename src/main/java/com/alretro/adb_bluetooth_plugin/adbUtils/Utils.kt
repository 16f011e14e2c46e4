package com.alretro.adb_bluetooth_plugin.adbUtils

import android.content.Context
import android.location.LocationManager
import android.util.Log

/**
 * Logging, location and byte helpers shared by the bridge, the manager and the devices.
 */
object Utils {

    fun log(tag: String, msg: String?) {
        Log.d(tag, msg ?: "null")
    }

    //GPS或网络定位是否开启
    fun isOPenGps(context: Context?): Boolean {
        val locationManager = context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return false
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    fun bytes2HexString(bytes: ByteArray?): String {
        return bytes?.joinToString("") { "%02X".format(it) } ?: ""
    }

    fun hexStrToByteArray(hex: String): ByteArray {
        return ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    fun subByteArray(bytes: ByteArray?, start: Int, length: Int): ByteArray {
        return bytes?.copyOfRange(start, minOf(start + length, bytes.size)) ?: ByteArray(0)
    }

    //两个字节，高位在前
    fun bytes2Int(bytes: ByteArray): Int {
        return bytes.fold(0) { value, byte -> (value shl 8) or (byte.toInt() and 0xFF) }
    }

    fun intercept(text: String, start: Int, end: Int): String {
        return text.substring(start, end)
    }

    fun short2byte(value: Short): ByteArray {
        return byteArrayOf((value.toInt() shr 8).toByte(), value.toByte())
    }
}
