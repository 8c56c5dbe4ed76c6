/*
 * Static wrapper around the Facebook SDK Session API. Login reuses or creates the active session
 * and opens it for read with the email, user_friends and public_profile permissions. State changes
 * go through FbCallback to onSessionStateChange, which only logs. The fetch methods send async
 * Graph requests on the active session and ignore replies if the session has changed.
 */
package com.garneno.buzzpop.sns;

import android.app.Activity;
import android.util.Log;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.garneno.buzzpop.dataclass.AppData;
import com.garneno.buzzpop.dataclass.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class FacebookManager
{

	private static final String
					TAG = FacebookManager.class.getSimpleName();

	/**
	 * Lazily made in getInstance, which also caches AppData and DeviceInfo singletons on first
	 * call.
	 */
	private static FacebookManager 	m_instance		= null;
	private static AppData			m_theApp			= null;
	private static DeviceInfo		m_deviceInfo	= null;

	private static int 				m_nUserFacebookID = 0;
	private static String m_strFirstName = "";
	private static String m_strLastName = "";
	private static String m_strUserName = "";
	private static Boolean m_bIsLoggedIn = false;
	private static Boolean m_bIsFetchUserInfo = false;

	/**
	 * Read permissions asked for on open; the permission helpers compare the session's grants
	 * against this list.
	 */
	private static final List<String> PERMISSIONS = new ArrayList<String>()
		{
			{
				add("email");
				add("user_friends");
				add("public_profile");
			}
		};

	private static Activity m_hostActivity = null;

	/**
	 * Shared by every open call so all state changes reach onSessionStateChange.
	 */
	private static Session.StatusCallback FbCallback = new Session.StatusCallback()
	{
		@Override
		public void call(final Session session, final SessionState state, final Exception exception)
		{
			onSessionStateChange(session, state, exception);
		}
	};


	public static
	FacebookManager getInstance(){
		if( m_instance == null)
		{
			m_instance = new FacebookManager();
			m_theApp = AppData.getInstance();
			m_deviceInfo = DeviceInfo.getInstance();
		}
		return m_instance;
	}

	//	The Login method
	public static
	void
	Login( Activity profileActivity )
	{
		// Login stores the activity for later session opens, then opens the session in one of two
		// ways.
		Session w_fbSession = Session.getActiveSession();

		m_hostActivity = profileActivity;

		if( w_fbSession == null )
		{
			//	新しく、Sessionを生成する
			w_fbSession = new Session( m_hostActivity );
			Session.setActiveSession( w_fbSession );

			// A new session with a cached token (CREATED_TOKEN_LOADED) is opened for read without
			// showing UI.
			if( w_fbSession.getState().equals(SessionState.CREATED_TOKEN_LOADED))
			{
				w_fbSession.openForRead(new Session.OpenRequest(m_hostActivity)
						.setPermissions(PERMISSIONS)
						.setCallback(FbCallback));
			}
		}

		// A session neither open nor closed is opened for read; otherwise openActiveSession with
		// allowLoginUI true may show the login screen.
		if( w_fbSession.isOpened() == false && w_fbSession.isClosed() == false )
		{
			w_fbSession.openForRead(new Session.OpenRequest(m_hostActivity)
					.setPermissions(PERMISSIONS)
					.setCallback(FbCallback));
		}else{
			Session.openActiveSession(m_hostActivity, true, FbCallback);
		}
	}

	/**
	 * Like Login's first step, but it always sets the session active and opens a cached token
	 * without permissions or callback.
	 */
	private static
	Session
	CreateNewSession()
	{
		Session w_fbSession = Session.getActiveSession();

		if( w_fbSession == null )
		{
			w_fbSession = new Session(m_hostActivity);
		}
		Session.setActiveSession( w_fbSession );
		if( w_fbSession.getState().equals(SessionState.CREATED_TOKEN_LOADED))
		{
			w_fbSession.openForRead( new Session.OpenRequest(m_hostActivity));
		}
		return w_fbSession;
	}

	private static
	void
	onSessionStateChange(final Session session, final SessionState state, final Exception exception)
	{
		if( exception == null )
		{
			Log.d( TAG, "FaceBook --- SessionState : " + state.toString() );
		}else{
			Log.d( TAG, "FaceBook --- SessionState : " + state.toString() + ", Eception : " + exception.toString() );
		}

		// Cancel and authorization errors are logged as warnings; an OPENED_TOKEN_UPDATED state is
		// logged as well.
		if( exception instanceof FacebookOperationCanceledException
				|| exception instanceof FacebookAuthorizationException ){
			Log.w( TAG, "error occured:"  + exception.getMessage());
		}else if( state == SessionState.OPENED_TOKEN_UPDATED ){
			Log.w( TAG, "SessionState.OPENED_TOKEN_UPDATED" );
		}
	}

    private
    boolean
    sessionHasNecessaryPerms( Session session )
    {
    	// True only when every entry of PERMISSIONS is granted; a null session or null permission
    	// list gives false.
    	if( session != null && session.getPermissions() != null )
    	{
    		for ( String requestedPerm : PERMISSIONS )
    		{
    			if( session.getPermissions().contains( requestedPerm ) == false )
    			{
    				return false;
    			}
    		}
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }

    //	Facebookのユーザがまだ与えていない必要なパーミッションの一覧を返すメソッド
    private
    List<String>
    getMissingPermissions( Session session )
    {
    	// Starts from all required permissions and removes each granted one, so a null session
    	// returns the full list of three.
    	List<String> missingPerms = new ArrayList<String>( PERMISSIONS );
    	if( session != null && session.getPermissions() != null )
    	{
    		for ( String requestedPerm : PERMISSIONS )
    		{
    			if( session.getPermissions().contains( requestedPerm ) )
    			{
    				missingPerms.remove( requestedPerm );
    			}
    		}
    	}
    	return missingPerms;
    }

    private
    static
    void
    fetchFirendList()
    {

    	Session session = Session.getActiveSession();

    	// The callback checks that the session is still the active one, so replies to a replaced
    	// session are dropped.
    	Request friendsRequest = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback(){
    	@Override
    	    public void onCompleted(List<GraphUser> users, Response response) {
    	        FacebookRequestError error = response.getError();
    	        if (error != null) {
    	            Log.i( TAG, error.getErrorMessage());
    	        } else if (session == Session.getActiveSession()) {

    	            for (int i = 0; i < users.size(); i++) {
    	                GraphUser user = users.get(i);
    	                Log.i( TAG, user.getName());
    	            }

    	        }
    	    }
    	});
    	friendsRequest.executeAsync();
    }

    private
    static
    void
    fetchUserDetails()
    {

    	Session session = Session.getActiveSession();

    	Request friendsRequest = Request.newMeRequest(session, new Request.GraphUserCallback(){
    	@Override
    	    public void onCompleted(GraphUser user, Response response){
    	        FacebookRequestError error = response.getError();
    	        if (error != null) {
    	            Log.i( TAG, error.getErrorMessage());
    	        } else if (session == Session.getActiveSession()) {
    	            // Profile fields are read into locals only; the static name and id fields are
    	            // not updated here.
    	            String w_user_id 	= user.getId();
    	            String w_first_name = user.getFirstName();
    	            String w_last_name	= user.getLastName();
    	            String w_user_name	= user.getName();
    	        }
    	    }
    	});

    	friendsRequest.executeAsync();

    }


    private
    Request.GraphUserListCallback firendsListCallback = new Request.GraphUserListCallback(){
	@Override
	public void onCompleted(List<GraphUser> users, Response response) {

	}};

}//	end class FacebookManager
