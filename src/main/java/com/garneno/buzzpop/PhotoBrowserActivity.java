/*
 * Shows one photo message full-screen, picked by index from the messenger activity's shared
 * message list, and closes on a click, a back press or a timer. A sent photo shows the bitmap
 * already held in the list item. A received one loads a cached file named from the photo id and
 * message id. If that file is not there, three steps run in turn: a media-info request, a download
 * of the URL from its reply, and a request that opens the message on the server. Every server
 * reply comes back through onParseResponse, which routes it by header. On leaving, a received
 * message is removed from the shared list.
 */
package com.garneno.buzzpop;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garneno.buzzpop.common.AppActivityManager;
import com.garneno.buzzpop.common.ClaPollingManager;
import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.MessageDialog;
import com.garneno.buzzpop.common.ServerResponse;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.customize.NotificationView;
import com.garneno.buzzpop.customize.TouchImageView;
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

public class PhotoBrowserActivity extends BuzzPopActivityBase implements OnNewMessageListener,
																		View.OnClickListener,
																		OnParseResponseListener{
	private String 				m_strMsgID;
	/**
	 * Message body of the selected item, used in the cached file name and as the key of the
	 * media-info request.
	 */
	private String				m_strPhotoHID;
	private String				m_strPhotoPath;

	private TouchImageView		m_ivPhoto;
	/**
	 * True when the item's send_or_recv is "s". Such items show their in-memory bitmap and stay in
	 * the list on finish.
	 */
	private boolean				m_bSendType;
	private NotificationView	m_viewNotification;
	/**
	 * False only until the first onResume. Every later resume checks the server status instead of
	 * registering with the polling manager again.
	 */
	private boolean				m_bHomeKeyDown;
	private boolean 			m_bDisappear;
	private int					m_nSelectedMsgItemIdx;
	/**
	 * Counts failed replies for whichever of the info or open requests is running. It is reset
	 * before the open request and after giving up.
	 */
	private int 				m_iRetryRequestCount;
	
	/**
	 * Posted once with a delay from procInit. When it fires, the screen closes the same way a
	 * click or back press closes it.
	 */
	private Handler				m_hFinish = new Handler() {
		
		public void handleMessage(Message msg) {
			procFinish();
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photobrowser);
		
		m_viewNotification = (NotificationView) findViewById(R.id.view_notification);
		
		// Registering here lets pushed messages reach onNewMessage and show in the banner while
		// the photo is open.
		ClaPollingManager.getInstance().init(this);
		ClaPollingManager.getInstance().setOnNewMessageListener(this);
		
		procInit();
	}

	private void procInit() {
		m_bHomeKeyDown 		= false;
		
		m_bDisappear		= false;
		m_iRetryRequestCount= 0;
		m_nSelectedMsgItemIdx = getIntent().getIntExtra("selected_idx", 0);
		
		// Reads the shared message list by the index passed in the intent, default 0. It assumes
		// the messenger activity is alive and the index is still in range. Otherwise the viewer
		// closes before any view is set up.
		ArrayList<MessageItemInfo>	w_arrMsgList = MessengerActivity.g_objMessageSendActivity == null ? null : MessengerActivity.g_objMessageSendActivity.getMessageItemList();
		if (w_arrMsgList == null || m_nSelectedMsgItemIdx < 0 || m_nSelectedMsgItemIdx >= w_arrMsgList.size()) {
			finish();
			return;
		}
		MessageItemInfo	w_objMsgItemInfo	= w_arrMsgList.get(m_nSelectedMsgItemIdx);
		
		m_bSendType				= w_objMsgItemInfo.send_or_recv.equals("s");
		m_strPhotoHID 			= w_objMsgItemInfo.body;
		m_strMsgID				= w_objMsgItemInfo.id;
		
		m_ivPhoto 		= (TouchImageView) findViewById(R.id.iv_photobrowser_image);
		findViewById(R.id.iv_photobrowser_back).setOnTouchListener(Util.touchListener);

		if(!m_bSendType){
			// For example, body "abc" and id "17" give the file abc_17_Bomb.png inside the
			// download photo directory.
			m_strPhotoPath = Constant.FILE_DOWNLOAD_PHOTO_DIRECTORY + File.separator + m_strPhotoHID + "_" + m_strMsgID+"_Bomb.png";
			
			// A valid cached copy skips the network. Otherwise the spinner stays up until the
			// download finishes or fails.
			if(!Util.checkValidFile(m_strPhotoPath)){
				sendRequestForMediaInfo();
			}else{
				initPhotoWidget();
			}
		}else {
			m_ivPhoto.setImageBitmap(w_objMsgItemInfo.bitmap);
			
			m_bDisappear	= true;
		}

		procSetTextSize();

		// close the viewer automatically after 30 seconds
		m_hFinish.sendEmptyMessageDelayed(0, 30*1000);
	}


	/**
	 * Decodes the file within a square as wide as the screen, e.g. 1080 by 1080 on a
	 * 1080-pixel-wide display. A missing file leaves the view unchanged.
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
		TextView 	w_tvTitle = (TextView) findViewById(R.id.tv_photobrowser_title);

		Util.setFontSize(w_tvTitle , 8.0F);
	}
	
	
	
	
	/**
	 * The spinner shows only if the connection singleton accepted this activity as its listener.
	 * The reply arrives in onParseResponse with header 005.
	 */
	private void sendRequestForMediaInfo(){
		if(HttpRequestConnection.getInstance().init(this, this)){
			showSpinCursor();
			HttpRequestConnection.getInstance().requestForDetailMediaInfo(m_strPhotoHID);
		}
	}
	
	/**
	 * No spinner here, because the photo is already on screen when this runs. The reply comes back
	 * with header 043.
	 */
	private void sendRequestForBrowseMedia(){
		if(HttpRequestConnection.getInstance().init(this, this)){
			HttpRequestConnection.getInstance().requestForOpenMultiMediaMessage(m_strMsgID);
		}
	}
	
	
	/**
	 * Success needs a result of 0 and exactly three tab-separated fields. On failure the request
	 * is sent again while the counter is below 5, so starting from 0 there are up to six attempts
	 * before the error dialog. Polling resumes once the chain ends either way.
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
	 * The reply must split on triple tabs into exactly three parts. The third part is split on
	 * double tabs, and its sixth field, index 5, is the download URL. Failures retry like the open
	 * request, up to six attempts, then hide the spinner and show the error.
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
	 * An empty URL or an already valid cached file stops here with the spinner hidden and no open
	 * request sent. Otherwise a new client fetches the URL with a 10-second timeout, no redirects
	 * and up to 5 retries, and the handler below carries on.
	 */
	private void requestForDownLoadFile(String url) {
        if (TextUtils.isEmpty(url.toString())) {
			hideSpinCursor();
            return;
        } else if (Util.checkValidFile(m_strPhotoPath)) {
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
	 * The file must be copied to the cache path before initPhotoWidget can decode it. The counter
	 * is cleared so the open request gets its own full set of retries.
	 */
	private void copyPhotoFile(File fVideo){
		Util.copy(fVideo, new File(m_strPhotoPath));
		
		initPhotoWidget();
		
		hideSpinCursor();
		
		m_iRetryRequestCount = 0;
		
		sendRequestForBrowseMedia();
	}
	
	
	/**
	 * A new handler is built for each download. Failure only shows a message, so the open request
	 * is sent only after a successful download.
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
		procFinish();
	}
	
	@Override
	public void onBackPressed() {
		procFinish();
	}

	
	/**
	 * Only received photos are removed, and only the first item with a matching id. The loop
	 * breaks right after the removal, so the shifted indices are never read. Result code 509 is
	 * set in every case.
	 */
	private void procFinish(){
		if(!m_bSendType){
			if(MessengerActivity.g_objMessageSendActivity != null){
				ArrayList<MessageItemInfo>  w_arrMessageList = MessengerActivity.g_objMessageSendActivity.getMessageItemList();
				if (w_arrMessageList != null) {
					for (int i = 0; i < w_arrMessageList.size(); i++) {
						String w_strMsgID = w_arrMessageList.get(i).id;
						if (TextUtils.equals(w_strMsgID, m_strMsgID)) {
							w_arrMessageList.remove(i);
							break;
						}
					}
				}
			}
		}
		setResult(509);
		finish();
	}
	
	
	
	//--------------------------- Response --------------------------
	@Override
	public void onParseResponse(String  responseString) {
		// The one-argument parse returns the header string. An empty header counts as a connection
		// failure and hides the spinner, and headers other than 005, 043 and 044 are ignored.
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
	
	
	/**
	 * Dismissing the server status error dialog restarts the app from the home screen.
	 */
	private DialogInterface.OnDismissListener	m_lsDissmisServerCheckDlg	= new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			restartApp();
		}
	};
	
	
	/**
	 * Finishes every activity the manager tracks, then opens HomeActivity and finishes this one
	 * too.
	 */
	private void restartApp(){
		AppActivityManager.getInstance().finishAllActivity();
    	
    	Intent intent = new Intent(this, HomeActivity.class);
    	startActivity(intent);
    	finish();
	}

	
	/**
	 * A reply is accepted when the result is 0 and it has exactly seven tab-separated fields.
	 * Anything else shows an error dialog, and dismissing it restarts the app.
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
		
		// The first resume comes straight after onCreate, so registration is repeated there. Any
		// later resume means the user came back from elsewhere, and the server is checked first.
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
		// Only the subject and content of the pushed message are used, shown in the in-screen
		// banner.
		if (m_viewNotification != null) {
			m_viewNotification.setContent(content);
			m_viewNotification.setSubject(subject);
			m_viewNotification.notifyMessage();
		}
	}

}
