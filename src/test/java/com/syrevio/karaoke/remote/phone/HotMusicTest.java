/*
 * Drives the hot-music update and the banner strip of the connected remote screen.
 * connectWithServer starts the update server on port 80 before connect(), so it is reachable from
 * the start, and then gives the package directory free space. Each update begins with
 * checkForUpdate(), which clears the toast record so that toast() reflects only that attempt.
 * waitForPrompt() then waits for the confirmation dialog before its positive button is pressed.
 * The playlist version read from SongLibrary shows whether new data was installed: it stays "1"
 * after a failure and becomes "2" after a download.
 */
package com.syrevio.karaoke.remote.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.syrevio.karaoke.controller.SongLibrary;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import standin.HotMusicServer;

/** The hot-music update from the remote's menu against the update server stand-in, and the banners. */
@RunWith(RobolectricTestRunner.class)
public class HotMusicTest extends BoxSession {
    /**
     * Null until connectWithServer runs; a test that stops the server itself sets it back to null
     * so stopServer does not stop it again.
     */
    private HotMusicServer server;

    @After
    public void stopServer() {
        // The null check covers tests that never start the server, such as the banner and splash
        // tests.
        if (server != null) {
            server.stop();
        }
    }

    /** The remote connected to the box, the update server up and the storage with room to spare. */
    private void connectWithServer() throws Exception {
        server = new HotMusicServer(new File("stubs/hotmusic-data"), 80);
        server.start();
        connect();
        // Registered after connect() because packageDir() reads the package name from the remote,
        // which exists only once connect() has started it; 10000 total, free and available blocks
        // leave room for the download.
        ShadowStatFs.registerStats(packageDir(), 10000, 10000, 10000);
    }

    private File packageDir() {
        return new File(Environment.getExternalStorageDirectory(), remote.getPackageName());
    }

    private ViewGroup banners() {
        return (ViewGroup) remote.findViewById(R.id.layout_banner);
    }

    /** Whether the banner shows the given image of the extracted hot-music data. */
    private boolean shows(int index, String image) {
        Drawable shown = ((ImageView) banners().getChildAt(index).findViewById(R.id.item_image)).getDrawable();
        String uri = "file://" + new File(packageDir(), "syrevio_hotmusic/android/" + image).getAbsolutePath();
        // True only for a BitmapDrawable whose bitmap is the one the loader cached for that URI,
        // so a placeholder or another image fails the check.
        return shown instanceof BitmapDrawable && MemoryCacheUtils.findCachedBitmapsForImageUri(uri,
                ImageLoader.getInstance().getMemoryCache()).contains(((BitmapDrawable) shown).getBitmap());
    }

    private void checkForUpdate() {
        // Cleared first so that a toast left by an earlier attempt cannot satisfy a later toast()
        // check.
        ShadowToast.reset();
        click(R.id.action_update_hot_data);
    }

    private void waitForPrompt() {
        // The message is compared with the banner-update text so that an older dialog that
        // dialog() still returns does not count as the prompt.
        waitFor(() -> dialog() != null && dialog().isShowing()
                && remote.getString(R.string.info_update_banner).equals(String.valueOf(shadowOf(dialog()).getMessage())));
    }

    @Test
    public void menuUpdateDownloadsTheNewerBannersThenFindsThemUpToDate() throws Exception {
        connectWithServer();
        // Version 1 is the baseline held after connecting, which the download must replace.
        assertEquals("1", SongLibrary.getInstance().getPlaylist().getVersion());

        checkForUpdate();
        waitForPrompt();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);

