// Stand-in for the phone's camera driver, on top of Robolectric's ShadowCamera: it keeps the cameras
// that the app opened, so that Device can deliver their preview frames and end their auto focus.
package com.garneno.buzzpop.standin;

import android.hardware.Camera;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowPhoneCamera extends ShadowCamera {
	/** Cameras opened and not yet released, with their ids. */
	public static final Map<Camera, Integer> s_mapOpened = new ConcurrentHashMap<>();

	@Implementation
	protected static Camera open(int cameraId) {
		Camera w_camera = ShadowCamera.open(cameraId);
		s_mapOpened.put(w_camera, cameraId);
		return w_camera;
	}
}
