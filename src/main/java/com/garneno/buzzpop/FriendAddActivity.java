/*
 * Runs the add-friend screen: it loads the friend requests the user has received, looks up one
 * user by a typed ID, or fetches the linked Twitter or Facebook friends and asks the server which
 * of them use the app. Every request goes through the shared HttpRequestConnection with this
 * activity as its listener. Every reply comes back in onParseResponse, which routes it by its
 * header to the list it fills. The received requests and the three per-tab result lists are shared
 * with FriendAddAdapter, which reads them in place, so each change is followed by
 * notifyDataSetChanged. Accept, refuse, send and add calls store the target hid and its new
 * status, and these are applied only when the server answers with result 0.
 */
package com.garneno.buzzpop;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garneno.buzzpop.adapter.FriendAddAdapter;
import com.garneno.buzzpop.common.AppActivityManager;
import com.garneno.buzzpop.common.ClaPollingManager;
import com.garneno.buzzpop.common.MessageDialog;
import com.garneno.buzzpop.common.ServerResponse;
import com.garneno.buzzpop.common.SharedPreferencesMgr;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.customize.NotificationView;
import com.garneno.buzzpop.dataclass.FriendRequestTwitterFacebookItemInfo;
import com.garneno.buzzpop.http.HttpRequestConnection;
import com.garneno.buzzpop.listener.OnNewMessageListener;
import com.garneno.buzzpop.listener.OnParseResponseListener;
import com.garneno.buzzpop.listener.OnSnsResponseListener;

import java.util.ArrayList;

/**
 * Add-friend screen: the friend requests received (047 op 2, accepted or refused with 046 op 3/4)
 * above the results of the current tab: a user found by ID (018, request with 046 op 1), or the
 * Twitter / Facebook friends who use the app (020 type 1/2, added with 019).
 */
