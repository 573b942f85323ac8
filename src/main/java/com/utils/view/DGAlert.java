package com.utils.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import com.utils.DGLogUtils;

/**
 * 全局弹窗工具类
 * 基于 AlertDialog 的封装，提供便捷的弹窗显示功能
 * 
 * 提供资源 ID 和字符串两种方式的调用接口；
 * Activity 正在结束或已销毁时不显示弹窗并返回 null
 */
public class DGAlert
{
    private DGAlert() {}

    /**
     * 显示错误提示弹窗
     * 
     * @param context 上下文
     * @param messageStrId 消息内容资源 ID
     * @param titleStrId 标题资源 ID
     * @return 创建的 AlertDialog 实例，可用于后续操作
     */
    public static AlertDialog showAlert(Context context, int messageStrId, int titleStrId)
    {
        // Arguments arrive message-first and are passed on title-first, matching show(Context,
        // int, int).
        return show(context, titleStrId, messageStrId);
    }
    
    /**
     * 显示错误提示弹窗（自定义按钮文本）
     * 
     * @param context 上下文
     * @param messageStrId 消息内容资源 ID
     * @param titleStrId 标题资源 ID
     * @param positiveStrId 确定按钮资源 ID
     * @param negativeStrId 取消按钮资源 ID
     * @param positiveCallback 确定按钮回调
     * @param negativeCallback 取消按钮回调
     * @return 创建的 AlertDialog 实例
     */
    public static AlertDialog showAlert(Context context, int messageStrId, int titleStrId, int positiveStrId, int negativeStrId,
                                       DialogInterface.OnClickListener positiveCallback, DialogInterface.OnClickListener negativeCallback)
    {
        // The same reordering applies here: this overload takes the message ID first, while
        // showConfirm takes the title ID first.
        return showConfirm(context, titleStrId, messageStrId, positiveStrId, positiveCallback, negativeStrId, negativeCallback);
    }
    
    /**
     * 显示错误提示弹窗（字符串版本）
     * 
     * @param context 上下文
     * @param message 消息内容
     * @param title 标题
     * @return 创建的 AlertDialog 实例
     */
    public static AlertDialog showAlert(Context context, String message, String title)
    {
        return show(context, title, message);
    }
    
    /**
     * 显示错误提示弹窗
     * 
     * @param context 上下文
     * @param messageStrId 消息内容资源 ID
     * @param titleStrId 标题资源 ID
     * @param callback 点击确定按钮的回调
     * @return 创建的 AlertDialog 实例
     */
    public static AlertDialog showAlert(Context context, int messageStrId, int titleStrId, DialogInterface.OnClickListener callback)
    {
        // getString resolves the IDs before showDialog checks the Activity, so an unknown ID
        // throws Resources.NotFoundException even when no dialog would be shown. The "OK" text is
        // a literal, not a resource.
        return showDialog(context, context.getString(titleStrId), context.getString(messageStrId), "OK", callback, null, null);
    }
    
    /**
     * 显示错误提示弹窗
     * 
     * @param context 上下文
     * @param messageStrId 消息内容资源 ID
     * @param titleStrId 标题资源 ID
     * @param positiveCallback 确定按钮回调
     * @param negativeCallback 取消按钮回调
     * @return 创建的 AlertDialog 实例
     */
    public static AlertDialog showAlert(Context context, int messageStrId, int titleStrId, DialogInterface.OnClickListener positiveCallback, DialogInterface.OnClickListener negativeCallback)
    {
        return showDialog(context, context.getString(titleStrId), context.getString(messageStrId), "OK", positiveCallback, "Cancel", negativeCallback);
    }
    
    /**
     * 显示错误提示弹窗（字符串版本）
     * 
     * @param context 上下文
     * @param message 消息内容
     * @param title 标题
     * @param onClickListener 确定按钮回调
     * @return 创建的 AlertDialog 实例
     */
    public static AlertDialog showAlert(Context context, String message, String title, DialogInterface.OnClickListener onClickListener)
    {
        return show(context, title, message, onClickListener);
    }
    
