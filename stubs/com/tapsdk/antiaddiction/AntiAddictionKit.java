/* Stand-in for the TapTap anti-addiction kit (not the real SDK): the stand-in player's remaining time. */
package com.tapsdk.antiaddiction;

import com.tapsdk.antiaddictionui.AntiAddictionUIKit;

public class AntiAddictionKit {

  public static int currentUserRemainingTime() {
    return AntiAddictionUIKit.getAgeRange() == -1 ? 0 : 3600;
  }
}
