/*
 * Keeps the current user's identity in static fields, saves the two ids through DGKeychain, and
 * reports results to the game script through the IDGActivity bridge. checkIsLogin restores only
 * open and union ids from storage, so avatar and nickname stay empty after a restart until
 * setUserInfo runs again. startAddiction either hands off to TapTapAntiAddiction or, when
 * anti-addiction is disabled, reports onAddictionSuccess straight away.
 */
package com.sdk;

import android.app.Activity;

import common.app.utils.StringUtils;

import com.sdk.platform.taptap.TapTapAntiAddiction;
import com.utils.device.DGDeviceInfo;
import com.utils.storage.DGKeychain;

public class DGPlatform {
    private static final String TAG = "NativeDGPlatform";

    /**
     * Volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile DGPlatform _instance = null;
    /**
     * These fields start as empty strings, so getters return "" rather than null before any login.
     */
    private static String m_openId = "";         //用户的open_id
    private static String m_unionId = "";        //用户的union_id
    private static String m_avatar = "";         //用户的头像
    private static String m_nickname = "";       //用户昵称

    /**
     * Static synchronized methods here share the DGPlatform.class lock, the same one getInstance
     * uses.
     */
    public static synchronized void callSdkExternalInterface(String status, String param) {
        DGLog.d(TAG, "callSdkExternalInterface: status=" + status + ", param=" + param);

        IDGActivity activity = DGSdk.getInstance().getIView();
        // Without a bridge the callback is only logged and then dropped, with no retry.
        if(activity != null) {
            // Exceptions from the script side are caught and logged, so callers never see a failed
            // delivery.
            try{
                DGLog.d(TAG, "发送回调到游戏层: " + status);
                activity.sendToScript(status, param);
                DGLog.d(TAG, "回调发送成功");
            }catch (Exception e){
                DGLog.e(TAG, "回调游戏层异常: " + e.getMessage(), e);
            }
        }else{
            DGLog.e(TAG, "❌ 回调失败: IDGActivity 桥接器未设置！");
            DGLog.e(TAG, "请在 Cocos AppActivity 中调用:");
            DGLog.e(TAG, "DGSDK.getInstance().setScriptBridge(new IDGActivity() {");
            DGLog.e(TAG, "    public void sendToScript(String status, String param) {");
            DGLog.e(TAG, "        // 调用 JSB 桥接到游戏层");
            DGLog.e(TAG, "    }");
            DGLog.e(TAG, "    ...");
            DGLog.e(TAG, "});");
        }
    }

    /**
     * 判断用户是否已登录授权
     *
     * @param package_name 存储所用的包名
     * @return openid 与 unionid 均已保存时返回 true
     */
    public static boolean checkIsLogin(String package_name) {
        // 从存储中获取openid、unionid
        String openId = DGKeychain.getOpenId(package_name);
        String unionId = DGKeychain.getUnionId(package_name);
        // Both ids must be present; if only one is saved, the user counts as not logged in and the
        // static fields are left unchanged.
        if (StringUtils.isEmpty(openId) || StringUtils.isEmpty(unionId)) {
            DGLog.d("[ldyy checkIsLogin]", "not login!!!");
            return false;
        } else {
            m_openId = openId;
            m_unionId = unionId;
            DGLog.d("[ldyy checkIsLogin]", "openId=" + openId + ", unionId=" + unionId);
            return true;
        }
    }

    public static String getAvatar() {
        return m_avatar;
    }

    public static DGPlatform getInstance() {
        if (_instance == null) {
            synchronized (DGPlatform.class) {
                if (_instance == null) {
                    _instance = new DGPlatform();
                }
            }
        }
        return _instance;
    }

    public static String getNickname() {
        return m_nickname;
    }

    public static String getOpenId() {
        return m_openId;
    }

    public static String getUnionid() {
        return m_unionId;
    }

    public static synchronized void setUserInfo(String open_id, String union_id, String avatar, String nickname,
                                                String package_name) {
        m_openId = open_id;
        m_unionId = union_id;
        m_avatar = avatar;
        m_nickname = nickname;

        // The ids are saved under package_name, the same key checkIsLogin reads; avatar and
        // nickname are kept in memory only.
        DGKeychain.saveOpenId(open_id, package_name);
        DGKeychain.saveUnionId(union_id, package_name);
        DGLog.d("[ldyy platform]", "openId:" + open_id + " unionId:" + union_id + " avatar:" + avatar + " nickname:" + nickname);
    }

    /**
     * 开启防沉迷
     */
    public static synchronized void startAddiction(boolean canTextReadingAddiction) {
        // When anti-addiction is disabled, success is reported at once so the game flow can
        // continue.
        if (DGSdk.getIsAntiAddiction()) {
            if (canTextReadingAddiction) {
                // This path passes an empty device id.
                TapTapAntiAddiction.getInstance().startAddiction(canTextReadingAddiction, "");
            } else {
                //开启防沉迷
                Activity task = DGSdk.getInstance().getView();
                // 检查 activity 是否可用
                if (task == null) {
                    DGLog.e("DGPlatform", "startAddiction: activity is null, skip");
                    // Returning here sends no callback, so the game gets no response for this
                    // request.
                    return;
                }
                // The device id needs a live Activity, which is why the null check above comes
                // first.
                String devId = DGDeviceInfo.getUniqueDeviceId(task);
                DGLog.d("devId", devId);
                TapTapAntiAddiction.getInstance().startAddiction(canTextReadingAddiction, devId);
            }
        } else {
            callSdkExternalInterface("onAddictionSuccess", "");
        }
    }
}
