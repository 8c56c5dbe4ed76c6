/*
 * Draws a white outlined box from stored bounds, with a scaled handle image centred on its
 * bottom-right corner. Resize puts the corners in order, getViewBound returns them, and onDraw
 * paints them.
 */
package com.garneno.buzzpop.customize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.garneno.buzzpop.R;
import com.garneno.buzzpop.common.Util;

public class Rectangle extends View {

	Context mContext;
	int m_left = 0;
	int m_right = 0;
	int m_top = 0;
	int m_bottom = 0;
	int m_lineWidth;
	int m_color;

	public Rectangle(Context context, int lineWidth) {
		super(context);
		m_lineWidth = lineWidth;
		m_color = context.getResources().getColor(R.color.white);
		mContext = context;
	}

	/**
	 * Swaps values where needed: Resize(50, 80, 10, 20) stores left 10, right 50, top 20, bottom
	 * 80.
	 */
	public void Resize(int left, int top, int right, int bottom) {
		// left < right
		if ( left < right ) {
			m_left = left;
			m_right = right;
		} else {
			m_left = right;
			m_right = left;
		}

		// top < bottom
		if ( bottom > top ) {
			m_top = top;
			m_bottom = bottom;
		} else {
			m_top = bottom;
			m_bottom = top;
		}
	}

	public Rect getViewBound() {
		return new Rect(m_left, m_top, m_right, m_bottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn only when both axes collapse; a zero-width but tall box still draws.
		if (m_left != m_right || m_top != m_bottom) {
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStrokeWidth(m_lineWidth);
			// The top and bottom lines below extend past the corners by lineWidth/2 on the left
			// and (lineWidth+1)/2 on the right, so an odd width of 5 extends by 2 and 3 px to fill
			// the corners.
			paint.setColor(m_color);

			// Left
			canvas.drawLine(m_left, m_top, m_left, m_bottom, paint);

			// Bottom
			canvas.drawLine(m_left - m_lineWidth / 2, m_bottom, m_right + (m_lineWidth + 1) / 2, m_bottom, paint);

			// Right
			canvas.drawLine(m_right, m_top, m_right, m_bottom, paint);

			// Top
			canvas.drawLine(m_left - m_lineWidth / 2, m_top, m_right + (m_lineWidth + 1) / 2, m_top, paint);
			// With a line width of 4 the radius is 20, so the handle is scaled to 40x40 and drawn
			// from (right-20, bottom-20), centred on the corner.
			int bmpRadus = m_lineWidth * 5;
			Bitmap bmResize = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.make_btn_mosaic_slider);
			bmResize = Util.getBitmap(bmResize, bmpRadus * 2, bmpRadus * 2);
			canvas.drawBitmap(bmResize, m_right - bmpRadus, m_bottom - bmpRadus, paint);
		}
	}

}
