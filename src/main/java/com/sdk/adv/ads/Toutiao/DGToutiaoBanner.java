/*
 * Loads and shows a banner ad from an ad SDK that is reached only through reflection, so this
 * class compiles and runs without that SDK's classes at build time. loadAd first tries the express
 * request (loadBannerExpressAd) and falls back to the legacy request (loadBannerAd) only when the
 * express classes or methods cannot be found. Each path builds an AdSlot, gets a native loader
 * from TTAdSdk, and passes a java.lang.reflect.Proxy listener whose callbacks store the loaded ad
 * in mBannerAd and report to the base class hooks. showAd then places the ad's view in
 * mBannerLayout at the bottom and shows a close button, while hideAd and destroy undo this.
 */
package com.sdk.adv.ads.Toutiao;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sdk.DGLog;
import com.sdk.adv.base.DGBannerAd;
import com.utils.view.DGBannerCloseButton;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

/**
 * 头条（穿山甲）Banner 广告实现
 * 
 * 功能特点：
 * - 优先尝试使用 GroMore 新版 Express Banner 接口
 * - 自动回退到旧版 Banner 接口（兼容性保障）
 * - 窗口模式：在指定 View 容器上加载
 * - 支持手动尺寸配置（mWidth 和 mHeight）
 * - 支持 dislike 关闭功能
 * - 支持显示/隐藏生命周期
 * 
 * 注意：
 * - 窗口模式的广告会在底部展示
 */
public class DGToutiaoBanner extends DGBannerAd {

    /**
     * Tag used by every log call in this class, including the calls made from the proxy callbacks.
     */
    private static final String TAG = "DGToutiaoBanner";

    /**
     * Either the caller's container itself, when it is a RelativeLayout, or a new RelativeLayout
     * placed inside it. showAd and hideAd both clear all of its children, so it holds at most the
     * current banner view.
     */
    private RelativeLayout mBannerLayout;       // Banner 广告容器
    /**
     * Typed as Object because the ad's class is only known at runtime. It is set by the load
     * callbacks of either path, read by showAd, and cleared in destroy; while it is null, showAd
     * starts a load instead of showing anything.
     */
    private Object mBannerAd;                   // 穿山甲 Banner 对象

    // 关闭按钮管理
    private DGBannerCloseButton mCloseButtonManager;
    /**
     * Set when showAd adds a view and reset to null by hideAd.
     */
    private View mCurrentBannerView;            // 当前展示的 Banner View

    /**
     * 构造方法
     */
    public DGToutiaoBanner(String adId, Activity activity, View adContainer) {
        super(adId, activity, adContainer);

        // A RelativeLayout container is used directly, so the ad view is added to it without an
        // extra wrapper.
        if (adContainer instanceof RelativeLayout) {
            mBannerLayout = (RelativeLayout) adContainer;
        } else {
            // Any other container gets a new wrapper layout. The wrapper is attached only when the
            // container is a ViewGroup; for a plain View it stays detached, and views added to it
            // are not on screen.
            mBannerLayout = new RelativeLayout(activity);
            // Banner 窗口模式：在底部展示（约束在底部）
            if (adContainer instanceof ViewGroup) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Full width, content height, with a rule asking for alignment to the bottom of
                // the parent.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                ((ViewGroup) adContainer).addView(mBannerLayout, layoutParams);
            }
        }
        
