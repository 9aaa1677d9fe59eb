package com.syrevio.download.util;

import android.util.Base64;

/**
 * Standard Base64 with padding and without line breaks.
 */
public class Base64Encoder {

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/**
	 * @throws ConfigException when the text is not valid Base64.
	 */
	public static byte[] decode(String text) throws ConfigException {
		try {
			return Base64.decode(text, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			throw new ConfigException(e.getMessage());
		}
	}
}
