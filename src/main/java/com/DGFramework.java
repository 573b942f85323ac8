/*
 * Routes string-named native calls to device, app, storage, crypto, ad, platform and pay helpers,
 * always answering with a string. callNative tries a fixed chain of handler groups; each group
 * answers null for names it does not claim, and the first non-null answer is returned.
 * Context-dependent calls resolve a Context on each call through getContext, preferring the
 * current Activity. Encryption calls expect param as a JSON object with "seed" and "content"
 * fields. Names no group claims are logged and answered with "".
 */
package com;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.sdk.DGAds;
import com.sdk.DGLog;
import com.sdk.DGPlatform;
import com.sdk.DGSdk;
import com.sdk.adv.DGAdvSdk;
import com.sdk.pay.PayProviderRegistry;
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

import org.json.JSONObject;

public class DGFramework {

    private static final String TAG = "[DGFramework]";

    /**
     * Looks the Context up on every call rather than caching it, so an Activity that has since
     * changed is not reused. If getApplicationContext throws, the error is logged and null is
     * returned; if it returns null without throwing, that null is passed on with no log.
     */
    private static Context getContext() {
        Activity view = DGSdk.getInstance().getView();
        if (view != null) {
            return view;
        }
        try {
            return DGSdk.getInstance().getApplicationContext();
        } catch (Exception ignored) {
        }
        DGLog.e(TAG, "getContext: 无法获取 Context，将导致空指针异常！");
        return null;
    }

    /**
     * funcName must not be null, because each group switches on it and a switch on a null String
     * throws NullPointerException. The answer is never null: claimed names return a group's string
     * and unclaimed names return "".
     */
    public static String callNative(String funcName, String param) {
        // param 可能是存储的值或加密密钥，不写进日志
        DGLog.d(TAG,"funcName:" + funcName);
        // Order decides ownership: a name claimed by an earlier group never reaches later ones. A
        // claimed name whose helper itself returns null keeps falling through to the later groups
        // and ends at the unknown-name log.
        String result;
        if ((result = handleAppInfo(funcName)) != null) return result;
        if ((result = handleSystemInfo(funcName)) != null) return result;
        if ((result = handleDeviceInfo(funcName)) != null) return result;
        if ((result = handleScreenAndInstallationInfo(funcName, param)) != null) return result;
        if ((result = handleStorageKey(funcName)) != null) return result;
        if ((result = handleKeychain(funcName, param)) != null) return result;
        if ((result = handlePermissionAndPrivacy(funcName, param)) != null) return result;
        if ((result = handleProcessAndNetwork(funcName)) != null) return result;
        if ((result = handleEncryption(funcName, param)) != null) return result;
        if ((result = handleAdFunctions(funcName, param)) != null) return result;
        if ((result = handlePlatformAndBugly(funcName, param)) != null) return result;
        if ((result = handleUserInfo(funcName)) != null) return result;
        if ((result = handleAppleLogin(funcName)) != null) return result;
        // The pay registry sees only names that none of the fixed groups above claimed, so it
        // cannot take over a name such as "login".
        if ((result = handlePay(funcName, param)) != null) return result;
        if ((result = handleDeviceOperations(funcName, param)) != null) return result;

        // Also reached when a claimed name's helper returned null, so this log can name a valid
        // function.
        DGLog.d(TAG, "unknown funcName: " + funcName);
        return "";
    }

    private static String handleAppInfo(String funcName) {
        switch (funcName) {
            case "getAppName":
                return DGAppInfo.getAppName();
            case "getPackageName":
                return DGAppInfo.getPackageName();
            case "getVersionName":
                return DGAppInfo.getVersionName();
            case "getVersionCode":
                // String.valueOf turns the numeric code into text, so this case can never fall
                // through on null.
                return String.valueOf(DGAppInfo.getVersionCode());
            case "getAppSHA1":
                return DGAppInfo.getAppSHA1();
            case "getAppMD5":
                return DGAppInfo.getAppMD5();
            case "getAppSHA256":
                return DGAppInfo.getAppSHA256();
            case "getChannelId":
                return DGAppInfo.getChannelId();
        }
        return null;
    }

    private static String handleSystemInfo(String funcName) {
        switch (funcName) {
            case "getSystemName":
                return "Android";
            case "getSystemVersion":
                return Build.VERSION.RELEASE;
        }
        return null;
    }

