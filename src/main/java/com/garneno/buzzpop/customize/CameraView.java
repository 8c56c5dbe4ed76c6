/*
 * Shows a live camera preview passed through a native filter, and records it into numbered clip
 * files that are post-processed and merged later. onPreviewFrame filters each camera frame into
 * one of two 480x480 int buffers and passes the index of the filled buffer, under a lock on
 * m_pnIdx, to a drawing thread. That thread paints the buffer onto this view's canvas or into a
 * separate preview view. While recording, kept frames and a time-derived audio length go to a
 * native encoder, and stopRecord logs each clip's filter type, param and speed so that
 * AfterFilterProcess can reverse, slow, copy or add audio to each unmerged clip before mergeClips
 * joins them. Touches either move and resize a mosaic rectangle, mapped into the 480x480 filter
 * space, or start autofocus with an on-screen indicator.
 */
package com.garneno.buzzpop.customize;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.torvemex.buzzpop.videoprocess.FileMover;
import com.torvemex.buzzpop.videoprocess.VideoEncoder;
import com.torvemex.buzzpop.videoprocess.VideoFilter;
import com.torvemex.buzzpop.videoprocess.VideoParam;
import com.garneno.buzzpop.R;
import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.MyLogger;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.listener.OnMosaicFilterRectangleListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.List;

