package com.garneno.buzzpop;

import java.io.File;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatShotsTmpTest extends ChatTest {
	@Override
	protected void shot(String name) {
		try { device.screenshot(new File("/tmp/h7shots/" + name + ".png")); } catch (Exception e) { throw new RuntimeException(e); }
	}
}
