/*
 * End-to-end tests of the screens that follow recording: clip reordering, effects, the effect
 * store, music, dubbing, ADR, upload and sharing. Each test first calls openAfterEffect,
 * openUpload or recordMovie. These build the movie files and the time bar state that the make
 * screen would leave, then drive real views through clicks and synthetic touches. The test then
 * checks the resulting files through ShadowVideoEncoder and the server's data through
 * server.handle. Waiting is done with device.run and device.until, so steps that run in the
 * background are given time to finish before anything is asserted.
 */
package com.garneno.buzzpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.MessageDialog;
import com.garneno.buzzpop.common.SharedPreferencesMgr;
import com.garneno.buzzpop.common.UploadDialog;
import com.garneno.buzzpop.customize.ClipView;
import com.garneno.buzzpop.dataclass.AppData;
import com.garneno.buzzpop.dataclass.DownloadedEffectItemInfo;
import com.garneno.buzzpop.dataclass.EffectListData;
import com.garneno.buzzpop.dataclass.ProgressItem;
import com.garneno.buzzpop.standin.ShadowVideoEncoder;
import com.garneno.buzzpop.standin.StandInServer;
import com.torvemex.buzzpop.videoprocess.VideoEncoder;

import java.io.File;
import java.util.function.Supplier;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

