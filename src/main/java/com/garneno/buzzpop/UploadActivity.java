/*
 * Shows the finished movie, cuts eight frames from it so the user can pick a thumbnail, uploads
 * the movie with that thumbnail and then offers where to share it. procAddImageToThumbBar fills
 * m_pBmpList once at start, and the seek bar picks which of those bitmaps m_thumbBmp refers to. An
 * upload writes the thumbnail PNG and sends both files with a Handler that drives the progress
 * wheel. The 002 reply either stores the returned hid and opens UploadDialog, or, when the user
 * cancelled in the meantime, asks the server to delete the movie. The wait overlay's visibility
 * doubles as the "upload in progress" flag.
 */
package com.garneno.buzzpop;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.torvemex.buzzpop.videoprocess.VideoEncoder;
import com.garneno.buzzpop.common.AppActivityManager;
import com.garneno.buzzpop.common.ClaPollingManager;
import com.garneno.buzzpop.common.ConfirmDialog;
import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.MessageDialog;
import com.garneno.buzzpop.common.ServerResponse;
import com.garneno.buzzpop.common.UploadDialog;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.customize.NotificationView;
import com.garneno.buzzpop.customize.ProgressWheel;
import com.garneno.buzzpop.customize.ThumbBar;
import com.garneno.buzzpop.dataclass.AppData;
import com.garneno.buzzpop.dataclass.EffectListData;
import com.garneno.buzzpop.http.HttpRequestConnection;
import com.garneno.buzzpop.listener.OnNewMessageListener;
import com.garneno.buzzpop.listener.OnParseResponseListener;
import com.garneno.buzzpop.sns.SNSManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;

/**
 * Upload screen after the after-effect step: a thumbnail is picked on the ThumbBar, the movie is
 * uploaded (002) with its progress on the wheel, and UploadDialog then offers where to send it.
 * A movie made from a chat goes to MessengerSendActivity, the chat-room twin, instead.
 */
public class UploadActivity extends BuzzPopActivityBase implements OnNewMessageListener, View.OnClickListener, OnParseResponseListener {

	private ThumbBar m_thumbbar;
	private ImageView m_btnPlay;
	private VideoView m_videoView;
	private ImageView m_thumbImage;
	private ProgressWheel m_progressUpload;
	private LinearLayout m_llyProgressbar;
	private NotificationView m_viewNotification;
	private UploadDialog m_dlgUpload;
	private ConfirmDialog m_dlgConfirm;

	/**
	 * Holds NUMBER_OF_THUMB_IMAGES frames; m_thumbBmp refers to one of these bitmaps rather than
	 * to a copy.
	 */
	private Bitmap[] m_pBmpList;
	private Bitmap m_thumbBmp;
	/**
	 * Set by procCancelUpload while an upload runs; read and reset by the 002 reply.
	 */
	private boolean m_bUploadCancel;
	/**
	 * Null until the first successful upload; after that, the upload button reopens the share
	 * dialog instead of uploading again.
	 */
	private String m_strUploadVideoHid;
	private String m_strEffectId;

	/**
	 * This is also the length of m_pBmpList, so the thumb numbers the bar reports must stay below
	 * it.
	 */
	private final int NUMBER_OF_THUMB_IMAGES = 8;

