/*
 * Drives the video-making screen: a live camera preview with selectable filters,
 * segment-by-segment recording onto a movie bar, playback of the merged result, and hand-off to
 * the after-effect, play-time and roll screens. Setup runs in two stages: procInitial builds the
 * plain widgets at once, then a delayed handler message creates the camera, effect preview, focus
 * indicator and mosaic rectangle. Recording state lives in m_iRecordstate, and m_bMerged tracks
 * whether the merged movie still matches the clips, so it is cleared whenever a clip is recorded,
 * deleted or imported. Merging and gallery imports run on worker threads and report back through
 * Handlers on the main thread, while AppData.getInstance().progressItemsList holds the segments
 * the MovieBar draws.
 */
package com.garneno.buzzpop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.garneno.buzzpop.common.AppActivityManager;
import com.garneno.buzzpop.common.ClaPollingManager;
import com.garneno.buzzpop.common.ConfirmDialog;
import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.MessageDialog;
import com.garneno.buzzpop.common.ServerResponse;
import com.garneno.buzzpop.common.SharedPreferencesMgr;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.customize.BuzzPopCameraPreview;
import com.garneno.buzzpop.customize.CameraView;
import com.garneno.buzzpop.customize.CircleButtonView;
import com.garneno.buzzpop.customize.CustomSeekBar;
import com.garneno.buzzpop.customize.FocusIndicatorView;
import com.garneno.buzzpop.customize.MovieBar;
import com.garneno.buzzpop.customize.NotificationView;
import com.garneno.buzzpop.customize.Rectangle;
import com.garneno.buzzpop.dataclass.AppData;
import com.garneno.buzzpop.dataclass.ProgressItem;
import com.garneno.buzzpop.http.HttpRequestConnection;
import com.garneno.buzzpop.listener.OnMicRecordFinishListener;
import com.garneno.buzzpop.listener.OnMosaicFilterRectangleListener;
import com.garneno.buzzpop.listener.OnNewMessageListener;
import com.garneno.buzzpop.listener.OnParseResponseListener;
import com.garneno.buzzpop.listener.OnPlayFinishListener;
import com.garneno.buzzpop.listener.OnRecordFinishListener;
import com.loopj.android.http.AsyncHttpClient;

import java.io.File;
import java.util.ArrayList;

/**
 * Movies of shooting and play is used of Activity. 
 * 
 * 
 */
