/*
 * Loads and shows splash, reward, interstitial and banner ads through the Toutiao adapter, and
 * forwards ad events to the host through DGAdvUtils.callExternalInterface. Each public load or
 * show call first passes through ensureAdSdkInited, which stores the call as a pending action,
 * runs initAd (containers first, then the adapter), and replays the action from onSdkInitSuccess.
 * Ad objects are created by the active adapter with IDs from DGAdConfig, and this manager
 * registers itself as their listener; banner, interstitial and reward close callbacks clear their
 * slot and load the next ad. Reward playback is tracked by volatile flags and by two delayed tasks
 * posted on the full-screen container: a 15 s loading timeout and a 60 s play lock. The host
 * Activity forwards onPause, onStop and onDestroy, and onDestroy releases everything and resets
 * state so that initialization can run again.
 */
package com.sdk.adv;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.sdk.DGLog;
import com.sdk.DGSdk;
import com.sdk.adv.ads.Toutiao.DGToutiaoAdapter;
import com.sdk.adv.base.DGAdBase;
import com.sdk.adv.base.DGBannerAd;
import com.sdk.adv.base.DGInterstitialAd;
import com.sdk.adv.base.DGRewardAd;
import com.sdk.adv.base.DGSplashAd;
import com.sdk.adv.utils.DGAdvUtils;
import com.utils.view.DGLoadingView;
import com.utils.view.DGToast;
import com.utils.view.DGViewFactory;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告管理器（门面模式）
 */
public class DGAdManager implements DGAdEventListener {

    private static final String TAG = "DGAdManager";

    /**
     * Loading动画最大显示时长（毫秒）
     * 超过该时间未收到广告回调，自动隐藏并提示用户
     */
    private static final long LOADING_TIMEOUT_MS = 15000L;

    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference to a
     * half-constructed manager; onDestroy resets the manager's state but never clears this field.
     */
    private static volatile DGAdManager sInstance;

    /**
     * Each of these four slots holds the latest ad object created by the matching load method, and
     * a new load overwrites it; close callbacks set it back to null, and onDestroy destroys and
     * clears whichever slots are set.
     */
    private DGSplashAd mSplashAd;
    private DGRewardAd mRewardAd;
    private DGInterstitialAd mInterstitialAd;
    private DGBannerAd mBannerAd;
    /**
     * Typed as DGAdBase though built as DGToutiaoAdapter in initToutiaoSdk; it stays null when
     * Toutiao is not configured or its setup threw, which ensureAdSdkInited takes to mean no init
     * callback will arrive.
     */
    private DGAdBase mToutiaoAdapter;

    /**
     * Besides hosting full-screen ads, this view's postDelayed and removeCallbacks carry both the
     * loading timeout and the reward safety timeout, so those tasks can only be scheduled or
     * cancelled while it exists.
     */
    private FrameLayout mAdContainer;
    /**
     * Passed to createBannerAd as the banner's parent; initContainer builds it with the custom
     * container size when one was set beforehand.
     */
    private RelativeLayout mBannerContainer;
    private DGLoadingView mLoadingView;

    /**
     * Weak so the process-wide singleton does not keep a destroyed Activity alive; it is assigned
     * only in initDisplayLayout, and every UI hop checks it for null and isFinishing before
     * runOnUiThread.
     */
    private WeakReference<Activity> mActivityRef;

    /**
     * 容器是否已初始化（全屏广告容器、横幅容器）
     */
    private boolean mDisplayInited = false;

    /**
     * 广告SDK是否已初始化（穿山甲等广告SDK的init）
     */
    private boolean mAdInited = false;

    /**
     * 自定义横幅广告尺寸（null=使用默认尺寸，否则为用户自定义宽高）
     */
    private int[] mCustomBannerSize = null;

    /**
     * 横幅容器自定义尺寸（null=使用默认尺寸，否则为用户自定义宽高）
     */
    private int[] mCustomBannerContainerSize = null;

    /**
     * 横幅广告总开关（true=启用横幅广告，false=禁用横幅广告）
     * 默认为启用，可通过 setBannerEnabled() 关闭
     */
    private boolean mBannerEnabled = true;

    /**
     * True from the moment a reward ad is asked to show until onRewardAdClose, onPause, onStop,
     * the 60 s safety task or a repeated showRewardAd clears it; volatile because callbacks and
     * posted tasks read and write it.
     */
    private volatile boolean mIsPlayingReward = false;

    /**
     * 标记是否已回调过奖励到达事件，用于区分跳过/完成/失败
     */
    private volatile boolean mRewardAdArrived = false;

    /**
     * 标记激励视频是否已播放完成
     */
    private volatile boolean mRewardVideoCompleted = false;

    /**
     * 激励广告播放安全超时任务
     */
    private Runnable mRewardSafetyTimeoutTask = null;

    /**
     * Counts successful SDK init callbacks; once it is above zero, onSdkInitFail no longer clears
     * mSdkInited, so a later failure cannot undo an earlier success.
     */
    private int mSdkInitCount = 0;
    /**
     * The gate every public load and show method checks first; while it is false the call is
     * routed through ensureAdSdkInited.
     */
    private boolean mSdkInited = false;
    /**
     * Kept so that an adapter created later in initToutiaoSdk gets the same debug setting that
     * setDebug passed to any adapter existing at the time.
     */
    private boolean mIsDebug = false;

    /**
     * 待执行操作（SDK未初始化时缓存，初始化成功后自动执行）
     */
    private Runnable mPendingAction = null;

    /**
     * SDK 是否正在初始化中（防止重复触发初始化）
     */
    private volatile boolean mSdkInitializing = false;

    /**
     * 标记广告素材加载完成后是否需要自动播放
     * 当用户调用 showRewardAd() 发现广告未就绪时，设为 true 并显示loading
     * 素材加载完成后在 onRewardAdLoadSuccess 中检查此标记，为 true 则自动显示
     */
    private boolean mPendingRewardShow = false;

