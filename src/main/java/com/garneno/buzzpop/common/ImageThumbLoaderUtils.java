package com.garneno.buzzpop.common;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.garneno.buzzpop.album.bitmap.BitmapMemoryCache;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thumbnails of local photos and videos for the gallery grid: made off the UI thread at the cell
 * size and kept in a memory cache keyed by the media path.
 */
public class ImageThumbLoaderUtils {

	private final Context m_context;
	private final int m_nWidth;
	private final int m_nHeight;
	private final BitmapMemoryCache m_cache = new BitmapMemoryCache();
	/** The path each ImageView should show now; a late result for an older path is dropped. */
	private final Map<ImageView, String> m_mapViewPaths = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * Two worker threads make thumbnails at once; further loads wait in the queue.
	 */
	private final ExecutorService m_executor = Executors.newFixedThreadPool(2);
	private final Handler m_hMain = new Handler(Looper.getMainLooper());

	public ImageThumbLoaderUtils(Context p_context, int p_nWidth, int p_nHeight) {
		m_context = p_context;
		m_nWidth = p_nWidth;
		m_nHeight = p_nHeight;
	}

	/**
	 * Shows the thumbnail of the media at p_strPath (MediaStore id p_nId). Returns true when it came
	 * from the cache and is shown already; otherwise it is made in the background, shown when ready,
	 * and false is returned so the caller can show a placeholder meanwhile.
	 */
	public boolean displayImage(final ImageView p_imageView, final String p_strPath, final int p_nId, final boolean p_bVideo) {
		// Recorded before the cache check, so a reused view that now shows a cached image also
		// drops any late result for its older path.
		m_mapViewPaths.put(p_imageView, p_strPath);
		Bitmap w_bitmap = m_cache.get(p_strPath);
		if (w_bitmap != null) {
			p_imageView.setImageBitmap(w_bitmap);
			return true;
		}
		// After recycleAll, execute would throw RejectedExecutionException; returning false leaves
		// the placeholder in place.
		if (m_executor.isShutdown())
			return false;
		m_executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap w_bmThumb = makeThumbnail(p_strPath, p_nId, p_bVideo);
				if (w_bmThumb == null)
					return;
				// Cached even when the view has moved on to another path, so scrolling back finds
				// it.
				m_cache.put(p_strPath, w_bmThumb);
				m_hMain.post(new Runnable() {
					@Override
					public void run() {
						// Checked on the main thread: the view must still want this path, and
						// recycleAll must not have run since.
						if (!m_executor.isShutdown() && p_strPath.equals(m_mapViewPaths.get(p_imageView)))
							p_imageView.setImageBitmap(w_bmThumb);
					}
				});
			}
		});
		return false;
	}

	/** Stops pending loads and empties the cache; the loader is not used after this. */
	public void recycleAll() {
		// shutdownNow interrupts running loads; one that finishes anyway is dropped by the
		// isShutdown check before it is shown.
		m_executor.shutdownNow();
		m_mapViewPaths.clear();
		m_cache.clear();
	}

	/**
	 * The MediaStore thumbnail when there is one, else one made from the file, cropped to the
	 * cell size. Null when neither can be read.
	 */
	private Bitmap makeThumbnail(String p_strPath, int p_nId, boolean p_bVideo) {
		ContentResolver w_resolver = m_context.getContentResolver();
		Bitmap w_bitmap = null;
		// A failing MediaStore lookup falls through to making the thumbnail from the file.
		try {
			w_bitmap = p_bVideo
					? MediaStore.Video.Thumbnails.getThumbnail(w_resolver, p_nId, MediaStore.Video.Thumbnails.MINI_KIND, null)
					: MediaStore.Images.Thumbnails.getThumbnail(w_resolver, p_nId, MediaStore.Images.Thumbnails.MINI_KIND, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Running out of memory here gives null, so that cell keeps its placeholder.
		try {
			if (w_bitmap == null)
				w_bitmap = p_bVideo ? ThumbnailUtils.createVideoThumbnail(p_strPath, MediaStore.Video.Thumbnails.MINI_KIND)
						: decodeSampled(p_strPath);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		if (w_bitmap == null)
			return null;
		// OPTIONS_RECYCLE_INPUT frees the source bitmap once the cropped copy is made.
		return ThumbnailUtils.extractThumbnail(w_bitmap, m_nWidth, m_nHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/** Decodes the image file at the largest power-of-two reduction still covering the cell. */
	private Bitmap decodeSampled(String p_strPath) {
		BitmapFactory.Options w_options = new BitmapFactory.Options();
		w_options.inJustDecodeBounds = true;
		// Reads only the size; no pixels are allocated.
		BitmapFactory.decodeFile(p_strPath, w_options);
		int w_nSample = 1;
		// Example: a 1600x1200 image for a 200x200 cell: 800x600 and 400x300 still cover it,
		// 200x150 does not, so the sample is 4 and the decode is 400x300.
		while (w_options.outWidth / (w_nSample * 2) >= m_nWidth && w_options.outHeight / (w_nSample * 2) >= m_nHeight)
			w_nSample *= 2;
		w_options.inJustDecodeBounds = false;
		w_options.inSampleSize = w_nSample;
		return BitmapFactory.decodeFile(p_strPath, w_options);
	}
}
