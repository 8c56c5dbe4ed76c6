package com.garneno.buzzpop.customize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Thumbnail of one recorded clip in the edit strip: a coloured top bar image across the top and the
 * clip's first frame, centre-cropped, filling the rest. Both are drawn inside the padding, so a
 * background set for highlighting shows around them.
 */
public class ClipView extends View
{
	private final Paint m_paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect m_rectSrc = new Rect();
	private final Rect m_rectDst = new Rect();
	private Bitmap m_bmClip;
	private Drawable m_drawableTopbar;
	private int m_nTopbarImageId;

	public ClipView(Context context) {
		super(context);
	}

	public ClipView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setClipImage(Bitmap bm) {
		m_bmClip = bm;
		invalidate();
	}

	public Bitmap getClipImage() {
		return m_bmClip;
	}

	public void setTopbarImageFromResource(int resId) {
		m_nTopbarImageId = resId;
		// The resource id is kept so callers can read which bar is shown.
		m_drawableTopbar = getResources().getDrawable(resId);
		invalidate();
	}

	public int getTopbarImageId() {
		return m_nTopbarImageId;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w_nLeft = getPaddingLeft();
		int w_nTop = getPaddingTop();
		int w_nRight = getWidth() - getPaddingRight();
		int w_nBottom = getHeight() - getPaddingBottom();
		if (w_nRight <= w_nLeft || w_nBottom <= w_nTop)
			return;

		if (m_drawableTopbar != null) {
			// The bar keeps its aspect ratio across the full width; without an intrinsic size it
			// takes a tenth of the height.
			int w_nBarWidth = m_drawableTopbar.getIntrinsicWidth();
			int w_nBarHeight = m_drawableTopbar.getIntrinsicHeight();
			int w_nHeight = (w_nBarWidth > 0 && w_nBarHeight > 0)
					? (w_nRight - w_nLeft) * w_nBarHeight / w_nBarWidth : (w_nBottom - w_nTop) / 10;
			m_drawableTopbar.setBounds(w_nLeft, w_nTop, w_nRight, w_nTop + w_nHeight);
			m_drawableTopbar.draw(canvas);
			// The frame starts below the bar; a bar as tall as the area leaves no room, and the
			// frame is skipped.
			w_nTop += w_nHeight;
		}

		if (m_bmClip != null && w_nBottom > w_nTop) {
			// Centre-crop: the largest part of the frame with the area's aspect ratio.
			int w_nBmWidth = m_bmClip.getWidth();
			int w_nBmHeight = m_bmClip.getHeight();
			m_rectDst.set(w_nLeft, w_nTop, w_nRight, w_nBottom);
			// Compares the bitmap's aspect ratio with the area's by cross-multiplying; long keeps
			// large sizes from overflowing.
			if ((long) w_nBmWidth * m_rectDst.height() > (long) w_nBmHeight * m_rectDst.width()) {
				// Example: a 1280x720 frame into a 100x100 area is wider, so the crop is 720 wide,
				// taken from x 280 to 1000.
				int w_nCropWidth = w_nBmHeight * m_rectDst.width() / m_rectDst.height();
				m_rectSrc.set((w_nBmWidth - w_nCropWidth) / 2, 0, (w_nBmWidth + w_nCropWidth) / 2, w_nBmHeight);
			} else {
				int w_nCropHeight = w_nBmWidth * m_rectDst.height() / m_rectDst.width();
				m_rectSrc.set(0, (w_nBmHeight - w_nCropHeight) / 2, w_nBmWidth, (w_nBmHeight + w_nCropHeight) / 2);
			}
			canvas.drawBitmap(m_bmClip, m_rectSrc, m_rectDst, m_paint);
		}
	}
}
