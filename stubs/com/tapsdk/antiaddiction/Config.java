/* Stand-in for the TapTap anti-addiction config (not the real SDK): the builder keeps what it is given. */
package com.tapsdk.antiaddiction;

public class Config {

  public String clientId;
  public boolean showSwitchAccount;

  public static class Builder {
    private final Config config = new Config();

    public Builder withClientId(String clientId) { config.clientId = clientId; return this; }
    public Builder showSwitchAccount(boolean show) { config.showSwitchAccount = show; return this; }

    public Config build() {
      return config;
    }
  }
}
