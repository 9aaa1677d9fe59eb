/*
 * Shows a camera preview that decodes codes and turns a code of at least five '|'-separated fields
 * beginning with SYREVIO into a Wi-Fi connection. The camera is opened in onResume and released in
 * onPause and onDestroy. The preview calls onScanSuccess, which beeps and passes the text to
 * processScanData on the UI thread. A CallbackTask then enables Wi-Fi, adds or updates the network
 * and enables it, and its background step sets a flag that its finish step reads. Rejected or
 * empty scans resume the preview, and the remote screen is opened after every finished attempt.
 */
package com.syrevio.karaoke.remote.phone;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.app.util.AndroidUtils;
import com.app.util.CallbackTask;
import com.app.util.Logger;
import com.app.util.StringUtils;
import com.app.util.TaskCallback;
import com.syrevio.karaoke.callback.MainTabs;
import com.syrevio.karaoke.camera.scan.DBFinderView;
import com.syrevio.karaoke.camera.scan.DBZbarCameraPreview;
import com.syrevio.karaoke.camera.scan.MediaUtils;
import com.syrevio.karaoke.settings.AppPreferences;

import java.util.List;

import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

/**
 * Scans a code describing a Wi-Fi network, joins that network, stores the box details from the
 * code and then always returns to SyrevioRemoteActivity.
 */
