// Stand-in for the GCM client library (not served by any registry): registration makes a random
// registration id on the device, keeps it in SharedPreferences like the real library, and hands it
// to the app's GCMIntentService with the REGISTRATION action, as the GCM service would.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {
	static final String TAG = "GCMRegistrar";
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
		// The real check also requires the Google Services Framework package to be installed.
		if (Build.VERSION.SDK_INT < 8)
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
	}

	/** Throws IllegalStateException when the manifest declares no receiver for GCM messages. */
	public static void checkManifest(Context context) {
		Intent w_intent = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
		if (context.getPackageManager().queryBroadcastReceivers(w_intent, 0).isEmpty())
			throw new IllegalStateException("No receiver for action " + ACTION_RECEIVE);
	}

	/**
	 * The real method also returns empty after an app version change.
	 */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		String w_regId = "APA91" + UUID.randomUUID().toString().replace("-", "");
		Log.d(TAG, "registering sender " + senderIds[0] + ": " + w_regId);
		prefs(context).edit().putString(PROPERTY_REG_ID, w_regId).commit();
		Intent w_intent = new Intent(ACTION_REGISTRATION).putExtra("registration_id", w_regId);
		context.startService(w_intent.setClassName(context, GCMBroadcastReceiver.serviceClassName(context)));
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	/** The real library unregisters its retry receiver here; this one keeps none. */
	public static void onDestroy(Context context) {
		Log.v(TAG, "onDestroy");
	}

	static void clearRegistrationId(Context context) {
		prefs(context).edit().remove(PROPERTY_REG_ID).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
