/*
 * Tests the Sent flow from home: videos are uploaded straight to the server with action 002, the
 * history screen is opened, and its rows are compared with the server's own listing from 004;
 * single videos are then opened, played, deleted or resent. The helpers drive the UI through the
 * shared device. openHistory clicks Sent and waits for the list to settle, touchRow sends
 * synthetic taps or swipes, and play records plays on the server through a chat message. Server
 * replies are split on runs of tabs, and the tests depend on fixed field positions in them. Each
 * test calls startHome first, because every helper reads the current user's hid from AppData.
 */
package com.garneno.buzzpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garneno.buzzpop.dataclass.AppData;
import com.garneno.buzzpop.standin.ShadowVideoEncoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Home's Sent button, the history list, one sent video, and resending it to friends. */
public class SentVideosTest extends AppTestBase {

	/** Starts the app as a new user: the device gets an id of its own, so the server makes a new account. */
	/** Uploads a video (ACT 002) as this user's phone does and returns its v_hid. */
	private String upload(String title) throws Exception {
		// Each upload gets its own temporary directory, so the files of repeated uploads never
		// overwrite each other.
		File w_dir = Files.createTempDirectory("up").toFile();
		File w_fMovie = new File(w_dir, "movie.mp4"), w_fThumb = new File(w_dir, "thumb.png");
		// The movie lasts 3000 ms, and oneVideoDownloadsPlaysAndDeletes later expects that same
		// duration from the downloaded copy.
		ShadowVideoEncoder.writeMovie(w_fMovie.getPath(), 320, 240, 3000, 0xFF3366CC);
		ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", w_fThumb);
		Map<String, File> w_files = new HashMap<>();
		w_files.put("data[0]", w_fMovie);
		w_files.put("thumb[0]", w_fThumb);
		// Field 1 of the tab-split reply is the result code ("0" means success), and field 2 is
		// the new video's v_hid.
		String[] w_reply = server.handle("002", params("hid", AppData.getInstance().hid, "title", title, "eff_id", "0", "type", "1"), w_files).split("\t");
		assertEquals("0", w_reply[1]);
		return w_reply[2];
	}

	/** The v_hids of this user's history as the server lists it (004, date order, page 1). */
	private List<String> serverHistory() {
		List<String> w_list = new ArrayList<>();
		// Sections of the reply are split by three tabs, rows by two and fields by one. Section 3
		// holds the rows, and the first field of each row is its v_hid, in the server's date
		// order.
		for (String w_row : server.handle("004", params("hid", AppData.getInstance().hid, "type", "1", "page_no", "1"), null).split("\t\t\t")[3].split("\t\t"))
			w_list.add(w_row.split("\t")[0]);
		return w_list;
	}

	/**
	 * Opens history from home and returns once it shows exactly rows entries; the 200 ms run
	 * afterwards lets row layout and click handlers settle.
	 */
	private VideoHistoryActivity openHistory(HomeActivity home, int rows) {
		home.findViewById(R.id.lly_home_sent).performClick();
		VideoHistoryActivity w_act = waitFor(VideoHistoryActivity.class);
		ListView w_lv = w_act.findViewById(R.id.lv_videohistory);
		// Waits up to 15 s for three things: the adapter count equals rows, at least one row is
		// laid out unless rows is 0 (an empty list never has children), and the progress bar is no
		// longer visible.
		assertTrue("history rows", device.until(() -> w_lv.getCount() == rows && (rows == 0 || w_lv.getChildCount() > 0)
				&& w_act.findViewById(R.id.fly_videohistory_progressbar).getVisibility() != View.VISIBLE, 15000));
		device.run(200);
		return w_act;
	}

