/*
 * Base class for a channel's rewarded ad. Subclasses implement loadAd, showAd and destroy and call
 * the onReward* methods, which pass each event, with the channel label, to the listener when one
 * is set. Readiness is the only state this class keeps: true after a successful load, false after
 * a failed load or a close. cleanup drops the Activity and the listener, so later events reach no
 * one.
 */
package com.sdk.adv.base;

import android.app.Activity;

import com.sdk.adv.DGAdEventListener;

import java.lang.ref.WeakReference;
import java.util.Map;

public abstract class DGRewardAd {

    public String mAdId;
    public DGAdEventListener mListener;               // 事件回调分发
    public WeakReference<Activity> mActivityRef;      // 防内存泄漏
    /**
     * Because the field is volatile, a value written on a callback thread is visible to a later
     * isReady call on another thread.
     */
    public volatile boolean mIsReady = false;         // 内部状态管理（加载成功时置 true，失败/关闭时置 false）
    public int mOrientation = 1;
    public String mChannelName = "Unknown";           // 渠道标识

    public DGRewardAd(String adId, Activity activity) {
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

    /** @return true if a reward ad is loaded and ready to show */
    public boolean isReady() { return mIsReady; }

    public void onRewardLoadSuccess() {
        mIsReady = true;
        if (mListener != null) {
            mListener.onRewardAdLoadSuccess(mChannelName);
        }
    }
    public void onRewardLoadFail(int code, String msg) {
        mIsReady = false;
        if (mListener != null) {
            mListener.onRewardAdLoadFail(mChannelName, code, msg);
        }
    }
    /**
     * Showing does not clear readiness, so isReady stays true during playback until onRewardClose
     * runs.
     */
    public void onRewardShow() {
        if (mListener != null) {
            mListener.onRewardAdShow(mChannelName);
        }
    }
    public void onRewardClick() {
        if (mListener != null) {
            mListener.onRewardAdClick(mChannelName);
        }
    }
    public void onRewardClose() {
        mIsReady = false;
        if (mListener != null) {
            mListener.onRewardAdClose(mChannelName);
        }
    }
    /**
     * The verification flag, the amount and the extra map are passed on unchanged; this class
     * neither checks nor copies them.
     */
    public void onRewardArrived(boolean verified, int rewardAmount, Map<String, Object> extra) {
        if (mListener != null) {
            mListener.onRewardAdArrived(mChannelName, verified, rewardAmount, extra);
        }
    }
    public void onRewardVideoComplete() {
        if (mListener != null) {
            mListener.onRewardAdVideoComplete(mChannelName);
        }
    }
    /**
     * A playback error changes no state; only a failed load or a close clears readiness.
     */
    public void onRewardVideoError() {
        if (mListener != null) {
            mListener.onRewardAdVideoError(mChannelName);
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
        mListener = null;
    }

}
