/*
 * Starts the TTAdSdk and GDTAdSdk ad libraries entirely through reflection and dynamic proxies,
 * then creates splash, reward, interstitial and banner ad objects for this channel. initSdk builds
 * a TTAdConfig from the values already parsed by DGAdConfig, calls TTAdSdk.init, starts GDTAdSdk,
 * and then calls TTAdSdk.start with a proxied callback that sets mSdkInited. Failures to build or
 * invoke are reported to mListener right away; success arrives later through the start callback. A
 * proxied TTCustomController makes the library's device-data permission checks follow
 * DGSdk.isPrivacyPolicyAccepted().
 */
package com.sdk.adv.ads.Toutiao;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.sdk.DGLog;
import com.sdk.DGSdk;
import com.sdk.adv.DGAdConfig;
import com.sdk.adv.DGAdConst;
import com.sdk.adv.base.DGAdBase;
import com.sdk.adv.base.DGBannerAd;
import com.sdk.adv.base.DGInterstitialAd;
import com.sdk.adv.base.DGRewardAd;
import com.sdk.adv.base.DGSplashAd;
import com.utils.app.DGAppInfo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 穿山甲（TTAdSdk）广告适配器。
 *
 * 所有穿山甲 / 广点通 SDK 类的 API 调用通过 Class.forName() + 反射实现，
 * SDK 未引入时不会导致崩溃。
 *
 * SDK 初始化流程：
 * <ol>
 *   <li>TTAdSdk.init() → 使用反射构造的 TTAdConfig</li>
 *   <li>GDTAdSdk.initWithoutStart() → 广点通初始化并启动</li>
 *   <li>TTAdSdk.start(TTAdSdk.Callback) → 回调通知初始化结果</li>
 * </ol>
 */
public class DGToutiaoAdapter extends DGAdBase {

    private static final String TAG = "DGToutiaoAdapter";

    // ------------------------------------------------------------------ 构造
    public DGToutiaoAdapter() {
        // Marks this adapter as the "Toutiao" channel, the same node name that DGAdConfig reads
        // from the JSON.
        mChannelName = DGAdConst.CHANNEL_TOUTIAO;
    }

    // ------------------------------------------------------------------ 钩子

