/* Stand-in for the Pangle splash error (not the real SDK). */
package com.bytedance.sdk.openadsdk;

public class CSJAdError {

  private final int code;
  private final String message;

  public CSJAdError(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public int getCode() { return code; }
  public String getMessage() { return message; }
}
