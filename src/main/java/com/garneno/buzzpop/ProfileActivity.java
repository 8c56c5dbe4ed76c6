/*
 * Runs a profile screen where the user sets an account ID, turns Facebook and Twitter links on or
 * off, picks and uploads an avatar, and opens a block list. procInit reads saved flags from
 * SharedPreferencesMgr and applies them to the views. User actions send account requests through
 * the HttpRequestConnection singleton, with this activity registered as the response listener.
 * Replies return to onParseResponse, which routes on the first tab-separated field ("1" ID, "2"
 * avatar, "4" Twitter, "5" Facebook), the same flag strings the requests send. The avatar path
 * runs from the capture result to a temp PNG, then a delayed handler, the upload, and finally a
 * copy of the temp file into the saved avatar file on success.
 */
package com.garneno.buzzpop;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garneno.buzzpop.common.ClaPollingManager;
import com.garneno.buzzpop.common.ConfirmIdChangeDialog;
import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.MessageDialog;
import com.garneno.buzzpop.common.ServerResponse;
import com.garneno.buzzpop.common.SharedPreferencesMgr;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.customize.AdBanner;
import com.garneno.buzzpop.customize.CircleImageView;
import com.garneno.buzzpop.customize.NotificationView;
import com.garneno.buzzpop.dataclass.AppData;
import com.garneno.buzzpop.dataclass.FriendRequestTwitterFacebookItemInfo;
import com.garneno.buzzpop.http.HttpRequestConnection;
import com.garneno.buzzpop.listener.OnNewMessageListener;
import com.garneno.buzzpop.listener.OnParseResponseListener;
import com.garneno.buzzpop.listener.OnSnsResponseListener;
import com.garneno.buzzpop.navigation.BuzzPopActivityGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class ProfileActivity extends BuzzPopActivityBase implements
		OnNewMessageListener, OnClickListener, OnParseResponseListener,
		OnSnsResponseListener {
	private CircleImageView m_ivAvatarImage;
	private ImageView m_ivTwitterSwitch;
	private ImageView m_ivFacebookSwitch;
	/**
	 * Path returned by the capture screen. It is cleared before each capture launch and then
	 * filled in onActivityResult.
	 */
	private String m_strAvatarImgPath;

	private EditText m_edtUserID;
	private TextView m_tvUserID;
	private SharedPreferencesMgr m_prefMgr;

	private NotificationView m_viewNotification;

	/**
	 * Mirrors the "MODIFIABLE_USERID" preference and decides whether the editable box or the
	 * read-only label is shown. After a successful ID change it is saved as false, which switches
	 * the screen to the label.
	 */
	private boolean m_bIdModifyable;
	private ClipboardManager m_Clipboard;

	/**
	 * Handles taps on the read-only label, which procInitUserIdBox attaches only when the ID is
	 * locked. It copies the edit box text to the clipboard; that box was filled with the same
	 * nickname as the label.
	 */
	OnClickListener m_tvIdClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			if (!m_bIdModifyable) {
				m_Clipboard.setPrimaryClip(ClipData.newPlainText(
						"Styled Text", m_edtUserID.getText().toString()));
				showMsgDialog(
						getString(R.string.MESSAGE_PROFILE_SAVE_TO_CLIPBOARD),
						null);
			}
		}
	};

	/**
	 * These two flags start from the "FACEBOOK_LINK" and "TWITTER_LINK" preferences and are
	 * flipped by onClick. Each change is applied at once by procSwitchFacebook or
	 * procSwitchTwitter.
	 */
	private boolean m_bFacebookChecked;
	private boolean m_bTwitterChecked;

	private String adTrackId;

	/**
	 * Sends the tracking call on a background thread each time the screen comes back to the
	 * foreground, and shows the banner. adTrackId is already set, because onCreate always runs
	 * before the first onResume.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				Util.track(adTrackId);

				return null;
			}

		}.execute();

		AdBanner banner = (AdBanner) findViewById(R.id.banner);
		banner.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Assigned before any tracking task starts, so the onCreate and onResume calls send the
		// same id.
		adTrackId = "368";

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				Util.track(adTrackId);

				return null;
			}

		}.execute();

		setContentView(R.layout.activity_profile);
		// Permits every operation on the UI thread, which is where this class decodes and copies
		// avatar files.
		if (Util.isHigherThanGingerbread()) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		m_viewNotification = (NotificationView) findViewById(R.id.view_notification);
		// Registers for polled messages; onNewMessage pushes them into m_viewNotification, which
		// is looked up just above.
		ClaPollingManager.getInstance().setOnNewMessageListener(this);
		procInit();
	}

	/** Init Functions */
	private void procInit() {
		// The preference manager must exist before the procInit* helpers read flags from it. The
		// views must be found before those helpers touch them, and displayAvatarImage runs last,
		// once m_ivAvatarImage is set.
		m_ivAvatarImage = null;
		m_prefMgr = new SharedPreferencesMgr(this);

		m_Clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

		m_ivAvatarImage = (CircleImageView) findViewById(R.id.civ_profile_avatar);
		m_edtUserID = (EditText) findViewById(R.id.edt_profile_id_nick);
		m_tvUserID = (TextView) findViewById(R.id.tv_profile_id_nick);
		m_ivTwitterSwitch = (ImageView) findViewById(R.id.iv_profile_twitter_switch);
		m_ivFacebookSwitch = (ImageView) findViewById(R.id.iv_profile_facebook_switch);
		procInitUserIdBox();
		procInitFacebook();
		procInitTwitter();

		findViewById(R.id.iv_profile_back).setOnTouchListener(
				Util.touchListener);
		findViewById(R.id.lly_profile_avatar).setOnTouchListener(
				Util.touchListener);
		procSetFontSize();
		displayAvatarImage();
	}

	/**
	 * Chooses between the edit box and the label based on the saved flag. procResponseForID calls
	 * it again after the flag becomes false, which hides the box and wires the label's
	 * copy-to-clipboard tap.
	 */
	private void procInitUserIdBox() {
		m_bIdModifyable = m_prefMgr.getBooleanData("MODIFIABLE_USERID");
		m_edtUserID.setText(AppData.getInstance().nickname);
		m_tvUserID.setText(AppData.getInstance().nickname);

		if (!m_bIdModifyable) {
			m_edtUserID.setVisibility(View.INVISIBLE);
			m_tvUserID.setVisibility(View.VISIBLE);
			m_edtUserID.setCursorVisible(false);
			m_tvUserID.setOnClickListener(m_tvIdClickListener);
		} else {
			m_edtUserID.setVisibility(View.VISIBLE);
			m_tvUserID.setVisibility(View.INVISIBLE);

			m_edtUserID.addTextChangedListener(m_watcherUserInfoEditText);
			m_edtUserID.setOnKeyListener(m_listenerIDEditText);
			m_edtUserID.setOnTouchListener(m_listenIdEditTouch);
		}

	}

	private void procInitFacebook() {
		m_bFacebookChecked = m_prefMgr.getBooleanData("FACEBOOK_LINK", false);
		procSwitchFacebook();
	}

	/**
	 * When checked, logs in and passes this activity as the SNS listener, so a returned id reaches
	 * registerFacebookId. When unchecked, closes the session. In both cases the switch image is
	 * redrawn to match the flag.
	 */
	private void procSwitchFacebook() {
		if (m_bFacebookChecked) {
			loginFacebook(null, this, 0);
		} else {
			closeFacebook();
		}
		procSetCheckSwitchBtn(m_ivFacebookSwitch, m_bFacebookChecked);
	}

	private void procInitTwitter() {
		m_bTwitterChecked = m_prefMgr.getBooleanData("TWITTER_LINK", false);
		procSwitchTwitter();
	}

	/**
	 * Same pattern as procSwitchFacebook; a returned id reaches registerTwitterId.
	 */
	private void procSwitchTwitter() {
		if (m_bTwitterChecked) {
			loginTwitter(this, 0);
		} else {
			closeTwitter();
		}
		procSetCheckSwitchBtn(m_ivTwitterSwitch, m_bTwitterChecked);
	}

	private void procSetFontSize() {
		Util.setFontSize(((TextView) findViewById(R.id.tv_profile_title)), 8.0F);
		Util.setFontSize(
				((TextView) findViewById(R.id.tv_profile_blocklist)), 6.0F);
		Util.setFontSize(((TextView) findViewById(R.id.tv_profile_facebook)),
				6.0F);
		Util.setFontSize(((TextView) findViewById(R.id.tv_profile_twitter)),
				6.0F);
		Util.setFontSize(
				((TextView) findViewById(R.id.tv_profile_id_label)), 6.0F);
		Util.setFontSize(((TextView) findViewById(R.id.edt_profile_id_nick)),
				6.0F);
		Util.setFontSize(((TextView) findViewById(R.id.tv_profile_editthumb)),
				6.0F);

	}

	private void procSetCheckSwitchBtn(ImageView switchBtn, boolean check) {
		if (check) {
			switchBtn.setImageResource(R.drawable.profile_btn_switch_on);
		} else {
			switchBtn.setImageResource(R.drawable.profile_btn_switch_off);
		}
	}

	private void HideKeyBoard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(m_edtUserID.getWindowToken(), 0);
	}

	private void ShowKeyBoard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(m_edtUserID, 0);
	}

	TextWatcher m_watcherUserInfoEditText = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * When Enter is released in the ID box, asks for confirmation before any validation. The text
	 * is captured at key time, so that is the value checked after the dialog closes.
	 */
	private OnKeyListener m_listenerIDEditText = new OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {

			if (event.getAction() == MotionEvent.ACTION_UP
					&& keyCode == KeyEvent.KEYCODE_ENTER) {
				final String w_strsUserInfo = m_edtUserID.getText().toString();

				String w_strDlgTitle = getString(R.string.MESSAGE_TITLE_CONFIRM);
				String w_strDlgMsg = w_strsUserInfo
						+ getString(R.string.MESSAGE_PROFILE_CONFIRM_ID_CHANGE);

				final ConfirmIdChangeDialog w_dlgConfirmChangeId = new ConfirmIdChangeDialog(
						ProfileActivity.this, w_strDlgTitle, w_strDlgMsg);

				w_dlgConfirmChangeId
						.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								// The dismiss listener fires however the dialog closes, so isOk is
								// what tells a confirmation apart from a cancel.
								if (w_dlgConfirmChangeId.isOk()) {
									onChangeUserInfo(w_strsUserInfo);
									HideKeyBoard();
								}
							}
						});
				w_dlgConfirmChangeId.show();

				// Returning true marks this key event as handled; every other key falls through to
				// the default handling.
				return true;
			}
			return false;
		}
	};

	/**
	 * Shows the cursor and keyboard when the box is touched. Returning false leaves the EditText's
	 * own touch handling, such as focus and caret placement, in place.
	 */
	private OnTouchListener m_listenIdEditTouch = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				m_edtUserID.setCursorVisible(true);
				ShowKeyBoard();
			}
			return false;
		}

	};

	/** UserInfo modification functions */
	private int checkValidUserInfo(String strID) {

		int result;

		if (Pattern.matches("^BZ_[\\w-]+", strID)) {
			result = -2;
		} else if (Pattern.matches("^[a-zA-Z0-9][\\w-]{2,19}$", strID)) {
			result = 0;
		} else {
			result = -1;
		}

		return result;
	}

	/**
	 * Sends a request only when the name differs from the current nickname. The spinner is shown
	 * only when init succeeds and is hidden again in procResponseForID.
	 */
	private void procRequestForChangeUserInfo(String newUserInfo) {
		// if changed
		if (!AppData.getInstance().nickname.equals(newUserInfo)) {
			// flag 1: Change User Info
			String w_strApiPostValue = "1";

			if (HttpRequestConnection.getInstance().init(this, this)) {
				showSpinCursor();
				HttpRequestConnection.getInstance().requestForSetAccountInfo(
						w_strApiPostValue, newUserInfo);
			}
		}
	}

	/**
	 * Flag "5" here matches the "5" branch in onParseResponse, which sends the reply to
	 * procResponseForFbId.
	 */
	private void procRequestForFacebookId(String newUserInfo) {
		if (HttpRequestConnection.getInstance().init(this, this)) {
			HttpRequestConnection.getInstance().requestForSetAccountInfo("5",
					newUserInfo); // facebook
		}
	}

	/**
	 * Flag "4" routes the reply to procResponseForTwitterId.
	 */
	private void procRequestForTwitterId(String newUserInfo) {
		if (HttpRequestConnection.getInstance().init(this, this)) {
			HttpRequestConnection.getInstance().requestForSetAccountInfo("4",
					newUserInfo);// twitter
		}
	}

	/**
	 * Only a valid ID (result 0) on an editable box leads to a server request. Both error codes
	 * show a dialog, and the edit box keeps the rejected text.
	 */
	private void onChangeUserInfo(String strUserInfo) {
		final int result = checkValidUserInfo(strUserInfo);
		switch (result) {
		case -2: {
			showMsgDialog(
					getString(R.string.MESSAGE_PROFILE_ID_BZ_PREFIX_ERROR),
					getString(R.string.MESSAGE_TITLE_ERROR));
			break;
		}
		case -1: {
			showMsgDialog(
					getString(R.string.MESSAGE_PROFILE_ID_INVALID_ERROR),
					getString(R.string.MESSAGE_TITLE_ERROR));
			break;
		}
		case 0: {
			if (m_bIdModifyable) {
				procRequestForChangeUserInfo(strUserInfo);
			}
			break;
		}
		default:
			break;
		}
	}

	/** Avatar loading */
	private void procGoToSelectAvatarImagePage() {
		m_strAvatarImgPath = "";

		Intent intent = new Intent(this, SelectAvatarCaptureMode.class);
		// Request code 405 is the one onActivityResult matches to pick up the captured image.
		startActivityForResult(intent, 405);
		m_bHomeKeyDown = false;
	}

	/**
	 * Makes two passes over the file. The first reads only the dimensions; the scale then doubles
	 * while both halved dimensions are still at least 800. For example, 3264x2448 gives scale 2,
	 * because at scale 2 the halved height is 612, below 800, so it stops and decodes at
	 * 1632x1224. A new stream is opened for the second pass because the first has already been
	 * read. Returns null if the file is missing or cannot be decoded.
	 */
	private Bitmap decodeFile(File f) {
		Bitmap b = null;
		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;

			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);

			int scale = 1;
			int IMAGE_MAX_SIZE = 800;
			while ((o.outWidth / scale / 2 >= IMAGE_MAX_SIZE && o.outHeight
					/ scale / 2 >= IMAGE_MAX_SIZE)) {
				scale *= 2;
			}

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis, null, o2);
		} catch (FileNotFoundException e) {
		}
		return b;
	}

	/**
	 * Shows the saved avatar, or the default drawable when none exists. It then removes the temp
	 * upload file, so after a successful upload only the saved copy remains.
	 */
	private void displayAvatarImage() {

		File fAvatarImage = new File(Constant.FILE_AVATAR_IMAGE);
		File w_fTempAvatarThumbnail = new File(
				Constant.FILE_AVATAR_TEMP_IMAGE);
		// Load saved avatar image
		if (fAvatarImage.exists()) {
			m_ivAvatarImage.setImageBitmap(decodeFile(fAvatarImage));
		} else {
			m_ivAvatarImage.setImageResource(R.drawable.photo);
		}
		// Delete temp avatar image
		if (w_fTempAvatarThumbnail.exists()) {
			w_fTempAvatarThumbnail.delete();
		}
	}

	/**
	 * Replaces any earlier temp file with a PNG of the decoded capture. PNG is lossless, so the
	 * quality argument of 100 does not change the output. IO errors are printed and the method
	 * returns normally.
	 */
	private void CreateTempAvatarImageFile(Bitmap bmp) {
		File fAvatar = new File(Constant.FILE_AVATAR_TEMP_IMAGE);
		if (fAvatar.exists()) {
			fAvatar.delete();
		}
		try {
			FileOutputStream out = new FileOutputStream(
					Constant.FILE_AVATAR_TEMP_IMAGE);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			if (out != null) {
				out.flush();
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The file must exist and be longer than 1 byte before uploading. Flag "2" routes the reply to
	 * procResponseForAvatar.
	 */
	private void sendRequestForAvatarImageUpload() {

		File fAvatar = new File(Constant.FILE_AVATAR_TEMP_IMAGE);
		if (fAvatar.exists() && fAvatar.length() > 1) {
			if (HttpRequestConnection.getInstance().init(this, this)) {
				showSpinCursor();
				HttpRequestConnection.getInstance()
						.requestForUploadAvatarImage("2", fAvatar);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Upload is started by the handler once the temp image file exists
		if (requestCode == 405) {
			switch (resultCode) {
			// 503 is the success code from the capture screen. An empty path closes this whole
			// screen; a missing intent just ignores the result.
			case 503: {
				if (data == null) {
					break;
				}
				m_strAvatarImgPath = data.getStringExtra("capture_image_path");
				if (TextUtils.isEmpty(m_strAvatarImgPath)) {
					finish();
					break;
				}

				File captureFile = new File(m_strAvatarImgPath);

				Bitmap bmpCapture = decodeFile(captureFile);

				// decodeFile returns null for a missing or unreadable capture file, and then the
				// result is ignored.
				if (bmpCapture == null) {
					break;
				}
				CreateTempAvatarImageFile(bmpCapture);
				// The original capture is deleted once its downscaled copy is in the temp file.
				// The upload is then scheduled for 1000 ms later through m_handlerUploadAvatar.
				captureFile.delete();
				m_handlerUploadAvatar.sendEmptyMessageDelayed(0, 1000);
				break;
			}

			default: {
				break;
			}
			}
		}
	}

	/**
	 * Polls once a second until the temp file exists with more than 1 byte, then uploads. After
	 * that it clears any pending what=0 messages so the same file is not uploaded twice.
	 */
	private Handler m_handlerUploadAvatar = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			File fAvatar = new File(Constant.FILE_AVATAR_TEMP_IMAGE);
			if (fAvatar.exists() && fAvatar.length() > 1) {
				sendRequestForAvatarImageUpload();
				m_handlerUploadAvatar.removeMessages(0);
			} else {
				m_handlerUploadAvatar.sendEmptyMessageDelayed(0, 1000);
			}
		};
	};

	/** OnClickListener functions */
	private void finishActivity() {
		setResult(514);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_profile_back: {
			finishActivity();
			break;
		}
		case R.id.lly_profile_avatar: {
			procGoToSelectAvatarImagePage();
			break;
		}
		case R.id.lly_profile_blocklist: {
			Intent intent = new Intent(this, BlockListActivity.class);
			startActivity(intent);
			m_bHomeKeyDown = false;
			break;
		}
		// Each switch tap flips its flag and then applies it right away, logging in or closing the
		// session and redrawing the switch image.
		case R.id.iv_profile_facebook_switch: {
			m_bFacebookChecked = !m_bFacebookChecked;
			procSwitchFacebook();
			break;
		}

		case R.id.iv_profile_twitter_switch: {
			m_bTwitterChecked = !m_bTwitterChecked;
			procSwitchTwitter();
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		finishActivity();
	}

	public void procGotoAccountInfoChange() {
		gotoActivity(
				BuzzPopActivityGroup.ACTIVITY_TAG.ACTIVITY_TAG_SETTING_ACCOUNT_DATA,
				null, false);
	}

	/**
	 * Success requires result 0 and exactly three tab-separated fields. The existing avatar is
	 * then replaced by a copy of the temp file, and displayAvatarImage shows it and deletes the
	 * temp file. Any other reply shows the error text mapped from the result code.
	 */
	private void procResponseForAvatar(String paramResponse) {
		hideSpinCursor();
		int result = ServerResponse.parseResponseHearderWithType(paramResponse,
				"009");
		String[] componentArray = paramResponse.split("\t");

		File w_fTempAvatarThumbnail = new File(
				Constant.FILE_AVATAR_TEMP_IMAGE);
		File w_fRealAvatarThumbnail = new File(
				Constant.FILE_AVATAR_IMAGE);

		if ((result == 0)
				&& (componentArray.length == 3)) {

			if (w_fRealAvatarThumbnail.exists()) {
				w_fRealAvatarThumbnail.delete();
			}
			Util.copy(w_fTempAvatarThumbnail, w_fRealAvatarThumbnail);

			displayAvatarImage();
		} else {
			showMsgDialog(ServerResponse.getErrorString(this, result), null);
		}
	}

	/**
	 * On success, takes the nickname from the edit box's current text. It saves that as
	 * "LOGIN_USER_ID", stores the ID as no longer modifiable, and rebuilds the ID box so the new
	 * name appears in the read-only label.
	 */
	private void procResponseForID(String paramResponse) {
		hideSpinCursor();
		int result = ServerResponse.parseResponseHearderWithType(paramResponse,
				"009");
		String[] componentArray = paramResponse.split("\t");

		if ((result == 0)
				&& (componentArray.length == 3)) {
			final String w_strUserInfo = m_edtUserID.getText().toString();
			AppData.getInstance().nickname = w_strUserInfo;
			m_prefMgr.putStringData("LOGIN_USER_ID", w_strUserInfo);
			m_prefMgr.putBooleanData("MODIFIABLE_USERID", false);
			m_bIdModifyable = false;
			procInitUserIdBox();
		} else {
			showMsgDialog(ServerResponse.getErrorString(this, result), null);
		}
	}

	/**
	 * On success nothing further happens on this screen; only a failure produces a dialog.
	 */
	private void procResponseForFbId(String paramResponse) {
		hideSpinCursor();
		int result = ServerResponse.parseResponseHearderWithType(paramResponse,
				"009");
		String[] componentArray = paramResponse.split("\t");

		if ((result == 0)
				&& (componentArray.length == 3)) {

		} else {
			showMsgDialog(ServerResponse.getErrorString(this, result), null);
		}
	}

	private void procResponseForTwitterId(String paramResponse) {
		hideSpinCursor();
		int result = ServerResponse.parseResponseHearderWithType(paramResponse,
				"009");
		String[] componentArray = paramResponse.split("\t");

		if ((result == 0)
				&& (componentArray.length == 3)) {

		} else {
			showMsgDialog(ServerResponse.getErrorString(this, result), null);
		}
	}

	/**
	 * An empty header is treated as a connection failure and shown in a dialog. A reply with fewer
	 * than three fields is dropped silently. Otherwise the first field selects the handler,
	 * matching the flag the request sent.
	 */
	@Override
	public void onParseResponse(String paramResponse) {
		if (TextUtils.equals(ServerResponse.parseResponseHearder(paramResponse),
				"")) {
			MessageDialog dlgMessage = new MessageDialog(
					this,
					getResources().getString(
							R.string.MESSAGE_ERROR_SERVER_CONNECTION),
					getResources()
							.getString(R.string.MESSAGE_TITLE_ERROR));
			dlgMessage.show();
		} else {
			String[] responseItems = paramResponse.split("\t");
			if (responseItems == null || responseItems.length < 3)
				return;

			if (responseItems[0].equals("1")) {
				procResponseForID(paramResponse);
			} else if (responseItems[0].equals("2")) {
				procResponseForAvatar(paramResponse);
			} else if (responseItems[0].equals("5")) {
				procResponseForFbId(paramResponse);
			} else if (responseItems[0].equals("4")) {
				procResponseForTwitterId(paramResponse);
			}
		}
	}

	/**
	 * Shows the message key as the subject and the content as the body in the in-screen
	 * notification view. The null check covers messages that arrive before the view is found.
	 */
	@Override
	public void onNewMessage(String msgtype, String msgKey, String content,
			String parms, String entry) {
		if (m_viewNotification != null) {
			m_viewNotification.setContent(content);
			m_viewNotification.setSubject(msgKey);
			m_viewNotification.notifyMessage();
		}
	}

	/**
	 * Called with the id from a Facebook login; an empty id is ignored and nothing is sent.
	 */
	@Override
	public void registerFacebookId(String strFacebookId) {
		if (!TextUtils.isEmpty(strFacebookId)) {
			procRequestForFacebookId(strFacebookId);
		}
	}

	@Override
	public void registerTwitterId(String strTwitterId) {
		if (!TextUtils.isEmpty(strTwitterId)) {
			procRequestForTwitterId(strTwitterId);
		}
	}

	/**
	 * Friend lists are not used on this screen, so both callbacks do nothing.
	 */
	@Override
	public void setMyFacebookFriends(
			ArrayList<FriendRequestTwitterFacebookItemInfo> friends) {
	}

	@Override
	public void setMyTwitterFriends(
			ArrayList<FriendRequestTwitterFacebookItemInfo> friends) {
	}
}
