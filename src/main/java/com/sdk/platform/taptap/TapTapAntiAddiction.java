/*
 * Wraps the TapTap anti-addiction SDK behind one lazily created shared instance. initSdk stores
 * the game identifier, builds a Config with the account-switch button hidden, and initialises the
 * UI kit against the activity from DGSdk. startAddiction then picks a user identifier, registers a
 * result callback on the UI thread and starts the check. The check reports back through DGPlatform
 * as onAddictionSuccess or onAddictionError. checkAddiction, enterGame and leaveGame go straight
 * to the kit without checking whether initSdk ran.
 */
package com.sdk.platform.taptap;

import android.app.Activity;
import android.util.Log;

import com.sdk.DGLog;
import com.sdk.DGPlatform;
import com.sdk.DGSdk;
import com.tapsdk.antiaddiction.AntiAddictionKit;
import com.tapsdk.antiaddiction.Config;
import com.tapsdk.antiaddictionui.AntiAddictionUICallback;
import com.tapsdk.antiaddictionui.AntiAddictionUIKit;
import com.taptap.sdk.AccessToken;
import com.taptap.sdk.Profile;
import com.taptap.sdk.TapLoginHelper;
import com.utils.view.DGToast;

import java.util.Map;

/**
 * TapTap 防沉迷管理类
 * 
 * 功能说明：
 * - 管理 TapTap 的防沉迷功能
 * - 检查玩家是否需要防沉迷限制
 * - 显示防沉迷界面
 */
public class TapTapAntiAddiction {
	private static TapTapAntiAddiction m_instance;
	
	/**
	 * Overwritten on every initSdk call, even when the new value is empty and initialisation stops
	 * early.
	 */
	private String m_gameIdentifier = "";

    /**
     * 获取单例实例
     */
    public static TapTapAntiAddiction getInstance() {
        // The outer test skips the lock once the instance exists; the inner test stops two threads
        // that both saw null from each creating an instance.
        if (m_instance == null) {
            synchronized (TapTapAntiAddiction.class) {
                if (m_instance == null) {
                    m_instance = new TapTapAntiAddiction();
                }
            }
        }
        return m_instance;
    }
    
    /**
     * 检查当前玩家是否可以进行游戏
     */
    public boolean checkAddiction() {
        synchronized (this) {
            // An age range of 18 returns true without reading the remaining time, and -1 returns
            // false. For 0, 8 or 16 play is allowed only while the remaining time is above zero,
            // so a remaining time of 0 blocks play. Any other value falls out of the block to the
            // false below.
            int ageLimite = getAgeLimite();

            if (ageLimite == 18) {
                return true;
            } else if (ageLimite == -1) {
                return false;
            } else if (ageLimite == 0 || ageLimite == 8 || ageLimite == 16) {
                int remainTime = getRemainTime();
                return (remainTime > 0);
            }
        }

        return false;
    }

    /**
     * 进入游戏状态（通知防沉迷 SDK 游戏开始）
     */
    public void enterGame() {
        AntiAddictionUIKit.enterGame();
    }

    /**
     * 获取用户年龄限制
     */
    public int getAgeLimite() {
        return AntiAddictionUIKit.getAgeRange();
    }

    /**
     * 获取剩余游戏时间
     */
    public int getRemainTime() {
        return AntiAddictionKit.currentUserRemainingTime();
    }

