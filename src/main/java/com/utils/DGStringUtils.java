/*
 * Trims before testing, so "  " counts as blank.
 */
package com.utils;

/**
 * 字符串工具。
 */
public class DGStringUtils {

    /** null、空串或只含空白字符时返回 true */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