    /**
     * Loading超时保护任务
     * 当广告加载超过指定时间（LOADING_TIMEOUT_MS）未收到回调时，
     * 自动隐藏loading并向用户弹出提示，避免loading一直显示
     */
    private Runnable mLoadingTimeoutTask = null;

    /**
     * 获取单例实例
     */
    public static DGAdManager getInstance() {
        // The unsynchronized read keeps later calls lock-free, and the second check inside the
        // lock stops two threads that both saw null from each creating a manager.
        if (sInstance == null) {
            synchronized (DGAdManager.class) {
                if (sInstance == null) {
                    sInstance = new DGAdManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 取消Loading超时保护任务
     * 在加载成功、加载失败、主动隐藏loading时调用，避免无效超时执行
     */
    private void cancelLoadingTimeout() {
        // Both timeout tasks are posted through mAdContainer, so removing them needs that view;
        // nulling the field makes a repeated call a no-op.
        if (mLoadingTimeoutTask != null && mAdContainer != null) {
            mAdContainer.removeCallbacks(mLoadingTimeoutTask);
            mLoadingTimeoutTask = null;
            DGLog.d(TAG, "Loading 超时任务已取消");
        }
    }

    /**
     * 取消激励广告安全超时任务
     */
    private void cancelRewardSafetyTimeout() {
        // Nulling the field lets postRewardSafetyTimeout start from an empty slot and makes
        // repeated cancels harmless.
        if (mRewardSafetyTimeoutTask != null && mAdContainer != null) {
            mAdContainer.removeCallbacks(mRewardSafetyTimeoutTask);
            mRewardSafetyTimeoutTask = null;
        }
    }

    /**
     * 确保广告 SDK 已初始化，未初始化则触发懒初始化
     * <p>
     * 多个广告类型共用此方法，避免重复的 SDK 未初始化判断和懒初始化逻辑
     *
     * @param tag       调用方标识（如 "loadBannerAd"、"showRewardAd"）
     * @param onSuccess SDK 初始化成功后需要执行的操作
     */
    private void ensureAdSdkInited(String tag, Runnable onSuccess) {
        // Fast path: with the SDK up, the action runs synchronously on the caller's thread.
        if (mSdkInited) {
            onSuccess.run();
            return;
        }

        DGLog.d(TAG, tag + ": SDK 未初始化，触发懒初始化");
        // Only one action is remembered: if several ad calls arrive before init completes, the
        // last one overwrites the others and only it is replayed by onSdkInitSuccess.
        mPendingAction = onSuccess;
        // A second caller while init is in flight only swaps in its action and waits for the same
        // callback instead of starting another init.
        if (mSdkInitializing) {
            DGLog.d(TAG, tag + ": SDK 正在初始化中，等待完成");
        } else {
            mSdkInitializing = true;
            Activity activity = getActivity();
            if (activity == null) {
                // Falls back to the Activity held by DGSdk when initDisplayLayout has not stored
                // one or the weak reference has been cleared.
                activity = DGSdk.getInstance().getView();
            }
            if (activity != null) {
                // initAd returns at once when mAdInited is already true, so this only starts work
                // on the first attempt or after a failure or onDestroy has reset that marker.
                initAd(activity);
                if (mToutiaoAdapter == null) {
                    // Toutiao not configured, its SDK missing or the adapter init failed: no init
                    // callback will come, so the markers are cleared and the next call inits again.
                    mSdkInitializing = false;
                    mPendingAction = null;
                    mAdInited = false;
                }
            } else {
                // Without an Activity nothing can be initialized; clearing the in-flight marker
                // and the waiting action lets a later call try again.
                DGLog.e(TAG, tag + ": activity is null, 无法初始化广告 SDK");
                mSdkInitializing = false;
                mPendingAction = null;
            }
        }
    }

    /**
     * 获取当前活跃适配器（仅返回已初始化成功的适配器）
     *
     * @return 已初始化成功的适配器，未初始化则返回 null
     */
    private DGAdBase getActiveAdapter() {
        // An adapter that exists but has not finished its own SDK init counts as absent, so load
        // methods log and return instead of creating ads on it.
        if (mToutiaoAdapter != null && mToutiaoAdapter.isSdkInited()) {
            return mToutiaoAdapter;
        }
        return null;
    }

    /**
     * 获取当前 Activity
     *
     * @return Activity 实例，已回收则返回 null
     */
    private Activity getActivity() {
        return mActivityRef != null ? mActivityRef.get() : null;
    }

    /**
     * 将广告错误码转为用户友好提示
     * <p>
     * 策略：
     * <ul>
     *   <li>网络异常 → "网络异常，请检查网络连接后重试"</li>
     *   <li>无广告 → "暂无可用广告，请稍后重试"</li>
     *   <li>其他未知错误 → "广告暂时无法加载，请稍后重试"</li>
     * </ul>
     *
     * @param errorCode 错误码
     * @param errorMsg  广告平台返回的原始错误信息（当前不直接展示给用户）
     * @return 用户友好的提示文案
     */
    private String getFriendlyErrorMessage(int errorCode, String errorMsg) {
        // Maps the platform code to a user-facing message, with several codes sharing one: 10001,
        // 10002 and -1 all give the network message, and -999 is the code handleLoadingTimeout
        // reports to the host.
        switch (errorCode) {
            case 10001:
            case 10002:
                return "网络异常，请检查网络连接后重试";
            case 10003:
            case 10004:
                return "广告素材加载失败，请稍后重试";
            case 20001:
            case 20002:
                return "广告配置异常，请联系客服";
            // 操作过于频繁
            case 20003:
            case 20004:
                return "操作过于频繁，请稍后再试";
            case 20006:
            case 20007:
                return "暂无可用广告，请稍后重试";
            case 20005:
                return "广告素材加载失败，请稍后重试";
            case 30001:
                return "暂无可用广告，请稍后重试";
            case 30002:
            case 30003:
                return "广告服务初始化失败，请重启应用";
            // 权限不足
            case 40001:
            case 40002:
                return "缺少必要权限，请在设置中授权";
            case 50001:
            case 50002:
                return "当前设备不支持此广告";
            // 广告加载超时
            case -999:
                return "广告加载超时，请稍后重试";
            case -1:
                return "网络异常，请检查网络连接后重试";
            default:
                // Only unknown codes are logged, and this is the one place the raw errorMsg is
                // used.
                DGLog.w(TAG, "未知错误码: " + errorCode + ", msg: " + errorMsg);
                return "广告暂时无法加载，请稍后重试";
        }
    }

    /**
     * 处理Loading超时事件
     * 当广告加载超过 LOADING_TIMEOUT_MS 未收到回调时：
     * 1. 自动隐藏loading
     * 2. 重置待播放标记
     * 3. 向用户弹出友好提示
     * 4. 通知外部超时事件
     */
    private void handleLoadingTimeout() {
        // Runs on the UI thread as the task that showLoading posted on mAdContainer, 15000 ms
        // after the loading view appeared, when neither load success nor load failure cancelled it
        // first.
        DGLog.w(TAG, "Loading 超时（" + (LOADING_TIMEOUT_MS / 1000) + "秒），自动隐藏并提示用户");
        // 1. 隐藏loading（会取消超时任务，但此处是超时回调中，安全）
        hideLoading();
        // 2. 重置待播放标记，防止后续回调误触发播放
        mPendingRewardShow = false;
        // 3. 向用户弹出友好提示
        Activity activity = getActivity();
        // The toast is skipped when the Activity is gone or finishing, but the host is still
        // notified below.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DGToast.showShort("广告加载超时，请稍后重试");
                }
            });
        }
        // 4. 通知外部超时事件
        DGAdvUtils.callExternalInterface("onLoadError", "code=-999,msg=loading_timeout");
    }

