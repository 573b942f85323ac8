/*
 * Stand-in for a Pangle rewarded video (not the real SDK): showing it plays at once, firing show,
 * video complete, reward arrived (verified, amount 1, the code id in the Bundle) and close on the
 * main thread.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;

public class TTRewardVideoAd {

  public interface RewardAdInteractionListener {
    void onAdShow();
    void onAdVideoBarClick();
    void onAdClose();
    void onVideoComplete();
    void onVideoError();
    void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);
    void onSkippedVideo();
  }

  private final AdSlot slot;
  private RewardAdInteractionListener listener;

  TTRewardVideoAd(AdSlot slot) {
    this.slot = slot;
  }

  public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
    this.listener = listener;
  }

  public void showRewardVideoAd(Activity activity) {
    final RewardAdInteractionListener l = listener;
    if (l == null) return;
    TTAdSdk.post(() -> {
      l.onAdShow();
      l.onVideoComplete();
      Bundle extra = new Bundle();
      extra.putString("codeId", slot.codeId);
      l.onRewardArrived(true, 1, extra);
      l.onAdClose();
    });
  }

  public void destroy() {
    listener = null;
  }
}
