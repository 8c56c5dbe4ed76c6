/*
 * A seek bar that draws itself by hand on each frame instead of calling the default drawing. It
 * decodes and scales a handle bitmap to the view height and places it by progress. It then draws a
 * left track image up to the handle and a right track image after it, both centred vertically.
 */
package com.garneno.buzzpop.customize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.garneno.buzzpop.R;
import com.garneno.buzzpop.common.Util;

public class CustomSeekBar extends SeekBar
{
	public CustomSeekBar(Context context) {
		super(context);
	}

	public CustomSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) 
	{
		int nHeight = this.getHeight();
		int nWidth = this.getWidth();
		Bitmap bmHandle = BitmapFactory.decodeResource(getResources(), R.drawable.make_zoom_handle);
		// Scales the handle to the full view height while keeping its aspect ratio; an
		// 80-pixel-tall, 40-pixel-wide bitmap in a 60-pixel view becomes 30 wide.
		int nHandleWidth = bmHandle.getWidth() * nHeight / bmHandle.getHeight();
		int nHandleHeight = nHeight;
		bmHandle = Util.getBitmap(bmHandle, nHandleWidth, nHandleHeight);
		
		// The handle's left edge runs from 0 to width minus handle width; with width 330, handle
		// 30 and progress 50 of 100 it sits at 150.
		int nPos = (nWidth - nHandleWidth ) * this.getProgress() / this.getMax();
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		// Each track is 2/12 of the view height, centred on the middle.
		int nLineHeight = nHeight / 12;
		
		Rect rectLeft = new Rect();
		// The track spans from the handle centre at progress 0 to the current handle centre. The
		// source and destination rectangles are the same, so the bitmap is cropped there, not
		// stretched.
		rectLeft.set( nHandleWidth / 2, nHeight / 2 - nLineHeight, nHandleWidth / 2 + nPos, nHeight / 2 + nLineHeight );
		Bitmap bmLeft = BitmapFactory.decodeResource(getResources(), R.drawable.make_zoom_levelbase2);
		canvas.drawBitmap(bmLeft, rectLeft, rectLeft, paint);
		
		Rect rectRight = new Rect();
		rectRight.set( nHandleWidth / 2 + nPos, nHeight / 2 - nLineHeight, nWidth - nHandleWidth / 2, nHeight / 2 + nLineHeight );
		Bitmap bmRight = BitmapFactory.decodeResource(getResources(), R.drawable.make_zoom_levelbase1);
		canvas.drawBitmap(bmRight, rectRight, rectRight, paint);
		
		Rect rectHandleDst = new Rect();
		rectHandleDst.set( nPos, 0, nPos + nHandleWidth, nHeight );
		// The source rectangle covers the whole scaled handle, drawn at nPos across the full
		// height.
		canvas.drawBitmap(bmHandle, new Rect(0, 0, nHandleWidth, nHeight), rectHandleDst, paint);
	}
}
