/*
 * A non-draggable SeekBar that shows recorded video segments as colored blocks, microphone
 * segments as pink blocks, and an optional playback thumb. Recording, mic recording and playback
 * each run as a self-reposting Handler loop that reads SystemClock.elapsedRealtime() against base
 * and start times, which the start, pause and resume methods set. Recording grows the last entry
 * of mProgressItemsList, mic recording grows the last entry of mMiceRecordItemsList, and playback
 * moves the progress until it passes the recorded total. Each loop reports completion through a
 * listener taken from the constructing Context.
 */
package com.garneno.buzzpop.customize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.garneno.buzzpop.R;
import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.dataclass.ProgressItem;
import com.garneno.buzzpop.listener.OnMicRecordFinishListener;
import com.garneno.buzzpop.listener.OnPlayFinishListener;
import com.garneno.buzzpop.listener.OnRecordFinishListener;

import java.util.ArrayList;

/**
 * Percentages count 0 to 100 of the configured play time, and the recorded total is capped at
 * 99.5. m_nSettingPlayTime * 10 is the full length in milliseconds, so the default 600 gives 6000
 * ms.
 */
public class MovieBar extends SeekBar {

	private ProgressItem m_ProgressItem;

	private float m_fSpeed = 1;
	
	private boolean m_bShowThumb;

	private long m_lRecordBaseTime;
	private long m_lRecordStartTime;
	private long m_lRecordPauseTime;
	private long m_lRecoredTime;
	
	private long m_lPlayBaseTime;
	private long m_lPlayPauseTime;
	private long m_lPlayedTime;
	
	private long m_lMiceRecordBaseTime;
	private long m_lMiceRecordStartTime;
	private long m_lMiceRecordPauseTime;
	private long m_lMiceRecordedTime;

	private int m_nSettingPlayTime;
	private float m_fMiceRecordedPercent;
	
	private OnPlayFinishListener playFinishListener;
	private OnRecordFinishListener recordFinishListener;
	private OnMicRecordFinishListener miceRecordFinishListener;

	/**
	 * The Context must implement all three listener interfaces, or the casts in setListeners throw
	 * ClassCastException.
	 */
	public MovieBar(Context context) {
		super(context);
		setListeners(context);
		
		if (mMiceRecordItemsList == null) {
			mMiceRecordItemsList = new ArrayList<Float>();
		}
	}

	public MovieBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setListeners(context);
		
