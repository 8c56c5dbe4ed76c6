// Stand-in for Google Analytics v1 EasyTracking (not served by any registry): an Activity that
// logs a page view for each screen shown, where the real one reports it to Analytics.
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;
import android.util.Log;

public class TrackedActivity extends Activity {
	private static final String TAG = "EasyTracking";

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "trackPageView /" + getClass().getSimpleName());
	}
}
