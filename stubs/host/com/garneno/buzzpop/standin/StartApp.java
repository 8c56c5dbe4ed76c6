// The app's start on this machine: Robolectric hosts it as a phone would (see Device), with the
// stand-in server on 127.0.0.1:80. Run by the README's start command, not by `mvn test`.
package com.garneno.buzzpop.standin;

import android.app.Activity;

import com.garneno.buzzpop.IntroActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		StandInServer.startOnce(80);
		Device device = new Device();
		device.launch(IntroActivity.class);
		device.run(Long.getLong("run.ms", 4000L));
		Activity shown = device.top();
		System.out.println("Activity shown: " + shown.getClass().getName());
		System.out.println("Visible texts: " + Device.visibleTexts(shown.getWindow().getDecorView()));
		File png = new File(System.getProperty("screenshot", "target/screenshot.png"));
		device.screenshot(png);
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
