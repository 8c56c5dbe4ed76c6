package com.garneno.buzzpop.common;

import android.content.Context;
import android.widget.ImageView;

import com.garneno.buzzpop.BuzzPopApplication;
import com.garneno.buzzpop.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Loads a remote image into an ImageView in the background through Universal Image Loader, with
 * memory and disk caching. Media thumbnails and avatars differ only in the placeholder shown while
 * loading or on failure.
 */
public class ThumbnailLoader {

	private final DisplayImageOptions m_options;

	/**
	 * @param p_bMediaThumb true for video/photo/effect thumbnails (default_photo placeholder),
	 *                      false for user avatars (photo placeholder)
	 */
	public ThumbnailLoader(Context p_context, boolean p_bMediaThumb) {
		// Normally BuzzPopApplication has set the loader up already.
		if (!ImageLoader.getInstance().isInited())
			BuzzPopApplication.initImageLoader(p_context.getApplicationContext());
		// The same placeholder is shown while loading, for a null or empty URL, and on failure.
		int w_nPlaceholder = p_bMediaThumb ? R.drawable.default_photo : R.drawable.photo;
		// Each loader builds its own options; the ImageLoader behind them is the shared singleton.
		m_options = new DisplayImageOptions.Builder()
				.showImageOnLoading(w_nPlaceholder)
				.showImageForEmptyUri(w_nPlaceholder)
				.showImageOnFail(w_nPlaceholder)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}

	public void loadThumbnail(String p_strUrl, ImageView p_imageView) {
		ImageLoader.getInstance().displayImage(p_strUrl, p_imageView, m_options);
	}
}
