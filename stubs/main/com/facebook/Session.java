// Stand-in for the Facebook Android SDK 3.x (not served by any registry): a plain sign-in. The
// account that signs in is the one a run gives in the system properties facebook.user.id and
// facebook.user.name; without them opening ends as a login the user cancelled. State changes
// reach the callbacks through the main Looper, as in the SDK.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {
	private static final String SAVE_KEY = "com.facebook.sdk.Session.saveSessionKey";
	private static Session s_activeSession = null;

	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private final List<StatusCallback> m_callbacks = new ArrayList<StatusCallback>();
	private SessionState m_state = SessionState.CREATED;
	private List<String> m_permissions = new ArrayList<String>();

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class OpenRequest {
		private List<String> m_permissions = new ArrayList<String>();
		private StatusCallback m_callback = null;

		/** The SDK starts its login screen from the activity; the stand-in shows none. */
		public OpenRequest(Activity activity) {
		}

		public final OpenRequest setPermissions(List<String> permissions) {
			m_permissions = new ArrayList<String>(permissions);
			return this;
		}

		public final OpenRequest setCallback(StatusCallback callback) {
			m_callback = callback;
			return this;
		}
	}

	/** The SDK loads a cached token through the context; the stand-in caches none. */
	public Session(Context context) {
	}

	public static final Session getActiveSession() {
		return s_activeSession;
	}

	public static final void setActiveSession(Session session) {
		s_activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session w_session = new Session(activity);
		// The session is made active even when null is returned below; the SDK makes it active
		// only when it opens it.
		setActiveSession(w_session);
		if (!allowLoginUI)
			return null;
		w_session.openForRead(new OpenRequest(activity).setCallback(callback));
		return w_session;
	}

	public static final void saveSession(Session session, Bundle bundle) {
		bundle.putString(SAVE_KEY, session.m_state.name());
		bundle.putStringArrayList(SAVE_KEY + ".permissions", new ArrayList<String>(session.m_permissions));
	}

	/** A login still under way when the state was saved starts over. */
	public static final Session restoreSession(Context context, TokenCachingStrategy cachingStrategy,
			StatusCallback callback, Bundle bundle) {
		String w_state = bundle.getString(SAVE_KEY);
		if (w_state == null)
			return null;
		Session w_session = new Session(context);
		w_session.m_state = SessionState.valueOf(w_state) == SessionState.OPENING ? SessionState.CREATED : SessionState.valueOf(w_state);
		w_session.m_permissions = bundle.getStringArrayList(SAVE_KEY + ".permissions");
		if (callback != null)
			w_session.addCallback(callback);
		return w_session;
	}

	public final SessionState getState() {
		return m_state;
	}

	public final boolean isOpened() {
		return m_state == SessionState.OPENED || m_state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public final boolean isClosed() {
		return m_state == SessionState.CLOSED || m_state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public final List<String> getPermissions() {
		return Collections.unmodifiableList(m_permissions);
	}

	public final void openForRead(final OpenRequest openRequest) {
		if (m_state != SessionState.CREATED && m_state != SessionState.CREATED_TOKEN_LOADED)
			throw new UnsupportedOperationException("Session: an attempt was made to open an already opened session.");
		if (openRequest.m_callback != null)
			addCallback(openRequest.m_callback);
		setState(SessionState.OPENING, null);
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				if (m_state != SessionState.OPENING)
					return;
				if (Request.me() == null) {
					setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("User canceled log in."));
				} else {
					// Every requested permission counts as granted; in the SDK the list comes from
					// what the server grants.
					m_permissions = openRequest.m_permissions;
					setState(SessionState.OPENED, null);
				}
			}
		});
	}

	/** No login screen is started, so no activity result belongs to the session. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public final void closeAndClearTokenInformation() {
		m_permissions = new ArrayList<String>();
		if (!isClosed())
			setState(isOpened() ? SessionState.CLOSED : SessionState.CLOSED_LOGIN_FAILED, null);
	}

	public final void addCallback(StatusCallback callback) {
		synchronized (m_callbacks) {
			if (callback != null && !m_callbacks.contains(callback))
				m_callbacks.add(callback);
		}
	}

	public final void removeCallback(StatusCallback callback) {
		synchronized (m_callbacks) {
			m_callbacks.remove(callback);
		}
	}

	private void setState(final SessionState state, final Exception exception) {
		m_state = state;
		final List<StatusCallback> w_callbacks;
		synchronized (m_callbacks) {
			w_callbacks = new ArrayList<StatusCallback>(m_callbacks);
		}
		for (final StatusCallback w_callback : w_callbacks) {
			m_handler.post(new Runnable() {
				@Override
				public void run() {
					w_callback.call(Session.this, state, exception);
				}
			});
		}
	}
}
