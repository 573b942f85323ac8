/*
 * Stand-in for a Pangle express banner (not the real SDK): a plain view of the requested size
 * with the word "AD"; render() answers the interaction listener with onRenderSuccess on the main
 * thread.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class TTNativeExpressAd {

  public interface ExpressAdInteractionListener {
    void onAdClicked(View view, int type);
    void onAdShow(View view, int type);
    void onRenderFail(View view, String msg, int code);
    void onRenderSuccess(View view, float width, float height);
  }

  private final TextView view;
  private final AdSlot slot;
  private TTAdDislike.DislikeInteractionCallback dislikeCallback;
  private ExpressAdInteractionListener listener;

  TTNativeExpressAd(Context context, AdSlot slot) {
    this.slot = slot;
    view = new TextView(context);
    view.setText("AD");
    view.setGravity(Gravity.CENTER);
    view.setTextColor(Color.WHITE);
    view.setBackgroundColor(0xFF1565C0);
    view.setMinWidth(slot.imageWidth);
    view.setMinHeight(slot.imageHeight);
  }

  public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
    this.listener = listener;
  }

  public void render() {
    TTAdSdk.post(() -> listener.onRenderSuccess(view, slot.imageWidth, slot.imageHeight));
  }

  public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
    dislikeCallback = callback;
  }

  public View getExpressAdView() {
    return view;
  }

  public void destroy() {
    dislikeCallback = null;
  }
}
