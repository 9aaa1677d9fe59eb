/*
 * Tests QR pairing in ScanActivity using Robolectric's camera and Wi-Fi. show() draws a code into
 * a preview frame and hands it to the camera's preview callback. The tests check that a code
 * without the pairing prefix only beeps and keeps scanning, that a pairing code joins the named
 * network and stores the box, and that a failed join toasts. They also cover torch toggling,
 * manual connect, and the splash screen's route to scanning. prepareDevice registers a back camera
 * before any activity is built. stopAll tears down the activity and releases the shared
 * SongLibrary so that state does not carry into the next test.
 */
package com.syrevio.karaoke.remote.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.SoundPool;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syrevio.karaoke.controller.SongLibrary;
import com.syrevio.karaoke.settings.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * Pairing by QR code: a device with a back camera, whose preview frames carry a generated code,
 * and Robolectric's Wi-Fi as the network the code names.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanPairingTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's WifiManager; shadowOf(wifi) exposes the networks the activity added and
     * enabled.
     */
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private ActivityController<ScanActivity> controller;
    private ScanActivity scan;

    @Before
    public void prepareDevice() {
        Host.mountStorage();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is registered as back-facing, and FEATURE_CAMERA is declared so the activity
        // finds a usable camera.
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    @After
    public void stopAll() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // SongLibrary is a process-wide singleton, so it is released to keep one test's data from
        // reaching the next.
        SongLibrary.getInstance().release();
    }

    @Test
    public void otherCodeKeepsScanningAndPairingCodeJoinsWifiAndStoresBox() throws Exception {
        open(null);

        show("HELLO|BoxNet|secret");
        // The beep proves the frame was decoded even though the code was not acted on. The sound
        // pool is a private field, so it is read by reflection.
        SoundPool sounds = ReflectionHelpers.getField(scan, "soundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.beep));
        assertFalse(scan.isFinishing());
        // Nothing has been stored yet, so getRandom is still empty.
        assertEquals("", AppPreferences.getRandom(app));

        // By the assertions below, the fields after the prefix map to the SSID, the pre-shared
        // key, the value read by getRandom, and the connection password.
        show("SYREVIO|BoxNet|secret|8080|pw42");
        // The test polls, up to a limit of 20000, until the activity finishes after joining and
        // storing.
        Host.runUntil(scan::isFinishing, 20000);

        int network = shadowOf(wifi).getLastEnabledNetwork().first;
        WifiConfiguration joined = shadowOf(wifi).getWifiConfiguration(network);
        // Android's WifiConfiguration holds string SSIDs and keys in double quotes, hence the
        // quoted expectations.
        assertEquals("\"BoxNet\"", joined.SSID);
        assertEquals("\"secret\"", joined.preSharedKey);
        assertEquals("192.168.43.1", AppPreferences.getDefaultBoxIp(app));
        assertEquals("BoxNet", AppPreferences.getBoxName(app));
        assertEquals("8080", AppPreferences.getRandom(app));
        assertEquals("pw42", AppPreferences.getConnectionPass(app));
        assertEquals(SyrevioRemoteActivity.class.getName(),
                Host.nextActivity(scan).getComponent().getClassName());
    }

    @Test
    public void failedJoinToastsAndKeepsStoredBox() throws Exception {
        // Adding the network fails, yet the activity still finishes and moves on to the remote;
        // only the toast and the unset box IP show the failure.
        shadowOf(wifi).setAddNetworkFailure();
        open(null);

        show("SYREVIO|BoxNet|No|8080|pw42");
        Host.runUntil(scan::isFinishing, 20000);

        assertEquals(app.getString(R.string.info_wifi_connect_error), ShadowToast.getTextOfLatestToast());
        assertEquals(null, AppPreferences.getDefaultBoxIp(app));
        assertEquals(SyrevioRemoteActivity.class.getName(),
                Host.nextActivity(scan).getComponent().getClassName());
    }

    @Test
    public void lampSwitchesTorchAndManualConnectOpensSettings() {
        // Flash modes are set on a camera opened and released before the activity opens its own,
        // so that the activity sees torch as supported.
        Camera preset = Camera.open();
        shadowOf(preset.getParameters()).setSupportedFlashModes(
                Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        preset.release();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // "777" is passed as randomPass and is later expected to be forwarded to the settings
        // screen.
        open("777");

        scan.findViewById(R.id.cb_lamp).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        scan.findViewById(R.id.cb_lamp).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());

        scan.findViewById(R.id.tv_handly_connect).performClick();
        Intent next = Host.nextActivity(scan);
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("scan", next.getStringExtra("startFrom"));
        assertEquals("777", next.getStringExtra("randomPass"));
    }

    @Test
    public void splashOpensScanWithBackCamera() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Granting the requested permissions lets the splash screen finish and route onwards.
        Host.grantPermissions(splash);

        Host.runUntil(splash::isFinishing, 20000);

        assertEquals(ScanActivity.class.getName(), Host.nextActivity(splash).getComponent().getClassName());
    }

    private void open(String randomPass) {
        // putExtra accepts a null String, which tests use to open the screen without a randomPass.
        Intent intent = new Intent(app, ScanActivity.class).putExtra("randomPass", randomPass);
        controller = Robolectric.buildActivity(ScanActivity.class, intent).setup();
        scan = controller.get();
    }

    private Camera camera() {
        // The activity's camera is a private field, so it is read by reflection.
        return ReflectionHelpers.getField(scan, "camera");
    }

    /**
     * Holds the code up to the camera: one NV21 preview frame with it in the middle, half the short
     * side wide, well inside the finder's crop of the frame.
     */
    private void show(String text) throws Exception {
        Camera.Size size = camera().getParameters().getPreviewSize();
        // Worked example: a 640x480 preview gives side 240, a frame of 640*480*3/2 = 460800 bytes,
        // and the code placed at left 200, top 120.
        int side = Math.min(size.width, size.height) / 2;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 holds one luma byte per pixel followed by interleaved chroma at half resolution,
        // hence the factor of 3/2.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Chroma 128 means no colour; luma 255 makes the background white.
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        int left = (size.width - code.getWidth()) / 2;
        int top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Only luma bytes are written, at row*width+column, turning each dark module
                    // black.
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        shadowOf(camera()).invokePreviewCallback(frame);
    }
}
