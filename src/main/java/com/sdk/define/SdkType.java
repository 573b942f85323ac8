/*
 * Holds the string keys for SDK feature kinds. The values are not uniform: some are plain nouns
 * and others are action-style names such as openMoment, so compare against these constants rather
 * than building the strings.
 */
package com.sdk.define;

public class SdkType {

  public static final String TYPE_PAY = "pay";
  public static final String TYPE_LOGIN = "login";
  public static final String TYPE_SHARE = "share";
  public static final String TYPE_ADS = "ads";
  public static final String TYPE_LOGOUT = "logout";
  public static final String TYPE_ANALYTICS = "analytics";
  public static final String TYPE_ADDICTION = "openAddiction";
  public static final String TYPE_PUSH = "push";

  public static final String TYPE_MOMENT = "openMoment";
  public static final String TYPE_BILLBOARD = "openBillboard";
  public static final String TYPE_CHECK_PERMISSION = "checkPermission";
}
