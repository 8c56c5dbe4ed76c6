/*
 * Covers the message main screen's rooms and friends tabs and the invite screen, both reached from
 * the screen and from inside a chat. Each test starts Home and then sets m_strMe; friend and say
 * use it to build friendships and rooms on the server before the screen opens. openMessages and
 * settle wait for each load to finish. touchRow sends raw MotionEvents, so taps and swipes go
 * through the list's own touch handling, including swipe-to-delete. Results are checked on screen,
 * in the intents of the chat screens that open, in stored preferences and in server replies.
 */
package com.garneno.buzzpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garneno.buzzpop.common.SharedPreferencesMgr;
import com.garneno.buzzpop.dataclass.AppData;
import com.garneno.buzzpop.standin.Device;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Message main (rooms and friends tabs) and invite / new group. */
public class MessageMainTest extends AppTestBase {
	/**
	 * My hid. Each test assigns it after startHome, and friend and say read it, so it must be set
	 * before either is called.
	 */
	private String m_strMe;

	/** Registers another user who becomes my friend (046 op 1 / op 3); returns the user's hid. */
	private String friend(String uid) {
		// The new user's ID begins with my hid; index 2 of the result is the new hid.
		String w_strHid = registerOtherUser(m_strMe + uid)[2];
		server.handle("046", params("hid", w_strHid, "freq_hid", m_strMe, "op", "1"), null);
		server.handle("046", params("hid", m_strMe, "freq_hid", w_strHid, "op", "3"), null);
		return w_strHid;
	}

	/** The user sends a text to the 1:1 room with me (031, 024); returns the room id. */
	private String say(String from, String text) {
		// 031 opens a room holding me as its one other user; field 2 of the tab-split reply is the
		// room id, which 024 then uses to post a type 1 text.
		String w_strRoom = server.handle("031", params("hid", from, "users", m_strMe, "user_cnt", "1"), null).split("\t")[2];
		server.handle("024", params("hid", from, "cr_id", w_strRoom, "type", "1", "body", text, "font_sz", "1"), null);
		return w_strRoom;
	}

	private MessageMainActivity openMessages(HomeActivity home) {
		home.findViewById(R.id.lly_home_message).performClick();
		MessageMainActivity w_act = waitFor(MessageMainActivity.class);
		settle(w_act);
		return w_act;
	}

	private void settle(MessageMainActivity act) {
		// Waits up to 15 s for the progress overlay to leave VISIBLE, then runs 300 ms more so the
		// list is drawn.
		assertTrue(device.until(() -> act.findViewById(R.id.fly_messagemain_progressbar).getVisibility() != View.VISIBLE, 15000));
		device.run(300);
	}