	// the order of UploadDialog's buttons
	private final int FINAL_UPLOAD_INDEX_BUZZPOPT = 0;
	private final int FINAL_UPLOAD_INDEX_LINE = 1;
	private final int FINAL_UPLOAD_INDEX_TWITTER = 2;
	private final int FINAL_UPLOAD_INDEX_SMS = 3;
	private final int FINAL_UPLOAD_INDEX_EMAIL = 4;
	private final int FINAL_UPLOAD_INDEX_WHATSAPP = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_movie);
		m_viewNotification = (NotificationView) findViewById(R.id.view_notification);
		ClaPollingManager.getInstance().setOnNewMessageListener(this);
		procInitialize();
	}

	private void procInitialize() {
		// Starting at false makes the first onResume start polling instead of asking for a server
		// check.
		m_bHomeKeyDown = false;
		m_strEffectId = getIntent().getStringExtra("effect_id");

		m_progressUpload = (ProgressWheel) findViewById(R.id.progwheel_upload_upload);
		m_llyProgressbar = (LinearLayout) findViewById(R.id.lly_upload_progressbar);
		m_thumbbar = (ThumbBar) findViewById(R.id.seekbar_upload_thumb);
		m_thumbImage = (ImageView) findViewById(R.id.iv_upload_thumbimage);
		m_btnPlay = (ImageView) findViewById(R.id.iv_upload_play);
		m_videoView = (VideoView) findViewById(R.id.videoview_upload);

		findViewById(R.id.iv_upload_back).setOnTouchListener(Util.touchListener);
		Util.setFontSize((Button) findViewById(R.id.btn_upload_upload), 2f);

		m_thumbbar.initData();
		m_thumbbar.setOnSeekBarChangeListener(m_listenerSeekBarChange);
		m_videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				procStop();
			}
		});
		m_videoView.setVideoPath(Constant.FILE_MOVIE_FINAL_PATH);
		// VideoView.seekTo takes milliseconds, so the view shows a frame near the start; procStop
		// returns to the same point.
		m_videoView.seekTo(5);

		// Hiding the overlay at start also means no upload counts as running.
		showWaitCursor(false);
		procAddImageToThumbBar();
	}

	private void showWaitCursor(boolean show) {
		m_llyProgressbar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		// bringToFront keeps the overlay above the video view.
		if (show)
			m_llyProgressbar.bringToFront();
	}

	/**
	 * procCancelUpload and procGoToAfterEffect use this as the test for an upload in progress.
	 */
	private boolean isShowWaitCursor() {
		return m_llyProgressbar.getVisibility() == View.VISIBLE;
	}

	private SeekBar.OnSeekBarChangeListener m_listenerSeekBarChange = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			m_thumbbar.thumbBarChange(progress);
			// Positions past the last thumb are ignored.
			if (m_thumbbar.getThumbNo() < m_thumbbar.getNumberOfThumbs())
				procShowThumb(m_thumbbar.getThumbNo());
		}
	};

	private Handler m_hShowUploadReporter = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// arg1 bytes written of arg2 in all, as a percentage
			m_progressUpload.setProgress(Math.round(((float) msg.arg1) / msg.arg2 * 100));
		}
	};

	private void procShowThumb(int paramThumbNo) {
		m_thumbBmp = m_pBmpList[paramThumbNo];
		m_thumbImage.setImageBitmap(m_thumbBmp);
	}

	/** Frames at equal fractions of the movie's length become the thumbs to choose from. */
	private void procAddImageToThumbBar() {
		m_pBmpList = new Bitmap[NUMBER_OF_THUMB_IMAGES];
		// A native muxer context is opened on the final movie at 480×480, and every frame is read
		// from that one context before Close.
		long pVideoContext = VideoEncoder.CreateMuxer();
		VideoEncoder.Open(pVideoContext, Constant.FILE_MOVIE_FINAL_PATH, 480, 480);
		double dblVideoDuration = (double) VideoEncoder.GetVideoDuration(pVideoContext);
		// One buffer of 480 × 480 ints, one per ARGB pixel, is reused for every frame.
		IntBuffer tmpBuf = IntBuffer.allocate(480 * 480);
		for (int k = 0; k < NUMBER_OF_THUMB_IMAGES; k++) {
			// Frame k is taken at k/8 of the duration; for example, with a duration of 8000, frame
			// 3 is read at 3000. The frames run from the start to 7/8, and the very end is never
			// sampled.
			VideoEncoder.PeekImage(pVideoContext, (double) k / NUMBER_OF_THUMB_IMAGES * dblVideoDuration, tmpBuf.array());
			m_pBmpList[k] = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
			// copyPixelsFromBuffer reads from the buffer's position and advances it, so the
			// position goes back to 0 before each copy.
			tmpBuf.position(0);
			m_pBmpList[k].copyPixelsFromBuffer(tmpBuf);
			m_thumbbar.addBitmapToThumbBar(m_pBmpList[k]);
		}
		VideoEncoder.Close(pVideoContext);
		// The first frame is the default thumbnail until the user moves the bar.
		procShowThumb(0);
	}

	private void procPlay() {
		m_btnPlay.setVisibility(View.INVISIBLE);
		m_videoView.setVideoPath(Constant.FILE_MOVIE_FINAL_PATH);
		m_videoView.start();
	}

	private void procStop() {
		m_btnPlay.setVisibility(View.VISIBLE);
		m_videoView.pause();
		m_videoView.seekTo(5);
	}

	private void uploadVideo() {
		// Once uploaded, the same movie is only offered again, not sent twice.
		if (m_strUploadVideoHid != null) {
			procShowUploadDialog();
		} else if (TextUtils.equals(AppData.getInstance().hid, "") || !CreateThumbImgFile()) {
			showMsgDialog(getString(R.string.MESSAGE_UPLOAD_FAIL), getString(R.string.MESSAGE_TITLE_ERROR));
		} else {
			sendRequestForUploadVideo();
		}
	}

	private boolean CreateThumbImgFile() {
		try {
			FileOutputStream pStream = new FileOutputStream(Constant.FILE_UPLOAD_THUMB_IMAGE);
			// Each call overwrites the same file; PNG is lossless, so the quality value of 50 has
			// no effect.
			m_thumbBmp.compress(Bitmap.CompressFormat.PNG, 50, pStream);
			pStream.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private void sendRequestForUploadVideo() {
		File w_fThumbnail = new File(Constant.FILE_UPLOAD_THUMB_IMAGE);
		File w_fVideo = new File(Constant.FILE_MOVIE_FINAL_PATH);

		// File.length() is 0 for a missing file too, so an absent movie or thumbnail also stops
		// here.
		if (w_fVideo.length() == 0 || w_fThumbnail.length() == 0) {
			showMsgDialog(getString(R.string.MESSAGE_UPLOAD_FAIL), getString(R.string.MESSAGE_TITLE_WARNING));
		} else if (HttpRequestConnection.getInstance().init(this, this)) {
			procStop();
			// The cancel flag and the wheel are reset before the overlay appears, so a stale
			// cancel cannot carry over to this upload.
			m_bUploadCancel = false;
			m_progressUpload.resetCount();
			showWaitCursor(true);
			HttpRequestConnection.getInstance().requestForUploadVideo(w_fThumbnail, w_fVideo,
					"BZP" + System.currentTimeMillis(), m_strEffectId, m_hShowUploadReporter);
		}
	}

	private void procShowUploadDialog() {
		// A new dialog is built each time; only the latest one is kept, for onDestroy to dismiss.
		m_dlgUpload = new UploadDialog(this, false);
		m_dlgUpload.show();
	}

	/** Called by UploadDialog with the index of the chosen button. */
	public void procUpload(int index) {
		SNSManager w_sns = SNSManager.getInstance();
		// Holds the string id of the "not installed" warning; 0 means that no warning is needed.
		int w_nNotInstalled = 0;
		procStop();
		// Clearing the flag keeps the return from a share target from triggering the server check;
		// it is set back to true when only a warning dialog is shown.
		m_bHomeKeyDown = false;
		switch (index) {
		case FINAL_UPLOAD_INDEX_BUZZPOPT:
			Intent w_intent = new Intent(this, UploadFriendActivity.class);
			w_intent.putExtra("from_idx", 3);
			// The hid is that of the uploaded media, so UploadFriendActivity works on the copy
			// already on the server.
			w_intent.putExtra("media_hid", m_strUploadVideoHid);
			startActivity(w_intent);
			break;
		case FINAL_UPLOAD_INDEX_LINE:
			if (w_sns.isInstalledLine(this))
				w_sns.sendMessageByLine(this, getShareMessage(R.string.MESSAGE_SNS_UPLOAD_RESULT_MAIL_BODY1));
			else
				w_nNotInstalled = R.string.MESSAGE_SNS_LINE_NO_INSTALLED;
			break;
		case FINAL_UPLOAD_INDEX_TWITTER:
			if (w_sns.isInstalledTwitter(this))
				w_sns.sendMessageByTwitter(this, getShareMessage(R.string.MESSAGE_SNS_UPLOAD_RESULT_TWITTER_BODY1),
						EffectListData.procGetEffectThumbImagePath(m_strEffectId));
			else
				w_nNotInstalled = R.string.MESSAGE_SNS_TWITTER_NO_INSTALLED;
			break;
		case FINAL_UPLOAD_INDEX_SMS:
			w_sns.sendMessageBySMS(this, getShareMessage(R.string.MESSAGE_SNS_UPLOAD_RESULT_MAIL_BODY1));
			break;
		case FINAL_UPLOAD_INDEX_EMAIL:
			w_sns.sendCommonMail(this, getShareMessage(R.string.MESSAGE_SNS_UPLOAD_RESULT_MAIL_BODY1));
			break;
		case FINAL_UPLOAD_INDEX_WHATSAPP:
			if (w_sns.isInstalledWhatsapp(this))
				w_sns.sendMessageByWhatsapp(this, getShareMessage(R.string.MESSAGE_SNS_UPLOAD_RESULT_MAIL_BODY1));
			else
				w_nNotInstalled = R.string.MESSAGE_SNS_WHATSAPP_NO_INSTALLED;
			break;
		default:
			break;
		}
		if (w_nNotInstalled != 0) {
			m_bHomeKeyDown = true;
			showMsgDialog(getString(w_nNotInstalled), getString(R.string.MESSAGE_TITLE_WARNING));
		}
	}

	/** The share text as VideoHistoryUploadActivity writes it: the movie's page and the sender. */
	private String getShareMessage(int p_nBodyId) {
		// The message joins the fixed prefix, the movie link ending in the uploaded hid, the
		// chosen body text, and the second body filled in with the user's nickname.
		return "BUZZ POP!" + "http://m.video-share.example/vs" + File.separator + m_strUploadVideoHid
				+ getString(p_nBodyId)
				+ String.format(getString(R.string.MESSAGE_SNS_UPLOAD_RESULT_MAIL_BODY2), AppData.getInstance().nickname);
	}

	/**
	 * Stops an upload on its way. The server may still store it, so its reply deletes the movie
	 * (003) instead of offering it.
	 */
	public void procCancelUpload() {
		// When no upload is running, nothing happens.
		if (isShowWaitCursor()) {
			m_bUploadCancel = true;
			showWaitCursor(false);
		}
	}

	private void procGoToAfterEffect() {
		// While uploading, back asks for confirmation first; OK cancels the upload, but the screen
		// stays open either way.
		if (isShowWaitCursor()) {
			m_dlgConfirm = new ConfirmDialog(this, getString(R.string.MESSAGE_TITLE), getString(R.string.MESSAGE_UPLOAD_VIDEO_CANCEL));
			m_dlgConfirm.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// The choice is read when the dialog closes, since ConfirmDialog reports it
					// through isOk.
					if (m_dlgConfirm.isOk())
						procCancelUpload();
				}
			});
			m_dlgConfirm.show();
		} else {
			// Clearing the flag here means no server check runs if this activity resumes again
			// before it finishes.
			m_bHomeKeyDown = false;
			// 516 makes AfterEffect check its effect files again
			setResult(516);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_upload_upload:
			uploadVideo();
			break;
		case R.id.iv_upload_play:
			procPlay();
			break;
		case R.id.iv_upload_back:
			procGoToAfterEffect();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		procGoToAfterEffect();
	}

	private void procParseUploadResponse(String responseString) {
		// The flag is copied and cleared first so that the next upload starts clear whatever this
		// reply holds.
		boolean w_bCancelled = m_bUploadCancel;
		m_bUploadCancel = false;
		showWaitCursor(false);
		int result = ServerResponse.parseResponseHearder(responseString, "002");
		String[] w_arrComponent = responseString.split("\t");
		// Success needs at least three tab-separated fields, and the third holds the new media's
		// hid.
		if (result == 0 && w_arrComponent.length >= 3) {
			if (w_bCancelled) {
				if (HttpRequestConnection.getInstance().init(this, this))
					HttpRequestConnection.getInstance().requestForDeleteVideo(w_arrComponent[2]);
			} else {
				m_strUploadVideoHid = w_arrComponent[2];
				// The movie and its thumbnail are kept as the downloaded copy of the new media.
				String w_strTarget = Constant.FILE_DOWNLOAD_VIDEO_DIRECTORY + File.separator + m_strUploadVideoHid + "_Bomb";
				// For example, the hid "abc" gives "abc_Bomb.mp4" and "abc_Bomb.png" in the
				// download directory.
				Util.copy(new File(Constant.FILE_MOVIE_FINAL_PATH), new File(w_strTarget + ".mp4"));
				Util.copy(new File(Constant.FILE_UPLOAD_THUMB_IMAGE), new File(w_strTarget + ".png"));
				procShowUploadDialog();
			}
		} else if (!w_bCancelled) {
			showMsgDialog(getString(R.string.MESSAGE_UPLOAD_FAIL), getString(R.string.MESSAGE_TITLE_ERROR));
		}
	}

	@Override
	public void onParseResponse(String responseString) {
		String w_strResponseHeader = ServerResponse.parseResponseHearder(responseString);
		if (TextUtils.equals(w_strResponseHeader, "")) {
			// Only this branch hides the overlay itself; procParseUploadResponse hides it for 002,
			// and a 044 reply leaves it unchanged.
			showWaitCursor(false);
			new MessageDialog(this, getString(R.string.MESSAGE_ERROR_SERVER_CONNECTION),
					getString(R.string.MESSAGE_TITLE_ERROR)).show();
		} else if (TextUtils.equals(w_strResponseHeader, "002")) {
			procParseUploadResponse(responseString);
		} else if (TextUtils.equals(w_strResponseHeader, "044")) {
			procParseCheckServerStatus(responseString);
		}
	}

	private void procParseCheckServerStatus(String responseString) {
		int result = ServerResponse.parseResponseHearder(responseString, "044");
		// A result of 0 still counts as a failure unless the reply splits into exactly 7
		// tab-separated fields.
		if (result != 0 || responseString.split("\t").length != 7) {
			MessageDialog w_dlgServerCheck = new MessageDialog(this, ServerResponse.getErrorString(this, result),
					getString(R.string.MESSAGE_TITLE_ERROR));
			w_dlgServerCheck.show();
			// Closing the error restarts the app from home.
			w_dlgServerCheck.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					AppActivityManager.getInstance().finishAllActivity();
					startActivity(new Intent(UploadActivity.this, HomeActivity.class));
					finish();
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back from outside checks the server; the first resume starts polling.
		if (m_bHomeKeyDown) {
			if (HttpRequestConnection.getInstance().init(this, this))
				HttpRequestConnection.getInstance().requestForCheckServerStatus();
		} else {
			ClaPollingManager.getInstance().init(this);
			ClaPollingManager.getInstance().setOnNewMessageListener(this);
		}
		// This is set after every resume, so a later resume checks the server unless procUpload or
		// procGoToAfterEffect cleared the flag first.
		m_bHomeKeyDown = true;
	}

	@Override
	protected void onDestroy() {
		// The open UploadDialog is dismissed so that its window does not outlive the activity.
		if (m_dlgUpload != null)
			m_dlgUpload.dismiss();
		super.onDestroy();
	}

	@Override
	public void onNewMessage(String sts, String subject, String content, String bzdid, String msghid) {
		if (m_viewNotification != null) {
			m_viewNotification.setContent(content);
			m_viewNotification.setSubject(subject);
			m_viewNotification.notifyMessage();
		}
	}
}
