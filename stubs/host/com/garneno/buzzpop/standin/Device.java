// Stand-in for the device that hosts the app: Robolectric plays the phone. It mounts storage,
// registers a back and a front camera, gives media files their durations, and follows the
// activities that the app starts and finishes, passing results back as Android would.
package com.garneno.buzzpop.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

public class Device {
	/** Started activities, the top last, with the request code that started each (-1 for none). */
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> m_requestCodes = new ArrayList<>();

	/** Storage, cameras and media as a phone has them; the server must be running already. */
	public Device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (int i = 0; i < 2; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = i == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			info.orientation = 90;
			ShadowCamera.addCameraInfo(i, info);
		}
		// An installed package is signed: the app logs its key hash on start.
		android.content.pm.PackageInfo pkg = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		pkg.signatures = new android.content.pm.Signature[] { new android.content.pm.Signature(new byte[] { 0x30, 0x01, 0x02 }) };
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(mediaDuration(source.toString()), 0));
	}

	/** Duration in ms of a media file: the video stand-in's own format, or MP3 frames of 26 ms. */
	static int mediaDuration(String path) {
		File f = new File(path.replaceFirst("^file://", ""));
		long ms = ShadowVideoEncoder.durationMs(f.getPath());
		if (ms <= 0) ms = f.length() / 417 * 26;
		return (int) Math.max(ms, 1);
	}

	/** Starts the app as the launcher does. */
	public Activity launch(Class<? extends Activity> launcher) {
		return start(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), launcher), -1);
	}

	private Activity start(Intent intent, int requestCode) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			if (!stack.isEmpty() && !top().isFinishing()) stack.get(stack.size() - 1).pause().stop();
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
			stack.add(c);
			m_requestCodes.add(requestCode);
			c.setup();
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/** Runs the app for the given time of its clock, following started and finished activities. */
	public Activity run(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			step(20);
		} while (System.currentTimeMillis() < end);
		return top();
	}

	/** Runs the app until the condition holds (real time, at most timeoutMs). */
	public boolean until(BooleanSupplier done, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			step(20);
		}
		return true;
	}

	/** One step: background replies reach the main looper, the clock moves on, activities follow. */
	public void step(long millis) {
		try {
			Thread.sleep(millis / 2);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		follow();
	}

	/** Starts what the top activity asked for, and closes finished activities with their results. */
	public void follow() {
		runServices();
		for (boolean moved = true; moved && !stack.isEmpty(); ) {
			moved = false;
			for (int i = stack.size() - 1; i >= 0; i--) {
				Activity a = stack.get(i).get();
				ShadowActivity sa = shadowOf(a);
				ShadowActivity.IntentForResult next = sa.getNextStartedActivityForResult();
				if (next != null && next.intent.getComponent() != null
						&& next.intent.getComponent().getPackageName().equals(a.getPackageName())) {
					start(next.intent, next.requestCode);
					moved = true;
					break;
				}
			}
			for (int i = stack.size() - 1; i >= 0 && !moved; i--) {
				Activity a = stack.get(i).get();
				if (!a.isFinishing()) continue;
				ActivityController<? extends Activity> c = stack.remove(i);
				int code = m_requestCodes.remove(i);
				boolean wasTop = i == stack.size();
				c.pause().stop().destroy();
				if (wasTop && !stack.isEmpty()) {
					ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
					if (code >= 0) {
						ShadowActivity sa = shadowOf(a);
						shadowOf(below.get()).receiveResult(new Intent(a.getIntent()), sa.getResultCode(), sa.getResultIntent());
					}
					if (!below.get().isFinishing()) below.restart().start().resume();
				}
				moved = true;
			}
		}
	}

	/** Runs the app's own intent services that were started (push registration and messages). */
	public static void runServices() {
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			try {
				Class<?> cls = Class.forName(i.getComponent().getClassName());
				if (!IntentService.class.isAssignableFrom(cls)) continue;
				@SuppressWarnings("unchecked")
				IntentService svc = Robolectric.buildService((Class<? extends IntentService>) cls, i).create().get();
				java.lang.reflect.Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				m.setAccessible(true);
				m.invoke(svc, i);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The texts of the visible text views of the top activity's window. */
	public static List<String> visibleTexts(View v) {
		List<String> out = new ArrayList<>();
		if (v.getVisibility() != View.VISIBLE) return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(visibleTexts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	/** Draws the top activity's window into a PNG (needs @GraphicsMode(NATIVE)). */
	public void screenshot(File png) throws Exception {
		View root = top().getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bmp));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
