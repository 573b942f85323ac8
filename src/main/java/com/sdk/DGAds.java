/*
 * Static pass-through for the ad layer: every method except requestAdPermissions forwards its call
 * and arguments unchanged to the object from DGAdvSdk.getInstance(), and requestAdPermissions goes
 * to DGDevice instead. Nothing here checks state or enforces call order, so the host must call
 * init, load and lifecycle methods at the right moments itself.
 */
package com.sdk;

import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.sdk.adv.DGAdvSdk;
import com.utils.device.DGDevice;

/**
 * 广告服务统一门面：对 DGAdvSdk 的简单转发，
 * 游戏端只关心 showBannerAd / showVideoAd 等接口。
 */
public class DGAds {

    /**
     * 统一广告初始化入口。
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static void initAd() {
        // RequiresApi is only a lint hint and performs no runtime version check, so callers on
        // older devices must guard this call themselves.
        DGAdvSdk.getInstance().initAd();
    }

    /**
     * 预加载激励广告
     */
    public static void loadVideoAd() {
        DGAdvSdk.getInstance().loadVideoAd();
    }

    /**
     * 请求广告所需权限
     *
     * @param callback 回调函数
     */
    public static void requestAdPermissions(DGDevice.PermissionCallback callback) {
        // The permission request goes through DGDevice, but its results arriving via
        // onRequestPermissionsResult are routed to DGAdvSdk.
        DGDevice.requestAdPermissions(callback);
    }

    public static void showBannerAd() {
        DGAdvSdk.getInstance().showBanner();
    }

    public static void closeBannerAd() {
        DGAdvSdk.getInstance().closeBanner();
    }

    /**
     * 播放激励广告
     */
    public static void showVideoAd() {
        DGAdvSdk.getInstance().showVideoAd();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        DGAdvSdk.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public static void onDestroy() {
        DGAdvSdk.getInstance().onDestroy();
    }

    public static void onPause() {
        DGAdvSdk.getInstance().onPause();
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DGAdvSdk.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static void onResume() {
        DGAdvSdk.getInstance().onResume();
    }

    public static void onStart() {
        DGAdvSdk.getInstance().onStart();
    }

    public static void onStop() {
        DGAdvSdk.getInstance().onStop();
    }

}
