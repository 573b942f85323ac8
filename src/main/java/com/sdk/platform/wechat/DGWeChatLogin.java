/*
 * Drives the WeChat OAuth login. login sends a SendAuth request through the IWXAPI owned by
 * DGWeChat, and BaseWXEntryActivity later forwards the outcome to onAuthCodeReceived, onAuthCancel
 * or onAuthError. A received code becomes a token-exchange request that DGNetwork sends with the
 * handler, and failures go to DGPlatform as onLoginError. The session fields are stored by
 * setSession and read by getUserInfo, so setSession must run before getUserInfo. The handler is
 * needed for both network calls, and login and getUserInfo create it on demand through initSdk.
 */
package com.sdk.platform.wechat;

import android.app.Activity;

import com.sdk.DGLog;
import com.sdk.DGPlatform;
import com.sdk.DGSdk;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.utils.network.DGNetwork;
import com.utils.view.DGToast;

import java.net.URLEncoder;

/**
 * 微信登录流程管理类（单例，主动调用登录）。
 *
 * 职责：
 * - 管理微信 SDK 的 OAuth 流程：
 *   initSdk() → login() → 拉起微信授权（SendAuth）→ 用户授权 →
 *   WXEntryActivity.onResp() 回调 → onAuthCodeReceived() → 换 access_token。
 * - 保存微信会话凭据（access_token、openId、unionId），供 getUserInfo() 使用。
 * - handler 为 DGWeChatLoginHandler 实例，用于接收异步 HTTP 请求的结果。
 */
public class DGWeChatLogin {

    private static final String TAG = "[ldyy wechat]";

    // -------------------------------------------------------------------------
    // 成员变量
    // -------------------------------------------------------------------------

    // 异步回调 handler，在 initSdk() 中创建
    private DGWeChatLoginHandler handler;

    /**
     * The session fields are null until setSession runs and again after clearSession; getUserInfo
     * treats a null or empty token as not logged in.
     */
    private String sessionAccessToken;
    private String sessionOpenId;
    private String sessionUnionId;
    /**
     * Only the four-argument setSession sets this; the three-argument form leaves any earlier
     * value in place.
     */
    private String sessionRefreshToken;

    /**
     * Plain static field, filled lazily by getInstance.
     */
    private static DGWeChatLogin s_Instance = null;

    // 微信 OAuth 2.0 API 地址
    private static final String GetCodeRequest = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code";
    /**
     * The upper-case words in both templates are placeholders that the build methods swap using
     * String.replace, which replaces every occurrence.
     */
    private static final String GetUserInfo = "https://api.weixin.qq.com/sns/userinfo?access_token=ACCESS_TOKEN&openid=OPENID";

    // -------------------------------------------------------------------------
    // 内部辅助方法
    // -------------------------------------------------------------------------

