// Stand-in for the GCM client library's GCMBroadcastReceiver (not served by any registry): hands
// GCM intents to the app's <package>.GCMIntentService, like the real one.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Holds no wake lock, unlike the real receiver.
		Intent w_intent = new Intent(intent).setClassName(context, serviceClassName(context));
		context.startService(w_intent);
	}

	static String serviceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
