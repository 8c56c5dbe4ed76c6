// Stand-in for the native library libVideoEncoder.so (not available as source or binary), hosted as a
// Robolectric shadow of VideoEncoder. Movies are files of this stand-in's own format:
//   one ASCII header line "STUBMOV <width> <height> <durationMs> <frameCount> <audio>\n"
//   (audio: "-" for none, else the '+'-joined names of the audio sources), then a GZIP stream of
//   frameCount frames, each an int start time in ms followed by THUMB*THUMB ARGB ints (big-endian).
// A frame is shown from its start time until the next frame starts. Times in the API are seconds.
package com.garneno.buzzpop.standin;

import android.graphics.Bitmap;

import com.torvemex.buzzpop.videoprocess.VideoEncoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.*;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

@Implements(value = VideoEncoder.class, isInAndroidSdk = false)
public class ShadowVideoEncoder {

	/** Stored frames are THUMB x THUMB, scaled to the size asked for when read back. */
	public static final int THUMB = 120;
	static final String MAGIC = "STUBMOV";
	/** The encoder keeps at most one frame per this many ms. */
	static final int MIN_FRAME_GAP_MS = 200;
	static final int FX_FADE = 0, FX_SHUTTER = 1, FX_BLEND = 2;

	private static final Map<Long, Ctx> m_mapHandles = new ConcurrentHashMap<>();
	private static final AtomicLong m_nNextHandle = new AtomicLong(1);
	private static Boolean m_bBufferAbgr = null;
	static final Movie NONE = new Movie(0, 0);

	/** A movie in memory: size, length, audio sources and thumbnail frames. */
	public static class Movie {
		public int w, h;
		public long durMs;
		public String audio = "-";
		final ArrayList<Integer> m_arrTimes = new ArrayList<>();
		final ArrayList<int[]> m_arrFrames = new ArrayList<>();

		public Movie(int w, int h) { this.w = w; this.h = h; }

		/** Adds a frame given as pw x ph ARGB pixels, starting at tMs. */
		public void add(long tMs, int[] px, int pw, int ph) { addThumb(tMs, scale(px, pw, ph, THUMB, THUMB)); }

		void addThumb(long tMs, int[] thumb) {
			m_arrTimes.add((int) tMs);
			m_arrFrames.add(thumb);
			durMs = Math.max(durMs, tMs);
		}

		public int frameCount() { return m_arrFrames.size(); }

		/** The thumbnail shown at tMs (the last frame starting at or before it), or null. */
		public int[] thumbAt(double tMs) {
			int[] w_pnFound = m_arrFrames.isEmpty() ? null : m_arrFrames.get(0);
			for (int i = 0; i < m_arrTimes.size() && m_arrTimes.get(i) <= tMs; i++) w_pnFound = m_arrFrames.get(i);
			return w_pnFound;
		}

		/** An empty movie of the same size and audio, of length durMs. */
		Movie empty(long durMs) {
			Movie w_mov = new Movie(w, h);
			w_mov.audio = audio;
			w_mov.durMs = durMs;
			return w_mov;
		}

