/*
 * Broadcast receiver that, on the "notification_cancelled" action, removes the notification posted
 * with id 1234; any other action is ignored.
 */
package com.garneno.buzzpop.common;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Cancels the app notification when a "notification_cancelled" broadcast arrives.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("notification_cancelled")) {
            clearNotification(context);
        }

    }

    /**
     * Clear Notification
     * @param con
     */
    private void clearNotification(Context con) {
        NotificationManager notificationmanager = (NotificationManager) con
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the notification posted under id 1234 is removed, so this number must match the id
        // used when it was shown.
        notificationmanager.cancel(1234);
    }

}
