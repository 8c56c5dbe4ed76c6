/*
 * Shows one video from the user's history, plays a locally cached copy of it, and lets the user
 * share it again or delete it. The intent supplies the media hid, play count, time, thumbnail URL
 * and effect id. If the cached mp4 is missing, the activity asks the server for media details
 * (header "005") and downloads the video URL from the reply with AsyncHttpClient into a fixed
 * cache path, then fetches the thumbnail the same way. Deleting goes through a confirm dialog and
 * the delete listener to a server request; a "003" success removes both cached files and finishes
 * with result 507. Every server reply arrives in onParseResponse and is dispatched by its header,
 * while m_bHomeKeyDown decides on each resume whether to check server status ("044") or reattach
 * polling.
 */
package com.garneno.buzzpop;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.garneno.buzzpop.common.AppActivityManager;
import com.garneno.buzzpop.common.ClaPollingManager;
import com.garneno.buzzpop.common.ConfirmDialog;
import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.MessageDialog;
import com.garneno.buzzpop.common.ServerResponse;
import com.garneno.buzzpop.common.UploadDialog;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.customize.NotificationView;
import com.garneno.buzzpop.dataclass.AppData;
import com.garneno.buzzpop.dataclass.EffectListData;
import com.garneno.buzzpop.http.HttpRequestConnection;
import com.garneno.buzzpop.listener.OnConfVideoDeleteListener;
import com.garneno.buzzpop.listener.OnNewMessageListener;
import com.garneno.buzzpop.listener.OnParseResponseListener;
import com.garneno.buzzpop.sns.SNSManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.apache.http.Header;

