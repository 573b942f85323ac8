/* Stand-in for the Pangle SDK constants (not the real SDK). */
package com.bytedance.sdk.openadsdk;

public class TTAdConstant {
  public static final int VERTICAL = 1;
  public static final int HORIZONTAL = 2;
}
