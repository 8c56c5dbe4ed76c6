/*
 * Drives the video-making screen under Robolectric. Each test opens it from Home's create button
 * and waits for the camera preview to enable the record button, then taps the record, filter, roll
 * and delete controls and checks the clips that ShadowVideoEncoder writes. All helpers share the
 * `device` clock, so a clip's length follows simulated time passed with device.run. Clip n lives
 * at CLIP + n + ".mp4" and its filtered copy at FILTERED + n + ".mp4", which lets a test compare a
 * take with what the filter step made of it. look reduces a frame thumbnail to colour and
 * brightness numbers.
 */
package com.garneno.buzzpop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.SharedPreferencesMgr;
import com.garneno.buzzpop.customize.CameraView;
import com.garneno.buzzpop.customize.FocusIndicatorView;
import com.garneno.buzzpop.customize.MovieBar;
import com.garneno.buzzpop.customize.Rectangle;
import com.garneno.buzzpop.customize.rangebar.RangeBar;
import com.garneno.buzzpop.standin.ShadowPhoneCamera;
import com.garneno.buzzpop.standin.ShadowVideoEncoder;
import com.garneno.buzzpop.standin.ShadowVideoEncoder.Movie;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Recording, recording length and import from the camera roll; from Home's Create button. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MakeVideoTest extends AppTestBase {

	/**
	 * Path prefixes only: the tests append the clip number and ".mp4", so clip 2 is CLIP +
	 * "2.mp4".
	 */
	private static final String CLIP = Constant.FILE_MOVIE_CLIP_PATH, FILTERED = Constant.FILE_MOVIE_FILTER_CLIP_PATH;

	/**
	 * Returns the make screen only after its camera is ready, so every test starts able to record.
	 */
	private MakeActivity openMake() {
		startHome().findViewById(R.id.lly_home_create).performClick();
		return cameraReady(waitFor(MakeActivity.class));
	}

	/** Waits until the camera preview runs (the record button is enabled then). */
	private MakeActivity cameraReady(MakeActivity make) {
		// device.until polls for at most 5000 ms of device time, and a false result fails the
		// test. Returning the same activity lets calls chain, as in openMake.
		assertTrue("camera ready", device.until(() -> make.findViewById(R.id.iv_make_record).isEnabled(), 5000));
		return make;
	}

	/**
	 * Unlike a bare performClick, this fails on a hidden or disabled control, so each tap also
	 * proves the control was usable.
	 */
	private static void tap(View v) {
		assertTrue("enabled and shown", v.isEnabled() && v.isShown());
		v.performClick();
	}

	/**
	 * One take: record on, ms of device time, record off. The trailing 300 ms gives the stop step
	 * time to run before a caller inspects the clip file.
	 */
	private void record(MakeActivity make, long ms) {
		tap(make.findViewById(R.id.iv_make_record));
		device.run(ms);
		tap(make.findViewById(R.id.iv_make_record));
		device.run(300);
	}

	/**
	 * Filter buttons are found by their integer tag, so a test names a filter by that number. For
	 * example, tag 1 sets the intensity bar to 30 in the filter test.
	 */
	private static void filter(MakeActivity make, int tag) {
		tap(make.findViewById(R.id.lly_make_filters).findViewWithTag(tag));
	}

	/**
	 * Only direct children of the camera frame are searched, in child order, and the first
	 * instance of cls wins. An AssertionError naming the class is thrown when none matches.
	 */
	private static <T extends View> T inCamera(MakeActivity make, Class<T> cls) {
		ViewGroup fly = make.findViewById(R.id.fly_make_camera);
		for (int i = 0; i < fly.getChildCount(); i++)
			if (cls.isInstance(fly.getChildAt(i))) return cls.cast(fly.getChildAt(i));
		throw new AssertionError(cls.getSimpleName());
	}

	private static String text(MakeActivity make, int id) {
		return ((TextView) make.findViewById(id)).getText().toString();
	}

	/**
	 * True only while the newest dialog is showing and holds the message dialog's OK button. The
	 * tests use this to catch both the end-of-recording message and error messages.
	 */
	private static boolean finishShown() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && d.findViewById(R.id.btn_dlgmsg_ok) != null;
	}

	/** Average red minus blue, and brightness of the left and right quarter of a movie's frame at ms. */
	private static int[] look(String movie, double ms) {
		// The thumbnail is a flat ARGB array THUMB pixels wide, so i % THUMB is the pixel's
		// column. Red minus blue is 255 for pure red, -255 for pure blue and 0 for any grey.
		// Brightness y is r+g+b, which runs from 0 to 765.
		int[] px = Movie.read(movie).thumbAt(ms), sum = new int[3];
		for (int i = 0; i < px.length; i++) {
			int c = px[i], y = (c >> 16 & 255) + (c >> 8 & 255) + (c & 255), x = i % ShadowVideoEncoder.THUMB;
			sum[0] += (c >> 16 & 255) - (c & 255);
			// Columns below THUMB/4 count as the left quarter and columns from THUMB*3/4 on as the
			// right quarter. The columns between them count only toward the colour sum.
			if (x < ShadowVideoEncoder.THUMB / 4) sum[1] += y;
			if (x >= ShadowVideoEncoder.THUMB * 3 / 4) sum[2] += y;
		}
		// Each quarter holds a fourth of the pixels when THUMB is a multiple of 4, so times 4 over
		// the total count gives that quarter's mean brightness. An all-white frame gives { 0, 765,
		// 765 }.
		return new int[] { sum[0] / px.length, sum[1] * 4 / px.length, sum[2] * 4 / px.length };
	}

	/**
	 * After a flip the earlier camera is released and skipped. If several are open, the first
	 * unreleased one in the map's iteration order is returned.
	 */
	private static Camera openCamera() {
		for (Camera c : ShadowPhoneCamera.s_mapOpened.keySet())
			if (!shadowOf(c).isReleased()) return c;
		throw new AssertionError("no camera open");
	}

	@Test
	public void recordPauseAndResumeFillTheBarThenAfterEffectGetsTheClips() {
		MakeActivity make = openMake();
		// A fresh screen shows the default length of 6.00 seconds.
		assertEquals("6.00", text(make, R.id.tv_make_time));
		View record = make.findViewById(R.id.iv_make_record);
		tap(record);
		device.run(1500);
		tap(record);
		// With one clip on the bar, the delete button shows and play becomes enabled.
		assertTrue(make.findViewById(R.id.iv_make_del).isShown() && make.findViewById(R.id.iv_make_play).isEnabled());
		long first = ShadowVideoEncoder.durationMs(CLIP + "0.mp4");
		// The first clip must come out close to the 1500 ms that passed, anywhere from 1450 up to
		// but not including 1900.
		assertTrue("first clip " + first, first >= 1450 && first < 1900);
		// The third tap starts a second take that is never stopped. Recording ends by itself when
		// the bar is full, and the finish dialog marks that.
		tap(record);
		assertTrue(device.until(MakeVideoTest::finishShown, 8000));
		Dialog done = ShadowDialog.getLatestDialog();
		assertEquals(make.getString(R.string.MESSAGE_VIDEO_FINISHRECORD), ((TextView) done.findViewById(R.id.tv_dlgmsg_message)).getText().toString());
		long both = first + ShadowVideoEncoder.durationMs(CLIP + "1.mp4");

		// Together the two takes must fill the 6.00 s length, give or take a few hundred ms.
		assertTrue("6 s recorded: " + both, both >= 5700 && both < 6200);
		done.findViewById(R.id.btn_dlgmsg_ok).performClick();
		AfterEffectActivity after = waitFor(AfterEffectActivity.class);
		// The playtime extra uses the same scale as RECORD_DURATION, where 3.00 s is 300, so 600
		// means 6.00 s.
		assertEquals(600, after.getIntent().getIntExtra("playtime", 0));
		Movie merged = Movie.read(Constant.FILE_MOVIE_FILTER_PATH);
		assertEquals(both, merged.durMs, 50);
		// The merged movie's audio names the two takes' audio files joined by '+', in clip order.
		assertEquals("microphone takes of both clips", "Audio0.3gp+Audio1.3gp", merged.audio);
	}

	@Test
	public void chosenLengthIsStoredAndSetsTheBar() {
		MakeActivity make = openMake();
		// The first visit to the length screen goes back without a choice and must leave 6.00
		// unchanged. The second visit picks the time3 button.
		tap(make.findViewById(R.id.iv_make_menu_time));
		tap(waitFor(PlayTimeActivity.class).findViewById(R.id.iv_playtime_back));
		cameraReady(waitFor(MakeActivity.class));
		assertEquals("6.00", text(make, R.id.tv_make_time));
		tap(make.findViewById(R.id.iv_make_menu_time));
		tap(waitFor(PlayTimeActivity.class).findViewById(R.id.iv_playtime_time3));
		cameraReady(waitFor(MakeActivity.class));
		assertEquals("3.00", text(make, R.id.tv_make_time));
		// The choice is kept in preferences as 300, i.e. hundredths of a second.
		assertEquals(300, new SharedPreferencesMgr(make).getIntData("RECORD_DURATION", 0));
		// A single tap with no stop: the take runs until the bar is full, so clip 0 is about 3000
		// ms, within 150.
		tap(make.findViewById(R.id.iv_make_record));
		assertTrue(device.until(MakeVideoTest::finishShown, 5000));
		assertEquals(3000, ShadowVideoEncoder.durationMs(CLIP + "0.mp4"), 150);
	}

	/** Adds a file to the phone's gallery: a MediaStore row, then the file where the row puts it. */
	private static String addToGallery(Uri table, String name, String mime) {
		// No file content is written here. The resolver assigns the DATA path, its parent folders
		// are created, and the caller writes the movie or picture there. The cursor is closed by
		// the try block.
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
		v.put(MediaStore.MediaColumns.SIZE, 1000);
		try (Cursor c = cr.query(cr.insert(table, v), new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
			c.moveToFirst();
			new File(c.getString(0)).getParentFile().mkdirs();
			return c.getString(0);
		}
	}

	private static void drag(RangeBar bar, float fromX, float toX) {
		// All three events share the same time t and the same row y, which is derived from the
		// screen height and the thumb radius. Only x changes, from fromX to toX.
		float y = bar.getResources().getDisplayMetrics().heightPixels * 187 / 1136 - bar.procGetThumbRadius();
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, y, 0));
	}

	/**
	 * Waits for the count label to read "1" plus the video label, and after the photo tab "1" plus
	 * the photo label. The gallery must therefore hold exactly one item of the kind asked for. The
	 * first grid cell is then clicked.
	 */
	private RollActivity openRoll(MakeActivity make, boolean photos) {
		tap(make.findViewById(R.id.iv_make_roll));
		RollActivity roll = waitFor(RollActivity.class);
		GridView grid = roll.findViewById(R.id.gridview_roll);
		TextView count = roll.findViewById(R.id.tv_roll_count);
		assertTrue(device.until(() -> count.getText().toString().equals("1" + roll.getString(R.string.ROLL_VIDEO_COUNT_LABEL)), 5000));
		if (photos) {
			tap(roll.findViewById(R.id.btn_roll_photo));
			assertTrue(device.until(() -> count.getText().toString().equals("1" + roll.getString(R.string.ROLL_PHOTO_COUNT_LABEL)), 5000));
		}
		device.run(100);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		return roll;
	}

	@Test
	public void importsACutOfAGalleryVideoAndAPictureAsClips() throws Exception {
		// A 5000 ms all-red movie, which the cut screen must report as 5.00.
		ShadowVideoEncoder.writeMovie(addToGallery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "red.mp4", "video/mp4"), 480, 480, 5000, 0xFFFF0000);
		Bitmap blue = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		blue.eraseColor(0xFF0000FF);
		try (FileOutputStream out = new FileOutputStream(addToGallery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "blue.png", "image/png"))) {
			blue.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		MakeActivity make = openMake();
		openRoll(make, false);
		VideoCutActivity cut = waitFor(VideoCutActivity.class);
		ViewGroup strip = cut.findViewById(R.id.lly_videocut_thumbs);
		// The cut screen builds its thumbnail strip asynchronously. The test waits until it has 7
		// children.
		assertTrue("thumbnail strip", device.until(() -> strip.getChildCount() == 7, 5000));
		RangeBar bar = cut.findViewById(R.id.rangebar_videocut);
		TextView right = cut.findViewById(R.id.tv_videocut_right);
		assertEquals("the range is the whole video, under the time left", "5.00", right.getText().toString());
		// The span between the thumbs is taken as 500 units, 5.00 s in hundredths, so perUnit is
		// pixels per 10 ms. Dragging to 80 units asks for 0.80 s, and dragging to 470.5 units
		// reads 4.70.
		float x0 = bar.getLeftThumbX(), perUnit = (bar.getRightThumbX() - x0) / 500;
		drag(bar, bar.getRightThumbX(), x0 + 80 * perUnit);
		// A 0.80 s cut is refused, so the right label keeps 5.00.
		assertEquals("a cut of 1 s or less is refused", "5.00", right.getText().toString());
		drag(bar, bar.getRightThumbX(), x0 + 470.5f * perUnit);
		assertEquals("4.70", right.getText().toString());
		tap(cut.findViewById(R.id.iv_videocut_clip));
		cameraReady(waitFor(MakeActivity.class));
		// The imported cut becomes clip 0 on the bar, exactly 4700 ms long.
		assertTrue(device.until(() -> ((MovieBar) make.findViewById(R.id.seekbar_make_top)).getData().size() == 1, 5000));
		assertEquals(4700, ShadowVideoEncoder.durationMs(CLIP + "0.mp4"));
		openRoll(make, true);
		InsertingPictureActivity picture = waitFor(InsertingPictureActivity.class);
		// 6.00 s minus the 4.70 s cut leaves 1.30 s for the picture.
		assertEquals("the picture may fill the 1.3 s left", "1.30",
				((TextView) picture.findViewById(R.id.tv_insertingpicture_right)).getText().toString());
		tap(picture.findViewById(R.id.iv_insertingpicture_insert));
		assertTrue(device.until(MakeVideoTest::finishShown, 8000));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlgmsg_ok).performClick();
		waitFor(AfterEffectActivity.class);
		// 4700 ms of cut plus 1300 ms of picture gives 6000 ms. The frame at 500 ms falls in the
		// red cut and the frame at 5500 ms falls after 4700, in the blue picture.
		assertEquals(6000, ShadowVideoEncoder.durationMs(Constant.FILE_MOVIE_FILTER_PATH));
		assertTrue("red cut first", look(Constant.FILE_MOVIE_FILTER_PATH, 500)[0] > 200);
		assertTrue("blue picture then", look(Constant.FILE_MOVIE_FILTER_PATH, 5500)[0] < -200);
	}

	@Test
	public void anUnreadableGalleryVideoGivesTheErrorAndClosesTheCut() throws Exception {
		// Plain text is written where the gallery row points, so the file carries a movie name and
		// type but no movie.
		Files.write(Paths.get(addToGallery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "notes.mp4", "video/mp4")), "not a movie".getBytes());
		openRoll(openMake(), false);
		waitFor(VideoCutActivity.class);
		assertTrue(device.until(MakeVideoTest::finishShown, 5000));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.MESSAGE_VIDEOCUT_ERROR),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dlgmsg_message)).getText().toString());
		// After OK the cut screen closes and the roll is on top again.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlgmsg_ok).performClick();
		waitFor(RollActivity.class);
	}

	@Test
	public void filtersReachTheFramesAndTheSlowFastSwitchHoldsAcrossPreview() {
		MakeActivity make = openMake();
		SeekBar intensity = make.findViewById(R.id.seekbar_make_filter);
		filter(make, 1);
		// Choosing filter 1 sets the intensity bar to 30. Its takes then come out grey, with red
		// minus blue at 0.
		assertEquals("chaplin's intensity", 30, intensity.getProgress());
		record(make, 800);
		assertEquals("chaplin records grey", 0, look(CLIP + "0.mp4", 400)[0]);
		filter(make, 0);
		record(make, 800);
		// Filter 0 leaves the back camera's warm colour, with red above blue by more than 40.
		assertTrue("the original keeps the warm back camera", look(CLIP + "1.mp4", 400)[0] > 40);
		// Filter 6 sets the intensity to 2, and the filter menu's label shows the same value.
		filter(make, 6);
		assertEquals(2, intensity.getProgress());
		tap(make.findViewById(R.id.iv_make_menu_filter));
		assertEquals("2", text(make, R.id.tv_make_filter_intense_value));
		// The left switch is on for clip 2. Playing makes the filtered clips and points the
		// VideoView at the merged file.
		tap(make.findViewById(R.id.btn_make_filterswitch_left));
		record(make, 1200);
		View play = make.findViewById(R.id.iv_make_play);
		tap(play);
		assertTrue(device.until(() -> Constant.FILE_MOVIE_FILTER_PATH.equals(shadowOf((android.widget.VideoView) make.findViewById(R.id.videoview_make)).getVideoPath()), 8000));
		Movie clip2 = Movie.read(CLIP + "2.mp4"), fast = Movie.read(FILTERED + "2.mp4");
		// With the left switch, filtered clip 2 runs at half the length, within 5 ms, and starts
		// on the same frame, so it is not reversed.
		assertEquals("twice as fast", clip2.durMs / 2.0, fast.durMs, 5);
		assertArrayEquals("not reversed", clip2.thumbAt(0), fast.thumbAt(0));
		assertTrue("chaplin noise mixed in", Movie.read(FILTERED + "0.mp4").audio.contains("chaplin.mp3"));
		// A second tap on play ends the preview and returns to the camera.
		tap(play);
		cameraReady(make);
		record(make, 1200);
		tap(make.findViewById(R.id.iv_make_menu_filter));
		tap(make.findViewById(R.id.btn_make_filterswitch_right));
		record(make, 1200);
		tap(play);
		assertTrue(device.until(() -> Movie.read(FILTERED + "4.mp4") != null, 8000));
		// Clip 3 was recorded after the preview with no switch change, and its filtered copy still
		// matches at frame 0.
		assertArrayEquals("the left switch holds after the preview", Movie.read(CLIP + "3.mp4").thumbAt(0), Movie.read(FILTERED + "3.mp4").thumbAt(0));
		Movie clip4 = Movie.read(CLIP + "4.mp4");
		Movie back = Movie.read(FILTERED + "4.mp4");
		// With the right switch, the first frame of clip 4 is the last frame of its filtered copy,
		// so the take is reversed.
		assertArrayEquals("the right switch reverses", clip4.thumbAt(0), back.thumbAt(back.durMs));
		CameraView camera = inCamera(make, CameraView.class);
		// The camera view is hidden while the preview plays and shows again after the next tap on
		// play.
		assertTrue("playing", device.until(() -> !camera.isShown(), 5000));
		tap(play);
		assertTrue(camera.isShown());
	}

	@Test
	public void deleteTakesTheLastClipAndLongPressTakesAll() {
		MakeActivity make = openMake();
		record(make, 800);
		record(make, 800);
		MovieBar bar = make.findViewById(R.id.seekbar_make_top);
		CameraView camera = inCamera(make, CameraView.class);
		View del = make.findViewById(R.id.iv_make_del);
		// One tap removes only the newest clip. The bar and m_nClipCnt drop to 1, and file 1 is
		// deleted while file 0 stays.
		tap(del);
		assertEquals(1, bar.getData().size());
		assertEquals(1, camera.m_nClipCnt);
		assertFalse(new File(CLIP + "1.mp4").exists());
		assertTrue(new File(CLIP + "0.mp4").exists());
		record(make, 800);
		// The next take reuses the freed number 1 instead of taking 2.
		assertEquals("the next clip takes the freed number", 2, camera.m_nClipCnt);
		assertTrue(new File(CLIP + "1.mp4").exists());
		// A long press asks for confirmation. Yes removes every clip and empties the temp folder,
		// hides delete, disables play and enables the length menu again.
		del.performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlgconfirm_yes).performClick();
		device.run(300);
		assertEquals(0, bar.getData().size());
		assertEquals(0, camera.m_nClipCnt);
		assertEquals(0, new File(Constant.FILE_TEMP_DIRECTORY).list().length);
		assertFalse(del.isShown() || make.findViewById(R.id.iv_make_play).isEnabled());
		assertTrue(make.findViewById(R.id.iv_make_menu_time).isEnabled());
	}

	@Test
	public void cameraControlsMosaicAreaAndTapToFocus() {
		MakeActivity make = openMake();
		tap(make.findViewById(R.id.iv_make_menu_flash));
		// The flash button switches the open camera to torch mode.
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, openCamera().getParameters().getFlashMode());
		((SeekBar) make.findViewById(R.id.seekbar_make_zoom)).setProgress(50);
		// A zoom bar progress of 50 sets the camera's zoom to 5.
		assertEquals(5, openCamera().getParameters().getZoom());
		record(make, 600);
		tap(make.findViewById(R.id.iv_make_menu_camera));
		tap(make.findViewById(R.id.iv_make_menu_flip));
		cameraReady(make);
		// The value kept for the newly opened camera must be 1 after the flip.
		assertEquals("front camera", 1, (int) ShadowPhoneCamera.s_mapOpened.get(openCamera()));
		record(make, 600);
		int[] back = look(CLIP + "0.mp4", 300), front = look(CLIP + "1.mp4", 300);
		assertTrue("warm, then cool", back[0] > 40 && front[0] < -40);
		// Back takes are warm and front takes cool. The back frame's left quarter is brighter than
		// its right quarter, and the front frame shows the opposite.
		assertTrue("mirrored", back[1] > back[2] && front[1] < front[2]);

		CameraView camera = inCamera(make, CameraView.class);
		FocusIndicatorView focus = inCamera(make, FocusIndicatorView.class);
		long t = SystemClock.uptimeMillis();
		// A touch down shows the focusing mark at once. After 200 ms the mark turns to the success
		// image.
		camera.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 80, 0));
		assertEquals(R.drawable.cam_focusing, shadowOf(focus.getDrawable()).getCreatedFromResId());
		device.run(200);
		assertEquals(R.drawable.cam_focus_success, shadowOf(focus.getDrawable()).getCreatedFromResId());

		// Filter 4 removes the focus mark and shows the Rectangle area. A touch inside the area
		// followed by a move of 10 px drags its left edge by 10.
		filter(make, 4);
		assertNull("the focus mark goes", focus.getDrawable());
		Rectangle area = inCamera(make, Rectangle.class);
		Rect start = area.getViewBound();
		assertTrue(area.isShown() && start.width() > 0);
		camera.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, start.centerX(), start.centerY(), 0));
		camera.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, start.centerX() + 10, start.centerY() + 5, 0));
		assertEquals("the mosaic area moves with the finger", start.left + 10, area.getViewBound().left);
		tap(make.findViewById(R.id.iv_make_menu_filter));
		// The left switch under filter 4 hides the area.
		tap(make.findViewById(R.id.btn_make_filterswitch_left));
		assertFalse("whole frame", area.isShown());
	}

	@Test
	public void backLeavesToHomeOrToTheChatItCameFrom() {
		MakeActivity make = openMake();
		// Opened from Home, back returns to Home.
		tap(make.findViewById(R.id.iv_make_back));
		// Opened again with chat extras, back starts MessengerActivity with from_idx 8, passes the
		// room id and member ids through, and finishes the make screen.
		waitFor(HomeActivity.class).startActivityForResult(new Intent(make, MakeActivity.class).putExtra("from_idx", 2)
				.putExtra("chatroom_id", "12").putExtra("chat_title", "Friends").putExtra("chattingroom_hids", "5,6"), 421);
		make = cameraReady(waitFor(MakeActivity.class));
		make.onBackPressed();
		Intent chat = shadowOf(make).peekNextStartedActivity();
		assertEquals(MessengerActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(8, chat.getIntExtra("from_idx", 0));
		assertEquals("12", chat.getStringExtra("chatroom_id"));
		assertEquals("5,6", chat.getStringExtra("chattingroom_hids"));
		assertTrue(make.isFinishing());
	}
}
