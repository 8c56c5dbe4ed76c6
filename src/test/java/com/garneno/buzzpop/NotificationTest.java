/*
 * Checks the in-app notification path three ways: messages and requests arriving through the poll
 * while the user moves from Home to a chat, a push intent handed to GCMBroadcastReceiver, and
 * single poll items passed to parseNotification. banner waits for whichever screen is on top to
 * show the expected subject and content. Unread counts and flags are read back from
 * SharedPreferencesMgr on the application context. The alarm player is read from a private field
 * of the ClaPollingManager singleton.
 */
package com.garneno.buzzpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garneno.buzzpop.common.ClaPollingManager;
import com.garneno.buzzpop.common.SharedPreferencesMgr;
import com.garneno.buzzpop.dataclass.AppData;
import com.garneno.buzzpop.listener.OnNewMessageListener;
import com.google.android.gcm.GCMBroadcastReceiver;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Polling (035) banners, unread counts and alarm on every screen; a push through the GCM stand-in. */
public class NotificationTest extends AppTestBase {
	private String m_strMe;

	private SharedPreferencesMgr prefs() {
		// Built on the application context, so it can be read no matter which screen is open.
		return new SharedPreferencesMgr(RuntimeEnvironment.getApplication());
	}

	/** Waits for the top screen's banner to show the given subject and content. */
	private void banner(String subject, String content) {
		// device.top() is looked up on each check, so the wait follows whichever screen comes to
		// the front; a null subject must show as empty text.
		assertTrue("banner " + subject + " / " + content, device.until(() -> {
			View w_v = device.top().findViewById(R.id.view_notification);
			return w_v.getVisibility() == View.VISIBLE
					&& (subject == null ? "" : subject).equals(((TextView) w_v.findViewById(R.id.tv_notification_subject)).getText().toString())
					&& content.equals(((TextView) w_v.findViewById(R.id.tv_notification_content)).getText().toString());
		}, 10000));
	}

	@Test
	public void pollingShowsBannersCountsAndNewMessagesOfTheOpenRoom() throws Exception {
		HomeActivity w_home = startHome();
		m_strMe = AppData.getInstance().hid;
		// Neither user is my friend, so Ann's message and Bob's request come from strangers.
		String w_strAnn = registerOtherUser(m_strMe + "ann")[2], w_strBob = registerOtherUser(m_strMe + "bob")[2];
		String w_strRoom = server.handle("031", params("hid", w_strAnn, "users", m_strMe, "user_cnt", "1"), null).split("\t")[2];
		server.handle("024", params("hid", w_strAnn, "cr_id", w_strRoom, "type", "1", "body", "hello"), null);
		String w_strNew = w_home.getString(R.string.NOTIFICATION_NEW_MESSAGE_TITLE);
		// A new message gives a banner with an empty subject and the new-message title as its
		// content.
		banner(null, w_strNew);
		assertEquals(1, prefs().getIntData("NEWMSG_" + w_strRoom, 0));
		// m_mpAlarm is private, so it is read by reflection from the singleton; both STARTED and
		// PLAYBACK_COMPLETED pass, since a short sound may have ended before the check.
		Field w_fAlarm = ClaPollingManager.class.getDeclaredField("m_mpAlarm");
		w_fAlarm.setAccessible(true);
		ShadowMediaPlayer.State w_state = shadowOf((MediaPlayer) w_fAlarm.get(ClaPollingManager.getInstance())).getState();
		assertTrue(w_state.toString(), w_state == ShadowMediaPlayer.State.STARTED || w_state == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);

		w_home.findViewById(R.id.lly_home_message).performClick();
		MessageMainActivity w_main = waitFor(MessageMainActivity.class);
		ListView w_lv = w_main.findViewById(R.id.lv_messagemain_message);
		assertTrue(device.until(() -> w_lv.getChildCount() == 1, 10000));
		server.handle("024", params("hid", w_strAnn, "cr_id", w_strRoom, "type", "1", "body", "again"), null);
		banner(null, w_strNew);
		// The banner and the room's count both update on the open message screen, from 1 to 2.
		assertTrue(device.until(() -> "2".equals(((TextView) w_lv.getChildAt(0).findViewById(R.id.tv_home_message_listcell_message_cnt)).getText().toString()), 10000));

		server.handle("046", params("hid", w_strBob, "freq_hid", m_strMe, "op", "1"), null);
		// A friend request shows the add-friend title with the sender's default name, and lights
		// the red badge.
		banner(w_main.getString(R.string.NOTIFICATION_ADD_FRIEND_TITLE), "BZ_" + w_strBob.substring(1));
		assertEquals(View.VISIBLE, w_main.findViewById(R.id.iv_messagemain_badge_red_n).getVisibility());

		w_main.procGoToMessengerFromMessage(0);
		MessengerActivity w_chat = waitFor(MessengerActivity.class);
		// Entering the room loads both earlier messages; a third one sent while it is open is
		// added to the chat's list.
		assertTrue(device.until(() -> w_chat.getMessageItemList().size() == 2, 10000));
		server.handle("024", params("hid", w_strAnn, "cr_id", w_strRoom, "type", "1", "body", "third"), null);
		assertTrue(device.until(() -> w_chat.getMessageItemList().size() == 3, 10000));
	}

