/*
 * Lets the user preview a finished video, pick one of eight sampled frames as its thumbnail, and
 * upload both to a chat room. procInitialize decodes the frames into m_pBmpList and ThumbBar, and
 * seek-bar moves copy the chosen frame into m_thumbBmp. Send writes that frame as a PNG, then
 * m_hRequestUpload waits until both files are readable before starting the HTTP upload, which
 * reports progress to m_hShowUploadReporter. The server's reply comes back through
 * onParseResponse; a successful upload copies the files under the returned id, closes the two
 * screens below this one and opens MessengerActivity. A cancel during upload only sets
 * m_bUploadCancel, so a later successful reply deletes the uploaded video instead.
 */
package com.garneno.buzzpop;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.torvemex.buzzpop.videoprocess.VideoEncoder;
import com.garneno.buzzpop.common.AppActivityManager;
import com.garneno.buzzpop.common.ClaPollingManager;
import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.MessageDialog;
import com.garneno.buzzpop.common.ServerResponse;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.customize.NotificationView;
import com.garneno.buzzpop.customize.ProgressWheel;
import com.garneno.buzzpop.customize.ThumbBar;
import com.garneno.buzzpop.dataclass.AppData;
import com.garneno.buzzpop.http.HttpRequestConnection;
import com.garneno.buzzpop.listener.OnNewMessageListener;
import com.garneno.buzzpop.listener.OnParseResponseListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;

/**
 * The activity itself is passed as both context and response listener to
 * HttpRequestConnection.init, and as new-message listener to ClaPollingManager.
 */
public class MessengerSendActivity extends BuzzPopActivityBase implements OnNewMessageListener,View.OnClickListener, OnParseResponseListener{

	private ThumbBar m_thumbbar;
	//xml widget
	private Button m_btnSend;
	private Button m_btnFinish;
	private ImageView m_btnPlay;
	private VideoView m_videoView;
	private ImageView m_thumbImage;
	private ProgressWheel m_progressUplaod;
	private LinearLayout m_llyProgressbar;
	/**
	 * Set by procGoToAfterAffect while the upload overlay is visible; procParseUploadResponse
	 * reads and clears it to delete the uploaded video rather than navigate.
	 */
	private boolean m_bUploadCancel;
	private Bitmap[] 	m_pBmpList = null;
	/**
	 * Both the frame count sampled from the video and the length of m_pBmpList, so it must be set
	 * before procAddImageToThumbBar runs.
	 */
	private int m_nNumberOfThumbImage;
	
	/**
	 * The selected frame; CreateThumbImgFile writes it as the upload thumbnail and skips writing
	 * when it is null.
	 */
	private Bitmap m_thumbBmp;
	/**
	 * Holds the third tab-separated field of a successful upload reply; procGoToMessenger does
	 * nothing while it is null.
	 */
	private String m_strUploadVideoHid;
	private String m_strChattingRoomID;
	private String m_strChatRoomTitle;
	private String m_strChatRoomMemHids;
	
	//notification
	private NotificationView m_viewNotification;
	
