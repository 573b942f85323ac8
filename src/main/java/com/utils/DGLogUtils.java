/*
 * Static wrapper over android.util.Log that gates each call on two process-wide switches. The
 * error, info and warn levels depend only on sEnable, while debug and verbose need both sEnable
 * and sDebugEnable. The single-argument overloads and the info/error/warn/debug aliases all funnel
 * into the tag-taking overloads with the default tag, so each level checks its switches in one
 * place.
 */
package com.utils;

import android.util.Log;

public class DGLogUtils {

    private static final String DEFAULT_TAG = "[ldyy]";
    /**
     * Master switch read on every call; setEnable(false) silences all levels, whatever
     * sDebugEnable holds.
     */
    private static boolean sEnable = true;
    /**
     * Second switch consulted only by the d and v overloads; turning it off leaves e, i and w
     * output untouched.
     */
    private static boolean sDebugEnable = true;

    private DGLogUtils() {
    }

    public static void setEnable(boolean enable) {
        sEnable = enable;
    }

    public static void setDebugEnable(boolean debugEnable) {
        sDebugEnable = debugEnable;
    }

    public static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }

    public static void i(String msg) {
        i(DEFAULT_TAG, msg);
    }

    public static void w(String msg) {
        w(DEFAULT_TAG, msg);
    }

    public static void v(String msg) {
        v(DEFAULT_TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (!sEnable || !sDebugEnable) return;
        Log.d(tag, msg);
    }

    /**
     * The switches are checked before String.format runs, so a disabled level does no formatting
     * work; a format string that does not match args throws from String.format.
     */
    public static void d(String tag, String format, Object... args) {
        if (!sEnable || !sDebugEnable) return;
        Log.d(tag, String.format(format, args));
    }

    public static void e(String tag, String msg) {
        if (!sEnable) return;
        Log.e(tag, msg);
    }

    public static void e(String tag, String format, Object... args) {
        if (!sEnable) return;
        Log.e(tag, String.format(format, args));
    }

    public static void e(String tag, String msg, Throwable e) {
        if (!sEnable) return;
        Log.e(tag, msg, e);
    }

    public static void i(String tag, String msg) {
        if (!sEnable) return;
        Log.i(tag, msg);
    }

    public static void i(String tag, String format, Object... args) {
        if (!sEnable) return;
        Log.i(tag, String.format(format, args));
    }

    public static void w(String tag, String msg) {
        if (!sEnable) return;
        Log.w(tag, msg);
    }

    public static void w(String tag, String format, Object... args) {
        if (!sEnable) return;
        Log.w(tag, String.format(format, args));
    }

    /**
     * Logs the throwable under the tag with no message text.
     */
    public static void w(String tag, Throwable e) {
        if (!sEnable) return;
        Log.w(tag, e);
    }

    public static void w(String tag, String msg, Throwable e) {
        if (!sEnable) return;
        Log.w(tag, msg, e);
    }

    public static void v(String tag, String msg) {
        if (!sEnable || !sDebugEnable) return;
        Log.v(tag, msg);
    }

    /**
     * These long-name aliases resolve through the one-argument forms, so they always use the
     * default tag.
     */
    public static void info(String msg) {
        i(msg);
    }

    public static void error(String msg) {
        e(msg);
    }

    public static void warn(String msg) {
        w(msg);
    }

    public static void debug(String msg) {
        d(msg);
    }
}
