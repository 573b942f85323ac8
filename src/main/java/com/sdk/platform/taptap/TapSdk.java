/*
 * Starts the TapTap services only after the privacy policy is accepted. It builds a TapConfig with
 * billboard, TapDB and anti-addiction settings and initializes TapBootstrap, then the login,
 * moment, anti-addiction and update modules. The module inits run after TapBootstrap.init, and
 * onInit is sent before the UI-thread update setup runs.
 */
package com.sdk.platform.taptap;

import android.app.Activity;

import com.sdk.DGLog;
import com.sdk.DGPlatform;
import com.sdk.DGSdk;
import com.tapsdk.bootstrap.TapBootstrap;
import com.taptap.services.update.TapUpdate;
import com.tds.common.entities.Pair;
import com.tds.common.entities.TapAntiAddictionConfig;
import com.tds.common.entities.TapBillboardConfig;
import com.tds.common.entities.TapConfig;
import com.tds.common.entities.TapDBConfig;
import com.tds.common.localize.TapLanguage;
import com.utils.app.DGAppInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class TapSdk {

  private static volatile TapSdk _instance = null;

  public static TapSdk getInstance() {
    if (_instance == null) {
      synchronized (TapSdk.class) {
        if (_instance == null) {
          _instance = new TapSdk();
        }
      }
    }
    return _instance;
  }

  public synchronized void init(Activity activity, String appID, String clientToken, String url) {
    // 【合规拦截】隐私政策同意前禁止初始化 TapTap SDK
    if (!DGSdk.isPrivacyPolicyAccepted()) {
      DGLog.w("TapSdk", "[合规拦截] init - 用户尚未同意隐私政策，禁止初始化 TapTap SDK");
      return;
    }

    DGLog.d("TapSdk", "开始初始化 TapTap SDK (appId=" + appID + ")");
    Set preset = new HashSet<>();
    preset.addAll( Arrays.asList(
            Pair.create("location", "CN"),
            Pair.create("platform", "android")
    ));

    // Only an empty string is replaced by the default billboard server; a null url is passed on as
    // it is.
    if ("".equals(url)) {
      url = "https://sample.example";
    }

    TapBillboardConfig tapBillboardConfig = new TapBillboardConfig.Builder().
            withServerUrl(url).
            build();
    TapDBConfig dbConfig = new TapDBConfig();
    dbConfig.setEnable(true);
    // Recorded TapDB events carry this build's channel id and version name.
    dbConfig.setChannel(DGAppInfo.getChannelId());
    dbConfig.setGameVersion(DGAppInfo.getVersionName());

    // 设置初始语言
    TapBootstrap.setPreferredLanguage(TapLanguage.AUTO);

    TapAntiAddictionConfig antiAddictionConfig = new TapAntiAddictionConfig(true);

    TapConfig tapConfig = new TapConfig.Builder().
            withAppContext(activity).
            withClientId(appID).
            withClientToken(clientToken).
            withServerUrl("https://tap.sample.example").
            withBillboardConfig(tapBillboardConfig).
            withTapDBConfig(dbConfig).
            withAntiAddictionConfig(antiAddictionConfig).
            withRegionType(0).
            build();
    
    TapBootstrap.init(activity, tapConfig);

    // 自定义初始化各个模块
    TapSdkLogin.getInstance().init(activity, appID);
    TapSdkMoment.getInstance().init(activity);

    TapTapAntiAddiction.getInstance().initSdk(appID, clientToken);

    // 初始化检查更新
    TapUpdate.init(activity, appID, clientToken);
    
    // 发送初始化成功通知
    DGPlatform.callSdkExternalInterface("onInit", "");

    // When init is called off the UI thread, the update module starts after init returns; when
    // init is called on the UI thread, runOnUiThread runs the task at once.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // 初始化检查更新
        TapSdkUpdate.getInstance().init(activity);
      }
    });
  }
}
