/*
 * Drives sign-in, anti-addiction and sign-out for the "tap", "wx" and "m3839" platforms through
 * DGFramework.callNative. It checks the ordered status events the script bridge receives, values
 * returned by the getter calls, what DGKeychain stores, and the latest toast. WeChat tests also
 * feed WXEntryActivity and DGWeChatLoginHandler built responses and messages directly, stepping
 * past the network. Singletons and static fields keep login state between calls within a test, and
 * the consent test clears the platform singletons by reflection before starting.
 */
package com.sdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Message;

import com.DGFramework;
import com.example.dggame.wxapi.WXEntryActivity;
import com.sdk.DGSdk;
import com.sdk.TestGame;
import com.sdk.platform.m3839.DGM3839;
import com.sdk.platform.taptap.TapSdkLogin;
import com.sdk.platform.taptap.TapTapAntiAddiction;
import com.sdk.platform.wechat.DGWeChat;
import com.sdk.platform.wechat.DGWeChatLogin;
import com.sdk.platform.wechat.DGWeChatLoginHandler;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.utils.storage.DGKeychain;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import wechat.oauth.WeChatOAuthStandIn;

@RunWith(RobolectricTestRunner.class)
public class PlatformsTest {

    private TestGame game;

    /**
     * Runs once before any test in this class, so each test's WeChat web calls reach what install
     * sets up.
     */
    @BeforeClass
    public static void weChatApi() {
        WeChatOAuthStandIn.install();
    }

    @After
    public void endGame() {
        if (game != null) game.controller.pause().stop().destroy();
    }

    /**
     * initPlatform reports "onInit", so every event list in tests using this starts with it.
     */
    private TestGame startPlatforms() throws InterruptedException {
        game = TestGame.start(true);
        DGFramework.callNative("initPlatform", "");
        game.settle();
        return game;
    }

    /**
     * Returns callNative's direct result, but only after settling, so any events from async work
     * are already recorded.
     */
    private String call(String name, String param) throws InterruptedException {
        String result = DGFramework.callNative(name, param);
        game.settle();
        return result;
    }

