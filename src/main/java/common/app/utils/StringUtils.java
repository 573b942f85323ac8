package common.app.utils;

/**
 * 字符串工具。
 */
public class StringUtils {

    /** null 或空串时返回 true */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
