package com.garneno.buzzpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.dataclass.AppData;
import com.garneno.buzzpop.dataclass.DownloadedEffectItemInfo;
import com.garneno.buzzpop.dataclass.EffectListData;
import com.garneno.buzzpop.dataclass.ProgressItem;
import com.garneno.buzzpop.standin.ShadowVideoEncoder;
import com.torvemex.buzzpop.videoprocess.VideoEncoder;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J9 after effect and J10 effect store, on a movie left by the make screen. */
public class AfterEffectTest extends AppTestBase {
	private static final int[] COLORS = { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00 };
	/** Effect buttons: built-in indices, then downloaded ones, then "add". */
	static final int NONE = 0, EXPLODE = 1, FADE = 3, REPEAT3 = 4, HANAP = 5, BALLOON = 7, GAS = 10, HORROR = 14, ADD = 15;

	/**
	 * From Home's Create, leaves the clips as the make screen's Next does (filtered clips, their
	 * merge, one time bar item each) and opens AfterEffect as the make screen does. Each test is a
	 * new phone, so a new user.
	 */
	AfterEffectActivity openAfterEffect(int playtime, long... clipMs) throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "phone" + System.nanoTime());
		EffectListData.getInstance().downloadedEffectList.clear();
		startHome().findViewById(R.id.lly_home_create).performClick();
		MakeActivity make = waitFor(MakeActivity.class);
		device.run(600);
		AppData.getInstance().progressItemsList.clear();
		String w_strFiles = "";
		for (int i = 0; i < clipMs.length; i++) {
			String w_strPath = Constant.FILE_MOVIE_FILTER_CLIP_PATH + i + ".mp4";
			ShadowVideoEncoder.writeMovie(w_strPath, 480, 480, clipMs[i], COLORS[i]);
			ProgressItem w_item = new ProgressItem();
			w_item.progressItemPercentage = clipMs[i] / (playtime * 10f) * 100;
			w_item.color = Constant.TIMEBAR_COLORS[i];
			AppData.getInstance().progressItemsList.add(w_item);
			w_strFiles += (i > 0 ? "|" : "") + w_strPath;
		}
		VideoEncoder.MergeVideoFiles(w_strFiles, Constant.FILE_MOVIE_FILTER_PATH);
		make.startActivityForResult(new Intent(make, AfterEffectActivity.class).putExtra("playtime", playtime), 409);
		AfterEffectActivity ae = waitFor(AfterEffectActivity.class);
		device.run(300);
		return ae;
	}

	static View effect(Activity ae, int index) {
		return ((ViewGroup) ae.findViewById(R.id.lly_aftereffect_effects)).getChildAt(index);
	}

	static String dialogMessage() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dlgmsg_message)).getText().toString();
	}

	static void dialogOk() {
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlgmsg_ok).performClick();
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static void touch(View v, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** Long-presses the clip and drags it to (x, y) of the clip strip, then lets it go. */
	private void dragClip(AfterEffectActivity ae, View clip, float x, float y) {
		View w_scroll = ae.findViewById(R.id.hscroll_aftereffect_edit);
		clip.performLongClick();
		touch(w_scroll, MotionEvent.ACTION_MOVE, x, y);
		device.run(300);
		touch(w_scroll, MotionEvent.ACTION_UP, x, y);
		device.run(100);
	}

	@Test
	public void editTabReordersClipsAndBackRenamesThem() throws Exception {
		AfterEffectActivity ae = openAfterEffect(600, 2000, 3000);
		ae.findViewById(R.id.iv_aftereffect_edit).performClick();
		ViewGroup w_strip = ae.findViewById(R.id.fly_aftereffect_edit);
		View w_second = w_strip.getChildAt(1);
		dragClip(ae, w_strip.getChildAt(0), w_second.getLeft() + w_second.getWidth() / 2f, w_second.getTop() + w_second.getHeight() / 2f);
		ae.findViewById(R.id.iv_aftereffect_effect).performClick();
		ae.findViewById(R.id.iv_aftereffect_back).performClick();
		waitFor(MakeActivity.class);
		assertEquals(505, shadowOf(ae).getResultCode());
		assertEquals(3000, ShadowVideoEncoder.durationMs(Constant.FILE_MOVIE_FILTER_CLIP_PATH + "0.mp4"));
		assertEquals(2000, ShadowVideoEncoder.durationMs(Constant.FILE_MOVIE_FILTER_CLIP_PATH + "1.mp4"));
	}

	@Test
	public void droppingTheLastClipOnTheBarAsksToRecordAgain() throws Exception {
		AfterEffectActivity ae = openAfterEffect(600, 2000);
		ae.findViewById(R.id.iv_aftereffect_edit).performClick();
		View w_clip = ((ViewGroup) ae.findViewById(R.id.fly_aftereffect_edit)).getChildAt(0);
		dragClip(ae, w_clip, w_clip.getLeft() + w_clip.getWidth() / 2f, -10);
		assertEquals(str(R.string.MESSAGE_RECORD_RESTART), dialogMessage());
		assertFalse(ae.findViewById(R.id.iv_aftereffect_next).isEnabled());
		dialogOk();
		waitFor(MakeActivity.class);
		assertEquals(505, shadowOf(ae).getResultCode());
	}

	@Test
	public void chosenEffectPlaysItsPreviewAndNextRendersTheMovieForUpload() throws Exception {
		AfterEffectActivity ae = openAfterEffect(600, 2000, 3000);
		effect(ae, REPEAT3).performClick();
		assertTrue(shadowOf((VideoView) ae.findViewById(R.id.videoview_aftereffect)).getVideoPath().endsWith("ae_repeat3_preview.mp4"));
		ae.findViewById(R.id.iv_aftereffect_next).performClick();
		UploadActivity up = waitFor(UploadActivity.class);
		assertEquals(600, up.getIntent().getIntExtra("playtime", 0));
		assertEquals("20004", up.getIntent().getStringExtra("effect_id"));
		assertEquals(15000, ShadowVideoEncoder.durationMs(Constant.FILE_MOVIE_FINAL_PATH));
	}

	/** Renders the chosen effect as Play does once the preview has ended; the movie's length. */
	private long render(AfterEffectActivity ae, int index) {
		effect(ae, index).performClick();
		VideoView w_video = ae.findViewById(R.id.videoview_aftereffect);
		shadowOf(w_video).getOnCompletionListener().onCompletion(null);
		new File(Constant.FILE_MOVIE_FINAL_PATH).delete();
		ae.findViewById(R.id.iv_aftereffect_play).performClick();
		assertTrue(device.until(() -> shadowOf(w_video).getVideoPath().equals(Constant.FILE_MOVIE_FINAL_PATH), 5000));
		return ShadowVideoEncoder.durationMs(Constant.FILE_MOVIE_FINAL_PATH);
	}

	@Test
	public void effectsRenderWithTheirOwnCallsAndMinimumLengths() throws Exception {
		AfterEffectActivity ae = openAfterEffect(600, 2000, 3000);
		long w_nHorror = ShadowVideoEncoder.durationMs(Constant.EFFECT_HORROR_VIDEOPATH + "_480_rgb.mp4");
		assertEquals(5000, render(ae, NONE));
		assertEquals(5000, render(ae, HANAP));
		assertEquals(5000 + w_nHorror, render(ae, HORROR));
		// gas needs 9 s, longer than this movie's 6 s
		effect(ae, GAS).performClick();
		assertEquals("9" + str(R.string.MESSAGE_EFFECT_TIME_SHORT2), dialogMessage());
		dialogOk();
		// without its leaf data the balloon is refused
		new File(Constant.FILE_EFFECT_DEFAULT_DIRECTORY, "leaf.dat").delete();
		effect(ae, BALLOON).performClick();
		assertEquals(str(R.string.MESSAGE_EFFECT_INVALID_BALLOON), dialogMessage());
	}

	@Test
	public void effectButtonsWaitForTheirFiles() throws Exception {
		AfterEffectActivity ae = openAfterEffect(600, 2000);
		assertTrue(effect(ae, HANAP).isEnabled());
		// none of the effect files is there (as while Home still fetches them) when the buttons are made again
		File w_fRef = new File(Constant.FILE_EFFECT_REFERENCE_DIRECTORY), w_fAside = new File(w_fRef.getPath() + "_aside");
		w_fRef.renameTo(w_fAside);
		effect(ae, ADD).performClick();
		waitFor(EffectAddActivity.class).findViewById(R.id.iv_effectadd_back).performClick();
		waitFor(AfterEffectActivity.class);
		device.run(300);
		assertFalse(effect(ae, HANAP).isEnabled());
		System.out.println("DBG ren=" + w_fAside.renameTo(w_fRef) + " " + java.util.Arrays.toString(w_fRef.list()) + " en=" + effect(ae, HANAP).isEnabled());
		device.until(() -> effect(ae, HANAP).isEnabled() && effect(ae, HORROR).isEnabled(), 3000);
		System.out.println("DBG2 " + new File(Constant.EFFECT_HANAP_VIDEOPATH + "_240.mp4").exists() + new File(Constant.EFFECT_HANAP_VIDEOPATH + "_480_rgb.mp4").exists() + " top=" + device.top() + " ae=" + ae + " n=" + ((ViewGroup) ae.findViewById(R.id.lly_aftereffect_effects)).getChildCount() + " " + effect(ae, HANAP).isEnabled() + effect(ae, HORROR).isEnabled() + effect(ae, 6).isEnabled());
		assertTrue(device.until(() -> effect(ae, HANAP).isEnabled() && effect(ae, HORROR).isEnabled(), 3000));
	}

	/** Opens the store from the effect tab and waits for its list. */
	private EffectAddActivity openStore(AfterEffectActivity ae, int addIndex) {
		effect(ae, addIndex).performClick();
		EffectAddActivity store = waitFor(EffectAddActivity.class);
		ListView w_list = store.findViewById(R.id.lv_effectadd);
		assertTrue(device.until(() -> w_list.getChildCount() == 4, 10000));
		return store;
	}

	private static View storeRow(EffectAddActivity store, int position) {
		return ((ListView) store.findViewById(R.id.lv_effectadd)).getChildAt(position);
	}

	@Test
	public void storeDownloadsAnEffectThatAfterEffectThenApplies() throws Exception {
		AfterEffectActivity ae = openAfterEffect(600, 2000, 3000);
		EffectAddActivity store = openStore(ae, ADD);
		assertEquals("Sparkle", ((TextView) storeRow(store, 0).findViewById(R.id.tv_effectadd_listcell_title)).getText().toString());
		storeRow(store, 0).findViewById(R.id.iv_effectadd_listcell_add).performClick();
		assertTrue(device.until(() -> EffectListData.getInstance().downloadedEffectList.size() == 1, 10000));
		assertEquals(4, new File(Constant.FILE_NEW_EFFECT_DIRECTORY, "101").list().length);
		assertTrue(server.handle("054", params("hid", AppData.getInstance().hid), null).contains("\tSparkle\t"));
		store.findViewById(R.id.iv_effectadd_back).performClick();
		waitFor(AfterEffectActivity.class);
		assertEquals(513, shadowOf(store).getResultCode());
		// the new effect follows the built-in ones, before "add"
		assertTrue(device.until(() -> effect(ae, ADD).isEnabled(), 3000));
		assertEquals(ADD + 2, ((ViewGroup) ae.findViewById(R.id.lly_aftereffect_effects)).getChildCount());
		effect(ae, ADD).performClick();
		ae.findViewById(R.id.iv_aftereffect_next).performClick();
		assertEquals("101", waitFor(UploadActivity.class).getIntent().getStringExtra("effect_id"));
		assertEquals(5000, ShadowVideoEncoder.durationMs(Constant.FILE_MOVIE_FINAL_PATH));
	}

	@Test
	public void storeSearchesByNameOrNumberDeletesByHalfSwipeAndKeepsTwentyAtMost() throws Exception {
		AfterEffectActivity ae = openAfterEffect(600, 2000);
		EffectAddActivity store = openStore(ae, ADD);
		ListView w_list = store.findViewById(R.id.lv_effectadd);
		EditText w_keyword = store.findViewById(R.id.edt_effectadd_keyword);
		w_keyword.setText("BUB");
		assertEquals(1, w_list.getAdapter().getCount());
		w_keyword.setText("3");
		device.run(100);
		assertEquals("Confetti", ((TextView) storeRow(store, 0).findViewById(R.id.tv_effectadd_listcell_title)).getText().toString());
		w_keyword.setText("");
		device.run(100);
		// a downloaded effect is deleted by a half swipe once confirmed
		storeRow(store, 1).findViewById(R.id.iv_effectadd_listcell_add).performClick();
		assertTrue(device.until(() -> EffectListData.getInstance().downloadedEffectList.size() == 1, 10000));
		View w_row = storeRow(store, 1);
		float y = w_row.getTop() + w_row.getHeight() / 2f;
		touch(w_list, MotionEvent.ACTION_DOWN, 300, y);
		touch(w_list, MotionEvent.ACTION_MOVE, 200, y);
		touch(w_list, MotionEvent.ACTION_UP, 150, y);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlgconfirm_yes).performClick();
		assertTrue(device.until(() -> EffectListData.getInstance().downloadedEffectList.isEmpty(), 10000));
		assertFalse(new File(Constant.FILE_NEW_EFFECT_DIRECTORY, "102").exists());
		assertTrue(server.handle("054", params("hid", AppData.getInstance().hid), null).startsWith("054\t55"));
		// with 20 downloaded effects, no more are fetched
		for (int i = 0; i < 20; i++)
			EffectListData.getInstance().downloadedEffectList.add(new DownloadedEffectItemInfo());
		storeRow(store, 0).findViewById(R.id.iv_effectadd_listcell_add).performClick();
		assertEquals(str(R.string.MESSAGE_EFFECTADD_NOTIFICATION_DOWNLOAD_MAX_COUNT), dialogMessage());
		device.run(500);
		assertTrue(server.handle("054", params("hid", AppData.getInstance().hid), null).startsWith("054\t55"));
	}
}
