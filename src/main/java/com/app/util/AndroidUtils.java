package com.app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Device helpers: network and storage state, a file's MD5, the app version and the keyboard.
 */
public class AndroidUtils {

	/**
	 * Kiem tra co ket noi mang khong
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
		if (activeInfo != null && activeInfo.isConnectedOrConnecting()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Kiem tra kho luu tru ngoai co su dung duoc khong
	 */
	public static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		// Only a read-write mount passes. A read-only mount returns false.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Tinh ma MD5 cua file
	 */
	public static String getFileMd5(String file) {
		String md5 = null;
		try {
			// Returns null on any failure, such as a missing or unreadable file.
			md5 = getFileMd5Hex(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return md5;
	}

	/**
	 * Tinh MD5
	 */
	public static byte[] computeFileDigest(String filename)
			throws IOException, NoSuchAlgorithmException {

		InputStream in = new FileInputStream(filename);
		MessageDigest md = MessageDigest.getInstance("MD5");

		byte[] buffer = new byte[8192];
		int length = -1;
		// The file is read in 8 KB chunks, so memory use does not grow with file size.
		while ((length = in.read(buffer)) > 0) {
			md.update(buffer, 0, length);
		}

		in.close();

		byte[] digest = md.digest();
		return digest;
	}

	/**
	 * Chuyen ma MD5 cua file sang chuoi Hex
	 */
	public static String getFileMd5Hex(String filename) throws IOException,
			NoSuchAlgorithmException {
		byte[] digest = computeFileDigest(filename);
		String digestString = "";
		for (byte b : digest) {
			// Adding 0x100 forces three hex digits, and substring(1) drops the leading one to keep
			// the zero padding: byte 0x0a gives 266, then "10a", then "0a". MD5's 16 bytes give 32
			// characters.
			digestString += Integer.toString((b & 0xff) + 0x100, 16)
					.substring(1);
		}
		return digestString;
	}

	/**
	 * Lay ve ten phien ban cua ung dung
	 */
	public static String getAppVersionName(Context context) {
		String version = null;
		PackageInfo pInfo;
		try {
			pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Returns null when the package lookup fails.
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * An ban phim
	 */
	public static void hideKeyboard(Context context, EditText editText) {
		// Any failure, such as a null EditText, is printed and swallowed.
		try {
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
