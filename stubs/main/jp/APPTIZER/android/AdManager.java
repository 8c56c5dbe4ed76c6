// Stand-in for the APPTIZER ad SDK (not served by any registry): tracking and conversions are
// logged, where the real SDK reports them to the ad network.
package jp.APPTIZER.android;

import android.content.Context;
import android.util.Log;

public class AdManager {
	private static final String TAG = "APPTIZER";
	final Context m_context;

	public AdManager(Context context) {
		m_context = context.getApplicationContext();
	}

	public void track(String id) {
		Log.d(TAG, "track " + id);
	}

	public void sendConversion(String url) {
		Log.d(TAG, "sendConversion " + url);
	}
}
