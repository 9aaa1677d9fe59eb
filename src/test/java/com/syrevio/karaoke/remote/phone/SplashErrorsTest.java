package com.syrevio.karaoke.remote.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashErrorsTest {

    private SplashActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Host.grantPermissions(splash);
        shadowOf(splash).getNextStartedActivity(); // the permission request
        return splash;
    }

    private void turn(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        turn(Duration.ZERO);
    }

    @Test
    public void fontScaleOutOfRangeShowsTheErrorAndOpensTheSystemSettings() {
        Host.mountStorage();
        RuntimeEnvironment.setFontScale(1.3f);
        SplashActivity splash = launch();
        turn(Duration.ofSeconds(2));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.info_scale_font_error), shadowOf(dialog).getMessage().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_SETTINGS, Host.nextActivity(splash).getAction());
    }

    @Test
    public void fontScaleIsCheckedWhenThePermissionPromptPausedTheSplash() {
        Host.mountStorage();
        RuntimeEnvironment.setFontScale(1.3f);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        controller.pause(); // the prompt covers the splash until the user answers
        Host.grantPermissions(controller.get());
        controller.resume();
        turn(Duration.ofSeconds(2));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(controller.get().getString(R.string.info_scale_font_error),
                dialog == null ? null : shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void storageNotMountedGivesUpAfterFiftyTriesAndBackOffersExit() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        SplashActivity splash = launch();
        turn(Duration.ofSeconds(50));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        turn(Duration.ofSeconds(3));
        assertEquals(splash.getString(R.string.info_sdcard_error), ShadowToast.getTextOfLatestToast());

        splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.info_close_app), shadowOf(exit).getMessage().toString());
        press(exit, AlertDialog.BUTTON_POSITIVE);
        assertTrue(splash.isFinishing());
    }
}
