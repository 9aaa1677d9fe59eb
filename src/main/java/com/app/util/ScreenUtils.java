/*
 * Reports screen size in pixels ordered by the current orientation, and converts dp to pixels.
 */
package com.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Display;

public class ScreenUtils {
	@SuppressWarnings("deprecation")
	public static int[] getScreenSize(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		int orientation = activity.getResources().getConfiguration().orientation;
		int[] size = null;
		// Portrait returns {shorter, longer} and landscape returns {longer, shorter}, so 1080 and
		// 1920 give {1080,1920} or {1920,1080}, and any other orientation returns null.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			size = new int[2];
			size[0] = width < height ? width : height;
			size[1] = width > height ? width : height;
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			size = new int[2];
			size[0] = width > height ? width : height;
			size[1] = width < height ? width : height;
		}
		return size;
	}

	public static float dpToPx(Context context, float dp) {
		// Scales by densityDpi/160, so 10 dp at 480 dpi is 30 px.
		float px = dp * ((float) context.getResources().getDisplayMetrics().densityDpi / 160);
		return px;
	}
}
