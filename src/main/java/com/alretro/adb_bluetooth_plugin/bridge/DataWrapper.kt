/*
 * Wraps a call's argument map and reads typed values by converting each entry's text, falling back
 * to a default ("" or -1) when the key is absent or holds null.
 */
package com.alretro.adb_bluetooth_plugin.bridge

import java.util.HashMap

class DataWrapper (val params: HashMap<String, Any>) {

    fun getString(key: String, defaultValue: String = ""): String {
        val value = params[key]
        return value?.toString() ?: defaultValue
    }

    fun getInt(key: String, defaultValue: Int=-1): Int {
        val value = params[key]
        // Conversion goes through toString, so 5 and "5" both give 5. A value of 5.0 becomes
        // "5.0", which throws NumberFormatException instead of falling back to the default.
        return value?.toString()?.toInt() ?: defaultValue
    }

    fun getFloat(key: String, defaultValue: Float = -1F): Float {
        val value = params[key]
        return value?.toString()?.toFloat() ?: defaultValue
    }

    fun getDouble(key: String, defaultValue: Double = -1.0): Double {
        val value = params[key]
        return value?.toString()?.toDouble() ?: defaultValue
    }

}
