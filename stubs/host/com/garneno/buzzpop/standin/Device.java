// Stand-in for the device that hosts the app: Robolectric plays the phone. It mounts storage,
// registers a back and a front camera (which deliver preview frames), gives shown surface views
// their surface, gives media files their durations, runs its clock with real time, and follows the
// activities that the app starts and finishes as Android does: a result goes to the activity that
// asked for it when that one comes back to the top, and a page of an ActivityGroup that finishes
// closes its group.
package com.garneno.buzzpop.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;

public class Device {
	/** Started activities, the top last, with the request code that started each (-1 for none) and who started it. */
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> m_requestCodes = new ArrayList<>();
	private final List<Activity> m_starters = new ArrayList<>();
	/** Results waiting for their activity to come back to the top. */
	private final Map<Activity, List<Runnable>> m_mapResults = new HashMap<>();
	/** Real time when the device started and when its clock last moved; when the cameras last delivered. */
	private final long m_lStart = System.currentTimeMillis();
	private long m_lRealTime = m_lStart, m_lFrameTime;
	private final List<SurfaceView> m_lstSurfaces = new ArrayList<>();

	/** Storage, cameras and media as a phone has them; the server must be running already. */
	public Device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// no camera open yet, and the filter library as just loaded
		ShadowPhoneCamera.s_mapOpened.clear();
		ShadowVideoFilter.reset();
		for (int i = 0; i < 2; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = i == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			info.orientation = 90;
			ShadowCamera.addCameraInfo(i, info);
		}
		// An installed package is signed: the app logs its key hash on start.
		android.content.pm.PackageInfo pkg = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		// The signature is a fixed three-byte value, not a signing certificate as on a phone.
		pkg.signatures = new android.content.pm.Signature[] { new android.content.pm.Signature(new byte[] { 0x30, 0x01, 0x02 }) };
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(mediaDuration(source.toString()), 0));
		// This device has no SDK sandbox: pages that an ActivityGroup starts (LocalActivityManager)
		// are launched without asking the package manager for one, which the host cannot answer.
		Object w_flags = new com.android.sdksandbox.flags.FeatureFlagsImpl();
		ReflectionHelpers.setStaticField(com.android.sdksandbox.flags.Flags.class, "FEATURE_FLAGS",
				Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {com.android.sdksandbox.flags.FeatureFlags.class},
						(proxy, method, args) -> method.getName().equals("sandboxActivitySdkBasedContext") ? Boolean.FALSE : method.invoke(w_flags, args)));
		// A page of an ActivityGroup knows its group from its creation on (Robolectric's getParent()
		// answers only what the page's shadow was given).
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				Device.class.getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
					if (method.getName().equals("onActivityPreCreated") && ((Activity) args[0]).isChild())
						shadowOf((Activity) args[0]).setParent(ReflectionHelpers.getField(args[0], "mParent"));
					return null;
				}));
	}

	/** Duration in ms of a media file: the video stand-in's own format, or MP3 frames of 26 ms. */
	static int mediaDuration(String path) {
		File f = new File(path.replaceFirst("^file://", ""));
		long ms = ShadowVideoEncoder.durationMs(f.getPath());
		// An MP3 duration is estimated from the file size, not read from the file as Android's
		// player does. A 41,700-byte file counts as 100 frames, which gives 2,600 ms.
		if (ms <= 0) ms = f.length() / 417 * 26;
		return (int) Math.max(ms, 1);
	}

	/** Starts the app as the launcher does. */
	public Activity launch(Class<? extends Activity> launcher) {
		return start(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), launcher), -1, null);
	}

	private Activity start(Intent intent, int requestCode, Activity starter) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			if (!stack.isEmpty() && !top().isFinishing()) stack.get(stack.size() - 1).pause().stop();
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
			stack.add(c);
			m_requestCodes.add(requestCode);
			m_starters.add(starter);
			c.setup();
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The phone is switched off: every activity is closed, which stops their threads. */
	public void shutDown() {
		while (!stack.isEmpty()) {
			ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
			m_requestCodes.remove(m_requestCodes.size() - 1);
			m_starters.remove(m_starters.size() - 1);
			try {
				c.get().finish();
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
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

	/**
	 * One step of millis of real time, which the clock follows: shown surfaces are made, the cameras
	 * deliver frames, background replies and due messages run one by one on the main looper (so a
	 * handler that posts itself again sees time pass, as on a phone), then, once the main thread is
	 * free, activities follow (Robolectric's activity steps run the looper until it is idle).
	 */
	public void step(long millis) {
		long w_lStop = System.currentTimeMillis() + millis;
		ShadowLooper w_looper = shadowOf(Looper.getMainLooper());
		surfaces();
		do {
			long w_lNow = System.currentTimeMillis();
			if (w_lNow > m_lRealTime) ShadowSystemClock.advanceBy(Duration.ofMillis(w_lNow - m_lRealTime));
			m_lRealTime = w_lNow;
			cameras();
			if (!w_looper.isIdle()) w_looper.runOneTask();
			else try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < w_lStop);
		if (w_looper.isIdle()) follow();
	}

	/** Each open camera ends a requested auto focus (focused), and delivers 25 preview frames a second. */
	private void cameras() {
		long w_lNow = System.currentTimeMillis();
		for (Map.Entry<Camera, Integer> e : ShadowPhoneCamera.s_mapOpened.entrySet()) {
			ShadowCamera w_shadow = Shadow.extract(e.getKey());
			if (w_shadow.isReleased()) ShadowPhoneCamera.s_mapOpened.remove(e.getKey());
			else if (w_shadow.hasRequestedAutoFocus()) w_shadow.invokeAutoFocusCallback(true, e.getKey());
			// Frames come every 40 ms whatever preview frame rate the app asked for.
			if (!w_shadow.isReleased() && w_shadow.isPreviewing() && w_lNow - m_lFrameTime >= 40) {
				m_lFrameTime = w_lNow;
				Camera.Size w_size = e.getKey().getParameters().getPreviewSize();
				Camera.CameraInfo w_info = new Camera.CameraInfo();
				Camera.getCameraInfo(e.getValue(), w_info);
				w_shadow.invokePreviewCallback(frame(w_size.width, w_size.height, w_info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT, w_lNow - m_lStart));
			}
		}
	}

	/**
	 * An NV21 frame of what the camera sees at tMs: a checker over a slope, warm through the
	 * back camera and cool through the front one, getting brighter frame by frame (every 4.8 s anew).
	 */
	public static byte[] frame(int w, int h, boolean front, long tMs) {
		byte[] w_pbFrame = new byte[w * h * 3 / 2];
		int w_nBase = 30 + (int) (tMs / 40 % 120);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) w_pbFrame[y * w + x] = (byte) (w_nBase + (x / 40 + y / 40) % 2 * 40 + x * 30 / w + y * 30 / h);
		}
		for (int i = w * h; i + 1 < w_pbFrame.length; i += 2) {
			w_pbFrame[i] = (byte) (front ? 100 : 170);
			w_pbFrame[i + 1] = (byte) (front ? 170 : 100);
		}
		return w_pbFrame;
	}

	/** The shown surface views of the top activity get their surface; hidden or covered ones lose it. */
	private void surfaces() {
		List<SurfaceView> w_lstShown = new ArrayList<>();
		if (!stack.isEmpty() && !top().isFinishing()) findSurfaces(top().getWindow().getDecorView(), w_lstShown);
		for (SurfaceView v : new ArrayList<>(m_lstSurfaces)) {
			if (w_lstShown.contains(v)) continue;
			m_lstSurfaces.remove(v);
			for (SurfaceHolder.Callback cb : callbacks(v)) cb.surfaceDestroyed(v.getHolder());
		}
		for (SurfaceView v : w_lstShown) {
			if (m_lstSurfaces.contains(v)) continue;
			m_lstSurfaces.add(v);
			for (SurfaceHolder.Callback cb : callbacks(v)) cb.surfaceCreated(v.getHolder());
			for (SurfaceHolder.Callback cb : callbacks(v)) cb.surfaceChanged(v.getHolder(), PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
		}
	}

	private static void findSurfaces(View v, List<SurfaceView> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof SurfaceView && v.getWidth() > 0) out.add((SurfaceView) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) findSurfaces(((ViewGroup) v).getChildAt(i), out);
	}

	private static List<SurfaceHolder.Callback> callbacks(SurfaceView v) {
		return new ArrayList<>(((ShadowSurfaceView) Shadow.extract(v)).getFakeSurfaceHolder().getCallbacks());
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
					start(next.intent, next.requestCode, a);
					moved = true;
					break;
				}
			}
			for (int i = stack.size() - 1; i >= 0 && !moved; i--) {
				Activity a = stack.get(i).get();
				Activity page = a instanceof ActivityGroup ? ((ActivityGroup) a).getLocalActivityManager().getCurrentActivity() : null;
				if (page != null && page.isFinishing() && !a.isFinishing()) a.finishFromChild(page);
				if (!a.isFinishing()) continue;
				ActivityController<? extends Activity> c = stack.remove(i);
				int code = m_requestCodes.remove(i);
				Activity starter = m_starters.remove(i);
				boolean wasTop = i == stack.size();
				c.pause().stop().destroy();
				m_mapResults.remove(a);
				if (code >= 0 && starter != null && stack.stream().anyMatch(s -> s.get() == starter)) {
					Intent request = new Intent(a.getIntent()), data = shadowOf(a).getResultIntent();
					int result = shadowOf(a).getResultCode();
					m_mapResults.computeIfAbsent(starter, k -> new ArrayList<>()).add(() -> shadowOf(starter).receiveResult(request, result, data));
				}
				if (wasTop && !stack.isEmpty()) {
					ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
					List<Runnable> results = m_mapResults.remove(below.get());
					if (results != null) results.forEach(Runnable::run);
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
				// Only IntentService subclasses are run. Other started services are dropped, where
				// Android would start them.
				if (!IntentService.class.isAssignableFrom(cls)) continue;
				@SuppressWarnings("unchecked")
				org.robolectric.android.controller.ServiceController<? extends IntentService> c =
						Robolectric.buildService((Class<? extends IntentService>) cls, i).create();
				java.lang.reflect.Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				m.setAccessible(true);
				m.invoke(c.get(), i);
				c.destroy();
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
