/*
 * Plays one video message picked by the "selected_idx" extra from the messenger activity's shared
 * message list. If the video is not already stored locally, it asks the server for media info
 * (reply header "005"), downloads the URL it gets, copies the file into the download directory,
 * and then reports the message as opened ("043"). A background thread posts to a main-thread
 * handler about every 10 ms so the seek bar follows playback. When playback ends or the user goes
 * back, a received message's file and list entry are deleted. Any later resume checks the server
 * status ("044") and restarts the app if that check fails.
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
import com.garneno.buzzpop.dataclass.MessageItemInfo;
import com.garneno.buzzpop.http.HttpRequestConnection;
import com.garneno.buzzpop.listener.OnNewMessageListener;
import com.garneno.buzzpop.listener.OnParseResponseListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.Header;

/**
 * Acts as its own listener for polling notifications, button clicks and parsed HTTP replies, so
 * every server reply comes back through onParseResponse.
 */
public class VideoPlayerActivity extends BuzzPopActivityBase implements OnNewMessageListener, View.OnClickListener, OnParseResponseListener {

	private VideoView m_videoView;
	private HSeekBar m_seekBar;
	private ImageView m_ivReportTrouble, m_ivFinish, m_ivPlay;
	private TextView m_tvTime0, m_tvTime;

	/**
	 * m_nVideoDuration is in milliseconds, read from the file. It scales between the seek bar's
	 * range and playback positions.
	 */
	private int m_nSelectedMsgItemIdx, m_nVideoDuration;

	private String m_strMsgID, m_strVideoHID, m_strDownloadedVideo;
	/**
	 * m_bThread keeps the progress thread looping; clearing it stops that thread. m_bSendType is
	 * true for messages this user sent, and only messages that are not of that type are deleted on
	 * finish. m_bDisappear becomes true once the video view has been loaded.
	 */
	private boolean m_bPlayed, m_bSendType, m_bDisappear, m_bThread;
	private NotificationView m_viewNotification;

	/**
	 * Stays false only until the first onResume, so only resumes after that one run the server
	 * status check.
	 */
	private boolean m_bHomeKeyDown;
	/**
	 * Shared by the media-info and open-message requests. Each allows up to 5 resends, and the
	 * count resets after a copy or after giving up.
	 */
	private int m_iRetryRequestCount;
	
