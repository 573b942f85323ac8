/*
 * Works like AES but takes data before key, the reverse of AES's seed-first order.
 */
package com.utils.encrypt;

import android.util.Base64;

import com.sdk.DGLog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES 加解密：密钥取 key 的前 8 个 UTF-8 字节（不足补 0），DES/ECB/PKCS5Padding，密文为 Base64（NO_WRAP）文本。
 * 任何失败都记录日志并返回 ""。
 */
public class DES {

    private static Cipher cipher(String key, int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // copyOf truncates or zero-pads the key to 8 bytes. "secret" gains two zero bytes, while
        // "secretkey1" keeps only "secretke", so keys that share their first eight bytes behave
        // the same.
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8), "DES"));
        return cipher;
    }

    public static String encryptDES(String data, String key) {
        try {
            byte[] out = cipher(key, Cipher.ENCRYPT_MODE).doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            DGLog.e("DES", "encryptDES 异常: " + e.getMessage());
            return "";
        }
    }

    public static String decryptDES(String data, String key) {
        try {
            // A malformed Base64 string throws IllegalArgumentException from decode, which the
            // catch below turns into "".
            byte[] out = cipher(key, Cipher.DECRYPT_MODE).doFinal(Base64.decode(data, Base64.NO_WRAP));
            return new String(out, StandardCharsets.UTF_8);
        } catch (Exception e) {
            DGLog.e("DES", "decryptDES 异常: " + e.getMessage());
            return "";
        }
    }
}
