/*
 * Base class for a channel's banner ad. Subclasses implement load, show, hide and destroy and call
 * the onBanner* methods, which update the shown state and pass each event, with the channel label,
 * to the listener when one is set. The constructor sizes the banner from the screen width and
 * holds the Activity weakly. cleanup drops the Activity, the container and the listener, and after
 * that events are no longer forwarded.
 */
package com.sdk.adv.base;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;

import com.sdk.DGLog;
import com.sdk.adv.DGAdEventListener;

import java.lang.ref.WeakReference;

public abstract class DGBannerAd {

    public String mAdId;
    public DGAdEventListener mListener;
    public WeakReference<Activity> mActivityRef;
    public boolean mIsShown = false;
    public boolean mIsHidden = false;
    /**
     * These 100x100 defaults remain only when the constructor receives a null activity and
     * setBannerSize is never called.
     */
    public int mWidth = 100;
    public int mHeight = 100;
    /** Gravity for container positioning. */
    public int mGravity = Gravity.BOTTOM;
    public String mChannelName = "Unknown";

    public DGBannerAd(String adId, Activity activity, View container) {
        mAdId = adId;
        mActivityRef = activity != null ? new WeakReference<>(activity) : null;
        if (activity != null) {
            mWidth = activity.getResources().getDisplayMetrics().widthPixels;
            // Height is the width divided by 7.2, then clamped to 50..100 pixels. For example, 540
            // gives 75; 1080 gives 150, which is cut to 100; 320 gives 44, which is raised to 50.
            mHeight = (int) (mWidth / 7.2f); // width:height = 7.2:1
            if (mHeight < 50) { mHeight = 50; } // min height
            if (mHeight > 100) { mHeight = 100; } // max height
            DGLog.d("DGBannerAd", "Banner 尺寸: " + mWidth + "x" + mHeight);
        }
        mContainer = container;
    }

    public View mContainer;

    public abstract void loadAd();
    public abstract void showAd();
    public abstract void hideAd();

    public void onBannerLoadSuccess() {
        if (mListener != null) {
            mListener.onBannerAdLoadSuccess(mChannelName);
        }
    }
    public void onBannerLoadFail(int code, String msg) {
        if (mListener != null) {
            mListener.onBannerAdLoadFail(mChannelName, code, msg);
        }
    }
    public void onBannerRenderSuccess() {
        if (mListener != null) {
            mListener.onBannerAdRenderSuccess(mChannelName);
        }
    }
    public void onBannerShow() {
        mIsShown = true;
        // Showing clears the hidden flag. Closing, below, clears only mIsShown and leaves
        // mIsHidden as it was.
        mIsHidden = false;
        if (mListener != null) {
            mListener.onBannerAdShow(mChannelName);
        }
    }
    public void onBannerClick() {
        if (mListener != null) {
            mListener.onBannerAdClick(mChannelName);
        }
    }
    public void onBannerClose() {
        mIsShown = false;
        if (mListener != null) {
            mListener.onBannerAdClose(mChannelName);
        }
    }
    public abstract void destroy();

    public void setListener(DGAdEventListener listener) {
        mListener = listener;
    }

    public void setChannelName(String channelName) {
        mChannelName = channelName;
    }

    /**
     * Values are stored exactly as given, without the 50..100 clamp that the constructor applies.
     */
    public void setBannerSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void setGravity(int gravity) {
        mGravity = gravity;
    }

    public Activity getActivity() {
        return mActivityRef != null ? mActivityRef.get() : null;
    }

    /** Cleanup references and resources */
    public void cleanup() {
        if (mActivityRef != null) {
            mActivityRef.clear();
            mActivityRef = null;
        }
        mContainer = null;
        mListener = null;
    }

}
