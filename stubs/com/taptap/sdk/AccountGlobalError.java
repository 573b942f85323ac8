/* Stand-in for the TapTap login error (not the real SDK). */
package com.taptap.sdk;

public class AccountGlobalError {

  private final String message;

  public AccountGlobalError(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
