/* Stand-in for the Pangle SDK config (not the real SDK): the builder keeps what it is given. */
package com.bytedance.sdk.openadsdk;

public class TTAdConfig {

  public String appId;
  public String appName;
  public boolean useMediation;
  public boolean debug;
  public int themeStatus;
  public boolean supportMultiProcess;
  public TTCustomController customController;

  public static class Builder {
    private final TTAdConfig config = new TTAdConfig();

    public Builder() {
    }

    public Builder appId(String appId) { config.appId = appId; return this; }
    public Builder appName(String appName) { config.appName = appName; return this; }
    public Builder useMediation(boolean use) { config.useMediation = use; return this; }
    public Builder debug(boolean debug) { config.debug = debug; return this; }
    public Builder themeStatus(int status) { config.themeStatus = status; return this; }
    public Builder supportMultiProcess(boolean support) { config.supportMultiProcess = support; return this; }
    public Builder customController(TTCustomController controller) { config.customController = controller; return this; }

    public TTAdConfig build() {
      return config;
    }
  }
}
