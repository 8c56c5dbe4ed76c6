package com.garneno.buzzpop.customize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Photo view that starts with the image fitted and centred, zooms with two fingers (up to four
 * times the fitted size) and pans with one. The image is kept centred along any side where it is
 * smaller than the view, and otherwise never shows a gap at an edge.
 */
public class TouchImageView extends ImageView
{
	/**
	 * Pinch zoom stops at four times the fitted scale and never goes below the fitted scale.
	 */
	private static final float MAX_SCALE = 4f;

	private final Matrix m_matrix = new Matrix();
	private final PointF m_ptLast = new PointF();
	private final ScaleGestureDetector m_detector;
	// Zoom relative to the fitted size, 1 .. MAX_SCALE.
	private float m_fScale = 1f;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without MATRIX the view ignores setImageMatrix and applies its own scaling.
		setScaleType(ScaleType.MATRIX);
		m_detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The gesture factor is applied to the running zoom, clamped, then turned back
				// into a step. For example, at 3.5 a factor of 1.5 would give 5.25, so the zoom is
				// capped at 4 and the matrix is scaled by 4 / 3.5 ≈ 1.14.
				float w_fScale = Math.max(1f, Math.min(MAX_SCALE, m_fScale * detector.getScaleFactor()));
				float w_fFactor = w_fScale / m_fScale;
				m_fScale = w_fScale;
				// Scaling about the focus point keeps the spot between the fingers still. The
				// translation fix then restores centring or closes the edge gaps.
				m_matrix.postScale(w_fFactor, w_fFactor, detector.getFocusX(), detector.getFocusY());
				procFixTranslation();
				return true;
			}
		});
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		procFitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		procFitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		m_detector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			m_ptLast.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Continue the pan from the finger that stays down, without a jump.
			int w_iIndex = event.getActionIndex() == 0 ? 1 : 0;
			m_ptLast.set(event.getX(w_iIndex), event.getY(w_iIndex));
			break;
		case MotionEvent.ACTION_MOVE:
			// During a pinch, or with several fingers down, the scale detector alone moves the
			// image.
			if (!m_detector.isInProgress() && event.getPointerCount() == 1) {
				m_matrix.postTranslate(event.getX() - m_ptLast.x, event.getY() - m_ptLast.y);
				procFixTranslation();
			}
			// The point is updated even when there is no pan, so the first one-finger move after a
			// pinch starts from here.
			m_ptLast.set(event.getX(), event.getY());
			break;
		}
		return true;
	}

	private void procFitImage() {
		Drawable w_drawable = getDrawable();
		m_fScale = 1f;
		m_matrix.reset();
		// Before layout, or with an image of no size, the division below would fail, so the
		// identity matrix is used instead.
		if (w_drawable != null && getWidth() > 0 && getHeight() > 0
				&& w_drawable.getIntrinsicWidth() > 0 && w_drawable.getIntrinsicHeight() > 0) {
			// Fit the whole image. For example, a 1080x1920 view and a 2000x1000 image give
			// min(0.54, 1.92) = 0.54.
			float w_fFit = Math.min((float) getWidth() / w_drawable.getIntrinsicWidth(),
					(float) getHeight() / w_drawable.getIntrinsicHeight());
			m_matrix.setScale(w_fFit, w_fFit);
			procFixTranslation();
		}
		setImageMatrix(m_matrix);
	}

	private void procFixTranslation() {
		Drawable w_drawable = getDrawable();
		if (w_drawable == null)
			return;
		// Map the image bounds through the matrix to get where they fall on screen.
		RectF w_rect = new RectF(0, 0, w_drawable.getIntrinsicWidth(), w_drawable.getIntrinsicHeight());
		m_matrix.mapRect(w_rect);
		m_matrix.postTranslate(getFixDelta(w_rect.left, w_rect.right, getWidth()),
				getFixDelta(w_rect.top, w_rect.bottom, getHeight()));
		setImageMatrix(m_matrix);
	}

	// Shift along one axis that centres an image span smaller than the view, or closes a gap at
	// either edge of a larger one.
	private static float getFixDelta(float start, float end, int size) {
		if (end - start <= size)
			return (size - (end - start)) / 2 - start;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}
}
