/*
 * Runs one chat room screen: it lists the room's messages, sends text, photo and video messages,
 * and has a settings panel that slides down for inviting friends, switching notifications and
 * blocking or leaving. Requests go out through HttpRequestConnection, and the replies come back
 * into onParseResponse, which routes them by response header to the ResponseFor and
 * procResponseFor handlers. ClaPollingManager pushes events into onNewMessage. Polling is paused
 * before a full message fetch and resumed once the reply has been parsed or has failed. Messages
 * flagged disappear are faded and removed one at a time by a handler that keeps posting to itself.
 * Other Handler and Thread pairs animate the font popup and the settings panel.
 */
package com.garneno.buzzpop;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garneno.buzzpop.adapter.MessengerAdapter;
import com.garneno.buzzpop.common.AppActivityManager;
import com.garneno.buzzpop.common.ClaPollingManager;
import com.garneno.buzzpop.common.ConfirmDialog;
import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.MessageDialog;
import com.garneno.buzzpop.common.ServerResponse;
import com.garneno.buzzpop.common.SharedPreferencesMgr;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.customize.BackEventEditText;
import com.garneno.buzzpop.customize.NotificationView;
import com.garneno.buzzpop.dataclass.AppData;
import com.garneno.buzzpop.dataclass.MessageItemInfo;
import com.garneno.buzzpop.http.HttpRequestConnection;
import com.garneno.buzzpop.listener.OnNewMessageListener;
import com.garneno.buzzpop.listener.OnParseResponseListener;
import com.garneno.emojicon.EmojiconEditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * One object takes three kinds of events: view clicks, which onClick dispatches by view id;
 * polling events, through onNewMessage; and server replies, through onParseResponse.
 */
public class MessengerActivity extends FragmentActivity implements View.OnClickListener, OnNewMessageListener , OnParseResponseListener{

	/**
	 * Static handle to the live instance. procInitGeneralVariables sets it and onDestroy sets it
	 * back to null.
	 */
	public static MessengerActivity g_objMessageSendActivity;
	
	//General Vaiables
	private boolean m_bActivityAlive;
	private SharedPreferencesMgr m_prefMgr;
	/**
	 * Defaults to -1 when the extra is missing. The values 1, 3, 7 and 8 change where the history
	 * button and the back button lead.
	 */
	private int m_nFromIdx; // "from_idx"
	/**
	 * True when the room title contains ", ". It switches the block menu entry to a group-exit
	 * entry and makes the confirm action leave the room instead of blocking.
	 */
	private boolean m_bIsGroupChattng;
	private String m_strNewVideoHID; //"new_message"
	private String m_strChattingRoomHID; //"chatroom_id"
	private String m_strChatRoomTitle; //"chat_title"
	private String m_strChatRoomMemHids; // "chattingroom_hids"
	private MediaPlayer m_mpMessageSendAlarm;
	/**
	 * Chooses how the next get-all reply is merged. When true, only records with unseen ids are
	 * appended. When false, the reply is a first full load or the server's echo of our own send.
	 */
	private boolean m_bNewMsgArrived;
	/**
	 * Starts at "0" and is passed as the last argument of the get-all request.
	 */
	private String m_strLastMsgID;
	/**
	 * The list that MessengerAdapter renders, also handed out by getMessageItemList. After
	 * changing it, call notifyDataSetChanged so the list view matches.
	 */
	private ArrayList<MessageItemInfo> m_arrMessageList;
	/**
	 * Whether the settings panel is open or opening. The move handler reads it to pick the slide
	 * direction.
	 */
	private boolean m_isSettingState;
	private String m_strUploadedMediaHID;
	private String m_strCaptureImgPath;
	/**
	 * Index of the first message whose disappear flag is set. It equals the list size when no
	 * message has the flag, and the disappear handler takes that as its signal to stop.
	 */
	private  int m_iDisappearMessageindex;
	/**
	 * Number of frames in the settings slide animation. The frames are 10 ms apart, so the slide
	 * takes about 200 ms.
	 */
	private  final int MAX_MOVE_STEP = 20;
	/**
	 * Number of 300 ms fade ticks before a disappearing message is removed, which is about 30
	 * seconds per message.
	 */
	private  final int MAX_DISAPPEAR_INDEX = 100;
	/**
	 * Length of the popup scale cycle. m_iPopupViewFontIndex wraps around inside 0 to 199.
	 */
	private  final int MAX_POPUPVIEW_FONT_INDEX = 200;
	private  int m_iPopupViewFontIndex;
	private  int m_iMoveStep;
	/**
	 * Keeps the font-label scaling thread looping. The send button's touch listener clears it on
	 * finger up or cancel.
	 */
	private  boolean m_bFontImageClicked;
	/**
	 * Font band from 0 to 3 chosen on the popup, or 1 for a plain click on send. It is sent to the
	 * server as index plus 1.
	 */
	private  int m_iFontSizeIndex;
	/**
	 * Set true on each resume and cleared before this screen launches one of its own activities.
	 * If a resume finds it still true, the user left some other way, so onResume asks the server
	 * for its status instead of re-registering for polling.
	 */
	private  boolean m_bHomeKeyDown;
	/**
	 * True while the disappear handler loop is running. procDisappearMessages checks it so that a
	 * second loop is not started.
	 */
	private boolean m_bMessageDisappearingState;
	private MessengerAdapter m_adMessageSendAdapter;
	/**
	 * The first get-all reply replaces the whole list. Later replies are treated as incremental.
	 */
	private boolean m_bFirstGetAllMessage;
	/**
	 * Filled from the third component of a successful get-all reply. It stays null until then.
	 */
	private String m_strNowServerTime;
	
	//Message State 
	private int m_iInputState;
	private final int STATE_KEYBOARD_INPUT = 0;
	private final int STATE_MEDIA_INPUT = 1;
	private final int STATE_NONE_INPUT = 2;
	
	/**
	 * Fade ticks for the current disappearing message, from 0 to 100. Alpha is (100 - count) /
	 * 100, so a count of 25 gives 0.75.
	 */
	private int m_iFadeOutCount;
	
	//GUI Variables
	private ImageView m_ivKeyBoard;
	private LinearLayout m_llyGrid;
	private EmojiconEditText m_edtMessage;
	private ImageView m_ivFinish;
	private LinearLayout m_llySetting;
	private LinearLayout m_llyInvite;
	private LinearLayout m_llyNotify;
	private LinearLayout m_llyBlock;
	private ImageView m_ivSetting;
	private TextView m_tvTitle;
	private ListView m_lvMessages;
	private TextView m_tvInvite;
	private TextView m_tvNotify;
	private TextView m_tvDelete;
	private ImageView m_ivSend;
	private RelativeLayout m_rlyFontLabelGroup;
	private ImageView m_ivFontLabel;
	private LinearLayout m_llyTitle;
	private LinearLayout m_llyEdit;
	private ImageView m_ivAlpha;
	private ImageView m_ivBlock;
	private RelativeLayout m_rlyNoneInputState;
	private ImageView m_ivNotify;
	/**
	 * Height weights measured against a 1136-pixel reference height. For example, on a 1920-pixel
	 * screen WEIGHT_TITLE gives 1920 * 90 / 1136 = 152 pixels.
	 */
	private final int WEIGHT_MEDIA_INPUT_STATE = 660;
	private final int WEIGHT_LIST_DIVIDER = 10;
	private final int WEIGHT_LINEARLAYOUT_SETTING = 115;
	private final int WEIGHT_TITLE = 90;
	private final int WEIGHT_EDIT = 88;
	/**
	 * Milliseconds between popup scale steps. At 200 steps, one full grow-and-wrap cycle lasts
	 * about 4 seconds.
	 */
	private final int POPUPVIEW_FONTSIZE_CHANGE_DELAY = 20;
	/**
	 * Splits the 200-step popup cycle into four bands of 50 steps each, one band per font size.
	 */
	private final int FONT_COUNT = 4;
	private final int MESSAGE_BOX_PADDING_TOP = 15;
	private final int MESSAGE_BOX_PADDING_RIGHT = 5;
	private final float FINAL_SETTING_ALPHA = 0.9f;
	private Uri m_uriPhotoCapture;
	/**
	 * Banner used by onNewMessage when a pushed message carries content.
	 */
	private NotificationView m_viewNotification;
	
	/**
	 * ResponseForSendMessage increments these counters by message type and reports all three as
	 * event logs.
	 */
	private int m_nTextMsgSendCnt;// Text message Send count;
	private int m_nVideoMsgSendCnt;// Video message Send count;
	private int m_nPhotoMsgSendCnt;// Photo message Send count;
	
