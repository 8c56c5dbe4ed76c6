// Stand-in for the APPTIZER ad SDK's LtvManager (not served by any registry): opens the ad's URL
// in the browser, as the real one does after counting the click.
package jp.APPTIZER.android;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class LtvManager {
	private final AdManager m_ad;

	public LtvManager(AdManager ad) {
		m_ad = ad;
	}

	public void ltvOpenBrowser(String url) {
		Log.d("APPTIZER", "ltvOpenBrowser " + url);
		Intent w_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		w_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		m_ad.m_context.startActivity(w_intent);
	}
}
