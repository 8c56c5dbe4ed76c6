package com.garneno.buzzpop.common;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.garneno.buzzpop.MessengerActivity;
import com.garneno.buzzpop.R;
import com.garneno.buzzpop.dataclass.AppData;
import com.garneno.buzzpop.listener.OnNewMessageListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.util.ArrayList;

import org.apache.http.Header;

public class ClaPollingManager{
	
	private final int EPollingRunning = 1;
	private final int EPollingPause = 0;
	private int m_nPollingStatus;
	
	private static ClaPollingManager pollingMgr;
	private SharedPreferencesMgr m_prefMgr;
	private Context mContext;
	
	private OnNewMessageListener m_listenerNewMessage;
	private MediaPlayer m_mpAlarm;
	/**
	 * It shows the single object of ClaPollingManager.
	 */
	public static ClaPollingManager getInstance()
	{
		if(pollingMgr == null)
			pollingMgr = new ClaPollingManager();
		return pollingMgr;
	}
	
	/**
	 * It's for initialization
	 * @param context
	 */
	public void init(Context context)
	{
		mContext = null;
		m_prefMgr = null;
		m_mpAlarm = null;;
		mContext = context;
		m_prefMgr = new SharedPreferencesMgr(mContext);
		
		m_mpAlarm = new MediaPlayer();
	}
	
	public void startPolling()
	{
		if (Constant.PUSH_MODE == true)
		{
			
		}
		else
		{
			m_nPollingStatus = EPollingRunning;
			m_prefMgr.putStringData("CUR_CHATROOM_HID", String.valueOf(-1));
			checkServerNotification();
		}
	}
	
	public void pausePolling()
	{
		m_nPollingStatus = EPollingPause;
	}
	
	public boolean isPausePolling()
	{
		return m_nPollingStatus == EPollingPause ? true : false;
	}
	
	public void resumePolling()
	{
		if (Constant.PUSH_MODE == true)
		{
			
		}
		else
		{
			m_nPollingStatus = EPollingRunning;
			m_handlerCheckServerNoti.sendEmptyMessageDelayed(0, 1000);
		}
	}
	
	public boolean isRunningPolling()
	{
		return m_nPollingStatus == EPollingRunning ? true : false;
	}
	
	Handler m_handlerCheckServerNoti = new Handler()
	{
		public void handleMessage(Message msg)
		{
			checkServerNotification();
		}
	};
	
	private void checkServerNotification()
	{
		if( isPausePolling())
			return;

		pausePolling();
		requestForCheckNotification();
	}
	
    public void requestForCheckNotification()
    {
		if( TextUtils.isEmpty (AppData.getInstance().hid.toString()))
			return;
		
		AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
		asyncHttpClient.setTimeout (10000);
		asyncHttpClient.setEnableRedirects (false);
		asyncHttpClient.setMaxConnections (10);
		asyncHttpClient.setMaxRetriesAndTimeout (5, 10000);
		
		RequestParams reqParams = new RequestParams();
		try
		{
			reqParams.put("ACT", "035");
			reqParams.put("hid", AppData.getInstance().hid);
			reqParams.put("ver", AppData.getInstance().version);
		}
		catch (Exception e)
		{}
		asyncHttpClient.post("http://m.service.example/app/api.php", reqParams, getResponseHandler());
    }
	
