package com.sdk;

/**
 * 脚本桥接：由游戏的 Activity 实现，通过 DGSDK.setScriptBridge 交给 SDK。
 * SDK 的平台事件经 sendToScript、广告事件经 sendToAdvScript 回到游戏脚本。
 */
public interface IDGActivity {

    void sendToScript(String status, String param);

    void sendToAdvScript(String event, String data);
}
