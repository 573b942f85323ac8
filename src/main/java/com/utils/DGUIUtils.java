/*
 * Reads pixel sizes from the context's display metrics on every call; nothing is cached here.
 */
package com.utils;

import android.content.Context;

/**
 * 屏幕尺寸工具：返回当前显示的像素宽高。
 */
public class DGUIUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
