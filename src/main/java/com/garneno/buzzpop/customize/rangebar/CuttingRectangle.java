/*
 * Draws a white frame around the span between two thumbs: a vertical stroke at each thumb's x and
 * two horizontal strokes inset from the top and bottom by the left thumb's radius. The paint is
 * set up once in the constructor with the line weight as its stroke width.
 */
package com.garneno.buzzpop.customize.rangebar;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

class CuttingRectangle {
	private float mLineWeight;
	private Paint mPaint;
	private int mRangebarHeight;
	private float mY;
	
	public CuttingRectangle(int connectingLineWeight, int rangebarHeight) {
		mLineWeight = connectingLineWeight;
		mRangebarHeight = rangebarHeight;
		
		mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(mLineWeight);
		mPaint.setAntiAlias(true);
	}

	void draw(Canvas canvas, Thumb leftThumb, Thumb rightThumb) {
		// Both rows come from the left thumb's radius, e.g. radius 27 and height 316 give y1 = 27
		// and y2 = 289.
		int y1 = leftThumb.getRadus();
		int y2 = mRangebarHeight - leftThumb.getRadus();
		
		canvas.drawLine(leftThumb.getX(), (y1 - mLineWeight / 2)- leftThumb.getRadus(), leftThumb.getX(), (y2 + mLineWeight / 2) + leftThumb.getRadus(), mPaint);
		canvas.drawLine(rightThumb.getX(), (y1 - mLineWeight / 2)- leftThumb.getRadus(), rightThumb.getX(), (y2 + mLineWeight / 2) , mPaint);
		
		// Each horizontal stroke is stretched half a line weight past both thumbs so its ends
		// cover the vertical strokes' corners.
		canvas.drawLine((leftThumb.getX() - mLineWeight / 2), y1, (rightThumb.getX() + mLineWeight / 2), y1, mPaint);
		canvas.drawLine((leftThumb.getX() - mLineWeight / 2), y2, (rightThumb.getX() + mLineWeight / 2), y2, mPaint);
	}

}
