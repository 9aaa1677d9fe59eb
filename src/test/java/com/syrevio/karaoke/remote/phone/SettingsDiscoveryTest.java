/*
 * Tests the Settings screen's list of boxes found by DeviceScanner. Each box is started on its own
 * loopback address and announces itself. The tests check that rows appear as boxes are heard, that
 * tapping a row checks a password against the box, that an old-style box gets a version error, and
 * that back asks to exit. They also check that the hotspot button stores a fixed address, and that
 * the scanner's MulticastListener threads start once and stop when the screen or scanner stops.
 * Started boxes are kept in boxes and stopped after each test. Rows are found by the address
 * prefix of their summary, because their titles are box names.
 */
package com.syrevio.karaoke.remote.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.KeyEvent;
import android.widget.EditText;

import com.syrevio.karaoke.settings.AppPreferences;
import com.syrevio.net.client.DeviceScanner;
import com.syrevio.net.client.MulticastListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.KaraokeBox;

/**
 * The Settings screen's list of boxes heard on the LAN, from box stand-ins announcing themselves
 * on 127.0.0.2 and up (the remote tests' box has 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsDiscoveryTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every box a test starts is recorded here so that stopAll can stop it.
     */
    private final List<KaraokeBox> boxes = new ArrayList<>();
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity settings;

    @Before
    public void prepareDevice() {
        Host.mountStorage();
    }

    @After
    public void stopAll() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        for (KaraokeBox box : boxes) {
            box.stop();
        }
    }

    @Test
    public void listsAnnouncedBoxesAndPairsWithPassword() throws Exception {
        startBox("Living Room", "$$", "127.0.0.2", false);
        startBox("Party Room", "4321", "127.0.0.3", false);
        open(null);

        Preference living = waitForBox("127.0.0.2");
        Preference party = waitForBox("127.0.0.3");
        assertEquals("Living Room", living.getTitle().toString());
        assertEquals("Party Room", party.getTitle().toString());

        tap(party);
        // A wrong password toasts and stores nothing.
        enterPassword("1234");
        assertEquals(app.getString(R.string.info_password_input_fail), ShadowToast.getTextOfLatestToast());
        assertNull(AppPreferences.getDefaultBoxIp(app));
        tap(party);
        // An empty password gets a separate toast.
        enterPassword("");
        assertEquals(app.getString(R.string.info_password_input_empty), ShadowToast.getTextOfLatestToast());
        tap(party);
        enterPassword("4321");
        assertEquals("127.0.0.3", AppPreferences.getDefaultBoxIp(app));
        assertEquals("Party Room", AppPreferences.getBoxName(app));
        assertEquals("4321", AppPreferences.getConnectionPass(app));
        String connected = "127.0.0.3 (" + app.getString(R.string.info_box_connected) + ")";
        // Once connected, the row's summary becomes the address followed by the connected text in
        // brackets; the test polls until it does.
        Host.runUntil(() -> connected.equals(String.valueOf(summary(find("127.0.0.3")))), 20000);

        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        tap(living);
        // Tapping Living Room pairs it at once: no new dialog is raised, and the latest dialog
        // stays the one seen before the tap.
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("127.0.0.2", AppPreferences.getDefaultBoxIp(app));
        assertEquals("Living Room", AppPreferences.getBoxName(app));

        settings.findViewById(R.id.buttonDone).performClick();
        assertEquals(SyrevioRemoteActivity.class.getName(),
                Host.nextActivity(settings).getComponent().getClassName());
    }

    @Test
    public void shortAnnouncementShowsVersionError() throws Exception {
        // The final true is the legacy flag. The box's announcement is then short, so tapping it
        // shows the version error and stores nothing.
        startBox("Old Box", "$$", "127.0.0.4", true);
        open(null);

        tap(waitForBox("127.0.0.4"));

        assertEquals(app.getString(R.string.info_version_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(AppPreferences.getDefaultBoxIp(app));
    }

    @Test
    public void backAsksToExitAndHotspotIsStored() {
        // Opened with startFrom "splash", a back press asks to close the app.
        open("splash");
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(app.getString(R.string.info_close_app),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        settings.findViewById(R.id.buttonHosport).performClick();
        assertEquals("192.168.43.1", AppPreferences.getDefaultBoxIp(app));
        assertEquals("Hotspot", AppPreferences.getBoxName(app));
        assertEquals(SyrevioRemoteActivity.class.getName(),
                Host.nextActivity(settings).getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void comingBackToTheScreenKeepsOneScannerAndLeavingStopsIt() {
        // Listeners already alive are noted first, so threads left over from earlier tests are not
        // counted.
        Set<Thread> before = listeners();
        open(null);
        // A pause and resume must not start a second listener: exactly one new listener must be
        // alive.
        controller.pause().resume(); // back from the Wi-Fi settings
        Host.runUntil(() -> newListeners(before) == 1, 20000);
        controller.pause().stop().destroy();
        controller = null;
        // Destroying the screen must stop its listener thread; the test polls until it is gone.
        Host.runUntil(() -> newListeners(before) == 0, 20000);
    }

    @Test
    public void stoppedScannerReportsNoError() throws Exception {
        startBox("Living Room", "$$", "127.0.0.5", false);
        Set<Thread> before = listeners();
        List<Exception> errors = new ArrayList<>();
        List<String> heard = new ArrayList<>();
        // The scanner is driven directly here so that its error callback can be watched across
        // stop().
        DeviceScanner scanner = new DeviceScanner();
        scanner.setListener(new DeviceScanner.ScanListener() {
            public void onError(Exception e) {
                errors.add(e);
            }

            public void onDevicesUpdated(ArrayList<DeviceScanner.DeviceInfo> devices) {
                for (DeviceScanner.DeviceInfo device : devices) {
                    heard.add(device.address);
                }
            }
        });
        scanner.start();
        Host.runUntil(() -> heard.contains("127.0.0.5"), 20000);

        scanner.stop();
        Host.runUntil(() -> newListeners(before) == 0, 20000);
        // Stopping the scanner must not surface as an error through onError.
        assertEquals(new ArrayList<Exception>(), errors);
    }

    /** The multicast listeners that are alive now. */
    private static Set<Thread> listeners() {
        Set<Thread> alive = new HashSet<>();
        // Thread.getAllStackTraces lists the live threads, and the type check keeps only multicast
        // listeners.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof MulticastListener && thread.isAlive()) {
                alive.add(thread);
            }
        }
        return alive;
    }

    private static int newListeners(Set<Thread> before) {
        Set<Thread> alive = listeners();
        // Removing the earlier snapshot leaves only threads started since it was taken.
        alive.removeAll(before);
        return alive.size();
    }

    private void startBox(String name, String password, String address, boolean legacy) throws Exception {
        KaraokeBox box = new KaraokeBox(new File("stubs/box-data"), name, password, address, legacy);
        box.start();
        boxes.add(box);
    }

    private void open(String startFrom) {
        Intent intent = new Intent(app, SettingsActivity.class).putExtra("startFrom", startFrom);
        controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        settings = controller.get();
    }

    /** The box's row in the list of connections, once the scanner has reported it. */
    private Preference waitForBox(String address) {
        Host.runUntil(() -> find(address) != null, 20000);
        return find(address);
    }

    private Preference find(String address) {
        // The connections list is the screen's second entry, at index 1.
        PreferenceCategory list = (PreferenceCategory) settings.getPreferenceScreen().getPreference(1);
        for (int i = 0; i < list.getPreferenceCount(); i++) {
            // A prefix match still finds the row after its summary gains the connected suffix. A
            // null summary becomes "null", which matches no address.
            if (String.valueOf(list.getPreference(i).getSummary()).startsWith(address)) {
                return list.getPreference(i);
            }
        }
        return null;
    }

    private static CharSequence summary(Preference pref) {
        // Null-safe so that a poll can run before the row exists.
        return pref == null ? null : pref.getSummary();
    }

    private void tap(Preference pref) {
        ShadowToast.reset();
        // The click listener is called directly rather than through a view. Toasts are reset first
        // so that only this tap's toast is read.
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
    }

    private void enterPassword(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the positive button before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
