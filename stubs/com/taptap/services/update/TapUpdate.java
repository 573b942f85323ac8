/* Stand-in for the TapTap update service (not the real SDK): keeps the client it was set up for. */
package com.taptap.services.update;

import android.app.Activity;

public class TapUpdate {

  private static String sClientId;

  public static void init(Activity activity, String clientId, String clientToken) {
    sClientId = clientId;
  }
}
