/*
 * Callback contract for ad events, grouped by ad type. Banner, interstitial, reward and splash
 * events each take the ad channel's name, and load failures also carry an int code and a message.
 * Two methods report the SDK's own init result without a channel.
 */
package com.sdk.adv;

import java.util.Map;

/**
 * 广告事件回调：各广告类型（开屏、横幅、插屏、激励）把渠道事件转发到这里，由 DGAdManager 实现。
 */
public interface DGAdEventListener {

    void onBannerAdClick(String channelName);
    void onBannerAdClose(String channelName);
    void onBannerAdLoadFail(String channelName, int code, String msg);
    void onBannerAdLoadSuccess(String channelName);
    void onBannerAdRenderSuccess(String channelName);
    void onBannerAdShow(String channelName);
    void onInterstitialAdClick(String channelName);
    void onInterstitialAdClose(String channelName);
    void onInterstitialAdLoadFail(String channelName, int code, String msg);
    void onInterstitialAdLoadSuccess(String channelName);
    void onInterstitialAdShow(String channelName);
    void onInterstitialAdSkipped(String channelName);
    void onInterstitialAdVideoComplete(String channelName);
    /**
     * Only the reward arrival carries a success flag, an int reward type and a free-form map of
     * extra values.
     */
    void onRewardAdArrived(String channelName, boolean success, int rewardType, Map<String, Object> extraInfo);
    void onRewardAdClick(String channelName);
    void onRewardAdClose(String channelName);
    void onRewardAdLoadFail(String channelName, int code, String msg);
    void onRewardAdLoadSuccess(String channelName);
    void onRewardAdShow(String channelName);
    void onRewardAdVideoComplete(String channelName);
    void onRewardAdVideoError(String channelName);
    void onSdkInitFail(int code, String msg);
    void onSdkInitSuccess();
    void onSplashAdClick(String channelName);
    void onSplashAdClose(String channelName);
    void onSplashAdLoadFail(String channelName, int code, String msg);
    void onSplashAdLoadSuccess(String channelName);
    /**
     * Splash is the only ad type with a render-failure callback; only banner and splash have a
     * render-success callback.
     */
    void onSplashAdRenderFail(String channelName, int code, String msg);
    void onSplashAdRenderSuccess(String channelName);
    void onSplashAdShow(String channelName);
}