public class VideoHistoryUploadActivity extends BuzzPopActivityBase
        implements OnNewMessageListener, View.OnClickListener, OnParseResponseListener, OnConfVideoDeleteListener {
    /**
     * Banner filled by onNewMessage whenever the polling manager reports a new message.
     */
    private NotificationView m_viewNotification;

    private VideoView m_videoView;

    private TextView m_tvDate;
    private TextView m_tvPlay;
    private ImageView m_ivPlay;
    private ImageView m_ivBack;
    private ImageView m_ivResend;
    private ImageView m_ivDeleteVideo;

    /**
     * Cache path of the video, built in procInit from the download directory and the hid; for hid
     * "ab12" it ends in "ab12_Bomb.mp4". Its existence decides whether the video is requested from
     * the server at all.
     */
    private String m_strDownloadedVideo;
    /**
     * Companion cache path for the thumbnail, same hid with "_Bomb.png"; downloadVideoThumbnail
     * only fetches when this file is not valid.
     */
    private String m_strThumbDownLoadPath;
    private UploadDialog m_dlgUpload;
    private ConfirmDialog m_dlgDelConfirm;

    /**
     * Hid from the intent; it keys both cache files and every detail and delete request sent to
     * the server.
     */
    private String m_strVideoHID;
    /**
     * Hid handed to UploadFriendActivity; it is set only when both cached files are valid, so
     * until then it stays null.
     */
    private String m_strSendVideoHID;
    private String m_strVideoTime;
    private String m_strVideoPvs;
    private String m_strVideoThumbUrl;
    private String m_strEffectId;

    /**
     * Counts resent detail requests after failed "005" replies; reset to zero once the retry limit
     * is reached.
     */
    private int m_iRetryRequestCount;

    // true once the activity has been shown; on resume it means the user came back from outside
    private boolean m_bHomeKeyDown;

    // Define delete video listener
    private OnConfVideoDeleteListener m_listenerDeleteVideo;

    // enum for video upload
    private enum UPLOAD_VIDEO_TYPE {
        NO_VIDEO_UPLOAD,
        UPLOAD_VIDEO_WHATSAPP,
        UPLOAD_VIDEO_TWITTER,
        UPLOAD_VIDEO_SMS,
        UPLOAD_VIDEO_LINE,
        UPLOAD_VIDEO_EMAIL
    }

    /**
     * Field count a "005" video record must have after splitting on double tabs; field 5 holds the
     * video URL.
     */
    private final int MAX_VIDEO_INFO_PARAMS = 6;

    /**
     * Indexes dispatched by procResend, each mapping to one share path; 0 opens the in-app friend
     * upload instead of an external app.
     */
    private final int FINAL_UPLOAD_INDEX_BUZZPOPT = 0;
    private final int FINAL_UPLOAD_INDEX_LINE = 1;
    private final int FINAL_UPLOAD_INDEX_TWITTER = 2;
    private final int FINAL_UPLOAD_INDEX_SMS = 3;
    private final int FINAL_UPLOAD_INDEX_EMAIL = 4;
    private final int FINAL_UPLOAD_INDEX_WHATSAPP = 5;

    private UPLOAD_VIDEO_TYPE m_nUploadVideoType = UPLOAD_VIDEO_TYPE.NO_VIDEO_UPLOAD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before procInit, which looks up every view by id.
        setContentView(R.layout.activity_videohistory_upload);

        procInit();
    }

    /**
     * Reads the intent extras and derives the cache paths before anything checks a file, wires
     * views and listeners, then either starts the server fetch or shows the cached video.
     */
    private void procInit() {
        // init flags.
        m_bHomeKeyDown = false;

        m_iRetryRequestCount = 0;

        m_strVideoHID = getIntent().getStringExtra("media_hid");
        m_strSendVideoHID = null;
        m_strVideoPvs = getIntent().getStringExtra("pvs");
        m_strVideoTime = getIntent().getStringExtra("time");
        m_strVideoThumbUrl = getIntent().getStringExtra("video_thumbnail_url");
        m_strEffectId = getIntent().getStringExtra("effect_id");

        m_strDownloadedVideo = Constant.FILE_DOWNLOAD_VIDEO_DIRECTORY + File.separator + m_strVideoHID + "_Bomb.mp4";
        m_strThumbDownLoadPath = Constant.FILE_DOWNLOAD_VIDEO_DIRECTORY + File.separator + m_strVideoHID + "_Bomb.png";

        m_viewNotification = (NotificationView) findViewById(R.id.view_notification);

        m_ivBack = (ImageView) findViewById(R.id.iv_videohistoryupload_back);
        m_ivResend = (ImageView) findViewById(R.id.iv_videohistoryupload_resend);
        m_ivPlay = (ImageView) findViewById(R.id.iv_videohistoryupload_play);
        m_ivDeleteVideo = (ImageView) findViewById(R.id.iv_videohistoryupload_delete);
        m_videoView = (VideoView) findViewById(R.id.videoview_videohistoryupload);

        m_tvDate = (TextView) findViewById(R.id.tv_videohistoryupload_date);
        m_tvPlay = (TextView) findViewById(R.id.tv_videohistoryupload_play);

        // Registers this activity so pushed messages reach onNewMessage and the notification
        // banner.
        ClaPollingManager.getInstance().setOnNewMessageListener(this);

        // The delete confirmation is routed through m_listenerDeleteVideo, which is this activity,
        // so a confirmed dialog ends in onConfirmDelete and the delete request.
        setOnConfirmDelteVideoListener(this);

        m_ivBack.setOnTouchListener(Util.touchListener);
        m_ivResend.setOnTouchListener(Util.touchListener);
        m_ivPlay.setOnTouchListener(Util.touchListener);
        m_ivDeleteVideo.setOnTouchListener(Util.touchListener);

        Util.setFontSize(m_tvDate, 6.0F);
        Util.setFontSize(m_tvPlay, 6.0F);

        // When playback ends, procStop restores the play button, re-enables delete and shows the
        // first frame again.
        m_videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                procStop();
            }
        });

        FrameLayout w_flyVideoArea = (FrameLayout) findViewById(R.id.fly_videohistoryupload_videoarea);
        // Tapping anywhere in the video area stops playback the same way.
        w_flyVideoArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                procStop();
            }
        });

        updateUI(m_strVideoTime, m_strVideoPvs);

        setOnConfirmDelteVideoListener(this);

        // The progress bar starts hidden; sendRequestForVideoInfo shows it again only when the
        // video has to be fetched.
        hideWaitCursor();

        // check whether file is existed or not.
        if (!Util.checkValidFile(m_strDownloadedVideo))
            sendRequestForVideoInfo();
        else {
            // The cached video already exists, so only a frame is shown and the thumbnail is
            // downloaded if its file is still missing.
            procShowFirstFrameImage();
            downloadVideoThumbnail();
        }
    }

    /**
     * Casts the argument, so anything that does not implement OnConfVideoDeleteListener throws
     * ClassCastException here.
     */
    private void setOnConfirmDelteVideoListener(Object listener) {
        m_listenerDeleteVideo = (OnConfVideoDeleteListener) listener;
    }

    /**
     * Requires setOnConfirmDelteVideoListener to have run first, which procInit does.
     */
    private void sendConfirmDeleteVideoMessage() {
        m_listenerDeleteVideo.onConfirmDelete();
    }

    /**
     * Decodes in two passes: first only the bounds, then with a power-of-two sample size. The
     * scale doubles while both halved dimensions stay at least 800; for 4000x3000, scale 1 gives
     * 2000x1500 (go on), scale 2 gives 1000x750 (stop), so inSampleSize is 2. Returns null when
     * the file cannot be opened.
     */
    private Bitmap decodeFile(File f) {
        Bitmap bitmap = null;
        try {
            // decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(f), null, o);

            // Find the correct scale value. It should be the power of 2.
            int REQUIRED_SIZE = 800;
            int width_tmp = o.outWidth;
            int height_tmp = o.outHeight;
            int scale = 1;
            while (true) {
                if (width_tmp / scale / 2 < REQUIRED_SIZE || height_tmp / scale / 2 < REQUIRED_SIZE)
                    break;
                scale *= 2;
            }

            // decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            bitmap = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
        } catch (FileNotFoundException e) {
        }
        return bitmap;
    }

    /**
     * The timestamp is formatted as yyyy/MM/dd HH:mm, and the play count is appended as received.
     */
    private void updateUI(String p_strTime, String p_strPvs) {
        m_tvDate.setText(getString(R.string.MAKE_DATE) + " "
                + Util.stringFromTimeStamp(p_strTime, "yyyy/MM/dd HH:mm"));
        m_tvPlay.setText(getString(R.string.PLAY_COUNT) + " " + p_strPvs);
    }

    /**
     * Passing false routes the download result to the thumbnail path in copyMediaFile.
     */
    private void downloadVideoThumbnail() {
        if (!Util.checkValidFile(m_strThumbDownLoadPath))
            requestForDownLoadFile(m_strVideoThumbUrl, false);
    }

    /**
     * Seeking 5 ms into the loaded file makes the VideoView render a frame instead of an empty
     * surface; nothing happens while the cached file is invalid.
     */
    private void procShowFirstFrameImage() {
        if (Util.checkValidFile(m_strDownloadedVideo)) {
            m_videoView.setVideoPath(m_strDownloadedVideo);
            m_videoView.seekTo(5);
        }
    }

    /**
     * The path is set again on every play because procStop calls stopPlayback. Delete is disabled
     * while the video runs.
     */
    private void procPlay() {
        if (Util.checkValidFile(m_strDownloadedVideo)) {
            m_videoView.setVideoPath(m_strDownloadedVideo);
            m_videoView.start();
            m_ivPlay.setVisibility(View.INVISIBLE);
            Util.setEnableState(m_ivDeleteVideo, false);
        }
    }

    /**
     * Checks only readability, not validity; when the file cannot be read, the buttons and view
     * stay as they are.
     */
    private void procStop() {
        File w_fileDownloadedVideo = new File(m_strDownloadedVideo);
        if (w_fileDownloadedVideo.canRead()) {
            m_videoView.stopPlayback();

            Util.setEnableState(m_ivDeleteVideo, true);
            m_ivPlay.setVisibility(android.view.View.VISIBLE);
            procShowFirstFrameImage();
        }
    }

    // Cursor
    private void showWaitCursor() {
        FrameLayout barLayOut = (FrameLayout) findViewById(R.id.fly_videohistoryupload_progressbar);
        barLayOut.setVisibility(View.VISIBLE);

    }

    private void hideWaitCursor() {
        FrameLayout barLayOut = (FrameLayout) findViewById(R.id.fly_videohistoryupload_progressbar);
        barLayOut.setVisibility(View.INVISIBLE);
    }

    /**
     * Only the delete button is toggled; play visibility is handled separately.
     */
    private void setButtonState(boolean bEnable) {
        Util.setEnableState(m_ivDeleteVideo, bEnable);
    }

    /**
     * init(this, this) makes this activity the response listener, so the reply comes back through
     * onParseResponse with header "005". When init returns false, neither the cursor nor the
     * buttons change.
     */
    private void sendRequestForVideoInfo() {
        if (HttpRequestConnection.getInstance().init(this, this)) {
            showWaitCursor();
            setButtonState(false);
            HttpRequestConnection.getInstance().requestForDetailMediaInfo(m_strVideoHID);

        }

    }

    /**
     * The reply arrives in onParseResponse under header "003".
     */
    private void sendRequestForVideoDelete() {
        if (HttpRequestConnection.getInstance().init(this, this)) {
            showWaitCursor();
            setButtonState(false);
            HttpRequestConnection.getInstance().requestForDeleteVideo(m_strVideoHID);
        }
    }

    /**
     * Stops playback first so the dialog is not shown over a running video. On dismissal only an
     * OK result continues, so cancel or back leaves the video in place.
     */
    private void procDelete() {
        procStop();

        String w_strDlgTitle = getResources().getString(R.string.MESSAGE_TITLE);
        String w_strDlgMsg = getResources().getString(R.string.MESSAGE_VIDEO_DELETE_CONFIRM);
        m_dlgDelConfirm = null;
        // A fresh dialog is built on each call; the dismiss listener reads isOk from this
        // instance.
        m_dlgDelConfirm = new ConfirmDialog(this, w_strDlgTitle, w_strDlgMsg);

        m_dlgDelConfirm.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (m_dlgDelConfirm.isOk()) {
                    sendConfirmDeleteVideoMessage();
                }
            }
        });
        m_dlgDelConfirm.show();
    }

    /**
     * Concatenates a fixed prefix, a share URL ending in the hid, the first mail body string and
     * the second body with the nickname formatted in. For hid "ab12" and nickname "Ken", the URL
     * ends in "/ab12" and the second body's format slot becomes "Ken". The pieces are joined with
     * no separator.
     */
    private String getDownloadMessage() {
        String w_strDefaultMsg = "BUZZ POP!";

        String w_strSNSMediaURL = "http://m.video-share.example/vs" + File.separator + m_strVideoHID;
        w_strDefaultMsg += w_strSNSMediaURL;

        w_strDefaultMsg += getString(R.string.MESSAGE_SNS_UPLOAD_RESULT_MAIL_BODY1);

        String addString = getString(R.string.MESSAGE_SNS_UPLOAD_RESULT_MAIL_BODY2);
        String w_strUserName = AppData.getInstance().nickname;

        addString = String.format(addString, w_strUserName);
        w_strDefaultMsg += addString;

        return w_strDefaultMsg;
    }

    /**
     * Same layout as getDownloadMessage, but the first body comes from the twitter resource; the
     * second body is still the mail one.
     */
    private String getTwitterDownloadMessage() {
        String w_strDefaultMsg = "BUZZ POP!";

        String w_strSNSMediaURL = "http://m.video-share.example/vs" + File.separator + m_strVideoHID;
        w_strDefaultMsg += w_strSNSMediaURL;

        w_strDefaultMsg += getString(R.string.MESSAGE_SNS_UPLOAD_RESULT_TWITTER_BODY1);

        String addString = getString(R.string.MESSAGE_SNS_UPLOAD_RESULT_MAIL_BODY2);
        String w_strUserName = AppData.getInstance().nickname;

        addString = String.format(addString, w_strUserName);
        w_strDefaultMsg += addString;

        return w_strDefaultMsg;
    }

    /**
     * The upload screen receives from_idx 4 and a hid that is non-null only when both cached files
     * exist. The flag is cleared so the next resume does not run the server status check.
     */
    private void procGoToUploadFriend() {
        procStop();

        if (Util.checkValidFile(m_strDownloadedVideo) && Util.checkValidFile(m_strThumbDownLoadPath)) {
            m_strSendVideoHID = m_strVideoHID;
        }

        m_bHomeKeyDown = false;

        Intent w_intent = new Intent(this, UploadFriendActivity.class);
        w_intent.putExtra("from_idx", 4);
        w_intent.putExtra("media_hid", m_strSendVideoHID);
        startActivity(w_intent);
    }

    /**
     * When the app is missing, a warning is shown and the upload dialog's progress is turned off;
     * otherwise playback stops, the flag is cleared and the shared message is sent.
     */
    private void procSentWhatsUp() {
        boolean w_flagInstalledWhatsUp = SNSManager.getInstance().isInstalledWhatsapp(this);
        if (!w_flagInstalledWhatsUp) {
            String w_strConfirm = this.getResources().getString(R.string.MESSAGE_SNS_WHATSAPP_NO_INSTALLED);
            String w_strTitle = this.getResources().getString(R.string.MESSAGE_TITLE_WARNING);
            showMsgDialog(w_strConfirm, w_strTitle);
            m_dlgUpload.procShowProgressMessage(false);
        } else {
            procStop();

            m_bHomeKeyDown = false;
            SNSManager.getInstance().sendMessageByWhatsapp(this, getDownloadMessage());
        }
    }

    /**
     * The effect's thumbnail path, found from the effect id, is attached to the message along with
     * the twitter text.
     */
    private void procSentTwitter() {
        String w_strEffectThumbPath = EffectListData.procGetEffectThumbImagePath(m_strEffectId);

        boolean w_flagInstalledTwitter = SNSManager.getInstance().isInstalledTwitter(this);
        if (!w_flagInstalledTwitter) {
            String w_strConfirm = this.getResources().getString(R.string.MESSAGE_SNS_TWITTER_NO_INSTALLED);
            String w_strTitle = this.getResources().getString(R.string.MESSAGE_TITLE_WARNING);
            showMsgDialog(w_strConfirm, w_strTitle);
            m_dlgUpload.procShowProgressMessage(false);
        } else {
            m_bHomeKeyDown = false;
            procStop();
            SNSManager.getInstance().sendMessageByTwitter(this, getTwitterDownloadMessage(), w_strEffectThumbPath);
        }
    }

    /**
     * SMS and mail are sent without checking for an installed app.
     */
    private void procSentSMS() {
        procStop();

        m_bHomeKeyDown = false;
        SNSManager.getInstance().sendMessageBySMS(this, getDownloadMessage());
    }

    private void procSentLINE() {
        boolean w_flagInstalledLine = SNSManager.getInstance().isInstalledLine(this);
        if (!w_flagInstalledLine) {
            String w_strConfirm = this.getResources().getString(R.string.MESSAGE_SNS_LINE_NO_INSTALLED);
            String w_strTitle = this.getResources().getString(R.string.MESSAGE_TITLE_WARNING);
            showMsgDialog(w_strConfirm, w_strTitle);
            m_dlgUpload.procShowProgressMessage(false);
        } else {
            m_bHomeKeyDown = false;
            procStop();
            SNSManager.getInstance().sendMessageByLine(this, getDownloadMessage());
        }
    }

    private void procSentEmail() {
        procStop();

        m_bHomeKeyDown = false;
        SNSManager.getInstance().sendCommonMail(this, getDownloadMessage());
    }

    /**
     * Logs an event, then dispatches by index; unknown indexes are ignored. It uses m_dlgUpload,
     * which the resend tap creates, so it must be called after that dialog exists. Only index 0
     * turns off progress right away; the app-specific paths turn it off only when the app is
     * missing.
     */
    public void procResend(int index) {
        switch (index) {
            case FINAL_UPLOAD_INDEX_BUZZPOPT:
                BuzzPopApplication.sendEventLog("upload a video in history to buzzpop",
                        "procResend", "", null);
                m_dlgUpload.procShowProgressMessage(false);
                procGoToUploadFriend();
                break;
            case FINAL_UPLOAD_INDEX_LINE:
                BuzzPopApplication.sendEventLog("upload a video in history to line",
                        "procResend", "", null);
                procSentLINE();
                break;
            case FINAL_UPLOAD_INDEX_TWITTER:
                BuzzPopApplication.sendEventLog("upload a video in history to twitter",
                        "procResend", "", null);
                procSentTwitter();
                break;
            case FINAL_UPLOAD_INDEX_SMS:
                BuzzPopApplication.sendEventLog("upload a video in history to sms",
                        "procResend", "", null);
                procSentSMS();
                break;
            case FINAL_UPLOAD_INDEX_EMAIL:
                BuzzPopApplication.sendEventLog("upload a video in history to EMail",
                        "procResend", "", null);
                procSentEmail();
                break;
            case FINAL_UPLOAD_INDEX_WHATSAPP:
                BuzzPopApplication.sendEventLog("upload a video in history to WhatsApp",
                        "procResend", "", null);
                procSentWhatsUp();
                break;
            default:
                break;
        }

    }

    @Override
    public void onClick(View v) {
        // The resend tap creates a new UploadDialog every time and replaces the earlier one in
        // m_dlgUpload.
        switch (v.getId()) {
            case R.id.iv_videohistoryupload_back:
                procGoToVideoHistory();
                break;
            case R.id.iv_videohistoryupload_resend:
                m_dlgUpload = new UploadDialog(this, true);
                m_dlgUpload.show();
                break;
            case R.id.iv_videohistoryupload_play:
                procPlay();
                break;
            case R.id.iv_videohistoryupload_delete:
                procDelete();
                break;
            default:
                break;
        }
    }

    /**
     * Pauses rather than stops a running video, clears the flag, and finishes so the history
     * screen below is shown.
     */
    private void procGoToVideoHistory() {
        if (m_videoView != null && m_videoView.isPlaying())
            m_videoView.pause();
        m_bHomeKeyDown = false;
        finish();
    }

    /**
     * Copies the downloaded temporary file to the cache path chosen by bVideoType. The play button
     * and delete are restored before the copy. After a video copy, the first frame is shown and
     * the thumbnail fetch is chained.
     */
    private void copyMediaFile(File fMedia, boolean bVideoType) {
        File w_fDownloadedMedia = null;

        if (bVideoType)
            w_fDownloadedMedia = new File(m_strDownloadedVideo);
        else
            w_fDownloadedMedia = new File(m_strThumbDownLoadPath);

        m_ivPlay.setVisibility(View.VISIBLE);
        setButtonState(true);

        Util.copy(fMedia, w_fDownloadedMedia);
        hideWaitCursor();

        if (bVideoType) {
            procShowFirstFrameImage();

            downloadVideoThumbnail();
        }
    }

    private void requestForDownLoadFile(String url, boolean bVideoType) {
        // An empty URL only hides the cursor, so the buttons keep whatever state the caller set.
        if (TextUtils.isEmpty(url.toString())) {
            hideWaitCursor();
            return;
        }

        // A file already cached at the target path restores the UI without any network call.
        if (bVideoType) {
            if (Util.checkValidFile(m_strDownloadedVideo)) {
                hideWaitCursor();

                setButtonState(true);
                m_ivPlay.setVisibility(View.VISIBLE);

                return;
            }
        } else {
            if (Util.checkValidFile(m_strThumbDownLoadPath)) {
                hideWaitCursor();

                setButtonState(true);
                m_ivPlay.setVisibility(View.VISIBLE);

                return;
            }
        }

        // Each attempt times out after 10 s, redirects are not followed, and up to 5 retries are
        // made 10 s apart.
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.setTimeout(10 * 1000);
        asyncHttpClient.setEnableRedirects(false);
        asyncHttpClient.setMaxConnections(10);
        asyncHttpClient.setMaxRetriesAndTimeout(5, 10 * 1000);
        asyncHttpClient.get(url, fileDownloadResponseHandler(bVideoType));
    }

    private ResponseHandlerInterface fileDownloadResponseHandler(final boolean bVideoType) {
        // The handler writes the body to a temporary file tied to this context. Success hands that
        // file to copyMediaFile, failure hides the cursor and reports a download error, and
        // bVideoType is captured to pick the target path.
        FileAsyncHttpResponseHandler w_responseHandler = new FileAsyncHttpResponseHandler(this) {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                copyMediaFile(file, bVideoType);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                hideWaitCursor();

                String messageError = getResources().getString(R.string.MESSAGE_VIDEO_DOWNLOAD_FAIL);
                showMsgDialog(messageError, null);
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                super.onProgress(bytesWritten, totalSize);
            }
        };

        return w_responseHandler;
    }

    private void displayMessage(String strMessage) {
        MessageDialog w_dlgDelConfirm = new MessageDialog(this, strMessage, null);
        w_dlgDelConfirm.show();
    }

    /**
     * Removes both cached files when present; a failed delete is not reported.
     */
    private void deleteDownloadedFiles() {
        File w_fDownloadedVideo = new File(m_strDownloadedVideo);
        if (w_fDownloadedVideo.exists()) {
            w_fDownloadedVideo.delete();
        }

        File w_fDownloadedThumb = new File(m_strThumbDownLoadPath);
        if (w_fDownloadedThumb.exists()) {
            w_fDownloadedThumb.delete();
        }
    }

    /**
     * Back behaves like the back icon, so playback is paused and the flag cleared before
     * finishing.
     */
    @Override
    public void onBackPressed() {
        procGoToVideoHistory();
    }

    /**
     * No cursor is shown for this check; the reply arrives in onParseResponse under header "044".
     */
    private void procRequestForCheckServerStatus() {
        if (HttpRequestConnection.getInstance().init(this, this)) {
            HttpRequestConnection.getInstance().requestForCheckServerStatus();
        }
    }

    /**
     * Any dismissal of the server-check error dialog restarts the app at the home page.
     */
    private DialogInterface.OnDismissListener m_lsDissmisServerCheckDlg = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            restartApp();
        }
    };

    /**
     * Finishes every tracked activity, then starts HomeActivity, then finishes this one.
     */
    private void restartApp() {
        // Home to Top page
        AppActivityManager.getInstance().finishAllActivity();
        Intent w_intent = new Intent(this, HomeActivity.class);
        startActivity(w_intent);

        this.finish();
    }

    /**
     * An error dialog appears when the header result is non-zero or the reply does not split into
     * exactly 7 tab fields. A result of 0 with 6 fields still shows the dialog. A good reply does
     * nothing.
     */
    private void procParseCheckServerStatus(String responseString) {
        int result = ServerResponse.parseResponseHearder(responseString, "044");

        String[] componentArray = responseString.split("\t");

        if (0 != result || componentArray.length != 7) {
            MessageDialog w_dlgServerCheck = new MessageDialog(this, ServerResponse.getErrorString(this, result),
                    getResources().getString(R.string.MESSAGE_TITLE_ERROR));
            w_dlgServerCheck.show();

            w_dlgServerCheck.setOnDismissListener(m_lsDissmisServerCheckDlg);
        }
    }

    @Override
    protected void onResume() {
        // Shows the first frame again, because a stopped VideoView has released its content.
        procShowFirstFrameImage();
        super.onResume();

        // The flag is still true when the last departure did not go through one of the in-app
        // paths that clear it. For example, on the first resume it is false from procInit and
        // polling is set up; after Home and a return it is true and the server status check runs.
        if (m_bHomeKeyDown) {
            procRequestForCheckServerStatus();
        } else {
            ClaPollingManager.getInstance().init(this);
            ClaPollingManager.getInstance().setOnNewMessageListener(this);
        }

        m_bHomeKeyDown = true;
    }

    @Override
    protected void onStop() {
        // Stopping here re-enables delete and restores the play button for the next resume.
        procStop();
        super.onStop();
    }

    /**
     * Shows the error text and sends the delete request only after the user dismisses it, so the
     * broken history entry is removed on the server.
     */
    private void autoDelteVideo(String p_strContent) {
        MessageDialog w_dlgVideoInError = new MessageDialog(this, p_strContent, null);
        w_dlgVideoInError.show();
        w_dlgVideoInError.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                sendRequestForVideoDelete();
            }
        });
    }

    /*******************************************
     * http response parsing procedure.
     ******************************************/
    @Override
    public void onParseResponse(String responseString) {
        // An empty header means no usable reply; the error is shown and the cursor hidden, and no
        // header-specific handling runs.
        String w_strResponseHeader = ServerResponse.parseResponseHearder(responseString);
        if (TextUtils.equals(w_strResponseHeader, ""))// error response
        {
            String messageError = this.getResources().getString(R.string.MESSAGE_ERROR_SERVER_CONNECTION);
            String title = this.getResources().getString(R.string.MESSAGE_TITLE_ERROR);

            MessageDialog dlgMessage = new MessageDialog(this, messageError, title);
            dlgMessage.show();

            hideWaitCursor();
            return;
        }

        // history media info
        if (TextUtils.equals(w_strResponseHeader, "005")) {
            // The "005" reply must split into exactly 3 parts on triple tabs. The third part is
            // the record, which must split into 6 fields on double tabs; field 5 is the video URL.
            // A record with another field count is ignored.
            int result = ServerResponse.parseResponseHearder(responseString, "\t\t\t", "005");

            String[] componentArray = responseString.split("\t\t\t");

            if (0 == result && componentArray.length == 3) {
                String[] w_arrVideoInfo = componentArray[2].split("\t\t");

                if (w_arrVideoInfo.length == MAX_VIDEO_INFO_PARAMS) {
                    requestForDownLoadFile(w_arrVideoInfo[5], true);
                }
            } else {
                // Failures while the counter is 0 to 4 resend the request, so there are at most 6
                // requests. The sixth failure resets the counter and offers automatic deletion.
                if (m_iRetryRequestCount < 5) {
                    m_iRetryRequestCount++;
                    sendRequestForVideoInfo();
                } else {
                    hideWaitCursor();

                    m_iRetryRequestCount = 0;
                    autoDelteVideo(ServerResponse.getErrorString(this, result));
                }
            }
        }

        // delete history media info
        if (TextUtils.equals(w_strResponseHeader, "003")) {
            // A non-zero result re-enables delete and reports the failure. Zero removes the cached
            // files, returns 507 to the caller and closes the screen.
            hideWaitCursor();
            int result = ServerResponse.parseResponseHearder(responseString, "003");
            if (0 != result) {
                setButtonState(true);
                showMsgDialog(getResources().getString(R.string.MESSAGE_VIDEO_DELETE_FAIL), null);
            } else {
                deleteDownloadedFiles();
                setResult(507);
                procGoToVideoHistory();
            }
        }

        // Check server status.
        if (TextUtils.equals(w_strResponseHeader, "044")) {
            // Each header is tested in its own if, but a reply carries one header, so at most one
            // branch runs.
            procParseCheckServerStatus(responseString);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the reference to the confirm dialog.
        if (m_dlgDelConfirm != null) {
            m_dlgDelConfirm = null;
        }

        super.onDestroy();
    }

    /*********************************************************
     * Upload friend activity event handler
     *********************************************************/
    public void procCancelUpload() {
    }

    /**
     * Reached through m_listenerDeleteVideo after the confirm dialog closes with OK.
     */
    @Override
    public void onConfirmDelete() {
        sendRequestForVideoDelete();
    }

    @Override
    public void onNewMessage(String type, String subject, String content, String info, String userId) {
        // Only the subject and content are shown; type, info and userId are not used here.
        if (m_viewNotification != null) {
            m_viewNotification.setContent(content);
            m_viewNotification.setSubject(subject);
            m_viewNotification.notifyMessage();
        }
    }
}
