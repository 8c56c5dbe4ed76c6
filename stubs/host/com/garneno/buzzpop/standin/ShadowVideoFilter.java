// Stand-in for the native library libVideoFilter.so (not available as source or binary), hosted as a
// Robolectric shadow of VideoFilter: turns NV21 camera frames into the square ARGB frame that is
// drawn and recorded, cropped to the centre, rotated, mirrored, and with a plain version of the
// chosen live filter at the chosen intensity (0..100).
package com.garneno.buzzpop.standin;

import com.torvemex.buzzpop.videoprocess.VideoFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = VideoFilter.class, isInAndroidSdk = false)
public class ShadowVideoFilter {

	private static int m_nSrcW, m_nSrcH, m_nDstW, m_nDstH, m_nRotate;
	private static int m_nType, m_nIntense, m_nFlip;
	/** Region of the mosaic and lightning filters in output pixels; empty means none. */
	private static int m_nLeft, m_nTop, m_nRight = Integer.MAX_VALUE, m_nBottom = Integer.MAX_VALUE;

	@Implementation
	protected static void __staticInitializer__() { /* no native library to load */ }

	/** Each test starts with no filter, as after loading the library. */
	@Resetter
	public static void reset() {
		m_nSrcW = m_nSrcH = m_nType = m_nIntense = m_nFlip = m_nLeft = m_nTop = 0;
		m_nRight = m_nBottom = Integer.MAX_VALUE;
	}

	/** The caller passes the camera frame size, the output size and the frame rotation in degrees. */
	@Implementation
	protected static boolean Init(int width, int height, int effectType, int ToneShiftAnd, int ToneShiftOr) {
		if (width <= 0 || height <= 0 || effectType <= 0 || ToneShiftAnd <= 0) return false;
		m_nSrcW = width; m_nSrcH = height; m_nDstW = effectType; m_nDstH = ToneShiftAnd;
		m_nRotate = ((ToneShiftOr % 360) + 360) % 360;
		return true;
	}

	@Implementation
	protected static boolean Term() { m_nSrcW = m_nSrcH = 0; return true; }
	@Implementation
	protected static boolean SetFlip(int flip) { m_nFlip = flip; return true; }

	/** Returns the type now in effect; reverse, slow and gallery have no live look. */
	@Implementation
	protected static int SetType(int effect) { return m_nType = effect; }
	@Implementation
	protected static boolean SetIntense(int intense) { m_nIntense = Math.max(0, Math.min(100, intense)); return true; }

	/** The caller passes left, top, right, bottom in output pixels. */
	@Implementation
	protected static boolean SetRect(int left, int right, int top, int bottom) {
		m_nLeft = Math.min(left, top); m_nRight = Math.max(left, top);
		m_nTop = Math.min(right, bottom); m_nBottom = Math.max(right, bottom);
		return true;
	}

	/** The caller passes a camera face rectangle (left, top, right, bottom in -1000..1000). */
	@Implementation
	protected static void SetFaceRect(int cx, int cy, int w, int h) {
		int ow = Math.max(1, m_nDstW), oh = Math.max(1, m_nDstH);
		SetRect((cx + 1000) * ow / 2000, (cy + 1000) * oh / 2000, (w + 1000) * ow / 2000, (h + 1000) * oh / 2000);
	}

	@Implementation
	protected static boolean Process(byte[] data, int[] pixel) {
		int w = m_nSrcW, h = m_nSrcH, ow = m_nDstW, oh = m_nDstH;
		if (w <= 0 || h <= 0 || data == null || pixel == null || pixel.length < ow * oh) return false;
		int s = Math.min(w, h), x0 = (w - s) / 2, y0 = (h - s) / 2;
		for (int oy = 0; oy < oh; oy++) {
			for (int ox = 0; ox < ow; ox++) {
				int u = (m_nFlip != 0 ? ow - 1 - ox : ox) * s / ow, v = oy * s / oh, sx, sy;
				switch (m_nRotate) {
					case 90: sx = v; sy = s - 1 - u; break;
					case 180: sx = s - 1 - u; sy = s - 1 - v; break;
					case 270: sx = s - 1 - v; sy = u; break;
					default: sx = u; sy = v; break;
				}
				sx += x0; sy += y0;
				// NV21: a w x h luma plane, then interleaved V,U for each 2x2 block
				int c = w * h + (sy >> 1) * w + (sx & ~1);
				int Y = at(data, sy * w + sx), V = at(data, c) - 128, U = at(data, c + 1) - 128;
				pixel[oy * ow + ox] = argb(Y + (359 * V >> 8), Y - ((88 * U + 183 * V) >> 8), Y + (454 * U >> 8));
			}
		}
		applyFilter(pixel, ow, oh);
		return true;
	}

