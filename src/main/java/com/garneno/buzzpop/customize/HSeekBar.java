package com.garneno.buzzpop.customize;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Horizontal playback SeekBar drawn as a thin line, white up to the thumb and grey after it, with
 * the theme's thumb on top.
 */
public class HSeekBar extends SeekBar
{
	// Track thickness in dp, and the colours of the played and remaining parts.
	private static final float TRACK_DP = 3;
	private static final int COLOR_PLAYED = Color.WHITE;
	private static final int COLOR_REMAINING = Color.GRAY;

	private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public HSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// dp to pixels: 3 dp is 9 px at density 3.
		m_paint.setStrokeWidth(TRACK_DP * getResources().getDisplayMetrics().density);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		int w_nLeft = getPaddingLeft();
		int w_nRight = getWidth() - getPaddingRight();
		// The thumb centre travels from the left to the right padding edge, so the colour change
		// sits under it.
		float w_fPos = w_nLeft + (w_nRight - w_nLeft) * (float) getProgress() / Math.max(getMax(), 1);
		float w_fY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

		m_paint.setColor(COLOR_PLAYED);
		canvas.drawLine(w_nLeft, w_fY, w_fPos, w_fY, m_paint);
		m_paint.setColor(COLOR_REMAINING);
		canvas.drawLine(w_fPos, w_fY, w_nRight, w_fY, m_paint);

		// Same placement as the framework's own thumb drawing: its bounds are relative to the
		// padding box shifted by the thumb offset.
		Drawable w_thumb = getThumb();
		if (w_thumb != null) {
			canvas.save();
			// super.onDraw is not called, so the framework track is not drawn and the thumb is
			// drawn here.
			canvas.translate(getPaddingLeft() - getThumbOffset(), getPaddingTop());
			w_thumb.draw(canvas);
			canvas.restore();
		}
	}
}
