/*
 * Forwards an ad event and its data to the current activity's ad-script bridge, or logs the event
 * and drops it when no SDK or activity exists.
 */
package com.sdk.adv.utils;

import com.sdk.DGLog;
import com.sdk.DGSdk;
import com.sdk.IDGActivity;

public class DGAdvUtils {

  private static final String TAG = "DGAdvUtils";

  public static void callExternalInterface(String event, String data) {
    // SDK 未初始化时跳过，避免 NPE crash
    DGSdk sdk = DGSdk.getInstance();
    if (sdk == null) {
      DGLog.e(TAG, "callExternalInterface: DGSdk.getInstance() is null, skip event: " + event);
      return;
    }
    IDGActivity instance = sdk.getIView();
    // Events that arrive before an activity attaches are lost rather than queued.
    if (instance != null) {
      instance.sendToAdvScript(event, data);
    } else {
      DGLog.d(TAG, "callExternalInterface: activity is null, event: " + event);
    }
  }

}
