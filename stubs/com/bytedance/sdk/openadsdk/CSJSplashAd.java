/* Stand-in for a Pangle splash (not the real SDK): showing it adds a plain view, then fires show and close on the main thread. */
package com.bytedance.sdk.openadsdk;

import android.view.View;
import android.view.ViewGroup;

public class CSJSplashAd {

  public interface SplashAdListener {
    void onSplashAdShow(CSJSplashAd ad);
    void onSplashAdClick(CSJSplashAd ad);
    void onSplashAdClose(CSJSplashAd ad, int closeType);
  }

  private SplashAdListener listener;

  public void setSplashAdListener(SplashAdListener listener) {
    this.listener = listener;
  }

  public void showSplashView(ViewGroup container) {
    View view = new View(container.getContext());
    view.setBackgroundColor(0xFF2E7D32);
    container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    final SplashAdListener l = listener;
    TTAdSdk.post(() -> {
      if (l != null) l.onSplashAdShow(this);
      container.removeView(view);
      if (l != null) l.onSplashAdClose(this, 1);
    });
  }
}
