/*
 * Caches the application's identity and manifest settings in static fields so other code can read
 * them through plain getters. init stores the activity weakly, and initAppInfo must follow it;
 * while the activity is reachable, initAppInfo fills each field in turn. Each fetch reads the
 * activity through getActivity and falls back to a default when the activity is missing or the
 * lookup fails. Signing fingerprints come from DGAppSigning, and three manifest meta-data entries
 * supply the channel, the ads configuration and the storage key. Until initAppInfo runs with an
 * activity, the getters return the fields' initial values.
 */
package com.utils.app;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.sdk.DGLog;

import java.lang.ref.WeakReference;

public class DGAppInfo {

    private static final String TAG = "DGAppInfo";

    /**
     * Held weakly so this holder does not keep a finished activity alive; once the activity is
     * collected, getActivity returns null and later fetches fall back to their defaults.
     */
    private static WeakReference<Activity> activityRef = null;

    /**
     * These initial values are what the getters return before initAppInfo runs, or after it
     * returns early on a null activity.
     */
    private static String appName = "";
    private static String packageName = "";
    private static String versionName = "1.0.0";
    private static int versionCode = 0;
    private static String channelId = "";
    private static String appMD5 = "";
    private static String appSHA1 = "";
    private static String appSHA256 = "";
    private static String adsConf = "";
    private static String storageKey = "";

    private static Activity getActivity() {
        if (activityRef == null) return null;
        return activityRef.get();
    }

    /**
     * Passing null clears the reference, which makes the next initAppInfo call return without
     * touching the cached fields.
     */
    public static synchronized void init(Activity activity) {
        activityRef = (activity != null) ? new WeakReference<>(activity) : null;
    }

    /**
     * Both this method and init lock the class, so init cannot replace the activity while the
     * fields are being filled. packageName is fetched before the version lookups because they take
     * it as an argument.
     */
    public static synchronized void initAppInfo() {

        if (getActivity() == null) {
            DGLog.e(TAG, "initAppInfo: activity 为 null，跳过初始化");
            return;
        }

        appName = fetchAppName();
        DGLog.d(TAG, "appName: " + appName);

        packageName = fetchPackageName();
        DGLog.d(TAG, "packageName: " + packageName);

        versionName = fetchVersionName(packageName);
        DGLog.d(TAG, "versionName: " + versionName);

        versionCode = fetchVersionCode(packageName);
        DGLog.d(TAG, "versionCode: " + versionCode);

        channelId = fetchChannelId();
        DGLog.d(TAG, "channelId: " + channelId);

        appMD5 = fetchAppMD5();
        DGLog.d(TAG, "appMD5: " + appMD5);

        appSHA1 = fetchAppSHA1();
        DGLog.d(TAG, "appSHA1: " + appSHA1);

        appSHA256 = fetchAppSHA256();
        DGLog.d(TAG, "appSHA256: " + appSHA256);

        adsConf = fetchAdsConf();
        DGLog.d(TAG, "adsConf: " + adsConf);

        // An empty key only produces a warning and is still stored, so getStorageKey returns it as
        // is.
        storageKey = fetchStorageKey();
        if (storageKey != null && !storageKey.isEmpty()) {
            // Only note that a key is configured; no part of it is logged
            DGLog.d(TAG, "storageKey: ****");
        } else {
            DGLog.w(TAG, "LD_STORAGE_KEY 未配置，存储加密已禁用");
        }
    }

    private static String fetchAppName() {
        try {
            Activity act = getActivity();
            if (act == null) return "";
            PackageManager packageManager = act.getPackageManager();
            ApplicationInfo applicationInfo = act.getApplicationInfo();
            // getApplicationLabel returns a CharSequence, and String.valueOf turns it into a
            // String.
            return String.valueOf(packageManager.getApplicationLabel(applicationInfo));
        } catch (Exception e) {
            DGLog.e(TAG, "fetchAppName 异常: " + e.getMessage());
            return "";
        }
    }

    private static String fetchPackageName() {
        Activity act = getActivity();
        if (act != null) return act.getPackageName();
        return "";
    }

    /**
     * Falls back to "1.0.0", the same as the field's initial value, when there is no activity or
     * the lookup throws.
     */
    private static String fetchVersionName(String packageName) {
        try {
            Activity act = getActivity();
            if (act == null) return "1.0.0";
            PackageInfo packageInfo = act.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            DGLog.e(TAG, "fetchVersionName 异常: " + e.getMessage());
            return "1.0.0";
        }
    }