    @Test
    public void tapTapSignsInChecksAgeAndSignsOut() throws Exception {
        startPlatforms();
        assertEquals(Collections.singletonList("onInit"), game.events);
        call("login", "tap");
        call("openAddiction", "tap");
        assertEquals(Arrays.asList("onInit", "onLoginSuccess", "onAddictionSuccess"), game.events);
        String openId = DGFramework.callNative("getOpenId", "");
        assertTrue(openId.startsWith("tap_open_"));
        assertTrue(DGFramework.callNative("getNickname", "").startsWith("TapPlayer_"));
        assertEquals(openId, DGKeychain.getOpenId("tap"));
        assertEquals(DGFramework.callNative("getUnionid", ""), DGKeychain.getUnionId("tap"));
        assertTrue(TapTapAntiAddiction.getInstance().checkAddiction());

        // Logout clears the stored open id to "". A later anti-addiction start with an empty id
        // then fails, reporting "onAddictionError" and showing a toast.
        call("logout", "tap");
        assertEquals("", DGKeychain.getOpenId("tap"));
        TapTapAntiAddiction.getInstance().startAddiction(true, "");
        game.settle();
        assertEquals("onAddictionError", game.events.get(game.events.size() - 1));
        assertEquals("当前防成迷验证不通过,依照国家法律法规,不能进行游戏哦", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void antiAddictionOffLetsThePlayerInAtOnce() throws Exception {
        startPlatforms();
        TestGame.setStatic(DGSdk.class, "m_isAntiAddiction", false);
        call("openAddiction", "wx");
        assertEquals("onAddictionSuccess", game.events.get(game.events.size() - 1));
    }

    @Test
    public void weChatSignsInThroughItsEntryActivityAndTheWebApi() throws Exception {
        startPlatforms();
        call("login", "wx");
        assertEquals(Arrays.asList("onInit", "onLoginSuccess"), game.events);
        String openId = DGFramework.callNative("getOpenId", "");
        assertTrue(DGFramework.callNative("getNickname", "").equals("WxPlayer_" + openId.substring(1)));
        assertEquals("U." + openId, DGFramework.callNative("getUnionid", ""));
        assertEquals(openId, DGKeychain.getOpenId("wx"));
        assertTrue(DGFramework.callNative("getAvatar", "").startsWith("https://"));
        Field avatar = DGWeChatLoginHandler.class.getDeclaredField("sAvatarBitmap");
        avatar.setAccessible(true);
        assertNotNull(avatar.get(null));

        // Logout clears both the stored open id and the session's refresh token.
        call("logout", "wx");
        assertEquals("", DGKeychain.getOpenId("wx"));
        assertNull(DGWeChatLogin.getInstance().getSessionRefreshToken());
    }

    @Test
    public void weChatCancelAndErrorAnswersReachTheScript() throws Exception {
        startPlatforms();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        entry.onResp(resp);
        resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        resp.errStr = "denied";
        entry.onResp(resp);
        assertEquals(Arrays.asList("onInit", "onLoginError wechat: user cancelled",
                "onLoginError wechat: errCode=-4 denied"), game.events);
    }

    /**
     * Builds a handler message in the form the handler reads: what is the login step and the
     * "result" string is the web reply.
     */
    private static Message reply(int step, String body) {
        Message msg = Message.obtain();
        msg.what = step;
        Bundle data = new Bundle();
        data.putString("result", body);
        msg.setData(data);
        return msg;
    }

    @Test
    public void weChatLoginStepsStopOnBadAnswers() throws Exception {
        startPlatforms();
        DGWeChatLoginHandler handler = new DGWeChatLoginHandler();
        handler.handleMessage(reply(1, ""));
        assertEquals("获取 Token 失败", ShadowToast.getTextOfLatestToast());
        handler.handleMessage(reply(1, "{\"errcode\":40029}"));
        assertEquals("登录信息不完整", ShadowToast.getTextOfLatestToast());
        handler.handleMessage(reply(1, "<html>"));
        assertEquals("登录数据解析失败", ShadowToast.getTextOfLatestToast());
        DGWeChatLogin.getInstance().onAuthCodeReceived("not-a-code");
        game.settle();
        assertEquals("登录信息不完整", ShadowToast.getTextOfLatestToast());

        // Step 5 with no data shows a toast. A step 4 reply with errcode sends errmsg to the
        // script as a login error. A step 4 reply with user fields sets the nickname and reports
        // success.
        handler.handleMessage(Message.obtain(null, 5));
        assertEquals("头像图片获取失败", ShadowToast.getTextOfLatestToast());
        handler.handleMessage(reply(4, "{\"errcode\":40003,\"errmsg\":\"invalid openid\"}"));
        handler.handleMessage(reply(4, "{\"openid\":\"o1\",\"unionid\":\"u1\",\"nickname\":\"N\"}"));
        assertEquals("N", DGFramework.callNative("getNickname", ""));
        assertEquals(Arrays.asList("onInit", "onLoginError wechat: invalid openid", "onLoginSuccess"), game.events);
    }

    @Test
    public void weChatExpiredTokenTakesTheRefreshPath() throws Exception {
        startPlatforms();
        DGWeChatLogin.getInstance().setSession("AT.expired", "oabc", "", "RT.oabc");
        new DGWeChatLoginHandler().handleMessage(reply(2, "{\"errcode\":42001,\"errmsg\":\"access_token expired\"}"));
        game.settle();
        assertEquals("AT.oabc", DGWeChatLogin.getInstance().getSessionAccessToken());
        assertEquals("WxPlayer_abc", DGFramework.callNative("getNickname", ""));
        assertEquals("onLoginSuccess", game.events.get(game.events.size() - 1));
    }

    @Test
    public void m3839NeedsItsAntiAddictionBeforeSignIn() throws Exception {
        startPlatforms();
        call("login", "m3839");
        call("openAddiction", "m3839");
        call("login", "m3839");
        assertTrue(DGFramework.callNative("getNickname", "").startsWith("Player_"));
        call("logout", "m3839");
        call("login", "m3839");
        assertEquals(Arrays.asList("onInit", "onLoginError", "onAddictionSuccess", "onLoginSuccess", "onLoginError"),
                game.events);
    }

    @Test
    public void nothingStartsBeforeConsent() throws Exception {
        TestGame.setStatic(DGM3839.class, "_instance", null);
        TestGame.setStatic(TapSdkLogin.class, "_instance", null);
        TestGame.setStatic(DGWeChat.class, "s_Instance", null);
        game = TestGame.start(false);
        call("initPlatform", "");
        call("login", "tap");
        call("login", "wx");
        call("openAddiction", "m3839");
        assertEquals(Collections.emptyList(), game.events);
    }

    @Test
    public void unknownPlatformNamesDoNothing() throws Exception {
        startPlatforms();
        call("login", "qq");
        call("openAddiction", "qq");
        call("logout", "qq");
        assertEquals(Collections.singletonList("onInit"), game.events);
        DGSdk.callNative("share", "qq");
        assertEquals("不支持的插件类型", ShadowToast.getTextOfLatestToast());
    }
}
