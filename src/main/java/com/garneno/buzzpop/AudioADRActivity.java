/*
 * Records microphone audio in segments over a movie, merges those segments into a new movie, and
 * lets the user play the result and keep it. The record button starts, pauses and resumes a
 * MediaRecorder that writes numbered clip files. Meanwhile the filter movie plays and the movie
 * bar tracks the recorded time. When recording finishes, a worker thread merges the clips with the
 * filter movie into a temporary movie, which the preview and play button then use. Confirming
 * renames that temporary movie over the filter movie. Later resumes run a server status check.
 */
package com.garneno.buzzpop;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.torvemex.buzzpop.videoprocess.VideoEncoder;
import com.garneno.buzzpop.common.AppActivityManager;
import com.garneno.buzzpop.common.ClaPollingManager;
import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.MessageDialog;
import com.garneno.buzzpop.common.ServerResponse;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.customize.MovieBarForAudio;
import com.garneno.buzzpop.customize.NotificationView;
import com.garneno.buzzpop.dataclass.AppData;
import com.garneno.buzzpop.http.HttpRequestConnection;
import com.garneno.buzzpop.listener.OnMicRecordFinishListener;
import com.garneno.buzzpop.listener.OnNewMessageListener;
import com.garneno.buzzpop.listener.OnParseResponseListener;
import com.garneno.buzzpop.listener.OnPlayFinishListener;
import com.garneno.buzzpop.listener.OnRecordFinishListener;

import java.io.File;

