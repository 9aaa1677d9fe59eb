package com.syrevio.karaoke.remote.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ImageView;

import com.syrevio.karaoke.controller.SongLibrary;
import com.syrevio.karaoke.model.Track;
import com.syrevio.karaoke.settings.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.KaraokeBox;

/**
 * Base of the remote's tests against the box stand-in on 127.0.0.1: the box address is set
 * through the app's own setting, and the remote screen runs as the app starts it.
 */
public abstract class BoxSession {
    protected KaraokeBox box;
    protected ActivityController<SyrevioRemoteActivity> controller;
    protected SyrevioRemoteActivity remote;

    @Before
    public void prepareDevice() {
        Host.mountStorage();
        AppPreferences.setDefaultBoxIp(RuntimeEnvironment.getApplication(), "127.0.0.1");
    }

    @After
    public void stopAll() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (box != null) {
            box.stop();
        }
        SongLibrary.getInstance().release();
    }

    /** Starts a box on 127.0.0.1 with the given data, paired with the phone already. */
    protected void startBox(String dataDir, String password, boolean legacy) throws Exception {
        box = new KaraokeBox(new File(dataDir), "Living Room", password, "127.0.0.1", legacy);
        box.start();
        AppPreferences.setRandom(RuntimeEnvironment.getApplication(), box.getPairing());
    }

    /** Starts the remote screen; its window then gets the focus, as a shown window does. */
    protected void startRemote() {
        controller = Robolectric.buildActivity(SyrevioRemoteActivity.class).setup();
        remote = controller.get();
        remote.onWindowFocusChanged(true);
    }

    /** A box without password and the remote connected to it, its catalogue synced and loaded. */
    protected void connect() throws Exception {
        startBox("stubs/box-data", "$$", false);
        startRemote();
        waitFor(() -> remote.isSocketConnected() && remote.dataManager.isSongsReady()
                && remote.keywordSearcher != null && remote.dataManager.getSongs().size() > 0);
    }

    /** Keys of the queue as the remote shows it (selected tab). */
    protected List<String> selectedKeys() {
        synchronized (remote.selectedEntries) {
            return keys(remote.selectedEntries);
        }
    }

    /** Keys of the songs the songs tab lists. */
    protected List<String> songsTabKeys() {
        List<Track> songs = new ArrayList<>();
        for (int i = 0; i < remote.songAdapter.getCount(); i++) {
            songs.add(remote.songAdapter.getSong(i));
        }
        return keys(songs);
    }

    protected static List<String> keys(List<Track> tracks) {
        List<String> keys = new ArrayList<>();
        for (Track track : tracks) {
            keys.add(track.key);
        }
        return keys;
    }

    protected void waitFor(BooleanSupplier condition) {
        Host.runUntil(condition, 20000);
    }

    protected void click(int id) {
        remote.findViewById(id).performClick();
    }

    /** Presses a dialog button, as the user does, and lets the dialog act on it. */
    protected void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected int connectionIcon() {
        ImageView icon = (ImageView) remote.findViewById(R.id.remote_box_connection);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
