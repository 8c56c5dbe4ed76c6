/*
 * A view that draws a caller-supplied array of ARGB pixels, scaled by given factors, and falls
 * back to default drawing when no array is set.
 */
package com.garneno.buzzpop.customize;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class BuzzPopCameraPreview extends View
{
	private float m_fScaleX;
	private float m_fScaleY;
	private int[] m_rgRgbData;

	public BuzzPopCameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPreviewData( float fScaleX, float fScaleY, int[] rgRgbData )
	{
		m_fScaleX = fScaleX;
		m_fScaleY = fScaleY;
		m_rgRgbData = rgRgbData;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if ( m_rgRgbData != null && m_rgRgbData.length > 0 ) {
			canvas.scale(m_fScaleX, m_fScaleY);
			// Reads a 480 by 480 block with a row stride of 480, so the array needs at least
			// 230400 ints.
			canvas.drawBitmap(m_rgRgbData, 0, 480, 0, 0, 480, 480, false, null);
		} else {
			super.onDraw(canvas);
		}
	}
}
