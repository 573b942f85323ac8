/*
 * Connects a platform login and an anti-addiction check to the SDK event channel. init must run
 * first, because it builds m_param from the game id; login and startAddiction do nothing while
 * m_param is null. Both then report their outcome by name through
 * DGPlatform.callSdkExternalInterface with empty data: onLoginSuccess or onLoginError, and
 * onAddictionSuccess or onAddictionError.
 */
package com.sdk.platform.m3839;

import android.app.Activity;

import com.sdk.DGLog;
import com.sdk.DGPlatform;
import com.sdk.DGSdk;
import com.utils.view.DGToast;

import d.j.a.c.a_2;
import d.j.a.d.c_2;
import d.j.a.d.d_2;
import d.j.a.d.e_2;
import d.j.a.d.f_2;

public class DGM3839 {

  private static DGM3839 _instance = null;
  private String m_gameId;
  private c_2 m_param = null;
  private String m_email = "contact@mail.example";

  public DGM3839() {
  }

  public static DGM3839 getInstance() {
    if (_instance == null) {
      _instance = new DGM3839();
    }
    return _instance;
  }


  public synchronized void init(String gameId, String appChannel) {
    m_gameId = gameId;
    Activity activity = DGSdk.getInstance().getView();
    m_param = new c_2.a_2().b(m_gameId).c(1).a();
    d_2.e(DGSdk.getDebug());
  }

  public synchronized void login() {
    Activity activity = DGSdk.getInstance().getView();
    if (m_param != null) {
      e_2 user = d_2.a();
      String login = "";
      // A non-null user object is the only success signal. On success, two user fields go to
      // DGPlatform.setUserInfo with empty second and third arguments and the tag m3839, before
      // onLoginSuccess is sent.
      if (user != null) {
        DGToast.showToast("已经获得平台信息,直接登录");
        DGLog.d("DGM3839", "登录成功 user = " + a_2.l().toString());
        login = "onLoginSuccess";
        DGPlatform.setUserInfo(user.d(), "", "", user.b(), "m3839");
      } else {
        DGToast.showToast("未获得平台信息");
        login = "onLoginError";
      }
      DGPlatform.callSdkExternalInterface(login, "");
    }
  }

  public void logout() {
    d_2.d();
  }

  public synchronized void startAddiction() {
    Activity activity = DGSdk.getInstance().getView();
    if (m_param != null) {
      d_2.b(activity, m_param, new f_2() {
        @Override
        public void onFailed(int code, String message) {
          String trades = "onAddictionError";
          DGPlatform.callSdkExternalInterface(trades, "");
        }

        @Override
        public void onSucceed(e_2 user) {
          String trades = "";
          // Even a reported success counts as an error when no user object comes back.
          if (user != null) {
            trades = "onAddictionSuccess";
          } else {
            trades = "onAddictionError";
          }
          DGPlatform.callSdkExternalInterface(trades, "");
        }
      });
    }
  }
}