    /**
     * The fallback here is 1 while the field starts at 0, so getVersionCode reads 0 only when
     * initAppInfo has not filled the field.
     */
    private static int fetchVersionCode(String packageName) {
        try {
            Activity act = getActivity();
            if (act == null) return 1;
            PackageInfo packageInfo = act.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            DGLog.e(TAG, "fetchVersionCode 异常: " + e.getMessage());
            return 1;
        }
    }

    /**
     * Each fingerprint fetch looks up the package name again rather than reading the cached field.
     * It yields the first signer's digest as lowercase hex, or "" when no signature is found.
     */
    private static String fetchAppMD5() {
        Activity act = getActivity();
        if (act == null) return "";

        String packageName = fetchPackageName();

        String signInfo = DGAppSigning.getFirstSignInfo(act, packageName, DGAppSigning.TYPE_MD5);

        return signInfo;
    }

    private static String fetchAppSHA1() {

        Activity act = getActivity();
        if (act == null) return "";

        String packageName = fetchPackageName();

        String signInfo = DGAppSigning.getFirstSignInfo(act, packageName, DGAppSigning.TYPE_SHA1);

        return signInfo;
    }

    private static String fetchAppSHA256() {

        Activity act = getActivity();
        if (act == null) return "";

        String packageName = fetchPackageName();

        String signInfo = DGAppSigning.getFirstSignInfo(act, packageName, DGAppSigning.TYPE_SHA256);

        return signInfo;
    }

    /**
     * Reads LD_CHANNELID from the application meta-data. Bundle.get returns whatever type the
     * manifest value was parsed to, so toString turns a number into text; for example, 1001 stored
     * as an Integer comes back as "1001".
     */
    private static String fetchChannelId() {

        try {

            Activity act = getActivity();
            if (act == null) return "";
            PackageManager pm = act.getPackageManager();

            ApplicationInfo info = pm.getApplicationInfo(fetchPackageName(), PackageManager.GET_META_DATA);

            String channelId = "";
            Bundle metaData = info.metaData;
            if (null != metaData) {
                Object value = metaData.get("LD_CHANNELID");
                if (null != value) {
                    channelId = value.toString();
                }
            }

            DGLog.d(TAG, "LD_CHANNELID: " + channelId);
            return channelId;

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
            DGLog.e(TAG, "fetchChannelId 异常: " + e.getMessage());
        }

        // Reached only after a NameNotFoundException; other exceptions are not caught in this
        // method and propagate to initAppInfo.
        return "";
    }

    /**
     * Same meta-data lookup as fetchChannelId, for the LD_ADS_CONF entry.
     */
    private static String fetchAdsConf() {

        try {

            Activity act = getActivity();
            if (act == null) return "";
            PackageManager pm = act.getPackageManager();

            ApplicationInfo info = pm.getApplicationInfo(fetchPackageName(), PackageManager.GET_META_DATA);

            String adsConf = "";
            Bundle metaData = info.metaData;
            if (null != metaData) {
                Object value = metaData.get("LD_ADS_CONF");
                if (null != value) {
                    adsConf = value.toString();
                }
            }

            DGLog.d(TAG, "LD_ADS_CONF: " + adsConf);
            return adsConf;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            DGLog.e(TAG, "fetchAdsConf 异常: " + e.getMessage());
        }

        return "";
    }

    /**
     * Same lookup for LD_STORAGE_KEY, but unlike the other two fetches it does not log the value
     * it finds.
     */
    private static String fetchStorageKey() {

        try {

            Activity act = getActivity();
            if (act == null) return "";
            PackageManager pm = act.getPackageManager();

            ApplicationInfo info = pm.getApplicationInfo(fetchPackageName(), PackageManager.GET_META_DATA);

            String key = "";
            Bundle metaData = info.metaData;
            if (null != metaData) {
                Object value = metaData.get("LD_STORAGE_KEY");
                if (null != value) {
                    key = value.toString();
                }
            }

            return key;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            DGLog.e(TAG, "fetchStorageKey 异常: " + e.getMessage());
        }

        return "";
    }

    /**
     * The getters only read the cached statics and never trigger a fetch, so they reflect the last
     * initAppInfo run.
     */
    public static String getAppName() { return appName; }
    public static String getPackageName() { return packageName; }
    public static String getVersionName() { return versionName; }
    public static int getVersionCode() { return versionCode; }
    public static String getChannelId() { return channelId; }
    public static String getAppMD5() { return appMD5; }
    public static String getAppSHA1() { return appSHA1; }
    public static String getAppSHA256() { return appSHA256; }
    public static String getAdsConf() { return adsConf; }
    public static String getStorageKey() { return storageKey; }

}
