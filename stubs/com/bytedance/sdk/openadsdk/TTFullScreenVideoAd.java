/* Stand-in for a Pangle full-screen video (not the real SDK): showing it fires show, video complete and close on the main thread. */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public class TTFullScreenVideoAd {

  public interface FullScreenVideoAdInteractionListener {
    void onAdShow();
    void onAdVideoBarClick();
    void onAdClose();
    void onVideoComplete();
    void onSkippedVideo();
  }

  private FullScreenVideoAdInteractionListener listener;

  public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
    this.listener = listener;
  }

  public void showFullScreenVideoAd(Activity activity) {
    final FullScreenVideoAdInteractionListener l = listener;
    if (l == null) return;
    TTAdSdk.post(() -> {
      l.onAdShow();
      l.onVideoComplete();
      l.onAdClose();
    });
  }

  public void destroy() {
    listener = null;
  }
}
