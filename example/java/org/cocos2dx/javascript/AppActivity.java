/*
 * Connects one game activity to the DGSDK singleton. onCreate passes the activity to init and
 * installs a script bridge that prints platform and ad events to standard output. It then
 * configures three platforms, the crash reporter and anti-addiction, in that order. Every other
 * lifecycle and result callback is forwarded to the same singleton. Start-like callbacks call
 * super first and then the SDK, while pause, stop, destroy and back-press let the SDK act before
 * super.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.DGSDK;
import com.sdk.IDGActivity;

/**
 * The example game's activity: creates the SDK, hands it the script bridge (which prints every
 * event, as a game's scripts would receive it), configures the platforms and forwards its
 * lifecycle. Its scripts call com.DGFramework.callNative(name, param).
 */
public class AppActivity extends Activity {

    /**
     * Public constants fed to configPlatform and configBugly in onCreate.
     */
    public static final String TAP_CLIENT_ID = "example-tap-client";
    public static final String TAP_CLIENT_TOKEN = "example-tap-token";
    public static final String WX_APP_ID = "wx0example0app";
    public static final String WX_APP_SECRET = "example-wx-secret";
    public static final String M3839_GAME_ID = "38390001";
    public static final String BUGLY_ID = "example-bugly-id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DGSDK sdk = DGSDK.getInstance();
        // init is the first SDK call made with this activity; the bridge and the platform settings
        // follow it.
        sdk.init(this);
        sdk.setScriptBridge(new IDGActivity() {
            @Override
            public void sendToScript(String status, String param) {
                System.out.println("  [script] " + status + " " + param);
            }

            @Override
            public void sendToAdvScript(String event, String data) {
                System.out.println("  [ad script] " + event + " " + data);
            }
        });
        // Each configPlatform call takes a platform constant, two platform-specific strings and an
        // empty fourth argument; for PLATFORM_M3839 the second string is the literal
        // "example_channel".
        sdk.configPlatform(DGSDK.PLATFORM_TAP, TAP_CLIENT_ID, TAP_CLIENT_TOKEN, "");
        sdk.configPlatform(DGSDK.PLATFORM_WECHAT, WX_APP_ID, WX_APP_SECRET, "");
        sdk.configPlatform(DGSDK.PLATFORM_M3839, M3839_GAME_ID, "example_channel", "");
        sdk.configBugly(BUGLY_ID);
        sdk.initAntiAddiction();
    }

    @Override protected void onStart() { super.onStart(); DGSDK.getInstance().onStart(); }
    @Override protected void onResume() { super.onResume(); DGSDK.getInstance().onResume(); }
    /**
     * The SDK hears about the pause before the activity's own onPause runs, which is the reverse
     * of onResume's order, so its work happens while the activity is still resumed.
     */
    @Override protected void onPause() { DGSDK.getInstance().onPause(); super.onPause(); }
    @Override protected void onStop() { DGSDK.getInstance().onStop(); super.onStop(); }
    @Override protected void onRestart() { super.onRestart(); DGSDK.getInstance().onRestart(); }
    @Override protected void onDestroy() { DGSDK.getInstance().onDestroy(); super.onDestroy(); }
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); DGSDK.getInstance().onNewIntent(intent); }
    /**
     * super.onBackPressed finishes the activity by default, so the SDK sees the press before the
     * activity can finish.
     */
    @Override public void onBackPressed() { DGSDK.getInstance().onBackPressed(); super.onBackPressed(); }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        DGSDK.getInstance().onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        DGSDK.getInstance().onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DGSDK.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DGSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results reach the SDK here; ExampleRun.settle calls this method directly,
        // with every permission granted.
        DGSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
