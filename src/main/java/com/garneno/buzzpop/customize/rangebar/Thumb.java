/*
 * Holds one marker's x, radius, pressed flag and role number for RangeBar, which moves it and
 * toggles its pressed state. Role 1 draws a line from the top down to a round handle at the
 * bottom. Role 2 draws a full-height line, and role 0 draws nothing.
 */
package com.garneno.buzzpop.customize.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

class Thumb{
	private Context mContext;
	private boolean mIsPressed;
	private int mX;
	private int mY;
	private int mThumbRadus;
	/**
	 * Already squared, so hit tests compare squared distances and need no square root.
	 */
	private int mTargetRadius;
	private int mrangebarHeight;
	private int m_iThumbNo;
	
    /** Instantiate Thumb */
	Thumb(Context con, int x, int rangebarHeight, int thumbRadiusDP, int targetRadius, int thumbNo){
		mContext = con;
		mX = x;
		mrangebarHeight = rangebarHeight;
		mThumbRadus = thumbRadiusDP;
		mTargetRadius = targetRadius;
		m_iThumbNo = thumbNo;
	}
	
	void setX(int x) {
		mX = x;
	}
	
	int getX() {
		return mX;
	};
	
	int getRadus(){
		return mThumbRadus;
	}
	
	
	boolean isPressed(){
		return mIsPressed;
	}
	
	void press(){
		mIsPressed = true;
	}
	
	void release(){
		mIsPressed = false;
	}
	
	/**
	 * Role 0 is centred at (mX, radius) and role 1 near the bottom handle. Role 2 never reports a
	 * hit.
	 */
	boolean isInTargetZone(float x, float y){
		if((m_iThumbNo==0) && ((x - mX) * (x - mX) + (y - mThumbRadus) * (y - mThumbRadus) <= mTargetRadius)){
			return true;
		}
		else if((m_iThumbNo==1) &&((x - mX) * (x - mX) + (y - (mrangebarHeight - mThumbRadus)) * (y - (mrangebarHeight - mThumbRadus * 2)) <= mTargetRadius)){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * New Paint objects are built on every draw call.
	 */
	void draw(Canvas canvas){
		Paint thumbPaint = new Paint();
		thumbPaint.setAntiAlias(true);
		thumbPaint.setColor(Color.WHITE);
		// Integer division, e.g. radius 27 gives a stroke of 9.
		thumbPaint.setStrokeWidth(mThumbRadus/3);
		switch(m_iThumbNo){
		case 1:
			canvas.drawLine(mX, 0, mX, mrangebarHeight - mThumbRadus, thumbPaint);
			Paint blackPaint = new Paint();
			blackPaint.setAntiAlias(true);
			blackPaint.setColor(Color.BLACK);
			// The white circle 2 pixels smaller is drawn over the black one with the default fill
			// style, which leaves a thin black ring.
			canvas.drawCircle(mX, mrangebarHeight - mThumbRadus, mThumbRadus, blackPaint);
			canvas.drawCircle(mX, mrangebarHeight - mThumbRadus, mThumbRadus - 2, thumbPaint);
			break;
		case 2:
			thumbPaint.setStrokeWidth(mThumbRadus/3);
			canvas.drawLine(mX, 0, mX, mrangebarHeight, thumbPaint);
			break;
		}		
	}
}
