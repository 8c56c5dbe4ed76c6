/*
 * Loads a paged list of videos from the server, shows it sortable by time or by play count, and
 * passes the chosen video's id on to the messenger screen or back to the caller. On create it
 * reads chat-room extras from the intent, binds an adapter to a shared list and requests page 1.
 * Each server reply arrives through onParseResponse, which routes it by header code to the
 * history, send or server-status parser. The history parser fills the list page by page and
 * requests each next page until the last one. It then sorts the list newest first, checks the
 * first item and enables the finish button. Picking a row opens the send screen, and its result is
 * forwarded the same way the finish button forwards the checked item.
 */
package com.garneno.buzzpop;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garneno.buzzpop.adapter.MessageVideoHistoryAdapter;
import com.garneno.buzzpop.common.AppActivityManager;
import com.garneno.buzzpop.common.ClaPollingManager;
import com.garneno.buzzpop.common.MessageDialog;
import com.garneno.buzzpop.common.ServerResponse;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.customize.AdBanner;
import com.garneno.buzzpop.customize.NotificationView;
import com.garneno.buzzpop.dataclass.VideoItemInfo;
import com.garneno.buzzpop.http.HttpRequestConnection;
import com.garneno.buzzpop.listener.OnNewMessageListener;
import com.garneno.buzzpop.listener.OnParseResponseListener;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MessageVideoHistoryActivity extends BuzzPopActivityBase implements OnNewMessageListener, View.OnClickListener, OnParseResponseListener{
	/**
	 * Used as the tab mode and also, as a decimal string, as the search type sent with each
	 * history request.
	 */
	public final int TAB_DATE_MODE = 1;
	public final int TAB_PLAY_MODE = 2;
	/**
	 * First page requested on start and on every retry.
	 */
	private final int 	ORIGINAL_PAGE_INDEX = 1;

	private Button m_btnDate;
	private Button m_btnPlay;
	private ImageView m_ivFinish;
	private LinearLayout m_llyTabs;
	private ListView m_lvVideoHistory;
	private MessageVideoHistoryAdapter m_adVideoHistoryAdapter;
	private NotificationView m_viewNotification;
	
	/**
	 * Page number of the last page whose items were added, or -1 if none yet. Each reply's page
	 * numbers are compared with it to skip a repeated page and to stop once the total is reached.
	 */
	private int m_nOldCurPageIndex;
	
	private ArrayList<VideoItemInfo> m_arrVideoInfoList;
	private String m_strSendVideoHID;
	private String m_strChattingRoomHID;
	private String m_strChatRoomTitle;
	private String m_strChatRoomMemHids;
	
	/**
	 * Consecutive failed history replies; five are retried, and the next failure abandons the load
	 * and resets this to 0.
	 */
	private int m_iRetryRequestCount;
	private int m_nSelectedTab;
	/**
	 * Taken from the "from_idx" extra, -1 if absent. A value of 1 sends the result to
	 * MessengerActivity; any other value returns it through setResult.
	 */
	private int m_nFromIndex;

	/**
	 * Set true at the end of each onResume and cleared before this screen starts another screen
	 * itself. A later onResume that finds it still true runs a server-status check instead of
	 * re-initialising polling.
	 */
	private boolean m_bHomeKeyDown;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tracking call runs on a background thread, so it does not block onCreate.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				Util.track("366");
				return null;
			}
		}.execute();
		setContentView(R.layout.activity_messagevideohistory);

		m_viewNotification = (NotificationView) findViewById(R.id.view_notification);
		ClaPollingManager.getInstance().setOnNewMessageListener(this);
		
		procInit();
	}
	
	private void procInit(){

		m_bHomeKeyDown = false;
		m_iRetryRequestCount = 0;
		m_nOldCurPageIndex = -1;
		m_strSendVideoHID = null;

		m_nFromIndex = getIntent().getIntExtra("from_idx", -1);
		m_strChattingRoomHID = getIntent().getStringExtra("chatroom_id");
		m_strChatRoomTitle = getIntent().getStringExtra("chat_title");
		m_strChatRoomMemHids = getIntent().getStringExtra("chattingroom_hids");
		m_arrVideoInfoList = new ArrayList<VideoItemInfo>();
		
		m_btnDate = (Button)findViewById(R.id.btn_messagevideohistory_date);
		m_btnPlay = (Button)findViewById(R.id.btn_messagevideohistory_play);
		m_llyTabs = (LinearLayout)findViewById(R.id.lly_messagevideohistory_tab);
		m_lvVideoHistory = (ListView)findViewById(R.id.lv_messagevideohistory);
		m_ivFinish = (ImageView)findViewById(R.id.iv_messagevideohistory_finish);
		
		m_lvVideoHistory.setOnItemClickListener(listItemClickListener);
		findViewById(R.id.iv_messagevideohistory_back).setOnTouchListener(Util.touchListener);
		m_ivFinish.setOnTouchListener(Util.touchListener);
		// Finish stays disabled until the last page of history has been loaded.
		Util.setEnableState(m_ivFinish, false);
		
		// The adapter must exist before the first request, because the reply handlers call
		// notifyDataSetChanged on it.
		setVideoHistoryAdapter();
		m_nSelectedTab = TAB_DATE_MODE;
		procReqeustForVideoHistory(m_nSelectedTab, ORIGINAL_PAGE_INDEX);

		procSetTextSize();
	}
	
	private void procSetTextSize(){
		Util.setFontSize(m_btnDate, 6.0f);
		Util.setFontSize(m_btnPlay, 6.0f);
	}
	
	private void showWaitCursor(){
		FrameLayout w_flyContainer = (FrameLayout)findViewById(R.id.fly_messagevideohistory_progressbar);
		w_flyContainer.setVisibility(View.VISIBLE);
	}
	
	private void hideWaitCursor(){
		FrameLayout w_flyContainer = (FrameLayout)findViewById(R.id.fly_messagevideohistory_progressbar);
		w_flyContainer.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * If init returns false, no request is sent and no spinner is shown. Otherwise the reply comes
	 * back later through onParseResponse.
	 */
	private void procReqeustForVideoHistory(int iType, int iPage ){
		String w_strSearchType = "" + iType;
		String w_strPageIndex = "" + iPage;
		
		if (HttpRequestConnection.getInstance().init(this, this)) {
			
			this.showWaitCursor();
			HttpRequestConnection.getInstance().requestForVideoHistory(w_strSearchType, w_strPageIndex);
		}
	}
	
	private void procFinish(){
		
		// Takes the first checked item, which after a full load is the newest video. If nothing is
		// checked, m_strSendVideoHID keeps its earlier value, null at start, and the extra is then
		// left out.
		for (int i = 0; i < m_arrVideoInfoList.size(); i++) {
			if (m_arrVideoInfoList.get(i).checked == true) {
				m_strSendVideoHID = m_arrVideoInfoList.get(i).v_hid;
				break;
			}
		}
	
		procGoToMessageSendScreen();
	}

	private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long nos_id) {
			procGotoTheMessageVideoSend(position);
			
		}
	};

	/**
	 * finish() is posted through the handler, so it runs on a later pass of the main message loop
	 * after the current callback returns.
	 */
	private Handler m_handlerFinish = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			finish();
		}
	};

	private void setVideoHistoryAdapter(){
		m_adVideoHistoryAdapter = new MessageVideoHistoryAdapter(this, m_arrVideoInfoList);
		m_lvVideoHistory.setAdapter(m_adVideoHistoryAdapter);
	
	}
	
	private void procGotoTheMessageVideoSend(int position){
		Intent intent = new Intent(this, MessageVideoSendActivity.class);
		// position indexes m_arrVideoInfoList directly, so the adapter must show that list in the
		// same order.
		intent.putExtra("media_hid", m_arrVideoInfoList.get(position).v_hid);
		intent.putExtra("chatroom_id", m_strChattingRoomHID);
		intent.putExtra("video_thumbnail_url", m_arrVideoInfoList.get(position).thumb_url);
		intent.putExtra("effect_id", m_arrVideoInfoList.get(position).effectId);
		// The request code 416 is matched in onActivityResult.
		startActivityForResult(intent, 416);
		// Cleared so that the onResume after returning from the send screen skips the
		// server-status check.
		m_bHomeKeyDown = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request 416 with result 510 and non-null data is forwarded; any other result leaves
		// this screen open.
		if(requestCode == 416 && resultCode == 510 && data != null){
			m_strSendVideoHID = data.getStringExtra("new_message");	
			m_bHomeKeyDown = false;
			procGoToMessageSendScreen();
		}	
	}

	private void procSetChangeTabState(int paramShowMode){

		m_nSelectedTab = paramShowMode;
		switch (paramShowMode) {

		case TAB_DATE_MODE:
			m_btnDate.setTextColor(getResources().getColor(R.color.topbar_color));
			m_btnPlay.setTextColor(getResources().getColor(R.color.white));
			m_llyTabs.setBackgroundResource(R.drawable.roll_back_select_btns_movie);
			break;

		case TAB_PLAY_MODE:
			m_btnDate.setTextColor(getResources().getColor(R.color.white));
			m_btnPlay.setTextColor(getResources().getColor(R.color.topbar_color));
			m_llyTabs.setBackgroundResource(R.drawable.roll_back_select_btns_picture);
			break;
		}
		// An empty list is not re-sorted. The initial load sorts by time on its own once the last
		// page arrives.
		if(m_arrVideoInfoList.size() != 0){
			procShowSortedVideoData(paramShowMode);
		}
	}
	
	private void procShowSortedVideoData(int nTabIndex){

		switch (nTabIndex) {
		case TAB_DATE_MODE:
			Collections.sort(m_arrVideoInfoList, timeComparator);
			break;
		case TAB_PLAY_MODE:
			Collections.sort(m_arrVideoInfoList, pvsComparator);
			break;
		}
		m_adVideoHistoryAdapter.notifyDataSetChanged();
	}

	// Values are offset so the collator compares strings of equal length, newest/highest first
	private static final Comparator<VideoItemInfo> timeComparator = new Comparator<VideoItemInfo>(){

		private final Collator collator = Collator.getInstance();
		@Override
		public int compare(VideoItemInfo lhs, VideoItemInfo rhs) {
			// Example: times 5 and 12 become "10000005" and "10000012", and the larger one is
			// ordered first. A non-numeric time makes parseLong throw NumberFormatException.
			return collator.compare(getValue(rhs.time), getValue(lhs.time));
		}

		public String getValue(String paramdata){
			long lvalue = Long.parseLong(paramdata) + 10000000;
			return "" + lvalue;
		}
	};

	/**
	 * Same descending string scheme as timeComparator, applied to like counts.
	 */
	private static final Comparator<VideoItemInfo> likesComparator = new Comparator<VideoItemInfo>(){

		private final Collator collator = Collator.getInstance();
		@Override
		public int compare(VideoItemInfo lhs, VideoItemInfo rhs) {
			return collator.compare(getValue(rhs.likes), getValue(lhs.likes));
		}

		public String getValue(String pavlue){
			int nvalue = Integer.parseInt(pavlue) + 10000000;
			return "" + nvalue;
		}
	};

	private static final Comparator<VideoItemInfo> pvsComparator = new Comparator<VideoItemInfo>(){

		private final Collator collator = Collator.getInstance();
		@Override
		public int compare(VideoItemInfo lhs, VideoItemInfo rhs) {
			// Example: pvs 7 and 30 become "10000007" and "10000030", so the item with 30 plays
			// comes first. A non-numeric value makes parseInt throw NumberFormatException.
			return collator.compare(getValue(rhs.pvs), getValue(lhs.pvs));
		}

		public String getValue(String pvalue){
			int nvalue = Integer.parseInt(pvalue) + 10000000;
			return "" + nvalue;
		}
	};

	/**
	 * Follow-up page requests use this value as their search type, so they keep the current tab's
	 * type.
	 */
	public int getSelectedTabIndex() {
		return m_nSelectedTab;
	}

	/**
	 * Clears the home-key flag because both branches leave this screen on purpose. The result
	 * carries the selected video id under "new_message" when one is set.
	 */
	private void procGoToMessageSendScreen(){
		Intent intent = new Intent();
		m_bHomeKeyDown = false;
		if(m_strSendVideoHID != null)
			intent.putExtra("new_message", m_strSendVideoHID);
		// From the messenger (index 1), a new MessengerActivity is started with the chat-room
		// extras passed back. Any other origin returns result 510 to the caller and finishes.
		if(m_nFromIndex == 1){
			intent.setClass(this, MessengerActivity.class);
			intent.putExtra("from_idx", m_nFromIndex);
			intent.putExtra("chatroom_id", m_strChattingRoomHID);
			intent.putExtra("chat_title", m_strChatRoomTitle);
			intent.putExtra("chattingroom_hids", m_strChatRoomMemHids);
			startActivity(intent);
		}else{
			setResult(510, intent);
			m_handlerFinish.sendEmptyMessage(0);
		}
	}
	
	@Override
	public void onClick(View paramView) {
		switch (paramView.getId()) {
		case R.id.iv_messagevideohistory_back:
			m_handlerFinish.sendEmptyMessage(0);
			break;
		case R.id.iv_messagevideohistory_finish:
			procFinish();
			break;
		case R.id.btn_messagevideohistory_date:
			procSetChangeTabState(TAB_DATE_MODE);
			break;
		case R.id.btn_messagevideohistory_play:
			procSetChangeTabState(TAB_PLAY_MODE);
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		m_handlerFinish.sendEmptyMessage(0);
	}

	private void procResponseForVideoHistory(String build){

		// A reply is split on triple tabs: part 2 holds "current\t\ttotal" page numbers, and part
		// 3 holds items separated by double tabs, each made of tab-separated fields.
		int w_nParseResult = ServerResponse.parseResponseHearder(build, "\t\t\t", "004");
		String[] w_arrResponse = build.split("\t\t\t");
		String[] w_arrVideoInfo;
		
		if(w_nParseResult == 0 && w_arrResponse.length >= 4){
			int w_nPgCurNumber = Integer.parseInt(w_arrResponse[2].split("\t\t")[0]);
			int w_nPgTotalCnt = Integer.parseInt(w_arrResponse[2].split("\t\t")[1]);

			// Once the last page has been stored, any further history reply is ignored.
			if(m_nOldCurPageIndex == w_nPgTotalCnt)return;
			
			// A reply for the page just stored is not added again; the next page is requested
			// instead. Example: last stored page 2 of 4, reply for page 2, so page 3 is requested.
			if(w_nPgCurNumber == m_nOldCurPageIndex && w_nPgCurNumber < w_nPgTotalCnt){
				procReqeustForVideoHistory(getSelectedTabIndex(), ++w_nPgCurNumber);
			}else{
				w_arrVideoInfo = w_arrResponse[3].split("\t\t");
				// split drops trailing empty strings, so a part made only of separators gives zero
				// entries. Loading then stops without enabling finish.
				if(w_arrVideoInfo.length == 0){
					hideWaitCursor();
					return;
				}	
				
				// Page 1 replaces any earlier content, so a reload does not duplicate items.
				if(m_arrVideoInfoList.size() > 0 && w_nPgCurNumber == 1 )
					m_arrVideoInfoList.clear();
				for(String item : w_arrVideoInfo){
					VideoItemInfo w_objVideoInfo;
					String[] w_arrVideoItem = item.split("\t");
					// An item with fewer than 7 fields is skipped, and parsing goes on with the
					// next item.
					if(w_arrVideoItem.length < 7)
						continue;
					w_objVideoInfo = new VideoItemInfo();
					w_objVideoInfo.v_hid = w_arrVideoItem[0];
					w_objVideoInfo.time = w_arrVideoItem[1];
					w_objVideoInfo.title = w_arrVideoItem[2];
					w_objVideoInfo.likes = w_arrVideoItem[3];
					w_objVideoInfo.pvs = w_arrVideoItem[4];
					w_objVideoInfo.thumb_url = w_arrVideoItem[5];
					w_objVideoInfo.effectId = w_arrVideoItem[6];
					m_arrVideoInfoList.add(w_objVideoInfo);
				}
				m_nOldCurPageIndex = w_nPgCurNumber;
				
				// Example with a total of 3: page 1 requests page 2, page 2 requests page 3, and
				// page 3 sorts the list and finishes loading.
				if(w_nPgCurNumber < w_nPgTotalCnt){
					procReqeustForVideoHistory(getSelectedTabIndex(), ++w_nPgCurNumber);
				}else{
					// This sort is always by time, whatever tab is selected, so the item checked
					// next is the newest.
					Collections.sort(m_arrVideoInfoList, timeComparator);
					if (m_arrVideoInfoList.size() > 0) {
						m_arrVideoInfoList.get(0).checked = true;
					}
					m_adVideoHistoryAdapter.notifyDataSetChanged();
					Util.setEnableState(m_ivFinish, true);
					hideWaitCursor();
				}
			}
		}
		else{

			// Any failed or too-short reply restarts the load from page 1. After five retries the
			// sixth failure clears the list and page state.
			if(m_iRetryRequestCount < 5){
				m_iRetryRequestCount ++;
				procReqeustForVideoHistory(m_nSelectedTab, ORIGINAL_PAGE_INDEX);

			}else{
				hideWaitCursor();
				m_iRetryRequestCount = 0;
				m_nOldCurPageIndex = -1;
				m_arrVideoInfoList.clear();
			}
		}
	}

	private void procResponseForVideoSend(String _build)
	{	
		int w_nParseResult = ServerResponse.parseResponseHearder(_build, "\t\t\t", "024");
		String[] w_arrReponse = _build.split("\t\t\t");

		// Success needs code 0 and exactly five parts. Dismissing the success dialog then forwards
		// the result through procGoToMessageSendScreen.
		if(w_nParseResult == 0 && w_arrReponse.length == 5)
		{
			hideSpinCursor();
			MessageDialog w_dlgResult = new MessageDialog(this, ServerResponse.getErrorString(this, w_nParseResult), null);
			w_dlgResult.show();
			w_dlgResult.setOnDismissListener(m_dismissListener);

		}else{
			hideSpinCursor();
			showMsgDialog(ServerResponse.getErrorString(this, w_nParseResult), null);
			// Polling is resumed only on this failure path.
			ClaPollingManager.getInstance().resumePolling();
		}
	}
	
	@Override
	public void onParseResponse(String strResponse) {
		// The one-argument overload returns just the header code, and an empty string is treated
		// as a failed connection. Codes not listed here are ignored.
		String strResponseHeader = ServerResponse.parseResponseHearder(strResponse);
		if (TextUtils.equals(strResponseHeader, "")) {
			MessageDialog dlgMessage = new MessageDialog(this, getResources().getString(R.string.MESSAGE_ERROR_SERVER_CONNECTION), getResources().getString(R.string.MESSAGE_TITLE_ERROR));
			dlgMessage.show();
			hideWaitCursor();
		} else if (TextUtils.equals(strResponseHeader, "004")) {
			procResponseForVideoHistory(strResponse);
		} else if (TextUtils.equals(strResponseHeader, "024")) {
			procResponseForVideoSend(strResponse);
		} else if (TextUtils.equals(strResponseHeader, "044")) {
			procParseCheckServerStatus(strResponse);
		}
	}

	DialogInterface.OnDismissListener m_dismissListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			procGoToMessageSendScreen();
		}
	};

	private void procRequestForCheckServerStatus() {
		if (HttpRequestConnection.getInstance().init(this, this)) {
			HttpRequestConnection.getInstance().requestForCheckServerStatus();
		}
	}

	private void restartApp() {
		// Every tracked activity is finished before HomeActivity is started, so the app restarts
		// from its home screen.
		AppActivityManager.getInstance().finishAllActivity();

		Intent intent = new Intent(this, HomeActivity.class);
		startActivity(intent);

		finish();
	}
	
	private DialogInterface.OnDismissListener m_lsDissmisServerCheckDlg = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			restartApp();
		}
	};

	private void procParseCheckServerStatus(String strResponse) {
		int nParsedCode = ServerResponse.parseResponseHearder(strResponse, "044");
		// This reply is split on single tabs, unlike the history reply, and exactly seven fields
		// count as valid. A failed check shows an error whose dismissal restarts the app.
		String[] arrResponse = strResponse.split("\t");
		if (nParsedCode != 0 || arrResponse.length != 7) {
			MessageDialog w_dlgServerCheck = new MessageDialog(this, ServerResponse.getErrorString(this, nParsedCode), getResources().getString(R.string.MESSAGE_TITLE_ERROR));
			w_dlgServerCheck.show();
			w_dlgServerCheck.setOnDismissListener(m_lsDissmisServerCheckDlg);
		}
	}

	
	@Override
	protected void onResume() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				Util.track("366");
				return null;
			}
		}.execute();
		super.onResume();
		// A true flag means this screen came back without having started a child screen itself, so
		// the server is checked. Otherwise polling is re-initialised and this listener is
		// registered again.
		if (m_bHomeKeyDown) {
			procRequestForCheckServerStatus();
		} else {
			ClaPollingManager.getInstance().init(this);
			ClaPollingManager.getInstance().setOnNewMessageListener(this);
		}
		m_bHomeKeyDown = true;
		((AdBanner)findViewById(R.id.banner)).show();
	}
	
	@Override
	public void onNewMessage(String type, String subject, String content, String info, String userId) {
		// Messages that arrive before the notification view is bound are dropped.
		if (m_viewNotification == null) return;
		
		m_viewNotification.setContent(content);
		m_viewNotification.setSubject(subject);
		m_viewNotification.notifyMessage();
	}
}
