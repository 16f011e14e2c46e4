/*
 * Static wrappers over the Java crypto APIs. Each call gets a fresh Cipher, Mac or MessageDigest,
 * so calls share no state. Encryption and decryption run through one CBC routine and differ only
 * in mode.
 */
package com.example.btInteraction;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC (PKCS#5 padding), HMAC-SHA256 and SHA-256 for the frames.
 */
public class AESUtils {

    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE, data, key, iv);
    }

    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
        return cipher(Cipher.DECRYPT_MODE, data, key, iv);
    }

    /**
     * The key must be 16, 24 or 32 bytes and the IV 16 bytes, or init throws. Padding rounds the
     * output up to the next multiple of 16, so 9 bytes encrypt to 16 and 16 bytes to 32. A wrong
     * key usually makes decryption throw on the padding.
     */
    private static byte[] cipher(int mode, byte[] data, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /**
     * Data comes first and the key second. The result is always 32 bytes, which is the block
     * EncryptUtils chains.
     */
    public static byte[] sha256_HMAC(byte[] data, byte[] key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    public static byte[] sha256_HMAC_String(String data, String key) throws Exception {
        // Both strings are encoded as UTF-8 before the HMAC.
        return sha256_HMAC(data.getBytes(StandardCharsets.UTF_8), key.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] getSHA256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }
}
