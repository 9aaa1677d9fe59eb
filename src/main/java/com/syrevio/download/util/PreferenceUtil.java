/*
 * Reads and writes string and long values in one private SharedPreferences file named
 * "com.syrevio.download". Getters fall back to "" or 0 for missing keys, and setters commit each
 * change synchronously.
 */
package com.syrevio.download.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {

	public static SharedPreferences getPreferences(Context context) {
		SharedPreferences preferences = null;

		preferences = context.getSharedPreferences("com.syrevio.download", Context.MODE_PRIVATE);

		return preferences;
	}

	public static String getString(Context context, String key) {
		String value = "";

		SharedPreferences preferences = getPreferences(context);

		if (preferences != null) {
			value = preferences.getString(key, "");
		}

		return value;
	}

	public static void putString(Context context, String key, String value) {
		SharedPreferences preferences = getPreferences(context);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(key, value);
			// commit writes to disk before returning, unlike apply.
			editor.commit();
		}
	}

	public static long getLong(Context context, String key) {
		long value = 0;

		SharedPreferences preferences = getPreferences(context);

		if (preferences != null) {
			value = preferences.getLong(key, 0);
		}

		return value;
	}

	public static void putLong(Context context, String key, long value) {
		SharedPreferences preferences = getPreferences(context);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong(key, value);
			editor.commit();
		}
	}

	/**
	 * Unlocked read-modify-write: a stored 5 plus a value of 3 stores 8, and a missing key counts
	 * as 0.
	 */
	public static void addLong(Context context, String key, long value) {
		long oldValue = getLong(context, key);
		long newValue = oldValue + value;
		putLong(context, key, newValue);
	}
}
