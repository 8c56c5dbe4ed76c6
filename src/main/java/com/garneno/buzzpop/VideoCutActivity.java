/*
 * Lets the user pick a clip window inside a video and returns its start and end times to the
 * caller. The native VideoEncoder opens the file, reports its duration, size and rotation, and
 * decodes 480x480 frames that become a strip of thumbnails under a RangeBar. A position is the
 * handle index plus the strip's scroll offset and the width of the thumbnails scrolled past,
 * converted to hundredths of a second; the VideoView seeks to that time times ten, in
 * milliseconds. Only six thumbnail bitmaps are held at once. They slide along as the strip scrolls
 * and are refilled by a background thread that posts each finished slot to a UI handler.
 */
package com.garneno.buzzpop;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvemex.buzzpop.videoprocess.VideoEncoder;
import com.garneno.buzzpop.common.AppActivityManager;
import com.garneno.buzzpop.common.ClaPollingManager;
import com.garneno.buzzpop.common.MessageDialog;
import com.garneno.buzzpop.common.MyLogger;
import com.garneno.buzzpop.common.ServerResponse;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.customize.BuzzPopVideoView;
import com.garneno.buzzpop.customize.NotificationView;
import com.garneno.buzzpop.customize.rangebar.RangeBar;
import com.garneno.buzzpop.http.HttpRequestConnection;
import com.garneno.buzzpop.listener.OnNewMessageListener;
import com.garneno.buzzpop.listener.OnParseResponseListener;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

/**
 * Listens to its own range bar, to the polling manager for incoming notices and to HTTP responses
 * for server checks, and handles click ids for back, clip, the video frame and play.
 */
public class VideoCutActivity extends BuzzPopActivityBase implements OnParseResponseListener, OnNewMessageListener, View.OnClickListener{

	private static final String TAG=VideoCutActivity.class.getSimpleName();
	
	/**
	 * Number of thumbnail slots, for both bitmaps and image views, in the sliding window; the
	 * visible bar is split into LIMIT_THUMB-1 widths, so the extra slot covers a partly scrolled
	 * thumbnail.
	 */
	private final int LIMIT_THUMB = 6;
	/**
	 * Steps the play-progress thread divides the selection into; each pass runs MAX_STEP+1 ticks.
	 */
	private final int MAX_STEP = 100;
	
	/**
	 * Native handle from VideoEncoder.CreateMuxer, passed to every native call and reset to 0 once
	 * closed.
	 */
	private long			m_pVideoContext;
	/**
	 * Duration in seconds as reported natively; PeekImage scales thumbnail timestamps against it.
	 */
	private double			m_dblVideoDuration;
	private int				m_nRotateAngle;
	private int				m_nVideoWidth;
	private int				m_nVideoHeight;
    private IntBuffer 		m_pBmpBuf;
	private boolean			m_bIsPlaying;
	/**
	 * Longest selectable span in hundredths of a second, taken from the intent and capped at the
	 * video length; it is the range bar's max count and equals the visible bar width, so handle
	 * index n lies n hundredths past the bar's left edge.
	 */
	private int 			m_nTotalTime;
	/**
	 * Video length in hundredths of a second; 0 marks an unreadable video.
	 */
	private int				m_nVideoDuration;
	private Bitmap[]		m_pBmpList;
	/**
	 * How many thumbnails would cover the whole video, used as the divisor for each thumbnail's
	 * timestamp.
	 */
	private int 			m_nNumberOfThumbImage;
	
	/**
	 * Handle x positions recorded at full range, used as the reference when placing the time
	 * labels.
	 */
	private float			m_fOriRightThumbX;
	private float			m_fOriLeftThumbX;
	
	/**
	 * Selection start and end in hundredths of a second, sent back to the caller.
	 */
	private int				m_iStartTime;
	private int				m_iEndTime;
	
	/**
	 * Last handle indices seen from the range bar, in hundredths relative to the visible bar's
	 * left edge.
	 */
	private int				m_iLeftThumbIndex;
	private int				m_iRightThumbIndex;
	
	/**
	 * Set when the window slides while the fill thread runs, telling it to restart from slot 0
	 * with the new frames.
	 */
	private boolean			m_bThumbChanged;
	
	/**
	 * Slot under the handle at the last seek, so the preview reseeks only when the handle crosses
	 * into another slot.
	 */
	private int  			m_nSelThumbNo = 0;
	
	/**
	 * Index of the thumbnail shown in slot 0; the scroll offset is kept within one thumbnail width
	 * by shifting this instead.
	 */
	int 			m_iFirstThumbNo;
	/**
	 * Pixel width the whole video would take at the bar's scale.
	 */
	float 			m_nTotalWidthOfThumbs;
	private float 	m_nThumbWidth;
	private int 	m_nThumbHeight;
	private float 	m_nHscrollThumbBarWidth;
	/**
	 * Slot-fill worker currently running, or null when idle.
	 */
	private Thread 	m_thread;
	private boolean m_bHomeKeyDown;
	
	private Bitmap 	m_defultThumb;
	private NotificationView	m_viewNotification;
	
	/**
	 * Current tick of the play loop, read by playHandler to place the progress marker.
	 */
	private int  m_iPlayIndex;
	
