/*
 * Base class for one ad channel. A subclass implements initSdk and may override the four factory
 * methods, which return null here, to build splash, banner, reward and interstitial ads for a
 * position id. The class keeps a weak Activity reference, an event listener, init and debug flags
 * and a channel label. Its lifecycle hooks do nothing unless a subclass overrides them. After
 * cleanup, getActivity returns null and the listener is gone.
 */
package com.sdk.adv.base;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.sdk.adv.DGAdEventListener;

import java.lang.ref.WeakReference;

public abstract class DGAdBase {

    public String mChannelName = "Unknown";

    public WeakReference<Activity> mActivityRef;
    public DGAdEventListener mListener;
    /**
     * This class never sets the flag to true; isSdkInited only reports what a subclass stored.
     */
    public boolean mSdkInited = false;
    public boolean mIsDebug = false;

    public abstract void initSdk(Activity activity);

    /* ──── Ad Creators ──── */

    public DGSplashAd createSplashAd(String positionId) {
        // A null result means the channel has no splash support, so callers must check the result
        // before using it.
        return null;
    }

    public DGBannerAd createBannerAd(String positionId, View container) {
        return null;
    }

    public DGRewardAd createRewardAd(String positionId) {
        return null;
    }

    public DGInterstitialAd createInterstitialAd(String positionId) {
        return null;
    }

    /* ──── Lifecycle callbacks (default no-op, subclasses override as needed) ──── */

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        /* default no-op */
    }

    public void onPause() {
        /* default no-op */
    }

    public void onResume() {
        /* default no-op */
    }

    public void onStart() {
        /* default no-op */
    }

    public void onStop() {
        /* default no-op */
    }

    public void onDestroy() {
        /* default no-op */
    }

    /* ──── Common Accessors ──── */

    public boolean isSdkInited() { return mSdkInited; }

    public void setDebug(boolean debug) { mIsDebug = debug; }

    public void setListener(DGAdEventListener listener) { mListener = listener; }

    public String getChannelName() { return mChannelName; }

    /* ──── Activity reference helper ──── */

    public void setActivity(Activity activity) {
        // A null activity stores no reference at all, so getActivity returns null in that case and
        // also once the Activity has been collected.
        mActivityRef = activity != null ? new WeakReference<>(activity) : null;
    }

    public Activity getActivity() {
        return mActivityRef != null ? mActivityRef.get() : null;
    }

    /* ──── Channel name helper ──── */

    public void setChannelName(String name) { mChannelName = name; }

    /* ──── Cleanup ──── */

    public void cleanup() {
        if (mActivityRef != null) {
            mActivityRef.clear();
            mActivityRef = null;
        }
        mListener = null;
    }

}