    private static String handleDeviceInfo(String funcName) {
        switch (funcName) {
            case "getDeviceId":
                return DGDeviceInfo.getDeviceId();
            case "getDeviceName":
                return DGDeviceInfo.getDeviceName();
            case "getAndroidId":
                return DGDeviceInfo.getAndroidId();
            case "getResolution":
                return DGDeviceInfo.getResolution();
            case "getOAID":
                return DGDeviceInfo.getOAID();
            case "getImei":
                return DGDeviceInfo.getImei();
            case "getImsi":
                return DGDeviceInfo.getImsi();
            case "getCardNumber":
                return DGDeviceInfo.getCardNumber();
            case "getBrand":
                return DGDeviceInfo.getBrand();
            case "getMacAddress": {
                // A missing Context yields "" instead of null, so the call stops here rather than
                // falling through to later groups.
                Context ctx = getContext();
                return ctx != null ? DGDevice.getMacAddress(ctx) : "";
            }
        }
        return null;
    }

    private static String handleScreenAndInstallationInfo(String funcName, String param) {
        switch (funcName) {
            case "getScreenWidth": {
                Context ctx = getContext();
                // Screen sizes come back as decimal text, e.g. a width of 1080 returns "1080".
                return ctx != null ? String.valueOf(DGUIUtils.getScreenWidth(ctx)) : "";
            }
            case "getScreenHeight": {
                Context ctx = getContext();
                return ctx != null ? String.valueOf(DGUIUtils.getScreenHeight(ctx)) : "";
            }
            case "getInstallationId": {
                Context ctx = getContext();
                return ctx != null ? DGInstallation.id(ctx) : "";
            }
            case "getInstallTime": {
                Context ctx = getContext();
                return ctx != null ? String.valueOf(DGInstallation.installTime(ctx)) : "";
            }
        }
        return null;
    }

    private static String handleStorageKey(String funcName) {
        if ("getStorageKey".equals(funcName)) {
            String key = DGAppInfo.getStorageKey();
            // An empty key gets the same warning as a null one, though only null is replaced
            // below.
            if (key == null || key.isEmpty()) {
                DGLog.w(TAG, "LD_STORAGE_KEY 未配置，存储加密已禁用");
            }
            // Mapping null to "" keeps the name claimed, so it does not fall through to the
            // unknown-name log.
            return key != null ? key : "";
        }
        return null;
    }

    private static String handleKeychain(String funcName, String param) {
        switch (funcName) {
            case "keychainSet":
                try {
                    // param must be a JSON object such as {"key":"token","value":"abc"}, which
                    // stores "abc" under "token". A missing value is stored as "", and an empty or
                    // missing key stores nothing. Malformed JSON is only logged, and "" is
                    // returned either way.
                    JSONObject obj = new JSONObject(param);
                    String key = obj.optString("key", "");
                    String value = obj.optString("value", "");
                    if (!key.isEmpty()) {
                        DGKeychain.putString(key, value);
                    }
                } catch (Exception e) {
                    DGLog.e(TAG, "keychainSet parse error: " + e.getMessage());
                }
                return "";
            case "keychainGet":
                // A null or empty key answers "" without touching the keychain.
                return param != null && !param.isEmpty() ? DGKeychain.getString(param) : "";
            case "keychainRemove":
                if (param != null && !param.isEmpty()) {
                    DGKeychain.removeKey(param);
                }
                return "";
            case "keychainClear":
                DGKeychain.clearAll();
                return "";
        }
        return null;
    }

    private static String handlePermissionAndPrivacy(String funcName, String param) {
        switch (funcName) {
            case "setPrivacyPolicyAccepted":
                // Boolean.parseBoolean is true only for "true" in any letter case, so "TRUE"
                // accepts while "1", "yes" or null all reject.
                DGSdk.setPrivacyPolicyAccepted(Boolean.parseBoolean(param));
                return "";
            case "isPrivacyPolicyAccepted":
                return String.valueOf(DGSdk.isPrivacyPolicyAccepted());
            case "requestDeviceIdPermission":
                DGLog.d(TAG, "requestDeviceIdPermission: 委托给 checkPermission");
                // falls through to checkPermission
            case "checkPermission":
                // param is ignored; both names return "" whatever the permission outcome.
                DGDevice.checkPermission();
                return "";
        }
        return null;
    }

