/*
 * Runs a two-tab screen: tab 1 lists recent chatrooms, and tab 2 lists sent friend requests
 * followed by friends. Both tabs are filled from the server through the HttpRequestConnection
 * singleton. Each request method shows the progress overlay and sends one request. Replies come
 * back through onParseResponse, which routes them by header code to a parser that rebuilds the
 * backing lists and notifies the adapters. Swipes on either list store a row index and send a
 * delete or block request; the matching reply removes the row at that stored index. Polled
 * messages arrive in onNewMessage, and onResume and onActivityResult re-register the polling
 * listener or check server status.
 */
package com.garneno.buzzpop;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garneno.buzzpop.adapter.FriendAdapter;
import com.garneno.buzzpop.adapter.MessageMainAdapter;
import com.garneno.buzzpop.common.AppActivityManager;
import com.garneno.buzzpop.common.ClaPollingManager;
import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.FriendMainListViewSwipeGesture;
import com.garneno.buzzpop.common.ListViewSwipeGesture;
import com.garneno.buzzpop.common.MessageDialog;
import com.garneno.buzzpop.common.ServerResponse;
import com.garneno.buzzpop.common.SharedPreferencesMgr;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.customize.AdBanner;
import com.garneno.buzzpop.customize.CircleImageView;
import com.garneno.buzzpop.customize.NotificationView;
import com.garneno.buzzpop.dataclass.AppData;
import com.garneno.buzzpop.dataclass.ChatItemInfo;
import com.garneno.buzzpop.dataclass.ChatroomMemberItemInfo;
import com.garneno.buzzpop.dataclass.FriendItemInfo;
import com.garneno.buzzpop.dataclass.FriendRequestTwitterFacebookItemInfo;
import com.garneno.buzzpop.http.HttpRequestConnection;
import com.garneno.buzzpop.listener.OnNewMessageListener;
import com.garneno.buzzpop.listener.OnParseResponseListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Serves as its own polling listener, click listener and HTTP response listener, so every request
 * it sends and every polled message is handled by this instance.
 */
public class MessageMainActivity extends BuzzPopActivityBase implements OnNewMessageListener, View.OnClickListener, OnParseResponseListener{
	private FrameLayout m_flyProgressBar;
	private LinearLayout m_llyFriend;
	private ListView m_lvMessage;
	private ListView m_lvFriend;
	private ImageView m_ivBack;
	private ImageView m_ivInviteFriend;
	private ImageView m_ivFriendAdd;
	private ImageView m_ivFriend;
	private ImageView m_ivMessage;
	private TextView m_tvTitle;
	
	private TextView m_tvProfileName;
	private CircleImageView m_civProfileAvatar;
	
	/**
	 * Rows of tab 1. It is created once and afterwards only cleared, filled and trimmed, and it is
	 * the list handed to MessageMainAdapter in procSetAdapters.
	 */
	private ArrayList<ChatItemInfo> m_arrRecentChatroomList;
	/**
	 * Friend rows. On the friend ListView they follow the request rows, so a position p at or
	 * beyond the request count maps to friend index p minus that count.
	 */
	private ArrayList<FriendItemInfo> m_arrFriendList;
	/**
	 * Sent friend requests, shown at the top of the friend ListView and handed to both
	 * FriendAdapter and the swipe gesture.
	 */
	private ArrayList<FriendRequestTwitterFacebookItemInfo> m_arrFriendRequestSendList;
	
	private MessageMainAdapter m_adMessageMainAdapter;
	private FriendAdapter m_adFriendAdapter;
	
	/**
	 * Server time taken from component 2 of the last good recent-chatroom reply; it is null until
	 * such a reply arrives.
	 */
	private String m_strNowServerTime;
	
	/**
	 * Becomes true once a recent-chatroom reply with member data has been parsed; onResume
	 * refreshes tab 1 only after that.
	 */
	private boolean m_bExcuteRequestGetChatRoom;
	/**
	 * False from onPause until the next onResume; onNewMessage notifies the chat adapter only
	 * while it is true.
	 */
	private boolean m_bActivityAlive;
	
	private ImageView m_ivBadgeRedN;
	private ImageView m_ivBadgeWhiteN;
	private NotificationView m_viewNotification;
	
	private SharedPreferencesMgr m_prefMgr;

	/**
	 * Retry counter shared by the friend-request and recent-chatroom replies. It allows up to 5
	 * resends and is reset to 0 by procSetTab.
	 */
	private int m_iRequestCount;
	/**
	 * 2 selects the friend tab. procSetTab treats any other value like 1, the chatroom tab.
	 */
	private int m_iTabIndex;
	
