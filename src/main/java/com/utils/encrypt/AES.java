/*
 * encrypt and decrypt build a fresh cipher from the seed on each call; they differ only in cipher
 * mode and in which side is Base64 text.
 */
package com.utils.encrypt;

import android.util.Base64;

import com.sdk.DGLog;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 加解密：密钥为 seed 的 MD5 摘要，AES/ECB/PKCS5Padding，密文为 Base64（NO_WRAP）文本。
 * 任何失败都记录日志并返回 ""。
 */
public class AES {

    private static Cipher cipher(String seed, int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // MD5 always yields 16 bytes, which fixes the key at AES-128 whatever the length of the
        // seed.
        cipher.init(mode, new SecretKeySpec(MD5.digest(seed), "AES"));
        return cipher;
    }

    public static String encrypt(String seed, String content) {
        try {
            // A null content throws inside the try and becomes "", like any other failure. Equal
            // seed and content always give equal output, because ECB with a fixed key uses no
            // random input.
            byte[] out = cipher(seed, Cipher.ENCRYPT_MODE).doFinal(content.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            DGLog.e("AES", "encrypt 异常: " + e.getMessage());
            return "";
        }
    }

    public static String decrypt(String seed, String content) {
        try {
            byte[] out = cipher(seed, Cipher.DECRYPT_MODE).doFinal(Base64.decode(content, Base64.NO_WRAP));
            return new String(out, StandardCharsets.UTF_8);
        } catch (Exception e) {
            DGLog.e("AES", "decrypt 异常: " + e.getMessage());
            return "";
        }
    }
}