        // 初始化关闭按钮管理器
        if (activity != null) {
            // The close button exists only when an activity was given; every later use checks
            // mCloseButtonManager for null.
            mCloseButtonManager = new DGBannerCloseButton(activity);
            mCloseButtonManager.setOnCloseListener(new DGBannerCloseButton.OnCloseListener() {
                @Override
                public void onClose() {
                    DGLog.d(TAG, "关闭按钮被点击，隐藏广告");
                    // The views are removed before the close is reported, so anything reacting to
                    // onBannerClose already sees the banner hidden.
                    hideAd();
                    onBannerClose();
                }
            });
        }
    }

    /**
     * 创建旧版 BannerAdListener（反射代理方式）
     */
    private Object createLegacyBannerListener() {
        try {
            // The legacy listener interface is looked up by name. If it is missing, the catch
            // below reports a load failure and returns null to loadLegacyBanner.
            Class<?> bannerAdListenerClass = Class.forName("com.bytedance.sdk.openadsdk.TTAdNative$BannerAdListener");
            
            // The proxy sends every interface method to invoke, which switches on the method name.
            // Names with no matching case fall through and return null.
            return Proxy.newProxyInstance(
                    bannerAdListenerClass.getClassLoader(),
                    new Class<?>[]{bannerAdListenerClass},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            String methodName = method.getName();
                            
                            switch (methodName) {
                                case "onError":
                                    // Arguments are type-checked before the casts: a missing or
                                    // non-Integer first argument gives code -1, and a missing or
                                    // non-String second argument gives "unknown". For example,
                                    // args {5} yields code 5 and message "unknown".
                                    int code = (args != null && args.length > 0 && args[0] instanceof Integer) 
                                            ? ((Integer) args[0]) : -1;
                                    String message = (args != null && args.length > 1 && args[1] instanceof String) 
                                            ? ((String) args[1]) : "unknown";
                                    DGLog.e(TAG, "Banner 广告加载失败: code=" + code + ", msg=" + message);
                                    onBannerLoadFail(code, message);
                                    break;
                                    
                                case "onBannerAdLoad":
                                    if (args != null && args.length > 0) {
                                        // Only the first argument is kept as the ad. The
                                        // interaction listener is attached before success is
                                        // reported, so show and click callbacks are already wired
                                        // when a caller reacts by calling showAd.
                                        mBannerAd = args[0];
                                        
                                        // 设置广告交互监听（反射方式）
                                        setupBannerInteractionListener(mBannerAd);
                                        
                                        // 触发加载成功
                                        onBannerLoadSuccess();
                                    }
                                    break;
                                    
                                // On this load listener, show and click are only logged; the base
                                // class hooks for them are called from the interaction listener
                                // set in setupBannerInteractionListener.
                                case "onAdShow":
                                    DGLog.d(TAG, "Banner 展示（旧回调）");
                                    break;
                                    
                                case "onAdClicked":
                                    DGLog.d(TAG, "Banner 点击（旧回调）");
                                    break;
                            }
                            // Each handled method returns null, which fits these callbacks
                            // declared as void.
                            return null;
                        }
                    }
            );
        } catch (Exception e) {
            DGLog.e(TAG, "创建 BannerAdListener 失败: " + e.getMessage());
            // The failure is reported here, and loadLegacyBanner still goes on with the null
            // listener this method returns.
            onBannerLoadFail(-1, "Listener创建失败: " + e.getMessage());
            return null;
        }
    }

    @Override
    public void destroy() {
        // Only a loaded ad needs teardown; the close button and cleanup below run either way.
        if (mBannerAd != null) {
            // 先隐藏广告（移除 View）
            hideAd();
            
            // 然后销毁对象
            try {
                // The ad's own destroy is called reflectively. Any exception is swallowed so the
                // close button and cleanup steps still run.
                Method destroyMethod = mBannerAd.getClass().getMethod("destroy");
                destroyMethod.invoke(mBannerAd);
            } catch (Exception e) {
                // 忽略异常
            }
            // Clearing the reference makes a later showAd call start a new load.
            mBannerAd = null;
        }

        // 销毁关闭按钮管理器
        if (mCloseButtonManager != null) {
            mCloseButtonManager.destroy();
            mCloseButtonManager = null;
        }

        // Base class cleanup runs last, after the ad object and the close button are released.
        cleanup();
    }

    @Override
    public void hideAd() {
        // Removing all children detaches whichever banner view showAd added.
        if (mBannerLayout != null) {
            mBannerLayout.removeAllViews();
        }

        // 隐藏关闭按钮
        if (mCloseButtonManager != null) {
            mCloseButtonManager.hide();
        }

        // These flags mirror the ones showAd sets on success, so the two methods always leave
        // opposite values.
        mCurrentBannerView = null;
        mIsShown = false;
        mIsHidden = true;
        DGLog.d(TAG, "Banner 广告已隐藏");
    }

    /**
     * 加载 Banner 广告
     * 尝试使用 GroMore 新版接口，失败则回退到旧版接口
     */
    @Override
    public void loadAd() {
        final Activity activity = getActivity();

        // Both load paths pass the activity to createAdNative, so a null activity fails right away
        // with code -1.
        if (activity == null) {
            DGLog.e(TAG, "loadAd: activity 为 null");
            onBannerLoadFail(-1, "activity is null");
            return;
        }

        // 优先尝试 GroMore 新版 Express Banner 接口
        boolean useExpressAd = loadExpressBanner();
        
        // 如果新版接口不可用，回退到旧版 Banner Ad 接口
        if (!useExpressAd) {
            // The legacy path runs only when loadExpressBanner returned false, meaning its classes
            // or methods were missing. Failures it already reported do not trigger a second
            // attempt.
            loadLegacyBanner();
        }
    }

    /**
     * 加载 GroMore 新版 Express Banner（优先）
     * @return true 如果已发起加载请求或已上报加载失败，false 如果接口不可用需要回退
     */
    private boolean loadExpressBanner() {
        try {
            // 创建穿山甲广告请求参数
            Class<?> adSlotClass = Class.forName("com.bytedance.sdk.openadsdk.AdSlot");
            Class<?> adSlotBuilderClass = Class.forName("com.bytedance.sdk.openadsdk.AdSlot$Builder");
            // Builder created through its public no-arg constructor.
            Object adSlotBuilder = adSlotBuilderClass.getConstructor().newInstance();
            
            // 设置广告位ID
            Method setCodeIdMethod = adSlotBuilderClass.getMethod("setCodeId", String.class);
            // Each builder call returns a builder, so the result is reassigned and the next method
            // is looked up on that returned object's class.
            Object builderWithCodeId = setCodeIdMethod.invoke(adSlotBuilder, mAdId);
            
            // 设置广告尺寸
            int width = mWidth;
            // Uses the inherited mWidth and mHeight as int image sizes; the legacy path passes the
            // same values as floats to setExpressViewAcceptedSize.
            int height = mHeight;
            
            Method setImageSizeMethod = builderWithCodeId.getClass().getMethod("setImageAcceptedSize", int.class, int.class);
            builderWithCodeId = setImageSizeMethod.invoke(builderWithCodeId, width, height);
            
            // 开启 ADN 加载错误详情
            try {
                setImageSizeMethod = builderWithCodeId.getClass().getMethod("setExtraObject", String.class, Object.class);
                // Asks the SDK for detailed load error messages. If setExtraObject is missing or
                // throws, the request goes on without it.
                builderWithCodeId = setImageSizeMethod.invoke(builderWithCodeId, "show_adn_load_error_detail", true);
            } catch (Exception e) {
                // 忽略
            }
            
            // 设置 MediationAdSlot（可选：设置关闭按钮）
            try {
                // The mediation slot is optional. Any failure in this block, including missing
                // classes, is ignored and the request is built without it.
                Class<?> mediationAdSlotClass = Class.forName("com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot");
                Class<?> mediationAdSlotBuilderClass = Class.forName("com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot$Builder");
                Object mediationAdSlotBuilder = mediationAdSlotBuilderClass.getConstructor().newInstance();
                
                // 设置允许展示关闭按钮
                try {
                    Method setAllowCloseMethod = mediationAdSlotBuilder.getClass().getMethod("setAllowShowCloseBtn", boolean.class);
                    // Enables the SDK's own close button on the mediation slot; if that setter is
                    // missing, the mediation slot is still built without it.
                    mediationAdSlotBuilder = setAllowCloseMethod.invoke(mediationAdSlotBuilder, true);
                } catch (Exception ignored) {}
                
                Method buildMediationMethod = mediationAdSlotBuilder.getClass().getMethod("build");
                Object mediationAdSlot = buildMediationMethod.invoke(mediationAdSlotBuilder);
                
                Method setMediationMethod = builderWithCodeId.getClass().getMethod("setMediationAdSlot", mediationAdSlotClass);
                builderWithCodeId = setMediationMethod.invoke(builderWithCodeId, mediationAdSlot);
            } catch (Exception ignored) {}
            
            Method buildMethod = builderWithCodeId.getClass().getMethod("build");
            // build turns the configured builder into the AdSlot that the load call takes.
            Object adSlot = buildMethod.invoke(builderWithCodeId);

            // 获取广告管理器
            Class<?> ttAdSdkClass = Class.forName("com.bytedance.sdk.openadsdk.TTAdSdk");
            Method getAdManagerMethod = ttAdSdkClass.getMethod("getAdManager");
            // getAdManager is static, so it is invoked with a null receiver.
            Object adManager = getAdManagerMethod.invoke(null);

            // 创建 TTAdNative
            Method createAdNativeMethod = adManager.getClass().getMethod("createAdNative", Context.class);
            // The current activity serves as the Context for the loader.
            Object adNative = createAdNativeMethod.invoke(adManager, getActivity());

            // 创建广告监听器代理
            Class<?> nativeExpressAdListenerClass = Class.forName("com.bytedance.sdk.openadsdk.TTAdNative$NativeExpressAdListener");
            // Proxy for the express load listener; the invoke handler switches on the method name,
            // and names with no case return null.
            Object listener = Proxy.newProxyInstance(
                    nativeExpressAdListenerClass.getClassLoader(),
                    new Class<?>[]{nativeExpressAdListenerClass},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            String methodName = method.getName();
                            
                            switch (methodName) {
                                case "onError":
                                    int code = (args != null && args.length > 0 && args[0] instanceof Integer) 
                                            ? ((Integer) args[0]) : -1;
                                    String message = (args != null && args.length > 1 && args[1] instanceof String) 
                                            ? ((String) args[1]) : "unknown";
                                    DGLog.e(TAG, "Banner(Express) 加载失败: code=" + code + ", msg=" + message);
                                    onBannerLoadFail(code, message);
                                    break;
                                    
                                case "onNativeExpressAdLoad":
                                    // Only a non-empty List is handled, and only its first ad is
                                    // used. An empty list or an argument that is not a List
                                    // reports neither success nor failure. For the chosen ad,
                                    // interaction and dislike callbacks are attached, success is
                                    // reported, and render is then invoked; render results arrive
                                    // through onRenderSuccess or onRenderFail.
                                    if (args != null && args.length > 0 && args[0] instanceof List) {
                                        List<?> ads = (List<?>) args[0];
                                        if (ads != null && !ads.isEmpty()) {
                                            mBannerAd = ads.get(0);
                                            
                                            // 设置广告交互监听
                                            setupExpressInteractionListener(mBannerAd);
                                            
                                            // 设置 dislike 回调
                                            setupDislikeCallback(mBannerAd);
                                            
                                            // 触发加载成功
                                            onBannerLoadSuccess();

                                            // 渲染，结果经 onRenderSuccess / onRenderFail 回调
                                            mBannerAd.getClass().getMethod("render").invoke(mBannerAd);
                                        }
                                    }
                                    break;
                            }
                            return null;
                        }
                    }
            );

            // 调用 loadBannerExpressAd
            Method loadBannerExpressAdMethod = adNative.getClass().getMethod("loadBannerExpressAd", adSlotClass, nativeExpressAdListenerClass);
            // The load runs asynchronously; the result comes later through the proxy listener
            // above.
            loadBannerExpressAdMethod.invoke(adNative, adSlot, listener);
            
            DGLog.d(TAG, "使用 GroMore Express Banner 接口加载");
            // True means a request was made, so loadAd will not fall back.
            return true;
            
        } catch (NoSuchMethodException | ClassNotFoundException e) {
            DGLog.d(TAG, "GroMore Express Banner 接口不可用，回退旧版: " + e.getMessage());
            // A missing class or method counts as an unavailable interface, and false sends loadAd
            // to the legacy path.
            return false;
        } catch (NoClassDefFoundError e) {
            DGLog.d(TAG, "GroMore SDK 类未找到，回退旧版: " + e.getMessage());
            // NoClassDefFoundError is an Error, not an Exception, so it needs its own catch in
            // order to fall back as well.
            return false;
        } catch (Exception e) {
            DGLog.e(TAG, "Express Banner 加载异常: " + e.getMessage());
            onBannerLoadFail(-1, e.getMessage());
            // Any other exception, for example one thrown inside a reflective call, is reported as
            // a load failure. Returning true stops loadAd from also trying the legacy path after a
            // failure has been reported.
            return true; 
        }
    }

    /**
     * 加载旧版 Banner（兼容性保障）
     */
    private void loadLegacyBanner() {
        try {
            // 创建穿山甲广告请求参数
            Class<?> adSlotClass = Class.forName("com.bytedance.sdk.openadsdk.AdSlot");
            Class<?> adSlotBuilderClass = Class.forName("com.bytedance.sdk.openadsdk.AdSlot$Builder");
            // Same AdSlot setup as the express path, but without the mediation slot and with sizes
            // passed as floats.
            Object adSlotBuilder = adSlotBuilderClass.getConstructor().newInstance();
            
            // 设置广告位ID
            Method setCodeIdMethod = adSlotBuilderClass.getMethod("setCodeId", String.class);
            Object builderWithCodeId = setCodeIdMethod.invoke(adSlotBuilder, mAdId);
            
            // 设置广告尺寸
            int width = mWidth;
            int height = mHeight;
            
            Method setExpressSizeMethod = builderWithCodeId.getClass().getMethod("setExpressViewAcceptedSize", float.class, float.class);
            // mWidth and mHeight are widened to float for setExpressViewAcceptedSize, so a width
            // of 320 becomes 320.0f.
            builderWithCodeId = setExpressSizeMethod.invoke(builderWithCodeId, (float) width, (float) height);
            
            // 开启 ADN 加载错误详情
            try {
                Method setExtraObjectMethod = builderWithCodeId.getClass().getMethod("setExtraObject", String.class, Object.class);
                // Same optional error-detail flag as the express path; failures are ignored.
                builderWithCodeId = setExtraObjectMethod.invoke(builderWithCodeId, "show_adn_load_error_detail", true);
            } catch (Exception e) {
                // 忽略
            }
            
            Method buildMethod = builderWithCodeId.getClass().getMethod("build");
            Object adSlot = buildMethod.invoke(builderWithCodeId);

            // 获取广告管理器
            Class<?> ttAdSdkClass = Class.forName("com.bytedance.sdk.openadsdk.TTAdSdk");
            Method getAdManagerMethod = ttAdSdkClass.getMethod("getAdManager");
            Object adManager = getAdManagerMethod.invoke(null);

            // 创建 TTAdNative
            Method createAdNativeMethod = adManager.getClass().getMethod("createAdNative", Context.class);
            Object adNative = createAdNativeMethod.invoke(adManager, getActivity());

            // 创建旧版 Listener 代理
            Class<?> listenerClass = Class.forName("com.bytedance.sdk.openadsdk.TTAdNative$BannerAdListener");
            // If listener creation failed, createLegacyBannerListener has already reported a load
            // failure and returned null.
            Object listener = createLegacyBannerListener();

            // 调用旧版 loadBannerAd
            Method loadBannerAdMethod = adNative.getClass().getMethod("loadBannerAd", adSlotClass, listenerClass);
            // Asynchronous legacy load; results arrive through the proxy from
            // createLegacyBannerListener.
            loadBannerAdMethod.invoke(adNative, adSlot, listener);
            
            DGLog.d(TAG, "使用旧版 Banner 接口加载");
            
        } catch (NoClassDefFoundError e) {
            DGLog.e(TAG, "穿山甲 SDK 未引入: " + e.getMessage());
            // Raised when the SDK classes are not on the classpath at all; reported with code -1.
            onBannerLoadFail(-1, "SDK not found");
        } catch (Exception e) {
            DGLog.e(TAG, "旧版 Banner 加载异常: " + e.getMessage());
            // Every other failure, including ClassNotFoundException, is reported here, since there
            // is no further path to fall back to.
            onBannerLoadFail(-1, e.getMessage());
        }
    }

    /**
     * 设置旧版 Banner 广告交互监听器（反射）
     */
    private void setupBannerInteractionListener(Object bannerAd) {
        try {
            // Interaction listener for legacy ads; it forwards dismiss, shown and clicked to the
            // base class hooks.
            Class<?> interactionListenerClass = Class.forName("com.bytedance.sdk.openadsdk.TTBannerAd$AdInteractionListener");
            
            Object listener = Proxy.newProxyInstance(
                    interactionListenerClass.getClassLoader(),
                    new Class<?>[]{interactionListenerClass},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            String methodName = method.getName();
                            
                            switch (methodName) {
                                case "onAdDismiss":
                                    DGLog.d(TAG, "Banner 关闭");
                                    // Dismissal only reports the close; it does not remove the
                                    // view from mBannerLayout.
                                    onBannerClose();
                                    break;
                                case "onAdShown":
                                    DGLog.d(TAG, "Banner 展示");
                                    onBannerShow();
                                    break;
                                case "onAdClicked":
                                    DGLog.d(TAG, "Banner 点击");
                                    onBannerClick();
                                    break;
                            }
                            return null;
                        }
                    }
            );
            
            // If the ad lacks setBannerAdInteractionListener, the failure is only logged and the
            // ad still counts as loaded.
            Method setListenerMethod = bannerAd.getClass().getMethod("setBannerAdInteractionListener", interactionListenerClass);
            setListenerMethod.invoke(bannerAd, listener);
        } catch (Exception e) {
            DGLog.w(TAG, "设置 Banner 交互监听失败（SDK 版本可能不支持）: " + e.getMessage());
        }
    }

    /**
     * 设置 Express Banner 广告交互监听器（反射）
     */
    private void setupExpressInteractionListener(Object expressAd) {
        try {
            // Interaction listener for express ads; it forwards click, show and render success to
            // the base class.
            Class<?> interactionListenerClass = Class.forName("com.bytedance.sdk.openadsdk.TTNativeExpressAd$ExpressAdInteractionListener");
            
            Object listener = Proxy.newProxyInstance(
                    interactionListenerClass.getClassLoader(),
                    new Class<?>[]{interactionListenerClass},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            String methodName = method.getName();
                            
                            switch (methodName) {
                                case "onAdClicked":
                                    DGLog.d(TAG, "Banner(Express) 点击");
                                    onBannerClick();
                                    break;
                                case "onAdShow":
                                    DGLog.d(TAG, "Banner(Express) 展示");
                                    onBannerShow();
                                    break;
                                case "onRenderSuccess":
                                    DGLog.d(TAG, "Banner(Express) 渲染成功");
                                    // Reached after the render call made in the express load
                                    // callback.
                                    onBannerRenderSuccess();
                                    break;
                                case "onRenderFail":
                                    // The error message is read from the second argument, falling
                                    // back to "unknown"; this case only logs it.
                                    String errMsg = (args != null && args.length > 1 && args[1] instanceof String) 
                                            ? ((String) args[1]) : "unknown";
                                    DGLog.e(TAG, "Banner(Express) 渲染失败: " + errMsg);
                                    break;
                            }
                            return null;
                        }
                    }
            );
            
            // A failure here is only logged, so the load still reports success without these
            // callbacks.
            Method setListenerMethod = expressAd.getClass().getMethod("setExpressInteractionListener", interactionListenerClass);
            setListenerMethod.invoke(expressAd, listener);
        } catch (Exception e) {
            DGLog.w(TAG, "设置 Express 交互监听失败: " + e.getMessage());
        }
    }

    /**
     * 设置 dislike 回调（反射）
     */
    private void setupDislikeCallback(Object ad) {
        try {
            // Dislike callback interface; only onSelected changes state, while onShow and onCancel
            // only log.
            Class<?> dislikeCallbackClass = Class.forName("com.bytedance.sdk.openadsdk.TTAdDislike$DislikeInteractionCallback");
            
            Object callback = Proxy.newProxyInstance(
                    dislikeCallbackClass.getClassLoader(),
                    new Class<?>[]{dislikeCallbackClass},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            String methodName = method.getName();
                            
                            switch (methodName) {
                                case "onSelected":
                                    DGLog.d(TAG, "Banner 用户点击了 dislike 关闭");
                                    
                                    // 在主线程移除 View
                                    Activity activity = getActivity();
                                    // hideAd is posted to the UI thread because it changes views,
                                    // and it is skipped when the activity or layout is null.
                                    // onBannerClose is called right after, without waiting for the
                                    // posted hideAd to run.
                                    if (activity != null && mBannerLayout != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // hideAd removes the views, hides the close button
                                                // and resets the shown state and current view.
                                                hideAd();
                                            }
                                        });
                                    }
                                    
                                    // 触发关闭回调
                                    onBannerClose();
                                    break;
                                    
                                case "onShow":
                                    // The dislike dialog appearing changes nothing here.
                                    DGLog.d(TAG, "Banner dislike 弹窗展示");
                                    break;
                                    
                                case "onCancel":
                                    // Cancelling the dialog leaves the banner shown.
                                    DGLog.d(TAG, "Banner dislike 弹窗取消");
                                    break;
                            }
                            return null;
                        }
                    }
            );
            
            Method setDislikeCallbackMethod = ad.getClass().getMethod("setDislikeCallback", Activity.class, dislikeCallbackClass);
            // The SDK receives the current activity along with the callback.
            setDislikeCallbackMethod.invoke(ad, getActivity(), callback);
            
            DGLog.d(TAG, "设置 Dislike 回调成功");
        } catch (Exception e) {
            DGLog.w(TAG, "设置 Dislike 回调失败（SDK 版本可能不支持）: " + e.getMessage());
        }
    }

    @Override
    public void showAd() {
        // Without a loaded ad this call shows nothing; it only starts a load, and showAd must be
        // called again once the ad exists.
        if (mBannerAd == null) {
            DGLog.w(TAG, "showAd: mBannerAd 为 null，重新加载");
            loadAd();
            return;
        }
        
        // In the express path the view comes from getExpressAdView, so this layout is the only
        // place it can be attached.
        if (mBannerLayout == null) {
            DGLog.e(TAG, "showAd: mBannerLayout 为 null");
            return;
        }
        
        try {
            // 清除之前的 View
            mBannerLayout.removeAllViews();
            
            // 获取 Banner View（兼容两种接口）
            View bannerView = null;
            
            // Only NoSuchMethodException switches to getBannerView; any other failure goes to the
            // outer catch and leaves the layout empty.
            try {
                // 尝试新版接口
                Method getExpressAdViewMethod = mBannerAd.getClass().getMethod("getExpressAdView");
                bannerView = (View) getExpressAdViewMethod.invoke(mBannerAd);
            } catch (NoSuchMethodException e) {
                // 回退到旧版接口
                Method getBannerViewMethod = mBannerAd.getClass().getMethod("getBannerView");
                bannerView = (View) getBannerViewMethod.invoke(mBannerAd);
            }
            
            // A null view leaves the layout cleared and the shown flags unchanged.
            if (bannerView != null) {
                // 添加到容器
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                );
                // 窗口模式：在底部展示（约束在底部）
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // Bottom-aligned, full width, content height, matching the wrapper set up in the
                // constructor.
                mBannerLayout.addView(bannerView, params);
                
                mCurrentBannerView = bannerView;
                
                // 显示关闭按钮
                if (mCloseButtonManager != null) {
                    // The close button is tied to the new banner view; its listener hides the ad
                    // and reports a close.
                    mCloseButtonManager.show(bannerView);
                    DGLog.d(TAG, "显示关闭按钮");
                }
                
                // Set only after the view has been added, so a failure above never marks the
                // banner as shown.
                mIsShown = true;
                mIsHidden = false;
                DGLog.d(TAG, "Banner 广告已展示（约束在底部）");
            }
        } catch (Exception e) {
            // Exceptions are only logged. Since removeAllViews ran first, the layout may be left
            // empty while the flags keep their earlier values.
            DGLog.e(TAG, "showAd 异常: " + e.getMessage());
        }
    }
}
