/* Stand-in for the TapTap SDK's anti-addiction switch (not the real SDK). */
package com.tds.common.entities;

public class TapAntiAddictionConfig {

  public final boolean enable;

  public TapAntiAddictionConfig(boolean enable) {
    this.enable = enable;
  }
}
