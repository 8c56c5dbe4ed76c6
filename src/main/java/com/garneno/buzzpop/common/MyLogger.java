package com.garneno.buzzpop.common;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Tagged logger, one per tag; the lines go through LogUtils to logcat and the log file.
 */
public class MyLogger {

	private static final Map<String, MyLogger> g_mapLoggers = new HashMap<String, MyLogger>();

	private final String m_strTag;

	private MyLogger(String p_strTag) {
		m_strTag = p_strTag;
	}

	/**
	 * One instance per tag; synchronized because the map is a plain HashMap shared across threads.
	 */
	public static synchronized MyLogger getInstance(String p_strTag) {
		MyLogger w_logger = g_mapLoggers.get(p_strTag);
		if (w_logger == null) {
			w_logger = new MyLogger(p_strTag);
			g_mapLoggers.put(p_strTag, w_logger);
		}
		return w_logger;
	}

	/**
	 * Joins the arguments into one line after the tag; a Throwable is written as its stack trace.
	 */
	public void debug(Object... p_args) {
		StringBuilder w_sb = new StringBuilder(m_strTag).append(": ");
		// Arguments are joined with no separator, so callers add their own spacing; null is
		// written as "null".
		for (Object w_arg : p_args)
			w_sb.append(w_arg instanceof Throwable ? Log.getStackTraceString((Throwable) w_arg) : String.valueOf(w_arg));
		LogUtils.LogCat(w_sb.toString());
	}

	/** Logs the throwable at verbose level under the tag, and its message to the log file. */
	public void verbose(Throwable p_throwable) {
		// Log.v writes the message and the stack trace to logcat.
		Log.v(m_strTag, String.valueOf(p_throwable), p_throwable);
		LogUtils.LogCat(p_throwable);
	}
}
