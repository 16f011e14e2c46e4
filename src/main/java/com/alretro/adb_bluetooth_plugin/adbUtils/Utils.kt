/*
 * Small shared helpers: debug logging, a check that GPS or network location is on, and byte and
 * hex conversions that forward to a_2.
 */
package com.alretro.adb_bluetooth_plugin.adbUtils

import a.a.a.a_2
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
        // A null context or a missing location service gives false.
        val locationManager = context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return false
        // Either provider is enough to count location as on.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    fun bytes2HexString(bytes: ByteArray?): String {
        return a_2.b(bytes)
    }

    fun hexStrToByteArray(hex: String): ByteArray {
        return a_2.a(hex)
    }

    fun subByteArray(bytes: ByteArray?, start: Int, length: Int): ByteArray {
        // The end is clamped to the array size, so start 3 with length 10 on a 5-byte array gives
        // 2 bytes. A null array gives an empty one, and a start beyond the size throws.
        return bytes?.copyOfRange(start, minOf(start + length, bytes.size)) ?: ByteArray(0)
    }

    //两个字节，高位在前
    fun bytes2Int(bytes: ByteArray): Int {
        return a_2.c(bytes)
    }

    fun intercept(text: String, start: Int, end: Int): String {
        return text.substring(start, end)
    }

    fun short2byte(value: Short): ByteArray {
        // 0x1234 gives {0x12, 0x34}, the same layout a_2 uses for headers.
        return byteArrayOf((value.toInt() shr 8).toByte(), value.toByte())
    }
}
