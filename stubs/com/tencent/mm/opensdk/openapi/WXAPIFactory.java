/*
 * Stand-in for the WeChat OpenSDK (not the real SDK, no network). sendReq plays the WeChat app: it
 * answers an auth request by starting the app's <package>.wxapi.WXEntryActivity with the answer in
 * the intent, a code derived from the app id and state (an error when the request had no scope);
 * handleIntent reads that answer back and hands it to onResp.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.nio.charset.StandardCharsets;

public class WXAPIFactory {

  private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
  private static final String EXTRA_ERR_STR = "_wxapi_baseresp_errstr";
  private static final String EXTRA_CODE = "_wxapi_sendauth_resp_token";
  private static final String EXTRA_STATE = "_wxapi_sendauth_resp_state";

  public static IWXAPI createWXAPI(Context context, String appId) {
    return new IWXAPI() {
      private String registered;

      @Override
      public boolean registerApp(String id) {
        registered = id;
        return true;
      }

      @Override
      public boolean isWXAppInstalled() {
        return true;
      }

      @Override
      public boolean sendReq(BaseReq req) {
        if (!(req instanceof SendAuth.Req) || registered == null) return false;
        SendAuth.Req auth = (SendAuth.Req) req;
        Intent intent = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity");
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (auth.scope == null || auth.scope.isEmpty()) {
          intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_AUTH_DENIED).putExtra(EXTRA_ERR_STR, "scope is empty");
        } else {
          String code = Base64.encodeToString((registered + ":" + auth.state).getBytes(StandardCharsets.UTF_8),
              Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
          intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK).putExtra(EXTRA_CODE, code);
        }
        context.startActivity(intent.putExtra(EXTRA_STATE, auth.state));
        return true;
      }

      @Override
      public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) return false;
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
        resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
        resp.code = intent.getStringExtra(EXTRA_CODE);
        resp.state = intent.getStringExtra(EXTRA_STATE);
        handler.onResp(resp);
        return true;
      }
    };
  }
}
