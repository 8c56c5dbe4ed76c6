package com.garneno.buzzpop.customize;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Upload progress ring: a faint full circle with an arc from twelve o'clock sweeping clockwise
 * over the uploaded share, and the percentage written in the middle.
 */
public class ProgressWheel extends View
{
	private final Paint m_paintRim = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint m_paintBar = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint m_paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF m_rectCircle = new RectF();
	private int m_nProgress;

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_paintRim.setStyle(Paint.Style.STROKE);
		m_paintRim.setColor(0x40FFFFFF);
		m_paintBar.setStyle(Paint.Style.STROKE);
		m_paintBar.setColor(Color.WHITE);
		m_paintText.setColor(Color.WHITE);
		m_paintText.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Sets the progress in percent, as the upload handlers compute it; values outside 0..100 are
	 * clamped.
	 */
	public void setProgress(int percent) {
		m_nProgress = Math.max(0, Math.min(100, percent));
		invalidate();
	}

	/** Back to 0%, before a new upload starts. */
	public void resetCount() {
		setProgress(0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w_nWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int w_nHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// The shorter side sets the diameter.
		float w_fDiameter = Math.min(w_nWidth, w_nHeight);
		if (w_fDiameter <= 0)
			return;

		// The ring is a tenth of the diameter thick and its stroke stays inside the view.
		float w_fStroke = w_fDiameter / 10;
		float w_fCx = getPaddingLeft() + w_nWidth / 2f;
		float w_fCy = getPaddingTop() + w_nHeight / 2f;
		// The radius goes to the stroke centre. Example: diameter 200 gives a 20 px stroke and
		// radius 90, so the outer edge is at 100.
		float w_fRadius = (w_fDiameter - w_fStroke) / 2;
		m_rectCircle.set(w_fCx - w_fRadius, w_fCy - w_fRadius, w_fCx + w_fRadius, w_fCy + w_fRadius);
		m_paintRim.setStrokeWidth(w_fStroke);
		m_paintBar.setStrokeWidth(w_fStroke);
		// Example: 40 px text for a 200 px diameter.
		m_paintText.setTextSize(w_fDiameter / 5);

		canvas.drawArc(m_rectCircle, 0, 360, false, m_paintRim);
		// -90 degrees is twelve o'clock. The float sweep gives 3.6 degrees per percent, so 25%
		// reaches three o'clock.
		canvas.drawArc(m_rectCircle, -90, 360f * m_nProgress / 100, false, m_paintBar);
		// Baseline lowered by half the ascent+descent so the text is centred vertically.
		float w_fBaseline = w_fCy - (m_paintText.ascent() + m_paintText.descent()) / 2;
		canvas.drawText(m_nProgress + "%", w_fCx, w_fBaseline, m_paintText);
	}
}