    /**
     * 显示错误提示弹窗（字符串版本）
     * 
     * @param context 上下文
     * @param message 消息内容
     * @param title 标题
     * @param positiveCallback 确定按钮回调
     * @param negativeCallback 取消按钮回调
     * @return 创建的 AlertDialog 实例
     */
    public static AlertDialog showAlert(Context context, String message, String title, DialogInterface.OnClickListener positiveCallback, DialogInterface.OnClickListener negativeCallback)
    {
        return showDialog(context, title, message, "OK", positiveCallback, "Cancel", negativeCallback);
    }
    
    /**
     * 显示确认框
     * 
     * @param context 上下文
     * @param titleStrId 标题资源 ID
     * @param messageStrId 消息内容资源 ID
     * @param positiveStrId 确定按钮资源 ID
     * @param positiveCallBack 确定按钮回调
     * @param negativeStrId 取消按钮资源 ID
     * @param negativeCallBack 取消按钮回调
     * @return 创建的 AlertDialog 实例
     */
    public static AlertDialog showConfirm(Context context, int titleStrId, int messageStrId, 
                                         int positiveStrId, DialogInterface.OnClickListener positiveCallBack, 
                                         int negativeStrId, DialogInterface.OnClickListener negativeCallBack)
    {
        // All four resource lookups run here, before any validity check, and all four must exist.
        return showDialog(context, context.getString(titleStrId), context.getString(messageStrId), 
            context.getString(positiveStrId), positiveCallBack, context.getString(negativeStrId), negativeCallBack);
    }
    
    /**
     * 显示确认框（简化版本，取消按钮点击后关闭弹窗）
     * 
     * @param context 上下文
     * @param title 标题
     * @param message 消息内容
     * @param onClickListener 确定按钮回调
     * @return 创建的 AlertDialog 实例
     */
    public static AlertDialog showConfirm(Context context, String title, String message, DialogInterface.OnClickListener onClickListener)
    {
        // The negative callback is null, so "Cancel" gets showDialog's default listener, which
        // cancels the dialog.
        return showDialog(context, title, message, "OK", onClickListener, "Cancel", null);
    }
    
    /**
     * 显示确认框（字符串版本）
     * 
     * @param context 上下文
     * @param title 标题
     * @param message 消息内容
     * @param positiveButtonText 确定按钮文本
     * @param positiveCallback 确定按钮回调
     * @param negativeButtonText 取消按钮文本
     * @param negativeCallback 取消按钮回调
     * @return 创建的 AlertDialog 实例
     */
    public static AlertDialog showConfirm(Context context, String title, String message, String positiveButtonText, 
                                         DialogInterface.OnClickListener positiveCallback, String negativeButtonText, 
                                         DialogInterface.OnClickListener negativeCallback)
    {
        return showDialog(context, title, message, positiveButtonText, positiveCallback, negativeButtonText, negativeCallback);
    }
    
    /**
     * 显示简单提示弹窗
     * 
     * @param context 上下文
     * @param message 消息内容
     */
    public static AlertDialog show(Context context, String message)
    {
        // A null title means none is set; the dialog has only the message and an "OK" button.
        return show(context, null, message, null);
    }
    
    /**
     * 显示带标题的提示弹窗
     * 
     * @param context 上下文
     * @param title 标题
     * @param message 消息内容
     * @return 创建的 AlertDialog 实例
     */
    public static AlertDialog show(Context context, String title, String message)
    {
        return show(context, title, message, null);
    }
    
    /**
     * 显示带标题和回调的提示弹窗
     * 
     * @param context 上下文
     * @param title 标题
     * @param message 消息内容
     * @param onClickListener 确定按钮回调
     * @return 创建的 AlertDialog 实例
     */
    public static AlertDialog show(Context context, String title, String message, DialogInterface.OnClickListener onClickListener)
    {
        return showDialog(context, title, message, "OK", onClickListener, null, null);
    }
    
