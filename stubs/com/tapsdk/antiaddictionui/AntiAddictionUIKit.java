/*
 * Stand-in for the TapTap anti-addiction UI (not the real SDK, no network): startupWithTapTap
 * answers the callback on the main thread with 500 (may play) for a non-empty user id and 1030
 * (not verified) for an empty one. The verified stand-in player is an adult until exit.
 */
package com.tapsdk.antiaddictionui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.tapsdk.antiaddiction.Config;

import java.util.HashMap;

public class AntiAddictionUIKit {

  private static Config sConfig;
  private static AntiAddictionUICallback sCallback;
  private static int sAgeRange = -1;
  private static boolean sInGame = false;

  public static void init(Activity activity, Config config) {
    sConfig = config;
  }

  public static void setAntiAddictionCallback(AntiAddictionUICallback callback) {
    sCallback = callback;
  }

  public static void startupWithTapTap(Activity activity, String userIdentifier) {
    final boolean known = userIdentifier != null && !userIdentifier.isEmpty();
    new Handler(Looper.getMainLooper()).post(() -> {
      sAgeRange = known ? 18 : -1;
      if (sCallback != null) sCallback.onCallback(known ? 500 : 1030, new HashMap<>());
    });
  }

  public static int getAgeRange() {
    return sAgeRange;
  }

  public static void enterGame() {
    sInGame = true;
  }

  public static void leaveGame() {
    sInGame = false;
  }

  public static void exit() {
    sAgeRange = -1;
  }
}
