/*
 * Handles the custom "com.garneno.buzzpop.receiver.gcm" broadcast by reading a PushData extra,
 * packing seven chat fields into a string array and passing it to
 * ClaPollingManager.parseNotification.
 */
package com.garneno.buzzpop.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garneno.buzzpop.common.ClaPollingManager;
import com.garneno.buzzpop.common.MyLogger;
import com.garneno.buzzpop.dataclass.PushData;

public class GcmBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public
	void
	onReceive(Context context, Intent intent)
	{
		if ( intent.getAction().equals( "com.garneno.buzzpop.receiver.gcm" ) )
		{
			MyLogger.getInstance("GcmBroadcastReceiver").debug("onReceive");

			PushData data = (PushData)intent.getSerializableExtra("data");
			String[] rgChatRoom = new String[7];

			try {

				// The message text is tab-separated and its third field is used; fewer than three
				// fields throws, the catch block prints it, and no notification is parsed.
				String[] rgMsgData = data.getMsg().split("\t");

				rgChatRoom[0] = data.getCr_id();
				rgChatRoom[1] = data.getCr_name();
				rgChatRoom[2] = data.getFrom_name();
				rgChatRoom[3] = rgMsgData[2];
				rgChatRoom[4] = data.getTime();
				rgChatRoom[5] = String.valueOf(data.getType());
				rgChatRoom[6] = String.valueOf(data.getStatus());

				ClaPollingManager.getInstance().parseNotification(rgChatRoom, true, true);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}//	end_of__onReceive
}//	end_of__GcmBroadcastReceiver_class
