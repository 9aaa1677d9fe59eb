/*
 * Polls the Wi-Fi connection every 1.5 seconds while started and shows its strength as an icon in
 * the given image view; tapping that view opens the system Wi-Fi settings. start creates a Handler
 * and runs the first poll, and each poll reschedules itself on that handler. The loop ends when
 * stop clears the running flag and removes pending callbacks.
 */
package com.syrevio.karaoke.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.syrevio.karaoke.remote.phone.R;

public class WifiSignalIndicator {

	public static final String TAG = WifiSignalIndicator.class.getSimpleName();

	private final int[] wirelessIcons = { R.drawable.wireless0, R.drawable.wireless1, R.drawable.wireless2, R.drawable.wireless3 };

	/**
	 * Number of levels requested from calculateSignalLevel, which gives levels 0 to 2.
	 */
	private int signalLevelCount = 3;

	private Activity activity;

	private WifiManager wifiManager;
	private ImageView signalIcon;

	private boolean running = false;

	public WifiSignalIndicator(Activity act, ImageView icon) {
		activity = act;
		wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);

		signalIcon = icon;
		signalIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
			}
		});

	}

	private Handler handler;

	public void start() {
		// The handler also serves as the started flag, so calling start twice without stop does
		// not begin a second polling loop.
		if (null == handler) {
			handler = new Handler();
			running = true;
			updateSignal();
		}
	}

	public void stop() {
		running = false;
		if (null != handler) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}

	private void updateSignal() {
		if (wifiManager != null && running) {
			final boolean isConnected;
			int signalLevel = 0;
			WifiInfo connectionInfo = wifiManager.getConnectionInfo();
			// A null BSSID is treated as not connected, and the level stays 0.
			if (connectionInfo.getBSSID() == null) {
				isConnected = false;
			} else {
				isConnected = true;
				signalLevel = WifiManager.calculateSignalLevel(connectionInfo.getRssi(), signalLevelCount);
			}
			final int signalLevelRef = signalLevel;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateIcon(isConnected, signalLevelRef);
				}
			});

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					updateSignal();
				}
			}, 1500);
		}
	}

	private void updateIcon(boolean connected, int signalLevel) {
		if (!connected) {
			signalIcon.setImageResource(R.drawable.wireless_disabled);
		} else {
			signalLevel++;
			// Levels 0 to 2 become indices 1 to 3, so wireless0 is never shown while connected;
			// for example, level 2 picks wireless3.
			signalIcon.setImageResource(wirelessIcons[(signalLevel <= wirelessIcons.length) ? signalLevel : signalLevel - 1]);
		}
	}

}
