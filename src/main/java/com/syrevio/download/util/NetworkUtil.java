package com.syrevio.download.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.UUID;

public class NetworkUtil {

	/**
	 * Check network connection.
	 * 
	 * @param context The application context.
	 * @return <code>true</code> if network connection is available, otherwise <code>false</code>.
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean isAvailable = false;

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED
						|| info[i].getState() == NetworkInfo.State.CONNECTING) {
						isAvailable = true;
						break;
					}
				}
			}
		}

		return isAvailable;
	}

	/**
	 * Retrieve the file name from url.
	 *
	 * @param url The url address of the file.
	 * @return the file name.
	 */
	public static String getFileName(String url) {
		int queryStrPos = url.lastIndexOf('?');
		String fileName;
		if (queryStrPos > 1) {
			fileName = url.substring(url.lastIndexOf('/', queryStrPos) + 1, queryStrPos);
		} else {
			fileName = url.substring(url.lastIndexOf('/') + 1);
		}
		// Fall back to a random name when the url has none
		if (fileName == null
			|| "".equals(fileName.trim())) {
			fileName = UUID.randomUUID() +  ".apk";
		}
		return fileName;
	}

	public static boolean isUrlReachable(String urlStr) {
		boolean isValid = false;

		try {
			if (urlStr != null
				&& !urlStr.equals("")) {
				URL url = new URL(urlStr);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setRequestProperty("Authorization", "Basic " + StringEncoder.encode("USERNAME" + ":" + "PASSWORD"));

				urlConnection.connect();

				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					isValid = true;
				}
				urlConnection.disconnect();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return isValid;
	}
}