	@Test
	public void pushSetsBadgePostsNotificationAndShowsBanner() {
		HomeActivity w_home = startHome();
		Application w_app = RuntimeEnvironment.getApplication();
		// A GCM receive intent whose aps extra holds the alert text and a badge of 3, and whose
		// data extra holds the message for room 77.
		Intent w_push = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("aps", "{\"alert\":\"Ann: hi\",\"badge\":3}")
				.putExtra("data", "{\"cr_id\":\"77\",\"cr_name\":\"Ann\",\"from_name\":\"ann\",\"msg\":\"9\\tann\\thi\",\"time\":\"0\",\"type\":1,\"status\":2}");
		new GCMBroadcastReceiver().onReceive(w_app, w_push);
		banner(null, w_home.getString(R.string.NOTIFICATION_NEW_MESSAGE_TITLE));
		// After the push, room 77's stored unread count reads 2.
		assertEquals(2, prefs().getIntData("NEWMSG_77", 0));
		// The aps badge value is broadcast as badge_count in a BADGE_COUNT_UPDATE intent.
		assertTrue(shadowOf(w_app).getBroadcastIntents().stream().anyMatch(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())
				&& i.getIntExtra("badge_count", 0) == 3));
		Notification w_note = shadowOf((NotificationManager) w_app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		// The posted notification opens IntroActivity when tapped, and its ticker is the aps
		// alert.
		assertEquals(IntroActivity.class.getName(), shadowOf(w_note.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("Ann: hi", String.valueOf(w_note.tickerText));
	}

	/** 035 items: 7 fields, unread counts per room, the open room, and each type's banner. */
	@Test
	public void pollItemRules() {
		Application w_app = RuntimeEnvironment.getApplication();
		List<String> w_got = new ArrayList<>();
		ClaPollingManager w_poll = ClaPollingManager.getInstance();
		w_poll.init(w_app);
		// The listener records type|subject|content for each banner; a null subject prints as
		// "null".
		w_poll.setOnNewMessageListener((OnNewMessageListener) (type, subject, content, info, user) -> w_got.add(type + "|" + subject + "|" + content));
		// Marks room 5 as the open chat.
		prefs().putStringData("CUR_CHATROOM_HID", "5");
		// Each item holds room, subject, name, content, info, type and count. Item 1 has only six
		// fields, and items 2 and 3 are for the open room 5.
		String[][] w_items = {{"8", "s", "ann", "hi", "i", "1", "4"}, {"8", "s", "ann", "hi", "i", "1"}, {"5", "s", "ann", "hi", "i", "1", "3"},
				{"5", "s", "ann", "v1", "i", "6", "1"}, {"8", "s", "ann", "v1", "i", "6", "1"}, {"8", "s", "ann", "-", "i", "3", "2"},
				{"8", "s", "ann", "-", "i", "4", "1"}, {"9", "s", "ann", "-", "i", "5", "3"}, {"0", "s", "ann", "ann", "i", "9", "0"}};
		boolean[] w_new = new boolean[w_items.length];
		for (int i = 0; i < w_items.length; i++)
			w_new[i] = w_poll.parseNotification(w_items[i], false, i != 6);
		// Only item 2, a type 1 message in the open room, returns true.
		assertEquals("[false, false, true, false, false, false, false, false, false]", Arrays.toString(w_new));
		// Room 8 takes its count of 4 from item 0's last field, while the open room 5 stays at 0.
		assertEquals(4, prefs().getIntData("NEWMSG_8", 0));
		assertEquals(0, prefs().getIntData("NEWMSG_5", 0));
		assertTrue(prefs().getBooleanData("REQUEST_FRIEND", false));
		// Five banners are expected in item order: a new message, an upload complete with content
		// v1, entering a room, an invitation, and a friend request.
		assertEquals(Arrays.asList("new_message|null|" + w_app.getString(R.string.NOTIFICATION_NEW_MESSAGE_TITLE),
				"6|" + w_app.getString(R.string.NOTIFICATION_UPLOAD_COMPLETE_TITLE) + "|v1",
				"new_message|" + w_app.getString(R.string.NOTIFICATION_ENTER_CHATTINGROOM_TITLE) + "|" + w_app.getString(R.string.NOTIFICATION_ENTER_CHATTINGROOM_CONTENT) + "ann",
				"new_message|" + w_app.getString(R.string.NOTIFICATION_INVITE_CHATTINGROOM_TITLE) + "|" + w_app.getString(R.string.NOTIFICATION_INVITE_CHATTINGROOM_CONTENT) + "ann",
				"9|" + w_app.getString(R.string.NOTIFICATION_ADD_FRIEND_TITLE) + "|ann"), w_got);
	}
}
