/* Stand-in for the TapTap SDK's bootstrap (not the real SDK): keeps the language and config it is given. */
package com.tapsdk.bootstrap;

import android.app.Activity;

import com.tds.common.entities.TapConfig;
import com.tds.common.localize.TapLanguage;

public class TapBootstrap {

  private static TapLanguage sLanguage = TapLanguage.AUTO;
  private static TapConfig sConfig;

  public static void setPreferredLanguage(TapLanguage language) {
    sLanguage = language;
  }

  public static void init(Activity activity, TapConfig config) {
    sConfig = config;
  }
}