/**
 * Acts as its own surface, preview and autofocus callback. startPreview and stopPreview pair up
 * around each use of the camera, and stopPreview also finishes any recording in progress.
 */
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class CameraView extends SurfaceView implements SurfaceHolder.Callback , Camera.PreviewCallback , Camera.AutoFocusCallback {

	private final static String TAG = CameraView.class.getSimpleName();
	
	/**
	 * Rate multipliers indexed by the slow filter's intensity. setIntense turns them into a record
	 * speed of 1/value, so index 0 gives 0.125, index 3 gives 2.0 and index 5 gives 8.0. Only
	 * indices 0 to 5 are valid.
	 */
	private final float[] FINAL_ARRAY_RVERSER_AND_SLOW_VALUES = {8.0f, 4.0f, 2.0f, 0.5f, 0.25f, 0.125f};
	
	OnMosaicFilterRectangleListener m_mosaicFilterListenter = null;
	
	Context m_Context;
	
	Camera m_Camera = null;
	
	/**
	 * Toggled between 0 and 1 by rotateCamera, and used as the index into the VideoParam
	 * per-camera arrays.
	 */
	int m_nCameraId = 0;
	/**
	 * Both are 0/1 toggles: one for the filter's mirror, one for flash off/on.
	 */
	int m_nCameraFlip = 0;
	int m_nCameraFlashMode = 0;
	
	/**
	 * Types this class treats specially: 2 mosaic, 3 with param 1 plays a looping sound, 5 face
	 * rectangle, 6 reverse, 7 slow. Type 8 is written only for gallery clips.
	 */
	int m_nFilterType = 0;
	int m_nFilterParam = 0;
	/**
	 * Per-clip records indexed by clip number. They are filled by stopRecord and the gallery
	 * import methods and read by AfterFilterProcess. init sizes them to 30, so clip numbers run
	 * from 0 to 29.
	 */
	int[] m_pnTypeList = null;
	int[] m_pnParamList = null;
	double[] m_pdblSpeedParamList = null;
	/**
	 * Remembered intensity per filter type, indexed by type (0..8), so that switching back to a
	 * filter restores its last intensity.
	 */
	int[] m_pnIntensePerFilter = null;
	
	/**
	 * Mosaic rectangle in surface pixels. Left may exceed right and top may exceed bottom;
	 * setMosaicFilter orders the edges. The second set is a snapshot taken at touch-down, which
	 * move deltas are added to.
	 */
	int m_nFilterRectLeft = 0, m_nFilterRectTop = 0, m_nFilterRectRight = 0, m_nFilterRectBottom = 0;
	int m_nFilterRectLeft0 = 0, m_nFilterRectTop0 = 0, m_nFilterRectRight0 = 0, m_nFilterRectBottom0 = 0;
	boolean m_flgTouch = false;
	
	SurfaceHolder m_Holder = null;
	/**
	 * Double buffer of filtered 480x480 frames. One is written by onPreviewFrame while the other
	 * is drawn.
	 */
	int[][] m_ppnDstRgb = {null, null};
	/**
	 * A one-element array that serves both as the monitor for the producer/drawer handoff and as
	 * the holder of the index of the most recently filled buffer.
	 */
	int[] m_pnIdx = null;
	int m_nSurfaceW = 0, m_nSurfaceH = 0;
	
	Thread m_Thread4Preview = null;
	Thread m_Thread4CheckCamera = null;
	/**
	 * m_pEncoder is the native encoder handle and is 0 when not recording. m_pLastEncoder is the
	 * handle still draining in the background; mergeClips waits for it to become 0. m_pLastEncoder
	 * is guarded by this object's monitor.
	 */
	long m_pEncoder = 0, m_pLastEncoder = 0;
	MediaRecorder m_AudioRecorder = null;
	
	/**
	 * m_nClipCnt is the next clip number to write. m_nMergedClipCnt is the first clip that
	 * AfterFilterProcess has not yet handled.
	 */
	public int m_nClipCnt = 0;
	public int m_nMergedClipCnt = 0;
	byte[] m_pbAudioData = null;
	/**
	 * Timestamp in seconds of the last appended audio. The next audio length is derived from the
	 * time elapsed since it.
	 */
	double m_dblTime = 0;
	double m_dblRecordSpeed = 1.0;
	/**
	 * Keep one frame in every m_nRecordRate while recording. The value is derived from the record
	 * speed in startRecord.
	 */
	int m_nRecordRate = 1;
	int m_nFrameCount = 0;
	boolean m_flgRecState = false;
	boolean m_flgRecReadyState = true;
	long m_Time = 0;
	
	boolean m_bSpecialCamera = false;

	/**
	 * Receives the request to rebuild the preview with the other surface type. Only the
	 * three-argument constructor sets it.
	 */
	private Handler m_hRefreshPreview;
	private BuzzPopCameraPreview m_vPreview = null;
	
	boolean m_flgStartPreview = false;
	MediaPlayer m_player4Chaplin = null;
	
	private boolean m_bMosaicMoveState;
	private boolean m_bMosaicResizeState;
	
	private boolean m_bMosaicTotalApply = false;
	
	private Point m_ptMosaicMoveStart;
	
	/**
	 * When true, frames are drawn on this view's canvas. When false, the camera gets this holder
	 * as its display and frames go to m_vPreview.
	 */
	private boolean m_bSurfaceTypeNormal = true;
	/**
	 * Set by the first preview frame. The check thread reads it one second after startPreview.
	 */
	private boolean m_bOnPreviewFrame = false;
	/**
	 * Decides whether the surface callbacks open the camera by themselves.
	 */
	private boolean m_bAutoPreView = true;
	public void setAutoPreView(boolean bAuto)
	{
		m_bAutoPreView = bAuto;
	}
	public boolean getAutoPreView()
	{
		return m_bAutoPreView;
	}
	
	/**
	 * Drawing loop. It waits for a notify from onPreviewFrame and draws the published buffer. It
	 * exits once stopPreview clears m_Thread4Preview or interrupts the thread. A notify sent while
	 * the loop is busy drawing is lost, and the loop simply waits for the next frame. bNormal is
	 * read once, so a change to the field affects only threads started later.
	 */
	private Runnable m_runnable4Preview = new Runnable() {
		
		@Override
		public void run() {
			int idx = 0;
			boolean bCanvasChange = false;
			boolean bNormal = m_bSurfaceTypeNormal;
			while (m_Thread4Preview == Thread.currentThread() && !Thread.currentThread().isInterrupted()) {
				synchronized (m_pnIdx) {
					try {
						m_pnIdx.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
					idx = m_pnIdx[0];
				}
				
				// Scale from the 480x480 buffer to the surface. A 1080x1920 surface gives 2.25 by
				// 4.0.
				float scaleW = ((float)m_nSurfaceW / 480.0f);
				float scaleH = ((float)m_nSurfaceH / 480.0f);	
				if (!bNormal) {
					drawAtView(idx, scaleW, scaleH);
				} else {
					// The first failed canvas draw ends the loop and switches this view to the
					// view-based path.
					bNormal = drawAtCanvas(idx, scaleW, scaleH);
					if (!bNormal) {
						bCanvasChange = true;
						break;
					}
				}
			}
			// Reached only after a canvas failure, not after a normal stop.
			if (!bNormal && bCanvasChange) {
				m_bSurfaceTypeNormal = bNormal;
				// ask the owner to rebuild the preview with the other surface type
				m_hRefreshPreview.sendEmptyMessage(33);
			}
		}
	};
	
	/**
	 * If no preview frame has arrived one second after startPreview, falls back to the view-based
	 * surface type and asks the owner to rebuild.
	 */
	private Runnable m_runnable4CheckCamera = new Runnable() {
		@Override
		public void run() {
			MyLogger.getInstance(TAG).debug("check camera");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (!m_bOnPreviewFrame) {
				m_bSurfaceTypeNormal = false;
				m_hRefreshPreview.sendEmptyMessage(33);
			}
		}
	};

	private FocusIndicatorView m_ivFocusIndicator = null;
	private int[] m_rgFocusIndicatorSize = null;
	
	/**
	 * The context must implement OnMosaicFilterRectangleListener, otherwise the cast in
	 * SetMosaicRectListener throws. This constructor leaves the refresh handler unset.
	 */
	public CameraView(Context context) {
		super(context);
		m_Context = context;
		init();
		SetMosaicRectListener(context);
	}

	public CameraView(Context context, AttributeSet attrs, Handler handler) {
		super(context, attrs);
		m_Context = context;
		m_hRefreshPreview = handler;
		init();
		SetMosaicRectListener(context);
	}
	
	/**
	 * Stops before starting so that a camera left open is released before Camera.open is called
	 * again.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (getAutoPreView()) {
			stopPreview();
			startPreview();
		}
		setWillNotDraw(false);
	}
	
	/**
	 * Stores the size before startPreview so that the drawing thread and the mosaic mapping scale
	 * against the current surface. Focus is always restarted at the centre.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w , int h)	{
		m_nSurfaceW = w;
		m_nSurfaceH = h;
		if (m_flgStartPreview == false) {
			if(getAutoPreView()) {
				startPreview();
			}
		}
		startFocus(m_nSurfaceW/2, m_nSurfaceH/2, 0, 0);
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopPreview();
	}
	
	/**
	 * Writes into the buffer that is not currently published (1 - current index), so the drawer
	 * keeps reading a complete frame. It then publishes that buffer and wakes the drawer.
	 */
	@Override
	public void onPreviewFrame(byte[] data , Camera camera)
	{
		int idx = 1 - m_pnIdx[0];

		m_bOnPreviewFrame = true;
		
		VideoFilter.Process(data, m_ppnDstRgb[idx]);
		
		// With a record rate of 4, only frames where the counter wraps to 0 (every fourth) reach
		// the encoder, while the preview still gets every frame.
		if (m_flgRecState && m_nFrameCount == 0) {
			double time = System.currentTimeMillis() / 1000.0;
			// Audio length grows with elapsed time. For example, 0.04 s since the last append
			// gives 44100*4*0.04 = 7056.
			int audio_len = (int) (44100 * 4 * (time - m_dblTime));
			m_dblTime = time;
			VideoEncoder.AppendImageData(m_pEncoder, m_ppnDstRgb[idx], m_ppnDstRgb[idx].length * 4, time);
			VideoEncoder.AppendAudioData(m_pEncoder, m_pbAudioData, audio_len, time);
		}
		m_nFrameCount = (m_nFrameCount + 1) % m_nRecordRate;
		
		synchronized (m_pnIdx) {
			m_pnIdx[0] = idx;
			m_pnIdx.notify();
		}
	}
	
	/**
	 * Strict inequalities in both edge orders, so the test works whichever corner was dragged.
	 * Points exactly on an edge count as outside.
	 */
	public boolean isInMosaicRegion(int x,int y){
		if(
			(
				(x > m_nFilterRectLeft && x < m_nFilterRectRight) ||
				(x < m_nFilterRectLeft && x > m_nFilterRectRight)
			)
			&&
			(
				(y > m_nFilterRectTop && y < m_nFilterRectBottom) ||
				(y < m_nFilterRectTop && y > m_nFilterRectBottom)
			)
		)
		{
			return true;	
		}
		return false;
	}
	
	/**
	 * Compares the squared distance to the bottom-right corner against Constant.SCREENHEIGHT, so
	 * the grab radius is its square root. For example, a value of 1600 gives a 40 px radius.
	 */
	private boolean isInRightBottomRegion(int x, int y)
	{
		int ResizingAvailableRegionSize = Constant.SCREENHEIGHT;
		return ( (m_nFilterRectRight-x)*(m_nFilterRectRight-x) + (m_nFilterRectBottom-y)*(m_nFilterRectBottom-y) ) < ResizingAvailableRegionSize ? true : false;
	}
	
	/**
	 * With the mosaic filter, touches drag or resize the rectangle, and false is returned while
	 * the whole frame is covered so the event is not consumed. Any other filter focuses at the
	 * touch-down point.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){
		if(m_nFilterType==2){
			if (m_bMosaicTotalApply)
			{
				return false;
			}
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				m_bMosaicMoveState = false;
				m_bMosaicResizeState = false;
				
				// The resize corner is tested first, so a touch that is both near the corner and
				// inside the rectangle resizes rather than moves.
				if(isInRightBottomRegion((int)event.getX(), (int)event.getY()))
				{
					m_bMosaicResizeState = true;
				}
				else if (!m_bMosaicResizeState && isInMosaicRegion( (int)event.getX(), (int)event.getY()))
				{
					m_ptMosaicMoveStart.x = (int)event.getX();
					m_ptMosaicMoveStart.y = (int)event.getY();
					m_nFilterRectLeft0 = m_nFilterRectLeft;
					m_nFilterRectRight0 = m_nFilterRectRight;
					m_nFilterRectTop0 = m_nFilterRectTop;
					m_nFilterRectBottom0 = m_nFilterRectBottom;
					m_bMosaicMoveState = true;
				}
			}
			if(event.getAction() == MotionEvent.ACTION_MOVE)
			{
				// Limits scale with surface width. A width of 1080 gives MOSAIC_BUF 162,
				// BOTTOM_MARGIN 121, TOP_MARGIN 72 and a minimum size of 81.
				final int MOSAIC_BUF = (int)(m_nSurfaceW * 0.15);
				final int BOTTOM_MARGIN = MOSAIC_BUF/2*3/2;
				final int TOP_MARGIN = MOSAIC_BUF/2*9/10;
				final int MOSAIC_MINIMUM_SIZE = MOSAIC_BUF/2;
				if (m_bMosaicResizeState)
				{
					// Resizing moves only the right and bottom edges. Each axis is updated only
					// when the finger stays inside the limits, so an out-of-range axis keeps its
					// last value.
					if ((int)event.getX() > m_nFilterRectLeft + MOSAIC_MINIMUM_SIZE 
							&& (int)event.getX() < m_nSurfaceW - MOSAIC_BUF/2)
						m_nFilterRectRight = (int)event.getX();
					if ((int)event.getY() > m_nFilterRectTop + MOSAIC_MINIMUM_SIZE 
							&& (int)event.getY() < m_nSurfaceH - BOTTOM_MARGIN)
						m_nFilterRectBottom = (int)event.getY();
				}
				else if (m_bMosaicMoveState)
				{
					// Deltas are taken from the touch-down snapshot rather than the previous
					// event, so errors do not accumulate. An axis moves only if both of its edges
					// stay within bounds.
					int deltaTouchX = (int)event.getX() - m_ptMosaicMoveStart.x;
					int deltaTouchY = (int)event.getY() - m_ptMosaicMoveStart.y;
					if ( (m_nFilterRectLeft0 + deltaTouchX > MOSAIC_BUF/2 && m_nFilterRectLeft0 + deltaTouchX < m_nSurfaceW - MOSAIC_BUF/2) 
							&& (m_nFilterRectRight0 + deltaTouchX > MOSAIC_BUF/2 && m_nFilterRectRight0 + deltaTouchX < m_nSurfaceW - MOSAIC_BUF/2) )
					{
						m_nFilterRectLeft = m_nFilterRectLeft0 + deltaTouchX ;
						m_nFilterRectRight = m_nFilterRectRight0 + deltaTouchX;
					}
					if( (m_nFilterRectTop0 + deltaTouchY > TOP_MARGIN && m_nFilterRectTop0 + deltaTouchY < m_nSurfaceH - BOTTOM_MARGIN)
							&& (m_nFilterRectBottom0 + deltaTouchY > TOP_MARGIN && m_nFilterRectBottom0 + deltaTouchY < m_nSurfaceH - BOTTOM_MARGIN) )
					{
						m_nFilterRectTop = m_nFilterRectTop0 + deltaTouchY ;
						m_nFilterRectBottom = m_nFilterRectBottom0 + deltaTouchY;
					}
				}
				// Pushes the rectangle to the filter and the listener on every move event, even if
				// nothing changed.
				setMosaicFilter();
			}
		} else {
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				startFocus(event.getX(), event.getY(), event.getRawX(), event.getRawY());
			}
		}
		return true;
	}
	
	public int getSurfaceWidth(){
		return m_nSurfaceW;
	}
	
	public int getSurfaceHeight(){
		return m_nSurfaceH;
	}
	
	/**
	 * Always stores the rectangle, but sends it to the filter only while the mosaic filter is
	 * active.
	 */
	public void setMosiacRect(Rect rect){
		m_nFilterRectLeft = rect.left;
		m_nFilterRectTop = rect.top;
		m_nFilterRectRight = rect.right;
		m_nFilterRectBottom = rect.bottom;
		if (m_nFilterType==2)
			setMosaicFilter();
	}
	
	/**
	 * Maps surface pixels into the 480x480 filter space. On a 1080x1920 surface, left 270 becomes
	 * 120 and top 480 becomes 120. The surface size must already be non-zero, or the integer
	 * division throws. The listener receives the unmapped surface coordinates.
	 */
	public void setMosaicFilter()
	{	
		int m_nFilterRectLeftTemp = m_nFilterRectLeft * 480 / m_nSurfaceW;
		int m_nFilterRectTopTemp = m_nFilterRectTop * 480 / m_nSurfaceH;
		int m_nFilterRectRightTemp = m_nFilterRectRight * 480 / m_nSurfaceW;
		int m_nFilterRectBottomTemp = m_nFilterRectBottom * 480 / m_nSurfaceH;
		if(m_nFilterRectLeftTemp>m_nFilterRectRightTemp)
		{
			int tempValue = m_nFilterRectLeftTemp;
			m_nFilterRectLeftTemp = m_nFilterRectRightTemp;
			m_nFilterRectRightTemp = tempValue;
		}
		if(m_nFilterRectTopTemp>m_nFilterRectBottomTemp)
		{
			int tempValue = m_nFilterRectTopTemp;
			m_nFilterRectTopTemp = m_nFilterRectBottomTemp;
			m_nFilterRectBottomTemp = tempValue;
		}
		if(m_nFilterRectLeftTemp<0) m_nFilterRectLeftTemp = 0;
		if(m_nFilterRectTopTemp<0) m_nFilterRectTopTemp = 0;
		if(m_nFilterRectRightTemp>480) m_nFilterRectRightTemp = 480;
		if(m_nFilterRectBottomTemp>480) m_nFilterRectBottomTemp = 480;
		VideoFilter.SetRect(m_nFilterRectLeftTemp, m_nFilterRectTopTemp, m_nFilterRectRightTemp, m_nFilterRectBottomTemp);
		
		if (m_mosaicFilterListenter != null) {
			m_mosaicFilterListenter.onMosaicRectangleChange(m_nFilterRectLeft, m_nFilterRectTop, m_nFilterRectRight, m_nFilterRectBottom);
		}
	}
	
	private void setMosaicFilterTotal(){
		// The whole frame as 0..479, while setMosaicFilter clamps the far edges to 480.
		VideoFilter.SetRect(0, 0, 479, 479);
	}
	
	/**
	 * Pre-Honeycomb devices start on the push-buffer, view-based path. Intensity defaults are set
	 * per filter type, and index 8 stays 0.
	 */
	public void init() {
		setAutoPreView(true);
		m_Holder = getHolder();
		m_Holder.addCallback(this);

		if (Util.isLowerThanHoneyComb()) {
			m_Holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			m_bSurfaceTypeNormal = false;
		}
		
		m_ppnDstRgb[0] = new int[480 * 480];
		m_ppnDstRgb[1] = new int[480 * 480];
		m_pnIdx = new int[1]; m_pnIdx[0] = 0;
		m_pbAudioData = new byte[44100 * 4];
		
		m_pnTypeList = new int[30];
		m_pnParamList = new int[30];
		m_pdblSpeedParamList = new double[30];
		
		m_pnIntensePerFilter = new int[9];
		
		m_pnIntensePerFilter[0] = 0;
		
		m_pnIntensePerFilter[3] = 30;
		m_pnIntensePerFilter[1] = 100;
		m_pnIntensePerFilter[4] = 50;
		m_pnIntensePerFilter[2] = 30;
		m_pnIntensePerFilter[5] = 0;
		m_pnIntensePerFilter[6] = 3;
		m_pnIntensePerFilter[7] = 2;
		m_ptMosaicMoveStart = new Point();
	}
	
	/**
	 * m_vPreview and the focus indicator must be set before this is called, because both are used
	 * without null checks. The flag is cleared first and set only at the end, so any exception
	 * leaves it false; exceptions are logged, not thrown.
	 */
	public void startPreview() {
		
		m_flgStartPreview = false;
		
		endFocus();
		
		try {
			m_vPreview.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			if (m_bSurfaceTypeNormal) {
				m_vPreview.setVisibility(View.INVISIBLE);
			} else {
				m_vPreview.setVisibility(View.VISIBLE);
			}
			m_Camera = Camera.open(m_nCameraId);
			if (!m_bSurfaceTypeNormal) {
				m_Camera.setPreviewDisplay(m_Holder);
			} else {
				MyLogger.getInstance(TAG).debug("SURFACE_TYPE_NORMAL");
			}
			// The rotation is computed before the preview parameters are set and is later passed
			// as the rotation argument to VideoFilter.Init.
			final int w_nCameraRotate = setCameraDisplayOrientation();
			Camera.Parameters cp = m_Camera.getParameters();
			cp.setPreviewSize(VideoParam.CAMERA_W[m_nCameraId], VideoParam.CAMERA_H[m_nCameraId]);
			m_Camera.setParameters(cp);
			m_Camera.setPreviewCallback(this);
			m_Camera.startPreview();
			
			m_Thread4Preview = new Thread(m_runnable4Preview);
			m_Thread4Preview.start();
			m_Thread4CheckCamera = new Thread(m_runnable4CheckCamera);
			m_Thread4CheckCamera.start();
			VideoFilter.Init(VideoParam.CAMERA_W[m_nCameraId], VideoParam.CAMERA_H[m_nCameraId], 480, 480, w_nCameraRotate);
			
			// Re-applying the current type keeps its param, and the saved mosaic rectangle is
			// pushed again to the freshly initialised filter.
			setFilter(m_nFilterType);
			if    (m_nFilterType==2  )
				setMosiacRect(new Rect(m_nFilterRectLeft,m_nFilterRectTop,m_nFilterRectRight,m_nFilterRectBottom));
			setFaceDetectionListener();
			m_flgStartPreview = true;
			sendBroadCastForCameraStart();
		} catch (Exception e) {
			MyLogger.getInstance(TAG).verbose(e);
		}
	}
	
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void setFaceDetectionListener() {
		if (Util.isHigherThanIceCreamSandwich() && m_Camera!=null) {
			m_Camera.setFaceDetectionListener(new Camera.FaceDetectionListener() {
				@SuppressLint("NewApi")
				@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				@Override
				public void onFaceDetection(Camera.Face[] faces, Camera camera) {
					if (m_nFilterType == 5) {
						if (faces.length > 0) {
							VideoFilter.SetFaceRect(faces[0].rect.left, faces[0].rect.top, faces[0].rect.right, faces[0].rect.bottom);
						} else {
							VideoFilter.SetRect(0, 0, 0, 0);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Sets the camera's display orientation and returns the rotation the filter should apply. When
	 * the sensor reports orientation 0, the display is fixed at 90 and 270 (front) or 90 (back) is
	 * returned. Otherwise a front sensor at 270 with ROTATION_90 gives (270+90)%360 = 0, then
	 * (360-0)%360 = 0. The value returned in that branch comes from VideoParam.CAMERA_DEGREE, not
	 * from this computation.
	 */
	public int setCameraDisplayOrientation() {
		int w_nResult = 0;
		if (m_Camera == null) {
			w_nResult = 0;
		} else {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(m_nCameraId, info);
			WindowManager winManager = (WindowManager) m_Context.getSystemService(Context.WINDOW_SERVICE);
			
			int rotation = winManager.getDefaultDisplay().getRotation();
			int degrees = 0;
			switch (rotation) {
				case Surface.ROTATION_0: degrees = 0; break;
				case Surface.ROTATION_90: degrees = 90; break;
				case Surface.ROTATION_180: degrees = 180; break;
				case Surface.ROTATION_270: degrees = 270; break;
				default: break;
			}
			
			int result;
			boolean w_bSpecialCamera = (info.orientation == 0) ? true : false;
			if (w_bSpecialCamera) {
				m_Camera.setDisplayOrientation(90);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					result = 270;
				} else {
					result = 90;
				}
			} else {
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					result = (info.orientation + degrees) % 360;
					result = (360 - result) % 360;  // compensate the mirror
				} else {  // back-facing
					result = (info.orientation - degrees + 360) % 360;
				}
				m_Camera.setDisplayOrientation(result);
				result = VideoParam.CAMERA_DEGREE[m_nCameraId];
			}
			
			w_nResult = result;
		}
		return w_nResult;
	}
	
	/**
	 * Returns false on any exception, including a null canvas from lockCanvas, which tells the
	 * loop to give up on canvas drawing. The canvas is unlocked only if it was obtained.
	 */
	private boolean drawAtCanvas(int idx, float scaleW, float scaleH) {
		boolean bReturn = true;
		SurfaceHolder holder = getHolder();
		Canvas canvas = null;
		
		try {
			canvas = holder.lockCanvas();
			canvas.scale(scaleW, scaleH);
			// Draws the int buffer with a stride of 480 and no alpha, scaled by the canvas
			// transform.
			canvas.drawBitmap(m_ppnDstRgb[idx], 0, 480, 0, 0, 480, 480, false, null);
		} catch (Exception e) {
			e.printStackTrace();
			bReturn = false;
		} finally {
			if (canvas != null) {
				holder.unlockCanvasAndPost(canvas);
			}
		}
		return bReturn;
	}
	
	/**
	 * Hands the buffer to the preview view and asks it to redraw after 40 ms.
	 * postInvalidateDelayed may be called from this worker thread.
	 */
	private void drawAtView(int idx, float scaleW, float scaleH) {
		m_vPreview.setPreviewData(scaleW, scaleH, m_ppnDstRgb[idx]);
		m_vPreview.postInvalidateDelayed(40);
	}
	
	/**
	 * Tears everything down and also ends any recording in progress. Interrupting and clearing
	 * m_Thread4Preview ends the drawing loop.
	 */
	public void stopPreview() {
		MyLogger.getInstance(TAG).debug("stopPreview");
		if (m_Camera != null) {
			endFocus();
			
			try {
				// The display and callback are detached before stopPreview, so no further frames
				// are delivered to onPreviewFrame.
				m_Camera.setPreviewDisplay(null);
			} catch (IOException e) {
				e.printStackTrace();
			}
			m_Camera.setPreviewCallback(null);
			m_Camera.stopPreview();
			stopFaceDetect();
			
			if (Util.isHigherThanIceCreamSandwich()) {
				m_Camera.setFaceDetectionListener(null);
			}
			m_Camera.release();
			m_Camera = null;
		}
		if (m_Thread4Preview != null) {
			m_Thread4Preview.interrupt();
		}
		m_Thread4Preview = null;
		// The filter is terminated after the camera has been released and the drawing thread told
		// to stop.
		VideoFilter.Term();
		// When not recording, only the sound-stopping part of stopRecord has any effect.
		stopRecord(false);
		if (m_AudioRecorder != null) {
			m_AudioRecorder.release();
			m_AudioRecorder = null;
		}
		m_flgStartPreview = false;
		sendBroadCastForCameraStop();
	}
	
	/**
	 * Action-only broadcasts with no extras, sent through the view's context.
	 */
	protected void sendBroadCastForCameraStart() {
		Intent intent = new Intent();
		intent.setAction("camera.start");
		m_Context.sendBroadcast(intent);
	}
	
	protected void sendBroadCastForCameraStop() {
		Intent intent = new Intent();
		intent.setAction("camera.stop");
		m_Context.sendBroadcast(intent);
	}
	
	/**
	 * Opens the encoder on the next clip file and seeds it with the currently published frame at
	 * the start time. A speed below 1 sets the frame keep rate; for example, 0.25 keeps every
	 * fourth frame. The mic file name matches the one the post-processing methods read. A failure
	 * to start the mic is only printed, and video recording still begins. m_flgRecState is set
	 * last so that onPreviewFrame does not append before setup is complete.
	 */
	public void startRecord() {
		m_pEncoder = VideoEncoder.CreateEncoder();
		VideoEncoder.Initialize(m_pEncoder, 480, 480, 25, 480, 480, 30, false, 1, 128, 44100, 2, "", Constant.FILE_MOVIE_CLIP_PATH + Integer.toString(m_nClipCnt) + ".mp4");
		
		m_dblTime = System.currentTimeMillis() / 1000.0;
		int idx = m_pnIdx[0];
		VideoEncoder.AppendImageData(m_pEncoder, m_ppnDstRgb[idx], 1 * 480 * 480 * 4, m_dblTime);
		m_nFrameCount = 0;
		m_nRecordRate = 1;
		if (m_dblRecordSpeed < 1.0) {
			m_nRecordRate = (int)(1.0 / m_dblRecordSpeed);
		}
		endFocus();
		
		if (m_AudioRecorder == null) {
			m_AudioRecorder = new MediaRecorder();
		} else {
			m_AudioRecorder.reset();
		}
		m_AudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		m_AudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		m_AudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		m_AudioRecorder.setOutputFile(Constant.FILE_TEMP_DIRECTORY + File.separator + "Audio" + Integer.toString(m_nClipCnt) + ".3gp");
		try {
			m_AudioRecorder.prepare();
	        m_AudioRecorder.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        if (m_nFilterType == 3 && m_nFilterParam == 1) {
        	startPlayChaplinNoise();
        }
        m_flgRecState = true;
	}
	
	/**
	 * Does nothing with the encoder when m_pEncoder is 0. Clearing the record flag first stops
	 * onPreviewFrame from appending. A final frame and audio are added at the stop time, and the
	 * clip's type, param and speed are stored before the count advances.
	 */
	public void stopRecord(boolean p_flgSyncMode) {
		if (m_pEncoder != 0) {
			m_flgRecState = false;
			double time = System.currentTimeMillis() / 1000.0;
			int audio_len = (int) (44100 * 4 * (time - m_dblTime));
			int idx = m_pnIdx[0];
			VideoEncoder.AppendImageData(m_pEncoder, m_ppnDstRgb[idx], 1 * 480 * 480 * 4, time);
			VideoEncoder.AppendAudioData(m_pEncoder, m_pbAudioData, audio_len, time);
			try {
				m_AudioRecorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			endFocus();
			m_pnTypeList[m_nClipCnt] = m_nFilterType;
			m_pnParamList[m_nClipCnt] = m_nFilterParam;
			m_pdblSpeedParamList[m_nClipCnt] = m_dblRecordSpeed;
			m_nClipCnt++;
			
			VideoEncoder.Stop(m_pEncoder, false);
			final long pEncoder = m_pEncoder;
			synchronized (this) {
				m_pLastEncoder = pEncoder;
			}
			m_pEncoder = 0;
			
	        // Polls every 200 ms until both native queues are empty, then terminates the encoder.
	        // It clears m_pLastEncoder only if no newer stop has replaced it.
	        Thread thread = new Thread(new Runnable(){
				@Override
				public void run() {
					do {
						try {
							Thread.sleep(200);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} while (VideoEncoder.GetDataQueueImageNum(pEncoder)!=0 || VideoEncoder.GetDataQueueAudioNum(pEncoder)!=0);
					VideoEncoder.Terminate(pEncoder);
					synchronized (CameraView.this) {
						if (m_pLastEncoder == pEncoder) {
							m_pLastEncoder = 0;
						}
					}
				}
	        });
	        thread.start();
		}
		
		if (m_nFilterType == 3 && m_nFilterParam == 1) {
			stopPlayChaplinNoise();
		}
	}
	
	public boolean isRecorderReady()
	{
		return m_flgRecReadyState;
	}
	
	/**
	 * Switches between camera 0 and 1 and reopens the camera through a full restart.
	 */
	public void rotateCamera(){
		m_nCameraId = 1 - m_nCameraId;
		stopPreview();
		startPreview();
	}
	
	public void flipCamera() {
		m_nCameraFlip = 1 - m_nCameraFlip;
		VideoFilter.SetFlip(m_nCameraFlip);
	}
	
	/**
	 * Returns the remembered intensity of the new type. Types 6 and 7 preview unfiltered (filter
	 * type 0); their effect is applied to the clip later by AfterFilterProcess. Only type 7 keeps
	 * the current record speed, which setIntense then sets from the intensity.
	 */
	public int setFilter(int type) {
		
		stopFaceDetect();
		stopPlayChaplinNoise();
		// Re-applying the current type (a preview restart) keeps its param, and so does type 3;
		// another type starts from 0.
		if (type != 3 && type != m_nFilterType) {
			SetParam(0);
		}
		
		switch (type) {
			case 5:
				SetRecSpeed(1.0);
				VideoFilter.SetType(type);
				break;
			case 6: // reverse
				SetRecSpeed(1.0);
				VideoFilter.SetType(0);
				break;
		
			case 7: // slow
				VideoFilter.SetType(0);
				break;
			
			default:
				SetRecSpeed(1.0);
				VideoFilter.SetType(type);
				break;
		}
		m_nFilterType = type;
		// For type 7 the default intensity 2 indexes the table value 2.0, giving a record speed of
		// 0.5.
		this.setIntense(m_pnIntensePerFilter[m_nFilterType]);
		
		return m_pnIntensePerFilter[m_nFilterType];
	}
	
	
	/**
	 * For type 7, intense must be 0..5 because it indexes the slow table. For other types besides
	 * 6, it goes straight to the native filter.
	 */
	public void setIntense(int intense) {
		
		m_pnIntensePerFilter[m_nFilterType] = intense;
		
		switch (m_nFilterType) {
			case 6: // reverse
				SetRecSpeed(1.0);
				break;
		
			case 7: // slow
				SetRecSpeed(1.0f / FINAL_ARRAY_RVERSER_AND_SLOW_VALUES[intense]);
				break;
		
			default:
				VideoFilter.SetIntense(intense);
				break;
		}
		
	}

	/**
	 * The camera must accept the zoom value. The call does nothing when the camera is closed.
	 */
	public void setZoom(int zoom){
		if(m_Camera!=null) {
			Camera.Parameters cp = m_Camera.getParameters();
			cp.setZoom(zoom);
			m_Camera.setParameters(cp);
		}
	}
	
	/**
	 * The camera must be open. For one device-model prefix it uses FLASH_MODE_ON in place of
	 * torch, and parameter errors are ignored.
	 */
	public void changeFlashMode()
	{
		if (VideoParam.FLASH_SUPPORT[m_nCameraId] != 0) {
			m_nCameraFlashMode = 1 - m_nCameraFlashMode;
			Camera.Parameters cp = m_Camera.getParameters();
			try {
				if (m_nCameraFlashMode == 0) {
					cp.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				} else if (Build.MODEL.startsWith("SH-12C")) {
					cp.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
				} else {
					cp.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				}
				m_Camera.setParameters(cp);
			} catch (Exception e) {
				
			}
		}
	}
	
	public boolean enableFlash() {
		return (VideoParam.FLASH_SUPPORT[m_nCameraId] != 0) ? true : false;
	}
	
	public boolean enableChangeCamera() {
		return (VideoParam.CAMERA_COUNT >= 2) ? true : false;
	}
	
	/**
	 * Only lowers the counters. The file of the removed clip stays, and the next recording
	 * overwrites that number. With 3 clips all merged, deleting one leaves both counts at 2.
	 */
	public void deleteLastClip() {
		if (m_nClipCnt > 0) {
			m_nClipCnt--;
			if (m_nMergedClipCnt >= m_nClipCnt) {
				m_nMergedClipCnt = m_nClipCnt;
			}
		}
	}
	
	/**
	 * Extracts the chosen range of a gallery movie into the next clip file. Type 8 makes
	 * AfterFilterProcess copy it unchanged.
	 */
	public void addNewClipFromGalleryMov(String p_szMovFile, double startTime, double endTime) {
		long muxContext = VideoEncoder.CreateMuxer();
		VideoEncoder.Open(muxContext, p_szMovFile, 480, 480);
		VideoEncoder.Extract(muxContext, Constant.FILE_MOVIE_CLIP_PATH + m_nClipCnt + ".mp4", startTime, endTime);
		VideoEncoder.Close(muxContext);
		m_pnTypeList[m_nClipCnt] = 8;
		m_pnParamList[m_nClipCnt] = 0;
		m_nClipCnt++;
	}
	
	/**
	 * Copies the bitmap's pixels into an int array of width*height, so the bitmap must use 4 bytes
	 * per pixel. It then builds a clip of the given time from that one image.
	 */
	public void addNewClipFromGalleryImg(Bitmap img, double time) {
		int imgW = img.getWidth();
		int imgH = img.getHeight();
		int[] my_buf = new int [imgW * imgH];
		IntBuffer imgBuf = IntBuffer.wrap(my_buf);
		imgBuf.rewind();
		imgBuf.position(0);  
		img.copyPixelsToBuffer(imgBuf);	
		
		VideoEncoder.MakeMovFromImage(my_buf, imgW, imgH, Constant.FILE_MOVIE_CLIP_PATH + m_nClipCnt + ".mp4", 480, 480, time);
		m_pnTypeList[m_nClipCnt] = 8;
		m_pnParamList[m_nClipCnt] = 0;
		m_nClipCnt++;
	}
	
	/**
	 * Blocks the calling thread, polling every 500 ms, until the last encoder has drained. It then
	 * post-processes new clips and merges filtered clips 0..n-1, joined with "|", for example
	 * "…0.mp4|…1.mp4|…2.mp4". It always returns 0.
	 */
	@SuppressLint("NewApi")
	public long mergeClips(){
		while (true) {
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (m_pLastEncoder == 0) {
				break;
			}
		}
		
		AfterFilterProcess();
		
		String files = Constant.FILE_MOVIE_FILTER_CLIP_PATH + "0.mp4";
		for(int i = 1; i < m_nClipCnt; i++){
			files += "|" + Constant.FILE_MOVIE_FILTER_CLIP_PATH + Integer.toString(i) + ".mp4";
		}
		VideoEncoder.MergeVideoFiles(files, Constant.FILE_MOVIE_FILTER_PATH);
			
		return 0;
	}
	
	@SuppressLint("NewApi")
	public void startFaceDetect(){
		if (Util.isHigherThanIceCreamSandwich()) {
			try {
				m_Camera.startFaceDetection();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void stopFaceDetect(){
		if (Util.isHigherThanIceCreamSandwich()) {
			try {
				if (m_Camera!=null) {
					m_Camera.stopFaceDetection();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	/**
	 * Speeds the clip by 1/recorded speed, so a clip recorded at 0.25 is stretched by 4.0 into a
	 * temp file. With param 1 the temp file becomes the output; otherwise the slowed file is also
	 * reversed into the output. An existing output is deleted first because renameTo does not
	 * replace it.
	 */
	public void SlowMovie(int p_nClipNo) {
		String videoIn = Constant.FILE_MOVIE_CLIP_PATH + p_nClipNo + ".mp4";
		String videoOutTmp = Constant.FILE_TEMP_PATH + "__.mp4";
		String videoOut = Constant.FILE_MOVIE_FILTER_CLIP_PATH + p_nClipNo + ".mp4";
		String audioIn = Constant.FILE_TEMP_DIRECTORY + File.separator + "Audio" + p_nClipNo + ".3gp";
		final String tmp = Constant.FILE_TEMP_PATH;
		VideoEncoder.AdjustSpeedVideo(videoIn, audioIn, videoOutTmp, tmp, 1.0 / m_pdblSpeedParamList[p_nClipNo]);
		
		if (m_pnParamList[p_nClipNo] == 1) {
			File fp = new File(videoOutTmp);
			File fp_new = new File(videoOut);
			if (fp_new.exists()) {
				fp_new.delete();
			}
			fp.renameTo(fp_new);
		} else {
			VideoEncoder.ReverseVideo(videoOutTmp, videoOutTmp, videoOut, tmp);
		}
	}
	
	/**
	 * Handles only clips from m_nMergedClipCnt up to m_nClipCnt, dispatching on each clip's stored
	 * type, then marks them all as merged.
	 */
	public void AfterFilterProcess(){
		for (int i = m_nMergedClipCnt; i < m_nClipCnt; i++) {
			switch (m_pnTypeList[i]) {
				case 6: ReverseMovie(i); break;
				case 7: SlowMovie(i); break;
				case 8: CopyMovie(i); break;
				default: AppendAudio(i); break;
			}
		}
		m_nMergedClipCnt = m_nClipCnt;
	}
	
	public void SetParam(int p_nParam) {
		m_nFilterParam = p_nParam;
	}
	
	/**
	 * Does nothing when no player exists.
	 */
	private void stopPlayChaplinNoise() {
		if (m_player4Chaplin != null) {
			m_player4Chaplin.stop();
			m_player4Chaplin.release();
			m_player4Chaplin = null;
		}
	}
	
	/**
	 * Loops a sound file from the filter directory while recording. The player is reused through
	 * reset, and prepare is synchronous.
	 */
	private void startPlayChaplinNoise() {
		try {
			if(m_player4Chaplin == null){
				m_player4Chaplin = new MediaPlayer();
			}else{
				m_player4Chaplin.reset();
			}
			m_player4Chaplin.setDataSource(Constant.FILE_FILTER_DEFAULT_DIRECTORY + File.separator + "chaplin.mp3");
			m_player4Chaplin.setLooping(true);
			m_player4Chaplin.prepare();
	        m_player4Chaplin.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reverses the raw clip together with its mic audio into the filtered clip path.
	 */
	public void ReverseMovie(int p_nClipNo) {
		String videoIn = Constant.FILE_MOVIE_CLIP_PATH + p_nClipNo + ".mp4";
		String videoOut = Constant.FILE_MOVIE_FILTER_CLIP_PATH + p_nClipNo + ".mp4";
		String audioIn = Constant.FILE_TEMP_DIRECTORY + File.separator + "Audio" + p_nClipNo + ".3gp";
		String tmp = Constant.FILE_TEMP_PATH;
		VideoEncoder.ReverseVideo(videoIn, audioIn, videoOut, tmp);
	}
	
	/**
	 * Adds the mic audio to the clip. For type 3 with param 1, the mic audio is first merged into
	 * a temp movie, then that movie is merged with the looping sound file into the output.
	 */
	public void AppendAudio(int p_nClipNo) {
		String videoIn = Constant.FILE_MOVIE_CLIP_PATH + p_nClipNo + ".mp4";
		String videoOut = Constant.FILE_MOVIE_FILTER_CLIP_PATH + p_nClipNo + ".mp4";
		String audioIn = Constant.FILE_TEMP_DIRECTORY + File.separator + "Audio" + p_nClipNo + ".3gp";
		String tmp = Constant.FILE_TEMP_PATH;
		if (m_pnTypeList[p_nClipNo] == 3 && m_pnParamList[p_nClipNo] == 1) {
			String chaplin = Constant.FILE_FILTER_DEFAULT_DIRECTORY + File.separator + "chaplin.mp3";
			VideoEncoder.MergeAudio(videoIn, audioIn, Constant.FILE_MOVIE_TEMP_PATH, tmp, false);
			VideoEncoder.MergeAudio(Constant.FILE_MOVIE_TEMP_PATH , chaplin, videoOut, tmp, true);
		} else {
			VideoEncoder.MergeAudio(videoIn, audioIn, videoOut, tmp, false);
		}
	}
	
	/**
	 * Copies the raw clip unchanged into the filtered clip path. IO errors are printed.
	 */
	public void CopyMovie(int p_nClipNo) {
		FileMover fm = null;
		try {
			fm = new FileMover(new FileInputStream(Constant.FILE_MOVIE_CLIP_PATH + p_nClipNo + ".mp4"), Constant.FILE_MOVIE_FILTER_CLIP_PATH + p_nClipNo + ".mp4");
			fm.moveIt(); 
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void SetRecSpeed(double p_dblSpeed) {
		m_dblRecordSpeed = p_dblSpeed;
	}
	
	/**
	 * Throws ClassCastException if the object does not implement the listener interface.
	 */
	public void SetMosaicRectListener(Object obj){
		this.m_mosaicFilterListenter = (OnMosaicFilterRectangleListener)obj;
	}
	
	/**
	 * Also reads the indicator drawable's size, used when the indicator view has no measured size.
	 */
	public void setFocusIndicator(FocusIndicatorView ivFocusIndicator) {
		m_ivFocusIndicator = ivFocusIndicator;
		m_rgFocusIndicatorSize = Util.readBitmapSizeFromResource(m_Context, R.drawable.cam_focusing);
	}
	
	/**
	 * Clears any previous indicator, then shows a new one and requests autofocus only for focus
	 * modes that need it. The result arrives in onAutoFocus.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void startFocus(float x, float y, float rawX, float rawY) {
		endFocus();
		if (m_Camera != null) {
			try {
				if (needAutoFocusCall()) {
					showStart(x, y, rawX, rawY);
					m_Camera.autoFocus(this);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Newer APIs place the indicator with setX/setY from its measured size. Older ones use the
	 * drawable size and the indicator's own setPosition.
	 */
	public void showStart(float x, float y, float rawX, float rawY) {
		final int[] w_size;
		if (Util.isHigherThanHoneyComb()) {
			w_size = getPositionHigh((int)x, (int)y, m_ivFocusIndicator.getWidth(), m_ivFocusIndicator.getHeight());
			m_ivFocusIndicator.setX(w_size[0]);
			m_ivFocusIndicator.setY(w_size[1]);
		} else {
			w_size = getPositionLow((int)x, (int)y, m_rgFocusIndicatorSize[0], m_rgFocusIndicatorSize[1]);
			m_ivFocusIndicator.setPosition(w_size[0], w_size[1]);
		}
		m_ivFocusIndicator.showStart();
	}
	
	/**
	 * Keeps the indicator inside the surface. With width 1080 and a 100 px indicator, x=30 gives
	 * 0, x=1050 gives 980 because less than 100 is left, and x=500 gives 450.
	 */
	private int[] getPositionLow(int x, int y, int offsetX, int offsetY) {
		final int[] w_size = new int[2];
		final int w_nDeltaX = offsetX / 2;
		final int w_nDeltaY = offsetY / 2;
		
		if (m_nSurfaceW < x) {
			w_size[0] = m_nSurfaceW - offsetX;
		} else if (x < w_nDeltaX) {
			w_size[0] = 0;
		} else if ((m_nSurfaceW - x) < offsetX) {
			w_size[0] = m_nSurfaceW - offsetX;
		} else {
			w_size[0] = x - w_nDeltaX;
		}
		
		if (m_nSurfaceH < y) {
			w_size[1] = m_nSurfaceH - offsetY;
		} else if (y < w_nDeltaY) {
			w_size[1] = 0;
		} else if ((m_nSurfaceH - y) < offsetY) {
			w_size[1] = m_nSurfaceH - offsetY;
		} else {
			w_size[1] = y - w_nDeltaY;
		}
		return w_size;
	}
	
	/**
	 * Centres the indicator on the touch without clamping. A zero measured size falls back to the
	 * full drawable size, not half of it.
	 */
	@SuppressLint("NewApi")
	private int[] getPositionHigh(int x, int y, int offsetX, int offsetY) {
		final int[] w_size = new int[2];
		int w_nDeltaX = offsetX / 2;
		int w_nDeltaY = offsetY / 2;
		if (w_nDeltaX == 0) {
			w_nDeltaX = m_rgFocusIndicatorSize[0];
		}
		if (w_nDeltaY == 0) {
			w_nDeltaY = m_rgFocusIndicatorSize[1];
		}
		w_size[0] = x - w_nDeltaX;
		w_size[1] = y - w_nDeltaY;
		return w_size;
	}
	
	/**
	 * Resolves to FOCUS_MODE_AUTO whenever the camera lists it, and otherwise to the camera's
	 * current focus mode. The camera must be open.
	 */
	public String getFocusMode() {
		String w_strFocusMode = "";
		boolean w_bFocusAreaSupported;
		final Camera.Parameters w_parameters = m_Camera.getParameters();
		List<String> supportedFocusModes = w_parameters.getSupportedFocusModes();
		if (Util.isHigherThanIceCreamSandwich()) {
			w_bFocusAreaSupported = ((w_parameters.getMaxNumFocusAreas() > 0) && isSupported(Camera.Parameters.FOCUS_MODE_AUTO, w_parameters.getSupportedFocusModes()));
		} else {
			w_bFocusAreaSupported = isSupported(Camera.Parameters.FOCUS_MODE_AUTO, w_parameters.getSupportedFocusModes());
		}
		if (w_bFocusAreaSupported) {
			w_strFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
		}
		if (!isSupported(w_strFocusMode, supportedFocusModes)) {
			if (isSupported(Camera.Parameters.FOCUS_MODE_AUTO, w_parameters.getSupportedFocusModes())) {
				w_strFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
			} else {
				w_strFocusMode = w_parameters.getFocusMode();
			}
		}
		return w_strFocusMode;
	}
	
	/**
	 * Autofocus is requested only when the mode is non-empty and is none of "infinity", "fixed" or
	 * "edof".
	 */
	private boolean needAutoFocusCall() {
		String w_strFocusMode = getFocusMode();
		if (!TextUtils.isEmpty(w_strFocusMode)) {
			if (!w_strFocusMode.equals("infinity") && !w_strFocusMode.equals("fixed") && !w_strFocusMode.equals("edof")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A null list counts as not supported.
	 */
	private static boolean isSupported(String value, List<String> supported) {
		return supported == null ? false : (supported.indexOf(value) >= 0);
	}
	
	/**
	 * The indicator must already be set, since this is called from startPreview and startFocus.
	 */
	public void endFocus() {
		m_ivFocusIndicator.clear();
	}
	
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		if (success) {
			m_ivFocusIndicator.showSuccess();
		} else {
			m_ivFocusIndicator.showFail();
		}
	}
	
	/**
	 * Covering the whole frame also makes onTouchEvent ignore touches. Turning it off restores the
	 * stored rectangle.
	 */
	public void setMosaicTotalApply(boolean totalApply)
	{
		this.m_bMosaicTotalApply = totalApply;
		
		if (totalApply) 
		{
			setMosaicFilterTotal();
		}
		else 
		{
			setMosaicFilter();
		}
	}

	/**
	 * Must be called before startPreview, which uses this view without a null check.
	 */
	public void setSpecialCameraPreview(BuzzPopCameraPreview view) {
		m_vPreview = view;
	}
	
}
