package com.utils.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * 全局视图工厂类
 * 
 * 提供常用布局容器的创建方法及标准化的布局参数设置
 */
public class DGViewFactory
{
    /**
     * 私有构造函数，防止实例化
     */
    private DGViewFactory()
    {
    }

    /**
     * 创建绝对布局容器（FrameLayout）
     * 
     * @param activity Activity 实例
     * @param width 容器宽度
     * @param height 容器高度
     * @return FrameLayout 实例
     */
    public static FrameLayout createFrameLayout(Activity activity, int width, int height)
    {
        FrameLayout layout = new FrameLayout(activity);
        // Width and height take pixel sizes or LayoutParams.MATCH_PARENT / WRAP_CONTENT. The
        // container is not attached; the caller adds it.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        layout.setLayoutParams(params);
        return layout;
    }

    /**
     * 创建绝对布局容器（FrameLayout）并添加到 Activity
     * 
     * @param activity Activity 实例
     * @param width 容器宽度
     * @param height 容器高度
     * @param gravity 重力位置
     * @return FrameLayout 实例
     */
    public static FrameLayout createFrameLayout(Activity activity, int width, int height, int gravity)
    {
        FrameLayout layout = new FrameLayout(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.gravity = gravity;
        layout.setLayoutParams(params);
        // The container is added to the Activity's content frame. Gravity places it there, e.g.
        // Gravity.BOTTOM puts it at the bottom edge.
        activity.addContentView(layout, params);
        return layout;
    }

    /**
     * 创建线性布局容器（LinearLayout）
     * 
     * @param activity Activity 实例
     * @param orientation 布局方向，LinearLayout.VERTICAL 或 LinearLayout.HORIZONTAL
     * @param width 容器宽度
     * @param height 容器高度
     * @return LinearLayout 实例
     */
    public static LinearLayout createLinearLayout(Activity activity, int orientation, int width, int height)
    {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(orientation);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        layout.setLayoutParams(params);
        return layout;
    }

    /**
     * 创建线性布局容器（LinearLayout），设置重力并添加到 Activity
     * 
     * @param activity Activity 实例
     * @param orientation 布局方向
     * @param width 容器宽度
     * @param height 容器高度
     * @param gravity 重力位置
     * @return LinearLayout 实例
     */
    public static LinearLayout createLinearLayout(Activity activity, int orientation, int width, int height, int gravity)
    {
        LinearLayout layout = createLinearLayout(activity, orientation, width, height);
        // Unlike createFrameLayout, gravity here positions the layout's children, not the layout
        // itself.
        layout.setGravity(gravity);
        activity.addContentView(layout, layout.getLayoutParams());
        return layout;
    }

    /**
     * 创建相对布局容器（RelativeLayout）
     * 
     * @param activity Activity 实例
     * @param width 容器宽度
     * @param height 容器高度
     * @param rules 相对布局规则数组，例如 RelativeLayout.ALIGN_PARENT_BOTTOM
     * @return RelativeLayout 实例
     */
    public static RelativeLayout createRelativeLayout(Activity activity, int width, int height, int[] rules)
    {
        RelativeLayout layout = new RelativeLayout(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        if (rules != null)
        {
            for (int rule : rules)
            {
                // addRule(verb) uses RelativeLayout.TRUE as its anchor, so only parent-relative
                // rules such as ALIGN_PARENT_BOTTOM fit. A null array adds no rules.
                params.addRule(rule);
            }
        }
        layout.setLayoutParams(params);
        return layout;
    }

    /**
     * 创建相对布局容器（RelativeLayout），设置重力并添加到 Activity
     * 
     * @param activity Activity 实例
     * @param width 容器宽度
     * @param height 容器高度
     * @param rules 相对布局规则数组
     * @param gravity 重力位置
     * @return RelativeLayout 实例
     */
    public static RelativeLayout createRelativeLayout(Activity activity, int width, int height, int[] rules, int gravity)
    {
        RelativeLayout layout = createRelativeLayout(activity, width, height, rules);
        // As with the linear version, gravity arranges children inside the layout.
        layout.setGravity(gravity);
        addWithRules(activity, layout);
        return layout;
    }

    /**
     * 把相对布局容器添加到 Activity：内容根布局是 FrameLayout，不认 RelativeLayout 的规则，
     * 所以先放进一个全屏的 RelativeLayout，规则（如 ALIGN_PARENT_BOTTOM）才生效
     */
    private static void addWithRules(Activity activity, RelativeLayout layout)
    {
        RelativeLayout host = new RelativeLayout(activity);
        host.addView(layout);
        activity.addContentView(host, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * 创建底部 Banner 容器
     * 固定在屏幕底部，高度自适应，宽度填充父容器
     * 
     * @param activity Activity 实例
     * @return RelativeLayout 实例
     */
    public static RelativeLayout createBottomBannerContainer(Activity activity)
    {
        RelativeLayout layout = new RelativeLayout(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.setLayoutParams(params);
        // Children are centred horizontally; the height wraps the content.
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        addWithRules(activity, layout);
        return layout;
    }

    /**
     * 创建底部 Banner 容器（带指定尺寸）
     * 固定在屏幕底部，使用指定尺寸
     * 
     * @param activity Activity 实例
     * @param width 容器宽度
     * @param height 容器高度
     * @return RelativeLayout 实例
     */
    public static RelativeLayout createBottomBannerContainer(Activity activity, int width, int height)
    {
        RelativeLayout layout = new RelativeLayout(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.setLayoutParams(params);
        // Children sit at the bottom centre of the fixed-size box.
        layout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        addWithRules(activity, layout);
        return layout;
    }

    /**
     * 创建全屏覆盖容器并添加到 Activity
     * 
     * @param activity Activity 实例
     * @return FrameLayout 实例
     */
    public static FrameLayout createFullScreenContainer(Activity activity)
    {
        FrameLayout layout = new FrameLayout(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        );
        layout.setLayoutParams(params);
        // The container covers the whole content area and is added last, so it draws above the
        // views already there.
        activity.addContentView(layout, params);
        return layout;
    }

    /**
     * 安全地从父视图中移除子视图
     * 
     * @param view 要移除的视图
     */
    public static void removeFromParent(View view)
    {
        // Null or parentless views are left alone, so a second call on the same view does nothing.
        if (view != null && view.getParent() instanceof ViewGroup)
        {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * 设置视图可见性
     * 
     * @param view 目标视图
     * @param visible true 表示显示，false 表示隐藏
     */
    public static void setVisible(View view, boolean visible)
    {
        if (view != null)
        {
            // GONE rather than INVISIBLE, so a hidden view takes no layout space.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
