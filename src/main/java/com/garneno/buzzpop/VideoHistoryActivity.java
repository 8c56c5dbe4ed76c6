/*
 * Shows the user's video history as a list that the server sends page by page, sorted by time or
 * by play count, and lets the user open a video, delete one with a swipe, or delete all of them.
 * Every request goes through the shared HttpRequestConnection with this activity as the listener.
 * onParseResponse sends each reply, by its header, to the history, delete, delete-all or
 * server-status parser. The history parser keeps asking for the next page until the last one
 * arrives, re-sorting the whole list after each page. m_nSelectedVideoIndex links a swipe or a
 * click to the later delete reply or upload-screen result that removes that row.
 */
package com.garneno.buzzpop;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garneno.buzzpop.adapter.VideoHistoryAdapter;
import com.garneno.buzzpop.common.AppActivityManager;
import com.garneno.buzzpop.common.ClaPollingManager;
import com.garneno.buzzpop.common.ConfirmDialog;
import com.garneno.buzzpop.common.ListViewSwipeGesture;
import com.garneno.buzzpop.common.MessageDialog;
import com.garneno.buzzpop.common.ServerResponse;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.customize.AdBanner;
import com.garneno.buzzpop.customize.NotificationView;
import com.garneno.buzzpop.dataclass.AppData;
import com.garneno.buzzpop.dataclass.VideoItemInfo;
import com.garneno.buzzpop.http.HttpRequestConnection;
import com.garneno.buzzpop.listener.OnNewMessageListener;
import com.garneno.buzzpop.listener.OnParseResponseListener;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The activity is its own click listener, HTTP response listener and polling message listener, so
 * every reply and notification for this screen arrives through its methods.
 */
