package com.syrevio.download.util;

import java.io.UnsupportedEncodingException;

public class StringEncoder {
	private static final String TAG = StringEncoder.class.getSimpleName();

	/**
	 * Base64 encode.
	 *
	 * @param s the string to be converted.
	 * @return the Base64-encoded string.
	 */
	public static String encode(String s) {
		String encoded = null;
		try {
			encoded = Base64Encoder.encode(s.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encoded;
	}
}
