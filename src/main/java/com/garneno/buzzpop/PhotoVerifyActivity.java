/*
 * Previews a photo taken from the album, whose path arrives in the intent extra album_media_path,
 * and lets the user confirm it. The send button sets result 512 and finishes. Back finishes
 * without setting a result, so the caller gets the default canceled result. The screen also holds
 * a server chain like the photo browser's: a media-info request, a download of the URL from its
 * reply into the photo path, and an open request. Replies are routed by header in onParseResponse,
 * and the two requests share one retry counter.
 */
package com.garneno.buzzpop;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garneno.buzzpop.common.AppActivityManager;
import com.garneno.buzzpop.common.ClaPollingManager;
import com.garneno.buzzpop.common.MessageDialog;
import com.garneno.buzzpop.common.ServerResponse;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.customize.NotificationView;
import com.garneno.buzzpop.customize.TouchImageView;
import com.garneno.buzzpop.http.HttpRequestConnection;
import com.garneno.buzzpop.listener.OnNewMessageListener;
import com.garneno.buzzpop.listener.OnParseResponseListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.File;

import org.apache.http.Header;

public class PhotoVerifyActivity extends BuzzPopActivityBase implements OnNewMessageListener,
																		View.OnClickListener,
																		OnParseResponseListener{
	private Button 				m_btnSend;

	private boolean				m_bSendType;
	private String 				m_strMsgID;
	private TouchImageView 		m_ivPhoto;
	private String				m_strPhotoHID;
	private String				m_strPhotoPath;
	
	private NotificationView	m_viewNotification;
	/**
	 * False only until the first onResume, after which each resume checks the server status.
	 */
	private boolean				m_bHomeKeyDown;
	private boolean 			m_bDisappear;
	/**
	 * Counts failed replies for the info or open request in flight. It is reset before the open
	 * request and after giving up.
	 */
	private int 				m_iRetryRequestCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photoverify);
		
		m_viewNotification = (NotificationView) findViewById(R.id.view_notification);
		
		// Only the listener is set here. The polling manager's init runs on the first onResume.
		ClaPollingManager.getInstance().setOnNewMessageListener(this);
		
		procInit();
	}

	private void procInit() {
		m_bHomeKeyDown 		= false;
		
		m_bDisappear		= false;
		// Must hold a file path, since initPhotoWidget builds a File from it right away.
		m_strPhotoPath		= getIntent().getStringExtra("album_media_path");
		m_iRetryRequestCount= 0;
		
		m_btnSend = (Button) findViewById(R.id.btn_verify_send);
		m_ivPhoto = (TouchImageView) findViewById(R.id.iv_verify_image);

		m_btnSend.setOnTouchListener(Util.touchListener);
		findViewById(R.id.iv_verify_back).setOnTouchListener(Util.touchListener);
		
		initPhotoWidget();
		
		procSetTextSize();
	}
	
	
	
	/**
	 * Decodes within a square as wide as the screen, e.g. 1080 by 1080 on a 1080-pixel-wide
	 * display. A missing file leaves the view empty.
	 */
	private void initPhotoWidget(){
		File		w_fPhotoFile = new File(m_strPhotoPath);
		
		if(w_fPhotoFile.exists()){
			int 		w_nPhotoSize = getResources().getDisplayMetrics().widthPixels;
			Bitmap 		bm	= Util.getBitmap(m_strPhotoPath, w_nPhotoSize, w_nPhotoSize);
			m_ivPhoto.setImageBitmap(bm);
			
			m_bDisappear	= true;
		}
	}
	
	
	private void procSetTextSize(){
		TextView 	w_tvTitle = (TextView) findViewById(R.id.tv_verify_title);

		Util.setFontSize(m_btnSend, 8.0F);
		Util.setFontSize(w_tvTitle , 8.0F);
	}
	
	
	/**
	 * The spinner shows only if the connection singleton accepted this activity. The reply returns
	 * with header 005.
	 */
	private void sendRequestForMediaInfo(){
		if(HttpRequestConnection.getInstance().init(this, this)){
			showSpinCursor();
			HttpRequestConnection.getInstance().requestForDetailMediaInfo(m_strPhotoHID);
		}
	}
	
	private void sendRequestForBrowseMedia(){
		if(HttpRequestConnection.getInstance().init(this, this)){
			HttpRequestConnection.getInstance().requestForOpenMultiMediaMessage(m_strMsgID);
		}
	}
	
	
	/**
	 * Success needs a result of 0 and exactly three tab-separated fields. Failures resend while
	 * the counter is below 5, up to six attempts, then show the error. Polling resumes either way.
	 */
	private void procResponseForBrowseMedia(String responseString){
		int result = ServerResponse.parseResponseHearder(responseString, "043");
		String[] componentArray = responseString.split("\t");
		
        if (result == 0 && componentArray.length == 3) {
        	ClaPollingManager.getInstance().resumePolling();
        }
        else{
        	if(m_iRetryRequestCount < 5){
        		++m_iRetryRequestCount;
        		sendRequestForBrowseMedia();
        	}else{
        		m_iRetryRequestCount = 0;
            	showMsgDialog(ServerResponse.getErrorString(this, result), null);
            	ClaPollingManager.getInstance().resumePolling();
        	}
        }
	}
	
	/**
	 * The third of three triple-tab parts is split on double tabs, and field index 5 is used as
	 * the download URL. Failures retry as in the open request, then hide the spinner and show the
	 * error.
	 */
	private void procResponseForPhotoInfo(String responseString) {
		int result = ServerResponse.parseResponseHearder(responseString, "\t\t\t", "005");
		String[] componentArray = responseString.split("\t\t\t");

        if (result == 0 && componentArray.length == 3) {
			String [] w_infoArray = componentArray[2].split("\t\t");

			if (w_infoArray.length <=0) {
				hideSpinCursor();
			}else{
				if (w_infoArray.length > 0) {
					requestForDownLoadFile(w_infoArray[5]);
				}
			}
		}else{
			if(m_iRetryRequestCount < 5){
				++m_iRetryRequestCount;
	    		sendRequestForMediaInfo();
			}else{
				hideSpinCursor();
				m_iRetryRequestCount = 0;
				showMsgDialog(ServerResponse.getErrorString(this, result), null);
			}
		}
	}
	
	
	/**
	 * The skip test here is Util.isExistMediaFile on the photo path. When the file exists or the
	 * URL is empty, only the spinner is hidden and no open request follows.
	 */
	private void requestForDownLoadFile(String url) {
        if (TextUtils.isEmpty(url.toString())) {
			hideSpinCursor();
            return;
        } else if (Util.isExistMediaFile(m_strPhotoPath)) {
			hideSpinCursor();
            return;
        } else {
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
            asyncHttpClient.setTimeout(10 * 1000);
            asyncHttpClient.setEnableRedirects(false);
            asyncHttpClient.setMaxConnections(10);
            asyncHttpClient.setMaxRetriesAndTimeout(5, 10*1000);
            asyncHttpClient.get(url, fileDownloadResponseHandler());
        }
    }
	
	
	/**
	 * Copy first so initPhotoWidget can decode the new file, then clear the counter so the open
	 * request gets its own retries.
	 */
	private void copyPhotoFile(File fVideo){
		Util.copy(fVideo, new File(m_strPhotoPath));
		
		initPhotoWidget();
		
		hideSpinCursor();
		
		m_iRetryRequestCount = 0;
		
		sendRequestForBrowseMedia();
	}
	

	/**
	 * On failure only a message is shown, so the open request follows only a successful download.
	 */
	private ResponseHandlerInterface fileDownloadResponseHandler() {
		return new FileAsyncHttpResponseHandler(this) {

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				super.onProgress(bytesWritten, totalSize);

			}

			@Override
			public void onFailure(int arg0, Header[] arg1, Throwable arg2,
					File arg3) {
				hideSpinCursor();
				showMsgDialog(getResources().getString(R.string.MESSAGE_IMAGE_DOWNLOAD_FAIL), null);
			}
			
			@Override
			public void onSuccess(int arg0, Header[] arg1, File arg2) {
				copyPhotoFile(arg2);
			}
		};
	}
	
	
	@Override
	public void onClick(View v) {
		// Dispatches by view id. Back finishes with no result, and send goes through procSend.
		switch (v.getId()) {
		case R.id.iv_verify_back:
			finish();
			
			break;
		case R.id.btn_verify_send:
			procSend();
			break;
		default:
			break;
		}
	}
	
	
	@Override
	public void onBackPressed() {
		finish();
	}

	
	/**
	 * 512 is the only result code this screen sets, so the caller can tell a confirmed photo from
	 * a back press.
	 */
	private void procSend(){
		
		setResult(512);
		finish();
	}
	
	//--------------------------- Response --------------------------
	@Override
	public void onParseResponse(String  responseString) {
		// An empty header counts as a connection failure and hides the spinner. Headers other than
		// 005, 043 and 044 are ignored.
		String w_strResponseHeader = ServerResponse.parseResponseHearder(responseString);
		if (TextUtils.equals(w_strResponseHeader, "")) {
            MessageDialog dlgMessage = new MessageDialog(this, getResources().getString(R.string.MESSAGE_ERROR_SERVER_CONNECTION), getResources().getString(R.string.MESSAGE_TITLE_ERROR));
            dlgMessage.show();
            hideSpinCursor();
        } else if (TextUtils.equals(w_strResponseHeader, "005")) {
			procResponseForPhotoInfo(responseString);
		}else if (TextUtils.equals(w_strResponseHeader, "043")) {
			procResponseForBrowseMedia(responseString);
		}else if (TextUtils.equals(w_strResponseHeader, "044")) {
			procParseCheckServerStatus(responseString);
		}
	}
	
	
	private void procRequestForCheckServerStatus(){
		if(HttpRequestConnection.getInstance().init(this, this)){
			HttpRequestConnection.getInstance().requestForCheckServerStatus();
		}

	}
	
	
	private DialogInterface.OnDismissListener	m_lsDissmisServerCheckDlg	= new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			restartApp();
		}
	};
	
	
	/**
	 * Finishes every tracked activity, then opens HomeActivity and finishes this one.
	 */
	private void restartApp(){
		AppActivityManager.getInstance().finishAllActivity();
    	
    	Intent intent = new Intent(this, HomeActivity.class);
    	startActivity(intent);
    	finish();
	}

	
	/**
	 * Accepted when the result is 0 with exactly seven tab-separated fields. Otherwise the error
	 * dialog's dismissal restarts the app.
	 */
	private void procParseCheckServerStatus(String responseString){
		int result = ServerResponse.parseResponseHearder(responseString, "044");
		String[] componentArray = responseString.split("\t");
		if (result == 0 && componentArray.length == 7) {

		}else{
			MessageDialog	w_dlgServerCheck = new MessageDialog(this, ServerResponse.getErrorString(this, result),getResources().getString(R.string.MESSAGE_TITLE_ERROR));
			w_dlgServerCheck.show();
			w_dlgServerCheck.setOnDismissListener(m_lsDissmisServerCheckDlg);
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The first resume follows onCreate and finishes the polling registration. Later resumes
		// check the server status instead.
		if(m_bHomeKeyDown){
			procRequestForCheckServerStatus();
		}else{
			ClaPollingManager.getInstance().init(this);
			ClaPollingManager.getInstance().setOnNewMessageListener(this);
		}
		
		m_bHomeKeyDown = true;
	}
	
	@Override
	public void onNewMessage(String type, String subject, String content,String info, String userId) {
		// Shows the pushed message's subject and content in the banner.
		if (m_viewNotification != null) {
			m_viewNotification.setContent(content);
			m_viewNotification.setSubject(subject);
			m_viewNotification.notifyMessage();
		}
	}

}
