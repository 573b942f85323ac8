/*
 * Places a small round "✕" button over a banner by building a transparent overlay once and
 * attaching it to the window's decor view at the banner's on-screen position and size. The
 * constructor builds the views. show waits, if needed, until the banner has a nonzero size, then
 * showInternal attaches the overlay. hide detaches it again, and destroy clears every reference,
 * after which show and showInternal return early. A tap hides the overlay before the registered
 * listener is told.
 */
package com.utils.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sdk.DGLog;

/**
 * Banner 关闭按钮组件
 * 
 * 显示在 Banner 右上角的关闭按钮，
 * 通过回调通知外部用户的关闭操作
 */
public class DGBannerCloseButton
{
    /** 日志标签 */
    private static final String TAG = "DGBannerCloseButton";
    
    /** Activity 引用 */
    private Activity mActivity;
    
    /** 关闭按钮点击监听器 */
    private OnCloseListener mOnCloseListener;
    
    /** 叠加层容器 */
    private FrameLayout mOverlayContainer;
    
    /** 关闭按钮视图 */
    private TextView mCloseButton;
    
    /**
     * 关闭按钮点击监听器接口
     */
    public interface OnCloseListener
    {
        /**
         * 关闭按钮被点击时回调
         */
        void onClose();
    }
    
    /**
     * 构造函数
     * 
     * @param activity Activity 实例
     */
    public DGBannerCloseButton(Activity activity)
    {
        this.mActivity = activity;
        createButton();
    }
    
    /**
     * 创建关闭按钮
     */
    private void createButton()
    {
        // With a null Activity no views are built, so mOverlayContainer stays null and a later
        // show only logs a warning.
        if (mActivity == null)
        {
            return;
        }
        
        // 创建叠加层容器
        mOverlayContainer = new FrameLayout(mActivity);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        );
        mOverlayContainer.setLayoutParams(containerParams);
        mOverlayContainer.setBackgroundColor(Color.TRANSPARENT);
        // The overlay starts hidden; only showInternal makes it visible, and hide sets it back to
        // GONE.
        mOverlayContainer.setVisibility(View.GONE);
        
        // 创建关闭按钮
        mCloseButton = new TextView(mActivity);
        mCloseButton.setText("✕");
        mCloseButton.setTextSize(16);
        mCloseButton.setTextColor(Color.WHITE);
        mCloseButton.setGravity(Gravity.CENTER);
        
        // 设置按钮样式
        int buttonSize = (int)(30 * mActivity.getResources().getDisplayMetrics().density);
        
