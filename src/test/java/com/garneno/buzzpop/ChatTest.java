package com.garneno.buzzpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.MessageDialog;
import com.garneno.buzzpop.common.SharedPreferencesMgr;
import com.garneno.buzzpop.dataclass.AppData;
import com.garneno.buzzpop.standin.Device;
import com.garneno.buzzpop.standin.ShadowVideoEncoder;
import com.garneno.emojicon.EmojiconTextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowDialog;

/** The chat: history, text, emoji, media messages and the room menu. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest extends AppTestBase {
	private String m_strMe;
	private String m_strOther;
	private String m_strRoom;

	/** Home, and a new user who is my friend, with our 1:1 room. */
	private HomeActivity befriend() {
		HomeActivity home = startHome();
		m_strMe = AppData.getInstance().hid;
		m_strOther = registerOtherUser("chat-" + System.nanoTime())[2];
		server.handle("046", params("hid", m_strOther, "freq_hid", m_strMe, "op", "1"), null);
		server.handle("046", params("hid", m_strMe, "freq_hid", m_strOther, "op", "3"), null);
		m_strRoom = server.handle("031", params("hid", m_strOther, "users", m_strMe, "user_cnt", "1"), null).split("\t")[2];
		return home;
	}

	/** Opens a room with the extras that the friends tab of MessageMainActivity gives. */
	private MessengerActivity open(HomeActivity home, String title, String room, String hids) {
		home.startActivity(new Intent(home, MessengerActivity.class).putExtra("chat_title", title)
				.putExtra("chatroom_id", room).putExtra("chattingroom_hids", hids));
		MessengerActivity chat = waitFor(MessengerActivity.class);
		device.until(() -> !chat.getMessageItemList().isEmpty() || chat.findViewById(R.id.fly_messenger_progressbar).getVisibility() != View.VISIBLE, 5000);
		device.run(300);
		return chat;
	}

	private String send(String hid, String type, String body) {
		return server.handle("024", params("hid", hid, "cr_id", m_strRoom, "type", type, "body", body, "font_sz", "3"), null);
	}

	/** A user's upload of a photo (type 2) or a 2 s video (type 1), as their phone sends it; returns the media hid. */
	private String upload(String hid, String type) throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "up" + System.nanoTime());
		dir.mkdirs();
		Map<String, File> files = new HashMap<>();
		files.put("thumb[0]", png(new File(dir, "t.png"), 0xff3366cc));
		File data = new File(dir, type.equals("1") ? "v.mp4" : "p.png");
		if (type.equals("1"))
			ShadowVideoEncoder.writeMovie(data.getPath(), 64, 64, 2000, 0xffcc3333);
		else
			png(data, 0xff33cc66);
		files.put("data[0]", data);
		return server.handle("002", params("hid", hid, "type", type, "title", "t", "eff_id", "0"), files).split("\t")[2];
	}

	private static File png(File f, int argb) throws Exception {
		BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		for (int i = 0; i < 32 * 32; i++)
			img.setRGB(i % 32, i / 32, argb);
		ImageIO.write(img, "png", f);
		return f;
	}

	/** The messages of the room that the other user's phone has been handed (023), by id, last one last. */
	private final Map<String, String> m_mapOtherSaw = new LinkedHashMap<>();

	private String[] otherSees() {
		String[] sec = server.handle("023", params("hid", m_strOther, "cr_id", m_strRoom, "req_id", "0", "limit", "0"), null).split("\t\t\t");
		for (String msg : sec[sec.length - 1].split("\t\t"))
			m_mapOtherSaw.put(msg.split("\t")[0], msg);
		return m_mapOtherSaw.values().toArray(new String[0]);
	}

	/** The row view of a list position (the list lays out its visible rows). */
	private static View row(MessengerActivity chat, int pos) {
		ListView lv = chat.findViewById(R.id.lv_messenger_messages);
		lv.setSelection(pos);
		shadowOf(Looper.getMainLooper()).idle();
		return lv.getChildAt(pos - lv.getFirstVisiblePosition());
	}

	private void click(View v, int id) {
		v.findViewById(id).performClick();
		device.run(300);
	}

	private static void touch(View v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	@Test
	public void textChat() {
		HomeActivity home = befriend();
		send(m_strOther, "1", "Hi /s001");
		MessengerActivity chat = open(home, "Friend", m_strRoom, m_strOther);
		assertTrue(Device.visibleTexts(chat.getWindow().getDecorView()).contains("Hi /s001"));
		EmojiconTextView text = row(chat, 0).findViewById(R.id.etv_messenger_listcell_message);
		ImageSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class);
		assertEquals(1, spans.length);
		assertEquals(R.drawable.emojicon_001, shadowOf(spans[0].getDrawable()).getCreatedFromResId());

		TextView edit = chat.findViewById(R.id.edt_messenger_message);
		edit.setText("Hello /s002");
		click(chat.getWindow().getDecorView(), R.id.iv_messenger_send);
		assertTrue(device.until(() -> otherSees().length == 1, 5000));
		assertTrue(otherSees()[0].matches("\\d+\tBZ_\\w+\tHello /s002\t\\d+\t1\t-\tr\t" + m_strMe + "\t.*\t2\t0"));

		// Typing (a touch on the box), then a long press on send grows the font label until release;
		// the size follows the time held.
		touch(edit, MotionEvent.ACTION_UP);
		edit.setText("Big");
		View sendBtn = chat.findViewById(R.id.iv_messenger_send);
		sendBtn.performLongClick();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.rly_messenger_fontlabel).getVisibility());
		device.run(1500);
		touch(sendBtn, MotionEvent.ACTION_UP);
		assertTrue(device.until(() -> otherSees().length == 2, 5000));
		String font = otherSees()[1].split("\t")[10];
		assertTrue(font, font.matches("[34]"));
		device.run(500);
		assertEquals(3, chat.getMessageItemList().size());
		assertEquals(font, chat.getMessageItemList().get(2).font_sz);
	}

	@Test
	public void messagesKeepArrivingAfterHome() {
		HomeActivity home = befriend();
		MessengerActivity chat = open(home, "Friend", m_strRoom, m_strOther);
		ActivityController<? extends Activity> top = device.stack.get(device.stack.size() - 1);
		top.pause().stop();
		device.run(500);
		top.restart().start().resume();
		device.run(2000);
		send(m_strOther, "1", "after home");
		assertTrue(device.until(() -> Device.visibleTexts(chat.getWindow().getDecorView()).contains("after home"), 10000));
	}

	@Test
	public void historyVideo() throws Exception {
		HomeActivity home = befriend();
		upload(m_strMe, "1");
		upload(m_strMe, "1");
		MessengerActivity chat = open(home, "Friend", m_strRoom, m_strOther);
		click(chat.getWindow().getDecorView(), R.id.iv_messenger_keypad);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.lly_messenger_grid).getVisibility());
		click(chat.getWindow().getDecorView(), R.id.lly_messenger_history);

		MessageVideoHistoryActivity history = waitFor(MessageVideoHistoryActivity.class);
		ListView lv = history.findViewById(R.id.lv_messagevideohistory);
		assertTrue(device.until(() -> lv.getChildCount() == 2, 5000));
		lv.performItemClick(lv.getChildAt(1), 1, 1);

		MessageVideoSendActivity preview = waitFor(MessageVideoSendActivity.class);
		String video = preview.getIntent().getStringExtra("media_hid");
		View play = preview.findViewById(R.id.iv_messagevideosend_play);
		assertTrue(device.until(() -> play.getVisibility() == View.VISIBLE && play.isEnabled(), 10000));
		device.run(500);
		assertEquals("2.00", ((TextView) preview.findViewById(R.id.tv_messagevideosend_time)).getText().toString());
		play.performClick();
		device.run(300);
		assertTrue(((android.widget.VideoView) preview.findViewById(R.id.videoview_messagevideosend)).isPlaying());
		click(preview.getWindow().getDecorView(), R.id.btn_messagevideosend_send);

		assertTrue(device.until(() -> device.top() == chat && otherSees().length == 1, 10000));
		assertTrue(otherSees()[0].contains("\t" + video + "\t"));
		assertEquals("2", otherSees()[0].split("\t")[4]);
		device.run(500);
		assertEquals(video, chat.getMessageItemList().get(0).body);
		assertTrue(chat.getMessageItemList().get(0).finish_send);
	}

	/** A photo in the phone's gallery: its MediaStore row (bucket 77 in DCIM) and its file. */
	private static void galleryPhoto(String name) throws Exception {
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		v.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
		v.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera");
		v.put(MediaStore.MediaColumns.SIZE, 100);
		v.put(MediaStore.Images.ImageColumns.BUCKET_ID, 77);
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] {"_data"}, null, null, null)) {
			c.moveToFirst();
			File f = new File(c.getString(0));
			f.getParentFile().mkdirs();
			png(f, 0xffee8800);
		}
	}

	@Test
	public void galleryPhoto() throws Exception {
		Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
		galleryPhoto("a.png");
		galleryPhoto("b.png");
		HomeActivity home = befriend();
		MessengerActivity chat = open(home, "Friend", m_strRoom, m_strOther);
		click(chat.getWindow().getDecorView(), R.id.iv_messenger_keypad);
		click(chat.getWindow().getDecorView(), R.id.lly_messenger_gallery);

		AlbumActivity album = waitFor(AlbumActivity.class);
		ListView albums = album.findViewById(R.id.lv_albums);
		assertTrue(device.until(() -> albums.getChildCount() > 0, 5000));
		albums.performItemClick(albums.getChildAt(albums.getChildCount() - 1), albums.getChildCount() - 1, 0);

		CameraRollActivity roll = waitFor(CameraRollActivity.class);
		android.widget.GridView grid = roll.findViewById(R.id.grid_cameraroll_image_thumbnails);
		assertTrue(device.until(() -> grid.getChildCount() == 2, 5000));
		assertEquals("2" + roll.getString(R.string.ROLL_PICTURE_COUNT_LABEL), ((TextView) roll.findViewById(R.id.tv_cameraroll_count)).getText().toString());
		grid.performItemClick(grid.getChildAt(1), 1, 1);

		PhotoVerifyActivity verify = waitFor(PhotoVerifyActivity.class);
		click(verify.getWindow().getDecorView(), R.id.btn_verify_send);

		assertTrue(device.until(() -> device.top() == chat && otherSees().length == 1, 10000));
		String[] msg = otherSees()[0].split("\t");
		assertEquals("5", msg[4]);
		assertTrue(server.handle("005", params("hid", m_strOther, "v_hid", msg[2]), null).startsWith("005\t\t\t0"));
		device.run(500);
		assertEquals(msg[2], chat.getMessageItemList().get(0).body);
	}

	/** The next intent that left the app (the others are the app's own screens). */
	private static Intent nextOutsideIntent() {
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			if (i.getComponent() == null)
				return i;
		return null;
	}

	@Test
	public void openVideoAndReport() throws Exception {
		HomeActivity home = befriend();
		String video = upload(m_strOther, "1");
		send(m_strOther, "2", video);
		MessengerActivity chat = open(home, "Friend", m_strRoom, m_strOther);
		assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.lly_messenger_listcell_play).getVisibility());
		click(row(chat, 0), R.id.fly_messenger_listcell_thumbImage);

		VideoPlayerActivity player = waitFor(VideoPlayerActivity.class);
		android.widget.VideoView view = player.findViewById(R.id.videoview_videoplayer);
		assertTrue(device.until(view::isPlaying, 10000));
		assertTrue(new File(Constant.FILE_DOWNLOAD_VIDEO_DIRECTORY, video + "_Bomb.mp4").length() > 0);
		// opened: the message is read (043)
		assertTrue(device.until(() -> server.handle("021", params("hid", m_strMe), null).equals("021\t\t\t0\t\t\t0\t\t\t0"), 5000));

		click(player.getWindow().getDecorView(), R.id.iv_videoplayer_report_violation);
		ReportViolationDialogActivity report = waitFor(ReportViolationDialogActivity.class);
		nextOutsideIntent();
		click(report.getWindow().getDecorView(), R.id.btn_reportviolationdlg_report_violation);
		Intent mail = nextOutsideIntent().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(report.getString(R.string.MESSAGE_VIDEO_REPORT_VIOLATION), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(report.getString(R.string.MESSAGE_REPORT_VIDEO_HID) + video));
		click(report.getWindow().getDecorView(), R.id.btn_reportviolationdlg_cancel);
		assertTrue(device.until(() -> device.top() == player, 5000));

		// a received video is seen once: closing the player drops it from the chat
		click(player.getWindow().getDecorView(), R.id.iv_videoplayer_back);
		assertTrue(device.until(() -> device.top() == chat, 5000));
		assertEquals(0, chat.getMessageItemList().size());
	}

	@Test
	public void openPhoto() throws Exception {
		HomeActivity home = befriend();
		String photo = upload(m_strOther, "2");
		send(m_strOther, "5", photo);
		MessengerActivity chat = open(home, "Friend", m_strRoom, m_strOther);
		String msgId = chat.getMessageItemList().get(0).id;
		click(row(chat, 0), R.id.fly_messenger_listcell_thumbImage);

		PhotoBrowserActivity browser = waitFor(PhotoBrowserActivity.class);
		File saved = new File(Constant.FILE_DOWNLOAD_PHOTO_DIRECTORY, photo + "_" + msgId + "_Bomb.png");
		assertTrue(device.until(() -> saved.length() > 0
				&& server.handle("021", params("hid", m_strMe), null).equals("021\t\t\t0\t\t\t0\t\t\t0"), 10000));
		assertTrue(((ImageView) browser.findViewById(R.id.iv_photobrowser_image)).getDrawable() != null);
		// the viewer closes itself after 30 s and the photo leaves the chat
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		device.run(300);
		assertTrue(device.top() == chat);
		assertEquals(0, chat.getMessageItemList().size());
	}

	@Test
	public void cameraPhoto() throws Exception {
		HomeActivity home = befriend();
		MessengerActivity chat = open(home, "Friend", m_strRoom, m_strOther);
		click(chat.getWindow().getDecorView(), R.id.iv_messenger_keypad);
		chat.findViewById(R.id.lly_messenger_camera).performClick();
		// the camera app writes the picture where it was asked to, then the crop app crops it in place
		Intent capture = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		png(new File(out.getPath()), 0xff8844ee);
		shadowOf(chat).receiveResult(capture, android.app.Activity.RESULT_OK, null);
		Intent crop = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(out, crop.getParcelableExtra("output"));
		shadowOf(chat).receiveResult(crop, android.app.Activity.RESULT_OK, null);

		assertTrue(device.until(() -> otherSees().length == 1, 10000));
		assertEquals("5", otherSees()[0].split("\t")[4]);
		assertTrue(device.until(() -> !new File(out.getPath()).exists(), 5000));
	}

	/** Opens the room menu, taps an item and answers its confirm dialog with yes. */
	private void menu(MessengerActivity chat, int item) {
		if (chat.findViewById(R.id.iv_messenger_alpha).getVisibility() != View.VISIBLE)
			click(chat.getWindow().getDecorView(), R.id.iv_messenger_setting);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.iv_messenger_alpha).getVisibility());
		click(chat.getWindow().getDecorView(), item);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlgconfirm_yes).performClick();
		device.run(500);
	}

	@Test
	public void notifyAndBlock() {
		HomeActivity home = befriend();
		MessengerActivity chat = open(home, "Friend", m_strRoom, m_strOther);
		// notifications start on: the item offers to turn them off, then to turn them on again
		assertEquals(chat.getString(R.string.NOTIFICATION_OFF), ((TextView) chat.findViewById(R.id.tv_messenger_notify)).getText().toString());
		menu(chat, R.id.lly_messenger_setting_notify);
		assertTrue(device.until(() -> ((TextView) chat.findViewById(R.id.tv_messenger_notify)).getText().toString()
				.equals(chat.getString(R.string.NOTIFICATION_ON)), 5000));
		// my friend list (011) now flags the room's notifications off
		assertTrue(server.handle("011", params("hid", m_strMe, "keyword", "", "page_no", "1"), null)
				.contains(m_strOther + "\tBZ_" + m_strOther.substring(1) + "\t1\t1\t"));

		menu(chat, R.id.lly_messenger_setting_block);
		assertTrue(device.until(() -> device.top() == home, 5000));
		assertTrue(server.handle("049", params("hid", m_strMe), null).contains(m_strOther));
	}

	@Test
	public void groupRoom() {
		HomeActivity home = befriend();
		String third = registerOtherUser("third-" + System.nanoTime())[2];
		String group = server.handle("031", params("hid", m_strOther, "users", m_strMe + "\t" + third, "user_cnt", "2"), null).split("\t")[2];
		MessengerActivity chat = open(home, "Friend, Third", group, m_strOther + "\t" + third);
		assertEquals(chat.getString(R.string.GROUP_EXIT), ((TextView) chat.findViewById(R.id.tv_messenger_delete)).getText().toString());

		click(chat.getWindow().getDecorView(), R.id.iv_messenger_setting);
		click(chat.getWindow().getDecorView(), R.id.lly_messenger_setting_invitefriend);
		MessageInviteFriendActivity invite = waitFor(MessageInviteFriendActivity.class);
		assertEquals(group, invite.getIntent().getStringExtra("chatroom_id"));
		invite.finish();
		assertTrue(device.until(() -> device.top() == chat, 5000));

		menu(chat, R.id.lly_messenger_setting_block);
		assertTrue(device.until(() -> device.top() == home, 5000));
		assertEquals("023\t\t\t40", server.handle("023", params("hid", m_strMe, "cr_id", group, "req_id", "0", "limit", "0"), null));
	}

	@Test
	public void buzzPopMakesAVideoForTheRoom() {
		HomeActivity home = befriend();
		MessengerActivity chat = open(home, "Friend", m_strRoom, m_strOther);
		click(chat.getWindow().getDecorView(), R.id.iv_messenger_keypad);
		click(chat.getWindow().getDecorView(), R.id.lly_messenger_buzzpop);
		MakeActivity make = waitFor(MakeActivity.class);
		assertEquals(2, make.getIntent().getIntExtra("from_idx", -1));
		assertEquals(m_strRoom, make.getIntent().getStringExtra("chatroom_id"));
		assertEquals(m_strOther, make.getIntent().getStringExtra("chattingroom_hids"));
		assertTrue(chat.isFinishing());
	}

	@Test
	public void textMessagesFadeAndLeave() throws Exception {
		HomeActivity home = befriend();
		send(m_strOther, "1", "first");
		send(m_strOther, "2", upload(m_strOther, "1"));
		send(m_strOther, "1", "second");
		MessengerActivity chat = open(home, "Friend", m_strRoom, m_strOther);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertTrue(row(chat, 0).findViewById(R.id.lly_messenger_listcell).getAlpha() < 0.6f);
		assertEquals(1f, row(chat, 2).findViewById(R.id.lly_messenger_listcell).getAlpha(), 0f);
		// after 100 ticks of 300 ms the first text leaves; the video stays, the next text fades
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		assertEquals(2, chat.getMessageItemList().size());
		assertEquals("2", chat.getMessageItemList().get(0).type);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(row(chat, 1).findViewById(R.id.lly_messenger_listcell).getAlpha() < 1f);
		assertEquals(1f, row(chat, 0).findViewById(R.id.lly_messenger_listcell).getAlpha(), 0f);
		// the server hands each text once: a new text shows with the unopened video, the faded ones stay gone
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(1, chat.getMessageItemList().size());
		send(m_strOther, "1", "third");
		assertTrue(device.until(() -> chat.getMessageItemList().size() > 1, 10000));
		device.run(1000);
		assertEquals("[2, third]", Arrays.toString(chat.getMessageItemList().stream().map(m -> m.type.equals("1") ? m.body : m.type).toArray()));
		click(chat.getWindow().getDecorView(), R.id.iv_messenger_back);
		assertEquals("[2]", Arrays.toString(open(home, "Friend", m_strRoom, m_strOther).getMessageItemList().stream().map(m -> m.type).toArray()));
	}

	/** A message record as 023 sends it (12 fields). */
	private String record(String id, String type, String body) {
		return String.join("\t", id, "BZ_x", body, "1", type, "-", "r", m_strOther, "-", "0", "1", "0");
	}

	/** Rules of the history replies (023): what is listed, and how the unread counters move. */
	@Test
	public void historyRepliesAndUnreadCounts() throws Exception {
		HomeActivity home = befriend();
		send(m_strOther, "1", "one");
		send(m_strOther, "1", "two");
		SharedPreferencesMgr prefs = new SharedPreferencesMgr(home);
		// polling brings the server's count home; then the counters are set apart from it
		assertTrue(device.until(() -> prefs.getIntData("NEWMSG_" + m_strRoom, 0) == 2, 5000));
		device.run(1500);
		prefs.putIntData("NEWMSG_" + m_strRoom, 5);
		prefs.putIntData("NEW_MSG_TOTAL_COUNT", 1);
		MessengerActivity chat = open(home, "Friend", m_strRoom, m_strOther);
		// the first load reads each received text once: the room's count drops by 2, the total stops at 0
		assertEquals(3, prefs.getIntData("NEWMSG_" + m_strRoom, -1));
		assertEquals(0, prefs.getIntData("NEW_MSG_TOTAL_COUNT", -1));

		// later replies add only records not listed yet; a received photo or video stays unread
		String head = "023\t\t\t0\t\t\t1\t\t\t3\t\t\t";
		chat.onParseResponse(head + String.join("\t\t", record(chat.getMessageItemList().get(0).id, "1", "one"),
				record("900001", "1", "three"), record("900002", "5", "v1")));
		assertEquals(4, chat.getMessageItemList().size());
		assertEquals(4, prefs.getIntData("NEWMSG_" + m_strRoom, -1));
		// records without exactly 12 fields are not listed
		chat.onParseResponse(head + "900003\tBZ_x\tbody");
		assertEquals(4, chat.getMessageItemList().size());

		// opened again, the texts read before are not counted twice
		click(chat.getWindow().getDecorView(), R.id.iv_messenger_back);
		open(home, "Friend", m_strRoom, m_strOther);
		assertEquals(4, prefs.getIntData("NEWMSG_" + m_strRoom, -1));
	}

	@Test
	public void emojiCodes() {
		// numeric drawable ids stay as EmojiconData counts them: 675 in a row from 0x7f020067
		assertEquals(0x7f020067, R.drawable.emojicon_001);
		assertEquals(0x7f020067 + 674, R.drawable.emojicon_675);
		EmojiconTextView view = new EmojiconTextView(RuntimeEnvironment.getApplication(), null);
		view.setText("a/s001b/s675c/s676/s000/s1");
		ImageSpan[] spans = ((Spanned) view.getText()).getSpans(0, view.length(), ImageSpan.class);
		assertEquals(2, spans.length);
		assertEquals(1, ((Spanned) view.getText()).getSpanStart(spans[0]));
		assertEquals(12, ((Spanned) view.getText()).getSpanEnd(spans[1]));
		assertEquals(R.drawable.emojicon_675, shadowOf(spans[1].getDrawable()).getCreatedFromResId());
		assertEquals("a/s001b/s675c/s676/s000/s1", view.getText().toString());
	}

	/** A room the server does not know: nothing is listed, and a refused notify change keeps the flag. */
	@Test
	public void refusedRequestsKeepState() {
		HomeActivity home = befriend();
		MessengerActivity chat = open(home, "Nobody", "999999", m_strOther);
		assertEquals(0, chat.getMessageItemList().size());
		menu(chat, R.id.lly_messenger_setting_notify);
		assertTrue(device.until(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog, 5000));
		assertTrue(new SharedPreferencesMgr(chat).getBooleanData("NOTIFY_999999"));
		assertEquals(chat.getString(R.string.NOTIFICATION_OFF), ((TextView) chat.findViewById(R.id.tv_messenger_notify)).getText().toString());
	}
}
