/*
 * Loads and shows a full-screen video ad through an ad SDK that is reached only by reflection, so
 * this class has no compile-time dependency on that SDK. loadAd builds an ad slot, gets a loader
 * from the SDK's ad manager and passes it a proxy listener. That listener stores the delivered ad
 * in mInterstitialAd and sets mIsReady. showAd needs both to be set, attaches a second proxy for
 * show-time events, and displays the ad. onAdClose or destroy clears both, so another loadAd must
 * run before the next show. Every outcome is passed on to the base class's onInterstitial
 * callbacks.
 */
package com.sdk.adv.ads.Toutiao;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.sdk.DGLog;
import com.sdk.adv.base.DGInterstitialAd;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 穿山甲插全屏广告实现
 */
public class DGToutiaoInterstitial extends DGInterstitialAd {

    private static final String TAG = "DGToutiaoInterstitial";

    /**
     * Holds the ad object handed over by the SDK's load callback. It is null until a load succeeds
     * and becomes null again after close or destroy. Its type is known only at run time, so every
     * call on it goes through reflection.
     */
    private Object mInterstitialAd;

    public DGToutiaoInterstitial(String slotID, Activity activity) {
        super(slotID, activity);
    }

    @Override
    public void loadAd() {
        // Without an activity there is no Context for createAdNative and no screen size, so the
        // load fails at once with code -1.
        Activity activity = getActivity();
        if (activity == null) {
            DGLog.e(TAG, "loadAd: activity 为 null");
            onInterstitialLoadFail(-1, "activity is null");
            return;
        }

        try {
            // 通过反射获取 TTAdConstant 朝向参数
            Class<?> adConstantClass = Class.forName("com.bytedance.sdk.openadsdk.TTAdConstant");
            int orientation;
            // An mOrientation of 1 selects the SDK's VERTICAL constant, and any other value
            // selects HORIZONTAL; for example, 2 reads HORIZONTAL. If the field cannot be read,
            // the raw mOrientation number is passed to setOrientation instead.
            try {
                String orientationField = (mOrientation == 1)
                        ? "VERTICAL" : "HORIZONTAL";
                java.lang.reflect.Field field = adConstantClass.getField(orientationField);
                orientation = field.getInt(null);
            } catch (Exception e) {
                orientation = mOrientation;
            }

            // 通过反射构建 AdSlot
            Class<?> AdSlotClass = Class.forName("com.bytedance.sdk.openadsdk.AdSlot");
            Class<?> AdSlotBuilderClass = Class.forName("com.bytedance.sdk.openadsdk.AdSlot$Builder");
            Object adSlotBuilder = AdSlotBuilderClass.getConstructor().newInstance();

            // setCodeId
            Method setCodeId = AdSlotBuilderClass.getMethod("setCodeId", String.class);
            // Each builder setter returns a builder, so the result is reassigned to keep chaining
            // on whatever object the SDK returns.
            adSlotBuilder = setCodeId.invoke(adSlotBuilder, mAdId);

            // setOrientation
            Method setOrientation = AdSlotBuilderClass.getMethod("setOrientation", int.class);
            adSlotBuilder = setOrientation.invoke(adSlotBuilder, orientation);

            // setExpressViewAcceptedSize（全屏广告尺寸最大化）
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            // The accepted size is the full screen in pixels; for example, a 1080x2340 display
            // passes 1080f and 2340f.
            Method setExpressSize = adSlotBuilder.getClass().getMethod("setExpressViewAcceptedSize",
                    float.class, float.class);
            adSlotBuilder = setExpressSize.invoke(adSlotBuilder, (float) dm.widthPixels, (float) dm.heightPixels);

            // setExtraObject — 显示底层 SDK 错误信息
            try {
                // This setting is optional. If this SDK lacks setExtraObject, or the call throws,
                // the load goes on without it.
                Method setExtra = adSlotBuilder.getClass().getMethod("setExtraObject", String.class, Object.class);
                adSlotBuilder = setExtra.invoke(adSlotBuilder, "show_adn_load_error_detail", true);
            } catch (Exception ignored) {}

            // build
            Method build = AdSlotBuilderClass.getMethod("build");
            Object adSlot = build.invoke(adSlotBuilder);

            // 通过反射获取 TTAdSdk 和 createAdNative
            Class<?> TTAdSdkClass = Class.forName("com.bytedance.sdk.openadsdk.TTAdSdk");
            // getAdManager is static, so it is invoked with a null receiver.
            Method getAdManager = TTAdSdkClass.getMethod("getAdManager");
            Object ttAdManager = getAdManager.invoke(null);

            Method createAdNative = ttAdManager.getClass().getMethod("createAdNative", Context.class);
            Object ttAdNative = createAdNative.invoke(ttAdManager, activity);

            // The load result is not returned by this call. It arrives later through the callbacks
            // of the proxy listener built below.
            Class<?> FullScreenListenerClass = Class.forName("com.bytedance.sdk.openadsdk.TTAdNative$FullScreenVideoAdListener");
            Method loadFullScreen = ttAdNative.getClass().getMethod("loadFullScreenVideoAd", AdSlotClass, FullScreenListenerClass);
            // 创建 FullScreenVideoAdListener 代理
            Object fullScreenAdListener = createFullScreenListener();
            loadFullScreen.invoke(ttAdNative, adSlot, fullScreenAdListener);

        } catch (NoClassDefFoundError e) {
            // If the SDK is absent, Class.forName throws ClassNotFoundException, which the generic
            // branch below reports with its message. This branch covers SDK classes that are found
            // but fail to link.
            DGLog.e(TAG, "穿山甲 SDK 未引入: " + e.getMessage());
            mIsReady = false;
            onInterstitialLoadFail(-1, "SDK not found");
        } catch (Exception e) {
            DGLog.e(TAG, "插全屏广告加载异常: " + e.getMessage());
            mIsReady = false;
            onInterstitialLoadFail(-1, e.getMessage());
        }
    }

