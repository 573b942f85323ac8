/* Stand-in for the WeChat OpenSDK request base (not the real SDK). */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {

  public String transaction;

  public abstract int getType();
}
