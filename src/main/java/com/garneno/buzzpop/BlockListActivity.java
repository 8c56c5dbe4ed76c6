/*
 * Shows the user's blocked friends, loaded from a "049" server response, and lets a swipe on a row
 * send a "048" request that changes that friend's block state. The list held in
 * m_arrFriendBlockList backs the adapter. It is refilled on each successful load, and a row is
 * removed when its "048" request succeeds. Only one "048" request is in flight at a time:
 * m_strSetFriendBlockHid holds the friend's hid until the response or a connection error clears
 * it. Short load responses are retried a few times. An ad-track id is reported on creation and on
 * every resume, and after the first resume a server status check can restart the app.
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

import com.garneno.buzzpop.adapter.BlockListAdapter;
import com.garneno.buzzpop.common.AppActivityManager;
import com.garneno.buzzpop.common.BlockListViewSwipeGesture;
import com.garneno.buzzpop.common.ClaPollingManager;
import com.garneno.buzzpop.common.MessageDialog;
import com.garneno.buzzpop.common.ServerResponse;
import com.garneno.buzzpop.common.SharedPreferencesMgr;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.customize.AdBanner;
import com.garneno.buzzpop.customize.NotificationView;
import com.garneno.buzzpop.dataclass.FriendBlockItemInfo;
import com.garneno.buzzpop.http.HttpRequestConnection;
import com.garneno.buzzpop.listener.OnNewMessageListener;
import com.garneno.buzzpop.listener.OnParseResponseListener;

import java.util.ArrayList;

public class BlockListActivity extends BuzzPopActivityBase implements
        OnNewMessageListener, View.OnClickListener, OnParseResponseListener {

    private ImageView m_ivBack;
    private TextView m_tvTitle;
    private ListView m_lvBlockList;

    /**
     * Rows are parsed from the "049" response; each entry carries the hid used for swipe requests.
     */
    private ArrayList<FriendBlockItemInfo> m_arrFriendBlockList;

    private SharedPreferencesMgr m_prefMgr;
    private BlockListAdapter m_adBlockListAdapter;
    private boolean m_bHomeKeyDown;
    /**
     * Counts retries of the load request; it is reset to 0 on success and when giving up.
     */
    private int m_iRequestCount;

    private NotificationView m_viewNotification;
    private FrameLayout m_flyProgressBar;
    private int m_nSetFriendBlockIndex;
    /**
     * Non-null means a "048" request is pending, and procRequestForSetFriendBlock ignores new
     * swipes until it is cleared.
     */
    private String m_strSetFriendBlockHid;

    // ad track
    private String adTrackId = "385";

    /**
     * Only half and full swipes act; a negative position is ignored, and the other callbacks do
     * nothing.
     */
    BlockListViewSwipeGesture.TouchCallbacks swipeListener = new BlockListViewSwipeGesture.TouchCallbacks() {
        @Override
        public void OnClickListView(int position) {

        }

        @Override
        public void onDismiss(int position) {

        }

        @Override
        public void HalfSwipeListView(int position) {
            if (position >= 0) {
                // The index is stored so the request can read the friend's hid from this row.
                m_nSetFriendBlockIndex = position;
                // A half swipe sends op "3", while a full swipe sends "2".
                procRequestForSetFriendBlock("3");
            }
        }

        @Override
        public void FullSwipeListView(int position) {
            if (position >= 0) {
                m_nSetFriendBlockIndex = position;
                procRequestForSetFriendBlock("2");
            }
        }

        @Override
        public void LoadDataForScroll(int count) {

        }
    };

    private DialogInterface.OnDismissListener m_lsDissmisServerCheckDlg = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            restartApp();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Util.track runs in doInBackground, off the UI thread, before the layout is set.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Util.track(adTrackId);
                return null;
            }
        }.execute();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocklist);
        m_viewNotification = (NotificationView) findViewById(R.id.view_notification);
        ClaPollingManager.getInstance().setOnNewMessageListener(this);

        procInit();
    }

    private void procInit() {
        procInitGeneralVariables();
        procInitWidgetVariables();
        procInitWidgets();

        setListAdapter();

        procSetFontSize();

        // Runs last, after the adapter exists, so the response handler can notify it.
        procReqeustForSearchFriendBlock();
    }

    private void procInitGeneralVariables() {
        m_Context = this;

        m_arrFriendBlockList = new ArrayList<FriendBlockItemInfo>();
        m_prefMgr = new SharedPreferencesMgr(this);
        m_bHomeKeyDown = false;
    }

    private void procInitWidgetVariables() {
        m_ivBack = (ImageView) findViewById(R.id.iv_blocklist_back);
        m_tvTitle = (TextView) findViewById(R.id.tv_blocklist_title);
        m_lvBlockList = (ListView) findViewById(R.id.lv_blocklist);
        m_flyProgressBar = (FrameLayout) findViewById(R.id.fly_blocklist_progressbar);
    }

    private void procInitWidgets() {
        m_ivBack.setOnTouchListener(Util.touchListener);

        // The gesture helper is set as the list's touch listener and reports row swipes to
        // swipeListener.
        BlockListViewSwipeGesture touchListener = new BlockListViewSwipeGesture(
                m_lvBlockList, swipeListener, this);
        touchListener.SwipeType = BlockListViewSwipeGesture.Double;
        m_lvBlockList.setOnTouchListener(touchListener);
    }

    private void procSetFontSize() {
        Util.setFontSize(m_tvTitle, 8);
    }

    private void showWaitCursor() {
        m_flyProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideWaitCursor() {
        m_flyProgressBar.setVisibility(View.INVISIBLE);
    }

    private void procReqeustForSearchFriendBlock() {
        // The wait cursor is shown only when a request is actually sent.
        if (HttpRequestConnection.getInstance().init(this, this)) {
            showWaitCursor();
            HttpRequestConnection.getInstance().requestForSearchFriendBlock();
        }
    }

    private void setListAdapter() {
        m_adBlockListAdapter = new BlockListAdapter(this,
                m_arrFriendBlockList);
        m_lvBlockList.setAdapter(m_adBlockListAdapter);
    }

    /**
     * m_nSetFriendBlockIndex must be a valid index into the current list. The hid is recorded only
     * when init succeeds, so a failed init leaves swipes open for another try.
     */
    private void procRequestForSetFriendBlock(String op) {
        if (m_strSetFriendBlockHid != null) {
            return;
        }
        String w_strFriendHid = m_arrFriendBlockList.get(m_nSetFriendBlockIndex).hid;
        if (HttpRequestConnection.getInstance().init(this, this)) {
            m_strSetFriendBlockHid = w_strFriendHid;
            showWaitCursor();
            HttpRequestConnection.getInstance().requestForSetFriendBlock(
                    w_strFriendHid, op);
        }
    }

    /**
     * Close this activity.
     */
    private void procGoToProfile() {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_blocklist_back:
            procGoToProfile();
            break;

        default:
            break;
        }
    }

    @Override
    public void onBackPressed() {
        procGoToProfile();
    }

    /**
     * Expects exactly 4 parts split on "\t\t\t". The fourth part lists friends separated by
     * "\t\t", each with hid, name and avatar URL separated by "\t". For example,
     * "h1\tn1\tu1\t\th2\tn2" yields one entry, because the second friend has only 2 fields and is
     * skipped.
     */
    private void procResponseForFriendBlock(String responseString) {
        int result = ServerResponse.parseResponseHearder(responseString,
                "\t\t\t", "049");
        String[] componentArray = responseString
                .split("\t\t\t");
        if (result == 0 && componentArray.length == 4) {
            hideWaitCursor();
            String[] w_arrFriends = componentArray[3].split("\t\t");
            if (w_arrFriends.length != 0) {
                if (m_arrFriendBlockList.size() > 0) {
                    // The old rows are cleared so a reload replaces the list instead of appending
                    // to it.
                    m_arrFriendBlockList.clear();
                }
                for (String s : w_arrFriends) {
                    String[] w_arrFriendItem = s
                            .split("\t");
                    if (w_arrFriendItem.length >= 3) {
                        FriendBlockItemInfo w_objFriendBlockInfo = new FriendBlockItemInfo();
                        w_objFriendBlockInfo.hid = w_arrFriendItem[0];
                        w_objFriendBlockInfo.name = w_arrFriendItem[1];
                        w_objFriendBlockInfo.avatar_url = w_arrFriendItem[2];
                        m_arrFriendBlockList.add(w_objFriendBlockInfo);
                    }
                }
                m_adBlockListAdapter.notifyDataSetChanged();
                m_iRequestCount = 0;
            }
        } else {
            // Only a response with fewer than 2 parts is retried, and only while the count is
            // below 5. Counts 0 to 4 each resend, so at most 6 requests are made. Any other
            // failure hides the cursor at once.
            if (m_iRequestCount < 5 && componentArray.length < 2) {
                m_iRequestCount++;
                procReqeustForSearchFriendBlock();
            } else {
                hideWaitCursor();
                m_iRequestCount = 0;
            }
        }
    }

    private void procResponseForSetFriendBlock(String responseString) {
        hideWaitCursor();
        // The pending hid is taken and cleared before the result is checked, so swipes are
        // re-enabled whether the request failed or succeeded.
        String w_strHid = m_strSetFriendBlockHid;
        m_strSetFriendBlockHid = null;
        int result = ServerResponse.parseResponseHearder(responseString, "048");
        if (result != 0) {
            // On failure the list is left unchanged and only the error text is shown.
            showMsgDialog(ServerResponse.getErrorString(this, result), null);
        } else {
            // The row is found by the hid sent with the request, so a reload since the swipe
            // does not matter.
            for (int i = 0; i < m_arrFriendBlockList.size(); i++) {
                if (TextUtils.equals(m_arrFriendBlockList.get(i).hid, w_strHid)) {
                    m_arrFriendBlockList.remove(i);
                    break;
                }
            }
            m_adBlockListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onParseResponse(String paramResponse) {
        String w_strResponseHeader = ServerResponse
                .parseResponseHearder(paramResponse);
        // A connection failure also clears the pending hid, so a failed "048" request does not
        // block later swipes.
        if (TextUtils.equals(w_strResponseHeader, "")) {
            MessageDialog dlgMessage = new MessageDialog(this, getResources()
                    .getString(R.string.MESSAGE_ERROR_SERVER_CONNECTION),
                    getResources().getString(R.string.MESSAGE_TITLE_ERROR));
            dlgMessage.show();
            hideWaitCursor();
            m_strSetFriendBlockHid = null;
        } else {
            // The header selects the handler; any other header is ignored.
            if (TextUtils.equals(w_strResponseHeader, "049")) {
                procResponseForFriendBlock(paramResponse);
            } else if (TextUtils.equals(w_strResponseHeader, "048")) {
                procResponseForSetFriendBlock(paramResponse);
            } else if (TextUtils.equals(w_strResponseHeader, "044")) {
                procParseCheckServerStatus(paramResponse);
            }
        }
    }

    private void procRequestForCheckServerStatus() {
        if (HttpRequestConnection.getInstance().init(this, this)) {
            HttpRequestConnection.getInstance().requestForCheckServerStatus();
        }
    }

    private void restartApp() {
        AppActivityManager.getInstance().finishAllActivity();

        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    private void procParseCheckServerStatus(String responseString) {
        int result = ServerResponse.parseResponseHearder(responseString, "044");
        String[] componentArray = responseString
                .split("\t");
        // A non-zero result, or any field count other than 7, shows an error dialog whose
        // dismissal restarts the app.
        if (result != 0 || componentArray.length != 7) {
            MessageDialog w_dlgServerCheck = new MessageDialog(this,
                    ServerResponse.getErrorString(this, result), getResources().getString(
                            R.string.MESSAGE_TITLE_ERROR));
            w_dlgServerCheck.show();
            w_dlgServerCheck.setOnDismissListener(m_lsDissmisServerCheckDlg);
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (m_bHomeKeyDown) {
            procRequestForCheckServerStatus();
        } else {
            ClaPollingManager.getInstance().init(this);
            ClaPollingManager.getInstance().setOnNewMessageListener(this);
        }
        m_bHomeKeyDown = true;
        
        AdBanner ad = (AdBanner) findViewById(R.id.banner);
        // The banner is shown again on every resume.
        ad.show();

        // ad track
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Util.track(adTrackId);
                return null;
            }
        }.execute();
    }

    @Override
    public void onNewMessage(String type, String subject, String content, String info,
            String userId) {
        // Notifications that arrive before the view has been looked up are dropped.
        if (m_viewNotification != null) {
            m_viewNotification.setContent(content);
            m_viewNotification.setSubject(subject);
            m_viewNotification.notifyMessage();
        }
    }
}