    @Override
    public void showAd() {
        // Both the stored ad and mIsReady are required. onAdClose and destroy clear them, so a
        // closed ad cannot be shown again.
        if (mInterstitialAd == null || !mIsReady) {
            DGLog.w(TAG, "showAd: 广告未就绪");
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            DGLog.e(TAG, "showAd: activity 为 null");
            return;
        }

        try {
            // 创建 FullScreenVideoAdInteractionListener 代理并设置
            Class<?> InteractionListenerClass = Class.forName("com.bytedance.sdk.openadsdk.TTFullScreenVideoAd$FullScreenVideoAdInteractionListener");
            // The interaction listener is attached before showFullScreenVideoAd so that show,
            // click and close events reach the base callbacks. The lambda calls this object's
            // methods, so it keeps this object reachable for as long as the SDK holds the
            // listener. Method names not listed in the switch are ignored.
            Object listener = Proxy.newProxyInstance(
                InteractionListenerClass.getClassLoader(),
                new Class[]{InteractionListenerClass},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "onAdShow":
                            DGLog.d(TAG, "插全屏广告展示");
                            onInterstitialShow();
                            break;
                        case "onAdVideoBarClick":
                            DGLog.d(TAG, "插全屏广告点击");
                            onInterstitialClick();
                            break;
                        // Closing ends this ad's life: the reference and readiness are dropped, so
                        // only a new successful load lets showAd proceed.
                        case "onAdClose":
                            DGLog.d(TAG, "插全屏广告关闭");
                            mIsReady = false;
                            mInterstitialAd = null;
                            onInterstitialClose();
                            break;
                        case "onVideoComplete":
                            DGLog.d(TAG, "插全屏广告视频播放完成");
                            onInterstitialVideoComplete();
                            break;
                        case "onSkippedVideo":
                            DGLog.d(TAG, "插全屏广告视频跳过");
                            onInterstitialSkipped();
                            break;
                    }
                    return null;
                }
            );

            Method setListener = mInterstitialAd.getClass().getMethod("setFullScreenVideoAdInteractionListener", InteractionListenerClass);
            setListener.invoke(mInterstitialAd, listener);

            // showFullScreenVideoAd
            Method showFullScreen = mInterstitialAd.getClass().getMethod("showFullScreenVideoAd", Activity.class);
            showFullScreen.invoke(mInterstitialAd, activity);

        } catch (Exception e) {
            // A failure while showing ends this ad as a close does, so the caller is not left
            // waiting and the next show loads again.
            DGLog.e(TAG, "showAd 异常: " + e.getMessage());
            onInterstitialClose();
        }
    }

    @Override
    public void destroy() {
        // The SDK's own destroy is asked to release the ad. A failure there is logged at debug
        // level, and the reference is still dropped.
        if (mInterstitialAd != null) {
            try {
                Method destroy = mInterstitialAd.getClass().getMethod("destroy");
                destroy.invoke(mInterstitialAd);
            } catch (Exception e) {
                DGLog.d(TAG, "destroy interstitial ad failed: " + e.getMessage());
            }
            mInterstitialAd = null;
        }
        // Readiness is reset even when no ad was held.
        mIsReady = false;
    }

    /**
     * 创建穿山甲 FullScreenVideoAdListener 的动态代理
     */
    private Object createFullScreenListener() {
        // Builds the load listener as a dynamic proxy, because its interface exists only in the
        // SDK and is loaded through that interface's own class loader. If this fails, the method
        // reports a load failure with code -1 itself and returns null.
        try {
            Class<?> FullScreenListenerClass = Class.forName("com.bytedance.sdk.openadsdk.TTAdNative$FullScreenVideoAdListener");

            return Proxy.newProxyInstance(
                FullScreenListenerClass.getClassLoader(),
                new Class[]{FullScreenListenerClass},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        // Both the load and the cached callbacks take this path. The first stores
                        // args[0] as the ad when it is present, sets readiness and reports
                        // success; the second finds the ad stored and is skipped.
                        case "onFullScreenVideoAdLoad":
                        case "onFullScreenVideoCached":
                            if (mInterstitialAd != null) break;
                            if (args != null && args.length > 0) {
                                mInterstitialAd = args[0];
                            }
                            DGLog.d(TAG, "插全屏广告缓存成功");
                            mIsReady = true;
                            onInterstitialLoadSuccess();
                            break;
                        // This callback is received and ignored.
                        case "onFullScreenVideoCached2":
                            break;
                        // The code and message default to -1 and "unknown" when an argument is
                        // missing or of another type. For example, args {3, null} reports code 3
                        // with "unknown".
                        case "onError":
                            int code = -1;
                            String msg = "unknown";
                            if (args != null && args.length > 0 && args[0] instanceof Integer) code = (Integer) args[0];
                            if (args != null && args.length > 1 && args[1] instanceof String) msg = (String) args[1];
                            DGLog.e(TAG, "插全屏广告加载失败: " + code + ", " + msg);
                            mIsReady = false;
                            onInterstitialLoadFail(code, msg);
                            break;
                    }
                    return null;
                }
            );

        } catch (Exception e) {
            DGLog.e(TAG, "创建 FullScreenVideoAdListener 失败: " + e.getMessage());
            onInterstitialLoadFail(-1, e.getMessage());
            return null;
        }
    }
}
