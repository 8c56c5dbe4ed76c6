// Stand-in for the GCM client library's GCMBaseIntentService (not served by any registry):
// dispatches the REGISTRATION and RECEIVE intents to the app's callbacks like the real one.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Sends RECEIVE intents to onMessage and REGISTRATION intents to onError, onUnregistered or
 * onRegistered, checked in that order; unlike the real service, it holds no wake lock.
 */
public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + senderIds[0]);
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	public final void onHandleIntent(Intent intent) {
		Context w_context = getApplicationContext();
		String w_action = intent.getAction();
		if (GCMRegistrar.ACTION_RECEIVE.equals(w_action)) {
			onMessage(w_context, intent);
		} else if (GCMRegistrar.ACTION_REGISTRATION.equals(w_action)) {
			String w_regId = intent.getStringExtra("registration_id");
			String w_unregistered = intent.getStringExtra("unregistered");
			if (intent.getStringExtra("error") != null) {
				onError(w_context, intent.getStringExtra("error"));
			} else if (w_unregistered != null) {
				String w_oldId = GCMRegistrar.getRegistrationId(w_context);
				GCMRegistrar.clearRegistrationId(w_context);
				onUnregistered(w_context, w_oldId);
			} else if (w_regId != null) {
				onRegistered(w_context, w_regId);
			}
		}
	}
}
