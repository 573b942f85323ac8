/*
 * A lazily created singleton that keeps a weak reference to the activity passed to init. open
 * takes its activity from DGSdk instead and returns at once when none is available.
 */
package com.sdk.platform.taptap;

import android.app.Activity;

import com.sdk.DGSdk;

import java.lang.ref.WeakReference;

public class TapSdkMoment {

  private static TapSdkMoment _instance = null;
  /**
   * Weak, so keeping the singleton does not keep a finished activity alive.
   */
  private WeakReference<Activity> mActivityRef;
  private String TAG = "TAP_MOMENT";

  public static TapSdkMoment getInstance() {
    if (_instance == null) {
      _instance = new TapSdkMoment();
    }
    return _instance;
  }

  public void init(Activity activity) {
    mActivityRef = activity != null ? new WeakReference<>(activity) : null;
  }

  public void open() {
    Activity activity = DGSdk.getInstance().getView();
    if (activity == null) {
        return;
    }
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {

      }
    });
  }
  
  public void close() {
  }
}
