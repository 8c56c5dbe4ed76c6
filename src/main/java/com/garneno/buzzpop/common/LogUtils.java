/*
 * Debug logger that, only when DEBUG_MODE is true, sends each message or throwable to logcat under
 * the BZP tag and appends one line to BZP_LOG.txt in the Download folder of external storage. The
 * four LogCat overloads share the same steps: check the flag, build the line in the shared static
 * TOTAL_LOG_DATA, create the folder and file if absent, then open the file for append, write and
 * close. Only the String overload adds a timestamp; the others write just getMessage(). Errors
 * while writing or closing go to logcat instead of reaching the caller.
 */
package com.garneno.buzzpop.common;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 *
 * Class logger for debugging.
 */
public class LogUtils {

    /** Last line appended to the log file. */
    private static String TOTAL_LOG_DATA = "";
    
    /** The Constant DIR_WORK. */
    private final static String DIR_WORK = "Download";
    
    /**
     * Name of the log file inside the Download folder; it is only appended to, so it grows across
     * calls and app runs.
     */
    private static String LOG_FILE_NAME = "BZP_LOG.txt";
    
    private static String LOG_TAG = "BZP";
    
    /**
     * Nothing in this class reassigns this flag, so while it stays false every LogCat overload
     * returns at its first check and writes nothing anywhere.
     */
    private static boolean DEBUG_MODE = false;
    
    /**
     * Writes a timestamped message to logcat and appends it to the log file.
     * @param p_data
     */
    public static void LogCat(String p_data) {
    	if(!DEBUG_MODE)
    		return;
    	// The log path is external storage root plus Download; the folder is created further down
    	// if it is missing.
    	File root = Environment.getExternalStorageDirectory();    
    	File logDir = new File(root,DIR_WORK);
        Log.w(LOG_TAG, p_data);
        // Each line is the date text, a colon, the message and a newline, so "start" becomes
        // "<date>:start\n". The static field is overwritten on every call and holds only the
        // latest line.
        TOTAL_LOG_DATA = Util.getCurrDate(17)+":"+p_data+"\n";

        if (!logDir.exists()) {
            logDir.mkdirs();
        }

        FileOutputStream out = null;
        try {
            File l_logFile = new File(logDir, LOG_FILE_NAME);
            if (!l_logFile.exists()) {
                l_logFile.createNewFile();
            }
            // Passing true opens the file in append mode, so earlier lines are kept rather than
            // truncated.
            out = new FileOutputStream(l_logFile, true);
            // getBytes() encodes with the platform default charset.
            out.write(TOTAL_LOG_DATA.getBytes());
        } catch (Exception e) {
            Log.w(LOG_TAG, e); 
        } finally {
            // Flushing and closing run in finally, so the file handle is released whether or not
            // the write failed.
            try {
                out.flush();
                out.close();
            } catch (Exception e) {
                Log.w(LOG_TAG, e);
            }
        }
    }
	
	/**
	 * Writes the exception to logcat and appends its message to the log file.
	 * @param p_data
	 */
	public static void LogCat(Exception p_data) {
		// Java picks this overload for any Exception except IOException, which has its own more
		// specific overload below.
		if(!DEBUG_MODE)
    		return;
    	File root = Environment.getExternalStorageDirectory();    
    	File logDir = new File(root,DIR_WORK);
        Log.w(LOG_TAG, p_data);
        // No timestamp is added here; when getMessage() returns null, the text "null" is written.
        TOTAL_LOG_DATA = p_data.getMessage()+"\n";

        if (!logDir.exists()) {
            logDir.mkdirs();
        }

        FileOutputStream out = null;
        try {
            File l_logFile = new File(logDir, LOG_FILE_NAME);
            if (!l_logFile.exists()) {
                l_logFile.createNewFile();
            }
            out = new FileOutputStream(l_logFile, true);
            out.write(TOTAL_LOG_DATA.getBytes());
        } catch (Exception e) {
            Log.w(LOG_TAG, e); 
        } finally {
            try {
                out.flush();
                out.close();
            } catch (Exception e) {
                Log.w(LOG_TAG, e);
            }
        }
        
	}
	
	/**
	 * Writes the throwable to logcat and appends its message to the log file.
	 * @param p_data
	 */
	public static void LogCat(Throwable p_data) {
		// Receives Errors and any other Throwable that is not an Exception.
		if(!DEBUG_MODE)
    		return;
    	File root = Environment.getExternalStorageDirectory();    
    	File logDir = new File(root,DIR_WORK);
        Log.w(LOG_TAG, p_data);
        TOTAL_LOG_DATA = p_data.getMessage()+"\n";

        if (!logDir.exists()) {
            logDir.mkdirs();
        }

        FileOutputStream out = null;
        try {
            File l_logFile = new File(logDir, LOG_FILE_NAME);
            if (!l_logFile.exists()) {
                l_logFile.createNewFile();
            }
            out = new FileOutputStream(l_logFile, true);
            out.write(TOTAL_LOG_DATA.getBytes());
        } catch (Exception e) {
            Log.w(LOG_TAG, e); 
        } finally {
            try {
                out.flush();
                out.close();
            } catch (Exception e) {
                Log.w(LOG_TAG, e);
            }
        }
        
	}
	
	/**
	 * Writes the I/O exception to logcat and appends its message to the log file.
	 * @param log
	 */
	public static void LogCat(IOException log) {
		if(!DEBUG_MODE)
    		return;
    	File root = Environment.getExternalStorageDirectory();    
    	File logDir = new File(root,DIR_WORK);
        // The stack trace reaches only logcat; the file gets just the message line built next.
        Log.w(LOG_TAG, log);
        TOTAL_LOG_DATA = log.getMessage()+"\n";

        if (!logDir.exists()) {
            logDir.mkdirs();
        }

        FileOutputStream out = null;
        try {
            File l_logFile = new File(logDir, LOG_FILE_NAME);
            if (!l_logFile.exists()) {
                l_logFile.createNewFile();
            }
            out = new FileOutputStream(l_logFile, true);
            out.write(TOTAL_LOG_DATA.getBytes());
        } catch (Exception e) {
            Log.w(LOG_TAG, e); 
        } finally {
            try {
                out.flush();
                out.close();
            } catch (Exception e) {
                Log.w(LOG_TAG, e);
            }
        }
	}
	
	
}
