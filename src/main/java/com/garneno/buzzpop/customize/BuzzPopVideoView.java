package com.garneno.buzzpop.customize;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.garneno.buzzpop.common.MyLogger;

public class BuzzPopVideoView extends VideoView {

	/**
	 * Stays -1 until setVideoSize is called, and while it does the view takes the default measured
	 * size.
	 */
	private int m_nVideoWidth = -1;
	private int m_nVideoHeight = -1;

	public BuzzPopVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BuzzPopVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setVideoSize( int width, int height ) {
		m_nVideoHeight = height;
		m_nVideoWidth = width;
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(m_nVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(m_nVideoHeight, heightMeasureSpec);
        if (m_nVideoWidth > 0 && m_nVideoHeight > 0) {
            // Compares aspect ratios by cross-multiplying to avoid division. For example, a
            // 640x480 video in a 1000x480 view gives 307200 < 480000, so the width becomes
            // 480*640/480 = 640. When the view is relatively taller, the height is reduced instead.
            if ( m_nVideoWidth * height  < m_nVideoHeight * width ) {
                // view is wider than the video: shrink width to keep the aspect ratio
                width = height * m_nVideoWidth / m_nVideoHeight;
            } else if ( m_nVideoWidth * height  > m_nVideoHeight * width ) {
                // view is taller than the video: shrink height to keep the aspect ratio
                height = width * m_nVideoHeight / m_nVideoWidth;
            }
        }
        MyLogger.getInstance("BuzzPopVideoView").debug("width=", width, ", height=", height,", video_width=", m_nVideoWidth,", video_height=", m_nVideoHeight);
        setMeasuredDimension(width, height);
    }
}
