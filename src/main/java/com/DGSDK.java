/*
 * Singleton facade that forwards Activity lifecycle, privacy, game and configuration calls to the
 * engine adapter it grabs once at construction, and exposes static helpers that delegate to
 * device, app, network, crypto, keychain and ad-manager utilities. The only shared mutable state
 * is mActivity: init stores it, onDestroy clears it, and every context-dependent static helper
 * reads it through getInstance(). Call init before relying on those helpers, because before init
 * and after onDestroy they return false, 0 or "" instead of real values.
 */
package com;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.sdk.DGLog;
import com.sdk.DGSdk;
import com.sdk.IDGActivity;
import com.sdk.adv.DGAdManager;
import com.sdk.adv.DGAdvSdk;
import com.utils.DGProcessUtil;
import com.utils.DGUIUtils;
import com.utils.app.DGAppInfo;
import com.utils.app.DGInstallation;
import com.utils.device.DGDevice;
import com.utils.device.DGDeviceInfo;
import com.utils.encrypt.AES;
import com.utils.encrypt.DES;
import com.utils.encrypt.MD5;
import com.utils.network.DGNetwork;
import com.utils.storage.DGKeychain;

/**
 * SDK 统一管理入口（单例模式）
 * <p>
 * 将生命周期事件和配置调用转发给游戏引擎适配器（DGSdk），
 * 并提供设备、应用、加密、存储和 Banner 相关的静态工具方法。
 */
public class DGSDK {

    // ==================== 平台标识常量 ====================

    /** WeChat 微信平台 */
    public static final String PLATFORM_WECHAT = "wx";

    /** TapTap 平台 */
    public static final String PLATFORM_TAP = "tap";

    /** M3839 平台 */
    public static final String PLATFORM_M3839 = "m3839";

    // ==================== 单例实现 ====================

    private static volatile DGSDK sInstance;

    /** 游戏引擎适配器 */
    private final DGSdk mEngine;

    /** Activity 引用（init 时设置） */
    private Activity mActivity;

    /**
     * The engine adapter is fetched exactly once here, so every forwarding method below talks to
     * the same DGSdk instance for the life of this singleton.
     */
    private DGSDK() {
        mEngine = DGSdk.getInstance();
    }

    /**
     * 获取单例实例
     */
    public static DGSDK getInstance() {
        // Double-checked locking: this first unsynchronized check skips the lock once the instance
        // exists, and the volatile field guarantees other threads see a fully constructed object.
        if (sInstance == null) {
            synchronized (DGSDK.class) {
                // Re-checked under the lock because two threads can both pass the outer check;
                // only the first to enter creates the instance.
                if (sInstance == null) {
                    sInstance = new DGSDK();
                }
            }
        }
        return sInstance;
    }

    public Activity getActivity() {
        return mActivity;
    }

    // ==================== 生命周期 ====================

    /**
     * 初始化 SDK
     *
     * @param activity 启动 Activity
     */
    public void init(Activity activity) {
        // The Activity is kept so the static helpers below have a context; activity must be
        // non-null, since getPackageName is called on it after the engine init.
        this.mActivity = activity;
        mEngine.init(activity);
        DGLog.d("[DGSDK]", "init done, package=" + activity.getPackageName());
    }

    /**
     * 设置脚本桥接
     *
     * @param bridge 引擎暴露的脚本调用桥接
     */
    public void setScriptBridge(IDGActivity bridge) {
        mEngine.setIView(bridge);
        DGLog.d("[DGSDK]", "script bridge set");
    }

    public void onResume() {
        mEngine.onResume();
    }

    public void onPause() {
        mEngine.onPause();
    }

    public void onDestroy() {
        // The reference is cleared before engine teardown so context-dependent helpers fall back
        // to their defaults and this long-lived singleton stops keeping the destroyed Activity
        // reachable.
        this.mActivity = null;
        mEngine.onDestroy();
    }

    public void onNewIntent(Intent intent) {
        mEngine.onNewIntent(intent);
    }

    public void onStart() {
        mEngine.onStart();
    }

    public void onStop() {
        mEngine.onStop();
    }

    public void onRestart() {
        mEngine.onRestart();
    }

    public void onSaveInstanceState(Bundle outState) {
        mEngine.onSaveInstanceState(outState);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        mEngine.onRestoreInstanceState(savedInstanceState);
    }

