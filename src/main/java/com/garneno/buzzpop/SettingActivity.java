/*
 * Settings screen that shows the stored nickname, avatar and app version from AppData, and sends
 * taps to the profile screen, web pages or mail composition. The m_bHomeKeyDown flag links
 * onResume to the click handlers: onResume sets it true, and only the profile and web-page taps
 * clear it. On the next resume, a set flag triggers a server status check, while a clear flag
 * re-initialises ClaPollingManager. Server replies come back through onParseResponse, and an error
 * dialog there restarts the app from HomeActivity when dismissed. Polled messages reach
 * onNewMessage and are shown in the notification view.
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
import android.widget.TextView;

import com.garneno.buzzpop.common.AppActivityManager;
import com.garneno.buzzpop.common.ClaPollingManager;
import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.MessageDialog;
import com.garneno.buzzpop.common.ServerResponse;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.customize.AdBanner;
import com.garneno.buzzpop.customize.CircleImageView;
import com.garneno.buzzpop.customize.NotificationView;
import com.garneno.buzzpop.dataclass.AppData;
import com.garneno.buzzpop.http.HttpRequestConnection;
import com.garneno.buzzpop.listener.OnNewMessageListener;
import com.garneno.buzzpop.listener.OnParseResponseListener;
import com.garneno.buzzpop.navigation.BuzzPopActivityGroup;
import com.garneno.buzzpop.sns.SNSManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class SettingActivity extends BuzzPopActivityBase implements OnNewMessageListener, OnParseResponseListener, View.OnClickListener{
    private TextView m_tvProfile;
    private TextView m_tvProfileName;
    private TextView m_tvVersion;
    private TextView m_tvVersionTitle ;
    private TextView m_tvTitle;
    private CircleImageView m_ivProfileAvatar;
    private NotificationView m_viewNotification;
    /**
     * True when the screen was left by any route other than the profile or web-page taps,
     * including the mail taps.
     */
    private boolean m_bHomeKeyDown;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Util.track runs on an AsyncTask worker thread, keeping it off the main thread before
        // layout setup.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Util.track("369");
                return null;
            }
        }.execute();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        m_viewNotification = (NotificationView)findViewById(R.id.view_notification);
        ClaPollingManager.getInstance().setOnNewMessageListener(this);
        
	    // Starts false so the first onResume initialises polling rather than checking server
	    // status.
	    m_bHomeKeyDown = false;
		procInit();
	}
	
	/**
	 * Called from both onCreate and onResume, so views are looked up again and the nickname,
	 * version and avatar are re-read from AppData and disk each time the screen returns.
	 */
	private void procInit (){
		m_tvTitle = (TextView)findViewById(R.id.tv_setting_title);
		m_tvProfile  =  (TextView)findViewById(R.id.tv_setting_profile);
		m_tvProfileName  =  (TextView)findViewById(R.id.tv_setting_profile_name);
		m_tvVersion = (TextView)findViewById(R.id.tv_setting_version);
		m_tvVersionTitle  = (TextView)findViewById(R.id.tv_setting_version_title);
		m_ivProfileAvatar = (CircleImageView)findViewById(R.id.civ_setting_profile_avatar);
		
		Util.setFontSize(m_tvTitle, 8.0f);
		Util.setFontSize (m_tvProfile, 6.0f);
		Util.setFontSize (m_tvProfileName, 6.0f);
		Util.setFontSize (m_tvVersion, 6.0f);
		Util.setFontSize (m_tvVersionTitle , 6.0f);
		findViewById(R.id.iv_setting_back).setOnTouchListener(Util.touchListener);
		
		m_tvVersion.setText(AppData.getInstance().version);
		m_tvProfileName.setText(AppData.getInstance().nickname);
		displayProfileAvatarImage();
		
	}	
	
    /**
     * Shows the saved avatar file or the default photo drawable, then deletes any leftover
     * temporary avatar image if one exists.
     */
    private void displayProfileAvatarImage(){
        File fAvatarImage = new File(Constant.FILE_AVATAR_IMAGE);
        File w_fTempAvatarThumbnail = new File(Constant.FILE_AVATAR_TEMP_IMAGE);  
        if (fAvatarImage.exists()){
            m_ivProfileAvatar.setImageBitmap(decodeFile(fAvatarImage));
        }else{
            m_ivProfileAvatar.setImageResource(R.drawable.photo);
        }
        if (w_fTempAvatarThumbnail.exists()){
            w_fTempAvatarThumbnail.delete();
        }
    }
    
    /**
     * Decodes in two passes: the first reads only the image size, and the second decodes pixels at
     * a power-of-two sample size. If the file cannot be opened, the method returns null.
     */
    private Bitmap decodeFile(File file) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(file), null, options);
            int scale = 1;
            while (true) {
                // Halves while both sides would stay at least 800 after another halving. For
                // example, a 3200x2400 image reaches scale 2 (800 and 600 on the next test), so it
                // decodes at 1600x1200. An image under 1600 on either side keeps scale 1.
                if ((options.outWidth / scale / 2) >= 800 && (options.outHeight / scale / 2) >= 800) {
                    scale *= 2;
                } else {
                    break;
                }
            }
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inSampleSize = scale;
            bitmap = BitmapFactory.decodeStream(new FileInputStream(file), null, option);
            
       } catch (FileNotFoundException e) {
       }
       return bitmap;
    }
	


	@Override
	public void onClick(View v) {

		// Rows are matched by view id. The tracking calls run first, then the navigation or mail
		// action.
		switch (v.getId()){

			case R.id.iv_setting_back: {
				procGotoTheHome();
			}
			break;

			case R.id.lly_setting_profile:{
				startActivity(new Intent(this,ProfileActivity.class));
				// Clearing the flag means returning from the profile screen re-initialises polling
				// instead of checking the server.
				m_bHomeKeyDown = false;
			}
			break;

			case R.id.lly_setting_contactus: {

	            new AsyncTask<Void, Void, Void>() {
	                @Override
	                protected Void doInBackground(Void... params) {
	                    Util.track("387");
	                    return null;
	                }
	            }.execute();
				// Type 0 is passed for the contact-us row and 2 for the terms-of-use row, as the
				// "web_page_type" extra.
				procGotoWebPage(0);								
			}
			break ;
			case R.id.lly_setting_termsofuse: {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        Util.track("389");
                        return null;
                    }
                }.execute();
				
				procGotoWebPage(2);
			}
			break ;
			case R.id.lly_setting_reportviolation: {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        Util.track("386");
                        return null;
                    }
                }.execute();
				// The flag is not cleared here, so coming back from the mail screen triggers a
				// server status check.
				SNSManager.getInstance().sendMail(this, getString(R.string.SETTING_REPORT_VIOLATION));
			}
			break ;
			case R.id.lly_setting_troublerequest: {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        Util.track("388");
                        return null;
                    }
                }.execute();
                
				SNSManager.getInstance().sendMail(this, getString(R.string.SETTING_TROUBLE_REQUEST));
			}
			break ;
			default:
				break;
		}		
	}
	
	private void procGotoWebPage(int type){
		Intent w_intent = new Intent();
		w_intent.putExtra("web_page_type",type);
		
		gotoActivity(BuzzPopActivityGroup.ACTIVITY_TAG.ACTIVITY_TAG_SETTING_WEB_PAGE, w_intent, false);	

		// Cleared like the profile tap so the return resumes polling without a server check.
		m_bHomeKeyDown = false;
	
	}
	
	private void procGotoTheHome (){		
		// Empties the shared progressItemsList in AppData before this activity closes; the back
		// button and back key both come here.
		AppData.getInstance().progressItemsList.clear();
		finish();  
	}
	@Override
	public void onBackPressed() {
		procGotoTheHome();
	}

	
	
	private void procRequestForCheckServerStatus (){
		// No request is sent when init returns false, so no response or dialog follows.
		if (HttpRequestConnection.getInstance().init(this, this)){
			HttpRequestConnection.getInstance().requestForCheckServerStatus();
		}		
	}

	/**
	 * Restarts the app when the server check error dialog is dismissed.
	 */
	private DialogInterface.OnDismissListener m_lsDissmisServerCheckDlg = new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			restartApp();
		}
	};
	
	/**
	 * Finishes every activity tracked by AppActivityManager, opens HomeActivity, then finishes
	 * this one.
	 */
	private void restartApp (){
		AppActivityManager.getInstance().finishAllActivity();
		
		Intent intent = new Intent(this, HomeActivity.class);
		startActivity(intent);
		
		finish();
	}
	
	@Override
	protected void onResume() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Util.track("369");
                return null;
            }
        }.execute();
        super.onResume();
        procInit();

		
		// A set flag means the last exit did not pass through the profile or web-page taps.
		if (m_bHomeKeyDown){
			procRequestForCheckServerStatus ();				
		}else{
			ClaPollingManager.getInstance().init(this);
			ClaPollingManager.getInstance().setOnNewMessageListener(this);
		}
		
		// Set after the check so any later exit counts as leaving the screen unless a tap clears
		// it.
		m_bHomeKeyDown = true;
        AdBanner banner = (AdBanner) findViewById(R.id.banner);
       banner.show();

	}
	
	@Override
	public void onParseResponse(String responseString) {
		// An empty header is treated as a connection failure and shows a plain error dialog with
		// no restart.
		String w_strResponseHeader =  ServerResponse.parseResponseHearder (responseString);		
			
		if (TextUtils.equals(w_strResponseHeader, "")){//error
			MessageDialog dlgMessage = new MessageDialog (this, this.getResources().getString(R.string.MESSAGE_ERROR_SERVER_CONNECTION), this.getResources().getString(R.string.MESSAGE_TITLE_ERROR));
			dlgMessage.show();
			return ;			
		}
		
		if (TextUtils.equals(w_strResponseHeader, "044")){//Server status		
			// Success needs result 0 and exactly seven tab-separated fields. Anything else shows
			// the server's error text.
			int result =  ServerResponse.parseResponseHearder (responseString, "044");
			String[] componentArray = responseString.split("\t");
			
			if (result ==0 && componentArray.length==7){
				
			}else{//error
				MessageDialog w_dlgServerCheck = new MessageDialog (this, ServerResponse.getErrorString(this,result), this.getResources().getString(R.string.MESSAGE_TITLE_ERROR));
				w_dlgServerCheck.show();
				// The listener is attached after show(), and dismissing the dialog restarts the
				// app through restartApp.
				w_dlgServerCheck.setOnDismissListener(m_lsDissmisServerCheckDlg);			
			}
			return ;			
		}
		
	}

	@Override
	public void onNewMessage(String type, String subject, String content,
			String info, String userId) {

		// Guards against messages that arrive before the notification view has been looked up.
		if (m_viewNotification != null){
			m_viewNotification.setContent(content);
			m_viewNotification.setSubject(subject);
			m_viewNotification.notifyMessage();
		}
	}
	

}