	/** Touches a row: dx 0 taps it, otherwise swipes it sideways by dx pixels. */
	private void touchRow(ListView lv, int position, float dx) {
		// Subtracting the first visible position turns the adapter position into a child index, so
		// a scrolled list still finds the right row.
		View w_row = lv.getChildAt(position - lv.getFirstVisiblePosition());
		// The touch starts 10 px from the left edge, halfway down the row.
		float w_x = 10, w_y = w_row.getTop() + w_row.getHeight() / 2f;
		long w_t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(w_t, w_t, MotionEvent.ACTION_DOWN, w_x, w_y, 0));
		// With dx 0 no MOVE is sent and DOWN and UP land at the same point, so the list takes a
		// tap; otherwise the MOVE 10 ms in drags the row dx pixels and UP ends there 50 ms after
		// the start.
		if (dx != 0)
			lv.dispatchTouchEvent(MotionEvent.obtain(w_t, w_t + 10, MotionEvent.ACTION_MOVE, w_x + dx, w_y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(w_t, w_t + 50, MotionEvent.ACTION_UP, w_x + dx, w_y, 0));
		// Lets the click or swipe action the list started run before the caller checks.
		device.run(300);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void roomsListOpensAndDeletes() {
		HomeActivity w_home = startHome();
		m_strMe = AppData.getInstance().hid;
		String w_strAnn = friend("ann"), w_strRoom = say(w_strAnn, "hello");
		// A second message is sent without font_sz, raising the room's unread count to 2.
		server.handle("024", params("hid", w_strAnn, "cr_id", w_strRoom, "type", "1", "body", "again"), null);
		// Lets the poll take in both messages before the screen opens and reads them.
		device.run(1500);
		MessageMainActivity w_act = openMessages(w_home);
		ListView w_lv = w_act.findViewById(R.id.lv_messagemain_message);
		assertEquals(1, w_lv.getCount());
		View w_row = w_lv.getChildAt(0);
		// With no name set, the row shows "BZ_" followed by the hid minus its first character.
		assertEquals("BZ_" + w_strAnn.substring(1), text(w_row, R.id.tv_message_listcell_name));
		assertEquals("2", text(w_row, R.id.tv_home_message_listcell_message_cnt));
		touchRow(w_lv, 0, 0);
		MessengerActivity w_chat = waitFor(MessengerActivity.class);
		// Tapping the room passes the room id and the other member's hid to the chat as extras.
		assertEquals(w_strRoom, w_chat.getIntent().getStringExtra("chatroom_id"));
		assertEquals(w_strAnn, w_chat.getIntent().getStringExtra("chattingroom_hids"));
		device.run(500);
		w_chat.onBackPressed();
		waitFor(MessageMainActivity.class);
		settle(w_act);
		// Swiping half the list's width to the right deletes the room.
		touchRow(w_lv, 0, w_lv.getWidth() / 2f);
		settle(w_act);
		assertEquals(0, w_lv.getCount());
		// After the delete, my 022 reply splits into only 4 sections; a reply with rooms carries
		// room and member sections after those, as recentRoomsReply builds.
		assertEquals(4, server.handle("022", params("hid", m_strMe), null).split("\t\t\t").length);
		recentRoomsReply(w_act, w_lv);
	}

	/** 022: rooms with their member groups; the time shows as HH:mm, Yesterday or the weekday (Saturday too). */
	private void recentRoomsReply(MessageMainActivity act, ListView lv) {
		Locale w_locale = Locale.getDefault();
		// The locale is swapped so the weekday names are English and Saturday is the first day of
		// the week; the finally block restores it so later tests keep the default.
		Locale.setDefault(Locale.forLanguageTag("en-US-u-fw-sat"));
		try {
			// w_mon is a fixed noon in the default time zone, in seconds. The room times are two
			// days, one day and one hour before it, so row 2 shows 11:00, row 1 shows Yesterday,
			// and row 0 shows its weekday name even though that day is the week's first.
			long w_mon = new GregorianCalendar(2024, Calendar.JUNE, 17, 12, 0).getTimeInMillis() / 1000;
			String[] w_times = {String.valueOf(w_mon - 2 * 86400), String.valueOf(w_mon - 86400), String.valueOf(w_mon - 3600)};
			StringBuilder w_rooms = new StringBuilder();
			for (int i = 0; i < 3; i++)
				w_rooms.append(i == 0 ? "" : "\t\t").append("1\t50" + i + "\tr\t2\t0\tm\t" + w_times[i] + "\t1\tr\t0");
			act.onParseResponse("022\t\t\t0\t\t\t" + w_mon + "\t\t\t3\t\t\t" + w_rooms
					+ "\t\t\tAnn:::h1:::-\tBob:::h2:::-\t\tCy:::h3:::-\t\tDi:::h4:::-");
			device.run(300);
			assertEquals(3, lv.getChildCount());
			// A room without a name shows its members' names joined by ", ".
			assertEquals("Ann, Bob", text(lv.getChildAt(0), R.id.tv_message_listcell_name));
			assertEquals("Saturday", text(lv.getChildAt(0), R.id.tv_message_listcell_time));
			assertEquals(act.getString(R.string.MESSENGER_YESTERDAY), text(lv.getChildAt(1), R.id.tv_message_listcell_time));
			assertEquals("11:00", text(lv.getChildAt(2), R.id.tv_message_listcell_time));
		} finally {
			Locale.setDefault(w_locale);
		}
	}

	@Test
	public void friendsTabProfileRequestsAndBlock() {
		HomeActivity w_home = startHome();
		m_strMe = AppData.getInstance().hid;
		String w_strAnn = friend("ann"), w_strBob = registerOtherUser(m_strMe + "bob")[2], w_strCy = registerOtherUser(m_strMe + "cy")[2];
		server.handle("046", params("hid", m_strMe, "freq_hid", w_strBob, "op", "1"), null);
		server.handle("046", params("hid", m_strMe, "freq_hid", w_strCy, "op", "1"), null);
		String w_strRoom = say(w_strAnn, "hi");
		// 036 with flag 0 for Ann's room; after the screen loads, NOTIFY_ for that room is stored
		// as false.
		server.handle("036", params("hid", m_strMe, "cr_id", w_strRoom, "flag", "0"), null);
		MessageMainActivity w_act = openMessages(w_home);
		// Opening the profile and coming back must leave the friends tab showing.
		w_act.findViewById(R.id.lly_messagemain_profile).performClick();
		waitFor(ProfileActivity.class).onBackPressed();
		waitFor(MessageMainActivity.class);
		settle(w_act);
		assertEquals(View.VISIBLE, w_act.findViewById(R.id.lly_messagemain_friend).getVisibility());
		ListView w_lv = w_act.findViewById(R.id.lv_messagemain_friend);
		// Three rows: Bob's and Cy's sent requests, then Ann under the friends header.
		assertEquals(3, w_lv.getCount());
		SharedPreferencesMgr w_prefs = new SharedPreferencesMgr(w_act);
		assertFalse(w_prefs.getBooleanData("NOTIFY_" + w_strRoom, true));
		assertEquals(w_act.getString(R.string.FRIEND_REQUEST_SEND_TITLE), text(w_lv.getChildAt(0), R.id.tv_messagemain_friend_listcell_request));
		assertEquals("BZ_" + w_strBob.substring(1), text(w_lv.getChildAt(0), R.id.tv_messagemain_friend_listcell_name));
		// Row 2 carries the friends header, with the friend count in brackets.
		assertEquals(w_act.getString(R.string.FRIEND) + "(1)", text(w_lv.getChildAt(2), R.id.tv_messagemain_friend_listcell_request));
		// Tapping a friend opens the 1:1 chat with that friend.
		touchRow(w_lv, 2, 0);
		MessengerActivity w_chat = waitFor(MessengerActivity.class);
		assertEquals(w_strAnn, w_chat.getIntent().getStringExtra("chattingroom_hids"));
		device.run(500);
		w_chat.onBackPressed();
		waitFor(MessageMainActivity.class);
		settle(w_act);
		// cy accepts: the poll (035 type 7) takes the request away and reloads the friends
		server.handle("046", params("hid", w_strCy, "freq_hid", m_strMe, "op", "3"), null);
		// After Cy accepts, there are still three rows: Bob's request, then Cy and Ann under a
		// header now counting (2).
		assertTrue(device.until(() -> w_lv.getChildCount() == 3 && text(w_lv.getChildAt(1), R.id.tv_messagemain_friend_listcell_request)
				.equals(w_act.getString(R.string.FRIEND) + "(2)"), 10000));
		// Swiping Bob's request row right cancels it, and my 047 op 1 reply is then the exact
		// empty form.
		touchRow(w_lv, 0, w_lv.getWidth() / 2f);
		settle(w_act);
		assertEquals("047\t\t\t0\t\t\t0\t\t\t\t\t", server.handle("047", params("hid", m_strMe, "op", "1"), null));
		// Swiping the new row 0 to the left blocks that friend: the list drops to one row, 049 for
		// me lists Ann, and her room's unread count is written as 0 (the default -1 shows it was
		// written).
		touchRow(w_lv, 0, -w_lv.getWidth() / 2f);
		settle(w_act);
		assertEquals(1, w_lv.getCount());
		assertTrue(server.handle("049", params("hid", m_strMe), null).contains(w_strAnn));
		assertEquals(0, w_prefs.getIntData("NEWMSG_" + w_strRoom, -1));
		w_act.findViewById(R.id.iv_messagemain_friendadd).performClick();
		waitFor(FriendAddActivity.class);
		// device.stack holds references read with get(); none is the message screen, so opening
		// add-friend finished it.
		assertFalse(device.stack.stream().anyMatch(c -> c.get() instanceof MessageMainActivity));
	}

	@Test
	public void inviteOpensFriendRoomOrMakesGroup() {
		HomeActivity w_home = startHome();
		m_strMe = AppData.getInstance().hid;
		String w_strAnn = friend("ann"), w_strBob = friend("bob");
		MessageMainActivity w_act = openMessages(w_home);
		// Run 1 picks one friend and run 2 picks two, opening the invite screen again from the
		// message screen each time.
		for (int w_nRun = 1; w_nRun <= 2; w_nRun++) {
			w_act.findViewById(R.id.iv_messagemain_invitefriend).performClick();
			MessageInviteFriendActivity w_inv = waitFor(MessageInviteFriendActivity.class);
			ListView w_lv = w_inv.findViewById(R.id.lv_invitefriend);
			assertTrue(device.until(() -> w_lv.getChildCount() == 2, 15000));
			assertEquals(w_inv.getString(R.string.FRIEND) + "(2)", ((TextView) w_inv.findViewById(R.id.tv_invitefriend_friendcnt)).getText().toString());
			if (w_nRun == 1) {
				// With nothing selected, deciding shows a dialog instead of opening a chat.
				w_inv.findViewById(R.id.iv_invitefriend_decision).performClick();
				assertTrue(Device.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(w_inv.getString(R.string.MESSAGE_SELECT_NO_FRIEND_EXIST)));
				ShadowDialog.getLatestDialog().dismiss();
			}
			for (int i = 0; i < w_nRun; i++)
				w_lv.getChildAt(i).findViewById(R.id.lly_invitefriend_listcell).performClick();
			w_inv.findViewById(R.id.iv_invitefriend_decision).performClick();
			MessengerActivity w_chat = waitFor(MessengerActivity.class);
			String w_strHids = w_chat.getIntent().getStringExtra("chattingroom_hids");
			String w_strRoom = w_chat.getIntent().getStringExtra("chatroom_id");
			if (w_nRun == 1) {
				assertEquals(w_strAnn, w_strHids);
				// say calls 031 for the same pair, and its room equals the chat's, so inviting a
				// single friend reuses the existing 1:1 room.
				assertEquals(say(w_strAnn, "hi"), w_strRoom);
			} else {
				// Two friends open a group whose hids are tab-joined in selection order, and the
				// new room appears in Bob's 022 reply.
				assertEquals(w_strAnn + "\t" + w_strBob, w_strHids);
				assertTrue(server.handle("022", params("hid", w_strBob), null).contains("\t" + w_strRoom + "\t"));
			}
			device.run(500);
			w_chat.onBackPressed();
			waitFor(MessageMainActivity.class);
		}
	}

	/** Inviting from a chat only a friend already in it returns to that room; Back leaves it, and the inviting chat closes (515). */
	@Test
	public void inviteFromAChatWithNoNewFriendReturnsToTheRoom() {
		HomeActivity w_home = startHome();
		m_strMe = AppData.getInstance().hid;
		String w_strAnn = friend("ann"), w_strRoom = say(w_strAnn, "hello");
		MessageMainActivity w_act = openMessages(w_home);
		// Ann's room is the only row, so a tap at position 0 opens it.
		touchRow(w_act.findViewById(R.id.lv_messagemain_message), 0, 0);
		MessengerActivity w_chat = waitFor(MessengerActivity.class);
		device.run(500);
		w_chat.findViewById(R.id.iv_messenger_setting).performClick();
		device.run(300);
		w_chat.findViewById(R.id.lly_messenger_setting_invitefriend).performClick();
		MessageInviteFriendActivity w_inv = waitFor(MessageInviteFriendActivity.class);
		ListView w_lv = w_inv.findViewById(R.id.lv_invitefriend);
		// The one row is Ann, who is already in the room, so choosing her adds nobody new.
		assertTrue(device.until(() -> w_lv.getChildCount() == 1, 15000));
		w_lv.getChildAt(0).findViewById(R.id.lly_invitefriend_listcell).performClick();
		w_inv.findViewById(R.id.iv_invitefriend_decision).performClick();
		// Waits for a second chat screen, a different MessengerActivity from the one the invite
		// started from.
		assertTrue(device.until(() -> device.top() instanceof MessengerActivity && device.top() != w_chat, 5000));
		MessengerActivity w_room = (MessengerActivity) device.top();
		assertEquals(w_strRoom, w_room.getIntent().getStringExtra("chatroom_id"));
		server.handle("024", params("hid", w_strAnn, "cr_id", w_strRoom, "type", "1", "body", "again", "font_sz", "1"), null);
		// A message Ann sends later must still reach the returned room through the poll.
		assertTrue(device.until(() -> Device.visibleTexts(w_room.getWindow().getDecorView()).contains("again"), 10000));
		((TextView) w_room.findViewById(R.id.edt_messenger_message)).setText("still here");
		w_room.findViewById(R.id.iv_messenger_send).performClick();
		// Reading the room from Ann's side with 023 proves my text was sent to the same room.
		assertTrue(device.until(() -> server.handle("023", params("hid", w_strAnn, "cr_id", w_strRoom, "req_id", "0", "limit", "0"), null)
				.contains("still here"), 5000));
		// Back is sent as a key down/up pair through dispatchKeyEvent, not onBackPressed, so the
		// room's key handling runs.
		w_room.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		w_room.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(device.until(() -> device.top() == w_act, 5000));
		// Only Home and the message screen are left, so the inviting chat closed as well.
		assertEquals("Home, Message main", 2, device.stack.size());
	}
}