    public void onBackPressed() {
        mEngine.onBackPressed();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        mEngine.onConfigurationChanged(newConfig);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mEngine.onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mEngine.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // ==================== 隐私政策 ====================

    /**
     * 设置隐私政策是否已接受
     * @param accepted 是否已接受隐私政策
     */
    public void setPrivacyPolicyAccepted(boolean accepted) {
        // This goes through a static call on DGSdk rather than mEngine, so it does not depend on
        // the engine instance or on init having run.
        DGSdk.setPrivacyPolicyAccepted(accepted);
    }

    /**
     * 检查隐私政策是否已接受
     * @return true 表示已接受隐私政策
     */
    public boolean isPrivacyPolicyAccepted() {
        return DGSdk.isPrivacyPolicyAccepted();
    }

    // ==================== 游戏 ====================

    public void closeGame() {
        mEngine.closeGame();
    }

    public void enterGame() {
        mEngine.enterGame();
    }

    // ==================== 配置 ====================

    /**
     * 设置调试模式
     *
     * @param enabled true 开启调试模式
     */
    public void setDebug(boolean enabled) {
        // The debug switch is pushed to both the engine and the ad SDK; setDebugLog is separate
        // and only flips the static log flag.
        mEngine.setDebug(enabled);
        DGAdvSdk.getInstance().setDebug(enabled);
    }

    /**
     * 设置是否输出调试日志
     *
     * @param enabled true 开启调试日志
     */
    public void setDebugLog(boolean enabled) {
        DGSdk.setDebugLog(enabled);
    }

    /**
     * 配置平台 SDK
     *
     * @param platformType   平台类型标识（"wx" / "tap" / "m3839"）
     * @param appId          应用 ID
     * @param appKey         应用密钥
     * @param appSecret      应用密钥
     */
    public void configPlatform(String platformType, String appId, String appKey, String appSecret) {
        // The credentials are handed to the engine's argument-taking initPlatform; the log records
        // only the platform type, never the id, key or secret.
        mEngine.initPlatform(platformType, appId, appKey, appSecret);
        DGLog.d("[DGSDK]", "configPlatform: " + platformType);
    }

    public void initPlatform() {
        mEngine.initPlatform();
    }

    /**
     * 配置 Bugly 崩溃上报
     *
     * @param buglyId Bugly 应用 ID
     */
    public void configBugly(String buglyId) {
        mEngine.initBugly(buglyId);
    }

    public void initBugly() {
        mEngine.initBugly();
    }

    /**
     * 配置数据分析
     *
     * @param analyticsId 数据分析应用 ID
     */
    public void configAnalytics(String analyticsId) {
        mEngine.initAnalytics(analyticsId);
    }

    public void initAds() {
        mEngine.initAds();
    }

    public void initAntiAddiction() {
        mEngine.initAntiAddiction();
    }

    // ==================== 信息获取 ====================

    public static String getAndroidId() {
        return DGDeviceInfo.getAndroidId();
    }

    public static String getPackageName() {
        return DGAppInfo.getPackageName();
    }

    public static String getAppName() {
        return DGAppInfo.getAppName();
    }

    public static String getVersionName() {
        return DGAppInfo.getVersionName();
    }

    public static int getVersionCode() {
        return DGAppInfo.getVersionCode();
    }

    public static String getDeviceName() {
        return DGDeviceInfo.getDeviceName();
    }

    public static String getBrand() {
        return DGDeviceInfo.getBrand();
    }

    public static String getResolution() {
        return DGDeviceInfo.getResolution();
    }

    public static String getSystemVersion() {
        // Read straight from Build, so unlike the network and screen helpers this works without a
        // stored Activity.
        return Build.VERSION.RELEASE;
    }

    public static String getSystemName() {
        return "Android";
    }

    public static String getChannelId() {
        return DGAppInfo.getChannelId();
    }

    public static String getAppMD5() {
        return DGAppInfo.getAppMD5();
    }

    public static String getAppSHA1() {
        return DGAppInfo.getAppSHA1();
    }

    public static String getAppSHA256() {
        return DGAppInfo.getAppSHA256();
    }

    public static String getImei() {
        return DGDeviceInfo.getImei();
    }

    public static String getImsi() {
        return DGDeviceInfo.getImsi();
    }

    public static String getCardNumber() {
        return DGDeviceInfo.getCardNumber();
    }

    public static boolean isNetworkAvailable() {
        // The field is copied to a local so the null check and the call see the same reference
        // even if onDestroy clears it in between; with no Activity the result is false.
        Activity activity = getInstance().mActivity;
        return activity != null && DGNetwork.isNetworkAvailable(activity);
    }

    public static boolean isWifiConnected() {
        Activity activity = getInstance().mActivity;
        return activity != null && DGNetwork.isWifiConnected(activity);
    }

    public static boolean isRunningInForeground() {
        Activity activity = getInstance().mActivity;
        return activity != null && DGProcessUtil.isRunningInForeground(activity);
    }

    public static boolean isMainProcess() {
        Activity activity = getInstance().mActivity;
        return activity != null && DGProcessUtil.isMainProcess(activity);
    }

    public static int getScreenWidth() {
        Activity activity = getInstance().mActivity;
        // With no stored Activity the width is reported as 0; the same applies to getScreenHeight.
        return activity != null ? DGUIUtils.getScreenWidth(activity) : 0;
    }

    public static int getScreenHeight() {
        Activity activity = getInstance().mActivity;
        return activity != null ? DGUIUtils.getScreenHeight(activity) : 0;
    }

    public static String getDeviceId() {
        return DGDeviceInfo.getDeviceId();
    }

    public static String getInstallationId() {
        Activity activity = getInstance().mActivity;
        // Falls back to an empty string when there is no Activity, and getInstallTime below falls
        // back to 0 the same way.
        return activity != null ? DGInstallation.id(activity) : "";
    }

    public static long getInstallTime() {
        Activity activity = getInstance().mActivity;
        return activity != null ? DGInstallation.installTime(activity) : 0;
    }

    public static String getMacAddress() {
        Activity activity = getInstance().mActivity;
        // An empty string here means there was no Activity to query, not necessarily that the
        // device reported nothing.
        return activity != null ? DGDevice.getMacAddress(activity) : "";
    }

    // ==================== 加密工具 ====================

    public static String desEncrypt(String data, String key) {
        // A null data or key short-circuits to "" without calling DES, so callers cannot tell that
        // case apart from an empty ciphertext.
        if (data != null && key != null) {
            return DES.encryptDES(data, key);
        }
        return "";
    }

    public static String desDecrypt(String data, String key) {
        if (data != null && key != null) {
            // Same null rule as encryption: either argument null gives "" and DES is never
            // reached.
            return DES.decryptDES(data, key);
        }
        return "";
    }

    public static String aesEncrypt(String data, String key) {
        if (data != null && key != null) {
            // AES takes the key first and the data second, the reverse of this method's parameter
            // order, so the arguments are swapped here on purpose.
            return AES.encrypt(key, data);
        }
        return "";
    }

    public static String aesDecrypt(String data, String key) {
        if (data != null && key != null) {
            // Same swapped argument order as aesEncrypt; null data or key returns "".
            return AES.decrypt(key, data);
        }
        return "";
    }

    /**
     * MD5 摘要
     */
    public static String md5(String data) {
        // Null input yields "" rather than the digest of an empty string.
        if (data == null) {
            return "";
        }
        return MD5.encode(data);
    }

    // ==================== KV 存储 ====================

    /**
     * 写入字符串键值对
     */
    public static void keychainSet(String key, String value) {
        // A null or empty key is silently ignored, while the value is passed through as given,
        // null included.
        if (key != null && !key.isEmpty()) {
            DGKeychain.putString(key, value);
        }
    }

    /**
     * 读取字符串值
     */
    public static String keychainGet(String key) {
        if (key != null && !key.isEmpty()) {
            // A null or empty key returns "" without consulting the store; otherwise the stored
            // value is returned as DGKeychain provides it.
            return DGKeychain.getString(key);
        }
        return "";
    }

    /**
     * 删除指定键
     */
    public static void keychainRemove(String key) {
        if (key != null && !key.isEmpty()) {
            // Invalid keys are ignored here too, so removing with "" is a no-op rather than an
            // error.
            DGKeychain.removeKey(key);
        }
    }

    /**
     * 清除所有键值对
     */
    public static void keychainClear() {
        // Unlike the keyed methods there is no guard; every stored entry is removed.
        DGKeychain.clearAll();
    }

    // ==================== Banner 静态方法 ====================

    /**
     * 启用/禁用 Banner
     */
    public static void setBannerEnabled(boolean enabled) {
        // The banner helpers call the ad manager singleton directly and never read mActivity, so
        // they do not depend on this class's init.
        DGAdManager.getInstance().setBannerEnabled(enabled);
        DGLog.d("[DGSDK]", "setBannerEnabled: " + enabled);
    }

    /**
     * Banner 是否启用
     */
    public static boolean isBannerEnabled() {
        return DGAdManager.getInstance().isBannerEnabled();
    }

    /**
     * 设置 Banner 尺寸
     * @param widthPx 宽度
     * @param heightPx 高度
     */
    public static void setBannerSize(int widthPx, int heightPx) {
        // Both values are logged together, for example setBannerSize(640, 100) logs
        // "setBannerSize: 640x100".
        DGAdManager.getInstance().setBannerSize(widthPx, heightPx);
        DGLog.d("[DGSDK]", "setBannerSize: " + widthPx + "x" + heightPx);
    }

    /**
     * 设置 Banner 容器尺寸
     * @param widthPx 容器宽度
     * @param heightPx 容器高度
     */
    public static void setBannerContainerSize(int widthPx, int heightPx) {
        // The container size is set through its own ad-manager call, separate from setBannerSize,
        // so changing one leaves the other as it was.
        DGAdManager.getInstance().setBannerContainerSize(widthPx, heightPx);
        DGLog.d("[DGSDK]", "setBannerContainerSize: " + widthPx + "x" + heightPx);
    }
}
