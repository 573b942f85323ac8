/*
 * Loads and shows a splash ad from the ad SDK under com.bytedance.sdk.openadsdk entirely through
 * reflection, so this class has no compile-time dependency on that SDK. loadAd builds an AdSlot,
 * obtains an ad-native object and calls loadSplashAd with a dynamic-proxy listener, preferring the
 * CSJSplashAdListener API and falling back to the older SplashAdListener when that class or method
 * is absent. Listener callbacks store the SDK's ad object in mSplashAd and forward results to the
 * base class's onSplash* hooks. showAd then attaches a show/click/close listener and renders the
 * ad into mSplashContainer. destroy releases the ad and detaches the container, after which showAd
 * returns early.
 */
package com.sdk.adv.ads.Toutiao;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sdk.DGLog;
import com.sdk.adv.base.DGSplashAd;
import com.utils.view.DGViewFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 穿山甲开屏广告实现
 * 使用反射动态加载穿山甲 SDK
 */
public class DGToutiaoSplash extends DGSplashAd {

    /**
     * Log tag used by every DGLog call in this class.
     */
    private static final String TAG = "DGToutiaoSplash";
    
    /**
     * Set by the legacy load callback or the new-API render callback; showAd requires it non-null
     * and destroy clears it.
     */
    private Object mSplashAd; // 开屏广告实例
    /**
     * Either the supplied container itself or a match-parent FrameLayout child added to it; null
     * after destroy.
     */
    private FrameLayout mSplashContainer;

    public DGToutiaoSplash(String adId, Activity activity) {
        // The factory's full-screen container goes to the base class and is read back through
        // mContainer with a FrameLayout cast, so the factory must return a FrameLayout.
        super(adId, activity, DGViewFactory.createFullScreenContainer(activity));
        this.mSplashContainer = (FrameLayout) mContainer;
    }

