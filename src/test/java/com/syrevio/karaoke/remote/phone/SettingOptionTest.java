/*
 * Opens SettingOptionActivity from the remote's menu and checks two options. Toggling hidden songs
 * refilters the library behind a progress dialog, and the songs tab changes once the remote
 * resumes. Toggling the effect option removes the bubble views and later brings them back.
 * openSettings and closeSettings step both activity controllers through their lifecycles in the
 * order of a real switch between activities. The remote is paused and stopped while settings are
 * shown, then restarted and resumed before settings stop.
 */
package com.syrevio.karaoke.remote.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.app.util.FileUtils;
import com.syrevio.karaoke.controller.SongLibrary;
import com.syrevio.karaoke.controller.SongParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingOptionTest extends BoxSession {
    private ActivityController<SettingOptionActivity> settings;

    /** Opens the settings from the remote's menu, as the user does. */
    private void openSettings() {
        click(R.id.remote_menu);
        // Half a second of main-looper time lets the menu finish opening before an item in it is
        // tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        click(R.id.action_settings);
        controller.pause();
        // The settings activity is built from the very intent the remote started, so its extras
        // match what the remote sent.
        settings = Robolectric.buildActivity(SettingOptionActivity.class, Host.nextActivity(remote)).setup();
        controller.stop();
    }

    /** Ticks or unticks a box as a tap on its row does. */
    private void toggle(String key) {
        PreferenceScreen screen = settings.get().getPreferenceScreen();
        // performClick(screen) runs the preference's own click handling, which flips the stored
        // value.
        screen.findPreference(key).performClick(screen);
    }

    /** Toggles the hidden songs and waits out the progress dialog that covers the refilter. */
    private void toggleHiddenSongs() {
        toggle("hiddenSong");
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must be showing immediately after the toggle, before the refilter
        // ends.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        waitFor(() -> !progress.isShowing());
    }

    private void closeSettings() {
        settings.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(settings.get().isFinishing());
        settings.pause();
        // The remote is restarted and resumed before settings stop and are destroyed, matching the
        // order Android uses on return.
        controller.restart().resume();
        settings.stop().destroy();
    }

    @Test
    public void hiddenSongsToggleRefiltersTheSongsBehindTheProgress() throws Exception {
        connect();
        // By default the songs tab leaves out 10008.
        assertFalse(songsTabKeys().contains("10008"));

        openSettings();
        toggleHiddenSongs();
        // The library already includes 10008 while settings are open; the remote's tab picks it up
        // only after resuming.
        assertTrue(keys(SongLibrary.getInstance().getVisibleSongs()).contains("10008"));
        closeSettings();
        // The tab goes from 7 songs to 8 with hidden songs shown, then back to 7 once they are
        // hidden again.
        waitFor(() -> songsTabKeys().contains("10008") && songsTabKeys().size() == 8);

        openSettings();
        toggleHiddenSongs();
        closeSettings();
        waitFor(() -> !songsTabKeys().contains("10008") && songsTabKeys().size() == 7);
    }

    @Test
    public void effectToggleStopsAndRestartsTheBubblesOnResume() throws Exception {
        // Frames come only as the test turns the clock; the bubbles ask for one every 33 ms.
        ShadowChoreographer.setPaused(true);
        // The particle points are loaded into the library before connecting so the bubbles have
        // data to draw.
        SongLibrary.getInstance().setItems(SongParser.parsePoints(
                FileUtils.readAssetText(RuntimeEnvironment.getApplication(), "particle.dat")));
        connect();
        ViewGroup layer = (ViewGroup) remote.findViewById(R.id.layout_particle);
        // Five bubble views are expected once the effect is running.
        waitFor(() -> layer.getChildCount() == 5);

        openSettings();
        toggle("effect");
        closeSettings();
        assertEquals(0, layer.getChildCount());
        // Four seconds of clock would deliver many frames at 33 ms each, yet no bubble may return
        // while the effect is off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, layer.getChildCount());

        openSettings();
        toggle("effect");
        closeSettings();
        waitFor(() -> layer.getChildCount() == 5);
    }
}
