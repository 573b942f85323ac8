/*
 * Thin static wrappers over the Bugly CrashReport library: one starts crash reporting and the
 * others report a caught error, with the shorter overload delegating with no extra info map.
 */
package com.sdk.analytics;

import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;

import java.util.Map;

public class BuglyAgent {

  public static void initSDK(Context context, String appid) {
    // Passing the application context keeps a long-lived reporter from holding on to the calling
    // activity.
    CrashReport.initCrashReport(context.getApplicationContext(), appid, false);
  }

  public static void postException(int errorType, String crashType, String errorMessage,
                                  String errorStack) {
    postException(errorType, crashType, errorMessage, errorStack, null);
  }

  public static void postException(int errorType, String crashType, String errorMessage,
                                  String errorStack, Map<String, String> extraInfo) {
    CrashReport.postException(errorType, crashType, errorMessage, errorStack, extraInfo);
  }
}