	static int at(byte[] data, int i) { return i < data.length ? data[i] & 0xFF : 128; }
	static int argb(int r, int g, int b) { return 0xFF000000 | clamp(r) << 16 | clamp(g) << 8 | clamp(b); }
	static int clamp(int c) { return c < 0 ? 0 : c > 255 ? 255 : c; }

	static void applyFilter(int[] p, int w, int h) {
		int k = m_nIntense;
		int l = Math.max(0, m_nLeft), t = Math.max(0, m_nTop), r = Math.min(w, m_nRight), b = Math.min(h, m_nBottom);
		switch (m_nType) {
			case VideoFilter.FILTER_TYPE_SEPIA:
				for (int i = 0; i < w * h; i++) {
					int cr = p[i] >> 16 & 0xFF, cg = p[i] >> 8 & 0xFF, cb = p[i] & 0xFF;
					int sr = (cr * 393 + cg * 769 + cb * 189) / 1000, sg = (cr * 349 + cg * 686 + cb * 168) / 1000, sb = (cr * 272 + cg * 534 + cb * 131) / 1000;
					p[i] = argb(cr + (sr - cr) * k / 100, cg + (sg - cg) * k / 100, cb + (sb - cb) * k / 100);
				}
				break;
			case VideoFilter.FILTER_TYPE_MOSAIC:
				// blocks take the colour of their top-left pixel
				int n = 4 + k / 5;
				for (int y = t; y < b; y++) {
					for (int x = l; x < r; x++) p[y * w + x] = p[(t + (y - t) / n * n) * w + l + (x - l) / n * n];
				}
				break;
			case VideoFilter.FILTER_TYPE_CHAPLIN:
				// grey old film, darker towards the corners
				double cx = w / 2.0, cy = h / 2.0, d2 = cx * cx + cy * cy;
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						int c = p[y * w + x], g = ((c >> 16 & 0xFF) * 77 + (c >> 8 & 0xFF) * 150 + (c & 0xFF) * 29) >> 8;
						g = (int) (g * (1 - k / 100.0 * ((x - cx) * (x - cx) + (y - cy) * (y - cy)) / d2));
						p[y * w + x] = argb(g, g, g);
					}
				}
				break;
			case VideoFilter.FILTER_TYPE_SOFTFOCUS:
				int[] q = p.clone();
				blur(q, w, h, 1 + k / 10, 1, w);
				blur(q, h, w, 1 + k / 10, w, 1);
				for (int i = 0; i < w * h; i++) p[i] = ShadowVideoEncoder.mixRgb(p[i], q[i], 0.6);
				break;
			case VideoFilter.FILTER_TYPE_LIGHTNING:
				// lights up the face region, or the whole frame when there is none
				if (r <= l || b <= t) { l = t = 0; r = w; b = h; }
				for (int y = t; y < b; y++) {
					for (int x = l; x < r; x++) p[y * w + x] = ShadowVideoEncoder.mixRgb(p[y * w + x], 0xFFFFFFFF, 0.2 + k / 200.0);
				}
				break;
			default:
				break;
		}
	}

	/** Box blur of radius rad along lines of len pixels, step apart; lines start line apart. */
	static void blur(int[] p, int len, int lines, int rad, int step, int line) {
		int[] src = new int[len];
		for (int j = 0; j < lines; j++) {
			for (int i = 0; i < len; i++) src[i] = p[j * line + i * step];
			// sliding sums over src[i - rad .. i + rad], clipped to the line
			int sr = 0, sg = 0, sb = 0;
			for (int i = -rad; i < len; i++) {
				int in = i + rad < len ? src[i + rad] : 0, out = i - rad - 1 >= 0 ? src[i - rad - 1] : 0;
				sr += (in >> 16 & 0xFF) - (out >> 16 & 0xFF);
				sg += (in >> 8 & 0xFF) - (out >> 8 & 0xFF);
				sb += (in & 0xFF) - (out & 0xFF);
				int cnt = Math.min(len - 1, i + rad) - Math.max(0, i - rad) + 1;
				if (i >= 0) p[j * line + i * step] = argb(sr / cnt, sg / cnt, sb / cnt);
			}
		}
	}
}