        // All effects are awaited together: version 2, exactly two banners, and each banner
        // showing its own extracted image in that order.
        waitFor(() -> "2".equals(SongLibrary.getInstance().getPlaylist().getVersion())
                && banners().getChildCount() == 2 && shows(0, "banner_songs.png") && shows(1, "banner_singers.png"));
        ProgressDialog download = null;
        // The download dialog is looked up by its update title among all dialogs shown so far,
        // since it has closed by this point.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && remote.getString(R.string.title_update)
                    .equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) download = (ProgressDialog) d;
        }
        // A finished download leaves the bar at 100, the dialog closed and no syrevio_hotmusic.zip
        // left in the package directory.
        assertEquals(100, download.getProgress());
        assertFalse(download.isShowing());
        assertFalse(new File(packageDir(), "syrevio_hotmusic.zip").exists());

        // A second check against the same server finds nothing newer and reports success by a
        // toast, not a prompt.
        checkForUpdate();
        waitFor(() -> remote.getString(R.string.info_hotmusic_update_success).equals(toast()));
    }

    @Test
    public void updateWithoutNetworkOrWithTheServerGoneIsReported() throws Exception {
        connectWithServer();
        ConnectivityManager connectivity = (ConnectivityManager) remote.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so that it can be restored after the no-network case.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        checkForUpdate();
        // Asserted without waiting: the toast is already there when the click returns, so the
        // no-network case is handled during the click.
        assertEquals(remote.getString(R.string.info_lose_connection), toast());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        checkForUpdate();
        waitForPrompt();
        // The server is stopped after the prompt has appeared, so the failure falls on the step
        // that pressing the positive button starts; nulling it keeps stopServer from stopping it
        // again.
        server.stop();
        server = null;
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> remote.getString(R.string.info_server_error).equals(toast()));
        // A failed download leaves the installed data at version 1.
        assertEquals("1", SongLibrary.getInstance().getPlaylist().getVersion());
    }

    @Test
    public void tappedBannerListsItsSongsOrSingersAndIsMarked() throws Exception {
        connect();
        // Waits until the remote has moved off its bundled assets to the synced data and shows two
        // banners before tapping.
        waitFor(() -> !remote.dataManager.isUsingAssets() && banners().getChildCount() == 2);

        banners().getChildAt(0).performClick();
        // The first banner filters the songs tab to these three keys, and only that banner's
        // selection mark is visible.
        waitFor(() -> songsTabKeys().equals(Arrays.asList("10001", "10003", "10005")));
        assertEquals(View.VISIBLE, mark(0));
        assertEquals(View.GONE, mark(1));

        banners().getChildAt(1).performClick();
        // The second banner lists the two singers with category ids 1 and 3 and moves the mark to
        // itself.
        waitFor(() -> remote.singerAdapter.getGroupCount() == 2);
        assertEquals(1, remote.singerAdapter.getSinger(0).categoryId);
        assertEquals(3, remote.singerAdapter.getSinger(1).categoryId);
        assertEquals(View.GONE, mark(0));
        assertEquals(View.VISIBLE, mark(1));
    }

    private int mark(int index) {
        return banners().getChildAt(index).findViewById(R.id.item_image_selected).getVisibility();
    }

    @Test
    public void splashCopiesTheBundledBannersAndSingers() {
        // The splash screen runs without a box; its permission request is granted, and the copied
        // files are checked once it finishes.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Host.grantPermissions(splash);
        Host.runUntil(splash::isFinishing, 20000);

        File dir = new File(Environment.getExternalStorageDirectory(), splash.getPackageName());
        // Both directories must hold exactly the listed bundled files.
        assertEquals(Arrays.asList("banner_hot_singers.png", "banner_hot_songs.png"),
                sorted(new File(dir, "syrevio_hotmusic/android")));
        assertEquals(Arrays.asList("singer_1.png", "singer_2.png", "singer_3.png"), sorted(new File(dir, "singers")));
        assertEquals("1", SongLibrary.getInstance().getPlaylist().getVersion());
    }

    /**
     * File.list gives no fixed order, hence the sort; a missing directory yields null, so
     * Arrays.sort throws and the test fails.
     */
    private static List<String> sorted(File dir) {
        String[] names = dir.list();
        Arrays.sort(names);
        return Arrays.asList(names);
    }
}