public class MakeActivity extends BuzzPopActivityBase implements OnParseResponseListener, OnNewMessageListener,
		View.OnClickListener, OnRecordFinishListener, OnPlayFinishListener, OnMicRecordFinishListener,
		OnMosaicFilterRectangleListener
{
	// RecordState definitions
	private final int			FINAL_STATE_RECORD_IDLE						= 0;
	/**
	 * Values held by m_iRecordstate. procRecord moves idle to recording, recording to paused and
	 * paused back to recording, while a deleted segment or a return from the after-effect screen
	 * with room left puts it back to idle.
	 */
	private final int			FINAL_STATE_RECORD_PLAY						= 1;
	private final int			FINAL_STATE_RECORD_PAUSE				    = 2;
	/**
	 * Delay in milliseconds between procInitial showing the spinner and m_handlerInitWidget
	 * building the camera views.
	 */
	private final int			FINAL_INIT_DELAY_TIME						= 200;
	/**
	 * Filter tags are indexes into FINAL_FILTER_THUMBNAIL_IDS and m_arrFilterViews, and each
	 * thumbnail carries its tag as the view tag. They are not the codes passed to
	 * CameraView.setFilter; procSetFilter maps them separately, so sepia is tag 2 but code 1.
	 */
	private final int			FINAL_TAG_ORIGIN_FILTER						= 0;
	/**
	 * Event id sent through Util.track on a background AsyncTask from both onCreate and onResume.
	 */
	private String				adTrackId									= "370";

	private final int			FINAL_TAG_CHAPLIN_FILTER					= 1;
	private final int			FINAL_TAG_SEPIA_FILTER						= 2;
	private final int			FINAL_TAG_SOFT_FOCUS_FILTER					= 3;
	private final int			FINAL_TAG_MOSAIC_FILTER						= 4;
	private final int			FINAL_TAG_REVERSE_FILTER					= 5;
	private final int			FINAL_TAG_SLOW_FILTER						= 6;

	/**
	 * Weights and widths here are measured against a 640-unit design width and scaled by
	 * Constant.SCREENWIDTH / 640. The two control view weights set the filter control background:
	 * 94 when the switch buttons are hidden and 152 when they show.
	 */
	private final int			FINAL_FILTER_CONTROLVIEW_H_WEIGHT1			= 94;
	private final int			FINAL_FILTER_CONTROLVIEW_H_WEIGHT2			= 152;
	private final int			FINAL_TIMEBAR_MARGIN_WEIGHT					= 23;
	private final int			FINAL_TIMEBAR_DELETE_BUTTON_WEIGHT			= 45;
	private final int			FINAL_FILTER_VIEW_WIDTH_WEIGHT				= 125;

	/**
	 * Thumbnail drawables in filter tag order; the array length decides how many filter buttons
	 * procInitFilterObject creates.
	 */
	private final int[]			FINAL_FILTER_THUMBNAIL_IDS					= { R.drawable.make_thumbnail_original, R.drawable.make_thumbnail_chaplin,
			R.drawable.make_thumbnail_sepia, R.drawable.make_thumbnail_softfocus, R.drawable.make_thumbnail_mosaic,
			R.drawable.make_thumbnail_reverse, R.drawable.make_thumbnail_slow_fast };
	/**
	 * Speed factors for the slow/fast filter, indexed by the filter seek bar progress 0..5,
	 * because procSetFilter sets the max to length - 1. Progress 0 gives 8.0 and progress 5 gives
	 * 0.125, which the label shows as 8 and 1/8.
	 */
	private final float[]		FINAL_ARRAY_RVERSER_AND_SLOW_VALUES			= { 8.0f, 4.0f, 2.0f, 0.5f, 0.25f, 0.125f };

	/**
	 * Filter seek bar max for every filter except slow/fast.
	 */
	private final int			FINAL_MAX_DEFAULT							= 100;
	/**
	 * Delay in milliseconds before m_handlerInitPreview restarts the preview after the
	 * after-effect screen returns.
	 */
	private final int			FINAL_PREVIEW_INIT_DELAY					= 150;

	// Interfaces
	private LinearLayout		m_llyCamera;							// It is a camera of relative layout
	private FrameLayout			m_flyCamera;							// Camera layout
	private TextView			m_tvTitle;								// It is a title bar of relative layout
	private TextView			m_tvPlayTime;							// This is a display of upper right corner time(integer)
	private TextView			m_tvPlayTime0;							// This is a display of upper right corner time(colon)
	private ImageView			m_ivFlash;								// Camera of icon(flash)
	private ImageView			m_ivFlip;								// Camera of icon(inversion)
	private ImageView			m_ivPlay;								// Camera of icon(play)
	private ImageView			m_ivRoll;								// Camera of icon(rolling)
	private ImageView			m_ivTime;								// Camera of icon(time)
	private ImageView			m_ivCamera;								// This is a rear camera changes direction icons
	private ImageView			m_ivFilter;								// This is a filter effect icon
	private ImageView			m_ivBack;								// It is a icon return to the previous screen

	private ImageView			m_ivNext;								// This is next screen icon
	private ImageView			m_ivDelete;								// This is a delete icon
	private ImageView			m_ivAlpha;								// It overlaps after recording finished image layer
	private LinearLayout		m_llyFilterControl;						// Each filter of the control area
	private ImageView			m_ivFilterControlBack;					// It is a background of control filter area
	private Button				m_btnFilterSwitchLeft;					// Each filter switch button
	private Button				m_btnFilterSwitchRight;					// Each filter switch button
	private TextView			m_tvFilterIntenseValue;					// Slow Fast Filter value
	private CustomSeekBar		m_seekbarZoom;							// The bar to adjust the zoom
	private CustomSeekBar		m_seekbarFilter;						// Adjust the filter strength
	private MovieBar			m_timeBar;								// SeekBar for displaying the recording time

	private CameraView			m_viewCamera;							// Camera is a relative layout in the shooting screen
	private VideoView			m_videoView;							// It is a view screen of video playback
	private BuzzPopCameraPreview			m_vPreview;								// Camera preview effects (non-original effect) applied
	private ImageView			m_ivRecord;								// A record button on the record screen
	private HorizontalScrollView m_hsvFilters;							// Horizontal scroll view filter object
	private LinearLayout		m_llyFilters;							// A layout object inside the horizontal scroll
	private FocusIndicatorView	m_vFocusIndicator;						// The camera auto focus is area displays the circle
    private boolean             m_bHscrollEnable;                       // If the value of false, exhausted to move the scroll bar filter control
	private Rectangle			m_recMosaicFilter;						// This class is set to the mosaic filter rectangle area
    private NotificationView            m_viewNotification;


    private SharedPreferencesMgr m_prefMgr;
	// Variable
	private ArrayList<CircleButtonView>	m_arrFilterViews;				// Filter icon array
	private int				m_nGetValidEffectListCount;
	private int 			m_iFromIdx;						// From which screen to call the variables
	private String 			m_strChattingRoomID;			// Chatting room ID for the chat
	private String 			m_strChatRoomTitle;				// Chat room title
	private String 			m_strChatRoomMemHids;			// For chatting room participants' hid
	private int 			m_iFilterNumber;				// The number of filters currently selected
	private boolean			m_bFlashOn;						// Flash On/Off variable
	private boolean 		m_bFrontCamera;					// Camera direction variables
	private boolean 		m_bSymmetry;					// The inverted state variable
	private AsyncHttpClient mAsyncHttpClient;
	/**
	 * Set true at the end of every onResume and cleared just before this screen opens one of its
	 * own child screens. The next onResume can then tell a return from those screens (false) from
	 * any other return (true), and only the latter triggers a server status check.
	 */
	private boolean			m_bHomeKeyDown;					// Home key down variable
	/**
	 * procPlay and procGotoTheAftereffect run mergeClips only while this is false, and both set it
	 * true afterwards.
	 */
	private boolean 		m_bMerged;						// Whether the recorded clips have been merged

	/**
	 * Full movie length, read from the preference RECORD_DURATION with a default of 600.
	 * procDisplayPlayTime shows it divided by 100, and segment percentages and the time left are
	 * computed against it.
	 */
	private int 			m_nSettingPlayTime;				// A total play time
	private int				m_iRecordstate;					// The recording status values(STATE_RECORD_IDLE,STATE_RECORD_PLAY,STATE_RECORD_PAUSE)
	/**
	 * Guards procFilterControlSeekBarChanged while procSetFilter changes the seek bar max, because
	 * setMax can clamp the progress and fire onProgressChanged.
	 */
	private boolean 		m_bSeekBarRangeChanged;			// Has been reset on the seek bar yes(true)/no(false)
	/**
	 * Set true only by the after-effect worker thread once it has launched that screen. onStop
	 * then shows the delete icon again and enables play.
	 */
	private boolean 		m_bGoAfterEffect;				// Whether the after effect screen has been opened
	private boolean 		m_bPlaying;						// Play state variable
	private boolean			m_bShowFilterCtrlView;			// Filter control view display variable

	/**
	 * Runs on the main thread so the camera broadcast receivers can change the record button.
	 * MESSAGE_CAMERA_START enables the button and any other message disables it.
	 */
	private Handler			m_recordBtnHandler			= new Handler()
														{
															@Override
															public void handleMessage(Message msg)
															{
																if (m_ivRecord != null)
																	if (msg.what == Constant.MESSAGE_CAMERA_START)
																		Util.setEnableState(m_ivRecord, true);
																	else
																		Util.setEnableState(m_ivRecord, false);
															}
														};

	/**
	 * Registered in procInitial and unregistered in onDestroy; forwards the camera.start broadcast
	 * to m_recordBtnHandler.
	 */
	private BroadcastReceiver	m_cameraStartBroadCastReceiver	= new BroadcastReceiver()
																{
																	@Override
																	public void onReceive(Context context, Intent intent)
																	{
																		if (intent.getAction().equals("camera.start"))
																			m_recordBtnHandler.sendEmptyMessage(Constant.MESSAGE_CAMERA_START);
																	}
																};

	/**
	 * Counterpart of the start receiver: forwards camera.stop, which leaves the record button
	 * disabled.
	 */
	private BroadcastReceiver	m_cameraStopBroadCastReceiver	= new BroadcastReceiver()
																{
																	@Override
																	public void onReceive(Context context, Intent intent)
																	{
																		if (intent.getAction().equals("camera.stop"))
																			m_recordBtnHandler.sendEmptyMessage(Constant.MESSAGE_CAMERA_STOP);
																	}
																};
    /**
     * Sends this screen's tracking event off the main thread, then loads the layout and makes this
     * activity the polling manager's message listener. It then runs procInitial, which registers
     * the receivers and builds the widgets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... voids)
            {
                Util.track(adTrackId);
                return null;
            }
        }.execute();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make);

        m_viewNotification = (NotificationView)findViewById(R.id.view_notification);

        ClaPollingManager.getInstance().setOnNewMessageListener(this);

        procInitial();

    }

    /**
     * Unregisters both camera receivers from procInitial and drops the widget references. The
     * shared progressItemsList is emptied so the next visit starts with no segments, and pending
     * preview restarts are removed from m_handlerInitPreview.
     */
    @Override
	protected void onDestroy()
	{
		super.onDestroy();

		unregisterReceiver(m_cameraStartBroadCastReceiver);
		unregisterReceiver(m_cameraStopBroadCastReceiver);

        m_prefMgr = null;

		m_seekbarFilter = null;
		m_seekbarZoom = null;

		m_viewCamera = null;
		m_vPreview = null;
		m_recMosaicFilter = null;
		m_flyCamera = null;
		m_llyFilterControl = null;
        m_llyFilters = null;
		m_llyCamera = null;

		m_tvPlayTime = null;
		m_tvFilterIntenseValue = null;

		m_videoView = null;
		m_ivNext = null;
		m_ivDelete = null;
		m_ivTime = null;
		m_ivCamera = null;
		m_ivRoll = null;
		m_ivAlpha = null;
		m_vFocusIndicator = null;
        m_viewNotification = null;

        m_arrFilterViews = null;

		AppData.getInstance().progressItemsList.clear();

        m_handlerInitPreview.removeMessages(0);

        System.gc();
	}

	/**
	 * The order of these calls matters. General variables, including m_nSettingPlayTime and
	 * m_recMosaicFilter, must exist before procInitWidget and procSetTime use them. The thumbnails
	 * must be built before procSetUncheckFilter and procSetFilter touch m_arrFilterViews. The
	 * camera view is still null at this point, so procSetFilter only updates the UI; the camera
	 * views come later from m_handlerInitWidget.
	 */
	private void procInitial()
	{
		// register the camera start/stop receivers
		IntentFilter w_IntentFilter1 = new IntentFilter();
		w_IntentFilter1.addAction("camera.start");
		registerReceiver(m_cameraStartBroadCastReceiver, w_IntentFilter1);

		IntentFilter w_IntentFilter2 = new IntentFilter();
		w_IntentFilter2.addAction("camera.stop");
		registerReceiver(m_cameraStopBroadCastReceiver, w_IntentFilter2);

        //get shared preferences manager
        procInitGeneralVariables();
        procInitWidgetVariables();
        // create the filter buttons
        procInitFilterObject();

        //set listener
        procInitWidget();

        //set interface's font size
        procSetFontSize();

        //Some interface settings by variable
        procChangeCamera(m_bFrontCamera);
        procChangeSymmetry(m_bSymmetry);
        procSetTime(m_nSettingPlayTime);
        procSetUncheckFilter();
        procSetFilter(FINAL_TAG_ORIGIN_FILTER);


        showSpinCursor();
        m_handlerInitWidget.sendEmptyMessageDelayed(0, FINAL_INIT_DELAY_TIME);
	}
	private void procInitGeneralVariables()
	{
        m_bFlashOn = false;
        mAsyncHttpClient = null;
        m_bHomeKeyDown = false;
        m_bHscrollEnable = true;
        m_iFilterNumber = FINAL_TAG_ORIGIN_FILTER;
        m_nGetValidEffectListCount = 0;
        m_strChattingRoomID ="";

        // from_idx defaults to -1. The value 2 is the only one the code acts on: back and next
        // then carry the chat room extras along.
        m_iFromIdx =    getIntent().getIntExtra("from_idx", -1);
        //Gets the group ID from the chatting room from chatting room screen
        m_strChattingRoomID = getIntent().getStringExtra("chatroom_id");
        //Get chatroom title from chat room screen
        m_strChatRoomTitle = getIntent().getStringExtra("chat_title");
        //Get participants' hids information from chat room screen
        m_strChatRoomMemHids = getIntent().getStringExtra("chattingroom_hids");

        m_bFrontCamera = false;
		m_bSymmetry = false;
        m_bMerged = false;
        m_bSeekBarRangeChanged = false;
        m_bGoAfterEffect = false;
        m_bPlaying = false;
		m_bShowFilterCtrlView = false;

        m_prefMgr = new SharedPreferencesMgr(this);
        // The saved play time persists between visits; onActivityResult rewrites it when the play
        // time screen returns a new value.
        m_nSettingPlayTime = m_prefMgr.getIntData("RECORD_DURATION", 600);

        m_iRecordstate = FINAL_STATE_RECORD_IDLE;

		// The Rectangle gets the screen width / 120 as its width argument, using integer division,
		// so 1080 pixels gives 9.
		int w_rectangleWidth = getResources().getDisplayMetrics().widthPixels / 120;
		m_recMosaicFilter = new Rectangle(this, w_rectangleWidth);

        // Starts each visit with an empty shared segment list, which the movie bar draws.
        AppData.getInstance().progressItemsList.clear();
	}

	private void procInitWidgetVariables()
	{
		m_llyCamera = (LinearLayout) findViewById(R.id.lly_make_camera);
		m_flyCamera = (FrameLayout) findViewById(R.id.fly_make_camera);
		m_tvTitle = (TextView) findViewById(R.id.tv_make_title);
		m_tvPlayTime = (TextView) findViewById(R.id.tv_make_time);
		m_tvPlayTime0 = (TextView) findViewById(R.id.tv_make_time0);
		m_ivFlash = (ImageView) findViewById(R.id.iv_make_menu_flash);
		m_ivFlip = (ImageView) findViewById(R.id.iv_make_menu_flip);
		m_ivPlay = (ImageView) findViewById(R.id.iv_make_play);
		m_ivRoll = (ImageView) findViewById(R.id.iv_make_roll);
		m_ivTime = (ImageView) findViewById(R.id.iv_make_menu_time);
		m_ivCamera = (ImageView) findViewById(R.id.iv_make_menu_camera);
		m_ivFilter = (ImageView) findViewById(R.id.iv_make_menu_filter);
		m_ivBack = (ImageView) findViewById(R.id.iv_make_back);
		m_ivNext = (ImageView) findViewById(R.id.iv_make_next);
		m_ivDelete = (ImageView) findViewById(R.id.iv_make_del);
		m_ivAlpha = (ImageView) findViewById(R.id.iv_make_alpha);
		m_timeBar = (MovieBar) findViewById(R.id.seekbar_make_top);

		m_seekbarZoom = (CustomSeekBar) findViewById(R.id.seekbar_make_zoom);
		m_seekbarFilter = (CustomSeekBar) findViewById(R.id.seekbar_make_filter);

		m_btnFilterSwitchLeft = (Button) findViewById(R.id.btn_make_filterswitch_left);
		m_btnFilterSwitchRight = (Button) findViewById(R.id.btn_make_filterswitch_right);
		m_ivFilterControlBack = (ImageView) findViewById(R.id.iv_make_filter_control_background);
		m_tvFilterIntenseValue = (TextView) findViewById(R.id.tv_make_filter_intense_value);

		m_llyFilterControl = (LinearLayout) findViewById(R.id.lly_make_filter_control);

		m_ivRecord = (ImageView) findViewById(R.id.iv_make_record);
		// The record button stays disabled until the camera.start broadcast arrives through
		// m_recordBtnHandler.
		Util.setEnableState(m_ivRecord, false);

		m_videoView = (VideoView) findViewById(R.id.videoview_make);

        m_llyFilters = (LinearLayout)findViewById(R.id.lly_make_filters);
        m_hsvFilters = (HorizontalScrollView)findViewById(R.id.hsv_make_filters);
        // Returning true consumes the touch, so the filter strip cannot scroll while
        // m_bHscrollEnable is false; setFilterBtnState clears that flag during recording.
        m_hsvFilters.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return !m_bHscrollEnable;
            }
        });
	}

    private void procInitFilterObject()
    {
        m_arrFilterViews = new ArrayList<CircleButtonView>();

        for(int i = 0 ; i < FINAL_FILTER_THUMBNAIL_IDS.length ; i ++)
        {
            // Scales the 125-unit design width to the screen. A width of 640 gives 125, and 1080
            // gives 1080 * 125 / 640 = 210 after integer division.
            int w_nFilterWidth = Constant.SCREENWIDTH * FINAL_FILTER_VIEW_WIDTH_WEIGHT / 640;
            CircleButtonView w_cbwFilter = new CircleButtonView(this);
            w_cbwFilter.setThumbNailResource(FINAL_FILTER_THUMBNAIL_IDS[i]);
            // The tag is the filter index. onClick treats any tagged view as a filter pick and
            // passes this value to procSetFilter.
            w_cbwFilter.setTag(i);
            w_cbwFilter.setCheck(false);
            w_cbwFilter.setOnClickListener(this);

            FrameLayout.LayoutParams w_filterThumbParams = new FrameLayout.LayoutParams(w_nFilterWidth, FrameLayout.LayoutParams.MATCH_PARENT);

            m_llyFilters.addView(w_cbwFilter ,w_filterThumbParams);
            m_arrFilterViews.add(w_cbwFilter);
        }
    }

	private void procInitWidget()
	{
		// Any touch on the camera area hides the filter control panel, and the listener returns
		// false so the event still reaches the view.
		m_llyCamera.setOnTouchListener(m_listenerCameraTouch);
		m_ivDelete.setOnLongClickListener(m_listenerLongClick);

		m_ivFilter.setOnTouchListener(Util.touchListener);
		m_ivBack.setOnTouchListener(Util.touchListener);
		m_ivCamera.setOnTouchListener(Util.touchListener);
		m_ivDelete.setOnTouchListener(Util.touchListener);
		m_ivFlash.setOnTouchListener(Util.touchListener);
		m_ivFlip.setOnTouchListener(Util.touchListener);
		m_ivNext.setOnTouchListener(Util.touchListener);
		m_ivTime.setOnTouchListener(Util.touchListener);
		m_ivPlay.setOnTouchListener(Util.touchListener);
		m_ivRoll.setOnTouchListener(Util.touchListener);

		m_seekbarZoom.setOnSeekBarChangeListener(m_listenerZoomSeekBarChange);
		m_seekbarFilter.setOnSeekBarChangeListener(m_listenerFilterIntenseSeekBarChange);

		m_videoView.setOnCompletionListener(m_listenerVideoView);

		m_seekbarFilter.setOnTouchListener(m_listenerFilterIntenseSeekBarTouch);

		// Play, delete and next start off because no segments exist yet; procRecord,
		// procDeleteVideo and the import handlers turn them on and off as clips come and go.
		Util.setEnableState(m_ivPlay, false);
		m_ivDelete.setVisibility(View.INVISIBLE);
		Util.setEnableState(m_ivNext, false);

		m_timeBar.updateMovieBar(AppData.getInstance().progressItemsList);
		m_timeBar.setPlayTime(m_nSettingPlayTime);
	}

	/**
	 * Views are added in stacking order: camera, effect preview, focus indicator, then the mosaic
	 * rectangle on top. If a constructor throws, the error is printed and the later camera views
	 * are skipped, but the rectangle is still added. m_viewCamera stays null only when its own
	 * constructor threw, which the callers check.
	 */
	private void procInitCameraWidget()
	{
		try
		{
			m_viewCamera = new CameraView(this, null, m_hRefreshPreview);
			m_flyCamera.addView(m_viewCamera);

			m_vPreview = new BuzzPopCameraPreview(this, null);
			// Links the effect preview to the camera view before the preview is added above it.
			m_viewCamera.setSpecialCameraPreview(m_vPreview);
			m_flyCamera.addView(m_vPreview);

			m_vFocusIndicator = new FocusIndicatorView(this, null);
			m_vFocusIndicator.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			m_vFocusIndicator.clear();
			m_viewCamera.setFocusIndicator(m_vFocusIndicator);
			m_flyCamera.addView(m_vFocusIndicator);
		}
		catch(Exception e)
        {
            e.printStackTrace();
        }
        m_flyCamera.addView(m_recMosaicFilter);

		m_recMosaicFilter.invalidate();
		// The rectangle starts hidden; onMosaicRectangleChange or the right mosaic switch makes it
		// visible.
		m_recMosaicFilter.setVisibility(View.INVISIBLE);
	}

	private void procSetFontSize()
	{
		Util.setFontSize(m_tvTitle, 8.0f);
		Util.setFontSize(m_tvFilterIntenseValue, 5.0f);
		Util.setFontSize(m_tvPlayTime, 5.0f);
		Util.setFontSize(m_tvPlayTime0, 5.0f);
	}

    /**
     * Second setup stage, run FINAL_INIT_DELAY_TIME after procInitial. It builds the camera views
     * and sets the flash and camera switch icons only if the camera view exists. It also clears
     * leftover temp video files, hides the spinner and sets a default mosaic area. onStop removes
     * a still pending message so this does not run after the screen stops.
     */
    Handler m_handlerInitWidget    = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {   procInitCameraWidget();
            if (m_viewCamera != null)
            {
                procFlashVisibleState();
                procChangeCameraVisibleState();
            }
            procInitVideoFolder();
            hideSpinCursor();
            procSetDefaultMosaicArea();
        }
    };

    private View.OnTouchListener m_listenerCameraTouch = new View.OnTouchListener()
    {

        @Override
        public boolean onTouch(View arg0, MotionEvent arg1)
        {
            procShowFilterControlView(false);
            // Returning false lets the touch event pass on
            return false;
        }
    };

    /**
     * A long press on the delete icon asks for confirmation. Only if the dialog reports OK when it
     * is dismissed does initRecordData delete every segment. The method returns false, so the long
     * press is not reported as consumed.
     */
    private View.OnLongClickListener	m_listenerLongClick	= new View.OnLongClickListener()
															{
																@Override
																public boolean onLongClick(View v)
																{
																	if (v.getId() == R.id.iv_make_del)
																	{
																		String w_strDlgTitle = getResources().getString(R.string.MESSAGE_TITLE);
																		String w_strDlgMsg = getResources().getString(R.string.MESSAGE_DELETE_ALL_CLIPS);
																		final ConfirmDialog w_dlgConfirmDelAllClips = new ConfirmDialog(MakeActivity.this, w_strDlgTitle, w_strDlgMsg);
																		w_dlgConfirmDelAllClips.setOnDismissListener(new DialogInterface.OnDismissListener()
																		{
																			@Override
																			public void onDismiss(DialogInterface dialog)
																			{
																				if (w_dlgConfirmDelAllClips.isOk())
																				{
																					initRecordData();
																				}
																			}
																		});

																		w_dlgConfirmDelAllClips.show();
																	}
																	return false;
																}
															};

    /**
     * Every progress change, whether it comes from the user, setProgress or a clamp from setMax,
     * goes to procFilterControlSeekBarChanged.
     */
    private SeekBar.OnSeekBarChangeListener	m_listenerFilterIntenseSeekBarChange	= new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            procFilterControlSeekBarChanged(seekBar.getProgress());
        }
    };

    private View.OnTouchListener					m_listenerFilterIntenseSeekBarTouch	= new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View arg0, MotionEvent arg1)
        {
            return false;
        }
    };

    private SeekBar.OnSeekBarChangeListener	m_listenerZoomSeekBarChange			= new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // Progress is divided by 10 with integer division before it reaches the camera, so
            // progress 57 gives zoom 5.
            m_viewCamera.setZoom(progress / 10);
        }

    };

    /**
     * When playback ends, the movie bar thumb is hidden and next is enabled once the bar is at
     * least 99.5 percent full. The video view is then swapped back for the live camera and
     * preview, and the delete icon returns.
     */
    private MediaPlayer.OnCompletionListener					m_listenerVideoView					= new MediaPlayer.OnCompletionListener()
    {

        @Override
        public void onCompletion(MediaPlayer mp)
        {
            m_timeBar.procShowThumb(false);
            m_bPlaying = false;
            if (m_timeBar.getTotalPercentage() >= 99.5f)
            {
                Util.setEnableState(m_ivNext, true);
            }
            m_viewCamera.setVisibility(View.VISIBLE);
            m_vPreview.setVisibility(View.VISIBLE);

            m_videoView.setVisibility(View.INVISIBLE);
            m_ivDelete.setVisibility(View.VISIBLE);
            if (m_viewCamera != null)
                m_viewCamera.startPreview();
        };
    };

    /**
     * The segment count is read once before the loop because each procDeleteVideo call removes one
     * segment. Afterwards the temp folder is emptied.
     */
    private void initRecordData()
    {
        int maxStep = m_timeBar.getData().size();
        for (int i = 0; i < maxStep; i++)
            procDeleteVideo();

        procInitVideoFolder();
    }

    /**
     * Deletes only the direct entries of the temp directory and ignores the delete results. A
     * missing directory or an empty listing does nothing.
     */
    private void procInitVideoFolder()
    {
        File w_fTempVideoDirectory = new File(Constant.FILE_TEMP_DIRECTORY);

        if (w_fTempVideoDirectory != null && w_fTempVideoDirectory.exists())
        {
            File w_arrTempFiles[] = w_fTempVideoDirectory.listFiles();

            if (w_arrTempFiles != null && w_arrTempFiles.length != 0)
            {
                for (File f : w_arrTempFiles)
                    f.delete();
            }
        }
    }

    /**
     * Shows the flash icon only when the camera now in use reports flash support.
     */
    private void procFlashVisibleState()
    {
        if (m_viewCamera.enableFlash())
            m_ivFlash.setVisibility(View.VISIBLE);
        else
            m_ivFlash.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the camera switch icon when the camera view reports that switching is not possible.
     */
    private void procChangeCameraVisibleState()
    {
        if (m_viewCamera.enableChangeCamera())
            m_ivCamera.setVisibility(View.VISIBLE);
        else
            m_ivCamera.setVisibility(View.INVISIBLE);
    }

    /**
     * Ignores changes while procSetFilter is resizing the bar. For slow/fast, the progress is an
     * index into the speed array: progress 3 gives 0.5, so the movie bar runs at 0.5 and the label
     * shows 1/2. Reverse ignores the bar, and every other filter passes the progress on as
     * intensity.
     */
    private void procFilterControlSeekBarChanged(final int paramProgress)
    {
        if (m_bSeekBarRangeChanged == true)
            return;

        switch(m_iFilterNumber)
        {
            case FINAL_TAG_SLOW_FILTER:
                float value = FINAL_ARRAY_RVERSER_AND_SLOW_VALUES[paramProgress];

                m_timeBar.setSpeed(value);
                m_viewCamera.setIntense(paramProgress);
                m_tvFilterIntenseValue.setText((procGetSlowFilterIntenseValString(value)));
                break;
            case FINAL_TAG_REVERSE_FILTER:
                break;

            default:
                m_viewCamera.setIntense(paramProgress);
                break;
        }

    }

    /**
     * Factors of 1 or more print as whole numbers and smaller ones as 1/n. For example, 4.0 gives
     * 4, and 0.125 gives 1/8 because 1.0 / 0.125 = 8.
     */
    private String procGetSlowFilterIntenseValString(float value)
    {
        String w_strValue;

        if (value >= 1.0f)
        {
            w_strValue = (int) value + "";
        } else
        {
            w_strValue = "1/" + (int) (1.0 / value);
        }

        return w_strValue;
    }

    private void procSetUncheckFilter()
    {
        for(int i = 0 ; i < m_arrFilterViews.size() ; i ++)
            m_arrFilterViews.get(i).setCheck(false);

    }

    /**
     * Records the requested state, and when showing, picks a background and a height weight for
     * the current filter. Chaplin, mosaic and slow/fast keep the switch buttons and weight 152.
     * Sepia and soft focus hide them and use 94. Original and reverse recurse with false, so the
     * panel stays hidden. Only slow/fast shows the value label.
     */
    private void procShowFilterControlView(boolean showView)
    {
        m_bShowFilterCtrlView = showView;

        if (!showView)
        {
            m_llyFilterControl.setVisibility(View.INVISIBLE);
            return;
        }
        int w_nFilterCtrlViewHWeight = FINAL_FILTER_CONTROLVIEW_H_WEIGHT2;
        m_llyFilterControl.setVisibility(View.VISIBLE);
        m_btnFilterSwitchLeft.setVisibility(View.VISIBLE);
        m_btnFilterSwitchRight.setVisibility(View.VISIBLE);
        m_tvFilterIntenseValue.setVisibility(View.INVISIBLE);

        switch (m_iFilterNumber)
        {
            case FINAL_TAG_ORIGIN_FILTER:
            case FINAL_TAG_REVERSE_FILTER:
                procShowFilterControlView(false);
                break;
            case FINAL_TAG_CHAPLIN_FILTER:
                m_ivFilterControlBack.setImageResource(R.drawable.make_base_filter_chaplin1);
                break;
            case FINAL_TAG_MOSAIC_FILTER:
                m_ivFilterControlBack.setImageResource(R.drawable.make_base_filter_mosaic2);
                break;
            case FINAL_TAG_SLOW_FILTER:
                m_ivFilterControlBack.setImageResource(R.drawable.make_base_filter_slow_fast1);
                m_tvFilterIntenseValue.setVisibility(View.VISIBLE);
                break;
            default:
                m_ivFilterControlBack.setImageResource(R.drawable.make_base_filter);
                m_btnFilterSwitchLeft.setVisibility(View.INVISIBLE);
                m_btnFilterSwitchRight.setVisibility(View.INVISIBLE);
                w_nFilterCtrlViewHWeight = FINAL_FILTER_CONTROLVIEW_H_WEIGHT1;
                break;
        }
        // The weight is written after the switch in every case where the panel is shown, including
        // original and reverse after their recursive hide.
        LinearLayout.LayoutParams w_paramsFilterCtrlView = (LinearLayout.LayoutParams)m_ivFilterControlBack.getLayoutParams();
        w_paramsFilterCtrlView.weight = w_nFilterCtrlViewHWeight;

        m_ivFilterControlBack.setLayoutParams(w_paramsFilterCtrlView);
    }

    /**
     * Left sets mode 1 and right sets mode 0 through SetParam for whatever filter is active, and
     * for chaplin and slow/fast only the background art changes. For mosaic, left applies the
     * effect to the whole frame and hides the rectangle, while right shows the rectangle and
     * limits the effect to it.
     */
    private void procFilterControlSwitch(final boolean leftBtnClicked)
    {
        if (leftBtnClicked)
        {
            switch (m_iFilterNumber)
            {
                case FINAL_TAG_CHAPLIN_FILTER:
                    m_ivFilterControlBack.setImageResource(R.drawable.make_base_filter_chaplin1);
                    break;

                case FINAL_TAG_MOSAIC_FILTER:
                    m_ivFilterControlBack.setImageResource(R.drawable.make_base_filter_mosaic1);
                    m_recMosaicFilter.setVisibility(View.INVISIBLE);
                    m_viewCamera.setMosaicTotalApply(true);
                    break;
                case FINAL_TAG_SLOW_FILTER:
                    m_ivFilterControlBack.setImageResource(R.drawable.make_base_filter_slow_fast1);
                    break;
            }
            m_viewCamera.SetParam(1);
        }
        else
        {
            switch (m_iFilterNumber)
            {
                case FINAL_TAG_CHAPLIN_FILTER:
                    m_ivFilterControlBack.setImageResource(R.drawable.make_base_filter_chaplin2);
                    break;
                case FINAL_TAG_MOSAIC_FILTER:
                    m_ivFilterControlBack.setImageResource(R.drawable.make_base_filter_mosaic2);
                    m_recMosaicFilter.setVisibility(View.VISIBLE);
                    m_viewCamera.setMosaicTotalApply(false);
                    break;
                case FINAL_TAG_SLOW_FILTER:
                    m_ivFilterControlBack.setImageResource(R.drawable.make_base_filter_slow_fast2);
                    break;

            }
            m_viewCamera.SetParam(0);
        }
    }

    /**
     * Updates the UI even when the camera view is not built yet. The filter menu icon is disabled
     * for original and reverse because they have no control panel.
     */
    private void procSetFilter(final int paramFilterTag)
    {
        m_iFilterNumber = paramFilterTag;

        if(m_iFilterNumber == FINAL_TAG_ORIGIN_FILTER || m_iFilterNumber == FINAL_TAG_REVERSE_FILTER)
            Util.setEnableState(m_ivFilter, false);
        else
            Util.setEnableState(m_ivFilter, true);

        // This guard brackets setMax so that a clamp of the progress does not push a stale value
        // into the camera.
        m_bSeekBarRangeChanged = true;
		m_recMosaicFilter.setVisibility(View.INVISIBLE);
        m_timeBar.setSpeed(1.0f);

        m_seekbarFilter.setMax(FINAL_MAX_DEFAULT);
        if (paramFilterTag == FINAL_TAG_SLOW_FILTER)
            m_seekbarFilter.setMax(FINAL_ARRAY_RVERSER_AND_SLOW_VALUES.length - 1);

        procSetUncheckFilter();
        // paramFilterTag must be 0..6 because it indexes the thumbnail list.
        m_arrFilterViews.get(paramFilterTag).setCheck(true);

        m_bSeekBarRangeChanged = false;

        // Set the current filter
        if (m_viewCamera != null)
        {
            int w_nRetValue = 0;

            // Camera filter codes differ from the thumbnail tags: tags 0 to 6 map to codes 0, 3,
            // 1, 4, 2, 6 and 7. Each call's return value is logged and then used as the seek bar
            // position.
            switch (paramFilterTag)
            {

                case FINAL_TAG_ORIGIN_FILTER:
                    w_nRetValue = m_viewCamera.setFilter(0);
                    BuzzPopApplication.sendEventLog("Original filter", "procSetFilter", "m_viewCamera.setFilter", (long)w_nRetValue);
                    break;
                case FINAL_TAG_CHAPLIN_FILTER: // Charlie Chaplin
                    w_nRetValue = m_viewCamera.setFilter(3);
                    // Chaplin and slow/fast start in mode 1, the same mode the left switch
                    // selects.
                    m_viewCamera.SetParam(1);
                    BuzzPopApplication.sendEventLog("Chaplin filter", "procSetFilter", "m_viewCamera.setFilter", (long)w_nRetValue);
                    break;

                case FINAL_TAG_SEPIA_FILTER: // Sepia
                    w_nRetValue = m_viewCamera.setFilter(1);
                    BuzzPopApplication.sendEventLog("Sepia filter", "procSetFilter", "m_viewCamera.setFilter", (long) w_nRetValue);
                    break;

                case FINAL_TAG_SOFT_FOCUS_FILTER: // SoftFocus
                    w_nRetValue = m_viewCamera.setFilter(4);
                    BuzzPopApplication.sendEventLog("SoftFocus filter", "procSetFilter", "m_viewCamera.setFilter", (long)w_nRetValue);
                    break;

                case FINAL_TAG_MOSAIC_FILTER: // Mosaic
                    m_viewCamera.endFocus();
                    w_nRetValue = m_viewCamera.setFilter(2);
                    m_viewCamera.setMosaicFilter();
                    BuzzPopApplication.sendEventLog("Mosaic filter", "procSetFilter", "m_viewCamera.setFilter", (long)w_nRetValue);
                    break;

                case FINAL_TAG_REVERSE_FILTER: // Reverse
                    w_nRetValue = m_viewCamera.setFilter(6);
                    BuzzPopApplication.sendEventLog("Reverse filter", "procSetFilter", "m_viewCamera.setFilter", (long)w_nRetValue);
                    break;

                case FINAL_TAG_SLOW_FILTER: // Slow
                    w_nRetValue = m_viewCamera.setFilter(7);
                    BuzzPopApplication.sendEventLog("SlowFast filter", "procSetFilter", "m_viewCamera.setFilter", (long)w_nRetValue);
                    m_viewCamera.SetParam(1);
                    break;
            }

            // The guard is already off, so this setProgress reaches
            // procFilterControlSeekBarChanged and applies the value to the camera. For slow/fast
            // the bar max is 5, so larger return values are clamped.
            m_seekbarFilter.setProgress(w_nRetValue);
            procShowFilterControlView(false);
        }
    }

    /**
     * Builds a default mosaic square centred at (W/2, W/2) with half side W/6, where W is
     * Constant.SCREENWIDTH. With W = 720 the square runs from 240,240 to 480,480.
     */
    private void procSetDefaultMosaicArea()
    {
        if (m_viewCamera != null)
        {
            int w_xCenter = Constant.SCREENWIDTH / 2;
            int w_yCenter = Constant.SCREENWIDTH / 2;
            int w_nRectSize = Constant.SCREENWIDTH / 6;

            int w_nRectLeft = w_xCenter - w_nRectSize;
            int w_nRectTop = w_yCenter - w_nRectSize;
            int w_nRectRight = w_xCenter + w_nRectSize;
            int w_nRectBottom = w_yCenter + w_nRectSize;

            m_viewCamera.setMosiacRect(new Rect(w_nRectLeft, w_nRectTop, w_nRectRight, w_nRectBottom));
        }
    }

    /**
     * Keeps the field, the movie bar and the label in step with one value.
     */
    private void procSetTime(final int paramPlayTime)
    {
        m_nSettingPlayTime = paramPlayTime;
        m_timeBar.procSetPlayTime(paramPlayTime);
        procDisplayPlayTime();
    }

    /**
     * Prints the whole part, a dot and a two-digit remainder: 600 gives 6.00 and 1205 gives 12.05.
     * The zero pad keeps 605 from showing as 6.5.
     */
    private void procDisplayPlayTime()
	{
		String w_strPlayTime = (m_nSettingPlayTime / 100) + ".";
		if (m_nSettingPlayTime % 100 < 10)
		{
			w_strPlayTime += "0";
		}
		w_strPlayTime += (m_nSettingPlayTime % 100);
		m_tvPlayTime.setText(w_strPlayTime);
	}

    /**
     * Called through onRecordFinish. It shows the overlay, stops recording and re-enables zoom,
     * then opens a dialog whose dismissal goes straight to procGotoTheAftereffect.
     */
    public void procFinishRecord()
    {        // Operations over
        m_ivAlpha.setVisibility(View.VISIBLE);
        m_viewCamera.stopRecord(true);
        setProgressBarState(true);

        MessageDialog dlgFinishRecord = new MessageDialog(MakeActivity.this, getResources().getString(R.string.MESSAGE_VIDEO_FINISHRECORD), null);
        dlgFinishRecord.show();
        dlgFinishRecord.setOnDismissListener(mFinishRecordDlgListener);
    }

    /**
     * Re-enables the controls when the movie bar reports that playback has finished. Roll stays
     * off once the bar is 100 percent full.
     */
    private void procFinishPlay()
    {        // Operations over
        Util.setEnableState(m_ivBack, true);
        Util.setEnableState(m_ivPlay, true);
        Util.setEnableState(m_ivRecord, true);
        if (m_timeBar.getTotalPercentage() < 100.0f)
            Util.setEnableState(m_ivRoll, true);
    }

    private void procSetCameraType()
    {
        m_bFrontCamera = !m_bFrontCamera;
        procChangeCamera(m_bFrontCamera);
    }

    private void procChangeCamera(final boolean paramCameraType)
    {
    }

    private void procSetSymmetryType()
    {
        m_bSymmetry = !m_bSymmetry;
        procChangeSymmetry(m_bSymmetry);
    }

    /**
     * Picks the flip icon for the new state: true shows flip1 and false shows flip2.
     */
    private void procChangeSymmetry(final boolean paramCameraType)
    {

        if (paramCameraType)
        {
            m_ivFlip.setImageResource(R.drawable.make_btn_menu_flip1);
        } else
        {
            m_ivFlip.setImageResource(R.drawable.make_btn_menu_flip2);
        }
    }

    private void procSetFlashType(final boolean flashstate)
    {
        m_bFlashOn = flashstate;
        if (m_bFlashOn)
            m_ivFlash.setImageResource(R.drawable.make_btn_menu_flash_on);
        else
            m_ivFlash.setImageResource(R.drawable.make_btn_menu_flash_off);
    }

    /**
     * Removes the last segment. It returns to idle, resets the buttons, drops the last movie bar
     * segment, deletes the temp and numbered clip files, and tells the camera to forget its last
     * clip. When no segments remain, delete and play are turned off and the play time can be
     * changed again.
     */
    private void procDeleteVideo()
    {
        m_ivAlpha.setVisibility(View.INVISIBLE);
        Util.setEnableState(m_ivNext, false);
        Util.setEnableState(m_ivRoll, true);
        Util.setEnableState(m_ivRecord, true);

        if(m_iFilterNumber == FINAL_TAG_ORIGIN_FILTER || m_iFilterNumber == FINAL_TAG_REVERSE_FILTER)
            Util.setEnableState(m_ivFilter, false);
        else
            Util.setEnableState(m_ivFilter, true);

        m_iRecordstate = FINAL_STATE_RECORD_IDLE;
        // deleteLastClipFile runs after procDeleteSegment and names its files from the size of
        // progressItemsList at that moment, so reordering these calls changes which numbered files
        // are removed.
        m_timeBar.procDeleteSegment();
        deleteLastClipFile();
        m_viewCamera.deleteLastClip();
        m_bMerged = false;
        if (AppData.getInstance().progressItemsList.size() == 0)
        {
            m_ivDelete.setVisibility(View.INVISIBLE);
            Util.setEnableState(m_ivPlay, false);
            Util.setEnableState(m_ivTime, true);
        }
        procSetDeleteBtnPosition();
    }

    /**
     * Plays the merged filtered movie from FILE_MOVIE_FILTER_PATH and hides the live camera views
     * so the video view is seen.
     */
    private void procStart()
    {
        String path = Constant.FILE_MOVIE_FILTER_PATH;
        m_videoView.setVideoPath(path);
        m_viewCamera.setVisibility(View.INVISIBLE);
        m_vPreview.setVisibility(View.INVISIBLE);

        m_videoView.start();
    }

    /**
     * Toggles playback. Starting shows the spinner and locks navigation and recording. A worker
     * thread stops the preview and merges the clips only while m_bMerged is false, then posts to
     * m_handlerVideoPlay, which starts the video on the main thread. Stopping pauses the video,
     * restores the UI and restarts the preview.
     */
    private void procPlay()
    {
        m_bPlaying = !m_bPlaying;
        if (m_bPlaying)
        {
            showSpinCursor();

            Util.setEnableState(m_ivBack, false);
            Util.setEnableState(m_ivNext, false);
            Util.setEnableState(m_ivRoll, false);
            Util.setEnableState(m_ivRecord, false);

            m_videoView.setVisibility(View.VISIBLE);

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (!m_bMerged)
                        {
                            m_viewCamera.stopPreview();
                            m_viewCamera.mergeClips();
                            m_bMerged = true;
                        }
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    m_handlerVideoPlay.sendEmptyMessage(0);
                }
            }).start();

        }
        else
        {
            Util.setEnableState(m_ivBack, true);
            Util.setEnableState(m_ivRoll, true);
            Util.setEnableState(m_ivRecord, true);
            m_videoView.pause();
            m_timeBar.procPlayStop();
            if (m_timeBar.getTotalPercentage() >= 99.5f)
            {
                Util.setEnableState(m_ivNext, true);
            }
            m_viewCamera.setVisibility(View.VISIBLE);
            m_vPreview.setVisibility(View.VISIBLE);

            m_videoView.setVisibility(View.INVISIBLE);

            if (m_viewCamera != null)
                m_viewCamera.startPreview();

            m_ivDelete.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the video only when the movie bar has segments. The bar's play progress and the
     * spinner hide happen in either case.
     */
    Handler m_handlerVideoPlay = new Handler()
    {
        public void handleMessage(Message msg)
        {
            m_recMosaicFilter.setVisibility(View.INVISIBLE);
            m_ivDelete.setVisibility(View.INVISIBLE);
            if(m_timeBar.getData().size() > 0)
            {
                procStart();
            }

            m_timeBar.procPlayStart();
            hideSpinCursor();
        }
    };

    /**
     * Subtracts every segment's percentage from 100, then scales what remains by the play time.
     */
    private int getTimeLeft()
    {
        float percentLeft = 100;
        for (int i = 0; i < m_timeBar.getData().size(); i++)
            percentLeft -= ((ProgressItem) m_timeBar.getData().get(i)).progressItemPercentage;

        // With 600 and 37.8% left the result is 600 * 37.8 / 100 = 226.8, rounded to 227.
        return Math.round(m_nSettingPlayTime * percentLeft / 100);
    }

    /**
     * Puts the UI into the paused-after-recording state at once. The merge, when needed, and the
     * launch of AfterEffectActivity with request code 409 run on a worker thread. The play time is
     * always passed, and the chat room extras only when from_idx is 2.
     */
    private void procGotoTheAftereffect()
    {
        if(m_viewCamera != null)
            m_viewCamera.stopPreview();

        showSpinCursor();

        Util.setEnableState(m_ivRoll, false);
        Util.setEnableState(m_ivTime, false);

        m_bGoAfterEffect = false;
        m_ivDelete.setVisibility(View.VISIBLE);

        Util.setEnableState(m_ivNext, true);
        Util.setEnableState(m_ivBack, true);
        Util.setEnableState(m_ivRecord, false);

        m_ivRecord.setImageResource(R.drawable.make_switch_btn_record_off);
        setFilterBtnState(true);
        setFunctionBtnState(true);

        procSetDeleteBtnPosition();

        m_iRecordstate = FINAL_STATE_RECORD_IDLE;

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (!m_bMerged)
                    {
                        m_viewCamera.mergeClips();
                        m_bMerged = true;
                    }
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                // Marks the hand-off so that onStop keeps the delete and play controls usable.
                m_bGoAfterEffect = true;
                m_bHomeKeyDown = false;

                Intent intent = new Intent(MakeActivity.this, AfterEffectActivity.class);
                if(m_iFromIdx == 2){
                    intent.putExtra("from_idx", m_iFromIdx);
                    intent.putExtra("chatroom_id", m_strChattingRoomID);
                    intent.putExtra("chat_title", m_strChatRoomTitle);
                    intent.putExtra("chattingroom_hids",m_strChatRoomMemHids);
                }
                intent.putExtra("playtime", m_nSettingPlayTime);
                startActivityForResult(intent, 409);
                hideSpinCursor();
            }
        }).start();
    }

    /**
     * When the screen was opened with from_idx 2, it reopens MessengerActivity with from_idx 8 and
     * the same chat extras. In every case this activity then finishes.
     */
    private void procPreviousScreen()
    {
        m_bHomeKeyDown = false;

        if (m_iFromIdx == 2)
        {
            Intent w_myIntent = new Intent(MakeActivity.this, MessengerActivity.class);
            w_myIntent.putExtra("from_idx", 8);
            w_myIntent.putExtra("chatroom_id", m_strChattingRoomID);
            w_myIntent.putExtra("chat_title", m_strChatRoomTitle);
            w_myIntent.putExtra("chattingroom_hids", m_strChatRoomMemHids);
            startActivity(w_myIntent);
        }

        MakeActivity.this.finish();
    }

    /**
     * Opens the play time screen with request code 400, which onActivityResult handles.
     */
    private void procGoToPlayTime()
    {
        m_bHomeKeyDown = false;
        m_bGoAfterEffect = false;

        startActivityForResult(new Intent(this, PlayTimeActivity.class), 400);
    }

	/**
	 * Tagged views are filter thumbnails and go to procSetFilter; every other view is dispatched
	 * by id. Several branches send a tracking event off the main thread before acting.
	 */
	@Override
	public void onClick(View v)
	{
		if (v.getTag() != null)
		{
			// Parsing the tag string works because procInitFilterObject stores int tags; a
			// non-numeric tag would throw NumberFormatException.
			int tag = Integer.parseInt(v.getTag().toString());
			procSetFilter(tag);
			return;
		}

		switch (v.getId())
		{
            case R.id.iv_make_back:
                procPreviousScreen();
                break;

            case R.id.iv_make_next:
                procGotoTheAftereffect();
                break;

            case R.id.btn_make_filterswitch_left:
                procFilterControlSwitch(true);
                break;
            case R.id.btn_make_filterswitch_right:
                procFilterControlSwitch(false);
                break;

            case R.id.iv_make_menu_filter:
                new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    protected Void doInBackground(Void... voids)
                    {
                        Util.track("381");
                        return null;
                    }
                }.execute();

                procShowFilterControlView(!m_bShowFilterCtrlView);
                break;

            case R.id.iv_make_menu_flash:
                new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    protected Void doInBackground(Void... voids)
                    {
                        Util.track("372");
                        return null;
                    }
                }.execute();

                procSetFlashType(!m_bFlashOn);
                m_viewCamera.changeFlashMode();
                break;

            case R.id.iv_make_menu_camera:
                new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    protected Void doInBackground(Void... voids)
                    {
                        Util.track("371");
                        return null;
                    }
                }.execute();

                // Flash visibility is checked again after rotating because enableFlash is asked of
                // the camera now in use.
                procSetCameraType();
                m_viewCamera.rotateCamera();
                procFlashVisibleState();

                break;

            case R.id.iv_make_menu_flip:
                new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    protected Void doInBackground(Void... voids)
                    {
                        Util.track("374");
                        return null;
                    }
                }.execute();

                procSetSymmetryType();
                m_viewCamera.flipCamera();
                break;

            case R.id.iv_make_menu_time:
                procGoToPlayTime();
                break;

            case R.id.iv_make_roll:
                procGoToRollActivity();
                break;

            case R.id.iv_make_record:
                new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    protected Void doInBackground(Void... voids)
                    {
                        Util.track("383");
                        return null;
                    }
                }.execute();

                procRecord();
                break;

            case R.id.iv_make_play:
                procPlay();
                break;

            case R.id.iv_make_del:
                procDeleteVideo();
                break;
		}
	}

    /**
     * Handles the three screens this activity starts: 400 for play time, 409 for after-effect and
     * 401 for roll. The delete button is repositioned after any result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
	{
		if (requestCode == 400 && data != null)
		{
			// A returned play time is saved to preferences and applied; if the extra is missing it
			// falls back to 600.
			int w_nRecordDuration = data.getIntExtra(getResources().getString(R.string.INTENT_INTEGER_PLAYTIME), 600);
            m_prefMgr.putIntData("RECORD_DURATION", w_nRecordDuration);

            procSetTime(w_nRecordDuration);
			m_ivDelete.setVisibility(View.INVISIBLE);
		}

        // Auto preview is turned off here. For result 505 with data, m_handlerInitPreview turns it
        // back on and restarts the preview after FINAL_PREVIEW_INIT_DELAY.
        if (requestCode == 409)
        {
            if (m_viewCamera != null)
                m_viewCamera.setAutoPreView(false);

            if (resultCode == 505 && data != null)
            {
                // Below 99.5 percent the movie can still be extended. Recording returns to idle,
                // the merge flag is cleared, and both camera clip counters are set to the current
                // segment count. Otherwise the finished overlay stays up.
                if(m_timeBar.getTotalPercentage() < 99.5f)
                {
                    m_ivAlpha.setVisibility(View.INVISIBLE);
                    m_timeBar.invalidate();

                    Util.setEnableState(m_ivNext, false);
                    Util.setEnableState(m_ivRoll, true);
                    Util.setEnableState(m_ivRecord, true);

                    m_iRecordstate = FINAL_STATE_RECORD_IDLE;
                    m_bMerged = false;

                    m_viewCamera.m_nClipCnt = AppData.getInstance().progressItemsList.size();
                    m_viewCamera.m_nMergedClipCnt = m_viewCamera.m_nClipCnt;
                    if (AppData.getInstance().progressItemsList.size() == 0)
                    {
                        m_ivDelete.setVisibility(View.INVISIBLE);
                        Util.setEnableState(m_ivPlay, false);
                        Util.setEnableState(m_ivTime, true);
                    }
                }
                else
                {
                    m_ivAlpha.setVisibility(View.VISIBLE);
                }
                m_handlerInitPreview.sendEmptyMessageDelayed(0, FINAL_PREVIEW_INIT_DELAY);
            }
        }

		if (requestCode == 401)
		{
			if (resultCode == 501)
			{
				if (data != null)
				{
					// Result 501 carries a gallery video path with start and end times, and 502
					// carries a picture path with an insert time. Play is enabled for either
					// result, even without data.
					String path = data.getStringExtra(getResources().getString(R.string.INTENT_STRING_CLIPPING_VIDEO_PATH));
					int start = data.getIntExtra(getResources().getString(R.string.INTENT_INT_CLIP_START_TIME), 0);
					int end = data.getIntExtra(getResources().getString(R.string.INTENT_INT_CLIP_END_TIME), 0);

					addNewVideoClip(path, start, end);
				}

				Util.setEnableState(m_ivPlay, true);
			}

			if (resultCode == 502)
			{
				if (data != null)
				{
					String path = data.getStringExtra(getResources().getString(R.string.INTENT_STRING_INSERTING_PICTURE_PATH));

					int insertTime = data.getIntExtra(getResources().getString(R.string.INTENT_INT_INSERT_TIME), 0);
					addNewPhotoClip(path, insertTime);
				}

				Util.setEnableState(m_ivPlay, true);
			}
		}

		procSetDeleteBtnPosition();
	}

    /**
     * Times are divided by 100.0 before reaching the camera: start 120 and end 420 become 1.2 and
     * 4.2. The movie bar receives 420 - 120 = 300, which with a play time of 600 adds 50 percent.
     * Auto preview stays off during the import until m_handlerUpdateTopSeekbar restores it.
     * Without a camera view the method only hides the spinner.
     */
    private void addNewVideoClip(final String path, final int start, final int end)
    {
        showSpinCursor();
        if (m_viewCamera != null)
        {
            m_viewCamera.setAutoPreView(false);
            Runnable run = new Runnable()
            {
                @Override
                public void run()
                {
                    m_bMerged = false;
                    m_viewCamera.addNewClipFromGalleryMov(path, (double) start / 100.0, (double) end / 100.0);
                    Message w_msgUpdateSeekbar = new Message();
                    w_msgUpdateSeekbar.arg1 = end - start;
                    m_handlerUpdateTopSeekbar.sendMessage(w_msgUpdateSeekbar);
                }
            };

            Thread w_thProcess = new Thread(run);
            w_thProcess.setName("Please wait...");
            w_thProcess.start();
        }
        else
            hideSpinCursor();
    }

    /**
     * Turns auto preview back on and restarts the preview when the camera view exists.
     */
    Handler m_handlerInitPreview    = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            if(m_viewCamera != null)
            {
                m_viewCamera.setAutoPreView(true);
                m_viewCamera.startPreview();
            }
        }
    };

    /**
     * The picture is decoded and cropped to a square of the screen width on the main thread; only
     * the camera insert runs on the worker. The movie bar then grows by insertTime against the
     * play time.
     */
    private void addNewPhotoClip(final String path, final int insertTime)
    {
        showSpinCursor();

        if (m_viewCamera != null)
            m_viewCamera.setAutoPreView(false);

        Bitmap tmp = BitmapFactory.decodeFile(path);
        int w_nCropSize = getResources().getDisplayMetrics().widthPixels;
        final Bitmap img = Util.getBitmap(tmp, w_nCropSize, w_nCropSize);
        Runnable run = new Runnable()
        {
            @Override
            public void run()
            {
                m_bMerged = false;
                m_viewCamera.addNewClipFromGalleryImg(img, (double) insertTime / 100.0);
                Message w_msgUpdateSeekbar = new Message();
                w_msgUpdateSeekbar.arg1 = insertTime;
                m_handlerUpdateTopSeekbar.sendMessage(w_msgUpdateSeekbar);
            }
        };

        Thread w_thProcess = new Thread(run);
        w_thProcess.setName("Please wait...");
        w_thProcess.start();
    }

    /**
     * Main-thread end of both imports: adds the new segment, restarts the preview, hides the
     * spinner and shows delete next to the bar. It returns early if onDestroy has already cleared
     * the views.
     */
    Handler m_handlerUpdateTopSeekbar = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if (m_viewCamera == null || m_ivDelete == null)
                return;
            procAddToMovieBar(msg.arg1);
            m_viewCamera.setAutoPreView(true);
            m_viewCamera.startPreview();
            hideSpinCursor();
            procSetDeleteBtnPosition();
            m_ivDelete.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Also sets m_bHscrollEnable so the filter strip stops scrolling along with the buttons. With
     * no thumbnails it changes nothing.
     */
    private void setFilterBtnState(final boolean bEnable)
    {
        if(m_arrFilterViews.size() == 0)
            return;

        m_bHscrollEnable = bEnable;
        for(CircleButtonView w_cbvFilter : m_arrFilterViews)
            Util.setEnableState(w_cbvFilter, bEnable);
    }

    private void setFunctionBtnState(final boolean bEnable)
    {
        Util.setEnableState(m_ivCamera, bEnable);
        Util.setEnableState(m_ivFlash, bEnable);
        Util.setEnableState(m_ivFlip, bEnable);
    }

    private void setProgressBarState(final boolean bEnable)
    {
        Util.setEnableState(m_seekbarZoom, bEnable);
    }

    /**
     * Places the delete icon at the end of the filled part of the bar. With SCREENWIDTH 640 the
     * margin is 23 and the width 45. At 50 percent full the left margin is (640 - 46) * 50 / 99.5
     * = 298, and the top margin is 45 / 3 = 15.
     */
    private void procSetDeleteBtnPosition()
    {
        int w_timebarMargin = Constant.SCREENWIDTH * FINAL_TIMEBAR_MARGIN_WEIGHT / 640;
        int w_iDeleteBtnWidth = Constant.SCREENWIDTH * FINAL_TIMEBAR_DELETE_BUTTON_WEIGHT / 640;

        int w_iDeleteBtnMarginLeft =
                (int)((Constant.SCREENWIDTH - w_timebarMargin * 2) * m_timeBar.getTotalPercentage() / 99.5f);

        LinearLayout.LayoutParams w_paramDeleteButton = (LinearLayout.LayoutParams)m_ivDelete.getLayoutParams();
        w_paramDeleteButton.leftMargin = w_iDeleteBtnMarginLeft;
        w_paramDeleteButton.width = w_iDeleteBtnWidth;
        w_paramDeleteButton.topMargin = w_iDeleteBtnWidth / 3;
        m_ivDelete.setLayoutParams(w_paramDeleteButton);
    }

    /**
     * Cycles through three states. Idle starts a new bar segment and paused resumes one; both
     * start camera recording and lock every control but the record button. Recording pauses: it
     * stops camera recording, unlocks the controls and moves the delete icon. m_bMerged is cleared
     * each time recording starts.
     */
    private void procRecord()
    {
        procShowFilterControlView(false);

        switch (m_iRecordstate)
        {
            case FINAL_STATE_RECORD_IDLE: // idle state -> recording
                m_iRecordstate = FINAL_STATE_RECORD_PLAY; // Video recording state

                m_ivRecord.setImageResource(R.drawable.make_switch_btn_record_on);
                m_timeBar.procRecordStart();
                m_bMerged = false;
                m_viewCamera.startRecord();

                m_ivDelete.setVisibility(View.INVISIBLE);
                Util.setEnableState(m_ivPlay, false);

                Util.setEnableState(m_ivBack, false);
                Util.setEnableState(m_ivRoll, false);
                // Only the idle branch disables the play time icon. Pause and resume leave it
                // alone, so it stays off until the last segment is deleted.
                Util.setEnableState(m_ivTime, false);
                Util.setEnableState(m_ivFilter, false);
                setFilterBtnState(false);
                setFunctionBtnState(false);
                setProgressBarState(false);
                break;

            case FINAL_STATE_RECORD_PLAY: // The state of the recording -> pause mode
                m_iRecordstate = FINAL_STATE_RECORD_PAUSE;// Video pause state

                m_ivRecord.setImageResource(R.drawable.make_switch_btn_record_off);
                m_timeBar.procRecordPause();

                m_ivDelete.setVisibility(View.VISIBLE);
                Util.setEnableState(m_ivBack, true);
                Util.setEnableState(m_ivRoll, true);
                Util.setEnableState(m_ivPlay, true);

                if(m_iFilterNumber == FINAL_TAG_ORIGIN_FILTER || m_iFilterNumber == FINAL_TAG_REVERSE_FILTER)
                    Util.setEnableState(m_ivFilter, false);
                else
                    Util.setEnableState(m_ivFilter, true);

                setFilterBtnState(true);
                setFunctionBtnState(true);
                setProgressBarState(true);

                m_viewCamera.stopRecord(true);

                procSetDeleteBtnPosition();
                break;

            case FINAL_STATE_RECORD_PAUSE: // The state of pause -> recording
                m_iRecordstate = FINAL_STATE_RECORD_PLAY;// Video recording state

                m_ivRecord.setImageResource(R.drawable.make_switch_btn_record_on);
                m_timeBar.procRecordResume();
                m_bMerged = false;
                m_viewCamera.startRecord();

                m_ivDelete.setVisibility(View.INVISIBLE);
                Util.setEnableState(m_ivPlay, false);

                Util.setEnableState(m_ivBack, false);
                Util.setEnableState(m_ivRoll, false);
                Util.setEnableState(m_ivFilter, false);

                setFilterBtnState(false);
                setFunctionBtnState(false);
                setProgressBarState(false);

                break;
            default:
                break;
        }
    }

    /**
     * Converts a length into a percentage of the play time: 150 with a play time of 600 gives 25
     * percent.
     */
    private void procAddToMovieBar(final int paramMiliTime)
    {
        float percent = (float) paramMiliTime / (float) m_nSettingPlayTime * 100.0f;

        m_timeBar.procAddProgressItem(percent);
    }

    /**
     * Passes the remaining length from getTimeLeft to the roll screen under request code 401.
     */
    private void procGoToRollActivity()
    {
        m_bHomeKeyDown = false;
        m_bGoAfterEffect = false;

        Intent intent = new Intent(this, RollActivity.class);
        intent.putExtra(getResources().getString(R.string.INTENT_INT_TIME_LEFT), getTimeLeft());
        startActivityForResult(intent, 401);
    }

    // Restarts the camera preview
    public Handler m_hRefreshPreview = new Handler()
    {
        public void handleMessage(android.os.Message msg)
        {
            if (m_viewCamera != null)
            {
                m_viewCamera.stopPreview();
                m_viewCamera.startPreview();
            }
        };
    };

    /**
     * Refreshes the movie bar from the shared list first. If the flag from the previous resume is
     * still set, the return did not come through one of this screen's own launches, so a server
     * status check is requested. Otherwise polling is reinitialised with this activity as the
     * listener.
     */
    @Override
	protected void onResume()
	{
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... voids)
            {
                Util.track(adTrackId);
                return null;
            }
        }.execute();

        m_timeBar.updateMovieBar(AppData.getInstance().progressItemsList);

		super.onResume();

        if (m_bHomeKeyDown)
            procRequestForCheckServerStatus();
        else
        {
            ClaPollingManager.getInstance().init(this);
            ClaPollingManager.getInstance().setOnNewMessageListener(this);
        }

        m_bHomeKeyDown = true;
    }

	/**
	 * Leaving mid-recording pauses it through procRecord, moving it from recording to paused, and
	 * active playback is stopped by toggling procPlay. Any pending setup message is dropped.
	 */
	@Override
	protected void onStop()
	{
		if (m_iRecordstate == FINAL_STATE_RECORD_PLAY)
			procRecord();
		if (m_bPlaying)
			procPlay();

        m_handlerInitWidget.removeMessages(0);

        if (m_bGoAfterEffect)
		{
			m_ivDelete.setVisibility(View.VISIBLE);
			Util.setEnableState(m_ivPlay, true);
		}

		super.onStop();
	}

	/**
	 * Back only works while the back icon is enabled; recording and playback turn it off.
	 */
	@Override
	public void onBackPressed()
	{
		if (m_ivBack.isEnabled())
			procPreviousScreen();
	}
	
	private DialogInterface.OnDismissListener mFinishRecordDlgListener = new DialogInterface.OnDismissListener()
	{
		@Override
		public void onDismiss(DialogInterface arg0)
		{
			procGotoTheAftereffect();
		}
	};

	@Override
	public void onRecordFinish()
	{
		procFinishRecord();
	}

	@Override
	public void onPlayFinish()
	{
		procFinishPlay();
	}

	@Override
	public void onMiceRecordFinish() {
	}
	
	/**
	 * Mosaic area changes reported by the camera show the rectangle and redraw it at the new
	 * bounds.
	 */
	@Override
	public void onMosaicRectangleChange(int left, int top, int right, int bottom)
	{
		m_recMosaicFilter.setVisibility(View.VISIBLE);
		m_recMosaicFilter.Resize(left, top, right, bottom);
		m_recMosaicFilter.invalidate();
	}

	
	/**
	 * Removes a fixed set of seven temp files built from FILE_TEMP_PATH; missing files are
	 * skipped.
	 */
	private void deleteTempFiles()
	{
		String[] tmpFiles = {
				Constant.FILE_TEMP_PATH+".mp4",
				Constant.FILE_TEMP_PATH+"_.mp4",
				Constant.FILE_TEMP_PATH+"__.mp4",
				Constant.FILE_TEMP_PATH+".video",
				Constant.FILE_TEMP_PATH+".video.time",
				Constant.FILE_TEMP_PATH+".audio.0",
				Constant.FILE_TEMP_PATH+".audio.1"
			};

		for(int i=0; i<tmpFiles.length; i++)
		{
			File tmp = new File(tmpFiles[i]);
			if(tmp.exists())
				tmp.delete();
		}
	}
	
	/**
	 * The number in the clip file names is the current size of progressItemsList, so which files
	 * go depends on the list size when this runs.
	 */
	private void deleteLastClipFile()
	{
		deleteTempFiles();
		
		int lastClipCnt = AppData.getInstance().progressItemsList.size();
		
		String filePaths[] = { 
			Constant.FILE_MOVIE_CLIP_PATH+lastClipCnt+".mp4",
			Constant.FILE_MOVIE_FILTER_CLIP_PATH+lastClipCnt+".mp4",
			Constant.FILE_TEMP_DIRECTORY+File.separator+"Audio"+lastClipCnt+".3gp",
		};
		for(int i=0; i<filePaths.length; i++)
		{
			File file = new File(filePaths[i]);
			if(file.exists())
				file.delete();
		}
	}

    /**
     * Shows incoming poll messages in the notification banner, unless onDestroy has already
     * released the view.
     */
    @Override
    public void onNewMessage(String type, String subject, String content, String info, String userId)
    {
        if (m_viewNotification != null)
        {
            m_viewNotification.setContent(content);
            m_viewNotification.setSubject(subject);
            m_viewNotification.notifyMessage();
        }
    }

    /**
     * Sends the request only when HttpRequestConnection accepts this activity as both context and
     * response listener; the reply arrives in onParseResponse.
     */
    private void procRequestForCheckServerStatus()
    {
        if (HttpRequestConnection.getInstance().init(this, this))
            HttpRequestConnection.getInstance().requestForCheckServerStatus();
    }

    // Closes all activities and starts again from the home screen
	private void restartApp()
	{
	 	AppActivityManager.getInstance().finishAllActivity();
	  	Intent intent = new Intent(this, HomeActivity.class);
	    startActivity(intent);
	    finish();
	} 
	
    // Restarts the app once the server check error dialog is closed
    private DialogInterface.OnDismissListener m_lsDissmisServerCheckDlg = new DialogInterface.OnDismissListener()
    {
       	@Override
        public void onDismiss(DialogInterface dialog)
        {
            restartApp();
        }
    };

    /**
     * An empty header means no usable reply and shows a connection error. For header 044, a
     * nonzero result or a reply that does not split into exactly 7 tab-separated fields shows an
     * error dialog, and dismissing it restarts the app from the home screen. Other headers are
     * ignored.
     */
    @Override
    public void onParseResponse(String responseString)
    {
        String w_strResponseHeader = ServerResponse.parseResponseHearder(responseString);
        if(TextUtils.equals(w_strResponseHeader, ""))//No valid response header
        {
            MessageDialog dlgMessage = new MessageDialog(this, getResources().getString(R.string.MESSAGE_ERROR_SERVER_CONNECTION), getResources().getString(R.string.MESSAGE_TITLE_ERROR));
            dlgMessage.show();
        }
        else if(TextUtils.equals(w_strResponseHeader, "044"))
        {
            int result = ServerResponse.parseResponseHearder(responseString, "044");

            String[] componentArray = responseString.split("\t");
            if(result != 0 || componentArray.length != 7)
            {
                final MessageDialog w_dlgServerCheck = new MessageDialog(this, ServerResponse.getErrorString(this, result), getResources().getString(R.string.MESSAGE_TITLE_ERROR));
                w_dlgServerCheck.show();
                w_dlgServerCheck.setOnDismissListener(m_lsDissmisServerCheckDlg);
            }
        }
    }
}