    private static String handleProcessAndNetwork(String funcName) {
        switch (funcName) {
            case "isNetworkAvailable": {
                Context ctx = getContext();
                // Answers "false" rather than "" when no Context exists, so a caller parsing a
                // boolean still gets false.
                return ctx != null ? String.valueOf(DGNetwork.isNetworkAvailable(ctx)) : "false";
            }
            case "isWifiConnected": {
                Context ctx = getContext();
                return ctx != null ? String.valueOf(DGNetwork.isWifiConnected(ctx)) : "false";
            }
            case "isRunningInForeground": {
                Context ctx = getContext();
                return ctx != null ? String.valueOf(DGProcessUtil.isRunningInForeground(ctx)) : "false";
            }
        }
        return null;
    }

    private static String handleEncryption(String funcName, String param) {
        switch (funcName) {
            case "md5":
                // A null param returns "" instead of being hashed.
                return param == null ? "" : MD5.encode(param);
            case "aesEncrypt":
                return doAesEncrypt(param);
            case "aesDecrypt":
                return doAesDecrypt(param);
            case "desEncrypt":
                return doDesEncrypt(param);
            case "desDecrypt":
                return doDesDecrypt(param);
        }
        return null;
    }

    private static String handleAdFunctions(String funcName, String param) {
        // Every claimed ad name breaks out to the shared return "", so callers get no success or
        // failure signal; only default returns null and passes the name on.
        switch (funcName) {
            case "initAd":
                DGSdk.getInstance().initAds();
                break;
            case "setDebug":
                // The same parsed flag goes to both the core SDK and the ad SDK, keeping their
                // debug modes in step.
                DGSdk.getInstance().setDebug(Boolean.parseBoolean(param));
                DGAdvSdk.getInstance().setDebug(Boolean.parseBoolean(param));
                break;
            case "setDebugLog":
                DGSdk.setDebugLog(Boolean.parseBoolean(param));
                break;
            case "loadVideoAd":
                DGAds.loadVideoAd();
                break;
            case "showVideoAd":
                DGAds.showVideoAd();
                break;
            case "closeBanner":
                DGAds.closeBannerAd();
                break;
            case "showBanner":
                DGAds.showBannerAd();
                break;
            case "showSplash":
                DGLog.w("DGFramework", "showSplash: 开屏广告功能暂未实现");
                break;
            case "showInsert":
                DGLog.w("DGFramework", "showInsert: 插屏广告功能暂未实现");
                break;
            default:
                return null;
        }
        return "";
    }

    private static String handlePlatformAndBugly(String funcName, String param) {
        switch (funcName) {
            case "initBugly":
                DGSdk.getInstance().initBugly();
                break;
            case "initPlatform":
                DGSdk.getInstance().initPlatform();
                break;
            case "login":
                // These names are forwarded unchanged to DGSdk.callNative, whose result is
                // dropped; this group always answers "".
                DGSdk.callNative("login", param);
                break;
            case "logout":
                DGSdk.callNative("logout", param);
                break;
            case "openMoment":
                DGSdk.callNative("openMoment", param);
                break;
            case "openBillboard":
                DGSdk.callNative("openBillboard", param);
                break;
            case "openAddiction":
                DGSdk.callNative("openAddiction", param);
                break;
            case "initAnalytics":
                DGSdk.getInstance().initAnalytics(param);
                break;
            default:
                return null;
        }
        return "";
    }

    private static String handleUserInfo(String funcName) {
        switch (funcName) {
            case "getNickname":
                return DGPlatform.getNickname();
            case "getAvatar":
                return DGPlatform.getAvatar();
            case "getOpenId":
                return DGPlatform.getOpenId();
            case "getUnionid":
                return DGPlatform.getUnionid();
        }
        return null;
    }

    private static String handleAppleLogin(String funcName) {
        switch (funcName) {
            // Both names are claimed and answered "" with no action, which keeps them from
            // reaching the pay registry or the unknown-name log.
            case "appleLogin":
            case "appleQuickLogin":
                return "";
        }
        return null;
    }

    private static String handlePay(String funcName, String param) {
        // Whatever the registry returns for this name, null included, is passed straight back to
        // callNative.
        String result = PayProviderRegistry.dispatch(funcName, param);
        if (result != null) {
            return result;
        }
        return null;
    }

