package com.garneno.buzzpop;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.WebView;

import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.dataclass.AppData;
import com.garneno.buzzpop.standin.Device;
import com.garneno.buzzpop.standin.StandInServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Runs the app from its launcher on the Robolectric device, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StandInServer server;
	protected Device device;

	@Before
	public void startDevice() throws Exception {
		server = StandInServer.startOnce(80);
		StandInServer.setServerStatus(0, null);
		AppData.getInstance().hid = "";
		// polling, not push: a Home run that sent its push token (025) leaves this static on
		Constant.PUSH_MODE = false;
		// each test is a new phone, so the server gives it a new account
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "phone" + System.nanoTime());
		device = new Device();
	}

	@After
	public void switchOff() {
		device.shutDown();
	}

	/** Starts the app as a user does and waits for Home with its account provisioned. */
	protected HomeActivity startHome() {
		device.launch(IntroActivity.class);
		assertTrue("Home with an account", device.until(() -> device.top() instanceof HomeActivity
				&& !TextUtils.isEmpty(AppData.getInstance().hid), 15000));
		device.run(300);
		return (HomeActivity) device.top();
	}

	/** Waits until the top activity is of the given class. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T waitFor(Class<T> cls) {
		assertTrue("shows " + cls.getSimpleName() + " (top: " + device.top().getClass().getSimpleName() + ")",
				device.until(() -> cls.isInstance(device.top()), 15000));
		return (T) device.top();
	}

	/** Form parameters for a direct call of the server, as another user's phone would send. */
	protected static Map<String, String> params(String... keyValues) {
		Map<String, String> w_map = new HashMap<>();
		for (int i = 0; i + 1 < keyValues.length; i += 2) w_map.put(keyValues[i], keyValues[i + 1]);
		return w_map;
	}

	/** Registers another user (ACT 001) and returns the reply's fields. */
	protected String[] registerOtherUser(String uid) {
		return server.handle("001", params("ver", "1.0", "platform", "android", "uid", uid, "model", "test", "local", "en"), null).split("\t");
	}

	/**
	 * The browser of the Twitter sign-in dialog (loginTwitter): sends the sign-in form of the page
	 * it shows for screenName, and finishes loading the callback page that the sign-in redirects to.
	 */
	protected void signInToTwitter(String screenName) throws IOException {
		assertTrue("Twitter sign-in page", device.until(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.webv) != null, 15000));
		WebView w_web = ShadowDialog.getLatestDialog().findViewById(R.id.webv);
		HttpURLConnection w_conn = (HttpURLConnection) new URL(shadowOf(w_web).getLastLoadedUrl() + "&screen_name=" + screenName).openConnection();
		w_conn.setInstanceFollowRedirects(false);
		String w_strCallback = w_conn.getHeaderField("Location");
		w_conn.disconnect();
		shadowOf(w_web).getWebViewClient().onPageFinished(w_web, w_strCallback);
	}
}
