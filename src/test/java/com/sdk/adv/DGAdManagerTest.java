/*
 * Drives the ad manager the way the game scripts do. Most tests start the game with consent, call
 * DGFramework.callNative with an ad action, and let TestGame.settle run the looper and network
 * threads. They then compare, in order, the ad events the script bridge recorded, and walk the
 * decor view tree with TestGame.find to check spinners and banners. Several tests change the
 * DGAdConfig singleton's Toutiao conf or static fields by reflection between calls, so each change
 * affects only the calls made after it. The last test rebuilds the config from an encoded string
 * to see which inputs it accepts.
 */
package com.sdk.adv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.DGFramework;
import com.DGSDK;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.sdk.TestGame;
import com.sdk.adv.ads.Toutiao.DGToutiaoSplash;
import com.utils.app.DGAppInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs under Robolectric so the activity, views, looper and toasts work inside the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class DGAdManagerTest {

    /**
     * Set by each test that starts the game. It stays null in tests that never start one, and
     * endGame skips those.
     */
    private TestGame game;

    @After
    public void endGame() {
        // Takes the activity through its last lifecycle steps so the next test starts with a new
        // one.
        if (game != null) game.controller.pause().stop().destroy();
    }

    /**
     * Initialises ads, lets the init and first load finish, then clears adEvents. Without the
     * clear, the init events "InitSDK" and "onAdLoaded" would lead every list the test compares.
     */
    private TestGame startWithAds() throws InterruptedException {
        game = TestGame.start(true);
        DGFramework.callNative("initAd", "");
        game.settle();
        game.adEvents.clear();
        return game;
    }

    private View decor() {
        return game.activity().getWindow().getDecorView();
    }

    /**
     * Returns the first TextView in the window whose text equals the given string, or null.
     * contentEquals compares the CharSequence, so styled text still matches.
     */
    private TextView textView(String text) {
        for (TextView v : TestGame.find(decor(), TextView.class)) {
            if (text.contentEquals(v.getText())) return v;
        }
        return null;
    }

    @Test
    public void rewardedVideoPlaysAndRewards() throws Exception {
        game = TestGame.start(true);
        DGFramework.callNative("initAd", "");
        game.settle();
        assertEquals(Arrays.asList("InitSDK", "onAdLoaded"), game.adEvents);

        game.adEvents.clear();
        DGFramework.callNative("showVideoAd", "");
        game.settle();
        assertEquals(Arrays.asList("onAdShow", "onVideoComplete",
                "onRewardArrived {\"isRewardValid\":true,\"rewardType\":1,\"codeId\":\"901101234\"}",
                "onAdClose rewardValid=true", "onAdLoaded"), game.adEvents);
    }

    @Test
    public void adInitIsTriedAgainAfterASkippedOrFailedStart() throws Exception {
        game = TestGame.start(true);
        DGAdConfig.AdChannelConf conf = DGAdConfig.getInstance().getToutiaoConf();
        conf.enabled = false;
        DGFramework.callNative("loadVideoAd", "");
        conf.enabled = true;
        DGFramework.callNative("loadVideoAd", "");
        TestGame.setStatic(TTAdSdk.class, "sConfig", null);
        game.settle();
        DGFramework.callNative("loadVideoAd", "");
        game.settle();
        assertEquals(Arrays.asList("onError code=4000,msg=init first with an app id", "InitSDK", "onAdLoaded"),
                game.adEvents);
    }

    /** Runs the main looper one task at a time and returns the most views of this type seen at once. */
    private int mostSeenWhileRunning(Class<? extends View> type) {
        // At most 100 tasks are run, so a looper that keeps posting cannot hang the test. Views
        // are counted after each task, so a view that is added and removed between two settle
        // calls is still seen.
        int most = 0;
        for (int i = 0; i < 100 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            most = Math.max(most, TestGame.find(decor(), type).size());
        }
        return most;
    }

    @Test
    public void showBeforeReadyShowsLoadingThenPlays() throws Exception {
        game = TestGame.start(true);
        DGFramework.callNative("showVideoAd", "");
        assertEquals(1, mostSeenWhileRunning(ProgressBar.class));
        game.settle();
        assertTrue(TestGame.find(decor(), ProgressBar.class).isEmpty());
        assertEquals("InitSDK", game.adEvents.get(0));
        assertTrue(game.adEvents.indexOf("onAdLoaded") < game.adEvents.indexOf("onAdShow"));
        assertTrue(game.adEvents.contains("onAdClose rewardValid=true"));
    }

    @Test
    public void loadErrorToastsAndTellsTheScript() throws Exception {
        startWithAds();
        // An empty reward id makes the load fail with code 40006. The script receives only that
        // error, because startWithAds already cleared the init events.
        DGAdConfig.getInstance().getToutiaoConf().rewardId = "";
        DGFramework.callNative("loadVideoAd", "");
        game.settle();
        assertEquals("广告暂时无法加载，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("onLoadError code=40006,msg=invalid code id"), game.adEvents);
    }

    @Test
    public void loadingGivesUpAfterFifteenSeconds() throws Exception {
        startWithAds();
        // With the channel disabled, nothing can load. The direct close records its own event,
        // which is cleared next, so only the timeout's error is compared.
        DGAdConfig.getInstance().getToutiaoConf().enabled = false;
        DGAdManager.getInstance().onRewardAdClose("Toutiao");
        game.adEvents.clear();
        DGFramework.callNative("showVideoAd", "");
        game.settle();
        // After settling, one spinner is still waiting, because no load can answer it.
        assertEquals(1, TestGame.find(decor(), ProgressBar.class).size());

        // Moves the looper clock forward 15 seconds. The spinner is then removed, a toast shows,
        // and the script gets code -999.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(TestGame.find(decor(), ProgressBar.class).isEmpty());
        assertEquals("广告加载超时，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("onLoadError code=-999,msg=loading_timeout"), game.adEvents);
    }

    @Test
    public void noAdConfigLoadsNothing() throws Exception {
        game = TestGame.start(true);
        DGAdConfig.getInstance().getToutiaoConf().enabled = false;
        DGFramework.callNative("initAd", "");
        DGFramework.callNative("loadVideoAd", "");
        DGFramework.callNative("showBanner", "");
        game.settle();
        assertTrue(game.adEvents.isEmpty());
    }

    @Test
    public void rewardIsValidOnlyWhenArrivedOrCompletedInThisPlay() throws Exception {
        game = TestGame.start(true);
        DGAdManager ads = DGAdManager.getInstance();
        ads.onRewardAdVideoComplete("Toutiao");
        ads.onRewardAdClose("Toutiao");
        ads.onRewardAdClose("Toutiao");
        ads.onRewardAdArrived("Toutiao", false, 1, null);
        ads.onRewardAdClose("Toutiao");
        Map<String, Object> extra = new HashMap<>();
        extra.put("isRewardValid", "overridden");
        ads.onRewardAdArrived("Toutiao", true, 2, extra);
        ads.onRewardAdClose("Toutiao");
        assertEquals(Arrays.asList("onVideoComplete", "onAdClose rewardValid=true", "onAdClose rewardValid=false",
                "onAdClose rewardValid=false", "onRewardArrived {\"isRewardValid\":\"overridden\",\"rewardType\":2}",
                "onAdClose rewardValid=true"), game.adEvents);
    }

    @Test
    public void lazyInitRunsOnlyTheLatestPendingAction() throws Exception {
        game = TestGame.start(true);
        DGFramework.callNative("loadVideoAd", "");
        DGFramework.callNative("showBanner", "");
        game.settle();
        assertEquals(Arrays.asList("InitSDK"), game.adEvents);
        assertTrue(textView("AD").isShown());
    }

    @Test
    public void bannerShowsAtTheBottomClosesAndFollowsItsSettings() throws Exception {
        startWithAds();
        DGSDK.setBannerSize(600, 90);
        DGFramework.callNative("showBanner", "");
        game.settle();
        TextView banner = textView("AD");
        RelativeLayout container = (RelativeLayout) banner.getParent();
        View content = game.activity().findViewById(android.R.id.content);
        assertEquals(content.getHeight(), container.getTop() + banner.getBottom());
        assertEquals(90, banner.getHeight());

        // Closing empties the container, and showing again puts one banner back.
        DGFramework.callNative("closeBanner", "");
        game.settle();
        assertEquals(0, container.getChildCount());
        DGFramework.callNative("showBanner", "");
        game.settle();
        assertEquals(1, container.getChildCount());

        // The ✕ view reports "onBannerAdClose" to the script, yet the container keeps its one
        // child.
        textView("✕").performClick();
        game.settle();
        assertTrue(game.adEvents.contains("onBannerAdClose"));
        assertEquals(1, container.getChildCount());

        // Disabling removes the banner at once, and later show calls add nothing while disabled.
        DGSDK.setBannerEnabled(false);
        game.settle();
        assertEquals(0, container.getChildCount());
        DGFramework.callNative("showBanner", "");
        game.settle();
        assertEquals(0, container.getChildCount());
        assertFalse(DGSDK.isBannerEnabled());
    }

    @Test
    public void bannerContainerSizeIsSetBeforeTheGameStarts() throws Exception {
        DGSDK.setBannerContainerSize(700, 120);
        startWithAds();
        DGFramework.callNative("showBanner", "");
        game.settle();
        View container = (View) textView("AD").getParent();
        assertEquals(700, container.getLayoutParams().width);
        assertEquals(120, container.getLayoutParams().height);
        assertEquals(game.activity().findViewById(android.R.id.content).getHeight(), container.getBottom());
    }

    @Test
    public void interstitialAndSplashLoadShowAndClose() throws Exception {
        startWithAds();
        DGAdManager ads = DGAdManager.getInstance();
        ads.showInterstitialAd();
        game.settle();
        assertTrue(game.adEvents.isEmpty());
        ads.showInterstitialAd();
        game.settle();
        assertEquals(Arrays.asList("onInsertAdClose"), game.adEvents);

        // While the splash runs, two extra views exist at the peak. Once the looper is idle, one
        // extra view remains.
        int before = TestGame.find(decor(), View.class).size();
        ads.loadSplashAd();
        assertEquals(before + 2, mostSeenWhileRunning(View.class));
        assertEquals(before + 1, TestGame.find(decor(), View.class).size());

        // an ad object that cannot be shown ends the splash as a close
        DGToutiaoSplash splash = new DGToutiaoSplash("887001", game.activity());
        Field ad = DGToutiaoSplash.class.getDeclaredField("mSplashAd");
        ad.setAccessible(true);
        ad.set(splash, new Object());
        splash.setShowing(true);
        splash.showAd();
        assertFalse(splash.isShowing());
    }

    /**
     * Builds the form the config reader accepts: Base64 without line breaks, with 'D' put after
     * the first character and 'G' before the last two. For example, "abcd" becomes "aDbcd" and
     * then "aDbGcd".
     */
    private static String encode(String json) {
        String s = Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        String t = s.charAt(0) + "D" + s.substring(1);
        return t.substring(0, t.length() - 2) + "G" + t.substring(t.length() - 2);
    }

    /**
     * Puts the string where DGAppInfo keeps the ad config and drops the DGAdConfig singleton.
     * getInstance then builds a new one, and init reads the new string.
     */
    private static DGAdConfig.AdChannelConf parse(String conf) throws Exception {
        TestGame.setStatic(DGAppInfo.class, "adsConf", conf);
        TestGame.setStatic(DGAdConfig.class, "sInstance", null);
        DGAdConfig.getInstance().init(TestGame.context());
        return DGAdConfig.getInstance().getToutiaoConf();
    }

    @Test
    public void adConfigDecodesAndRefusesWhatItCannotRead() throws Exception {
        DGAdConfig.AdChannelConf conf = parse(encode("{\"Toutiao\":{\"appid\":\"5001\",\"reward\":\"r1\",\"open\":1}}"));
        assertTrue(DGAdConfig.getInstance().isToutiaoConfigured());
        assertEquals("r1", conf.rewardId);
        assertEquals("", conf.bannerId);
        assertEquals(DGAdConst.DEFAULT_AD_TYPE, conf.adType);

        // open "0" as a string turns ads off, leaving no active conf. An empty appid with open "1"
        // keeps ads on but marks Toutiao unconfigured.
        parse(encode("{\"Toutiao\":{\"appid\":\"5001\",\"open\":\"0\"}}"));
        assertFalse(DGAdConfig.getInstance().isAdEnabled());
        assertNull(DGAdConfig.getInstance().getActiveConf());
        parse(encode("{\"Toutiao\":{\"appid\":\"\",\"open\":\"1\"}}"));
        assertTrue(DGAdConfig.getInstance().isAdEnabled());
        assertFalse(DGAdConfig.getInstance().isToutiaoConfigured());
        // Each unreadable or foreign input leaves appId empty. The input serves as the assertion
        // message, so a failure names the case.
        for (String bad : new String[]{"", "abc", "e@@@@@G==", encode("{\"Other\":{\"appid\":\"5001\",\"open\":1}}"), encode("not json")}) {
            assertEquals(bad, "", parse(bad).appId);
        }
    }
}
