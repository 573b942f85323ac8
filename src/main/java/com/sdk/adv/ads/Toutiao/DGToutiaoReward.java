/*
 * Loads and shows a rewarded video ad through an ad SDK that is reached only by reflection. It
 * follows the slot-building path of the interstitial and adds null checks on lookups and results.
 * Load and show events reach this object through two static InvocationHandler classes that hold it
 * by WeakReference, so the SDK's listeners do not keep it alive; events that arrive after it is
 * collected are logged and dropped. The load handler stores the ad in mRewardAd and sets mIsReady.
 * showAd consumes readiness under a lock, and onAdClose or destroy clears the ad. Reward delivery
 * is turned into a flag, an amount and a map for the base class.
 */
package com.sdk.adv.ads.Toutiao;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.sdk.DGLog;
import com.sdk.adv.base.DGRewardAd;
import com.sdk.adv.utils.DGAdvUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * 穿山甲激励视频广告实现
 *
 * 使用 Java 动态代理接收穿山甲广告 SDK 的回调。
 */
public class DGToutiaoReward extends DGRewardAd {

    private static final String TAG = "DGToutiaoReward";

    /**
     * Holds the ad object set by RewardVideoAdListenerProxy when a load succeeds. onAdClose and
     * destroy set it to null, and its methods are only ever called by reflection.
     */
    private Object mRewardAd;

    public DGToutiaoReward(String slotID, Activity activity) {
        super(slotID, activity);
    }

