/* Stand-in for the TapTap SDK's config (not the real SDK): the builder keeps what it is given. */
package com.tds.common.entities;

import android.content.Context;

public class TapConfig {

  public Context context;
  public String clientId;
  public String clientToken;
  public String serverUrl;
  public TapBillboardConfig billboardConfig;
  public TapDBConfig dbConfig;
  public TapAntiAddictionConfig antiAddictionConfig;
  public int regionType;

  public static class Builder {
    private final TapConfig config = new TapConfig();

    public Builder withAppContext(Context context) { config.context = context; return this; }
    public Builder withClientId(String clientId) { config.clientId = clientId; return this; }
    public Builder withClientToken(String clientToken) { config.clientToken = clientToken; return this; }
    public Builder withServerUrl(String serverUrl) { config.serverUrl = serverUrl; return this; }
    public Builder withBillboardConfig(TapBillboardConfig c) { config.billboardConfig = c; return this; }
    public Builder withTapDBConfig(TapDBConfig c) { config.dbConfig = c; return this; }
    public Builder withAntiAddictionConfig(TapAntiAddictionConfig c) { config.antiAddictionConfig = c; return this; }
    public Builder withRegionType(int regionType) { config.regionType = regionType; return this; }

    public TapConfig build() {
      return config;
    }
  }
}
