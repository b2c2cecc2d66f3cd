package com.tornelia.icedroidplus.core.global.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.tornelia.icedroidplus.core.activities.GlobalSettingsIceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The hidden settings: five taps open the password prompt; the typed password is hashed and
 * compared with the passcode hash of the remote settings. A wrong one locks the prompt for a
 * growing time. The failure count and the lock are static in HiddenSettingsUtils, so every test
 * ends with a right password, which clears them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HiddenSettingsPasscodeTest {

    private static final String PASSWORD = "front-desk-test";

    /** SHA-256 hex of the text, worked out here rather than through EncryptionUtils. */
    private static String sha256(String text) throws Exception {
        // Encoded as UTF-8 so the digest matches the bytes the app hashes for the same text.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(Charset.forName("UTF-8")));
        StringBuilder builder = new StringBuilder();
        for (byte b : hash) {
            // Masking gives 0..255, so a negative byte prints as two hex digits, e.g. -1 becomes
            // 255, "ff".
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    private Activity startWithSettings() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The settings carry the hash, here in upper case: the comparison ignores case
        GlobalSettings.getInstance().init(activity).parsePropertyJson(
                "{\"icsUrl\": \"https://127.0.0.1:8443/ics/\", \"passcode\": \"" + sha256(PASSWORD).toUpperCase(Locale.US) + "\"}");
        return activity;
    }

    private static void tapFiveTimes(HiddenSettingsUtils utils) {
        for (int i = 0; i < 5; i++) {
            // The view is passed as null here; the test only needs the count of taps.
            utils.handleHiddenSettingsClick(null);
        }
        // Runs pending main-looper work so the dialog or toast is in place before anything is
        // asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void enter(AlertDialog prompt, String password) {
        ((EditText) shadowOf(prompt).getView()).setText(password);
        // Submits the prompt through its positive button, as a tap would.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitSeconds(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void theRightPasswordOpensTheSettings() throws Exception {
        Activity activity = startWithSettings();
        HiddenSettingsUtils utils = new HiddenSettingsUtils(activity, GlobalSettingsIceActivity.class);

        tapFiveTimes(utils);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals("Enter Password", shadowOf(prompt).getMessage().toString());

        enter(prompt, PASSWORD);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GlobalSettingsIceActivity.class.getName(), started.getComponent().getClassName());
        // Opening the settings also finishes the current activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordsLockThePromptForAGrowingTime() throws Exception {
        Activity activity = startWithSettings();
        HiddenSettingsUtils utils = new HiddenSettingsUtils(activity, GlobalSettingsIceActivity.class);

        // First wrong password: 5 seconds
        tapFiveTimes(utils);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        enter(prompt, "guess-1");
        // The lock grows threefold per failure: 5, then 15, then 45 seconds.
        assertEquals("Invalid password. Please wait 5 seconds before trying again", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Locked: five taps give a toast, not a prompt
        tapFiveTimes(utils);
        // The same dialog as before means the locked taps built no new prompt.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Please wait for lockout time to elapse.", ShadowToast.getTextOfLatestToast());

        // After 5 seconds the prompt comes back; a second wrong password waits 15 seconds
        waitSeconds(6);
        tapFiveTimes(utils);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(prompt, second);
        enter(second, "guess-2");
        assertEquals("Invalid password. Please wait 15 seconds before trying again", ShadowToast.getTextOfLatestToast());

        // Still locked after 5 seconds
        waitSeconds(5);
        tapFiveTimes(utils);
        assertSame(second, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Please wait for lockout time to elapse.", ShadowToast.getTextOfLatestToast());

        // A third distinct wrong password: 45 seconds
        waitSeconds(11);
        tapFiveTimes(utils);
        AlertDialog third = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(second, third);
        enter(third, "guess-3");
        assertEquals("Invalid password. Please wait 45 seconds before trying again", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once the lock is over, the right password still opens the settings
        waitSeconds(46);
        tapFiveTimes(utils);
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(third, last);
        enter(last, PASSWORD);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GlobalSettingsIceActivity.class.getName(), started.getComponent().getClassName());
    }
}
