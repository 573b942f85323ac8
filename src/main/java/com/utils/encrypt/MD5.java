/*
 * digest is package-visible so that AES can use the raw 16 bytes as a key; encode hex-formats
 * them.
 */
package com.utils.encrypt;

import com.sdk.DGLog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * MD5 摘要：UTF-8 字节的小写十六进制串。
 */
public class MD5 {

    static byte[] digest(String data) throws Exception {
        return MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8));
    }

    public static String encode(String data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : digest(data)) {
                // Masking with 0xff turns a byte of -1 into 255, giving "ff", and %02x pads 5 to
                // "05", so a successful result is always 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            DGLog.e("MD5", "encode 异常: " + e.getMessage());
            return "";
        }
    }
}
