/*
 * Previews a media item named by the intent's HID and lets the user send it back to the caller as
 * a new message. procInit builds local mp4 and png paths from that HID; if the video is not
 * already on disk it asks the server for detail info. The reply returns through onParseResponse,
 * which passes "005" replies to procResponseForVideoInfo; that method takes the download URL from
 * the reply and starts the file download, and the download then triggers the thumbnail fetch and
 * widget setup. During playback a background thread wakes a main-thread handler about every 10 ms
 * to move the seek bar, and the shared m_bThread flag controls both that loop and how seek events
 * are read. Sending sets result 510 carrying the HID, then finishes.
 */
package com.garneno.buzzpop;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.garneno.buzzpop.common.AppActivityManager;
import com.garneno.buzzpop.common.ClaPollingManager;
import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.MessageDialog;
import com.garneno.buzzpop.common.ServerResponse;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.customize.HSeekBar;
import com.garneno.buzzpop.customize.NotificationView;
import com.garneno.buzzpop.http.HttpRequestConnection;
import com.garneno.buzzpop.listener.OnNewMessageListener;
import com.garneno.buzzpop.listener.OnParseResponseListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.File;

import org.apache.http.Header;

public class MessageVideoSendActivity extends BuzzPopActivityBase implements OnNewMessageListener,View.OnClickListener,OnParseResponseListener
{
    private Button m_btnSend, m_btnCancel;
    private ImageView m_ivBack,m_ivPlay;
	private TextView m_tvTitle,m_tvTime0,m_tvTime;
	private VideoView m_videoView;
	private HSeekBar m_seekBar;
    
    /**
     * Set only by procSendVideoMessage when both files exist; procFinish returns a result only
     * while it is non-null.
     */
    private String m_strSendVideoHID;   //HID of the video chosen for sending
    
    /**
     * Used in both local file names and as the id in the detail-info request.
     */
    private String m_strVideoHID; //Prefix Name of mp4 file
    
    private String m_strEffectId;

    private NotificationView m_viewNotification;

    private String m_strVideoThumbUrl;

    /**
     * For a HID "abc" this is the download directory plus "abc_Bomb.mp4"; the thumbnail path ends
     * in "abc_Bomb.png".
     */
    private String m_strVideoDownLoadPath;
    private String m_strThumbDownLoadPath;
    
	/**
	 * Keeps the progress-polling loop running while true; the seek listener also reads it to tell
	 * playback ticks from user seeks.
	 */
	private boolean m_bThread;
	/**
	 * Play/stop toggle state; onResume uses it to restart polling if the video was playing.
	 */
	private boolean m_bPlayed;
	/**
	 * Clip length in milliseconds from getDuration; 0 when unreadable, which makes procSetProgress
	 * do nothing.
	 */
	private int m_nVideoDuration;
    /**
     * Last progress value written by the polling handler; the seek listener compares incoming
     * progress against it.
     */
    private int m_progressInPlayState;

