// Stand-in for the Facebook Android SDK 3.x (not served by any registry): answers the Graph paths
// "me" and "me/friends" for the signed-in account, from the system properties that a run gives:
// facebook.user.id, facebook.user.name and facebook.friends ("id:name,id:name").
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers Graph requests with no network, unlike the SDK, which sends each one over HTTP: execute
 * builds the Response from the Session's state and from the system properties read by me and
 * friends, and executeAsync posts that result to the main looper.
 */
public class Request {
	private final Session m_session;
	private final String m_graphPath;
	private final Callback m_callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	/** Every field the stand-in knows (id, name) is answered, whatever "fields" asks for. */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		// The HTTP method and the parameters are dropped here, so every request acts as a GET,
		// while the SDK keeps both and sends them.
		m_session = session;
		m_graphPath = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		m_callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				callback.onCompleted((GraphUser) response.getGraphObject(), response);
			}
		});
	}

	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		return new Request(session, "me/friends", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				List<GraphUser> w_users = null;
				if (response.getGraphObject() != null) {
					JSONArray w_data = response.getGraphObject().getInnerJSONObject().optJSONArray("data");
					w_users = new ArrayList<GraphUser>();
					for (int i = 0; i < w_data.length(); i++)
						w_users.add(new Node(w_data.optJSONObject(i)));
				}
				callback.onCompleted(w_users, response);
			}
		});
	}

	/** Runs the request and calls back on the main thread, as the SDK's AsyncTask does. */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (m_callback != null)
					m_callback.onCompleted(execute());
			}
		});
	}

	private Response execute() {
		if (m_session == null || !m_session.isOpened())
			return new Response(null, new FacebookRequestError("Session provided to a Request in un-opened state."));
		try {
			if (m_graphPath.equals("me"))
				return new Response(new Node(me()), null);
			if (m_graphPath.equals("me/friends"))
				return new Response(new Node(new JSONObject().put("data", friends())), null);
		} catch (JSONException e) {
			return new Response(null, new FacebookRequestError(e.getMessage()));
		}
		return new Response(null, new FacebookRequestError("Unknown path components: /" + m_graphPath));
	}

	/** The signed-in account, or null when the run gives none. */
	static JSONObject me() {
		String w_id = System.getProperty("facebook.user.id", "");
		if (w_id.isEmpty())
			return null;
		String w_name = System.getProperty("facebook.user.name", "");
		int w_space = w_name.indexOf(' ');
		try {
			return new JSONObject().put("id", w_id).put("name", w_name)
					.put("first_name", w_space < 0 ? w_name : w_name.substring(0, w_space))
					.put("last_name", w_space < 0 ? "" : w_name.substring(w_space + 1));
		} catch (JSONException e) {
			return null;
		}
	}

	private static JSONArray friends() throws JSONException {
		JSONArray w_data = new JSONArray();
		for (String w_entry : System.getProperty("facebook.friends", "").split(",")) {
			int w_colon = w_entry.indexOf(':');
			if (w_colon > 0)
				w_data.put(new JSONObject().put("id", w_entry.substring(0, w_colon).trim())
						.put("name", w_entry.substring(w_colon + 1).trim()));
		}
		return w_data;
	}

	private static final class Node implements GraphUser {
		private final JSONObject m_json;

		Node(JSONObject json) {
			m_json = json;
		}

		@Override
		public JSONObject getInnerJSONObject() {
			return m_json;
		}

		@Override
		public String getId() {
			return m_json.optString("id", null);
		}

		@Override
		public String getName() {
			return m_json.optString("name", null);
		}

		@Override
		public String getFirstName() {
			return m_json.optString("first_name", null);
		}

		@Override
		public String getLastName() {
			return m_json.optString("last_name", null);
		}
	}
}
