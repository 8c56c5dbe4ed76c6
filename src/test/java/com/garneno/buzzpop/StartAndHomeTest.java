/*
 * Tests the splash and home screens as started from the launcher. The first start provisions an
 * account, stores its hid, copies sound assets, starts polling and fetches the default effects. A
 * later start checks the server status and new messages. Without storage, the splash warns and
 * stays. All waiting goes through the device's until and run, which step the app's looper in real
 * time.
 */
package com.garneno.buzzpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.garneno.buzzpop.common.ClaPollingManager;
import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.SharedPreferencesMgr;
import com.garneno.buzzpop.dataclass.AppData;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Splash and home, from the launcher. */
public class StartAndHomeTest extends AppTestBase {

	@Test
	public void firstRunShowsHomeWithProvisionedAccountAndCopiedAssets() {
		HomeActivity home = startHome();
		SharedPreferencesMgr prefs = new SharedPreferencesMgr(home);
		String hid = prefs.getStringData("TAB_HID");
		assertEquals(AppData.getInstance().hid, hid);
		// The stored hid is a live account: action 044 with it answers with result code 0.
		assertTrue(server.handle("044", params("hid", hid, "ver", "1.0"), null).startsWith("044\t0"));
		assertTrue(prefs.getStringData("LOGIN_USER_ID").startsWith("BZ_"));
		assertTrue(new File(Constant.FILE_BGM_SOUND_DIRECTORY, "Pop.mp3").isFile());
		assertTrue(new File(Constant.FILE_ALARM_SOUND_DIRECTORY, "buzzpush.mp3").isFile());
		assertTrue(ClaPollingManager.getInstance().isRunningPolling());
		// The effect videos arrive asynchronously after home shows, so the test waits up to 15 s
		// for them.
		assertTrue("default effects fetched (040) and unzipped", device.until(() ->
				new File(Constant.EFFECT_HORROR_VIDEOPATH + "_480_rgb.mp4").isFile() && new File(Constant.EFFECT_SHUTTER_VIDEOPATH + "_240.mp4").isFile(), 15000));
		home.findViewById(R.id.lly_home_sent).performClick();
		waitFor(VideoHistoryActivity.class);
	}

	@Test
	public void laterRunChecksServerStatusAndShowsMaintenance() {
		startHome();
		// Status 102 is set before relaunching, so only the second start sees it.
		StandInServer_status(102);
		// Relaunching the splash on top of the existing home simulates a later run.
		device.launch(IntroActivity.class);
		assertTrue(device.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& device.top() instanceof HomeActivity, 15000));
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.SERVERRESPONSE_MAINTENANCE),
				((TextView) dlg.findViewById(R.id.tv_dlgmsg_message)).getText().toString());
		// The app records server code 102 as serverStatus 5.
		assertEquals(5, AppData.getInstance().serverStatus);
	}

	@Test
	public void newMessagesSetTheBadgeAndTheDot() {
		HomeActivity home = startHome();
		String me = AppData.getInstance().hid;
		String other = registerOtherUser("friend-uid")[2];
		String room = server.handle("031", params("hid", other, "user_cnt", "1", "users", me), null).split("\t")[2];
		// Two unread messages from the other user are posted before the relaunch.
		server.handle("024", params("hid", other, "cr_id", room, "body", "hello", "font_sz", "2", "type", "1"), null);
		server.handle("024", params("hid", other, "cr_id", room, "body", "again", "font_sz", "2", "type", "1"), null);
		device.launch(IntroActivity.class);
		// A new home screen, not the first one, must show the new-message dot.
		assertTrue(device.until(() -> device.top() instanceof HomeActivity && device.top() != home
				&& device.top().findViewById(R.id.iv_home_message_new).getVisibility() == View.VISIBLE, 15000));
		// The two messages must produce a launcher badge broadcast with badge_count 2.
		assertTrue("launcher badge of 2", device.until(() -> {
			for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
				if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction()) && i.getIntExtra("badge_count", -1) == 2)
					return true;
			return false;
		}, 5000));
	}

	@Test
	public void withoutStorageTheSplashWarnsAndStays() {
		// a cold start: the screen size is not known yet
		Constant.SCREENWIDTH = Constant.SCREENHEIGHT = 0;
		// Removed storage makes the splash warn and stop.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		device.launch(IntroActivity.class);
		device.run(3000);
		assertTrue(device.top() instanceof IntroActivity);
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.MESSAGE_COMMON_NOFINDSDCARD),
				((TextView) dlg.findViewById(R.id.tv_dlgmsg_message)).getText().toString());
		View box = dlg.findViewById(R.id.lly_messagedlg);
		// The warning dialog still gets a positive size, even though the screen size is 0.
		assertTrue("the warning has a size", box.getLayoutParams().width > 0 && box.getLayoutParams().height > 0);
		assertFalse(device.top().isFinishing());
	}

	/**
	 * Sets the server status code that later starts receive; null is passed as the second
	 * argument.
	 */
	private static void StandInServer_status(int code) {
		com.garneno.buzzpop.standin.StandInServer.setServerStatus(code, null);
	}
}