        // 使用 GradientDrawable 创建圆形背景
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.parseColor("#80000000")); // 半透明黑色
        mCloseButton.setBackground(background);
        
        // 设置按钮尺寸和位置
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        // END follows layout direction, so in right-to-left layouts the button sits at the
        // top-left, and the end margin with it.
        buttonParams.gravity = Gravity.TOP | Gravity.END;
        // Sizes are in dp scaled by density: at density 3.0 the button is 30 × 3 = 90 px square
        // and this margin is 5 × 3 = 15 px.
        int margin = (int)(5 * mActivity.getResources().getDisplayMetrics().density);
        // Left and right are left at 0 here so that only the end margin set next applies
        // horizontally.
        buttonParams.setMargins(0, margin, 0, 0);
        buttonParams.setMarginEnd(margin);
        mCloseButton.setLayoutParams(buttonParams);
        
        // 设置点击事件
        mCloseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DGLog.d(TAG, "用户点击关闭按钮");
                // The overlay is detached before the listener runs, so a listener that calls
                // destroy finds it already removed, and the second hide inside destroy does
                // nothing to the view.
                hide();
                if (mOnCloseListener != null)
                {
                    mOnCloseListener.onClose();
                }
            }
        });
        
        // 将按钮添加到容器
        mOverlayContainer.addView(mCloseButton);
        
        DGLog.d(TAG, "关闭按钮组件已创建");
    }
    
    /**
     * 显示关闭按钮
     * 
     * @param bannerView Banner 视图，用于计算按钮位置
     */
    public void show(View bannerView)
    {
        if (mActivity == null || mOverlayContainer == null || bannerView == null)
        {
            DGLog.w(TAG, "show: 参数为空");
            return;
        }
        
        // 检查 Banner 是否已完成布局
        if (bannerView.getWidth() <= 0 || bannerView.getHeight() <= 0)
        {
            DGLog.w(TAG, "show: Banner 尚未完成布局，等待布局完成");
            // 等待布局完成
            bannerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout()
                {
                    // removeOnGlobalLayoutListener exists only from API 16; older versions need
                    // the deprecated spelling.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        bannerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    else
                    {
                        bannerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    // The listener removes itself on its first callback, so if the banner still
                    // has zero size at that point the button is not shown until show is called
                    // again.
                    if (bannerView.getWidth() > 0 && bannerView.getHeight() > 0)
                    {
                        showInternal(bannerView);
                    }
                }
            });
            return;
        }
        
        showInternal(bannerView);
    }
    
    /**
     * 内部显示方法
     * 
     * @param bannerView Banner 视图
     */
    private void showInternal(View bannerView)
    {
        // 组件可能已被销毁
        if (mActivity == null || mOverlayContainer == null)
        {
            // Also covers a deferred layout callback that fires after destroy has cleared the
            // fields.
            return;
        }
        
        // 计算 Banner 在屏幕上的绝对位置
        int[] location = new int[2];
        bannerView.getLocationOnScreen(location);
        int bannerLeft = location[0];
        int bannerTop = location[1];
        
        // 获取 DecorView
        ViewGroup decorView = (ViewGroup)mActivity.getWindow().getDecorView();
        
        // 移除旧的叠加层（如果存在）
        if (mOverlayContainer.getParent() != null)
        {
            ((ViewGroup)mOverlayContainer.getParent()).removeView(mOverlayContainer);
        }
        
        // 计算叠加层位置（基于屏幕坐标）
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
            bannerView.getWidth(),
            bannerView.getHeight()
        );
        // The decor view is a FrameLayout, so these margins offset the overlay from its top-left
        // corner. For example, a banner at screen (0, 1800) gives leftMargin 0 and topMargin 1800,
        // which line up when the window fills the screen.
        containerParams.leftMargin = bannerLeft;
        containerParams.topMargin = bannerTop;
        mOverlayContainer.setLayoutParams(containerParams);
        
        // 添加到 DecorView
        decorView.addView(mOverlayContainer);
        // The size and position are fixed at this call; later moves or resizes of the banner are
        // not followed until show runs again.
        mOverlayContainer.setVisibility(View.VISIBLE);
        
        DGLog.d(TAG, "关闭按钮已显示，Banner 位置: (" + bannerLeft + ", " + bannerTop + "), 大小: " + bannerView.getWidth() + "x" + bannerView.getHeight());
    }
    
    /**
     * 隐藏关闭按钮
     */
    public void hide()
    {
        if (mOverlayContainer != null)
        {
            mOverlayContainer.setVisibility(View.GONE);
            // The parent check lets hide run more than once, as it does from the click handler and
            // then from destroy.
            if (mOverlayContainer.getParent() != null)
            {
                ((ViewGroup)mOverlayContainer.getParent()).removeView(mOverlayContainer);
            }
        }
        DGLog.d(TAG, "关闭按钮已隐藏");
    }
    
    /**
     * 设置关闭按钮点击监听器
     * 
     * @param listener 监听器
     */
    public void setOnCloseListener(OnCloseListener listener)
    {
        // The listener is read at click time, so it can be set before or after show.
        this.mOnCloseListener = listener;
    }
    
    /**
     * 销毁组件
     */
    public void destroy()
    {
        // hide runs first, while mOverlayContainer is still set, so the overlay is removed from
        // the decor view before the references are dropped.
        hide();
        mCloseButton = null;
        mOverlayContainer = null;
        mActivity = null;
        mOnCloseListener = null;
        DGLog.d(TAG, "关闭按钮组件已销毁");
    }
}
