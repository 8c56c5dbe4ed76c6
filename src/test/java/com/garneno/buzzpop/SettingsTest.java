/*
 * Exercises the settings area opened from Home's setting button. Its pages live inside
 * BuzzPopSettingActivityGroup, so the helpers read the current page from the group's
 * LocalActivityManager rather than from the device stack. The profile, avatar, social-link and
 * block-list tests check results on screen and also by calling server.handle directly. Every
 * opener first waits for the avatar file, answer plays the outside camera, gallery or crop screen,
 * and swipe drives a list row with a down event, five moves and an up event.
 */
package com.garneno.buzzpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garneno.buzzpop.common.ConfirmIdChangeDialog;
import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.dataclass.AppData;
import com.garneno.buzzpop.navigation.BuzzPopSettingActivityGroup;
import com.garneno.buzzpop.standin.Device;
import com.garneno.buzzpop.standin.StandInServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Settings, profile and block list, from Home's Setting button. */
public class SettingsTest extends AppTestBase {

	@Test
	public void settingsShowTheAccountOpenPagesThatBackPopsAndMail() {
		// The root page shows the account's nickname and the app version, and its avatar view
		// holds a bitmap.
		BuzzPopSettingActivityGroup group = openSettings();
		Activity setting = page(group);
		List<String> texts = Device.visibleTexts(setting.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains(AppData.getInstance().nickname) && texts.contains(AppData.getInstance().version));
		assertTrue(((ImageView) setting.findViewById(R.id.civ_setting_profile_avatar)).getDrawable() instanceof BitmapDrawable);

		setting.findViewById(R.id.lly_setting_contactus).performClick();
		Activity contact = page(group);
		assertTrue(Device.visibleTexts(contact.getWindow().getDecorView()).contains(setting.getString(R.string.INQUIRY_HISTORY)));
		WebView web = contact.findViewById(R.id.webview);
		// The contact page loads HTML data, not a URL, and that data must carry the account's
		// nickname. Back pops to the root page.
		assertTrue(device.until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 10000));
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Account: " + AppData.getInstance().nickname));
		pressBack(group);
		assertTrue(page(group) instanceof SettingActivity);

		page(group).findViewById(R.id.lly_setting_termsofuse).performClick();
		WebView terms = page(group).findViewById(R.id.webview);
		// Terms of use load a fixed URL after 300 ms, checked here. Back pops again.
		device.run(300);
		assertEquals("http://www.service.example/user_agreement_eng.html", shadowOf(terms).getLastLoadedUrl());
		pressBack(group);