	/**
	 * When the finger lifts on the edit box, switches to keyboard input. Returning false lets the
	 * EditText still handle the touch, for example to place the cursor.
	 */
	private View.OnTouchListener m_listenerEditMessageTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				procSetInputState(STATE_KEYBOARD_INPUT);
			}
			return false;
		}
	};
	
	
	/**
	 * When the soft keyboard is dismissed with back, switches to the no-input state so that
	 * layout, focus and cursor follow.
	 */
	private BackEventEditText.EditTextImeBackListener m_listenerEditTextImeBack = new BackEventEditText.EditTextImeBackListener() {

		@Override
		public void onImeBack(BackEventEditText ctrl, String text) {
			procSetInputState(STATE_NONE_INPUT);
		}
	};
	
	private TextWatcher m_txtWatcher = new TextWatcher(){

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    }
	    
	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }
	    
	    @Override
	    public void afterTextChanged(Editable s) {
	    	String w_strGetMessage = m_edtMessage.getText().toString();
	    	if(w_strGetMessage.length() == 0){
	    	}
	    }
	};
	
	
	/**
	 * Any touch on the message list closes the input area and the settings panel. Returning false
	 * keeps the list scrollable.
	 */
	private View.OnTouchListener m_listenerListViewTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			procSetInputState(STATE_NONE_INPUT);
			procSetVisibleSettingView(false);
			return false;
		}
	};
	
	/**
	 * Runs on the main thread and sizes the font label to m_iPopupViewFontIndex / 200 of its
	 * group's size. For example, index 100 in a 300-pixel-wide group gives a width of 150.
	 */
	Handler fontSizeChangeHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		
    		RelativeLayout.LayoutParams w_paramFontLabel = (RelativeLayout.LayoutParams) m_ivFontLabel.getLayoutParams();
    		w_paramFontLabel.width = m_rlyFontLabelGroup.getWidth() * m_iPopupViewFontIndex / MAX_POPUPVIEW_FONT_INDEX;
    		w_paramFontLabel.height = m_rlyFontLabelGroup.getHeight() * m_iPopupViewFontIndex / MAX_POPUPVIEW_FONT_INDEX;
    		m_ivFontLabel.setLayoutParams(w_paramFontLabel);
    	};
    };	
    
    /**
     * Acts only when there is text and the keyboard state is active. It shows the popup starting
     * at index 200 / 4 = 50, a quarter of full size, and starts the background scaling loop.
     */
    private View.OnLongClickListener m_listenerSendBtnLongClick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if(m_edtMessage.getText().toString().equals("") == false)
			{	
				if(!m_bFontImageClicked && m_iInputState == STATE_KEYBOARD_INPUT)
				{
					m_bFontImageClicked = true;
					m_iPopupViewFontIndex = MAX_POPUPVIEW_FONT_INDEX / FONT_COUNT;
					m_rlyFontLabelGroup.setVisibility(View.VISIBLE);				
					Thread w_thrFontLabel = new Thread(m_runnableFontLabelScaling);
					w_thrFontLabel.start();
				}	
			}
			return false;
		}
	};
    
    /**
     * Runs off the main thread. It posts a resize to the handler, sleeps 20 ms, then advances the
     * index modulo 200, so the label grows toward full size and wraps back to zero until the flag
     * is cleared.
     */
    private Runnable m_runnableFontLabelScaling = new Runnable() {
		@Override
		public void run() {
			while(m_bFontImageClicked)
			{
				try {
					fontSizeChangeHandler.sendEmptyMessage(0);
					Thread.sleep(POPUPVIEW_FONTSIZE_CHANGE_DELAY);
					m_iPopupViewFontIndex = (m_iPopupViewFontIndex + 1) % MAX_POPUPVIEW_FONT_INDEX;
				} catch (Exception e) {
					
				}
			}
		}
	};
	
	/**
	 * When the finger lifts after a long press, stops the popup and turns the scale index into a
	 * band. For example, index 137 / 50 = 2, which is sent as font size "3". The text then goes
	 * out.
	 */
	private View.OnTouchListener m_listenerSendBtnTouch = new View.OnTouchListener() {
		@SuppressWarnings("deprecation")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				if(m_bFontImageClicked)
				{
					m_bFontImageClicked = false;
					m_rlyFontLabelGroup.setVisibility(View.INVISIBLE);
					m_iFontSizeIndex = m_iPopupViewFontIndex / (MAX_POPUPVIEW_FONT_INDEX / FONT_COUNT);
					procRequestForSendTextMessage();
				}
			}
			return false;
		}
	};
		
	  AbsListView.OnScrollListener  m_listenerListScroll = new AbsListView.OnScrollListener() {
          public void onScrollStateChanged  (AbsListView view,int scrollState) {
          }       
          public void onScroll    (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
          }      
     };
     
	/**
	 * Fade loop. A tick stops the loop when no message is flagged (index equals size), when the
	 * list is empty or when the list shows no rows. Otherwise it counts one tick, removes the
	 * message once the count reaches 100, finds the next flagged message, applies the alpha and
	 * posts itself again after 300 ms.
	 */
	Handler m_hDisappearMessage = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			m_bMessageDisappearingState = true;
			if(m_arrMessageList != null && m_iDisappearMessageindex == m_arrMessageList.size())
			{
				m_bMessageDisappearingState = false;
				// Drops any tick still queued so the loop ends cleanly.
				removeMessages(0);
			}
			else if (m_arrMessageList.size() == 0)
				m_bMessageDisappearingState = false;
			else
			{
				if(m_lvMessages.getChildCount() == 0)
					m_bMessageDisappearingState = false;
				else
				{
					m_iFadeOutCount ++;
					if(m_iFadeOutCount == MAX_DISAPPEAR_INDEX)
					{
						// The removal comes before procSetDisappearIndex because the scan must not
						// find the message that was just removed.
						m_arrMessageList.remove(m_iDisappearMessageindex);
						m_adMessageSendAdapter.notifyDataSetChanged();
						procSetDisappearIndex();
						m_iFadeOutCount = 0;
					}
					procSetAlphaToSelectedMessage();	
					sendEmptyMessageDelayed(0, 300);	
				}
			}
		};
	};
	
	int m_iScrollY = 0;
	/**
	 * Runs on its own thread and posts 20 frames 10 ms apart. The handler reads the shared
	 * m_iMoveStep when each frame is handled.
	 */
	Runnable m_runableSettingViewMove = new Runnable() {
		@Override
		public void run() {
			m_iMoveStep = 0;
			while(m_iMoveStep < MAX_MOVE_STEP)
			{
				m_handlerSettingViewMove.sendEmptyMessage(0);
				try
				{
					Thread.sleep(10);
				}
				catch(Exception e){}
				m_iMoveStep ++;
			}
		}
	};
	
	/**
	 * Turns the step into a top margin. Opening goes from -h toward 0, for example h 200 at step
	 * 10 gives -200 + 100 = -100. Closing goes from -h/20 toward -h, for example step 9 gives -200
	 * * 10 / 20 = -100.
	 */
	Handler m_handlerSettingViewMove = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			int w_topMargin;
			if(m_isSettingState)
				w_topMargin = -m_llySetting.getHeight() + (m_llySetting.getHeight() * m_iMoveStep / MAX_MOVE_STEP);
			else
				w_topMargin = -m_llySetting.getHeight() * (m_iMoveStep + 1) / MAX_MOVE_STEP;
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)m_llySetting.getLayoutParams();
			params.topMargin = w_topMargin;
			m_llySetting.setLayoutParams(params);
		};
	};
	
	private Handler m_handlerScrollToLastMessage = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			m_lvMessages.smoothScrollToPosition(m_arrMessageList.size() - 1);
		};
	};
      
	/**
	 * Registers this screen as the polling listener before building the screen, so that
	 * new-message events reach onNewMessage.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messenger);
		ClaPollingManager.getInstance().init(this);
		ClaPollingManager.getInstance().setOnNewMessageListener(this);
		m_viewNotification = (NotificationView) findViewById(R.id.view_notification);
		procInit();
	}
	
	/**
	 * The order matters. General variables come first because widget setup reads the title and the
	 * group flag. Widget references come before listeners. The adapter is set before
	 * procSetInputState, which scrolls using the list. m_iInputState starts at 0 (keyboard), so
	 * asking for STATE_NONE_INPUT really applies that state.
	 */
	private void procInit()
	{
		procInitGeneralVariables();
		procInitWidgetVariables();
		procSetListener();		
		procInitWidget();
		procSetTextSize();
		procSetAdapter();
		procSetInputState(STATE_NONE_INPUT);
		procSetNotifyButton();
	}
	
	/**
	 * Reads the room identity from the intent and stores the room id under CUR_CHATROOM_HID, which
	 * onDestroy resets. The chat_title extra must be present because contains and length are
	 * called on it without a check.
	 */
	private void procInitGeneralVariables()
	{
		m_nTextMsgSendCnt = 0;
		m_nVideoMsgSendCnt = 0;
		m_nPhotoMsgSendCnt = 0;
		m_bFirstGetAllMessage = true;
		m_bHomeKeyDown = false;
    	m_iFadeOutCount = 0;
		m_bMessageDisappearingState = false;
		g_objMessageSendActivity = MessengerActivity.this;
		m_bActivityAlive = true;
		m_prefMgr = new SharedPreferencesMgr(this);
		m_nFromIdx = getIntent().getIntExtra("from_idx", -1);
		m_strNewVideoHID = getIntent().getStringExtra("new_message");
		m_strChattingRoomHID = getIntent().getStringExtra("chatroom_id");
		m_strChatRoomTitle = getIntent().getStringExtra("chat_title");
		m_strChatRoomMemHids = getIntent().getStringExtra("chattingroom_hids");
		if(m_prefMgr != null)
			m_prefMgr.putStringData("CUR_CHATROOM_HID", m_strChattingRoomHID);	
		m_mpMessageSendAlarm = new MediaPlayer();			
		m_bNewMsgArrived = false;
		m_strLastMsgID = "0";
		m_isSettingState = false;
		m_strUploadedMediaHID = "";
		m_arrMessageList = new ArrayList<MessageItemInfo>();
		// For example, "Ann, Bob" marks a group chat, while "Ann" does not.
		if(m_strChatRoomTitle.contains(", "))
			m_bIsGroupChattng = true;
		else
			m_bIsGroupChattng = false;
	}
	
	private void procInitWidgetVariables()
	{
		m_tvTitle = (TextView)findViewById(R.id.tv_messenger_title);
		m_tvInvite = (TextView)findViewById(R.id.tv_messenger_invite);
		m_tvNotify = (TextView)findViewById(R.id.tv_messenger_notify);
		m_tvDelete = (TextView)findViewById(R.id.tv_messenger_delete);
		m_ivFinish = (ImageView)findViewById(R.id.iv_messenger_back);
		m_ivSetting = (ImageView)findViewById(R.id.iv_messenger_setting);
		m_llySetting = (LinearLayout)findViewById(R.id.lly_messenger_setting);
		m_llyInvite = (LinearLayout)findViewById(R.id.lly_messenger_setting_invitefriend);
		m_llyNotify = (LinearLayout)findViewById(R.id.lly_messenger_setting_notify);
		m_llyBlock = (LinearLayout)findViewById(R.id.lly_messenger_setting_block);
		m_ivBlock = (ImageView)findViewById(R.id.iv_messenger_block);
		m_ivNotify = (ImageView)findViewById(R.id.iv_messenger_notify);
		m_lvMessages = (ListView)findViewById(R.id.lv_messenger_messages);
		m_edtMessage = (EmojiconEditText)findViewById(R.id.edt_messenger_message);
		m_llyGrid = (LinearLayout)findViewById(R.id.lly_messenger_grid);
		m_ivFontLabel = (ImageView)findViewById(R.id.iv_messenger_fontlabel);
		m_ivKeyBoard = (ImageView)findViewById(R.id.iv_messenger_keypad);
		m_rlyFontLabelGroup = (RelativeLayout)findViewById(R.id.rly_messenger_fontlabel);
		m_ivSend = (ImageView)findViewById(R.id.iv_messenger_send);
		m_llyTitle = (LinearLayout)findViewById(R.id.lly_messenger_title);
		m_llyEdit = (LinearLayout)findViewById(R.id.lly_messenger_edit);
		m_rlyNoneInputState = (RelativeLayout)findViewById(R.id.rly_messenger_noneinputstate);
		m_ivAlpha = (ImageView)findViewById(R.id.iv_messenger_alpha);
	}
     
	private void procSetListener()
	{
		m_llyInvite.setOnTouchListener(Util.touchListener);
		m_llyNotify.setOnTouchListener(Util.touchListener);
		m_llyBlock.setOnTouchListener(Util.touchListener);
		m_ivFinish.setOnTouchListener(Util.touchListener);
		m_ivSetting.setOnTouchListener(Util.touchListener);
		m_edtMessage.setOnTouchListener(m_listenerEditMessageTouch);	
		m_edtMessage.setOnEditTextImeBackListener(m_listenerEditTextImeBack);
		m_edtMessage.addTextChangedListener(m_txtWatcher);
		m_lvMessages.setOnTouchListener(m_listenerListViewTouch);		
		m_ivSend.setOnLongClickListener(m_listenerSendBtnLongClick);
		m_ivSend.setOnTouchListener(m_listenerSendBtnTouch);
		ClaPollingManager.getInstance().init(this);
		ClaPollingManager.getInstance().setOnNewMessageListener(this);
	}
	
	/**
	 * Sizes widgets against a 1136-pixel reference height. For example, the list divider is 10
	 * pixels at 1136 and 1920 * 10 / 1136 = 16 pixels at 1920. It also picks the block or exit
	 * label and places the settings panel fully above its slot.
	 */
	private void procInitWidget()
	{	
		m_edtMessage.setEmojiconSize(Constant.SCREENHEIGHT / 40);
		int w_nListDividerWidth = Constant.SCREENHEIGHT * WEIGHT_LIST_DIVIDER / 1136;
		m_lvMessages.setDividerHeight(w_nListDividerWidth);
		m_lvMessages.setPadding(0, w_nListDividerWidth, 0, 0);		
		m_llySetting.setVisibility(View.INVISIBLE);		
		// Shortens long titles. A 25-character title shows its first 20 characters followed by
		// "...".
		if(m_strChatRoomTitle.length() > 20)
			m_tvTitle.setText(m_strChatRoomTitle.substring(0, 20) + "...");
		else 
			m_tvTitle.setText(m_strChatRoomTitle);
		if(m_edtMessage.getText().toString().length() == 0)
			m_edtMessage.setGravity(Gravity.CENTER_VERTICAL);
		if(m_bIsGroupChattng)
		{
			m_ivBlock.setImageResource(R.drawable.messenger_btn_menu_group_exit);
			m_tvDelete.setText(getString(R.string.GROUP_EXIT));
		}
		else
		{
			m_ivBlock.setImageResource(R.drawable.messenger_btn_menu_block);
			m_tvDelete.setText(getString(R.string.BLOCK));
		}
		// A negative top margin equal to the panel height hides the panel above its slot until the
		// slide animation brings it down.
		int w_topMargin = -Constant.SCREENHEIGHT * WEIGHT_LINEARLAYOUT_SETTING / 1136;
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)m_llySetting.getLayoutParams();
		params.topMargin = w_topMargin;		
		params.height = Constant.SCREENHEIGHT * WEIGHT_LINEARLAYOUT_SETTING / 1136;
		m_llySetting.setLayoutParams(params);
		Util.setAlpha(m_llySetting, FINAL_SETTING_ALPHA);
		Util.setAlpha(m_rlyFontLabelGroup, 0.75f);
		m_rlyFontLabelGroup.setVisibility(View.INVISIBLE);		
		m_llyTitle.getLayoutParams().height = Constant.SCREENHEIGHT * WEIGHT_TITLE / 1136;
		m_llyEdit.getLayoutParams().height = Constant.SCREENHEIGHT * WEIGHT_EDIT / 1136;
		m_llyGrid.setVisibility(View.INVISIBLE);
		m_ivAlpha.setVisibility(View.INVISIBLE);
	}
  	
	/**
	 * Shows the progress overlay that the response handlers hide again.
	 */
	private void showWaitCursor()
	{
		FrameLayout flyProgress = (FrameLayout)findViewById(R.id.fly_messenger_progressbar);
		flyProgress.setVisibility(View.VISIBLE);
	}
	
	private void hideWaitCursor()
	{
		FrameLayout flyProgress = (FrameLayout)findViewById(R.id.fly_messenger_progressbar);
		flyProgress.setVisibility(View.INVISIBLE);
	}
  
  
	
	/**
	 * Passes the current index and alpha to the adapter, which applies it to that row. It does
	 * nothing while the list shows no rows.
	 */
	private void procSetAlphaToSelectedMessage()
    {
		float w_fAlpha = (float)(100 - m_iFadeOutCount) / 100.0f;
		if(m_lvMessages.getChildCount() != 0){	 
			m_adMessageSendAdapter.procSetDisappearMsgIdxAndAlphaValue(m_iDisappearMessageindex, w_fAlpha);	
			m_adMessageSendAdapter.notifyDataSetChanged();
		}
    }
    
    /**
     * Resets every visible row to full opacity, then scans for the first message flagged
     * disappear. For example, flags false, true, false give index 1. With no flags the index
     * becomes the list size.
     */
    private void procSetDisappearIndex()	
    {
    	for(int i = 0; i < m_lvMessages.getChildCount(); i++)
    		Util.setAlpha(m_lvMessages.getChildAt(i), 1.0f);
    	m_iDisappearMessageindex = 0;
    	while(m_iDisappearMessageindex < m_arrMessageList.size())
    		if(m_arrMessageList.get(m_iDisappearMessageindex).disappear)
    			break;
    		else
    			m_iDisappearMessageindex++;
    }
	
	/**
	 * MediaPlayer must be reset before it can take a new data source, so the same player is reused
	 * for each send. Failures are only printed.
	 */
	private void playMessageSendAlarm()
	{
		try {
			  m_mpMessageSendAlarm.reset();
		      m_mpMessageSendAlarm.setDataSource(Constant.FILE_MESSAGESEND_ALARM_SOUND_);
		      m_mpMessageSendAlarm.prepare();
		      m_mpMessageSendAlarm.start();
		  } 
		  catch (Exception e) 
		  {
		     e.printStackTrace();
		  }
	}
	
	/**
	 * The volume keys adjust the music stream, which the send alarm plays on, and return true to
	 * consume the key. All other keys go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            break;

        case KeyEvent.KEYCODE_VOLUME_DOWN:
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            break;

        default:
            return super.onKeyDown(keyCode, event);
        }
        return true;
	}
     
	/**
	 * The emptiness check uses the untrimmed text, but the trimmed body is sent. The message
	 * appears in the list as pending (finish_send false) before the request goes out. The alarm
	 * plays whether or not the connection initialized.
	 */
	private void procRequestForSendTextMessage()
	{
		if(!m_edtMessage.getText().toString().equals(""))
		{
   		 	String w_strTextBody = m_edtMessage.getText().toString().trim();
   		 	m_edtMessage.setText("");
   		 	String w_strFontSize = String.valueOf(m_iFontSizeIndex + 1);  			
   		 	procAddSendMessageToListView(w_strTextBody, Constant.MESSAGE_TYPE_TEXT, w_strFontSize, null);  			
   		 	/***** Connect Server *****/
   		 	if(HttpRequestConnection.getInstance().init(this, this))
   		 		HttpRequestConnection.getInstance().requestForSendMessageText(m_strChattingRoomHID, w_strTextBody, w_strFontSize);   		
   		 	playMessageSendAlarm();
		}
	}
    
	/**
	 * The spinner shows only when this is not an incremental fetch. Polling is paused so fetches
	 * do not overlap, and parseNewMessage or the reply's error path resumes it.
	 */
	private void procRequestForGetAllMessages()
	{
		if(HttpRequestConnection.getInstance().init(this, this))
		{
			if(m_bNewMsgArrived == false)
				showWaitCursor();
			ClaPollingManager.getInstance().pausePolling();
			HttpRequestConnection.getInstance().requestForGetAllMessage(m_strChattingRoomHID, "0", m_strLastMsgID);
		}
	}
	
	/**
	 * Sends a message that points to an already available video id, then plays the alarm.
	 */
	private void procRequestForSendVideoMessage(String w_strNewMessageHID)
	{
   		if(HttpRequestConnection.getInstance().init(this, this))
   			HttpRequestConnection.getInstance().requestForSendMessageForVideo(m_strChattingRoomHID, w_strNewMessageHID);
   		playMessageSendAlarm();
	}
	
   /**
    * Sends a message that points to the media id returned by a finished photo upload.
    */
   private void procRequestForSendPhotoMessage(String w_strPhotoMessageHID)
	{
		if(HttpRequestConnection.getInstance().init(this, this))
			HttpRequestConnection.getInstance().requestForSendMessageForPhoto(m_strChattingRoomHID, w_strPhotoMessageHID);
		playMessageSendAlarm();
	}
    
    /**
     * Sends the opposite of the stored flag: a stored true sends "0". The stored flag itself is
     * flipped only after the server confirms, in putNotifyInfo.
     */
    private void procRequestForSetNotifyState()
    {
    	String w_strNotifyFlag;
    	if(m_prefMgr.getBooleanData("NOTIFY_" + m_strChattingRoomHID))
    		w_strNotifyFlag = "0";
    	else
    		w_strNotifyFlag = "1";
    	if(HttpRequestConnection.getInstance().init(this, this))
    	{    		
    		showWaitCursor();
			HttpRequestConnection.getInstance().requestForCheckNotificationOffFlag(m_strChattingRoomHID, w_strNotifyFlag);
    	}
    }
    
    /**
     * Leaves a group room. A success reply finishes this screen.
     */
    private void procRequestForExitChattingRoom()
    {
    	if(HttpRequestConnection.getInstance().init(this, this))
    	{
    		showWaitCursor();
    		HttpRequestConnection.getInstance().requestForExitChattingRoom(m_strChattingRoomHID);
    	}
    }
    
    /**
     * Blocks the room's member ids by sending flag "1".
     */
    private void procRequestForSetFriendBlock()
    {
    	if(HttpRequestConnection.getInstance().init(this, this))
    	{
    		showWaitCursor();
    		HttpRequestConnection.getInstance().requestForSetFriendBlock(m_strChatRoomMemHids, "1");
    	}
    }
    
	/**
	 * Builds a local outgoing entry marked pending, so that the server's echo in parseNewMessage
	 * can replace it in place. created is in seconds, for example getTime 5,000,123 ms gives
	 * "5000". It then scrolls to the entry and starts the fade loop if the loop is idle.
	 */
	private void procAddSendMessageToListView(String msgBody, String msgType, String msgFontSize, Bitmap msgCreatedVideoBitmap)	
	{
		Date today=new Date();
		MessageItemInfo w_objMessageInfo = new MessageItemInfo(); 		 	
   		 	
   		w_objMessageInfo.body = msgBody;
   		w_objMessageInfo.type = msgType;
   		w_objMessageInfo.send_or_recv = Constant.MESSAGE_SEND;
   		w_objMessageInfo.font_sz = msgFontSize;
   		w_objMessageInfo.bitmap = msgCreatedVideoBitmap;
   		w_objMessageInfo.created = Long.toString(today.getTime() / 1000);  			    		  			
   		w_objMessageInfo.finish_send = false;
   		w_objMessageInfo.online_message = true;
   		m_arrMessageList.add(w_objMessageInfo);
   		m_adMessageSendAdapter.notifyDataSetChanged();
   		m_lvMessages.smoothScrollToPosition(m_arrMessageList.size() - 1);
   		procSetAlphaToSelectedMessage();
   		procDisappearMessages();
	}
    
    /**
     * Hands the shared message list to the adapter, so the adapter sees later changes after
     * notifyDataSetChanged.
     */
    private void procSetAdapter()
    {
    	m_adMessageSendAdapter = new MessengerAdapter(this, m_arrMessageList);
    	m_lvMessages.setAdapter(m_adMessageSendAdapter);
    }
    
   	/**
   	 * Title, menu labels and the edit box get their font sizes. The edit box takes the first entry
   	 * of Constant.MSG_FONT_SIZES.
   	 */
   	private void procSetTextSize()
   	{
   		Util.setFontSize(m_tvTitle, 8);
   		Util.setFontSize(m_tvDelete, 5);
   		Util.setFontSize(m_tvInvite, 5);
   		Util.setFontSize(m_tvNotify, 5);
   		Util.setFontSize(m_edtMessage, Constant.MSG_FONT_SIZES[0]);
   	}
   	
	/**
	 * Acts only on a real change. The panel stays visible after closing because the animation
	 * moves it off the top. While the panel is open, the media buttons under it are not clickable
	 * and the dimming overlay is shown. The slide then runs on a new thread.
	 */
	private void procSetVisibleSettingView(boolean state)
	{	
		if(m_isSettingState != state)
		{
			m_llySetting.setVisibility(View.VISIBLE);
			m_isSettingState = state;
			m_iMoveStep = 0;
			if(state)
			{
				procSetMediaInputBtnsClickable(false);
				m_ivSetting.setImageResource(R.drawable.messenger_btn_setting_up);
				m_ivAlpha.setVisibility(View.VISIBLE);
			}
			else
			{
				procSetMediaInputBtnsClickable(true);
				m_ivSetting.setImageResource(R.drawable.messenger_btn_setting_down);
				m_ivAlpha.setVisibility(View.INVISIBLE);
			}
			Thread w_thrSettingAnim = new Thread(m_runableSettingViewMove);
			w_thrSettingAnim.start();
		}
	}
	
	private void procSetMediaInputBtnsClickable(boolean isClickable)
	{
		findViewById(R.id.lly_messenger_buzzpop).setClickable(isClickable);
		findViewById(R.id.lly_messenger_history).setClickable(isClickable);
		findViewById(R.id.lly_messenger_camera).setClickable(isClickable);
		findViewById(R.id.lly_messenger_gallery).setClickable(isClickable);
	}

    
    /**
     * Clears the capture path and opens the album with request 419. The picked path comes back in
     * onActivityResult.
     */
    private void procGoToAlbumActivity()
    {
    	m_strCaptureImgPath = "";
    	Intent i = new Intent(this, AlbumActivity.class);
    	startActivityForResult(i, 419);
    	m_bHomeKeyDown = false;
    }

	/**
	 * Dispatches by request code. 417 (photo browser or video player) with result 509 subtracts
	 * one unread message. 415 with 510 sends the returned video. 419 with 511 takes the album
	 * path. 407 success starts cropping. 408 success uses the cropped file. 427 with 515 closes
	 * this screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 417)
		{
			if(resultCode == 509)
    		{
				removeBrowsedMsgByUser(1);
				m_adMessageSendAdapter.notifyDataSetChanged();
	    		procSetAlphaToSelectedMessage();
    		}
			// The viewer may have changed the list, so the fade target is recomputed after request
			// 417 whatever its result.
			procSetDisappearIndex();
		}
		if(requestCode == 415 && resultCode == 510 && data != null)
		{
			didFinishPickingVideoWidthInfo(data.getStringExtra("new_message"));
		}
		if(requestCode == 419 && resultCode == 511)
		{
				m_strCaptureImgPath = data.getStringExtra("album_media_path");
				didFinishPickingPhoto();
		}			
		if(requestCode == 407)//*** 촬영해서 돌아왔을때
		{
			if(resultCode == RESULT_OK)
				procCropImage();
		}
		if(requestCode == 408)//*** returned from crop
		{
			if(resultCode == RESULT_OK)
			{
				m_strCaptureImgPath = m_uriPhotoCapture.getPath();
				didFinishPickingPhoto();	
			}
		}
		if(requestCode == 427 && resultCode == 515)
		{
			m_hDisappearMessage.removeMessages(0);
			finish();
		}
	}
	
	/**
	 * Asks a crop activity for a 200 by 200 square and has it write back into m_uriPhotoCapture
	 * itself. With return-data false the result comes back as that file, which request 408 then
	 * reads.
	 */
	private void procCropImage()
	{
		Intent intentCrop = new Intent("com.android.camera.action.CROP"); 
		intentCrop.setDataAndType(m_uriPhotoCapture, "image/*"); 
		intentCrop.putExtra("outputX", 200); 
		intentCrop.putExtra("outputY", 200); 
		intentCrop.putExtra("aspectX", 1); 
		intentCrop.putExtra("aspectY", 1); 
		intentCrop.putExtra("scale", true); 
		intentCrop.putExtra("return-data", false); 
		intentCrop.putExtra("output", m_uriPhotoCapture); 
		startActivityForResult(intentCrop, 408);
		m_bHomeKeyDown = false;
	}
	
	/**
	 * First decodes only the bounds, then doubles the sample size while both halved dimensions
	 * stay at 800 or more. For example, 4000 by 3000 gives scale 2, because at scale 2 the halved
	 * height 750 is below 800. Returns null if the file is missing.
	 */
	private Bitmap decodeFile(File f){
	    Bitmap b = null;
		try {
		    //Decode image size
		    BitmapFactory.Options o = new BitmapFactory.Options();
		    o.inJustDecodeBounds = true;
	
		    FileInputStream fis = new FileInputStream(f);
		    BitmapFactory.decodeStream(fis, null, o);
	
		    int scale = 1;
		    while (o.outWidth / scale / 2 >= 800 && o.outHeight / scale / 2 >= 800) {
		        scale *= 2;
		    }
		    //Decode with inSampleSize
		    BitmapFactory.Options o2 = new BitmapFactory.Options();
		    o2.inSampleSize = scale;
		    fis = new FileInputStream(f);
		    b = BitmapFactory.decodeStream(fis, null, o2);
		} catch (FileNotFoundException e) {
		}
	    return b;
	}
	
	/**
	 * Removes any old temporary avatar file, then writes the bitmap as PNG. The quality argument
	 * of 100 has no effect on PNG, which is lossless. Write failures are printed.
	 */
	private void CreateTempAvatarImageFile(Bitmap bmp){
		File fAvatar = new File(Constant.FILE_AVATAR_TEMP_IMAGE);
		if(fAvatar.exists())
			fAvatar.delete();
		FileOutputStream out = null;
        try {
        	out = new FileOutputStream(Constant.FILE_AVATAR_TEMP_IMAGE);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            if (out != null) {
                out.flush();
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Re-encodes the picked image as PNG at the upload path, but only when the source file exists.
	 */
	private void createPhotoOrginalFileForUpload()
	{
		File src = new File(m_strCaptureImgPath);
		if(src.exists())
		{
			Bitmap bmp = Util.getBitmap(m_strCaptureImgPath, 0, 0);
			createPNGFile(bmp, Constant.FILE_MESSAGE_PHOTO_ORIGINAL);
		}
	}

	/**
	 * Writes a thumbnail PNG built with Util.getBitmap(path, 120, 120) and returns the bitmap for
	 * the list. Returns null when the source is missing.
	 */
	private Bitmap createPhotoThumbFileForUpload()
	{
		Bitmap bmp = null;
		File src = new File(m_strCaptureImgPath);
		if(src.exists())
		{
			bmp = Util.getBitmap(m_strCaptureImgPath, 120, 120);		
			createPNGFile(bmp, Constant.FILE_MESSAGE_PHOTO_THUMBNAIL);
		}
		return bmp;
	}
	
	/**
	 * Writes a PNG to the given path. Errors are printed, and the target may be left partly
	 * written.
	 */
	private void createPNGFile(Bitmap bmp, String path)
	{
		FileOutputStream out = null;
        try {
        	out = new FileOutputStream(path);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            if (out != null) {
                out.flush();
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	
	/**
	 * Goes ahead when the original is missing, unreadable or smaller than 4194304 bytes (4 MiB).
	 * For example, a 5,000,000-byte file returns here silently. The pending photo is shown, and
	 * the upload begins. The photo message itself is sent from ResponseForUploadPhoto.
	 */
	private void didFinishPickingPhoto(){
		createPhotoOrginalFileForUpload();
		File w_fUploadPhoto = new File(Constant.FILE_MESSAGE_PHOTO_ORIGINAL);
		if(!w_fUploadPhoto.exists() || !w_fUploadPhoto.canRead() || w_fUploadPhoto.length() < 4194304L)
		{
			Bitmap bmp = createPhotoThumbFileForUpload();
			procAddSendMessageToListView(null, Constant.MESSAGE_TYPE_PHOTO, "0", bmp);
			procRequestForUploadPhoto();
		}
		else
			return;
	}
	
	/**
	 * Looks for the thumbnail at "<id>_Bomb.png" in the video download directory. Clearing
	 * m_strNewVideoHID makes a video handed in through the intent go out once, since
	 * parseNewMessage and the get-all error path both check it.
	 */
	private void didFinishPickingVideoWidthInfo(String strInfo)
	{
		String w_strVideThumbPath = Constant.FILE_DOWNLOAD_VIDEO_DIRECTORY + File.separator + strInfo + "_Bomb.png";
		Bitmap bmp = null;
		if(new File(w_strVideThumbPath).exists())
			bmp = Util.getBitmap(w_strVideThumbPath, 0, 0);
		m_strNewVideoHID = null;
		procAddSendMessageToListView(null, Constant.MESSAGE_TYPE_VIDEO, "0", bmp);
		procRequestForSendVideoMessage(strInfo);
	}
	
	/**
	 * Opens the video player for video messages. Every other type opens the photo browser.
	 */
	public void showMediaContent(int idx){
		if(m_arrMessageList.get(idx).type.equals(Constant.MESSAGE_TYPE_VIDEO))
			procGoToTheVideoPlayer(idx);
		else 
			procGoToThePhotoBrowser(idx);
	}
	
	/**
	 * Returns the live list itself, so changes made through it show in this screen's adapter.
	 */
	public ArrayList<MessageItemInfo> getMessageItemList(){
		return m_arrMessageList;
	}
	
	/**
	 * Reports false when the path is missing or the file is shorter than 5 bytes.
	 */
	private boolean isExistMediaFile(String path){
		File w_fVideo = new File(path);
		if(w_fVideo != null && w_fVideo.exists())
		{
			if(w_fVideo.length() < 5)
				return false;
		}
		else return false;
		return true;
	}
	
	/**
	 * Blocks opening an entry that is still pending or has no body. An index past the end of the
	 * list returns true.
	 */
	private boolean checkSendState(int index, boolean isVideo){
		if(m_arrMessageList != null && index < m_arrMessageList.size()){
	   	  	if(m_arrMessageList.get(index).finish_send == false)
	   	  		return false;
			if(m_arrMessageList.get(index).body == null)
	   	    	return false;
	    } 
		return true;
	}
	
	/**
	 * Uses request 417, whose result decides in onActivityResult whether unread counts drop.
	 */
	private void procGoToThePhotoBrowser(int idx)
	{
		if(! checkSendState(idx, false))
			return;
		m_bHomeKeyDown = false;
		Intent i = new Intent(this, PhotoBrowserActivity.class);
		i.putExtra("selected_idx", idx);
		startActivityForResult(i, 417);
	}
	
	private void procGoToTheVideoPlayer(int idx)
	{	
		if(! checkSendState(idx, true)) return;
		m_bHomeKeyDown = false;
		Intent i = new Intent(this, VideoPlayerActivity.class);
		i.putExtra("selected_idx", idx);
		startActivityForResult(i, 417);
	}
	
	/**
	 * With from_idx 1 this screen finishes to go back to the history screen. Otherwise it opens
	 * the history with from_idx 2 and request 415, whose result can send a chosen video.
	 */
	private void procGoToTheMessageVideoHistory()
	{
		m_bHomeKeyDown = false;
		if(m_nFromIdx == 1)
			finish();
		else
		{
			Intent i = new Intent(this, MessageVideoHistoryActivity.class);
			i.putExtra("chatroom_id", m_strChattingRoomHID);
			i.putExtra("chat_title", m_strChatRoomTitle);
			i.putExtra("chattingroom_hids", m_strChatRoomMemHids);
			i.putExtra("from_idx", 2);
			startActivityForResult(i, 415);
		}
	}
	
	/**
	 * Does nothing if the state is unchanged. It first resets to the common layout: grid hidden,
	 * input area full height, plus icon. The media state then shrinks the area to 660/1136 of the
	 * screen (660 pixels at 1136) and shows the grid after 300 ms. It scrolls to the last message
	 * now and again 100 ms later, after the layout change.
	 */
	private void procSetInputState(int state)
	{
		if(m_iInputState != state)
		{
			m_iInputState = state;
			m_llyGrid.setVisibility(View.INVISIBLE);			
			FrameLayout.LayoutParams w_paramNoneinputstate = (FrameLayout.LayoutParams) m_rlyNoneInputState.getLayoutParams();
			w_paramNoneinputstate.height = FrameLayout.LayoutParams.MATCH_PARENT;
			m_ivKeyBoard.setImageResource(R.drawable.messenger_btn_input_plus);
			if(state == STATE_NONE_INPUT)
				m_edtMessage.setHint(getString(R.string.MESSENGER_INPUTMESSAGE));
			else if(state == STATE_KEYBOARD_INPUT)
				m_llyGrid.setVisibility(View.INVISIBLE);
			else{
				w_paramNoneinputstate.height = Constant.SCREENHEIGHT * WEIGHT_MEDIA_INPUT_STATE / 1136;
				m_ivKeyBoard.setImageResource(R.drawable.messenger_btn_input_keyboard);
				m_hShowGrid.sendEmptyMessageDelayed(0, 300);
			}
			m_rlyNoneInputState.setLayoutParams(w_paramNoneinputstate);
			
			Handler w_hScrollListView = new Handler(){
				@Override
				public void handleMessage(Message msg) {					
					m_lvMessages.smoothScrollToPosition(m_arrMessageList.size() - 1);
				};
			};
			w_hScrollListView.sendEmptyMessageDelayed(0, 100);
			
			if(state == STATE_KEYBOARD_INPUT)
			{
				m_edtMessage.setFocusableInTouchMode(true);
				m_edtMessage.requestFocus();	
				procShowKeyBoard();
			}
			else
			{
				procHideKeyBoard();
				m_edtMessage.clearFocus();
			}
			m_lvMessages.smoothScrollToPosition(m_arrMessageList.size() - 1);
		}
	}
	
	/**
	 * Checks the state again when the delayed message arrives, so switching away within 300 ms
	 * keeps the grid hidden.
	 */
	private Handler m_hShowGrid = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(m_iInputState == STATE_MEDIA_INPUT)
				m_llyGrid.setVisibility(View.VISIBLE);
		};
	};
	
	/**
	 * A stored true shows the notify-off image and label. False or missing shows the notify-on
	 * ones.
	 */
	private void procSetNotifyButton()
	{
		boolean w_bNotifyState = m_prefMgr.getBooleanData("NOTIFY_" + m_strChattingRoomHID);	
		if(w_bNotifyState == true)
		{
			m_ivNotify.setImageResource(R.drawable.messenger_btn_menu_notifyoff);
			m_tvNotify.setText(getResources().getString(R.string.NOTIFICATION_OFF));
		}
		else
		{
			m_ivNotify.setImageResource(R.drawable.messenger_btn_menu_notifyon);
			m_tvNotify.setText(getResources().getString(R.string.NOTIFICATION_ON));
		}
	}
	
	/**
	 * Shows the soft keyboard for the edit box and reveals its cursor.
	 */
	private void procShowKeyBoard()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.showSoftInput(m_edtMessage, 0);
		m_edtMessage.setCursorVisible(true);
	}
	
	private void procHideKeyBoard()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(m_edtMessage.getWindowToken(), 0);
		m_edtMessage.setCursorVisible(false);
	}
	
	/**
	 * Picks the warning text from the stored flag. The request is sent only if the dialog was
	 * dismissed with OK.
	 */
	private void procSetNotifyState()
	{
		boolean w_bNotifyOnState = m_prefMgr.getBooleanData("NOTIFY_" + m_strChattingRoomHID);	
		String w_strDlgTitle = getResources().getString(R.string.MESSAGE_TITLE_WARNING);
		String w_strDlgMsg;
		if(w_bNotifyOnState)
			w_strDlgMsg = getResources().getString(R.string.MESSAGE_FRIEND_BLOCK_NOTIFICATION_ALERT);
		else
			w_strDlgMsg = getResources().getString(R.string.MESSAGE_FRIEND_ALLOW_NOTIFICATION_ALERT);
		final ConfirmDialog w_dlgDelFriendConfirm = new ConfirmDialog(this, w_strDlgTitle, w_strDlgMsg);		
		w_dlgDelFriendConfirm.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(w_dlgDelFriendConfirm.isOk())
					procRequestForSetNotifyState();
			}
		});
		w_dlgDelFriendConfirm.show();
	}
	
	/**
	 * After OK, a group room is left and a one-to-one room's member is blocked.
	 */
	private void procBlockChattingRoom()
	{
		String w_strDlgTitle = getResources().getString(R.string.MESSAGE_TITLE_WARNING);
		String w_strDlgMsg = getResources().getString(R.string.MESSAGE_FRIEND_REMOVE_ALERT);
		final ConfirmDialog w_dlgDelFriendConfirm = new ConfirmDialog(this, w_strDlgTitle, w_strDlgMsg);		
		w_dlgDelFriendConfirm.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(w_dlgDelFriendConfirm.isOk())
				{
					if(m_bIsGroupChattng)
						procRequestForExitChattingRoom();
					else
						procRequestForSetFriendBlock();
				}
			}
		});
		w_dlgDelFriendConfirm.show();
	}
	
	/**
	 * The camera writes straight to a new file URI. The crop step later uses that same URI as both
	 * input and output.
	 */
	private void procGoToTakeCameraAction()
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		m_uriPhotoCapture = createSaveCropFile();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, m_uriPhotoCapture);
		startActivityForResult(intent, 407);
		m_bHomeKeyDown = false;
	}
	
	private Uri createSaveCropFile(){
		Uri uri ;
		// The file name comes from the current milliseconds, for example 1234 gives "tmp_1234.jpg"
		// in the external storage root.
		String url = "tmp_"+ String.valueOf(System.currentTimeMillis())+".jpg";
		uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),url));
		return uri;
	}
	
	/**
	 * Closes the panel, then opens the invite screen with request 427. Result 515 from it closes
	 * this screen.
	 */
	private void procGoToMessageInviteFriend()
	{
		m_bHomeKeyDown = false;
		procSetVisibleSettingView(false);
		Intent i = new Intent(MessengerActivity.this, MessageInviteFriendActivity.class);
   		i.putExtra("chattingroom_hids", m_strChatRoomMemHids);
   		i.putExtra("chatroom_id", m_strChattingRoomHID);
   		i.putExtra("chatroom_title", m_strChatRoomTitle);
   		startActivityForResult(i, 427);
	}
	
	/**
	 * Routes clicks by view id.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.iv_messenger_back:// Message Close or go to MessageMainActivity
				procFinishActivity();
				break;
			case R.id.iv_messenger_setting:// onScreen setting menu
				procSetVisibleSettingView(m_isSettingState ? false : true);
				break;
			case R.id.lly_messenger_setting_invitefriend: // invite friend message
				procGoToMessageInviteFriend();
				break;
			case R.id.lly_messenger_setting_notify:// notification setting
				procSetNotifyState();
				break;
			case R.id.lly_messenger_setting_block:// block friend
				procBlockChattingRoom();
				break;
			case R.id.iv_messenger_keypad:// do media btn
				procSetVisibleSettingView(false);
				// The keypad button moves from no input or keyboard to media, and from media back
				// to keyboard.
				if(m_iInputState == STATE_NONE_INPUT || m_iInputState == STATE_KEYBOARD_INPUT)
					procSetInputState(STATE_MEDIA_INPUT);
				else if(m_iInputState == STATE_MEDIA_INPUT)
					procSetInputState(STATE_KEYBOARD_INPUT);
				break;
			case R.id.iv_messenger_send: // send Text Message
				procSetVisibleSettingView(false);
		   		// A plain tap sends with font band 1, so the server receives "2".
		   		m_iFontSizeIndex = 1;
		   		procRequestForSendTextMessage();
				break;
			case R.id.lly_messenger_buzzpop: // make new Video Message
				procGotoMakeVideoScreen();
				procSetVisibleSettingView(false);
				break;
			case R.id.lly_messenger_history: // call for history videos
				procGoToTheMessageVideoHistory();
				procSetVisibleSettingView(false);
				break;
			case R.id.lly_messenger_camera: // camera
				procSetVisibleSettingView(false);
				procGoToTakeCameraAction();
				break;
			case R.id.lly_messenger_gallery: // gallery
				procSetVisibleSettingView(false);
				procGoToAlbumActivity();
				break;
		}
	}
	
	/**
	 * Opens the video maker with this room's extras and from_idx 2, then finishes. The fade loop
	 * is stopped first so the handler stops posting for a closed screen.
	 */
	private void procGotoMakeVideoScreen() {
		m_bHomeKeyDown = false;
		Intent w_myIntent = new Intent(this, MakeActivity.class);
		w_myIntent.putExtra("from_idx",2);
		w_myIntent.putExtra("chatroom_id", m_strChattingRoomHID);
		w_myIntent.putExtra("chat_title", m_strChatRoomTitle);
		w_myIntent.putExtra("chattingroom_hids", m_strChatRoomMemHids);
		startActivity(w_myIntent);
		m_hDisappearMessage.removeMessages(0);
		finish();
	}
	
	/**
	 * For from_idx 7, 3 or 8 it looks through AppActivityManager's list for a MessageMainActivity.
	 * If none is found, it starts one at tab 1 before finishing.
	 */
	private void procFinishActivity()
	{
		m_bHomeKeyDown = false;
		m_hDisappearMessage.removeMessages(0);
		if(m_nFromIdx == 7 || m_nFromIdx == 3 || m_nFromIdx == 8)
		{
			boolean w_bMsgMainAlive = false;
	   		for(Activity act : AppActivityManager.getInstance().getActivityList())
	   			if(act.getClass().equals(MessageMainActivity.class))
	   				w_bMsgMainAlive = true;
	   		if(!w_bMsgMainAlive)
	   		{
		   		Intent w_myIntent = new Intent(MessengerActivity.this, MessageMainActivity.class);
		   		w_myIntent.putExtra("messagemain_tabindex", 1);
		   		startActivity(w_myIntent);
	   		}
		}
		finish();
	}
	
	@Override
	public void onBackPressed() {
		procFinishActivity();
	}
	
	//***** Parse Response For GetAllMessages ******
	
	private boolean isAbleDeleteNewMessageCount(String strMsgId)
	{
		// True unless the id is already in the shared AppData list. This keeps a received text
		// message from being subtracted from the unread counters more than once.
		boolean w_bAbleDelete = true;		
		if(AppData.getInstance().alreadyDeletedMsgList.contains(strMsgId))
			w_bAbleDelete = false;
		return w_bAbleDelete;
	}
	
	/**
	 * Collects the ids of received messages that are neither video nor photo.
	 */
	private ArrayList<String> getReceivedTextMsgIdList()
	{
		ArrayList<String> w_arrReceivedTextmsgIdList = new ArrayList<String>();
		for(MessageItemInfo objMsgItemInfo : m_arrMessageList)
		{
			if(objMsgItemInfo.type.equals(Constant.MESSAGE_TYPE_VIDEO))
				continue;
			if(objMsgItemInfo.type.equals(Constant.MESSAGE_TYPE_PHOTO))
				continue;
			if(objMsgItemInfo.send_or_recv.equals(Constant.MESSAGE_SEND))
				continue;
			w_arrReceivedTextmsgIdList.add(objMsgItemInfo.id);
		}
		return w_arrReceivedTextmsgIdList;
	}
	
	/**
	 * Iterates over a copy so that removing from the shared list inside the loop does not throw
	 * ConcurrentModificationException. Ids are removed when they no longer match a received text
	 * message here.
	 */
	private void tidyUpDeletedNewMsgList()
	{
		ArrayList<String> w_arrTempList = new ArrayList<String>();
		w_arrTempList.addAll(AppData.getInstance().alreadyDeletedMsgList);
		for(String strOldMsgId : w_arrTempList)
			if(!getReceivedTextMsgIdList().contains(strOldMsgId))
				AppData.getInstance().alreadyDeletedMsgList.remove(strOldMsgId);
	}
	
	/**
	 * Splits each record on tabs into 12 fields. A record with more than 12 fields is skipped. A
	 * record with fewer than 12 ends the method at once, so the refresh, the polling resume and
	 * the steps after the loop do not run.
	 */
	private void parseNewMessage(String[] arrayMsg, boolean bFlag)
	{
		String w_strMessageInfo;
		String[] arrMsgItem;
		MessageItemInfo w_objMessageInfo;
		int w_nCountForRemoveNewMsg = 0;
		for(int i = 0; i < arrayMsg.length; i++)
		{
   		 	w_strMessageInfo = arrayMsg[i];
    		arrMsgItem = w_strMessageInfo.split("\t");
    		if(arrMsgItem.length < 12)
    			return;
    		if(arrMsgItem.length == 12)
    		{	
    			w_objMessageInfo = new MessageItemInfo();
    			w_objMessageInfo.id = arrMsgItem[0];//메시지 식별자
    			w_objMessageInfo.name = arrMsgItem[1];
    			w_objMessageInfo.body = arrMsgItem[2].trim();//메시지의 text 혹은 photo, name, thumbnail 경로
    			w_objMessageInfo.created = arrMsgItem[3];//생성시간
    			w_objMessageInfo.type = arrMsgItem[4];//메시지 종류
    			w_objMessageInfo.info = arrMsgItem[5];//정보, thumbnail file name
    			w_objMessageInfo.send_or_recv = arrMsgItem[6];//Send or Receive
    			w_objMessageInfo.user_hid = arrMsgItem[7];
    			w_objMessageInfo.avatar_url = arrMsgItem[8];
    			w_objMessageInfo.upload_status = arrMsgItem[9];
    			w_objMessageInfo.font_sz = arrMsgItem[10];
    			// Integer.valueOf throws NumberFormatException if field 11 is not numeric.
    			w_objMessageInfo.deltetime = Integer.valueOf(arrMsgItem[11]);
    			w_objMessageInfo.finish_send = true;
    			// The online flag is set only on incremental and echo merges, not on a full load.
    			if(!bFlag)
    				w_objMessageInfo.online_message = true;
    			String w_strMsgType = w_objMessageInfo.type;
    			// Received photo and video messages get disappear set to false, so the fade loop
    			// skips them.
    			if(w_strMsgType.equals(Constant.MESSAGE_TYPE_VIDEO) || w_strMsgType.equals(Constant.MESSAGE_TYPE_PHOTO))
    			{
    				if(!w_objMessageInfo.send_or_recv.equals(Constant.MESSAGE_SEND))
    				{
	    				w_objMessageInfo.disappear = false;
    				}
    			}
    			else
				{
    				// Received text during a full or echo merge is counted once per id, and the
    				// count is later subtracted from the unread totals. Incremental arrivals are
    				// only recorded.
    				if(!w_objMessageInfo.send_or_recv.equals(Constant.MESSAGE_SEND))
    				{
	    				if(!m_bNewMsgArrived)
	    				{
	    					if(isAbleDeleteNewMessageCount(w_objMessageInfo.id))
	    					{
	    						w_nCountForRemoveNewMsg ++;
	    						AppData.getInstance().alreadyDeletedMsgList.add(w_objMessageInfo.id);
	    					}
	    				}
	    				else
	    					AppData.getInstance().alreadyDeletedMsgList.add(w_objMessageInfo.id);
    				}
				}
    			// A full load appends everything. An incremental merge appends, and also raises
    			// this room's NEWMSG_ counter for media. An echo merge replaces the first pending
    			// entry and keeps its bitmap. With no pending entry, the record is not added.
    			if(bFlag)
    				m_arrMessageList.add(w_objMessageInfo);
    			else
    			{
    				if(m_bNewMsgArrived)
    				{	
    					m_arrMessageList.add(w_objMessageInfo); 
    					if(w_strMsgType.equals(Constant.MESSAGE_TYPE_VIDEO) || w_strMsgType.equals(Constant.MESSAGE_TYPE_PHOTO))
    					{
	    					int w_nNewMsgCntForCurCrID = m_prefMgr.getIntData("NEWMSG_" + m_strChattingRoomHID, 0);
	    					w_nNewMsgCntForCurCrID ++;
	    					m_prefMgr.putIntData("NEWMSG_" + m_strChattingRoomHID, w_nNewMsgCntForCurCrID);
    					}
    				}
	    			else
	    			{
	    				if(m_arrMessageList.size() > 0)
	    				{
	    					// replace the first message still waiting for its server echo
	    					for(int j = 0; j < m_arrMessageList.size(); j++)
	    						if(m_arrMessageList.get(j).finish_send == false)
	    						{	
	    							w_objMessageInfo.bitmap = m_arrMessageList.get(j).bitmap;
	    							m_arrMessageList.set(j, w_objMessageInfo);
	    							break;
	    						}
	    				}
	    				else
	    					m_arrMessageList.add(w_objMessageInfo);
	    			}
    			}
    		}
		}
		// After the loop it refreshes the list, sends a video handed in through the intent, and,
		// for non-incremental merges, subtracts the counted messages. It then resets the arrival
		// flag, scrolls, prunes the shared id list, resumes polling and starts the fade loop.
		m_adMessageSendAdapter.notifyDataSetChanged();
		procSetAlphaToSelectedMessage();
		if(m_strNewVideoHID != null)
			didFinishPickingVideoWidthInfo(m_strNewVideoHID);
		if(!m_bNewMsgArrived)
			removeBrowsedMsgByUser(w_nCountForRemoveNewMsg);
		m_bNewMsgArrived = false;
		m_lvMessages.smoothScrollToPosition(m_arrMessageList.size() - 1);
		tidyUpDeletedNewMsgList();
		ClaPollingManager.getInstance().resumePolling();
		procDisappearMessages();
	}
	
	/**
	 * Starts the fade loop from a zero count only when it is not already running.
	 */
	private void procDisappearMessages()
	{
		if(!m_bMessageDisappearingState)
		{
			m_iFadeOutCount = 0;
			procSetDisappearIndex();
			m_hDisappearMessage.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Subtracts from both the room and total unread counters, stopping at zero. For example, room
	 * 2 and total 5 with n 3 give 0 and 2.
	 */
	private void removeBrowsedMsgByUser(int nNewMsgCount)
	{
		int w_nMsgCntForCurCrID = m_prefMgr.getIntData("NEWMSG_" + m_strChattingRoomHID, 0);
		int w_nTotalNewMsgCount = m_prefMgr.getIntData("NEW_MSG_TOTAL_COUNT", 0);
		w_nMsgCntForCurCrID -= nNewMsgCount;
		if(w_nMsgCntForCurCrID < 0)
			w_nMsgCntForCurCrID = 0;
		w_nTotalNewMsgCount -= nNewMsgCount;
		if(w_nTotalNewMsgCount < 0)
			w_nTotalNewMsgCount = 0;
		m_prefMgr.putIntData("NEWMSG_" + m_strChattingRoomHID, w_nMsgCntForCurCrID);
		m_prefMgr.putIntData("NEW_MSG_TOTAL_COUNT", w_nTotalNewMsgCount);
	}
	
	/**
	 * Returns the server time from the last successful get-all reply, or null before one.
	 */
	public String procGetCurServerTime(){
		return m_strNowServerTime;
	}
	
	/**
	 * The first reply is a full load and later replies are incremental. A valid reply has 5
	 * components split on triple tabs: [2] is the server time and [4] holds the records split on
	 * double tabs. On failure it still resumes polling and sends a video handed in through the
	 * intent.
	 */
	private void ResponseForGetAllMessage(String response)
   	{
    	if(!m_bFirstGetAllMessage)
    		m_bNewMsgArrived = true;
    	else
    		m_bNewMsgArrived = false;
    	m_bFirstGetAllMessage = false;
    	int result = ServerResponse.parseResponseHearder(response, "\t\t\t", "023");
		String [] componentArray = response.split("\t\t\t");
		if(result == 0 && componentArray.length == 5)
		{
			m_strNowServerTime = componentArray[2];
			String [] arrayMsg = componentArray[4].split("\t\t");
			if(m_bNewMsgArrived)
			{
				// null means nothing new, so parseNewMessage is skipped and polling is resumed
				// here instead.
				if(getArrivedNewMsgArray(arrayMsg) != null)
					parseNewMessage(getArrivedNewMsgArray(arrayMsg), false);
				else
					ClaPollingManager.getInstance().resumePolling();
			}
			else
			{
				// The list is cleared before a full load so that a reload does not duplicate
				// entries.
				m_arrMessageList.clear();
				parseNewMessage(arrayMsg, true);
			}
			hideWaitCursor();
		}
		else
		{
			ClaPollingManager.getInstance().resumePolling();
			hideWaitCursor();
			if(m_strNewVideoHID != null)
				didFinishPickingVideoWidthInfo(m_strNewVideoHID);
			m_bFirstGetAllMessage = false;
		}
   	}	
	
	/**
	 * Returns the input unchanged when the local list is empty. Otherwise it keeps records whose
	 * id matches no local id and returns null when none are new. For example, local ids {5, 6} and
	 * records 5, 6, 7 give [7].
	 */
	private String[] getArrivedNewMsgArray(String[] arrMsg)
	{
		ArrayList<String> w_arrArrivedMsgList = new ArrayList<String>();
		String w_strMessageInfo;
		boolean w_bIsSameMsgID = true;
		String[] arrMsgItem;
		if(m_arrMessageList.size() != 0)
		{
			for(int i = 0, length = arrMsg.length; i < length; i ++)
			{
				w_strMessageInfo = arrMsg[i];
	    		arrMsgItem = w_strMessageInfo.split("\t");
	    		if(arrMsgItem.length == 12)
	    		{
	    			MessageItemInfo w_objMessageInfo = new MessageItemInfo();
	    			w_objMessageInfo.id = arrMsgItem[0];
	    			for(MessageItemInfo objMsgItemInfo : m_arrMessageList)
	    			{
	    				if(TextUtils.equals(objMsgItemInfo.id, w_objMessageInfo.id))
	    				{
	    					w_bIsSameMsgID = true;
	    					break;
	    				}
	    				else
	    					w_bIsSameMsgID = false;
	    			}
	    		}
				if(!w_bIsSameMsgID)
					w_arrArrivedMsgList.add(w_strMessageInfo);
			}
			String[] w_arrNewMsgArray = null;
			if(w_arrArrivedMsgList.size() > 0)
			{
				w_arrNewMsgArray = new String[w_arrArrivedMsgList.size()];
				for(int index = 0; index < w_arrArrivedMsgList.size(); index ++)
					w_arrNewMsgArray[index] = w_arrArrivedMsgList.get(index);
			}
			return w_arrNewMsgArray;
		}
		else
			return arrMsg;
	}
	
	/**
	 * Errors from building or showing the dialog are printed and not passed on.
	 */
	protected void showMsgDialog(String msg) 
    {
    	try 
		{
			MessageDialog dlgMessage = new MessageDialog(this, msg, null);
			dlgMessage.show();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
    } 
	
	/**
	 * Handles the server's echo of our send. Its first record is counted by type and merged as an
	 * echo with m_bNewMsgArrived false. A photo echo must consist of exactly one 12-field record.
	 * Event logs go out whenever the first record has at least 12 fields, and failures show an
	 * error and resume polling.
	 */
	private void ResponseForSendMessage(String response)
   	{
    	int result = ServerResponse.parseResponseHearder(response, "\t\t\t", "024");
		String [] componentArray = response.split("\t\t\t");
		if(result == 0 && componentArray.length == 5)
		{			
			String [] arrayMsg = componentArray[4].split("\t\t");
			if(arrayMsg.length != 0)
			{
				String [] arrMsgItem = arrayMsg[0].split("\t");
    			if(arrMsgItem.length >= 12)
    			{
    				if(arrMsgItem.length == 12)
    				{
	    				String w_strMsgType = arrMsgItem[4];
	    				if(w_strMsgType.equals(Constant.MESSAGE_TYPE_TEXT))
	    				{
	    					m_nTextMsgSendCnt ++;
	    				}
	    				if(w_strMsgType.equals(Constant.MESSAGE_TYPE_VIDEO))
	    				{
	    					m_nVideoMsgSendCnt ++;
	    				}
	    				if(w_strMsgType.equals(Constant.MESSAGE_TYPE_PHOTO))
	    				{
	    					m_nPhotoMsgSendCnt ++;
	    					if(arrayMsg.length != 1)
	        					return;
	    					String[] msgItem = arrayMsg[0].split("\t");
	    					if(msgItem.length != 12)
	    						return;
	    					procRequestForUploadPhoto();
	    				}
	    				m_bNewMsgArrived = false;
	    				parseNewMessage(arrayMsg, false);
    				}
	    			BuzzPopApplication.sendEventLog("Send message", "ResponseForSendMessage", "m_nTextMsgSendCnt", (long)m_nTextMsgSendCnt);
	    			BuzzPopApplication.sendEventLog("Send video", "ResponseForSendMessage", "m_nVideoMsgSendCnt", (long)m_nVideoMsgSendCnt);
	    			BuzzPopApplication.sendEventLog("Send photo", "ResponseForSendMessage", "m_nPhotoMsgSendCnt", (long)m_nPhotoMsgSendCnt);
    			}
			}
		}	
		else
		{
			showMsgDialog(ServerResponse.getErrorString(this, result));
			ClaPollingManager.getInstance().resumePolling();
		}
	}
	
	/**
	 * Uploads only when both the thumbnail and the original upload files exist.
	 */
	private void procRequestForUploadPhoto()
	{
		File w_fOriginalPhoto = new File(Constant.FILE_MESSAGE_PHOTO_ORIGINAL);
		File w_fThumbnail = new File(Constant.FILE_MESSAGE_PHOTO_THUMBNAIL);
		if(w_fThumbnail.exists() && w_fOriginalPhoto.exists())
		{	
			if(HttpRequestConnection.getInstance().init(this, this))
				HttpRequestConnection.getInstance().requestForUploadForPhoto(w_fThumbnail, w_fOriginalPhoto, "Photo message", "0");
		}
	}
    
    /**
     * A valid reply has 3 tab-separated components, and [2] is the uploaded media id. It deletes
     * the captured source and both temporary files, then sends the photo message. On failure the
     * upload is retried after 1 second through a handler created here.
     */
    private void ResponseForUploadPhoto(String response)
   	{	
    	int result = ServerResponse.parseResponseHearder(response, "002");
		String [] componentArray = response.split("\t");
    	Handler w_handlerSendMessage = new Handler(){
    		@Override
    		public void handleMessage(Message msg) {
    			procRequestForUploadPhoto();
    		}
    	};
    	
		if(result == 0 && componentArray.length == 3)
		{
			m_strUploadedMediaHID = componentArray[2];
			File w_fOriginalPhoto = new File(m_strCaptureImgPath);
			File w_fUploadPhoto = new File(Constant.FILE_MESSAGE_PHOTO_ORIGINAL);
			File w_fUploadPhotoTumb = new File(Constant.FILE_MESSAGE_PHOTO_THUMBNAIL);
			if(w_fOriginalPhoto.exists())
				w_fOriginalPhoto.delete();
			if(w_fUploadPhoto.exists())
				w_fUploadPhoto.delete();
			if(w_fUploadPhotoTumb.exists())
				w_fUploadPhotoTumb.delete();
			procRequestForSendPhotoMessage(m_strUploadedMediaHID);
		}
		else
			w_handlerSendMessage.sendEmptyMessageDelayed(0, 1000);				
   	}
    
   /**
    * A success reply with 2 components flips the stored notify flag and redraws the button.
    * Anything else shows the server's error.
    */
   private void procResponseForSetNotifyState(String response)
   {
	   hideWaitCursor();
	   int result = ServerResponse.parseResponseHearder(response, "036");
	   String [] componentArray = response.split("\t");
	   if(result == 0 && componentArray.length == 2)
		   putNotifyInfo();
	   else
		   showMsgDialog(ServerResponse.getErrorString(this, result));
   }
   
   /**
    * Flips the stored flag and refreshes the button, so the stored state changes only after the
    * server accepts it.
    */
   private void putNotifyInfo()
   {
	   boolean w_bNotfyInfo = m_prefMgr.getBooleanData("NOTIFY_" + m_strChattingRoomHID);
	   m_prefMgr.putBooleanData("NOTIFY_" + m_strChattingRoomHID, !w_bNotfyInfo);
	   procSetNotifyButton();
   }
   
   /**
    * A success reply with 2 components stops the fade loop and closes the screen.
    */
   private void procResponseForExitChattingRoom(String response)
   {
	   hideWaitCursor();
	   int result = ServerResponse.parseResponseHearder(response, "033");
	   String [] componentArray = response.split("\t");
	   if(result == 0 && componentArray.length == 2)
	   {
			m_bHomeKeyDown = false;
			m_hDisappearMessage.removeMessages(0);
			finish();
	   }
	   else
		   showMsgDialog(ServerResponse.getErrorString(this, result));
   }
   
   /**
    * On success it removes this room's unread count from the total, stopping at zero, and resets
    * the room's count. For example, total 5 and room 3 give 2. If the total reaches 0 while
    * REQUEST_FRIEND is true, the total is set to 1. Result 509 is returned to the caller.
    */
   private void procResponseForSetBlockFriend(String response)
   {
	   hideWaitCursor();
	   int result = ServerResponse.parseResponseHearder(response, "048");
	   if(result == 0){
		   m_bHomeKeyDown = false;
		   m_hDisappearMessage.removeMessages(0);
		   String w_strCrID = m_strChattingRoomHID;
		   int w_nNewMsgCountForCR = m_prefMgr.getIntData("NEWMSG_" + w_strCrID, 0);
		   int w_nTotalNewMsgCount = m_prefMgr.getIntData("NEW_MSG_TOTAL_COUNT", 0);
		   int w_nUpdatedTotalNewMsgCount = w_nTotalNewMsgCount - w_nNewMsgCountForCR;
		   if(w_nUpdatedTotalNewMsgCount < 0)
			   w_nUpdatedTotalNewMsgCount = 0;
		   m_prefMgr.putIntData("NEW_MSG_TOTAL_COUNT", w_nUpdatedTotalNewMsgCount);
		   boolean w_bExistRequestForFriend = m_prefMgr.getBooleanData("REQUEST_FRIEND", false);
		   if(w_nUpdatedTotalNewMsgCount == 0 && w_bExistRequestForFriend)
			   m_prefMgr.putIntData("NEW_MSG_TOTAL_COUNT", 1);
		   m_prefMgr.putIntData("NEWMSG_" + w_strCrID, 0);
		   setResult(509);
		   finish();
	   }
	   else
		   showMsgDialog(ServerResponse.getErrorString(this, result));
   }
    
	/**
	 * An empty header shows a connection error. Otherwise the header picks the handler, and
	 * headers that match no case are ignored.
	 */
	@Override
	public void onParseResponse(String response) {	
		String w_strResponseHeader = ServerResponse.parseResponseHearder(response);
		if(TextUtils.equals(w_strResponseHeader, ""))
		{
			MessageDialog dlgMessage = new MessageDialog(this, getResources().getString(R.string.MESSAGE_ERROR_SERVER_CONNECTION), getResources().getString(R.string.MESSAGE_TITLE_ERROR));
			dlgMessage.show();	
			hideWaitCursor();
		}
		else
		{
	    	if(TextUtils.equals(w_strResponseHeader, "023"))
	    		ResponseForGetAllMessage(response);
	    	if(TextUtils.equals(w_strResponseHeader, "024"))
	    		ResponseForSendMessage(response);
	    	if(TextUtils.equals(w_strResponseHeader, "002"))
	    		ResponseForUploadPhoto(response);
	    	if(TextUtils.equals(w_strResponseHeader, "033"))
	    		procResponseForExitChattingRoom(response);
	    	if(TextUtils.equals(w_strResponseHeader, "048"))
	    		procResponseForSetBlockFriend(response);
	    	if(TextUtils.equals(w_strResponseHeader, "036"))
	    		procResponseForSetNotifyState(response);	    	
	    	if(TextUtils.equals(w_strResponseHeader, "044"))
	    		procParseCheckServerStatus(response);
		}
	}
	
	/**
	 * Marks entry idx as sent and redraws it, which lets the photo browser or video player open
	 * it.
	 */
	public void procHideProgressbar(int idx)
	{
		m_arrMessageList.get(idx).finish_send = true;
		m_adMessageSendAdapter.notifyDataSetChanged();
		procSetAlphaToSelectedMessage();
	}
	
	/**
	 * onResume calls this when the screen is resumed without one of its own launches in between.
	 */
	private void procRequestForCheckServerStatus()
	{
		if(HttpRequestConnection.getInstance().init(this, this))
			HttpRequestConnection.getInstance().requestForCheckServerStatus();
	}
	
	/**
	 * Finishes every activity tracked by AppActivityManager, then starts HomeActivity and stops
	 * this screen's fade loop.
	 */
	private void restartApp()
	{
		AppActivityManager.getInstance().finishAllActivity();
    	Intent i = new Intent(this, HomeActivity.class);
		startActivity(i);
		m_hDisappearMessage.removeMessages(0);
		finish();
	}
	
	private DialogInterface.OnDismissListener m_lsDissmisServerCheckDlg = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface arg0) {
			restartApp();
		}
	};
	
	/**
	 * A success reply with 7 components leaves the screen as it is. Any other reply shows an error
	 * dialog, and dismissing it restarts the app.
	 */
	private void procParseCheckServerStatus(String strResponse)
	{
		int result = ServerResponse.parseResponseHearder(strResponse, "044");
		String [] componentArray = strResponse.split("\t");
		if(result == 0 && componentArray.length == 7)
		{
			
		}
		else
		{
			MessageDialog w_dlgServerCheck = new MessageDialog(this, ServerResponse.getErrorString(this, result), getResources().getString(R.string.MESSAGE_TITLE_ERROR));
			w_dlgServerCheck.show();
			w_dlgServerCheck.setOnDismissListener(m_lsDissmisServerCheckDlg);
		}
	}
	
	/**
	 * Lets other code mark that a new message arrived, so the next resume fetches messages.
	 */
	public void procSetNewMsgArrived()
	{
		m_bNewMsgArrived = true;
	}
	
	/**
	 * Clears the arrival flag, so a later resume fetches only if something sets it again.
	 */
	@Override
	protected void onStop() {
		m_bNewMsgArrived = false;
		super.onStop();
		
	}

	/**
	 * The home flag separates two cases. If it is still true, no in-app launch cleared it, so the
	 * server status is checked. Otherwise this screen registers for polling again. For example,
	 * returning from the album registers for polling, while returning from the home screen checks
	 * the server. It then fetches if a message arrived or this is the first resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		m_bActivityAlive = true;
		if(m_bHomeKeyDown)
			procRequestForCheckServerStatus();
		else
		{
			m_bActivityAlive = true;
			ClaPollingManager.getInstance().init(this);
			ClaPollingManager.getInstance().setOnNewMessageListener(this);
		}
		m_bHomeKeyDown = true;
		if(m_bNewMsgArrived || m_bFirstGetAllMessage)
			procRequestForGetAllMessages();
	}
	
	/**
	 * Marks the screen as not alive, so onNewMessage ignores events until the next resume.
	 */
	@Override
	protected void onPause() {
		m_bActivityAlive = false;
		super.onPause();
	}
	
	/**
	 * Releases the static handle, stops the fade loop, empties the list and stores "-1" as the
	 * current room.
	 */
	@Override
    protected void onDestroy() {
		super.onDestroy();
		g_objMessageSendActivity = null;
    	m_hDisappearMessage.removeMessages(0);
    	
    	m_lvMessages = null;
    	m_bActivityAlive = false;
    	m_arrMessageList.clear();
    	m_arrMessageList = null;
    	if(m_prefMgr != null)
    		m_prefMgr.putStringData("CUR_CHATROOM_HID", String.valueOf(-1));	
	}

  /**
   * Acts only on "new_message" events while the screen is alive. With no content it fetches now.
   * With content it shows the banner and leaves the fetch to the next resume, through the flag.
   */
  @Override
    public void onNewMessage(String type, String subject, String content, String info, String userId) {
    	if(TextUtils.equals(type, "new_message") && m_bActivityAlive)
    	{
    		m_bNewMsgArrived = true;  	
    		if(content == null)
    			procRequestForGetAllMessages();
    		else if(m_viewNotification != null)
    		{
    			m_viewNotification.setContent(content);
    			m_viewNotification.setSubject(subject);
    			m_viewNotification.notifyMessage();
    		}
    	}
    }
    
    /**
     * Returns the text send count that ResponseForSendMessage increments.
     */
    private int procGetTextMessageSendCount(){
    	return m_nTextMsgSendCnt;
    }
    private int procGetVideoMessageSendCount(){
    	return m_nVideoMsgSendCnt;
    }
    private int procGetPhotoMessageSendCount(){
    	return m_nPhotoMsgSendCnt;
    }
    
}
