/*
 * Provides one shared IPayProvider that reports itself unavailable and ignores any data it is
 * given. PayProviderRegistry keeps this instance in a static field and routes the iap-prefixed
 * actions and canMakePayments to it; the sign-in and unacknowledged-purchase methods are reached
 * by no registry action.
 */
package com.sdk.pay;

import com.sdk.DGLog;

/**
 * APPLE 支付渠道提供者（Android 桩实现）
 * <p>
 * 以下所有方法在 Android 上均为空实现，只输出日志。
 * <p>
 * isAvailable() 始终返回 false。
 */
public class DGApplePayProvider implements IPayProvider {

  /**
   * Volatile, so a thread that reads a non-null reference without the lock also sees the fully
   * built object.
   */
  private static volatile DGApplePayProvider sInstance;

  private DGApplePayProvider() {}

  public static DGApplePayProvider getInstance() {
    // The unlocked check skips synchronization once the instance exists, and the second check
    // inside the lock stops two racing first callers from each creating one.
    if (sInstance == null) {
      synchronized (DGApplePayProvider.class) {
        if (sInstance == null) {
          sInstance = new DGApplePayProvider();
        }
      }
    }
    return sInstance;
  }

  @Override
  public boolean isAvailable() { return false; }

  @Override public void init() {
    DGLog.d("[ApplePay]", "init — Android no-op");
  }

  @Override public void fetchProducts(String data) {
    DGLog.d("[ApplePay]", "fetchProducts — Android no-op");
  }

  @Override public void purchase(String data) {
    DGLog.d("[ApplePay]", "purchase — Android no-op");
  }

  @Override public void restorePurchases() {
    DGLog.d("[ApplePay]", "restorePurchases — Android no-op");
  }

  @Override public void acknowledgePurchase(String data) {
    DGLog.d("[ApplePay]", "acknowledgePurchase — Android no-op");
  }

  @Override public void signIn() {
    DGLog.d("[ApplePay]", "signIn — Android no-op");
  }

  @Override public void signInSilently() {
    DGLog.d("[ApplePay]", "signInSilently — Android no-op");
  }

  @Override public void signOut() {
    DGLog.d("[ApplePay]", "signOut — Android no-op");
  }

  @Override public void queryUnacknowledgedPurchases() {
    DGLog.d("[ApplePay]", "queryUnacknowledgedPurchases — Android no-op");
  }
}