    @Override
    public void loadAd() {
        // Without an activity there is no Context for createAdNative and no screen size, so the
        // load fails at once with code -1.
        Activity activity = getActivity();
        if (activity == null) {
            DGLog.e(TAG, "loadAd: activity 为 null");
            onRewardLoadFail(-1, "activity is null");
            return;
        }

        try {
            // 通过反射获取 TTAdConstant 朝向参数
            Class<?> TTAdConstantClass = Class.forName("com.bytedance.sdk.openadsdk.TTAdConstant");
            int orientation;
            // An mOrientation of 1 reads the SDK's VERTICAL field, and anything else reads
            // HORIZONTAL; for example, 0 gives HORIZONTAL. If the lookup fails, the raw
            // mOrientation value is used unchanged.
            try {
                String orientationField = (mOrientation == 1)
                        ? "VERTICAL" : "HORIZONTAL";
                java.lang.reflect.Field field = TTAdConstantClass.getField(orientationField);
                orientation = field.getInt(null);
            } catch (Exception e) {
                // 使用默认值
                orientation = mOrientation;
            }

            // 通过反射构建 AdSlot
            Class<?> AdSlotClass = Class.forName("com.bytedance.sdk.openadsdk.AdSlot");
            Class<?> AdSlotBuilderClass = Class.forName("com.bytedance.sdk.openadsdk.AdSlot$Builder");

            // The builder is created through its public no-argument constructor. Each setter below
            // returns a builder, which is reassigned so the chain continues on the returned
            // object.
            Object adSlotBuilder = AdSlotBuilderClass.getConstructor().newInstance();

            // setCodeId
            Method setCodeId = AdSlotBuilderClass.getMethod("setCodeId", String.class);
            if (setCodeId != null) {
                adSlotBuilder = setCodeId.invoke(adSlotBuilder, mAdId);
            } else {
                DGLog.e(TAG, "Method setCodeId not found");
                onRewardLoadFail(-1, "Method setCodeId not found");
                return;
            }

            // setOrientation
            Method setOrientation = adSlotBuilder.getClass().getMethod("setOrientation", int.class);
            if (setOrientation != null) {
                adSlotBuilder = setOrientation.invoke(adSlotBuilder, orientation);
            } else {
                DGLog.w(TAG, "Method setOrientation not found, skip");
            }

            // setExpressViewAcceptedSize
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            // The accepted size is the whole screen in pixels; for example, a 720x1600 display
            // passes 720f and 1600f.
            Method setExpressSize = adSlotBuilder.getClass().getMethod("setExpressViewAcceptedSize", float.class, float.class);
            if (setExpressSize != null) {
                adSlotBuilder = setExpressSize.invoke(adSlotBuilder, (float) dm.widthPixels, (float) dm.heightPixels);
            } else {
                DGLog.w(TAG, "Method setExpressViewAcceptedSize not found, skip");
            }

            // setExtraObject — 显示底层 SDK 错误信息
            try {
                // A failure here only logs a warning, and the load carries on without the extra.
                Method setExtra = adSlotBuilder.getClass().getMethod("setExtraObject", String.class, Object.class);
                if (setExtra != null) {
                    adSlotBuilder = setExtra.invoke(adSlotBuilder, "show_adn_load_error_detail", true);
                }
            } catch (Exception e) {
                DGLog.w(TAG, "setExtraObject failed: " + e.getMessage());
                // 非致命错误，继续加载
            }

            // build
            Method build = adSlotBuilder.getClass().getMethod("build");
            if (build == null) {
                DGLog.e(TAG, "Method build not found");
                onRewardLoadFail(-1, "Method build not found");
                return;
            }
            Object adSlot = build.invoke(adSlotBuilder);
            // A null slot ends the load with a code -1 failure instead of passing null to the SDK.
            if (adSlot == null) {
                DGLog.e(TAG, "build() returned null");
                onRewardLoadFail(-1, "build() returned null");
                return;
            }

            // 通过反射获取 TTAdSdk 和 createAdNative
            Class<?> TTAdSdkClass = Class.forName("com.bytedance.sdk.openadsdk.TTAdSdk");
            // getAdManager is static and is invoked with a null receiver. If it returns no
            // manager, the load fails with code -1.
            Method getAdManager = TTAdSdkClass.getMethod("getAdManager");
            if (getAdManager == null) {
                DGLog.e(TAG, "Method getAdManager not found");
                onRewardLoadFail(-1, "Method getAdManager not found");
                return;
            }
            Object ttAdManager = getAdManager.invoke(null);
            if (ttAdManager == null) {
                DGLog.e(TAG, "getAdManager() returned null");
                onRewardLoadFail(-1, "getAdManager() returned null");
                return;
            }

            // The loader is created with the activity as its Context.
            Method createAdNative = ttAdManager.getClass().getMethod("createAdNative", Context.class);
            if (createAdNative == null) {
                DGLog.e(TAG, "Method createAdNative not found");
                onRewardLoadFail(-1, "Method createAdNative not found");
                return;
            }
            Object ttAdNative = createAdNative.invoke(ttAdManager, activity);
            if (ttAdNative == null) {
                DGLog.e(TAG, "createAdNative() returned null");
                onRewardLoadFail(-1, "createAdNative() returned null");
                return;
            }

            // loadRewardVideoAd
            Class<?> RewardListenerClass = Class.forName("com.bytedance.sdk.openadsdk.TTAdNative$RewardVideoAdListener");
            // The lookup uses the exact AdSlot and listener interface types as parameter types.
            // The outcome comes only through the proxy's onRewardVideoAdLoad, onRewardVideoCached
            // or onError.
            Method loadReward = ttAdNative.getClass().getMethod("loadRewardVideoAd", AdSlotClass, RewardListenerClass);
            if (loadReward == null) {
                DGLog.e(TAG, "Method loadRewardVideoAd not found");
                onRewardLoadFail(-1, "Method loadRewardVideoAd not found");
                return;
            }
            // 创建 RewardVideoAdListener 代理
            Object rewardAdListener = createRewardListener();
            // If the proxy could not be built, createRewardListener has already reported the
            // failure and passes null here.
            loadReward.invoke(ttAdNative, adSlot, rewardAdListener);

        } catch (NoClassDefFoundError e) {
            // If the SDK is absent, Class.forName throws ClassNotFoundException, which the generic
            // branch reports with its message. This branch covers SDK classes that are found but
            // fail to link.
            DGLog.e(TAG, "穿山甲 SDK 未引入: " + e.getMessage());
            mIsReady = false;
            onRewardLoadFail(-1, "SDK not found");
        } catch (Exception e) {
            DGLog.e(TAG, "激励视频加载异常: " + e.getMessage());
            mIsReady = false;
            onRewardLoadFail(-1, e.getMessage());
        }
    }

