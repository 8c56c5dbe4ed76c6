/*
 * Lets the user record microphone audio in clips while the filtered movie plays, then merges the
 * clips into a new movie and, on confirmation, puts it in place of the filtered movie. The record
 * button toggles between start or resume and pause; each pause stops the MediaRecorder and
 * advances m_nClipCnt, which names the next clip file Audio<n>.3gp in the temp directory, while
 * MovieBarForAudio tracks the recorded time used to reposition the video. When onMiceRecordFinish
 * runs, a background thread hands every clip path to VideoEncoder.MergeAudio, producing the
 * temporary movie that the play button previews and the dubbing button moves over the filtered
 * movie. It also shows polling notifications and, on later resumes, checks server status,
 * restarting the app when that check fails.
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

public class AudioDubbingActivity extends BuzzPopActivityBase implements
        OnParseResponseListener, OnNewMessageListener, View.OnClickListener, OnRecordFinishListener, OnPlayFinishListener, OnMicRecordFinishListener {

    private ImageView m_ivBack = null;
    private ImageView m_ivDubbing = null;
    private ImageView m_ivDelete = null;
    private ImageView m_ivRecord = null;
    private ImageView m_ivPlay = null;
    private ImageView m_ivConfirm = null;

    private VideoView m_videoView = null;
    private TextView m_tvTitle = null;

    private TextView m_tvTime1 = null;
    private TextView m_tvTime2 = null;

    private MovieBarForAudio m_moviebar = null;

    private NotificationView m_viewNotification = null;

    private boolean m_bPlaying = false;
    /**
     * True while the microphone is capturing; flipped only by procRecord and cleared when
     * recording finishes.
     */
    private boolean m_bRecordState = false;
    /**
     * False until the first clip starts, so procRecord knows whether to begin from the movie start
     * or resume at the recorded position; reset when every clip is deleted.
     */
    private boolean m_bIsMiceRecordStarted = false;
    /**
     * False only until the first onResume, which tells the first resume (after onCreate) apart
     * from a return to the foreground.
     */
    private boolean m_bHomeKeyDown = false;

    private int m_nPlayTime = 0;
    /**
     * Used as the play time when the launching intent carries no "playtime" extra.
     */
    private final int FINAL_DEFAULT_PLAY_TIME = 6;

    private MediaRecorder m_Recorder = null;

    /**
     * Number of finished clips; clip i is written to Audio<i>.3gp, so it is also the index of the
     * file the next recording will use.
     */
    private int m_nClipCnt = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aftereffect_dubbing);

        this.procInitialize();

    }

    /*
     * initialize the activity
     */
    private void procInitialize() {
        // Registers early so notifications reach this screen even before onResume repeats the
        // registration.
        ClaPollingManager.getInstance().setOnNewMessageListener(this);

        // General variables come first because the widget setup below reads m_nPlayTime.
        this.procInitGeneralVariables();
        this.procInitWidgetVariables();
        this.procInitWidgets();
    }

    /*
     * initialize the general variable
     */
    private void procInitGeneralVariables() {

        m_bPlaying = false;
        m_bRecordState = false;
        this.m_bIsMiceRecordStarted = false;
        m_nClipCnt = 0;

        m_viewNotification = (NotificationView) findViewById(R.id.view_notification);

        m_nPlayTime = this.getIntent()
                .getIntExtra("playtime", FINAL_DEFAULT_PLAY_TIME);

    }

    /*
     * initialize the widget variable
     */
    private void procInitWidgetVariables() {

        m_tvTitle = (TextView) findViewById(R.id.tv_dubbing_title);

        m_tvTime1 = (TextView) findViewById(R.id.tv_dubbing_time1);
        m_tvTime2 = (TextView) findViewById(R.id.tv_dubbing_time2);

        m_ivDelete = (ImageView) findViewById(R.id.iv_dubbing_delete);
        m_ivPlay = (ImageView) findViewById(R.id.iv_dubbing_play);
        m_ivRecord = (ImageView) findViewById(R.id.iv_dubbing_record);

        m_moviebar = (MovieBarForAudio) findViewById(R.id.timebar_dubbing);

        m_ivDubbing = (ImageView) findViewById(R.id.iv_dubbing_dubbing);
        m_ivBack = (ImageView) findViewById(R.id.iv_dubbing_back);

        m_videoView = (VideoView) findViewById(R.id.videoview_dubbing);

    }

    /*
     * initialize the widgets
     */
    private void procInitWidgets() {
        Util.setEnableState(m_ivDelete, false);
        Util.setEnableState(m_ivDubbing, false);
        Util.setEnableState(m_ivPlay, false);

        Util.setFontSize(this.m_tvTitle, 8.0F);
        Util.setFontSize(this.m_tvTime1, 5.0F);
        Util.setFontSize(this.m_tvTime2, 5.0F);

        // The end label and the movie bar both show the same play time, so the bar's scale matches
        // the label.
        m_tvTime2.setText(Util.getTimeFormat(m_nPlayTime));

        m_moviebar.updateMovieBar(AppData.getInstance().progressItemsList);
        m_moviebar.setPlayTime(m_nPlayTime);

        m_videoView.setOnCompletionListener(mVideoViewListener);
        // Loads the filtered movie and shows a frame near its start as a still preview before
        // anything plays.
        m_videoView.setVideoPath(Constant.FILE_MOVIE_FILTER_PATH);

        // VideoView seeks in milliseconds, so this lands 5 ms in rather than on time zero.
        m_videoView.seekTo(5);
    }

    /**
     * Fires when the preview reaches its end; delete becomes available again and the view rewinds
     * to the start frame.
     */
    private MediaPlayer.OnCompletionListener mVideoViewListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            Util.setEnableState(m_ivDelete, true);
            procStopVideo();
        }

    };

    /**
     * Stopping releases the player, and the seek shows the opening frame again.
     */
    private void procStopVideo() {

        m_videoView.stopPlayback();
        m_videoView.seekTo(5);

    }

    private void procStartVideo(String strPath) {
        // A missing file makes this a silent no-op, so callers still update the movie bar even
        // when nothing plays.
        if (new File(strPath).exists() == false)
            return;

        m_videoView.setVideoPath(strPath);
        m_videoView.start();

    }

    /**
     * The argument is passed straight to VideoView.seekTo, which takes milliseconds, after being
     * raised to at least 5.
     */
    private void procSeekTo(int nPercentage) {

        if (nPercentage < 5)
            nPercentage = 5;

        // The view is stopped and the filtered movie reloaded before seeking, so the frame always
        // comes from the filtered movie even if the merged movie was showing.
        m_videoView.stopPlayback();
        m_videoView.setVideoPath(Constant.FILE_MOVIE_FILTER_PATH);
        m_videoView.seekTo(nPercentage);
    }

    /*
     * procedure for starting record
     */
    private void procRecordStart() {

        // Marked first so a later toggle of the record button resumes instead of starting over.
        m_bIsMiceRecordStarted = true;
        Util.setEnableState(m_ivBack, false);
        Util.setEnableState(m_ivDelete, false);
        // Audio capture starts before the video so the clip does not miss the opening frames.
        startRecord();

        procStartVideo(Constant.FILE_MOVIE_FILTER_PATH);
        m_moviebar.procMiceRecordStart();
    }

    /*
     * procedure for continuing record
     */
    private void procRecordResume() {
        Util.setEnableState(m_ivBack, false);
        Util.setEnableState(m_ivDelete, false);
        startRecord();

        // The recorded time from the bar is divided by 10 before seeking; for example 2500 becomes
        // 250, which procSeekTo passes on as 250 ms.
        procSeekTo(m_moviebar.getMiceRecordedTime() / 10);
        m_videoView.start();

        m_moviebar.procMiceRecordResume();

    }

    /*
     * procedure for pausing record
     */
    private void procRecordPause() {

        Util.setEnableState(m_ivDelete, true);
        Util.setEnableState(m_ivBack, true);
        // Stopping ends the current clip file and advances m_nClipCnt, so the next resume writes a
        // new file.
        stopRecord();

        m_videoView.pause();

        m_moviebar.procMiceRecordPause();

    }

    /*
     * delete the recorded fragment
     */
    private void procDelete() {
        // The bar drops its last segment first, so the recorded time read by procShowImage already
        // excludes the deleted clip.
        m_moviebar.procDeleteMiceRecord();
        deleteClip();
        procShowImage();
        // With no clips left, the next record press starts from the movie's beginning rather than
        // resuming.
        if (m_nClipCnt == 0) {
            Util.setEnableState(m_ivDelete, false);
            m_bIsMiceRecordStarted = false;
        }
        // Any merged result is out of date after a delete, so preview and dubbing stay disabled
        // until recording finishes again.
        Util.setEnableState(m_ivDubbing, false);
        Util.setEnableState(m_ivPlay, false);
        Util.setEnableState(m_ivRecord, true);
        this.procSetCheckRecordButton(false);

    }

    /*
     * show the frame at the recorded position
     */
    private void procShowImage() {

        procSeekTo(m_moviebar.getMiceRecordedTime() / 10);

    }

    /**
     * Dispatches by view id; ids not listed are ignored.
     */
    @Override
    public void onClick(View w_view) {
        switch (w_view.getId()) {
            case R.id.iv_dubbing_back:
                this.procGoToAfterEffectAct();
                break;

            case R.id.iv_dubbing_dubbing:
                // The merged movie must be moved into place before finishing, so the previous
                // screen sees the dubbed file.
                AddAudio();
                this.procGoToAfterEffectAct();
                break;

            case R.id.iv_dubbing_delete:
                this.procDelete();
                break;

            case R.id.iv_dubbing_record:
                this.procRecord();
                break;

            case R.id.iv_dubbing_play:
                this.procPlay();
                break;

            default:
                break;
        }

    }

    /*
     * Playing method. State change between on and off
     */
    private void procPlay() {
        // The flag flips first, so the branch taken is the new state: true starts the preview,
        // false stops it.
        m_bPlaying = !m_bPlaying;
        if (m_bPlaying) {

            procSetCheckPlayButton(true);

            Util.setEnableState(m_ivDelete, false);

            // Plays the merged movie, not the filtered one, so the user hears the recorded audio.
            procStartVideo(Constant.FILE_MOVIE_TEMP_PATH);
            m_moviebar.procPlayStart();

        } else {

            procSetCheckPlayButton(false);
            Util.setEnableState(m_ivDelete, true);
            procStopVideo();

            m_moviebar.procPlayStop();

        }

    }

    /*
     * record method. State change between on and off
     */
    private void procRecord() {

        // The icon is updated before the branch, so it reflects the new state even if the recorder
        // fails to prepare.
        m_bRecordState = !m_bRecordState;
        procSetCheckRecordButton(m_bRecordState);

        if (m_bRecordState) {

            if (!m_bIsMiceRecordStarted) {

                procRecordStart();

            } else {

                procRecordResume();

            }

        } else {

            procRecordPause();

        }

    }

    /**
     * Toggling through procPlay and procRecord puts both the preview and the recorder into their
     * stopped state, so no capture runs while the screen is hidden.
     */
    @Override
    protected void onStop() {
        // stop the play/record
        if (m_bPlaying) {
            this.procPlay();
        }

        if (m_bRecordState) {
            this.procRecord();
        }

        super.onStop();
    }

    /*
     * close this screen and return to the previous one
     */
    private void procGoToAfterEffectAct() {
        this.finish();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while recording, so the user has to pause first.
        if (m_bRecordState != true) {

            this.procGoToAfterEffectAct();

        }

    }

    /*
     * set state of record check button with param state
     */
    private void procSetCheckRecordButton(boolean bIsCheck) {
        if (bIsCheck) {
            m_ivRecord.setImageResource(R.drawable.make_switch_btn_record_on);
        } else {
            m_ivRecord.setImageResource(R.drawable.make_switch_btn_record_off);
        }
    }

    private void procSetCheckPlayButton(boolean bIsCheck) {
        if (bIsCheck) {
            m_ivPlay.setImageResource(R.drawable.footer_btn_sound_confirmation_on);
        } else {
            m_ivPlay.setImageResource(R.drawable.footer_btn_sound_confirmation_off);
        }
    }

    /**
     * Clears only the play flag and icon; the delete button and the video view are left as they
     * are.
     */
    @Override
    public void onPlayFinish() {
        m_bPlaying = false;
        this.procSetCheckPlayButton(false);
    }

    @Override
    public void onRecordFinish() {

    }

    /**
     * Shows a notice, and everything after it waits for the dialog to be dismissed.
     */
    @Override
    public void onMiceRecordFinish() {
        MessageDialog dlg = new MessageDialog(this, getString(R.string.MESSAGE_AUDIO_RECORD_FINISH), getString(R.string.app_name));
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Recording may already be paused; stop is only called when a clip is open, so a
                // finished clip is not counted twice.
                if (m_bRecordState) {
                    stopRecord();
                }

                // Merging runs before the buttons change, but on its own thread, so the buttons
                // are enabled while the merge may still be running.
                MakeTmpVideo();

                m_bRecordState = false;
                m_ivRecord.setImageResource(R.drawable.make_switch_btn_record_off);

                // Recording is closed off; only preview, dubbing, delete and back remain.
                Util.setEnableState(m_ivRecord, false);
                Util.setEnableState(m_ivPlay, true);
                Util.setEnableState(m_ivDubbing, true);
                Util.setEnableState(m_ivDelete, true);
                Util.setEnableState(m_ivBack, true);
            }
        });
        dlg.show();

    }

    /**
     * Reuses one recorder: the first call creates it, and later calls reset it so it can be
     * configured again.
     */
    private void startRecord() {

        if (m_Recorder == null) {
            m_Recorder = new MediaRecorder();
        } else {
            m_Recorder.reset();
        }

        m_Recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        m_Recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        m_Recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // The file name uses the current clip count; for example, after two paused clips this
        // writes Audio2.3gp.
        m_Recorder.setOutputFile(Constant.FILE_TEMP_DIRECTORY + File.separator + "Audio" + m_nClipCnt + ".3gp");

        // If prepare throws, the method returns without starting, and the later stop call throws a
        // RuntimeException that stopRecord catches.
        try {
            m_Recorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // start() runs only after prepare() succeeds.
        m_Recorder.start();
    }

    private void stopRecord() {
        try {
            m_Recorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // The counter advances whether or not stop succeeded, so each stop call claims a new file
        // index.
        m_nClipCnt++;
    }

    private void deleteClip() {
        // Only the count goes down; the dropped clip's file stays on disk and is overwritten by
        // the next recording that uses its index.
        if (m_nClipCnt > 0)
            m_nClipCnt--;
    }

    private void AddAudio() {
        File file = new File(Constant.FILE_MOVIE_TEMP_PATH);
        File newfile = new File(Constant.FILE_MOVIE_FILTER_PATH);
        // A missing or empty merge result leaves the filtered movie untouched.
        if (!file.exists() || file.length() == 0)
            return;
        // The old filtered movie is removed first, so the rename can take its path.
        if (newfile.exists())
            newfile.delete();

        file.renameTo(newfile);
    }

    /**
     * Created on the UI thread and therefore bound to its looper; the merge thread signals it so
     * the video view is changed only on the UI thread.
     */
    Handler m_handlerDisplayThumbanil = new Handler() {
        @Override
        public void handleMessage(Message m) {
            // Shows the merged movie's frame near its start as the new preview.
            m_videoView.setVideoPath(Constant.FILE_MOVIE_TEMP_PATH);
            m_videoView.seekTo(5);

        }
    };

    private void MakeTmpVideo() {

        // show loading cursor
        this.showSpinCursor();

        // merge the recorded clips into the movie in the background
        Thread w_thread = new Thread(new Runnable() {
            public void run() {
                try {

                    // Builds a '|'-separated list of clip paths; with m_nClipCnt of 3 it holds
                    // Audio0, Audio1 and Audio2, while a count of 0 or 1 lists only Audio0.
                    String files = Constant.FILE_TEMP_DIRECTORY + File.separator + "Audio0.3gp";
                    for (int i = 1; i < m_nClipCnt; i++) {
                        files = files + "|" + Constant.FILE_TEMP_DIRECTORY + File.separator + "Audio" + i + ".3gp";
                    }

                    // Mixes the listed clips into the filtered movie and writes the result to the
                    // temporary movie path used by the preview and by AddAudio.
                    VideoEncoder.MergeAudio(Constant.FILE_MOVIE_FILTER_PATH, files, Constant.FILE_MOVIE_TEMP_PATH,
                            Constant.FILE_TEMP_PATH, false);

                    Thread.sleep(100);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Sent even after an interrupt, so the preview always switches to the merged file.
                m_handlerDisplayThumbanil.sendEmptyMessage(0);

                // hide loading cursor
                hideSpinCursor();
            }
        });
        w_thread.start();

    }

    /*
     * /communication with server/
     */

    /*
     * send request for checking server status :'044'
     */
    private void procRequestForCheckServerStatus() {
        // check and init Http Comm Manager
        if (HttpRequestConnection.getInstance().init(this, this)) {
            // send request
            HttpRequestConnection.getInstance().requestForCheckServerStatus();
        }
    }

    /*
     * listener when click dismiss button of dlgCheckServerStatus. After
     * displaying this dialog we should restart the app to return the home
     * screen
     */
    private DialogInterface.OnDismissListener m_lsDissmisServerCheckDlg = new DialogInterface.OnDismissListener() {

        // The error dialog ends the session; dismissing it sends the user back to a freshly
        // started home screen.
        @Override
        public void onDismiss(DialogInterface dialog) {
            // kill all activities and restart the app
            restartApp();
        }
    };

    /*
     * restart the app
     */
    private void restartApp() {
        // kill all activites
        AppActivityManager.getInstance().finishAllActivity();

        // re-start the HomeActivity
        Intent intent = new Intent(this, HomeActivity.class);
        // HomeActivity is started after the other activities are finished, so it is left as the
        // fresh entry point.
        this.startActivity(intent);

        // kill current activity
        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // on every resume after the first one, check server status
        // again after coming back to foreground
        if (m_bHomeKeyDown) {
            // check server status
            this.procRequestForCheckServerStatus();
        } else {
            // On the first resume, polling is set up and this screen registers as its listener;
            // later resumes check the server instead.
            ClaPollingManager.getInstance().init(this);
            ClaPollingManager.getInstance().setOnNewMessageListener(this);
        }

        // Shows the frame at the recorded position again, since the video view may have lost its
        // frame while hidden.
        this.procShowImage();
        // Set after the branch, so only resumes after the first one take the server-check path.
        m_bHomeKeyDown = true;
    }

    @Override
    public void onNewMessage(String type, String subject, String content,
            String info, String userId) {
        // Notifications are ignored if the view was not found.
        if (m_viewNotification != null) {
            m_viewNotification.setContent(content);
            m_viewNotification.setSubject(subject);
            m_viewNotification.notifyMessage();
        }
    }

    @Override
    public void onParseResponse(String s_response) {

        String w_strResponseHeader = ServerResponse
                .parseResponseHearder(s_response);

        // An empty header is treated as a failed connection.
        if (TextUtils.equals(w_strResponseHeader, "")) {
            // make error message
            MessageDialog dlgMessage = new MessageDialog(this,
                    getResources().getString(R.string.MESSAGE_ERROR_SERVER_CONNECTION),
                    getResources().getString(R.string.MESSAGE_TITLE_ERROR));

            // show the dialog
            dlgMessage.show();
        } else if (TextUtils.equals(w_strResponseHeader, "044")) {
            // receive response of checking server status
            int result = ServerResponse.parseResponseHearder(s_response, "044");

            // A good status reply has exactly 7 tab-separated fields.
            String componentArray[] = s_response.split("\t");
            // Either a non-zero result code or a different field count is treated as a server
            // failure.
            if (result != 0 || componentArray.length != 7) {
                // get result string
                MessageDialog w_dlgServerCheck = new MessageDialog(this, ServerResponse.getErrorString(this, result), getResources().getString(R.string.MESSAGE_TITLE_ERROR));
                // The dismiss listener is attached after show, which still works because dismissal
                // can only happen later.
                w_dlgServerCheck.show();

                // if click dismiss button, restart the app
                w_dlgServerCheck.setOnDismissListener(this.m_lsDissmisServerCheckDlg);
            }

        }

    }

}
