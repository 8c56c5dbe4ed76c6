// Stand-in for Google Analytics v3 EasyTracker (not served by any registry): hits are logged,
// where the real tracker sends them to Analytics.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {
	private static final String TAG = "EasyTracker";
	private static EasyTracker s_instance = null;

	/**
	 * Context is unused here, unlike the real tracker.
	 */
	public static synchronized EasyTracker getInstance(Context context) {
		if (s_instance == null)
			s_instance = new EasyTracker();
		return s_instance;
	}

	public void send(Map<String, String> params) {
		Log.d(TAG, "send " + params);
	}
}
