/*
 * Computes a downsampling factor for BitmapFactory from an image's decoded bounds and a requested
 * size.
 */
package com.app.util;

import android.graphics.BitmapFactory;

public class BitmapUtils {
	public static final String TAG = BitmapUtils.class.getSimpleName();

	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// The factor changes only when a side exceeds the request, and it uses the shorter side's
		// rounded ratio, so 4000x3000 against 800x600 gives round(3000/600)=5.
		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}
		}
		return inSampleSize;
	}

}
