/*
 * Shows the user's friends as a checkable list loaded page by page from the server, and passes the
 * chosen friends and a video ID on to MessengerActivity. Every server reply arrives in
 * onParseResponse, which routes it by its three-character header to a matching parser. Each
 * friend-list page reply requests the next page until the last one, and only then refreshes the
 * adapter. Send with one friend checked opens that friend's existing chat room; with several
 * checked, a new room is requested first and its returned ID is used. After the messenger starts,
 * known chains of earlier activities may be finished, and any later return to this screen runs a
 * server status check that restarts the app on failure.
 */
package com.garneno.buzzpop;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garneno.buzzpop.adapter.InviteFriendAdapter;
import com.garneno.buzzpop.common.AppActivityManager;
import com.garneno.buzzpop.common.ClaPollingManager;
import com.garneno.buzzpop.common.MessageDialog;
import com.garneno.buzzpop.common.ServerResponse;
import com.garneno.buzzpop.common.SharedPreferencesMgr;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.customize.AdBanner;
import com.garneno.buzzpop.customize.NotificationView;
import com.garneno.buzzpop.dataclass.FriendItemInfo;
import com.garneno.buzzpop.http.HttpRequestConnection;
import com.garneno.buzzpop.listener.OnNewMessageListener;
import com.garneno.buzzpop.listener.OnParseResponseListener;

import java.util.ArrayList;

public class UploadFriendActivity extends BuzzPopActivityBase implements OnNewMessageListener, View.OnClickListener, OnParseResponseListener {
	
	/**
	 * Built over m_arrFriendList in setFriendAdapter; the friend-list parser fills that list in
	 * place and calls notifyDataSetChanged only after the last page.
	 */
	private InviteFriendAdapter m_adFriendAdapter;
	
	private NotificationView	m_viewNotification;
	/**
	 * Accumulates friends across all pages; it is cleared whenever page 1 arrives on a non-empty
	 * list, so a retried load starts over instead of duplicating entries.
	 */
	private ArrayList<FriendItemInfo> m_arrFriendList;
	
	private ImageView m_ivBack;
	private Button m_btnSend;
	private TextView m_tvTitle;
	private ListView m_lvFriends;
	
	/**
	 * Counts failed friend-list replies; up to five retries of page 1 are made, then it is reset
	 * to zero and an error dialog is shown.
	 */
	private int m_iGetFriendListCount;
	private String[] m_arrMsg;
	private SharedPreferencesMgr m_prefMgr;
	
	private String m_strChattingRoomID; // Chat room id for adding members.
	private String m_strChattingRoomTitle;//Chat room title to update a chat title.
	/**
	 * Tab-joined hids of every checked friend, or the single friend's hid; sent to the messenger
	 * as chattingroom_hids.
	 */
	private String m_strUserHid;
	private String m_strVideoHid;
	
	private final int ORIGINAL_PAGE_INDEX = 1;
	
	/**
	 * False until the first onResume completes, and cleared by FinishActivity and
	 * procGoToMessenger; while it is true, the next onResume requests a server status check
	 * instead of re-initialising polling.
	 */
	private boolean m_bHomeKeyDown;
	
	/**
	 * Value of the "from_idx" extra, -1 when absent; only 3 and 4 make procFinishPastActivites
	 * close earlier activities.
	 */
	private int m_nFromIdx;
	
	private DialogInterface.OnDismissListener m_lsDissmisServerCheckDlg = new DialogInterface.OnDismissListener()
	{
		@Override
		public void onDismiss(DialogInterface dialog) {
			restartApp();//Restart the app when exit from the dialog.
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_friend);
		m_viewNotification = (NotificationView)findViewById(R.id.view_notification);
		// Registered before initialisation; the first onResume initialises polling and registers
		// again.
		ClaPollingManager.getInstance().setOnNewMessageListener(this);
		procInit();
	}
	
