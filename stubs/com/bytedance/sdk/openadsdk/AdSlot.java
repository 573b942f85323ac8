/* Stand-in for the Pangle ad request (not the real SDK): the builder keeps what it is given. */
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;

import java.util.HashMap;
import java.util.Map;

/**
 * The real SDK's AdSlot exposes its settings through getters; this stub keeps them as public
 * fields instead.
 */
public class AdSlot {

  public String codeId;
  public int orientation = TTAdConstant.VERTICAL;
  public float expressWidth;
  public float expressHeight;
  public int imageWidth;
  public int imageHeight;
  public final Map<String, Object> extras = new HashMap<>();
  public MediationAdSlot mediationAdSlot;

  public static class Builder {
    private final AdSlot slot = new AdSlot();

    public Builder() {
    }

    public Builder setCodeId(String codeId) { slot.codeId = codeId; return this; }
    public Builder setOrientation(int orientation) { slot.orientation = orientation; return this; }
    public Builder setExpressViewAcceptedSize(float w, float h) { slot.expressWidth = w; slot.expressHeight = h; return this; }
    public Builder setImageAcceptedSize(int w, int h) { slot.imageWidth = w; slot.imageHeight = h; return this; }
    public Builder setExtraObject(String key, Object value) { slot.extras.put(key, value); return this; }
    public Builder setMediationAdSlot(MediationAdSlot m) { slot.mediationAdSlot = m; return this; }

    public AdSlot build() {
      return slot;
    }
  }
}