    /**
     * Counts re-sent detail requests after a bad reply, allowing up to 5 before an error dialog.
     */
    private int m_iRetryRequestCount;
    /**
     * Holds the handler of the latest download so copyMediaFile can send its finish message; each
     * new download replaces it.
     */
    private ResponseHandlerInterface mResponseHandlerForDownlaod;
    /**
     * False until the first onResume has run; later resumes check server status instead of
     * re-initialising polling.
     */
    private boolean m_bHomeKeyDown;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messagevideosend);
        m_viewNotification = (NotificationView) findViewById(R.id.view_notification);
        ClaPollingManager.getInstance().setOnNewMessageListener(this);
		procInit();
	}
	
	private void procInit()	
	{
        m_iRetryRequestCount = 0;
        m_strSendVideoHID  = null;
		m_strVideoHID = getIntent().getStringExtra("media_hid");
        m_strVideoThumbUrl = getIntent().getStringExtra("video_thumbnail_url");
        m_strEffectId = getIntent().getStringExtra("effect_id");
        m_strVideoDownLoadPath = Constant.FILE_DOWNLOAD_VIDEO_DIRECTORY + File.separator + m_strVideoHID + "_Bomb.mp4";
        m_strThumbDownLoadPath = Constant.FILE_DOWNLOAD_VIDEO_DIRECTORY  + File.separator + m_strVideoHID + "_Bomb.png";
        
    	//Get resource
		m_tvTitle = (TextView)findViewById(R.id.tv_messagevideosend_title);
		m_videoView = (VideoView)findViewById(R.id.videoview_messagevideosend);
		m_ivBack = (ImageView)findViewById(R.id.iv_messagevideosend_back);
		m_ivPlay = (ImageView)findViewById(R.id.iv_messagevideosend_play);
		m_btnCancel = (Button)findViewById(R.id.btn_messagevideosend_cancel);
		m_btnSend = (Button)findViewById(R.id.btn_messagevideosend_send);
		m_tvTime0 = (TextView)findViewById(R.id.tv_messagevideosend_time0);
		m_tvTime = (TextView)findViewById(R.id.tv_messagevideosend_time);
		m_seekBar = (HSeekBar)findViewById(R.id.hseekbar_messagevideosend);

		//Set event listener
		m_ivBack.setOnTouchListener(Util.touchListener);
		m_ivPlay.setOnTouchListener(Util.touchListener);
		m_btnCancel.setOnTouchListener(Util.touchListener);
		m_btnSend.setOnTouchListener(Util.touchListener);
		m_videoView.setOnCompletionListener(m_VideoCompleteListener);
		m_seekBar.setOnSeekBarChangeListener(m_seekBarChangeListener);
		
		// Controls stay disabled until a video file is known to be on disk.
		setButtonState(false);
		m_ivPlay.setVisibility(View.INVISIBLE);

        // A cached video skips the network entirely; otherwise the detail request is needed to
        // learn the download URL.
        if(!Util.checkValidFile(m_strVideoDownLoadPath))
        {
            procSendRequestForVideoInfo();
        }
        else
        {
            m_ivPlay.setVisibility(View.VISIBLE);
            setButtonState(true);
            initVideoWidget();
            downloadVideoThumbnail();
        }
        
        procSetTextSize();
	}

    private void downloadVideoThumbnail()
    {
        if(!Util.checkValidFile(m_strThumbDownLoadPath))
        {
            // The false flag makes copyMediaFile save this download to the thumbnail path.
            requestForDownLoadFile(m_strVideoThumbUrl, false);
        }
    }
    
    private void showWaitCursor()
    {
        FrameLayout w_flyProgress = (FrameLayout)findViewById(R.id.fly_messagevideosend_progressbar);
        w_flyProgress.setVisibility(View.VISIBLE);

        FrameLayout w_flyMsgSend = (FrameLayout)findViewById(R.id.fly_messagesend_camera);
        // Dims the main frame to 25% while the spinner shows; hideWaitCursor restores full
        // opacity.
        Util.setAlpha(w_flyMsgSend, 0.25f);
    }

    private void hideWaitCursor()
    {
        FrameLayout w_flyProgress = (FrameLayout)findViewById(R.id.fly_messagevideosend_progressbar);
        w_flyProgress.setVisibility(View.INVISIBLE);

        FrameLayout w_flyMsgSend = (FrameLayout)findViewById(R.id.fly_messagesend_camera);
        Util.setAlpha(w_flyMsgSend, 1.0f);        
    }
    
	private void setButtonState(boolean bEnable)
	{
		m_seekBar.setEnabled(bEnable);
		Util.setEnableState(m_ivPlay, bEnable);
        Util.setEnableState(m_btnSend, bEnable);
	}

	private void initVideoWidget()
	{
		m_videoView.setVideoPath(m_strVideoDownLoadPath);
		// Positions the view at 1 ms into the clip before any playback.
		m_videoView.seekTo(1);

        m_nVideoDuration = (int)getDuration(m_strVideoDownLoadPath);
		// The duration is divided by 10 before formatting, e.g. 12340 ms is passed as 1234.
		m_tvTime.setText(Util.getTimeFormat(m_nVideoDuration/10));
	}
	
	/**
	 * Returns milliseconds, using MediaMetadataRetriever above API 9 and a prepared MediaPlayer
	 * otherwise; any failure leaves the result at 0.
	 */
	private long getDuration(String path)
	{
		long duration = 0;

		try
		{
			if( Build.VERSION.SDK_INT > 9 )
			{
			    MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
			    metaRetriever.setDataSource(path);
			     
			    String w_strDuration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			    // A missing duration key makes parseLong throw; the outer catch then returns 0.
			    duration =  Long.parseLong(w_strDuration);

			    metaRetriever.release();
			}
			else
			{
				MediaPlayer mp = null;
				
				try 
				{
					mp = new MediaPlayer();
					mp.reset();
	
					mp.setDataSource(path);
					mp.prepare();
					duration = mp.getDuration();
				} 
				catch (Exception ex) 
				{	
					ex.printStackTrace();
				} 
				finally 
				{
					try
					{
						// Runs even when prepare failed; errors from stop or release are printed
						// and ignored.
						mp.stop();
						mp.release();
					} 
					catch (Exception ex) 
					{		
						ex.printStackTrace();
					}
				}	
			}
		}
		catch(Exception e)
		{

		}

		return duration;
	}

	//Apply font sizes
	private void procSetTextSize()
	{
    	Util.setFontSize(m_tvTitle, 8.0f);
    	Util.setFontSize(m_tvTime0, 5.0f);
    	Util.setFontSize(m_tvTime, 5.0f);

    	Util.setFontSize(m_btnSend, 6.0f);
    	Util.setFontSize(m_btnCancel, 6.0f);
	}

    private void procSendRequestForVideoInfo()
    {
        // Cleared on every attempt, including retries, so no earlier send choice survives a new
        // info request.
        m_strSendVideoHID = null;
        
        // When init fails, no spinner is shown and no request is made.
        if (HttpRequestConnection.getInstance().init(this, MessageVideoSendActivity.this))
        {
            showWaitCursor();
            setButtonState(false);
            HttpRequestConnection.getInstance().requestForDetailMediaInfo(m_strVideoHID);
        }
    }

    private void procSendVideoMessage()
    {
        // Without both files the screen still finishes, but with no result.
        if(Util.checkValidFile(m_strVideoDownLoadPath) && Util.checkValidFile(m_strThumbDownLoadPath))
        {
            m_strSendVideoHID  = m_strVideoHID;
        }

        procFinish();    
    }
    
	private SeekBar.OnSeekBarChangeListener m_seekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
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
			// When not playing, every progress change seeks the video. While playing, the handler
			// sets progress every tick, so only a jump of more than 1 from m_progressInPlayState
			// counts as a user seek: with a stored 40, progress 41 is ignored and 45 seeks.
			if(!m_bThread)
			{
				procSetTime(progress);
			}
			else
			{
				if(m_progressInPlayState - progress > 1 || progress - m_progressInPlayState > 1)
					procSetTime(progress);
			}
		}
	};
	
    private MediaPlayer.OnCompletionListener m_VideoCompleteListener = new MediaPlayer.OnCompletionListener()
    {
				
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Reaching the end stops polling and resets the play icon.
			procStop();
		}
	};
	
	Handler handler = new Handler()
	{
        public void handleMessage(Message msg)
        {
        	// Runs on the looper the handler was created with, so reading the view and moving the
        	// seek bar happen on that thread rather than the worker.
        	int time = m_videoView.getCurrentPosition();
        	procSetProgress(time);
        }
    };
    
    Runnable runnable = new Runnable() 
	{
        public void run() 
        {
        	// Posts a tick about every 10 ms until m_bThread is cleared; exceptions, including
        	// interruption, are ignored.
        	while(m_bThread)
        	{
            	try
            	{
            		handler.sendEmptyMessage(0);
            		Thread.sleep(10);
            	}
        		catch(Exception e)
        		{
        			
        		}
        	}
        }
	};
	
    private void procSetProgress(int time)
    {
        if(m_nVideoDuration <= 0)
            return;
        // Multiplies before dividing to keep precision: max 1000, time 2500, duration 10000 gives
        // 250.
        m_progressInPlayState = m_seekBar.getMax() * time/m_nVideoDuration;
        m_seekBar.setProgress(m_progressInPlayState);
    }
    
    private void procSetTime(int progress)
    {
        // Inverse of procSetProgress: progress 250 of max 1000 on a 10000 ms clip seeks to 2500
        // ms.
        m_videoView.seekTo(m_nVideoDuration*progress/m_seekBar.getMax());
    }
    
	private void procPlay()
	{		
		m_videoView.start();
		m_ivPlay.setImageResource(R.drawable.message_stop);
		m_bPlayed = true;
        m_bThread = true;
		// Each play starts a new thread; procStop clears the flag so the earlier one exits at its
		// next check.
		Thread thread = new Thread(runnable);
		thread.start();
	}
	
	private void procStop()
	{
		m_bThread = false;
		m_videoView.pause();
		m_ivPlay.setImageResource(R.drawable.message_play);
        m_bPlayed = false;
	}
    
    Handler m_handlerUpdateWidget = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg) 
        {
            // Until the copied video is readable the handler re-posts itself with no delay; once
            // readable it sets up the view and clears queued ticks.
            File w_fVideo = new File(m_strVideoDownLoadPath);
            if(w_fVideo.canRead())
            {
                initVideoWidget();
                m_handlerUpdateWidget.removeMessages(0);
            }
            else
            {
                m_handlerUpdateWidget.sendEmptyMessage(0);
            }
            return false;
        }
    });

    private void copyMediaFile(final File fDownLoadedMedia, final boolean bSaveVideo)
    {
        if(mResponseHandlerForDownlaod != null)
        {
            // Signals finish on the current download handler before copying its file.
            mResponseHandlerForDownlaod.sendFinishMessage();
        }
    
        File w_fDownloadedMedia = null;
        if(bSaveVideo)
            w_fDownloadedMedia = new File(m_strVideoDownLoadPath);
        else
            w_fDownloadedMedia = new File(m_strThumbDownLoadPath);
        
        // Controls are enabled before the copy, so they are usable as soon as this method runs.
        m_ivPlay.setVisibility(View.VISIBLE);
        setButtonState(true);

        // Moves the library's downloaded file to the fixed video or thumbnail path chosen above.
        Util.copy(fDownLoadedMedia, w_fDownloadedMedia);
        hideWaitCursor();
        
        // Only a video download chains on to the thumbnail fetch and the view setup.
        if(bSaveVideo)
            downloadVideoThumbnail();
        
        if(bSaveVideo)
            m_handlerUpdateWidget.sendEmptyMessage(0);
    }
    
    private ResponseHandlerInterface fileDownloadResponseHandler(final boolean bSaveVideo)
    {
        // Stored in the field so copyMediaFile can reach it from the success callback.
        mResponseHandlerForDownlaod = new FileAsyncHttpResponseHandler(this)
        {
            @Override
            public void onStart()
            {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode,Header[] headers,File file)
            {
                copyMediaFile(file, bSaveVideo);
            }

            @Override
            public void onFailure(int statusCode,Header[] headers,Throwable throwable,File file)
            {
                hideWaitCursor();
                // On failure only the spinner is hidden and a dialog shown; the controls keep
                // their previous state.
                showMsgDialog(getResources().getString(R.string.MESSAGE_VIDEO_DOWNLOAD_FAIL), null);
            }

            @Override
            public void onProgress(int bytesWritten,int totalSize)
            {
                super.onProgress(bytesWritten,totalSize);
            }
        };

        return mResponseHandlerForDownlaod;
    }

    private void procResponseForVideoInfo(String p_strResponseString)
    {
        // A valid reply has three parts separated by three tabs; the third part, split on two
        // tabs, must have at least six fields, and the sixth is the video URL.
        int w_nError = ServerResponse.parseResponseHearder(p_strResponseString, "\t\t\t", "005");
        String[] w_arrResponse = p_strResponseString.split("\t\t\t");

        if(w_nError == 0 && w_arrResponse.length == 3)
        {
            String [] w_infoArray = w_arrResponse[2].split("\t\t");
            
            if(w_infoArray.length < 6)
            {
                hideWaitCursor();
            }
            else if(w_infoArray.length > 0)
            {
                requestForDownLoadFile(w_infoArray[5], true);
    		}
    		else
    		{
    		    hideWaitCursor();
    		}
    	}
    	else
    	{
    	    // A bad header or shape re-sends the request up to 5 times; the next failure resets
    	    // the counter and shows the error.
    	    if(m_iRetryRequestCount < 5)
            {
                m_iRetryRequestCount++;
                procSendRequestForVideoInfo();
            }
            else
            {
                hideWaitCursor();
                m_iRetryRequestCount = 0;
                showMsgDialog(ServerResponse.getErrorString(MessageVideoSendActivity.this,w_nError), null);
            }
    	}
    }

    private void requestForDownLoadFile(String ThumbnailVideoUrl,final boolean bSaveVideo)
    {
        // With no URL the wait spinner is dropped and no download starts.
        if (TextUtils.isEmpty(ThumbnailVideoUrl))
        {
            hideWaitCursor();
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        // 10 s timeout, redirects off, and up to 5 retries with a 10 s timeout.
        client.setTimeout(10000);
        client.setEnableRedirects(false);
        client.setMaxConnections(10);
        client.setMaxRetriesAndTimeout(5, 10000);
        client.get(ThumbnailVideoUrl, fileDownloadResponseHandler(bSaveVideo));
    }
    
	private void procFinish()
	{		
		// Stops playback and polling first so no worker keeps running after the screen closes.
		procStop();

        // Result 510 with extra "new_message" is set only after a send and only while the video is
        // still readable.
        if(m_strSendVideoHID != null)
        {
            File w_fVideo = new File(m_strVideoDownLoadPath);
            if(w_fVideo.canRead())
            {
                Intent intent = new Intent();
                intent.putExtra("new_message", m_strSendVideoHID);
                setResult(510, intent);
            }
        }
		finish();
	}

	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		case R.id.iv_messagevideosend_back:
			procFinish();
			break;
		case R.id.btn_messagevideosend_cancel:
			procFinish();
			break;
		case R.id.iv_messagevideosend_play:
			// The play button toggles between play and stop according to m_bPlayed.
			if(m_bPlayed)
				procStop();
			else 
				procPlay();
			break;
		case R.id.btn_messagevideosend_send:
			procSendVideoMessage();
			break;
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		procFinish();
	}

    @Override
    public void onParseResponse(String paramResponse)
    {
    	// Dispatches on the reply header: empty means a connection error, "005" is media detail
    	// info, "044" is server status; other headers are ignored.
    	String w_strResponseHeader = ServerResponse.parseResponseHearder(paramResponse);
    	if(TextUtils.equals(w_strResponseHeader,"")){
    		MessageDialog dlgMessage = new MessageDialog(MessageVideoSendActivity.this, getResources().getString(R.string.MESSAGE_ERROR_SERVER_CONNECTION), getResources().getString(R.string.MESSAGE_TITLE_ERROR));
			dlgMessage.show();  
			hideWaitCursor();
    	}
    	else if (TextUtils.equals(w_strResponseHeader, "005"))
        {
    		procResponseForVideoInfo(paramResponse);
        }
    	else if(TextUtils.equals(w_strResponseHeader, "044")){
    		procParseCheckServerStatus(paramResponse);
    	}
    }
    
    private void procRequestForCheckServerStatus(){
		if (HttpRequestConnection.getInstance().init(this, MessageVideoSendActivity.this))
        {            
            HttpRequestConnection.getInstance().requestForCheckServerStatus();
        }
    }
    
    private void restartApp(){
    	// Closes every activity the manager tracks, then opens HomeActivity and finishes this one.
    	AppActivityManager.getInstance().finishAllActivity();
		Intent intent = new Intent(MessageVideoSendActivity.this,HomeActivity.class);
		startActivity(intent);
		finish();
    }
    
    private void procParseCheckServerStatus(String p_strResponse){
		int w_nError = ServerResponse.parseResponseHearder(p_strResponse,"044");
		String[] w_arrCheckStatus = p_strResponse.split("\t");
		// A status reply must have no error and exactly 7 tab-separated fields; otherwise the
		// error dialog restarts the app when dismissed.
		if(w_nError != 0 || w_arrCheckStatus.length != 7)
		{
			MessageDialog w_dlgServerCheck = new MessageDialog(this,ServerResponse.getErrorString(this, w_nError),getResources().getString(R.string.MESSAGE_TITLE_ERROR));
			w_dlgServerCheck.show();
			w_dlgServerCheck.setOnDismissListener(m_lsDissmisServerCheckDlg);
			return;
		}
	}
    
    @Override
	protected void onResume() {
		super.onResume();
		// The first resume after onCreate sets up polling; every later resume checks server status
		// instead.
		if(m_bHomeKeyDown)
			procRequestForCheckServerStatus();
		else
		{
			ClaPollingManager.getInstance().init(this);
			ClaPollingManager.getInstance().setOnNewMessageListener(this);
		}
		
		m_bHomeKeyDown = true;

		// Restarts the polling thread if the video was playing when polling stopped.
		if (m_bPlayed && !m_bThread) {
			m_bThread = true;
			new Thread(runnable).start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the polling loop and drops any tick already queued, so the handler does not touch
		// the views while paused.
		m_bThread = false;
		handler.removeMessages(0);
	}
    
    private DialogInterface.OnDismissListener m_lsDissmisServerCheckDlg = new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface paramDialogInterface) {
			restartApp();
		}
	};
    
    @Override
	public void onNewMessage(String type, String subject, String content, String info, String userId) {
		// Shows a message pushed by the polling manager in the banner at the top of this screen.
		if(m_viewNotification != null)
		{
			m_viewNotification.setContent(content);
			m_viewNotification.setSubject(subject);
			m_viewNotification.notifyMessage();
		}
	}
}
