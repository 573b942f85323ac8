/*
 * Stand-in for the Pangle ad loader (not the real SDK, no network): each load answers on the main
 * thread with an ad object built from the request, or onError when the code id is empty.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class TTAdNative {

  public static final int ERROR_CODE_ID = 40006;
  public static final String ERROR_CODE_ID_MSG = "invalid code id";

  public interface RewardVideoAdListener {
    void onError(int code, String message);
    void onRewardVideoAdLoad(TTRewardVideoAd ad);
    void onRewardVideoCached(TTRewardVideoAd ad);
  }

  public interface FullScreenVideoAdListener {
    void onError(int code, String message);
    void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);
    void onFullScreenVideoCached(TTFullScreenVideoAd ad);
  }

  public interface NativeExpressAdListener {
    void onError(int code, String message);
    void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
  }

  public interface CSJSplashAdListener {
    void onSplashLoadSuccess();
    void onSplashLoadFail(CSJAdError error);
    void onSplashRenderSuccess(CSJSplashAd ad);
    void onSplashRenderFail(CSJSplashAd ad, CSJAdError error);
  }

  private final Context context;

  TTAdNative(Context context) {
    this.context = context;
  }

  private static boolean invalid(AdSlot slot) {
    return slot == null || slot.codeId == null || slot.codeId.isEmpty();
  }

  public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
    TTAdSdk.post(() -> {
      if (invalid(slot)) {
        listener.onError(ERROR_CODE_ID, ERROR_CODE_ID_MSG);
        return;
      }
      // The cached callback follows load at once, unlike the real SDK, where it waits until the
      // video has been downloaded.
      TTRewardVideoAd ad = new TTRewardVideoAd(slot);
      listener.onRewardVideoAdLoad(ad);
      listener.onRewardVideoCached(ad);
    });
  }

  public void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener listener) {
    TTAdSdk.post(() -> {
      if (invalid(slot)) {
        listener.onError(ERROR_CODE_ID, ERROR_CODE_ID_MSG);
        return;
      }
      TTFullScreenVideoAd ad = new TTFullScreenVideoAd();
      listener.onFullScreenVideoAdLoad(ad);
      listener.onFullScreenVideoCached(ad);
    });
  }

  public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
    TTAdSdk.post(() -> {
      if (invalid(slot)) {
        listener.onError(ERROR_CODE_ID, ERROR_CODE_ID_MSG);
        return;
      }
      listener.onNativeExpressAdLoad(Collections.singletonList(new TTNativeExpressAd(context, slot)));
    });
  }

  /**
   * timeoutMs is ignored here, unlike the real SDK, which gives up the splash load after that many
   * milliseconds.
   */
  public void loadSplashAd(AdSlot slot, CSJSplashAdListener listener, int timeoutMs) {
    TTAdSdk.post(() -> {
      if (invalid(slot)) {
        listener.onSplashLoadFail(new CSJAdError(ERROR_CODE_ID, ERROR_CODE_ID_MSG));
        return;
      }
      listener.onSplashLoadSuccess();
      listener.onSplashRenderSuccess(new CSJSplashAd());
    });
  }
}