    /**
     * 隐藏Loading动画
     * 多次调用或在线程中调用均安全
     */
    private void hideLoading() {
        // 取消超时保护任务，避免loading已隐藏后仍触发超时提示
        cancelLoadingTimeout();
        // isShowing is checked on the calling thread and the hide is posted to the UI thread; the
        // inner null check covers onDestroy clearing mLoadingView before the posted runnable runs.
        if (mLoadingView != null && mLoadingView.isShowing()) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadingView != null) {
                            mLoadingView.hide();
                            DGLog.d(TAG, "Loading 动画已隐藏");
                        }
                    }
                });
            }
        }
    }

    /**
     * 隐藏横幅广告
     */
    public void hideBannerAd() {
        // Only hides the current banner view; the ad object stays in mBannerAd, so showBannerAd
        // can show it again without a new load.
        if (mBannerAd != null) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mBannerAd != null) {
                            mBannerAd.hideAd();
                        }
                    }
                });
            }
        }
    }

    /**
     * 初始化广告SDK
     * 包括容器创建和广告平台初始化，仅第一次调用时执行
     *
     * @param activity Activity 实例
     */
    public void initAd(Activity activity) {
        // mAdInited is set whether or not the platform init succeeded; a failure before any
        // success, or no adapter at all, clears it again. mSdkInited tracks the actual result
        // through onSdkInitSuccess/onSdkInitFail.
        if (mAdInited) {
            return;
        }
        // Containers come first because initToutiaoSdk reads the Activity that initDisplayLayout
        // stores; if the display was set up earlier, the Activity passed here is not stored again
        // and the earlier one is used.
        if (!mDisplayInited) {
            initDisplayLayout(activity);
        }
        // When Toutiao is not configured, no adapter is created here, and ensureAdSdkInited checks
        // mToutiaoAdapter right after this returns.
        if (DGAdConfig.getInstance().isToutiaoConfigured()) {
            initToutiaoSdk();
        }
        mAdInited = true;
        DGLog.d(TAG, "DGAdManager initAd finish");
    }

    /**
     * 初始化容器布局
     * 创建广告容器、横幅容器等
     * 可独立调用，仅初始化一次，与广告平台初始化分离
     *
     * @param activity Activity 实例
     */
    public void initDisplayLayout(Activity activity) {
        if (mDisplayInited) {
            return;
        }
        // Stores the Activity before initContainer, which reads it back through getActivity; a
        // null Activity leaves no reference and therefore no containers.
        mActivityRef = activity != null ? new WeakReference<>(activity) : null;
        DGAdConfig.getInstance().init(activity);
        initContainer();
        // Set after initContainer whether or not it built any views; only onDestroy clears it
        // again.
        mDisplayInited = true;
        DGLog.d(TAG, "DGAdManager initDisplayLayout finish");
    }

    /**
     * 查询横幅广告当前是否启用
     * 仅做状态查询，不修改当前状态
     *
     * @return true=已启用，false=未启用
     */
    public boolean isBannerEnabled() {
        return mBannerEnabled;
    }

    /**
     * 加载横幅广告，若SDK未初始化则自动触发懒初始化（initAd）
     */
    public void loadBannerAd() {
        // The enabled check comes before init, so a disabled banner never triggers the lazy SDK
        // init.
        if (!mBannerEnabled) {
            DGLog.d(TAG, "loadBannerAd: banner is disabled, skip");
            return;
        }

        if (!mSdkInited) {
            // Re-enters this same method once onSdkInitSuccess replays the pending action; by then
            // mSdkInited is true and the checks below run.
            ensureAdSdkInited("loadBannerAd", this::loadBannerAd);
            return;
        }

        if (mBannerContainer == null) {
            DGLog.w(TAG, "loadBannerAd: container null");
            return;
        }

        // Both are required: the adapter supplies the ad object and the active config supplies the
        // bannerId.
        DGAdBase adapter = getActiveAdapter();
        DGAdConfig.AdChannelConf conf = DGAdConfig.getInstance().getActiveConf();
        if (adapter == null || conf == null) {
            DGLog.e(TAG, "loadBannerAd: no active adapter or config");
            return;
        }

        // The new ad replaces any banner already held in mBannerAd.
        mBannerAd = adapter.createBannerAd(conf.bannerId, mBannerContainer);
        if (mBannerAd != null) {
            // The custom size is applied before loadAd so the first request already uses it;
            // setBannerSize always stores two values, so setBannerSize(600, 90) gives 600x90 here.
            if (mCustomBannerSize != null && mCustomBannerSize.length == 2) {
                mBannerAd.setBannerSize(mCustomBannerSize[0], mCustomBannerSize[1]);
                DGLog.d(TAG, "loadBannerAd: apply custom size " + mCustomBannerSize[0] + "x" + mCustomBannerSize[1]);
            }
            // Registering this manager as listener routes render success back to
            // onBannerAdRenderSuccess, which is what shows the banner.
            mBannerAd.setListener(this);
            mBannerAd.setChannelName(adapter.getChannelName());
            mBannerAd.loadAd();
        }
    }

    /**
     * 加载插屏广告，若SDK未初始化则自动触发懒初始化（initAd）
     */
    public void loadInterstitialAd() {
        if (!mSdkInited) {
            ensureAdSdkInited("loadInterstitialAd", this::loadInterstitialAd);
            return;
        }

        DGAdBase adapter = getActiveAdapter();
        DGAdConfig.AdChannelConf conf = DGAdConfig.getInstance().getActiveConf();
        if (adapter == null || conf == null) {
            DGLog.e(TAG, "loadInterstitialAd: no active adapter or config");
            return;
        }

        // Loading does not show the ad: onInterstitialAdLoadSuccess does nothing, and
        // showInterstitialAd shows it only if isReady() reports true by the time it is called.
        mInterstitialAd = adapter.createInterstitialAd(conf.interstitialId);
        if (mInterstitialAd != null) {
            mInterstitialAd.setListener(this);
            mInterstitialAd.setChannelName(adapter.getChannelName());
            mInterstitialAd.loadAd();
        }
    }

    /**
     * 加载激励广告，若SDK未初始化则自动触发懒初始化（initAd）
     */
    public void loadRewardAd() {
        if (!mSdkInited) {
            ensureAdSdkInited("loadRewardAd", this::loadRewardAd);
            return;
        }

        DGAdBase adapter = getActiveAdapter();
        DGAdConfig.AdChannelConf conf = DGAdConfig.getInstance().getActiveConf();
        if (adapter == null || conf == null) {
            DGLog.e(TAG, "loadRewardAd: no active adapter or config");
            return;
        }
        DGLog.d(TAG, "loadRewardAd: appId=" + conf.appId + ", rewardId=" + conf.rewardId);
        // Each call builds a fresh reward ad even if one is already loading or loaded, replacing
        // the previous object in the field.
        mRewardAd = adapter.createRewardAd(conf.rewardId);
        if (mRewardAd != null) {
            mRewardAd.setListener(this);
            mRewardAd.setChannelName(adapter.getChannelName());
            mRewardAd.loadAd();
        }
    }

    /**
     * 加载开屏广告，若SDK未初始化则自动触发懒初始化（initAd）
     */
    public void loadSplashAd() {
        if (!mSdkInited) {
            ensureAdSdkInited("loadSplashAd", this::loadSplashAd);
            return;
        }

        DGAdBase adapter = getActiveAdapter();
        DGAdConfig.AdChannelConf conf = DGAdConfig.getInstance().getActiveConf();
        if (adapter == null || conf == null) {
            DGLog.e(TAG, "loadSplashAd: no active adapter or config");
            return;
        }

        // The splash ad is shown by onSplashAdRenderSuccess once it has rendered; there is no
        // separate show method for it here.
        mSplashAd = adapter.createSplashAd(conf.splashId);
        if (mSplashAd != null) {
            mSplashAd.setListener(this);
            mSplashAd.setChannelName(adapter.getChannelName());
            mSplashAd.loadAd();
        }
    }

    @Override
    public void onBannerAdClick(String channelName) {
    }

    @Override
    public void onBannerAdClose(String channelName) {
        DGLog.d(TAG, "[" + channelName + "] banner close");
        // Cleared before the reload so that showBannerAd, if called in the meantime, starts a load
        // instead of showing the closed ad; the reload is skipped while banners are disabled.
        mBannerAd = null;
        DGAdvUtils.callExternalInterface("onBannerAdClose", "");
        // 横幅广告关闭后自动重新加载
        loadBannerAd();
    }

    @Override
    public void onBannerAdLoadFail(String channelName, int code, String msg) {
        DGLog.e(TAG, "[" + channelName + "] banner load fail: " + code + ", " + msg);
        // Only reports to the host; banner failures get no toast and no retry.
        DGAdvUtils.callExternalInterface("onBannerAdError", "code=" + code + ",msg=" + msg);
    }

    @Override
    public void onBannerAdLoadSuccess(String channelName) {
        // 预留回调
    }

    @Override
    public void onBannerAdRenderSuccess(String channelName) {
        DGLog.d(TAG, "[" + channelName + "] banner render success");
        // The banner is shown on the UI thread, and the inner check skips it if a close or
        // onDestroy cleared mBannerAd before the runnable ran.
        if (mBannerAd != null) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mBannerAd != null) {
                            mBannerAd.showAd();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onBannerAdShow(String channelName) {
        // 预留回调
    }

    /**
     * Activity 销毁时调用，释放所有广告资源
     * 在主Activity的 onDestroy() 中调用
     */
    public void onDestroy() {
        // Timeouts are cancelled first because both cancel methods need mAdContainer, which is
        // detached and nulled further down; done later, the tasks would stay queued.
        DGLog.d(TAG, "onDestroy: release all ads");
        // 取消Loading超时保护任务，避免Activity销毁后回调
        cancelLoadingTimeout();
        cancelRewardSafetyTimeout();
        // 隐藏并释放Loading
        if (mLoadingView != null) {
            // Each release step has its own try so one throwing view or ad does not stop the rest
            // of the cleanup.
            try {
                mLoadingView.hide();
            } catch (Exception e) {
                DGLog.w(TAG, "hide loading failed: " + e.getMessage());
            }
            mLoadingView = null;
        }
        // 销毁各类型广告
        if (mRewardAd != null) {
            try {
                mRewardAd.destroy();
            } catch (Exception e) {
                DGLog.w(TAG, "destroy reward ad failed: " + e.getMessage());
            }
            mRewardAd = null;
        }
        if (mInterstitialAd != null) {
            try {
                mInterstitialAd.destroy();
            } catch (Exception e) {
                DGLog.w(TAG, "destroy interstitial ad failed: " + e.getMessage());
            }
            mInterstitialAd = null;
        }
        if (mBannerAd != null) {
            try {
                mBannerAd.destroy();
            } catch (Exception e) {
                DGLog.w(TAG, "destroy banner ad failed: " + e.getMessage());
            }
            mBannerAd = null;
        }
        if (mSplashAd != null) {
            try {
                mSplashAd.destroy();
            } catch (Exception e) {
                DGLog.w(TAG, "destroy splash ad failed: " + e.getMessage());
            }
            mSplashAd = null;
        }
        // 清理容器
        if (mAdContainer != null) {
            try {
                ViewParent parent = mAdContainer.getParent();
                // The container is detached from whatever parent it was added to, and the next
                // initDisplayLayout builds fresh views.
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(mAdContainer);
                }
            } catch (Exception e) {
                DGLog.w(TAG, "remove ad container failed: " + e.getMessage());
            }
            mAdContainer = null;
        }
        if (mBannerContainer != null) {
            try {
                ViewParent parent = mBannerContainer.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(mBannerContainer);
                }
            } catch (Exception e) {
                DGLog.w(TAG, "remove banner container failed: " + e.getMessage());
            }
            mBannerContainer = null;
        }
        // 重置状态
        mIsPlayingReward = false;
        mPendingRewardShow = false;
        mRewardAdArrived = false;
        mRewardVideoCompleted = false;
        // Init markers return to their starting values, so the next ad call runs the whole lazy
        // init again, including initDisplayLayout with whatever Activity is available then.
        mSdkInited = false;
        mSdkInitCount = 0;
        mSdkInitializing = false;
        mPendingAction = null;
        mDisplayInited = false;
        mAdInited = false;
        // Custom sizes and the banner switch are reset too, so callers must set them again before
        // the next init for them to take effect.
        mCustomBannerSize = null;
        mCustomBannerContainerSize = null;
        mBannerEnabled = true;
        // 清理适配器
        if (mToutiaoAdapter != null) {
            try {
                // Runs after the ads this adapter created have been destroyed; the adapter is then
                // dropped and a new one is built on the next init.
                mToutiaoAdapter.cleanup();
            } catch (Exception e) {
                DGLog.w(TAG, "cleanup adapter failed: " + e.getMessage());
            }
            mToutiaoAdapter = null;
        }
        // 清理 Activity 弱引用
        mActivityRef = null;
    }

    @Override
    public void onInterstitialAdClick(String channelName) {
    }

    @Override
    public void onInterstitialAdClose(String channelName) {
        DGLog.d(TAG, "[" + channelName + "] interstitial close");
        // Cleared and then reloaded so the next showInterstitialAd finds a fresh object instead of
        // the closed one.
        mInterstitialAd = null;
        DGAdvUtils.callExternalInterface("onInsertAdClose", "");
        // 插屏广告关闭后自动预加载下一个
        loadInterstitialAd();
    }

    @Override
    public void onInterstitialAdLoadFail(String channelName, int code, String msg) {
        DGLog.e(TAG, "[" + channelName + "] interstitial load fail: " + code + ", " + msg);
        // Interstitial failures show the mapped message to the user and report type=interstitial
        // with the raw code and message to the host.
        DGToast.showShort(getFriendlyErrorMessage(code, msg));
        DGAdvUtils.callExternalInterface("onError", "type=interstitial,code=" + code + ",msg=" + msg);
    }

    @Override
    public void onInterstitialAdLoadSuccess(String channelName) {
        // 预留回调
    }

    @Override
    public void onInterstitialAdShow(String channelName) {
        // 预留回调
    }

    @Override
    public void onInterstitialAdSkipped(String channelName) {
        // 预留回调
    }

    @Override
    public void onInterstitialAdVideoComplete(String channelName) {
        // 预留回调
    }

    /**
     * Activity 暂停时调用
     * 处理退到后台或锁屏时广告可能被中断的情况
     */
    public void onPause() {
        DGLog.d(TAG, "onPause");
        // 如果正在播放激励广告，视为可能被中断，重置播放标记
        if (mIsPlayingReward) {
            // Leaving the foreground counts as a possible interruption: the play lock and its
            // safety task are dropped, while the arrival and completion flags are kept for
            // onRewardAdClose.
            DGLog.w(TAG, "onPause: detected ad may be interrupted, reset playing flag");
            mIsPlayingReward = false;
            cancelRewardSafetyTimeout();
        }
    }

    /**
     * Activity 恢复时调用
     */
    public void onResume() {
        DGLog.d(TAG, "onResume");
    }

    @Override
    public void onRewardAdArrived(String channelName, boolean success, int rewardType, Map<String, Object> extraInfo) {
        if (success) {
            DGLog.d(TAG, "[" + channelName + "] reward arrived");
            // 标记奖励已到达，供 onRewardAdClose 判断是否发放奖励
            mRewardAdArrived = true;
            // 使用 JSONObject 构建奖励数据，避免字符串拼接的格式问题
            // extraInfo 中与已有 key 同名的字段会覆盖已有值
            JSONObject rewardData = new JSONObject();
            // Example: rewardType 1 with extraInfo {amount=10} produces a JSON object with
            // isRewardValid true, rewardType 1 and amount as the string "10".
            try {
                rewardData.put("isRewardValid", true);
                rewardData.put("rewardType", rewardType);
                if (extraInfo != null) {
                    for (Map.Entry<String, Object> entry : extraInfo.entrySet()) {
                        // 将 extraInfo 中的值统一转为字符串
                        rewardData.put(entry.getKey(), String.valueOf(entry.getValue()));
                    }
                }
            } catch (JSONException e) {
                DGLog.w(TAG, "build reward json failed: " + e.getMessage());
            }
            // Sent even when a put threw, carrying whatever fields were added before the
            // exception.
            DGAdvUtils.callExternalInterface("onRewardArrived", rewardData.toString());
        } else {
            // A failed reward leaves mRewardAdArrived as it was, so the close decision then rests
            // on video completion alone.
            DGLog.e(TAG, "[" + channelName + "] reward failed");
        }
    }

    @Override
    public void onRewardAdClick(String channelName) {
        DGLog.d(TAG, "[" + channelName + "] reward click");
        DGAdvUtils.callExternalInterface("onAdClick", "");
    }

    @Override
    public void onRewardAdClose(String channelName) {
        DGLog.d(TAG, "[" + channelName + "] reward close");
        boolean shouldReward;
        // Reading and clearing both flags inside one lock keeps the decision and the reset
        // together. Example: video completed with no arrival gives rewardValid=true, while a skip
        // before either callback gives false.
        synchronized (this) {
            // 奖励发放条件：激励达成 OR 视频播放完成
            shouldReward = mRewardAdArrived || mRewardVideoCompleted;
            DGLog.d(TAG, "[" + channelName + "] reward close, rewardValid=" + shouldReward);
            mRewardAdArrived = false;
            mRewardVideoCompleted = false;
        }
        // 重置播放状态和安全超时
        mIsPlayingReward = false;
        cancelRewardSafetyTimeout();
        // The closed ad is dropped and loadRewardAd below preloads the next one, so a later
        // showRewardAd may find it ready.
        mRewardAd = null;
        DGAdvUtils.callExternalInterface("onAdClose", "rewardValid=" + shouldReward);
        // 激励广告关闭后自动预加载下一个
        loadRewardAd();
    }

    @Override
    public void onRewardAdLoadFail(String channelName, int code, String msg) {
        DGLog.e(TAG, "[" + channelName + "] reward load fail: " + code + ", " + msg);
        // 重置待播放标记
        mPendingRewardShow = false;
        // 加载失败后隐藏Loading动画
        hideLoading();
        // The toast uses the mapped message, while the host receives the raw code and message.
        DGToast.showShort(getFriendlyErrorMessage(code, msg));
        DGAdvUtils.callExternalInterface("onLoadError", "code=" + code + ",msg=" + msg);
    }

    @Override
    public void onRewardAdLoadSuccess(String channelName) {
        // Only a load started by showRewardAd auto-plays; preloads after a close or after SDK init
        // find mPendingRewardShow false and only report onAdLoaded.
        DGLog.d(TAG, "[" + channelName + "] reward loaded");

        // 隐藏Loading动画
        hideLoading();

        // 通知外部广告已加载完成
        DGAdvUtils.callExternalInterface("onAdLoaded", "");

        // 如果用户之前调用过 showRewardAd() 且广告未就绪，则在素材加载完成后自动播放
        // 需检查广告是否真正就绪
        if (mPendingRewardShow) {
            // Cleared before the ready check so that a success without a ready ad does not leave a
            // show pending for a later load.
            mPendingRewardShow = false;
            // Same steps as the ready branch of showRewardAd: set the lock, reset the callback
            // flags, post the show to the UI thread, then start the 60 s safety task.
            if (mRewardAd != null && mRewardAd.isReady()) {
                mIsPlayingReward = true;
                // 重置回调标记
                mRewardAdArrived = false;
                mRewardVideoCompleted = false;

                final Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mRewardAd != null) {
                                mRewardAd.showAd();
                            }
                        }
                    });
                }
                // 激励广告播放安全超时（60秒）
                postRewardSafetyTimeout();
            }
        }
    }

    /**
     * 投递激励广告安全超时任务（60秒）
     */
    private void postRewardSafetyTimeout() {
        // Any earlier task is removed first so at most one is queued; without mAdContainer there
        // is nothing to post on, and the lock is then cleared only by close, pause, stop or a
        // repeated showRewardAd.
        cancelRewardSafetyTimeout();
        if (mAdContainer == null) {
            return;
        }
        mRewardSafetyTimeoutTask = new Runnable() {
            @Override
            public void run() {
                DGLog.d(TAG, "60s 安全锁到期，重置 mIsPlayingReward");
                // Clears only the play lock after 60000 ms; it does not close the ad or touch the
                // reward flags.
                mIsPlayingReward = false;
            }
        };
        mAdContainer.postDelayed(mRewardSafetyTimeoutTask, 60 * 1000L); // 60秒超时
    }

    @Override
    public void onRewardAdShow(String channelName) {
        DGLog.d(TAG, "[" + channelName + "] reward show");
        DGAdvUtils.callExternalInterface("onAdShow", "");
    }

    @Override
    public void onRewardAdVideoComplete(String channelName) {
        DGLog.d(TAG, "[" + channelName + "] reward video complete");
        // Completion alone is enough for onRewardAdClose to report rewardValid=true, even if no
        // arrival callback came.
        mRewardVideoCompleted = true;
        DGAdvUtils.callExternalInterface("onVideoComplete", "");
    }

    @Override
    public void onRewardAdVideoError(String channelName) {
        DGLog.e(TAG, "[" + channelName + "] reward video error");
        // Reports a bare onError with no payload; the play lock remains until close, pause, stop
        // or the safety timeout clears it.
        DGAdvUtils.callExternalInterface("onError", "");
    }

    @Override
    public void onSdkInitFail(int code, String msg) {
        DGLog.e(TAG, "onSdkInitFail: code=" + code + ", msg=" + msg);
        // Init is no longer in flight, so the next ad call can start a new attempt.
        mSdkInitializing = false;
        // Only a failure before any success resets the markers; with mSdkInitCount above zero the
        // SDK stays marked ready.
        if (mSdkInitCount == 0) {
            mSdkInited = false;
            // Lets the next ad call run initAd again instead of returning at once.
            mAdInited = false;
        }
        // The waiting action is dropped in every case, so the call that triggered init is not
        // retried automatically.
        mPendingAction = null;
        DGAdvUtils.callExternalInterface("onError", "code=" + code + ",msg=" + msg);
    }

    @Override
    public void onSdkInitSuccess() {
        // Each success raises the counter, and clearing mSdkInitializing lets new calls take the
        // mSdkInited fast path directly.
        mSdkInitCount++;
        DGLog.d(TAG, "onSdkInitSuccess, count=" + mSdkInitCount);
        mSdkInited = true;
        mSdkInitializing = false;
        DGAdvUtils.callExternalInterface("InitSDK", "");
        if (mPendingAction != null) {
            DGLog.d(TAG, "onSdkInitSuccess: 执行待执行操作");
            // The action is taken and the field cleared before running it, so anything the action
            // stores in mPendingAction is not wiped afterwards.
            Runnable action = mPendingAction;
            mPendingAction = null;
            action.run();
        } else {
            // With no waiting action, a reward ad is preloaded so a later showRewardAd may find it
            // ready.
            loadRewardAd();
        }
    }

    @Override
    public void onSplashAdClick(String channelName) {
    }

    @Override
    public void onSplashAdClose(String channelName) {
        DGLog.d(TAG, "[" + channelName + "] splash close");
        // Unlike the other close callbacks, splash close neither loads another ad nor notifies the
        // host.
        mSplashAd = null;
    }

    @Override
    public void onSplashAdLoadFail(String channelName, int code, String msg) {
    }

    @Override
    public void onSplashAdLoadSuccess(String channelName) {
    }

    @Override
    public void onSplashAdRenderFail(String channelName, int code, String msg) {
    }

    @Override
    public void onSplashAdRenderSuccess(String channelName) {
        DGLog.d(TAG, "[" + channelName + "] splash render success");
        // Splash shows right after rendering, called directly here without a runOnUiThread hop.
        if (mSplashAd != null) {
            mSplashAd.showAd();
        }
    }

    @Override
    public void onSplashAdShow(String channelName) {
    }

    /**
     * Activity 启动时调用
     */
    public void onStart() {
        DGLog.d(TAG, "onStart");
    }

    /**
     * Activity 停止时调用
     * Activity 进入停止状态（完全不可见）时重置激励广告播放状态
     */
    public void onStop() {
        DGLog.d(TAG, "onStop");
        // 如果激励广告正在播放，重置状态允许重新展示
        if (mIsPlayingReward) {
            DGLog.w(TAG, "onStop: activity stopped, reset playing flag");
            mIsPlayingReward = false;
            cancelRewardSafetyTimeout();
        }
    }

    /**
     * 设置横幅容器自定义尺寸（需在 initDisplayLayout() 或 initAd() 前调用才生效）
     * <p>
     * 缓存值会在 initContainer() 中被应用
     *
     * @param width  横幅容器宽度
     * @param height 横幅容器高度
     */
    public void setBannerContainerSize(int width, int height) {
        // Only stored; initContainer reads it, so a call after the containers exist has no effect
        // on the current banner container.
        mCustomBannerContainerSize = new int[]{width, height};
        DGLog.d(TAG, "setBannerContainerSize: " + width + "x" + height);
    }

    /**
     * 设置横幅广告总开关
     * 关闭后 loadBannerAd() 和 showBannerAd() 将不执行任何操作
     * 如果当前正在显示横幅广告，关闭时会自动隐藏
     *
     * @param enabled true=启用横幅广告，false=禁用横幅广告
     */
    public void setBannerEnabled(boolean enabled) {
        // Disabling hides an existing banner; enabling only lifts the guard in loadBannerAd and
        // showBannerAd and shows nothing by itself.
        mBannerEnabled = enabled;
        DGLog.d(TAG, "setBannerEnabled: " + enabled);
        if (!enabled && mBannerAd != null) {
            // 关闭时如果正在显示，自动隐藏
            hideBannerAd();
        }
    }

    /**
     * 设置自定义横幅广告尺寸（已有横幅实例时立即更新，后续加载时也会应用）
     *
     * @param width  横幅广告宽度
     * @param height 横幅广告高度
     */
    public void setBannerSize(int width, int height) {
        // Stored for later loads and, when a banner already exists, applied to it at once.
        mCustomBannerSize = new int[]{width, height};
        // 如果已有横幅广告实例，立即更新尺寸
        if (mBannerAd != null) {
            mBannerAd.setBannerSize(width, height);
        }
        DGLog.d(TAG, "setBannerSize: " + width + "x" + height);
    }

    /**
     * 设置调试模式
     *
     * @param debug true 开启调试模式
     */
    public void setDebug(boolean debug) {
        mIsDebug = debug;
        if (mToutiaoAdapter != null) {
            mToutiaoAdapter.setDebug(debug);
        }
        DGLog.d(TAG, "setDebug: " + debug);
    }

    /**
     * 显示横幅广告
     * 若SDK未初始化则自动触发懒初始化（initAd）
     * 若广告未加载则自动触发加载
     */
    public void showBannerAd() {
        if (!mBannerEnabled) {
            DGLog.d(TAG, "showBannerAd: banner is disabled, skip");
            return;
        }

        if (!mSdkInited) {
            ensureAdSdkInited("showBannerAd", this::showBannerAd);
            return;
        }

        // An existing banner is shown again on the UI thread; otherwise a load starts and
        // onBannerAdRenderSuccess displays it once rendered.
        if (mBannerAd != null) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mBannerAd != null) {
                            mBannerAd.showAd();
                        }
                    }
                });
            }
        } else {
            loadBannerAd();
        }
    }

    /**
     * 显示插屏广告
     * 若SDK未初始化则自动触发懒初始化（initAd）
     * 若广告未加载完成则自动触发加载
     */
    public void showInterstitialAd() {
        if (!mSdkInited) {
            ensureAdSdkInited("showInterstitialAd", this::showInterstitialAd);
            return;
        }

        // Not ready covers both a missing ad and one still loading; either way a fresh load starts
        // and this call shows nothing, so the caller must call again later.
        if (mInterstitialAd != null && mInterstitialAd.isReady()) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mInterstitialAd != null) {
                            mInterstitialAd.showAd();
                        }
                    }
                });
            }
        } else {
            DGLog.w(TAG, "showInterstitialAd: not ready, reload");
            loadInterstitialAd();
        }
    }

    /**
     * 显示激励广告
     * 若SDK未初始化则自动触发懒初始化（initAd）
     * <p>
     * 只有激励广告已就绪时才立即播放；否则会显示转圈等待动画，加载完成自动播放
     */
    public void showRewardAd() {
        if (!mSdkInited) {
            ensureAdSdkInited("showRewardAd", this::showRewardAd);
            return;
        }

        // A repeated call while the lock is set forces it open instead of refusing, so a missing
        // close callback cannot block reward ads until the 60 s task fires.
        if (mIsPlayingReward) {
            DGLog.w(TAG, "showRewardAd: already playing, force reset flag");
            // 安全机制：重置标记，防止 UI 回调异常导致锁死
            mIsPlayingReward = false;
            cancelRewardSafetyTimeout();
        }

        // Ready path: the flags are reset before showing so that callbacks left from the previous
        // ad cannot decide this one's reward.
        if (mRewardAd != null && mRewardAd.isReady()) {
            mIsPlayingReward = true;
            mPendingRewardShow = false;
            // 重置回调标记
            mRewardAdArrived = false;
            mRewardVideoCompleted = false;

            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mRewardAd != null) {
                            mRewardAd.showAd();
                        }
                    }
                });
            }

            // 激励广告播放安全超时（60秒）
            postRewardSafetyTimeout();
        } else {
            // Not ready: the pending flag makes onRewardAdLoadSuccess play the ad, and the loading
            // view with its 15 s timeout covers the wait; onRewardAdLoadFail clears the flag and
            // the loading view.
            DGLog.w(TAG, "showRewardAd: not ready, load then auto show");
            // 广告未就绪，显示转圈等待动画
            mPendingRewardShow = true;
            showLoading();
            loadRewardAd();
        }
    }

    /**
     * 显示Loading动画
     * 激励广告未就绪时显示，并启动超时保护
     */
    private void showLoading() {
        // 新的加载周期开始，取消上一周期的超时任务
        cancelLoadingTimeout();
        // The loading view is created once and reused for every wait until onDestroy drops it.
        if (mLoadingView == null) {
            mLoadingView = new DGLoadingView();
        }
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            // The timeout is scheduled inside this UI runnable after show, so the 15000 ms count
            // starts when the view appears; each run replaces the task field, which is why
            // cancelLoadingTimeout runs first.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mLoadingView != null) {
                        mLoadingView.show(activity);
                        DGLog.d(TAG, "Loading 动画已显示，启动超时保护（" + (LOADING_TIMEOUT_MS / 1000) + "秒）");
                        // 启动Loading超时保护任务，防止长时间显示Loading
                        mLoadingTimeoutTask = new Runnable() {
                            @Override
                            public void run() {
                                handleLoadingTimeout();
                            }
                        };
                        mAdContainer.postDelayed(mLoadingTimeoutTask, LOADING_TIMEOUT_MS);
                    }
                }
            });
        }
    }

    /**
     * 初始化广告容器（布局初始化，与广告服务初始化分离）
     */
    private void initContainer() {
        final Activity activity = getActivity();
        // Without an Activity both containers stay null: loadBannerAd then logs and returns, and
        // no timeout task can be scheduled.
        if (activity != null) {
            mAdContainer = DGViewFactory.createFullScreenContainer(activity);
            // 横幅广告容器：支持自定义尺寸
            if (mCustomBannerContainerSize != null && mCustomBannerContainerSize.length == 2) {
                // Example: setBannerContainerSize(720, 120) before init builds a 720x120 bottom
                // container; without that call the factory's default size is used.
                mBannerContainer = DGViewFactory.createBottomBannerContainer(activity,
                        mCustomBannerContainerSize[0], mCustomBannerContainerSize[1]);
                DGLog.d(TAG, "initContainer: create custom banner container "
                        + mCustomBannerContainerSize[0] + "x" + mCustomBannerContainerSize[1]);
            } else {
                mBannerContainer = DGViewFactory.createBottomBannerContainer(activity);
            }
        }
    }

    /**
     * 初始化穿山甲 SDK
     */
    private void initToutiaoSdk() {
        try {
            // Constructing or using the adapter can throw NoClassDefFoundError when the Toutiao
            // SDK classes are absent at runtime; that is an Error, not an Exception, so it has its
            // own catch below.
            mToutiaoAdapter = new DGToutiaoAdapter();
            mToutiaoAdapter.setDebug(mIsDebug);
            mToutiaoAdapter.setListener(this);
            final Activity activity = getActivity();
            if (activity == null) {
                DGLog.e(TAG, "initToutiaoSdk: activity is null, skip");
                mToutiaoAdapter = null;
                return;
            }
            mToutiaoAdapter.setActivity(activity);
            // initSdk reports back through onSdkInitSuccess or onSdkInitFail on this manager,
            // which was registered as the listener just above.
            mToutiaoAdapter.initSdk(activity);
        } catch (NoClassDefFoundError e) {
            DGLog.w(TAG, "穿山甲 SDK 未引入，跳过初始化: " + e.getMessage());
            // All three failure paths leave mToutiaoAdapter null, which ensureAdSdkInited reads as
            // no init callback coming, and it resets its markers.
            mToutiaoAdapter = null;
        } catch (Exception e) {
            DGLog.e(TAG, "穿山甲 SDK 初始化异常: " + e.getMessage());
            mToutiaoAdapter = null;
        }
    }
}
