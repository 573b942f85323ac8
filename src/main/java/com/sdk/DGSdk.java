/*
 * Acts as the Android-side bridge for a game. String-keyed static calls through callNative and
 * callNativeAd are routed to login, logout, moment, anti-addiction and ad handlers, and the
 * lifecycle methods pass Activity events to the ad layer, WeChat and, by reflection, the TapTap
 * bootstrap class. A lazily created singleton holds the current Activity through a weak reference;
 * most operations read it through getView and return early when it is missing or finishing.
 * Platform credentials sit in static fields filled by the four-argument initPlatform, and only the
 * no-argument initPlatform or ensureTapSdkInited starts the platform SDKs. Privacy consent is a
 * static flag loaded from and saved to SharedPreferences, and the ad, Bugly, platform and lazy
 * TapTap inits refuse to run until it is true.
 */
package com.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.sdk.adv.DGAdvSdk;
import com.sdk.analytics.BuglyAgent;
import com.sdk.platform.m3839.DGM3839;
import com.sdk.platform.taptap.TapSdk;
import com.sdk.platform.taptap.TapSdkLogin;
import com.sdk.platform.taptap.TapSdkMoment;
import com.sdk.platform.taptap.TapTapAntiAddiction;
import com.sdk.platform.wechat.DGWeChat;
import com.sdk.platform.wechat.DGWeChatLogin;
import com.utils.app.DGAppInfo;
import com.utils.device.DGDevice;
import com.utils.device.DGDeviceInfo;
import com.utils.storage.DGKeychain;

import java.lang.ref.WeakReference;

public class DGSdk{
    /**
     * Created by the first getInstance call. It is volatile so the double-checked lock in
     * getInstance hands other threads a fully built object. Several static methods test it for
     * null directly instead of calling getInstance, so they fail until something has created it.
     */
    private static volatile DGSdk       m_Instace;
    /**
     * Cached application context. init sets it, and getApplicationContext fills it lazily from the
     * Activity when it is still null.
     */
    private Context                     m_appContext;
    
    // 弱引用持有当前 Activity
    private WeakReference<Activity>  m_AppActivityRef;
    /**
     * Callback interface supplied by the host through setIView; in this class it is only stored
     * and handed back by getIView.
     */
    private IDGActivity             m_IDGActivity;
    
    /**
     * The preferences file and key that hold the persisted consent flag. The load and save paths
     * must use the same pair, or consent given earlier is not found after a restart.
     */
    private static final String PRIVACY_PREFS_NAME = "dg_privacy_policy";
    private static final String PRIVACY_KEY_ACCEPTED = "accepted";

    /**
     * Platform tags. They are passed as param to callNative and as the platform argument of login,
     * getUserInfo, openAddiction and initPlatform, and logout also uses them as keychain keys.
     */
    public static final String PLATFORM_TAP    = "tap";
    public static final String PLATFORM_WECHAT = "wx";
    public static final String PLATFORM_M3839  = "m3839";

    /**
     * Set through setDebug and read through getDebug; setDebugLog only switches DGLog output and
     * leaves this flag alone.
     */
    private static boolean  m_isDebug        = false;
    /**
     * Only ever set to true, by initAntiAddiction, and read back through getIsAntiAddiction.
     */
    private static boolean  m_isAntiAddiction = false;
    private static volatile boolean  sPrivacyPolicyAccepted = false; // 默认不同意，必须等待用户手动同意
    /**
     * Stays false until consent has been read from storage or set explicitly. While it is false,
     * isPrivacyPolicyAccepted() reads the preferences again on each call.
     */
    private static volatile boolean  sPrivacyPolicyInitialized = false; // 标记是否从持久化存储加载过状态

    /**
     * Filled by the four-argument initPlatform and read by the no-argument initPlatform and
     * ensureTapSdkInited. An empty appId means that platform is skipped at init time.
     */
    private static String _platform      = "";
    private static String _tap_appId     = "";
    private static String _tap_appSecret = "";
    private static String _tap_billboardServerUrl = "";
    private static String _wx_appId      = "";
    private static String _wx_appSecret  = "";
    private static String _m3839_appId     = "";
    private static String _m3839_appSecret = "";
    /**
     * Set by initBugly(String) and passed unchanged to BuglyAgent by initBugly(). It is the empty
     * string until configured.
     */
    private static String _buglyId       = "";

