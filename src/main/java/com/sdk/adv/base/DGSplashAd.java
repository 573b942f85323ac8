/*
 * Base class for a channel's splash ad. Subclasses implement loadAd, showAd and destroy, receive a
 * container view, and call the onSplash* methods, which pass each event, with the channel label,
 * to the listener if one is set. Only the show and close events change state, by setting and
 * clearing mIsShowing; load and render events only notify the listener. cleanup drops the
 * Activity, the container and the listener.
 */
package com.sdk.adv.base;

import android.app.Activity;
import android.view.View;

import com.sdk.adv.DGAdEventListener;

import java.lang.ref.WeakReference;

public abstract class DGSplashAd {

    public String mAdId;
    public DGAdEventListener mListener;               // 事件回调分发
    public WeakReference<Activity> mActivityRef;      // 防内存泄漏
    public View mContainer;                           // 开屏广告渲染容器
    public boolean mIsShowing = false;                 // 内部状态管理
    /** Splash timeout in milliseconds. Configurable via setTimeout() (defaults to 3500). */
    public long mTimeoutMs = 3500;
    public String mChannelName = "Unknown";           // 渠道标识，事件回调时传递给 listener

    public DGSplashAd(String adId, Activity activity, View container) {
        mAdId = adId;
        mActivityRef = activity != null ? new WeakReference<>(activity) : null;
        mContainer = container;
    }

    public abstract void loadAd();
    public abstract void showAd();

    public void setListener(DGAdEventListener listener) {
        mListener = listener;
    }
    public void setChannelName(String channelName) {
        mChannelName = channelName;
    }
    public void setTimeout(long timeoutMs) {
        mTimeoutMs = timeoutMs;
    }
    /**
     * Lets a subclass or caller set the flag directly, outside the show and close events.
     */
    public void setShowing(boolean showing) {
        mIsShowing = showing;
    }

    /** @return true if the splash ad is currently being displayed */
    public boolean isShowing() { return mIsShowing; }

    public void onSplashLoadSuccess() {
        if (mListener != null) {
            mListener.onSplashAdLoadSuccess(mChannelName);
        }
    }
    /**
     * A load or render failure does not touch mIsShowing, so the flag keeps whatever value show,
     * close or setShowing last gave it.
     */
    public void onSplashLoadFail(int code, String msg) {
        if (mListener != null) {
            mListener.onSplashAdLoadFail(mChannelName, code, msg);
        }
    }
    public void onSplashRenderSuccess() {
        if (mListener != null) {
            mListener.onSplashAdRenderSuccess(mChannelName);
        }
    }
    public void onSplashRenderFail(int code, String msg) {
        if (mListener != null) {
            mListener.onSplashAdRenderFail(mChannelName, code, msg);
        }
    }
    public void onSplashShow() {
        mIsShowing = true;
        if (mListener != null) {
            mListener.onSplashAdShow(mChannelName);
        }
    }
    public void onSplashClick() {
        if (mListener != null) {
            mListener.onSplashAdClick(mChannelName);
        }
    }
    /**
     * The flag is cleared before the listener is notified, so a listener that calls isShowing from
     * onSplashAdClose sees false.
     */
    public void onSplashClose() {
        mIsShowing = false;
        if (mListener != null) {
            mListener.onSplashAdClose(mChannelName);
        }
    }

    public abstract void destroy();

    public Activity getActivity() {
        return mActivityRef != null ? mActivityRef.get() : null;
    }

    /** Cleanup references and resources */
    public void cleanup() {
        if (mActivityRef != null) {
            mActivityRef.clear();
            mActivityRef = null;
        }
        // The container is set to null together with the Activity and the listener, so after
        // cleanup it is gone and events are no longer delivered.
        mContainer = null;
        mListener = null;
    }

}
