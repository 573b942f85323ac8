/*
 * Checks the consent screens DGSplashActivity and DGPrivacyPolicyActivity. Agree stays disabled
 * until the checkbox is ticked, and agreeing stores "accepted" in the "dg_privacy_policy"
 * preferences and leads to AppActivity. Rejecting finishes the screen and kills the process, and
 * the two links open detail dialogs. Before each test the in-memory consent flag is reset, so
 * DGSdk reads consent from storage. Delays are checked by moving the main looper's clock forward a
 * fixed amount and looking for a started activity.
 */
package com.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.sdk.DGSdk;
import com.sdk.R;
import com.sdk.TestGame;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ConsentScreensTest {

    @Before
    public void noConsentYet() throws Exception {
        TestGame.forgetConsentInMemory();
    }

    /**
     * The most recent dialog shown, or null if none was shown since the last reset.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Moves the clock forward, then takes the next started activity's intent, or null if none was
     * started.
     */
    private static Intent startedAfter(Activity activity, long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void splashAsksConsentAndOpensTheGame() {
        DGSplashActivity splash = Robolectric.buildActivity(DGSplashActivity.class).setup().get();
        assertTrue(dialog().isShowing());
        View agree = dialog().findViewById(R.id.dg_agree_btn);
        assertFalse(agree.isEnabled());

        dialog().findViewById(R.id.dg_privacy_checkbox).performClick();
        assertTrue(agree.isEnabled());
        agree.performClick();

        assertTrue(TestGame.context().getSharedPreferences("dg_privacy_policy", 0).getBoolean("accepted", false));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.dg_title_group).getVisibility());
        assertNull(startedAfter(splash, 1000));
        assertEquals(AppActivity.class.getName(), startedAfter(splash, 500).getComponent().getClassName());
    }

    @Test
    public void laterLaunchSkipsTheDialogAndShowsLogoAndTitle() throws Exception {
        DGSdk.setPrivacyPolicyAccepted(TestGame.context(), true);
        TestGame.forgetConsentInMemory();
        ShadowAlertDialog.reset();

        DGSplashActivity splash = Robolectric.buildActivity(DGSplashActivity.class).setup().get();

        assertNull(dialog());
        assertEquals(View.GONE, splash.findViewById(R.id.dg_splash_bg).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.dg_title_group).getVisibility());
        assertEquals(AppActivity.class.getName(), startedAfter(splash, 1500).getComponent().getClassName());
    }

    @Test
    public void beforeConsentNeitherBackgroundNorLogoShows() {
        DGSplashActivity splash = Robolectric.buildActivity(DGSplashActivity.class).setup().get();
        assertEquals(View.GONE, splash.findViewById(R.id.dg_splash_bg).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.dg_title_group).getVisibility());
    }

    @Test
    public void rejectToastsAndEndsTheApp() {
        DGSplashActivity splash = Robolectric.buildActivity(DGSplashActivity.class).setup().get();
        dialog().findViewById(R.id.dg_reject_btn).performClick();

        assertEquals("您必须同意隐私政策才能使用本应用", ShadowToast.getTextOfLatestToast());
        assertFalse(DGSdk.isPrivacyPolicyAccepted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(splash.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void linksOpenTheDetailDialogs() {
        DGSplashActivity splash = Robolectric.buildActivity(DGSplashActivity.class).setup().get();
        dialog().findViewById(R.id.dg_agreement_link).performClick();
        dialog().findViewById(R.id.dg_privacy_link).performClick();
        // The link clicks only queue fragment transactions, so they are run before the fragments
        // are looked up by tag.
        splash.getSupportFragmentManager().executePendingTransactions();

        assertDetail(splash, "PrivacyDetail_UserAgreement", R.string.dg_user_agreement_text);
        assertDetail(splash, "PrivacyDetail_PrivacyPolicy", R.string.dg_privacy_policy_text);
    }

    /**
     * Fails with the tag as its message if no fragment was added under it. Otherwise it checks
     * that the dialog's message view shows the whole string resource.
     */
    private static void assertDetail(DGSplashActivity splash, String tag, int textRes) {
        DialogFragment detail = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, detail);
        TextView message = detail.requireDialog().findViewById(android.R.id.message);
        assertEquals(splash.getString(textRes), message.getText().toString());
    }

    @Test
    public void secondConsentScreenAgreesThroughItsDialog() {
        DGPrivacyPolicyActivity screen = Robolectric.buildActivity(DGPrivacyPolicyActivity.class).setup().get();
        assertFalse(dialog().findViewById(R.id.dg_agree_btn).isEnabled());
        dialog().findViewById(R.id.dg_privacy_checkbox).performClick();
        dialog().findViewById(R.id.dg_agree_btn).performClick();

        assertTrue(DGSdk.isPrivacyPolicyAccepted(screen));
        assertEquals(AppActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void secondConsentScreenGoesStraightToTheGameOnceAgreed() throws Exception {
        DGSdk.setPrivacyPolicyAccepted(TestGame.context(), true);
        TestGame.forgetConsentInMemory();
        ShadowAlertDialog.reset();

        DGPrivacyPolicyActivity screen = Robolectric.buildActivity(DGPrivacyPolicyActivity.class).setup().get();

        assertNull(dialog());
        assertEquals(AppActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
