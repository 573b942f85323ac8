/* Stand-in for the TapTap login token (not the real SDK). */
package com.taptap.sdk;

public class AccessToken {

  public String kid;
  public String access_token;
  public String mac_key;
}
