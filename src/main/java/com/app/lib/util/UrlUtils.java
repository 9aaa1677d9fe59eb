package com.app.lib.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class UrlUtils {

	/**
	 * Hands the url to whatever app views it (usually the browser).
	 */
	public static void open(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
