package com.alretro.adb_bluetooth_plugin.adbUtils

import a.a.a.a_2
import com.example.btInteraction.AESUtils

/**
 * First-generation frame helpers. A 0x03 frame is the 9-byte header, a 16-byte sequence block,
 * the AES-CBC encrypted application layer and a 32-byte HMAC.
 */
object BluetoothProtocol {

    //手机随机数前4字节写入时间戳（秒，高位在前）
    fun handleProtocolParam(timeStamp: Int, rndPhone: ByteArray): ByteArray {
        // Works on a copy, so the caller's random stays unchanged. It needs at least 4 bytes, for
        // example 0x01020304 gives 01 02 03 04 first.
        val result = rndPhone.copyOf()
        for (i in 0 until 4) {
            result[i] = (timeStamp shr (24 - 8 * i)).toByte()
        }
        return result
    }

    fun concatAll(first: ByteArray?, rest: Array<ByteArray>): ByteArray {
        return a_2.a(first ?: ByteArray(0), *rest)
    }

    //解密应用层数据，车辆端序号作为向量
    fun getApplicationData(frame: ByteArray, writeKeyBike: ByteArray?, ivBikeNumber: Int): ByteArray? {
        // Skips the 9-byte header and the 16-byte block and drops the 32-byte HMAC. Frames under
        // 57 bytes throw.
        val encrypted = frame.copyOfRange(9 + 16, frame.size - 32)
        return AESUtils.decrypt(encrypted, writeKeyBike, a_2.b(ivBikeNumber))
    }
}
