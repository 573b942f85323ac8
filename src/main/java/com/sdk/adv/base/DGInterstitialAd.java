/*
 * Base class for a channel's interstitial ad. Subclasses implement loadAd, showAd and destroy and
 * report progress through the onInterstitial* methods, which pass each event, with the channel
 * label, to the listener if one is set. Readiness is set on a successful load and cleared on a
 * failed load or on close. So isReady stays true while the ad is on screen, until it closes.
 * cleanup drops the Activity and the listener, and after that events are silently dropped.
 */
package com.sdk.adv.base;

import android.app.Activity;

import com.sdk.adv.DGAdEventListener;

import java.lang.ref.WeakReference;

public abstract class DGInterstitialAd {

    public String mAdId;
    public DGAdEventListener mListener;               // 事件回调分发
    public WeakReference<Activity> mActivityRef;      // 防内存泄漏
    public boolean mIsReady = false;                   // 内部状态管理（加载成功/失败/关闭时翻转）
    public int mOrientation = 1;
    public int mRetryCount = 0;                        // 重试计数，加载成功时清零
    public int mMaxRetryCount = 1;
    public String mChannelName = "Unknown";           // 渠道标识，事件回调时传递给 listener

    public DGInterstitialAd(String adId, Activity activity) {
        mAdId = adId;
        mActivityRef = activity != null ? new WeakReference<>(activity) : null;
    }

    public abstract void loadAd();
    public abstract void showAd();

    public void setListener(DGAdEventListener listener) {
        mListener = listener;
    }
    public void setChannelName(String channelName) {
        mChannelName = channelName;
    }
    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }
    public void setMaxRetryCount(int retryCount) {
        mMaxRetryCount = retryCount;
    }

    /** @return true if an interstitial ad is loaded and ready to show */
    public boolean isReady() { return mIsReady; }

    public void onInterstitialLoadSuccess() {
        mIsReady = true;
        // A successful load resets the retry count to zero, so a later run of failures is counted
        // from the start.
        mRetryCount = 0;
        if (mListener != null) {
            mListener.onInterstitialAdLoadSuccess(mChannelName);
        }
    }
    public void onInterstitialLoadFail(int code, String msg) {
        // A failed load also clears readiness, so an ad from an earlier successful load is no
        // longer reported as ready to show.
        mIsReady = false;
        if (mListener != null) {
            mListener.onInterstitialAdLoadFail(mChannelName, code, msg);
        }
    }
    /**
     * Showing leaves mIsReady untouched; only onInterstitialClose or a failed load resets it.
     */
    public void onInterstitialShow() {
        if (mListener != null) {
            mListener.onInterstitialAdShow(mChannelName);
        }
    }
    public void onInterstitialClick() {
        if (mListener != null) {
            mListener.onInterstitialAdClick(mChannelName);
        }
    }
    public void onInterstitialClose() {
        mIsReady = false;
        if (mListener != null) {
            mListener.onInterstitialAdClose(mChannelName);
        }
    }
    public void onInterstitialVideoComplete() {
        if (mListener != null) {
            mListener.onInterstitialAdVideoComplete(mChannelName);
        }
    }
    public void onInterstitialSkipped() {
        if (mListener != null) {
            mListener.onInterstitialAdSkipped(mChannelName);
        }
    }

    /**
     * Each subclass defines its own teardown; cleanup below only releases the references this base
     * class holds.
     */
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
        mListener = null;
    }

}
