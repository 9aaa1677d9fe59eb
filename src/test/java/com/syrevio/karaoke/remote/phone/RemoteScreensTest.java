/*
 * Exercises the remote's menu dialogs, back-key handling, the launch-count prompt and the wifi
 * indicator. menu() opens the options menu and turns the main looper 500 ms before clicking an
 * item. back() sends a back key down and turns the looper the same way, so that posted work
 * settles before the next assertion. Icons are identified by the resource id their drawable was
 * created from. The fan-page and wifi tests start the remote without a box, so they do not depend
 * on a connection.
 */
package com.syrevio.karaoke.remote.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrevio.karaoke.controller.SongLibrary;
import com.syrevio.karaoke.settings.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RemoteScreensTest extends BoxSession {

    private void menu(int item) {
        click(R.id.remote_menu);
        // Half a second of looper time lets work posted by the menu button run before the item is
        // clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        click(item);
    }

    private void back() {
        // Only a key-down is sent; what back does is decided by the remote's onKeyDown.
        remote.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private int wifiIcon() {
        ImageView icon = (ImageView) remote.findViewById(R.id.remote_wifi_connection);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void productInfoAndVersionDialogsFromTheMenu() throws Exception {
        connect();
        menu(R.id.action_product_info);
        // The product info is an InfoDialog, not found through dialog(), so it is fetched as the
        // latest dialog of any kind.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof InfoDialog && info.isShowing());
        TextView text = (TextView) info.findViewById(R.id.tv_info_product);
        assertTrue(text.getText().toString().startsWith("Karaoke Remote\nPick songs"));
        // The text view's typeface must come from the font asset at this path.
        assertEquals("fonts/Elle Futura-Medium_0.otf",
                shadowOf(text.getTypeface()).getFontDescription().getFamilyName());
        info.findViewById(R.id.btn_close).performClick();
        assertFalse(info.isShowing());

        menu(R.id.action_version_code);
        assertEquals("Current version: 1.0", message(dialog()));
    }

    @Test
    public void backClosesTheMenuThenTheExitDialogRatesOrQuits() throws Exception {
        connect();
        click(R.id.remote_menu);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The first back only closes the open menu and shows no dialog.
        back();
        assertEquals(View.GONE, remote.findViewById(R.id.layout_options_menu).getVisibility());
        assertTrue(dialog() == null || !dialog().isShowing());

        // The second back asks whether to close the app; its negative button opens this package's
        // store page instead of quitting.
        back();
        assertEquals(remote.getString(R.string.info_close_app), message(dialog()));
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        Intent store = Host.nextActivity(remote);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.syrevio.karaoke.remote.phone",
                store.getDataString());

        back();
        // The library is kept before confirming because it is checked after the remote has
        // finished; quitting clears its visible songs.
        SongLibrary library = remote.dataManager;
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(remote.isFinishing());
        assertNull(library.getVisibleSongs());
    }

    @Test
    public void fifthLaunchOffersTheFanPage() throws Exception {
        // A stored launch count of 5 makes the remote offer the fan page as soon as it starts.
        AppPreferences.setCount(RuntimeEnvironment.getApplication(), 5);
        startRemote();
        assertEquals(remote.getString(R.string.info_like_fanpage), message(dialog()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);

        Intent visit = Host.nextActivity(remote);
        // The intent the remote started is run as ShowUrlActivity, whose web view must have loaded
        // the fan-page URL; its back button finishes it.
        ShowUrlActivity page = Robolectric.buildActivity(ShowUrlActivity.class, visit).setup().get();
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.webview));
        assertEquals("https://www.facebook.com/ExampleKaraokeFanPage", web.getLastLoadedUrl());
        page.findViewById(R.id.btn_back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void wifiIconFollowsTheConnection() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("02:11:22:33:44:55");
        shadowOf(wifi).setConnectionInfo(info);
        // A set BSSID with full signal shows the strongest icon, wireless3.
        ShadowWifiManager.setSignalLevelInPercent(1f);
        startRemote();
        assertEquals(R.drawable.wireless3, wifiIcon());

        // Signal 0 gives wireless1, and clearing the BSSID then gives the disabled icon, as with
        // no wifi connection.
        ShadowWifiManager.setSignalLevelInPercent(0f);
        waitFor(() -> wifiIcon() == R.drawable.wireless1);
        shadowOf(info).setBSSID(null);
        waitFor(() -> wifiIcon() == R.drawable.wireless_disabled);
    }
}