public class ScanActivity extends DBFragmentActivity implements View.OnClickListener,
		MainTabs, DBZbarCameraPreview.OnCameraListener {

	public static final String TAG = ScanActivity.class.getSimpleName();
	private CheckBox lampCheckBox;
	private DBZbarCameraPreview cameraPreview;
	private Camera camera;
	private DBFinderView finderView;
	private boolean hasFocused;
	private Handler handler = new Handler();
	private SoundPool soundPool;
	private int beepSoundId;
	/**
	 * Taken from the starting intent's "randomPass" extra and passed on to SettingsActivity only
	 * when it is non-empty.
	 */
	private String randomPass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_scan);
		Intent intent = getIntent();
		if (intent != null) {
			randomPass = intent.getStringExtra("randomPass");
		}

		cameraPreview = findViewById(R.id.camera_preview);
		finderView = findViewById(R.id.finder_view);

		lampCheckBox = findViewById(R.id.cb_lamp);
		lampCheckBox.setOnClickListener(this);

		TextView tvHandlyConnect = findViewById(R.id.tv_handly_connect);
		tvHandlyConnect.setTypeface(typefaceMedium);
		TextView tvInfo = findViewById(R.id.layout_info_scan);
		tvInfo.setTypeface(typefaceMedium);

		tvHandlyConnect.setOnClickListener(this);
		
		//soundpool
		soundPool = new SoundPool( 5, AudioManager.STREAM_MUSIC, 0 );
		// The pool allows up to five streams on the music stream; this id is what onScanSuccess
		// plays and onDestroy unloads.
		beepSoundId = soundPool.load(this, R.raw.beep, 1);
		// Must run after lampCheckBox is assigned because it may hide it; a failed camera or
		// storage check leaves for the remote screen before any preview setup.
		checkCameraSupport();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!hasFocused) {
			hasFocused = true;
		}
	}

	private void checkCameraSupport() {
		if (!MediaUtils.checkCameraHardware(this)
				|| !MediaUtils.hasBackCamera()) {
			showToast(R.string.info_camera_error);
			navigateToRemote();
			return;
		}
		if (!AndroidUtils.isExternalStorageMounted()) {
			showToast(R.string.info_sdcard_error);
			navigateToRemote();
			return;
		}
		// Flash is checked here for the device and again in onResume for the opened camera, and
		// either check can hide the lamp checkbox.
		if (!MediaUtils.isSupportFlashlight(this))
			lampCheckBox.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			finderView.setColor(Color.RED);
			camera = MediaUtils.getCameraInstance();
			// A null camera skips all preview setup, so no scans arrive until a later resume gets
			// a camera.
			if (camera != null) {
				cameraPreview.setOnCameraListener(this);
				cameraPreview.setCamera(camera);
				// Passes the finder rectangle to the preview via setFrameCrop.
				cameraPreview.setFrameCrop(finderView.getRect());

				if (!cameraPreview.isSupportFlashTorch()) {
					lampCheckBox.setVisibility(View.INVISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Frees the camera so that onResume can reopen it; onDestroy releases it again.
		cameraPreview.releaseCamera();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			navigateToRemote();
			break;
		case R.id.cb_lamp:
			// The click has already toggled the checkbox, so the torch follows its new state.
			cameraPreview.setFlashLight(lampCheckBox.isChecked());
			break;
		case R.id.tv_handly_connect:
			Intent intent = new Intent(this, SettingsActivity.class);
			intent.putExtra("startFrom", "scan");
			if (!StringUtils.isEmpty(randomPass)) {
				intent.putExtra("randomPass", randomPass);
			}
			startActivity(intent);
			// Finishing keeps this screen out of the back stack once settings are opened.
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending handler work before the camera and sound pool are freed.
		handler.removeCallbacksAndMessages(null);
		cameraPreview.releaseCamera();
		// A failure while unloading or releasing the pool is only logged.
		try {
			soundPool.unload(beepSoundId);
			soundPool.release();
		} catch ( Exception ex )
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void onScanSuccess(SymbolSet result) {
		String scanData = "";
		// When several symbols decode, only the last one's data is kept.
		for (Symbol sym : result) {
			Logger.error(TAG, "====================>barcode result="
					+ sym.getData());
			scanData = sym.getData();
		}
		if (!StringUtils.isEmpty(scanData)) {
			final String data = scanData;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					soundPool.play(beepSoundId, 1, 1, 1, 0, 0);
					processScanData(data);
				}
			});
		} else
			cameraPreview.resumeCamera();
	}
	
	private void processScanData(String scanData) {
		// Runs of '|' count as one separator, so "SYREVIO||Box|pw|r|c" gives five fields; an empty
		// field therefore shifts the later fields left instead of appearing as an empty string.
		final String[] datas = scanData.split("\\|+");
		Logger.error(TAG, "==========================>datas =" + datas.length);
		// Field 1 is the SSID, field 2 is the key or "No" for an open network, and fields 3 and 4
		// are stored on success; extra fields are ignored.
		if (datas != null && datas.length >= 5 && datas[0].equals("SYREVIO")) {
			CallbackTask task = new CallbackTask(new TaskCallback() {
				// Written in onBackground and read in onFinish; it stays false on an exception or
				// when no usable network id is obtained.
				private boolean connected;
				@Override
				public void onStart() {
					showWaitDialog();
				}

				@Override
				public void onBackground() {
					WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

					// Enabling is requested only when Wi-Fi is neither on nor already turning on,
					// and the code does not wait for it before reading the configured networks.
					if (!wifiManager.isWifiEnabled()) {
						if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLING) {
							wifiManager.setWifiEnabled(true);
						}
					}
					// Configured SSIDs are held in double quotes, so the scanned name is quoted
					// before the case-insensitive match below.
					String networkSSID = "\"".concat(datas[1]).concat("\"");
					boolean isNeedToAd = true;
					int networkId = -1;
					WifiConfiguration foundConfig = null;
					List<WifiConfiguration> list = wifiManager
							.getConfiguredNetworks();
					if (list != null && list.size() > 0) {
						for (WifiConfiguration config : list) {
							if (config.SSID != null
									&& config.SSID
											.equalsIgnoreCase(networkSSID)) {
								isNeedToAd = false;
								foundConfig = config;
								networkId = config.networkId;
								break;
							}
						}
					}
					Logger.error(TAG, "=============>isNeedToAd=" + isNeedToAd
							+ "===>networkId=" + networkId);
					WifiConfiguration conf;
					// A matching saved network is changed in place and later updated instead of
					// added, so it keeps its network id.
					if (isNeedToAd) {
						conf = new WifiConfiguration();
						conf.SSID = networkSSID;
					} else {
						conf = foundConfig;
					}

					if (!datas[2].equals("No")) {// have password
						// The key is quoted as a passphrase, and the config allows WPA and RSN
						// with TKIP or CCMP ciphers.
						conf.preSharedKey = "\"".concat(datas[2]).concat("\"");
						conf.status = WifiConfiguration.Status.ENABLED;

						// WPA
						conf.allowedAuthAlgorithms
								.set(WifiConfiguration.AuthAlgorithm.OPEN);
						conf.allowedProtocols
								.set(WifiConfiguration.Protocol.RSN);
						conf.allowedProtocols
								.set(WifiConfiguration.Protocol.WPA);

						// WPA/WPA2
						conf.allowedKeyManagement
								.set(WifiConfiguration.KeyMgmt.WPA_PSK);
						conf.allowedPairwiseCiphers
								.set(WifiConfiguration.PairwiseCipher.TKIP);
						conf.allowedPairwiseCiphers
								.set(WifiConfiguration.PairwiseCipher.CCMP);

						conf.allowedGroupCiphers
								.set(WifiConfiguration.GroupCipher.TKIP);
						conf.allowedGroupCiphers
								.set(WifiConfiguration.GroupCipher.CCMP);
					} else {// no password
						// No key management is set for an open network, while the protocol and
						// cipher sets are left broad.
						conf.allowedKeyManagement
								.set(WifiConfiguration.KeyMgmt.NONE);
						// WPA
						conf.allowedProtocols
								.set(WifiConfiguration.Protocol.RSN);
						conf.allowedProtocols
								.set(WifiConfiguration.Protocol.WPA);
						conf.allowedAuthAlgorithms.clear();

						// WPA/WPA2
						conf.allowedPairwiseCiphers
								.set(WifiConfiguration.PairwiseCipher.TKIP);
						conf.allowedPairwiseCiphers
								.set(WifiConfiguration.PairwiseCipher.CCMP);

						// ALL
						conf.allowedGroupCiphers
								.set(WifiConfiguration.GroupCipher.WEP40);
						conf.allowedGroupCiphers
								.set(WifiConfiguration.GroupCipher.WEP104);
						conf.allowedGroupCiphers
								.set(WifiConfiguration.GroupCipher.TKIP);
						conf.allowedGroupCiphers
								.set(WifiConfiguration.GroupCipher.CCMP);
					}
					try {
						if (isNeedToAd) {
							networkId = wifiManager.addNetwork(conf);
						} else {
							// The update result is not checked; networkId stays the saved
							// network's id.
							wifiManager.updateNetwork(conf);
						}
						Logger.error(TAG,
								"==============>Network id returned "
										+ networkId);
						// addNetwork returns -1 on failure, which skips saving and enabling and
						// leaves connected false.
						if (networkId > -1) {
							wifiManager.saveConfiguration();
							// Passing true also asks the system to disable other networks so it
							// connects to this one.
							this.connected = wifiManager.enableNetwork(networkId, true);
							Logger.error(TAG, "============>enableNetwork returned "
									+ this.connected);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFinish() {
					dismissProgressDialog();
					// Box details are stored only on success, and both outcomes then leave for the
					// remote screen.
					if (!this.connected) {
						showToast(R.string.info_wifi_connect_error);
					} else {
						AppPreferences.setDefaultBoxIp(ScanActivity.this, "192.168.43.1");
						AppPreferences.setBoxName(ScanActivity.this, datas[1]);
						AppPreferences.setRandom(ScanActivity.this, datas[3]);
						AppPreferences.setConnectionPass(ScanActivity.this, datas[4]);
					}
					navigateToRemote();
				}
			});
			task.execute();

		} else
			cameraPreview.resumeCamera();
	}

	@Override
	public void onScanFail() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back opens the remote screen instead of returning to whatever started this activity.
			navigateToRemote();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void navigateToRemote() {
		Intent intentRemote = new Intent(this, SyrevioRemoteActivity.class);
		startActivity(intentRemote);
		finish();
	}	
}