    /**
     * 显示列表选择弹窗
     * 
     * @param context 上下文
     * @param title 标题
     * @param items 列表项数组
     * @param listener 列表项点击回调
     * @return 创建的 AlertDialog 实例
     */
    public static AlertDialog showList(Context context, String title, String[] items, DialogInterface.OnClickListener listener)
    {
        if (isContextInvalid(context))
        {
            return null;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        if (title != null)
        {
            builder.setTitle(title);
        }
        
        // Tapping an item calls the listener with its index as which, then closes the dialog.
        builder.setItems(items, listener);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }
    
    /**
     * 显示加载提示弹窗
     * 
     * @param context 上下文
     * @param message 加载消息
     * @return 创建的 ProgressDialog 实例，调用 dismiss() 可关闭
     */
    public static ProgressDialog showLoading(Context context, String message)
    {
        if (isContextInvalid(context))
        {
            // Returns null here, so callers must null-check before calling dismiss().
            return null;
        }
        
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        // The back key can close the loading dialog. A later dismiss() on it does nothing.
        progressDialog.setCancelable(true);
        progressDialog.show();
        return progressDialog;
    }
    
    /**
     * 显示单选列表弹窗
     * 
     * @param context 上下文
     * @param title 标题
     * @param items 列表项数组
     * @param checkedItem 默认选中项索引
     * @param listener 选择变化回调
     * @return 创建的 AlertDialog 实例
     */
    public static AlertDialog showSingleChoice(Context context, String title, String[] items, int checkedItem, DialogInterface.OnClickListener listener)
    {
        if (isContextInvalid(context))
        {
            return null;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        if (title != null)
        {
            builder.setTitle(title);
        }
        
        // Picking an item only calls the listener and leaves the dialog open. Only the OK button
        // below closes it. A checkedItem of -1 preselects nothing.
        builder.setSingleChoiceItems(items, checkedItem, listener);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }
    
    /**
     * 检查 Context 是否有效（未销毁或正在销毁）
     * 
     * @param context 上下文
     * @return true 表示无效，false 表示有效
     */
    private static boolean isContextInvalid(Context context)
    {
        // Only an Activity can be checked. Any other Context, including an application context,
        // counts as valid here.
        if (context instanceof Activity)
        {
            // isDestroyed() exists only from API 17 (JELLY_BEAN_MR1), so the version test must
            // come first. Older devices rely on isFinishing() alone.
            Activity activity = (Activity) context;
            // 检查 Activity 是否正在销毁
            if (activity.isFinishing() || 
                (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 
                 && activity.isDestroyed()))
            {
                DGLogUtils.w("[DGAlert]", "Activity is finishing or destroyed, skip dialog");
                return true;
            }
        }
        return false;
    }

    /**
     * 显示简单提示弹窗（资源 ID 版本）
     * 
     * @param context 上下文
     * @param titleStrId 标题资源 ID
     * @param messageStrId 消息内容资源 ID
     * @return 创建的 AlertDialog 实例
     */
    public static AlertDialog show(Context context, final int titleStrId, final int messageStrId)
    {
        return showDialog(context, context.getString(titleStrId), context.getString(messageStrId), "OK", null, null, null);
    }
    
    /**
     * 统一的弹窗显示方法
     * 
     * @param context 上下文
     * @param title 标题
     * @param message 消息内容
     * @param positiveButtonText 确定按钮文本
     * @param positiveCallback 确定按钮回调
     * @param negativeButtonText 取消按钮文本（null 表示不显示）
     * @param negativeCallback 取消按钮回调
     * @return 创建的 AlertDialog 实例
     */
    private static AlertDialog showDialog(Context context, String title, String message, 
                                          String positiveButtonText, DialogInterface.OnClickListener positiveCallback,
                                          String negativeButtonText, DialogInterface.OnClickListener negativeCallback)
    {
        // 边界检查：Context 是否有效
        if (isContextInvalid(context))
        {
            // Every overload that reaches this method returns null in this case, so callers must
            // null-check the returned dialog.
            return null;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        // 设置标题和消息
        if (title != null)
        {
            builder.setTitle(title);
        }
        
        if (message != null)
        {
            builder.setMessage(message);
        }
        
        // 设置确定按钮
        builder.setPositiveButton(positiveButtonText, positiveCallback != null ? positiveCallback : new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // cancel() dismisses the dialog and also fires any OnCancelListener, which
                // dismiss() would not.
                dialog.cancel();
            }
        });
        
        // 设置取消按钮（可选）
        if (negativeButtonText != null)
        {
            // AlertDialog closes after a button's listener runs, so a supplied callback need not
            // dismiss the dialog itself.
            builder.setNegativeButton(negativeButtonText, negativeCallback != null ? negativeCallback : new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            });
        }
        
        // 创建并显示弹窗
        AlertDialog dialog = builder.create();
        // show() must run on the main thread; nothing in this class switches threads.
        dialog.show();
        return dialog;
    }
}
