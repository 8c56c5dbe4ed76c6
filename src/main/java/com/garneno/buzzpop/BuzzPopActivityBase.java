/*
 * Base activity for the app's screens. It registers each instance with AppActivityManager, wires
 * an optional header and back button into a parent BuzzPopActivityGroup, and shows and hides a
 * progress dialog. It also runs the Facebook and Twitter sign-in flows. Both flows share
 * m_listenerOnSnsResponse and m_nProfileRegistering: a login call sets them, and the later
 * asynchronous completion reads them to decide whether to fetch the user's own identity (0) or
 * friends (1) and whom to notify. Credentials and link flags are written through
 * SharedPreferencesMgr so a later login can skip the interactive step.
 */
package com.garneno.buzzpop;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.garneno.buzzpop.common.AppActivityManager;
import com.garneno.buzzpop.common.CustomProgressBarDialog;
import com.garneno.buzzpop.common.LogUtils;
import com.garneno.buzzpop.common.MessageDialog;
import com.garneno.buzzpop.common.SharedPreferencesMgr;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.customize.SettingHeaderLayout;
import com.garneno.buzzpop.dataclass.FriendRequestTwitterFacebookItemInfo;
import com.garneno.buzzpop.listener.OnSnsResponseListener;
import com.garneno.buzzpop.navigation.BuzzPopActivityGroup;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.loopj.android.http.AsyncHttpClient;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.IDs;
import twitter4j.PagableResponseList;
import twitter4j.RateLimitStatus;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Also implements Session.StatusCallback, so Facebook session state changes arrive in call() while
 * this activity is registered between onStart and onStop.
 */
public class BuzzPopActivityBase extends TrackedActivity implements Session.StatusCallback{
	
	/**
	 * Parent group that hosts this activity; stays null unless the inflated layout contains the
	 * header frame, in which case navigation calls do nothing without it.
	 */
	protected BuzzPopActivityGroup 	m_ActivityGroup = null;
	protected SettingHeaderLayout	m_flSettingHeaderLine = null;
	/**
	 * True once setContentView found the header frame; onKeyDown uses it to route keys to the
	 * parent group.
	 */
	protected boolean 				m_bActivityGroup = false;
	protected boolean 				m_bHomeKeyDown = false;
	protected boolean				m_bCreate = false;
	 
	/**
	 * Static and overwritten by every onCreate, so it holds the most recently created activity
	 * instance, which TokenGet uses to build its dialog.
	 */
	protected static Context 		m_Context = null;
	
	/**
	 * Non-null only while a spinner created by showSpinCursor has not yet been dismissed by
	 * hideSpinCursor.
	 */
	protected CustomProgressBarDialog m_dlgPrgress = null;
			
	private SharedPreferencesMgr 	m_sharedPreferenceMgr = null; // for SNS.
	/**
	 * Receiver for SNS results; set by loginFacebook or loginTwitter and cleared by the close
	 * methods, after which late results are silently dropped.
	 */
	protected OnSnsResponseListener m_listenerOnSnsResponse = null; // for SNS.
	/**
	 * Which SNS result to fetch after login: -1 none, 0 the user's own identity, 1 the friend
	 * list; Facebook acts only on 0 and 1, Twitter treats anything but 0 as a friend search.
	 */
	protected int 					m_nProfileRegistering = -1;
	