	/**
	 * False on a fresh start and just before the profile screen opens, true after any other
	 * onResume. It decides whether the next onResume checks server status or re-registers polling.
	 */
	private boolean m_bHomeKeyDown;
	private String adTrackid;
	/**
	 * Tab index used when the starting intent carries no messagemain_tabindex extra.
	 */
	private final int ORIGINAL_PAGE_INDEX = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Id passed to Util.track. The call runs in an AsyncTask's doInBackground, which executes
    	// off the main thread, here and again on every onResume.
    	adTrackid = "363";
        new AsyncTask<Void, Void, Void>() {
        @Override protected Void doInBackground(Void... data) {
            Util.track(adTrackid);
            return null;
        }
    }.execute();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messagemain);
        m_viewNotification = (NotificationView) findViewById(R.id.view_notification);
        // Registered before procInit runs; procInitGeneralVariables then inits the polling manager
        // and registers this listener again.
        ClaPollingManager.getInstance().setOnNewMessageListener(this);
        procInit();
    }
	
	private void procInit()
	{
		// Order matters: lists must exist before procSetAdapters uses them, and widgets must be
		// found before procSetTab changes them and sends the first request.
		procInitGeneralVariables();
		procInitWidgetVariables();
		procInitWidgets();
		procSetAdapters();
		procSetFontSize();

		procSetTab(m_iTabIndex);
	}
	
	private void procInitGeneralVariables()
	{
		m_bExcuteRequestGetChatRoom = false;
		m_bActivityAlive = true;
		m_iRequestCount = 0;
		m_bHomeKeyDown = false;
		
		m_arrRecentChatroomList = new ArrayList<ChatItemInfo>();
		
		m_arrFriendList = new ArrayList<FriendItemInfo>();
		m_arrFriendRequestSendList = new ArrayList<FriendRequestTwitterFacebookItemInfo>();
		
		// Falls back to ORIGINAL_PAGE_INDEX, which is 1 (chatrooms), when the extra is absent.
		m_iTabIndex = getIntent().getIntExtra("messagemain_tabindex", ORIGINAL_PAGE_INDEX);
		
		m_prefMgr = new SharedPreferencesMgr(this);
		// Writes -1 as CUR_CHATROOM_HID; onActivityResult writes the same value whenever a
		// messenger screen returns.
		m_prefMgr.putStringData("CUR_CHATROOM_HID", String.valueOf(-1));
		
		ClaPollingManager.getInstance().init(this);
		ClaPollingManager.getInstance().setOnNewMessageListener(this);
	}
	
	private void procInitWidgetVariables()
	{
		m_llyFriend = (LinearLayout)findViewById(R.id.lly_messagemain_friend);
		
		m_lvMessage = (ListView)findViewById(R.id.lv_messagemain_message);
		m_lvFriend = (ListView)findViewById(R.id.lv_messagemain_friend);

		m_ivBack = (ImageView)findViewById(R.id.iv_messagemain_back);
		m_ivInviteFriend = (ImageView)findViewById(R.id.iv_messagemain_invitefriend);
		m_ivFriendAdd = (ImageView)findViewById(R.id.iv_messagemain_friendadd);
		
		m_ivFriend = (ImageView)findViewById(R.id.iv_messagemain_friend);
		m_ivMessage = (ImageView)findViewById(R.id.iv_messagemain_message);
		
		m_tvTitle = (TextView)findViewById(R.id.tv_messagemain_title);
		m_tvProfileName = (TextView)findViewById(R.id.tv_messagemain_friend_profile_name);
		
		m_civProfileAvatar = (CircleImageView)findViewById(R.id.civ_messagemain_friend_profile_avatar);
		
		m_flyProgressBar = (FrameLayout)findViewById(R.id.fly_messagemain_progressbar);
	
		m_ivBadgeRedN = (ImageView)findViewById(R.id.iv_messagemain_badge_red_n);
		m_ivBadgeWhiteN = (ImageView)findViewById(R.id.iv_messagemain_badge_white_n);
	}
	private void procInitWidgets()
	{
		m_ivBack.setOnTouchListener(Util.touchListener);
		m_ivInviteFriend.setOnTouchListener(Util.touchListener);
		m_ivFriendAdd.setOnTouchListener(Util.touchListener);
		
		m_tvProfileName.setText(AppData.getInstance().nickname);
		
		// Also deletes any leftover temporary avatar file.
		displayProfileAvatarImage();
		
		procSetFriendListSwipeTouchListener();
		procSetRecentChatListSwipeTouchListener();
	}
	
	//set swipe handling on the friend list
	private void procSetFriendListSwipeTouchListener(){
	
			FriendMainListViewSwipeGesture touchListener = new FriendMainListViewSwipeGesture(m_lvFriend,swipeListener, this,m_arrFriendRequestSendList);
			
			touchListener.SwipeType = FriendMainListViewSwipeGesture.Single;
						
			m_lvFriend.setOnTouchListener(touchListener);
	}
	/**
	 * Positions count request rows first, then friend rows. For example, with 2 requests,
	 * positions 0 and 1 are requests and position 3 is friend index 1.
	 */
	private FriendMainListViewSwipeGesture.TouchCallbacks swipeListener = new FriendMainListViewSwipeGesture.TouchCallbacks() {
		
			@Override
			public void OnClickListView(int position){
				if (position < 0)
					return;
				// A tap on a request row does nothing; only friend rows open the messenger, with
				// the position shifted into m_arrFriendList.
				if (position >= m_arrFriendRequestSendList.size())
				{
					procGoToMessengerFromFriend(position - m_arrFriendRequestSendList.size());
				}
			}		
			public void LoadDataForScroll(int count)
			{
			}
			@Override
			public void FullSwipeListView(int position)
			{
			}
			@Override
			public void onDismiss(int position)
			{
			}
			@Override
			public void HalfSwipeListView(int position) {
				if (position < 0)
					return;
				// A half swipe on a request row deletes that request, and on a friend row blocks
				// that friend. Each index is stored in a field because the reply handler removes
				// the row at that index later.
				if (position < m_arrFriendRequestSendList.size()){
					m_nDeleteFriendRequestIndex = position;
					procRequestForDeleteFriendRequestSend();
				}
				else {
					m_nSetFriendBlockIndex = position - m_arrFriendRequestSendList.size();
					procRequestForSetFriendBlock();
				}
				
			}
		};
	/**
	 * position indexes m_arrFriendList, already shifted past the request rows. The friend's hid is
	 * sent as chattingroom_hids, and the return is handled in onActivityResult under request code
	 * 416.
	 */
	public void procGoToMessengerFromFriend(int position)
	{
		Intent intent = new Intent(MessageMainActivity.this, MessengerActivity.class);

		intent.putExtra("chat_title", m_arrFriendList.get(position).name);
		
		intent.putExtra("chatroom_id", m_arrFriendList.get(position).chatroom_id);
		intent.putExtra("chattingroom_hids", m_arrFriendList.get(position).hid); 
		
		startActivityForResult(intent, 416);
	}
	
	private void procSetRecentChatListSwipeTouchListener()
	{
	
		ListViewSwipeGesture touchListener = new ListViewSwipeGesture(m_lvMessage,swipeListenerRecentChatList, this);
		
		touchListener.SwipeType = ListViewSwipeGesture.Single;
					
		m_lvMessage.setOnTouchListener(touchListener);
	}
	
	//set swipe handling on the recent chat list
	private ListViewSwipeGesture.TouchCallbacks swipeListenerRecentChatList = new ListViewSwipeGesture.TouchCallbacks() {
	
		@Override
		public void OnClickListView(int position){
			if (position < 0)
				return;
			// Recent-chat positions map one to one onto m_arrRecentChatroomList.
			procGoToMessengerFromMessage(position);
		}		
		public void LoadDataForScroll(int count)
		{			
		}
		
		@Override
		public void FullSwipeListView(int position)
		{
		}
		
		@Override
		public void onDismiss(int position)
		{
		}
		
		@Override
		public void HalfSwipeListView(int position) {
			if (position < 0)
				return;
			// Stores the index first; procResponseForDeleteChattingRoom removes the row at this
			// index once the server accepts the delete.
			m_nDeleteChattingRoomIndex = position;
			procReqeustForDeleteChattingRoom(m_arrRecentChatroomList.get(position).cr_id);
		}
		
	};
	
	private void showWaitCursor()
	{
		// Shown by each request method except the server status check, and hidden by the reply
		// parsers.
		m_flyProgressBar.setVisibility(View.VISIBLE);
	}
	
	private void hideWaitCursor()
	{
		m_flyProgressBar.setVisibility(View.INVISIBLE);
	}
	
	private void displayProfileAvatarImage()
	{
		File fAvatarImage = new File(Constant.FILE_AVATAR_IMAGE);
		File w_fTempAvatarThumbnail = new File(Constant.FILE_AVATAR_TEMP_IMAGE);
		
		if (fAvatarImage.exists())
		{
			// decodeFile returns null if the file cannot be opened, which leaves the view with no
			// bitmap.
			m_civProfileAvatar.setImageBitmap(decodeFile(fAvatarImage));
		}
		else
		{
			m_civProfileAvatar.setImageResource(R.drawable.photo);
		}
		
		if (w_fTempAvatarThumbnail.exists())
		{
			w_fTempAvatarThumbnail.delete();
		}
	}
	
	/**
	 * Reads the file twice. The first pass, with inJustDecodeBounds, only fills outWidth and
	 * outHeight. The second pass decodes the image using the inSampleSize computed between the two
	 * passes.
	 */
	private Bitmap decodeFile(File f){
	    Bitmap b = null;
	    try 
	    {
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;

	        FileInputStream fis = new FileInputStream(f);
	        BitmapFactory.decodeStream(fis, null, o);

	        // halve the sample size until the image fits the target size
	        int scale = 1;
	        // Doubles scale while both halved dimensions are still at least 800. For example, a
	        // 3000x2000 image passes at scale 1 (1500 and 1000) and becomes scale 2; at scale 2,
	        // 3000/2/2 is 750, so the loop stops and the image decodes at 1500x1000. An image
	        // narrower than 1600 on either side keeps scale 1.
	        while (o.outWidth/scale/2 >= 800 && o.outHeight/scale/2 >= 800) 
	        { 
	            scale *= 2;
	        }


	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize = scale;
	        fis = new FileInputStream(f);
	        b = BitmapFactory.decodeStream(fis, null, o2);
	    } 
	    catch (FileNotFoundException e) 
	    {
	    }
	    return b;
	}
	
	/**
	 * Asks for one page of all friends, using an empty keyword. procResponseForFriend requests
	 * each following page on its own.
	 */
	public void procRequestForSearchFriends(int pageIndex)
	{
		String w_strKeyword = "";
		String w_strPageIndex = pageIndex + "";
		
		// When init returns false, nothing is sent and the overlay is not shown.
		if (HttpRequestConnection.getInstance().init(MessageMainActivity.this, MessageMainActivity.this))
		{
			showWaitCursor();
			HttpRequestConnection.getInstance().requestForSearchMyFriends(w_strKeyword, w_strPageIndex);
		}
	}
	
	private int m_nDeleteFriendRequestIndex;
	private void procReqeustForSearchFriendRequestSend()
	{		
		if (HttpRequestConnection.getInstance().init(MessageMainActivity.this, MessageMainActivity.this))
		{
			showWaitCursor();
			// Asks for page "1" of sent friend requests. Its reply handler then always goes on to
			// request friend page 1.
			HttpRequestConnection.getInstance().requestForSearchFriendRequest("1");
		}
	}
	
	private void procRequestForDeleteFriendRequestSend()
	{
		// Reads the row chosen by the last half swipe. The same index is used again when the reply
		// arrives.
		String w_strFriendRequestHid = m_arrFriendRequestSendList.get(m_nDeleteFriendRequestIndex).hid;
		
		if (HttpRequestConnection.getInstance().init(MessageMainActivity.this, MessageMainActivity.this))
		{
			showWaitCursor();
			// On success the reply handler removes the row at m_nDeleteFriendRequestIndex.
			HttpRequestConnection.getInstance().requestForSetFriendRequest(w_strFriendRequestHid, "2");
		}
	}
	
	private int m_nSetFriendBlockIndex;
	private void procRequestForSetFriendBlock()
	{
		String w_strFriendHid = m_arrFriendList.get(m_nSetFriendBlockIndex).hid;
		
		if (HttpRequestConnection.getInstance().init(MessageMainActivity.this, MessageMainActivity.this))
		{
			showWaitCursor();
			// On success the reply handler clears this friend's unread count and removes the row
			// at m_nSetFriendBlockIndex.
			HttpRequestConnection.getInstance().requestForSetFriendBlock(w_strFriendHid, "1");
		}
	}
	
	private void procReqeustForSearchRecentChatRoom()
	{		
		if (HttpRequestConnection.getInstance().init(MessageMainActivity.this, MessageMainActivity.this))
		{
			showWaitCursor();
			HttpRequestConnection.getInstance().requestForRecentChatroomList();
		}
	}
	
	private int m_nDeleteChattingRoomIndex;
	private void procReqeustForDeleteChattingRoom(String cr_id)
	{		
		if (HttpRequestConnection.getInstance().init(MessageMainActivity.this, MessageMainActivity.this))
		{
			showWaitCursor();
			HttpRequestConnection.getInstance().requestForDeleteChattingRoom(cr_id);
		}
	}
	
	private void procSetFontSize()
	{
		// The title uses size 8, and the profile name and profile label use 6.
		final float APP_FONT_SIZE = 8.0f;
		
		Util.setFontSize(m_tvTitle, APP_FONT_SIZE);
		Util.setFontSize(m_tvProfileName, APP_FONT_SIZE - 2);
		
		TextView tvProfile = (TextView)findViewById(R.id.tv_messagemain_friend_profile);
		Util.setFontSize(tvProfile, APP_FONT_SIZE - 2);
	}
	
	private void procSetTab(int tabIndex)
	{
		m_iTabIndex = tabIndex;
		// Each tab switch gets a fresh budget of 5 retries.
		m_iRequestCount = 0;
		
		if (tabIndex == 2)
		{
			m_tvTitle.setText(getString(R.string.FRIEND_TITLE));
			
			m_ivInviteFriend.setVisibility(View.INVISIBLE);
			m_ivFriendAdd.setVisibility(View.VISIBLE);
			
			m_ivFriend.setImageResource(R.drawable.messagemain_btn_friend_footer_on);
			m_ivMessage.setImageResource(R.drawable.messagemain_btn_message_footer_off);
			
			m_llyFriend.setVisibility(View.VISIBLE);
			
			m_lvMessage.setVisibility(View.INVISIBLE);		
			// The friend tab loads sent requests first; their reply handler then requests friend
			// page 1, so friends always load after requests.
			procReqeustForSearchFriendRequestSend();
		}
		else
		{
			m_tvTitle.setText(getString(R.string.MESSAGE));
			
			m_ivInviteFriend.setVisibility(View.VISIBLE);
			m_ivFriendAdd.setVisibility(View.INVISIBLE);
			
			m_ivFriend.setImageResource(R.drawable.messagemain_btn_friend_footer_off);
			m_ivMessage.setImageResource(R.drawable.messagemain_btn_message_footer_on);
			
			m_llyFriend.setVisibility(View.INVISIBLE);
			
			m_lvMessage.setVisibility(View.VISIBLE);
			procReqeustForSearchRecentChatRoom();
		}

		// Called after m_iTabIndex is updated, because the badge colour depends on the current
		// tab.
		showRequestFriendBadge();
	}
	
	private void procSetAdapters()
	{
		m_adMessageMainAdapter = new MessageMainAdapter(this, m_arrRecentChatroomList);
		m_lvMessage.setAdapter(m_adMessageMainAdapter);
		
		// FriendAdapter receives both lists, matching the request-then-friend row order the swipe
		// callbacks assume.
		m_adFriendAdapter = new FriendAdapter(this, m_arrFriendRequestSendList, m_arrFriendList);
		m_lvFriend.setAdapter(m_adFriendAdapter);
	}
	
	/**
	 * Joins member names with ", ". For example, members Ann and Bo give "Ann, Bo". An empty
	 * chatroom list returns "" without indexing.
	 */
	private String getChatroomMemberNames(int position)
	{
		String w_strNames = "";
		
		if  (m_arrRecentChatroomList.size() == 0)
		{
			w_strNames = "";
		}
		else
		{
			for (int i = 0; i < m_arrRecentChatroomList.get(position).ChatroomMemberList.size(); i ++)
			{
				if (i > 0)
				{
					w_strNames += ", ";
				}
				w_strNames += m_arrRecentChatroomList.get(position).ChatroomMemberList.get(i).mem_name;
			}
		}
		
		return w_strNames;
	}
	
	/**
	 * Joins member hids with a single tab, for example "5\t9", and passes the result as
	 * chattingroom_hids.
	 */
	private String getChatroomMemberHids(int position)
	{
		String w_strHids = "";
		
		for (int i = 0; i < m_arrRecentChatroomList.get(position).ChatroomMemberList.size(); i ++)
		{
			if (i > 0)
			{
				w_strHids += "\t";
			}
			w_strHids += m_arrRecentChatroomList.get(position).ChatroomMemberList.get(i).mem_hid;
		}
		
		return w_strHids;
	}
	
	private void showRequestFriendBadge()
	{
		m_ivBadgeRedN.setVisibility(View.INVISIBLE);
		m_ivBadgeWhiteN.setVisibility(View.INVISIBLE);
		
		// When the REQUEST_FRIEND preference is true, the red badge shows on tab 1 and the white
		// one otherwise; both are hidden first.
		boolean w_bRequestForFriend = m_prefMgr.getBooleanData("REQUEST_FRIEND", false);
		
		if (w_bRequestForFriend)
		{
			if (m_iTabIndex == 1)
			{
				m_ivBadgeRedN.setVisibility(View.VISIBLE);
			}
			else
			{
				m_ivBadgeWhiteN.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public String procGetCurServerUTCTime()
	{
		// Returns null until a recent-chatroom reply has been parsed.
		return m_strNowServerTime;
	}
	
	public void procGoToMessengerFromMessage(int position)
	{
		Intent intent = new Intent(MessageMainActivity.this, MessengerActivity.class);

		intent.putExtra("chattingroom_hids", this.getChatroomMemberHids(position));
		intent.putExtra("chat_title", this.getChatroomMemberNames(position));
		// The chatroom's members supply both the title and the hid list.
		intent.putExtra("chatroom_id", m_arrRecentChatroomList.get(position).cr_id);

		startActivityForResult(intent, 416);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Both messenger launches use 416. On return the activity re-inits polling with itself as
		// listener, resets CUR_CHATROOM_HID and reloads the current tab.
		if (requestCode == 416 || requestCode == 422)
		{
			ClaPollingManager.getInstance().init(this);
			ClaPollingManager.getInstance().setOnNewMessageListener(this);

			m_prefMgr.putStringData("CUR_CHATROOM_HID", String.valueOf(-1));
			
			showRequestFriendBadge();
			
			procSetTab(m_iTabIndex);
		}
		
		// Code 426 comes from procGoToProfile; result 514 refreshes the name and avatar and then
		// opens the friend tab.
		if (requestCode == 426 && resultCode == 514)
		{
			m_tvProfileName.setText(AppData.getInstance().nickname);
			
			displayProfileAvatarImage();
			
			procSetTab(2);
		}
	}
	
	private void procGoToHome()
	{
		finish();
	}
	
	private void procGoToInviteFriend()
	{
		Intent intent = new Intent(MessageMainActivity.this, MessageInviteFriendActivity.class);
		intent.putExtra("invite_from_messagesend", true);
		// Asks the invite screen to use tab 1 when it opens this screen again.
		intent.putExtra("messagemain_tabindex", 1);
		startActivity(intent);
	}
	
	private void procGoToProfile()
	{
		// Reset so that the onResume after the profile screen re-registers polling instead of
		// checking server status.
		m_bHomeKeyDown = false;
		Intent intent = new Intent(MessageMainActivity.this, ProfileActivity.class);
		startActivityForResult(intent, 426);
	}
	private void procGoToFriendAdd()
	{
		Intent intent = new Intent(MessageMainActivity.this, FriendAddActivity.class);
		startActivity(intent);
		// This activity finishes once the add-friend screen starts.
		finish();
	}
	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		case R.id.iv_messagemain_back:
			procGoToHome();
			
			break;
			
		case R.id.iv_messagemain_friendadd:
			procGoToFriendAdd();
			break;
			
		case R.id.iv_messagemain_invitefriend:
			procGoToInviteFriend();
			
			break;	
			
		case R.id.lly_messagemain_profile:
			procGoToProfile();
			
			break;
			
		case R.id.iv_messagemain_friend:
			// Switches only when the tab changes, so tapping the current tab sends no request.
			if (m_iTabIndex != 2)
			{
				procSetTab(2);
			}
			
			break;
			
		case R.id.iv_messagemain_message:
			if (m_iTabIndex != 1)
			{
				procSetTab(1);
			}
			
			break;
				
		default:
			break;
		}
	}
	@Override
	public void onBackPressed()
	{
		// The system back key behaves like the back icon.
		procGoToHome();
	}
	
	/**
	 * Expects four components split by triple tabs. Component 2 is "page\t\ttotal", and component
	 * 3 holds friends separated by double tabs.
	 */
	private void procResponseForFriend(String responseString)
	{
		int result = ServerResponse.parseResponseHearder(responseString, "\t\t\t", "011");
		String[] componentArray = responseString.split("\t\t\t");
		
		if (result == 0 && componentArray.length == 4)
		{
			hideWaitCursor();
			
			// For example, "2\t\t3" gives page 2 of 3. A non-numeric value throws
			// NumberFormatException.
			int w_nPgCurNumber = Integer.valueOf(componentArray[2].split("\t\t")[0]);
			int w_nPgTotalCnt = Integer.valueOf(componentArray[2].split("\t\t")[1]);
			
			String[] w_arrFriends = componentArray[3].split("\t\t");
			if (w_arrFriends.length != 0)
			{
				// Page 1 replaces the list; later pages append to it.
				if (m_arrFriendList.size() > 0 && w_nPgCurNumber == 1)
				{
					m_arrFriendList.clear();
				}
				for (String s : w_arrFriends)
				{
					// Each friend has six tab-separated fields: hid, name, status, flags, avatar
					// URL and chatroom id. A friend with fewer fields throws
					// ArrayIndexOutOfBoundsException.
					String[] w_arrFriendItem = s.split("\t");
					FriendItemInfo w_objFriendInfo = new FriendItemInfo();
					w_objFriendInfo.hid = w_arrFriendItem[0];
					w_objFriendInfo.name = w_arrFriendItem[1];
					w_objFriendInfo.status = w_arrFriendItem[2];
					// flag bits: bit 1 = favorite, bit 0 = notifications off
					w_objFriendInfo.favorite =	Integer.valueOf(w_arrFriendItem[3]) % 4 / 2 == 1;
					// For example, flags 3 gives 3%4/2 = 1, so favorite is true, and 3%2 = 1, so
					// notify is false. Flags 2 gives favorite true and notify true.
					w_objFriendInfo.notify =  Integer.valueOf(w_arrFriendItem[3]) % 2 == 0;
					w_objFriendInfo.avatar_url = w_arrFriendItem[4];
					w_objFriendInfo.chatroom_id = w_arrFriendItem[5];
					// Stores each friend's notify flag under NOTIFY_ plus the chatroom id.
					m_prefMgr.putBooleanData("NOTIFY_"+w_objFriendInfo.chatroom_id, w_objFriendInfo.notify);
					
					m_arrFriendList.add(w_objFriendInfo);
				}
				// Pages are fetched one after another. The adapter is refreshed after each page
				// arrives.
				if (w_nPgCurNumber < w_nPgTotalCnt)
				{
					m_adFriendAdapter.notifyDataSetChanged();
					// For example, page 2 of 3 requests page 3, which shows the overlay again
					// until that reply is parsed.
					procRequestForSearchFriends(w_nPgCurNumber + 1);
				}
				else
				{
					m_adFriendAdapter.notifyDataSetChanged();
				}

			}
		}
		else
		{
			hideWaitCursor();
		}

	}
	
	private void procResponseForFriendRequestSend(String responseString)
	{
		int result = ServerResponse.parseResponseHearder(responseString, "\t\t\t", "047");
		String[] componentArray = responseString.split("\t\t\t");
		
		// Component 2 is the page number and component 3 holds requests separated by double tabs.
		if (result == 0 && componentArray.length == 4)
		{
			// page number is parsed but not used; a malformed value still throws
			Integer.valueOf(componentArray[2]);
						
			String[] w_arrFriendRequests = componentArray[3].split("\t\t");
			if (w_arrFriendRequests.length == 0)
			{
				procRequestForSearchFriends(1);
			}
			else
			{
				// Each good reply replaces the whole request list.
				if (m_arrFriendRequestSendList.size() > 0)
				{
					m_arrFriendRequestSendList.clear();
				}
				
				for (String s : w_arrFriendRequests)
				{
					String[] w_arrFriendRequestItem = s.split("\t");
					
					// Entries with fewer than four fields (hid, name, status, avatar URL) are
					// skipped.
					if (w_arrFriendRequestItem.length >= 4)
					{
						FriendRequestTwitterFacebookItemInfo w_objFriendRequestInfo = new FriendRequestTwitterFacebookItemInfo();
						w_objFriendRequestInfo.hid = w_arrFriendRequestItem[0];
						w_objFriendRequestInfo.name = w_arrFriendRequestItem[1];
						w_objFriendRequestInfo.status = w_arrFriendRequestItem[2];
						w_objFriendRequestInfo.avatar_url = w_arrFriendRequestItem[3];

						m_arrFriendRequestSendList.add(w_objFriendRequestInfo);
					}
				}
				
				m_adFriendAdapter.notifyDataSetChanged();

				procRequestForSearchFriends(1);
			}
		}
		else
		{
			// Resends only when the reply has fewer than 2 components, at most 5 times. For
			// example, with m_iRequestCount at 5, it hides the overlay and moves on to friends.
			if (m_iRequestCount < 5 && componentArray.length < 2)
			{
				m_iRequestCount ++;
				procReqeustForSearchFriendRequestSend();
			}
			else
			{
				hideWaitCursor();

				procRequestForSearchFriends(1);
			}
		}
	}

	/**
	 * Expects six components split by triple tabs: component 2 is the server time, component 4
	 * holds chatrooms, and component 5 holds member groups.
	 */
	private void procResponseForRecentMessages(String responseString)
	{
		int result = ServerResponse.parseResponseHearder(responseString, "\t\t\t", "022");
		String[] componentArray = responseString.split("\t\t\t");

		if (result == 0 && componentArray.length == 6)
		{
			hideWaitCursor();
			m_strNowServerTime = componentArray[2];
			
			// Cleared before parsing, so each good reply replaces the list.
			m_arrRecentChatroomList.clear();
			
			String[] w_arrChats = componentArray[4].split("\t\t");
			if (w_arrChats.length != 0)
			{
				for (String w_strChat : w_arrChats)
				{
					String[] w_arrChatInfoItem = w_strChat.split("\t");
					// A chatroom with fewer than 10 fields ends parsing. Rows added so far are
					// shown, member data is skipped, and m_bExcuteRequestGetChatRoom stays
					// unchanged.
					if (w_arrChatInfoItem.length < 10)
					{
						m_adMessageMainAdapter.notifyDataSetChanged();
						return;
					}
					else
					{
						ChatItemInfo w_objChatroomInfo = new ChatItemInfo();
						
						w_objChatroomInfo.cr_type = w_arrChatInfoItem[0];
						w_objChatroomInfo.cr_id = w_arrChatInfoItem[1];
						w_objChatroomInfo.cr_name = w_arrChatInfoItem[2];
						w_objChatroomInfo.cr_mems = w_arrChatInfoItem[3];
						w_objChatroomInfo.created = w_arrChatInfoItem[4];
						w_objChatroomInfo.last_msg = w_arrChatInfoItem[5];
						w_objChatroomInfo.last_msg_time = w_arrChatInfoItem[6];
						w_objChatroomInfo.last_msg_type = w_arrChatInfoItem[7];
						w_objChatroomInfo.send_or_recv = w_arrChatInfoItem[8];
						w_objChatroomInfo.notify_off = w_arrChatInfoItem[9];
					
						m_arrRecentChatroomList.add(w_objChatroomInfo);
					}
				}
				
				// Member group i belongs to chatroom i. Members within a group are separated by a
				// single tab, and each member reads name:::hid:::avatar URL.
				String[] w_arrChatroomMems = componentArray[5].split("\t\t");
				if (w_arrChatroomMems.length != 0)
				{
					for (int i = 0; i < w_arrChatroomMems.length; i ++)
					{
						String[] w_arrChatroomMembers = w_arrChatroomMems[i].split("\t");
						for (String s : w_arrChatroomMembers)
						{
							String[] w_arrChatroomMemberInfoItem = s.split(":::");
							ChatroomMemberItemInfo w_objChatroomMemberInfo = new ChatroomMemberItemInfo();
							w_objChatroomMemberInfo.mem_name = w_arrChatroomMemberInfoItem[0];
							w_objChatroomMemberInfo.mem_hid = w_arrChatroomMemberInfoItem[1];
							w_objChatroomMemberInfo.mem_avatar_url = w_arrChatroomMemberInfoItem[2];
							
							// More groups than parsed chatrooms throws IndexOutOfBoundsException.
							m_arrRecentChatroomList.get(i).ChatroomMemberList.add(w_objChatroomMemberInfo);
						}
					}
					// From now on onResume may refresh tab 1.
					m_bExcuteRequestGetChatRoom = true;
					if (m_adMessageMainAdapter != null)
						m_adMessageMainAdapter.notifyDataSetChanged();
				}
			}
			else
			{
				m_adMessageMainAdapter.notifyDataSetChanged();
			}

		}
		else
		{
			// Uses the same retry rule as the friend-request reply: up to 5 resends, only when
			// there are fewer than 2 components.
			if (m_iRequestCount < 5 && componentArray.length < 2)
			{
				m_iRequestCount ++;
				procReqeustForSearchRecentChatRoom();
			}
			else
			{
				hideWaitCursor();
				
				// After the last retry the tab shows an empty list.
				m_arrRecentChatroomList.clear();
				m_adMessageMainAdapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	protected void onResume()
	{
	new AsyncTask<Void, Void, Void>() {
           @Override protected Void doInBackground(Void... data) {
               Util.track(adTrackid);
               return null;
           }
       }.execute();
        super.onResume();
        
		
		//set request notify
		showRequestFriendBadge();
		// A first resume, or a return from the profile screen, re-registers polling; any other
		// resume asks the server for its status.
		if (m_bHomeKeyDown)
		{
			procRequestForCheckServerStatus();
		}
		else
		{
			ClaPollingManager.getInstance().init(this);
			ClaPollingManager.getInstance().setOnNewMessageListener(this);
		}
		m_bHomeKeyDown = true;

		m_bActivityAlive = true;
		
		// Refreshes only after one full chatroom load has succeeded and only while tab 1 is shown.
		if (m_bExcuteRequestGetChatRoom&&m_iTabIndex == 1)
		{
			procReqeustForSearchRecentChatRoom();
		}
        
        //Banner top ad
        AdBanner ad = (AdBanner)findViewById( R.id.banner );
  		ad.show();

	}
	
	@Override
	protected void onPause() 
	{
		m_bActivityAlive = false;
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		m_bActivityAlive = false;
		super.onDestroy();
	}
	
	@Override
	public void onNewMessage(String type, String subject, String content, String info, String userId)
	{
		// Ignores messages that arrive before procSetAdapters has run.
		if (m_adMessageMainAdapter == null)
			return;
		
		if (m_viewNotification != null)
		{
			// The notification banner shows every polled message.
			m_viewNotification.setContent(content);
			m_viewNotification.setSubject(subject);
			m_viewNotification.notifyMessage();
		}
		
		// A message with a null subject reloads the chatroom list, but only on tab 1.
		if (subject == null && m_iTabIndex == 1)
		{
			this.procReqeustForSearchRecentChatRoom();
		}
		
		// For type 7 or 8, removes the first request whose name equals userId; type 7 also reloads
		// friend page 1.
		if (TextUtils.equals(type, "7") || TextUtils.equals(type, "8"))
		{
			for (int i = 0; i < m_arrFriendRequestSendList.size(); i ++)
			{
				if (TextUtils.equals(userId, m_arrFriendRequestSendList.get(i).name))
				{
					m_arrFriendRequestSendList.remove(i);
					m_adFriendAdapter.notifyDataSetChanged();
					
					if (TextUtils.equals(type, "7"))
					{
						procRequestForSearchFriends(1);
					}
					break;
				}
			}
		}
		
		if (TextUtils.equals(type, "9"))
		{
			this.showRequestFriendBadge();
		}
		
		// Skips the adapter refresh while paused; onResume reloads tab 1 anyway once chatrooms
		// have loaded.
		if (m_bActivityAlive)
			m_adMessageMainAdapter.notifyDataSetChanged();
	}

	private void procResponseForDeleteFriendRequestSend(String responseString)
	{
		hideWaitCursor();
		
		int result = ServerResponse.parseResponseHearder(responseString, "046");
		
		if (result != 0)
		{
			showMsgDialog(ServerResponse.getErrorString(this, result), null);
		}
		else
		{
			// Removes the row at the index stored by the half swipe.
			m_arrFriendRequestSendList.remove(m_nDeleteFriendRequestIndex);
			m_adFriendAdapter.notifyDataSetChanged();
		}
	}

	private void procResponseForSetBlockFriend(String responseString)
	{
		hideWaitCursor();
		
		int result = ServerResponse.parseResponseHearder(responseString, "048");
		
		if (result != 0)
		{
			showMsgDialog(ServerResponse.getErrorString(this, result), null);
		}
		else
		{
			String w_strCrID = m_arrFriendList.get(m_nSetFriendBlockIndex).chatroom_id;
			int w_nNewMsgCountForCR = m_prefMgr.getIntData("NEWMSG_" + w_strCrID, 0);
			int w_nTotalNewMsgCount = m_prefMgr.getIntData("NEW_MSG_TOTAL_COUNT", 0);
			
			// For example, a total of 5 with 7 unread in this chatroom gives -2, which is clamped
			// to 0. If REQUEST_FRIEND is set, the total becomes 1.
			int w_nUpdatedTotalNewMsgCount = w_nTotalNewMsgCount - w_nNewMsgCountForCR;
			if (w_nUpdatedTotalNewMsgCount < 0)
			{
				w_nUpdatedTotalNewMsgCount = 0;
			}
			
			m_prefMgr.putIntData("NEW_MSG_TOTAL_COUNT", w_nUpdatedTotalNewMsgCount);
			
			boolean w_bExistRequestForFriend = m_prefMgr.getBooleanData("REQUEST_FRIEND", false);
			if ((w_nUpdatedTotalNewMsgCount == 0) && w_bExistRequestForFriend)
			{
				m_prefMgr.putIntData("NEW_MSG_TOTAL_COUNT", 1);				
			}
			
			// The blocked friend's chatroom unread count is cleared after the total is adjusted.
			m_prefMgr.putIntData("NEWMSG_" + w_strCrID, 0);
			
			m_arrFriendList.remove(m_nSetFriendBlockIndex);
			m_adFriendAdapter.notifyDataSetChanged();
		}
	}
	
	private void procResponseForDeleteChattingRoom(String responseString)
	{
		hideWaitCursor();
		
		int result = ServerResponse.parseResponseHearder(responseString, "050");
		if (result != 0)
		{
			showMsgDialog(ServerResponse.getErrorString(this, result), null);
		}
		else
		{
			// Removes the row at the index stored by the half swipe.
			m_arrRecentChatroomList.remove(m_nDeleteChattingRoomIndex);
			m_adMessageMainAdapter.notifyDataSetChanged();
		}
	}
	@Override
	public void onParseResponse(String responseString) 
	{
		String w_strResponseHeader = ServerResponse.parseResponseHearder(responseString);

		// An empty header shows the connection error dialog and hides the overlay.
		if (TextUtils.equals(w_strResponseHeader, ""))
		{
			MessageDialog dlgMessage = new MessageDialog(MessageMainActivity.this, getResources().getString(R.string.MESSAGE_ERROR_SERVER_CONNECTION), getResources().getString(R.string.MESSAGE_TITLE_ERROR));
			dlgMessage.show();
			
			hideWaitCursor();
		}
		else
		{
			// The header holds one code, so at most one handler runs per reply.
			if (TextUtils.equals(w_strResponseHeader, "011"))
			{
				procResponseForFriend(responseString);
			}
			if (TextUtils.equals(w_strResponseHeader, "047"))
			{				
				procResponseForFriendRequestSend(responseString);
			}
			if (TextUtils.equals(w_strResponseHeader, "046"))
			{
				procResponseForDeleteFriendRequestSend(responseString);	
			}
			if (TextUtils.equals(w_strResponseHeader, "048"))
			{
				procResponseForSetBlockFriend(responseString);	
			}
			
			if (TextUtils.equals(w_strResponseHeader, "022"))
			{
				procResponseForRecentMessages(responseString);
			}
			if (TextUtils.equals(w_strResponseHeader, "050"))
			{
				procResponseForDeleteChattingRoom(responseString);	
			}
			
			if (TextUtils.equals(w_strResponseHeader, "044"))
			{
				procParseCheckServerStatus(responseString);
			}
		}
	}
	
	/**
	 * Sends without showing the overlay; the reply is handled by procParseCheckServerStatus.
	 */
	private void procRequestForCheckServerStatus()
	{
		if (HttpRequestConnection.getInstance().init(MessageMainActivity.this,MessageMainActivity.this))
		{
			HttpRequestConnection.getInstance().requestForCheckServerStatus();
		}
	}
	/**
	 * Finishes every activity tracked by AppActivityManager, then starts HomeActivity.
	 */
	private void restartApp()
	{
		AppActivityManager.getInstance().finishAllActivity();
		
		Intent intent = new Intent(this, HomeActivity.class);
		
		startActivity(intent);
		this.finish();
	}
	private DialogInterface.OnDismissListener m_lsDissmisServerCheckDlg = new DialogInterface.OnDismissListener()
	{
		@Override
		public void onDismiss(DialogInterface dialog)
		{
			restartApp();
		}
	};
	private void procParseCheckServerStatus(String responseString)
	{
		int result = ServerResponse.parseResponseHearder (responseString, "044");
		// Splits on a single tab and expects exactly 7 parts; any other count, or a nonzero
		// result, shows the error dialog.
		String[] componentArray = responseString.split("\t");
		if (result != 0 ||componentArray.length != 7)
		{
			MessageDialog w_dlgServerCheck = new MessageDialog(this,ServerResponse.getErrorString(this, result), getResources().getString(R.string.MESSAGE_TITLE_ERROR));
			w_dlgServerCheck.show();
			// Dismissing this dialog restarts the app through m_lsDissmisServerCheckDlg.
			w_dlgServerCheck.setOnDismissListener(m_lsDissmisServerCheckDlg);
		}
	}
}