		if (mMiceRecordItemsList == null) {
			mMiceRecordItemsList = new ArrayList<Float>();
		}
	}

	public MovieBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setListeners(context);
		
		if (mMiceRecordItemsList == null) {
			mMiceRecordItemsList = new ArrayList<Float>();
		}
	}
	
	private void setListeners(Context context){
		setOnRecordFinishListener(context);
		setOnMiceRecordFinishListener(context);
		setOnPlayFinishListener(context);
		
		// Consume all touches so the bar cannot be dragged by the user.
		setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    
			        return true;
			    
			}
		});
	}
	
	// --------------record finish listener
	private void setOnRecordFinishListener(Object obj){
		recordFinishListener = (OnRecordFinishListener) obj;
	}
	
	private void sendRecordFinishMessage(){
		recordFinishListener.onRecordFinish();
	}
	
	// --------------mice record finish listner
	private void setOnMiceRecordFinishListener(Object obj){
		miceRecordFinishListener = (OnMicRecordFinishListener) obj;
	}
	
	private void sendMiceRecordFinishMessage(){
		miceRecordFinishListener.onMiceRecordFinish();
	}
	
	// ------------------play finish listner
	private void setOnPlayFinishListener(Object obj){
		playFinishListener = (OnPlayFinishListener) obj;
	}
	
	private void sendPlayFinishMessage(){
		playFinishListener.onPlayFinish();
	}

	public ArrayList<ProgressItem> getData() {
		return mProgressItemsList;
	}

	/**
	 * Must run before any record, play or draw call. Until then mProgressItemsList is null, onDraw
	 * draws nothing, and the proc methods would throw.
	 */
	public void initData() {
		m_bShowThumb = false;
		if (mProgressItemsList == null) {
			mProgressItemsList = new ArrayList<ProgressItem>();
		} else {
			mProgressItemsList.clear();
		}
		setSpeed(m_fSpeed);
		setPlayTime(600);
	}

	/**
	 * Stores the caller's list itself, not a copy, so later segment changes here also change the
	 * caller's list.
	 */
	public void updateMovieBar(ArrayList<ProgressItem> progressItemsList) {
		this.m_bShowThumb = false;
		this.mProgressItemsList = progressItemsList;

		setSpeed(m_fSpeed);
		invalidate();
	}

	public void setSpeed(float paramSpeed) {
		m_fSpeed = paramSpeed;
	}

	public float getSpeed() {
		return m_fSpeed;
	}

	/**
	 * The 99.5 cap matches the divisor in onDraw, so a full bar fills the whole width and the
	 * finish checks can reach their limit.
	 */
	public float getTotalPercentage() {
		float percent = 0f;
		
		for (int i = 0; i < mProgressItemsList.size(); i++) {
			percent += mProgressItemsList.get(i).progressItemPercentage;
		}
		if(percent > 99.5f)
			percent = 99.5f;
		return percent;
	}

	/**
	 * Rescales each segment so its duration stays the same under the new length. Going from 600 to
	 * 300, a 20% segment becomes 20 * 600 / 300 = 40%. A new time of 0 clears all segments instead
	 * of dividing by zero.
	 */
	public void procSetPlayTime(int paramPlayTime) {
		if (paramPlayTime == 0) {
			mProgressItemsList.clear();
			m_nSettingPlayTime = 0;
		} else {
			for (int i = 0; i < mProgressItemsList.size(); i++) {
				mProgressItemsList.get(i).progressItemPercentage = mProgressItemsList.get(i).progressItemPercentage * m_nSettingPlayTime / paramPlayTime;
			}
			m_nSettingPlayTime = paramPlayTime;

			setProgress(0);
			invalidate();
		}
	}
	
	/**
	 * Handler() binds to the creating thread's Looper, normally the UI thread. The loop reposts
	 * with no delay, so it polls on every pass of the message queue until playback passes the time
	 * limit or the recorded total.
	 */
	Handler m_hUpdateSeekbar = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            long now = SystemClock.elapsedRealtime();
            m_lPlayedTime = now - m_lPlayBaseTime;

            int position = (int) (m_lPlayedTime);
            // With play time 600 and 3000 ms elapsed, 3000 * 100 / 6000 gives 50. Integer division
            // truncates toward zero.
            position = position * 100 / (m_nSettingPlayTime * 10);

            setProgress(position);

            if (m_lPlayedTime > m_nSettingPlayTime * 10 || position > getTotalPercentage()) {
                sendPlayFinishMessage();
            	m_hUpdateSeekbar.removeMessages(0);
            } else {
                setProgress(position);
                m_hUpdateSeekbar.sendEmptyMessage(0);
            }
        }
    };
    
    Handler m_hStopSeekbar = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
        	m_hUpdateSeekbar.removeMessages(0);
        	setProgress(0);
        }
    };
    
    /**
     * Grows the last segment, which procRecordStart or procRecordResume added, every 20 ms. It
     * stops once the total reaches 99.5.
     */
    Handler m_hRecord = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            long now = SystemClock.elapsedRealtime();
            m_lRecoredTime = now - m_lRecordBaseTime;

            ProgressItem data = mProgressItemsList.get(mProgressItemsList.size()-1);
                        
	           	// (m_nSettingPlayTime / 10) is integer division and is the number of milliseconds
	           	// per percent. With 600 this is 60, so 3000 ms at speed 1 gives 3000 / 60 + 1 =
	           	// 51. A play time below 10 makes this divisor zero and throws.
	           	data.progressItemPercentage = (now - m_lRecordStartTime) / (m_nSettingPlayTime / 10) / m_fSpeed + 1;
	            
	            invalidate();
            
            if(getTotalPercentage() >= 99.5f){
            	sendRecordFinishMessage();
        		m_hRecord.removeMessages(0);
            }
            else {
            	m_hRecord.sendEmptyMessageDelayed(0, 20);
            }
        }
    };
    
    /**
     * Like m_hRecord, but it stops when mic coverage passes the recorded video total rather than
     * 99.5.
     */
    Handler m_hMiceRecord = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            long now = SystemClock.elapsedRealtime();
            m_lMiceRecordedTime = now - m_lMiceRecordBaseTime;
            long miceRecordedTimeItem = now - m_lMiceRecordStartTime;

            // Percent for the current mic segment only, measured from m_lMiceRecordStartTime. For
            // example, 1500 ms against 6000 ms gives 25.
            mMiceRecordItemsList.set(mMiceRecordItemsList.size()-1, (miceRecordedTimeItem*100f / (m_nSettingPlayTime*10)));
            
            invalidate();
            
            if(getTotalMiceRecordedPercent() > getTotalPercentage()){
            	m_hMiceRecord.removeMessages(0);
            	sendMiceRecordFinishMessage();
            }
            else {
            	m_hMiceRecord.sendEmptyMessage(0);
            }
        }
    };

    /**
     * Segment colors cycle through Constant.TIMEBAR_COLORS by index, so the palette repeats once
     * there are more segments than colors.
     */
    private void procAddNewProgreessItem(){
    	m_ProgressItem = new ProgressItem();
        m_ProgressItem.progressItemPercentage = 0;
        m_ProgressItem.color = Constant.TIMEBAR_COLORS[mProgressItemsList.size()%Constant.TIMEBAR_COLORS.length];
        mProgressItemsList.add(m_ProgressItem);
    }
    
    /**
     * Adds a complete segment at once, without the timing loop, and still fires the record-finish
     * callback if the bar is now full.
     */
    public void procAddProgressItem(float percent) {
    	procAddNewProgreessItem();
    	
        mProgressItemsList.get(mProgressItemsList.size()-1).progressItemPercentage = percent;
        
        invalidate();
        
        if(getTotalPercentage() >= 99.5f){
        	sendRecordFinishMessage();
        }
    }
    
    /**
     * The message is queued before the start time is set. When called on the Handler's thread, the
     * assignment below still runs before handleMessage.
     */
    public void procMiceRecordStart(){
    	if(mMiceRecordItemsList == null){
    		mMiceRecordItemsList = new ArrayList<Float>();
    	}
    	mMiceRecordItemsList.add(0f);
        
    	m_lMiceRecordBaseTime = SystemClock.elapsedRealtime();
    	m_hMiceRecord.sendEmptyMessage(0);
        m_lMiceRecordStartTime = m_lMiceRecordBaseTime;
    }
    
    public void procMiceRecordPause(){
    	m_hMiceRecord.removeMessages(0);
    	m_lMiceRecordPauseTime = SystemClock.elapsedRealtime();
    }
    
    /**
     * Multiplies total mic percent by play time. For example, 50% with play time 600 returns
     * 30000.
     */
    public int getMiceRecordedTime(){
    	return (int) (getTotalMiceRecordedPercent()*m_nSettingPlayTime);
    }
    
    private float getTotalMiceRecordedPercent(){
    	float totalMiceRecordedPercent = 0;
    	
    	for(int i=0; i<mMiceRecordItemsList.size(); i++){
    		totalMiceRecordedPercent += mMiceRecordItemsList.get(i);
    	}
    	
    	return totalMiceRecordedPercent;
    }
    
    /**
     * Each resume opens a new zero-length mic segment. Moving the base time forward by the paused
     * span keeps m_lMiceRecordedTime free of pauses.
     */
    public void procMiceRecordResume(){
    	if(getTotalMiceRecordedPercent() > getTotalPercentage())
    		return;
    	
    	mMiceRecordItemsList.add(0f);
    	
    	long now = SystemClock.elapsedRealtime();
        m_lMiceRecordBaseTime += now - m_lMiceRecordPauseTime;
        
    	m_hMiceRecord.sendEmptyMessage(0);
        m_lMiceRecordStartTime = now;
    }

    /**
     * Removes only the most recent mic segment. Earlier segments keep their length.
     */
    public void procDeleteMiceRecord(){
    	if(mMiceRecordItemsList.size() > 0)
    		mMiceRecordItemsList.remove(mMiceRecordItemsList.size()-1);
    	
    	m_fMiceRecordedPercent = 0;
    	m_lMiceRecordedTime = 0;
    	invalidate();
    }
    public void procRecordStart() {
    	m_lRecordBaseTime = SystemClock.elapsedRealtime();
        m_lRecordStartTime = m_lRecordBaseTime;
        
        procAddNewProgreessItem();

        m_hRecord.sendEmptyMessage(0);
    }
    
    public void procRecordPause() {
    	m_hRecord.removeMessages(0);
    	m_lRecordPauseTime = SystemClock.elapsedRealtime();
    }

	/**
	 * Refuses to start a new segment once the bar is full. Otherwise it starts a new colored
	 * segment with its own start time.
	 */
	public void procRecordResume() {
		if(getTotalPercentage() >= 99.5f)
    		return;
    	
    	long now = SystemClock.elapsedRealtime();
        m_lRecordBaseTime += now - m_lRecordPauseTime;
        m_lRecordStartTime = now;
         
        procAddNewProgreessItem();
         
        m_hRecord.sendEmptyMessage(0);
    }
	
	/**
	 * Playback timing always starts from zero here. Use procPlayResume to continue after
	 * procPlayPause.
	 */
	public void procPlayStart(){
		procShowThumb(true);
		m_bShowThumb = true;

        m_lPlayBaseTime = SystemClock.elapsedRealtime();
        
        m_hUpdateSeekbar.sendEmptyMessage(0);
	}
	
	public void procPlayPause(){
    	m_hUpdateSeekbar.removeMessages(0);
    	m_lPlayPauseTime = SystemClock.elapsedRealtime();
	}
	
	/**
	 * Shifts the base by the paused span, so the progress continues from where it stopped instead
	 * of jumping ahead.
	 */
	public void procPlayResume(){
		procShowThumb(true);
		
    	long now = SystemClock.elapsedRealtime();
        m_lPlayBaseTime += now - m_lPlayPauseTime;

        m_hUpdateSeekbar.sendEmptyMessage(0);
	}
	
	/**
	 * Posting the reset keeps it ordered after any update already queued on that Looper. It
	 * removes pending updates, then zeroes the progress.
	 */
	public void procPlayStop(){
        m_hStopSeekbar.sendEmptyMessage(0);
	}
	
	public void procDeleteSegment(){
		if(mProgressItemsList.size() != 0){
			mProgressItemsList.remove(mProgressItemsList.size()-1);
			invalidate();
		}
	}

	public void procShowThumb(boolean bShowThumb) {
		m_bShowThumb = bShowThumb;
		invalidate();
	}

	public void setPlayTime(int nTime) {
		m_nSettingPlayTime = nTime;
	}
	
	public int procGetPlayTime(){
		return m_nSettingPlayTime;
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private ArrayList<ProgressItem> mProgressItemsList;
	private ArrayList<Float> mMiceRecordItemsList;
	/**
	 * super.onDraw is not called, so the SeekBar's own track and thumb are never drawn. Only the
	 * shapes below appear.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		int progressBarWidth = getWidth();
		int progressBarHeight = getHeight();

		// A quarter of the height is inset top and bottom, giving a band half the view's height.
		int offset = progressBarHeight / 4;

		float lastProgressX = 2;

		if (mProgressItemsList != null) {

			for (int i = 0; i < mProgressItemsList.size(); i++) {
				ProgressItem progressItem = mProgressItemsList.get(i);
				Paint progressPaint = new Paint();
				progressPaint.setColor(getResources().getColor(progressItem.color));

				// Width is scaled by 99.5 rather than 100, so a capped total of 99.5 spans the
				// whole bar. The right edge is clamped 2 px short of the view edge.
				float progressItemWidth = progressItem.progressItemPercentage * progressBarWidth / 99.5f;

				float progressItemRight = lastProgressX + progressItemWidth;
				
				if(progressItemRight > progressBarWidth - 2)
					progressItemRight = progressBarWidth - 2;

				Rect progressRect = new Rect();
				// Each segment's left edge is pushed right by offset, which leaves a gap between
				// neighboring colors.
				progressRect.set((int) lastProgressX + offset, offset, (int) progressItemRight, progressBarHeight - offset);

				canvas.drawRect(progressRect, progressPaint);

				lastProgressX = progressItemRight;
			}
			
			Paint LeftPaint = new Paint();
			LeftPaint.setColor(getResources().getColor(R.color.black));

			Rect LeftRect = new Rect();
			// Fills the part of the bar not yet recorded with black.
			LeftRect.set((int) lastProgressX, offset, progressBarWidth - 2, progressBarHeight - offset);
			
			canvas.drawRect(LeftRect, LeftPaint);
			
			lastProgressX = 2;
			
			// Mic segments are drawn over the video segments, starting again from x = 2 and scaled
			// by 100. Each is shortened by 2 px to leave room for an orange divider. Zero-length
			// segments, such as one just opened, are skipped.
			for(int i = 0; i < mMiceRecordItemsList.size(); i++){
				if (mMiceRecordItemsList.get(i) > 0) {
					Paint MicePaint = new Paint();
					MicePaint.setColor(getResources().getColor(R.color.pink));

					Rect MiceItemRect = new Rect();
					int width = (int) (mMiceRecordItemsList.get(i) * progressBarWidth / 100f) - 2;
					MiceItemRect.set((int) lastProgressX, offset, (int)lastProgressX + width, progressBarHeight - offset);
					
					canvas.drawRect(MiceItemRect, MicePaint);
					
					lastProgressX = lastProgressX + width + 2;
					Paint linePaint = new Paint();
					linePaint.setColor(getResources().getColor(R.color.orange));
					
					Rect lineRect = new Rect();
					lineRect.set((int)lastProgressX - 2, offset, (int)lastProgressX, progressBarHeight - offset);
					
					canvas.drawRect(lineRect, linePaint);
				}
			}
			
			drawStartEndPoint(canvas, progressBarWidth, progressBarHeight);
			
			if(m_bShowThumb)
				drawThumb(canvas, progressBarWidth, progressBarHeight);
		}
	}
	
	/**
	 * A square thumb as tall as the view, placed so that progress 0 sits at the left edge and
	 * progress == max sits flush with the right edge.
	 */
	private void drawThumb(Canvas canvas, int progressBarWidth, int progressBarHeight){
		Paint thumbPaint = new Paint();
		thumbPaint.setAntiAlias(true);
		
		int width = progressBarHeight;
		int height = progressBarHeight;
		
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.make_timebar_thumb);
		bmp = Util.getBitmap(bmp, width, height);
		
		int left = (progressBarWidth - width)*getProgress()/getMax();
		
		Rect dst = new Rect();
		dst.set(left, 0, left + width, height);
		canvas.drawBitmap(bmp, new Rect(0, 0, width, height), dst, thumbPaint);
	}
	
	/**
	 * One bitmap, half the view's height, is drawn at both ends of the bar and centered
	 * vertically.
	 */
	private void drawStartEndPoint(Canvas canvas, int progressBarWidth, int progressBarHeight){
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		int width = progressBarHeight/2;
		int height = progressBarHeight/2;
		
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.make_timebar_start);
		bmp = Util.getBitmap(bmp, width, height);
		
		Rect startDst = new Rect();
		startDst.set(0, progressBarHeight/4, width, progressBarHeight *3/4);
		canvas.drawBitmap(bmp, new Rect(0, 0, width, height), startDst, paint);
		
		Rect endDst = new Rect();
		endDst.set(progressBarWidth - width, progressBarHeight/4, progressBarWidth, progressBarHeight * 3/4);
		canvas.drawBitmap(bmp, new Rect(0, 0, width, height), endDst, paint);
	}
}