    @Override
    public void initSdk(Activity activity) {
        // Every library call below receives this application context rather than the Activity
        // itself.
        Context ctx = activity.getApplicationContext();

        // Step 1：构造 TTAdConfig（穿山甲 SDK）
        Object ttAdConfig = buildConfig(ctx);
        // buildConfig returns null both when the library classes are missing and when any builder
        // call fails, so both cases are reported with code -1 and nothing more runs.
        if (ttAdConfig == null) {
            // SDK 未引入（反射失败），上报失败回调
            DGLog.e(TAG, "穿山甲 SDK 未引入，TTAdConfig 构建失败");
            if (mListener != null) {
                mListener.onSdkInitFail(-1, "TTAdConfig is null, SDK not included");
            }
            return;
        }

        // Step 2：TTAdSdk.init()
        try {
            Class<?> ttAdSdkClass = Class.forName("com.bytedance.sdk.openadsdk.TTAdSdk");
            Class<?> ttAdConfigClass = Class.forName("com.bytedance.sdk.openadsdk.TTAdConfig");
            // Static methods are invoked with a null receiver; init has to come before start, and
            // GDTAdSdk is brought up between the two.
            ttAdSdkClass.getMethod("init", Context.class, ttAdConfigClass)
                .invoke(null, ctx, ttAdConfig);

            // Step 2.5：广点通初始化（GDTAdSdk.initWithoutStart）
            initGdtSdk(ctx);

            // Step 3：启动 SDK，回调通知结果
            Class<?> callbackClass = Class.forName("com.bytedance.sdk.openadsdk.TTAdSdk$Callback");
            // The proxy implements TTAdSdk.Callback and handles only success and fail; any other
            // method returns null.
            Object callback = Proxy.newProxyInstance(
                callbackClass.getClassLoader(),
                new Class[]{callbackClass},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        String methodName = method.getName();
                        if ("success".equals(methodName)) {
                            // mSdkInited is set only in this callback, so it stays false until the
                            // library reports success asynchronously.
                            mSdkInited = true;
                            DGLog.d(TAG, "init success");
                            if (mListener != null) mListener.onSdkInitSuccess();
                        } else if ("fail".equals(methodName)) {
                            mSdkInited = false;
                            // Arguments are type-checked before the cast: (4000, "msg") reports
                            // code 4000 and "msg", while missing or differently typed arguments
                            // fall back to -1 and "unknown".
                            int code = (args != null && args.length > 0 && args[0] instanceof Integer)
                                ? (int) args[0] : -1;
                            String msg = (args != null && args.length > 1 && args[1] instanceof String)
                                ? (String) args[1] : "unknown";
                            DGLog.e(TAG, "init fail: " + code + ", " + msg);
                            if (mListener != null) mListener.onSdkInitFail(code, msg);
                        }
                        return null;
                    }
                });
            // start is what later fires the callback; the init result never comes back as a return
            // value.
            ttAdSdkClass.getMethod("start", callbackClass).invoke(null, callback);

        } catch (NoClassDefFoundError e) {
            // NoClassDefFoundError is an Error rather than an Exception, so it needs its own
            // catch; ClassNotFoundException from Class.forName lands in the second catch, and both
            // report code -1.
            DGLog.e(TAG, "穿山甲 SDK 类未找到: " + e.getMessage());
            if (mListener != null) mListener.onSdkInitFail(-1, "SDK class not found");
        } catch (Exception e) {
            DGLog.e(TAG, "穿山甲 SDK 初始化异常: " + e.getMessage());
            // An exception thrown inside an invoked method arrives wrapped in
            // InvocationTargetException, whose message is normally null, so the listener may
            // receive a null message.
            if (mListener != null) mListener.onSdkInitFail(-1, e.getMessage());
        }
    }

    // ── SDK 初始化私有辅助方法 ──────────────────────────────────────────

    /**
     * 构造穿山甲 TTAdConfig。
     * 未配置时 appId 为空字符串。
     *
     * @return TTAdConfig 实例，构造失败返回 null
     */
    private Object buildConfig(Context ctx) {
        try {
            // If DGAdConfig.init has not run, appId is the empty string, and the library is still
            // initialised with it.
            DGAdConfig.AdChannelConf conf = DGAdConfig.getInstance().getToutiaoConf();
            String appId = conf != null ? conf.appId : "";
            String appName = DGAppInfo.getAppName();

            // 使用反射调用 TTAdConfig.Builder
            Class<?> builderClass = Class.forName("com.bytedance.sdk.openadsdk.TTAdConfig$Builder");
            Object builder = builderClass.getConstructor().newInstance();

            // Each builder method returns the builder, so the result is reassigned and the chain
            // continues on the returned object.
            builder = builderClass.getMethod("appId", String.class).invoke(builder, appId);
            builder = builderClass.getMethod("appName", String.class).invoke(builder, appName);

            // 尝试调用 useMediation，SDK 不支持时跳过
            try {
                // Only a missing useMediation method is tolerated; a failure in any other builder
                // call goes to the outer catch and makes the whole config null.
                builder = builderClass.getMethod("useMediation", boolean.class).invoke(builder, true);
            } catch (NoSuchMethodException e) {
                DGLog.d(TAG, "SDK version does not support useMediation, skip");
            }

            builder = builderClass.getMethod("debug", boolean.class).invoke(builder, mIsDebug);
            DGLog.d(TAG, "buildConfig: debug=" + mIsDebug);
            // themeStatus 0 and supportMultiProcess true are fixed here and do not come from the
            // JSON.
            builder = builderClass.getMethod("themeStatus", int.class).invoke(builder, 0);
            builder = builderClass.getMethod("supportMultiProcess", boolean.class).invoke(builder, true);

            // 设置自定义合规配置
            Object customController = buildCustomController();
            // A null controller only drops the privacy hook; the config is still built without it.
            if (customController != null) {
                // The parameter type is loaded by name because getMethod needs the exact
                // TTCustomController type to find the setter.
                builder = builderClass.getMethod("customController", Class.forName("com.bytedance.sdk.openadsdk.TTCustomController"))
                    .invoke(builder, customController);
            }

            DGLog.d(TAG, "buildConfig: appId=" + appId + ", appName=" + appName + ", useMediation=true");
            // build() produces the TTAdConfig that initSdk passes to TTAdSdk.init.
            return builderClass.getMethod("build").invoke(builder);

        } catch (NoClassDefFoundError e) {
            DGLog.w(TAG, "穿山甲 SDK 未引入: " + e.getMessage());
            return null;
        } catch (Exception e) {
            DGLog.e(TAG, "buildConfig 构建失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 构造自定义合规控制器（TTCustomController）。
     * <p>通过动态代理拦截 SDK 的隐私权限请求，根据当前隐私政策授权状态返回是否允许。
     * <p>若穿山甲 SDK 未集成或构造失败，返回 null，不影响正常初始化流程。
     *
     * @return TTCustomController 代理实例，构造失败返回 null
     */
    private Object buildCustomController() {
        try {
            final Class<?> controllerClass = Class.forName("com.bytedance.sdk.openadsdk.TTCustomController");
            final Class<?> mediationPrivacyClass = Class.forName("com.bytedance.sdk.openadsdk.TTCustomController$MediationPrivacyConfig");

            // Each permission query reads DGSdk.isPrivacyPolicyAccepted() at the moment of the
            // call, so a later acceptance takes effect on the next query without rebuilding the
            // controller.
            return Proxy.newProxyInstance(
                controllerClass.getClassLoader(),
                new Class[]{controllerClass},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String methodName = method.getName();
                        boolean privacyOk = DGSdk.isPrivacyPolicyAccepted();
                        // The Android ID, phone state, external write, Wi-Fi state and location
                        // queries each return the privacy flag and log a warning when it is false.
                        switch (methodName) {
                            case "isCanUseAndroidId":
                                if (!privacyOk) DGLog.w(TAG,
                                    "[合规拦截] 穿山甲SDK请求Android ID权限 - 用户未同意隐私政策");
                                return privacyOk;
                            case "isCanUsePhoneState":
                                if (!privacyOk) DGLog.w(TAG,
                                    "[合规拦截] 穿山甲SDK请求手机信息权限 - 用户未同意隐私政策");
                                return privacyOk;
                            case "isCanUseWriteExternal":
                                if (!privacyOk) DGLog.w(TAG,
                                    "[合规拦截] 穿山甲SDK请求存储权限 - 用户未同意隐私政策");
                                return privacyOk;
                            case "isCanUseWifiState":
                                if (!privacyOk) DGLog.w(TAG,
                                    "[合规拦截] 穿山甲SDK请求WiFi状态权限 - 用户未同意隐私政策");
                                return privacyOk;
                            // Builds a new nested proxy on every call; it answers false to both
                            // isLimitPersonalAds and isProgrammaticRecommend, whatever the privacy
                            // flag is.
                            case "getMediationPrivacyConfig":
                                // 返回 MediationPrivacyConfig 代理，isLimitPersonalAds 与 isProgrammaticRecommend 均返回 false
                                return Proxy.newProxyInstance(
                                    mediationPrivacyClass.getClassLoader(),
                                    new Class[]{mediationPrivacyClass},
                                    new InvocationHandler() {
                                        @Override
                                        public Object invoke(Object proxy2, Method method2, Object[] args2) {
                                            String n = method2.getName();
                                            if ("isLimitPersonalAds".equals(n)) {
                                                return false;
                                            }
                                            if ("isProgrammaticRecommend".equals(n)) {
                                                return false;
                                            }
                                            return null;
                                        }
                                    });
                            case "isCanUseLocation":
                                if (!privacyOk) DGLog.w(TAG,
                                    "[合规拦截] 穿山甲SDK请求位置权限 - 用户未同意隐私政策");
                                return privacyOk;
                            default:
                                return null;
                        }
                    }
                });
        } catch (NoClassDefFoundError e) {
            DGLog.w(TAG, "TTCustomController 类未找到，跳过隐私合规配置");
            return null;
        } catch (Exception e) {
            DGLog.w(TAG, "buildCustomController 失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 初始化并启动广点通 SDK（GDTAdSdk.initWithoutStart + start）。
     * <p>AppId 取自 DGAdConfig.getGdtAppId()。
     *
     * @param ctx  ApplicationContext
     */
    private void initGdtSdk(Context ctx) {
        // Every failure in this method is logged as a warning and swallowed, so initSdk still goes
        // on to TTAdSdk.start.
        try {
            Class<?> gdtSdkClass = Class.forName("com.qq.e.comm.managers.GDTAdSdk");
            // Uses the same appId as TTAdSdk, read through getGdtAppId.
            String gdtAppId = DGAdConfig.getInstance().getGdtAppId();
            DGLog.d(TAG, "initGdtSdk: appId=" + gdtAppId);

            Method initMethod = gdtSdkClass.getMethod("initWithoutStart", Context.class, String.class);
            // initWithoutStart only passes in the appId; the library starts only when start is
            // called below.
            initMethod.invoke(null, ctx, gdtAppId);

            // 启动广点通 SDK
            Class<?> listenerClass = Class.forName("com.qq.e.comm.managers.GDTAdSdk$OnStartListener");
            // The listener only logs: a GDTAdSdk start failure is not reported to mListener and
            // does not change mSdkInited.
            Object listener = Proxy.newProxyInstance(
                listenerClass.getClassLoader(),
                new Class[]{listenerClass},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        String methodName = method.getName();
                        if ("onStartSuccess".equals(methodName)) {
                            DGLog.d(TAG, "GDT SDK start success");
                        } else if ("onStartFailed".equals(methodName)) {
                            // The first argument is turned into text whatever its type, so an
                            // exception object is logged as its toString output.
                            String errorMsg = (args != null && args.length > 0) ? String.valueOf(args[0]) : "unknown";
                            DGLog.w(TAG, "GDT SDK start failed: " + errorMsg);
                        }
                        return null;
                    }
                });
            Method startMethod = gdtSdkClass.getMethod("start", listenerClass);
            startMethod.invoke(null, listener);

        } catch (NoClassDefFoundError e) {
            DGLog.w(TAG, "GDT SDK 未引入，跳过初始化");
        } catch (Exception e) {
            DGLog.w(TAG, "GDT SDK 初始化异常: " + e.getMessage());
        }
    }

    @Override
    public DGSplashAd createSplashAd(String rid) {
        // Each factory passes the rid and the Activity from getActivity() to the matching
        // DGToutiao ad class; none of them checks mSdkInited first.
        return new DGToutiaoSplash(rid, getActivity());
    }

    @Override
    public DGRewardAd createRewardAd(String rid) {
        return new DGToutiaoReward(rid, getActivity());
    }

    @Override
    public DGInterstitialAd createInterstitialAd(String rid) {
        return new DGToutiaoInterstitial(rid, getActivity());
    }

    @Override
    public DGBannerAd createBannerAd(String rid, View bannerContainer) {
        // The banner also receives bannerContainer, passed through unchanged.
        return new DGToutiaoBanner(rid, getActivity(), bannerContainer);
    }
}
