/*
 * Declares static native image-filter calls from a separately loaded library, plus integer codes
 * naming the filter types. Init, Process, SetFlip, SetType, SetIntense and Term take no handle, so
 * any filter state they use belongs to the library rather than to a Java object. The blend,
 * resize, mask and similar calls work directly on pixel arrays supplied by the caller.
 */
package com.torvemex.buzzpop.videoprocess;

public class VideoFilter {
	/**
	 * The codes run from 0 to 8, and nothing on the Java side rejects other values.
	 */
	public static final int FILTER_TYPE_NONE = 0;
	public static final int FILTER_TYPE_SEPIA = 1;
	public static final int FILTER_TYPE_MOSAIC = 2;
	public static final int FILTER_TYPE_CHAPLIN = 3;
	public static final int FILTER_TYPE_SOFTFOCUS = 4;
	public static final int FILTER_TYPE_LIGHTNING = 5;
	public static final int FILTER_TYPE_REVERSE = 6;
	public static final int FILTER_TYPE_SLOW = 7;
	public static final int FILTER_TYPE_GALLERY = 8;

	static {
		System.loadLibrary("VideoFilter");
	}

	public native static boolean Init(int width, int height, int effectType,
			int ToneShiftAnd, int ToneShiftOr);

	public native static boolean Process(byte[] data, int[] pixel);

	public native static boolean SetFlip(int flip);

	public native static int SetType(int effect);

	public native static boolean SetIntense(int intense);

	public native static boolean Term();

	public native static void AlphaBlendFilter(int[] base, int[] blend, int[] out);

	public native static void LenzFilter(int[] src, int[] dst, int w, int h,
			int radius);

	public native static void ResizeImage(int[] src, int s_width, int s_height,
			int[] dst, int d_width, int d_height);

	public native static void MaskFilter(int[] pixel, int[] mask, int[] alpha,
			int w, int h, int rot90, int rot270);

	public native static void FadeOutFilter(int[] pixel, int[] alpha,
			float lt_cnt);

	public native static void ShutterFilter(int[] pixel, int[] alpha,
			int[] new_pixel, float shut_rate);

	public native static void ColorDogleFilter(int[] c, int[] alpha, int[] r);

	public native static int SetLightningFilter(int[] pixel, int w, int h);

	public native static void ChromaKeyBlendFilter(int[] pixel, int[] alpha,
			int[] backpixel);

	public native static boolean SetRect(int left, int right, int top, int bottom);

	public native static void SetFaceRect(int cx, int cy, int w, int h);
	
	/**
	 * Besides the image path it takes two int arrays and returns only a boolean, so any eye or
	 * face measurements can only come back through those arrays.
	 */
	public native static boolean FaceDetect(String pathname, int[] eye_w,int[] face_xywh2);

}
