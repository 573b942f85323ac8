package com.utils.view;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.sdk.DGSdk;
import com.utils.DGLogUtils;

/**
 * 全局提示工具类
 * 
 * 自动切换到主线程显示 Toast，
 * 显示新 Toast 前取消上一个
 */
public class DGToast
{
    // 主线程 Handler，用于切换到主线程显示 Toast
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    
    // 当前显示的 Toast
    private static Toast sToast = null;

    /**
     * 私有构造函数，防止实例化
     */
    private DGToast()
    {
    }

    /**
     * 取消当前显示的 Toast
     * 
     * 功能：
     * 1. 取消正在显示的 Toast
     * 2. 释放 Toast 实例引用
     */
    public static void cancel()
    {
        if (sToast != null)
        {
            // Clearing the reference leaves showToastInternal nothing to cancel next time.
            sToast.cancel();
            sToast = null;
        }
    }

    /**
     * 检查当前是否在主线程
     * 
     * @return true 表示在主线程，false 表示在子线程
     */
    private static boolean isMainThread()
    {
        // myLooper() is null on threads without a Looper. That compares unequal, so such threads
        // count as background threads.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * 显示默认时长（短时长）的 Toast 提示
     * 
     * @param text 要显示的提示文本
     */
    public static void show(String text)
    {
        // 默认使用短时长
        show(text, Toast.LENGTH_SHORT);
    }

    /**
     * 显示指定时长的 Toast 提示
     * 
     * 功能：
     * 1. 检查 Activity 上下文是否有效
     * 2. 自动处理线程切换，确保在主线程显示
     * 3. 文本为空时不显示
     * 
     * @param text 要显示的提示文本
     * @param duration Toast 显示时长，Toast.LENGTH_SHORT 或 Toast.LENGTH_LONG
     */
    public static void show(String text, final int duration)
    {
        // 边界检查：文本为空时直接返回
        if (text == null || text.isEmpty())
        {
            // Null or empty text shows nothing and is not logged.
            return;
        }
        
        // 获取当前 Activity 上下文
        final Activity activity = DGSdk.getInstance().getView();
        
        // 检查 Activity 是否有效
        if (activity == null || activity.isFinishing())
        {
            DGLogUtils.w("[DGToast]", "Activity is null/finishing/destroyed, skip toast: " + text);
            return;
        }

        // Android 4.2+ 检查 Activity 是否已销毁
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())
        {
            DGLogUtils.w("[DGToast]", "Activity is null/finishing/destroyed, skip toast: " + text);
            return;
        }
        
        // 判断当前线程，切换到主线程执行 Toast 显示
        if (isMainThread())
        {
            // 已经在主线程，直接执行
            showToastInternal(activity, text, duration);
        }
        else
        {
            // 不在主线程，通过 Handler 切换到主线程
            sMainHandler.post(new Runnable()
            {
                public void run()
                {
                    // Uses the Activity captured at call time, not the current one.
                    // showToastInternal checks it again because it may finish before this post
                    // runs.
                    showToastInternal(activity, text, duration);
                }
            });
        }
    }

    /**
     * 显示长时长 Toast 提示
     * 
     * @param text 要显示的提示文本
     */
    public static void showLong(String text)
    {
        show(text, Toast.LENGTH_LONG);
    }

    /**
     * 显示短时长 Toast 提示
     * 
     * @param text 要显示的提示文本
     */
    public static void showShort(String text)
    {
        show(text, Toast.LENGTH_SHORT);
    }
    
    /**
     * 显示长时长 Toast 提示（别名方法）
     * 
     * @param text 要显示的提示文本
     */
    public static void showToast(String text)
    {
        // Despite its name, this uses the long duration.
        showLong(text);
    }

    /**
     * 内部方法：在主线程显示 Toast
     * 
     * 功能：
     * 1. 取消之前的 Toast，避免重复显示
     * 2. 创建新的 Toast 实例
     * 3. 显示 Toast
     * 
     * @param activity Activity 上下文
     * @param text 要显示的提示文本
     * @param duration Toast 显示时长
     */
    private static void showToastInternal(Activity activity, String text, int duration)
    {
        // 再次检查 Activity 是否有效
        if (activity == null || activity.isFinishing())
        {
            return;
        }
        
        // Android 4.2+ 再次检查 Activity 是否已销毁
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())
        {
            return;
        }
        
        // 取消之前的 Toast，避免重复显示
        if (sToast != null)
        {
            // Only one toast from this class is visible at a time; a new one replaces the previous
            // rather than queueing behind it.
            sToast.cancel();
        }
        
        // 创建新的 Toast 实例
        sToast = Toast.makeText(activity, text, duration);
        sToast.show();
    }
}
