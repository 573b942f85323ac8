/*
 * Pumps the main looper repeatedly after the game starts and after every command, and prints a
 * transcript of each step. On each pass settle grants any new permission request and builds any
 * activity that was started. As a result, work the SDK posts or launches in response shows up
 * before the next command is sent. The static answered field is shared by all settle calls so that
 * one permission request is never granted twice.
 */
package com.example.dggame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.DGFramework;
import com.sdk.R;
import com.sdk.view.DGSplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import wechat.oauth.WeChatOAuthStandIn;

/**
 * Runs the example game under Robolectric as a player would: the splash, the privacy dialog (tick
 * the box, tap agree), the game activity, then each line "name param" of a command file handed to
 * DGFramework.callNative. Run it with: mvn -q test -Dtest=ExampleRun [-Dcommands=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /**
     * The last permission request already granted. getLastRequestedPermission keeps returning the
     * same object, so comparing by identity stops that request from being answered again on each
     * pass.
     */
    private static ShadowActivity.PermissionsRequest answered;

    /** Lets the main looper and the network threads run, grants what the SDK asks and starts what it launched. */
    public static void settle(Activity activity) throws InterruptedException {
        // Forty passes with a 10 ms sleep each give network threads at least about 400 ms of wall
        // time to post their results back to the main looper.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started == null) {
                // Falls back to the application, which is where starts made with the application
                // context are recorded.
                started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            if (asked != null && asked != answered) {
                answered = asked;
                System.out.println("  [android] permissions asked and granted: " + String.join(", ", asked.requestedPermissions));
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                // new int[n] is all zeros and PERMISSION_GRANTED is 0, so every requested
                // permission is reported to the activity as granted, matching the grant on the
                // application just above.
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                        new int[asked.requestedPermissions.length]);
            }
            if (started != null && started.getComponent() != null) {
                System.out.println("  [android] start " + started.getComponent().getClassName());
                // setup() runs the new activity through create, start and resume, and passing the
                // intent makes its getIntent() return it.
                Robolectric.buildActivity(activityClass(started), started).setup();
            }
            Thread.sleep(10);
        }
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The class is loaded by the name in the intent's component; a missing class becomes
            // IllegalStateException, so the run stops at once.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void play() throws Exception {
        WeChatOAuthStandIn.install();
        // The command file defaults to example/commands.txt relative to the working directory and
        // is replaced by -Dcommands.
        File commands = new File(System.getProperty("commands", "example/commands.txt"));
        List<String> lines = Files.readAllLines(commands.toPath(), StandardCharsets.UTF_8);

        System.out.println("== launch " + DGSplashActivity.class.getName());
        DGSplashActivity splash = Robolectric.buildActivity(DGSplashActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("== privacy dialog " + (dialog != null && dialog.isShowing() ? "shown" : "missing"));
        View agree = dialog.findViewById(R.id.dg_agree_btn);
        System.out.println("   agree enabled before ticking: " + agree.isEnabled());
        dialog.findViewById(R.id.dg_privacy_checkbox).performClick();
        System.out.println("   box ticked, agree enabled: " + agree.isEnabled() + "; tap agree");
        agree.performClick();
        // Advances the main looper's clock by 1500 ms and runs tasks posted with delays up to that
        // long, so a delayed start of the game activity is recorded before it is read below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent game = shadowOf(splash).getNextStartedActivity();
        System.out.println("== splash opened " + game.getComponent().getClassName());
        Activity app = Robolectric.buildActivity(activityClass(game), game).setup().get();
        settle(app);

        System.out.println("== commands from " + commands);
        for (String line : lines) {
            // Skips blank lines and lines whose first character is '#'; the '#' test is made on
            // the untrimmed line.
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            int space = line.indexOf(' ');
            // Splits at the first space only: "login {"a":1}" gives name "login" and param
            // "{"a":1}", while "getAppName" gives param "".
            String name = space < 0 ? line.trim() : line.substring(0, space);
            String param = space < 0 ? "" : line.substring(space + 1);
            System.out.println("> " + name + " " + param);
            System.out.println("< " + DGFramework.callNative(name, param));
            settle(app);
        }
    }
}