public class FriendAddActivity extends BuzzPopActivityBase implements OnNewMessageListener, View.OnClickListener,
		OnParseResponseListener, OnSnsResponseListener {

	/**
	 * Each tab index is both a position in TAB_BUTTON_IDS and the index of that tab's list in
	 * m_arrBottomDataList, so the three must stay in the same order.
	 */
	private final int TAB_ID = 0;
	private final int TAB_TWITTER = 1;
	private final int TAB_FACEBOOK = 2;
	private final int[] TAB_BUTTON_IDS = {R.id.btn_friendadd_idsearch, R.id.btn_friendadd_twittersearch,
			R.id.btn_friendadd_facebooksearch};
	/**
	 * These are the values written into an item's status field by procSetUserStatus after a
	 * successful 046 or 019 reply.
	 */
	private final String STATUS_NEW_USER = "0";
	private final String STATUS_FRIEND = "1";
	private final String STATUS_SENT_REQUEST = "2";

	private ListView m_lvFriendAdd;
	private EditText m_edtKeyword;
	private NotificationView m_viewNotification;
	private ColorDrawable m_drawDivider;
	private FriendAddAdapter m_adFriendAdd;
	private SharedPreferencesMgr m_prefMgr;

	/**
	 * The received requests come before the tab rows in the adapter's numbering, which is why
	 * procGetUser subtracts this list's size.
	 */
	private ArrayList<FriendRequestTwitterFacebookItemInfo> m_arrFriendRequestRecieveList;
	// one result list per tab; a single null entry stands for "nobody found"
	private ArrayList<ArrayList<FriendRequestTwitterFacebookItemInfo>> m_arrBottomDataList;
	/**
	 * Set only by procSetTab; the adapter reads it through procGetTabIndex and the isXxxTab
	 * methods.
	 */
	private int m_nTabIndex;

	// the user of the request on its way, and the status it gets when the server agrees
	private String m_strRequestHid;
	/**
	 * Each new request overwrites both fields, so a 046 or 019 reply always applies to the most
	 * recently requested user.
	 */
	private String m_strRequestStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friendadd);
		m_viewNotification = (NotificationView) findViewById(R.id.view_notification);
		ClaPollingManager.getInstance().setOnNewMessageListener(this);

		// Starting at false makes the first onResume start polling instead of asking for a server
		// check.
		m_bHomeKeyDown = false;
		m_prefMgr = new SharedPreferencesMgr(this);
		m_arrFriendRequestRecieveList = new ArrayList<FriendRequestTwitterFacebookItemInfo>();
		m_arrBottomDataList = new ArrayList<ArrayList<FriendRequestTwitterFacebookItemInfo>>();
		// One empty list per tab button, so get(tabIndex) is valid for every tab before any search
		// runs.
		for (int i = 0; i < TAB_BUTTON_IDS.length; i++)
			m_arrBottomDataList.add(new ArrayList<FriendRequestTwitterFacebookItemInfo>());

		m_lvFriendAdd = (ListView) findViewById(R.id.lv_friendadd);
		m_edtKeyword = (EditText) findViewById(R.id.edt_friendadd_keyword);
		findViewById(R.id.iv_friendadd_back).setOnTouchListener(Util.touchListener);
		Util.setFontSize((TextView) findViewById(R.id.tv_friendadd_title), 8.0F);

		// The adapter recolours the divider for message rows; one drawable is recoloured so that
		// no new layout pass is asked for.
		m_drawDivider = new ColorDrawable(getResources().getColor(R.color.timebar_color2));
		m_lvFriendAdd.setDivider(m_drawDivider);
		m_lvFriendAdd.setDividerHeight(1);
		// The adapter holds these very list objects, so the activity only clears and refills them
		// and never replaces them; replacing one would leave the adapter showing stale rows.
		m_adFriendAdd = new FriendAddAdapter(this, m_arrFriendRequestRecieveList, m_arrBottomDataList);
		m_lvFriendAdd.setAdapter(m_adFriendAdd);

		m_edtKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A null event comes from the keyboard's action button; a hardware Enter sends
				// down and up events, and only the down event searches, so each press searches
				// once.
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
					procRequestForSearchUserById();
				return true;
			}
		});

		// The ID tab opens first with an empty list, which stays empty until a search; the
		// received requests are fetched in parallel.
		procSetTab(TAB_ID);
		procRequestForFriendRequestRecieved();
	}

	/*********************************************************
	 * called by FriendAddAdapter
	 *********************************************************/
	public int procGetTabIndex() {
		return m_nTabIndex;
	}

	public boolean isIdSearchTab() {
		return m_nTabIndex == TAB_ID;
	}

	public boolean isTwitterSearchTab() {
		return m_nTabIndex == TAB_TWITTER;
	}

	public boolean isFacebookSearchTab() {
		return m_nTabIndex == TAB_FACEBOOK;
	}

	/** Twitter and Facebook are linked on the profile screen. */
	public void procGoToSetting() {
		m_bHomeKeyDown = false;
		// 426 is the request code that onActivityResult checks for. Clearing m_bHomeKeyDown keeps
		// the return from the profile from triggering a server check.
		startActivityForResult(new Intent(this, ProfileActivity.class), 426);
	}

	public void procSetListDividerColor(int color) {
		m_drawDivider.setColor(color);
	}

	public String procGetNonUserString() {
		// This is the text of the null "nobody found" row, which differs between the ID tab and
		// the two SNS tabs.
		return getString(isIdSearchTab() ? R.string.FRIENDADD_NO_USER : R.string.FRIENDADD_NO_SNS_FRIEND);
	}

	/** index counts the received requests first, then the rows of the current tab. */
	public void procRequestForAcceptFriendRequestRecieved(int index) {
		// For example, with 2 received requests, index 1 picks the second request and index 3
		// picks row 1 of the current tab.
		procRequestForSetFriendRequest(procGetUser(index).hid, "3", STATUS_FRIEND);
	}

	public void procRequestForRefuseFriendRequestRecieved(int index) {
		procRequestForSetFriendRequest(procGetUser(index).hid, "4", STATUS_NEW_USER);
	}

	public void procRequestForSendFriendRequest() {
		// This always takes the first row of the ID tab, since the 018 reply handler keeps at most
		// one user there.
		procRequestForSetFriendRequest(m_arrBottomDataList.get(TAB_ID).get(0).hid, "1", STATUS_SENT_REQUEST);
	}

	public void procAddTwitter(int index) {
		// Here index is a position in the Twitter list itself, not counted after the received
		// requests as in procGetUser; procAddFacebook does the same.
		procRequestForAddFriend(m_arrBottomDataList.get(TAB_TWITTER).get(index));
	}

	public void procAddFacebook(int index) {
		procRequestForAddFriend(m_arrBottomDataList.get(TAB_FACEBOOK).get(index));
	}

	private FriendRequestTwitterFacebookItemInfo procGetUser(int index) {
		if (index < m_arrFriendRequestRecieveList.size())
			return m_arrFriendRequestRecieveList.get(index);
		return m_arrBottomDataList.get(m_nTabIndex).get(index - m_arrFriendRequestRecieveList.size());
	}

	/*********************************************************
	 * tabs
	 *********************************************************/
	private void procSetTab(int tabIndex) {
		m_nTabIndex = tabIndex;
		// Only the button of the chosen tab is selected.
		for (int i = 0; i < TAB_BUTTON_IDS.length; i++)
			findViewById(TAB_BUTTON_IDS[i]).setSelected(i == tabIndex);
		findViewById(R.id.lly_friendadd_search).setVisibility(tabIndex == TAB_ID ? View.VISIBLE : View.GONE);

		// An unlinked account shows the message row with the link to the settings; a linked one
		// fetches its friends, then asks which of them use the app.
		if (tabIndex != TAB_ID) {
			// An SNS tab's list is emptied each time the tab is opened and is refilled by the
			// friend lookup; the ID tab keeps its last search result.
			m_arrBottomDataList.get(tabIndex).clear();
			if (!m_prefMgr.getBooleanData(tabIndex == TAB_TWITTER ? "TWITTER_LINK" : "FACEBOOK_LINK", false))
				m_arrBottomDataList.get(tabIndex).add(null);
			else if (tabIndex == TAB_TWITTER)
				loginTwitter(this, 1);
			else
				loginFacebook(null, this, 1);
		}
		// The adapter is refreshed straight away, so the new tab shows before any reply arrives.
		m_adFriendAdd.notifyDataSetChanged();
	}

	/** Fills a tab's list with the users found, or with the "nobody found" row. */
	private void procSetResult(int tabIndex, ArrayList<FriendRequestTwitterFacebookItemInfo> users) {
		ArrayList<FriendRequestTwitterFacebookItemInfo> w_arrList = m_arrBottomDataList.get(tabIndex);
		w_arrList.clear();
		// For example, an 018 reply with no parsable record gives an empty list, which becomes the
		// single null row that the adapter shows as the "nobody found" message.
		if (users == null || users.size() == 0)
			w_arrList.add(null);
		else
			w_arrList.addAll(users);
		m_adFriendAdd.notifyDataSetChanged();
	}

	/** The friend's received request goes away, and every row of that user shows the new status. */
	private void procSetUserStatus(String hid, String status) {
		// The loop walks backwards so that removing entry i does not shift the entries it has not
		// visited yet; duplicate entries for the same hid are all removed.
		for (int i = m_arrFriendRequestRecieveList.size() - 1; i >= 0; i--)
			if (TextUtils.equals(m_arrFriendRequestRecieveList.get(i).hid, hid))
				m_arrFriendRequestRecieveList.remove(i);
		// The same user may appear in several tabs, so every list is updated; null "nobody found"
		// rows are skipped.
		for (ArrayList<FriendRequestTwitterFacebookItemInfo> w_arrList : m_arrBottomDataList)
			for (FriendRequestTwitterFacebookItemInfo w_objUser : w_arrList)
				if (w_objUser != null && TextUtils.equals(w_objUser.hid, hid))
					w_objUser.status = status;
		m_adFriendAdd.notifyDataSetChanged();
	}

	@Override
	public void setMyTwitterFriends(ArrayList<FriendRequestTwitterFacebookItemInfo> list) {
		// The SNS login flow delivers the linked account's friends here; "1" tags the check as
		// Twitter, and the reply's leading digit selects the tab.
		procRequestForCheckSnsFriends(list, "1", TAB_TWITTER);
	}

	@Override
	public void setMyFacebookFriends(ArrayList<FriendRequestTwitterFacebookItemInfo> list) {
		procRequestForCheckSnsFriends(list, "2", TAB_FACEBOOK);
	}

	// Only the profile screen registers accounts (login type 0); friend search uses type 1.
	@Override
	public void registerTwitterId(String txt_sns_id) {
	}

	@Override
	public void registerFacebookId(String txt_sns_id) {
	}

	/*********************************************************
	 * requests
	 *********************************************************/
	private void showWaitCursor(boolean show) {
		findViewById(R.id.fly_friendadd_progressbar).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	private void procRequestForFriendRequestRecieved() {
		// If init fails, nothing is sent and the wait cursor stays hidden; the same pattern is
		// used by every request method below.
		if (HttpRequestConnection.getInstance().init(this, this)) {
			showWaitCursor(true);
			HttpRequestConnection.getInstance().requestForSearchFriendRequest("2");
		}
	}

	private void procRequestForSearchUserById() {
		String w_strKeyword = m_edtKeyword.getText().toString().trim();
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(m_edtKeyword.getWindowToken(), 0);
		if (w_strKeyword.length() > 0 && HttpRequestConnection.getInstance().init(this, this)) {
			showWaitCursor(true);
			HttpRequestConnection.getInstance().requestForSearchUserbyID(w_strKeyword);
		}
	}

	/** The server knows the SNS accounts by the names registered on the profile screen. */
	private void procRequestForCheckSnsFriends(ArrayList<FriendRequestTwitterFacebookItemInfo> list, String type, int tabIndex) {
		StringBuilder w_sbIds = new StringBuilder();
		for (FriendRequestTwitterFacebookItemInfo w_objFriend : list)
			w_sbIds.append(w_sbIds.length() == 0 ? "" : "\t").append(w_objFriend.name);
		// An empty friend list shows the "nobody found" row without contacting the server.
		if (list.size() == 0)
			procSetResult(tabIndex, null);
		else if (HttpRequestConnection.getInstance().init(this, this)) {
			showWaitCursor(true);
			HttpRequestConnection.getInstance().requestForCheckFbTwFriend(w_sbIds.toString(), String.valueOf(list.size()), type);
		}
	}

	private void procRequestForSetFriendRequest(String hid, String op, String status) {
		if (HttpRequestConnection.getInstance().init(this, this)) {
			// The target is stored only after init succeeds, so a failed attempt leaves the
			// previous values in place.
			m_strRequestHid = hid;
			m_strRequestStatus = status;
			showWaitCursor(true);
			HttpRequestConnection.getInstance().requestForSetFriendRequest(hid, op);
		}
	}

	/** A friend found through Twitter or Facebook is added at once. */
	private void procRequestForAddFriend(FriendRequestTwitterFacebookItemInfo user) {
		// A null (the "nobody found" row) or a failed init sends nothing.
		if (user != null && HttpRequestConnection.getInstance().init(this, this)) {
			m_strRequestHid = user.hid;
			m_strRequestStatus = STATUS_FRIEND;
			showWaitCursor(true);
			HttpRequestConnection.getInstance().requestForAddFriend(user.hid);
		}
	}

	/*********************************************************
	 * replies
	 *********************************************************/
	/** Records of `hid name status avatar_url [sns_id]`. */
	private ArrayList<FriendRequestTwitterFacebookItemInfo> procParseUsers(String[] sections) {
		ArrayList<FriendRequestTwitterFacebookItemInfo> w_arrUsers = new ArrayList<FriendRequestTwitterFacebookItemInfo>();
		// Sections are separated by triple tabs, and the records sit in section 3; records are
		// split by double tabs and fields by single tabs. For example,
		// "h1\tA\t0\tu1\t\th2\tB\t1\tu2" gives two users, and a record with fewer than 4 fields is
		// skipped.
		if (sections.length < 4)
			return w_arrUsers;
		for (String s : sections[3].split("\t\t")) {
			String[] w_arrItem = s.split("\t");
			if (w_arrItem.length >= 4) {
				FriendRequestTwitterFacebookItemInfo w_objUser = new FriendRequestTwitterFacebookItemInfo();
				w_objUser.hid = w_arrItem[0];
				w_objUser.name = w_arrItem[1];
				w_objUser.status = w_arrItem[2];
				w_objUser.avatar_url = w_arrItem[3];
				w_arrUsers.add(w_objUser);
			}
		}
		return w_arrUsers;
	}

	@Override
	public void onParseResponse(String responseString) {
		// The cursor is hidden for every reply, including headers that no branch below handles.
		showWaitCursor(false);
		String w_strHeader = ServerResponse.parseResponseHearder(responseString);
		String[] w_arrSections = responseString.split("\t\t\t");
		int result;
		// An empty header is treated as a failed connection.
		if (TextUtils.equals(w_strHeader, "")) {
			showMsgDialog(getString(R.string.MESSAGE_ERROR_SERVER_CONNECTION), getString(R.string.MESSAGE_TITLE_ERROR));
		} else if (TextUtils.equals(w_strHeader, "047")) {
			// A non-zero result leaves the current list untouched and shows no message.
			if (ServerResponse.parseResponseHearder(responseString, "\t\t\t", "047") == 0) {
				m_arrFriendRequestRecieveList.clear();
				m_arrFriendRequestRecieveList.addAll(procParseUsers(w_arrSections));
				// The received requests have been seen.
				m_prefMgr.putBooleanData("REQUEST_FRIEND", false);
				m_adFriendAdd.notifyDataSetChanged();
			}
		} else if (TextUtils.equals(w_strHeader, "018")) {
			result = ServerResponse.parseResponseHearder(responseString, "\t\t\t", "018");
			// EServerResponseUserNoErr counts as success; with no record parsed, procSetResult
			// then shows the "nobody found" row.
			if (result == 0 || result == ServerResponse.EServerResponseUserNoErr) {
				ArrayList<FriendRequestTwitterFacebookItemInfo> w_arrUsers = procParseUsers(w_arrSections);
				// only one user has an ID
				while (w_arrUsers.size() > 1)
					w_arrUsers.remove(1);
				procSetResult(TAB_ID, w_arrUsers);
			} else
				showMsgDialog(ServerResponse.getErrorString(this, result), null);
		} else if (TextUtils.equals(w_strHeader, "046") || TextUtils.equals(w_strHeader, "019")) {
			// Both the 046 and 019 replies use the target stored by the request methods.
			result = ServerResponse.parseResponseHearder(responseString, w_strHeader);
			if (result == 0)
				procSetUserStatus(m_strRequestHid, m_strRequestStatus);
			else
				showMsgDialog(ServerResponse.getErrorString(this, result), null);
		} else if (TextUtils.equals(w_strHeader, "044")) {
			procParseCheckServerStatus(responseString);
		} else if (w_arrSections[0].endsWith("\t020")) {
			// typed reply "<type>\t020...", type 1 Twitter, 2 Facebook
			result = ServerResponse.parseResponseHearder(responseString.substring(2), "\t\t\t", "020");
			// The type digit and its tab take the first two characters, so they are cut off before
			// the header check; the same leading digit then picks the tab.
			if (result == 0)
				procSetResult(responseString.startsWith("1") ? TAB_TWITTER : TAB_FACEBOOK, procParseUsers(w_arrSections));
			else
				showMsgDialog(ServerResponse.getErrorString(this, result), null);
		}
	}

	private void procParseCheckServerStatus(String responseString) {
		int result = ServerResponse.parseResponseHearder(responseString, "044");
		// A result of 0 still counts as a failure unless the reply splits into exactly 7
		// tab-separated fields.
		if (result != 0 || responseString.split("\t").length != 7) {
			MessageDialog w_dlgServerCheck = new MessageDialog(this, ServerResponse.getErrorString(this, result),
					getString(R.string.MESSAGE_TITLE_ERROR));
			w_dlgServerCheck.show();
			// Closing the error restarts the app from home.
			w_dlgServerCheck.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					AppActivityManager.getInstance().finishAllActivity();
					startActivity(new Intent(FriendAddActivity.this, HomeActivity.class));
					finish();
				}
			});
		}
	}

	/*********************************************************
	 * events
	 *********************************************************/
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_friendadd_back:
			onBackPressed();
			break;
		case R.id.btn_friendadd_idsearch:
			procSetTab(TAB_ID);
			break;
		case R.id.btn_friendadd_twittersearch:
			procSetTab(TAB_TWITTER);
			break;
		case R.id.btn_friendadd_facebooksearch:
			procSetTab(TAB_FACEBOOK);
			break;
		// Clearing the box does not start a search or empty the ID tab's result.
		case R.id.iv_friendadd_search_delete:
			m_edtKeyword.setText("");
			break;
		default:
			break;
		}
	}

	/** MessageMainActivity closed itself when it opened this screen, so it is opened again. */
	@Override
	public void onBackPressed() {
		Intent w_intent = new Intent(this, MessageMainActivity.class);
		w_intent.putExtra("messagemain_tabindex", 2);
		startActivity(w_intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A requestCode of 426 means the return from procGoToSetting; procSetTab then reads the
		// link flag again and fetches the friends again.
		super.onActivityResult(requestCode, resultCode, data);
		// Back from the profile: the account may have been linked or unlinked.
		if (requestCode == 426)
			procSetTab(m_nTabIndex);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back from outside checks the server; the first resume starts polling.
		if (m_bHomeKeyDown) {
			if (HttpRequestConnection.getInstance().init(this, this))
				HttpRequestConnection.getInstance().requestForCheckServerStatus();
		} else {
			ClaPollingManager.getInstance().init(this);
			ClaPollingManager.getInstance().setOnNewMessageListener(this);
		}
		// This is set after every resume, so a later resume checks the server unless a screen
		// opened from here cleared the flag first, as procGoToSetting does.
		m_bHomeKeyDown = true;
	}

	@Override
	public void onNewMessage(String type, String subject, String content, String info, String userId) {
		if (m_viewNotification != null) {
			m_viewNotification.setContent(content);
			m_viewNotification.setSubject(subject);
			m_viewNotification.notifyMessage();
		}
		// a new friend request
		if (TextUtils.equals(type, "9"))
			procRequestForFriendRequestRecieved();
	}
}
