/*
 * Builds and launches Android intents to send feedback mail, share text or an image, and open SMS
 * or a message URI, and reads the first account of one type. The feedback mails carry a block of
 * system name and version, platform, app version and nickname. Targeted shares ask the package
 * manager which activities accept a send and pin the intent to the first one whose package starts
 * with the checked prefix. A lazily created singleton caches AppData and DeviceInfo in static
 * fields on the first getInstance call, and the mail methods read AppData from there. Activities
 * are started for result with request code 423, and failures are printed or shown in a
 * MessageDialog.
 */
package com.garneno.buzzpop.sns;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.garneno.buzzpop.R;
import com.garneno.buzzpop.common.MessageDialog;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.dataclass.AppData;
import com.garneno.buzzpop.dataclass.DeviceInfo;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;

public class SNSManager {
	private static final String TAG = SNSManager.class.getSimpleName();
	private static SNSManager instance = null;

	/**
	 * Set once, on the first getInstance call; sendMail and reportVideoViolation read version and
	 * nickname from it.
	 */
	private static AppData theApp;
	private static DeviceInfo deviceInfo;

	public static SNSManager getInstance() {
		if ( instance == null ) {
			instance = new SNSManager();
			theApp = AppData.getInstance();
			deviceInfo = DeviceInfo.getInstance();
		}
		return instance;
	}

	/**
	 * Joins the SDK code name from Util and Build.VERSION.RELEASE with one space, so a code name X
	 * and release 13 give "X 13".
	 */
	private String getSystemInfo() {
		String w_strSystemName = Util.getSdkCodeName();
		String w_strSystemVersion = Build.VERSION.RELEASE;
		return String.format("%s %s", w_strSystemName, w_strSystemVersion);
	}

	private String getPlatform() {
		return "Android";
	}

