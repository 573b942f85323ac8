package c.a.y0;

import android.text.TextUtils;

/**
 * 字符串工具：h(s) 在 s 为 null 或空串时返回 true，调用方以 !h(appId) 判断平台是否已配置。
 */
public class a0 {

    public static boolean h(String s) {
        return TextUtils.isEmpty(s);
    }
}
