/* Stand-in for the GDT ad SDK (not the real SDK, no network): start answers on the main thread once initWithoutStart has an app id. */
package com.qq.e.comm.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class GDTAdSdk {

  public interface OnStartListener {
    void onStartSuccess();
    void onStartFailed(Exception e);
  }

  private static String sAppId;

  public static void initWithoutStart(Context context, String appId) {
    sAppId = appId;
  }

  public static void start(OnStartListener listener) {
    new Handler(Looper.getMainLooper()).post(() -> {
      if (sAppId == null || sAppId.isEmpty()) {
        listener.onStartFailed(new IllegalStateException("app id is empty"));
      } else {
        listener.onStartSuccess();
      }
    });
  }
}