	/**
	 * Initialize member data.
	 */
	private void procInit(){
		
		m_bHomeKeyDown = false;
		m_arrMsg = null;
		
		m_prefMgr = new SharedPreferencesMgr(this);

		m_arrFriendList = new ArrayList<FriendItemInfo>();
		
		m_strVideoHid = "";
		
		m_nFromIdx = getIntent().getIntExtra("from_idx", -1);
		// getStringExtra returns null when the extra is missing, replacing the empty string set
		// above.
		m_strVideoHid = getIntent().getStringExtra("media_hid");//Get video ID 
		
		m_ivBack = (ImageView) findViewById(R.id.iv_upload_friend_back);
		m_btnSend = (Button) findViewById(R.id.btn_upload_friend_send);
		
		m_tvTitle = (TextView) findViewById(R.id.tv_upload_friend_title);
		
		m_lvFriends = (ListView) findViewById(R.id.lv_upload_friend);
		
		m_ivBack.setOnTouchListener(Util.touchListener);
		m_btnSend.setOnTouchListener(Util.touchListener);
		
		setFriendAdapter();// Set Friend adapter to list view
		
		procSetTextSize();
		procReqeustForFriends(ORIGINAL_PAGE_INDEX); //Page index start from 1
		
	}
	
	private void showWaitCursor() {
		FrameLayout w_flyProgress = (FrameLayout) findViewById(R.id.fly_upload_friend_progressbar);
		w_flyProgress.setVisibility(View.VISIBLE);
	}
	