    /**
     * 初始化防沉迷 SDK
     */
    public synchronized void initSdk(String gameIdentifier, String extra) {
        this.m_gameIdentifier = gameIdentifier;
        
        // An empty identifier stops here before any Config is built; null is not equal to "" and
        // so goes on to the builder.
        if ("".equals(m_gameIdentifier)) {
        	DGLog.d("TapTap-AntiAddiction", "appid = null");
        	return;
        }
        
        DGLog.d("TapTap-AntiAddiction", "initSdk appId:" + m_gameIdentifier);

        Config config = new Config.Builder()
                .withClientId(m_gameIdentifier)
        		.showSwitchAccount(false) // 不显示切换账户按钮
                .build();
        
        // Initialisation needs a live activity from DGSdk; without one the config built above is
        // dropped and the kit stays uninitialised.
        Activity activity = DGSdk.getInstance().getView();
        if (activity == null) {
            DGLog.e("TapTap-AntiAddiction", "initSdk: activity is null");
            return;
        }
        AntiAddictionUIKit.init(activity, config);
        DGLog.d("AntiAddictionUI", "init AntiAddictionUI!!!");
    }

    /**
     * 通知防沉迷 SDK 离开游戏
     */
    public void leaveGame() {
        AntiAddictionUIKit.exit();
        AntiAddictionUIKit.leaveGame();
    }

    /**
     * 启动防沉迷验证
     * 
     * @param bAutoLogin 是否使用当前 TapTap 登录用户的标识
     * @param userIdentifier 用户标识（bAutoLogin=false 时使用）
     */
    public synchronized void startAddiction(boolean bAutoLogin,
                                            String userIdentifier) {
        // A missing or finishing activity aborts before any callback is registered, so no
        // onAddiction event is sent in that case.
        final Activity activity = DGSdk.getInstance().getView();
        if (activity == null || activity.isFinishing()) {
            DGLog.e("TapTap-AntiAddiction", "startAddiction: activity is invalid");
            return;
        }

        if (bAutoLogin) {
            // With bAutoLogin the passed userIdentifier is ignored and replaced by the unionid of
            // the current TapTap profile, or by an empty string when no profile exists. The access
            // token is only tested for presence, for the log.
            Profile profile = TapLoginHelper.getCurrentProfile();
            if (profile != null) {
            	userIdentifier = profile.getUnionid();// 使用 unionid 作为用户标识
            } else {
                DGLog.e("TapTap-AntiAddiction", "startAddiction: profile is null");
                userIdentifier = "";
            }
            AccessToken tapTapAccessToken = TapLoginHelper.getCurrentAccessToken();
            DGLog.d("TapTap-AntiAddiction",
                "startAddiction taptap userIdentifier:" + userIdentifier + " hasAccessToken:" + (tapTapAccessToken != null));
        } else {
            DGLog.d("TapTap-AntiAddiction",
                "startAddiction userIdentifier:" + userIdentifier);
        }

        // A final copy is needed because the anonymous Runnable cannot capture the parameter,
        // which is reassigned above.
        final String finalUserIdentifier = userIdentifier;
        
        // Registration of the callback and startup both run on the UI thread in this order, so the
        // callback is in place before startupWithTapTap can report a result.
        activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// use ui api
	            AntiAddictionUIKit.setAntiAddictionCallback(new AntiAddictionUICallback() {	// 防沉迷查询回调
	                @Override
	                public void onCallback(int code, Map<String, Object> extra) {
	                    Log.d("TapTap-AntiAddiction", "" + code);
	                    
	                    String callbackType = "onAddictionSuccess";
	                    
	                    // Only code 500 counts as success; every other code shows the toast and
	                    // maps to onAddictionError. Either way one event is sent to DGPlatform
	                    // with an empty payload.
	                    switch (code) {
	                        case 500:
	                            Log.d("TapTap-AntiAddiction", "玩家登录后判断当前玩家可以进行游戏");	// 可以直接进入游戏
	                            callbackType = "onAddictionSuccess";
	                            break;
	                        default:
	                            DGToast.showToast("当前防成迷验证不通过,依照国家法律法规,不能进行游戏哦");
	                            callbackType = "onAddictionError";
	                            break;
	                    }
	                    
	                    DGPlatform.callSdkExternalInterface(callbackType, "");
	                }
	                
	            });
	            AntiAddictionUIKit.startupWithTapTap(activity, finalUserIdentifier);
			}
		});
    }
    
}