public class VideoHistoryActivity extends BuzzPopActivityBase
						implements OnNewMessageListener, View.OnClickListener, OnParseResponseListener
{
	/**
	 * Server page numbers start at 1, and only a reply for this page clears the list before rows
	 * are added.
	 */
	private final int ORIGINAL_PAGE_INDEX = 1;
	
	private ListView 			m_lvVideoHistory;
	/**
	 * This is false until the first onResume and again after the upload screen is opened, so
	 * onResume can tell a return from that screen apart from other returns.
	 */
	private boolean				m_bHomeKeyDown;
	private ImageView	 		m_ivDeleteAll;
	private NotificationView	m_viewNotification;
	private FrameLayout			m_flyProgressBar;
	
	
	private ArrayList<VideoItemInfo>		m_arrVideoInfoList;	
	private VideoHistoryAdapter				m_adVideoHistoryAdapter;
	/**
	 * This counts failed history replies in a row; it is set back to 0 only after the fifth retry
	 * has been spent.
	 */
	private int 		m_iRetryRequestCount;
	/**
	 * This is the row chosen by the last swipe or click, and -1 until then; the delete reply and
	 * the upload result remove this index.
	 */
	private int			m_nSelectedVideoIndex;
	/**
	 * This is the last page number parsed, and -1 means none yet. The paging logic compares it
	 * with the page number and the page total in each reply.
	 */
	private int			m_nOldCurPageIndex;

	private Button m_btnDate, m_btnPlay;
	private LinearLayout m_llyTabs;
	public final int TAB_DATE_MODE = 1;
	public final int TAB_PLAY_MODE = 2;
	private int	m_nSelectedTab;
	
	ConfirmDialog			m_dlgDelConfirm;

	/**
	 * This id is passed to Util.track on a background thread in onCreate and in every onResume.
	 */
	private String adTrackId = "367";

	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				Util.track(adTrackId);
				return null;
			}
		}.execute();
				
		setContentView(R.layout.activity_videohistory);
		m_viewNotification = (NotificationView)findViewById(R.id.view_notification); 
		// The listener is registered here so messages can reach the notification view, which was
		// just looked up.
		ClaPollingManager.getInstance().setOnNewMessageListener(this);
		procInit();
    }
	   
	/**
	 * Resets the state, binds the views, greys out delete-all until rows arrive, and starts
	 * loading page 1 in date order.
	 */
	private void procInit()
	{
		m_bHomeKeyDown = false;
		
		m_arrVideoInfoList = new ArrayList<>();

		m_iRetryRequestCount = 0;
		m_nSelectedVideoIndex = -1;
		
		m_nOldCurPageIndex = -1;

		m_btnDate = (Button)findViewById(R.id.btn_videohistory_date);
		m_btnPlay = (Button)findViewById(R.id.btn_videohistory_play);
		m_llyTabs = (LinearLayout)findViewById(R.id.lly_videohistory_tab);

		m_flyProgressBar = (FrameLayout)findViewById(R.id.fly_videohistory_progressbar);
		
		m_lvVideoHistory = (ListView)findViewById(R.id.lv_videohistory);
		m_ivDeleteAll = (ImageView)findViewById(R.id.iv_videohistory_delete_all);
		
		Util.setFontSize(m_btnDate, 6.0F);
		Util.setFontSize(m_btnPlay, 6.0F);
		
		findViewById(R.id.iv_videohistory_back).setOnTouchListener(Util.touchListener);
		m_ivDeleteAll.setOnTouchListener(Util.touchListener);
		Util.setEnableState(m_ivDeleteAll, false);		
		procSetVideoHistoryAdapter();

		m_nSelectedTab = TAB_DATE_MODE;
		// Only the first page is asked for here; the response parser chains the requests for the
		// remaining pages.
		procReqeustForVideoHistory(m_nSelectedTab, ORIGINAL_PAGE_INDEX);
	}

	private void showWaitCursor()
	{
		m_flyProgressBar.setVisibility(View.VISIBLE);
	}


	private void hideWaitCursor()
	{
		m_flyProgressBar.setVisibility(View.INVISIBLE);
	}

	
	/**
	 * The tab constant doubles as the server's search type, so TAB_PLAY_MODE sends "2". The wait
	 * cursor is shown only when the connection initialises, and nothing is sent otherwise.
	 */
	private void procReqeustForVideoHistory(int nTabIndex, int nPageIndex)
	{
		String w_strSearchType = "" + nTabIndex;
		String w_strPageIndex = "" + nPageIndex;
		
		if (HttpRequestConnection.getInstance().init(this, this) == true)
		{
			showWaitCursor();
			HttpRequestConnection.getInstance().requestForVideoHistory(w_strSearchType, w_strPageIndex);
		}
	}

	/**
	 * Builds a new adapter over the same list, plus a new swipe gesture listener, so a tab change
	 * starts from fresh list bindings while keeping the loaded rows.
	 */
	private void procSetVideoHistoryAdapter()
	{
		m_adVideoHistoryAdapter = new VideoHistoryAdapter(this, m_arrVideoInfoList);
		m_lvVideoHistory.setAdapter(m_adVideoHistoryAdapter);
		
		ListViewSwipeGesture touchListener = new ListViewSwipeGesture(m_lvVideoHistory, swipeListener, this);
		// With single swipe mode, a half swipe reaches HalfSwipeListView, which deletes the row.
		touchListener.SwipeType = ListViewSwipeGesture.Single;
		m_lvVideoHistory.setOnTouchListener(touchListener);
	}


	/**
	 * Stores the position before opening the upload screen, so that a 507 result can remove this
	 * same row in onActivityResult.
	 */
	public void procGotoTheHistoryUpload(int position)
	{
		m_nSelectedVideoIndex = position;
		
		Intent intent = new Intent(this, VideoHistoryUploadActivity.class);
	
		intent.putExtra("media_hid", m_arrVideoInfoList.get(position).v_hid);
		intent.putExtra("pvs", m_arrVideoInfoList.get(position).pvs);
		intent.putExtra("time", m_arrVideoInfoList.get(position).time);
		intent.putExtra("video_thumbnail_url", m_arrVideoInfoList.get(position).thumb_url);
		intent.putExtra("effect_id", m_arrVideoInfoList.get(position).effectId);
		
		startActivityForResult(intent, 411);
		
		// The flag is cleared so that the next onResume, on return from the upload screen, sets up
		// polling again instead of checking the server status.
		m_bHomeKeyDown = false;
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		super.onActivityResult(requestCode, resultCode, intent);

		// 411: video history upload screen, 507: the video was deleted there
		if (requestCode == 411) 
		{
			if (resultCode == 507)
			{
				if (m_arrVideoInfoList.size() > 0)
				{
					m_arrVideoInfoList.remove(m_nSelectedVideoIndex);
					m_adVideoHistoryAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * This does nothing if the tab is already selected. Otherwise it switches the tab's colours
	 * and re-sorts the rows already loaded, without asking the server again.
	 */
	private void procSetChangeTabState(int paramShowMode)
	{
		if (m_nSelectedTab != paramShowMode)
		{
			procSetVideoHistoryAdapter();
		
			m_nSelectedTab = paramShowMode;			
				
			switch (paramShowMode)
			{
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
			
			if (m_arrVideoInfoList.size() != 0) {
				procShowSortedVideoData(paramShowMode);
			}
		}
	}
	
	/**
	 * Both orders are descending, so the newest or most played video comes first.
	 */
	private void procShowSortedVideoData(int nTabIndex)
	{	
		switch (nTabIndex)
		{
		case TAB_DATE_MODE:
			Collections.sort(m_arrVideoInfoList, timeComparator);
			break;

		case TAB_PLAY_MODE:
			Collections.sort(m_arrVideoInfoList, pvsComparator);
			break;
		}
		
		m_adVideoHistoryAdapter.notifyDataSetChanged();
	}
	
	public int getSelectedTabIndex()
	{
		return m_nSelectedTab;
	}
	
	/**
	 * Adding 10000000 gives values below 90000000 the same eight digits, so a text collator orders
	 * them as numbers: times 5 and 42 become "10000005" and "10000042". Passing node2 first makes
	 * the order descending. A time that is not a number makes parseLong throw.
	 */
	private static final Comparator<VideoItemInfo> timeComparator = new Comparator<VideoItemInfo>() {
	private final Collator collator = Collator.getInstance();
	public int compare(VideoItemInfo node1, VideoItemInfo node2) {
		return collator.compare(getValue(node2.time), getValue(node1.time));
		}
		
		public String getValue(String paramString) {
			return (Long.parseLong(paramString) + 10000000L) + "";
		}
	};	
	
	
	/**
	 * Orders by likes, highest first, with the same offset trick as the time comparator.
	 */
	private static final Comparator<VideoItemInfo> likesComparator = new Comparator<VideoItemInfo>() {
		private final Collator collator = Collator.getInstance();
		public int compare(VideoItemInfo node1, VideoItemInfo node2) {
			return collator.compare(getValue(node2.likes), getValue(node1.likes));
		}
	
		public String getValue(String paramString) {
			return (Integer.parseInt(paramString) + 10000000)+"";
		}
	};

	/**
	 * Orders by play count, highest first: pvs values 3 and 120 become "10000003" and "10000120",
	 * so the 120 row comes first.
	 */
	private static final Comparator<VideoItemInfo> pvsComparator = new Comparator<VideoItemInfo>() {
		private final Collator collator = Collator.getInstance();
		public int compare(VideoItemInfo node1, VideoItemInfo node2) {
			return collator.compare(getValue(node2.pvs), getValue(node1.pvs));
		}
		
		public String getValue(String paramString) {
			return (Integer.parseInt(paramString) + 10000000)+"";
		}
	};
	
	/**
	 * The shared progress list in AppData is cleared before this screen closes, on both the back
	 * button and the back icon.
	 */
	private void procGotoTheHome()
	{
		AppData.getInstance().progressItemsList.clear();
		finish();
	}
	
	private void procRequestForVideoDelete(String strVideoHID)
	{
		showWaitCursor();
		
		if (HttpRequestConnection.getInstance().init(this, this) == true)
		{
			HttpRequestConnection.getInstance().requestForDeleteVideo(strVideoHID);
		}		
	}
	
	/**
	 * The wait cursor is shown before the connection is initialised; the delete-all reply hides
	 * it.
	 */
	private void procDeleteAllVideos()
	{
		showWaitCursor();
		if (HttpRequestConnection.getInstance().init(this, this) == true)
		{
			HttpRequestConnection.getInstance().requestForDeleteAllVideo();
		}		
	}
	
	//------------------------------------------------------
	//	Title : onClick
	//	Function : called when the button are clicked 
	//	Parameter : v
	//	Return Value : 
	//------------------------------------------------------	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
		case R.id.iv_videohistory_back:
			procGotoTheHome();
			break;

		case R.id.iv_videohistory_delete_all:
			// The confirmation is offered only when rows exist, and the delete runs when the
			// dialog is dismissed with its OK state set.
			if (m_arrVideoInfoList.size() != 0)
			{
				String w_strDlgTitle = this.getResources().getString(R.string.MESSAGE_TITLE_WARNING);
				String w_strDlgMsg = this.getResources().getString(R.string.MESSAGE_ALL_VIDEO_DELETE_CONFIRM);
				m_dlgDelConfirm = new ConfirmDialog(this, w_strDlgTitle, w_strDlgMsg);
				m_dlgDelConfirm.setOnDismissListener(new DialogInterface.OnDismissListener(){
				//	Handling when the dialog dismissed 
					public void onDismiss(DialogInterface dialog)
					{
						// User chooses the 'Ok' button
						if (m_dlgDelConfirm.isOk() == true) 
						{
							procDeleteAllVideos();			
						}
					}
				});
				m_dlgDelConfirm.show();
			}
			break;
		case R.id.btn_videohistory_date:
			procSetChangeTabState(TAB_DATE_MODE);
			break;
			
		case R.id.btn_videohistory_play:
			procSetChangeTabState(TAB_PLAY_MODE);
			break;
		}

	}
	
	//------------------------------------------------------
	//	Title : procParseResponseForVideoHistory
	//	Function : Parse the video history response.
	//	Parameter : response
	//	Return Value : 
	//------------------------------------------------------	
	private void procParseResponseForVideoHistory(String responseString)
	{
		// A reply is treated as failed if its header check is non-zero or it has fewer than four
		// sections separated by three tabs; section 2 holds the paging numbers and section 3 holds
		// the rows.
		int result = ServerResponse.parseResponseHearder(responseString, "\t\t\t", "004");
		// Split the response into its sections
		String[] componentArray = responseString.split("\t\t\t");
		if (result != 0 || componentArray.length < 4)
		{
			// Up to five retries ask for page 1 again. After that the cursor is hidden, delete-all
			// is enabled if any rows exist, and the paging state is reset.
			if (m_iRetryRequestCount < 5)
			{
				m_iRetryRequestCount++;
				// Request for the videos again
				procReqeustForVideoHistory(getSelectedTabIndex(), ORIGINAL_PAGE_INDEX);
			}
			else
			{
				hideWaitCursor();	
				if (m_arrVideoInfoList.size() > 0)
				{
					Util.setEnableState(m_ivDeleteAll, true);
				}
				m_iRetryRequestCount = 0;
				m_nOldCurPageIndex = -1;
			}
			return;
		}
		// Section 2 reads "current\t\ttotal", so "2\t\t3" gives page 2 of 3.
		int w_nPgCurNumber = Integer.valueOf(componentArray[2].split("\t\t")[0]);
		int w_nPgTotalCnt = Integer.valueOf(componentArray[2].split("\t\t")[1]);
		
		// Once the last page has been parsed (old page equals the total), later history replies
		// are ignored.
		if (m_nOldCurPageIndex != w_nPgTotalCnt)
		{
			
		
			// A reply for the page that was just parsed is not added again; if more pages remain,
			// the next one is requested instead.
			if (w_nPgCurNumber == m_nOldCurPageIndex && w_nPgCurNumber < w_nPgTotalCnt)
			{
				procReqeustForVideoHistory(getSelectedTabIndex(), w_nPgCurNumber + 1);
			} 
			else
			{				
				// Video rows of this page
				String[] w_arrVideos = componentArray[3].split("\t\t");
				if (w_arrVideos.length == 0)
				{
					hideWaitCursor();
					return;
				}
				else
				{
					// Page 1 replaces the list, so a reload does not stack new rows on old ones.
					if (m_arrVideoInfoList.size() > 0 && w_nPgCurNumber == ORIGINAL_PAGE_INDEX)
					{
						m_arrVideoInfoList.clear();
					}
				}
				for (String value : w_arrVideos)
				{
					// Each row holds seven tab-separated fields in the order assigned below; a
					// shorter row is skipped.
					String[] w_arrVideoItem = value.split("\t");
					if (w_arrVideoItem.length < 7) continue;
					VideoItemInfo w_objVideoInfo = new VideoItemInfo();
					w_objVideoInfo.v_hid = w_arrVideoItem[0];
					w_objVideoInfo.time = w_arrVideoItem[1];
					w_objVideoInfo.title = w_arrVideoItem[2];
					w_objVideoInfo.likes = w_arrVideoItem[3];
					w_objVideoInfo.pvs = w_arrVideoItem[4];
					w_objVideoInfo.thumb_url = w_arrVideoItem[5];
					w_objVideoInfo.effectId = w_arrVideoItem[6];
					m_arrVideoInfoList.add(w_objVideoInfo);
				}
			
				// This must be stored before the next request, so that a repeated reply for this
				// page is caught by the check above.
				m_nOldCurPageIndex = w_nPgCurNumber;
			
			
				// The whole list is sorted by the selected tab's order after each page.
				Collections.sort(m_arrVideoInfoList, m_nSelectedTab == TAB_PLAY_MODE ? pvsComparator : timeComparator);
			
				// Rows show after each page rather than after the last one. With a total of 3,
				// pages 1, 2 and 3 are fetched in turn, and only page 3 enables delete-all and
				// hides the cursor.
				m_adVideoHistoryAdapter.notifyDataSetChanged();
				
				if (w_nPgCurNumber < w_nPgTotalCnt)
				{
					procReqeustForVideoHistory(getSelectedTabIndex(), w_nPgCurNumber + 1);
				}
				else
				{
					if (m_arrVideoInfoList.size() > 0)
					{
						Util.setEnableState(m_ivDeleteAll, true);
					}
					
					hideWaitCursor();
				}
			}	
		}
	}
	
	//------------------------------------------------------
	//	Title : procParseResponseForDeleteVideo
	//	Function : Parse the delete response and remove the video.
	//	Parameter : response
	//	Return Value : 
	//------------------------------------------------------	
	private void procParseResponseForDeleteVideo(String responseString)
	{
		// The cursor is hidden first, so it goes away on success and on failure alike.
		hideWaitCursor();
		
		int result = ServerResponse.parseResponseHearder(responseString, "003");
		if (result != 0)
		{
			showMsgDialog(getResources().getString(R.string.MESSAGE_VIDEO_DELETE_FAIL), null);
			return;
		}
		
		// Removes the row that HalfSwipeListView stored just before sending the delete request.
		m_arrVideoInfoList.remove(m_nSelectedVideoIndex);
		m_adVideoHistoryAdapter.notifyDataSetChanged();	
	}
	
	
	private void procParseResponseForDeleteAllVideo(String responseString)
	{
		hideWaitCursor();	
		int result = ServerResponse.parseResponseHearder(responseString, "045");
		if (result != 0)
		{
		showMsgDialog(getResources().getString(R.string.MESSAGE_VIDEO_DELETE_FAIL), null);
			return;
		}
		
		// Clears the list only after the server reports success; a failure keeps all rows and
		// shows a message.
		m_arrVideoInfoList.clear();
		m_adVideoHistoryAdapter.notifyDataSetChanged();		
	}

	@Override
	public void onBackPressed ()
	{
		procGotoTheHome();
	}

	//------------------------------------------------------
	//	Title : onParseResponse
	//	Function : Parse the response header and dispatch it.
	//	Parameter : response
	//	Return Value : 
	//------------------------------------------------------	
	@Override
	public void onParseResponse(String responseString)
	{
		// Parse the message header
		String w_strResponseHeader = ServerResponse.parseResponseHearder(responseString);
		// An empty header means the reply could not be read, so a connection error is shown and
		// the cursor is hidden.
		if (TextUtils.equals(w_strResponseHeader, "") == true)
		{
			// Create the object for the message dialog
			MessageDialog dlgMessage = new MessageDialog(this,									 
									this.getResources().getString(R.string.MESSAGE_ERROR_SERVER_CONNECTION),
									this.getResources().getString(R.string.MESSAGE_TITLE_ERROR));
			// Display the message dialog
			dlgMessage.show();
			hideWaitCursor();
		} 
		else 
		{
			// The checks are separate ifs, not else-ifs, but each header value matches at most one
			// of them.
			if (TextUtils.equals(w_strResponseHeader, "004") == true)
			{
				procParseResponseForVideoHistory(responseString);
			}
			
			if (TextUtils.equals(w_strResponseHeader, "003") == true)
			{
				procParseResponseForDeleteVideo(responseString);
			}
			
			if (TextUtils.equals(w_strResponseHeader, "045") == true)
			{
				procParseResponseForDeleteAllVideo(responseString);
			}
			
			if (TextUtils.equals(w_strResponseHeader, "044") == true)
			{
				procParseCheckServerStatus(responseString);
			}
		}
	}
	
	/**
	 * Dismissing the server-status error dialog restarts the app from the home screen.
	 */
	private DialogInterface.OnDismissListener m_lsDissmisServerCheckDlg = new DialogInterface.OnDismissListener(){
		public void onDismiss(DialogInterface dialog)
		{
			restartApp();
		}
	};
	
	private void procRequestForCheckServerStatus()
	{
		if (HttpRequestConnection.getInstance().init(this, this) == true)
		{
			HttpRequestConnection.getInstance().requestForCheckServerStatus();
		}				
	}

	/**
	 * Finishes every tracked activity, opens HomeActivity, and then finishes this one too.
	 */
	private void restartApp()
	{
		AppActivityManager.getInstance().finishAllActivity();
		Intent intent = new Intent(this, HomeActivity.class);
		startActivity(intent);
		finish();
	}

	private void procParseCheckServerStatus(String responseString)
	{
		int result = ServerResponse.parseResponseHearder(responseString, "044");
		String[] componentArray = responseString.split("\t");
		// A good reply has exactly seven tab-separated fields; otherwise an error dialog is shown,
		// and dismissing it restarts the app.
		if (result != 0 || componentArray.length != 7)
		{			
			MessageDialog w_dlgServerCheck = new MessageDialog(this, ServerResponse.getErrorString(this, result), this.getResources().getString(R.string.MESSAGE_TITLE_ERROR));
			w_dlgServerCheck.show();
			w_dlgServerCheck.setOnDismissListener(m_lsDissmisServerCheckDlg);
			return;
		}
	}


	ListViewSwipeGesture.TouchCallbacks swipeListener = new ListViewSwipeGesture.TouchCallbacks() {

		@Override
		public void FullSwipeListView(int position) { }

		@Override
		public void HalfSwipeListView(int position) 
		{
			// The gesture may report a negative position when it is not on a row; such positions
			// are ignored.
			if (position >= 0)
			{
				// The index is stored before the request so that the delete reply removes this
				// row.
				m_nSelectedVideoIndex = position;
				procRequestForVideoDelete(m_arrVideoInfoList.get(position).v_hid);				
			}
		}

		@Override
		public void LoadDataForScroll(int count) { }

		@Override
		public void onDismiss(int position) { }

		@Override
		public void OnClickListView(int position) 
		{
			if (position >= 0)
			{
				procGotoTheHistoryUpload(position);
			}
		}
	};

	//------------------------------------------------------
	//	Title : onResume
	//	Function : Track the screen and check the server status on return
	//	Parameter : 
	//	Return Value : 
	//------------------------------------------------------		
	@Override
	protected void onResume()
	{
		// Tracking runs on a background thread, so the network call stays off the UI thread.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				Util.track(adTrackId);
				return null;
			}
		}.execute();

		super.onResume();
						
		// After the first resume the flag is true, so later resumes (other than a return from the
		// upload screen) check the server status. The first resume instead sets up polling for new
		// messages.
		if (m_bHomeKeyDown == true)
		{
			procRequestForCheckServerStatus();
		}
		else
		{
			ClaPollingManager.getInstance().init(this);					
			ClaPollingManager.getInstance().setOnNewMessageListener(this);
		}
		m_bHomeKeyDown = true;

		((AdBanner)findViewById(R.id.banner)).show();
	}


	@Override
	public void onNewMessage(String strReceivedEdid, String strSubject, String strMessage, String strUrl, String strSentDate) {
		// The null check lets a message that arrives before the view is bound be dropped.
		if (m_viewNotification != null){
			m_viewNotification.setContent(strMessage);
			m_viewNotification.setSubject(strSubject);
			m_viewNotification.notifyMessage();
		}
	}
}
