/*
 * Probes each device camera through the Android Camera API and stores per-camera preview settings,
 * indexed by camera id, in shared static fields. checkCamera opens each camera briefly and picks
 * the smallest preview size of at least VIDEO_W by VIDEO_H. It requires a frame-rate range that
 * reaches FPS, then records the format code, orientation and flash support. It returns 1 when
 * there is no camera, 2 when a camera fails to open and 0 otherwise, and it rewrites CAMERA_COUNT
 * to the number of usable cameras.
 */
package com.torvemex.buzzpop.videoprocess;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Size;

import com.garneno.buzzpop.common.MyLogger;

import java.util.Arrays;
import java.util.List;

public class VideoParam {
	public static final int ERR_NO_CAMERA = 1;
	public static final int ERR_CONNECT = 2;

	/**
	 * The Camera API reports frame rates scaled by 1000, so the range check compares against
	 * 25000.
	 */
	public static final int FPS = 25;

	public static final int VIDEO_W = 480;
	public static final int VIDEO_H = 480;

	public static final int MAX_CLIP_COUNT = 30;

	/**
	 * Defaults assume two cameras, so the arrays have two slots. checkCamera grows them when a
	 * device reports more cameras.
	 */
	public static int CAMERA_COUNT;
	public static int FRONT_CAMERA_ID;
	public static int BACK_CAMERA_ID;
	public static int[] CAMERA_W;
	public static int[] CAMERA_H;
	public static int[] IMAGE_FORMAT;
	public static int[] CAMERA_DEGREE;
	public static int[] FLASH_SUPPORT;

	static {
		CAMERA_COUNT = 2;
		FRONT_CAMERA_ID = 1;
		BACK_CAMERA_ID = 0;
		CAMERA_W = new int[] { 0, 0 };
		CAMERA_H = new int[] { 0, 0 };
		IMAGE_FORMAT = new int[] { 0, 0 };
		CAMERA_DEGREE = new int[] { 0, 0 };
		FLASH_SUPPORT = new int[] { 0, 0 };
	}

	public static int checkCamera() {
		CAMERA_COUNT = Camera.getNumberOfCameras();
		int error = 0;
		int cameraCnt = CAMERA_COUNT;
		int id = 0;

		if(CAMERA_COUNT < 1)
		{
			error = 1;
		}
		else	//has camera
		{
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			// Only camera 0's facing decides both ids: a front-facing camera 0 gives
			// FRONT_CAMERA_ID 0 and BACK_CAMERA_ID 1, and any other facing gives the reverse.
			Camera.getCameraInfo(0, cameraInfo);

			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				FRONT_CAMERA_ID = 0;
				BACK_CAMERA_ID = 1;
			} else {
				FRONT_CAMERA_ID = 1;
				BACK_CAMERA_ID = 0;
			}

			// copyOf pads the new slots with zeros so every id up to the reported count has a
			// slot; the arrays never shrink.
			if (CAMERA_COUNT > CAMERA_W.length) {
				CAMERA_W = Arrays.copyOf(CAMERA_W, CAMERA_COUNT);
				CAMERA_H = Arrays.copyOf(CAMERA_H, CAMERA_COUNT);
				IMAGE_FORMAT = Arrays.copyOf(IMAGE_FORMAT, CAMERA_COUNT);
				CAMERA_DEGREE = Arrays.copyOf(CAMERA_DEGREE, CAMERA_COUNT);
				FLASH_SUPPORT = Arrays.copyOf(FLASH_SUPPORT, CAMERA_COUNT);
			}

			for (id = 0; id < CAMERA_COUNT; id++)
			{
				Camera.Parameters params;
				try {
					Camera nowCamera = Camera.open(id);
					params = nowCamera.getParameters();
					nowCamera.release();
				} catch (Exception e) {
					// An open failure ends the probe at once, leaving CAMERA_COUNT at the raw
					// device count and the later ids unchecked.
					return 2;
				}

				Size get = null;
				// Starting at 4,000,000 means sizes of that area or more are never picked. Of
				// 320x240, 640x480 and 1280x720, only the last two qualify, and 640x480 (307,200)
				// beats 921,600.
				int nCameraArea = 4000000;
				List<Size> lstSupportSize = params.getSupportedPreviewSizes();
				if (lstSupportSize != null) {
					for (Size size : lstSupportSize) {
						if(size.height >= VIDEO_H && size.width >= VIDEO_W)
						{
							MyLogger.getInstance("BuzzPop Video Param").debug("w=" , size.width , ", h=", size.height);
							if(nCameraArea > size.width*size.height)
							{
								nCameraArea = size.width*size.height;
								get = size;
							}
						}
					}

					if (get == null) {
						cameraCnt--;
						CAMERA_W[id] = 0;
						CAMERA_H[id] = 0;
						continue;
					}
					else
					{
						MyLogger.getInstance("BuzzPop Video Param").debug("CAMERA_W=" , get.width, ", CAMERA_H=",get.height);
						CAMERA_W[id] = get.width;
						CAMERA_H[id] = get.height;
					}
				}
				else
				{
					MyLogger.getInstance("BuzzPop Video Param").debug("getSupportedPreviewSizes() = NULL");
					CAMERA_W[id] = VIDEO_W;
					CAMERA_H[id] = VIDEO_H;
				}

				// keeps the last range whose max rate reaches FPS
				int[] fpsRange = null;
				List<int[]> fsrange = params.getSupportedPreviewFpsRange();
				for (int[] frate : fsrange) {
					// frate[1] is the maximum rate, so a range from 15000 to 30000 passes; only
					// whether some range passes matters here.
					if (frate[1] >= FPS * 1000) {
						fpsRange = frate;
					}
				}
				if (fpsRange == null) {
					cameraCnt--;
					continue;
				}

				int preview_format = params.getPreviewFormat();
				switch (preview_format) {
				case ImageFormat.NV21:
					IMAGE_FORMAT[id] = 0;
					break;
				case ImageFormat.YUY2:
					IMAGE_FORMAT[id] = 1;
					break;
				case ImageFormat.YV12:
					IMAGE_FORMAT[id] = 2;
					break;
				default:
					break;
				}

				Camera.getCameraInfo(id, cameraInfo);
				CAMERA_DEGREE[id] = cameraInfo.orientation;

				// Flash counts as supported only with at least two modes; a null list throws on
				// size(), and the catch also records 0.
				FLASH_SUPPORT[id] = 1;
				try {
					List<String> flashmode = params
							.getSupportedFlashModes();
					if (flashmode == null) {
						FLASH_SUPPORT[id] = 0;
					}
					if (flashmode.size() < 2) {
						FLASH_SUPPORT[id] = 0;
					}
				} catch (Exception e) {
					FLASH_SUPPORT[id] = 0;
				}
			}

			// Lowered by one for each camera skipped above, while the arrays stay indexed by the
			// original camera ids.
			CAMERA_COUNT = cameraCnt;
		}

		return error;
	}
}