    public DGToutiaoSplash(String adId, Activity activity, View container) {
        super(adId, activity, container);

        // A FrameLayout is used directly; any other non-null container is cast to ViewGroup, so it
        // must be one, and gets a new FrameLayout child. With a null container the new FrameLayout
        // stays unattached.
        if (container instanceof FrameLayout) {
            mSplashContainer = (FrameLayout) container;
        } else {
            // 创建新的 FrameLayout 作为容器
            mSplashContainer = new FrameLayout(activity);
            if (container != null) {
                ((ViewGroup) container).addView(mSplashContainer,
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT));
            }
        }
    }

    /**
     * 创建 CSJSplashAdListener 监听器（新版 API）
     */
    private Object createSplashListener() {
        // If the new-API listener interface cannot be loaded, a load failure with code -1 is
        // reported and null is returned.
        try {
            Class<?> listenerClass = Class
                    .forName("com.bytedance.sdk.openadsdk.TTAdNative$CSJSplashAdListener");

            return Proxy.newProxyInstance(
                    listenerClass.getClassLoader(),
                    new Class<?>[] { listenerClass },
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            // Only these four callback names are handled; any other method on the
                            // proxy falls through and returns null.
                            switch (method.getName()) {
                                case "onSplashRenderSuccess":
                                    // 渲染成功，保存广告实例
                                    if (args != null && args.length > 0) {
                                        // In the new API the ad object first arrives here, at
                                        // render success, so mSplashAd is still null after load
                                        // success alone.
                                        mSplashAd = args[0];
                                    }
                                    DGLog.d(TAG, "开屏广告渲染成功");
                                    onSplashRenderSuccess();
                                    break;

                                case "onSplashRenderFail":
                                    // The render-failure error object is the second argument; see
                                    // handleSplashRenderFail.
                                    handleSplashRenderFail(args);
                                    break;

                                case "onSplashLoadSuccess":
                                    // 素材加载成功
                                    DGLog.d(TAG, "开屏广告加载成功");
                                    // Load success only means the material arrived; the ad object
                                    // is not stored until render success.
                                    onSplashLoadSuccess();
                                    break;

                                case "onSplashLoadFail":
                                    handleSplashLoadFail(args);
                                    break;
                            }
                            return null;
                        }
                    });
        } catch (Exception e) {
            DGLog.e(TAG, "创建 SplashListener 失败: " + e.getMessage());
            onSplashLoadFail(-1, e.getMessage());
            return null;
        }
    }

    /**
     * 创建旧版 SplashAdListener 监听器（兼容旧版 API）
     */
    private Object createSplashListenerLegacy() {
        try {
            Class<?> listenerClass = Class
                    .forName("com.bytedance.sdk.openadsdk.TTAdNative$SplashAdListener");

            return Proxy.newProxyInstance(
                    listenerClass.getClassLoader(),
                    new Class<?>[] { listenerClass },
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            switch (method.getName()) {
                                case "onError":
                                    // The legacy error callback passes a raw int and String; each
                                    // falls back to -1 or "unknown" when missing or mistyped, e.g.
                                    // args {3, null} gives code 3 and msg "unknown".
                                    int code = (args != null && args.length > 0 && args[0] instanceof Integer)
                                            ? (Integer) args[0]
                                            : -1;
                                    String msg = (args != null && args.length > 1 && args[1] instanceof String)
                                            ? (String) args[1]
                                            : "unknown";
                                    DGLog.e(TAG, "开屏广告加载失败(旧API): " + code + ", " + msg);
                                    onSplashLoadFail(code, msg);
                                    break;

                                case "onTimeout":
                                    DGLog.w(TAG, "开屏广告加载超时(旧API)");
                                    // A timeout becomes a load failure with code -1 and message
                                    // "timeout".
                                    onSplashLoadFail(-1, "timeout");
                                    break;

                                case "onSplashAdLoad":
                                    // 旧版 API：加载成功后保存广告实例并触发展示
                                    if (args != null && args.length > 0) {
                                        mSplashAd = args[0];
                                    }
                                    DGLog.d(TAG, "开屏广告加载成功(旧API)");
                                    // The legacy flow has no separate render step, so right after
                                    // load success the stored ad is shown through showAd.
                                    onSplashLoadSuccess();
                                    // 再触发展示
                                    showAd();
                                    break;
                            }
                            return null;
                        }
                    });
        } catch (Exception e) {
            DGLog.e(TAG, "创建 SplashListener(旧版) 失败: " + e.getMessage());
            onSplashLoadFail(-1, e.getMessage());
            return null;
        }
    }

    /**
     * 处理加载失败回调
     */
    private void handleSplashLoadFail(Object[] args) {
        // Reads code and message from args[0], which may be an Integer, a String or an error
        // object with getCode/getMessage; each read fails on its own and keeps its default.
        // Example: an error object returning 5 and "no fill" gives code=5, msg="no fill"; an
        // Integer 5 gives code=5, msg="unknown", since Integer has no getMessage; a String gives
        // code=-1.
        try {
            int code = -1;
            String msg = "unknown";

            if (args != null && args.length > 0 && args[0] != null) {
                Object errObj = args[0];
                // Try to treat args[0] as CSJAdError-like
                try {
                    if (errObj instanceof Integer) {
                        code = (Integer) errObj;
                    } else {
                        Method getCode = errObj.getClass().getMethod("getCode");
                        if (getCode != null) {
                            // The result is unboxed through an Integer cast; a non-Integer return
                            // throws, is swallowed, and code stays -1.
                            code = (Integer) getCode.invoke(errObj);
                        }
                    }
                } catch (Exception ignored) {
                }

                try {
                    if (errObj instanceof String) {
                        msg = (String) errObj;
                    } else {
                        Method getMsg = errObj.getClass().getMethod("getMessage");
                        if (getMsg != null) {
                            Object m = getMsg.invoke(errObj);
                            msg = (String) m;
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            DGLog.e(TAG, "开屏广告加载失败: code=" + code + ", msg=" + msg);
            onSplashLoadFail(code, msg);
        } catch (Exception e) {
            // Reached only if something outside the inner guards throws, so a failure is still
            // reported with code -1.
            onSplashLoadFail(-1, "parse error failed");
        }
    }

    /**
     * 处理渲染失败回调
     */
    private void handleSplashRenderFail(Object[] args) {
        try {
            int code = -1;
            String msg = "unknown";

            // Render failure reads its error object from args[1], not args[0]; with fewer than two
            // arguments both defaults are reported.
            if (args != null && args.length > 1 && args[1] != null) {
                Object errObj = args[1];
                try {
                    code = (Integer) errObj.getClass().getMethod("getCode").invoke(errObj);
                } catch (Exception ignored) {
                }
                try {
                    msg = (String) errObj.getClass().getMethod("getMessage").invoke(errObj);
                } catch (Exception ignored) {
                }
            }

            DGLog.e(TAG, "开屏广告渲染失败: code=" + code + ", msg=" + msg);
            onSplashRenderFail(code, msg);
        } catch (Exception e) {
            onSplashRenderFail(-1, "parse error failed");
        }
    }

    @Override
    public void destroy() {
        // The ad's own destroy is called when that method exists; a missing method or thrown
        // exception is only logged, and the field is cleared either way.
        if (mSplashAd != null) {
            try {
                Class<?> splashAdClass = mSplashAd.getClass();
                Method destroyMethod = splashAdClass.getMethod("destroy");
                destroyMethod.invoke(mSplashAd);
            } catch (Exception e) {
                // 有些版本没有 destroy 方法
                DGLog.d(TAG, "destroy splash ad failed: " + e.getMessage());
            }
            mSplashAd = null;
        }

        if (mSplashContainer != null) {
            // Children are removed and the container is detached from its parent before the field
            // is nulled, so a later showAd returns early.
            mSplashContainer.removeAllViews();
            DGViewFactory.removeFromParent(mSplashContainer);
            mSplashContainer = null;
        }
    }

    @Override
    public void loadAd() {
        // Without an activity no AdSlot or ad-native object can be built, so the load fails
        // immediately with code -1.
        Activity activity = getActivity();
        if (activity == null) {
            DGLog.e(TAG, "loadAd: activity 为 null");
            onSplashLoadFail(-1, "activity is null");
            return;
        }

        try {
            // 1. 加载 AdSlot 相关类
            Class<?> adSlotClass = Class.forName("com.bytedance.sdk.openadsdk.AdSlot");
            Class<?> adSlotBuilderClass = Class.forName("com.bytedance.sdk.openadsdk.AdSlot$Builder");

            // 2. 构建 AdSlot
            Object adSlotBuilder = adSlotBuilderClass.getConstructor().newInstance();

            // 设置 CodeId
            Method setCodeIdMethod = adSlotBuilder.getClass().getMethod("setCodeId", String.class);
            // Each setter's return value replaces adSlotBuilder, and later setters are looked up
            // on that returned object's class, so the fluent chain follows whatever the SDK
            // returns.
            adSlotBuilder = setCodeIdMethod.invoke(adSlotBuilder, mAdId);

            // 设置 ExpressViewAcceptedSize（屏幕宽高）
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            // The accepted express size is the raw screen size in pixels passed as floats, e.g.
            // 1080.0 by 2400.0 on a 1080x2400 display.
            float screenWidth = dm.widthPixels;
            float screenHeight = dm.heightPixels;
            Method setExpressViewAcceptedSizeMethod = adSlotBuilder.getClass().getMethod("setExpressViewAcceptedSize",
                    float.class, float.class);
            adSlotBuilder = setExpressViewAcceptedSizeMethod.invoke(adSlotBuilder, screenWidth, screenHeight);

            // 开启详细错误信息
            try {
                Method setExtraObjectMethod = adSlotBuilder.getClass().getMethod("setExtraObject", 
                        String.class, Object.class);
                // Optional flag; if setExtraObject is absent the exception is swallowed and the
                // builder from the previous step is kept.
                adSlotBuilder = setExtraObjectMethod.invoke(adSlotBuilder, "show_adn_load_error_detail", true);
            } catch (Exception ignored) {
                // 旧版 SDK 可能不支持此方法
            }

            // 构建
            Method buildMethod = adSlotBuilder.getClass().getMethod("build");
            Object adSlot = buildMethod.invoke(adSlotBuilder);

            // 3. 获取 TTAdNative
            Class<?> ttAdSdkClass = Class.forName("com.bytedance.sdk.openadsdk.TTAdSdk");
            Method getAdManagerMethod = ttAdSdkClass.getMethod("getAdManager");
            // getAdManager is static, so it is invoked with a null receiver.
            Object ttAdManager = getAdManagerMethod.invoke(null);

            Method createAdNativeMethod = ttAdManager.getClass().getMethod("createAdNative", Context.class);
            Object ttAdNative = createAdNativeMethod.invoke(ttAdManager, activity);

            // 4. 调用 loadSplashAd，根据 SDK 版本选择监听器类型
            // 优先尝试新版 API: CSJSplashAdListener
            // 回退旧版 API: SplashAdListener
            try {
                // 尝试新版 API
                Class<?> listenerClass = Class.forName("com.bytedance.sdk.openadsdk.TTAdNative$CSJSplashAdListener");
                // getMethod needs an exact signature, so a missing new listener class or a missing
                // loadSplashAd taking it sends control to the legacy branch below. An exception
                // thrown inside the invoked loadSplashAd is neither caught type and goes to the
                // outer handler. The timeout is passed as mTimeoutMs cast to int.
                Method loadSplashAdMethod = ttAdNative.getClass().getMethod("loadSplashAd",
                        adSlotClass, listenerClass, int.class);
                // A missing new loadSplashAd method or CSJSplashAdListener class falls back to
                // the legacy listener.
                loadSplashAdMethod.invoke(ttAdNative, adSlot, createSplashListener(), (int) mTimeoutMs);
            } catch (NoSuchMethodException | ClassNotFoundException e) {
                // 新版 API 不可用，回退到旧版 API
                Class<?> listenerClass = Class.forName("com.bytedance.sdk.openadsdk.TTAdNative$SplashAdListener");
                Method loadSplashAdMethod = ttAdNative.getClass().getMethod("loadSplashAd",
                        adSlotClass, listenerClass, int.class);
                loadSplashAdMethod.invoke(ttAdNative, adSlot, createSplashListenerLegacy(), (int) mTimeoutMs);
            }

        } catch (NoClassDefFoundError e) {
            DGLog.e(TAG, "穿山甲 SDK 未引入: " + e.getMessage());
            // NoClassDefFoundError is an Error, not an Exception, so the generic catch below would
            // not see it.
            onSplashLoadFail(-1, "SDK not found");
        } catch (Exception e) {
            DGLog.e(TAG, "开屏广告加载异常: " + e.getMessage());
            // Any other failure, such as a ClassNotFoundException from the first Class.forName,
            // ends the load with code -1 and the exception message.
            onSplashLoadFail(-1, e.getMessage());
        }
    }

    @Override
    public void showAd() {
        // Showing needs the stored ad and a live container; before a load or render callback, or
        // after destroy, it logs and returns without notifying the base class.
        if (mSplashAd == null || mSplashContainer == null) {
            DGLog.w(TAG, "showAd: splashAd 或 container 为 null");
            return;
        }

        try {
            // 设置展示监听器，使用动态代理获取广告展示回调
            Class<?> listenerClass;
            // The interaction listener interface is looked up in two packages in order; if neither
            // exists, the ClassNotFoundException reaches the outer catch.
            try {
                // 优先尝试 mediation 包下的 SplashAdListener
                listenerClass = Class.forName("com.bytedance.sdk.openadsdk.mediation.ad.CSJSplashAd$SplashAdListener");
            } catch (ClassNotFoundException e) {
                // 回退到 CSJSplashAd$SplashAdListener
                listenerClass = Class.forName("com.bytedance.sdk.openadsdk.CSJSplashAd$SplashAdListener");
            }

            Object realListener = Proxy.newProxyInstance(
                    listenerClass.getClassLoader(),
                    new Class<?>[] { listenerClass },
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            String methodName = method.getName();
                            // Callback names are matched by substring in the order Show, Click,
                            // Close, so a name containing "Show" counts as a show even if it also
                            // contains another keyword; show sets the showing flag and close
                            // clears it.
                            if (methodName.contains("Show")) {
                                DGLog.d(TAG, "开屏广告展示");
                                setShowing(true);
                                onSplashShow();
                            } else if (methodName.contains("Click")) {
                                DGLog.d(TAG, "开屏广告点击");
                                onSplashClick();
                            } else if (methodName.contains("Close")) {
                                DGLog.d(TAG, "开屏广告关闭");
                                setShowing(false);
                                onSplashClose();
                            }
                            return null;
                        }
                    });

            // The setter is looked up with the exact interface chosen above, so the ad object must
            // accept that listener type.
            Method setListenerMethod = mSplashAd.getClass().getMethod("setSplashAdListener", listenerClass);
            setListenerMethod.invoke(mSplashAd, realListener);

            // 添加到容器中显示
            mSplashContainer.removeAllViews();
            // The container is emptied first so only this ad's view is in it, then the SDK renders
            // its splash view into it.
            Method showSplashViewMethod = mSplashAd.getClass().getMethod("showSplashView", ViewGroup.class);
            showSplashViewMethod.invoke(mSplashAd, mSplashContainer);
        } catch (Exception e) {
            // Only the exception message is logged; the base class receives a plain close with no
            // error code.
            DGLog.e(TAG, "showAd 异常: " + e.getMessage());
            // 展示失败按关闭处理，开屏流程不再等待
            onSplashClose();
        }
    }
}