	/**
	 * Opens a chooser for a mail to the fixed support address with the caller's subject; if no
	 * activity handles the chooser, the exception is only printed and nothing is shown.
	 */
	public void sendMail(Context context, String subject) {
		String w_strAppVersion = theApp.version;
		String[] w_rgAddress = {"support@mailhost.example"};

		// Body layout: phone-info heading, four indented label lines, a blank line, then the
		// mail-contents prompt string.
		String w_strBody = context.getResources().getString(R.string.MESSAGE_SETTING_MAIL_PHONE_INFO);
		w_strBody += "\n";
		w_strBody += "       System           : ";
		w_strBody += getSystemInfo();
		w_strBody += "\n";
		w_strBody += "       Platform         : ";
		w_strBody += getPlatform();
		w_strBody += "\n";
		w_strBody += "       App Version   : ";
		w_strBody += w_strAppVersion;
		w_strBody += "\n";
		w_strBody += "       Nick Name     : ";
		w_strBody += theApp.nickname;
		w_strBody += "\n";
		w_strBody += "\n";
		w_strBody += context.getResources().getString(R.string.MESSAGE_SETTING_MAIL_CONTENTS);
		w_strBody += "\n";

		Intent w_intent = new Intent(Intent.ACTION_SEND);
		w_intent.setAction(Intent.ACTION_SEND);
		w_intent.putExtra(Intent.EXTRA_EMAIL, w_rgAddress);
		w_intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		w_intent.putExtra(Intent.EXTRA_TEXT, w_strBody);
		w_intent.setType("plain/html");
		w_intent.putExtra("compose_mode", true);

		try{
			// The chooser shows every handler of the send intent under the given title instead of
			// using a default app.
			context.startActivity(Intent.createChooser(w_intent, " Send Mail :"));
		}
		catch(ActivityNotFoundException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same device block as sendMail, but the subject comes from a string resource and the body
	 * ends with the video-report label and videoHid instead of the contents prompt.
	 */
	public void reportVideoViolation(Context context, String videoHid) {

		String w_strAppVersion = theApp.version;
		String[] w_rgAddress = {"support@mailhost.example"};

		String w_strBody = context.getResources().getString(R.string.MESSAGE_SETTING_MAIL_PHONE_INFO);
		w_strBody += "\n";
		w_strBody += "       System           : ";
		w_strBody += getSystemInfo();
		w_strBody += "\n";
		w_strBody += "       Platform         : ";
		w_strBody += getPlatform();
		w_strBody += "\n";
		w_strBody += "       App Version   : ";
		w_strBody += w_strAppVersion;
		w_strBody += "\n";
		w_strBody += "       Nick Name     : ";
		w_strBody += theApp.nickname;
		w_strBody += "\n";
		w_strBody += "\n";
		w_strBody += "       ";
		w_strBody += context.getResources().getString(R.string.MESSAGE_REPORT_VIDEO_HID);
		w_strBody += videoHid;
		w_strBody += "\n";

		String w_strSuject = context.getString(R.string.MESSAGE_VIDEO_REPORT_VIOLATION);

		Intent w_intent = new Intent(Intent.ACTION_SEND);
		w_intent.setAction(Intent.ACTION_SEND);
		w_intent.putExtra(Intent.EXTRA_EMAIL, w_rgAddress);
		w_intent.putExtra(Intent.EXTRA_SUBJECT, w_strSuject);
		w_intent.putExtra(Intent.EXTRA_TEXT, w_strBody);
		w_intent.setType("plain/html");
		w_intent.putExtra("compose_mode", true);

		try {
			context.startActivity(Intent.createChooser(w_intent, " Send Mail :"));
		} catch(ActivityNotFoundException ex) {
			ex.printStackTrace();
		}
	}

	/********************************************************************
	*
	*   Whatsapp
	*
	*********************************************************************/
	public boolean isInstalledWhatsapp(Activity act) {

		// Lists the activities that accept a text/plain send and reports whether any comes from a
		// package with the checked prefix; an empty list gives false.
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");

		List<ResolveInfo> matches = act.getApplicationContext().getPackageManager().queryIntentActivities(sendIntent, 0);

		boolean temWhatsApp = false;
		for (ResolveInfo info : matches) {
			if ( info.activityInfo.packageName.startsWith("com.whatsapp") ) {
				temWhatsApp = true;
				break;
			}
		}

		return temWhatsApp;
	}

	public void sendMessageByWhatsapp(Activity act, String message) {

		// Same lookup as isInstalledWhatsapp, but a match pins the intent to that activity's
		// component so no chooser appears; the break makes the first match win.
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, message);

		List<ResolveInfo> matches = act.getApplicationContext().getPackageManager().queryIntentActivities(sendIntent, 0);

		boolean temWhatsApp = false;
		for (ResolveInfo info : matches) {
			if ( info.activityInfo.packageName.startsWith("com.whatsapp") ) {

				ComponentName name = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
				sendIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				// NEW_TASK starts the target in its own task, and NO_HISTORY drops it from the
				// back stack once the user leaves it.
				sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
				sendIntent.setComponent(name);

				temWhatsApp = true;

				break;
			}
		}

		if ( temWhatsApp ) {
			// The result comes back to act's onActivityResult with request code 423.
			act.startActivityForResult(sendIntent, 423);
		} else {
			// Building or showing the dialog is guarded too, and any exception there is only
			// printed.
			try {
				MessageDialog messageDialog = new MessageDialog(act, act.getString(R.string.MESSAGE_SNS_WHATSAPP_NO_INSTALLED), act.getString(R.string.MESSAGE_TITLE_ERROR));
				messageDialog.show();
			} catch ( Exception ex ) {
				ex.printStackTrace();
			}
		}
	}

	/********************************************************************
	*
	*   Twitter
	*
	*********************************************************************/
	public boolean isInstalledTwitter(Activity context) {

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");

		List<ResolveInfo> matches = context.getApplicationContext().getPackageManager().queryIntentActivities(sendIntent, 0);

		boolean temTwitter = false;
		for (ResolveInfo info : matches) {
			if ( info.activityInfo.packageName.startsWith("com.twitter.android") ) {
				temTwitter = true;
				break;
			}
		}

		return temTwitter;
	}

	public void sendMessageByTwitter(Activity context, String message, String effectThumbPath) {
		try {
			// The converted copy sits beside the source with a .jpg suffix, so /a/b/thumb.png
			// becomes /a/b/thumb.jpg; a path with no dot gives -1 here and substring throws.
			int last_index_of = effectThumbPath.lastIndexOf(".");
			String dest = effectThumbPath.substring(0, last_index_of) + ".jpg";
			Util.convertImage(effectThumbPath, dest, context);

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			// A wildcard type lets the query match activities that take the attached image as well
			// as the text.
			sendIntent.setType("*/*");
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(dest)));

			List<ResolveInfo> matches = context.getApplicationContext().getPackageManager().queryIntentActivities(sendIntent, 0);

			boolean temTwitter = false;
			for (ResolveInfo info : matches) {
				if ( info.activityInfo.packageName.startsWith("com.twitter.android") ) {
					sendIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
					ComponentName name = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
					sendIntent.setComponent(name);
					temTwitter = true;

					break;
				}
			}

			if ( temTwitter ) {
				context.startActivityForResult(sendIntent, 423);
			} else {
				MessageDialog messageDialog = new MessageDialog(context, context.getString(R.string.MESSAGE_SNS_TWITTER_NO_INSTALLED), context.getString(R.string.MESSAGE_TITLE_ERROR));
				messageDialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/********************************************************************
	*
	*   SMS
	*
	*********************************************************************/
	public void sendMessageBySMS(Activity context, String message) {
		try {
			// There is no installed check: if no activity handles the mms-sms type, starting it
			// throws and the not-installed dialog is shown instead.
			Intent w_intent = new Intent(Intent.ACTION_VIEW);
			w_intent.putExtra("sms_body", message);
			w_intent.setType("vnd.android-dir/mms-sms");
			context.startActivityForResult(w_intent, 423);
		} catch (Exception e) {
			e.printStackTrace();

			try {
				MessageDialog messageDialog = new MessageDialog(context, context.getString(R.string.MESSAGE_SNS_SMS_NO_INSTALLED), context.getString(R.string.MESSAGE_TITLE_ERROR));
				messageDialog.show();
			} catch ( Exception ex ) {
				ex.printStackTrace();
			}
		}
	}

	/********************************************************************
	*
	*   Line
	*
	*********************************************************************/
	public boolean isInstalledLine(Activity context) {

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");

		List<ResolveInfo> matches = context.getApplicationContext().getPackageManager().queryIntentActivities(sendIntent, 0);

		boolean temLine = false;
		for (ResolveInfo info : matches) {
			if ( info.activityInfo.packageName.startsWith("jp.naver.line.android") ) {
				temLine = true;
				break;
			}
		}

		return temLine;
	}

	public void sendMessageByLine(Activity context, String message) {
		try {
			// Line takes the URL-encoded text after "line://msg/text/"
			String msg = URLEncoder.encode(message, "utf-8");
			// URLEncoder turns spaces into plus signs, so "hi there" becomes hi+there in the URI.
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("line://msg/text/" + msg));
			// With MULTIPLE_TASK next to NEW_TASK, a fresh task is started even when the target
			// already has one.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			context.startActivityForResult(intent, 423);
		} catch (Exception e){
					e.printStackTrace();
			try {
				MessageDialog messageDialog = new MessageDialog(context, context.getString(R.string.MESSAGE_SNS_LINE_NO_INSTALLED), context.getString(R.string.MESSAGE_TITLE_ERROR));
				messageDialog.show();
			} catch ( Exception ex ) {
				ex.printStackTrace();
			}
		}
	}

	/********************************************************************
	*
	*   Common Mail
	*
	*********************************************************************/
	public void sendCommonMail(Activity context, String message) {
		// Unlike sendMail, no recipient or subject is set and the type is text/plain, so the
		// chooser offers any text target; a missing handler is only printed.
		String w_strBody = message;

		Intent w_intent = new Intent();
		w_intent.setAction(Intent.ACTION_SEND);

		w_intent.putExtra(Intent.EXTRA_TEXT, w_strBody);
		w_intent.setType("text/plain");
		w_intent.putExtra("compose_mode", true);

		try{
			context.startActivityForResult(Intent.createChooser(w_intent, " Send Mail :"), 423);
		}
		catch(ActivityNotFoundException ex) {
			ex.printStackTrace();
		}
	}

	/********************************************************************
	*
	*   Check Logged In Twitter Account
	*
	*********************************************************************/
	public String getLoggedInTwitterAccount(Context context) {
		// Returns the name of the first account of the given type, or an empty string when there
		// is none.
		String w_strUserName = "";

		// AccountManager returns an empty array, not null, when no account of this type exists.
		Account[] w_rgAccount = AccountManager.get(context).getAccountsByType("com.twitter.android.auth.login");
		if ( w_rgAccount.length > 0 ) {
			w_strUserName = w_rgAccount[0].name;
		}

		return w_strUserName;
	}

}
