/*
 * Delegates to TextUtils.isEmpty, so "  " is not empty.
 */
package common.app.utils;

import android.text.TextUtils;

/**
 * 字符串工具。
 */
public class StringUtils {

    /** null 或空串时返回 true */
    public static boolean isEmpty(String str) {
        return TextUtils.isEmpty(str);
    }
}
