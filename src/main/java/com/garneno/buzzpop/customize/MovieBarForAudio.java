/*
 * A non-draggable SeekBar that shows a timeline of recorded segments in a thin top strip and
 * microphone takes in a taller lower band, with a thumb marking playback. Record, mic-record and
 * play sessions each run their own Handler loop. Each loop reads SystemClock.elapsedRealtime
 * against a base time, and pause/resume shift that base by the paused span. The shared
 * m_nSettingPlayTime scales every percentage: the full bar equals m_nSettingPlayTime * 10 elapsed
 * milliseconds. Callers must call initData or updateMovieBar before drawing or recording, since
 * mProgressItemsList starts null.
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

public class MovieBarForAudio extends SeekBar
{
	/**
	 * Recorded segments in order; their percentages add up to at most 99.5 as reported by
	 * getTotalPercentage.
	 */
	private ArrayList<ProgressItem> mProgressItemsList;
	/**
	 * One percentage per mic take; each start or resume appends a zero entry that m_hMiceRecord
	 * then grows.
	 */
	private ArrayList<Float> mMiceRecordItemsList;
	private boolean m_bShowThumb;
	/**
	 * Full-bar length in units of 10 ms; initData sets 600, so 6000 ms fills the bar.
	 */
	private int m_nSettingPlayTime;
	private ProgressItem m_ProgressItem;
	private float m_fSpeed = 1.0f;
	
	private long m_lRecordPauseTime;
	private long m_lRecoredTime;
	private long m_lRecordStartTime;
	private long m_lPlayPauseTime;
	private long m_lMiceRecordStartTime;
	private float m_fMiceRecordedPercent;
	private long m_lMiceRecordPauseTime;
	private long m_lMiceRecordBaseTime;
	private long m_lMiceRecordedTime;
	private long m_lPlayBaseTime;
	private long m_lRecordBaseTime;
	private long m_lPlayedTime;
	
	private OnRecordFinishListener recordFinishListener;
	private OnMicRecordFinishListener miceRecordFinishListener;
	private OnPlayFinishListener playFinishListener;

	
	public MovieBarForAudio(Context context)
	{
		super(context);

		// The Context is cast to all three finish-listener interfaces, so it must implement each
		// of them or construction throws ClassCastException.
		setListeners(context);
		
		// Created here so the mic loop and onDraw can rely on a non-null list even before
		// procMiceRecordStart runs.
		if (mMiceRecordItemsList == null)
		{
			mMiceRecordItemsList = new ArrayList<Float>();
		}
	}

	public MovieBarForAudio(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		setListeners(context);
		
		if (mMiceRecordItemsList == null)
		{
			mMiceRecordItemsList = new ArrayList<Float>();
		}
	}

	public MovieBarForAudio(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		setListeners(context);
		
		if (mMiceRecordItemsList == null)
		{
			mMiceRecordItemsList = new ArrayList<Float>();
		}
	}
	
	private void setListeners(Context context)
	{
		// 如果想要显示 SeekBar 时不允许用户拖动，那么就在匿名类中实现 onTouch 时返回 true
		
		this.setOnRecordFinishListener(context);
		this.setOnMiceRecordFinishListener(context);
		this.setOnPlayFinishListener(context);
		
		this.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1)
			{
				// Returning true consumes every touch, so the user cannot drag the progress.
				return true;
			}
		});
	}
	
	private void setOnRecordFinishListener(Object object)
	{
		recordFinishListener = (OnRecordFinishListener)object;
	}
	private void sendRecordFinishMessage() 
	{
		recordFinishListener.onRecordFinish();
	}
	
	private void setOnMiceRecordFinishListener(Object object)
	{
		miceRecordFinishListener = (OnMicRecordFinishListener)object;
	}
	private void sendMiceRecordFinishMessage() 
	{
		miceRecordFinishListener.onMiceRecordFinish();
	}
	
	private void setOnPlayFinishListener(Object object)
	{
		playFinishListener = (OnPlayFinishListener)object;
	}
	
	
	private void sendPlayFinishMessage() 
	{
		playFinishListener.onPlayFinish();
	}
	
	public ArrayList<ProgressItem> getData()
	{	
		return mProgressItemsList;
	 
	}
	
	public void initData()
	{
		// Resets the bar: hides the thumb, empties the segment list, restores a play time of 600
		// and keeps touch input blocked.
		m_bShowThumb = false;
						
		if (mProgressItemsList == null)
		{
			mProgressItemsList = new ArrayList<ProgressItem>();
		}
		else 
		{
			mProgressItemsList.clear();
		}
		
		this.setSpeed(m_fSpeed);
		this.setPlayTime(600);
						
		this.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1)
			{
				return true;
			}
		});
	}
	
	public void updateMovieBar(ArrayList<ProgressItem> progressItemsList)
	{		
		m_bShowThumb = false;
		// Adopts the caller's list itself, so later changes by either side affect both.
		mProgressItemsList = progressItemsList;				
		this.setSpeed(m_fSpeed);
		
		this.invalidate();
	}
	
	public void setSpeed(float paramSpeed)
	{
		m_fSpeed = paramSpeed;
	}
	
	public float getSpeed()
	{
		return m_fSpeed;
	}
	
	public float getTotalPercentage()
	{
		float percent = 0;
		// Sums every segment; the cap makes any later ">= 99.5" check mean "the bar is full".
		for (int i = 0; i < mProgressItemsList.size(); i++)
		{
			percent += mProgressItemsList.get(i).progressItemPercentage;
		}
		
		if (percent > 99.5f)
		{
			percent = 99.5f;
		}
		return percent;
	}
	
	Handler m_hUpdateSeekbar = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{		
			long currentTime = SystemClock.elapsedRealtime();
			m_lPlayedTime = currentTime - m_lPlayBaseTime;
			// Played percent of the full bar, e.g. 3000 ms played with play time 600 gives 3000 *
			// 100 / 6000 = 50; only m_lPlayedTime is cast, before the multiplication.
			int percent = m_nSettingPlayTime == 0 ? 0 : (int)m_lPlayedTime * 100/(m_nSettingPlayTime * 10);
			setProgress(percent);
			
			// Playback continues only while inside the full bar and not past the end of recorded
			// material; the message is re-posted with no delay.
			if( m_lPlayedTime <= m_nSettingPlayTime * 10 && !(percent > getTotalPercentage()) )
			{
				setProgress(percent);
				m_hUpdateSeekbar.sendEmptyMessage(0);
			}			
			else
			{
				// On finish the thumb is hidden, the play listener is told, and progress returns
				// to 0.
				m_bShowThumb = false;
				sendPlayFinishMessage();
				m_hUpdateSeekbar.removeMessages(0);
				setProgress(0);
			}
		}

	};
	
	public void procSetPlayTime(int paramPlayTime)
	{
		// A play time of 0 discards all segments, because the rescaling below would divide by it.
		if (paramPlayTime == 0)
		{
			mProgressItemsList.clear();
			m_nSettingPlayTime = 0;
		}
		else
		{
			for (int i = 0; i < mProgressItemsList.size(); i++)
			{
				// Rescales each segment by old/new time so its absolute duration stays the same,
				// e.g. 30 percent at 600 becomes 15 percent at 1200.
				mProgressItemsList.get(i).progressItemPercentage = mProgressItemsList.get(i).progressItemPercentage * m_nSettingPlayTime / paramPlayTime;
			}
			m_nSettingPlayTime = paramPlayTime;
			setProgress(0);
			this.invalidate();
		}
	}
	
	public void setPlayTime(int time)
	{
		m_nSettingPlayTime = time;
	}
	
	public int procGetPlayTime()
	{
		return m_nSettingPlayTime;
	}
	
	private void procAddNewProgreessItem()
	{
		m_ProgressItem = new ProgressItem();
		m_ProgressItem.progressItemPercentage = 0;
		// Colors cycle through Constant.TIMEBAR_COLORS by segment index.
		m_ProgressItem.color = Constant.TIMEBAR_COLORS[mProgressItemsList.size() % Constant.TIMEBAR_COLORS.length];
		this.mProgressItemsList.add(m_ProgressItem);
	}
	
	public void procAddProgressItem(float percent)
	{
		this.procAddNewProgreessItem();
		this.mProgressItemsList.get(this.mProgressItemsList.size() - 1).progressItemPercentage = percent;
		
		this.invalidate();
		
		// A supplied segment that fills the bar ends recording right away.
		if (this.getTotalPercentage() >= 99.5f)
		{			
			sendRecordFinishMessage();
		}
	}
	
	public void procMiceRecordStart()
	{
		if (mMiceRecordItemsList == null)
		{
			mMiceRecordItemsList = new ArrayList<Float>();
		}
		mMiceRecordItemsList.add(0f);
		
		// Base and start time are equal at first; later resumes move the base by the paused span
		// but reset the start, so the current entry measures only the current take.
		m_lMiceRecordBaseTime = SystemClock.elapsedRealtime();
		m_hMiceRecord.sendEmptyMessage(0);
		
		m_lMiceRecordStartTime = m_lMiceRecordBaseTime;
	}
	
	public void procMiceRecordPause()
	{
		m_hMiceRecord.removeMessages(0);
		m_lMiceRecordPauseTime = SystemClock.elapsedRealtime();
	}
	
	public int getMiceRecordedTime()
	{
		// Total mic percent times play time, e.g. 50 percent at 600 gives 30000.
		return (int)(getTotalMiceRecordedPercent() * m_nSettingPlayTime);
	}
	
	private float getTotalMiceRecordedPercent()
	{
		float totalMiceRecordedPercent = 0;
		for (int i = 0; i < mMiceRecordItemsList.size(); i++)
		{
			totalMiceRecordedPercent += mMiceRecordItemsList.get(i);
		}		
		return totalMiceRecordedPercent;
	}
	
	public void procMiceRecordResume()
	{
		// Refuses to resume once mic takes already exceed the recorded length.
		if (getTotalMiceRecordedPercent() > getTotalPercentage())
		{			
			return;
		}
		
		mMiceRecordItemsList.add(0f);
		
		long curtime = SystemClock.elapsedRealtime();
		// Moving the base forward by the paused span keeps m_lMiceRecordedTime free of pauses.
		m_lMiceRecordBaseTime = m_lMiceRecordBaseTime + (curtime - m_lMiceRecordPauseTime);
		
		m_hMiceRecord.sendEmptyMessage(0);
		m_lMiceRecordStartTime = curtime;
	}

	public void procDeleteMiceRecord()
	{
		if (mMiceRecordItemsList.size() > 0)
		{
			mMiceRecordItemsList.remove(mMiceRecordItemsList.size() - 1);
		}
		
		// Only the newest take is removed, while the scalar progress fields are reset entirely.
		m_fMiceRecordedPercent = 0f;
		m_lMiceRecordedTime = 0l;
		invalidate();
	}
	
	public void procRecordStart()
	{
		m_lRecordBaseTime = SystemClock.elapsedRealtime();
		m_lRecordStartTime = m_lRecordBaseTime;
		// Each start or resume opens a new segment, so every recorded stretch gets its own color.
		this.procAddNewProgreessItem();
		m_hRecord.sendEmptyMessage(0);	
	}
	
	public void procRecordPause()
	{		
		m_hRecord.removeMessages(0);
		m_lRecordPauseTime = SystemClock.elapsedRealtime();
	}
	
	public void procRecordResume()
	{
		// A full bar cannot be resumed; no segment is added and the loop is not restarted.
		if (this.getTotalPercentage() >= 99.5f)
			return;
		
		long curtime = SystemClock.elapsedRealtime();

		m_lRecordBaseTime = m_lRecordBaseTime + (curtime - m_lRecordPauseTime);
		m_lRecordStartTime = curtime;
		
		this.procAddNewProgreessItem();
		m_hRecord.sendEmptyMessage(0);
	}
	
	public void procPlayStart()
	{
		m_bShowThumb = true;
		this.invalidate();
		
		m_lPlayBaseTime = SystemClock.elapsedRealtime();
		m_hUpdateSeekbar.sendEmptyMessage(0);
	}

	public void procPlayPause()
	{
		m_hUpdateSeekbar.removeMessages(0);
		m_lPlayPauseTime = SystemClock.elapsedRealtime();
	}
	
	public void procPlayResume()
	{
		long curtime = SystemClock.elapsedRealtime();

		// Shifting the base by the paused span makes the played time resume where it stopped.
		m_lPlayBaseTime = m_lPlayBaseTime + (curtime - m_lPlayPauseTime);
		m_hUpdateSeekbar.sendEmptyMessage(0);
	}

	public void procPlayStop()
	{
		m_bShowThumb = false;
		this.invalidate();
		// Removal of the play loop and the progress reset happen on a later message via
		// m_hStopSeekbar.
		m_hStopSeekbar.sendEmptyMessage(0);
	}
	
	Handler m_hStopSeekbar = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			m_hUpdateSeekbar.removeMessages(0);
			setProgress(0);
		}
	};
	
	Handler m_hRecord = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			// Play times below 10 would make the divisor below zero-valued and throw, so recording
			// ends immediately instead.
			if (m_nSettingPlayTime / 10 == 0)
			{
				sendRecordFinishMessage();
				m_hRecord.removeMessages(0);
				return;
			}
			long curtime = SystemClock.elapsedRealtime();
			m_lRecoredTime = curtime - m_lRecordBaseTime;
			// Current segment percent is ms since this take's start divided by play time / 10
			// (long division), divided by speed, plus 1; e.g. 3000 ms at play time 600 and speed 1
			// gives 3000 / 60 + 1 = 51.
			mProgressItemsList.get(mProgressItemsList.size() - 1).progressItemPercentage = (curtime - m_lRecordStartTime) / (m_nSettingPlayTime / 10) / m_fSpeed + 1;
			invalidate();
			
			if (getTotalPercentage() >= 99.5f)
			{
				sendRecordFinishMessage();
				m_hRecord.removeMessages(0);
			}
			else
			{
				// Polls every 20 ms until the bar is full.
				m_hRecord.sendEmptyMessageDelayed(0, 20);	
			}
		}
	};
	
	Handler m_hMiceRecord = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			long curtime = SystemClock.elapsedRealtime();
			
			m_lMiceRecordedTime = curtime - m_lMiceRecordBaseTime;
			long tempMiceRecordTime = curtime - m_lMiceRecordStartTime;
			// The newest mic take is its elapsed ms as a percent of the full bar, e.g. 1500 ms at
			// play time 600 gives 25.
			mMiceRecordItemsList.set(mMiceRecordItemsList.size() - 1, tempMiceRecordTime * 100.0f / (m_nSettingPlayTime * 10));
			invalidate();
			
			// Mic recording stops once its total passes the recorded total; otherwise it re-posts
			// with no delay.
			if (getTotalMiceRecordedPercent() > getTotalPercentage())
			{			
				m_hMiceRecord.removeMessages(0);
				sendMiceRecordFinishMessage();
			}
			else
			{
				m_hMiceRecord.sendEmptyMessage(0);
			}
		}
	};
	
	public void procDeleteSegment()
	{
		if (mProgressItemsList.size() == 0)
		{
			return;
		}
		
		mProgressItemsList.remove(mProgressItemsList.size() - 1);
				
	    this.invalidate();
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{			
		int lpBarWidth = this.getWidth();
		int lpBarHeight = this.getHeight();
	
		// The top fifth of the view holds record segments; the bottom 7/10 holds the mic band,
		// leaving a gap between them.
		int recordBarHeight = lpBarHeight / 5;
		int micBarHeight = lpBarHeight * 7 / 10;
		
		// Segments start 2 px in, and each right edge is drawn `width` px short to leave a
		// separator.
		float lastPosition = 2;
		int width = 2;
		
		if (mProgressItemsList != null)
		{
			for (int i = 0; i < mProgressItemsList.size(); i++)
			{
				ProgressItem progressItem = mProgressItemsList.get(i);
				Paint paint = new Paint();
				paint.setColor(getResources().getColor(progressItem.color));
				// Dividing by 99.5 makes the capped total span the whole width, e.g. 49.75 percent
				// on a 400 px bar is 200 px.
				float progressBarLength = progressItem.progressItemPercentage * (float)lpBarWidth / 99.5f;		
	
				float newPosition = lastPosition + progressBarLength;
				// A segment reaching within 2 px of the right edge is stretched to the full width.
				if(newPosition > lpBarWidth - 2)
				{
					newPosition = lpBarWidth;
				}
								
				Rect rect = new Rect();
				rect.set((int) lastPosition, 0, (int) newPosition - width, recordBarHeight);
				canvas.drawRect(rect, paint);
				
				lastPosition = newPosition;
			}
			
			Paint paint1 = new Paint();
			paint1.setColor(getResources().getColor(R.color.thumbnail_back));
			Rect rect1 = new Rect();
			rect1.set(0, lpBarHeight - micBarHeight, lpBarWidth, lpBarHeight);
			canvas.drawRect(rect1, paint1);
	
			lastPosition = 2;
			// Mic takes use a 100 percent scale, so they line up with playback progress rather
			// than with the record strip.
			for (int i = 0; i < mMiceRecordItemsList.size(); i++)
			{
				// Empty or just-started takes are skipped and take up no space.
				if (!(mMiceRecordItemsList.get(i) > 0))
				{
					continue;
				}
				
				Paint paint = new Paint();
				paint.setColor(getResources().getColor(R.color.topbar_color));
				Rect rect = new Rect();
				float progressBarLength = mMiceRecordItemsList.get(i) * (float)lpBarWidth / 100.0f;;
	
				int newPosition = (int)(lastPosition + progressBarLength - width);
				if(newPosition > lpBarWidth - 2)
				{
					newPosition = lpBarWidth - 2;
				}
				
				rect.set((int) lastPosition, lpBarHeight - micBarHeight, newPosition, lpBarHeight);
				canvas.drawRect(rect, paint);
				// Advances by the unclamped length, so takes past the end fall outside the view.
				lastPosition += progressBarLength;
			}
			
			// 绘制当前播放位置
			if(m_bShowThumb)
			{
				drawThumb(canvas, lpBarWidth, lpBarHeight);
			}
		}
	}
	
	private void drawThumb(Canvas canvas, int lpBarWidth, int lpBarHeight)
	{
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		int Radus = lpBarHeight / 10;
		// The thumb is centered at a quarter of the height, over the record strip; with height
		// 100, width 500 and progress 40 of 100, its box is x 190–210, y 15–35.
		int CenterY = lpBarHeight / 4;
		int CenterX = getProgress() * lpBarWidth / getMax();
		
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.dubbing_timebar_thumb);		
		// Scales the thumb bitmap to the thumb's diameter so the whole image maps to the
		// destination square.
		bmp = Util.getBitmap(bmp, Radus*2, Radus*2);
		
		Rect rect = new Rect();
		rect.set(CenterX - Radus, CenterY - Radus, CenterX + Radus, CenterY + Radus);		
		canvas.drawBitmap(bmp, new Rect(0, 0, Radus*2, Radus*2), rect, paint);	
	}
	
	private void drawStartEndPoint(Canvas canvas, int lpBarWidth, int lpBarHeight)
	{
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		// Both end markers are squares half the view's height, vertically centered, drawn from the
		// same scaled bitmap at the left and right edges.
		int width = lpBarHeight / 2;
		int height = lpBarHeight / 2;
				
		// 绘制左侧
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.make_timebar_start);
		
		bmp = Util.getBitmap(bmp, width, height);
		
		Rect rect1 = new Rect();
		rect1.set(0, lpBarHeight / 4, width, lpBarHeight*3/4);
		
		canvas.drawBitmap(bmp, new Rect(0, 0, width, height), rect1, paint);
		
		// 绘制右侧
		Rect rect2 = new Rect();
		rect2.set(lpBarWidth - width, lpBarHeight / 4, lpBarWidth, lpBarHeight*3/4);
		
		canvas.drawBitmap(bmp, new Rect(0, 0, width, height), rect2, paint);
	}

}
