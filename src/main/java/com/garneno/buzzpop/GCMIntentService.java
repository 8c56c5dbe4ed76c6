/*
 * Handles push messages from the GCM base service: each incoming message's "aps" extra is parsed
 * as JSON into a PushAps, which drives the app badge and the notification text. The "data" extra
 * is parsed into a PushData and broadcast inside this package before a notification opening
 * IntroActivity is posted. A delivery or registration error turns off the push flag held in
 * Constant, and unregistration hands the id to Util.unregisterGCM.
 */
package com.garneno.buzzpop;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garneno.buzzpop.common.BadgeUtils;
import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.MyLogger;
import com.garneno.buzzpop.common.SharedPreferencesMgr;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.dataclass.PushAps;
import com.garneno.buzzpop.dataclass.PushData;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.gson.Gson;

import java.util.List;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = GCMIntentService.class.getSimpleName();  
    public GCMIntentService() {  
        super("YOUR_GCM_SENDER_ID");  
    }  
      
    @Override  
    protected void onError(Context context, String errorId) {
        MyLogger.getInstance(TAG).debug( "received message. extras:", errorId);
        // Any error reported by the base service switches push mode off, with no retry here.
        Constant.PUSH_MODE = false;
    }  
  
    @Override  
    protected void onMessage(Context context, Intent intent) {  
        MyLogger.getInstance(TAG).debug("received message. extras:", intent.getExtras());
        generateNotification(context, intent);
    }  
  
    @Override  
    protected void onRegistered(Context context, String registrationId) {  
        MyLogger.getInstance(TAG).debug( "registered device id=", registrationId);
    }  
  
    @Override  
    protected void onUnregistered(Context context, String registrationId) {  
        MyLogger.getInstance(TAG).debug( "unregistered device id=", registrationId);
        Util.unregisterGCM(context, registrationId);
    }
      
    /**
     * Does nothing when the intent is null or when Gson yields null for the "aps" extra, which is
     * what it returns for a missing or empty string.
     */
    private void generateNotification(Context context, Intent intent) {
        if(intent != null)
        {
            Gson gson = new Gson();
    		String aps = intent.getExtras().getString("aps");
    		PushAps apsInfo = gson.fromJson(aps, PushAps.class);
    		if(apsInfo != null)
    		{
    			String message = apsInfo.getAlert();
    			// The stored message count and launcher badge are updated before the notification
    			// is shown.
    			setBadge(context, apsInfo.getBadge());
    			String data = intent.getExtras().getString("data");
    			// A missing "data" extra makes dataInfo null, and that null is still broadcast
    			// below.
    			PushData dataInfo = gson.fromJson(data, PushData.class);
    			Intent notificationIntent = new Intent(context, IntroActivity.class);
    	        
    	    	sendBroadcast(dataInfo);
    	    	int icon = R.drawable.ic_launcher;
    	        long when = System.currentTimeMillis();
    	        NotificationManager notificationManager = (NotificationManager)

    	            context.getSystemService(Context.NOTIFICATION_SERVICE);
    	          
    	        String title = context.getString(R.string.app_name);
    	         
    	        // Request code 0 means every push reuses the same PendingIntent, which always opens
    	        // IntroActivity.
    	        PendingIntent intent1 = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
    	        // The app name serves as both channel id and name; creating a channel whose id
    	        // already exists does not reset its importance.
    	        notificationManager.createNotificationChannel(new NotificationChannel(title, title, NotificationManager.IMPORTANCE_DEFAULT));
    	        Notification notification = new Notification.Builder(context, title).setSmallIcon(icon).setTicker(message).setWhen(when)
    	                .setContentTitle(title).setContentText(message).setContentIntent(intent1).build();
    	        // Auto-cancel removes the notification once the user taps it.
    	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
    	          
    	        // Play the app's own notification sound
    	        notification.sound = Uri.parse("android.resource://"+getPackageName()+"/" + R.raw.buzzpush); 
    	          
    	        // Vibrate
    	        notification.defaults |= Notification.DEFAULT_VIBRATE;
    	        // The fixed id 0 makes each new push replace the previous notification instead of
    	        // adding another.
    	        notificationManager.notify(0, notification);
    		}
        }
    }
    /**
     * Compares the class's canonical name, ignoring case, with the base activity of each running
     * task and returns true on the first match.
     */
    protected Boolean isActivityRunning(Class activityClass)
    {
        ActivityManager activityManager = (ActivityManager) getBaseContext().getSystemService (Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (activityClass.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName()))
                return true;
        }

        return false;
    }
    
    /**
     * Setting the package limits delivery to receivers in this app that listen for the given
     * action.
     */
    protected void sendBroadcast(PushData data)
    {
    	Intent intent = new Intent();
		intent.setAction("com.garneno.buzzpop.receiver.gcm");
		intent.setPackage(getPackageName());
		intent.putExtra("data", data);
		sendBroadcast(intent);
    }
    
	/**
	 * A badge of zero or less clears the badge and stores 0; a positive value, e.g. 3, sets the
	 * badge to 3 and stores 3 as NEW_MSG_TOTAL_COUNT.
	 */
	protected void setBadge(Context context, int badge) {
		SharedPreferencesMgr w_prefMgr = new SharedPreferencesMgr(context);
		if (badge <= 0) {
			BadgeUtils.clearBadge(context);
			w_prefMgr.putIntData("NEW_MSG_TOTAL_COUNT", 0);
		} else {
			BadgeUtils.setBadge(context, badge);
			w_prefMgr.putIntData("NEW_MSG_TOTAL_COUNT", badge);
		}
	}
}