	/**
	 * False only until the first onResume; every later resume, such as a return from the
	 * background, triggers a server status check.
	 */
	private boolean m_bHomeKeyDown;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_messenger_send);
		
		m_viewNotification = (NotificationView) findViewById(R.id.view_notification);
		// Registered here and again in the first onResume after ClaPollingManager.init.
		ClaPollingManager.getInstance().setOnNewMessageListener(this);
		procInitialize();
	}
	
	private void procInitialize(){
		m_nNumberOfThumbImage = 8;
		m_strUploadVideoHid = null;
		m_bUploadCancel = false;
		m_bHomeKeyDown = false;
		m_strChattingRoomID = "";
		
		// Replaces the empty default; getStringExtra returns null when the launching intent lacks
		// the extra.
		m_strChattingRoomID = getIntent().getStringExtra("chatroom_id");
		m_strChatRoomTitle = getIntent().getStringExtra("chat_title");
		m_strChatRoomMemHids = getIntent().getStringExtra("chattingroom_hids");

		m_progressUplaod = (ProgressWheel)findViewById(R.id.progwheel_messenger_send_upload);
		m_llyProgressbar = (LinearLayout)findViewById(R.id.lly_messenger_send_progressbar);
		m_btnFinish = (Button)findViewById(R.id.btn_messenger_send_finish);
		m_btnSend = (Button)findViewById(R.id.btn_messenger_send_send);
		m_thumbbar = (ThumbBar)findViewById(R.id.seekbar_messenger_send_thumb);
		m_thumbImage = (ImageView)findViewById(R.id.iv_messenger_send_thumbimage);
		m_btnPlay = (ImageView)findViewById(R.id.btn_messenger_send_play);
		m_videoView = (VideoView)findViewById(R.id.videoview_messenger_send);
		
		m_btnFinish.setOnTouchListener(Util.touchListener);
		
		// The ThumbBar is reset before procAddImageToThumbBar adds its bitmaps.
		m_thumbbar.invalidate();
		m_thumbbar.initData();
		m_thumbbar.setOnSeekBarChangeListener(m_listenerSeekBarChange);
		m_videoView.setOnCompletionListener(m_listenerVideoComplete);
		
		m_videoView.setVideoPath(Constant.FILE_MOVIE_FINAL_PATH);
		// Playback is positioned 5 ms in; the completion listener repeats this so each replay
		// starts from the same point.
		m_videoView.seekTo(5);
		
		setFontSize();
		
		// The overlay's visibility doubles as the "upload in progress" flag read by
		// isShowWaitCursor.
		showWaitCursor(false);
		procAddImageToThumbBar();
	}

	private void setFontSize(){
		Util.setFontSize(m_btnSend, 2f);
	}
	
	private void showWaitCursor(boolean show){
		if(show){
			m_llyProgressbar.setVisibility(View.VISIBLE);
			m_llyProgressbar.bringToFront();
		}else{
			m_llyProgressbar.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * VISIBLE means an upload is running; both GONE and INVISIBLE count as idle.
	 */
	private boolean isShowWaitCursor(){
		if(m_llyProgressbar.getVisibility() == View.GONE ||
				m_llyProgressbar.getVisibility() == View.INVISIBLE)
			return false;
		else
			return true;
	}
	
	private MediaPlayer.OnCompletionListener m_listenerVideoComplete = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			m_btnPlay.setVisibility(View.VISIBLE);
			// Below Honeycomb the play button is raised over the video and, 100 ms later,
			// m_handler drops the video surface from the top layer.
			if(!Util.isHigherThanHoneyComb()){
				m_btnPlay.bringToFront();
				m_btnPlay.invalidate();
				Message msg = new Message();
				msg.what = 1001;
				m_handler.sendMessageDelayed(msg, 100);
			}			
			m_videoView.seekTo(5);
		}
	};
	
	SeekBar.OnSeekBarChangeListener m_listenerSeekBarChange = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// The ThumbBar turns the raw progress into a thumb number, which procThumbBarChange
			// then reads back.
			m_thumbbar.thumbBarChange(progress);
			procThumbBarChange();
		}
	};
	
	private Handler m_handler = new Handler(){
		public void handleMessage(Message msg) {
			// Every message is handled the same way; the what value 1001 is not checked.
			m_videoView.setZOrderOnTop(false);
		};
	};
	
	// keeps polling until both the video and the thumbnail file are readable
	private Handler m_hRequestUpload = new Handler() {
		// Re-posts itself with no delay until both files can be read, then calls the upload once
		// and clears any queued repeats.
		public void handleMessage(Message msg) {
			File w_fVideo = new File(Constant.FILE_MOVIE_FINAL_PATH);
			File w_fThumb = new File(Constant.FILE_UPLOAD_THUMB_IMAGE);
	        if(w_fVideo.canRead() && w_fThumb.canRead()){
	        	sendRequestForUploadVideo();
	        	m_hRequestUpload.removeMessages(0);
	        }else{
	        	m_hRequestUpload.sendEmptyMessage(0);
	        }
		}
	};
	
	protected Handler m_hShowUploadReporter = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			//upload progress
			int bytesWritten = msg.arg1;
			int totalSize = msg.arg2;	
			// Worked example: 512000 of 1024000 bytes gives 0.5 * 100 = 50 percent.
			int percent = Math.round(((float)bytesWritten) / totalSize * 100);
			m_progressUplaod.setProgress(percent);
			// The overlay is hidden at 100 percent, and again when the reply is parsed.
			if(percent >= 100){
				showWaitCursor(false);
			}	
        }
	};	
	
	public void procThumbBarChange(){
		int thumbNo = m_thumbbar.getThumbNo();
		// Guards the array index, since the ThumbBar can report a thumb number equal to its count.
		if( thumbNo < m_thumbbar.getNumberOfThumbs()){
			procUpdateImageByThumbBarChange(m_thumbbar.getThumbNo(), 
					m_thumbbar.getPoitionInPercentageOfThumb());
		}
	}
	
	public void procUpdateImageByThumbBarChange(int paramThumbNo, float paramPoitionInPercentageOfThumb){
		// The whole frame at that index is used; the position within the thumb does not affect the
		// image.
		m_thumbBmp = m_pBmpList[paramThumbNo];
		m_thumbImage.setImageBitmap(m_thumbBmp);
	}
	
	private void procAddImageToThumbBar(){
		m_pBmpList = new Bitmap[m_nNumberOfThumbImage];
		// VideoEncoder works on a native context handle that must be opened before frames are read
		// and closed after the loop.
		long pVideoContext = VideoEncoder.CreateMuxer();
		VideoEncoder.Open(pVideoContext, Constant.FILE_MOVIE_FINAL_PATH, 480, 480);
		double dblVideoDuration = (double)VideoEncoder.GetVideoDuration(pVideoContext);
		IntBuffer tmpBuf = IntBuffer.allocate(480 * 480);
		for(int k = 0 ; k < m_nNumberOfThumbImage ; k++){
			// Frame k is taken at k / 8 of the duration, so for a duration of 8.0 the samples are
			// at 0, 1, ..., 7 and the very end is never used.
			VideoEncoder.PeekImage(pVideoContext, (double)k / m_nNumberOfThumbImage * dblVideoDuration, tmpBuf.array());
			m_pBmpList[k] = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
			// The single buffer is reused for every frame, and its position is rewound so
			// copyPixelsFromBuffer reads from the first pixel.
			tmpBuf.position(0);
			m_pBmpList[k].copyPixelsFromBuffer(tmpBuf);
			m_thumbbar.addBitmapToThumbBar(m_pBmpList[k]);
		}
		VideoEncoder.Close(pVideoContext);
		// Shows frame 0 and makes it the initial m_thumbBmp, so a thumbnail exists before the user
		// moves the bar.
		procUpdateImageByThumbBarChange(0, 0f);
	}
	
	private void procPlay(){
		m_btnPlay.setVisibility(View.INVISIBLE);
		// The path is set again on each play, after completion or a pause.
		m_videoView.setVideoPath(Constant.FILE_MOVIE_FINAL_PATH);
		m_videoView.start();
	}

	private void procStop(){
		m_btnPlay.setVisibility(View.VISIBLE);
		if(!Util.isHigherThanHoneyComb()){
			m_btnPlay.bringToFront();
			m_btnPlay.invalidate();
			Message msg = new Message();
			msg.what = 1001;
			m_handler.sendMessageDelayed(msg, 100);
		}
		m_videoView.pause();
	}
	
	private void uploadVideo(){
		// Without a user hid in AppData, nothing is written and no upload is attempted.
		if(TextUtils.equals(AppData.getInstance().hid, "")){
			showMsgDialog(getResources().getString(R.string.MESSAGE_UPLOAD_FAIL), 
					getResources().getString(R.string.MESSAGE_TITLE_ERROR));
		}else{
			// The thumbnail is written synchronously before the readiness polling begins.
			CreateThumbImgFile();
			m_hRequestUpload.sendEmptyMessage(0);
		}
	}
	
	private void CreateThumbImgFile(){
		// When no frame was chosen, no file is written and the polling relies on whatever already
		// sits at that path.
		if(m_thumbBmp == null)
			return ;
		
		try {
			FileOutputStream pStream = new FileOutputStream(Constant.FILE_UPLOAD_THUMB_IMAGE);
			if(m_thumbBmp != null)
				m_thumbBmp.compress(Bitmap.CompressFormat.PNG, 50, pStream);
    		if(pStream != null){
    			pStream.flush();
    			pStream.close();
    		}
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
	
	private void createMovieFileForUpload(){
		File w_fSourceMovie = new File(Constant.FILE_MOVIE_FINAL_PATH);
		File w_fUploadMovie = new File(Constant.FILE_UPLOAD_MP4_PATH);

		//delete upload movie
		if( w_fUploadMovie.exists() ){
			w_fUploadMovie.delete();
		}
		
		Util.copy(w_fSourceMovie, w_fUploadMovie);
	}
	
	
	// upload video
	
	private void sendRequestForUploadVideo(){
		File w_fThumbnail = new File(Constant.FILE_UPLOAD_THUMB_IMAGE);
		File w_fVideo = new File(Constant.FILE_MOVIE_FINAL_PATH);

		// Readable files can still be empty; either empty file stops the upload with a warning.
		if(w_fVideo.length() == 0){
			showMsgDialog("VideoFile Size is zero!", getResources().getString(R.string.MESSAGE_TITLE_WARNING));
		}else if(w_fThumbnail.length() == 0){
			showMsgDialog("ThumbnailFile Size is zero!", getResources().getString(R.string.MESSAGE_TITLE_WARNING));
		}else {

			// Playback is paused before the overlay covers the screen.
			procStop();
			// The title is built from the current time in milliseconds, for example BZP followed
			// by the millisecond count.
			String w_strTitle = "BZP" + System.currentTimeMillis();
			m_strUploadVideoHid = null;
			m_progressUplaod.resetCount();
			//send request to upload video
			if( HttpRequestConnection.getInstance().init(this, this) ){
				m_bUploadCancel = false;
				showWaitCursor(true);
				HttpRequestConnection.getInstance().requestForUploadVideo(w_fThumbnail, w_fVideo, w_strTitle, "0", m_hShowUploadReporter);		
			}
		}
	}

	private void sendRequestForDeleteVideo(String p_vhid){
		if( TextUtils.equals(p_vhid.trim(), "") )
			return ;
		
		if( HttpRequestConnection.getInstance().init(this, this) ){
			HttpRequestConnection.getInstance().requestForDeleteVideo(p_vhid);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_messenger_send_send:
			uploadVideo();
			break;
			
		case R.id.btn_messenger_send_play:
			procPlay();
			break;
		case R.id.btn_messenger_send_finish:
			procGoToAfterAffect();
			break;
			
		default:
			break;
		}
	}
 
	/**
	 * Shared by back and the finish button: during an upload it acts as cancel and keeps the
	 * screen open, otherwise it closes the screen.
	 */
	private void procGoToAfterAffect(){
		if(isShowWaitCursor()){
			m_hRequestUpload.removeMessages(0);
			m_strUploadVideoHid = null;
			// The HTTP request is not stopped here; only the reply's handling changes.
			m_bUploadCancel = true;
			showWaitCursor(false);
			procStop();
		}else{
			m_bHomeKeyDown = false;
			finish();
		}
	}
	
	private void procGoToMessenger(){
		if(m_strUploadVideoHid != null){
			File  w_fVideoSource = new File(Constant.FILE_MOVIE_FINAL_PATH);
			File  w_fVideoTarget = new File(Constant.FILE_DOWNLOAD_VIDEO_DIRECTORY + File.separator 
					+ m_strUploadVideoHid + "_Bomb.mp4");
			Util.copy(w_fVideoSource, w_fVideoTarget);
			
			// thumbnail temp file -> save internal storage
			String w_strThumbTarget = Constant.FILE_DOWNLOAD_VIDEO_DIRECTORY
					+ File.separator + m_strUploadVideoHid
					+ "_Bomb.png";
			File w_fThumbSource = new File(Constant.FILE_UPLOAD_THUMB_IMAGE);
			File w_fThumbTarget = new File(w_strThumbTarget);
			Util.copy(w_fThumbSource, w_fThumbTarget);
			
			// Relies on this screen being last in the activity list, with at least two activities
			// below it; both are finished before MessengerActivity starts.
			int w_nSelfIndex = AppActivityManager.getInstance().getActivityList().size() - 1;
			int w_nEffectIndex = w_nSelfIndex - 1;
			int w_nMakeIndex = w_nSelfIndex - 2;
			
			Activity w_actEffect = (Activity) AppActivityManager.getInstance().getActivityList().get(w_nEffectIndex);
			Activity w_actMake = (Activity) AppActivityManager.getInstance().getActivityList().get(w_nMakeIndex);
			
			w_actEffect.finish();
			w_actMake.finish();
			
			
			Intent nextIntent = new Intent(this, MessengerActivity.class);
			nextIntent.putExtra("from_idx", 3);
			nextIntent.putExtra("new_message", m_strUploadVideoHid);
			nextIntent.putExtra("chatroom_id", m_strChattingRoomID);
			nextIntent.putExtra("chat_title", m_strChatRoomTitle);
			nextIntent.putExtra("chattingroom_hids", m_strChatRoomMemHids);
			startActivity(nextIntent);
			finish();
		}
	}
	@Override
	public void onBackPressed() {
		procGoToAfterAffect();
	}
	
	private void procParseUploadResponse(String responseString){
		showWaitCursor(false);
		// A zero result means the reply header matched "002" with success; the reply must also
		// split into at least three tab-separated fields, the third being the video id.
		int result = ServerResponse.parseResponseHearder(responseString, "002");
		String[] w_arrComponent = responseString.split("\t");
		if( result == 0 && w_arrComponent.length >= 3){
			// A cancelled upload that still succeeded is removed from the server by its id, and
			// the flag is cleared for the next attempt.
			if( m_bUploadCancel ){
				m_bUploadCancel = false;
				sendRequestForDeleteVideo(w_arrComponent[2]);
			}else{
				m_strUploadVideoHid = w_arrComponent[2];
				procGoToMessenger();
			}
		}else{
			showMsgDialog(getResources().getString(R.string.MESSAGE_UPLOAD_FAIL), 
					getResources().getString(R.string.MESSAGE_TITLE_ERROR));
		}
	}
	
	@Override
	public void onParseResponse(String responseString) {
		// An empty header means the reply could not be read and shows a connection error; headers
		// other than "002" and "044" are ignored.
		String w_strResponseHeader = ServerResponse.parseResponseHearder(responseString);
		if(TextUtils.equals(w_strResponseHeader, "")){
			MessageDialog dlgMessage = new MessageDialog(this, 
					getResources().getString(R.string.MESSAGE_ERROR_SERVER_CONNECTION), 
					getResources().getString(R.string.MESSAGE_TITLE_ERROR));
			dlgMessage.show();
		}else if(TextUtils.equals(w_strResponseHeader, "002")){
			//upload video response
			procParseUploadResponse(responseString);
		}else if(TextUtils.equals(w_strResponseHeader, "044")){
			//check server status
			procParseCheckServerStatus(responseString);
		}
	}
	
	private void procRequestForCheckServerStatus(){
		if( HttpRequestConnection.getInstance().init(this, this) ){
			HttpRequestConnection.getInstance().requestForCheckServerStatus();
		}
	}
	
	private DialogInterface.OnDismissListener m_lsDissmisServerCheckDlg = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			restartApp();
		}
	};
	private void restartApp(){
		// Every tracked activity is closed before HomeActivity starts, so the user returns to a
		// fresh home screen.
		AppActivityManager.getInstance().finishAllActivity();
		Intent intent = new Intent(this, HomeActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void procParseCheckServerStatus(String responseString){
		int result = ServerResponse.parseResponseHearder(responseString, "044");
		String[] w_arrStringArray = responseString.split("\t");
		// A status reply counts as healthy only with a zero result and exactly seven tab-separated
		// fields; anything else shows the error and restarts the app once the dialog is dismissed.
		if(result != 0 || w_arrStringArray.length != 7){
			MessageDialog w_dlgServerCheck = new MessageDialog(this, ServerResponse.getErrorString(this, result), 
							getResources().getString(R.string.MESSAGE_TITLE_ERROR));
			w_dlgServerCheck.show();
			w_dlgServerCheck.setOnDismissListener(m_lsDissmisServerCheckDlg);
		} 
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// On the first resume the flag is still false, so polling is set up instead of checking
		// the server; setting it to true afterwards makes every later resume check.
		if(m_bHomeKeyDown){
			procRequestForCheckServerStatus();
		}else{
			ClaPollingManager.getInstance().init(this);
			ClaPollingManager.getInstance().setOnNewMessageListener(this);
		}
		m_bHomeKeyDown = true;
	}

	@Override
	public void onNewMessage(String sts, String subject, String content,
			String bzdid, String msghid) {
		// The notification view is looked up in onCreate; this check skips the banner when the
		// layout does not provide it.
		if(m_viewNotification != null){
			m_viewNotification.setContent(content);
			m_viewNotification.setSubject(subject);
			m_viewNotification.notifyMessage();
		}
	}
	
}