    private ResponseHandlerInterface getResponseHandler() {
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response){
                onParsePollingMessage(response);
            }
                   
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e){
                onParsePollingMessage(errorResponse);
            }
        };
    }
    
    private void playAlarm()
    {
    	try
    	{
    		m_mpAlarm.reset();
    		m_mpAlarm.setDataSource(Constant.FILE_PUSH_ALARM_SOUND);
    		m_mpAlarm.prepare();
    		m_mpAlarm.start();
    	}
    	catch(Exception e)
    	{
    	}
    }
    
	public void setRequestForFriendAdd()
	{
		m_prefMgr.putBooleanData("REQUEST_FRIEND", true);
	}
    
    public void setAllNewMessageCount(int p_nNewMsgCount)
    {
    	m_prefMgr.putIntData("NEW_MSG_TOTAL_COUNT", p_nNewMsgCount);
    }
    
	public void setOnNewMessageListener(Object content)
	{
		m_listenerNewMessage = (OnNewMessageListener)content;
	}
	
    private void broadCastListener(String type, String strTitle,
			String strContent, String strChattingRoomReqHID, String userid) {
		if (m_listenerNewMessage != null) {
			m_listenerNewMessage.onNewMessage(type, strTitle, strContent, strChattingRoomReqHID, userid);
		}
	}
	/**
	 * It parses the polling response and passes the notifications to the listener.
	 * @param response
	 */
	private void onParsePollingMessage(byte[] response) {

		String strResult = "";

		if (response != null)
			strResult = new String(response);

		String[] strArrayTmp = null;

		int errorCode = ServerResponse.parseResponseHearder(strResult,
				"\t\t\t", "035");

		strArrayTmp = strResult.split("\t\t\t");
		if (errorCode == 0 && strArrayTmp.length >= 4) {
			int w_nNewCnt = Integer.valueOf(strArrayTmp[2]);

			setAllNewMessageCount(w_nNewCnt);
			
			boolean w_bExistNewMessage = false;
			if (strArrayTmp.length == 5) {
				String strResultData = strArrayTmp[4];

				String[] w_arrNotification = strResultData.split("\t\t");
				ArrayList<String> w_arrChattingRoomList = new ArrayList<String>();
				for (int nIdx = 0; nIdx < w_arrNotification.length; nIdx++) {
					String[] w_arrNotificationItem = w_arrNotification[nIdx]
							.split("\t");

					if (w_arrNotificationItem.length == 7) { // fixed 7
						String w_strChattingRoomHID = w_arrNotificationItem[0];
						boolean w_bShowNotification = true;
						for(int nRoomIdx = 0; nRoomIdx < w_arrChattingRoomList.size(); nRoomIdx++)
						{
							String w_strRoomHID = w_arrChattingRoomList.get(nRoomIdx);
							if( TextUtils.equals (w_strRoomHID, w_strChattingRoomHID))
							{
								w_bShowNotification = false;
								break;
							}
						}
						if( w_bShowNotification == true)
						{
							w_arrChattingRoomList.add(w_strChattingRoomHID);
						}
						
						if (parseNotification(w_arrNotificationItem, false,
								w_bShowNotification)) {
							w_bExistNewMessage = true;
						}
						
						playAlarm();
					}
				}
				w_arrChattingRoomList.clear();
			}

			// update Notification Status
			if( w_bExistNewMessage)
			{
				broadCastListener("new_message", null, null, null, null);
			}
			resumePolling();
		} else {
			resumePolling();
		}

	}

	private void setNewMessageCount(String p_strChattingRoomHID, String p_strCount)
	{	
		if( p_strChattingRoomHID == null || p_strChattingRoomHID.length() < 1)
			return;
		
		int w_nNewMessageCount = Integer.valueOf(p_strCount);
		
		if( m_prefMgr != null)
		{
			m_prefMgr.putIntData("NEWMSG_" + p_strChattingRoomHID, w_nNewMessageCount);
		}
	}
	/**
	 * It parses a notification item and passes it to the listener.
	 * @param p_arrNotificationItem
	 */
	public boolean parseNotification(String[] p_arrNotificationItem, boolean p_bPushMode, boolean p_bShowNotification) {
		boolean w_bExistNewMessage = false;
		if (p_arrNotificationItem.length == 7) {
			if( m_prefMgr == null)
			{
				return false;
			}
			
			String w_strCurChattingRoomHID = m_prefMgr.getStringData("CUR_CHATROOM_HID");
			
			String w_strChattingRoomHID = p_arrNotificationItem[0];
			String w_strSubject = p_arrNotificationItem[1];
			String w_strUserID = p_arrNotificationItem[2];
			String w_strContent = p_arrNotificationItem[3];
			String w_strInfo = p_arrNotificationItem[4];
			String w_strType = p_arrNotificationItem[5];
			String w_strStatus = p_arrNotificationItem[6];
			if( TextUtils.equals( w_strType, "1"))
			{
				if( Integer.valueOf(w_strStatus) > 0)
				{
					if( TextUtils.equals(w_strChattingRoomHID, w_strCurChattingRoomHID))
					{
						if( Integer.valueOf(w_strStatus) > 0)
						{
							//visible new message in the chattingroom
							if( MessengerActivity.g_objMessageSendActivity!= null)
							{
								MessengerActivity.g_objMessageSendActivity.procSetNewMsgArrived();
							}
							w_bExistNewMessage = true;
						}
					}
					else
					{
						//update new message count in the chattingroom
						setNewMessageCount(w_strChattingRoomHID, w_strStatus);
						String w_strNotifyContent = "";
						if( p_bShowNotification == true)
						{
							w_strNotifyContent = mContext.getResources().getString(R.string.NOTIFICATION_NEW_MESSAGE_TITLE);
						}
						//Send message type subject content identity
						broadCastListener("new_message", null, w_strNotifyContent, w_strChattingRoomHID, w_strUserID);
					}
				}
			}
			else if(TextUtils.equals( w_strType, "3"))
			{
				w_strContent = mContext.getResources().getString(R.string.NOTIFICATION_ENTER_CHATTINGROOM_CONTENT) + w_strUserID; 
				if( TextUtils.equals(w_strChattingRoomHID, w_strCurChattingRoomHID) == false)
				{
					if( p_bShowNotification == true)
					{
						String w_strTitle = mContext.getString(R.string.NOTIFICATION_ENTER_CHATTINGROOM_TITLE);
						//Send message  type subject content identity
						broadCastListener("new_message", w_strTitle, w_strContent, w_strChattingRoomHID, w_strUserID);
					}
				}
				
			}
			else if(TextUtils.equals( w_strType, "4"))
			{
				w_strContent = mContext.getResources().getString(R.string.NOTIFICATION_EXIT_CHATTINGROOM_CONTENT) + w_strUserID;
				if( TextUtils.equals(w_strChattingRoomHID, w_strCurChattingRoomHID) == false)
				{
					if( p_bShowNotification == true)
					{
						String w_strTitle = mContext.getString(R.string.NOTIFICATION_EXIT_CHATTINGROOM_TITLE);
						//Send message  type subject content identity
						broadCastListener("new_message", w_strTitle, w_strContent, w_strChattingRoomHID, w_strUserID);
					}
				}
				
			}
			else if(TextUtils.equals( w_strType, "5"))
			{
				w_strContent = mContext.getString(R.string.NOTIFICATION_INVITE_CHATTINGROOM_CONTENT) + w_strUserID;
				if( w_strChattingRoomHID != null || TextUtils.equals(w_strChattingRoomHID, w_strCurChattingRoomHID) == false)
				{
					if( p_bShowNotification == true)
					{
						String w_strTitle = mContext.getString(R.string.NOTIFICATION_INVITE_CHATTINGROOM_TITLE);
						//Send message  type subject content identity
						broadCastListener("new_message", w_strTitle, w_strContent, w_strChattingRoomHID, w_strUserID);
					}
				}
			}
			else if(TextUtils.equals( w_strType, "6"))
			{
				if( TextUtils.equals(w_strChattingRoomHID, w_strCurChattingRoomHID))
				{
					String w_strTitle = mContext.getString(R.string.NOTIFICATION_UPLOAD_COMPLETE_TITLE);
					//Send message  type subject content
					broadCastListener("6", w_strTitle, w_strContent, w_strChattingRoomHID, w_strUserID);
				}
			}
			
			else if(TextUtils.equals( w_strType, "7"))
			{
				if( p_bShowNotification == true)
				{
					String w_strTitle = mContext.getString(R.string.NOTIFICATION_ADD_FRIEND_TITLE);
					broadCastListener("7", w_strTitle, w_strContent, w_strChattingRoomHID, w_strUserID);
				}
			}
			else if(TextUtils.equals( w_strType, "8"))
			{
				if( p_bShowNotification == true)
				{
					String w_strTitle = mContext.getString(R.string.NOTIFICATION_ADD_FRIEND_TITLE);
					broadCastListener("8", w_strTitle, w_strContent, w_strChattingRoomHID, w_strUserID);
				}
			}
			else if(TextUtils.equals( w_strType, "9"))
			{
				if( p_bShowNotification == true)
				{
					setRequestForFriendAdd();
					
					String w_strTitle = mContext.getString(R.string.NOTIFICATION_ADD_FRIEND_TITLE);
					broadCastListener("9", w_strTitle, w_strContent, w_strChattingRoomHID, w_strUserID);
				}
			}
			else if(TextUtils.equals( w_strType, "10"))
			{
				if( p_bShowNotification == true)
				{
					String w_strTitle = mContext.getString(R.string.NOTIFICATION_ADD_FRIEND_TITLE);
					broadCastListener("10", w_strTitle, w_strContent, w_strChattingRoomHID, w_strUserID);
				}
			}
		}
		
		if( w_bExistNewMessage && p_bPushMode)
		{
			broadCastListener("new_message", null, null, null, null);
		}
		
		return w_bExistNewMessage;
	}
}
