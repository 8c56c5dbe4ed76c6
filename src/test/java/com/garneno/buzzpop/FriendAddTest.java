/*
 * Drives the add-friend screen the way a user does and checks both the screen and the server's
 * replies. openFriendAdd walks from Home to the screen and records my hid in m_strMe. user and
 * askMe set up other accounts and their requests straight through server.handle, and askMe needs
 * m_strMe, so openFriendAdd must run first. settle waits out the progress overlay after each
 * action, and row, text and count read the list by position. Each test sets polling mode before it
 * starts and clears the Facebook sign-in properties when it ends, so tests don't leak into each
 * other.
 */
package com.garneno.buzzpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.ServerResponse;
import com.garneno.buzzpop.common.SharedPreferencesMgr;
import com.garneno.buzzpop.dataclass.AppData;
import com.garneno.buzzpop.standin.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Add friend: ID search and requests, received requests, Facebook and Twitter friends. */
public class FriendAddTest extends AppTestBase {
	/**
	 * My hid, assigned only in openFriendAdd; askMe and every assertion that compares against it
	 * rely on that call having run first.
	 */
	private String m_strMe;

	/**
	 * Constant.PUSH_MODE is static, so it is reset before every test; with push off, requests
	 * reach the open screen only through the poll that askMe waits for.
	 */
	@Before
	public void pollMode() {
		Constant.PUSH_MODE = false;
	}

	/**
	 * The Facebook tests set these properties before opening the screen; clearing them stops a
	 * later test in the same JVM from starting already signed in.
	 */
	@After
	public void signOut() {
		System.clearProperty("facebook.user.id");
		System.clearProperty("facebook.user.name");
		System.clearProperty("facebook.friends");
	}

	/** Home -> Message -> friends tab -> add friend, as the user goes. */
	private FriendAddActivity openFriendAdd() {
		startHome().findViewById(R.id.lly_home_message).performClick();
		// The hid is read after startHome has run, when AppData holds the signed-in user.
		m_strMe = AppData.getInstance().hid;
		MessageMainActivity w_main = waitFor(MessageMainActivity.class);
		// Lets the message screen finish its own start-up before the tab and button clicks, which
		// would otherwise hit a screen still loading.
		device.run(500);
		w_main.findViewById(R.id.iv_messagemain_friend).performClick();
		device.run(500);
		w_main.findViewById(R.id.iv_messagemain_friendadd).performClick();
		// settle makes the first load of the add-friend list finish before any test reads rows.
		return settle(waitFor(FriendAddActivity.class));
	}

	private FriendAddActivity settle(FriendAddActivity act) {
		// Runs queued work for 300 ms, waits up to 15000 ms for the overlay to leave VISIBLE (GONE
		// and INVISIBLE both count), then runs 300 ms more so the list redraws with the loaded
		// data.
		device.run(300);
		assertTrue(device.until(() -> act.findViewById(R.id.fly_friendadd_progressbar).getVisibility() != View.VISIBLE, 15000));
		device.run(300);
		return act;
	}

