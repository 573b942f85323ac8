/*
 * Supplies one shared IPayProvider whose methods only write debug logs, appending the received
 * data string for the calls that take one, so callers can trace what would have been sent.
 * PayProviderRegistry routes every google-prefixed action to this instance.
 */
package com.sdk.pay;

import com.sdk.DGLog;

/**
 * GooglePlay 支付渠道提供者（桩实现）
 * <p>
 * 目前所有方法均为空实现，只输出日志。
 * isAvailable() 返回 false。
 */
public class GooglePlayPayProvider implements IPayProvider {

  /**
   * Read without a lock in getInstance, so volatile is needed to publish safely the object built
   * inside the synchronized block.
   */
  private static volatile GooglePlayPayProvider sInstance;

  private GooglePlayPayProvider() {}

  public static GooglePlayPayProvider getInstance() {
    if (sInstance == null) {
      synchronized (GooglePlayPayProvider.class) {
        if (sInstance == null) {
          sInstance = new GooglePlayPayProvider();
        }
      }
    }
    return sInstance;
  }

  /**
   * Because this returns false, the googleIsAvailable action in PayProviderRegistry answers the
   * string "false".
   */
  @Override
  public boolean isAvailable() { return false; }

  @Override public void init() {
    DGLog.d("[GooglePay]", "init — stub");
  }

  @Override public void fetchProducts(String data) {
    DGLog.d("[GooglePay]", "fetchProducts — stub, param:" + data);
  }

  @Override public void purchase(String data) {
    DGLog.d("[GooglePay]", "purchase — stub, param:" + data);
  }

  @Override public void restorePurchases() {
    DGLog.d("[GooglePay]", "restorePurchases — stub");
  }

  @Override public void acknowledgePurchase(String data) {
    DGLog.d("[GooglePay]", "acknowledgePurchase — stub, param:" + data);
  }

  @Override public void signIn() {
    DGLog.d("[GooglePay]", "signIn — stub");
  }

  @Override public void signInSilently() {
    DGLog.d("[GooglePay]", "signInSilently — stub");
  }

  @Override public void signOut() {
    DGLog.d("[GooglePay]", "signOut — stub");
  }

  @Override public void queryUnacknowledgedPurchases() {
    DGLog.d("[GooglePay]", "queryUnacknowledgedPurchases — stub");
  }
}
