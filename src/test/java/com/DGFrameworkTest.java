/*
 * Exercises the framework through DGFramework.callNative, whose answers are strings such as "",
 * "true" or "ok", plus a few static DGSDK and DGSdk calls. Tests that need an activity create one
 * with TestGame.start and pump it with settle. endGame tears that activity down so none carries
 * into the next test. Some tests read private statics by reflection, or reset them with
 * TestGame.setStatic, to check state the bridge does not expose.
 */
package com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.sdk.DGSdk;
import com.sdk.TestGame;
import com.sdk.adv.DGAdManager;
import com.sdk.adv.base.DGAdBase;
import com.sdk.analytics.BuglyAgent;
import com.sdk.pay.PayProviderRegistry;
import com.tencent.bugly.crashreport.CrashReport;
import com.utils.app.DGInstallation;
import com.utils.device.DGDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DGFrameworkTest {

    /**
     * Set only by tests that start a game, and read by endGame.
     */
    private TestGame game;

    private static String call(String name, String param) {
        return DGFramework.callNative(name, param);
    }

    @After
    public void endGame() {
        // Pause, stop and destroy run in lifecycle order; this is skipped for tests that never
        // start a game.
        if (game != null) game.controller.pause().stop().destroy();
    }

    @Test
    public void bridgeCarriesEventsAndUnknownNamesAnswerEmpty() throws Exception {
        game = TestGame.start(true);
        // initPlatform answers "" at once; onInit is checked only after settle has let posted work
        // run.
        assertEquals("", call("initPlatform", ""));
        game.settle();
        assertTrue(game.events.contains("onInit"));
        // An unknown name answers "" rather than throwing, which is the same answer as a
        // successful initPlatform, so "" alone does not tell the two apart.
        assertEquals("", call("noSuchFunction", "x"));
    }

    @Test
    public void appInfoComesFromTheRunningAppAndItsManifest() {
        game = TestGame.start(false);
        // Each value must match the example app's declared name, package, version and metadata;
        // start(false) is enough here.
        assertEquals("DG Example", call("getAppName", ""));
        assertEquals("com.example.dggame", call("getPackageName", ""));
        assertEquals("1.0.0", call("getVersionName", ""));
        assertEquals("1", call("getVersionCode", ""));
        assertEquals("example_channel", call("getChannelId", ""));
        assertEquals("example-storage-key", call("getStorageKey", ""));
    }

    @Test
    public void deviceIdsWaitForConsent() {
        // ANDROID_ID is written before the game starts, so it is present from the first read.
        Settings.Secure.putString(TestGame.context().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        game = TestGame.start(false);
        String installation = call("getInstallationId", "");
        // Before consent getAndroidId answers "" and getDeviceId falls back to the installation
        // ID, as DGDeviceInfo.getUniqueDeviceId does for an empty ANDROID_ID.
        assertEquals("", call("getAndroidId", ""));
        assertEquals(installation, call("getDeviceId", ""));

        call("setPrivacyPolicyAccepted", "true");
        // Accepting consent needs no restart: the very next reads return the stored ANDROID_ID,
        // which getDeviceId now prefers.
        assertEquals("a1b2c3d4", call("getAndroidId", ""));
        assertEquals("a1b2c3d4", call("getDeviceId", ""));
        int width = game.activity().getResources().getDisplayMetrics().widthPixels;
        int height = game.activity().getResources().getDisplayMetrics().heightPixels;
        assertEquals(String.valueOf(width), call("getScreenWidth", ""));
        // getResolution answers a fixed prefix followed by width*height taken from the activity's
        // metrics.
        assertEquals("分辨率为" + width + "*" + height, call("getResolution", ""));
        assertEquals("Android", call("getSystemName", ""));
        assertEquals("", call("getOAID", ""));
        TelephonyManager phone = (TelephonyManager) TestGame.context().getSystemService(Context.TELEPHONY_SERVICE);
        // With READ_PHONE_STATE withheld, reading the IMEI gives null rather than throwing.
        shadowOf(phone).setReadPhoneStatePermission(false);
        assertNull(DGDevice.getEI_SI("imei", TestGame.context()));
    }

    @Test
    public void keychainRoundTripIgnoresAnEmptyKey() {
        game = TestGame.start(true);
        ShadowLog.clear();
        call("keychainSet", "{\"key\":\"level\",\"value\":\"7\"}");
        // The stored value must never appear in a log line, even though the set call receives it
        // inside JSON.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("\"value\":\"7\"")));
        assertEquals("7", call("keychainGet", "level"));
        // The bridge and the static DGSDK API read the same store.
        assertEquals("7", DGSDK.keychainGet("level"));
        call("keychainRemove", "level");
        assertEquals("", call("keychainGet", "level"));

        call("keychainSet", "{\"key\":\"\",\"value\":\"lost\"}");
        DGSDK.keychainSet("", "lost");
        // An empty key is dropped by both the bridge and the static setter; this is checked
        // directly in the "ldyygame" preferences file.
        assertFalse(game.activity().getSharedPreferences("ldyygame", 0).contains(""));

        DGSDK.keychainSet("coins", "10");
        call("keychainClear", "");
        // keychainClear also removes keys written through the static API.
        assertEquals("", DGSDK.keychainGet("coins"));
    }

    @Test
    public void consentIsKeptAcrossARestart() throws Exception {
        game = TestGame.start(false);
        // A game started with start(false) reports no consent.
        assertEquals("false", call("isPrivacyPolicyAccepted", ""));
        call("setPrivacyPolicyAccepted", "true");
        // Dropping the cached flag forces the next read back to persisted storage, which must
        // still say true.
        TestGame.forgetConsentInMemory();
        assertEquals("true", call("isPrivacyPolicyAccepted", ""));

        // asked before the game has registered its activity: read again once it has
        TestGame.forgetConsentInMemory();
        DGSdk.getInstance().setView(null);
        // Whatever this call answers without an activity, the next assertion needs true once the
        // activity is set again, so an answer formed without it must not stick.
        call("isPrivacyPolicyAccepted", "");
        DGSdk.getInstance().setView(game.activity());
        assertEquals("true", call("isPrivacyPolicyAccepted", ""));
    }

    @Test
    public void checkPermissionWaitsForConsentThenAsksStartsBuglyAndPlatformsAndRemembersDenials() throws Exception {
        // Starting the crash reporter may replace the process-wide default uncaught-exception
        // handler; the finally block restores the old one for later tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            game = TestGame.start(false);
            call("initBugly", "");
            call("checkPermission", "");
            // Before consent neither initBugly nor checkPermission acts: the crash reporter has no
            // context, no permission is requested and consent is still false.
            assertNull(CrashReport.getContext());
            assertNull(shadowOf(game.activity()).getLastRequestedPermission());
            assertFalse(DGSdk.isPrivacyPolicyAccepted());

            call("setPrivacyPolicyAccepted", "true");
            call("checkPermission", "");
            ShadowActivity.PermissionsRequest asked = shadowOf(game.activity()).getLastRequestedPermission();
            // After consent, exactly these three permissions are requested, in this order.
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION},
                    asked.requestedPermissions);
            // No onInit arrives before the permission answer.
            assertTrue(game.events.isEmpty());

            // One grant and two denials still count as an answer: after settle, onInit fires once
            // and the crash reporter carries the configured app ID.
            game.activity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{
                    PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
            game.settle();
            assertEquals(1, game.events.stream().filter("onInit"::equals).count());
            assertEquals("example-bugly-id", CrashReport.getAppID());
            // Posting a script error after start must not throw.
            BuglyAgent.postException(4, "ScriptError", "boom", "at main.js:1");

            // denied ones are not asked again: the components start at once
            call("checkPermission", "");
            // The last request is still the same object, so no new request was made for the two
            // denied permissions, yet a second onInit follows.
            assertEquals(asked, shadowOf(game.activity()).getLastRequestedPermission());
            game.settle();
            assertEquals(2, game.events.stream().filter("onInit"::equals).count());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void networkAndProcessStateFollowTheSystem() {
        game = TestGame.start(true);
        ConnectivityManager cm = (ConnectivityManager) TestGame.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network makes both checks true; removing the active network makes both
        // false.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("true", call("isNetworkAvailable", ""));
        assertEquals("true", call("isWifiConnected", ""));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("false", call("isNetworkAvailable", ""));
        assertEquals("false", call("isWifiConnected", ""));
        // The Robolectric app process counts as foreground and as the main process.
        assertEquals("true", call("isRunningInForeground", ""));
        assertTrue(DGSDK.isMainProcess());
    }

    @Test
    public void hashingAndEncryptionRoundTrip() {
        // The expected value is the standard MD5 of "hello".
        assertEquals("5d41402abc4b2a76b9719d911017c592", call("md5", "hello"));
        String aes = call("aesEncrypt", "{\"seed\":\"secret\",\"content\":\"hello game\"}");
        assertEquals("hello game", call("aesDecrypt", "{\"seed\":\"secret\",\"content\":\"" + aes + "\"}"));
        // The static API takes content first and seed second. Its output equals the bridge's
        // because AES in ECB mode with the same key and text always gives the same ciphertext.
        assertEquals(aes, DGSDK.aesEncrypt("hello game", "secret"));
        assertEquals("hello game", DGSDK.aesDecrypt(aes, "secret"));
        String des = call("desEncrypt", "{\"seed\":\"secret\",\"content\":\"hello game\"}");
        // DES output is only checked for being non-empty and for round-tripping, not against a
        // fixed value.
        assertNotEquals("", des);
        assertEquals("hello game", call("desDecrypt", "{\"seed\":\"secret\",\"content\":\"" + des + "\"}"));
        assertEquals(des, DGSDK.desEncrypt("hello game", "secret"));
        assertEquals(DGSDK.md5("hello"), call("md5", "hello"));
    }

    @Test
    public void encryptionRefusesMissingSeedsAndBadInput() {
        // An empty or missing seed, non-JSON input, invalid Base64 and a wrong DES seed all answer
        // "" rather than throwing.
        assertEquals("", call("aesEncrypt", "{\"seed\":\"\",\"content\":\"x\"}"));
        assertEquals("", call("desEncrypt", "{\"content\":\"x\"}"));
        assertEquals("", call("aesDecrypt", "not json"));
        assertEquals("", call("aesDecrypt", "{\"seed\":\"secret\",\"content\":\"%%%\"}"));
        String des = call("desEncrypt", "{\"seed\":\"secret\",\"content\":\"hello game\"}");
        // "other" and "secret" give different zero-padded keys, so decryption fails here and
        // answers "".
        assertEquals("", call("desDecrypt", "{\"seed\":\"other\",\"content\":\"" + des + "\"}"));
        // A null content also answers "" through the static API.
        assertEquals("", DGSDK.aesEncrypt(null, "k"));
    }

    @Test
    public void paymentActionsAnswerFromTheProviders() {
        // With no provider available, both availability checks answer "false" and both purchases
        // answer "".
        assertEquals("false", call("canMakePayments", ""));
        assertEquals("false", call("googleIsAvailable", ""));
        assertEquals("", call("iapPurchase", "gold_100"));
        assertEquals("", call("googlePurchase", "gold_100"));
        // dispatch returns null for an action that no provider handles, unlike the bridge's "".
        assertNull(PayProviderRegistry.dispatch("iapRefund", "x"));
    }

    @Test
    public void deviceOperationsChangeAndReadTheSystem() throws Exception {
        game = TestGame.start(true);
        AudioManager audio = (AudioManager) TestGame.context().getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Volume is clamped to the stream's range: max + 10 reads back as max, and -3 as 0.
        assertEquals("ok", call("setVolume", "5"));
        assertEquals("5", call("getVolume", ""));
        call("setVolume", String.valueOf(max + 10));
        assertEquals(String.valueOf(max), call("getVolume", ""));
        call("setVolume", "-3");
        assertEquals("0", call("getVolume", ""));

        // "auto" round-trips as a word, 300 is clamped to 255, and a non-numeric word is refused
        // with an answer other than "ok".
        assertEquals("ok", call("setScreenBrightness", "auto"));
        assertEquals("auto", call("getScreenBrightness", ""));
        call("setScreenBrightness", "300");
        assertEquals("255", call("getScreenBrightness", ""));
        assertNotEquals("ok", call("setScreenBrightness", "bright"));

        call("vibrate", "200");
        Vibrator vibrator = (Vibrator) TestGame.context().getSystemService(Context.VIBRATOR_SERVICE);
        // The vibrate parameter is a duration in milliseconds.
        assertEquals(200, shadowOf(vibrator).getMilliseconds());

        BatteryManager battery = (BatteryManager) TestGame.context().getSystemService(Context.BATTERY_SERVICE);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        // Level and charging state come from the battery service's properties.
        assertEquals("64", call("getBatteryLevel", ""));
        assertEquals("true", call("isCharging", ""));

        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals("ok", call("keepScreenOn", ""));
        // keepScreenOn sets FLAG_KEEP_SCREEN_ON on the activity's window, and cancelKeepScreenOn
        // clears it.
        assertTrue((game.activity().getWindow().getAttributes().flags & keepOn) != 0);
        call("cancelKeepScreenOn", "");
        assertEquals(0, game.activity().getWindow().getAttributes().flags & keepOn);
        assertEquals("ok", call("openFlashlight", ""));
        // The private static sFlashCamera is read by reflection after the first open, to get the
        // camera the SDK holds.
        Field torch = DGDevice.class.getDeclaredField("sFlashCamera");
        torch.setAccessible(true);
        Camera camera = (Camera) torch.get(null);
        // Opening again answers "ok" and leaves that same camera in torch mode.
        assertEquals("ok", call("openFlashlight", ""));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals("ok", call("closeFlashlight", ""));
        // Closing turns the flash off, releases the camera and clears the static field.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isReleased());
        assertNull(torch.get(null));
    }

    @Test
    public void debugSwitchesReachTheAdAdapterAndTheLog() throws Exception {
        game = TestGame.start(true);
        call("setDebug", "true");
        call("initAd", "");
        // The private adapter field is read to prove that setDebug reached the ad adapter created
        // by initAd.
        Field adapter = DGAdManager.class.getDeclaredField("mToutiaoAdapter");
        adapter.setAccessible(true);
        assertTrue(((DGAdBase) adapter.get(DGAdManager.getInstance())).mIsDebug);
        assertTrue(DGSdk.getDebug());

        call("setDebugLog", "false");
        ShadowLog.clear();
        // With debug logging off, even a plain bridge call writes no log line.
        call("getAppName", "");
        assertTrue(ShadowLog.getLogs().isEmpty());
        // Logging is switched back on so the setting does not carry past this test.
        call("setDebugLog", "true");
    }

    @Test
    public void installationIdAndTimeSurviveARestartUntilCleared() throws Exception {
        Context context = TestGame.context();
        String id = DGInstallation.id(context);
        long time = DGInstallation.installTime(context);
        // Clearing the in-memory values forces a re-read, which must return the same ID and time.
        TestGame.setStatic(DGInstallation.class, "sId", null);
        TestGame.setStatic(DGInstallation.class, "sInstallTime", null);
        assertEquals(id, DGInstallation.id(context));
        assertEquals(time, DGInstallation.installTime(context));

        DGInstallation.clear(context);
        // After clear, a fresh ID is generated.
        assertNotEquals(id, DGInstallation.id(context));
    }
}