	/** Touches a row of a list: dx 0 taps it, otherwise swipes it sideways by dx pixels. */
	private void touchRow(ListView lv, int position, float dx) {
		// getChildAt counts only laid-out rows from the first visible one, so position must be on
		// screen.
		View w_row = lv.getChildAt(position - lv.getFirstVisiblePosition());
		// The touch lands 10 px from the left edge, at the row's vertical middle.
		float w_x = 10, w_y = w_row.getTop() + w_row.getHeight() / 2f;
		long w_t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(w_t, w_t, MotionEvent.ACTION_DOWN, w_x, w_y, 0));
		// A swipe sends four moves 10 ms apart, each a quarter further along. For example, dx -160
		// moves to x -30, -70, -110 and -150, and the up event at 50 ms ends at -150.
		if (dx != 0)
			for (int i = 1; i <= 4; i++)
				lv.dispatchTouchEvent(MotionEvent.obtain(w_t, w_t + 10 * i, MotionEvent.ACTION_MOVE, w_x + dx * i / 4, w_y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(w_t, w_t + 50, MotionEvent.ACTION_UP, w_x + dx, w_y, 0));
		// Gives the list's click or swipe handling time to run before the caller checks its
		// effect.
		device.run(200);
	}

	private static String rowText(ListView lv, int position) {
		View w_row = lv.getChildAt(position - lv.getFirstVisiblePosition());
		return ((TextView) w_row.findViewById(R.id.tv_videohistory_listcell_videoinfo)).getText().toString();
	}

	/**
	 * Two uploads give two rows, and the second row shows a play count of 0.
	 */
	@Test
	public void sentListsUploadedVideosAndOpensOne() throws Exception {
		HomeActivity w_home = startHome();
		upload("first");
		upload("second");
		VideoHistoryActivity w_act = openHistory(w_home, 2);
		ListView w_lv = w_act.findViewById(R.id.lv_videohistory);
		assertTrue(rowText(w_lv, 1), rowText(w_lv, 1).endsWith(w_act.getString(R.string.PLAY_COUNT) + " 0"));
		touchRow(w_lv, 1, 0);
		// Tapping row 1 must open the server's second row, so the app's list keeps the server's
		// order.
		assertEquals(serverHistory().get(1), waitFor(VideoHistoryUploadActivity.class).getIntent().getStringExtra("media_hid"));
	}

	@Test
	public void oneVideoDownloadsPlaysAndDeletes() throws Exception {
		HomeActivity w_home = startHome();
		String w_strHid = upload("one");
		upload("two");
		ListView w_lv = openHistory(w_home, 2).findViewById(R.id.lv_videohistory);
		// The row index comes from the server's order, so the tap opens "one" and not "two".
		touchRow(w_lv, serverHistory().indexOf(w_strHid), 0);
		VideoHistoryUploadActivity w_one = waitFor(VideoHistoryUploadActivity.class);
		// The detail screen downloads the video and its thumbnail as <v_hid>_Bomb.mp4 and
		// <v_hid>_Bomb.png.
		File w_fVideo = new File(com.garneno.buzzpop.common.Constant.FILE_DOWNLOAD_VIDEO_DIRECTORY, w_strHid + "_Bomb.mp4");
		File w_fThumb = new File(w_fVideo.getParent(), w_strHid + "_Bomb.png");
		assertTrue("downloaded", device.until(() -> w_fVideo.length() > 0 && w_fThumb.length() > 0, 15000));
		// The duration survives the round trip: 3000 ms uploaded, 3000 ms downloaded.
		assertEquals(3000, ShadowVideoEncoder.durationMs(w_fVideo.getPath()));
		assertEquals(w_one.getString(R.string.PLAY_COUNT) + " 0", ((TextView) w_one.findViewById(R.id.tv_videohistoryupload_play)).getText().toString());
		w_one.findViewById(R.id.iv_videohistoryupload_play).performClick();
		assertTrue(((android.widget.VideoView) w_one.findViewById(R.id.videoview_videohistoryupload)).isPlaying());
		w_one.findViewById(R.id.iv_videohistoryupload_delete).performClick();
		// Deleting asks for confirmation first; the yes button carries out the delete.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlgconfirm_yes).performClick();
		waitFor(VideoHistoryActivity.class);
		// w_lv is the history list opened earlier; going back to it, the deleted video's row
		// disappears.
		assertTrue("row left", device.until(() -> w_lv.getCount() == 1, 5000));
		assertFalse(serverHistory().contains(w_strHid));
		// The delete removes both the server entry and the local downloaded copy.
		assertFalse(w_fVideo.exists());
	}

