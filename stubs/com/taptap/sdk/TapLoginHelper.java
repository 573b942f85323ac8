/*
 * Stand-in for the TapTap login (not the real SDK, no network): startTapLogin signs in a player
 * derived from the client id given to init and answers the registered callback on the main thread.
 * The token and profile stay until logout.
 */
package com.taptap.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class TapLoginHelper {

  public interface TapLoginResultCallback {
    void onLoginSuccess(AccessToken token);
    void onLoginCancel();
    void onLoginError(AccountGlobalError error);
  }

  private static String sClientId;
  private static TapLoginResultCallback sCallback;
  private static AccessToken sToken;
  private static Profile sProfile;

  public static void init(Activity activity, String clientId) {
    sClientId = clientId;
  }

  public static void registerLoginCallback(TapLoginResultCallback callback) {
    sCallback = callback;
  }

  public static void startTapLogin(Activity activity, String... permissions) {
    new Handler(Looper.getMainLooper()).post(() -> {
      TapLoginResultCallback callback = sCallback;
      if (sClientId == null || sClientId.isEmpty()) {
        if (callback != null) callback.onLoginError(new AccountGlobalError("client id is empty"));
        return;
      }
      String id = Integer.toHexString(sClientId.hashCode());
      AccessToken token = new AccessToken();
      token.kid = "kid_" + id;
      token.access_token = "tap_token_" + id;
      token.mac_key = "tap_mac_" + id;
      sToken = token;
      sProfile = new Profile("TapPlayer_" + id, "https://tap.sample.example/avatar/" + id + ".png",
          "tap_open_" + id, "tap_union_" + id);
      if (callback != null) callback.onLoginSuccess(token);
    });
  }

  public static AccessToken getCurrentAccessToken() {
    return sToken;
  }

  public static Profile getCurrentProfile() {
    return sProfile;
  }

  public static void logout() {
    sToken = null;
    sProfile = null;
  }
}