    /**
     * Main string-dispatched entry point. It is synchronized on the class, so it never runs at the
     * same time as callNativeAd or login. param carries a platform tag for login, logout and
     * openAddiction, and the other cases ignore it.
     */
    public static synchronized void callNative(String funcNname,String param) {
        DGLog.d("[ldyy callNative]","funcNname:" + funcNname + " param:" + param);

        switch (funcNname){
            case "login":
                login(param);
                break;
            case "logout":
                // The TapTap session is ended and anti-addiction is left before the stored TapTap
                // entry is removed; WeChat's cached tokens are cleared with its entry. M3839 logout
                // leaves the keychain untouched, and an unknown platform does nothing.
                if (DGSdk.PLATFORM_TAP.equals(param)) {
                    TapSdkLogin.getInstance().logout();
                    // 退出 TapTap 的防沉迷游戏（如果已初始化）
                    TapTapAntiAddiction.getInstance().leaveGame();
                    DGKeychain.remove(DGSdk.PLATFORM_TAP);
                }else if (DGSdk.PLATFORM_WECHAT.equals(param)) {
                    DGWeChatLogin.getInstance().clearSession();
                    DGKeychain.remove(DGSdk.PLATFORM_WECHAT);
                }else if (DGSdk.PLATFORM_M3839.equals(param)) {
                    DGM3839.getInstance().logout();
                }
                break;
            case "openMoment":
                // 打开 TapTap 动态（朋友圈）页面
                TapSdkMoment.getInstance().open();
                break;
            // Listed as a known name with an empty branch, so it does not reach the default
            // warning and toast.
            case "openBillboard":
                break;
            case "openAddiction":
                // 打开 TapTap 防沉迷实名认证窗口
                openAddiction(param);
                break;
            // Any other name is logged as a warning. The user also sees a short toast, but only
            // while an Activity is alive and not finishing.
            default:
                DGLog.w("DGSdk", "callNative: unknown type " + funcNname);
                Activity activity = getInstance().getView();
                if (activity != null && !activity.isFinishing()) {
                    Toast.makeText(activity, "不支持的插件类型", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
    /** 广告入口：按 type 执行对应的广告操作。 */
    public static synchronized void callNativeAd(String funcNname, String param) {
        DGLog.d("callNativeAd",funcNname);

         // Unknown ad names fall through without a log or toast, unlike callNative, and no case
         // reads param.
         switch (funcNname){
             case "loadVideoAd":
                 DGAds.loadVideoAd();
                 break;
             case "showVideoAd":
                 DGAds.showVideoAd();
                 break;
             case "showBanner":
                 DGAds.showBannerAd();
                 break;
             case "closeBanner":
                 DGAds.closeBannerAd();
                 break;
         }
    }

     /**
      * Direct pass-through to DGDevice.checkPermission, with no consent check.
      */
     @Deprecated
     public static void checkPermission(){
         DGDevice.checkPermission();
     }
     
     /**
      * 检查隐私政策是否已同意，未同意时拒绝具体功能调用。
      * @param caller 调用方法名称（用于日志）
      * @return true 表示已同意，可以执行；false 表示未同意，应拒绝执行
      */
     private static boolean checkPrivacyPolicy(String caller) {
         // Reads only the in-memory flag and never the preferences. After a restart, consent
         // stored earlier counts only once isPrivacyPolicyAccepted or setPrivacyPolicyAccepted has
         // loaded or set it.
         if (!sPrivacyPolicyAccepted) {
             DGLog.w("DGSdk", "[合规拦截] " + caller + " - 用户尚未同意隐私政策，禁止调用");
             return false;
         }
         return true;
     }
     
     // 标记 TapTap SDK 是否已初始化
     private static volatile boolean sTapSdkInited = false;
     
     /**
      * 确保 TapTap SDK 已初始化（如果需要）
      * 当需要使用 TapTap 功能时调用此方法
      */
     private synchronized void ensureTapSdkInited() {
         // The flag is set only after TapSdk.init returns. This method and initPlatform() both set
         // it, and both lock the singleton, so they cannot run TapTap init at the same time.
         if (sTapSdkInited) {
             // 已经初始化过，直接返回
             return;
         }
         
         // 检查隐私政策是否已同意（合规要求：用户同意前不得初始化）
         if (!checkPrivacyPolicy("ensureTapSdkInited")) {
             // 未同意，不初始化，直接返回
             return;
         }
         
         // getView is null before init or setView, after onDestroy, or once the Activity has been
         // collected. In that case init is put off to a later call.
         Activity activity = getView();
         if (activity == null) {
             DGLog.e("DGSdk", "ensureTapSdkInited: activity is null");
             return;
         }
         
         // 仅在已配置 appId 时初始化
         if (!TextUtils.isEmpty(_tap_appId)) {
             DGLog.d("DGSdk", "延迟初始化 TapTap SDK (appId=" + _tap_appId + ")");
             TapSdk.getInstance().init(activity, _tap_appId, _tap_appSecret, _tap_billboardServerUrl);
             sTapSdkInited = true;
         }
     }
    /**
     * The profile getters delegate to DGPlatform; this class holds no user fields.
     */
    public static String getAvatar(){
        return DGPlatform.getAvatar();
    }
    public static boolean getDebug(){
        return m_isDebug;
    }
    /**
     * The first, unlocked check keeps the common path free of locking. The second check inside the
     * class lock stops two racing threads from both constructing an instance.
     */
    public static DGSdk getInstance() {
         if(m_Instace == null){
             synchronized (DGSdk.class) {
                 if(m_Instace == null){
                     m_Instace = new DGSdk();
                 }
             }
         }
         return m_Instace;
    }
    public static boolean getIsAntiAddiction(){
        return m_isAntiAddiction;
    }
    public static String getNickname() {
        return DGPlatform.getNickname();
    }
    public static String getOpenId(){
        return DGPlatform.getOpenId();
    }
    public static String getUnionid(){
        return DGPlatform.getUnionid();
    }
    /**
     * Never calls getInstance, so before anything creates the singleton it logs and returns. Only
     * tap and wx are handled; M3839 lands in the warning branch.
     */
    public static void getUserInfo(String platform){
        if (m_Instace == null) {
            DGLog.e("DGSdk", "getUserInfo failed: DGSdk instance is null");
            return;
        }
        
        Activity activity = null;
        if (m_Instace.m_AppActivityRef != null) {
            activity = m_Instace.m_AppActivityRef.get();
        }
        
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            DGLog.e("DGSdk", "getUserInfo failed: activity is invalid");
            return;
        }
        
        // The platform call runs on the UI thread. Exceptions are logged and swallowed, so the
        // caller gets no failure signal. A null platform makes the string switch throw
        // NullPointerException, which is caught here as well.
        activity.runOnUiThread(() -> {
            try {
                switch (platform) {
                    case DGSdk.PLATFORM_TAP:
                        TapSdkLogin.getInstance().getUserInfo();
                        break;
                    case DGSdk.PLATFORM_WECHAT:
                        DGWeChatLogin.getInstance().getUserInfo();
                        break;
                    default:
                        DGLog.w("DGSdk", "unknown platform for getUserInfo: " + platform);
                        break;
                }
            } catch (Exception e) {
                DGLog.e("DGSdk", "getUserInfo exception: " + e.getMessage(), e);
            }
        });
    }
    /**
     * Answers from the cached flag once loading has happened; until then it tries to load through
     * the current Activity on every call.
     */
    public static boolean isPrivacyPolicyAccepted() {
        // 如果从未初始化过，尝试从持久化存储加载
        if (!sPrivacyPolicyInitialized) {
            // If no Activity is set yet this answers false and leaves the state unloaded, so a call
            // made once the Activity is registered reads the stored consent.
            sPrivacyPolicyAccepted = loadPrivacyPolicyFromPrefs();
            sPrivacyPolicyInitialized = getInstance().getView() != null;
            DGLog.d("DGSdk", "从持久化存储恢复隐私政策状态: " + (sPrivacyPolicyAccepted ? "已同意" : "未同意"));
        }
        return sPrivacyPolicyAccepted;
    }
    
    /**
     * Marks the state loaded even when context is null or the read fails. A false result here
     * therefore stays until setPrivacyPolicyAccepted changes it.
     */
    public static boolean isPrivacyPolicyAccepted(Context context) {
        // 如果从未初始化过，尝试从持久化存储加载
        if (!sPrivacyPolicyInitialized) {
            sPrivacyPolicyAccepted = loadPrivacyPolicyFromPrefs(context);
            sPrivacyPolicyInitialized = true;
            DGLog.d("DGSdk", "从持久化存储恢复隐私政策状态: " + (sPrivacyPolicyAccepted ? "已同意" : "未同意"));
        }
        return sPrivacyPolicyAccepted;
    }
    
    /**
     * 从持久化存储中读取隐私政策同意状态
     * @return true 表示已同意隐私政策，false 表示未同意或未设置
     */
    private static boolean loadPrivacyPolicyFromPrefs() {
        // The Activity serves as the Context because getSharedPreferences with a name resolves to
        // the same app-wide file from any Context of the app.
        try {
            // 需要 Context，尝试从 Activity 获取
            Activity activity = getInstance().getView();
            if (activity != null) {
                return loadPrivacyPolicyFromPrefs(activity);
            } else {
                // 如果 Activity 未初始化，返回默认值 false（默认不同意）
                DGLog.w("DGSdk", "无法加载隐私政策状态：Activity 未初始化");
                return false;
            }
        } catch (Exception e) {
            DGLog.e("DGSdk", "加载隐私政策状态失败: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 从持久化存储中读取隐私政策同意状态
     * @param context Context 对象
     * @return true 表示已同意隐私政策，false 表示未同意或未设置
     */
    private static boolean loadPrivacyPolicyFromPrefs(Context context) {
        if (context == null) {
            return false; // 默认不同意
        }
        try {
            SharedPreferences prefs = context.getSharedPreferences(PRIVACY_PREFS_NAME, Context.MODE_PRIVATE);
            // 默认值设为 false（默认不同意），必须等待用户手动同意
            return prefs.getBoolean(PRIVACY_KEY_ACCEPTED, false);
        } catch (Exception e) {
            DGLog.e("DGSdk", "加载隐私政策状态失败: " + e.getMessage());
            return false; // 默认不同意
        }
    }
    /**
     * For tap, the lazy TapTap init runs first. Its getInstance call also creates the singleton,
     * so the null check below can only fail for other platforms. Without consent or a TapTap
     * appId, ensureTapSdkInited returns quietly and the login below still goes ahead.
     */
    private static synchronized void login(String platform){
        DGLog.d("[ldyy login]","login platform " + platform);
        // 如果是 TapTap 登录，先确保 SDK 已初始化
        if (DGSdk.PLATFORM_TAP.equals(platform)) {
            getInstance().ensureTapSdkInited();
        }
        
        if (m_Instace == null) {
            DGLog.e("DGSdk", "login failed: DGSdk instance is null");
            return;
        }
        
        Activity activity = null;
        if (m_Instace.m_AppActivityRef != null) {
            activity = m_Instace.m_AppActivityRef.get();
        }
        
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            DGLog.e("DGSdk", "login failed: activity is invalid");
            return;
        }
        
        // Same pattern as getUserInfo: the call is dispatched on the UI thread and exceptions are
        // logged. M3839 is accepted here but not in getUserInfo.
        activity.runOnUiThread(() -> {
            try {
                switch (platform) {
                    case DGSdk.PLATFORM_TAP:
                        TapSdkLogin.getInstance().login();
                        break;
                    case DGSdk.PLATFORM_WECHAT:
                        DGWeChatLogin.getInstance().login();
                        break;
                    case DGSdk.PLATFORM_M3839:
                        DGM3839.getInstance().login();
                        break;
                    default:
                        DGLog.w("DGSdk", "unknown platform: " + platform);
                        break;
                }
            } catch (Exception e) {
                DGLog.e("DGSdk", "login exception: " + e.getMessage(), e);
            }
        });
    }
    /**
     * Not synchronized, unlike login. The lazy TapTap init runs only after the Activity check
     * passes, and it is attempted for every platform value, including M3839 and unknown tags.
     */
    private static void openAddiction(String platform){
        if (m_Instace == null) {
            DGLog.e("DGSdk", "openAddiction failed: DGSdk instance is null");
            return;
        }
        
        Activity activity = null;
        if (m_Instace.m_AppActivityRef != null) {
            activity = m_Instace.m_AppActivityRef.get();
        }
        
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            DGLog.e("DGSdk", "openAddiction failed: activity is invalid");
            return;
        }
        
        // 确保 TapTap SDK 已初始化（防沉迷认证需要）
        m_Instace.ensureTapSdkInited();
        
        activity.runOnUiThread(() -> {
            try {
                switch (platform) {
                    // wx and tap share DGPlatform.startAddiction with false as its argument, while
                    // M3839 runs its own flow.
                    case DGSdk.PLATFORM_WECHAT:
                    case DGSdk.PLATFORM_TAP:
                        DGPlatform.startAddiction(false);
                        break;
                    case DGSdk.PLATFORM_M3839:
                        DGM3839.getInstance().startAddiction();
                        break;
                    default:
                        DGLog.w("DGSdk", "unknown platform for addiction: " + platform);
                        break;
                }
            } catch (Exception e) {
                DGLog.e("DGSdk", "openAddiction exception: " + e.getMessage(), e);
            }
        });
    }
    /**
     * 持久化保存隐私政策同意状态到 SharedPreferences
     * @param context Context 对象
     * @param privacyPolicyAccepted 是否同意隐私政策
     */
    private static void savePrivacyPolicyToPrefs(Context context, boolean privacyPolicyAccepted) {
        if (context == null) {
            return;
        }
        try {
            SharedPreferences prefs = context.getSharedPreferences(PRIVACY_PREFS_NAME, Context.MODE_PRIVATE);
            // apply writes to disk in the background. The in-memory flag has already been set by
            // setPrivacyPolicyAccepted, and a null context above leaves the choice in memory only
            // for this process.
            prefs.edit().putBoolean(PRIVACY_KEY_ACCEPTED, privacyPolicyAccepted).apply();
            DGLog.d("DGSdk", "已持久化隐私政策状态: " + privacyPolicyAccepted);
        } catch (Exception e) {
            DGLog.e("DGSdk", "保存隐私政策状态失败: " + e.getMessage());
        }
    }
    
    /**
     * 持久化保存隐私政策同意状态到 SharedPreferences（自动获取 Activity）
     * @param privacyPolicyAccepted 是否同意隐私政策
     */
    private static void savePrivacyPolicyToPrefs(boolean privacyPolicyAccepted) {
        // With no Activity the new value is not persisted. A restart then reads whatever was
        // stored before, or false.
        try {
            // 需要 Context，尝试从 Activity 获取
            Activity activity = getInstance().getView();
            if (activity != null) {
                savePrivacyPolicyToPrefs(activity, privacyPolicyAccepted);
            } else {
                DGLog.w("DGSdk", "无法持久化隐私政策状态：Activity 未初始化");
            }
        } catch (Exception e) {
            DGLog.e("DGSdk", "保存隐私政策状态失败: " + e.getMessage());
        }
    }
    public static void setDebugLog(boolean isDebug){
         DGLog.setOpen(isDebug);
    }
    
    /**
     * 设置隐私政策同意状态（合规要求：未同意时拒绝 DGSDK 功能调用）
     * @param context Context 对象，用于持久化存储
     * @param accepted true 表示已同意隐私政策，false 表示未同意
     */
    public static void setPrivacyPolicyAccepted(Context context, boolean accepted) {
        // Memory is updated before the save, so checks made right after this call see the new
        // value even if persisting fails.
        sPrivacyPolicyAccepted = accepted;
        sPrivacyPolicyInitialized = true; // 标记已初始化
        // 持久化保存状态
        savePrivacyPolicyToPrefs(context, accepted);
        DGLog.d("DGSdk", "隐私政策同意状态: " + (accepted ? "已同意" : "未同意"));
    }
    
    /**
     * 设置隐私政策同意状态（自动获取 Context）
     * @param accepted true 表示已同意隐私政策，false 表示未同意
     */
    public static void setPrivacyPolicyAccepted(boolean accepted) {
        sPrivacyPolicyAccepted = accepted;
        sPrivacyPolicyInitialized = true; // 标记已初始化
        // 持久化保存状态
        savePrivacyPolicyToPrefs(accepted);
        DGLog.d("DGSdk", "隐私政策同意状态: " + (accepted ? "已同意" : "未同意"));
    }
    /**
     * Both methods go straight to TapTapAntiAddiction, with no check for consent or for whether
     * TapTap was initialized.
     */
    public void closeGame(){
        TapTapAntiAddiction.getInstance().leaveGame();
    }
    public void enterGame(){
        TapTapAntiAddiction.getInstance().enterGame();
    }
    /**
     * 获取 Application Context。
     */
    public Context getApplicationContext(){
        // The context is cached once found. If init received null and no Activity has been set
        // since, this returns null.
        if (m_appContext != null) {
            return m_appContext;
        }
        Activity activity = getView();
        if (activity != null) {
            m_appContext = activity.getApplicationContext();
        }
        return m_appContext;
    }
    public IDGActivity getIView(){
         return m_IDGActivity;
    }
    /**
     * Null before init or setView, after onDestroy, or once the weakly held Activity has been
     * garbage-collected.
     */
    public Activity getView(){
        return m_AppActivityRef != null ? m_AppActivityRef.get() : null;
    }
    /**
     * 初始化：初始化应用与设备信息，保存 context 与 activity。
     * 各 SDK 初始化由用户手动调用 initAds / initBugly / initAnalytics / initPlatform 完成。
     */
    public void init(Activity activity) {
        // Each helper receives the Activity before its initAppInfo or initDeviceInfo call. None of
        // this setup depends on consent.
        DGAppInfo.init(activity);
        DGDeviceInfo.init(activity);
        DGAppInfo.initAppInfo();
        DGDeviceInfo.initDeviceInfo();
        // A null activity leaves both the cached context and the Activity reference null.
        this.m_appContext = activity != null ? activity.getApplicationContext() : null;
        setView(activity);
    }
    
    /**
     * 设置 View（Activity），通常在初始化时调用
     * @param activity Activity 对象
     */
    public void setView(Activity activity) {
        // A weak reference keeps this long-lived singleton from holding a finished Activity in
        // memory. Each call builds a new reference, and null clears it.
        m_AppActivityRef = activity != null ? new WeakReference<>(activity) : null;
        // Runs on every setView call, including a null one, after the reference has been replaced.
        DGAdvSdk.getInstance().initDisplayLayout();
    }
    /** 初始化广告 SDK，需用户已同意隐私政策。 */
    @RequiresApi(api = 19)
    public void initAds(){
        if (!checkPrivacyPolicy("initAds")) return;
        DGLog.d("[ldyy]","init ads (manual call, auto-init on first ad call is also supported).");
        DGAds.initAd();
    }
    
    public void initAnalytics(String data) {}

    /**
     * Only sets the static flag read by getIsAntiAddiction; nothing is started here.
     */
    public void initAntiAddiction(){
        m_isAntiAddiction = true;
    }
    
    /**
     * 初始化 Bugly 异常监控。启动时调用或根据需要单独调用，用于上报崩溃与异常。
     */
    public void initBugly() {
        // Gates run in this order: consent, then Activity, then the id from initBugly(String). An
        // unconfigured id is passed on as the empty string.
        if (!checkPrivacyPolicy("initBugly")) return;
        DGLog.d("[ldyy]","init bugly.");
        Activity activity = getView();
        if (activity == null) {
            DGLog.e("DGSdk", "initBugly: activity is null");
            return;
        }
        BuglyAgent.initSDK(activity, _buglyId);
    }
    
    /**
     * 配置 Bugly AppId，调用 initBugly() 前调用。
     */
    public void initBugly(String appId) {
        _buglyId = appId;
    }
    
    /**
     * 初始化平台（TapTap、微信、M3839）。仅当 _tap_appId / _wx_appId / _m3839_appId 非空时各自初始化。
     * 若需使用 TapTap，请先调用 initPlatform(PLATFORM_TAP, appId, appSecret, billboardUrl)；wx/m3839 同理。
     */
    public synchronized void initPlatform() {
        DGLog.d("DGSdk", "========== initPlatform 开始 ==========");
        DGLog.d("DGSdk", "隐私政策状态: " + (sPrivacyPolicyAccepted ? "已同意" : "未同意"));
        DGLog.d("DGSdk", "_tap_appId: " + _tap_appId);
        // Only null is reported as missing, so an empty secret still logs as set.
        DGLog.d("DGSdk", "_tap_appSecret: " + (_tap_appSecret != null ? "已设置" : "null"));
        
        if (!checkPrivacyPolicy("initPlatform")) {
            DGLog.w("DGSdk", "⚠️ initPlatform 被拦截: 用户尚未同意隐私政策");
            DGLog.w("DGSdk", "请在用户点击隐私政策'同意'按钮后调用:");
            DGLog.w("DGSdk", "jsb.reflection.callStaticMethod('com/DGFramework', 'callNative', '(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;', 'setPrivacyPolicyAccepted', 'true')");
            return;
        }
        
        DGLog.d("[ldyy]","init platform.");
        
        Activity activity = getView();
        if (activity == null) {
            DGLog.e("DGSdk", "initPlatform: activity is null");
            return;
        }
        
        // TapTap SDK 初始化（包含防沉迷）
        DGLog.d("DGSdk", "TapTap配置检查: appId=" + _tap_appId + ", appSecret=" + (_tap_appSecret != null ? "已设置" : "null") + ", billboardUrl=" + _tap_billboardServerUrl);
        
        if (!TextUtils.isEmpty(_tap_appId)) {
            DGLog.d("DGSdk", "开始初始化 TapTap SDK (appId=" + _tap_appId + ")");
            // Unlike ensureTapSdkInited, a failure here is caught and logged. sTapSdkInited then
            // stays false and the next TapTap login or anti-addiction call tries again.
            try {
                TapSdk.getInstance().init(activity, _tap_appId, _tap_appSecret, _tap_billboardServerUrl);
                sTapSdkInited = true;
                DGLog.d("DGSdk", "TapTap SDK 初始化完成（包含防沉迷）");
            } catch (Exception e) {
                DGLog.e("DGSdk", "TapTap SDK 初始化失败: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            DGLog.w("DGSdk", "⚠️ TapTap appId 为空，跳过 TapTap SDK 初始化");
            DGLog.w("DGSdk", "请确保在调用 initPlatform() 之前调用了:");
            DGLog.w("DGSdk", "DGSDK.getInstance().configPlatform(DGSDK.PLATFORM_TAP, appId, appSecret, billboardUrl)");
        }
        
        // 微信 SDK 初始化
        if (!TextUtils.isEmpty(_wx_appId)){
            DGWeChat.getInstance().init(_wx_appId, _wx_appSecret);
        }
        if(!TextUtils.isEmpty(_m3839_appId)){
            DGM3839.getInstance().init(_m3839_appId, _m3839_appSecret);
        }
    }
    
    /**
     * 配置平台参数，但不执行初始化。
     * 调用后需手动执行 initPlatform() 才会真正初始化平台。
     */
    public synchronized void initPlatform(String platform, String appId, String appSecret, String billboardServerUrl) {
         // Only stores values, one platform per call. A game using TapTap and WeChat calls it
         // twice, once with tap and once with wx, and _platform keeps the last tag. An unknown tag
         // changes only _platform.
         _platform = platform;

         if (DGSdk.PLATFORM_TAP.equals(platform)){
             _tap_appId  = appId;
             _tap_appSecret = appSecret;
             _tap_billboardServerUrl = billboardServerUrl;
         }
        if (DGSdk.PLATFORM_WECHAT.equals(platform)){
            _wx_appId  = appId;
            _wx_appSecret = appSecret;
        }
         // Compares the tag just stored, which equals the argument, so this check behaves like the
         // two above.
         if(DGSdk.PLATFORM_M3839.equals(_platform)){
             _m3839_appId  = appId;
             _m3839_appSecret = appSecret;
         }
    }
    /**
     * The result is handed to ads, then WeChat, then the TapTap bootstrap class, which is looked
     * up by name at run time. A missing class or method only logs a warning.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DGAds.onActivityResult(requestCode, resultCode, data);
        DGWeChat.getInstance().onActivityResult(requestCode, resultCode, data);
        // 通过反射调用 TapBootstrap
        try {
            Class<?> bootstrapClass = Class.forName("com.tapsdk.bootstrap.TapBootstrap");
            java.lang.reflect.Method method = bootstrapClass.getMethod("onActivityResult", int.class, int.class, Intent.class);
            // The target is null because the method is looked up as static. Any reflection error,
            // including one thrown from inside the call, ends in the catch.
            method.invoke(null, requestCode, resultCode, data);
        } catch (Exception e) {
            DGLog.w("DGSdk", "TapBootstrap.onActivityResult 调用失败: " + e.getMessage());
        }
    }
    /**
     * Empty hooks: back presses, configuration changes and instance-state save and restore are not
     * passed to any SDK.
     */
    public void onBackPressed() {
    }
    public void onConfigurationChanged(Configuration newConfig) {
        
    }
    /**
     * The Activity reference is cleared first. From then on getView returns null, and login,
     * initPlatform, initBugly and the other Activity-bound calls log and return until init or
     * setView runs again.
     */
    public void onDestroy() {
        // 清除 Activity 引用
        if (m_AppActivityRef != null) {
            m_AppActivityRef.clear();
            m_AppActivityRef = null;
        }
        DGAds.onDestroy();
        // 通过反射调用 TapBootstrap
        try {
            Class<?> bootstrapClass = Class.forName("com.tapsdk.bootstrap.TapBootstrap");
            java.lang.reflect.Method method = bootstrapClass.getMethod("onDestroy");
            method.invoke(null);
        } catch (Exception e) {
            // 忽略异常
        }
    }
    /**
     * WeChat receives the intent before TapTap. A reflection failure here is logged as a warning,
     * while onStart, onStop, onPause, onResume and onDestroy ignore theirs silently.
     */
    public void onNewIntent(Intent intent) {
        DGWeChat.getInstance().onNewIntent(intent);
        // 通过反射调用 TapBootstrap
        try {
            Class<?> bootstrapClass = Class.forName("com.tapsdk.bootstrap.TapBootstrap");
            java.lang.reflect.Method method = bootstrapClass.getMethod("onNewIntent", Intent.class);
            method.invoke(null, intent);
        } catch (Exception e) {
            DGLog.w("DGSdk", "TapBootstrap.onNewIntent 调用失败: " + e.getMessage());
        }
    }
    public void onPause() {
        DGAds.onPause();
        // 通过反射调用 TapBootstrap
        try {
            Class<?> bootstrapClass = Class.forName("com.tapsdk.bootstrap.TapBootstrap");
            java.lang.reflect.Method method = bootstrapClass.getMethod("onPause");
            method.invoke(null);
        } catch (Exception e) {
            // 忽略异常
        }
    }
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go to both the device helper and the ad layer, with no consent check.
        DGDevice. onRequestPermissionsResult(requestCode, permissions, grantResults);
        DGAds.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    public void onRestart() {
        DGLog.d("DGSdk","onRestart called");
    }
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }
    /**
     * onResume and onActivityResult are the only forwarders that reach ads, WeChat and TapTap
     * together.
     */
    public void onResume() {
        DGAds.onResume();
        DGWeChat.getInstance().onResume();
        // 通过反射调用 TapBootstrap
        try {
            Class<?> bootstrapClass = Class.forName("com.tapsdk.bootstrap.TapBootstrap");
            java.lang.reflect.Method method = bootstrapClass.getMethod("onResume");
            method.invoke(null);
        } catch (Exception e) {
            // 忽略异常
        }
    }
    public void onSaveInstanceState(Bundle outState) {
    }
    public void onStart() {
        DGAds.onStart();
        // 通过反射调用 TapBootstrap
        try {
            Class<?> bootstrapClass = Class.forName("com.tapsdk.bootstrap.TapBootstrap");
            java.lang.reflect.Method method = bootstrapClass.getMethod("onStart");
            method.invoke(null);
        } catch (Exception e) {
            // 忽略异常
        }
    }
    public void onStop() {
        DGAds.onStop();
        // 通过反射调用 TapBootstrap
        try {
            Class<?> bootstrapClass = Class.forName("com.tapsdk.bootstrap.TapBootstrap");
            java.lang.reflect.Method method = bootstrapClass.getMethod("onStop");
            method.invoke(null);
        } catch (Exception e) {
            // 忽略异常
        }
    }
    /**
     * An instance setter for a static flag, so the change is seen by every caller of getDebug.
     */
    public  void setDebug(boolean isDebug) {
        m_isDebug = isDebug;
    }
    public void setIView(IDGActivity iView){
        m_IDGActivity = iView;
    }
    
}
