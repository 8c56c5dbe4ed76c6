/*
 * Maps MAX_INDEX + 1 discrete indices across the view width, with a left and a right thumb
 * selecting a range and a middle thumb marking progress. A touch that lands on a thumb drags it,
 * and any other touch is forwarded to the scroll bar of the attached activity. Before each drag
 * step, the attached activity's checkLimitTime can veto it. When the snapped indices change, the
 * middle thumb jumps to the left index and the listener is told. The thumbs exist only after
 * rangeBarInit, so the attribute-set constructors (or an explicit rangeBarInit call) must come
 * before other methods use them.
 */
package com.garneno.buzzpop.customize.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garneno.buzzpop.InsertingPictureActivity;
import com.garneno.buzzpop.VideoCutActivity;

public class RangeBar extends View {
	/* declare attributes */
	private int MAX_INDEX = 600;
	private InsertingPictureActivity m_actInsetingPicture;
	private VideoCutActivity m_actVideoCut;
	
	private static final String TAG = "RangeBar";
	/**
	 * Bar height is screen height times this value divided by 1136.
	 */
	private static final int FINAL_H_WEIGHT = 187 ;
	public interface OnRangeBarChangeListener {
		public void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex);
	}
	Context mContext;
	
	private CuttingRectangle mConnectingSeekBar;
	
	private int mLeftIndex;
	private int mRightIndex;
	private int mProgress;
	private int mWidth;
	private int mHeight;
	private int mThumbRadiusDP;
	private int mConnectingLineWeight;
	
	private Thumb mRightThumb;
	private Thumb mLeftThumb;
	private Thumb mMiddleThumb;
	
	private OnRangeBarChangeListener mListener;
	
	/**
	 * Skips rangeBarInit, so the thumbs stay null until it is called.
	 */
	public RangeBar(Context context) {
		super(context);		
	}
	
	public RangeBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		rangeBarInit(context, attrs);
	}
	
	public RangeBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		rangeBarInit(context, attrs);
	}	
	
	/**
	 * Progress is not clamped, so a value outside 0..MAX_INDEX puts the middle thumb outside the
	 * track.
	 */
	public void setProgress(int progress) {
		mProgress = progress;
		mMiddleThumb.setX(getXofIndex(mProgress));
		invalidate();
	}
	
	public int getProgress(){
		return mProgress;
	}

	/**
	 * Sizes come from the display metrics, not from layout. A width of 1080 gives a radius of 27,
	 * a line weight of 9 and a squared touch radius of 2187. The listener fires only if it was set
	 * before this call.
	 */
	public void rangeBarInit(Context context, AttributeSet attrs){
		mContext = context;
		
		mLeftIndex = 0;
		mRightIndex = MAX_INDEX;
		if(mListener != null) {
			mListener.onIndexChangeListener(this, mLeftIndex, mRightIndex);
		}
		
		// Multiplying before dividing keeps integer precision, e.g. 1920 * 187 / 1136 = 316.
		mHeight = context.getResources().getDisplayMetrics().heightPixels * FINAL_H_WEIGHT / 1136;
		mWidth = context.getResources().getDisplayMetrics().widthPixels;
		
		mThumbRadiusDP = mWidth / 40;
		mConnectingLineWeight = mThumbRadiusDP / 3;
		// squared touch radius of the right thumb
		int targetRadius = mThumbRadiusDP * mThumbRadiusDP * 3;
		
		// The thumb numbers 0, 1 and 2 choose how each Thumb hit-tests and draws.
		mLeftThumb = new Thumb(mContext, getXofIndex(mLeftIndex), mHeight, mThumbRadiusDP, 0, 0);
		mRightThumb = new Thumb(mContext, getXofIndex(mRightIndex), mHeight, mThumbRadiusDP, targetRadius, 1);
		mMiddleThumb = new Thumb(mContext, getXofIndex(mLeftIndex), mHeight, mThumbRadiusDP, 0, 2);
		mConnectingSeekBar = new CuttingRectangle(mConnectingLineWeight, mHeight);
	}
	
	/**
	 * Thumbs keep their old x until they are moved again or repositioned by setProgress or
	 * setMaxCount.
	 */
	public void procSetSize(int cx, int cy){
		mWidth = cx;
		mHeight = cy;
		this.invalidate();
	}
	public int procGetThumbRadius(){
		return this.mThumbRadiusDP;
	}
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mRightThumb.draw(canvas);
        mMiddleThumb.draw(canvas);
    }
    
    /**
     * Returns true for the handled actions so the view keeps receiving the rest of the gesture.
     * When disabled, it returns false and consumes nothing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev){
		boolean ret = false;

		if(!isEnabled()){
			return ret;
		}
		
		// Uses getAction rather than the masked action, so multi-pointer actions match no case and
		// return false.
		switch(ev.getAction()){
		case MotionEvent.ACTION_DOWN:
			if(onActionDown(ev.getX(), ev.getY())){
			}
			else{
				if(m_actVideoCut!=null){
					this.m_actVideoCut.m_hscrollThumbBar.onTouchEvent(ev);
				}
				if(m_actInsetingPicture!=null){
					this.m_actInsetingPicture.m_hscrlPictureThumbBar.onTouchEvent(ev);
				}
			}
			ret = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if(!mLeftThumb.isPressed() && !mRightThumb.isPressed()){
				if(m_actVideoCut!=null){
					this.m_actVideoCut.m_hscrollThumbBar.onTouchEvent(ev);
					this.m_actVideoCut.procChange();
				}
				if(m_actInsetingPicture!=null){
					this.m_actInsetingPicture.m_hscrlPictureThumbBar.onTouchEvent(ev);
					this.m_actInsetingPicture.procChangePositionTxt();
				}
			}
			else{
				onActionMove((int)ev.getX());
			}
			ret = true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			onActionUp(ev.getX());
			ret = true;
			break;
		}
        
        return ret;
    }
    
    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
    	mListener = listener;
    }
    
    /**
     * Also resets the right index to the new maximum. The middle thumb is not moved and no redraw
     * is requested. A count of 0 makes getXofIndex throw ArithmeticException.
     */
    public void setMaxCount(int maxCount){
    	MAX_INDEX = maxCount;
    	mRightIndex = MAX_INDEX;
    	mLeftThumb.setX(getXofIndex(mLeftIndex));
    	mRightThumb.setX(getXofIndex(mRightIndex));
    }
    
    public int getLeftIndex() {
    	return mLeftIndex;
    }
    
    public int getRightIndex() {
    	return mRightIndex;
    }
    
    /**
     * The step is the track width per index, and adding half a step rounds to the nearest index.
     * With width 1080, radius 27 and 600 indices, the step is 1.71, so x = 540 gives 300.5, which
     * truncates to 300. The low end is not clamped: x = 0 gives -15.
     */
    int getNearestIndex(int x) {
        float index = ((mWidth - mThumbRadiusDP * 2) / (float)MAX_INDEX);
        
    	int nearestIndex = (int) (((float)x - mThumbRadiusDP + index / 2.0f) / index);
    	if(nearestIndex > MAX_INDEX){
    		nearestIndex = MAX_INDEX;
    	}
    	
    	// Any x within one step of the right edge snaps to the last index.
    	if ((mWidth - x) < index) {
    		nearestIndex = MAX_INDEX;
    	}
    	return nearestIndex;
    }
    
    /**
     * Inverse of getNearestIndex using integer math, e.g. index 300 gives 1026 * 300 / 600 + 27 =
     * 540.
     */
    private int getXofIndex(int index) {    
    	return ( (mWidth - mThumbRadiusDP * 2) * index) / MAX_INDEX + mThumbRadiusDP;
    }

	public void setVideoCutActivity(VideoCutActivity actVideoCut) {
		this.m_actVideoCut = actVideoCut;
		
	}
	public void setInsetingPictureActivity(InsertingPictureActivity actInsertPic){
		this.m_actInsetingPicture = actInsertPic;
	}
    /**
     * The left thumb is tested first, so it wins where the two zones overlap. A false result makes
     * onTouchEvent forward the event.
     */
    private boolean onActionDown(float x, float y) {
    	if(!mLeftThumb.isPressed() && mLeftThumb.isInTargetZone(x, y)) {
    		pressThumb(mLeftThumb);
    	} else if (!mRightThumb.isPressed() && mRightThumb.isInTargetZone(x, y)) {
    		pressThumb(mRightThumb);
    	} else {
    		return false;
    	}
        return true;
    }
    
    private void onActionUp(float x) {
        if (mLeftThumb.isPressed()) {
        	releaseThumb(mLeftThumb, (int)x);
        } else if (mRightThumb.isPressed()) {
        	releaseThumb(mRightThumb, (int)x);
        }
    }
    
    /**
     * Builds the indices the move would produce and lets the activity's checkLimitTime reject them
     * with a true result. With no activity attached the move is allowed. A thumb may not pass the
     * other: the left one updates only while x is at or before the right thumb.
     */
    private boolean checkMoveAvality(int x){
    	boolean bret = false;
    		
    	int left = this.mLeftIndex;
    	int right = this.mRightIndex;
    	if(mLeftThumb.isPressed() && mRightThumb.getX() >= x){
    		left = getNearestIndex(x);
    	}
    	else if (mRightThumb.isPressed() && mLeftThumb.getX() <= x){
    		right = getNearestIndex(x);
    	}
    	
    	if(m_actVideoCut!=null){
    		bret = m_actVideoCut.checkLimitTime(left,right);
    	}
    	else if(m_actInsetingPicture!=null){
    		bret = m_actInsetingPicture.checkLimitTime(left,right);
    	}
    	
    	return bret == false;
    }
    
    /**
     * Indices are recomputed from both thumbs' current x. The progress and the listener update
     * only when one of them changes.
     */
    private void onActionMove(int x) {
    	if(this.checkMoveAvality(x)){
    		if (mLeftThumb.isPressed() && mRightThumb.getX() >= x){
    			moveThumb(mLeftThumb, x);
    		} else if(mRightThumb.isPressed() && mLeftThumb.getX() <= x) {
    			moveThumb(mRightThumb, x);
    		}
    		int leftIndex = getNearestIndex((int)mLeftThumb.getX());
    		int rightIndex = getNearestIndex((int)mRightThumb.getX());
    		if(leftIndex != mLeftIndex || rightIndex != mRightIndex){
    			mLeftIndex = leftIndex;
    			setProgress(mLeftIndex);
    			mRightIndex = rightIndex;
    			if(mListener != null){
    				mListener.onIndexChangeListener(this, mLeftIndex, mRightIndex);
    			}
    		}
    	}
    }
    
    private void pressThumb(Thumb thumb){
    	thumb.press();
    	invalidate();
    }
    
    /**
     * Snaps to the nearest index from the thumb's own x, not the touch x, e.g. x = 541 snaps back
     * to 540.
     */
    private void releaseThumb(Thumb thumb, int x) {
    	thumb.setX(getXofIndex(getNearestIndex((int)thumb.getX())));
    	thumb.release();
    	invalidate();
    }
    
    /**
     * Out-of-track touches are ignored rather than clamped, so the thumb stays at its last valid
     * x.
     */
    private void moveThumb(Thumb thumb, int x) {
        if(x < mThumbRadiusDP || x > mWidth - mThumbRadiusDP) {
        	return;
        } else {
        	thumb.setX(x);
        	invalidate();
        }
    }
    
    /**
     * Pixel positions, not indices.
     */
    public float getRightThumbX(){
    	return this.mRightThumb.getX();
    }
    
    public float getLeftThumbX(){
    	return this.mLeftThumb.getX();
    }
}