	private SeekBar.OnSeekBarChangeListener m_seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// When not playing, any change seeks. While playing, the handler sets the progress
			// itself, so only a change more than 1 away from that value counts as a drag. For
			// example, after 500 was set, 501 is ignored and 510 seeks.
			if (!m_bThread)
				procSetTime(progress);
			else if ((m_progressInPlayState - progress) > 1 || (progress - m_progressInPlayState) > 1)
				procSetTime(progress);
		}
	};

	private MediaPlayer.OnCompletionListener m_VideoCompleteListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Reaching the end has the same effect as pressing back, including deletion of a
			// received message.
			procFinish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videoplayer);

		m_viewNotification = (NotificationView) findViewById(R.id.view_notification);
		ClaPollingManager.getInstance().setOnNewMessageListener(this);

		procInit();
	}

	private void procInit() {
		procInitGeneralVariables();
		// procInitGeneralVariables calls finish() on a bad index. Returning here avoids looking up
		// views and sending requests for a closing activity.
		if (isFinishing())
			return;
		procInitWidgetVariables();
		procInitWidgets();

		// With a valid cached file, controls are enabled and the open report goes out at once.
		// Otherwise the controls stay disabled until the download completes.
		if (!Util.checkValidFile(m_strDownloadedVideo)) {
			sendRequestForMediaInfo();
		} else {
			setButtonState(true);
			procInitVideoWidget();
			sendRequestForBrowseMedia();
		}

		procSetTextSize();
	}

	private void procInitGeneralVariables() {
		m_bHomeKeyDown = false;
		m_iRetryRequestCount = 0;
		m_bDisappear = false;
		m_nSelectedMsgItemIdx = getIntent().getIntExtra("selected_idx", 0);
		ArrayList<MessageItemInfo> w_arrMsgList = MessengerActivity.g_objMessageSendActivity == null ? null : MessengerActivity.g_objMessageSendActivity.getMessageItemList();
		// Without the messenger's list, or with a stale index, the player closes before any view
		// is set up.
		if (w_arrMsgList == null || m_nSelectedMsgItemIdx < 0 || m_nSelectedMsgItemIdx >= w_arrMsgList.size()) {
			finish();
			return;
		}
		MessageItemInfo w_objMsgItemInfo = w_arrMsgList.get(m_nSelectedMsgItemIdx);
		m_bSendType = w_objMsgItemInfo.send_or_recv.equals(Constant.MESSAGE_SEND);
		m_strVideoHID = w_objMsgItemInfo.body;
		m_strMsgID = w_objMsgItemInfo.id;
		// The same HID always maps to the same file, for example "abc" becomes
		// "<dir>/abc_Bomb.mp4". procInit and requestForDownLoadFile check this path before
		// downloading.
		m_strDownloadedVideo = Constant.FILE_DOWNLOAD_VIDEO_DIRECTORY + File.separator + m_strVideoHID + "_Bomb.mp4";
	}

	private void procInitWidgetVariables() {
		m_videoView = (VideoView) findViewById(R.id.videoview_videoplayer);
		m_ivReportTrouble = (ImageView)findViewById(R.id.iv_videoplayer_report_violation);
		m_ivFinish = (ImageView) findViewById(R.id.iv_videoplayer_back);
		m_ivPlay = (ImageView) findViewById(R.id.iv_videoplayer_play);
		m_tvTime0 = (TextView) findViewById(R.id.tv_videoplayer_time0);
		m_tvTime = (TextView) findViewById(R.id.tv_videoplayer_time);
		m_seekBar = (HSeekBar) findViewById(R.id.hseekbar_videoplayer);
	}

	private void procInitWidgets() {
		m_ivFinish.setOnTouchListener(Util.touchListener);
		m_ivPlay.setOnTouchListener(Util.touchListener);
		m_ivReportTrouble.setOnTouchListener(Util.touchListener);
		m_videoView.setOnCompletionListener(m_VideoCompleteListener);
		m_seekBar.setOnSeekBarChangeListener(m_seekBarChangeListener);
		Util.setFontSize(m_tvTime, 5.0f);
		Util.setFontSize(m_tvTime0, 5.0f);
		Util.setFontSize((TextView) findViewById(R.id.tv_videoplayer_title), 8.0f);
		setButtonState(false);
	}

	private void procInitVideoWidget() {
		m_videoView.setVideoPath(m_strDownloadedVideo);
		m_videoView.seekTo(1);
		m_nVideoDuration = (int) getDuration(m_strDownloadedVideo);
		// Util.getTimeFormat receives the duration divided by 10, so 9000 ms is passed as 900.
		m_tvTime.setText(Util.getTimeFormat(m_nVideoDuration / 10));
		m_bDisappear = true;
	}

	private long getDuration(String path) {
		long dur = 0;
		String w_strDuration;
		// Above API 9 the duration metadata string, in milliseconds, is parsed. The older path
		// prepares a MediaPlayer and returns 0 if any step throws.
		if (Build.VERSION.SDK_INT > 9) {
			MediaMetadataRetriever metaRetriever;

			metaRetriever = new MediaMetadataRetriever();

			metaRetriever.setDataSource(path);
			w_strDuration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			dur = Long.parseLong(w_strDuration);

			try { metaRetriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }

		} else {
			MediaPlayer mp = null;
			try {
				mp = new MediaPlayer();
				mp.reset();
				mp.setDataSource(path);
				mp.prepare();
				dur = mp.getDuration();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Stop and release run even after a failed prepare, and any errors they raise are
				// only printed.
				try {
					mp.stop();
					mp.release();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}

		return dur;
	}

	private void showWaitCursor() {
		((FrameLayout) findViewById(R.id.fly_videoplayer_progressbar)).setVisibility(View.VISIBLE);
		// Dims the video frame to a quarter of its opacity while the spinner shows. hideWaitCursor
		// restores it fully.
		Util.setAlpha(((FrameLayout) findViewById(R.id.fly_videoplayer_camera)), 0.25f);
	}

	private void hideWaitCursor() {
		((FrameLayout) findViewById(R.id.fly_videoplayer_progressbar)).setVisibility(View.INVISIBLE);
		Util.setAlpha(((FrameLayout) findViewById(R.id.fly_videoplayer_camera)), 1.0f);
	}

	/**
	 * The seek bar and play button are always switched together, and stay disabled until a usable
	 * video file exists.
	 */
	private void setButtonState(boolean bEnable) {
		m_seekBar.setEnabled(bEnable);
		Util.setEnableState(m_ivPlay, bEnable);
	}

	private void procSetTextSize() {
		// Size scales with screen width over density. For example, 1080 and 360 give 6 * 1080 /
		// 360 = 18.
		m_tvTime0.setTextSize(Constant.SCREENWIDTH * 6 / Constant.SCREENDENSITYDPI);
		m_tvTime.setTextSize(Constant.SCREENWIDTH * 6 / Constant.SCREENDENSITYDPI);
	}

	private void sendRequestForMediaInfo() {
		// If init fails, nothing is sent and no spinner shows. The reply comes back to
		// onParseResponse with header "005".
		if (HttpRequestConnection.getInstance().init(this, this)) {
			showWaitCursor();
			HttpRequestConnection.getInstance().requestForDetailMediaInfo(m_strVideoHID);
		}
	}
	
	private void sendRequestForBrowseMedia(){
		if (HttpRequestConnection.getInstance().init(this, this)) {
			// The reply is dispatched under header "043". On success it starts playback and
			// resumes polling.
			HttpRequestConnection.getInstance().requestForOpenMultiMediaMessage(m_strMsgID);
		}
	}
		
	/**
	 * Created on the main thread, so the VideoView position is read and the bar updated there, not
	 * on the worker thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int time = m_videoView.getCurrentPosition();
			procSetProgress(time);
		}
	};

	// Keeps the seek bar in step with playback while playing
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Loops until procStop or onPause clears m_bThread, posting one update every ~10 ms.
			while (m_bThread) {
				try {
					handler.sendEmptyMessage(0);
					Thread.sleep(10);
				} catch (Exception e) {

				}
			}
		}
	};

	private int m_progressInPlayState;

	private void procSetProgress(int time) {
		// Maps the playback position onto the bar's range, e.g. max 1000, position 4500 ms of 9000
		// ms gives 500. Integer math, so max * time is computed first; a zero duration leaves the
		// bar as it is.
		if (m_nVideoDuration <= 0)
			return;
		m_progressInPlayState = m_seekBar.getMax() * time / m_nVideoDuration;
		m_seekBar.setProgress(m_progressInPlayState);
	}

	private void procSetTime(int progress) {
		// This is the inverse of procSetProgress. For example, progress 500 of max 1000 on a 9000
		// ms video seeks to 9000 * 500 / 1000 = 4500 ms.
		m_videoView.seekTo(m_nVideoDuration * progress / m_seekBar.getMax());
	}

	private void procPlay() {
		m_videoView.start();
		m_ivPlay.setImageResource(R.drawable.message_stop);
		m_bPlayed = true;
		// Each play starts a fresh progress thread, and the flag must be set before it starts or
		// its loop exits at once.
		m_bThread = true;
		Thread thread = new Thread(runnable);
		thread.start();
	}

	private void procStop() {
		// Cleared first so the progress thread stops posting before the video pauses.
		m_bThread = false;
		m_videoView.pause();
		m_ivPlay.setImageResource(R.drawable.message_play);
		m_bPlayed = false;
	}

	// Retries until the downloaded video file becomes readable
	Handler m_handlerUpdateWidget = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			File w_fVideo = new File(m_strDownloadedVideo);
			// Re-posts itself without delay until the file can be read, then loads the video and
			// drops any queued retries.
			if (w_fVideo.canRead()) {
				procInitVideoWidget();
				m_handlerUpdateWidget.removeMessages(0);
			} else {
				m_handlerUpdateWidget.sendEmptyMessage(0);
			}
		}
	};

	private void copyVideoFile(File fVideo) {
		// Copies the library's downloaded file to the cache path that procInit and later openings
		// check.
		Util.copy(fVideo, new File(m_strDownloadedVideo));
		procInitVideoWidget();
		hideWaitCursor();
		setButtonState(true);
		if (mResponseHandlerForDownlaod != null)
			mResponseHandlerForDownlaod.sendFinishMessage();
		m_iRetryRequestCount = 0;
		m_handlerUpdateWidget.sendEmptyMessage(0);
		
		// The open report is sent only after the file is in place. Its success path calls procPlay
		// again.
		sendRequestForBrowseMedia();
	}

	private ResponseHandlerInterface mResponseHandlerForDownlaod;

	private ResponseHandlerInterface fileDownloadResponseHandler() {
		// The library writes the response body to a file owned by this context, and onSuccess
		// receives that file.
		mResponseHandlerForDownlaod = new FileAsyncHttpResponseHandler(this) {
			@Override
			public void onStart() {
				super.onStart();
			};

			@Override
			public void onSuccess(int statusCode, Header[] headers, File responseBody) {
				copyVideoFile(responseBody);
				procPlay();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, File responseBody) {
				hideWaitCursor();
				showMsgDialog(getResources().getString(R.string.MESSAGE_VIDEO_DOWNLOAD_FAIL), null);
			}

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				super.onProgress(bytesWritten, totalSize);
			}
		};
		return mResponseHandlerForDownlaod;
	}

	private void procFinish() {
		procStop();
		
		// Only received messages are removed. Setting result 509 tells the caller an entry was
		// taken out of the shared list.
		if(!m_bSendType){
			ArrayList<MessageItemInfo> w_arrMessageList = MessengerActivity.g_objMessageSendActivity.getMessageItemList();
			for (int i=0; i<w_arrMessageList.size(); i++){
				if (TextUtils.equals(w_arrMessageList.get(i).id, m_strMsgID)){
					File w_fVideoFile = new File(m_strDownloadedVideo);
					if (w_fVideoFile.exists())
						w_fVideoFile.delete();
					
					// The loop breaks right after removal, so the shifted indexes are never
					// visited.
					w_arrMessageList.remove(i);
					setResult(509);
					break;
				}
			}
		}

		finish();
	}

	private void procPlayAction() {
		if (m_bPlayed)
			procStop();
		else
			procPlay();
	}
	
	private void procGoToReportViolation(){
		Intent intent = new Intent(this, ReportViolationDialogActivity.class);
		// The report screen gets the video's HID under "video_hid".
		intent.putExtra("video_hid", m_strVideoHID);
		startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_videoplayer_back:
			procFinish();
			break;
		case R.id.iv_videoplayer_report_violation:
			procGoToReportViolation();
			break;
		case R.id.iv_videoplayer_play:
			procPlayAction();
			break;
		}

	}

	@Override
	public void onBackPressed() {
		// Back goes through procFinish, so it stops playback and may delete the message just like
		// the back button.
		procFinish();
	}



	private void procResponseForBrowseMedia(String responseString){
		// A non-zero result triggers resends, up to six attempts in all. After the last failure
		// the error is shown and polling resumes in either case.
		int result = ServerResponse.parseResponseHearder(responseString, "043");
		
		String[]  components = responseString.split("\t");
		if (result != 0) {
			if (m_iRetryRequestCount < 5) {
				m_iRetryRequestCount++;
				sendRequestForBrowseMedia();
			} else {
				m_iRetryRequestCount = 0;
				showMsgDialog(ServerResponse.getErrorString(this, result), null);
				ClaPollingManager.getInstance().resumePolling();
			}
		} else {
			procPlay();
			hideWaitCursor();
			ClaPollingManager.getInstance().resumePolling();
		}
		
	}
	
	private void procResponseForVideoInfo(String responseString){
		// The reply must split into 3 parts on triple tabs. The third part is split on double
		// tabs, and its sixth field (index 5) is passed as the download URL.
		int result = ServerResponse.parseResponseHearder(responseString, "\t\t\t", "005");
		
		String[]  components = responseString.split("\t\t\t");
		if (result == 0 && components.length == 3) {
			String[] w_infoArray = components[2].split("\t\t");
			if (w_infoArray.length <= 0) {
				hideWaitCursor();
			} else if (w_infoArray.length > 0) {
				requestForDownLoadFile(w_infoArray[5]);
			}
		} else {
			if (m_iRetryRequestCount < 5) {
				m_iRetryRequestCount++;
				sendRequestForMediaInfo();
			} else {
				hideWaitCursor();
				m_iRetryRequestCount = 0;
				showMsgDialog(ServerResponse.getErrorString(this, result), null);
			}
		}
	}
	
	private void requestForDownLoadFile(String url) {
		// An empty URL ends the wait with controls still disabled.
		if (TextUtils.isEmpty(url.toString())) {
			hideWaitCursor();
			return;
		}

		// Downloads only when no valid local copy exists. Otherwise it just enables the controls.
		if (!Util.checkValidFile(m_strDownloadedVideo)) {
			AsyncHttpClient m_asyncHttpClient = new AsyncHttpClient();
			// Each request uses a 10 s timeout, does not follow redirects, and retries up to 5
			// times.
			m_asyncHttpClient.setTimeout(10000);
			m_asyncHttpClient.setEnableRedirects(false);
			m_asyncHttpClient.setMaxConnections(10);
			m_asyncHttpClient.setMaxRetriesAndTimeout(5, 10000);
			m_asyncHttpClient.get(url, fileDownloadResponseHandler());
		} else {
			hideWaitCursor();
			setButtonState(true);
		}
	}
	
	@Override
	public void onParseResponse(String response) {
		// Routes each reply by its header code: "005" for media info, "043" for the open report,
		// "044" for server status. An empty header is shown as a connection error.
		String w_strResponseHeader = ServerResponse.parseResponseHearder(response);

		if (TextUtils.equals(w_strResponseHeader, "")) {
			MessageDialog dlgMessage = new MessageDialog(VideoPlayerActivity.this,
					getResources().getString(R.string.MESSAGE_ERROR_SERVER_CONNECTION),
					getResources().getString(R.string.MESSAGE_TITLE_ERROR));
			dlgMessage.show();
			hideWaitCursor();
		} else {
			if (TextUtils.equals(w_strResponseHeader, "005")) {
				procResponseForVideoInfo(response);
			}
			
			if (TextUtils.equals(w_strResponseHeader, "043")){
				procResponseForBrowseMedia(response);
			}
			
			if (TextUtils.equals(w_strResponseHeader, "044")){
				procParseCheckServerStatus(response);
			}
		}
		
	}
	
	//-----------------------------------------------------------------------------------------------
	// procedure(check server status, restart)
	//-----------------------------------------------------------------------------------------------
	private void procRequestForCheckServerStatus(){
		if(HttpRequestConnection.getInstance().init(this, this)){
			HttpRequestConnection.getInstance().requestForCheckServerStatus();	
		}
	}
	
	private void restartApp(){
		// Every tracked activity is closed before HomeActivity starts, so the app begins again
		// from its home screen.
		AppActivityManager.getInstance().finishAllActivity();
		Intent w_intent = new Intent(VideoPlayerActivity.this, HomeActivity.class);
		startActivity(w_intent);
		finish();
	}

	private void procParseCheckServerStatus(String strResponse){
		// A reply counts as healthy only with result 0 and exactly 7 tab-separated fields.
		// Otherwise the error dialog's dismissal restarts the app.
		int result = ServerResponse.parseResponseHearder(strResponse, "044");
		String[] comps = strResponse.split("\t");
		
		if(result != 0 || comps.length != 7){
			MessageDialog w_dlgServerCheck = new MessageDialog(VideoPlayerActivity.this, ServerResponse.getErrorString(VideoPlayerActivity.this, result), getResources().getString(R.string.MESSAGE_TITLE_ERROR));
			w_dlgServerCheck.show();
			w_dlgServerCheck.setOnDismissListener(m_lsDissmisServerCheckDlg);
		}
		
	}
	
	private DialogInterface.OnDismissListener m_lsDissmisServerCheckDlg = new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface arg0) {
			restartApp();
		}
	};
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The first resume sets up polling. The flag is then set on every resume, so all later
		// resumes check the server instead.
		if(m_bHomeKeyDown){
			procRequestForCheckServerStatus();
		}else{
			ClaPollingManager.getInstance().init(this);
			ClaPollingManager.getInstance().setOnNewMessageListener(this);
		}
		
		m_bHomeKeyDown = true;

		// Restarts the progress thread that onPause stopped, but only if playback was in the
		// playing state.
		if (m_bPlayed && !m_bThread) {
			m_bThread = true;
			new Thread(runnable).start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the progress thread and drops queued updates, so the handler does no work while
		// the activity is paused.
		m_bThread = false;
		handler.removeMessages(0);
	}

	@Override
	public void onNewMessage(String type, String subject, String content, String info, String userId) {
		// New-message content is shown in the in-screen notification view, if the layout provided
		// one.
		if (m_viewNotification != null){
			m_viewNotification.setContent(content);
			m_viewNotification.setSubject(subject);
			m_viewNotification.notifyMessage();
		}
	}
	
}
