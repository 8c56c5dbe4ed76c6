/*
 * Builds form requests for one shared client object, posts them to a single server endpoint, and
 * hands every response body back to one listener as a string. Callers get the shared instance with
 * getInstance and must call init with a context and a listener before any request. Each request
 * method then checks the stored hid, builds a fresh AsyncHttpClient tuned by
 * setHttpClientProperty, fills RequestParams with an ACT code plus hid and ver, and posts
 * asynchronously. The response callbacks from getResponseHandler send success and failure bodies
 * alike through parseResponse to the listener. The listener, context, upload reporter and
 * registration client are shared fields, so a later init redirects responses from requests still
 * in flight.
 */
package com.garneno.buzzpop.http;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.garneno.buzzpop.dataclass.AppData;
import com.garneno.buzzpop.dataclass.DeviceInfo;
import com.garneno.buzzpop.listener.OnParseResponseListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.File;

import org.apache.http.Header;

@SuppressWarnings("deprecation")
public class HttpRequestConnection {
	private static final String TAG = HttpRequestConnection.class.getSimpleName();	
	
	/**
	 * Lazily created single instance; getInstance creates it on the first call and returns the
	 * same object on every later call.
	 */
	private static HttpRequestConnection httpRequestConnection = null;
	/**
	 * Filled once, when the singleton is first created. Every request reads hid and version from
	 * it at the moment the request is built, so changes made to that object later are seen by
	 * later requests.
	 */
	private static AppData theApp;
	/**
	 * Filled once, when the singleton is first created. Only requestForRegisterHID reads it, for
	 * the uid and model fields.
	 */
	private static DeviceInfo deviceInfo;
	
	private final int SEND_MSG_LIMIT_BYTES = 1024*200;	// 200 kbyte limitation
	/**
	 * Three minutes in milliseconds. setHttpClientProperty uses it as both the socket timeout and
	 * the retry value for file transfers, against 10000 ms for ordinary calls.
	 */
	private final int FINAL_MAX_TIMEOUT = 180000;
	
	/**
	 * Optional Handler that receives upload progress messages. requestForUploadVideo sets it and
	 * init clears it. Nothing else resets it, so after a video upload every later request that
	 * uses the default response handler also reports its progress here, until the next init.
	 */
	private Handler m_hUploadReporter;
	/**
	 * Holds only the client created by requestForRegisterHID; the other request methods keep their
	 * client in a local variable. Because of this, cancelPreviousPerformRequestsWithTarget can
	 * reach only the registration request.
	 */
	AsyncHttpClient mAsyncHttpClient = null;
	
	/**
	 * Set by init. requestForAddFriend casts it to Activity, so it must be an Activity whenever
	 * that method is called.
	 */
	private Context context; 
	/**
	 * Receives every response string. It is read when a response arrives, not when the request is
	 * sent, so it must stay non-null for as long as requests are pending.
	 */
	private OnParseResponseListener parseResponseListener;	
	
	/**
	 * Not synchronized: the null check and the assignment are not atomic. On a first call, the
	 * instance and both static helpers are stored before the method returns. theApp and deviceInfo
	 * are fetched only at that first call and are kept for the life of the process.
	 */
	public static HttpRequestConnection getInstance(){
		if(httpRequestConnection == null){
			httpRequestConnection = new HttpRequestConnection();
			theApp = AppData.getInstance();
			deviceInfo = DeviceInfo.getInstance();
		}		
		return httpRequestConnection;
	}
	
	/**
	 * Must run before any request. content is cast to OnParseResponseListener, so any other type
	 * throws ClassCastException here rather than later. Clearing the reporter stops progress
	 * messages left over from an earlier video upload. The method always returns true.
	 */
	public boolean init(Context context, Object content){
		this.context = context;
		setOnParseResponseListener(content);
		m_hUploadReporter = null;		
		return true;
	}
    
    /**
     * Cancels, with interruption, whatever is running on the stored registration client. Before
     * the first requestForRegisterHID the field is null and the call does nothing.
     */
    public void cancelPreviousPerformRequestsWithTarget() {
		
		if( mAsyncHttpClient != null ) {
			mAsyncHttpClient.cancelAllRequests(true);
		}
	}
    
