/* Stand-in for the Pangle privacy controller (not the real SDK); an interface so it can be proxied. */
package com.bytedance.sdk.openadsdk;

public interface TTCustomController {

  interface MediationPrivacyConfig {
    boolean isLimitPersonalAds();
    boolean isProgrammaticRecommend();
  }

  boolean isCanUseAndroidId();
  boolean isCanUsePhoneState();
  boolean isCanUseWriteExternal();
  boolean isCanUseWifiState();
  boolean isCanUseLocation();
  MediationPrivacyConfig getMediationPrivacyConfig();
}
