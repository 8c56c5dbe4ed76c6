// Stand-in for the Twitter API (OAuth 1.0a and REST v1.1) that twitter4j calls, which cannot be
// reached here: served by the stand-in server's HttpServer under the name api.twitter.example
// (stubs/hosts), where twitter4j is pointed by src/test/resources/twitter4j.properties. It keeps
// accounts, who follows whom and the tokens it handed out; signatures are not checked.
// - POST /oauth/request_token: a request token for the oauth_callback of the Authorization header.
// - GET /oauth/authorize?oauth_token=T: the sign-in page; the form sends screen_name, which signs
//   that account in (made on first use) and redirects to the callback with oauth_verifier.
// - POST /oauth/access_token (oauth_token, oauth_verifier): access token, user_id, screen_name.
// - GET /1.1/users/show.json (user_id or screen_name), /1.1/application/rate_limit_status.json,
//   /1.1/followers/ids.json and /1.1/friends/list.json (user_id, cursor -1 first, count), for a
//   known access token.
package com.garneno.buzzpop.standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterStandIn {
	private static final int RATE_LIMIT = 15;

	private long m_lSeq = 7000;
	private final Map<String, Long> m_mapIds = new LinkedHashMap<>();		// screen name -> id
	private final Set<String> m_setFollows = new LinkedHashSet<>();			// "follower>followee" ids
	private final Map<String, String[]> m_mapRequests = new HashMap<>();	// token -> secret callback verifier user
	private final Map<String, Long> m_mapAccess = new HashMap<>();			// access token -> user id

	/** The id of the account screenName, made on first use. */
	public synchronized long account(String screenName) {
		return m_mapIds.computeIfAbsent(screenName, k -> ++m_lSeq);
	}

	/** follower follows followee. */
	public synchronized void follow(String follower, String followee) {
		m_setFollows.add(account(follower) + ">" + account(followee));
	}

	private String name(long id) {
		for (Map.Entry<String, Long> e : m_mapIds.entrySet())
			if (e.getValue() == id)
				return e.getKey();
		return null;
	}

	/** Answers one request: {status, content type, body}; the body of a 302 is its Location. */
	public synchronized String[] answer(String path, Map<String, String> params, String authorization) {
		Map<String, String> w_oauth = new HashMap<>();
		Matcher w_m = Pattern.compile("(oauth_\\w+)=\"([^\"]*)\"").matcher(authorization == null ? "" : authorization);
		while (w_m.find())
			w_oauth.put(w_m.group(1), URLDecoder.decode(w_m.group(2), StandardCharsets.UTF_8));
		String w_strToken = w_oauth.getOrDefault("oauth_token", params.get("oauth_token"));
		String[] w_req = w_strToken == null ? null : m_mapRequests.get(w_strToken);
		switch (path) {
		case "/oauth/request_token":
			String w_strCallback = w_oauth.getOrDefault("oauth_callback", params.get("oauth_callback"));
			if (w_strCallback == null)
				return text(401, "Callback URL not given");
			String w_strNew = "rt" + (++m_lSeq);
			m_mapRequests.put(w_strNew, new String[] {"rs" + m_lSeq, w_strCallback, null, null});
			return text(200, "oauth_token=" + w_strNew + "&oauth_token_secret=rs" + m_lSeq + "&oauth_callback_confirmed=true");
		case "/oauth/authorize":
			if (w_req == null)
				return new String[] {"401", "text/html; charset=UTF-8", "<html><body>Invalid request token.</body></html>"};
			String w_strName = params.get("screen_name");
			if (w_strName == null || !w_strName.matches("\\w{1,15}"))
				return new String[] {"200", "text/html; charset=UTF-8", "<html><body><h1>Sign in to Twitter</h1>"
						+ "<form method=\"get\" action=\"/oauth/authorize\"><input type=\"hidden\" name=\"oauth_token\" value=\""
						+ w_strToken + "\"><input name=\"screen_name\"><input type=\"submit\" value=\"Authorize app\"></form></body></html>"};
			w_req[2] = "v" + (++m_lSeq);
			w_req[3] = String.valueOf(account(w_strName));
			return new String[] {"302", "text/plain", w_req[1] + (w_req[1].contains("?") ? "&" : "?") + "oauth_token=" + w_strToken
					+ "&oauth_verifier=" + w_req[2]};
		case "/oauth/access_token":
			if (w_req == null || w_req[2] == null || !w_req[2].equals(w_oauth.getOrDefault("oauth_verifier", params.get("oauth_verifier"))))
				return text(401, "Invalid request token.");
			m_mapRequests.remove(w_strToken);
			String w_strAccess = w_req[3] + "-at" + (++m_lSeq);
			m_mapAccess.put(w_strAccess, Long.parseLong(w_req[3]));
			return text(200, "oauth_token=" + w_strAccess + "&oauth_token_secret=as" + m_lSeq + "&user_id=" + w_req[3]
					+ "&screen_name=" + name(Long.parseLong(w_req[3])));
		default:
			break;
		}
		if (w_strToken == null || !m_mapAccess.containsKey(w_strToken))
			return error(401, 89, "Invalid or expired token.");
		long w_lUser = params.containsKey("screen_name") ? m_mapIds.getOrDefault(params.get("screen_name"), -1L)
				: parseLong(params.get("user_id"), m_mapAccess.get(w_strToken));
		if (path.equals("/1.1/application/rate_limit_status.json")) {
			long w_lReset = System.currentTimeMillis() / 1000 + 900;
			// Remaining always equals the limit here, unlike Twitter, where it counts down with
			// each call.
			String w_strLimit = "{\"limit\":" + RATE_LIMIT + ",\"remaining\":" + RATE_LIMIT + ",\"reset\":" + w_lReset + "}";
			return json("{\"resources\":{\"followers\":{\"/followers/ids\":" + w_strLimit + "},\"friends\":{\"/friends/list\":"
					+ w_strLimit + "},\"users\":{\"/users/show/:id\":" + w_strLimit + "}}}");
		}
		if (name(w_lUser) == null)
			return error(404, 50, "User not found.");
		if (path.equals("/1.1/users/show.json"))
			return json(user(w_lUser));
		boolean w_bFollowers = path.equals("/1.1/followers/ids.json");
		if (!w_bFollowers && !path.equals("/1.1/friends/list.json"))
			return error(404, 34, "Sorry, that page does not exist.");
		List<String> w_items = new ArrayList<>();
		for (String w_strFollow : m_setFollows) {
			String[] w_ab = w_strFollow.split(">");
			if (w_ab[w_bFollowers ? 1 : 0].equals(String.valueOf(w_lUser)))
				w_items.add(w_bFollowers ? w_ab[0] : user(Long.parseLong(w_ab[1])));
		}
		// The cursor is a plain item offset here, so -1 and 0 both give the first page; Twitter's
		// cursors are opaque values.
		int w_nFrom = (int) Math.max(0, parseLong(params.get("cursor"), -1));
		int w_nTo = (int) Math.min(w_items.size(), w_nFrom + parseLong(params.get("count"), 20));
		String w_strPage = String.join(",", w_items.subList(Math.min(w_nFrom, w_nTo), w_nTo));
		return json("{\"" + (w_bFollowers ? "ids" : "users") + "\":[" + w_strPage + "],\"next_cursor\":"
				+ (w_nTo < w_items.size() ? w_nTo : 0) + ",\"previous_cursor\":0}");
	}

	private String user(long id) {
		return "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"name\":\"" + name(id) + "\",\"screen_name\":\"" + name(id) + "\"}";
	}

	private static long parseLong(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	private static String[] text(int status, String body) {
		return new String[] {String.valueOf(status), "text/plain; charset=UTF-8", body};
	}

	private static String[] json(String body) {
		return new String[] {"200", "application/json; charset=UTF-8", body};
	}

	private static String[] error(int status, int code, String message) {
		return new String[] {String.valueOf(status), "application/json; charset=UTF-8",
				"{\"errors\":[{\"code\":" + code + ",\"message\":\"" + message + "\"}]}"};
	}
}