    @Override
    public void showAd() {
        // The readiness check and its reset happen together under this object's lock. Of two
        // showAd calls that synchronize here, only the first goes on to show.
        synchronized (this) {
            // 防止重复展示
            if (mRewardAd == null || !mIsReady) {
                DGLog.w(TAG, "showAd: 广告未就绪");
                return;
            }
            // 立即标记为未就绪，防止在广告展示过程中再次调用 showAd
            mIsReady = false;
        }

        // Readiness is already cleared at this point. Returning here, or failing below, leaves the
        // stored ad unshowable until the next successful load.
        Activity activity = getActivity();
        if (activity == null) {
            DGLog.e(TAG, "showAd: activity 为 null");
            return;
        }

        try {
            // 创建 RewardAdInteractionListener 代理并设置
            Class<?> RewardInteractionListenerClass =
                    Class.forName("com.bytedance.sdk.openadsdk.TTRewardVideoAd$RewardAdInteractionListener");
            // The interaction handler holds this object weakly, so show-time events stop reaching
            // it once it is collected. It is attached before showRewardVideoAd so that onAdShow
            // and later events are delivered to it.
            Object listener = Proxy.newProxyInstance(
                    RewardInteractionListenerClass.getClassLoader(),
                    new Class[]{RewardInteractionListenerClass},
                    new RewardAdInteractionListenerProxy(this));
            Method setListener = mRewardAd.getClass().getMethod("setRewardAdInteractionListener", RewardInteractionListenerClass);
            if (setListener != null) {
                setListener.invoke(mRewardAd, listener);
            } else {
                DGLog.e(TAG, "Method setRewardAdInteractionListener not found");
                return;
            }

            // 展示
            Method showRewardAd = mRewardAd.getClass().getMethod("showRewardVideoAd", Activity.class);
            if (showRewardAd != null) {
                showRewardAd.invoke(mRewardAd, activity);
            } else {
                DGLog.e(TAG, "Method showRewardVideoAd not found");
            }

        } catch (Exception e) {
            // Exceptions while showing are only logged, and no failure callback reports them.
            DGLog.e(TAG, "showAd 异常: " + e.getMessage());
        }
    }

    @Override
    public void destroy() {
        // The SDK's destroy is called on the ad if it exists. A failure is logged at debug level,
        // and the reference is dropped either way.
        if (mRewardAd != null) {
            try {
                Method destroy = mRewardAd.getClass().getMethod("destroy");
                if (destroy != null) {
                    destroy.invoke(mRewardAd);
                }
            } catch (Exception e) {
                DGLog.d(TAG, "destroy reward ad failed: " + e.getMessage());
            }
            mRewardAd = null;
        }
        // Readiness is reset even when no ad was held, and then the base class's cleanup runs.
        mIsReady = false;
        cleanup();
    }

    /**
     * 激励视频加载监听器的 InvocationHandler
     * 使用静态类 + WeakReference 持有外部对象
     */
    public static class RewardVideoAdListenerProxy implements InvocationHandler {

        /**
         * A weak link to the owning ad. The SDK holds the proxy and, through it, this handler, but
         * that does not keep the DGToutiaoReward reachable.
         */
        private final WeakReference<DGToutiaoReward> mOuterRef;

        public RewardVideoAdListenerProxy(DGToutiaoReward outer) {
            mOuterRef = new WeakReference<>(outer);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // A cleared reference means the owner was collected, so the callback is logged and
            // dropped.
            DGToutiaoReward outer = mOuterRef.get();
            if (outer == null) {
                DGLog.w(TAG, "RewardVideoAdListenerProxy: outer is null, skip");
                return null;
            }
            switch (method.getName()) {
                // The first of the load and the cached callbacks stores args[0] when it is
                // present, sets readiness and then reports success; the second finds the ad stored
                // and is skipped, so one load reports once. Because of that order, a success
                // handler that calls showAd finds the ad ready.
                case "onRewardVideoAdLoad":
                case "onRewardVideoCached":
                    if (outer.mRewardAd != null) {
                        break;
                    }
                    // 保存广告对象
                    if (args != null && args.length > 0) {
                        outer.mRewardAd = args[0];
                    }
                    DGLog.d(TAG, "激励视频缓存成功");
                    outer.mIsReady = true;
                    outer.onRewardLoadSuccess();
                    break;
                // This callback is received and ignored.
                case "onRewardVideoCached2":
                    break;
                // The code and message fall back to -1 and "unknown" when an argument is missing
                // or of another type. For example, args {7} reports code 7 with "unknown".
                case "onError":
                    int code = -1;
                    String msg = "unknown";
                    if (args != null && args.length > 0 && args[0] instanceof Integer) {
                        code = (Integer) args[0];
                    }
                    if (args != null && args.length > 1 && args[1] instanceof String) {
                        msg = (String) args[1];
                    }
                    DGLog.e(TAG, "激励视频加载失败: " + code + ", " + msg);
                    outer.mIsReady = false;
                    outer.onRewardLoadFail(code, msg);
                    break;
                // This callback does nothing here. Rewards are reported through the interaction
                // handler's onRewardArrived.
                case "onRewardVerify":
                    break;
            }
            return null;
        }
    }

