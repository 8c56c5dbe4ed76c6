// Stand-in for the app's own servers (media API, polling API, contact board, terms pages and the
// ad service), which are not available here: a small working server on the JDK's HttpServer that
// keeps users, friends, requests, blocks, rooms, messages, media and effects in memory (files on
// disk under a data directory) and answers every ACT from that state and from what was sent.
//
// Reply conventions: sections "\t\t\t", records "\t\t", fields "\t"; no
// field is empty or holds a tab: an absent value is sent as "-" (text) or "0" (numbers, ids).
// An empty record list is sent as "\t\t" in the last section (it splits into zero records);
// 022 without rooms answers 4 sections, 021/035 without items answer 4 sections, 054 answers 55.
// A message is handed to each member once (in a 023 reply, or as the 024 echo to its sender), except
// a received video or photo, which stays in that member's 023 until they open it (043).
// Every ACT but 001 needs a known hid, else "<ACT>\t100". Unknown ACTs answer code 1.
//
// Formats chosen for the ACTs of FriendAddActivity (status: 0 new user, 1 friend, 2 request sent,
// 3 request received, as in FriendAddAdapter; a friend is a user in my own friend list):
// - 018 search by user ID (nick, exact, case-insensitive, not myself):
//       018 ⁞ 0 ⁞ n ⁞ items, item `hid name status avatar_url` (n is 0 or 1).
// - 019 add friend (friend_hid): puts the user in my list at once (makes the 1:1 room, drops a
//       request the user had sent me, polls type 10 to the user): `019\t0\tfriend_hid\tcr_id`.
// - 020 SNS friends (typed; type 1 Twitter, 2 Facebook; id_arr tab-joined ids as registered with
//       009 type 4 / 5, i.e. Twitter screen names / Facebook names; id_cnt):
//       020 ⁞ 0 ⁞ n ⁞ items, item `hid name status avatar_url sns_id`; the caller sees it
//       prefixed by "<type>\t".
// - 046 op 1 send request (accepts at once if the user had sent me one; 23 if already a friend;
//       polls type 9), op 2 delete my request to freq_hid, op 3 accept freq_hid's request (both
//       become friends; polls type 7 to the sender), op 4 refuse (polls type 8): `046\t0`.
// - 047 op 1 sent / op 2 received: 047 ⁞ 0 ⁞ n ⁞ items, item `hid name status avatar_url`.
// Poll items of 035 (`cr_id subject user_name content info type status`): 1 new message (status =
// unread count of the room), 4 a member left, 5 invited to a new room, 6 my media message is
// posted, 7 request accepted, 8 request refused, 9 request received, 10 someone added me. Type 1
// has subject = room name; the others have subject = the acting user's hid, user_name = that
// user's ID, info = that user's avatar, and cr_id = the room (the 1:1 room for 7/10, "0" for 8/9).
package com.garneno.buzzpop.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class StandInServer {
	/** The loopback address served on, that the hosts file (-Djdk.net.hosts.file) names. */
	public static final String HOST = System.getProperty("standin.ip", "127.0.0.1");
	public static final String FILE_BASE_URL = "http://m.mediashare.example/files/";
	/** Default effects of ACT 040: names as HomeActivity checks them, with their file stems. */
	private static final String[][] DEFAULT_EFFECTS = {{"HanaP", "af_hanap"}, {"HanaW", "af_hanaw"},
			{"IronBall", "af_ironball"}, {"IronBallS", "af_ironball_s"}, {"GusBottle", "af_gusbottle"},
			{"FlingMissile", "af_flingmissile"}, {"MissileBomb", "af_missilebomb"},
			{"Shutter", "af_shutter"}, {"Horror", "af_horror2"}};
	/** Effect store catalogue of ACT 051: id and name. */
	private static final String[][] STORE_EFFECTS = {{"101", "Sparkle"}, {"102", "Bubbles"},
			{"103", "Confetti"}, {"104", "Snowfall"}};
	private static final int PAGE_SIZE = 20;
	private static final int AD_COUNT = 3;

	private static volatile int s_nStatus = 0;
	private static volatile int s_nReplyDelayMs = 0;
	private static volatile String s_strStoreUrl = "http://m.mediashare.example/store";

	private static StandInServer s_instance;

	private final HttpServer m_server;
	private final ExecutorService m_executor;
	private final File m_fFiles;
	private final File m_fTmp;
	private int m_nSeq = 1000;
	private final Map<String, User> m_mapUsers = new LinkedHashMap<>();
	private final Set<String> m_setRequests = new LinkedHashSet<>();	// "from>to"
	private final Map<Integer, Room> m_mapRooms = new LinkedHashMap<>();
	private final Map<String, Room> m_mapPairRooms = new HashMap<>();
	private final Map<Integer, Msg> m_mapMsgs = new HashMap<>();
	private final Map<String, Media> m_mapMedia = new LinkedHashMap<>();
	private final Map<String, String[]> m_mapEffects = new LinkedHashMap<>();	// id -> id name t1 t2 v va
	/** The Twitter API stand-in, served on the same port under api.twitter.example. */
	public final TwitterStandIn twitter = new TwitterStandIn();

	private static class User {
		String hid, uidHid, uid, userId, avatar, email, twitter, facebook, pushToken;
		boolean modifiable = true;
		final Map<String, Boolean> friends = new LinkedHashMap<>();	// hid -> favourite
		final Set<String> blocks = new LinkedHashSet<>();
		final Set<String> effects = new LinkedHashSet<>();
		final List<String[]> polls = new ArrayList<>();
		final Set<Integer> pollRooms = new LinkedHashSet<>();
	}

	private static class Room {
		int id;
		String type;	// "1" one to one, "2" group
		long created;
		final Set<String> members = new LinkedHashSet<>();
		final Set<String> notifyOff = new HashSet<>();
		final Map<String, Integer> hiddenUpTo = new HashMap<>();
		final List<Msg> msgs = new ArrayList<>();
	}

	private static class Msg {
		int id, room;
		String sender, body, type, info, font;
		long created;
		final Set<String> unread = new HashSet<>(), handed = new HashSet<>();
	}

	private static class Media {
		String hid, owner, type, title, effId, url, thumbUrl;
		long created;
		int plays, likes;
		File file, thumb;
	}

	public StandInServer(int port, File dataDir) throws IOException {
		System.setProperty("java.awt.headless", "true");
		File w_fData = dataDir != null ? dataDir : Files.createTempDirectory("standin").toFile();
		m_fFiles = new File(w_fData, "files");
		m_fTmp = new File(w_fData, "tmp");
		m_fTmp.mkdirs();
		makeEffectFiles();
		m_server = HttpServer.create(new InetSocketAddress(HOST, port), 50);
		m_server.createContext("/", this::serve);
		m_executor = Executors.newFixedThreadPool(8, r -> {
			Thread w_thread = new Thread(r, "standin-http");
			w_thread.setDaemon(true);
			return w_thread;
		});
		m_server.setExecutor(m_executor);
	}

	/** Starts a server on the loopback address, with its files under dataDir (null: a new temporary one). */
	private static StandInServer start(int port, File dataDir) throws IOException {
		StandInServer w_server = new StandInServer(port, dataDir);
		w_server.m_server.start();
		return w_server;
	}

	/**
	 * The one server of this class loader on the port. A server left bound to the port by a copy of
	 * this class in another Robolectric sandbox is asked to stop first (loopback path
	 * /standin/stop), so each sandbox talks to the instance whose state it can reach.
	 */
	public static synchronized StandInServer startOnce(int port) throws IOException {
		if (s_instance != null)
			return s_instance;
		for (int i = 0; ; i++) {
			try {
				s_instance = start(port, null);
				return s_instance;
			} catch (BindException e) {
				if (i == 20)
					throw e;
				try {
					HttpURLConnection w_conn = (HttpURLConnection) new URL("http://" + HOST + ":" + port + "/standin/stop").openConnection();
					w_conn.getResponseCode();
					w_conn.disconnect();
				} catch (IOException ignored) {
					// not one of ours, or already gone: wait and try again
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					throw new IOException(ie);
				}
			}
		}
	}

	public void stop() {
		m_server.stop(0);
		m_executor.shutdownNow();
		synchronized (StandInServer.class) {
			if (s_instance == this)
				s_instance = null;
		}
	}

	/**
	 * Server-wide answer of ACT 044: 0 ok, 100 bad user, 101 new version (storeUrl is sent with
	 * it), 102 maintenance.
	 */
	public static void setServerStatus(int code, String storeUrl) {
		s_nStatus = code;
		if (storeUrl != null)
			s_strStoreUrl = storeUrl;
	}

	/** API answers reach the phone this many ms after they are made, as over a slow network. */
	public static void setReplyDelay(int ms) {
		s_nReplyDelayMs = ms;
	}

	/** Usage: StandInServer [port (80)] [data dir]. Runs until the process ends. */

	// ---------------------------------------------------------------- HTTP

	private void serve(HttpExchange ex) throws IOException {
		try {
			String w_strPath = ex.getRequestURI().getPath();
			boolean w_bPost = "POST".equalsIgnoreCase(ex.getRequestMethod());
			Map<String, String> w_mapParams = new HashMap<>();
			Map<String, File> w_mapFiles = new HashMap<>();
			parseQuery(ex.getRequestURI().getRawQuery(), w_mapParams);
			if (w_bPost)
				parseBody(ex, w_mapParams, w_mapFiles);
			try {
				if (w_bPost && (w_strPath.equals("/videoapi/api.php") || w_strPath.equals("/app/api.php"))) {
					String w_strAct = w_mapParams.getOrDefault("ACT", "");
					byte[] w_reply = utf8(handle(w_strAct, w_mapParams, w_mapFiles));
					java.util.concurrent.locks.LockSupport.parkNanos(s_nReplyDelayMs * 1000000L);
					send(ex, 200, "text/plain; charset=UTF-8", w_reply);
				} else if (w_strPath.equals("/standin/stop") && ex.getRemoteAddress().getAddress().isLoopbackAddress()) {
					send(ex, 200, "text/plain", utf8("stopping"));
					new Thread(this::stop).start();
				} else if (w_strPath.matches("/user/web/bbs(_ja)?\\.php")) {
					send(ex, 200, "text/html; charset=UTF-8", utf8(bbsPage(w_mapParams.get("para1"), w_mapParams.get("para2"))));
				} else if (w_strPath.matches("/user_agreement_(eng|jpn)\\.html")) {
					send(ex, 200, "text/html; charset=UTF-8", utf8(termsPage(w_strPath.contains("jpn"))));
				} else if (w_strPath.equals("/videobomb/ad/data.html")) {
					StringBuilder w_sb = new StringBuilder(AD_COUNT + "\n5\n");
					for (int i = 1; i <= AD_COUNT; i++)
						w_sb.append("http://ads.example/videobomb/ad/link/").append(i).append(".html\n");
					send(ex, 200, "text/plain; charset=UTF-8", utf8(w_sb.toString()));
				} else if (w_strPath.matches("/videobomb/ad/img/[1-9][0-9]*\\.jpg")
						&& Integer.parseInt(w_strPath.replaceAll("\\D", "")) <= AD_COUNT) {
					int w_nIdx = Integer.parseInt(w_strPath.replaceAll("\\D", ""));
					send(ex, 200, "image/jpeg", image(320, 50, Color.getHSBColor(w_nIdx / (float) AD_COUNT, 0.6f, 0.9f), "jpg"));
				} else if (w_strPath.startsWith("/videobomb/ad/link/")) {
					send(ex, 200, "text/html; charset=UTF-8", utf8(html("Advertisement", "<p>Ad " + esc(w_strPath) + "</p>")));
				} else if (w_strPath.startsWith("/oauth/") || w_strPath.startsWith("/1.1/")) {
					String[] w_reply = twitter.answer(w_strPath, w_mapParams, ex.getRequestHeaders().getFirst("Authorization"));
					if (w_reply[0].equals("302"))
						ex.getResponseHeaders().set("Location", w_reply[2]);
					send(ex, Integer.parseInt(w_reply[0]), w_reply[1], utf8(w_reply[2]));
				} else if (w_strPath.startsWith("/files/") && !w_bPost) {
					File w_f = new File(m_fFiles, w_strPath.substring("/files/".length()));
					if (w_f.isFile() && w_f.getCanonicalPath().startsWith(m_fFiles.getCanonicalPath() + File.separator))
						send(ex, 200, contentType(w_f.getName()), Files.readAllBytes(w_f.toPath()));
					else
						send(ex, 404, "text/plain", utf8("not found"));
				} else {
					send(ex, 404, "text/plain", utf8("not found"));
				}
			} finally {
				for (File w_f : w_mapFiles.values())
					w_f.delete();
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", utf8("error"));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			try (OutputStream w_out = ex.getResponseBody()) {
				w_out.write(data);
			}
		}
	}

	private static void parseQuery(String raw, Map<String, String> params) {
		if (raw == null || raw.isEmpty())
			return;
		for (String w_strPair : raw.split("&")) {
			int w_nEq = w_strPair.indexOf('=');
			String w_strKey = w_nEq < 0 ? w_strPair : w_strPair.substring(0, w_nEq);
			String w_strValue = w_nEq < 0 ? "" : w_strPair.substring(w_nEq + 1);
			params.put(URLDecoder.decode(w_strKey, StandardCharsets.UTF_8), URLDecoder.decode(w_strValue, StandardCharsets.UTF_8));
		}
	}

	private void parseBody(HttpExchange ex, Map<String, String> params, Map<String, File> files) throws IOException {
		byte[] w_body = ex.getRequestBody().readAllBytes();
		String w_strType = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher w_m = w_strType == null ? null : Pattern.compile("boundary=\"?([^\";]+)").matcher(w_strType);
		if (w_m == null || !w_strType.toLowerCase().startsWith("multipart/") || !w_m.find()) {
			parseQuery(new String(w_body, StandardCharsets.UTF_8), params);
			return;
		}
		byte[] w_delim = ("--" + w_m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] w_crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int w_nPos = indexOf(w_body, w_delim, 0);
		while (w_nPos >= 0) {
			int w_nStart = w_nPos + w_delim.length;
			if (w_nStart + 1 >= w_body.length || (w_body[w_nStart] == '-' && w_body[w_nStart + 1] == '-'))
				break;
			w_nStart += 2;
			int w_nNext = indexOf(w_body, w_delim, w_nStart);
			int w_nHeadEnd = indexOf(w_body, w_crlf2, w_nStart);
			if (w_nNext < 0 || w_nHeadEnd < 0 || w_nHeadEnd > w_nNext)
				break;
			String w_strHead = new String(w_body, w_nStart, w_nHeadEnd - w_nStart, StandardCharsets.UTF_8);
			int w_nDataStart = w_nHeadEnd + 4;
			int w_nDataEnd = Math.max(w_nDataStart, w_nNext - 2);
			String w_strName = headerAttr(w_strHead, "(?:^|[;\\s])name=\"([^\"]*)\"");
			String w_strFile = headerAttr(w_strHead, "filename=\"([^\"]*)\"");
			if (w_strName != null && w_strFile != null) {
				File w_f = new File(m_fTmp, nextId("p") + "_" + w_strFile.replaceAll("[^A-Za-z0-9._-]", "_"));
				Files.write(w_f.toPath(), Arrays.copyOfRange(w_body, w_nDataStart, w_nDataEnd));
				files.put(w_strName, w_f);
			} else if (w_strName != null) {
				params.put(w_strName, new String(w_body, w_nDataStart, w_nDataEnd - w_nDataStart, StandardCharsets.UTF_8));
			}
			w_nPos = w_nNext;
		}
	}

	private static String headerAttr(String head, String regex) {
		Matcher w_m = Pattern.compile(regex).matcher(head);
		return w_m.find() ? w_m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static String contentType(String name) {
		String w_strName = name.toLowerCase();
		if (w_strName.endsWith(".png")) return "image/png";
		if (w_strName.endsWith(".jpg") || w_strName.endsWith(".jpeg")) return "image/jpeg";
		if (w_strName.endsWith(".mp4")) return "video/mp4";
		if (w_strName.endsWith(".zip")) return "application/zip";
		return "application/octet-stream";
	}

	// ---------------------------------------------------------------- pages

	private synchronized String bbsPage(String uidHid, String hid) {
		User w_user = hid == null ? null : m_mapUsers.get(hid);
		String w_strBody;
		if (w_user == null || (uidHid != null && !uidHid.equals(w_user.uidHid))) {
			w_strBody = "<p>No account was given" + (hid == null ? "" : " (" + esc(hid) + ")") + ".</p>";
		} else {
			w_strBody = "<p>Account: " + esc(w_user.userId) + "</p><p>Friends: " + w_user.friends.size()
					+ ", videos sent: " + countMedia(w_user.hid) + "</p><p>No questions posted yet.</p>";
		}
		return html("Contact board", w_strBody);
	}

	private static String termsPage(boolean japanese) {
		return html(japanese ? "利用規約" : "Terms of use", japanese
				? "<p>本サービスをご利用いただく前に、この規約をお読みください。</p>"
				: "<p>Please read these terms before using the service.</p>");
	}

	private static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(title) + "</h1>" + body + "</body></html>";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---------------------------------------------------------------- generated files

	private void makeEffectFiles() throws IOException {
		writeFile("avatar/default.png", image(64, 64, new Color(0x9E9E9E), "png"));
		for (String[] w_eff : DEFAULT_EFFECTS) {
			ByteArrayOutputStream w_bytes = new ByteArrayOutputStream();
			try (ZipOutputStream w_zip = new ZipOutputStream(w_bytes)) {
				for (String w_strSuffix : new String[] {"_480_rgb.mp4", "_240.mp4"}) {
					w_zip.putNextEntry(new ZipEntry("video/" + w_eff[1] + w_strSuffix));
					w_zip.write(mp4(w_eff[0] + w_strSuffix));
					w_zip.closeEntry();
				}
			}
			writeFile("effect/default/" + w_eff[0] + ".zip", w_bytes.toByteArray());
		}
		for (int i = 0; i < STORE_EFFECTS.length; i++) {
			String w_strId = STORE_EFFECTS[i][0], w_strName = STORE_EFFECTS[i][1];
			String w_strDir = "effect/" + w_strId + "/", w_strStem = "af_" + w_strName.toLowerCase();
			Color w_color = Color.getHSBColor(i / (float) STORE_EFFECTS.length, 0.7f, 0.9f);
			writeFile(w_strDir + w_strId + "_thumb1.png", image(120, 120, w_color, "png"));
			writeFile(w_strDir + w_strId + "_thumb2.png", image(120, 120, w_color.darker(), "png"));
			writeFile(w_strDir + w_strStem + "_480_rgb.mp4", mp4(w_strName + "_480_rgb"));
			writeFile(w_strDir + w_strStem + "_240.mp4", mp4(w_strName + "_240"));
			m_mapEffects.put(w_strId, new String[] {w_strId, w_strName, FILE_BASE_URL + w_strDir + w_strId + "_thumb1.png",
					FILE_BASE_URL + w_strDir + w_strId + "_thumb2.png", FILE_BASE_URL + w_strDir + w_strStem + "_480_rgb.mp4",
					FILE_BASE_URL + w_strDir + w_strStem + "_240.mp4"});
		}
	}

	private void writeFile(String rel, byte[] data) throws IOException {
		File w_f = new File(m_fFiles, rel);
		w_f.getParentFile().mkdirs();
		Files.write(w_f.toPath(), data);
	}

	/** A solid image with a lighter band, encoded as "png" or "jpg". */
	private static byte[] image(int w, int h, Color color, String format) {
		BufferedImage w_img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D w_g = w_img.createGraphics();
		w_g.setColor(color);
		w_g.fillRect(0, 0, w, h);
		w_g.setColor(color.brighter());
		w_g.fillRect(0, h / 3, w, h / 3);
		w_g.dispose();
		ByteArrayOutputStream w_out = new ByteArrayOutputStream();
		try {
			ImageIO.write(w_img, format, w_out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return w_out.toByteArray();
	}

	/**
	 * An effect clip in the movie format of the video stand-in (ShadowVideoEncoder), as the app's
	 * video library reads it: 1.5 s of a colour that the label picks.
	 */
	private static byte[] mp4(String label) throws IOException {
		File w_f = File.createTempFile("clip", ".mp4");
		ShadowVideoEncoder.writeMovie(w_f.getPath(), 480, 480, 1500, 0xFF000000 | label.hashCode());
		byte[] w_data = Files.readAllBytes(w_f.toPath());
		w_f.delete();
		return w_data;
	}

	/** Copies an uploaded file into files/<dir>/<name>.<ext of the upload> and returns its URL. */
	private String store(File src, String dir, String name, String defExt) throws IOException {
		String w_strExt = src.getName().matches(".*\\.[A-Za-z0-9]{1,5}") ? src.getName().replaceAll(".*\\.", "").toLowerCase() : defExt;
		File w_fDst = new File(m_fFiles, dir + "/" + name + "." + w_strExt);
		w_fDst.getParentFile().mkdirs();
		Files.copy(src.toPath(), w_fDst.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return FILE_BASE_URL + dir + "/" + w_fDst.getName();
	}

	// ---------------------------------------------------------------- reply helpers

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** A field: tabs become spaces, an absent value becomes "-". */
	private static String clean(String s) {
		if (s == null)
			return "-";
		String w_str = s.replace('\t', ' ');
		return w_str.trim().isEmpty() ? "-" : w_str;
	}

	/** Fields joined by "\t". */
	private static String f(Object... fields) {
		StringBuilder w_sb = new StringBuilder();
		for (Object w_o : fields)
			w_sb.append(w_sb.length() == 0 ? "" : "\t").append(clean(w_o == null ? null : String.valueOf(w_o)));
		return w_sb.toString();
	}

	/** Records joined by "\t\t"; none gives "\t\t". */
	private static String rec(List<String> records) {
		return records.isEmpty() ? "\t\t" : String.join("\t\t", records);
	}

	private static String sec(Object... sections) {
		StringBuilder w_sb = new StringBuilder();
		for (Object w_o : sections)
			w_sb.append(w_sb.length() == 0 ? "" : "\t\t\t").append(w_o);
		return w_sb.toString();
	}

	private static String paged(String act, List<String> rows, Map<String, String> p) {
		int w_nTotal = Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		int w_nPage = Math.min(w_nTotal, Math.max(1, num(p.get("page_no"), 1)));
		List<String> w_rows = rows.subList(Math.min(rows.size(), (w_nPage - 1) * PAGE_SIZE), Math.min(rows.size(), w_nPage * PAGE_SIZE));
		return sec(act, "0", w_nPage + "\t\t" + w_nTotal, rec(w_rows));
	}

	private static int num(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	private static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	private String nextId(String prefix) {
		return prefix + (++m_nSeq);
	}

	// ---------------------------------------------------------------- state helpers

	private String relation(User me, User other) {
		if (me.friends.containsKey(other.hid)) return "1";
		if (m_setRequests.contains(me.hid + ">" + other.hid)) return "2";
		if (m_setRequests.contains(other.hid + ">" + me.hid)) return "3";
		return "0";
	}

	/** The 1:1 room of two users, made on first use. */
	private Room pairRoom(User a, User b) {
		String w_strKey = a.hid.compareTo(b.hid) < 0 ? a.hid + "|" + b.hid : b.hid + "|" + a.hid;
		Room w_room = m_mapPairRooms.get(w_strKey);
		if (w_room == null) {
			w_room = newRoom("1", Arrays.asList(a.hid, b.hid));
			m_mapPairRooms.put(w_strKey, w_room);
		}
		return w_room;
	}

	private Room newRoom(String type, List<String> members) {
		Room w_room = new Room();
		w_room.id = ++m_nSeq;
		w_room.type = type;
		w_room.created = now();
		w_room.members.addAll(members);
		m_mapRooms.put(w_room.id, w_room);
		return w_room;
	}

	private Room room(Map<String, String> p, User me) {
		Room w_room = m_mapRooms.get(num(p.get("cr_id"), -1));
		return w_room != null && w_room.members.contains(me.hid) ? w_room : null;
	}

	private List<User> others(Room room, User me) {
		List<User> w_list = new ArrayList<>();
		for (String w_strHid : room.members)
			if (!w_strHid.equals(me.hid) && m_mapUsers.containsKey(w_strHid))
				w_list.add(m_mapUsers.get(w_strHid));
		return w_list;
	}

	private String roomName(Room room, User me) {
		StringBuilder w_sb = new StringBuilder();
		for (User w_u : others(room, me))
			w_sb.append(w_sb.length() == 0 ? "" : ", ").append(w_u.userId);
		return w_sb.toString();
	}

	private int unread(User me, Room room) {
		int w_n = 0;
		for (Msg w_msg : room.msgs)
			if (w_msg.unread.contains(me.hid))
				w_n++;
		return w_n;
	}

	private int totalUnread(User me) {
		int w_n = 0;
		for (Room w_room : m_mapRooms.values())
			if (w_room.members.contains(me.hid))
				w_n += unread(me, w_room);
		return w_n;
	}

	private int countMedia(String owner) {
		int w_n = 0;
		for (Media w_m : m_mapMedia.values())
			if (w_m.owner.equals(owner) && w_m.type.equals("1"))
				w_n++;
		return w_n;
	}

	private static void poll(User to, Object crId, User from, String content, int type, Object status) {
		to.polls.add(new String[] {String.valueOf(crId), from.hid, from.userId, content, from.avatar, String.valueOf(type), String.valueOf(status)});
	}

	private String msgRow(Msg m, User me) {
		User w_sender = m_mapUsers.get(m.sender);
		String w_strName = w_sender != null ? w_sender.userId : null, w_strAvatar = w_sender != null ? w_sender.avatar : null;
		return f(m.id, w_strName, m.body, m.created, m.type, m.info, m.sender.equals(me.hid) ? "s" : "r", m.sender,
				w_strAvatar, m.type.equals("1") ? "0" : "1", m.font, "0");
	}

	private String userRow(User me, User o) {
		return f(o.hid, o.userId, relation(me, o), o.avatar);
	}

	private void makeFriend(User me, User o) {
		if (!me.friends.containsKey(o.hid))
			me.friends.put(o.hid, false);
		pairRoom(me, o);
	}

	// ---------------------------------------------------------------- ACTs

	/**
	 * Answers one API call as the HTTP endpoints do; files are the uploaded parts by name
	 * ("thumb[0]", "data[0]", "info[0]"). Tests may call it directly to act as another user.
	 */
	public synchronized String handle(String act, Map<String, String> params, Map<String, File> files) {
		String w_strReply = answer(act, params, files);
		// the app splits these ACTs' replies into sections, so an error code comes as a section too
		String[] w_arr = w_strReply.split("\t");
		if (w_arr.length == 2 && SECTIONED.contains(w_arr[0]))
			return sec(w_arr[0], w_arr[1]);
		return w_strReply;
	}

	private static final List<String> SECTIONED = Arrays.asList("004", "005", "011", "018", "020", "021", "022",
			"023", "024", "035", "040", "047", "049", "051", "054");

	private String answer(String act, Map<String, String> params, Map<String, File> files) {
		String w_strAct = act == null ? "" : act;
		Map<String, String> p = params == null ? new HashMap<>() : params;
		Map<String, File> w_files = files == null ? new HashMap<>() : files;
		try {
			if (w_strAct.equals("001"))
				return register(p);
			User me = m_mapUsers.get(p.get("hid"));
			if (me == null)
				return w_strAct + "\t100";
			switch (w_strAct) {
			case "044": return status(me, p);
			case "002": return upload(me, p, w_files);
			case "003": case "045": return deleteMedia(w_strAct, me, p);
			case "004": return history(me, p);
			case "005": return mediaInfo(me, p);
			case "009": return accountInfo(me, p, w_files);
			case "011": case "018": case "020": return searchUsers(w_strAct, me, p);
			case "019": return friendSet(me, p);
			case "021": return newMessages(me);
			case "022": return recentRooms(me);
			case "023": case "024": return messages(w_strAct, me, p);
			case "025":
				me.pushToken = p.get("push_token");
				return "025\t0";
			case "031": return createRoom(me, p);
			case "033": case "036": case "050": return roomSet(w_strAct, me, p);
			case "035": return pollItems(me);
			case "043": return openMedia(me, p);
			case "046": return friendRequest(me, p);
			case "047": return requestList(me, p);
			case "048": case "049": return blocks(w_strAct, me, p);
			case "040": case "051": case "052": case "053": case "054": case "055": return effects(w_strAct, me, p);
			default: return w_strAct + "\t1";
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			return w_strAct + "\t98";
		}
	}

	private String register(Map<String, String> p) {
		String w_strUid = p.getOrDefault("uid", "");
		User w_user = null;
		for (User w_u : m_mapUsers.values())
			if (!w_strUid.isEmpty() && w_strUid.equals(w_u.uid))
				w_user = w_u;
		if (w_user == null) {
			w_user = new User();
			w_user.hid = nextId("h");
			w_user.uidHid = nextId("u");
			w_user.uid = w_strUid;
			w_user.userId = "BZ_" + w_user.hid.substring(1);
			w_user.avatar = FILE_BASE_URL + "avatar/default.png";
			m_mapUsers.put(w_user.hid, w_user);
		}
		return f("001", "0", w_user.hid, w_user.uidHid, w_user.userId, w_user.modifiable ? "0" : "1", w_user.avatar,
				w_user.email, w_user.twitter, w_user.facebook, now());
	}

	private String status(User me, Map<String, String> p) {
		if (s_nStatus == 101)
			return f("044", "101", s_strStoreUrl);
		if (s_nStatus != 0)
			return "044\t" + s_nStatus;
		int w_nRequests = 0;
		for (String w_strReq : m_setRequests)
			if (w_strReq.endsWith(">" + me.hid))
				w_nRequests++;
		return f("044", "0", now(), p.get("ver"), totalUnread(me), w_nRequests, me.friends.size());
	}

	private String upload(User me, Map<String, String> p, Map<String, File> files) throws IOException {
		File w_fThumb = files.get("thumb[0]"), w_fData = files.get("data[0]");
		if (w_fData == null || w_fData.length() == 0)
			return "002\t11";
		if (w_fThumb == null || w_fThumb.length() == 0)
			return "002\t12";
		Media w_media = new Media();
		w_media.hid = nextId("v");
		w_media.owner = me.hid;
		w_media.type = "2".equals(p.get("type")) ? "2" : "1";
		w_media.title = p.get("title");
		w_media.effId = p.getOrDefault("eff_id", "0");
		w_media.created = now();
		w_media.url = store(w_fData, "media", w_media.hid, w_media.type.equals("1") ? "mp4" : "jpg");
		w_media.thumbUrl = store(w_fThumb, "thumb", w_media.hid, "jpg");
		w_media.file = new File(m_fFiles, "media/" + w_media.url.replaceAll(".*/", ""));
		w_media.thumb = new File(m_fFiles, "thumb/" + w_media.thumbUrl.replaceAll(".*/", ""));
		m_mapMedia.put(w_media.hid, w_media);
		return f("002", "0", w_media.hid);
	}

	private String deleteMedia(String act, User me, Map<String, String> p) {
		List<Media> w_list = new ArrayList<>();
		if (act.equals("045")) {
			for (Media w_m : m_mapMedia.values())
				if (w_m.owner.equals(me.hid) && w_m.type.equals("1"))
					w_list.add(w_m);
		} else {
			Media w_m = m_mapMedia.get(p.get("v_hid"));
			if (w_m == null || !w_m.owner.equals(me.hid))
				return act + "\t15";
			w_list.add(w_m);
		}
		for (Media w_m : w_list) {
			m_mapMedia.remove(w_m.hid);
			w_m.file.delete();
			w_m.thumb.delete();
		}
		return act + "\t0";
	}

	private String history(User me, Map<String, String> p) {
		List<Media> w_list = new ArrayList<>();
		for (Media w_m : m_mapMedia.values())
			if (w_m.owner.equals(me.hid) && w_m.type.equals("1"))
				w_list.add(w_m);
		Comparator<Media> w_cmp = "2".equals(p.get("type")) ? Comparator.comparingInt((Media m) -> m.plays)
				: Comparator.comparingLong((Media m) -> m.created);
		w_list.sort(w_cmp.reversed());
		List<String> w_rows = new ArrayList<>();
		for (Media w_m : w_list)
			w_rows.add(f(w_m.hid, w_m.created, w_m.title, w_m.likes, w_m.plays, w_m.thumbUrl, w_m.effId));
		return paged("004", w_rows, p);
	}

	private String mediaInfo(User me, Map<String, String> p) {
		Media w_m = m_mapMedia.get(p.get("v_hid"));
		if (w_m == null)
			return sec("005", "15");
		return sec("005", "0", String.join("\t\t", clean(w_m.hid), clean(w_m.title), clean(String.valueOf(w_m.created)),
				clean(w_m.effId), clean(w_m.thumbUrl), clean(w_m.url)));
	}

	private String openMedia(User me, Map<String, String> p) {
		Msg w_msg = m_mapMsgs.get(num(p.get("msg_id"), -1));
		if (w_msg == null || !m_mapRooms.get(w_msg.room).members.contains(me.hid))
			return "043\t51";
		w_msg.unread.remove(me.hid);
		Media w_m = m_mapMedia.get(w_msg.body);
		if (w_m != null && !w_m.owner.equals(me.hid))
			w_m.plays++;
		return f("043", "0", w_msg.body);
	}

	private String accountInfo(User me, Map<String, String> p, Map<String, File> files) throws IOException {
		String w_strType = p.getOrDefault("type", ""), w_strInfo = p.getOrDefault("info", "").trim();
		switch (w_strType) {
		case "1":
			if (!me.modifiable)
				return "009\t21";
			if (w_strInfo.isEmpty() || w_strInfo.contains("\t") || w_strInfo.toUpperCase().startsWith("BZ_"))
				return "009\t1";
			for (User w_u : m_mapUsers.values())
				if (w_u != me && w_u.userId.equalsIgnoreCase(w_strInfo))
					return "009\t43";
			me.userId = w_strInfo;
			me.modifiable = false;
			break;
		case "2":
			File w_f = files.get("info[0]");
			if (w_f == null || w_f.length() == 0)
				return "009\t1";
			me.avatar = store(w_f, "avatar", me.hid + "_" + (++m_nSeq), "png");
			break;
		case "3": me.email = w_strInfo.isEmpty() ? null : w_strInfo; break;
		case "4": me.twitter = w_strInfo.isEmpty() ? null : w_strInfo; break;
		case "5": me.facebook = w_strInfo.isEmpty() ? null : w_strInfo; break;
		default: return "009\t1";
		}
		return "009\t0";
	}

	private String searchUsers(String act, User me, Map<String, String> p) {
		List<String> w_rows = new ArrayList<>();
		String w_strKey = p.getOrDefault(act.equals("018") ? "nick" : "keyword", "").trim().toLowerCase();
		Set<String> w_setIds = new HashSet<>();
		if (act.equals("020"))
			for (String w_str : p.getOrDefault("id_arr", "").split("\t"))
				if (!w_str.trim().isEmpty())
					w_setIds.add(w_str.trim().toLowerCase());
		Iterable<String> w_hids = act.equals("011") ? me.friends.keySet() : m_mapUsers.keySet();
		for (String w_strHid : w_hids) {
			User o = m_mapUsers.get(w_strHid);
			if (o == null || o == me)
				continue;
			String w_strName = o.userId.toLowerCase();
			switch (act) {
			case "011":
				if (me.blocks.contains(o.hid) || !w_strName.contains(w_strKey))
					continue;
				Room w_room = pairRoom(me, o);
				int w_nFlags = (me.friends.get(o.hid) ? 2 : 0) + (w_room.notifyOff.contains(me.hid) ? 1 : 0);
				w_rows.add(f(o.hid, o.userId, relation(me, o), w_nFlags, o.avatar, w_room.id));
				break;
			case "018":
				if (w_strName.equals(w_strKey))
					w_rows.add(userRow(me, o));
				break;
			default:
				String w_strSns = "1".equals(p.get("type")) ? o.twitter : o.facebook;
				if (w_strSns != null && w_setIds.contains(w_strSns.toLowerCase()))
					w_rows.add(f(o.hid, o.userId, relation(me, o), o.avatar, w_strSns));
			}
		}
		if (act.equals("011"))
			return paged(act, w_rows, p);
		return sec(act, "0", w_rows.size(), rec(w_rows));
	}

	private String friendSet(User me, Map<String, String> p) {
		User o = m_mapUsers.get(p.get("friend_hid"));
		if (o == null || o == me)
			return "019\t19";
		if (me.friends.containsKey(o.hid))
			return "019\t23";
		m_setRequests.remove(o.hid + ">" + me.hid);
		makeFriend(me, o);
		Room w_room = pairRoom(me, o);
		if (!o.blocks.contains(me.hid))
			poll(o, w_room.id, me, me.userId, 10, 0);
		return f("019", "0", o.hid, w_room.id);
	}

	private String friendRequest(User me, Map<String, String> p) {
		User o = m_mapUsers.get(p.get("freq_hid"));
		if (o == null || o == me)
			return "046\t19";
		String w_strMine = me.hid + ">" + o.hid, w_strTheirs = o.hid + ">" + me.hid;
		switch (p.getOrDefault("op", "")) {
		case "1":
			if (me.friends.containsKey(o.hid))
				return "046\t23";
			if (!m_setRequests.contains(w_strTheirs)) {
				if (m_setRequests.add(w_strMine) && !o.blocks.contains(me.hid))
					poll(o, 0, me, me.userId, 9, 0);
				return "046\t0";
			}
			// o had asked me already: sending one back accepts it
		case "3":
			if (!m_setRequests.remove(w_strTheirs))
				return "046\t22";
			makeFriend(me, o);
			makeFriend(o, me);
			poll(o, pairRoom(me, o).id, me, me.userId, 7, 0);
			return "046\t0";
		case "2":
			m_setRequests.remove(w_strMine);
			return "046\t0";
		case "4":
			if (!m_setRequests.remove(w_strTheirs))
				return "046\t22";
			poll(o, 0, me, me.userId, 8, 0);
			return "046\t0";
		default:
			return "046\t1";
		}
	}

	private String requestList(User me, Map<String, String> p) {
		boolean w_bSent = !"2".equals(p.get("op"));
		List<String> w_rows = new ArrayList<>();
		for (String w_strReq : m_setRequests) {
			String[] w_ab = w_strReq.split(">");
			User o = m_mapUsers.get(w_bSent ? w_ab[1] : w_ab[0]);
			if (o != null && (w_bSent ? w_ab[0] : w_ab[1]).equals(me.hid) && !me.blocks.contains(o.hid))
				w_rows.add(userRow(me, o));
		}
		return sec("047", "0", w_rows.size(), rec(w_rows));
	}

	private String blocks(String act, User me, Map<String, String> p) {
		List<String> w_rows = new ArrayList<>();
		if (act.equals("049")) {
			for (String w_strHid : me.blocks) {
				User o = m_mapUsers.get(w_strHid);
				if (o != null)
					w_rows.add(f(o.hid, o.userId, o.avatar));
			}
			return sec("049", "0", w_rows.size(), rec(w_rows));
		}
		String w_strOp = p.getOrDefault("op", "");
		List<User> w_users = new ArrayList<>();
		for (String w_strHid : p.getOrDefault("freq_hid", "").split("\t"))
			if (m_mapUsers.containsKey(w_strHid.trim()) && !w_strHid.trim().equals(me.hid))
				w_users.add(m_mapUsers.get(w_strHid.trim()));
		if (w_users.isEmpty())
			return "048\t19";
		if (!w_strOp.matches("[123]"))
			return "048\t1";
		for (User o : w_users) {
			if (w_strOp.equals("1")) {
				me.blocks.add(o.hid);
				Room w_room = pairRoom(me, o);
				for (Msg w_msg : w_room.msgs)
					w_msg.unread.remove(me.hid);
			} else {
				me.blocks.remove(o.hid);
				if (w_strOp.equals("3"))
					me.friends.remove(o.hid);
			}
		}
		return "048\t0";
	}

	private String newMessages(User me) {
		List<String> w_rows = new ArrayList<>();
		int w_nTotal = 0;
		for (Room w_room : m_mapRooms.values()) {
			int w_n = w_room.members.contains(me.hid) ? unread(me, w_room) : 0;
			if (w_n > 0) {
				w_nTotal += w_n;
				w_rows.add(f(w_room.id, w_n));
			}
		}
		if (w_rows.isEmpty())
			return sec("021", "0", "0", "0");
		return sec("021", "0", w_nTotal, w_rows.size(), rec(w_rows));
	}

	private boolean visible(Room room, User me) {
		List<User> w_others = others(room, me);
		if (w_others.isEmpty() || (room.msgs.isEmpty() && room.type.equals("1")))
			return false;
		if (room.type.equals("1") && me.blocks.contains(w_others.get(0).hid))
			return false;
		Integer w_nHidden = room.hiddenUpTo.get(me.hid);
		return w_nHidden == null || (!room.msgs.isEmpty() && room.msgs.get(room.msgs.size() - 1).id > w_nHidden);
	}

	private long lastTime(Room room) {
		return room.msgs.isEmpty() ? room.created : room.msgs.get(room.msgs.size() - 1).created;
	}

	private String recentRooms(User me) {
		List<Room> w_list = new ArrayList<>();
		for (Room w_room : m_mapRooms.values())
			if (w_room.members.contains(me.hid) && visible(w_room, me))
				w_list.add(w_room);
		if (w_list.isEmpty())
			return sec("022", "0", now(), "0");
		w_list.sort(Comparator.comparingLong(this::lastTime).reversed());
		List<String> w_rows = new ArrayList<>(), w_mems = new ArrayList<>();
		for (Room w_room : w_list) {
			Msg w_last = w_room.msgs.isEmpty() ? null : w_room.msgs.get(w_room.msgs.size() - 1);
			w_rows.add(f(w_room.type, w_room.id, roomName(w_room, me), w_room.members.size(), w_room.created,
					w_last == null ? null : w_last.body, lastTime(w_room), w_last == null ? "0" : w_last.type,
					w_last == null ? null : (w_last.sender.equals(me.hid) ? "s" : "r"), w_room.notifyOff.contains(me.hid) ? "1" : "0"));
			List<String> w_members = new ArrayList<>();
			for (User o : others(w_room, me))
				w_members.add(clean(o.userId).replace(":::", ":") + ":::" + o.hid + ":::" + clean(o.avatar));
			w_mems.add(String.join("\t", w_members));
		}
		return sec("022", "0", now(), w_rows.size(), rec(w_rows), String.join("\t\t", w_mems));
	}

	private String messages(String act, User me, Map<String, String> p) {
		Room w_room = room(p, me);
		if (w_room == null)
			return act + "\t40";
		List<String> w_rows = new ArrayList<>();
		if (act.equals("023")) {
			int w_nAfter = num(p.get("req_id"), 0), w_nLimit = num(p.get("limit"), 0);
			List<Msg> w_msgs = new ArrayList<>();
			for (Msg w_msg : w_room.msgs)
				if (w_msg.id > w_nAfter && (!w_msg.handed.contains(me.hid) || (!w_msg.type.equals("1") && w_msg.unread.contains(me.hid))))
					w_msgs.add(w_msg);
			if (w_nLimit > 0 && w_msgs.size() > w_nLimit)
				w_msgs = w_msgs.subList(w_msgs.size() - w_nLimit, w_msgs.size());
			for (Msg w_msg : w_msgs) {
				if (w_msg.type.equals("1"))
					w_msg.unread.remove(me.hid);
				w_msg.handed.add(me.hid);
				w_rows.add(msgRow(w_msg, me));
			}
			return sec("023", "0", now(), w_rows.size(), rec(w_rows));
		}
		Msg w_msg = new Msg();
		w_msg.type = p.getOrDefault("type", "1");
		w_msg.body = p.getOrDefault("body", "").trim();
		if (w_msg.body.isEmpty() || !w_msg.type.matches("[125]"))
			return "024\t1";
		if (!w_msg.type.equals("1")) {
			Media w_m = m_mapMedia.get(w_msg.body);
			if (w_m == null)
				return "024\t15";
			w_msg.info = w_m.thumbUrl;
		}
		w_msg.id = ++m_nSeq;
		w_msg.room = w_room.id;
		w_msg.sender = me.hid;
		w_msg.font = w_msg.type.equals("1") ? String.valueOf(Math.min(4, Math.max(1, num(p.get("font_sz"), 1)))) : "1";
		w_msg.created = now();
		for (User o : others(w_room, me)) {
			if (o.blocks.contains(me.hid))
				continue;
			w_msg.unread.add(o.hid);
			o.pollRooms.add(w_room.id);
		}
		w_room.msgs.add(w_msg);
		w_msg.handed.add(me.hid);
		m_mapMsgs.put(w_msg.id, w_msg);
		if (!w_msg.type.equals("1"))
			poll(me, w_room.id, me, w_msg.body, 6, 1);
		return sec("024", "0", now(), "1", msgRow(w_msg, me));
	}

	private String createRoom(User me, Map<String, String> p) {
		List<String> w_members = new ArrayList<>();
		w_members.add(me.hid);
		for (String w_strHid : p.getOrDefault("users", "").split("\t"))
			if (m_mapUsers.containsKey(w_strHid.trim()) && !w_members.contains(w_strHid.trim()))
				w_members.add(w_strHid.trim());
		if (w_members.size() < 2)
			return "031\t1";
		Room w_room = w_members.size() == 2 ? pairRoom(me, m_mapUsers.get(w_members.get(1))) : newRoom("2", w_members);
		if (w_room.type.equals("2"))
			for (User o : others(w_room, me))
				poll(o, w_room.id, me, roomName(w_room, o), 5, w_room.members.size());
		return f("031", "0", w_room.id, w_room.members.size());
	}

	private String roomSet(String act, User me, Map<String, String> p) {
		Room w_room = room(p, me);
		if (w_room == null)
			return act + "\t40";
		if (act.equals("036")) {
			// flag is the room's new notify state, as MessengerActivity sends it: "0" off, "1" on
			if ("0".equals(p.get("flag")))
				w_room.notifyOff.add(me.hid);
			else
				w_room.notifyOff.remove(me.hid);
		} else if (act.equals("033") && w_room.type.equals("2")) {
			w_room.members.remove(me.hid);
			for (Msg w_msg : w_room.msgs)
				w_msg.unread.remove(me.hid);
			for (User o : others(w_room, me))
				poll(o, w_room.id, me, me.userId, 4, w_room.members.size());
		} else {
			w_room.hiddenUpTo.put(me.hid, w_room.msgs.isEmpty() ? 0 : w_room.msgs.get(w_room.msgs.size() - 1).id);
			for (Msg w_msg : w_room.msgs)
				w_msg.unread.remove(me.hid);
		}
		return act + "\t0";
	}

	private String pollItems(User me) {
		List<String> w_rows = new ArrayList<>();
		for (Integer w_nRoom : me.pollRooms) {
			Room w_room = m_mapRooms.get(w_nRoom);
			int w_n = w_room == null || !w_room.members.contains(me.hid) ? 0 : unread(me, w_room);
			if (w_n == 0 || w_room.notifyOff.contains(me.hid))
				continue;
			Msg w_last = w_room.msgs.get(w_room.msgs.size() - 1);
			User w_sender = m_mapUsers.get(w_last.sender);
			w_rows.add(f(w_room.id, roomName(w_room, me), w_sender.userId, w_last.body, w_sender.avatar, "1", w_n));
		}
		for (String[] w_item : me.polls)
			w_rows.add(f((Object[]) w_item));
		me.pollRooms.clear();
		me.polls.clear();
		if (w_rows.isEmpty())
			return sec("035", "0", totalUnread(me), "0");
		return sec("035", "0", totalUnread(me), w_rows.size(), rec(w_rows));
	}

	private String effects(String act, User me, Map<String, String> p) {
		List<String> w_rows = new ArrayList<>();
		String[] w_eff = m_mapEffects.get(p.getOrDefault("eff_id", ""));
		switch (act) {
		case "040":
			for (String[] w_def : DEFAULT_EFFECTS)
				w_rows.add(f(w_def[0], "1", "0", FILE_BASE_URL + "effect/default/" + w_def[0] + ".zip", "1", "0"));
			return sec("040", "0", w_rows.size(), rec(w_rows));
		case "051":
			String w_strKey = p.getOrDefault("keyword", "").trim().toLowerCase();
			for (String[] w_e : m_mapEffects.values())
				if (w_e[1].toLowerCase().contains(w_strKey))
					w_rows.add(f(w_e[0], w_e[1], w_e[2], me.effects.contains(w_e[0]) ? "1" : "0"));
			return sec("051", "0", w_rows.size(), rec(w_rows));
		case "054":
			for (String w_strId : me.effects)
				w_rows.add(f((Object[]) m_mapEffects.get(w_strId)));
			return w_rows.isEmpty() ? "054\t55" : sec("054", "0", w_rows.size(), rec(w_rows));
		default:
			if (w_eff == null)
				return act + "\t1";
			if (act.equals("052"))
				return f("052", "0", w_eff[0], w_eff[1], w_eff[2], w_eff[3], w_eff[4], w_eff[5]);
			if (act.equals("053"))
				me.effects.add(w_eff[0]);
			else
				me.effects.remove(w_eff[0]);
			return act + "\t0";
		}
	}
}