    private static String handleDeviceOperations(String funcName, String param) {
        switch (funcName) {
            case "vibrate":
                // Defaults to 300 when param is null, empty or not a whole number, e.g. "500"
                // gives 500 and "abc" gives 300.
                long duration = 300;
                try {
                    if (param != null && !param.isEmpty()) {
                        duration = Long.parseLong(param);
                    }
                } catch (NumberFormatException ignored) {
                }
                // Unlike the groups above, these cases pass getContext() with no null check, so a
                // missing Context goes straight to DGDevice.
                DGDevice.vibrate(getContext(), duration);
                return "";
            case "getBatteryLevel":
                return DGDevice.getBatteryLevel(getContext());
            case "isCharging":
                return DGDevice.isCharging(getContext());
            case "takePhoto":
                return "";
            case "openFlashlight":
                return DGDevice.openFlashlight();
            case "closeFlashlight":
                return DGDevice.closeFlashlight();
            case "keepScreenOn":
                DGDevice.keepScreenOn(getContext());
                // "ok" is returned whatever keepScreenOn did.
                return "ok";
            case "cancelKeepScreenOn":
                DGDevice.cancelKeepScreenOn(getContext());
                return "ok";
            case "getScreenBrightness":
                // param for setScreenBrightness and setVolume is handed to DGDevice as raw text,
                // with no parsing here.
                return DGDevice.getScreenBrightness(getContext());
            case "setScreenBrightness":
                return DGDevice.setScreenBrightness(getContext(), param);
            case "getVolume":
                return DGDevice.getVolume(getContext());
            case "setVolume":
                return DGDevice.setVolume(getContext(), param);
        }
        return null;
    }

    /**
     * Reads the same flag that the "isPrivacyPolicyAccepted" name returns through callNative, for
     * direct Java callers.
     */
    public static boolean isPrivacyPolicyAccepted() {
        return DGSdk.isPrivacyPolicyAccepted();
    }

    /**
     * Writes the same flag that "setPrivacyPolicyAccepted" sets through callNative, but takes a
     * boolean rather than text.
     */
    public static void setPrivacyPolicyAccepted(boolean accepted) {
        DGSdk.setPrivacyPolicyAccepted(accepted);
    }

    private static String doAesEncrypt(String param) {
        try {
            // A null or malformed param throws inside the try; the error is logged and "" is
            // returned. For example, {"seed":"k","content":"hi"} encrypts "hi" with seed "k".
            JSONObject obj = new JSONObject(param);
            String seed = obj.optString("seed", "");
            String content = obj.optString("content", "");
            // Both fields must be non-empty, so an empty content cannot be encrypted and returns
            // "" with a warning.
            if (!seed.isEmpty() && !content.isEmpty()) {
                return AES.encrypt(seed, content);
            }
            DGLog.w(TAG, "AES 加密失败: 密钥或内容为空");
        } catch (Exception e) {
            DGLog.e(TAG, "AES 加密异常: " + e.getMessage());
        }
        return "";
    }

    private static String doAesDecrypt(String param) {
        try {
            JSONObject obj = new JSONObject(param);
            String seed = obj.optString("seed", "");
            String content = obj.optString("content", "");
            if (!seed.isEmpty() && !content.isEmpty()) {
                // AES.decrypt takes the same (seed, content) order as AES.encrypt, so one JSON
                // shape serves both directions.
                return AES.decrypt(seed, content);
            }
            DGLog.w(TAG, "AES 解密失败: 密钥或内容为空");
        } catch (Exception e) {
            DGLog.e(TAG, "AES 解密异常: " + e.getMessage());
        }
        return "";
    }

    private static String doDesEncrypt(String param) {
        try {
            JSONObject obj = new JSONObject(param);
            String seed = obj.optString("seed", "");
            String content = obj.optString("content", "");
            if (!seed.isEmpty() && !content.isEmpty()) {
                // DES takes (content, seed), the reverse of the AES argument order, while the JSON
                // field names stay the same.
                return DES.encryptDES(content, seed);
            }
            DGLog.w(TAG, "DES 加密失败: 密钥或内容为空");
        } catch (Exception e) {
            DGLog.e(TAG, "DES 加密异常: " + e.getMessage());
        }
        return "";
    }

    private static String doDesDecrypt(String param) {
        try {
            JSONObject obj = new JSONObject(param);
            String seed = obj.optString("seed", "");
            String content = obj.optString("content", "");
            if (!seed.isEmpty() && !content.isEmpty()) {
                // Any exception from DES.decryptDES is caught below and answered with "", so a
                // failed decryption and empty input look the same to the caller.
                return DES.decryptDES(content, seed);
            }
            DGLog.w(TAG, "DES 解密失败: 密钥或内容为空");
        } catch (Exception e) {
            DGLog.e(TAG, "DES 解密异常: " + e.getMessage());
        }
        return "";
    }
}