	@Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Set before init because init builds the preferences manager from m_Context.
        m_Context = this;
        init();
    }
	
	private void init(){
		// Registered here and removed in onDestroy, so the manager tracks exactly the created and
		// not yet destroyed activities.
		AppActivityManager.getInstance().addActivity(this);
		
		m_sharedPreferenceMgr = new SharedPreferencesMgr(m_Context);
		
		// Set API defaults
		AsyncHttpClient.allowRetryExceptionClass(IOException.class);
		AsyncHttpClient.allowRetryExceptionClass(SocketTimeoutException.class);
		AsyncHttpClient.allowRetryExceptionClass(ConnectTimeoutException.class);
		
		// With the allow rules above, AsyncHttpClient retries I/O errors and socket or connect
		// timeouts but gives up at once on an unknown host or a pool timeout; these are static
		// settings on the client class.
		AsyncHttpClient.blockRetryExceptionClass(UnknownHostException.class);
		AsyncHttpClient.blockRetryExceptionClass(ConnectionPoolTimeoutException.class);
		
	}
	
	/**
	 * Overrides the layout setter so every subclass gets the header and back-button wiring just by
	 * inflating a layout that contains those ids.
	 */
	public void setContentView( int layoutResID ) {
		super.setContentView(layoutResID);
		FrameLayout w_flHeaderLine = (FrameLayout) findViewById( R.id.fl_header_line );
		if ( w_flHeaderLine != null ) {
			m_flSettingHeaderLine = new SettingHeaderLayout( w_flHeaderLine );
			m_bActivityGroup = true;
			// The header frame marks a child of an activity group, so the parent is assumed to be
			// a BuzzPopActivityGroup; the cast fails if it is not.
			m_ActivityGroup = ( BuzzPopActivityGroup ) getParent();
		}

		// The back arrow pops this child off the group without animation; outside a group
		// gotoBackActivity does nothing.
		ImageView w_btnBack = (ImageView) findViewById( R.id.iv_back );
		if ( w_btnBack != null ) {
			w_btnBack.setOnClickListener( new View.OnClickListener() {
				public void onClick( View v ) {
					gotoBackActivity( false );
				}
			} );
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Subscribing only while started means session changes during another activity's
		// foreground time are not handled here; onStop removes the callback again.
		if ( Session.getActiveSession() != null )
			Session.getActiveSession().addCallback(this);
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    if ( Session.getActiveSession()!= null )
	    	Session.getActiveSession().removeCallback(this);
	    
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        LogUtils.LogCat( "BZP : " + getClass().getCanonicalName() + " OnResume!" );
        
        	
        Session session = Session.getActiveSession();
        if (session != null && !session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) ) {
            if (session.getState().equals(SessionState.CLOSED) ) {
               
            }
        }
	}

	@Override
	protected void onDestroy() {
        super.onDestroy();
        AppActivityManager.getInstance().removeActivity(this);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    if ( Session.getActiveSession() != null ) {
	    	// Forwarding the result lets the Facebook login activity complete the pending
	    	// openForRead, which then reaches call() with the new state.
	    	Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	    }
	    
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // The saved session can be passed back as the state bundle of loginFacebook, which
	    // restores it when no session is active.
	    if ( Session.getActiveSession() != null )
	    	Session.saveSession(Session.getActiveSession(), outState);
	}
	
	@Override
    public void onLowMemory() {
        super.onLowMemory();
        LogUtils.LogCat( "BZP : " + getClass().getCanonicalName() + "LowMemory!" );
    }
	
	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );
	}
	
	/**
	 * Go to next activity.
	 * @param nextActivityTag
	 */
	protected void gotoActivity( BuzzPopActivityGroup.ACTIVITY_TAG nextActivityTag, Intent intent, boolean animated ) {
		// Navigation is delegated entirely to the parent group; without one the request is
		// ignored.
		if ( m_ActivityGroup != null ) {
			m_ActivityGroup.showNextActivity( nextActivityTag, intent, animated );
		}
	}

	/**
	 * Go back to previous activity.
	 */
	protected void gotoBackActivity( boolean animated ) {
		if ( m_ActivityGroup != null ) {
			m_ActivityGroup.finishChildActivity( null, animated );
		}
	}
	
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		// Inside a group the parent handles all keys, including back, so its stack of children
		// stays consistent.
		return m_bActivityGroup ? m_ActivityGroup.onKeyDown( keyCode, event ) : super.onKeyDown( keyCode, event );
	}
	
	/**
	 * get application context.
	 * @return
	 */
	public static Context appContext() {
		// Despite the name, this returns the activity stored in m_Context by the latest onCreate,
		// or null before any activity was created.
		return m_Context;
	}
	
	protected void showSpinCursor() {
		try {
			// Creating only when no dialog exists keeps repeated calls from stacking dialogs; any
			// exception from building or showing it is ignored.
			if ( m_dlgPrgress == null ) {
				m_dlgPrgress = new CustomProgressBarDialog( this );
				m_dlgPrgress.show();
			}
		} catch ( Exception e ) {
		}
	}
	protected boolean isShowingSpinCursor() {
		try {
			if (m_dlgPrgress != null && m_dlgPrgress.isShowing() ) {
				return true;
			}
		} catch ( Exception e) {
			e.printStackTrace();
		}
		return false;
		
	}

	protected void hideSpinCursor() {
		try {
			if ( m_dlgPrgress != null ) {
				m_dlgPrgress.dismiss();
				// Clearing the reference lets the next showSpinCursor create a fresh dialog
				// instead of reusing the dismissed one.
				m_dlgPrgress = null;
			}
		} catch ( Exception e ) {
			
		}
		
	}
	
	protected boolean checkCursorVisivility() {
		// Same answer as isShowingSpinCursor, but without the exception guard.
		if ( m_dlgPrgress == null ) return false;
		return m_dlgPrgress.isShowing();
	}

	
	protected void showMsgDialog( String msg, String title ) {
		try {
			
			// A new dialog per call, so two calls show two dialogs; failures are only printed.
			MessageDialog dlg = new MessageDialog(this, msg, title );
			dlg.show();
			
		} catch ( Exception e) {
			e.printStackTrace();
		}
	}
	
	/********  SNS *******************/
	private static final List<String> PERMISSIONS = Arrays.asList("email", "public_profile", "user_friends"); // initial
	
	

	/**
	 * Session.StatusCallback entry point; every state change is passed on unchanged.
	 */
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		
		onSessionStateChange(session, state, exception);
	}

	/**
     * call back after call facebook login API.
     * @param session
     * @param state
     * @param exception
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        
    	// A cancelled or refused login is ignored: no fetch runs and the listener is not told.
    	if (exception instanceof FacebookOperationCanceledException ||
                exception instanceof FacebookAuthorizationException) {
                
            } else if (state == SessionState.OPENED_TOKEN_UPDATED) {
            	// A refreshed token and a first open both lead to the same fetch, chosen by
            	// m_nProfileRegistering.
            	fetchData();
            } else if ( state == SessionState.OPENED ) {
            	fetchData();
            }
    	
    }
    
    /**
     * check current working Social Network type and after fetch data. 
     */
    private void fetchData() {
    	// Mode -1 or any value other than 0 and 1 fetches nothing.
    	if ( m_nProfileRegistering == 0 ) { // login Facebook
    		fetchUserDetails();
    	} else if ( m_nProfileRegistering == 1) { // find facebook friends.
    		fetchFriends();
    	}
    }
    
    /**
	 * close Facebook session
	 */
	protected void closeFacebook() {
		Session session = Session.getActiveSession();
		if (session != null) {
			// Clearing the token information means the next loginFacebook cannot find a cached
			// token and must show the login again.
			Session.getActiveSession().closeAndClearTokenInformation();
			// With no active session, loginFacebook takes its restore-or-create branch next time,
			// and onStart, onStop and onActivityResult skip the session.
			Session.setActiveSession(null);
		}
		
		m_listenerOnSnsResponse = null;
		m_nProfileRegistering = -1;
		
		SharedPreferencesMgr shardPrefMgr = new SharedPreferencesMgr(this);
		// The link flag is reset here and set back to true by loginFacebook.
		shardPrefMgr.putBooleanData("FACEBOOK_LINK", false);
		shardPrefMgr.putStringData("FACEBOOK_ID", "");

	}
	
	
	
	/**
	 * login Facebook and initialize social area. <br>
	 * <br>
	 * if you want to login facebook, must call this function.
	 * <br><br>
	 * @param state			for session.
	 * @param listener		OnSnsResponseListener
	 * @param nRegisteringType   0:Facebook 1:FriendFinding for Facebook
	 */
	protected void loginFacebook(Bundle state, OnSnsResponseListener listener, int nRegisteringType) {
		
		// Logs the signing key hash each time a Facebook login starts.
		generateHashKey();
		m_listenerOnSnsResponse = listener;
		m_nProfileRegistering = nRegisteringType;
		
		// Marked linked before the login succeeds, so a cancelled login still leaves the flag true
		// until closeFacebook runs.
		m_sharedPreferenceMgr.putBooleanData("FACEBOOK_LINK", true);
		
		
		// if session is null, restore session.
		Session session = Session.getActiveSession();
        // No active session: restore one from the saved bundle if possible, else create one, and
        // make it active so the later calls can find it.
        if (session == null) {
            if (state != null) {
                // Restoring passes this activity as callback, so a restored session reports its
                // state changes to call().
                session = Session.restoreSession(this, null, this, state);
            }
            if (session == null) {
                session = new Session(this);
            }
            Session.setActiveSession(session);
            // A token loaded from cache opens without user interaction, using the same permissions
            // and callback as an interactive login.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(this).setPermissions(PERMISSIONS)
                        .setCallback(this));
            }
        } else if ( session.getState() == SessionState.OPENED ) {
        	// Already open: the data is fetched at once and no login runs.
        	fetchData();
        	return;
        }
        
        
        // Any session still not open after the steps above goes through the interactive login.
        if ( !session.isOpened() ) {
        	doLogin();
        }
	}
	
	private void doLogin()
	{
	    Session session = Session.getActiveSession();
	    // A closed session cannot be opened again, so it is replaced by a new active one before
	    // openForRead.
	    if (!session.isOpened() ) {
	        if (session.isClosed()) {
	            session = new Session(this);
	            Session.setActiveSession(session);
	        }
	        // Opening for read with this activity as callback leads, on success, to
	        // onSessionStateChange and then fetchData.
	        session.openForRead(new Session.OpenRequest(this)
	                .setPermissions(PERMISSIONS).setCallback(this));
	    } else {
	        Session.openActiveSession(this, true, this);
	    }
	}

	protected void fetchFriends() {
	    try {
	    	Bundle params = new Bundle();
	        // Only name and id are read from each entry; the list is sent to the listener with
	        // empty avatar URLs.
	        params.putString("fields", "name,picture,id");
	    	
	        Session session = Session.getActiveSession();
	        
	        
	        Request request = new Request(
	                session,
	                "/me/friends",
	                params,
	                HttpMethod.GET,
	                new Request.Callback(){
	                    public void onCompleted(Response response) {
	                    	
	                    	// A response without a graph object, as on a request error, ends here
	                    	// with no listener call.
	                    	GraphObject go  = response.getGraphObject();
	                        // The friends come from the "data" array; each entry becomes one item,
	                        // so a response with three entries yields a list of three.
	                        if (go != null){
	                        	
	                            JSONObject  jso = go.getInnerJSONObject();
	                            JSONArray   arr;
	                            
	                            try {
	                                arr = jso.getJSONArray("data");
	                                LogUtils.LogCat( "fb : friend count=" + arr.length() );
	                                
	                                ArrayList<FriendRequestTwitterFacebookItemInfo> lstFriends = new ArrayList<FriendRequestTwitterFacebookItemInfo>(); 
	                                
	                                for (int i = 0; i < arr.length(); i++) {
	                                	
	                                	JSONObject json_obj = arr.getJSONObject(i);
	                                    
	                                    String name = json_obj.getString("name");
	                                    String id = json_obj.getString("id");
	                                    
	                                    FriendRequestTwitterFacebookItemInfo FriendRequest = new FriendRequestTwitterFacebookItemInfo();
	                                    FriendRequest.hid = id;
	                                    FriendRequest.name = name;
	                                    FriendRequest.avatar_url = "";
	                                    
	                                    lstFriends.add( FriendRequest );
	                                    
	                                    LogUtils.LogCat( "fb : id=" + id + ", name=" + FriendRequest.name );
	                                }
	                                // Called even for an empty array, so the listener gets an
	                                // empty list when the user has no friends in the result.
	                                if ( m_listenerOnSnsResponse != null ) {
	                                	m_listenerOnSnsResponse.setMyFacebookFriends( lstFriends );
	                                }
	                            } catch (JSONException e) {
	                            	LogUtils.LogCat( e );
	                                e.printStackTrace();
	                            }
	                        }

	                    }
	                });
	        // Runs asynchronously; the callback above delivers the result, and this method returns
	        // at once.
	        request.executeAsync();
	    } catch ( Exception e ) {
	    	LogUtils.LogCat( e );
	    	e.printStackTrace();
	    } 
	}
	
	
	protected void fetchUserDetails() {
	    
	    Session session = Session.getActiveSession();
	    // Asks for the signed-in user's own Graph object with the active session.
	    Request request = Request.newMeRequest(session,
	            new Request.GraphUserCallback() {
	        
	        public void onCompleted(GraphUser user, Response response) {
	        	
	            FacebookRequestError error = response.getError();

	            // The result is used only if the request succeeded and the session is still the
	            // active one, so a reply after closeFacebook or a session swap is dropped.
	            if (error == null && session == Session.getActiveSession()) {
	            	if ( m_listenerOnSnsResponse != null ) {
	            		
	            		// Stores the user's name under FACEBOOK_ID and passes the same value to
	            		// the listener.
	            		m_sharedPreferenceMgr.putStringData("FACEBOOK_ID", user.getName());
		            	m_listenerOnSnsResponse.registerFacebookId( user.getName() );
		            	
	            	}
	            }
	        }
	    });
	    request.executeAsync();
	}
	
	protected void generateHashKey()
    {
        try {
            // Reads the signatures of this app's package, hashes each certificate with SHA and
            // logs it Base64-encoded; a missing package or algorithm is only printed.
            PackageInfo info = getPackageManager().getPackageInfo("com.garneno.buzzpop", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.i("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
                }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Twitter client built anew by each loginTwitter and shared by the three tasks below.
	 */
	private Twitter m_twitter;
	
	/**
	 * Set by TokenGet and read by the web view callback to trade for an access token, so both must
	 * run on the same login attempt.
	 */
	private RequestToken m_requestToken = null;
	private Dialog m_auth_dialog;
	private WebView m_web_view;
	
	/**
	 * Either loaded from preferences or obtained after the web login; on success its token, secret
	 * and user id are saved for later direct access.
	 */
	private AccessToken m_accessToken = null;
	
	private String m_oauth_url, m_oauth_verifier;
	
	/**
	 * close Twitter session
	 */
	protected void closeTwitter() {
		m_listenerOnSnsResponse = null;
		m_nProfileRegistering = -1;
		
		// Emptying the token and secret is enough to force the web login next time, because
		// getAccessToken returns null if either is empty.
		SharedPreferencesMgr shardPrefMgr = new SharedPreferencesMgr(this);
		shardPrefMgr.putBooleanData("TWITTER_LINK", false);
		shardPrefMgr.putStringData( "TWITTER_ID", "");
		shardPrefMgr.putStringData( "TWITTER_OAUTH_SECRET", "");
		shardPrefMgr.putStringData( "TWITTER_OAUTH_TOKEN", "");
	}
	
	/**
	 * login Twitter and initialize social area.if you want to login twitter, must call this function.
	 * 
	 * @param listener
	 * @param nRegisteringType  0: twitter login, 1: friend finding using twitter ID.
	 */
	protected void loginTwitter( OnSnsResponseListener listener, int nRegisteringType ) {
		m_nProfileRegistering = nRegisteringType;
		m_listenerOnSnsResponse = listener;
		
		m_sharedPreferenceMgr.putBooleanData("TWITTER_LINK", true);
		
		// Consumer key and secret come from string resources; the client is replaced on every
		// login, dropping any earlier access token.
		m_twitter = new TwitterFactory().getInstance();
		m_twitter.setOAuthConsumer(getString(R.string.twitter_consumer_key), getString(R.string.twitter_consumer_secret));
		m_accessToken = getAccessToken();
		// The stored numeric user id is needed too, because the fetch tasks look the user up by
		// id.
		String twitterID = m_sharedPreferenceMgr.getStringData( "TWITTER_UNIQUE_ID" );
		
		// Direct path only when a saved token pair and user id both exist; otherwise the web
		// sign-in in TokenGet gets them.
		if ( m_accessToken != null && !TextUtils.isEmpty(twitterID) ) {
			LogUtils.LogCat( "tw : direction access by access token." );
			
			m_twitter.setOAuthAccessToken(m_accessToken);
			
			// if accessToken is not empty, direct access to twitter API and fetch data.
			if ( m_nProfileRegistering == 0 ) { // login twitter with user ID.
				// Mode 0 fetches the screen name; any other mode runs the mutual-follow friend
				// search.
				Util.executeAsyncTask(new GetTwitterUserDetailTask(), twitterID );
			} else { // find twitter friends.
				Util.executeAsyncTask(new GetTwitterUserFriendsTask(), twitterID );
			}
			
		} else {
			LogUtils.LogCat( "tw : twitter login page open." );
			// open login page for twitter
			Util.executeAsyncTask(new TokenGet());
			
		}
	}
	
	
	/**
	 * Builds an AccessToken from the stored token and secret, or returns null if either is empty.
	 */
	private AccessToken getAccessToken() {
		AccessToken ret = null;
        // Access Token 
        String access_token = m_sharedPreferenceMgr.getStringData("TWITTER_OAUTH_TOKEN");
        // Access Token Secret
        String access_token_secret = m_sharedPreferenceMgr.getStringData("TWITTER_OAUTH_SECRET");
		
        if ( !TextUtils.isEmpty(access_token) && !TextUtils.isEmpty(access_token_secret) ) 
        {
        	ret = new AccessToken(access_token, access_token_secret);
        }
        
        return ret;
	}

	
	/**
	 * Finds users who both follow and are followed by the given Twitter user id, reading up to the
	 * API calls still allowed in the current rate-limit window.
	 */
	private class GetTwitterUserFriendsTask extends AsyncTask<String, String, ArrayList<FriendRequestTwitterFacebookItemInfo>> {

		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
		}
		
		@Override
		protected ArrayList<FriendRequestTwitterFacebookItemInfo> doInBackground(String... params) {
			
			ArrayList<FriendRequestTwitterFacebookItemInfo> ret = null;
			
			try {
				// Page size for both listings; 200 per page with 15 calls remaining allows at most
				// 3000 ids.
				int nOnePageCount = 200;
				ret = new ArrayList<FriendRequestTwitterFacebookItemInfo>();
				int nRemainingFollowers = 0;
				int nRemainingFollowings = 0;
				int nCheck = 0;
				
				// Reads the remaining call counts for the two endpoints; the scan stops once both
				// are found, and a missing endpoint leaves its count at 0, so its loop does no
				// calls.
				Map<String,RateLimitStatus> w_oRateLimitStatus = m_twitter.getRateLimitStatus();
				for (String endpoint : w_oRateLimitStatus.keySet()) {
					if ( endpoint.equals( "/followers/ids" ) ) {
						RateLimitStatus status = w_oRateLimitStatus.get(endpoint);
						nRemainingFollowers = status.getRemaining();
						nCheck++;
					} else if ( endpoint.equals( "/friends/list" ) ) {
						RateLimitStatus status = w_oRateLimitStatus.get(endpoint);
						nRemainingFollowings = status.getRemaining();
						nCheck++;
					}
					// Two matches mean both counts are known, so the other endpoints need not be
					// examined.
					if ( nCheck == 2 ) {
						break;
					}
				    
				}
				
				LogUtils.LogCat( "tw : /followers/ids remaining=" + nRemainingFollowers + ", /friends/list remaining=" + nRemainingFollowings );
				IDs followerIds;
				// Twitter cursors start at -1 and a next cursor of 0 means no more pages.
				long cursor = -1;
				int index = 0;
				ArrayList<Long> lstFollowerIds = new ArrayList<Long>();
				do
				{
					// Stops at the last page, when no calls remain, or after as many pages as
					// calls remaining; a count of 0 skips the loop entirely.
					if ( !( cursor != 0 && nRemainingFollowers > 0 && index < nRemainingFollowers ) ) {
						break;
					}
					// Throws NumberFormatException for a non-numeric id, which the outer catch
					// turns into an empty result.
					followerIds = m_twitter.getFollowersIDs( Long.parseLong(params[0]), cursor, nOnePageCount );
					if ( followerIds == null ) {
						break;
					}
					long[] followers = followerIds.getIDs();
					
					if ( followers == null || followers.length <= 0 ) {
						break;
					}
					LogUtils.LogCat( "tw : followers size=" + followers.length + ", index=" + index );
					for ( Long follower : followers) {
		        	    lstFollowerIds.add(follower);
		        	}
					// index counts the pages fetched, compared with the remaining call count on
					// the next pass.
					cursor = followerIds.getNextCursor();
					index++;
				
				} while ( true );
				
				// Both counters are reset so the followings listing starts from its own first
				// page.
				cursor = -1;
				index = 0;
				
				LogUtils.LogCat( "tw : follower total count=" + lstFollowerIds.size() );
				
				
				// No followers means no mutual follows, so the friends listing is not requested
				// and the empty list is returned.
				if ( lstFollowerIds.size() <= 0 ) {
					return ret;
				}
				
				PagableResponseList<User> lststFollowUsers;
	            do {

	            	// Same stop rules as the follower loop, using the friends/list call budget.
	            	if ( !( cursor != 0 && nRemainingFollowings > 0 && index < nRemainingFollowings ) ) {
	            		break;
	            	}
					lststFollowUsers = m_twitter.getFriendsList( Long.parseLong( params[0] ), cursor, nOnePageCount );
					
	            	if (lststFollowUsers == null) {
	                   break;
	                }
	            	LogUtils.LogCat( "tw : friends size=" + lststFollowUsers.size() + ", index=" + index );
	            	for (int i = 0; i < lststFollowUsers.size(); i++) {
						User w_oTW_User = lststFollowUsers.get(i);
						FriendRequestTwitterFacebookItemInfo w_oRequestFriendListItem = new FriendRequestTwitterFacebookItemInfo();
						w_oRequestFriendListItem.hid = String.valueOf( w_oTW_User.getId() );
						w_oRequestFriendListItem.avatar_url = "";
						w_oRequestFriendListItem.name = w_oTW_User.getScreenName();
						// Linear scan over the follower ids: if the user follows ids 1 and 2 and
						// is followed by 2 and 3, only id 2 is kept.
						for ( long id : lstFollowerIds ) {
							if ( id == Long.parseLong( w_oRequestFriendListItem.hid ) ) {
								ret.add(w_oRequestFriendListItem);
								LogUtils.LogCat( "tw : id=" + w_oRequestFriendListItem.hid + ", name=" + w_oRequestFriendListItem.name );
								break;
							}
						}
						
	                }
	            	
					// Next page of followings; 0 ends the loop at the top of the next pass.
					cursor = lststFollowUsers.getNextCursor();
					index++;
	            } while ( true );
			
				
			} catch ( Exception e ) {
				e.printStackTrace();
				LogUtils.LogCat( e );
				// Any failure, including a rate-limit error partway through, discards the partial
				// matches and yields an empty list rather than null.
				ret = new ArrayList<FriendRequestTwitterFacebookItemInfo>();
			}
			
			return ret;
		}
		
		@Override
		protected void onPostExecute( ArrayList<FriendRequestTwitterFacebookItemInfo> params ) {
			// The listener always gets a non-null list, possibly empty, when it is still set.
			if ( m_listenerOnSnsResponse != null ) {
				m_listenerOnSnsResponse.setMyTwitterFriends(params);
			}
			
			super.onPostExecute(params);
		}

	}
	
	/**
	 * Fetches the screen name for a numeric Twitter user id and saves it as the linked Twitter id.
	 */
	private class GetTwitterUserDetailTask extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String ret = "";
			
			try {
				// On a TwitterException the result stays empty, which onPostExecute treats as a
				// failure.
				User w_oUser = m_twitter.showUser(Long.valueOf( params[0] ));
	        	ret = w_oUser.getScreenName();
			} catch (TwitterException e) {
				e.printStackTrace();
			}
			
			return ret;
		}
		
		@Override
		protected void onPostExecute( String params ) {
			// An empty name or a cleared listener stores nothing and notifies no one.
			if ( m_listenerOnSnsResponse != null && !TextUtils.isEmpty(params) )  {
				m_sharedPreferenceMgr.putStringData("TWITTER_ID", params);
				m_listenerOnSnsResponse.registerTwitterId( params );
			}
			
			super.onPostExecute(params);
		}

	}
	
	/**
	 * First step of the web sign-in: gets a request token and its authorization URL in the
	 * background, then shows that URL in a dialog.
	 */
	private class TokenGet extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... args) {
			try {
				// The callback URL from resources is what the web view later watches for to detect
				// the end of the sign-in.
				m_requestToken = m_twitter.getOAuthRequestToken(getString(R.string.twitter_callback));
				
				
				m_oauth_url = m_requestToken.getAuthorizationURL();
			} catch (TwitterException e) {
				e.printStackTrace();
			}
			// Returns the field, so a failure before any successful request leaves it null and no
			// dialog is shown.
			return m_oauth_url;
		}

		@Override
		protected void onPostExecute(String oauth_url) {

			if (oauth_url != null) {
				Log.e("URL", oauth_url);
				// Built on the static m_Context, the most recently created activity.
				m_auth_dialog = new Dialog(m_Context); 
				m_auth_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				m_auth_dialog.setContentView(R.layout.dialog_webview);
				m_web_view = (WebView) m_auth_dialog.findViewById(R.id.webv);
				// JavaScript is enabled so the Twitter sign-in page can run its scripts inside the
				// dialog.
				m_web_view.getSettings().setJavaScriptEnabled(true);
				m_web_view.loadUrl(oauth_url);
				m_web_view.setWebViewClient(new WebViewClient() {
					// Guards against handling the callback URL more than once if several page
					// loads finish on it.
					boolean authComplete = false;
					
					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						super.onPageStarted(view, url, favicon);
						
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						
						String w_sCallbackUrl = getString(R.string.twitter_callback);
						String w_sOAuthVerifier = getString(R.string.twitter_oauth_verifier);
						
						// Reaching the callback URL ends the sign-in; the verifier is read from
						// the query parameter whose name comes from resources.
						if (url.contains( w_sCallbackUrl ) && authComplete == false) {
							authComplete = true;
							Uri uri = Uri.parse(url);
							m_oauth_verifier = uri.getQueryParameter( w_sOAuthVerifier );
							
							// The dialog is closed before the token exchange, so an exchange
							// failure leaves no dialog and only a printed error.
							m_auth_dialog.dismiss();
							
							try {
								// Trades the request token and verifier for an access token; this
								// must follow TokenGet on the same m_twitter so m_requestToken
								// matches.
								m_accessToken = m_twitter.getOAuthAccessToken( m_requestToken, m_oauth_verifier );
								
								if ( m_accessToken != null ) {
									// Shared Preferences
									
									m_sharedPreferenceMgr.putStringData("TWITTER_OAUTH_TOKEN", m_accessToken.getToken());
									// Saving both parts lets the next loginTwitter skip the web
									// sign-in via getAccessToken.
									m_sharedPreferenceMgr.putStringData("TWITTER_OAUTH_SECRET", m_accessToken.getTokenSecret());
									
									String user_id = String.valueOf( m_accessToken.getUserId() );
									
									// The numeric id is stored too, as the direct path in
									// loginTwitter requires it.
									m_sharedPreferenceMgr.putStringData( "TWITTER_UNIQUE_ID", user_id );
								                	
									// Same mode rule as loginTwitter: 0 loads the screen name,
									// anything else runs the friend search.
									if ( m_nProfileRegistering == 0 ) { // login twitter with user ID.
										Util.executeAsyncTask(new GetTwitterUserDetailTask(), user_id);
									} else { // find twitter friends.
										Util.executeAsyncTask(new GetTwitterUserFriendsTask(), user_id);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (url.contains("denied")) {
							// A page URL containing "denied" closes the dialog without a token,
							// and the listener is not told.
							m_auth_dialog.dismiss();
						}
					}
				});
				
				try {
					m_auth_dialog.show();
					// Back or an outside touch can close the dialog, which also leaves the
					// listener without a result.
					m_auth_dialog.setCancelable(true);
				} catch ( Exception e ) {
					e.printStackTrace();
				}
				
			}
		}
	}

}