		public void write(String path) throws IOException {
			File w_file = new File(path);
			if (w_file.getParentFile() != null) w_file.getParentFile().mkdirs();
			try (FileOutputStream fos = new FileOutputStream(w_file)) {
				fos.write((MAGIC + " " + w + " " + h + " " + durMs + " " + frameCount() + " " + audio + "\n").getBytes(StandardCharsets.US_ASCII));
				DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(fos)));
				for (int i = 0; i < frameCount(); i++) {
					dos.writeInt(m_arrTimes.get(i));
					for (int c : m_arrFrames.get(i)) dos.writeInt(c);
				}
				dos.close();
			}
		}

		/** Reads a movie of this format; null when the file is missing or of another format. */
		public static Movie read(String path) {
			try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
				String[] w_strHead = readHeader(in);
				if (w_strHead == null) return null;
				Movie w_mov = new Movie(Integer.parseInt(w_strHead[1]), Integer.parseInt(w_strHead[2]));
				w_mov.audio = w_strHead[5];
				DataInputStream dis = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
				for (int i = Integer.parseInt(w_strHead[4]); i > 0; i--) {
					int t = dis.readInt();
					int[] px = new int[THUMB * THUMB];
					for (int k = 0; k < px.length; k++) px[k] = dis.readInt();
					w_mov.addThumb(t, px);
				}
				w_mov.durMs = Long.parseLong(w_strHead[3]);
				return w_mov;
			} catch (IOException | RuntimeException e) {
				return null;
			}
		}
	}

	static String[] readHeader(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0 || sb.length() > 1024) return null;
			sb.append((char) c);
		}
		String[] w_strHead = sb.toString().split(" ");
		return w_strHead.length == 6 && MAGIC.equals(w_strHead[0]) ? w_strHead : null;
	}

	static String[] header(String path) {
		try (InputStream in = new FileInputStream(path)) {
			return readHeader(in);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	/** Length in ms of a movie written by this stand-in; -1 if path is not such a movie. */
	public static long durationMs(String path) {
		String[] w_strHead = header(path);
		return w_strHead == null ? -1 : Long.parseLong(w_strHead[3]);
	}

	/** Writes a movie of one colour, e.g. a gallery video or an effect movie for a test. */
	public static void writeMovie(String path, int w, int h, long durationMs, int argb) throws IOException {
		int[] px = new int[THUMB * THUMB];
		Arrays.fill(px, argb);
		Movie w_mov = new Movie(w, h);
		w_mov.addThumb(0, px);
		w_mov.durMs = durationMs;
		w_mov.write(path);
	}

	/** Nearest-neighbour scaling of ARGB pixels. */
	static int[] scale(int[] src, int sw, int sh, int dw, int dh) {
		int[] dst = new int[dw * dh];
		for (int k = 0; k < dst.length; k++) {
			int i = (k / dw * sh / dh) * sw + k % dw * sw / dw;
			dst[k] = i < src.length ? src[i] : 0xFF000000;
		}
		return dst;
	}

	/**
	 * Converts between ARGB and the order of Bitmap.copyPixelsTo/FromBuffer, which is the bitmap's
	 * memory order: ABGR ints on a device and under native graphics, ARGB under legacy graphics.
	 */
	static synchronized void toFromBufferOrder(int[] px) {
		if (m_bBufferAbgr == null) {
			Bitmap bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			bmp.setPixel(0, 0, 0xFF0000FF);
			IntBuffer ib = IntBuffer.allocate(1);
			bmp.copyPixelsToBuffer(ib);
			m_bBufferAbgr = ib.get(0) != 0xFF0000FF;
		}
		if (!m_bBufferAbgr) return;
		for (int i = 0; i < px.length; i++) px[i] = (px[i] & 0xFF00FF00) | ((px[i] >> 16) & 0xFF) | ((px[i] & 0xFF) << 16);
	}

	/** Audio tag of sources joined by "|": a movie gives its own audio, other files their name. */
	static String audioOf(String paths) {
		String w_strAudio = "-";
		for (String p : paths == null || paths.isEmpty() ? new String[0] : paths.split("\\|")) {
			String[] w_strHead = header(p);
			w_strAudio = mixAudio(w_strAudio, w_strHead != null ? w_strHead[5] : new File(p).getName().replace(' ', '_'));
		}
		return w_strAudio;
	}

	static String tagAudio(String audio, String tag) { return "-".equals(audio) ? audio : audio + tag; }
	static String mixAudio(String a, String b) { return "-".equals(a) ? b : "-".equals(b) ? a : a + "+" + b; }

	static boolean save(Movie mov, String path) {
		try { mov.write(path); return true; } catch (IOException e) { return false; }
	}

	/** A handle: an encoder (writer, with output path and time base) or a decoder/muxer. */
	static class Ctx { Movie m_mov; String m_strPath; double m_dblStart = -1; boolean m_bWriter, m_bWritten; }

	static long newHandle(boolean writer) {
		Ctx c = new Ctx();
		c.m_bWriter = writer;
		long w_nHandle = m_nNextHandle.getAndIncrement();
		m_mapHandles.put(w_nHandle, c);
		return w_nHandle;
	}

	/** The context of handle when it is of the wanted kind (and, for a writer, initialized). */
	static Ctx ctx(long handle, boolean writer) {
		Ctx c = m_mapHandles.get(handle);
		return c != null && c.m_bWriter == writer && (!writer || c.m_mov != null) ? c : null;
	}

	/** The movie opened on handle, or NONE. */
	static Movie opened(long handle) {
		Ctx c = ctx(handle, false);
		return c == null || c.m_mov == null ? NONE : c.m_mov;
	}

	@Implementation
	protected static void __staticInitializer__() { /* no native library to load */ }
	@Implementation
	protected static long CreateEncoder() { return newHandle(true); }

	/** The caller passes the clip file as the last argument (sOutputPath is then empty). */
	@Implementation
	protected static boolean Initialize(long encoder, int w, int h, int v_fps, int v_bitrate, int v_intter_frm,
			int a_samplerate, boolean a_stereo, int c_vol, int c_agc, int mux_rate, int pack_size,
			String sOutputPath, String tempPath) {
		Ctx c = m_mapHandles.get(encoder);
		if (c == null || !c.m_bWriter) return false;
		c.m_strPath = sOutputPath != null && !sOutputPath.isEmpty() ? sOutputPath : tempPath;
		c.m_mov = new Movie(w, h);
		return true;
	}

	/** t is the wall-clock time of the frame in seconds; the first frame starts the clip. */
	@Implementation
	protected static boolean AppendImageData(long encode, int[] nPixel, int currentTimeMs, double t) {
		Ctx c = ctx(encode, true);
		if (c == null || nPixel == null) return false;
		synchronized (c) {
			Movie w_mov = c.m_mov;
			if (c.m_dblStart < 0) c.m_dblStart = t;
			long w_nMs = Math.max(0, Math.round((t - c.m_dblStart) * 1000));
			int n = w_mov.frameCount();
			if (n == 0 || w_nMs - w_mov.m_arrTimes.get(n - 1) >= MIN_FRAME_GAP_MS) w_mov.add(w_nMs, nPixel, w_mov.w, w_mov.h);
			w_mov.durMs = Math.max(w_mov.durMs, w_nMs);
		}
		return true;
	}

	@Implementation
	protected static boolean AppendAudioData(long encode, byte[] nPCM, int nSize, double t) {
		Ctx c = ctx(encode, true);
		if (c != null && nSize > 0) c.m_mov.audio = "pcm";
		return c != null;
	}

	/** Frames are taken in at once, so stopping writes the file and nothing stays queued. */
	@Implementation
	protected static void Stop(long encode, boolean bWaitForStop) {
		Ctx c = ctx(encode, true);
		if (c == null) return;
		synchronized (c) {
			if (!c.m_bWritten) c.m_bWritten = save(c.m_mov, c.m_strPath);
		}
	}

	@Implementation
	protected static int GetDataQueueImageNum(long encoder) { return 0; }
	@Implementation
	protected static int GetDataQueueAudioNum(long encoder) { return 0; }

	@Implementation
	protected static void Close(long encoder) {
		Stop(encoder, true);
		m_mapHandles.remove(encoder);
	}

	@Implementation
	protected static void Terminate(long encoder) { Close(encoder); }
	@Implementation
	protected static long CreateMuxer() { return newHandle(false); }

	/** Opens a movie for reading; w and h are the frame size the caller wants (unused). */
	@Implementation
	protected static boolean Open(long encoder, String sOutputPath, int w, int h) {
		Ctx c = ctx(encoder, false);
		return c != null && (c.m_mov = Movie.read(sOutputPath)) != null;
	}

	@Implementation
	protected static double GetVideoDuration(long decoder) { return opened(decoder).durMs / 1000.0; }
	@Implementation
	protected static int GetVideoRotate(long decoder) { return 0; }
	@Implementation
	protected static int GetVideoWidth(long decoder) { return opened(decoder).w; }
	@Implementation
	protected static int GetVideoHeight(long decoder) { return opened(decoder).h; }

	/** Fills pixel (in Bitmap buffer order) with the frame at t seconds, at the movie's size. */
	@Implementation
	protected static boolean PeekImage(long encoder, double t, int[] pixel) {
		Movie w_mov = opened(encoder);
		int[] w_pnThumb = w_mov.thumbAt(t * 1000);
		if (w_pnThumb == null || pixel == null) return false;
		int w = w_mov.w, h = w_mov.h;
		if (w * h > pixel.length || w * h == 0) w = h = (int) Math.sqrt(pixel.length);
		int[] px = scale(w_pnThumb, THUMB, THUMB, w, h);
		toFromBufferOrder(px);
		System.arraycopy(px, 0, pixel, 0, px.length);
		return true;
	}

	/** Writes the part from start_time to end_time, starting with the frame shown at start_time. */
	@Implementation
	protected static boolean Extract(long decoder, String dstPath, double start_time, double end_time) {
		Movie w_in = opened(decoder);
		if (w_in == NONE) return false;
		long a = Math.max(0, Math.min(Math.round(start_time * 1000), w_in.durMs));
		long b = Math.max(a, Math.min(Math.round(end_time * 1000), w_in.durMs));
		Movie w_out = w_in.empty(b - a);
		if (w_in.frameCount() > 0) w_out.addThumb(0, w_in.thumbAt(a));
		for (int i = 0; i < w_in.frameCount(); i++) {
			if (w_in.m_arrTimes.get(i) > a && w_in.m_arrTimes.get(i) < b) w_out.addThumb(w_in.m_arrTimes.get(i) - a, w_in.m_arrFrames.get(i));
		}
		return save(w_out, dstPath);
	}

	/** video1Path lists the inputs joined by "|"; they are joined end to end into video2Path. */
	@Implementation
	protected static boolean MergeVideoFiles(String video1Path, String video2Path) {
		Movie w_out = null;
		for (String p : video1Path.split("\\|")) {
			Movie w_mov = Movie.read(p);
			if (w_mov == null) return false;
			if (w_out == null) w_out = new Movie(w_mov.w, w_mov.h);
			w_out.audio = mixAudio(w_out.audio, w_mov.audio);
			long w_nOffset = w_out.durMs;
			for (int i = 0; i < w_mov.frameCount(); i++) w_out.addThumb(w_nOffset + w_mov.m_arrTimes.get(i), w_mov.m_arrFrames.get(i));
			w_out.durMs = w_nOffset + w_mov.durMs;
		}
		return w_out != null && save(w_out, video2Path);
	}

	/** Writes to wavfile a still movie of len seconds; pixel is w x h in Bitmap buffer order. */
	@Implementation
	protected static void MakeMovFromImage(int[] pixel, int w, int h, String wavfile, int v_frame_rate, int v_bitrate, double len) {
		int[] px = pixel.clone();
		toFromBufferOrder(px);
		Movie w_mov = new Movie(v_frame_rate, v_bitrate);
		w_mov.add(0, px, w, h);
		w_mov.durMs = Math.round(len * 1000);
		save(w_mov, wavfile);
	}

	/**
	 * Puts the audio of wavfile (one or more files joined by "|") into the movie and writes it to
	 * torgbfile; with bTrailer the new audio is mixed over the movie's own, else it replaces it.
	 */
	@Implementation
	protected static void MergeAudio(String video, String wavfile, String torgbfile, String movfile, boolean bTrailer) {
		Movie w_mov = Movie.read(video);
		if (w_mov == null) return;
		w_mov.audio = bTrailer ? mixAudio(w_mov.audio, audioOf(wavfile)) : audioOf(wavfile);
		save(w_mov, torgbfile);
	}

	/** Plays input backwards into the third argument, with the audio of the second one reversed. */
	@Implementation
	protected static void ReverseVideo(String input, String output, String tmpaudio, String output_aac) {
		Movie w_in = Movie.read(input);
		if (w_in == null) return;
		Movie w_out = w_in.empty(w_in.durMs);
		for (int i = w_in.frameCount() - 1; i >= 0; i--) {
			long w_nEnd = i + 1 < w_in.frameCount() ? w_in.m_arrTimes.get(i + 1) : w_in.durMs;
			w_out.addThumb(w_in.durMs - w_nEnd, w_in.m_arrFrames.get(i));
		}
		w_out.audio = tagAudio(audioOf(output), "~reversed");
		save(w_out, tmpaudio);
	}

	/** Plays input fspeed times as fast into the third argument, with the second one's audio. */
	@Implementation
	protected static void AdjustSpeedVideo(String input, String output, String tmpaudio, String output_aac, double fspeed) {
		Movie w_in = Movie.read(input);
		if (w_in == null || fspeed <= 0) return;
		Movie w_out = w_in.empty(Math.round(w_in.durMs / fspeed));
		for (int i = 0; i < w_in.frameCount(); i++) w_out.addThumb(Math.round(w_in.m_arrTimes.get(i) / fspeed), w_in.m_arrFrames.get(i));
		w_out.audio = tagAudio(audioOf(output), "~x" + fspeed);
		save(w_out, tmpaudio);
	}

	/**
	 * Applies an after effect to the movie in, keeping its length: FX_FADE darkens the last
	 * second, FX_SHUTTER closes bars over the last 30%, FX_BLEND mixes in the frames of the effect
	 * movie fx (or white when fx is not a movie). The audio of audio, if given, is mixed in.
	 */
	static void effect(String in, String fx, String out, int kind, String audio) {
		Movie w_in = Movie.read(in), w_fx = fx == null ? null : Movie.read(fx);
		if (w_in == null) return;
		Movie w_out = w_in.empty(w_in.durMs);
		for (int i = 0; i < w_in.frameCount(); i++) {
			long t = w_in.m_arrTimes.get(i);
			int[] px = w_in.m_arrFrames.get(i).clone();
			int[] w_pnOver = w_fx == null ? null : w_fx.thumbAt(w_fx.durMs == 0 ? 0 : t % w_fx.durMs);
			int w_nBar = (int) (Math.max(0, ((double) t / Math.max(1, w_in.durMs) - 0.7) / 0.3) * THUMB / 2);
			double w_dblFade = 1 - Math.min(1, (w_in.durMs - t) / Math.min(1000.0, Math.max(1, w_in.durMs)));
			for (int k = 0; k < px.length; k++) {
				if (kind == FX_FADE) px[k] = mixRgb(px[k], 0xFF000000, w_dblFade);
				else if (kind == FX_BLEND) px[k] = mixRgb(px[k], w_pnOver != null ? w_pnOver[k] : 0xFFFFFFFF, 0.5);
				else if (k / THUMB < w_nBar || k / THUMB >= THUMB - w_nBar) px[k] = 0xFF000000;
			}
			w_out.addThumb(t, px);
		}
		if (audio != null && !audio.isEmpty()) w_out.audio = mixAudio(w_out.audio, audioOf(audio));
		save(w_out, out);
	}

	/** Mixes the colours a and b (opaque result), f = 0 gives a and f = 1 gives b. */
	static int mixRgb(int a, int b, double f) {
		int r = 0xFF000000;
		for (int s = 0; s < 24; s += 8) {
			int ca = (a >> s) & 0xFF, cb = (b >> s) & 0xFF;
			r |= ((int) Math.round(ca + (cb - ca) * f) & 0xFF) << s;
		}
		return r;
	}

	/** maskPath is the movie, addMusicPath the background music, imagePath the output. */
	@Implementation
	protected static void MakeFadeEffectVideo(String maskPath, String addMusicPath, String imagePath, String preparePath) {
		effect(maskPath, null, imagePath, FX_FADE, addMusicPath);
	}

	/** maskPath is the movie, addMusicPath the effect movie, imagePath the output. */
	@Implementation
	protected static void MakeShutEffectVideo(String maskPath, String addMusicPath, String imagePath, String preparePath) {
		effect(maskPath, null, imagePath, FX_SHUTTER, null);
	}

	@Implementation
	protected static void MakeAlphaEffectVideo240(String maskPath, String addMusicPath, String imagePath, String preparePath) {
		effect(maskPath, addMusicPath, imagePath, FX_BLEND, null);
	}

	/** Valid when the movie can be read and the balloon data file is there. */
	@Implementation
	protected static boolean CheckValidBalloonEffect(String maskPath, String addMusicPath) {
		return durationMs(maskPath) >= 0 && addMusicPath != null && new File(addMusicPath).isFile();
	}

	/** avifile is the movie, decofile the effect movie, wavfile its sound, torgbfile the output. */
	@Implementation
	protected static void MakeBalloonEffectVideo(String avifile, String decofile, String musicfile, String wavfile, String torgbfile, String movfile) {
		effect(avifile, decofile, torgbfile, FX_BLEND, wavfile);
	}
}
