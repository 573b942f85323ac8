/*
 * Stand-in for the Pangle ad SDK (not the real SDK, no network, no real ads): init keeps the
 * config, start answers success() on the main thread once init has run, and every load and show
 * answers from its inputs on the main thread.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TTAdSdk {

  public interface Callback {
    void success();
    void fail(int code, String msg);
  }

  private static TTAdConfig sConfig;

  static void post(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }

  public static void init(Context context, TTAdConfig config) {
    sConfig = config;
  }

  public static void start(Callback callback) {
    post(() -> {
      if (sConfig == null || sConfig.appId == null || sConfig.appId.isEmpty()) {
        callback.fail(4000, "init first with an app id");
      } else {
        callback.success();
      }
    });
  }

  public static TTAdManager getAdManager() {
    return new TTAdManager();
  }
}
