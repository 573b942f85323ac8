/* Stand-in for the Pangle mediation options (not the real SDK): whether the close button shows. */
package com.bytedance.sdk.openadsdk.mediation.ad;

public class MediationAdSlot {

  public boolean allowShowCloseBtn;

  public static class Builder {
    private final MediationAdSlot slot = new MediationAdSlot();

    public Builder() {
    }

    public Builder setAllowShowCloseBtn(boolean allow) { slot.allowShowCloseBtn = allow; return this; }

    public MediationAdSlot build() {
      return slot;
    }
  }
}
