/*
 * Screen for choosing friends to invite to a chat. procInit reads the calling room's title and
 * member hids from the intent (or empty values when opened from the message-send path) and
 * requests page 1 of the friend list. HttpRequestConnection delivers every reply to
 * onParseResponse, which routes it by header code: friend pages ("011"), room creation ("031") or
 * server status ("044"). Friend pages are fetched one after another until the last one, then the
 * adapter-backed m_arrFriendList is shown. On confirm, procInviteChattingRoom either opens an
 * existing room or asks the server for a new one. It writes the merged title and hids into fields
 * that the "031" handler reads when it opens MessengerActivity.
 */
package com.garneno.buzzpop;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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

/**
 * Invite friend activity
 */
public class MessageInviteFriendActivity extends BuzzPopActivityBase implements
        OnNewMessageListener, View.OnClickListener, OnParseResponseListener {
    /**
     * First page number of the friend list; failed friend responses also restart from this page.
     */
    private final int ORIGINAL_PAGE_INDEX = 1;

    /**
     * The hids of the users.
     */
    private String m_strChatRoomMemHids;

    private ImageView m_ivBack;
    private ImageView m_ivDecision;
    private TextView m_tvTitle;
    private TextView m_tvFriendCount;
    private ListView m_lvFriends;
    /**
     * Built over m_arrFriendList itself, so changes to that list show after notifyDataSetChanged.
     */
    private InviteFriendAdapter m_adFriendAdapter;

    /**
     * Banner that shows subjects and contents pushed by the polling manager.
     */
    private NotificationView m_viewNotification;

    /**
     * The invited chatting room title
     */
    private String m_strInvitedChattingRoomTitle;

    /**
     * Friends that can be invited
     */
    private ArrayList<FriendItemInfo> m_arrFriendList;

    /**
     * SharedPreferences manager
     */
    private SharedPreferencesMgr m_prefMgr;

    /**
     * True when opened with the "invite_from_messagesend" flag;
     * going back then returns to MessageMainActivity
     */
    private boolean m_bIsFromMessageMainActivity;

    /**
     * The ad track id
     */
    private String adTrackId = "362";

    /**
     * Retry count of the friend list request
     */
    private int m_iGetFriendListCount;

    /**
     * Tracking runs on an AsyncTask so the call stays off the main thread. The polling listener is
     * registered before procInit starts the first friend request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adTrackId = "362";
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Util.track(adTrackId);
                return null;
            }
        }.execute();

        setContentView(R.layout.activity_message_invitefriend);

        m_viewNotification = (NotificationView) findViewById(R.id.view_notification);

        ClaPollingManager.getInstance().setOnNewMessageListener(this);
        procInit();
    }

    private void procInit() {
        m_prefMgr = new SharedPreferencesMgr(this);

        m_arrFriendList = new ArrayList<FriendItemInfo>();
        // A missing extra reads as false, which means the room title and member hids are taken
        // from the intent.
        m_bIsFromMessageMainActivity = getIntent()
                .getBooleanExtra("invite_from_messagesend", false);

        if (m_bIsFromMessageMainActivity == false) {
            m_strInvitedChattingRoomTitle = getIntent().getStringExtra(
                    "chatroom_title");
            m_strChatRoomMemHids = getIntent().getStringExtra(
                    "chattingroom_hids");
        } else {
            // From the message-send path there is no existing room, so the title and hids start
            // empty and are built from the selection.
            m_strInvitedChattingRoomTitle = "";
            m_strChatRoomMemHids = "";
        }

        m_ivBack = (ImageView) findViewById(R.id.iv_invitefriend_back);
        m_ivDecision = (ImageView) findViewById(R.id.iv_invitefriend_decision);
        m_tvTitle = (TextView) findViewById(R.id.tv_invitefriend_title);
        m_lvFriends = (ListView) findViewById(R.id.lv_invitefriend);
        m_tvFriendCount = (TextView) findViewById(R.id.tv_invitefriend_friendcnt);

        m_ivBack.setOnTouchListener(Util.touchListener);
        m_ivDecision.setOnTouchListener(Util.touchListener);

        setFriendAdapter();
        procSetTextSize();

        // Starts the paged fetch; each page's response requests the next one in
        // procResponseForFriend.
        procReqeustForFriends(ORIGINAL_PAGE_INDEX);

    }

    /**
     * Shows cursor during operation
     */
    private void showWaitCursor() {
        FrameLayout fly_progressbar = (FrameLayout) findViewById(R.id.fly_invitefriend_progressbar);
        fly_progressbar.setVisibility(View.VISIBLE);
    }

    /**
     * Hides cursor
     */
    private void hideWaitCursor() {
        FrameLayout fly_progressbar = (FrameLayout) findViewById(R.id.fly_invitefriend_progressbar);
        fly_progressbar.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets the text size of the components
     */
    private void procSetTextSize() {
        Util.setFontSize(this.m_tvTitle, 8.0F);
    }

    /**
     * Adds new adapter of friends
     */
    private void setFriendAdapter() {
        m_adFriendAdapter = new InviteFriendAdapter(this, m_arrFriendList,
                false);
        m_lvFriends.setAdapter(m_adFriendAdapter);
    }

    /**
     * Requests a page of the friend list
     */
    private void procReqeustForFriends(int pageIndex) {
        String w_strPageIndex = "" + pageIndex;

        // When init returns false, no request is sent and the wait cursor is not shown.
        if (HttpRequestConnection.getInstance().init(this, this)) {
            showWaitCursor();
            HttpRequestConnection.getInstance().requestForSearchMyFriends("",
                    w_strPageIndex);
        }
    }

    /**
     * Request for creating new chatting room
     */
    private void requestForCreateNewChattingRoom(int userCount,
                                                 String strUserHIDs) {
        String strUserCount = "" + userCount;

        if (HttpRequestConnection.getInstance().init(this, this)) {
            showWaitCursor();
            HttpRequestConnection.getInstance()
                    .requestForCreateNewChattingRoom(strUserCount, strUserHIDs);
        }

    }

    /**
     * Finishes this activity
     */
    private void FinishActivity() {
        // Returning to the message-send path starts MessageMainActivity again; otherwise the
        // screen simply closes.
        if (m_bIsFromMessageMainActivity == true) {
            Intent intent = new Intent(this, MessageMainActivity.class);
            startActivity(intent);
            finish();
        } else {
            finish();
        }
    }

    /**
     * Checks if one is selected
     */
    private boolean checkFriendSelectState() {

        // Returns true at the first checked friend; an empty list returns false.
        if (m_arrFriendList.size() != 0) {
            for (int idx = 0; idx < m_arrFriendList.size(); idx++) {
                if (m_arrFriendList.get(idx).checked) {
                    return true;
                }
            }
        } else
            return false;
        return false;
    }

    /**
     * Invites friends to the chatting room
     */
    private boolean procInviteChattingRoom() {

        // The room this screen was opened from, kept when no new friend is added.
        String w_chatroomId = getIntent().getStringExtra("chatroom_id");
        // Starts as the existing member count. The size of m_strChatRoomMemHids split on tabs is
        // used, so "a\tb" gives 2 and "" gives 1.
        int w_nUserCount = 0;

        if (checkFriendSelectState() == false) {
            String w_strMessage = getResources().getString(
                    R.string.MESSAGE_SELECT_NO_FRIEND_EXIST);
            showMsgDialog(w_strMessage, null);
            return false;
        } else {
            String w_strChatRoomMemHids = m_strChatRoomMemHids;
            w_nUserCount = m_strChatRoomMemHids.split("\t").length;

            // On the message-send path there are no existing members, so the first selected friend
            // gets no separator.
            if (m_bIsFromMessageMainActivity == true)
                w_nUserCount = 0;

            for (int i = 0; i < m_arrFriendList.size(); i++) {
                // A checked friend is skipped when the name already appears anywhere in the room
                // title; this is a substring test, so the friend "Ann" is skipped for the title
                // "Joanna".
                if (m_arrFriendList.get(i).checked == true
                        && !m_strInvitedChattingRoomTitle
                        .contains(m_arrFriendList.get(i).name)) {

                    if (w_nUserCount > 0) {
                        w_strChatRoomMemHids += "\t";
                        m_strInvitedChattingRoomTitle += ", ";
                    }

                    // Each added friend replaces the room id, so with exactly one new friend the
                    // id is that friend's chat room.
                    w_chatroomId = m_arrFriendList.get(i).chatroom_id;
                    w_strChatRoomMemHids += m_arrFriendList.get(i).hid;
                    // The title field is changed in place and later passed to MessengerActivity by
                    // either branch below.
                    m_strInvitedChattingRoomTitle += m_arrFriendList.get(i).name;
                    w_nUserCount++;
                }
            }

            /**
             * When did not add and only chatting title, go to Messenger with
             * default user
             */
            if (w_nUserCount == 1
                    || w_nUserCount == m_strChatRoomMemHids.split("\t").length) {
                procGoToMessenger(w_chatroomId, m_strInvitedChattingRoomTitle,
                        w_strChatRoomMemHids);
            }

            /**
             * Make new chatting room
             */
            else if (w_nUserCount > 1) {
                // Stored so procResponseForCreateNewChattingRoom can pass the full member list
                // once the server replies.
                m_strChatRoomMemHids = w_strChatRoomMemHids;
                requestForCreateNewChattingRoom(w_nUserCount,
                        w_strChatRoomMemHids);

                // True only when a create-room request was sent; every other path returns false.
                return true;
            }

        }

        return false;
    }

    /**
     * Opens existing chatting room
     */
    public void procGoToMessenger(String chatroom_id,
                                  String chattingroom_title, String chattingroom_user_hids) {
        // setResult(515) is set before finish, so a caller that started this screen for a result
        // receives code 515. The messenger is opened on tab index 1.
        Intent intent = new Intent(this, MessengerActivity.class);
        intent.putExtra("chat_title", chattingroom_title);
        intent.putExtra("chattingroom_hids", chattingroom_user_hids);
        intent.putExtra("chatroom_id", chatroom_id);
        intent.putExtra("messagemain_tabindex", 1);

        startActivity(intent);
        setResult(515);
        finish();
    }

    /**
     * Handles clicks on iv_invitefriend_decision, iv_invitefriend_back
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_invitefriend_back:
                FinishActivity();
                break;
            case R.id.iv_invitefriend_decision:
                procInviteChattingRoom();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        FinishActivity();
    }

    @Override
    public void onNewMessage(String type, String subject, String content,
                             String info, String userId) {
        // Null while onCreate has not yet bound the view, so an early poll event is ignored.
        if (this.m_viewNotification != null) {
            m_viewNotification.setContent(content);
            m_viewNotification.setSubject(subject);
            m_viewNotification.notifyMessage();
        }
    }

    /**
     * This method parses the codes and shows errors.
     *
     * @param paramResponse
     * The server response.
     */
    @Override
    public void onParseResponse(String paramResponse) {
        // An empty header is treated as a connection failure and hides the wait cursor. Headers
        // other than the three handled codes are ignored and leave the cursor as it is.
        String w_strResponseHeader = ServerResponse
                .parseResponseHearder(paramResponse);
        if (TextUtils.equals(w_strResponseHeader, "")) {
            MessageDialog dlgMessage = new MessageDialog(this, this
                    .getResources().getString(
                            R.string.MESSAGE_ERROR_SERVER_CONNECTION), this
                    .getResources().getString(R.string.MESSAGE_TITLE_ERROR));
            dlgMessage.show();
            hideWaitCursor();
            return;
        } else if (TextUtils.equals(w_strResponseHeader,
                "011")) {
            procResponseForFriend(paramResponse);
        } else if (TextUtils.equals(w_strResponseHeader,
                "031")) {
            procResponseForCreateNewChattingRoom(paramResponse);
        } else if (TextUtils.equals(w_strResponseHeader,
                "044")) {
            procParseCheckServerStatus(paramResponse);
        }
    }

    /**
     * Process Create new chatting room Reponse ("031")
     */
    private void procResponseForCreateNewChattingRoom(String paramResponse) {
        hideWaitCursor();
        String w_chatroomId = "";
        // The header is parsed with a single-tab separator. Success needs code 0 and exactly four
        // tab-separated fields, the third of which (index 2) is the new room id.
        int w_nServerErrorCode = ServerResponse.parseResponseHearder(paramResponse, "\t", "031");

        String[] w_arrServerResults = paramResponse.split("\t");

        if (w_nServerErrorCode == 0 && w_arrServerResults.length == 4) {
            w_chatroomId = w_arrServerResults[2];

            procGoToMessenger(w_chatroomId, m_strInvitedChattingRoomTitle,
                    m_strChatRoomMemHids);
        } else {
            String w_strResponseString = ServerResponse.getErrorString(this, w_nServerErrorCode);
            showMsgDialog(w_strResponseString, null);
        }
    }

    /**
     * Process friend response ("011")
     *
     * @param paramResponse
     * The server response.
     */
    private void procResponseForFriend(String paramResponse) {

        // The reply splits on "\t\t\t" into four parts. Part 2 is "<current page>\t\t<total
        // pages>", and part 3 holds friends separated by "\t\t", each with the tab-separated
        // fields hid, name, status, flags, avatar URL and chat room id.
        int w_nServerCode = ServerResponse.parseResponseHearder(paramResponse, "\t\t\t", "011");
        String[] w_arrServerResult = paramResponse.split("\t\t\t");

        if (w_nServerCode == 0 && (w_arrServerResult.length == 4)) {

            String[] w_arrPageInfo = w_arrServerResult[2].split("\t\t");
            int w_nPgCurNumber = Integer.valueOf(w_arrPageInfo[0]);
            int w_nPgTotalCnt = Integer.valueOf(w_arrPageInfo[1]);
            String[] w_arrFriends = w_arrServerResult[3].split("\t\t");

            /**
             * Parse friend field
             */
            if (m_arrFriendList.size() > 0 && w_nPgCurNumber == 1) {
                m_arrFriendList.clear();
            }
            for (String w_strOneFriend : w_arrFriends) {
                String[] w_arrFriendItem = w_strOneFriend.split("\t");

                FriendItemInfo w_objFriendInfo = new FriendItemInfo();
                w_objFriendInfo.hid = w_arrFriendItem[0];
                w_objFriendInfo.name = w_arrFriendItem[1];

                w_objFriendInfo.status = w_arrFriendItem[2];
                // Flags value 2 marks a favorite, and notify is on when value 1 is clear. Example:
                // flags 3 gives 3%4=3, 3/2=1, so favorite is true; 3%2=1, so notify is false.
                // Flags 2 gives favorite true and notify true.
                w_objFriendInfo.favorite = ((Integer.valueOf(w_arrFriendItem[3]) % 4) / 2 == 1) ? true
                        : false;
                w_objFriendInfo.notify = (Integer.valueOf(w_arrFriendItem[3]) % 2 == 0) ? true
                        : false;
                w_objFriendInfo.avatar_url = w_arrFriendItem[4];
                w_objFriendInfo.chatroom_id = w_arrFriendItem[5];

                // Saves each friend's notify setting under "NOTIFY_" plus the chat room id.
                m_prefMgr.putBooleanData("NOTIFY_"
                        + w_objFriendInfo.chatroom_id, w_objFriendInfo.notify);

                m_arrFriendList.add(w_objFriendInfo);
            }

            // Pages are chained one at a time; the list and count stay unchanged and the wait
            // cursor stays up until the last page arrives.
            if (w_nPgCurNumber < w_nPgTotalCnt) {
                procReqeustForFriends(w_nPgCurNumber + 1);
            } else {
                m_adFriendAdapter.notifyDataSetChanged();
                m_tvFriendCount.setText(getString(R.string.FRIEND) + "("
                        + m_arrFriendList.size() + ")");
                hideWaitCursor();
                return;
            }
        } else {
            // A bad or failed response is retried from page 1 up to five more times; after that
            // the cursor is hidden and the counter reset to 0.
            if (m_iGetFriendListCount < 5) {
                m_iGetFriendListCount++;
                procReqeustForFriends(ORIGINAL_PAGE_INDEX);
            } else {
                hideWaitCursor();
                m_iGetFriendListCount = 0;
            }
        }
    }

    private void procRequestForCheckServerStatus() {
        if(HttpRequestConnection.getInstance().init( this, this )) {
            HttpRequestConnection.getInstance().requestForCheckServerStatus();
        }
    }

    /**
     * Finishes every activity the manager tracks, then starts HomeActivity as the only screen.
     */
    private void restartApp(){

        AppActivityManager.getInstance().finishAllActivity();

        Intent intent = new Intent( this, HomeActivity.class);
        startActivity(intent);
        finish();

    }
    @Override
    protected void onResume() {
        // Tracking is sent again on every resume, not only on create.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Util.track(adTrackId);
                return null;
            }
        }.execute();

        super.onResume();

        // When the flag is set, the server status is checked; otherwise polling is reinitialized
        // with this activity as listener. The flag is then set to true, so a later resume takes
        // the status-check branch unless it is cleared in between.
        if(m_bHomeKeyDown) {
            procRequestForCheckServerStatus();
        } else {
            ClaPollingManager.getInstance().init(this);
            ClaPollingManager.getInstance().setOnNewMessageListener(this);
        }
        m_bHomeKeyDown = true;

        AdBanner adBanner = (AdBanner)findViewById(R.id.banner);
        adBanner.show();
    }

    /**
     * Parse response about server's status
     *
     * @param paramResponse
     * The server response.
     */
    private void procParseCheckServerStatus(String paramResponse) {
        // The status is valid only with code 0 and exactly seven tab-separated fields; any other
        // reply shows an error dialog whose dismissal restarts the app.
        int w_nServerCode = ServerResponse.parseResponseHearder(paramResponse, "044");
        String[] w_arrServerResult = paramResponse.split("\t");

        if (w_nServerCode != 0 || w_arrServerResult.length != 7) {
            MessageDialog w_dlgServerCheck = new MessageDialog(this, ServerResponse.getErrorString(this, w_nServerCode),
                    this.getResources().getString(R.string.MESSAGE_TITLE_ERROR));

            w_dlgServerCheck.show();
            w_dlgServerCheck.setOnDismissListener(m_lsDissmisServerCheckDlg);
        }
    }

    /**
     * Dismissing the server-status error dialog restarts the app from HomeActivity.
     */
    private android.content.DialogInterface.OnDismissListener m_lsDissmisServerCheckDlg
            = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            restartApp();
        }
    };
}