    /**
     * Both branches disable redirects and allow 10 connections and 5 retries. They differ only in
     * time: file transfers use FINAL_MAX_TIMEOUT, which is 180000 ms, and all other calls use
     * 10000 ms. The same number goes to setTimeout and to setMaxRetriesAndTimeout.
     */
    private void setHttpClientProperty(AsyncHttpClient httpClient, boolean bFileTransfer){
    	
    	if(bFileTransfer){
			httpClient.setTimeout(FINAL_MAX_TIMEOUT);
			httpClient.setEnableRedirects(false);
			httpClient.setMaxConnections(10);
			httpClient.setMaxRetriesAndTimeout(5, FINAL_MAX_TIMEOUT );
    	} else {
    		httpClient.setTimeout(10000);
			httpClient.setEnableRedirects(false);
			httpClient.setMaxConnections(10);
			httpClient.setMaxRetriesAndTimeout(5, 10000 );    		
    	}    	    	
    }

	/**
	 * The reverse of every other request: it posts ACT 001 only while hid is still empty and does
	 * nothing once a hid is stored. It sends the platform, device uuid, model, caller's language
	 * code and app version. Where the new hid gets stored is up to the listener that parses the
	 * response. hid must be non-null, because toString is called on it.
	 */
	public void requestForRegisterHID(String strLangCode) {
		if (TextUtils.isEmpty(theApp.hid.toString())) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			w_reqParams.put("ACT", "001");
			w_reqParams.put("platform", "Android");
			w_reqParams.put("uid", deviceInfo.uuid);
			w_reqParams.put("model", deviceInfo.device_model);
			w_reqParams.put("local", strLangCode);
			w_reqParams.put("ver", theApp.version);				
			
			// Keeps this client so that cancelPreviousPerformRequestsWithTarget can abort the
			// registration later.
			mAsyncHttpClient = w_httpClient;
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());			
		}
		
	}
	
	/**
	 * Posts ACT 002 with type "1" as a multipart upload of the thumbnail and the video, with the
	 * long file-transfer timeouts. Nothing is sent while hid is empty.
	 */
	public void requestForUploadVideo(final File fThumb, final File fVideo, final String strTitle, String strEffectId, Handler hUploadReporter) {
		if (!TextUtils.isEmpty( theApp.hid.toString() ) ) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, true);
			
			RequestParams w_reqParams = new RequestParams();
			
			try {				
            	w_reqParams.put("ACT", "002" );
    			w_reqParams.put("hid", theApp.hid );
    			w_reqParams.put("thumb[0]", fThumb);
    			w_reqParams.put("data[0]", fVideo );
    			w_reqParams.put("title", strTitle );
    			w_reqParams.put("eff_id", strEffectId );
    			w_reqParams.put("type", "1" );
    			w_reqParams.put("ver", theApp.version);                
            } catch(Exception e) {
                e.printStackTrace();
            } 

			// Stored before the post, so that the handler's onProgress already finds the reporter
			// when the first bytes go out. It stays set after the upload finishes.
			m_hUploadReporter = hUploadReporter;
			w_httpClient.post( "http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler() );
		}
	}
	
	/**
	 * Photo upload method
	 * 
	 * @return 0 on success, -1 without hid, -3 if the parameters could not be set
	 */
	
	public int requestForUploadForPhoto(final File fThumbnail, final File fPhoto, final String title, String eff_id){
		// Returns -1 when hid is empty, -3 when a put throws (for example, a file that cannot be
		// opened), and otherwise 0. A 0 means only that the asynchronous post was started; the
		// server's answer still arrives through the listener. Unlike the video upload, this method
		// does not set the upload reporter, so progress goes to whatever reporter is already
		// stored.
		int ret = -1;
		
		if(TextUtils.isEmpty(theApp.hid.toString())){
			return ret;
		}
				
		AsyncHttpClient w_httpClient = new AsyncHttpClient();
		setHttpClientProperty(w_httpClient, true);
		
		RequestParams w_reqParams = new RequestParams();
		
		try{
			w_reqParams.put("ACT", "002" );
			w_reqParams.put("hid", theApp.hid );
			w_reqParams.put("thumb[0]", fThumbnail);
			w_reqParams.put("data[0]", fPhoto );
			w_reqParams.put("title", title );
			w_reqParams.put("type", "2" );	
			w_reqParams.put("ver", theApp.version);
			// Set only after every put has succeeded, so an exception on any field leaves the
			// catch block to return -3 without posting.
			ret = 0;
		}
		catch(Exception e){
			e.printStackTrace();
			ret = -3;
			return ret;
		}
		
		w_httpClient.post( "http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler() );
		
		return ret;
	}
	
	/**
	 * Posts ACT 003 with the target media's v_hid. It is skipped silently while hid is empty, as
	 * every request method below is, so callers get no response at all in that case.
	 */
	public void requestForDeleteVideo(String v_hid) {
		if (!TextUtils.isEmpty( theApp.hid.toString() ) ) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			w_reqParams.put("ACT", "003");
			w_reqParams.put("hid", theApp.hid);
			w_reqParams.put("v_hid", v_hid);
			w_reqParams.put("ver", theApp.version);
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}

	/**
	 * Posts ACT 004. search_type and page_index are passed as strings exactly as given; no paging
	 * arithmetic is done here.
	 */
	public void requestForVideoHistory(String search_type, String page_index) {
		if (!TextUtils.isEmpty( theApp.hid.toString() ) ) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			w_reqParams.put("ACT", "004");
			w_reqParams.put("hid", theApp.hid);
			w_reqParams.put("type", search_type);
			w_reqParams.put("page_no", page_index);
			w_reqParams.put("ver", theApp.version);
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}
	
	/**
	 * Posts ACT 005 and sends media_hid under the key v_hid.
	 */
	public void requestForDetailMediaInfo(String media_hid) {
		if (!TextUtils.isEmpty( theApp.hid.toString() ) ) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			w_reqParams.put("ACT", "005");
			w_reqParams.put("hid", theApp.hid);
			w_reqParams.put("v_hid", media_hid);
			w_reqParams.put("ver", theApp.version);
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}
	
	/**
	 * Posts ACT 009 and uses the typed response handler. On success the listener receives type,
	 * then a tab, then the body. For example, type "nick" with body {"r":1} arrives as
	 * "nick\t{"r":1}".
	 */
	public void requestForSetAccountInfo(String type, String info) {
		if (!TextUtils.isEmpty( theApp.hid.toString() ) ) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			w_reqParams.put("ACT", "009");
			w_reqParams.put("hid", theApp.hid);
			w_reqParams.put("type", type);
			w_reqParams.put("info", info);
			w_reqParams.put("ver", theApp.version);
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler(type));
		}
	}
	
	/**
	 * Also posts ACT 009, this time with the avatar file under info[0], using file-transfer
	 * timeouts and the typed response handler. The typed handler has no onProgress override, so
	 * this upload never reports progress to the upload reporter.
	 */
	public void requestForUploadAvatarImage(String type, File fAvatar) {
		if (!TextUtils.isEmpty( theApp.hid.toString() ) ) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, true);
			
			RequestParams w_reqParams = new RequestParams();
			
			try {				
            	w_reqParams.put("ACT", "009" );
    			w_reqParams.put("hid", theApp.hid );
    			w_reqParams.put("type", type);
    			w_reqParams.put("info[0]", fAvatar );
    			w_reqParams.put("ver", theApp.version);
    		
            } catch(Exception e) {

            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler(type));
		}
	}
	
	/**
	 * Posts ACT 010 with a search keyword and page number.
	 */
	public void requestForSearchFriendRegisteredMe(String keyword, String page_index) {
		if (!TextUtils.isEmpty( theApp.hid.toString() ) ) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			try {				
            	w_reqParams.put("ACT", "010");
    			w_reqParams.put("hid", theApp.hid);
    			w_reqParams.put("keyword", keyword);
    			w_reqParams.put("page_no", page_index);
    			w_reqParams.put("ver", theApp.version);				
                
            } catch(Exception e) {
              
            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}
	
	/**
	 * Posts ACT 011 with the same keyword and page_no fields as ACT 010.
	 */
	public void requestForSearchMyFriends(String keyword, String page_index) {
		if (!TextUtils.isEmpty( theApp.hid.toString() ) ) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			try {				
            	w_reqParams.put("ACT", "011");
    			w_reqParams.put("hid", theApp.hid);
    			w_reqParams.put("keyword", keyword);
    			w_reqParams.put("page_no", page_index);
    			w_reqParams.put("ver", theApp.version);				
                
            } catch(Exception e) {
              
            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}
	
	/**
	 * Posts ACT 017 and sends friendId under friend_hid, together with the caller's flag string.
	 */
	public void requestForSetFavoriteState(String friendId, String flag) {
		if (!TextUtils.isEmpty( theApp.hid.toString() ) ) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			try {				
            	w_reqParams.put("ACT", "017");
    			w_reqParams.put("hid", theApp.hid);
    			w_reqParams.put("friend_hid", friendId);
    			w_reqParams.put("flag", flag);
    			w_reqParams.put("ver", theApp.version);				
                
            } catch(Exception e) {
              
            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}
	
	/**
	 * Posts ACT 018 with the nick to look up.
	 */
	public void requestForSearchUserbyID(String nick) {
		if (!TextUtils.isEmpty( theApp.hid.toString() ) ) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			try {				
            	w_reqParams.put("ACT", "018");
    			w_reqParams.put("hid", theApp.hid);
    			w_reqParams.put("nick", nick);
    			w_reqParams.put("ver", theApp.version);				
                
            } catch(Exception e) {
              
            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}
	
	/**
	 * Posts ACT 019 with friend_hid. Unlike the other requests, the post is made from the UI
	 * thread of the Activity given to init.
	 */
	public void requestForAddFriend(String friendId) {
		if (!TextUtils.isEmpty( theApp.hid.toString() ) ) {
			// The client and params are final so that the Runnable below can capture them.
			final AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			final RequestParams w_reqParams = new RequestParams();
			try {				
            	w_reqParams.put("ACT", "019");
    			w_reqParams.put("hid", theApp.hid);
    			w_reqParams.put("friend_hid", friendId);
    			w_reqParams.put("ver", theApp.version);				
                
            } catch(Exception e) {
              
            } 
			
			// Throws ClassCastException when init was given a non-Activity Context, and
			// NullPointerException when init was never called.
			Activity w_activity = (Activity) context;
			// runOnUiThread runs the Runnable at once when already on the UI thread, and otherwise
			// queues it. When queued, this method returns before the post starts.
			w_activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
				}
			});
			
			
		}
	}
	
	/**
	 * Posts ACT 020 with the id list, its count and the type, using the typed handler so the
	 * response is prefixed with type and a tab. An empty or null ids string returns before any
	 * client is built, so the listener hears nothing.
	 */
	public void requestForCheckFbTwFriend(String ids, String count, String type) {
		if (!TextUtils.isEmpty( theApp.hid.toString() ) ) {
			
			if(TextUtils.isEmpty(ids)){
				return;
			}
			
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			try {				
            	w_reqParams.put("ACT", "020");
    			w_reqParams.put("hid", theApp.hid);
    			w_reqParams.put("type", type);
    			w_reqParams.put("id_arr", ids);
    			w_reqParams.put("id_cnt", count);
    			w_reqParams.put("ver", theApp.version);				
                
            } catch(Exception e) {
              
            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler(type));
		}
	}
	
	/**
	 * Posts ACT 021 with only hid and ver.
	 */
	public void requestForGetNewMessae() {
		if (!TextUtils.isEmpty( theApp.hid.toString() ) ) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			try {				
            	w_reqParams.put("ACT", "021");
    			w_reqParams.put("hid", theApp.hid);
    			w_reqParams.put("ver", theApp.version);				
                
            } catch(Exception e) {
              
            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}
	
	/**
	 * Posts ACT 022 with only hid and ver.
	 */
	public void requestForRecentChatroomList() {
		if (!TextUtils.isEmpty( theApp.hid.toString() ) ) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			try {				
            	w_reqParams.put("ACT", "022");
    			w_reqParams.put("hid", theApp.hid);
    			w_reqParams.put("ver", theApp.version);				
                
            } catch(Exception e) {
              
            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}
	
	/**
	 * Posts ACT 023. The last message id is sent under req_id, and limit is passed through
	 * unchanged as a string.
	 */
	public void requestForGetAllMessage(String cr_id, String limit, String lastMsgId) {
		if (!TextUtils.isEmpty( theApp.hid.toString() ) ) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			try {				
            	w_reqParams.put("ACT", "023");
    			w_reqParams.put("hid", theApp.hid);
    			w_reqParams.put("cr_id", cr_id);
    			w_reqParams.put("req_id", lastMsgId);
    			w_reqParams.put("limit", limit);
    			w_reqParams.put("ver", theApp.version);				
                
            } catch(Exception e) {
              
            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}
	
	/**
	 * Send text message to a chatting room
	 */
	public void requestForSendMessageText(String cr_id, String body, String font_sz) {
		// Posts ACT 024 with type "1", the body text and font_sz. The video and photo variants
		// below use the same ACT with types "2" and "5" and no font size.
		if (!TextUtils.isEmpty(theApp.hid.toString())) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			try {				
            	w_reqParams.put("ACT", "024");
    			w_reqParams.put("hid", theApp.hid);
    			w_reqParams.put("cr_id", cr_id);    			
    			w_reqParams.put("type", "1");
    			w_reqParams.put("body", body);
    			w_reqParams.put("font_sz", font_sz);
    			w_reqParams.put("ver", theApp.version);				
                
            } catch(Exception e) {
              
            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}
	
	/**
	 * Send video message to a chatting room
	 */
	public void requestForSendMessageForVideo(String strChattingRoomHID, String strBody) {
		// Posts ACT 024 with type "2"; the media body is sent as a plain string, not as a file.
		if (!TextUtils.isEmpty(theApp.hid.toString())) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			try {				
            	w_reqParams.put("ACT", "024");
    			w_reqParams.put("hid", theApp.hid);
    			w_reqParams.put("cr_id", strChattingRoomHID);    			
    			w_reqParams.put("type", "2");
    			w_reqParams.put("body", strBody);
    			w_reqParams.put("ver", theApp.version);				
                
            } catch(Exception e) {
              
            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}
	
	/**
	 * Send photo message to a chatting room
	 */
	public void requestForSendMessageForPhoto(String strChattingRoomHID, String strBody) {
		// Posts ACT 024 with type "5"; like the video variant, the body is a string, not an
		// uploaded file.
		if (!TextUtils.isEmpty(theApp.hid.toString())) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			try {				
            	w_reqParams.put("ACT", "024");
    			w_reqParams.put("hid", theApp.hid);
    			w_reqParams.put("cr_id", strChattingRoomHID);    			
    			w_reqParams.put("type", "5");
    			w_reqParams.put("body", strBody);
    			w_reqParams.put("ver", theApp.version);				
                
            } catch(Exception e) {
              
            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}
	
	/**
	 * send push token to the server
	 */
	public void requestForPushToken(String strPushToken) {
		// Posts ACT 025 with the push token.
		if (!TextUtils.isEmpty(theApp.hid.toString())) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			try {				
            	w_reqParams.put("ACT", "025");
    			w_reqParams.put("hid", theApp.hid);
    			w_reqParams.put("push_token", strPushToken);    			
    			w_reqParams.put("ver", theApp.version);				
                
            } catch(Exception e) {
              
            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}
	
	/**
	 * create new chatting room
	 */
	public void requestForCreateNewChattingRoom(String strUserCount, String strUserHIDs) {
		// Posts ACT 031. The user count and the joined HID string are sent separately, so the
		// caller must keep them consistent.
		if (!TextUtils.isEmpty(theApp.hid.toString())) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			try {				
            	w_reqParams.put("ACT", "031");
    			w_reqParams.put("hid", theApp.hid);
    			w_reqParams.put("user_cnt", strUserCount);    			
    			w_reqParams.put("users", strUserHIDs);
    			w_reqParams.put("ver", theApp.version);				
                
            } catch(Exception e) {
              
            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}

	/**
	 * add friend to current chatting room
	 */
	public void requestForAddFriendToChattingRoom(String strChattingRoomHID, String strFriendCnt, String strFriendHIDList) {
		// Posts ACT 032 with the room id, plus the new user count and list under the new_user_cnt
		// and new_users keys.
		if (!TextUtils.isEmpty(theApp.hid.toString())) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			try {				
            	w_reqParams.put("ACT", "032");
    			w_reqParams.put("hid", theApp.hid);
    			w_reqParams.put("cr_id", strChattingRoomHID);    			
    			w_reqParams.put("new_user_cnt", strFriendCnt);
    			w_reqParams.put("new_users", strFriendHIDList);
    			w_reqParams.put("ver", theApp.version);				
                
            } catch(Exception e) {
              
            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}
	
	/**
	 * exit current chatting room
	 */
	public void requestForExitChattingRoom(String cr_id) {
		// Posts ACT 033 with the room id.
		if (!TextUtils.isEmpty(theApp.hid.toString())) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			try {				
            	w_reqParams.put("ACT", "033");
    			w_reqParams.put("hid", theApp.hid);
    			w_reqParams.put("cr_id", cr_id);    			
    			w_reqParams.put("ver", theApp.version);				
                
            } catch(Exception e) {
              
            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}
	
	/**
	 * Posts ACT 034 with the room id. Each call opens a new client and a new request, so a caller
	 * that sends this often pays for a full round trip every time.
	 */
	public void requestForNotifyTypingState(String cr_id) {
		if (!TextUtils.isEmpty(theApp.hid.toString())) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			try {				
            	w_reqParams.put("ACT", "034");
    			w_reqParams.put("hid", theApp.hid);
    			w_reqParams.put("cr_id", cr_id);    			
    			w_reqParams.put("ver", theApp.version);				
                
            } catch(Exception e) {
              
            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}
	
	/**
	 * Posts ACT 035 with only hid and ver.
	 */
	public void requestForCheckNotification() {
		if (!TextUtils.isEmpty(theApp.hid.toString())) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			try {				
            	w_reqParams.put("ACT", "035");
    			w_reqParams.put("hid", theApp.hid);			
    			w_reqParams.put("ver", theApp.version);				
                
            } catch(Exception e) {
              
            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}
	
	/**
	 * Notification off / on flag for chatting room
	 */
	public void requestForCheckNotificationOffFlag(String strChattingRoomHID, String flag) {
		// Posts ACT 036 with the room id and the caller's flag string.
		if (!TextUtils.isEmpty(theApp.hid.toString())) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			try {				
            	w_reqParams.put("ACT", "036");
    			w_reqParams.put("hid", theApp.hid);	
    			w_reqParams.put("cr_id", strChattingRoomHID);
    			w_reqParams.put("flag", flag);
    			w_reqParams.put("ver", theApp.version);
                
            } catch(Exception e) {
              
            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}
	
	/**
	 * Update friends avatarURL information
	 */
	public void requestForUpdateAvatarURL(String userCount, String[] userHIDArray, String lastUTCTime) {
		// Posts ACT 037. The HID array is passed to RequestParams as an array, not a joined
		// string, and goes alongside the count and the last server time.
		if (!TextUtils.isEmpty(theApp.hid.toString())) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			try {				
            	w_reqParams.put("ACT", "037");
    			w_reqParams.put("hid", theApp.hid);	
    			w_reqParams.put("user_cnt", userCount);
    			w_reqParams.put("users", userHIDArray);
    			w_reqParams.put("server_time", lastUTCTime);
    			w_reqParams.put("ver", theApp.version);
                
            } catch(Exception e) {
              
            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}		
	}
	
	/**
	 * Update upload status
	 */
	public void requestForUploadStatus(String messageID, String strUploadStatus, String strMediaHID) {
		// Posts ACT 038 with the message id, upload status and media hid, all as caller-supplied
		// strings.
		if (!TextUtils.isEmpty(theApp.hid.toString())) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			try {				
            	w_reqParams.put("ACT", "038");
    			w_reqParams.put("hid", theApp.hid);	
    			w_reqParams.put("msg_id", messageID);
    			w_reqParams.put("up_status", strUploadStatus);
    			w_reqParams.put("m_hid", strMediaHID);
    			w_reqParams.put("ver", theApp.version);				
                
            } catch (Exception e) {
              
            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}
	
	/**
	 * Get Message Information by message_id
	 */
	public void requestForGetMessageInfo(String messageID) {
		// Posts ACT 039 with msg_id.
		if (!TextUtils.isEmpty(theApp.hid.toString())) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			try {				
            	w_reqParams.put("ACT", "039");
    			w_reqParams.put("hid", theApp.hid);	
    			w_reqParams.put("msg_id", messageID);
    			w_reqParams.put("ver", theApp.version);				
                
            } catch(Exception e) {
              
            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}
	
	/**
	 * Posts ACT 040 with only hid and ver.
	 */
	public void requestForGetValidEffectList() {
		if (!TextUtils.isEmpty(theApp.hid.toString())) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			try {				
            	w_reqParams.put("ACT", "040");
    			w_reqParams.put("hid", theApp.hid);
    			w_reqParams.put("ver", theApp.version);				
                
            } catch(Exception e) {
              
            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}
	
	/**
	 * Get media information by message id
	 */
	public void requestForOpenMultiMediaMessage(String strMsgID) {
		// Posts ACT 043 with msg_id.
		if (!TextUtils.isEmpty(theApp.hid.toString())) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			try {				
            	w_reqParams.put("ACT", "043");
    			w_reqParams.put("hid", theApp.hid);
    			w_reqParams.put("msg_id", strMsgID);
    			w_reqParams.put("ver", theApp.version);				
                
            } catch(Exception e) {
              
            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}
	
	/**
	 * Posts ACT 044 with only hid and ver. Like every other request, it is skipped while hid is
	 * empty, so it cannot run before registration.
	 */
	public void requestForCheckServerStatus() {
		if (!TextUtils.isEmpty(theApp.hid.toString())) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			try {				
            	w_reqParams.put("ACT", "044");
    			w_reqParams.put("hid", theApp.hid);
    			w_reqParams.put("ver", theApp.version);				
                
            } catch(Exception e) {
              
            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}
	
	/**
	 * Posts ACT 045 with only hid and ver.
	 */
	public void requestForDeleteAllVideo() {
		if (!TextUtils.isEmpty( theApp.hid.toString() ) ) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			w_reqParams.put("ACT", "045");
			w_reqParams.put("hid", theApp.hid);
			w_reqParams.put("ver", theApp.version);
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}
	
	/**
	 * Posts ACT 046 with the request's freq_hid and op.
	 */
	public void requestForSetFriendRequest(String freq_hid, String op) {
		if (!TextUtils.isEmpty( theApp.hid.toString() ) ) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			try {				
            	w_reqParams.put("ACT", "046");
    			w_reqParams.put("hid", theApp.hid);
    			w_reqParams.put("freq_hid", freq_hid);
    			w_reqParams.put("op", op);
    			w_reqParams.put("ver", theApp.version);				
                
            } catch(Exception e) {
              
            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}
	
	/**
	 * Posts ACT 047; the caller's argument is sent under the key op.
	 */
	public void requestForSearchFriendRequest(String send_or_recieve) {
		if (!TextUtils.isEmpty( theApp.hid.toString() ) ) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			try {				
            	w_reqParams.put("ACT", "047");
    			w_reqParams.put("hid", theApp.hid);
    			w_reqParams.put("op", send_or_recieve);
    			w_reqParams.put("ver", theApp.version);				
                
            } catch(Exception e) {
              
            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}
	
	/**
	 * Posts ACT 048 with the same freq_hid and op fields as ACT 046.
	 */
	public void requestForSetFriendBlock(String freq_hid, String op) {
		if (!TextUtils.isEmpty( theApp.hid.toString() ) ) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			try {				
            	w_reqParams.put("ACT", "048");
    			w_reqParams.put("hid", theApp.hid);
    			w_reqParams.put("freq_hid", freq_hid);
    			w_reqParams.put("op", op);
    			w_reqParams.put("ver", theApp.version);				
                
            } catch(Exception e) {
              
            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}
	
	/**
	 * Posts ACT 049 with only hid and ver.
	 */
	public void requestForSearchFriendBlock() {
		if (!TextUtils.isEmpty( theApp.hid.toString() ) ) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			try {				
            	w_reqParams.put("ACT", "049");
    			w_reqParams.put("hid", theApp.hid);
    			w_reqParams.put("ver", theApp.version);				
                
            } catch(Exception e) {
              
            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}
	
	/**
	 * Posts ACT 050 with the room id.
	 */
	public void requestForDeleteChattingRoom(String cr_id) {
		if (!TextUtils.isEmpty( theApp.hid.toString() ) ) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			try {				
				w_reqParams.put("ACT", "050");
    			w_reqParams.put("hid", theApp.hid);
    			w_reqParams.put("cr_id", cr_id);
    			w_reqParams.put("ver", theApp.version);				
                
            } catch(Exception e) {
              
            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}
	
	/**
	 * Posts ACT 051 with the keyword.
	 */
	public void requestForSearchEffectList(String keyword) {
		if (!TextUtils.isEmpty( theApp.hid.toString() ) ) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			try {				
				w_reqParams.put("ACT", "051");
    			w_reqParams.put("hid", theApp.hid);
    			w_reqParams.put("keyword", keyword);
    			w_reqParams.put("ver", theApp.version);				
                
            } catch(Exception e) {
              
            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}		
	}
	
	/**
	 * Posts ACT 052 with eff_id. It uses the short 10000 ms settings even though its name mentions
	 * a download.
	 */
	public void requestForDownloadEffect(String eff_id) {
		if (!TextUtils.isEmpty( theApp.hid.toString() ) ) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			try {				
				w_reqParams.put("ACT", "052");
    			w_reqParams.put("hid", theApp.hid);
    			w_reqParams.put("eff_id", eff_id);
    			w_reqParams.put("ver", theApp.version);				
                
            } catch(Exception e) {
              
            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}
	
	/**
	 * Posts ACT 053 with eff_id.
	 */
	public void requestForNotifyEffectDownloadFinish(String eff_id) {
		if (!TextUtils.isEmpty( theApp.hid.toString() ) ) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			try {				
				w_reqParams.put("ACT", "053");
    			w_reqParams.put("hid", theApp.hid);
    			w_reqParams.put("eff_id", eff_id);
    			w_reqParams.put("ver", theApp.version);				
                
            } catch(Exception e) {
              
            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}
	
	/**
	 * Posts ACT 054 with only hid and ver.
	 */
	public void requestForDownloadedEffectList() {
		if (!TextUtils.isEmpty( theApp.hid.toString() ) ) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			try {				
				w_reqParams.put("ACT", "054");
    			w_reqParams.put("hid", theApp.hid);
    			w_reqParams.put("ver", theApp.version);				
                
            } catch(Exception e) {
              
            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}
	
	/**
	 * Posts ACT 055 with eff_id.
	 */
	public void requestForDeleteDownloadedEffect(String eff_id) {
		if (!TextUtils.isEmpty( theApp.hid.toString() ) ) {
			AsyncHttpClient w_httpClient = new AsyncHttpClient();
			setHttpClientProperty(w_httpClient, false);
			
			RequestParams w_reqParams = new RequestParams();
			try {				
				w_reqParams.put("ACT", "055");
    			w_reqParams.put("hid", theApp.hid);
    			w_reqParams.put("eff_id", eff_id);
    			w_reqParams.put("ver", theApp.version);				
                
            } catch(Exception e) {
              
            } 
			
			w_httpClient.post("http://m.mediashare.example/videoapi/api.php", w_reqParams, getResponseHandler());
		}
	}
	
	/**
	 * Packs the progress into one Message: what carries the message code, arg1 the bytes written,
	 * and arg2 the total size. The Handler then delivers it on its own looper thread, so the
	 * receiver may update UI if that Handler is bound to the main looper.
	 */
	private void reportUploadState(int message, int bytesWritten, int totalSize) {
		if( m_hUploadReporter != null ) {
			// Message.obtain reuses a pooled Message and sets its target, so the message needs no
			// further setup before sendMessage.
			Message w_msg = Message.obtain(
					m_hUploadReporter, message, bytesWritten, totalSize );
			
			m_hUploadReporter.sendMessage(w_msg);
		}
	}
	
	// Default handler; also reports upload progress to the upload reporter if one is set
	private ResponseHandlerInterface getResponseHandler() {
		// A new handler is made for each request. Its callbacks read the shared fields when they
		// fire, not when the request was made.
		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler(){

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				// Each progress callback for an upload posts a message with code 10000. For
				// example, 51200 of 204800 bytes becomes arg1 51200 and arg2 204800.
				if( m_hUploadReporter != null ) {
					reportUploadState(10000, bytesWritten, totalSize );								
				}			
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// Success and failure both end in the same untyped parseResponse, so the listener
				// cannot tell an HTTP error from a success except by the body's content.
				parseResponse(response);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				// The error body may be null, for example when no connection was made;
				// parseResponse then hands the listener an empty string.
				parseResponse(errorResponse);
			}			
			
		};
		return handler;
	}
	
	/**
	 * Differs from the default handler in two ways: successful bodies are prefixed with type and a
	 * tab, and no progress is reported.
	 */
	private ResponseHandlerInterface getResponseHandler(final String type) {
		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {				
				parseResponse(response, type);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				// Failure bodies go through the untyped parse, so they reach the listener without
				// the type prefix that successful bodies carry.
				parseResponse(errorResponse);
			}			
			
		};
		return handler;
	}
	
	 /**
	  * The cast throws ClassCastException right away when content does not implement
	  * OnParseResponseListener.
	  */
	 private void setOnParseResponseListener(Object content){
		parseResponseListener = (OnParseResponseListener) content;
	}

	/**
	 * Converts the bytes with the platform default charset, which is UTF-8 on Android. A null body
	 * becomes "". Calls the listener on whatever thread the response handler runs on.
	 */
	private void parseResponse(byte[] paramResultSource) {
		if(paramResultSource != null){
			parseResponseListener.onParseResponse(new String(paramResultSource));
		}
		else {
			parseResponseListener.onParseResponse("");
		}					
	}
	
	/**
	 * A null body yields "" with no type prefix, the same as the untyped variant, so an empty
	 * string reaches the listener without telling it which request it came from.
	 */
	private void parseResponse(byte[] paramResultSource, String type) {
		if(paramResultSource != null){
			parseResponseListener.onParseResponse(type + "\t" + new String(paramResultSource));
		}
		else {
			parseResponseListener.onParseResponse("");
		}					
	}
}
