/*
 * Forwards ad requests and Activity lifecycle events to the DGAdManager singleton and keeps no
 * state of its own. The two setup methods get the current Activity from DGSdk.getView(); when it
 * is null they log a warning and skip the call. Every other method forwards without any checks.
 * onActivityResult and onRequestPermissionsResult do nothing.
 */
package com.sdk.adv;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.sdk.DGLog;
import com.sdk.DGSdk;

/**
 * 广告 SDK 外观类（DGAdManager 的轻量封装）。
 */
public class DGAdvSdk {

    private static final String TAG = "DGAdvSdk";
    private static DGAdvSdk sInstance;

    private DGAdvSdk() {}

    /**
     * Creates the instance lazily; the second null check under the lock keeps two racing threads
     * from both constructing it.
     */
    public static DGAdvSdk getInstance() {
        if (sInstance == null) {
            synchronized (DGAdvSdk.class) {
                if (sInstance == null) {
                    sInstance = new DGAdvSdk();
                }
            }
        }
        return sInstance;
    }

    /** 关闭横幅 Banner */
    public void closeBanner() {
        DGAdManager.getInstance().hideBannerAd();
    }

    /** 初始化广告 SDK。 */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void initAd() {
        // If no Activity is available yet, this only logs a warning and never retries, so the call
        // must be made again once DGSdk has one.
        Activity activity = DGSdk.getInstance().getView();
        if (activity != null) {
            DGAdManager.getInstance().initAd(activity);
            DGLog.d(TAG, "initAd done");
        } else {
            DGLog.w(TAG, "initAd: activity is null");
        }
    }

    /**
     * 初始化 Banner 布局容器。
     */
    public void initDisplayLayout() {
        Activity activity = DGSdk.getInstance().getView();
        if (activity != null) {
            DGAdManager.getInstance().initDisplayLayout(activity);
            DGLog.d(TAG, "initDisplayLayout done");
        } else {
            DGLog.w(TAG, "initDisplayLayout: activity is null");
        }
    }

    /** 预加载激励视频广告（由 DGAdManager 负责） */
    public void loadVideoAd() {
        DGAdManager.getInstance().loadRewardAd();
    }

    /** 设置调试模式 */
    public void setDebug(boolean debug) {
        DGAdManager.getInstance().setDebug(debug);
    }

    /**
     * 显示横幅 Banner 广告。
     */
    public void showBanner() {
        DGAdManager.getInstance().showBannerAd();
    }

    /** 展示激励视频广告 */
    public void showVideoAd() {
        DGAdManager.getInstance().showRewardAd();
    }

    // ── Activity 生命周期接口 ─────────────────────────────────────────────

    /** Activity onStart 回调，转发给广告管理器 */
    public void onStart() {
        // Each lifecycle method passes straight through, so DGAdManager sees these events only if
        // the host Activity calls them from its own matching callbacks.
        DGAdManager.getInstance().onStart();
    }

    /** Activity onResume 回调，转发给广告管理器 */
    public void onResume() {
        DGAdManager.getInstance().onResume();
    }

    /** Activity onPause 回调，转发给广告管理器 */
    public void onPause() {
        DGAdManager.getInstance().onPause();
    }

    /** Activity onStop 回调，转发给广告管理器 */
    public void onStop() {
        DGAdManager.getInstance().onStop();
    }

    /** Activity onDestroy 回调，转发给广告管理器 */
    public void onDestroy() {
        DGAdManager.getInstance().onDestroy();
    }

    /** Activity onActivityResult 回调 */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    /** Activity onRequestPermissionsResult 回调 */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
}
