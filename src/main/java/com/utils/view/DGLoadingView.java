package com.utils.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.utils.DGLogUtils;

import java.lang.ref.WeakReference;

/**
 * 全局加载视图组件
 * 
 * 全屏半透明遮罩加载动画，拦截用户操作；
 * UI 操作通过 Handler 切换到主线程执行
 */
public class DGLoadingView
{
    // 主线程 Handler，用于切换到主线程执行 UI 操作
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    
    // 加载视图容器（覆盖在 Activity 上层）
    private FrameLayout mOverlay;
    
    // 当前显示状态标志
    private boolean mShowing = false;
    
    // Activity 弱引用，防止内存泄漏
    private WeakReference<Activity> mActivityRef;

    /**
     * 隐藏加载动画
     * 
     * 功能：
     * 1. 检查显示状态，避免重复操作
     * 2. 切换到主线程执行 UI 操作
     * 3. 移除加载视图
     * 4. 清理 Activity 引用
     */
    public void hide()
    {
        // 边界检查：如果未显示，直接返回
        if (!mShowing)
        {
            // Calling hide() when nothing is showing does nothing.
            return;
        }
        
        // 更新状态标志
        mShowing = false;
        
        // 切换到主线程执行 UI 操作
        sMainHandler.post(new HideTask(this));
        
        // 清理 Activity 引用
        mActivityRef = null;
    }

    /**
     * 检查是否正在显示
     * 
     * @return true 表示正在显示，false 表示未显示
     */
    public boolean isShowing()
    {
        // True as soon as show() has posted its task, before the overlay is actually attached.
        return mShowing;
    }

    /**
     * 显示加载动画
     * 
     * 功能：
     * 1. 检查当前状态，避免重复显示
     * 2. 保存 Activity 弱引用
     * 3. 切换到主线程执行 UI 操作
     * 4. 在 Activity 的 contentView 上添加半透明遮罩和加载动画
     * 
     * @param activity 要显示加载动画的 Activity
     */
    public void show(Activity activity)
    {
        // 如果已经显示，直接返回
        if (mShowing)
        {
            // While showing, a second call does nothing, even for a different Activity.
            return;
        }
        
        // 更新状态标志
        mShowing = true;
        
        // 保存 Activity 弱引用
        mActivityRef = new WeakReference<Activity>(activity);
        
        // 边界检查：Activity 是否有效
        if (activity == null || activity.isFinishing())
        {
            DGLogUtils.w("[DGLoadingView]", "Activity is invalid, skip showing");
            // The flag was set before these checks. It is reset so a later show() is not ignored.
            mShowing = false;
            mActivityRef = null;
            return;
        }
        
        // Android 4.2+ 检查 Activity 是否已销毁
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())
        {
            DGLogUtils.w("[DGLoadingView]", "Activity is invalid, skip showing");
            mShowing = false;
            mActivityRef = null;
            return;
        }
        
        // 切换到主线程执行 UI 操作
        sMainHandler.post(new ShowTask(this, activity));
    }

    /**
     * 隐藏任务
     * 
     * 静态内部类，通过弱引用持有 DGLoadingView
     */
    public static class HideTask implements Runnable
    {
        // DGLoadingView 的弱引用
        private final WeakReference<DGLoadingView> mOuterRef;
        
        /**
         * 构造函数
         * 
         * @param outer DGLoadingView 实例
         */
        public HideTask(DGLoadingView outer)
        {
            // Weak references mean a pending task keeps neither the view nor the Activity alive.
            // If either has been collected, the task does nothing.
            mOuterRef = new WeakReference<DGLoadingView>(outer);
        }
        
        @Override
        public void run()
        {
            // 获取 DGLoadingView 引用
            DGLoadingView outer = mOuterRef.get();
            if (outer == null)
            {
                // 外部类已被回收，直接返回
                return;
            }
            
            // 移除加载视图
            if (outer.mOverlay != null)
            {
                // The main Handler runs posts in order. A HideTask posted after a ShowTask runs
                // after it and removes the overlay that task added.
                DGViewFactory.removeFromParent(outer.mOverlay);
                outer.mOverlay = null;
            }
        }
    }

    /**
     * 显示任务
     * 
     * 静态内部类，使用弱引用持有外部类和 Activity
     */
    public static class ShowTask implements Runnable
    {
        // DGLoadingView 的弱引用
        private final WeakReference<DGLoadingView> mOuterRef;
        
        // Activity 的弱引用
        private final WeakReference<Activity> mActivityRef;
        
        /**
         * 构造函数
         * 
         * @param outer DGLoadingView 实例
         * @param activity Activity 实例
         */
        public ShowTask(DGLoadingView outer, Activity activity)
        {
            mOuterRef = new WeakReference<DGLoadingView>(outer);
            mActivityRef = new WeakReference<Activity>(activity);
        }
        
        @Override
        public void run()
        {
            // 获取 DGLoadingView 引用
            DGLoadingView outer = mOuterRef.get();
            // 获取 Activity 引用
            Activity activity = mActivityRef.get();
            
            // 检查引用是否有效
            if (outer == null || activity == null || activity.isFinishing())
            {
                // 引用无效，更新状态并返回
                if (outer != null)
                {
                    // The Activity can finish between post and run. Clearing the flag lets the
                    // next show() try again.
                    outer.mShowing = false;
                }
                return;
            }
            
            // Android 4.2+ 检查 Activity 是否已销毁
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())
            {
                // Activity 已销毁，更新状态并返回
                outer.mShowing = false;
                return;
            }

            // 创建半透明遮罩层
            outer.mOverlay = new FrameLayout(activity);
            // Alpha 80 of 255, about 31% opaque black.
            outer.mOverlay.setBackgroundColor(Color.argb(80, 0, 0, 0));  // 半透明黑色，透明度 80/255
            outer.mOverlay.setClickable(true);  // 拦截点击事件，防止用户操作
            outer.mOverlay.setFocusable(true);  // 拦截焦点，防止用户操作

            // 创建加载进度条
            ProgressBar progressBar = new ProgressBar(activity);
            progressBar.setIndeterminate(true);  // 不确定模式，显示无限循环动画
            
            // 设置进度条布局参数（居中显示）
            FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
            progressParams.gravity = Gravity.CENTER;  // 居中显示
            progressBar.setLayoutParams(progressParams);
            
            // 将进度条添加到遮罩层
            outer.mOverlay.addView(progressBar);

            // 设置遮罩层布局参数（覆盖整个屏幕）
            FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
            
            // 将遮罩层添加到 Activity 的 contentView
            activity.addContentView(outer.mOverlay, overlayParams);
        }
    }
}
