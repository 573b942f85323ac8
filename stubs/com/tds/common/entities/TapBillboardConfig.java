/* Stand-in for the TapTap SDK's billboard config (not the real SDK): keeps the server url. */
package com.tds.common.entities;

public class TapBillboardConfig {

  public String serverUrl;

  public static class Builder {
    private final TapBillboardConfig config = new TapBillboardConfig();

    public Builder withServerUrl(String url) {
      config.serverUrl = url;
      return this;
    }

    public TapBillboardConfig build() {
      return config;
    }
  }
}
