/*
 * Channel contract in which only isAvailable returns a value; fetchProducts, purchase and
 * acknowledgePurchase take a string payload.
 */
package com.sdk.pay;

/**
 * 支付渠道提供者接口：每个渠道（APPLE、GooglePlay）实现一份，由 PayProviderRegistry 按 action 分发。
 */
public interface IPayProvider {

  boolean isAvailable();

  void init();

  void fetchProducts(String data);

  void purchase(String data);

  void restorePurchases();

  void acknowledgePurchase(String data);

  void signIn();

  void signInSilently();

  void signOut();

  void queryUnacknowledgedPurchases();
}
