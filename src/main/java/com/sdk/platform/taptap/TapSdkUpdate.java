/*
 * A double-checked singleton that TapSdk calls on the UI thread after setup; its init accepts the
 * activity and does no work.
 */
package com.sdk.platform.taptap;

import android.app.Activity;

public class TapSdkUpdate {

  private static volatile TapSdkUpdate _instance = null;
  private boolean isInit = false;

  public static TapSdkUpdate getInstance() {
    if (_instance == null) {
      synchronized (TapSdkUpdate.class) {
        if (_instance == null) {
          _instance = new TapSdkUpdate();
        }
      }
    }
    return _instance;
  }

  public void init(Activity activity){
  }
}