	/** Opens the one video of the history and waits for its download. */
	private VideoHistoryUploadActivity openOne(HomeActivity home, String vhid) {
		// Taps row 0, so history must hold exactly one video. Only the thumbnail file is awaited
		// before returning.
		touchRow(openHistory(home, 1).findViewById(R.id.lv_videohistory), 0, 0);
		VideoHistoryUploadActivity w_one = waitFor(VideoHistoryUploadActivity.class);
		File w_fThumb = new File(com.garneno.buzzpop.common.Constant.FILE_DOWNLOAD_VIDEO_DIRECTORY, vhid + "_Bomb.png");
		assertTrue("downloaded", device.until(() -> w_fThumb.length() > 0, 15000));
		return w_one;
	}

	@Test
	public void resendToAFriendSendsTheVideoInTheirRoom() throws Exception {
		HomeActivity w_home = startHome();
		String w_strHid = upload("for a friend");
		// Index 2 of registerOtherUser's result is used as the friend's hid.
		String w_strFriend = registerOtherUser("friend-1")[2];
		// Action 019 makes the user and the friend friends; field 3 of its reply is the room id
		// the resend must reach.
		String w_strRoom = server.handle("019", params("hid", AppData.getInstance().hid, "friend_hid", w_strFriend), null).split("\t")[3];
		openOne(w_home, w_strHid).findViewById(R.id.iv_videohistoryupload_resend).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.iv_dialog_upload_buzzpopt).performClick();
		UploadFriendActivity w_up = waitFor(UploadFriendActivity.class);
		// The BuzzPop choice of the resend dialog opens friend selection with from_idx 4.
		assertEquals(4, w_up.getIntent().getIntExtra("from_idx", -1));
		ListView w_lv = w_up.findViewById(R.id.lv_upload_friend);
		assertTrue("friends", device.until(() -> w_lv.getChildCount() == 1, 10000));
		w_lv.getChildAt(0).findViewById(R.id.lly_invitefriend_listcell).performClick();
		w_up.findViewById(R.id.btn_upload_friend_send).performClick();
		MessengerActivity w_msg = waitFor(MessengerActivity.class);
		assertEquals(w_strRoom, w_msg.getIntent().getStringExtra("chatroom_id"));
		// A one-element array lets the lambda keep the last reply for the field checks that
		// follow.
		String[] w_reply = new String[1];
		// The friend polls the room's messages (023) until one of them carries the v_hid as a
		// whole tab-separated field.
		assertTrue("the friend sees the video", device.until(() -> (w_reply[0] = server.handle("023",
				params("hid", w_strFriend, "cr_id", w_strRoom, "req_id", "0", "limit", "20"), null)).contains("\t" + w_strHid + "\t"), 10000));
		String[] w_fields = w_reply[0].split("\t\t\t")[4].split("\t");
		// Field 4 is the message type: 2 is the same type that play uses when it posts a video.
		assertEquals("2", w_fields[4]);
		assertEquals("r", w_fields[6]);
		device.run(500);
		// After the send, the screen just below the messenger is home, so the history and detail
		// screens were closed.
		assertEquals("Home below the room", HomeActivity.class, device.stack.get(device.stack.size() - 2).get().getClass());
	}

	/** A friend opens the video n times in a chat (024 by me, 043 by the friend): the server counts plays. */
	private void play(String vhid, String friend, int n) {
		String w_strMe = AppData.getInstance().hid;
		// Field 2 of the 031 reply is the new room id.
		String w_strRoom = server.handle("031", params("hid", w_strMe, "user_cnt", "1", "users", friend), null).split("\t")[2];
		// Field 0 of section 4 in the 024 reply is the posted message's id, which 043 needs.
		String w_strMsg = server.handle("024", params("hid", w_strMe, "cr_id", w_strRoom, "type", "2", "body", vhid), null).split("\t\t\t")[4].split("\t")[0];
		for (int i = 0; i < n; i++)
			server.handle("043", params("hid", friend, "msg_id", w_strMsg), null);
	}

	@Test
	public void historyFetchesEveryPageAndSortsByDateOrPlays() throws Exception {
		HomeActivity w_home = startHome();
		String w_strFriend = registerOtherUser("friend-2")[2];
		List<String> w_hids = new ArrayList<>();
		// Twenty uploads plus the newest make 21 rows; the test relies on them filling more than
		// one history page.
		for (int i = 0; i < 20; i++)
			w_hids.add(upload("video " + i));
		// The pause puts the newest upload more than a second after all the others, so date order
		// has a single clear first row.
		Thread.sleep(1100);
		String w_strNewest = upload("newest");
		// Video 3 gets 2 plays and video 7 gets 1, so sorting by plays must put them in rows 0 and
		// 1.
		play(w_hids.get(3), w_strFriend, 2);
		play(w_hids.get(7), w_strFriend, 1);
		VideoHistoryActivity w_act = openHistory(w_home, 21);
		ListView w_lv = w_act.findViewById(R.id.lv_videohistory);
		String w_strPlays = w_act.getString(R.string.PLAY_COUNT);
		w_act.findViewById(R.id.btn_videohistory_play).performClick();
		device.run(200);
		assertTrue(rowText(w_lv, 0).endsWith(w_strPlays + " 2") && rowText(w_lv, 1).endsWith(w_strPlays + " 1"));
		touchRow(w_lv, 0, 0);
		assertEquals(w_hids.get(3), waitFor(VideoHistoryUploadActivity.class).getIntent().getStringExtra("media_hid"));
		// Going back returns to the same history screen, so w_lv still refers to its list.
		device.top().onBackPressed();
		waitFor(VideoHistoryActivity.class).findViewById(R.id.btn_videohistory_date).performClick();
		device.run(200);
		touchRow(w_lv, 0, 0);
		// Sorting by date puts the newest upload first.
		assertEquals(w_strNewest, waitFor(VideoHistoryUploadActivity.class).getIntent().getStringExtra("media_hid"));
	}

	@Test
	public void swipeDeletesOneAndTheIconDeletesAll() throws Exception {
		HomeActivity w_home = startHome();
		upload("a");
		upload("b");
		upload("c");
		VideoHistoryActivity w_act = openHistory(w_home, 3);
		ListView w_lv = w_act.findViewById(R.id.lv_videohistory);
		String w_strSwiped = serverHistory().get(1);
		// Swiping row 1 left by half its width deletes that video without a confirmation.
		touchRow(w_lv, 1, -w_lv.getChildAt(1).getWidth() / 2f);
		assertTrue(device.until(() -> w_lv.getCount() == 2, 5000));
		assertFalse(serverHistory().contains(w_strSwiped));
		w_act.findViewById(R.id.iv_videohistory_delete_all).performClick();
		Dialog w_dlg = ShadowDialog.getLatestDialog();
		// Delete-all asks for confirmation first, with its own message.
		assertEquals(w_act.getString(R.string.MESSAGE_ALL_VIDEO_DELETE_CONFIRM), ((TextView) w_dlg.findViewById(R.id.tv_dlgconfirm_message)).getText().toString());
		w_dlg.findViewById(R.id.btn_dlgconfirm_yes).performClick();
		assertTrue(device.until(() -> w_lv.getCount() == 0, 5000));
		assertTrue(serverHistory().isEmpty());
	}

	/**
	 * With no uploads, the list stays empty and no MessageDialog error appears.
	 */
	@Test
	public void emptyHistoryIsShownEmptyWithoutError() throws Exception {
		HomeActivity w_home = startHome();
		VideoHistoryActivity w_act = openHistory(w_home, 0);
		device.run(500);
		for (Dialog w_dlg : ShadowDialog.getShownDialogs())
			assertFalse("no error shown", w_dlg instanceof com.garneno.buzzpop.common.MessageDialog);
		// Delete-all is disabled, and the progress bar ends up INVISIBLE rather than GONE.
		assertFalse(w_act.findViewById(R.id.iv_videohistory_delete_all).isEnabled());
		assertEquals(View.INVISIBLE, w_act.findViewById(R.id.fly_videohistory_progressbar).getVisibility());
	}

	@Test
	public void aVideoGoneFromTheServerIsReportedAsSuch() throws Exception {
		HomeActivity w_home = startHome();
		String w_strHid = upload("gone");
		ListView w_lv = openHistory(w_home, 1).findViewById(R.id.lv_videohistory);
		// Action 003 deletes the video on the server after the list was loaded, so the row still
		// exists but the detail screen cannot fetch it.
		server.handle("003", params("hid", AppData.getInstance().hid, "v_hid", w_strHid), null);
		touchRow(w_lv, 0, 0);
		VideoHistoryUploadActivity w_one = waitFor(VideoHistoryUploadActivity.class);
		assertTrue("error shown", device.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
		// The error shown is the server's "no such video" message.
		assertEquals(w_one.getString(R.string.SERVERRESPONSE_VIDEONO), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dlgmsg_message)).getText().toString());
	}

	@Test
	public void resendChoicesOfOtherAppsStartTheirIntents() throws Exception {
		HomeActivity w_home = startHome();
		String w_strHid = upload("shared");
		VideoHistoryUploadActivity w_one = openOne(w_home, w_strHid);
		w_one.findViewById(R.id.iv_videohistoryupload_resend).performClick();
		Dialog w_dlg = ShadowDialog.getLatestDialog();
		w_dlg.findViewById(R.id.iv_dialog_upload_sms).performClick();
		android.content.Intent w_sms = shadowOf(w_one).getNextStartedActivity();
		// The SMS choice starts an intent of type vnd.android-dir/mms-sms whose sms_body links to
		// /vs/<v_hid>.
		assertEquals("vnd.android-dir/mms-sms", w_sms.getType());
		assertTrue(w_sms.getStringExtra("sms_body").contains("/vs/" + w_strHid));
		w_dlg.findViewById(R.id.iv_dialog_upload_line).performClick();
		// The LINE choice is expected to report that LINE is not installed, instead of starting
		// anything.
		assertEquals(w_one.getString(R.string.MESSAGE_SNS_LINE_NO_INSTALLED), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dlgmsg_message)).getText().toString());
	}

	@Test
	public void sendingToFriendsListsAllPagesNeedsOneCheckedAndSeveralMakeARoom() throws Exception {
		HomeActivity w_home = startHome();
		String w_strHid = upload("for two");
		List<String> w_friends = new ArrayList<>();
		for (int i = 0; i < 21; i++) {
			// The nanoTime suffix gives each of the 21 friends a user id of its own.
			w_friends.add(registerOtherUser("friend" + i + "-" + System.nanoTime())[2]);
			server.handle("019", params("hid", AppData.getInstance().hid, "friend_hid", w_friends.get(i)), null);
		}
		openOne(w_home, w_strHid).findViewById(R.id.iv_videohistoryupload_resend).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.iv_dialog_upload_buzzpopt).performClick();
		UploadFriendActivity w_up = waitFor(UploadFriendActivity.class);
		ListView w_lv = w_up.findViewById(R.id.lv_upload_friend);
		// All 21 friends are listed, which the test counts on spanning both pages of the friend
		// list.
		assertTrue("friends of both pages", device.until(() -> w_lv.getCount() == 21 && w_lv.getChildCount() > 1, 10000));
		w_up.findViewById(R.id.btn_upload_friend_send).performClick();
		// Sending with nobody checked shows a message instead of sending.
		assertEquals(w_up.getString(R.string.MESSAGE_SELECT_NO_FRIEND_EXIST), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dlgmsg_message)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();
		w_lv.getChildAt(0).findViewById(R.id.lly_invitefriend_listcell).performClick();
		w_lv.getChildAt(1).findViewById(R.id.lly_invitefriend_listcell).performClick();
		// With two friends checked, the send makes a group room, which the messenger receives as
		// chatroom_id.
		w_up.findViewById(R.id.btn_upload_friend_send).performClick();
		String w_strRoom = waitFor(MessengerActivity.class).getIntent().getStringExtra("chatroom_id");
		assertTrue("the group room has the video", device.until(() -> server.handle("023",
				params("hid", w_friends.get(1), "cr_id", w_strRoom, "req_id", "0", "limit", "20"), null).contains("\t" + w_strHid + "\t"), 10000));
		// Action 022, the first friend's room list, also includes the new group room.
		assertTrue(server.handle("022", params("hid", w_friends.get(0)), null).contains("\t" + w_strRoom + "\t"));
	}
}