	private static View row(FriendAddActivity act, int position) {
		// getChildAt indexes the laid-out children, not adapter positions, so the index matches
		// only while row 0 is the first visible row; it returns null before layout or past the
		// last child.
		return ((ListView) act.findViewById(R.id.lv_friendadd)).getChildAt(position);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private void click(FriendAddActivity act, int position, int id) {
		// Every row click is followed by settle, so the request the button sends has finished
		// before the next assertion.
		row(act, position).findViewById(id).performClick();
		settle(act);
	}

	/** Registers another user with the given user ID (001, 009 type 1); returns the hid. */
	private String user(String userId) {
		// Index 2 of registerOtherUser's result is the hid; the 009 type 1 call gives the account
		// the user ID that the ID search looks up.
		String w_strHid = registerOtherUser(userId)[2];
		server.handle("009", params("hid", w_strHid, "type", "1", "info", userId), null);
		return w_strHid;
	}

	/** The users send me friend requests (046 op 1); the poll brings them onto the open screen. */
	private void askMe(FriendAddActivity act, String... hids) {
		for (String w_strHid : hids)
			server.handle("046", params("hid", w_strHid, "freq_hid", m_strMe, "op", "1"), null);
		// Waits up to 10 s for the list to hold exactly one row per sender, so the list must be
		// empty of other rows when this is called.
		assertTrue("poll", device.until(() -> count(act) == hids.length, 10000));
		settle(act);
	}

	private static int count(FriendAddActivity act) {
		// getCount is the adapter's size and includes message rows such as the not-found row, not
		// only user rows.
		return ((ListView) act.findViewById(R.id.lv_friendadd)).getCount();
	}

	private void search(FriendAddActivity act, String id) {
		EditText w_edt = act.findViewById(R.id.edt_friendadd_keyword);
		// Setting the text alone does not search; the IME search action below starts the lookup,
		// as the keyboard's search key would.
		w_edt.setText(id);
		w_edt.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle(act);
	}

	/** The unlinked tab's link opens the profile, where the switch links the account (signIn), then Back. */
	private void linkFromTab(FriendAddActivity act, int tabId, int messageId, int switchId, Callable<?> signIn) throws Exception {
		act.findViewById(tabId).performClick();
		settle(act);
		assertEquals(act.getString(messageId), text(row(act, 0), R.id.tv_friendadd_listcell_searchfail));
		row(act, 0).findViewById(R.id.btn_friendadd_listcell_link).performClick();
		ProfileActivity w_profile = waitFor(ProfileActivity.class);
		device.run(500);
		w_profile.findViewById(switchId).performClick();
		signIn.call();
		device.run(1500);
		w_profile.findViewById(R.id.iv_profile_back).performClick();
		waitFor(FriendAddActivity.class);
	}

	@Test
	public void idSearchRequestAcceptedMakesFriends() {
		String w_strBob = user("fa_bob");
		FriendAddActivity w_act = openFriendAdd();
		// An ID no account has yields one message row carrying FRIENDADD_NO_USER instead of user
		// rows.
		search(w_act, "fa_nobody");
		// A luminance below 0.3 means the typed text is drawn in a dark colour.
		assertTrue("the typed ID reads dark on the pale field",
				Color.luminance(((EditText) w_act.findViewById(R.id.edt_friendadd_keyword)).getCurrentTextColor()) < 0.3f);
		assertEquals(w_act.getString(R.string.FRIENDADD_NO_USER), text(row(w_act, 0), R.id.tv_friendadd_listcell_searchfail));
		// The ID typed in upper case still finds fa_bob, so the lookup ignores case.
		search(w_act, "FA_BOB");
		assertEquals("fa_bob", text(row(w_act, 0), R.id.tv_friendadd_listcell_name));
		click(w_act, 0, R.id.iv_friendadd_listcell_plus);
		// After the request is sent, the plus button stays on the row but is disabled, so it
		// cannot be sent twice.
		assertFalse(row(w_act, 0).findViewById(R.id.iv_friendadd_listcell_plus).isEnabled());
		// Bob's 047 op 2 reply names my hid, so the request reached his side.
		assertTrue(server.handle("047", params("hid", w_strBob, "op", "2"), null).contains(m_strMe));
		// Bob's poll reply carries a type 9 item, the type that pollItemRules turns into the
		// add-friend banner.
		assertTrue(server.handle("035", params("hid", w_strBob), null).contains("\t9\t"));
		// Bob accepts with op 3, done on the server because only my screen is driven.
		server.handle("046", params("hid", w_strBob, "freq_hid", m_strMe, "op", "3"), null);
		w_act.findViewById(R.id.iv_friendadd_back).performClick();
		MessageMainActivity w_main = waitFor(MessageMainActivity.class);
		// Back on the message screen, the run gives its friends list time to reload before the
		// visible texts are read.
		device.run(1500);
		assertTrue(Device.visibleTexts(w_main.getWindow().getDecorView()).contains("fa_bob"));
		// Both 011 friend lists, mine and Bob's, must name the other, so acceptance is two-way.
		String w_strMine = server.handle("011", params("hid", m_strMe, "keyword", "", "page_no", "1"), null);
		String w_strBobs = server.handle("011", params("hid", w_strBob, "keyword", "", "page_no", "1"), null);
		assertTrue(w_strMine.contains(w_strBob) && w_strBobs.contains(m_strMe));
		// one friend each: the last field is the 1:1 room, the same for both
		assertEquals(w_strMine.split("\t")[w_strMine.split("\t").length - 1], w_strBobs.split("\t")[w_strBobs.split("\t").length - 1]);
	}

	@Test
	public void receivedRequestsAcceptedOrRefused() {
		String w_strCarl = user("fa_carl"), w_strDave = user("fa_dave");
		FriendAddActivity w_act = openFriendAdd();
		askMe(w_act, w_strCarl, w_strDave);
		// The received-requests header shows its title followed by the count in brackets, here (2)
		// for Carl and Dave.
		assertEquals(w_act.getString(R.string.FRIEND_REQUEST_RECIEVE_TITLE) + "(2)", text(row(w_act, 0), R.id.tv_friendadd_listcell_request));
		// The default passed is true, so false proves the screen wrote the REQUEST_FRIEND flag off
		// once the requests were shown.
		assertFalse(new SharedPreferencesMgr(w_act).getBooleanData("REQUEST_FRIEND", true));
		assertEquals("fa_carl", text(row(w_act, 0), R.id.tv_friendadd_listcell_name));
		// Accepting Carl removes his row, so Dave moves up to row 0.
		click(w_act, 0, R.id.iv_friendadd_listcell_plus);
		assertEquals("fa_dave", text(row(w_act, 0), R.id.tv_friendadd_listcell_name));
		click(w_act, 0, R.id.iv_friendadd_listcell_delete);
		// Refusing Dave empties the list, header row included.
		assertEquals(0, count(w_act));
		String w_strFriends = server.handle("011", params("hid", m_strMe, "keyword", "", "page_no", "1"), null);
		// Only the accepted user is in my 011 friend list; the refused one is not.
		assertTrue(w_strFriends.contains(w_strCarl) && !w_strFriends.contains(w_strDave));
		// The exact 047 reply for me with no requests left, trimmed of trailing whitespace.
		assertEquals("047\t\t\t0\t\t\t0", server.handle("047", params("hid", m_strMe, "op", "2"), null).trim());
	}

	@Test
	public void facebookTabLinksInSettingsThenAddsFriendsWhoUseTheApp() throws Exception {
		// The properties must be set before the screen opens: they sign in user fb1, whose friends
		// are fb2 and fb3.
		System.setProperty("facebook.user.id", "fb1");
		System.setProperty("facebook.user.name", "Fay Me");
		System.setProperty("facebook.friends", "fb2:Eve Smith,fb3:Not Here");
		String w_strEve = user("fa_eve");
		// Eve's account gets "Eve Smith" as its type 5 info; fb3 has no account, which is why a
		// single row is expected below.
		server.handle("009", params("hid", w_strEve, "type", "5", "info", "Eve Smith"), null);
		FriendAddActivity w_act = openFriendAdd();
		// The no-op signIn is enough because the properties already supply the Facebook user.
		linkFromTab(w_act, R.id.btn_friendadd_facebooksearch, R.string.ADDFRIEND_FACEBOOK_FAIL_NOALLOWED, R.id.iv_profile_facebook_switch, () -> null);
		// linkFromTab returns as soon as the add-friend screen is on top, so its reload is awaited
		// here.
		settle(w_act);
		assertEquals("fa_eve", text(row(w_act, 0), R.id.tv_friendadd_listcell_name));
		assertEquals(1, count(w_act));
		click(w_act, 0, R.id.iv_friendadd_listcell_plus);
		// As in the ID tab, a sent request leaves the row with a disabled plus button.
		assertFalse(row(w_act, 0).findViewById(R.id.iv_friendadd_listcell_plus).isEnabled());
		assertTrue(server.handle("011", params("hid", m_strMe, "keyword", "", "page_no", "1"), null).contains(w_strEve));
	}

	@Test
	public void twitterTabLinksInSettingsThenAddsMutualFollowersWhoUseTheApp() throws Exception {
		String w_strTom = user("fa_tom");
		server.handle("009", params("hid", w_strTom, "type", "4", "info", "fa_tomtw"), null);
		// Both Twitter names follow fa_faytw and are followed back, making each mutual; only
		// fa_tomtw is tied to an account (009 type 4), so Ann's name gives no row.
		for (String w_strOther : new String[] {"fa_tomtw", "fa_anntw"}) {
			server.twitter.follow("fa_faytw", w_strOther);
			server.twitter.follow(w_strOther, "fa_faytw");
		}
		FriendAddActivity w_act = openFriendAdd();
		linkFromTab(w_act, R.id.btn_friendadd_twittersearch, R.string.ADDFRIEND_TWITTER_FAIL_NOALLOWED, R.id.iv_profile_twitter_switch, () -> {
			// fa_faytw signs in during linking, so the tab can load that account's mutual
			// followers.
			signInToTwitter("fa_faytw");
			return null;
		});
		// The Twitter list can arrive after settle, so the test polls; row 0 can be null before
		// layout, hence the null check before reading its text.
		assertTrue(device.until(() -> count(w_act) == 1 && row(w_act, 0) != null
				&& "fa_tom".equals(text(row(w_act, 0), R.id.tv_friendadd_listcell_name)), 10000));
		click(w_act, 0, R.id.iv_friendadd_listcell_plus);
		assertTrue(server.handle("011", params("hid", m_strMe, "keyword", "", "page_no", "1"), null).contains(w_strTom));
	}

	/** Rows below the received requests are indexed after them; a failed request keeps the row and says why. */
	@Test
	public void idRowFollowsTheRequestStateAndErrorsShow() {
		String w_strCarl = user("fa_cara"), w_strDave = user("fa_dan");
		FriendAddActivity w_act = openFriendAdd();
		askMe(w_act, w_strCarl, w_strDave);
		// Dave's request is changed on the server with op 2 while his row is still on screen, so
		// accepting that row fails.
		server.handle("046", params("hid", w_strDave, "freq_hid", m_strMe, "op", "2"), null);
		click(w_act, 1, R.id.iv_friendadd_listcell_plus);
		// The failure shows error 22's message in a dialog, and the row is not removed.
		assertEquals(ServerResponse.getErrorString(w_act, 22), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_dlgmsg_message));
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals(2, count(w_act));
		search(w_act, "fa_cara");
		// Cara, who has already asked me, appears from the search as row 2 below the two request
		// rows, and her row also shows the delete button.
		assertEquals(View.VISIBLE, row(w_act, 2).findViewById(R.id.iv_friendadd_listcell_delete).getVisibility());
		// Accepting her through the search row also takes her request row away: Dan moves to row 0
		// and the search row to row 1.
		click(w_act, 2, R.id.iv_friendadd_listcell_plus);
		assertEquals("fa_dan", text(row(w_act, 0), R.id.tv_friendadd_listcell_name));
		assertEquals("fa_cara", text(row(w_act, 1), R.id.tv_friendadd_listcell_name));
		assertFalse(row(w_act, 1).findViewById(R.id.iv_friendadd_listcell_plus).isEnabled());
		// Once we are friends, the search row keeps its plus disabled and hides delete with
		// INVISIBLE, so the layout is kept.
		assertEquals(View.INVISIBLE, row(w_act, 1).findViewById(R.id.iv_friendadd_listcell_delete).getVisibility());
		assertTrue(server.handle("011", params("hid", m_strMe, "keyword", "", "page_no", "1"), null).contains(w_strCarl));
	}