	private void hideWaitCursor() {
		FrameLayout w_flyProgress = (FrameLayout) findViewById(R.id.fly_upload_friend_progressbar);
		w_flyProgress.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Setting text size dynamically for each device.
	 */
	private void procSetTextSize(){
		Util.setFontSize(m_tvTitle,          8);
		Util.setFontSize(m_btnSend,        8);
	}

	/**
	 * Set friend adapter to list view.
	 */
	private void setFriendAdapter(){
		m_adFriendAdapter = new InviteFriendAdapter(this, m_arrFriendList,true);
		m_lvFriends.setAdapter(m_adFriendAdapter);
	}
	
	/**
	 * Request for friend list sending to server.
	 */
	private void procReqeustForFriends(int p_iPgNumber){
		String w_strPageIndex = p_iPgNumber + "";
		// When the connection cannot be initialised nothing is sent and the wait cursor is never
		// shown.
		if(!HttpRequestConnection.getInstance().init(this, this)) return;
		 showWaitCursor();
		 HttpRequestConnection.getInstance().requestForSearchMyFriends("", w_strPageIndex);
	}
	
	/**
	 * Finish current activity.
	 */
	private void FinishActivity(){

		m_nFromIdx = -1;
		m_bHomeKeyDown = false;
		
		finish();
		
	}
	
	private void procFinishPastActivites(){
		// Coming from the video history path: the last three entries of the activity list must be
		// this screen, VideoHistoryUploadActivity and VideoHistoryActivity, and all three are
		// finished together; any other order leaves them open.
		if (m_nFromIdx == 4){
			int        w_nSelfIdx  = AppActivityManager.getInstance().getActivityList().size() -1; // Current Activity
			int w_nHistoryUploadIdx = w_nSelfIdx -1;
			int          w_nHistoryIdx = w_nSelfIdx -2;
			Activity w_act = AppActivityManager.getInstance().getActivityList().get(w_nSelfIdx);
			Activity w_actHistoryUpload = AppActivityManager.getInstance().getActivityList().get(w_nHistoryUploadIdx);
			Activity w_actHistory= AppActivityManager.getInstance().getActivityList().get(w_nHistoryIdx);
			if(w_act.getClass().equals(UploadFriendActivity.class) && w_actHistoryUpload.getClass().equals(VideoHistoryUploadActivity.class) 
					&&  w_actHistory.getClass().equals(VideoHistoryActivity.class)){ //Finish this activity and the previous ones.
				w_act.finish();
				w_actHistoryUpload.finish();
				w_actHistory.finish();
			}	
		}
		// Coming from the make path: the last four entries must be this screen, UploadActivity,
		// AfterEffectActivity and MakeActivity before all four are finished.
		if(m_nFromIdx == 3){
			int        w_nSelfIdx  = AppActivityManager.getInstance().getActivityList().size() -1; // Current Activity
			int w_nUploadIndex   = w_nSelfIdx -1;
			int        w_nEffectIndex = w_nSelfIdx -2;
			int         w_nMakeIndex    = w_nSelfIdx -3;
			Activity w_act = AppActivityManager.getInstance().getActivityList().get(w_nSelfIdx);
			Activity w_actUpload = AppActivityManager.getInstance().getActivityList().get(w_nUploadIndex);
			Activity w_actDigEffect = AppActivityManager.getInstance().getActivityList().get(w_nEffectIndex);
			Activity w_actMake = AppActivityManager.getInstance().getActivityList().get(w_nMakeIndex);
			if(w_act.getClass().equals(UploadFriendActivity.class) && w_actUpload.getClass().equals(UploadActivity.class) 
					&&  w_actDigEffect.getClass().equals(AfterEffectActivity.class) 
					&&  w_actMake.getClass().equals(MakeActivity.class)){ //Finish this activity and the previous ones.
				w_act.finish();
				w_actUpload.finish();
				w_actDigEffect.finish();
				w_actMake.finish();
			}	
		}
	}
	
	/**
	 * If a single friend is selected, move directly to that friend's chat room.
	 * If several friends are selected, request a new chat room for them.
	 */
	private void procResend(){
		if(m_arrFriendList.size() != 0){
			// getCheckedCount also rebuilds the hid and title fields; with Ann (hid a1) and Bob
			// (hid b2) checked it returns 2, leaving hids "a1\tb2" and title "Ann, Bob", which the
			// multi-friend branch sends to the server.
			int w_nUserCount = getCheckedCount();//Get selected count. 
				if(getCheckedCount() == 0){ 
					showMsgDialog(getResources().getString(R.string.MESSAGE_SELECT_NO_FRIEND_EXIST), null);	
				}
				else if(w_nUserCount == 1){
					// With one friend checked, that friend's existing chatroom_id is used
					// directly, so no server request is made.
					m_strChattingRoomTitle = m_arrFriendList.get(getSelectedIndex()).name;
					m_strUserHid = m_arrFriendList.get(getSelectedIndex()).hid;
			        m_strChattingRoomID = m_arrFriendList.get(getSelectedIndex()).chatroom_id;
			        procGoToMessenger();
				}
				else
		        requestForCreateNewChattingRoom(w_nUserCount, m_strUserHid);	
		}
	}
	
	/**
	 * Get selected count.
	 * @return int
	 */
	private int getCheckedCount(){
		
		// All three fields are reset here, so the chat room ID stays empty for several friends
		// until the create-room reply supplies it.
		int w_nCheckedCount =  0; //return value
		m_strChattingRoomTitle = "";
		m_strUserHid = "";
		m_strChattingRoomID ="";
		for(int index = 0; index < m_arrFriendList.size(); index ++){
			if(m_arrFriendList.get(index).checked){
				// A separator goes before every checked item except the first.
				if(w_nCheckedCount > 0){
					m_strUserHid += "\t";
					m_strChattingRoomTitle += ", ";
				}
				m_strUserHid += m_arrFriendList.get(index).hid;
				m_strChattingRoomTitle += m_arrFriendList.get(index).name;
				w_nCheckedCount ++;
			}
		}
		
		return w_nCheckedCount;
	}
	
	/**
	 * Request the server to create a new chat room for the selected users.
	 * @param p_nUserCount, int
	 * @param   p_strUserHIDs,  String
	 */
	private void requestForCreateNewChattingRoom(int p_nUserCount, String p_strUserHIDs){
		
		String w_strUserCount = p_nUserCount + "";
		
		if(!HttpRequestConnection.getInstance().init(this, this)) return;
		showWaitCursor();
		HttpRequestConnection.getInstance().requestForCreateNewChattingRoom(w_strUserCount, p_strUserHIDs);
		
	}
	
	/**
	 * Go to MessengerActivity with the selected chat room and the video.
	 */
	private void procGoToMessenger(){
		
		m_bHomeKeyDown = false;
		
		Intent intent = new Intent(this, MessengerActivity.class);
		// The messenger receives this screen's origin code 7, the room title, hids, room ID and
		// the video ID as the new message.
		intent.putExtra("from_idx", 7);
		intent.putExtra("chat_title", m_strChattingRoomTitle);
		intent.putExtra("chattingroom_hids", m_strUserHid);
		intent.putExtra("chatroom_id", m_strChattingRoomID);
		intent.putExtra("new_message", m_strVideoHid);
		startActivity(intent);
		
		// Runs after startActivity, so the messenger is already launched when this screen and its
		// predecessors are finished.
		procFinishPastActivites();
	}
	
	/**
	 * Get selected index.
	 * @return int, selected index.
	 */
	private int getSelectedIndex(){
		// Returns the index of the first checked friend, or -1 when none is checked.
		int w_nCheckedIndex = -1;
		for(int i = 0; i < m_arrFriendList.size(); i ++){
			if(m_arrFriendList.get(i).checked) {
				w_nCheckedIndex = i;
				break;
			}
		}
		
		return w_nCheckedIndex;
	}
	@Override
	public void onNewMessage(String p_strChattingType, String p_strSenderName,
			String p_strMessage, String m_strSendMediaType,
			String senderAvatarUrl) {
		// Only the sender name and message text are shown; the chat type, media type and avatar
		// URL are not used.
		if(m_viewNotification != null) {
			m_viewNotification.setContent(p_strMessage);
			m_viewNotification.setSubject(p_strSenderName);
			m_viewNotification.notifyMessage();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_upload_friend_back :
			FinishActivity();
			break;
		case R.id.btn_upload_friend_send :
			procResend();
			break;
		}
	}
	
	private void restartApp(){
		//Clear all activities and reset the ActivityList.
		AppActivityManager.getInstance().finishAllActivity();
		// Started after every tracked activity is finished, so HomeActivity becomes the only
		// screen.
		Intent intent = new Intent(this, HomeActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Check server's status.
	 * 
	 * @param responseString, String
	 */
	private void procParseCheckServerStatus(String responseString)
	{
		// A status reply must have a zero result for header "044" and exactly seven tab-separated
		// fields; otherwise an error dialog is shown and its dismissal restarts the app.
		int result = ServerResponse.parseResponseHearder(responseString, "044");
		String[] componentArray = responseString.split("\t");
		if(result != 0 || componentArray.length != 7){
			MessageDialog w_dlgServerCheck = new MessageDialog(this, ServerResponse.getErrorString(this, result),
        			getResources().getString(R.string.MESSAGE_TITLE_ERROR));
        	w_dlgServerCheck.show();
        	w_dlgServerCheck.setOnDismissListener(m_lsDissmisServerCheckDlg);
		}
	}

	@Override
	public void onBackPressed() {
		FinishActivity();
	}

	@Override
	public void onParseResponse(String paramResponse) {
		
		String w_strResponseHeader = ServerResponse.parseResponseHearder(paramResponse);
		// An empty header means no usable reply, so a connection error is shown and the wait
		// cursor hidden; the request is not retried.
		if(TextUtils.equals(w_strResponseHeader, "")){
			MessageDialog dlgMessage = new MessageDialog(this, getResources().getString(R.string.MESSAGE_ERROR_SERVER_CONNECTION), getResources().getString(R.string.MESSAGE_TITLE_ERROR));
			dlgMessage.show();
			hideWaitCursor();
		}
		else{
			if(TextUtils.equals(w_strResponseHeader, "011")) {
				procResponseForFriend(paramResponse);
			}
			// A reply carries one header, so only one of these branches can match even though the
			// checks are not all chained with else.
			if(TextUtils.equals(w_strResponseHeader, "024")){
				procResponseForSendVideo(paramResponse);
			}
			else if(TextUtils.equals(w_strResponseHeader, "031")){
				procResponseForCreateNewChattingRoom(paramResponse);//Create a new chat room.
			}
			if(TextUtils.equals(w_strResponseHeader, "044")){
				procParseCheckServerStatus(paramResponse);
			}
		}
	}
	
	private void  procResponseForCreateNewChattingRoom(String responseString){
		hideWaitCursor();
		// A successful create-room reply splits into four tab-separated fields, with the new room
		// ID at index 2.
		int result = ServerResponse.parseResponseHearder(responseString, "\t", "031");
		String[] componentArray = responseString.split("\t");
		if(result != 0 || componentArray.length != 4){
			showMsgDialog(ServerResponse.getErrorString(this, result), null);
		}
		else{
			m_strChattingRoomID = componentArray[2];
			procGoToMessenger();
		}
	}
	
	/**
	 * Parse response from server.(List of friends)
	 * If the result is success, get all the parameters, otherwise show a dialog.
	 * Counter index for multi pages.
	 */
	private void procResponseForFriend(String response){
		// The reply splits on triple tabs into four parts: part 2 holds "current\t\ttotal" page
		// numbers and part 3 holds friends separated by double tabs, each with six tab-separated
		// fields.
		int result = ServerResponse.parseResponseHearder(response, "\t\t\t", "011");
		String[] w_arrComponents  = response.split("\t\t\t", -1);
		if(result != 0 || w_arrComponents.length != 4){
			if(m_iGetFriendListCount < 5) {
				m_iGetFriendListCount ++;
				// Retries always restart at page 1, whichever page failed.
				procReqeustForFriends(ORIGINAL_PAGE_INDEX);
			}
			else{
				hideWaitCursor();
				m_iGetFriendListCount = 0;
				showMsgDialog(ServerResponse.getErrorString(this, result), null);
			}
		}
		else
		{
			// For part 2 "1\t\t3", the current page is 1 and the total is 3.
			int w_nPgCurNumber = Integer.valueOf(w_arrComponents[2].split("\t\t")[0]);
			int w_nPgTotalCnt       = Integer.valueOf(w_arrComponents[2].split("\t\t")[1]);
			
			String[] w_arrFriends = w_arrComponents[3].split("\t\t");
			
			if(m_arrFriendList.size() > 0 &&  w_nPgCurNumber == 1) m_arrFriendList.clear();
			
			for(String w_strFriendItem : w_arrFriends){
				String[] w_arrFriendItem = w_strFriendItem.split("\t", -1);
				// A short item is skipped and parsing continues with the next one.
				if(w_arrFriendItem.length < 6) continue;
				FriendItemInfo w_objFriendInfo = new FriendItemInfo();
				w_objFriendInfo.hid = w_arrFriendItem[0];
				w_objFriendInfo.name = w_arrFriendItem[1];
				w_objFriendInfo.status = w_arrFriendItem[2];
				// Field 3 holds bit flags: bit 1 set means favorite, bit 0 clear means
				// notifications on; 2 gives favorite and notify, 3 gives favorite only, 1 gives
				// neither.
				w_objFriendInfo.favorite = Integer.valueOf(w_arrFriendItem[3])%4/2 == 1;
				w_objFriendInfo.notify = Integer.valueOf(w_arrFriendItem[3])%2 == 0;
				w_objFriendInfo.avatar_url = w_arrFriendItem[4];
				w_objFriendInfo.chatroom_id = w_arrFriendItem[5];
				// The notify setting is saved per chat room under "NOTIFY_" plus the room ID.
				m_prefMgr.putBooleanData("NOTIFY_" + w_objFriendInfo.chatroom_id, w_objFriendInfo.notify);
				m_arrFriendList.add(w_objFriendInfo);
				}
				
			// With page 1 of 3, page 2 is requested and the wait cursor stays up; the list
			// refreshes only after page 3.
			if(w_nPgCurNumber < w_nPgTotalCnt)
				procReqeustForFriends(w_nPgCurNumber + 1);
			else{
				m_adFriendAdapter.notifyDataSetChanged();
				hideWaitCursor();
			}
		}
		
	}
	
	
	/**
	 *Parse response from server.(send-med)
	 */
	private void procResponseForSendVideo(String responseString){
		// A successful send reply splits into five triple-tab parts, and part 4 holds
		// double-tab-separated messages.
		int result = ServerResponse.parseResponseHearder(responseString, "\t\t\t", "024");
		String[] componentArray = responseString.split("\t\t\t");
		if(result != 0 || componentArray.length !=5){
			hideWaitCursor();
			showMsgDialog(ServerResponse.getErrorString(this, result), null);
			// On failure polling is resumed and the screen stays open.
			ClaPollingManager.getInstance().resumePolling();
		}
		else{
			hideWaitCursor();
			m_arrMsg = componentArray[4].split("\t\t");
			MessageDialog w_dlgSuccess = new MessageDialog(this, ServerResponse.getErrorString(this, result), null);
			w_dlgSuccess.show();
			// Dismissing the success dialog opens the messenger through m_dismissListener.
			w_dlgSuccess.setOnDismissListener(m_dismissListener);
        
		}
	}
	private void procRequestForCheckServerStatus()
	{
		if(!HttpRequestConnection.getInstance().init(this, this)) return;
		HttpRequestConnection.getInstance().requestForCheckServerStatus();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume after the first unless the user left through Back or Send.
		if(m_bHomeKeyDown) procRequestForCheckServerStatus();
		else
		{
			ClaPollingManager.getInstance().init(this);
			ClaPollingManager.getInstance().setOnNewMessageListener((OnNewMessageListener)this);
		}
		
		// Set on every resume, so the next resume checks the server unless navigation clears it
		// first.
		m_bHomeKeyDown = true;
		AdBanner w_viewAdBanner = (AdBanner)findViewById(R.id.banner);
		w_viewAdBanner.show();
	}
	
	
	/**
	 * Opens the messenger once the send-video success dialog is dismissed.
	 */
	DialogInterface.OnDismissListener m_dismissListener = new DialogInterface.OnDismissListener(){
		@Override
		public void onDismiss(DialogInterface dialog) {
			procGoToMessenger();
		}
	};

}