    private static String urlEncodeUTF8(String value) {
        // Null becomes an empty string, so the templates never receive the text null. If encoding
        // throws, the raw value is used unencoded. Example: "a b&c" encodes to "a+b%26c".
        if (value == null) return "";
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            DGLog.e(TAG, "urlEncodeUTF8 error: " + e.getMessage());
            return value;
        }
    }

    /**
     * 构建微信换 token URL。用于 WXEntryActivity 收到授权 code 后向微信服务器换取 access_token。
     * 每次都根据 DGWeChat 单例的最新 appId/appSecret 动态生成 URL。
     */
    private static String buildCodeRequestUrl(String code) {
        // The appId and secret are read from DGWeChat on each call and are empty strings while no
        // DGWeChat instance exists. Placeholders are filled in the order appid, secret, then code.
        String appId = urlEncodeUTF8(DGWeChat.getAppId());
        String secret = urlEncodeUTF8(DGWeChat.getAppSecret());
        String c = urlEncodeUTF8(code);
        return GetCodeRequest
                .replace("APPID", appId)
                .replace("SECRET", secret)
                .replace("CODE", c);
    }

    /**
     * 构建微信获取用户信息 URL。
     */
    public static String buildGetUserInfoUrl(String accessToken, String openId) {
        // A null token or openId becomes an empty query parameter rather than failing here.
        String a = urlEncodeUTF8(accessToken);
        String o = urlEncodeUTF8(openId);
        return GetUserInfo
                .replace("ACCESS_TOKEN", a)
                .replace("OPENID", o);
    }

    // -------------------------------------------------------------------------
    // 单例访问
    // -------------------------------------------------------------------------

    /**
     * 获取 DGWeChatLogin 单例实例。
     */
    public static DGWeChatLogin getInstance() {
        // Same double-checked creation as the other singletons: the lock is taken only while the
        // instance is still null.
        if (null == s_Instance)
            synchronized (DGWeChatLogin.class) {
                if (null == s_Instance) s_Instance = new DGWeChatLogin();
            }
        return s_Instance;
    }

    // -------------------------------------------------------------------------
    // Getter
    // -------------------------------------------------------------------------

    public String getSessionAccessToken() {
        return sessionAccessToken;
    }

    public String getSessionOpenId() {
        return sessionOpenId;
    }

    public String getSessionUnionId() {
        return sessionUnionId;
    }

    public String getSessionRefreshToken() {
        return sessionRefreshToken;
    }

    // -------------------------------------------------------------------------
    // 对外 API
    // -------------------------------------------------------------------------

    /**
     * 触发微信拉起授权界面（主动调用登录）。
     *
     * 流程：
     *   1. 检查 Activity / 微信安装状态。
     *   2. 构造 SendAuth.Req（scope=snsapi_userinfo, state=wechat_sdk）。
     *   3. 调用 IWXAPI.sendReq() 把授权请求发给微信终端。
     *   4. 用户在微信内完成操作后：
     *      - WXEntryActivity.onResp(ERR_OK) → onAuthCodeReceived(code)
     *      - WXEntryActivity.onResp(ERR_USER_CANCEL) → onAuthCancel()
     */
    public synchronized void login() {
        // initSdk is tried first. If it also finds no usable activity, the handler stays null, and
        // a later onAuthCodeReceived reports onLoginError instead of sending the token exchange.
        if (handler == null) {
            DGLog.w(TAG, "login: handler is null, call initSdk() first");
            initSdk();
        }

        Activity activity = DGSdk.getInstance().getView();
        if (activity == null) {
            DGToast.showToast("登录失败：Activity 不可用");
            return;
        }

        IWXAPI api = DGWeChat.getInstance().getApi();
        if (api == null) {
            DGLog.e(TAG, "login: IWXAPI is null, init may have failed");
            return;
        }

        //wechat is install
        if (!api.isWXAppInstalled()) {
            DGToast.showToast("微信没有安装呢");
            return;
        }
        //wechat 授权请求

        SendAuth.Req req = new SendAuth.Req();
        // Scope and state are fixed strings. The boolean from sendReq is only logged, so a false
        // return produces no event for the caller.
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk";
        DGLog.d(TAG, "login: sendReq result=" + api.sendReq(req));
    }

    /**
     * 初始化微信登录的内部资源。
     *
     * 此方法只负责创建 DGWeChatLoginHandler（异步回调 handler）。
     * 被 DGWeChat.init() 在注册完成后调用。
     */
    public synchronized void initSdk() {
        // Each successful call replaces the handler with a new instance; an absent or finishing
        // activity leaves the current handler, possibly null, unchanged.
        Activity activity = DGSdk.getInstance().getView();
        if (activity == null || activity.isFinishing()) {
            DGLog.e(TAG, "initSdk: activity is null or finishing");
            return;
        }
        handler = new DGWeChatLoginHandler();
        DGLog.d(TAG, "initSdk: handler created");
    }

    // -------------------------------------------------------------------------
    // 包内公开给 WXEntryActivity 的回调方法
    // -------------------------------------------------------------------------

    /**
     * 清除缓存的会话数据。
     */
    public void clearSession() {
        // Only the four session values are reset; the handler is kept, so a new login can reuse
        // it.
        sessionAccessToken = null;
        sessionOpenId = null;
        sessionUnionId = null;
        sessionRefreshToken = null;
    }

    /**
     * 由 WXEntryActivity 调用：用户授权成功，拿到 authorization code 后发起网络请求换取 access_token。
     */
    public void onAuthCodeReceived(String code) {
        // Only the code's length is logged, not the code itself.
        DGLog.d(TAG, "onAuthCodeReceived: code length=" + (code == null ? 0 : code.length()));
        // An empty code shows a toast but sends no onLoginError, unlike the missing-handler case
        // below.
        if (code == null || code.isEmpty()) {
            DGLog.e(TAG, "onAuthCodeReceived: code is empty");
            DGToast.showToast("微信登录失败：code 为空");
            return;
        }
        if (handler == null) {
            DGLog.e(TAG, "onAuthCodeReceived: handler is null");
            DGPlatform.callSdkExternalInterface("onLoginError",
                    "wechat: handler not init");
            return;
        }
        // The exchange result goes to the handler under the GET_TOKEN type; nothing here stores
        // the session, which is left to setSession.
        String requestUrl = buildCodeRequestUrl(code);
        DGNetwork.sendWxAPI(handler, requestUrl, DGNetwork.GET_TOKEN); // 换取 access_token
    }

    /**
     * 由 WXEntryActivity 调用：授权失败（errCode 非 0）。
     */
    public void onAuthError(int errCode, String errStr) {
        // WeChat's own errCode and errStr are passed through; errCode 5 with errStr "denied"
        // yields the payload "wechat: errCode=5 denied".
        DGLog.e(TAG, "onAuthError: errCode=" + errCode + " errStr=" + errStr);
        DGToast.showToast("微信登录失败：" + errStr);
        DGPlatform.callSdkExternalInterface("onLoginError",
                "wechat: errCode=" + errCode + " " + errStr);
    }

    /**
     * 由 WXEntryActivity 调用：用户在微信中取消授权。
     */
    public void onAuthCancel() {
        DGLog.d(TAG, "onAuthCancel");
        DGToast.showToast("取消微信登录");
        // Cancellation uses the same onLoginError event as failures and differs only in the
        // payload text.
        DGPlatform.callSdkExternalInterface("onLoginError", "wechat: user cancelled");
    }

    /**
     * 设置微信登录会话参数。
     *
     * @param accessToken 调用凭证
     * @param openID      普通用户的标识
     * @param unionId     用户统一标识
     */
    public void setSession(String accessToken, String openID, String unionId) {
        // Any argument may be null; getUserInfo later rejects only a null or empty access token.
        this.sessionAccessToken = accessToken;
        this.sessionOpenId = openID;
        this.sessionUnionId = unionId;
    }

    /**
     * 设置微信登录会话参数（含 refresh_token）。
     *
     * @param accessToken    调用凭证
     * @param openID         普通用户的标识
     * @param unionId        用户统一标识
     * @param refreshToken   用于刷新 access_token
     */
    public void setSession(String accessToken, String openID, String unionId, String refreshToken) {
        this.sessionAccessToken = accessToken;
        this.sessionOpenId = openID;
        this.sessionUnionId = unionId;
        this.sessionRefreshToken = refreshToken;
    }

    /**
     * 触发微信获取用户信息的网络请求，结果交给 handler 处理。
     *
     * 前置条件：sessionAccessToken 和 sessionOpenId 必须已通过 setSession() 设置。
     */
    public synchronized void getUserInfo() {
        // 检查是否已有 access_token
        if (sessionAccessToken == null || sessionAccessToken.isEmpty()) {
            // Not being logged in is reported both as a toast and as onLoginError, and no request
            // is made.
            DGLog.w(TAG, "getUserInfo: not logged in");
            DGToast.showToast("请先登录微信");
            DGPlatform.callSdkExternalInterface("onLoginError",
                    "wechat: not logged in");
            return;
        }
        // Same on-demand handler creation as in login. If initSdk cannot create one, the request
        // below is sent with a null handler.
        if (handler == null) {
            DGLog.w(TAG, "getUserInfo: handler is null, call initSdk() first");
            initSdk();
        }
        // openId is not checked; a null openId is encoded as an empty parameter.
        String requestUrl = buildGetUserInfoUrl(sessionAccessToken, sessionOpenId);
        DGNetwork.sendWxAPI(handler, requestUrl, DGNetwork.GET_INFO); // 获取用户信息
        DGLog.d(TAG, "getUserInfo: fetching user info for openId=" + sessionOpenId);
    }
}
