package com.alretro.adb_bluetooth_plugin.adbUtils

import com.example.btInteraction.AESUtils

/**
 * Session keys of the first generation, expanded with HMAC-SHA256 from the Bluetooth key and the
 * randoms of both sides: A(0) = seed, A(i) = HMAC(key, A(i-1)), output = HMAC(key, A(i) + seed)...
 */
object EncryptUtils {

    /**
     * Insertion order decides the slices. The total is 96 bytes, three HMAC-SHA256 outputs of 32
     * bytes.
     */
    private val keyLengths = linkedMapOf(
        "WriteKeyPhone" to 16, "HMACKeyPhone" to 32, "IVPhone" to 16, "WriteKeyBike" to 16, "IVBike" to 16
    )

    fun prf(key: ByteArray?, rndPhone: ByteArray?, rndBike: ByteArray?): Map<String, ByteArray>? {
        // A missing key or random gives null, not keys.
        if (key == null || rndPhone == null || rndBike == null) return null
        val seed = rndPhone + rndBike
        var a = seed
        var output = ByteArray(0)
        // Runs three times and ends at exactly 96 bytes, so nothing is cut off.
        while (output.size < keyLengths.values.sum()) {
            a = AESUtils.sha256_HMAC(a, key)
            output += AESUtils.sha256_HMAC(a + seed, key)
        }
        var offset = 0
        // Slices: WriteKeyPhone 0..16, HMACKeyPhone 16..48, IVPhone 48..64, WriteKeyBike 64..80,
        // IVBike 80..96.
        return keyLengths.mapValues { (_, length) ->
            output.copyOfRange(offset, offset + length).also { offset += length }
        }
    }
}
