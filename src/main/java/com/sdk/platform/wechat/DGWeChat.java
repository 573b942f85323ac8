package com.sdk.platform.wechat;

import android.app.Activity;
import android.content.Intent;

import com.sdk.DGLog;
import com.sdk.DGSdk;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信 SDK 核心管理类（单例）。
 *
 * 职责：
 * - 持有微信 API 实例（IWXAPI），负责微信 SDK 的注册。
 * - 作为微信登录（DGWeChatLogin）以及 WXEntryActivity 回调处理的入口。
 * - App ID / App Secret 由 init() 传入。
 *
 * 注意：
 * - onActivityResult/onNewIntent/onResume 目前为空实现。
 */
public class DGWeChat {

    private static volatile DGWeChat s_Instance = null;

    // -------------------------------------------------------------------------
    // 成员变量
    // -------------------------------------------------------------------------

    //微信的 App ID
    private String m_AppId = "";
    //微信的 App Secret
    private String m_AppSecret = "";
    //微信 SDK 主 API 实例
    private IWXAPI api;

    // -------------------------------------------------------------------------
    // 单例访问
    // -------------------------------------------------------------------------

    /**
     * 获取微信的 App ID。
     */
    public static String getAppId() {
        if (null == s_Instance) return "";
        return s_Instance.m_AppId;
    }

    /**
     * 获取微信的 App Secret。
     */
    public static String getAppSecret() {
        if (null == s_Instance) return "";
        return s_Instance.m_AppSecret;
    }

    /**
     * 获取 DGWeChat 单例实例。
     */
    public static DGWeChat getInstance() {
        if (null == s_Instance)
            synchronized (DGWeChat.class) {
                if (null == s_Instance) s_Instance = new DGWeChat();
            }
        return s_Instance;
    }

    // -------------------------------------------------------------------------
    // 公开方法
    // -------------------------------------------------------------------------

    /**
     * 获取微信 API 实例。
     */
    public IWXAPI getApi() {
        return api;
    }

    /**
     * 微信 SDK 初始化入口。
     *
     * 流程：
     * 1. 从 DGSdk.getView() 获取当前 Activity；若为 null 则放弃初始化。
     * 2. 创建微信 API 实例（WXAPIFactory.createWXAPI）。
     * 3. 把当前 App 注册到微信终端（registerApp）。
     * 4. 调用 DGWeChatLogin.initSdk() 完成 handler 的创建。
     */
    public synchronized void init(String appId, String AppSecret) {
        if (appId == null || appId.isEmpty()) {
            DGLog.e("[ldyy wechat]", "DGWeChat.init: appId 为空，初始化失败");
            return;
        }
        m_AppId = appId;
        m_AppSecret = AppSecret == null ? "" : AppSecret;

        Activity activity = DGSdk.getInstance().getView();
        if (activity == null) {
            DGLog.e("[ldyy wechat]", "DGWeChat.init: activity is null, skip");
            return;
        }

        try {
            api = WXAPIFactory.createWXAPI(activity, appId);
            if (api == null) {
                DGLog.e("[ldyy wechat]", "DGWeChat.init: 创建 WXAPI 失败");
                return;
            }
            api.registerApp(appId);
            DGLog.d("[ldyy wechat]", "微信 SDK 初始化成功，appId=" + appId);
        } catch (Exception e) {
            DGLog.e("[ldyy wechat]", "微信 SDK 初始化异常: " + e.getMessage());
            api = null;
            return;
        }

        //初始化 DGWeChatLogin（创建内部 handler）
        DGWeChatLogin.getInstance().initSdk();
    }

    /**
     * 目前为空实现。
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * 目前为空实现。
     */
    public void onNewIntent(Intent intent) {
    }

    /**
     * 目前为空实现。
     */
    public void onResume() {
    }
}
