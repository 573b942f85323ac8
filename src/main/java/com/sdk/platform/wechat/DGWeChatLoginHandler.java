/*
 * Drives the WeChat OAuth login as a chain of network replies handled on one Handler. Each case
 * parses the JSON in the message bundle's "result" string, then sends the next request through
 * DGNetwork with this handler and the next step's tag. Control therefore moves from GET_TOKEN to
 * CHECK_TOKEN, optionally through REFRESH_TOKEN, then to GET_INFO and GET_IMG, all inside the one
 * switch. Tokens are kept in the DGWeChatLogin singleton session between steps, user data goes to
 * DGPlatform, and the decoded avatar lands in a static field shared by every instance.
 */
package com.sdk.platform.wechat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.sdk.DGLog;
import com.sdk.DGPlatform;
import com.utils.network.DGNetwork;
import com.utils.view.DGToast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信登录消息处理器
 * 处理微信 API 请求的回调数据
 */
public class DGWeChatLoginHandler extends Handler {
    private static final String TAG = "[qmhy wechat]";
    /**
     * Static, so one avatar is held for the whole process however many handler instances exist.
     * GET_IMG recycles the previous bitmap before replacing it, so at most one decoded avatar is
     * kept here.
     */
    private static Bitmap sAvatarBitmap = null;  // 头像位图

