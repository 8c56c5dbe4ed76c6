package com.garneno.buzzpop.common;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the live activities of the app in the order they were created, so that a screen can reach
 * the ones below it or close them all.
 */
public class AppActivityManager {

	private static AppActivityManager g_instance;

	private final List<Activity> m_lstActivity = new ArrayList<Activity>();

	/**
	 * Created on first call; synchronized so two threads never build two instances.
	 */
	public static synchronized AppActivityManager getInstance() {
		if (g_instance == null)
			g_instance = new AppActivityManager();
		return g_instance;
	}

	/**
	 * An activity already tracked is not added again, so it keeps the place it was first added at.
	 */
	public void addActivity(Activity p_activity) {
		if (!m_lstActivity.contains(p_activity))
			m_lstActivity.add(p_activity);
	}

	public void removeActivity(Activity p_activity) {
		m_lstActivity.remove(p_activity);
	}

	/**
	 * Finishes every tracked activity. The list is emptied first, so removeActivity from their
	 * onDestroy finds nothing left to remove.
	 */
	public void finishAllActivity() {
		// Loops over a copy, since the tracked list is cleared before any finish() runs.
		List<Activity> w_lstActivity = new ArrayList<Activity>(m_lstActivity);
		m_lstActivity.clear();
		for (Activity w_activity : w_lstActivity) {
			// An activity that is already finishing is skipped rather than finished twice.
			if (!w_activity.isFinishing())
				w_activity.finish();
		}
	}

	/** The live activities, oldest first: the last one is the current screen. */
	public List<Activity> getActivityList() {
		// This is the tracked list itself, so it changes as activities are added or removed.
		return m_lstActivity;
	}
}