/** After effect, effect store, music, dubbing, ADR and upload, on a movie from the make screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AfterEffectTest extends AppTestBase {
	/**
	 * One colour per clip, painted into the clip frames so a clip can later be identified by a
	 * pixel. A call with more than four clip lengths would index past this array and throw.
	 */
	private static final int[] COLORS = { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00 };
	/** Effect buttons: built-in indices, then downloaded ones, then "add". */
	static final int NONE = 0, FADE = 3, REPEAT3 = 4, HANAP = 5, BALLOON = 7, GAS = 10, HORROR = 14, ADD = 15;

	/**
	 * Shortcut for starting from Home's Create: the supplier returns null, which openAfterEffect
	 * takes as "not from a chat".
	 */
	AfterEffectActivity openAfterEffect(int playtime, long... clipMs) throws Exception {
		return openAfterEffect(() -> null, playtime, clipMs);
	}

	/**
	 * From Home's Create (or from a chat: the extras that the chat gives, made once Home is up),
	 * leaves the clips as the make screen's Next does (filtered clips with their sound, their merge,
	 * one time bar item each) and opens AfterEffect as the make screen does.
	 */
	AfterEffectActivity openAfterEffect(Supplier<Intent> fromChat, int playtime, long... clipMs) throws Exception {
		// The effect buttons are laid out as built-ins, then downloaded effects, then "add", so a
		// download left over from another test would shift ADD and every index after the
		// built-ins.
		EffectListData.getInstance().downloadedEffectList.clear();
		HomeActivity home = startHome();
		// The supplier is called only here, after Home is up, so it can use the logged-in user's
		// hid to set up server data such as a chat room.
		Intent chat = fromChat.get();
		if (chat == null)
			home.findViewById(R.id.lly_home_create).performClick();
		else
			home.startActivity(new Intent(home, MakeActivity.class).putExtras(chat));
		MakeActivity make = waitFor(MakeActivity.class);
		// Gives the make screen time to start before its output files are written over below.
		device.run(600);
		// Cleared so the time bar holds exactly one item per clip of this call, not items from an
		// earlier test.
		AppData.getInstance().progressItemsList.clear();
		String w_strFiles = "";
		for (int i = 0; i < clipMs.length; i++) {
			String w_strPath = Constant.FILE_MOVIE_FILTER_CLIP_PATH + i + ".mp4";
			// Each clip is written in its own colour with the requested length, then merged with a
			// sound file of the same index into the filtered clip path, as the make screen's Next
			// leaves it.
			ShadowVideoEncoder.writeMovie(Constant.FILE_MOVIE_CLIP_PATH + i + ".mp4", 480, 480, clipMs[i], COLORS[i]);
			VideoEncoder.MergeAudio(Constant.FILE_MOVIE_CLIP_PATH + i + ".mp4", Constant.FILE_TEMP_DIRECTORY + "/Audio" + i + ".3gp", w_strPath, Constant.FILE_TEMP_PATH, false);
			ProgressItem w_item = new ProgressItem();
			// playtime counts tens of milliseconds, so the bar's full length is playtime × 10 ms.
			// With playtime 600 and a 2000 ms clip: 2000 / 6000 × 100 ≈ 33.3 percent of the bar.
			w_item.progressItemPercentage = clipMs[i] / (playtime * 10f) * 100;
			w_item.color = Constant.TIMEBAR_COLORS[i];
			AppData.getInstance().progressItemsList.add(w_item);
			// Builds the "|"-separated list that MergeVideoFiles takes, e.g.
			// "…clip0.mp4|…clip1.mp4" for two clips.
			w_strFiles += (i > 0 ? "|" : "") + w_strPath;
		}
		VideoEncoder.MergeVideoFiles(w_strFiles, Constant.FILE_MOVIE_FILTER_PATH);
		Intent w_intent = new Intent(make, AfterEffectActivity.class).putExtra("playtime", playtime);
		// In the chat case the chat's extras are also passed on, so later screens can send the
		// movie to that room.
		make.startActivityForResult(chat == null ? w_intent : w_intent.putExtras(chat), 409);
		AfterEffectActivity ae = waitFor(AfterEffectActivity.class);
		// Lets AfterEffect build its effect buttons and start its preview before the test touches
		// anything.
		device.run(300);
		return ae;
	}

	static View effect(Activity ae, int index) {
		// Index into the effect button row; see the constants above for what each index holds.
		return ((ViewGroup) ae.findViewById(R.id.lly_aftereffect_effects)).getChildAt(index);
	}

	static String dialogMessage() {
		// Reads the text of the most recently shown message dialog, so it only sees the dialog
		// that the last action opened.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dlgmsg_message)).getText().toString();
	}

	static void dialogOk() {
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlgmsg_ok).performClick();
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static void touch(View v, int action, float x, float y) {
		// Builds a single-pointer event at view coordinates (x, y) with down time 0 and no meta
		// state, and dispatches it through the view's normal touch path.
		v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** Long-presses the clip and drags it to (x, y) of the clip strip, then lets it go. */
	private void dragClip(AfterEffectActivity ae, View clip, float x, float y) {
		View w_scroll = ae.findViewById(R.id.hscroll_aftereffect_edit);
		// The drag starts only after a long press; the MOVE and UP then go to the scroll view that
		// holds the strip, with pauses so its drag handling can run.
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
		// Before the drag the first clip shows the first colour, which proves the starting order.
		assertEquals(COLORS[0], ((ClipView) w_strip.getChildAt(0)).getClipImage().getPixel(5, 5));
		View w_second = w_strip.getChildAt(1);
		// Drops the first clip on the centre of the second one, which should swap their order.
		dragClip(ae, w_strip.getChildAt(0), w_second.getLeft() + w_second.getWidth() / 2f, w_second.getTop() + w_second.getHeight() / 2f);
		ae.findViewById(R.id.iv_aftereffect_effect).performClick();
		ae.findViewById(R.id.iv_aftereffect_back).performClick();
		waitFor(MakeActivity.class);
		assertEquals(505, shadowOf(ae).getResultCode());
		// After Back the filtered clip files follow the new order: the 3000 ms clip is now file 0
		// and the 2000 ms clip is file 1.
		assertEquals(3000, ShadowVideoEncoder.durationMs(Constant.FILE_MOVIE_FILTER_CLIP_PATH + "0.mp4"));
		assertEquals(2000, ShadowVideoEncoder.durationMs(Constant.FILE_MOVIE_FILTER_CLIP_PATH + "1.mp4"));
	}

	@Test
	public void droppingTheLastClipOnTheBarAsksToRecordAgain() throws Exception {
		AfterEffectActivity ae = openAfterEffect(600, 2000);
		ae.findViewById(R.id.iv_aftereffect_edit).performClick();
		View w_clip = ((ViewGroup) ae.findViewById(R.id.fly_aftereffect_edit)).getChildAt(0);
		// A y of -10 lies above the clip strip, so the only clip is dropped outside it.
		dragClip(ae, w_clip, w_clip.getLeft() + w_clip.getWidth() / 2f, -10);
		assertEquals(str(R.string.MESSAGE_RECORD_RESTART), dialogMessage());
		// With no clip left, Next is disabled until the user agrees to record again.
		assertFalse(ae.findViewById(R.id.iv_aftereffect_next).isEnabled());
		dialogOk();
		waitFor(MakeActivity.class);
		assertEquals(505, shadowOf(ae).getResultCode());
	}

	@Test
	public void chosenEffectPlaysItsPreviewAndNextRendersTheMovieForUpload() throws Exception {
		AfterEffectActivity ae = openAfterEffect(600, 2000, 3000);
		effect(ae, REPEAT3).performClick();
		// Choosing an effect switches the preview player to that effect's preview movie, not the
		// user's movie.
		assertTrue(shadowOf((VideoView) ae.findViewById(R.id.videoview_aftereffect)).getVideoPath().endsWith("ae_repeat3_preview.mp4"));
		ae.findViewById(R.id.iv_aftereffect_next).performClick();
		UploadActivity up = waitFor(UploadActivity.class);
		assertEquals(600, up.getIntent().getIntExtra("playtime", 0));
		assertEquals("20004", up.getIntent().getStringExtra("effect_id"));
		// The 2000 ms and 3000 ms clips make a 5000 ms movie, and this effect plays it three
		// times: 3 × 5000 = 15000 ms.
		assertEquals(15000, ShadowVideoEncoder.durationMs(Constant.FILE_MOVIE_FINAL_PATH));
	}

	/** Renders the chosen effect as Play does once the preview has ended; the movie's length. */
	private long render(AfterEffectActivity ae, int index) {
		effect(ae, index).performClick();
		VideoView w_video = ae.findViewById(R.id.videoview_aftereffect);
		// The preview has to end before Play renders, so its completion is reported by hand.
		shadowOf(w_video).getOnCompletionListener().onCompletion(null);
		// Deleted so the length read below comes from this render and not from the previous one.
		new File(Constant.FILE_MOVIE_FINAL_PATH).delete();
		ae.findViewById(R.id.iv_aftereffect_play).performClick();
		// Rendering is done once the player is switched to the final movie; the test gives it up
		// to 5 s.
		assertTrue(device.until(() -> shadowOf(w_video).getVideoPath().equals(Constant.FILE_MOVIE_FINAL_PATH), 5000));
		return ShadowVideoEncoder.durationMs(Constant.FILE_MOVIE_FINAL_PATH);
	}

	@Test
	public void effectsRenderWithTheirOwnCallsAndMinimumLengths() throws Exception {
		AfterEffectActivity ae = openAfterEffect(600, 2000, 3000);
		// The horror effect appends its own clip, so its length is read from that file rather than
		// written here.
		long w_nHorror = ShadowVideoEncoder.durationMs(Constant.EFFECT_HORROR_VIDEOPATH + "_480_rgb.mp4");
		assertEquals(5000, render(ae, NONE));
		assertEquals(5000, render(ae, HANAP));
		// No effect and HANAP keep the 5000 ms movie unchanged, while HORROR adds its clip's
		// length to it.
		assertEquals(5000 + w_nHorror, render(ae, HORROR));
		// gas needs 9 s, longer than this movie's 6 s
		effect(ae, GAS).performClick();
		// The dialog text is the required seconds followed by the rest of the message.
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
		// The reference files are present here, so the HANAP button is enabled at first.
		assertTrue(effect(ae, HANAP).isEnabled());
		// none of the effect files is there (as while Home still fetches them) when the buttons are made again
		File w_fRef = new File(Constant.FILE_EFFECT_REFERENCE_DIRECTORY), w_fAside = new File(w_fRef.getPath() + "_aside");
		// Moving the whole reference directory aside makes every effect file vanish at once.
		w_fRef.renameTo(w_fAside);
		// Opening the store and coming back makes AfterEffect build its buttons again while the
		// files are still missing.
		effect(ae, ADD).performClick();
		waitFor(EffectAddActivity.class).findViewById(R.id.iv_effectadd_back).performClick();
		waitFor(AfterEffectActivity.class);
		device.run(300);
		assertFalse(effect(ae, HANAP).isEnabled());
		w_fAside.renameTo(w_fRef);
		// Once the directory is back, the buttons must enable themselves without another rebuild;
		// the test polls for up to 3 s.
		assertTrue(device.until(() -> effect(ae, HANAP).isEnabled() && effect(ae, HORROR).isEnabled(), 3000));
	}

	/** Opens the store from the effect tab and waits for its list. */
	private EffectAddActivity openStore(AfterEffectActivity ae) {
		effect(ae, ADD).performClick();
		EffectAddActivity store = waitFor(EffectAddActivity.class);
		ListView w_list = store.findViewById(R.id.lv_effectadd);
		// The store's list is filled from the server in the background; four rows are expected
		// within 10 s.
		assertTrue(device.until(() -> w_list.getChildCount() == 4, 10000));
		return store;
	}

	private static View storeRow(EffectAddActivity store, int position) {
		return ((ListView) store.findViewById(R.id.lv_effectadd)).getChildAt(position);
	}

	@Test
	public void storeDownloadsAnEffectThatAfterEffectThenApplies() throws Exception {
		AfterEffectActivity ae = openAfterEffect(600, 2000, 3000);
		EffectAddActivity store = openStore(ae);
		assertEquals("Sparkle", ((TextView) storeRow(store, 0).findViewById(R.id.tv_effectadd_listcell_title)).getText().toString());
		storeRow(store, 0).findViewById(R.id.iv_effectadd_listcell_add).performClick();
		assertTrue(device.until(() -> EffectListData.getInstance().downloadedEffectList.size() == 1, 10000));
		// The downloaded effect gets its own directory, named after its effect number, holding
		// four files.
		assertEquals(4, new File(Constant.FILE_NEW_EFFECT_DIRECTORY, "101").list().length);
		// The server also records the download for this user, so its list (054) names the effect.
		assertTrue(server.handle("054", params("hid", AppData.getInstance().hid), null).contains("\tSparkle\t"));
		store.findViewById(R.id.iv_effectadd_back).performClick();
		waitFor(AfterEffectActivity.class);
		// The store returns its own result code, and AfterEffect is then expected to rebuild its
		// button row.
		assertEquals(513, shadowOf(store).getResultCode());
		// the new effect follows the built-in ones, before "add"
		assertTrue(device.until(() -> effect(ae, ADD).isEnabled(), 3000));
		// One downloaded effect adds one button: 15 built-ins, the new effect at index 15 and
		// "add" at index 16, so 17 children. From here on effect(ae, ADD) is the downloaded
		// effect.
		assertEquals(ADD + 2, ((ViewGroup) ae.findViewById(R.id.lly_aftereffect_effects)).getChildCount());
		effect(ae, ADD).performClick();
		ae.findViewById(R.id.iv_aftereffect_next).performClick();
		// The upload screen gets the downloaded effect's number as its effect id.
		assertEquals("101", waitFor(UploadActivity.class).getIntent().getStringExtra("effect_id"));
		assertEquals(5000, ShadowVideoEncoder.durationMs(Constant.FILE_MOVIE_FINAL_PATH));
	}

	@Test
	public void storeSearchesByNameOrNumberDeletesByHalfSwipeAndKeepsTwentyAtMost() throws Exception {
		AfterEffectActivity ae = openAfterEffect(600, 2000);
		EffectAddActivity store = openStore(ae);
		ListView w_list = store.findViewById(R.id.lv_effectadd);
		EditText w_keyword = store.findViewById(R.id.edt_effectadd_keyword);
		// The search is expected to match names without regard to case, since "BUB" finds one
		// effect.
		w_keyword.setText("BUB");
		assertEquals(1, w_list.getAdapter().getCount());
		// A digit is taken as an effect number; the list is given time to refresh before its first
		// row is read.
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
		// A 150 px leftward drag, from x 300 to x 150, is the half swipe that offers deletion.
		touch(w_list, MotionEvent.ACTION_DOWN, 300, y);
		touch(w_list, MotionEvent.ACTION_MOVE, 200, y);
		touch(w_list, MotionEvent.ACTION_UP, 150, y);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlgconfirm_yes).performClick();
		assertTrue(device.until(() -> EffectListData.getInstance().downloadedEffectList.isEmpty(), 10000));
		// Confirming removes both the effect's directory and the server's record of it.
		assertFalse(new File(Constant.FILE_NEW_EFFECT_DIRECTORY, "102").exists());
		assertFalse(server.handle("054", params("hid", AppData.getInstance().hid), null).contains("Bubbles"));
		// with 20 downloaded effects, no more are fetched
		for (int i = 0; i < 20; i++)
			EffectListData.getInstance().downloadedEffectList.add(new DownloadedEffectItemInfo());
		storeRow(store, 0).findViewById(R.id.iv_effectadd_listcell_add).performClick();
		assertEquals(str(R.string.MESSAGE_EFFECTADD_NOTIFICATION_DOWNLOAD_MAX_COUNT), dialogMessage());
		// Waits long enough that a download started despite the limit would have reached the
		// server.
		device.run(500);
		assertFalse(server.handle("054", params("hid", AppData.getInstance().hid), null).contains("Sparkle"));
	}

	private static String audio(String path) {
		// The audio field of the written movie, as recorded by ShadowVideoEncoder; merged sounds
		// appear joined with "+".
		return ShadowVideoEncoder.Movie.read(path).audio;
	}

	private static boolean checked(View row, int id, int drawable) {
		// A row counts as checked when its image was created from the given drawable resource.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId() == drawable;
	}

	@Test
	public void chosenMusicIsMergedIntoTheMovieAndRemembered() throws Exception {
		AfterEffectActivity ae = openAfterEffect(600, 2000, 3000);
		ae.findViewById(R.id.iv_aftereffect_audio).performClick();
		ae.findViewById(R.id.cbv_aftereffect_audio_formulabgm).performClick();
		AudioFormulaBGMActivity bgm = waitFor(AudioFormulaBGMActivity.class);
		device.run(200);
		ListView w_list = bgm.findViewById(R.id.lv_formula_bgm);
		// Five tracks are listed; the third (index 2) is expected to show "2" and the seconds
		// label as its time.
		assertEquals(5, w_list.getChildCount());
		assertEquals("2" + str(R.string.SECORND), ((TextView) w_list.getChildAt(2).findViewById(R.id.tv_formula_bgm_listcell_time)).getText().toString());
		// Clicks position 2 with id 2 through the list's own item click path, as a tap would.
		w_list.performItemClick(w_list.getChildAt(2), 2, 2);
		device.run(100);
		assertTrue(checked(w_list.getChildAt(2), R.id.iv_formula_bgm_listcell_check, R.drawable.formula_bgm_checked));
		bgm.findViewById(R.id.iv_formula_bgm_decision).performClick();
		waitFor(AfterEffectActivity.class);
		assertEquals(508, shadowOf(bgm).getResultCode());
		// The chosen index goes back to AfterEffect, which merges that track into the filtered
		// movie right away.
		assertEquals(2, shadowOf(bgm).getResultIntent().getIntExtra("bgm_index", -1));
		assertEquals("Jazz.mp3", audio(Constant.FILE_MOVIE_FILTER_PATH));
		// the fade effect plays the chosen music too
		effect(ae, FADE).performClick();
		ae.findViewById(R.id.iv_aftereffect_next).performClick();
		waitFor(UploadActivity.class).findViewById(R.id.iv_upload_back).performClick();
		waitFor(AfterEffectActivity.class);
		// The rendered fade movie's audio lists the chosen track twice.
		assertEquals("Jazz.mp3+Jazz.mp3", audio(Constant.FILE_MOVIE_FINAL_PATH));
		// Reopening the music list must show the same track still checked, so the choice is
		// remembered.
		ae.findViewById(R.id.cbv_aftereffect_audio_formulabgm).performClick();
		w_list = waitFor(AudioFormulaBGMActivity.class).findViewById(R.id.lv_formula_bgm);
		device.run(200);
		assertTrue(checked(w_list.getChildAt(2), R.id.iv_formula_bgm_listcell_check, R.drawable.formula_bgm_checked));
	}

	@Test
	public void dubbingReplacesTheSoundWithTheKeptTakes() throws Exception {
		// A single 1500 ms clip keeps the recording short enough to reach its end within the wait
		// below.
		AfterEffectActivity ae = openAfterEffect(600, 1500);
		ae.findViewById(R.id.iv_aftereffect_audio).performClick();
		ae.findViewById(R.id.cbv_aftereffect_audio_dubbing).performClick();
		AudioDubbingActivity dub = waitFor(AudioDubbingActivity.class);
		View w_record = dub.findViewById(R.id.iv_dubbing_record);
		w_record.performClick();
		device.run(500);
		// The second click ends the 0.5 s take, which the delete button then drops.
		w_record.performClick();
		// the first take is dropped, a new one runs to the end of the movie
		dub.findViewById(R.id.iv_dubbing_delete).performClick();
		w_record.performClick();
		// The second take runs to the end of the movie, and a finish message dialog is expected
		// within 5 s.
		assertTrue(device.until(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing(), 5000));
		assertEquals(str(R.string.MESSAGE_AUDIO_RECORD_FINISH), dialogMessage());
		dialogOk();
		VideoView w_video = dub.findViewById(R.id.videoview_dubbing);
		// After OK the dubbing player is switched to the temporary mixed movie.
		assertTrue(device.until(() -> Constant.FILE_MOVIE_TEMP_PATH.equals(shadowOf(w_video).getVideoPath()), 3000));
		dub.findViewById(R.id.iv_dubbing_play).performClick();
		// Play is expected to start that movie at once.
		assertEquals(ShadowVideoView.START, shadowOf(w_video).getCurrentVideoState());
		dub.findViewById(R.id.iv_dubbing_dubbing).performClick();
		waitFor(AfterEffectActivity.class);
		// Only the kept take, named with index 0, becomes the movie's sound, so the clip sound is
		// replaced.
		assertEquals("Audio0.3gp", audio(Constant.FILE_MOVIE_FILTER_PATH));
	}

	@Test
	public void adrMixesTheTakesOverTheMovieSound() throws Exception {
		AfterEffectActivity ae = openAfterEffect(600, 1000, 500);
		ae.findViewById(R.id.iv_aftereffect_audio).performClick();
		ae.findViewById(R.id.cbv_aftereffect_audio_adr).performClick();
		AudioADRActivity adr = waitFor(AudioADRActivity.class);
		View w_record = adr.findViewById(R.id.iv_adr_record);
		// two takes: paused after 0.5 s, then on to the end of the movie
		w_record.performClick();
		device.run(500);
		w_record.performClick();
		w_record.performClick();
		assertTrue(device.until(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing(), 5000));
		dialogOk();
		VideoView w_video = adr.findViewById(R.id.videoview_adr);
		assertTrue(device.until(() -> Constant.FILE_MOVIE_TEMP_PATH.equals(shadowOf(w_video).getVideoPath()), 3000));
		adr.findViewById(R.id.iv_adr_adr).performClick();
		waitFor(AfterEffectActivity.class);
		// The expected audio lists four names: the two takes alongside the two clip sounds that
		// openAfterEffect merged in, which shows the takes are mixed, not substituted.
		assertEquals("Audio0.3gp+Audio1.3gp+Audio0.3gp+Audio1.3gp", audio(Constant.FILE_MOVIE_FILTER_PATH));
	}

	/** The movie rendered without an effect, on the upload screen. */
	private UploadActivity openUpload() throws Exception {
		AfterEffectActivity ae = openAfterEffect(600, 2000, 3000);
		effect(ae, NONE).performClick();
		ae.findViewById(R.id.iv_aftereffect_next).performClick();
		// No effect keeps the 5000 ms movie; the upload screen comes up with it.
		return waitFor(UploadActivity.class);
	}

	private UploadDialog uploaded(UploadActivity up) {
		up.findViewById(R.id.btn_upload_upload).performClick();
		// The progress bar must show as soon as the upload starts, before any reply arrives.
		assertEquals(View.VISIBLE, up.findViewById(R.id.lly_upload_progressbar).getVisibility());
		// A successful upload ends with the upload dialog; the test waits up to 10 s for it.
		assertTrue(device.until(() -> ShadowDialog.getLatestDialog() instanceof UploadDialog, 10000));
		return (UploadDialog) ShadowDialog.getLatestDialog();
	}

	/** The videos of this user that the server holds (ACT 004), as "v_hid eff_id" lines. */
	private String serverVideos() {
		// The reply is split into sections on triple tabs; the fourth section holds the videos,
		// each split from the next by double tabs.
		String[] w_sections = server.handle("004", params("hid", AppData.getInstance().hid, "type", "1", "page_no", "1"), null).split("\t\t\t");
		String w_strOut = "";
		// A reply with fewer than four sections means no videos and gives an empty string. For
		// each video, field 0 is its hid and field 6 its effect id.
		for (String w_strItem : w_sections.length < 4 ? new String[0] : w_sections[3].split("\t\t"))
			w_strOut += w_strItem.split("\t")[0] + " " + w_strItem.split("\t")[6] + "\n";
		return w_strOut;
	}

	/** Home, Create, a 3 s recording that fills the bar, then AfterEffect as the make screen opens it. */
	private AfterEffectActivity recordMovie() {
		HomeActivity home = startHome();
		// A record duration of 300 makes the bar fill after a 3 s recording, and this value later
		// reaches the upload screen as its playtime.
		new SharedPreferencesMgr(home).putIntData("RECORD_DURATION", 300);
		home.findViewById(R.id.lly_home_create).performClick();
		MakeActivity make = waitFor(MakeActivity.class);
		assertTrue(device.until(() -> make.findViewById(R.id.iv_make_record).isEnabled(), 5000));
		make.findViewById(R.id.iv_make_record).performClick();
		// Recording stops on its own when the bar is full and shows a message dialog; its OK moves
		// on to AfterEffect.
		assertTrue(device.until(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing(), 8000));
		dialogOk();
		return waitFor(AfterEffectActivity.class);
	}

	@Test
	public void recordedMovieIsUploadedWithTheChosenThumbThenBuzzPopSendsItToFriends() throws Exception {
		recordMovie().findViewById(R.id.iv_aftereffect_next).performClick();
		UploadActivity up = waitFor(UploadActivity.class);
		assertEquals(300, up.getIntent().getIntExtra("playtime", 0));
		ImageView w_thumb = up.findViewById(R.id.iv_upload_thumbimage);
		Bitmap w_first = ((BitmapDrawable) w_thumb.getDrawable()).getBitmap();
		// 70% of the bar is the 6th of 8 frames
		((SeekBar) up.findViewById(R.id.seekbar_upload_thumb)).setProgress(70);
		Bitmap w_chosen = ((BitmapDrawable) w_thumb.getDrawable()).getBitmap();
		// The centre pixel, at (240, 240) of the 480 × 480 frame, must change, so the seek bar
		// picked a different frame.
		assertTrue(w_chosen.getPixel(240, 240) != w_first.getPixel(240, 240));
		UploadDialog w_dlg = uploaded(up);
		String w_strVideos = serverVideos();
		String w_strHid = w_strVideos.split(" ")[0];
		// Exactly one video is stored, and its effect id is the one used when no effect is chosen.
		assertEquals(w_strHid + " 20001\n", w_strVideos);
		// The thumbnail file written for upload holds the frame that was chosen, not the first
		// one.
		assertEquals(w_chosen.getPixel(240, 240), BitmapFactory.decodeFile(Constant.FILE_UPLOAD_THUMB_IMAGE).getPixel(240, 240));
		w_dlg.findViewById(R.id.iv_dialog_upload_buzzpopt).performClick();
		UploadFriendActivity w_friends = waitFor(UploadFriendActivity.class);
		// The friend screen is opened with from_idx 3 and the hid of the uploaded video.
		assertEquals(3, w_friends.getIntent().getIntExtra("from_idx", -1));
		assertEquals(w_strHid, w_friends.getIntent().getStringExtra("media_hid"));
	}

	@Test
	public void shareButtonsStartTheirAppsOrSayTheAppIsMissing() throws Exception {
		UploadActivity up = openUpload();
		UploadDialog w_dlg = uploaded(up);
		String w_strHid = serverVideos().split(" ")[0];
		w_dlg.findViewById(R.id.iv_dialog_upload_line).performClick();
		// No LINE app is registered on the test device, so its button shows the not-installed
		// message instead.
		assertEquals(str(R.string.MESSAGE_SNS_LINE_NO_INSTALLED), dialogMessage());
		w_dlg.findViewById(R.id.iv_dialog_upload_sms).performClick();
		Intent w_sms = shadowOf(up).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", w_sms.getType());
		assertTrue(w_sms.getStringExtra("sms_body").contains("/vs/" + w_strHid));
		w_dlg.findViewById(R.id.iv_dialog_upload_email).performClick();
		// The email button starts a chooser, so the mail intent is read from its EXTRA_INTENT.
		Intent w_mail = shadowOf(up).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(w_mail.getStringExtra(Intent.EXTRA_TEXT).contains("/vs/" + w_strHid));
		// with WhatsApp on the phone, it gets the text
		ResolveInfo w_app = new ResolveInfo();
		w_app.activityInfo = new ActivityInfo();
		w_app.activityInfo.packageName = w_app.activityInfo.name = "com.whatsapp";
		w_app.activityInfo.applicationInfo = new ApplicationInfo();
		w_app.activityInfo.applicationInfo.packageName = "com.whatsapp";
		// Registering a resolver for plain-text ACTION_SEND makes the package manager report
		// WhatsApp as installed.
		shadowOf(up.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), w_app);
		w_dlg.findViewById(R.id.iv_dialog_upload_whatsapp).performClick();
		Intent w_whatsapp = shadowOf(up).getNextStartedActivity();
		assertEquals("com.whatsapp", w_whatsapp.getComponent().getPackageName());
		assertTrue(w_whatsapp.getStringExtra(Intent.EXTRA_TEXT).contains("/vs/" + w_strHid));
	}

	@Test
	public void uploadRepliesAreReadAndCancellingDeletesTheMovie() throws Exception {
		UploadActivity up = openUpload();
		// cancelled on its way (a slow network): the movie that the server stored is deleted again (003)
		StandInServer.setReplyDelay(1000);
		try {
			up.findViewById(R.id.btn_upload_upload).performClick();
			up.findViewById(R.id.iv_upload_back).performClick();
			assertEquals(str(R.string.MESSAGE_UPLOAD_VIDEO_CANCEL),
					((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dlgconfirm_message)).getText().toString());
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlgconfirm_yes).performClick();
			device.run(300);
			assertEquals(View.INVISIBLE, up.findViewById(R.id.lly_upload_progressbar).getVisibility());
			// Right after the cancel the server still holds the video, because its upload reply
			// has not come back yet.
			assertTrue(serverVideos().length() > 0);
		} finally {
			StandInServer.setReplyDelay(0);
		}
		// Once the delayed reply arrives, the app deletes the stored video again, so the list is
		// empty.
		device.run(2500);
		assertEquals("", serverVideos());
		// The upload screen stays on top and no upload dialog appears for the cancelled upload.
		assertTrue(device.top() == up && !(ShadowDialog.getLatestDialog() instanceof UploadDialog));
		// a reply with an error code is a failed upload
		String w_strHid = AppData.getInstance().hid;
		// An unknown hid makes the server answer with an error, which must show the failure
		// message and store nothing. The real hid is restored before the server is checked.
		AppData.getInstance().hid = "unknown";
		up.findViewById(R.id.btn_upload_upload).performClick();
		assertTrue(device.until(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog, 5000));
		assertEquals(str(R.string.MESSAGE_UPLOAD_FAIL), dialogMessage());
		AppData.getInstance().hid = w_strHid;
		assertEquals("", serverVideos());
	}

	@Test
	public void movieMadeInAChatIsUploadedAndSentToTheChat() throws Exception {
		String w_strOther = registerOtherUser("chat-friend" + System.nanoTime())[2];
		// A one-element array lets the lambda below hand the room id back, since a lambda cannot
		// assign a local variable.
		String[] w_strRoom = new String[1];
		AfterEffectActivity ae = openAfterEffect(() -> {
			// The other user opens a room with this user, and the third tab-separated field of the
			// reply is kept as the room id.
			w_strRoom[0] = server.handle("031", params("hid", w_strOther, "user_cnt", "1", "users", AppData.getInstance().hid), null).split("\t")[2];
			// These are the extras a chat passes to the make screen; from_idx 2 makes Next go to
			// the send screen instead of upload.
			return new Intent().putExtra("from_idx", 2).putExtra("chatroom_id", w_strRoom[0]).putExtra("chat_title", "Friend")
					.putExtra("chattingroom_hids", w_strOther);
		}, 600, 2000);
		ae.findViewById(R.id.iv_aftereffect_next).performClick();
		MessengerSendActivity w_send = waitFor(MessengerSendActivity.class);
		device.run(300);
		w_send.findViewById(R.id.btn_messenger_send_send).performClick();
		MessengerActivity w_chat = waitFor(MessengerActivity.class);
		String w_strVideo = serverVideos().split(" ")[0];
		// The chat is reopened with the new video's hid as the message to send.
		assertEquals(w_strVideo, w_chat.getIntent().getStringExtra("new_message"));
		// Make and AfterEffect must be finished, so Back from the chat does not return to them.
		for (ActivityController<? extends Activity> c : device.stack)
			assertFalse(c.get() instanceof MakeActivity || c.get() instanceof AfterEffectActivity);
		// the chat sends it as a video message (024 type 2)
		assertTrue(device.until(() -> server.handle("023", params("hid", w_strOther, "cr_id", w_strRoom[0], "req_id", "0", "limit", "20"), null)
				.contains("\t" + w_strVideo + "\t"), 10000));
	}
}