    @Override
    public void handleMessage(Message msg)
    {
        // msg.what carries the step tag that was passed to DGNetwork. Tags not listed below fall
        // out of the switch and are only logged.
        int tag = msg.what;
        Bundle bundle = msg.getData();
        DGLog.d(TAG, "handleMessage: tag=" + tag);
        switch (tag)
        {
            // Only this step shows toasts on failure. Steps 2 and 3 only log, so a failure there
            // ends the login silently; step 4 reports an answer without openid as onLoginError.
            case DGNetwork.GET_TOKEN: // 获取 token
            {
                DGLog.d(TAG, "GET_TOKEN");
                try
                {
                    // A null or empty reply stops the chain here, so the login goes no further
                    // without a token answer.
                    String strResult = bundle.getString("result");
                    if (strResult == null || strResult.isEmpty())
                    {
                        DGLog.e(TAG, "GET_TOKEN result is empty");
                        DGToast.showToast("获取 Token 失败");
                        return;
                    }

                    // Text that is not a JSON object throws JSONException, which the catch below
                    // turns into a parse-failure toast.
                    JSONObject jsonObject = new JSONObject(strResult);
                    // optString with an empty default turns absent fields into "", so the single
                    // isEmpty check below covers them. Only access_token and openid are required;
                    // refresh_token and unionid may stay empty.
                    String accessToken = jsonObject.optString("access_token", "");
                    String refreshToken = jsonObject.optString("refresh_token", "");
                    String openId = jsonObject.optString("openid", "");
                    String unionId = jsonObject.optString("unionid", "");

                    if (accessToken.isEmpty() || openId.isEmpty())
                    {
                        DGLog.e(TAG, "GET_TOKEN missing required fields");
                        DGToast.showToast("登录信息不完整");
                        return;
                    }

                    // 保存会话
                    DGWeChatLogin mgr = DGWeChatLogin.getInstance();
                    // The session must be stored before the check request goes out, because
                    // CHECK_TOKEN reads the access token, openid and refresh token back from it
                    // rather than from this reply.
                    mgr.setSession(accessToken, openId, unionId, refreshToken);

                    // 验证token有效性
                    String url = String.format(
                            "https://api.weixin.qq.com/sns/auth?access_token=%s&openid=%s",
                            accessToken, openId);
                    // Tagged CHECK_TOKEN so the validation reply is handled by the next case.
                    DGNetwork.sendWxAPI(this, url, DGNetwork.CHECK_TOKEN);
                }
                catch (JSONException e)
                {
                    DGLog.e(TAG, "GET_TOKEN JSON error: " + e.getMessage());
                    DGToast.showToast("登录数据解析失败");
                }
                break;
            }

            case DGNetwork.CHECK_TOKEN: // 验证token
            {
                DGLog.d(TAG, "CHECK_TOKEN");
                try
                {
                    String strResult = bundle.getString("result");
                    if (strResult == null || strResult.isEmpty())
                    {
                        DGLog.e(TAG, "CHECK_TOKEN result is empty");
                        return;
                    }

                    JSONObject jsonObject = new JSONObject(strResult);
                    // A missing errcode defaults to -1, so only an explicit 0 counts as valid. For
                    // example {"errcode":0} goes on to GET_INFO, while {} or any nonzero code
                    // takes the refresh branch.
                    int errorCode = jsonObject.optInt("errcode", -1);

                    DGWeChatLogin mgr = DGWeChatLogin.getInstance();
                    if (errorCode == 0)
                    {
                        // token有效，获取用户信息
                        String url = DGWeChatLogin.buildGetUserInfoUrl(
                                mgr.getSessionAccessToken(),
                                mgr.getSessionOpenId());
                        // Both values come from the session saved in GET_TOKEN, or by the latest
                        // refresh.
                        DGNetwork.sendWxAPI(this, url, DGNetwork.GET_INFO);
                    }
                    else
                    {
                        // token无效，刷新
                        String url = String.format(
                                "https://api.weixin.qq.com/sns/oauth2/refresh_token" +
                                        "?appid=%s&grant_type=refresh_token&refresh_token=%s",
                                DGWeChat.getAppId(),
                                mgr.getSessionRefreshToken());
                        // The refresh token is the one stored in the session; if GET_TOKEN
                        // received none, an empty value is sent in the query.
                        DGNetwork.sendWxAPI(this, url, DGNetwork.REFRESH_TOKEN);
                    }
                }
                catch (JSONException e)
                {
                    DGLog.e(TAG, "CHECK_TOKEN JSON error: " + e.getMessage());
                }
                break;
            }

            case DGNetwork.REFRESH_TOKEN: // 刷新token
            {
                DGLog.d(TAG, "REFRESH_TOKEN");
                try
                {
                    String strResult = bundle.getString("result");
                    if (strResult == null || strResult.isEmpty())
                    {
                        DGLog.e(TAG, "REFRESH_TOKEN result is empty");
                        return;
                    }

                    JSONObject jsonObject = new JSONObject(strResult);
                    String accessToken = jsonObject.optString("access_token", "");
                    String openId = jsonObject.optString("openid", "");
                    String refreshToken = jsonObject.optString("refresh_token", "");
                    String unionId = jsonObject.optString("unionid", "");

                    // A refresh reply without an access token or openid ends the chain with only a
                    // log entry, and the previous session stays in place.
                    if (accessToken.isEmpty() || openId.isEmpty())
                    {
                        DGLog.e(TAG, "REFRESH_TOKEN: invalid response");
                        return;
                    }

                    // 保存最新会话
                    DGWeChatLogin mgr = DGWeChatLogin.getInstance();
                    // Overwrites every session field, so a refresh reply lacking unionid or
                    // refresh_token leaves those as empty strings in the session.
                    mgr.setSession(accessToken, openId, unionId, refreshToken);

                    // 获取用户信息
                    String url = DGWeChatLogin.buildGetUserInfoUrl(accessToken, openId);
                    // Uses the fresh values directly; they equal what was just stored in the
                    // session.
                    DGNetwork.sendWxAPI(this, url, DGNetwork.GET_INFO);
                }
                catch (JSONException e)
                {
                    DGLog.e(TAG, "REFRESH_TOKEN JSON error: " + e.getMessage());
                }
                break;
            }

            // An answer without openid (an error body) fails the login. Other missing fields become
            // empty strings and are passed on as they are.
            case DGNetwork.GET_INFO: // 获取用户信息
            {
                DGLog.d(TAG, "GET_INFO");
                try
                {
                    String strResult = bundle.getString("result");
                    if (strResult == null || strResult.isEmpty())
                    {
                        DGLog.e(TAG, "GET_INFO result is empty");
                        return;
                    }

                    JSONObject jsonObject = new JSONObject(strResult);

                    // 提取用户信息
                    String nickName = jsonObject.optString("nickname", "");
                    String headImgUrl = jsonObject.optString("headimgurl", "");
                    String openId = jsonObject.optString("openid", "");
                    String unionId = jsonObject.optString("unionid", "");

                    DGLog.d(TAG, "nickname:" + nickName + " openId:" + openId);
                    if (openId.isEmpty())
                    {
                        DGLog.e(TAG, "GET_INFO: invalid response");
                        // The error text comes from the reply's errmsg, or "no openid" when that
                        // is absent: {"errmsg":"x"} becomes "wechat: x" and {} becomes "wechat: no
                        // openid".
                        DGPlatform.callSdkExternalInterface("onLoginError",
                                "wechat: " + jsonObject.optString("errmsg", "no openid"));
                        return;
                    }

                    // 获取头像图片
                    if (!headImgUrl.isEmpty())
                    {
                        // The avatar download is only started here. Login success below is
                        // reported without waiting for it, and the image bytes arrive later in the
                        // GET_IMG case.
                        DGNetwork.getImage(this, headImgUrl, DGNetwork.GET_IMG);
                    }

                    // User data is handed to DGPlatform before onLoginSuccess is raised.
                    DGPlatform.setUserInfo(openId, unionId, headImgUrl, nickName, "wx");
                    DGPlatform.callSdkExternalInterface("onLoginSuccess", "");
                }
                catch (JSONException e)
                {
                    DGLog.e(TAG, "GET_INFO JSON error: " + e.getMessage());
                }
                break;
            }

            case DGNetwork.GET_IMG: // 获取用户头像
            {
                DGLog.d(TAG, "GET_IMG");

                // Image bytes arrive under "imgdata", not under "result" as in the JSON steps.
                byte[] byteArray = bundle.getByteArray("imgdata");

                // 回收旧头像，防止内存泄漏
                if (sAvatarBitmap != null && !sAvatarBitmap.isRecycled())
                {
                    sAvatarBitmap.recycle();
                    sAvatarBitmap = null;
                    DGLog.d(TAG, "old avatar bitmap recycled");
                }

                // 解码获取 Bitmap
                if (byteArray != null && byteArray.length > 0)
                {
                    try
                    {
                        // decodeByteArray returns null instead of throwing when the bytes are not
                        // a supported image, hence the null branch; the catch covers exceptions
                        // thrown in other cases.
                        sAvatarBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                        if (sAvatarBitmap != null)
                        {
                            DGLog.d(TAG, "avatar bitmap decoded, size: "
                                    + sAvatarBitmap.getWidth() + "x" + sAvatarBitmap.getHeight());
                        }
                        else
                        {
                            DGLog.e(TAG, "avatar bitmap decode failed");
                            DGToast.showToast("头像图片解码失败");
                        }
                    }
                    catch (Exception e)
                    {
                        DGLog.e(TAG, "decode avatar bitmap exception: " + e.getMessage(), e);
                        DGToast.showToast("头像图片处理异常");
                    }
                }
                else
                {
                    DGLog.w(TAG, "avatar image data is empty");
                    DGToast.showToast("头像图片获取失败");
                }
                break;
            }
        }
    }
}
