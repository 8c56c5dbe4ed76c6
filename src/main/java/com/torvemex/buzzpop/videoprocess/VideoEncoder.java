/*
 * Declares the Java side of a native video library, loaded once when the class initializes; every
 * method is a static native call and the class keeps no Java state. The encoder calls share a long
 * handle returned by CreateEncoder, which the caller passes to Initialize, Open, the append,
 * state, queue, Stop, Close and Terminate calls. Whatever that handle refers to lives only on the
 * native side. The utility, effect and bit-rate calls take file paths or pixel arrays instead of a
 * handle.
 */
package com.torvemex.buzzpop.videoprocess;

public class VideoEncoder {

	static {
		// Runs on first use of the class; if the library cannot be loaded, that first use fails
		// with UnsatisfiedLinkError and none of the native methods here can be called.
		System.loadLibrary("VideoEncoder");
	}

	// encoder
	public native static long CreateEncoder();

	/**
	 * Takes the handle from CreateEncoder together with video size, rate and bitrate settings,
	 * audio settings, muxing settings and two paths, and reports the outcome only as a boolean.
	 */
	public native static boolean Initialize(long encoder, int w, int h,
			int v_fps, int v_bitrate, int v_intter_frm, int a_samplerate,
			boolean a_stereo, int c_vol, int c_agc, int mux_rate, int pack_size,
			String sOutputPath, String tempPath);

	public native static boolean Open(long encoder, String sOutputPath, int w,
			int h);

	/**
	 * Video frames arrive as an int pixel array stamped with an int time, while AppendAudioData
	 * takes a byte buffer with an explicit size and a double time, so the two streams are timed
	 * with different types.
	 */
	public native static boolean AppendImageData(long encode, int[] nPixel,
			int currentTimeMs, double len);

	public native static boolean AppendAudioData(long encode,
			byte[] nPCM, int nSize, double t);

	public native static boolean IsRunningState(long encode);

	public native static void Stop(long encode, boolean bWaitForStop);

	public native static int GetDataQueueImageNum(long encoder);

	public native static int GetDataQueueAudioNum(long encoder);

	public native static void Close(long encoder);

	public native static void Terminate(long encoder);

	// muxer
	public native static long CreateMuxer();

	// decoder
	public native static double GetVideoDuration(long decoder);

	public native static boolean PeekImage(long encoder, double t, int[] pixel);

	public native static boolean Extract(long decoder, String dstPath,
			double start_time, double end_time);

	public native static int GetVideoRotate(long decoder);

	public native static int GetVideoWidth(long decoder);

	public native static int GetVideoHeight(long decoder);

	public native static double GetAudioDuration(long decoder);

	// utils

	public native static boolean MergeVideoFiles(String video1Path,
			String video2Path);

	public native static void MakeAlphaEffectVideo240(String maskPath,
			String addMusicPath, String imagePath, String preparePath);

	public native static void MakeAlphaEffectVideoHigh(String maskPath,
			String addMusicPath, String imagePath, String preparePath);

	public native static void MakeAlphaEffectVideo(String maskPath,
			String addMusicPath, String imagePath, String preparePath);

	public native static void MakeHeartEffectVideo(String maskPath,
			String addMusicPath, String imagePath, String preparePath);

	public native static void MakeShutEffectVideo(String maskPath,
			String addMusicPath, String imagePath, String preparePath);

	public native static void MakeFadeEffectVideo(String maskPath,
			String addMusicPath, String imagePath, String preparePath);

	public native static void MakeChromaEffectVideo(String maskPath,
			String addMusicPath, String imagePath, String preparePath);

	// balloon
	public native static boolean CheckValidBalloonEffect(String maskPath,
			String addMusicPath);

	public native static void MakeBalloonEffectVideo(String avifile,
			String decofile, String musicfile, String wavfile,
			String torgbfile, String movfile);

	// make mov from argb image
	public native static void MakeMovFromImage(int[] pixel, int w, int h,
			String wavfile, int v_frame_rate, int v_bitrate, double len);

	// merge video with wav
	public native static void MergeAudio(String video, String wavfile,
			String torgbfile, String movfile, boolean bTrailer);

	/**
	 * Returns nothing and takes no output array, so any result can only come back through the
	 * pixel array passed in.
	 */
	public native static void ARGB2ABGR(int[] pixel, int w, int h);

	public native static void ConvertVideo(String mask, String mov,
			int color_mode);

	/**
	 * SetBitRate and RestoreBitRate take no handle, so the value they set is not tied to any
	 * single encoder instance.
	 */
	public native static void SetBitRate(int rate);

	public native static void RestoreBitRate();

	public native static void ReverseVideo(String input, String output,
			String tmpaudio, String output_aac);

	public native static void AdjustSpeedVideo(String input, String output,
			String tmpaudio, String output_aac, double fspeed);

}
