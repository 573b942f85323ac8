/*
 * Runs TapTap login through TapLoginHelper and turns the results into SDK events. init must be
 * called first with an activity and an app id; until then login returns silently. login either
 * registers a result callback and starts the TapTap login on the UI thread, or, when an access
 * token already exists, reads the current profile at once. Successful paths end in setUserInfo,
 * which stores the profile, passes it to DGPlatform and emits onLoginSuccess; the callback's
 * cancel and error branches emit onLoginCancel or onLoginError.
 */
package com.sdk.platform.taptap;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

import com.sdk.DGLog;
import com.sdk.DGPlatform;
import com.taptap.sdk.AccessToken;
import com.taptap.sdk.AccountGlobalError;
import com.taptap.sdk.Profile;
import com.taptap.sdk.TapLoginHelper;

import java.lang.ref.WeakReference;

public class TapSdkLogin {

  private static TapSdkLogin _instance = null;
  /**
   * A weak reference, so this long-lived singleton does not keep a destroyed activity in memory;
   * each use reads it again and tolerates null.
   */
  private WeakReference<Activity> mActivityRef;
  private String TAG = "[sample taptap login]";
  private String m_userID = "";
  private String m_userName = "";
  private String m_avatar = "";
  private String m_openID = "";
  private String m_unionID = "";
  private String m_appId = "";
  /**
   * Limits TapLoginHelper.init to a single call; later init calls still replace the activity
   * reference and the app id.
   */
  private boolean isInit = false;

  private Activity getActivity() {
    return mActivityRef != null ? mActivityRef.get() : null;
  }

  /**
   * 获取单例对象
   * @return TapSdkLogin
   */
  public static TapSdkLogin getInstance() {
    if (_instance == null) {
      synchronized (TapSdkLogin.class) {
        if (_instance == null) {
          _instance = new TapSdkLogin();
        }
      }
    }
    return _instance;
  }

