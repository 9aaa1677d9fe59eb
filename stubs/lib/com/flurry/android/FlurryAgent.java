// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), which is not served as a jar:
// events are only written to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, "event " + eventId + " " + parameters);
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "session ended");
	}
}