	private TextView				m_tvTitle;
	private BuzzPopVideoView		m_videoview;
	private ImageView				m_ivBack;
	private ImageView				m_ivClip;
	private ImageView				m_ivPlay;
	private ImageView				m_ivAlphaImageRight;
	private ImageView				m_ivLastImage;
	private LinearLayout			m_llyThumbs;
	public 	HorizontalScrollView	m_hscrollThumbBar;
	private TextView				m_tvTimeLeft;
	private TextView				m_tvTimeRight;
	private TextView				m_tvTimeBottom;
	private RangeBar				m_rangebar;
	private String					m_strVideoPath;
	
	/**
	 * Image views in the strip: six thumbnail slots plus one trailing filler.
	 */
	private ArrayList<ImageView>    m_arrThumbList;
	
	private RangeBar.OnRangeBarChangeListener rangeBarChangeListener;
	
    /**
     * Closes the screen once the unreadable-video error dialog is dismissed.
     */
    private DialogInterface.OnDismissListener m_errorDlgDismissListener = new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			procGoToRollActivity();	
		}
	};
	
	/**
	 * Stops playback and the progress loop when the video reaches its end.
	 */
	private MediaPlayer.OnCompletionListener m_listenerVideoviewCompletion = new MediaPlayer.OnCompletionListener() {
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			procStop();
		}
	};
	
	public VideoCutActivity()
	{
		// Only one handle is treated as moved per event, the left one checked first. The moved
		// index is mapped to a slot, and procShowImage is called only when that slot differs from
		// the last one, so a drag within one thumbnail does not seek on every step. The new
		// indices are then stored before labels and overlays are redrawn.
		rangeBarChangeListener = new RangeBar.OnRangeBarChangeListener() 
		{				
			@Override
			public void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex) 
			{
				if (m_iLeftThumbIndex != leftThumbIndex) {

					int w_nLeftThumbNo = procRangeIndexToThumbNo(leftThumbIndex);
				
					if ( w_nLeftThumbNo != m_nSelThumbNo ) {	// change select thumbnail
						procShowImage(true);				
						m_nSelThumbNo = w_nLeftThumbNo;
					}					
				}
				else if (m_iRightThumbIndex != rightThumbIndex) {

					int w_nRightThumbNo = procRangeIndexToThumbNo(rightThumbIndex);
				
					if ( w_nRightThumbNo != m_nSelThumbNo ) {	// change select thumbnail
						procShowImage(false);				
						m_nSelThumbNo = w_nRightThumbNo;
					}
				}
				
				m_iRightThumbIndex = rightThumbIndex;
				m_iLeftThumbIndex = leftThumbIndex;
				
						
				procChangePositionTxt();				
			}
		};
	}
	
	
	/**
	 * Runs on the UI thread for each slot the fill worker finishes, with msg.what as the slot
	 * number. It scales that bitmap into its view and, if the left handle sits over that slot,
	 * refreshes the preview.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			m_arrThumbList.get(msg.what).setImageBitmap(Util.getBitmap(m_pBmpList[msg.what], (int)m_nThumbWidth, m_nThumbHeight));
			
			if ( procRangeIndexToThumbNo(m_iLeftThumbIndex) == msg.what) {
			
				procShowImage(true);
			}
		}	
	};
	
	/**
	 * Posted by the first-page loader; the null check skips building the strip once recyle has
	 * cleared the list.
	 */
	Handler mHandlerShowThumnails = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			if (m_arrThumbList != null)
				showThumbnail();
		}
	};
	
	/**
	 * A what of 0 moves the progress marker m_iPlayIndex/MAX_STEP of the way from the left to the
	 * right handle; any other value seeks the video back to the selection start. Example: left
	 * 200, right 500, tick 40 gives 200 + 300*40/100 = 320.
	 */
	private Handler	playHandler	= new Handler() {
		@Override
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) { 
			if(msg.what == 0) {
				int	l_iDurationPerStep = (m_iRightThumbIndex - m_iLeftThumbIndex);
				int	l_iProgress = m_iLeftThumbIndex + l_iDurationPerStep * m_iPlayIndex / MAX_STEP;
				m_rangebar.setProgress(l_iProgress);
			} else {
				m_videoview.seekTo(procGetTimeFromIndex(m_iLeftThumbIndex, m_hscrollThumbBar.getScrollX()) *10);
			}
		}
	};
	
	/**
	 * Plays the selection in a loop until m_bIsPlaying is cleared: each pass seeks to the start,
	 * then sleeps one hundredth of the span per tick and advances the marker. The scroll and slot
	 * terms of the two times cancel, so each sleep is about (right-left)*10/100 ms; a
	 * 300-hundredth (3 s) span gives 30 ms ticks. An interrupt or a cleared flag ends the thread.
	 */
	private Runnable playRunnable = new Runnable() {
		@SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void run() {
			while (m_bIsPlaying)	{
				playHandler.sendEmptyMessage(1);
				for(m_iPlayIndex = 0; m_iPlayIndex <= MAX_STEP; m_iPlayIndex++) {
					try	{
						long duration = (procGetTimeFromIndex(m_iRightThumbIndex, (int)m_hscrollThumbBar.getX())
								- procGetTimeFromIndex(m_iLeftThumbIndex, (int)m_hscrollThumbBar.getX()))* 10 / MAX_STEP;
						Thread.sleep(duration);
						if (!m_bIsPlaying) {
							return;
						}
					}catch(Exception e){
						return;
					}
					playHandler.sendEmptyMessage(0);
				}	   
			}
		}
	};
	
	
	/**
	 * A failed server check restarts the app from its home screen when its dialog closes.
	 */
	private DialogInterface.OnDismissListener m_lsDissmisServerCheckDlg = new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			restartApp();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The notification view and polling listener are set before procInitialize, which can stop
		// early on an unreadable video.
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_videocut);	
		m_viewNotification = (NotificationView)findViewById(R.id.view_notification);
		ClaPollingManager.getInstance().setOnNewMessageListener(this);
		procInitialize();
	}
	
	private void procInitialize() 
	{
		// Order matters: widgets must be found before they are configured, and video properties
		// must be known before thumbnails are sized and loaded.
		procInitGeneralVariables();
		procInitWidgetVariables();
		procInitWidget();
		procInitVideoProperty();
		// An unreadable video has shown the error dialog, which closes the screen.
		if (m_nVideoDuration == 0)
			return;
		procSetFontSize();
		procAddThumbs();
		procChangePositionTxt();
	}

	private void procInitGeneralVariables() 
	{
		m_bHomeKeyDown = false;
		m_nVideoDuration = 0;
		m_iStartTime	= 0;
		
		m_nNumberOfThumbImage = 0;
		
		m_pVideoContext	= 0;
		m_dblVideoDuration = 0;
		m_pBmpBuf 		= null;
		// Six cached bitmaps, one per thumbnail slot.
		m_pBmpList 		= new Bitmap[6];
		m_arrThumbList	= new ArrayList<ImageView>();
		m_defultThumb	= BitmapFactory.decodeResource(getResources(), R.drawable.default_photo);
		m_strVideoPath = getIntent().getStringExtra(getResources().getString(R.string.INTENT_STRING_CLIPPING_VIDEO_PATH));
		// A missing span extra leaves m_nTotalTime at 0.
		m_nTotalTime = getIntent().getIntExtra(getResources().getString(R.string.INTENT_INT_TIME_LEFT), 0);
	}
	
	private void procInitWidgetVariables() 
	{
		m_tvTitle = (TextView)findViewById(R.id.tv_videocut_title);
		m_videoview = (BuzzPopVideoView)findViewById(R.id.videoview_videocut);
		m_ivBack = (ImageView)findViewById(R.id.iv_videocut_back);
		m_ivClip = (ImageView)findViewById(R.id.iv_videocut_clip);
		m_ivPlay = (ImageView)findViewById(R.id.iv_videocut_play);
		m_llyThumbs = (LinearLayout)findViewById(R.id.lly_videocut_thumbs);
		m_hscrollThumbBar = (HorizontalScrollView)findViewById(R.id.hscroll_videocut);
		m_tvTimeLeft = (TextView)findViewById(R.id.tv_videocut_left);
		m_tvTimeRight = (TextView)findViewById(R.id.tv_videocut_right);
		m_tvTimeBottom = (TextView)findViewById(R.id.tv_videocut_rightbottom);
		m_ivAlphaImageRight = (ImageView)findViewById(R.id.iv_videocut_alphaimageright);
		m_ivLastImage = (ImageView)findViewById(R.id.iv_videocut_lastimage);
		m_rangebar = (RangeBar)findViewById(R.id.rangebar_videocut);
		
	}
	
	private void procInitWidget() 
	{
		// Video completion stops playback.
		m_videoview.setVideoPath(m_strVideoPath);
		m_videoview.setOnCompletionListener(m_listenerVideoviewCompletion);
		
		m_ivBack.setOnTouchListener(Util.touchListener);
		m_ivClip.setOnTouchListener(Util.touchListener);
		
		m_rangebar.setOnRangeBarChangeListener(rangeBarChangeListener);
		m_rangebar.setVideoCutActivity(this);
		
		// The strip is inset by the handle radius on the left, right and bottom so its edges line
		// up with the handle centres rather than the bar's outer edges.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(m_rangebar.procGetThumbRadius(), 0, m_rangebar.procGetThumbRadius(), m_rangebar.procGetThumbRadius());
		m_hscrollThumbBar.setLayoutParams(params);
	}
	
	private void procInitVideoProperty() 
	{
		// Opens the native context at 480x480, matching the pixel buffer and the bitmaps built in
		// PeekImage.
		m_pVideoContext = VideoEncoder.CreateMuxer();
		VideoEncoder.Open(m_pVideoContext, m_strVideoPath, 480, 480);
		
		m_dblVideoDuration = VideoEncoder.GetVideoDuration(m_pVideoContext);
		
		// Seconds to hundredths: 12.345 s becomes 1234.
		m_nVideoDuration = (int)(m_dblVideoDuration *100); 
		m_nRotateAngle = VideoEncoder.GetVideoRotate(m_pVideoContext);
		m_nVideoWidth = VideoEncoder.GetVideoWidth(m_pVideoContext);
		m_nVideoHeight = VideoEncoder.GetVideoHeight(m_pVideoContext);
		
		m_videoview.setVideoSize(m_nVideoWidth, m_nVideoHeight);
		
		MyLogger.getInstance(TAG).debug("rotated=", m_nRotateAngle, "\nwidth=", m_nVideoWidth, "\nheight=", m_nVideoHeight);
		
		m_pBmpBuf =  IntBuffer.allocate(480*480);
		
		float w_fParentWeightSum = ((LinearLayout)findViewById(R.id.lly_videocut_parent)).getWeightSum();
		float w_fThumbBarWeight = ((LinearLayout.LayoutParams)((FrameLayout)findViewById(R.id.fly_videocut_thumbbar)).getLayoutParams()).weight;
		
		// Visible strip width is the screen width minus two handle radii; dividing by
		// LIMIT_THUMB-1 makes five thumbnails span it, so 1000 px gives 200 px thumbnails.
		m_nHscrollThumbBarWidth = (float)(getResources().getDisplayMetrics().widthPixels - 2 * m_rangebar.procGetThumbRadius());
		
	    m_nThumbWidth = (float)m_nHscrollThumbBarWidth / (LIMIT_THUMB-1);

	    // Height is the thumb bar's share of the parent's weight sum applied to the screen height
	    // less two radii.
	    m_nThumbHeight = (int)(w_fThumbBarWeight/w_fParentWeightSum * (getResources().getDisplayMetrics().heightPixels - 2*m_rangebar.procGetThumbRadius()));	
	    
	    // Capping the span at the video length lets a short video fill the bar exactly.
	    if (m_nTotalTime > m_nVideoDuration && m_nVideoDuration > 0) {
	    	m_nTotalTime = m_nVideoDuration;
	    }
	    // Example: bar 1000 px, span 1500, video 3000 hundredths gives 2000 px of thumbnails and
	    // 2000/200 + 1 = 11 thumbnails.
	    m_nTotalWidthOfThumbs = (m_nHscrollThumbBarWidth * m_nVideoDuration /m_nTotalTime);
	    m_nNumberOfThumbImage = (int)(m_nTotalWidthOfThumbs / m_nThumbWidth) + 1;
	    m_iEndTime=	m_nTotalTime;
	    m_rangebar.setMaxCount(m_nTotalTime);
	    // The handles start at the full span, and their pixel positions here become the label
	    // reference.
	    procSetInitialLeftandRightThumbIndex(0,m_nTotalTime);
	    
	    // A zero duration shows an error whose dismissal finishes the activity.
	    if ( m_nVideoDuration == 0) {
	    	MessageDialog errorDlg = new MessageDialog(this, getResources().getString(R.string.MESSAGE_VIDEOCUT_ERROR),getResources().getString(R.string.MESSAGE_TITLE_ERROR));
	    	errorDlg.setOnDismissListener(m_errorDlgDismissListener);
	    	errorDlg.show();
	    }
	}
	
	private void procSetFontSize() 
	{
	    Util.setFontSize(m_tvTitle, 8);   
	    Util.setFontSize(m_tvTimeLeft, 5);
	    Util.setFontSize(m_tvTimeRight, 5);
	    Util.setFontSize(m_tvTimeBottom, 5);		
	}
	
	/**
	 * Exposes the strip's current scroll offset in pixels.
	 */
	public int getThumbBarScorllX() {
		return m_hscrollThumbBar.getScrollX(); 
	}
	
	/**
	 * Maps a handle index to the visible slot under it, not to a thumbnail number in the whole
	 * video: bar 1000 px, span 1500, thumb 200, scroll 100, index 750 gives 100 + 500 = 600 px,
	 * slot 3. Results past the last slot clamp to LIMIT_THUMB-1.
	 */
	private int  procRangeIndexToThumbNo(int paramRangeIndex) 
	{				
		float position = (m_hscrollThumbBar.getScrollX()+ (m_nHscrollThumbBarWidth * paramRangeIndex / m_nTotalTime)); 	
		int thumbNo = (int)(position / m_nThumbWidth);
		if ( thumbNo >= LIMIT_THUMB)
			thumbNo = LIMIT_THUMB-1;
		
		return thumbNo;
	}
	
	private void procSetInitialLeftandRightThumbIndex(int leftThumbIndex, int rightThumbIndex) 
	{
		// Stores the handle indices and captures their current pixel positions for label
		// placement.
		m_iLeftThumbIndex = leftThumbIndex;
		m_iRightThumbIndex = rightThumbIndex;
		
		m_fOriRightThumbX = m_rangebar.getRightThumbX();
		m_fOriLeftThumbX = m_rangebar.getLeftThumbX();
	}
	
	
	/** When index change, change all the value of some text view widgets in activity **/
	public void procChangePositionTxt() 
	{
		
		// Any handle or scroll change stops playback first, so the play loop does not run on with
		// stale indices.
		procStop();
		int w_nHScrollThumbBarX = m_hscrollThumbBar.getScrollX();
		
		// A negative offset at the first slot has nothing earlier to show, so it is pinned to 0.
		if ( w_nHScrollThumbBarX < 0 && m_iFirstThumbNo ==0) {
			m_hscrollThumbBar.scrollTo(0, m_hscrollThumbBar.getScrollY());
			w_nHScrollThumbBarX = 0;
		}
		
		float rightThumbPosition = (m_rangebar.getRightThumbX() - m_rangebar.procGetThumbRadius()); 
		
		/* Check boundary for m_iRightThumbIndex  */
		if (w_nHScrollThumbBarX + m_iFirstThumbNo * m_nThumbWidth + rightThumbPosition > m_nTotalWidthOfThumbs) {
			
			// If the right handle would land past the video's end, the strip is pulled back so it
			// sits exactly at the end: total 2000, first slot 5, thumb 200, handle at 900 gives
			// scroll 2000 - 1000 - 900 = 100.
			w_nHScrollThumbBarX = (int)(m_nTotalWidthOfThumbs - m_nThumbWidth *m_iFirstThumbNo - rightThumbPosition);
			m_hscrollThumbBar.scrollTo((int)w_nHScrollThumbBarX,m_hscrollThumbBar.getScrollY());
		}
		
		// Fills empty slots in order with frames for m_iFirstThumbNo+i, posting each to handler.
		// If the window slid meanwhile, the just-decoded slot is cleared and the loop restarts
		// from slot 0 (i = -1, then i++), since the frames now belong to other slots. m_thread is
		// cleared on exit so the next slide starts a new worker.
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				for (int i=0; i<LIMIT_THUMB; i++) {
					if (m_pBmpList[i] == null) {
						m_pBmpList[i] = PeekImage(m_iFirstThumbNo+i);
						
						handler.sendEmptyMessage(i);
						if ( m_bThumbChanged) {
							m_bThumbChanged = false;
							m_pBmpList[i] = null;
							i = -1;
							continue;
						}
						if ( i ==LIMIT_THUMB-1) {
							m_thread = null;
							break;
						}
					}
				}
				m_thread = null;
				
			}
		};
		
		// Slides the window forward one thumbnail at a time while more than one width is scrolled
		// and thumbnails remain beyond the six shown: each pass bumps m_iFirstThumbNo, scrolls
		// back one width and shifts bitmaps left, leaving the last slot as a placeholder. With 200
		// px thumbs and scroll 450, two passes leave scroll 50.
		for (;w_nHScrollThumbBarX > m_nThumbWidth && (m_iFirstThumbNo + LIMIT_THUMB) * m_nThumbWidth < m_nTotalWidthOfThumbs ; ) {
			m_iFirstThumbNo ++;
			m_hscrollThumbBar.scrollTo(w_nHScrollThumbBarX -(int)m_nThumbWidth, m_hscrollThumbBar.getScrollY());	
			
			for (int i=0; i < LIMIT_THUMB-1; i++) {
				m_pBmpList[i] = m_pBmpList[i+1];
				
				if (m_pBmpList[i] == null)
					m_arrThumbList.get(i).setImageBitmap(Util.getBitmap(m_defultThumb, (int)m_nThumbWidth, m_nThumbHeight));
				else
					m_arrThumbList.get(i).setImageBitmap(m_pBmpList[i]);
			}
			m_pBmpList[LIMIT_THUMB-1] = null;
			m_arrThumbList.get(LIMIT_THUMB-1).setImageBitmap(Util.getBitmap(m_defultThumb, (int)m_nThumbWidth, m_nThumbHeight));
			
			// Refresh the preview only when the slot under the left handle already holds a frame.
			if ( m_pBmpList[procRangeIndexToThumbNo(m_iLeftThumbIndex)] != null)
				procShowImage(true);
			
			w_nHScrollThumbBarX = m_hscrollThumbBar.getScrollX();
			
			//syncronize image thread
			if ( m_thread != null)
				m_bThumbChanged = true;
			else
			{
				// No worker running, so one is started for the empty slots; otherwise the flag set
				// above makes the running worker restart.
				m_bThumbChanged = false;
				m_thread = new Thread(runnable);
				m_thread.start();
			}
		}
		
		// Mirror of the loop above for a negative offset: step back one thumbnail, shift bitmaps
		// right and leave slot 0 empty for the worker.
		for (; w_nHScrollThumbBarX < 0 ; ) {
			m_iFirstThumbNo--;
			m_hscrollThumbBar.scrollTo((int)m_nThumbWidth + w_nHScrollThumbBarX, m_hscrollThumbBar.getScrollY());
			for (int i=LIMIT_THUMB-1; i > 0; i--) {
				m_pBmpList[i] = m_pBmpList[i-1];
				
				if (m_pBmpList[i] == null)
					m_arrThumbList.get(i).setImageBitmap(Util.getBitmap(m_defultThumb, (int)m_nThumbWidth, m_nThumbHeight));
				else
					m_arrThumbList.get(i).setImageBitmap(m_pBmpList[i]);
			}
			m_pBmpList[0] = null;
			m_arrThumbList.get(0).setImageBitmap(Util.getBitmap(m_defultThumb, (int)m_nThumbWidth, m_nThumbHeight));
			
			procShowImage(true);
			
			if ( m_pBmpList[procRangeIndexToThumbNo(m_iLeftThumbIndex)] != null)
				procShowImage(true);
			
			w_nHScrollThumbBarX = m_hscrollThumbBar.getScrollX();
			
			//syncronize image thread
			if ( m_thread != null)
				m_bThumbChanged = true;
			else
			{
				m_bThumbChanged = false;
				m_thread = new Thread(runnable);
				m_thread.start();
			}
		}
		
		// Times are in hundredths and include the width of the slots scrolled past.
		m_iStartTime = procGetTimeFromIndex (m_iLeftThumbIndex, w_nHScrollThumbBarX);
		m_iEndTime  = procGetTimeFromIndex (m_iRightThumbIndex, w_nHScrollThumbBarX);
		
		m_tvTimeRight.setText(procGetTimeFormatFromTime(procGetTimeFromIndex (m_iRightThumbIndex, w_nHScrollThumbBarX)));
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) m_tvTimeRight.getLayoutParams();
		// While the right handle is within three radii of its full-range position, its label is
		// drawn three radii to its left, keeping it inside the right edge; further in it sits at
		// the handle.
		float w_fDeltaRightThumbX = m_fOriRightThumbX - m_rangebar.getRightThumbX(); 
		if (w_fDeltaRightThumbX < m_rangebar.procGetThumbRadius() * 3 ) {
			params.leftMargin = (int)(m_rangebar.getRightThumbX() - m_rangebar.procGetThumbRadius() * 3);
		} else { 
			params.leftMargin = (int)m_rangebar.getRightThumbX();
		}
		m_tvTimeRight.setLayoutParams(params);
		
		m_tvTimeLeft.setText( procGetTimeFormatFromTime(procGetTimeFromIndex (m_iLeftThumbIndex, w_nHScrollThumbBarX)));
		RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) m_tvTimeLeft.getLayoutParams();
		// The left label sits at the handle while within five radii of its start position,
		// otherwise five radii to its left.
		float w_fDeltaLeftThumbX = m_rangebar.getLeftThumbX() - m_fOriLeftThumbX; 
		if (w_fDeltaLeftThumbX < m_rangebar.procGetThumbRadius() * 5 ) {
			params2.leftMargin = (int)m_rangebar.getLeftThumbX();
		} else { 
			params2.leftMargin = (int)m_rangebar.getLeftThumbX() - m_rangebar.procGetThumbRadius() * 5;
		}
		m_tvTimeLeft.setLayoutParams(params2);
		
		// Bottom label shows the selection length, so 1050 - 300 = 750 appears as 7.50.
		m_tvTimeBottom.setText(procGetTimeFormatFromTime(m_iEndTime - m_iStartTime));
		
		FrameLayout.LayoutParams paramsAlapha = (FrameLayout.LayoutParams)m_ivAlphaImageRight.getLayoutParams();
		
		// The shade covers the bar right of the right handle: bar 1000, span 1500, right 1200
		// gives 1000*300/1500 = 200 px.
		paramsAlapha.width = (int)m_nHscrollThumbBarWidth *(m_nTotalTime -m_iRightThumbIndex)/m_nTotalTime;
		paramsAlapha.bottomMargin = m_rangebar.procGetThumbRadius();
		paramsAlapha.rightMargin = m_rangebar.procGetThumbRadius();
		m_ivAlphaImageRight.setLayoutParams(paramsAlapha);
		
		FrameLayout.LayoutParams paramsLastImage = (FrameLayout.LayoutParams)m_ivLastImage.getLayoutParams();
		
		// Width of the visible bar lying past the video's end, clamped at 0: thumb 200, first slot
		// 5, scroll 50, bar 1000, total 2000 gives 50 px.
		int widthLastImage = (int)(m_nThumbWidth * m_iFirstThumbNo + w_nHScrollThumbBarX + m_nHscrollThumbBarWidth - m_nTotalWidthOfThumbs);
		if ( widthLastImage < 0)
			widthLastImage = 0;
		paramsLastImage.width = widthLastImage;
		
		paramsLastImage.rightMargin = m_rangebar.procGetThumbRadius();
		paramsLastImage.bottomMargin = m_rangebar.procGetThumbRadius();
		m_ivLastImage.setLayoutParams(paramsLastImage);
	}
	
	/**
	 * Returns true when the handles span at most 100 hundredths, one second. If less than a bar
	 * width of thumbnails remains past the scroll, the scroll first snaps to the end. The scroll
	 * term appears in both times, so the span rests on the index difference, and the slot offset
	 * is left out.
	 */
	public boolean checkLimitTime(int leftThumbIndex, int rightThumbIndex) {
		
		boolean w_bRet = false;
		
		float w_nHScrollThumbBarX = m_hscrollThumbBar.getScrollX();
		float w_nTotalWidthOfThumbs = (m_nHscrollThumbBarWidth * m_nVideoDuration /m_nTotalTime);
		
		if (w_nTotalWidthOfThumbs > m_nHscrollThumbBarWidth && w_nTotalWidthOfThumbs - m_hscrollThumbBar.getScrollX() <= m_nHscrollThumbBarWidth) {
			w_nHScrollThumbBarX  = (w_nTotalWidthOfThumbs - m_nHscrollThumbBarWidth);
			m_hscrollThumbBar.scrollTo((int)w_nHScrollThumbBarX, m_hscrollThumbBar.getScrollY());
		}
		int w_nStartTime = (int) (leftThumbIndex + m_nTotalTime * w_nHScrollThumbBarX / m_nHscrollThumbBarWidth);
		int w_nEndTime = (int) (rightThumbIndex + m_nTotalTime * w_nHScrollThumbBarX / m_nHscrollThumbBarWidth);
		
		if (w_nEndTime - w_nStartTime <= 100 )
			w_bRet = true;
				
		return w_bRet;
	}
	
	/**
	 * Redraws labels and overlays, then reseeks the preview only when the left handle's slot
	 * changed since the last seek.
	 */
	public void procChange() 
	{				
		
		procChangePositionTxt();
		
		int w_nThumbNo = procRangeIndexToThumbNo(m_iLeftThumbIndex);
		if ( m_nSelThumbNo != w_nThumbNo) {
			procShowImage(true);				
		}
		m_nSelThumbNo = w_nThumbNo;
	}
	
	/**
	 * Formats hundredths as seconds with two decimals, padding the fraction: 1234 becomes 12.34,
	 * and 905 becomes 9.05.
	 */
	private String procGetTimeFormatFromTime (int time){
		
		String w_strTime = "";
		int w_second = time/ 100; 
		int w_milisecond = time % 100; 
		w_strTime = w_strTime + w_second +".";
		if(w_milisecond < 10)
			w_strTime = w_strTime + "0";
		w_strTime = w_strTime + w_milisecond;
		return w_strTime;
	}
	
	/**
	 * Converts a handle index and scroll offset to hundredths: the scrolled pixels plus the width
	 * of skipped slots are scaled by span over bar width and added to the index. Bar 1000, span
	 * 1500, thumb 200, first slot 2, scroll 100, index 300 gives 300 + 500*1.5 = 1050.
	 */
	private int procGetTimeFromIndex(int paramIndex, int paramHScroll) {
		return (int)(paramIndex + (paramHScroll + m_nThumbWidth * m_iFirstThumbNo) * m_nTotalTime / m_nHscrollThumbBarWidth);
	}
	
	/**
	 * Loads the first six frames off the UI thread behind a spinner, then after a 100 ms pause
	 * asks the UI handler to build the strip.
	 */
	private void procAddThumbs() {
		
		showSpinCursor();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {				
				getFirstPageThumbs();
				try {
					Thread.sleep(100);
					mHandlerShowThumnails.sendEmptyMessage(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
		
	}
	
	/**
	 * Each frame is decoded under the activity lock shared with recyle, so once the screen is
	 * destroyed the null buffer stops the loop.
	 */
	private void getFirstPageThumbs() {
		for (int i=0; i<LIMIT_THUMB; i++) {
			synchronized (this) {
				if (m_pBmpBuf == null)
					return;
				m_pBmpList[i] = PeekImage(i);
			}
		}
	}
	
	/**
	 * Builds seven views: six thumbnail slots one thumb wide and a blank trailing view one bar
	 * wide, giving the strip room to scroll the last thumbnails under the handles. Slot 0 starts
	 * at thumbnail 0, then the preview seeks to the left handle and the spinner is hidden.
	 */
	private void showThumbnail() {	
		
		m_iFirstThumbNo = 0;
		
		for (int i=0; i<LIMIT_THUMB+1; i++) 
		{
			ImageView w_ivThumb = new ImageView(VideoCutActivity.this);
			Util.setAlpha(w_ivThumb, 1.0f);
			m_llyThumbs.addView(w_ivThumb);
			m_arrThumbList.add(w_ivThumb);
			LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) w_ivThumb.getLayoutParams();
			
			if (i< LIMIT_THUMB) {
				params.width = (int)m_nThumbWidth; 
				w_ivThumb.setImageBitmap(Util.getBitmap(m_pBmpList[i], (int)m_nThumbWidth, m_nThumbHeight));
			} else {
				params.width = (int)m_nHscrollThumbBarWidth;
			}
			params.height = m_nThumbHeight;
			w_ivThumb.setLayoutParams(params);	
			w_ivThumb.setScaleType(ImageView.ScaleType.FIT_XY);		
		} 
		
		procShowImage(true);
		hideSpinCursor();	

	}
	
	private void procGoToRollActivity() {		
		// Closing the screen returns to the previous activity without a result.
		finish();
	}
	
	/**
	 * Seeks the preview to the chosen handle's time; hundredths times ten gives the milliseconds
	 * seekTo expects.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void procShowImage(boolean isLeftThumb) {
		if ( isLeftThumb)
			m_videoview.seekTo(procGetTimeFromIndex(m_iLeftThumbIndex, m_hscrollThumbBar.getScrollX()) *10);
		else
			m_videoview.seekTo(procGetTimeFromIndex(m_iRightThumbIndex, m_hscrollThumbBar.getScrollX()) *10);
		
	}
	
	private void procPlay() {
		
		// Starts the video and the looping progress thread, which seeks to the selection start;
		// the play button stays hidden until procStop.
		m_bIsPlaying = true;
		m_videoview.start();
		Thread playThread = new Thread(playRunnable);
		playThread.start();
		m_ivPlay.setVisibility(View.INVISIBLE);

	}
	
	private void procStop() {
		// Clearing the flag ends the progress thread at its next tick; the marker snaps back to
		// the left handle.
		m_bIsPlaying = false;
		m_rangebar.setProgress(m_iLeftThumbIndex);
		m_videoview.pause();
		m_ivPlay.setVisibility(View.VISIBLE);
	}
	
	private void procGoToRecordScreen() {
		// Returns the selection start and end in hundredths with result code 501.
		Intent intent = new Intent();
		intent.putExtra(getResources().getString(R.string.INTENT_INT_CLIP_START_TIME), m_iStartTime);
		intent.putExtra(getResources().getString(R.string.INTENT_INT_CLIP_END_TIME), m_iEndTime);
		VideoCutActivity.this.setResult(501, intent);

		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_videocut_back:
			procGoToRollActivity();
			break;
		case R.id.iv_videocut_clip:
			procGoToRecordScreen();
			finish();
			break;
						
		case R.id.fly_videocut_video:
			procStop();
			break;
		
		case R.id.iv_videocut_play:
			procPlay();
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		recyle();
	}
	
	private synchronized void recyle() {
		// Synchronized with getFirstPageThumbs so the loader sees the null buffer and stops; it
		// closes the native context and drops the buffer, views and bitmaps.
		VideoEncoder.Close(m_pVideoContext);
		m_pVideoContext	 = 0;
		
		if(m_pBmpBuf != null) {
			((Buffer) m_pBmpBuf).clear();
			m_pBmpBuf = null;
		}
		
		if(m_arrThumbList != null) {
			m_arrThumbList.clear();
			m_arrThumbList = null;
		}
		
		if(m_pBmpList != null) {
			m_pBmpList = null;
		}
	}

	@Override
	public void onBackPressed() {
	
		procGoToRollActivity();
	}
	
	private Bitmap PeekImage(int p_nThumbIndex)
	{			
		
		// Decodes the frame at index/m_nNumberOfThumbImage of the video, so index 3 of 11 in a 30
		// s video is at 8.18 s. The native call fills the 480x480 int buffer, whose position is
		// reset before copying into a new bitmap; the bitmap is rotated when the rotation angle is
		// non-zero.
		VideoEncoder.PeekImage(m_pVideoContext, (double)p_nThumbIndex/m_nNumberOfThumbImage * m_dblVideoDuration, m_pBmpBuf.array());		
		
		  /* Convert Buffer to Bitmap */
		Bitmap bmp = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);	     	          
		((Buffer) m_pBmpBuf).position(0);
		bmp.copyPixelsFromBuffer(m_pBmpBuf);			         
		            	         	       
		/* Rotate Bitmap */
		if (m_nRotateAngle != 0)
			bmp = Util.rotateBitmap(bmp,m_nRotateAngle);
		return bmp;
        
		
	}
	
	private void procRequestForCheckServerStatus() {

		// Checks server status only when the HTTP connection initializes.
		if (HttpRequestConnection.getInstance().init(this, this))
			HttpRequestConnection.getInstance().requestForCheckServerStatus();
	}
	
	private void restartApp() {

		// Clears the whole activity stack and reopens the home screen.
		AppActivityManager.getInstance().finishAllActivity();
		Intent intent = new Intent(this, HomeActivity.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onResume() {
	
		// The first resume sets up polling; every later resume, such as a return from the
		// background, asks the server for its status instead.
		super.onResume();
		if (m_bHomeKeyDown)
			procRequestForCheckServerStatus();
		else {
			ClaPollingManager.getInstance().init(this);
			ClaPollingManager.getInstance().setOnNewMessageListener(this);
		}
		m_bHomeKeyDown = true;
	}

	@Override
	public void onParseResponse(String responseString) {
		// An empty header reports a connection error. A 044 reply must carry result 0 and seven
		// tab-separated fields; otherwise its error dialog restarts the app when closed. Other
		// headers are ignored.
		String w_strResponseHeader = ServerResponse.parseResponseHearder(responseString);
		if (TextUtils.equals(w_strResponseHeader, "")) {
			MessageDialog dlgMessage = new MessageDialog(this, getResources().getString(R.string.MESSAGE_ERROR_SERVER_CONNECTION), getResources().getString(R.string.MESSAGE_TITLE_ERROR));
			dlgMessage.show();
		} else if (TextUtils.equals(w_strResponseHeader, "044")) {
			int result = ServerResponse.parseResponseHearder(responseString, "044");
			String[] componentArray = responseString.split("\t");
			if (result != 0 || componentArray.length != 7) {
				MessageDialog w_dlgServerCheck = new MessageDialog(this, ServerResponse.getErrorString(this, result), getResources().getString(R.string.MESSAGE_TITLE_ERROR));
				w_dlgServerCheck.show();
				w_dlgServerCheck.setOnDismissListener(m_lsDissmisServerCheckDlg);
			}
		}
	}

	@Override
	public void onNewMessage(String type, String subject, String content, String info, String userId) {
		// Shows an incoming message in the notification banner when the layout has one.
		if (m_viewNotification != null) {
			m_viewNotification.setContent(content);
			m_viewNotification.setSubject(subject);
			m_viewNotification.notifyMessage();
		}
		
	}
}