  private synchronized void setUserInfo(Profile profile) {
    Activity activity = getActivity();
    // A null profile is treated as not logged in: the helper session is logged out and a toast is
    // shown, but no event is sent to the SDK bridge.
    if (profile != null) {
      String userName = profile.getName();
      String avatar = profile.getAvatar();
      String openID = profile.getOpenid();
      String unionID = profile.getUnionid();

      // 输出详细日志
      DGLog.d(TAG, "===== TapTap 用户信息 =====");
      DGLog.d(TAG, "userName: " + (userName != null ? userName : "null"));
      DGLog.d(TAG, "avatar: " + (avatar != null ? avatar : "null"));
      DGLog.d(TAG, "openID: " + (openID != null ? openID : "null"));
      DGLog.d(TAG, "unionID: " + (unionID != null ? unionID : "null"));
      DGLog.d(TAG, "=========================");

      // 提示授权成功
      if (activity != null) {
          Toast.makeText(activity, "TapTap 授权成功", Toast.LENGTH_SHORT).show();
      }

      // The values go to DGPlatform in the order openID, unionID, avatar, name, with the tag
      // "tap", and this happens before onLoginSuccess is emitted.
      m_userName = userName;
      m_avatar = avatar;
      m_openID = openID;
      m_unionID = unionID;
      DGPlatform.setUserInfo(openID, unionID, avatar, userName, "tap");
      DGPlatform.callSdkExternalInterface("onLoginSuccess", "");
    } else {
      // The user has not logged in.
      TapLoginHelper.logout();
      if (activity != null) {
          Toast.makeText(activity, "TapTap 授权失败，请再试一次", Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * 获取AccessToken
   * @return String
   */
  public String getAccessToken(){
    // Returns an empty string when no session token exists; otherwise it returns the token's own
    // field value.
    String token = "";
    AccessToken accessToken = TapLoginHelper.getCurrentAccessToken();
    if (accessToken != null) {
      token = accessToken.access_token;
    } else {
      token = "";
    }
    return token;
  }

  /**
   * 获取MacToken
   * @return String
   */
  public String getMacToken() {
    String token = "";
    AccessToken accessToken = TapLoginHelper.getCurrentAccessToken();
    if (accessToken != null) {
      token = accessToken.mac_key;
    } else {
      token = "";
    }
    return token;
  }

  /**
   * 获取当前用户信息
   */
  public synchronized void getUserInfo() {
    Activity activity = getActivity();
    // When logged out this falls back to login, so a caller asking for user info may start an
    // interactive login right after the failure toast.
    if (isLogin()) {
      Profile profile = TapLoginHelper.getCurrentProfile();
      setUserInfo(profile);
    } else {
      if (activity != null) {
        Toast.makeText(activity, "TapTap 授权失败，请先登录", Toast.LENGTH_SHORT).show();
      }
      login();
    }
  }

  public void init(Activity activity, String appID) {
    mActivityRef = activity != null ? new WeakReference<>(activity) : null;
    m_appId = appID;
    if (!isInit) {
      isInit = true;
      DGLog.d("TapSdkLogin", "init TapSdkLogin!!!");
      TapLoginHelper.init(activity, appID);
    }
  }

  /**
   * 检测当前账号是否已经处于登陆状态
   * @return boolean
   */
  public boolean isLogin(){
    // Login state depends only on an access token existing; the profile may still be null, and
    // setUserInfo then treats that as a failure.
    AccessToken token = TapLoginHelper.getCurrentAccessToken();
    return token != null;
  }

  /**
   * TapTap登录，处理登陆回调，获取用户信息
   */
  public synchronized void login() {
    // Without init, TapLoginHelper has not been set up, so login does nothing and emits no event.
    if (!isInit) {
      return;
    }

    // 已登录时不再执行登录操作
    if (!isLogin()) {
      // 注册回调
      TapLoginHelper.registerLoginCallback(new TapLoginHelper.TapLoginResultCallback() {
        // 取消
        @Override
        public void onLoginCancel() {

          DGLog.d(TAG, "TapTap authorization cancelled");
          Activity activity = getActivity();
          if (activity != null) {
              Toast.makeText(activity, "TapTap 取消授权", Toast.LENGTH_SHORT).show();
          }
          DGPlatform.callSdkExternalInterface("onLoginCancel", "");
        }

        @Override
        public void onLoginError(AccountGlobalError error) {
          Activity activity = getActivity();
          if (activity != null) {
              Toast.makeText(activity, "TapTap 授权失败", Toast.LENGTH_SHORT).show();
          }
          DGLog.d(TAG, "TapTap authorization failed. cause: " + error.getMessage());
          DGPlatform.callSdkExternalInterface("onLoginError", "");
        }

        @Override
        public void onLoginSuccess(AccessToken token) {

          DGLog.d(TAG, "TapTap authorization succeed");
          DGLog.d(TAG, "AccessToken: kid=" + (token != null ? token.kid : "null"));

          // 尝试获取Profile
          Profile profile = TapLoginHelper.getCurrentProfile();
          if (profile != null) {
            DGLog.d(TAG, "Profile获取成功 - name: " + profile.getName() +
                    ", avatar: " + profile.getAvatar());
            setUserInfo(profile);
          } else {
            // The profile can lag behind the token, so one retry runs 500 ms later on a Handler
            // bound to the current thread's looper. If the profile is still null, a toast is shown
            // and onLoginError is sent.
            DGLog.e(TAG, "Profile为null！尝试重新获取...");
            // 延迟500ms重试
            new Handler().postDelayed(() -> {
              Profile retryProfile = TapLoginHelper.getCurrentProfile();
              if (retryProfile != null) {
                DGLog.d(TAG, "重试后Profile获取成功");
                setUserInfo(retryProfile);
              } else {
                DGLog.e(TAG, "重试后Profile仍为null，登录失败");
                Activity activity = getActivity();
                if (activity != null) {
                  Toast.makeText(activity, "TapTap 获取用户信息失败", Toast.LENGTH_SHORT).show();
                }
                DGPlatform.callSdkExternalInterface("onLoginError", "");
              }
            }, 500);
          }
        }
      });

      // 执行登录，参数scope由业务申请
      Activity activity = getActivity();
      // A missing or finishing activity skips the launch: the callback stays registered, but no
      // login starts and no event is sent.
      if (activity != null && !activity.isFinishing()) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Read again inside the runnable, because the activity may be collected between
            // posting and running.
            Activity activity = getActivity();
            if (activity != null) {
                TapLoginHelper.startTapLogin(activity, "public_profile");
            }
          }
        });
      }
    } else {
      // 已经处于登陆状态的直接拉取用户的信息
      Profile profile = TapLoginHelper.getCurrentProfile();
      // An already logged-in call skips the callback and goes straight to setUserInfo with the
      // cached profile.
      setUserInfo(profile);
    }
  }

  /**
   * TapTap 注销登录
   */
  public void logout(){
    // Clears only the TapTap session; the user fields stored by setUserInfo keep their values.
    TapLoginHelper.logout();
  }
}