public class AudioADRActivity extends  BuzzPopActivityBase
								  implements		OnParseResponseListener,
								  					OnNewMessageListener,
													View.OnClickListener,
													OnRecordFinishListener,
													OnPlayFinishListener,
													OnMicRecordFinishListener
{
	/**
	 * Fallback for the "playtime" intent extra; it is shown as the total time and passed to the
	 * movie bar.
	 */
	private final int				FINAL_DEFAULT_PLAY_TIME = 6;

	private ImageView				m_ivBack;
	private TextView				m_tvTitle;
	private TextView				m_tvTime1;
	private TextView				m_tvTime2;
	private ImageView				m_ivPlay;
	private ImageView				m_ivRecord;
	private ImageView				m_ivDelete;
	private ImageView				m_ivAdr;
	private MovieBarForAudio		m_moviebar;
	private VideoView			m_videoView;	 //For Movie Playback

	private NotificationView 	m_viewNotification;

	/**
	 * False only until the first onResume ends, so every later resume checks server status instead
	 * of initialising polling.
	 */
	private boolean				m_bHomeKeyDown;
	private boolean				m_bPlaying;
	/**
	 * True while the microphone is recording. procRecord toggles it, and both a failed start and
	 * the finish dialog clear it.
	 */
	private boolean				m_bRecordState;
	/**
	 * Separates the first recording, which plays the movie from its start, from a resume that
	 * continues at the recorded end. It is reset once all clips are deleted.
	 */
	private boolean				m_bIsMiceRecordStarted;
	private int					m_nPlayTime;
	private MediaRecorder m_Recorder = null;
	/**
	 * Count of finished clips and index of the next clip file. After two record and pause cycles,
	 * Audio0.3gp and Audio1.3gp exist, the count is 2, and the next recording writes Audio2.3gp.
	 */
	private int				m_nClipCnt = 0;

	MediaPlayer.OnCompletionListener mVideoViewListener = new MediaPlayer.OnCompletionListener()//Movie Play Finished/
	{
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			Util.setEnableState(m_ivDelete, true);
			procStopVideo();
		}
	};

	/**
	 * Created on the main thread, so MakeTmpMov's worker can hand back the loading of the merged
	 * movie. It shows the frame at 5 ms.
	 */
	Handler m_handlerDisplayThumbanil = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{

			m_videoView.setVideoPath(Constant.FILE_MOVIE_TEMP_PATH);
			m_videoView.seekTo(5);
		}


	};

	/**
	 * Dismissing the server check error dialog restarts the app from the home screen.
	 */
	private DialogInterface.OnDismissListener 	m_lsDissmisServerCheckDlg = new DialogInterface.OnDismissListener()
	{
		@Override
		public void onDismiss(DialogInterface dialog)
		{
			restartApp();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aftereffect_adr);
		procInitialize();
	}


	/**
	 * Views must be looked up before procInitWidgets configures them. The play time must be read
	 * before the time label and movie bar use it.
	 */
	private void procInitialize()
	{
		ClaPollingManager.getInstance().setOnNewMessageListener(this);
		procInitGeneralVariables();
		procInitWidgetVariables();
		procInitWidgets();
	}

	private void procInitGeneralVariables()
	{
		m_bPlaying			   = false;
		m_bRecordState		   = false;
		m_bIsMiceRecordStarted = false;
		m_nClipCnt 			   = 0;
		m_viewNotification     = (NotificationView)findViewById(R.id.view_notification);
		Intent intent = getIntent();
		m_nPlayTime = intent.getIntExtra("playtime", FINAL_DEFAULT_PLAY_TIME);
	}

	private void procInitWidgetVariables()
	{
		m_tvTitle = (TextView)findViewById(R.id.tv_adr_title);
		m_tvTime1 = (TextView)findViewById(R.id.tv_adr_time1);
		m_tvTime2 = (TextView)findViewById(R.id.tv_adr_time2);

		m_ivDelete= (ImageView)findViewById(R.id.iv_adr_delete);
		m_ivPlay  = (ImageView)findViewById(R.id.iv_adr_play);
		m_ivRecord= (ImageView)findViewById(R.id.iv_adr_record);
		m_moviebar= (MovieBarForAudio)findViewById(R.id.timebar_adr);
		m_ivAdr	  = (ImageView)findViewById(R.id.iv_adr_adr);
		m_ivBack  = (ImageView)findViewById(R.id.iv_adr_back);
		m_videoView = (VideoView)findViewById(R.id.videoview_adr);
	}

	private void procInitWidgets()
	{
		Util.setEnableState(m_ivDelete, false);
		Util.setEnableState(m_ivAdr, false);
		Util.setEnableState(m_ivPlay, false);
		Util.setFontSize(m_tvTitle, 8);
		Util.setFontSize(m_tvTime1, 5);
		Util.setFontSize(m_tvTime2, 5);
		m_tvTime2.setText(Util.getTimeFormat(m_nPlayTime));

		// Delete, confirm and play stay disabled until a recording finishes. The filter movie is
		// loaded and seeked so a preview frame shows.
		m_moviebar.updateMovieBar(AppData.getInstance().progressItemsList);
		m_moviebar.setPlayTime(m_nPlayTime);
		m_videoView.setOnCompletionListener(mVideoViewListener);
		m_videoView.setVideoPath(Constant.FILE_MOVIE_FILTER_PATH);
		m_videoView.seekTo(5);

	}

	private void procSetCheckRecordButton(boolean check)
	{
		if (check == true)
		{
			m_ivRecord.setImageResource(R.drawable.make_switch_btn_record_on);
		}
		else
		{
			m_ivRecord.setImageResource(R.drawable.make_switch_btn_record_off);
		}
	}

	private void procSetCheckPlayButton(boolean check)
	{
		if (check == true)
		{
			m_ivPlay.setImageResource(R.drawable.footer_btn_sound_confirmation_on);
		}
		else
		{
			m_ivPlay.setImageResource(R.drawable.footer_btn_sound_confirmation_off);
		}
	}

	private void procStopVideo()
	{
		// Stopping releases the movie, so seekTo reloads it to show a still frame at 5 ms.
		m_videoView.stopPlayback();
		m_videoView.seekTo(5);
	}

	private void procStartVideo(String strPath)
	{
		File file = new File(strPath);
		if (file.exists()){
			m_videoView.setVideoPath(strPath);
			m_videoView.start();
		}
	}

	/**
	 * Reloads the filter movie, not the merged one, so the preview shows the original. Positions
	 * below 5 are raised to 5.
	 */
	private void procSeekTo(int position)
	{
		if(position < 5) position = 5;
		m_videoView.stopPlayback();
		m_videoView.setVideoPath(Constant.FILE_MOVIE_FILTER_PATH);
		m_videoView.seekTo(position);
	}

	private void procDelete()
	{
		// The movie bar drops its last segment and the clip count drops by one, so the next
		// recording overwrites that clip's file. Record is re-enabled because the finish dialog
		// disables it.
		m_moviebar.procDeleteMiceRecord();
		deleteClip();
		procShowImage();
		if (m_nClipCnt == 0){
			Util.setEnableState(m_ivDelete, false);
			m_bIsMiceRecordStarted = false;
		}
		Util.setEnableState(m_ivAdr, false);
		Util.setEnableState(m_ivPlay, false);
		Util.setEnableState(m_ivRecord, true);
		procSetCheckRecordButton(false);
	}

	private void procShowImage()
	{
		int nPos = m_moviebar.getMiceRecordedTime();
		// Divides the bar's recorded time by 10. For example, 2500 seeks to 250, and anything
		// under 50 is clamped to 5.
		procSeekTo(nPos / 10);
	}

	private void procStartRecord()
	{
		// Back and delete stay disabled while recording, so the clip count and movie bar cannot
		// change mid-clip.
		m_bIsMiceRecordStarted = true;
		Util.setEnableState(m_ivBack, false);
		Util.setEnableState(m_ivDelete, false);
		startRecord();
		procStartVideo(Constant.FILE_MOVIE_FILTER_PATH);
		m_moviebar.procMiceRecordStart();
	}

	private void procResumeRecord()
	{
		Util.setEnableState(m_ivBack, false);
		Util.setEnableState(m_ivDelete, false);
		// Playback restarts from the end of the kept clips, so new audio lines up with the picture
		// that follows them.
		startRecord();
		procSeekTo(m_moviebar.getMiceRecordedTime() / 10);
		m_videoView.start();
		m_moviebar.procMiceRecordResume();
	}

	private void procPauseRecord()
	{
		Util.setEnableState(m_ivDelete, true);
		Util.setEnableState(m_ivBack, true);
		// stopRecord closes the clip and increments the count, so a resume writes a new file.
		stopRecord();
		m_videoView.pause();
		m_moviebar.procMiceRecordPause();
	}

	/**
	 * ボタンのクリック時の動作
	 */
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.iv_adr_back: 	 procGoToAfterEffectAct();break;
			case R.id.iv_adr_adr:
				// The merged movie replaces the filter movie before the screen closes. AddAudio
				// does nothing if no merge has produced a movie.
				AddAudio();
				procGoToAfterEffectAct();
				break;
			case R.id.iv_adr_delete: procDelete();
				break;
			case R.id.iv_adr_record: procRecord();
				break;
			case R.id.iv_adr_play:	 procPlay();
				break;
		}
	}

	@Override
	protected void onStop()
	{
		// Toggles active playback and recording off, so the recorder is stopped and its clip
		// counted before the screen leaves view.
		if (m_bPlaying == true)
		{
			procPlay();
		}
		if (m_bRecordState == true)
		{
			procRecord();
		}
		super.onStop();
	}
	private void procPlay()
	{
		m_bPlaying = !m_bPlaying;
		procSetCheckPlayButton(m_bPlaying);

		if (m_bPlaying == true)     {
			Util.setEnableState(m_ivDelete, false);
			// Plays the merged temporary movie, not the filter movie.
			procStartVideo(Constant.FILE_MOVIE_TEMP_PATH);
			m_moviebar.procPlayStart();
		}
		else                   {
			Util.setEnableState(m_ivDelete, true);
			procStopVideo();
			m_moviebar.procPlayStop();
		}
	}

	private void procRecord()
	{
		m_bRecordState = !m_bRecordState;
		procSetCheckRecordButton(m_bRecordState);

		if (m_bRecordState == true)     {
			// The first press starts a recording and later presses resume it. Each toggle off
			// pauses it, which ends the current clip.
			if (m_bIsMiceRecordStarted == false) procStartRecord();
			else                                 procResumeRecord();
		}
		else{
			procPauseRecord();
		}
	}
	private void procGoToAfterEffectAct()
	{
		finish();
	}

	/**
	 * BackKey押下時の動作
	 */
	@Override
	public void onBackPressed(){
		// Back is ignored while recording, so the recorder is never left running.
		if(m_bRecordState == false)	procGoToAfterEffectAct();
	}
	/**
	 * PlayFinish用
	 */
	@Override
	public void onPlayFinish()
	{
		m_bPlaying = false;
		procSetCheckPlayButton(m_bPlaying);
	}
	/**
	 * MicReco用
	 */
	@Override
	public void onMiceRecordFinish()
	{
		MessageDialog dlg = new MessageDialog(this, getString(R.string.MESSAGE_AUDIO_RECORD_FINISH), getString(R.string.app_name));
		dlg.setOnDismissListener
		(
			new DialogInterface.OnDismissListener()
			{
			public void onDismiss(DialogInterface dialog)
			{
				// If recording is still on, it is stopped first so the last clip is counted before
				// the merge. Record then stays disabled until delete is pressed.
				if (m_bRecordState == true) stopRecord();
				MakeTmpMov();
					Util.setEnableState(m_ivDelete, true);
				Util.setEnableState(m_ivAdr, true);
				Util.setEnableState(m_ivPlay, true);
				Util.setEnableState(m_ivRecord, false);
				Util.setEnableState(m_ivBack, true);

				m_bRecordState = false;
				procSetCheckRecordButton(false);
			}
			}
		);
		dlg.show();
	}

	@Override
	public void onRecordFinish()
	{

	}
	private void startRecord(){
		// An existing recorder is reset for reuse. MediaRecorder needs the source, then the
		// format, then the encoder and output file, then prepare and start, in that order.
		if(m_Recorder == null)
			m_Recorder = new MediaRecorder();
		else
			m_Recorder.reset();
		m_Recorder.setAudioSource(MediaRecorder.AudioSource.MIC );
		m_Recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		m_Recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB );
		m_Recorder.setOutputFile(Constant.FILE_TEMP_DIRECTORY + File.separator + "Audio" +m_nClipCnt+".3gp");
		try {
			m_Recorder.prepare();
			m_Recorder.start();
		} catch (Exception e) {
			// If the recorder cannot be prepared or started, the record state is cleared so no stop follows.
			m_Recorder.reset();
			m_bRecordState = false;
			procSetCheckRecordButton(false);
		}
	}

	private void stopRecord(){
		try {
			// The count is incremented even if stop throws, so the clip index still advances.
			m_Recorder.stop();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		m_nClipCnt++;
	}

	private void deleteClip(){
		// Never goes below zero.
		if(m_nClipCnt>0)
			m_nClipCnt--;
	}

	private void AddAudio(){
		File file = null;
		File newfile = null;
		file = new File(Constant.FILE_MOVIE_TEMP_PATH);
		newfile = new File(Constant.FILE_MOVIE_FILTER_PATH);
		// A missing or empty temporary movie leaves the filter movie untouched. Otherwise the
		// filter movie is deleted and the temporary file takes its name.
		if (!file.exists() || file.length() == 0){
			return;
		}
		if (newfile.exists()){
			newfile.delete();
		}
		file.renameTo(newfile);
	}

	private void MakeTmpMov(){
		showSpinCursor();
		Thread	w_thread	=	new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// Builds a pipe-separated list from Audio0 up to the last clip. With a count
					// of 3 that is Audio0, Audio1 and Audio2; with a count of 0 or 1 it is only
					// Audio0.
					String files = Constant.FILE_TEMP_DIRECTORY + File.separator + "Audio0.3gp";
					for (int i =1; i<m_nClipCnt;i++)
					{
						files = files + "|" + Constant.FILE_TEMP_DIRECTORY + File.separator + "Audio" + i + ".3gp";
					}
					// Runs on the worker thread so the merge does not block the UI. The spinner
					// shown before the thread starts is hidden after it.
					VideoEncoder.MergeAudio(Constant.FILE_MOVIE_FILTER_PATH, files, Constant.FILE_MOVIE_TEMP_PATH, Constant.FILE_TEMP_PATH, true);
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				// The preview reload is posted to the main-thread handler, not done here on the
				// worker.
				m_handlerDisplayThumbanil.sendEmptyMessage(0);
				hideSpinCursor();
			}
		});
		w_thread.start();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// On the first resume polling is initialised. On later ones the server status is checked.
		if (m_bHomeKeyDown == true)		procRequestForCheckServerStatus();
		else
		{
			ClaPollingManager.getInstance().init(this);
			ClaPollingManager.getInstance().setOnNewMessageListener(this);
		}
		// Each resume reloads the preview at the recorded end, because leaving may have released
		// the video.
		procShowImage();
		m_bHomeKeyDown = true;
	}

	@Override
	public void onNewMessage(String type, String subject, String content, String info, String userId)
	{
		// The notification view can be missing if the layout lacks it, so messages are then
		// dropped.
		if(m_viewNotification != null)
		{
			m_viewNotification.setContent(content);
			m_viewNotification.setSubject(subject);
			m_viewNotification.notifyMessage();
		}
	}
	private void procRequestForCheckServerStatus()
	{
		// A request is sent only if the connection initialises. This activity then receives the
		// reply in onParseResponse.
		if(HttpRequestConnection.getInstance().init(this, this) == true)
		{
			HttpRequestConnection.getInstance().requestForCheckServerStatus();
		}
	}

	private void restartApp()
	{
		// Finishes every tracked activity before opening the home screen, so no stale screen stays
		// behind it.
		AppActivityManager.getInstance().finishAllActivity();
		Intent intent = new Intent(this, HomeActivity.class);
		startActivity(intent);
		finish();
	}
	@Override
	public void onParseResponse(String responseString)
	{
		String	w_strResponseHeader		=	ServerResponse.parseResponseHearder(responseString);

		// An empty header means the connection failed, so an error dialog is shown.
		if(TextUtils.equals(w_strResponseHeader, "") == true)
		{
			MessageDialog 	dlgMessage 	= new MessageDialog(this, getResources().getString(R.string.MESSAGE_ERROR_SERVER_CONNECTION),getResources().getString(R.string.MESSAGE_TITLE_ERROR));
			dlgMessage.show();
		}

		else if (TextUtils.equals(w_strResponseHeader, "044") == true)
		{
			int rtn = ServerResponse.parseResponseHearder(responseString, "044");
			String[] componentArray;
			componentArray = responseString.split("\t");
			// A nonzero result or a field count other than 7 shows an error whose dismissal
			// restarts the app.
			if (rtn != 0 || componentArray.length != 7)
			{
				MessageDialog w_dlgServerCheck = new MessageDialog(this, ServerResponse.getErrorString(this, rtn), getResources().getString(R.string.MESSAGE_TITLE_ERROR));
				w_dlgServerCheck.show();
				w_dlgServerCheck.setOnDismissListener(m_lsDissmisServerCheckDlg);
			}
		}
	}
}
