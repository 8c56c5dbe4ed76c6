package com.garneno.buzzpop.common;

import android.content.Context;
import android.content.Intent;

/**
 * Sets the count badge on the launcher icon through the launcher badge broadcast.
 */
public class BadgeUtils {

	private static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

	public static void setBadge(Context p_context, int p_nCount) {
		Intent w_launchIntent = p_context.getPackageManager().getLaunchIntentForPackage(p_context.getPackageName());
		// Without a launcher activity there is no icon to put a badge on.
		if (w_launchIntent == null || w_launchIntent.getComponent() == null)
			return;
		// The broadcast names the package and the launcher activity class so the launcher can find
		// the icon to badge.
		Intent w_intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
		w_intent.putExtra("badge_count", p_nCount);
		w_intent.putExtra("badge_count_package_name", p_context.getPackageName());
		w_intent.putExtra("badge_count_class_name", w_launchIntent.getComponent().getClassName());
		p_context.sendBroadcast(w_intent);
	}

	public static void clearBadge(Context p_context) {
		// A count of 0 is sent to take the badge off.
		setBadge(p_context, 0);
	}
}
