/*
 * Base activity that receives WeChat's reply intent, hands it to the IWXAPI held by DGWeChat, and
 * routes authorization results to DGWeChatLogin. onCreate and onNewIntent both feed handleIntent,
 * which lets the SDK call back into onReq or onResp. Both callbacks finish the activity once they
 * have handled the reply. If DGWeChat.init has not created the API, the activity closes at once.
 */
package com.sdk.platform.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sdk.DGLog;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信 OAuth 回调接收 Activity 基类。
 *
 * 说明：
 * - 用于接收微信登录授权后的回调（onResp）。
 * - 具体项目继承此类作为 WXEntryActivity。
 * - 在该 Activity 中调用 api.handleIntent(intent, this)，
 *   把结果通过 IWXAPIEventHandler 转发到 onResp。
 */
public abstract class BaseWXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "[ldyy wechat]";

    // -------------------------------------------------------------------------
    // 内部辅助方法
    // -------------------------------------------------------------------------

    private void handleIntent(Intent intent) {
        // A null intent or a missing API closes the activity immediately, so no login outcome
        // reaches DGWeChatLogin in those cases.
        if (intent == null) {
            DGLog.w(TAG, "handleIntent: intent is null");
            finish();
            return;
        }
        IWXAPI api = DGWeChat.getInstance().getApi();
        if (api == null) {
            DGLog.e(TAG, "handleIntent: IWXAPI is null, init may have failed");
            finish();
            return;
        }
        // 把回调转发给 IWXAPIEventHandler（onReq / onResp）
        api.handleIntent(intent, this);
    }

    // -------------------------------------------------------------------------
    // Activity lifecycle
    // -------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DGLog.d(TAG, "WXEntryActivity onCreate");
        handleIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DGLog.d(TAG, "WXEntryActivity onNewIntent");
        // setIntent makes later getIntent calls return this reply instead of the one that started
        // the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    // -------------------------------------------------------------------------
    // IWXAPIEventHandler
    // -------------------------------------------------------------------------

    @Override
    public void onReq(BaseReq req) {
        // Requests coming from WeChat are only logged; the activity closes without acting on them.
        DGLog.d(TAG, "onReq: type=" + req.getType());
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        DGLog.d(TAG, "onResp: type=" + resp.getType()
                + " errCode=" + resp.errCode + " errStr=" + resp.errStr);

        if (resp.getType() != 1) {
            // 只处理授权回调（type 1），其他类型暂不处理
            finish();
            return;
        }

        switch (resp.errCode) {
            // The cast to SendAuth.Resp relies on the type check above having already sent every
            // other response type out of this method.
            case BaseResp.ErrCode.ERR_OK: {
                // 成功：取出 authorization code
                String code = ((SendAuth.Resp) resp).code;
                DGLog.d(TAG, "onResp: authorization code received");
                DGWeChatLogin.getInstance().onAuthCodeReceived(code);
                break;
            }
            case BaseResp.ErrCode.ERR_USER_CANCEL: {
                // 用户在微信中点"取消"
                DGLog.d(TAG, "onResp: user cancelled login");
                DGWeChatLogin.getInstance().onAuthCancel();
                break;
            }
            default: {
                // 其他错误
                DGLog.e(TAG, "onResp: login failed errCode=" + resp.errCode
                        + " errStr=" + resp.errStr);
                DGWeChatLogin.getInstance().onAuthError(resp.errCode, resp.errStr);
                break;
            }
        }

        // Closes the activity after any of the three outcomes has been forwarded to DGWeChatLogin.
        finish();
    }
}