		for (int id : new int[] {R.id.lly_setting_reportviolation, R.id.lly_setting_troublerequest}) {
			page(group).findViewById(id).performClick();
			// Each entry starts an intent that wraps the mail in EXTRA_INTENT. The mail is a SEND
			// whose subject is the entry's own label and whose body holds the nickname line.
			Intent mail = shadowOf(group).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, mail.getAction());
			assertEquals(((TextView) page(group).findViewById(id)).getText().toString(), mail.getStringExtra(Intent.EXTRA_SUBJECT));
			assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Nick Name     : " + AppData.getInstance().nickname));
		}
		// the root page takes Back (and its back arrow) by finishing, which closes the group
		pressBack(page(group));
		HomeActivity home = waitFor(HomeActivity.class);
		// A fresh settings group's back arrow also returns to that same Home.
		page(openSettings(home)).findViewById(R.id.iv_setting_back).performClick();
		assertTrue(device.until(() -> device.top() == home, 5000));
	}

	@Test
	public void returningFromOutsideTheAppChecksTheServerStatus() {
		BuzzPopSettingActivityGroup group = openSettings();
		// The status set here must lead to the maintenance message once the app comes back.
		StandInServer.setServerStatus(102, null);
		ActivityController<? extends Activity> top = device.stack.get(device.stack.size() - 1);
		// Pausing and stopping the top activity, then restarting, starting and resuming it, mimics
		// leaving the app and returning.
		top.pause().stop();
		top.restart().start().resume();
		assertTrue(device.until(() -> group.getString(R.string.SERVERRESPONSE_MAINTENANCE).equals(dialogMessage()), 10000));
	}

	@Test
	public void profileSetsTheIdOnceThenCopiesIt() {
		ProfileActivity profile = openProfile();
		// A valid ID first brings up ConfirmIdChangeDialog. After yes, the ID shows as fixed text
		// and becomes the nickname.
		assertTrue(submitId(profile, "mika-2") instanceof ConfirmIdChangeDialog);
		TextView locked = profile.findViewById(R.id.tv_profile_id_nick);
		assertTrue(device.until(() -> locked.getVisibility() == View.VISIBLE, 10000));
		assertEquals("mika-2", AppData.getInstance().nickname);
		String me = AppData.getInstance().hid;
		// Another user's query with code 018 for the new nickname must return this user's hid.
		assertTrue(server.handle("018", params("hid", registerOtherUser("id-seeker")[2], "nick", "mika-2"), null).contains(me));
		// A later change asked of the server directly for this user gets the answer "009\t21"
		// exactly.
		assertEquals("009\t21", server.handle("009", params("hid", me, "type", "1", "info", "mika-3"), null));

		// Tapping the fixed ID copies it to the clipboard and shows the copy message. Back shows
		// the new ID on the settings page.
		locked.performClick();
		ClipboardManager clip = (ClipboardManager) profile.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("mika-2", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(profile.getString(R.string.MESSAGE_PROFILE_SAVE_TO_CLIPBOARD), dialogMessage());
		profile.findViewById(R.id.iv_profile_back).performClick();
		Activity setting = page(waitFor(BuzzPopSettingActivityGroup.class));
		assertTrue(Device.visibleTexts(setting.getWindow().getDecorView()).contains("mika-2"));
	}

	@Test
	public void profileRefusesBadIdsAndTakenOnes() {
		ProfileActivity profile = openProfile();
		// "ab" gets the invalid-ID message and "BZ_mine" gets the prefix message. A name another
		// user already holds gets the server's duplicate message.
		submitId(profile, "ab");
		assertEquals(profile.getString(R.string.MESSAGE_PROFILE_ID_INVALID_ERROR), dialogMessage());
		submitId(profile, "BZ_mine");
		assertEquals(profile.getString(R.string.MESSAGE_PROFILE_ID_BZ_PREFIX_ERROR), dialogMessage());
		server.handle("009", params("hid", registerOtherUser("id-owner")[2], "type", "1", "info", "taken_1"), null);
		submitId(profile, "taken_1");
		assertTrue(device.until(() -> profile.getString(R.string.SERVERRESPONSE_PROFILEDUPLICATE).equals(dialogMessage()), 10000));
		// After refusals the edit field stays open and the nickname keeps its BZ_ prefix.
		assertEquals(View.VISIBLE, profile.findViewById(R.id.edt_profile_id_nick).getVisibility());
		assertTrue(AppData.getInstance().nickname.startsWith("BZ_"));
	}

	@Test
	public void profileAvatarFromTheCameraIsCroppedUploadedAndShown() throws Exception {
		ProfileActivity profile = openProfile();
		profile.findViewById(R.id.lly_profile_avatar).performClick();
		SelectAvatarCaptureMode select = waitFor(SelectAvatarCaptureMode.class);
		select.findViewById(R.id.btn_selavatarmode_camera).performClick();
		// The camera answers with a 640x480 photo and the crop screen with a 200x200 one, in that
		// order.
		answer(select, MediaStore.ACTION_IMAGE_CAPTURE, 640, 480);
		answer(select, "com.android.camera.action.CROP", 200, 200);
		// The flow has ended once the avatar file has content, the profile is back on top and the
		// temp image is gone.
		assertTrue(device.until(() -> new File(Constant.FILE_AVATAR_IMAGE).length() > 0 && device.top() == profile
				&& !new File(Constant.FILE_AVATAR_TEMP_IMAGE).exists(), 15000));
		assertEquals(200, ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.civ_profile_avatar)).getDrawable()).getBitmap().getWidth());
		// Another user's lookup by nickname must show an avatar path under /files/avatar/ that
		// starts with this user's hid.
		String row = server.handle("018", params("hid", registerOtherUser("avatar-seeker")[2], "nick", AppData.getInstance().nickname), null);
		assertTrue(row, row.contains("/files/avatar/" + AppData.getInstance().hid + "_"));
	}

	@Test
	public void profileAvatarFromTheAlbumIsCroppedAndUploaded() throws Exception {
		ProfileActivity profile = openProfile();
		profile.findViewById(R.id.lly_profile_avatar).performClick();
		SelectAvatarCaptureMode select = waitFor(SelectAvatarCaptureMode.class);
		select.findViewById(R.id.btn_selavatarmode_album).performClick();
		// The album pick gets no output URI, so answer creates a new MediaStore image and returns
		// its URI as the result data.
		answer(select, Intent.ACTION_PICK, 800, 600);
		answer(select, "com.android.camera.action.CROP", 200, 200);
		assertTrue(device.until(() -> new File(Constant.FILE_AVATAR_IMAGE).length() > 0 && device.top() == profile, 15000));
	}

	@Test
	public void profileLinksFacebookAndTwitterAndRestoresTheLinks() throws Exception {
		// These system properties are set only for this test and cleared in finally, so later
		// tests don't see them.
		System.setProperty("facebook.user.id", "4242");
		System.setProperty("facebook.user.name", "Mika Facebook");
		try {
			ProfileActivity profile = openProfile();
			String me = AppData.getInstance().hid, other = registerOtherUser("sns-seeker")[2];
			profile.findViewById(R.id.iv_profile_facebook_switch).performClick();
			profile.findViewById(R.id.iv_profile_twitter_switch).performClick();
			signInToTwitter("mika_tw");
			// Both links are judged from another user's side: each lookup must return this user's
			// hid.
			assertTrue(device.until(() -> snsFriend(other, "2", "Mika Facebook").contains(me) && snsFriend(other, "1", "mika_tw").contains(me), 15000));
			Dialog signIn = ShadowDialog.getLatestDialog();
			assertFalse(signIn.isShowing());

			// The server-side values are overwritten before the profile reopens. The reopened
			// profile must still link both again, and the assertion's message credits the stored
			// token and session.
			server.handle("009", params("hid", me, "type", "4", "info", "someone_else"), null);
			server.handle("009", params("hid", me, "type", "5", "info", "Someone Else"), null);
			profile.findViewById(R.id.iv_profile_back).performClick();
			page(waitFor(BuzzPopSettingActivityGroup.class)).findViewById(R.id.lly_setting_profile).performClick();
			assertTrue(device.until(() -> device.top() instanceof ProfileActivity && device.top() != profile, 15000));
			ProfileActivity again = (ProfileActivity) device.top();
			assertTrue("linked again with the stored token and session", device.until(() -> snsFriend(other, "1", "mika_tw").contains(me)
					&& snsFriend(other, "2", "Mika Facebook").contains(me), 15000));
			// Reopening shows no new dialog: the newest dialog is still the earlier sign-in
			// dialog.
			assertEquals(signIn, ShadowDialog.getLatestDialog());
			assertSwitch(again, R.id.iv_profile_facebook_switch, R.drawable.profile_btn_switch_on);
			assertSwitch(again, R.id.iv_profile_twitter_switch, R.drawable.profile_btn_switch_on);

			// Switching both off changes their icons and empties the stored TWITTER_OAUTH_TOKEN.
			again.findViewById(R.id.iv_profile_facebook_switch).performClick();
			again.findViewById(R.id.iv_profile_twitter_switch).performClick();
			assertSwitch(again, R.id.iv_profile_facebook_switch, R.drawable.profile_btn_switch_off);
			assertSwitch(again, R.id.iv_profile_twitter_switch, R.drawable.profile_btn_switch_off);
			assertTrue(new com.garneno.buzzpop.common.SharedPreferencesMgr(again).getStringData("TWITTER_OAUTH_TOKEN").isEmpty());
		} finally {
			System.clearProperty("facebook.user.id");
			System.clearProperty("facebook.user.name");
		}
	}

	@Test
	public void blockListReleasesByFullSwipeAndDeletesByHalfSwipe() {
		HomeActivity home = startHome();
		String me = AppData.getInstance().hid, a = registerOtherUser("blocked-a")[2], b = registerOtherUser("blocked-b")[2];
		// Each of the two users goes through codes 019 and then 048 with op 1, which puts both
		// rows on the block list.
		for (String o : new String[] {a, b}) {
			server.handle("019", params("hid", me, "friend_hid", o), null);
			server.handle("048", params("hid", me, "freq_hid", o, "op", "1"), null);
		}
		ProfileActivity profile = openProfile(home);
		profile.findViewById(R.id.lly_profile_blocklist).performClick();
		ListView list = waitFor(BlockListActivity.class).findViewById(R.id.lv_blocklist);
		assertTrue(device.until(() -> list.getChildCount() == 2, 10000));

		swipe(list, 0, 0.1f);	// too short: nothing happens
		device.run(500);
		assertEquals(2, list.getCount());
		swipe(list, 0, 0.6f);	// full swipe to the right: released, a friend again
		assertTrue(device.until(() -> list.getCount() == 1, 10000));
		// After the full swipe, a is missing from code 049's answer but present in code 011's
		// answer.
		assertFalse(server.handle("049", params("hid", me), null).contains(a));
		assertTrue(server.handle("011", params("hid", me), null).contains(a));
		swipe(list, 0, -0.35f);	// half swipe to the left: deleted, no friend any more
		assertTrue(device.until(() -> list.getCount() == 0, 10000));
		// After the half swipe, b is missing from both answers.
		assertFalse(server.handle("049", params("hid", me), null).contains(b));
		assertFalse(server.handle("011", params("hid", me), null).contains(b));
	}

	private BuzzPopSettingActivityGroup openSettings() {
		return openSettings(startHome());
	}

	private BuzzPopSettingActivityGroup openSettings(HomeActivity home) {
		// Settings are opened only once the avatar file exists, for at most 10 s.
		assertTrue(device.until(() -> new File(Constant.FILE_AVATAR_IMAGE).isFile(), 10000));
		home.findViewById(R.id.iv_home_setting).performClick();
		return waitFor(BuzzPopSettingActivityGroup.class);
	}

	private ProfileActivity openProfile() {
		return openProfile(startHome());
	}

	private ProfileActivity openProfile(HomeActivity home) {
		page(openSettings(home)).findViewById(R.id.lly_setting_profile).performClick();
		return waitFor(ProfileActivity.class);
	}

	/** The page the settings group shows. */
	private static Activity page(BuzzPopSettingActivityGroup group) {
		// The group's current page changes with each navigation, so the tests call this again
		// after each step instead of keeping the old page.
		return group.getLocalActivityManager().getCurrentActivity();
	}

	private void pressBack(Activity activity) {
		// A down and up pair makes a full Back press. The 100 ms lets what follows it run.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		device.run(100);
	}

	/** Types an ID, ends it with Enter and confirms the change; returns the dialog shown last. */
	private Dialog submitId(ProfileActivity profile, String id) {
		EditText edit = profile.findViewById(R.id.edt_profile_id_nick);
		edit.setText(id);
		// Only the key-up of Enter is sent. The newest dialog after it must be the confirm dialog,
		// or the click on its yes button fails. For refused IDs too, the error message is read
		// only after yes.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.btn_confirmidchangedlg_yes).performClick();
		device.run(100);
		return confirm;
	}

	private static String dialogMessage() {
		Dialog dlg = ShadowDialog.getLatestDialog();
		// Null when there is no dialog, when it is not showing, or when it has no message view.
		View message = dlg == null || !dlg.isShowing() ? null : dlg.findViewById(R.id.tv_dlgmsg_message);
		return message == null ? null : ((TextView) message).getText().toString();
	}

	/**
	 * The phone's camera, gallery or crop screen answering the intent that the activity just started
	 * with a w x h photo: written where the intent asks, or for the gallery as a new MediaStore image.
	 */
	private static void answer(Activity activity, String action, int w, int h) throws Exception {
		// Takes the next intent the activity started and fails unless its action matches.
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(action, request.getAction());
		Uri out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Intent result = new Intent();
		if (out == null) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DISPLAY_NAME, "album" + SystemClock.uptimeMillis() + ".png");
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
			out = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			result.setData(out);
		}
		BufferedImage photo = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// A w x h PNG with an oval filled over its middle half, written through the resolver to
		// the chosen URI.
		photo.getGraphics().fillOval(w / 4, h / 4, w / 2, h / 2);
		try (OutputStream stream = activity.getContentResolver().openOutputStream(out)) {
			ImageIO.write(photo, "png", stream);
		}
		// The result goes back to the activity as RESULT_OK. It carries data only when a new
		// gallery row was made.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
	}

	private String snsFriend(String asHid, String type, String snsId) {
		// Asks the server with code 020 as user asHid, with one id of the given type. The raw
		// answer is returned for contains checks.
		return server.handle("020", params("hid", asHid, "type", type, "id_arr", snsId, "id_cnt", "1"), null);
	}

	private static void assertSwitch(Activity activity, int id, int drawable) {
		// Compares the resource the switch icon was created from with the expected on or off
		// drawable.
		assertEquals(drawable, shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId());
	}

	/** A finger sliding along the first row by part of the row's width (negative: to the left). */
	private void swipe(ListView list, int row, float part) {
		View cell = list.getChildAt(row);
		// Despite the javadoc, any row index is used. A rightward swipe starts 10 px from the left
		// edge and a leftward one 10 px from the right. With a 400 px cell and part 0.6, dx is
		// 240, moves land at x+48, x+96, up to x+240, 10 ms apart, and the finger lifts at 60 ms.
		float x = part > 0 ? 10 : list.getWidth() - 10, y = cell.getTop() + cell.getHeight() / 2f;
		float dx = part * cell.getWidth();
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y, 0));
	}
}