    /**
     * 创建穿山甲 RewardVideoAdListener 的动态代理
     */
    private Object createRewardListener() {
        // Wraps RewardVideoAdListenerProxy in a proxy of the SDK's load-listener interface, using
        // that interface's own class loader. If this fails, it reports a load failure with code -1
        // and returns null.
        try {
            Class<?> RewardListenerClass =
                    Class.forName("com.bytedance.sdk.openadsdk.TTAdNative$RewardVideoAdListener");
            return Proxy.newProxyInstance(
                    RewardListenerClass.getClassLoader(),
                    new Class[]{RewardListenerClass},
                    new RewardVideoAdListenerProxy(this));
        } catch (Exception e) {
            DGLog.e(TAG, "创建 RewardVideoAdListener 失败: " + e.getMessage());
            onRewardLoadFail(-1, e.getMessage());
            return null;
        }
    }

    /**
     * 激励视频交互监听器的 InvocationHandler
     * 使用静态类 + WeakReference 持有外部对象
     */
    public static class RewardAdInteractionListenerProxy implements InvocationHandler {

        /**
         * A weak link, as in RewardVideoAdListenerProxy, so show-time listeners held by the SDK do
         * not keep the owner alive.
         */
        private final WeakReference<DGToutiaoReward> mOuterRef;

        public RewardAdInteractionListenerProxy(DGToutiaoReward outer) {
            mOuterRef = new WeakReference<>(outer);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            DGToutiaoReward outer = mOuterRef.get();
            if (outer == null) {
                DGLog.w(TAG, "RewardAdInteractionListenerProxy: outer is null, skip");
                return null;
            }
            switch (method.getName()) {
                case "onAdShow":
                    DGLog.d(TAG, "激励视频展示");
                    outer.onRewardShow();
                    break;
                case "onAdVideoBarClick":
                    DGLog.d(TAG, "激励视频点击");
                    outer.onRewardClick();
                    break;
                // Closing drops the ad and readiness before notifying the base class, so only a
                // new successful load lets showAd proceed.
                case "onAdClose":
                    DGLog.d(TAG, "激励视频关闭");
                    outer.mIsReady = false;
                    outer.mRewardAd = null;
                    outer.onRewardClose();
                    break;
                case "onVideoComplete":
                    DGLog.d(TAG, "激励视频播放完成");
                    outer.onRewardVideoComplete();
                    break;
                // Playback errors go to onRewardVideoError and leave mRewardAd and readiness as
                // they are.
                case "onVideoError":
                    DGLog.e(TAG, "激励视频播放错误");
                    outer.onRewardVideoError();
                    break;
                // Reads a flag, an Integer and a Bundle from args[0], args[1] and args[2], which
                // default to false, 0 and null when absent or of another type. The Bundle's
                // entries are copied into a HashMap. For example, args {true, 10, Bundle{k=v}}
                // reports (true, 10, {k=v}), and args {true} reports (true, 0, {}).
                case "onRewardArrived":
                    boolean verify = false;
                    int rewardAmount = 0;
                    Bundle bundle = null;
                    if (args != null && args.length > 0 && args[0] instanceof Boolean) {
                        verify = (Boolean) args[0];
                    }
                    if (args != null && args.length > 1 && args[1] instanceof Integer) {
                        rewardAmount = (Integer) args[1];
                    }
                    if (args != null && args.length > 2 && args[2] instanceof Bundle) {
                        bundle = (Bundle) args[2];
                    }
                    DGLog.d(TAG, "激励视频奖励发放: valid=" + verify);
                    Map<String, Object> params = new HashMap<>();
                    if (bundle != null) {
                        for (String key : bundle.keySet()) {
                            params.put(key, bundle.get(key));
                        }
                    }
                    outer.onRewardArrived(verify, rewardAmount, params);
                    break;
                // Skips go straight to DGAdvUtils.callExternalInterface as "onRewardAdSkip" with
                // an empty argument, not through a base-class callback.
                case "onSkippedVideo":
                    DGLog.d(TAG, "激励视频跳过");
                    DGAdvUtils.callExternalInterface("onRewardAdSkip", "");
                    break;
                // This callback is received and ignored here as well.
                case "onRewardVerify":
                    break;
            }
            return null;
        }
    }
}
