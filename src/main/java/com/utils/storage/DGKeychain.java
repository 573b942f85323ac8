package com.utils.storage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.sdk.DGLog;
import com.sdk.DGSdk;

/**
 * 本地存储工具类
 * 基于 SharedPreferences 的封装，提供便捷的键值存储
 * 
 * Activity 不可用时，读取返回默认值，写入被忽略
 */
public class DGKeychain
{
    // ==================== SharedPreferences Key 常量 ====================
    /** 存储文件名 */
    private static final String SP_NAME = "ldyygame";
    
    /** OpenID 存储键后缀 */
    private static final String KEY_OPEN_ID = "_openId";
    
    /** UnionID 存储键后缀 */
    private static final String KEY_UNION_ID = "_unionId";
    
    /**
     * 获取 SharedPreferences 实例
     * @return SharedPreferences 对象，如果 Activity 为 null 则返回 null
     */
    private static SharedPreferences getSP()
    {
        Activity activity = DGSdk.getInstance().getView();
        if (activity == null)
        {
            DGLog.e("DGKeychain", "getSP: activity is null");
            return null;
        }
        // Every accessor comes through here. With no current
        // Activity, reads return their default and writes are dropped without error.
        return activity.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 保存字符串类型
     * @param key 键名
     * @param value 值
     */
    public static void putString(String key, String value)
    {
        SharedPreferences sp = getSP();
        if (sp != null)
        {
            // apply() updates the in-memory map at once and writes to disk in the background, so a
            // following getString on the same key already sees the value.
            sp.edit().putString(key, value).apply();
        }
    }

    /**
     * 获取字符串类型，带默认值
     * 
     * @param key 键名
     * @param defaultValue 默认值
     * @return 存储的值，如果不存在则返回默认值
     */
    public static String getString(String key, String defaultValue)
    {
        SharedPreferences sp = getSP();
        if (sp != null)
        {
            return sp.getString(key, defaultValue);
        }
        return defaultValue;
    }
    
    /** 保存布尔类型，使用 apply() 异步写入 */
    public static void putBoolean(String key, boolean value)
    {
        SharedPreferences sp = getSP();
        if (sp != null)
        {
            sp.edit().putBoolean(key, value).apply();
        }
    }

    /**
     * 保存 OpenID
     * 
     * @param openId 用户的 OpenID
     * @param platform 平台标识，用于区分不同平台的账号
     */
    public static void saveOpenId(String openId, String platform)
    {
        // The key is the platform plus a fixed suffix, e.g. platform "wx" gives "wx_openId". A
        // null platform concatenates as "null_openId".
        putString(platform + KEY_OPEN_ID, openId);
    }

    /**
     * 获取 OpenID
     * 
     * @param platform 平台标识
     * @return 用户的 OpenID，如果不存在则返回空字符串
     */
    public static String getOpenId(String platform)
    {
        // Returns "" both when nothing was saved and when there is no Activity.
        return getString(platform + KEY_OPEN_ID);
    }

    /**
     * 保存 UnionID
     * 
     * @param unionId 用户的 UnionID
     * @param platform 平台标识
     */
    public static void saveUnionId(String unionId, String platform)
    {
        putString(platform + KEY_UNION_ID, unionId);
    }

    /**
     * 获取 UnionID
     * 
     * @param platform 平台标识
     * @return 用户的 UnionID，如果不存在则返回空字符串
     */
    public static String getUnionId(String platform)
    {
        return getString(platform + KEY_UNION_ID);
    }

    /**
     * 保存浮点类型
     */
    public static void putFloat(String key, float value)
    {
        SharedPreferences sp = getSP();
        if (sp != null)
        {
            sp.edit().putFloat(key, value).apply();
        }
    }
    
    /**
     * 获取字符串（默认值为空字符串）
     */
    public static String getString(String key)
    {
        // Shared default for getOpenId and getUnionId, so an unset ID reads as an empty string,
        // not null.
        return getString(key, "");
    }

    /**
     * 保存整型
     */
    public static void putInt(String key, int value)
    {
        SharedPreferences sp = getSP();
        if (sp != null)
        {
            sp.edit().putInt(key, value).apply();
        }
    }
    
    /**
     * 获取布尔值（默认值为 false）
     */
    public static boolean getBoolean(String key)
    {
        return getBoolean(key, false);
    }

    /**
     * 保存 long 类型
     */
    public static void putLong(String key, long value)
    {
        SharedPreferences sp = getSP();
        if (sp != null)
        {
            sp.edit().putLong(key, value).apply();
        }
    }
    
    /**
     * 获取布尔值，带默认值
     */
    public static boolean getBoolean(String key, boolean defaultValue)
    {
        SharedPreferences sp = getSP();
        if (sp != null)
        {
            return sp.getBoolean(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * 获取浮点数（默认值为 0.0f）
     */
    public static float getFloat(String key)
    {
        return getFloat(key, 0.0f);
    }
    
    /**
     * 获取浮点数，带默认值
     */
    public static float getFloat(String key, float defaultValue)
    {
        SharedPreferences sp = getSP();
        if (sp != null)
        {
            return sp.getFloat(key, defaultValue);
        }
        return defaultValue;
    }
    
    /**
     * 获取整数（默认值为 0）
     */
    public static int getInt(String key)
    {
        return getInt(key, 0);
    }
    
    /**
     * 获取整数，带默认值
     */
    public static int getInt(String key, int defaultValue)
    {
        SharedPreferences sp = getSP();
        if (sp != null)
        {
            // SharedPreferences throws ClassCastException if this key holds a value of another
            // type, e.g. one written by putString.
            return sp.getInt(key, defaultValue);
        }
        return defaultValue;
    }
    
    /**
     * 获取 long 类型（默认值为 0）
     */
    public static long getLong(String key)
    {
        // The int literal 0 widens to long.
        return getLong(key, 0);
    }
    
    /**
     * 获取 long 类型，带默认值
     */
    public static long getLong(String key, long defaultValue)
    {
        SharedPreferences sp = getSP();
        if (sp != null)
        {
            return sp.getLong(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * 删除指定键的存储
     * 
     * @param key 要删除的键名
     */
    public static void removeKey(String key)
    {
        SharedPreferences sp = getSP();
        if (sp != null)
        {
            sp.edit().remove(key).apply();
        }
    }

    /**
     * 删除指定平台的 OpenID 和 UnionID
     * 
     * @param platform 平台标识
     */
    public static void remove(String platform)
    {
        // Two separate edits, each applied on its own. Only the two keys written by saveOpenId and
        // saveUnionId for this platform are removed.
        removeKey(platform + KEY_OPEN_ID);
        removeKey(platform + KEY_UNION_ID);
    }

    /**
     * 清空所有存储数据
     * 
     * 注意：此操作不可撤销，请谨慎调用
     */
    public static void clearAll()
    {
        SharedPreferences sp = getSP();
        if (sp != null)
        {
            // Clears every key in this preferences file, including the IDs of all platforms.
            sp.edit().clear().apply();
        }
    }

    /**
     * 检查指定键是否存在
     * 
     * @param key 键名
     * @return true 表示存在，false 表示不存在
     */
    public static boolean contains(String key)
    {
        SharedPreferences sp = getSP();
        if (sp != null)
        {
            return sp.contains(key);
        }
        // With no Activity this returns false, which cannot be told apart from an absent key.
        return false;
    }
}