	/** Each tab keeps its own results under the received requests; the search box is the ID tab's. */
	@Test
	public void tabsKeepTheirResultsUnderTheReceivedRequests() {
		// Facebook user fb5 has one friend, fb6, who has no account.
		System.setProperty("facebook.user.id", "fb5");
		System.setProperty("facebook.friends", "fb6:Not Using");
		user("fa_ann");
		FriendAddActivity w_act = openFriendAdd();
		// Writing FACEBOOK_LINK marks Facebook as linked without visiting the profile, so the tab
		// lists friends instead of the link prompt.
		new SharedPreferencesMgr(w_act).putBooleanData("FACEBOOK_LINK", true);
		askMe(w_act, user("fa_eva"));
		search(w_act, "fa_ann");
		w_act.findViewById(R.id.btn_friendadd_facebooksearch).performClick();
		settle(w_act);
		// The search box belongs to the ID tab only and is GONE on the Facebook tab.
		assertEquals(View.GONE, w_act.findViewById(R.id.lly_friendadd_search).getVisibility());
		assertEquals("fa_eva", text(row(w_act, 0), R.id.tv_friendadd_listcell_name));
		assertEquals(w_act.getString(R.string.FRIENDADD_NO_SNS_FRIEND), text(row(w_act, 1), R.id.tv_friendadd_listcell_searchfail));
		// The account is linked, so the no-friend row hides its link button.
		assertEquals(View.INVISIBLE, row(w_act, 1).findViewById(R.id.btn_friendadd_listcell_link).getVisibility());
		w_act.findViewById(R.id.btn_friendadd_idsearch).performClick();
		settle(w_act);
		assertEquals(View.VISIBLE, w_act.findViewById(R.id.lly_friendadd_search).getVisibility());
		// Back on the ID tab, the earlier fa_ann result is still there below the request row,
		// without a new search.
		assertEquals("fa_ann", text(row(w_act, 1), R.id.tv_friendadd_listcell_name));
	}
}
