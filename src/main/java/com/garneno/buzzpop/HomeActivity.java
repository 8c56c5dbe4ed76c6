/*
 * Runs the home screen and drives app startup as a chain of asynchronous steps, each started by
 * the previous step's server reply or download callback. initServerCheck either provisions a new
 * identity or checks server status; success leads on to push registration, avatar download, a
 * check for bundled effect videos, downloading and unzipping missing effects, and fetching and
 * re-downloading the user's downloaded effects. Every server reply arrives in onParseResponse,
 * which dispatches on the header code to a parser that issues the next request. Shared state lives
 * in SharedPreferencesMgr keys, the AppData and EffectListData singletons, and index fields that
 * walk download lists one request at a time. Message polling through ClaPollingManager is paused
 * during the status check and resumed once effect setup finishes, feeding the badge and the
 * notification view.
 */
package com.garneno.buzzpop;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garneno.buzzpop.common.BadgeUtils;
import com.garneno.buzzpop.common.ClaPollingManager;
import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.MessageDialog;
import com.garneno.buzzpop.common.MyLogger;
import com.garneno.buzzpop.common.ServerResponse;
import com.garneno.buzzpop.common.SharedPreferencesMgr;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.common.ZipArchive;
import com.garneno.buzzpop.customize.AdBanner;
import com.garneno.buzzpop.customize.NotificationView;
import com.garneno.buzzpop.dataclass.AppData;
import com.garneno.buzzpop.dataclass.DownloadEffectInfo;
import com.garneno.buzzpop.dataclass.DownloadedEffectItemInfo;
import com.garneno.buzzpop.dataclass.EffectListData;
import com.garneno.buzzpop.http.HttpRequestConnection;
import com.garneno.buzzpop.listener.OnNewMessageListener;
import com.garneno.buzzpop.listener.OnParseResponseListener;
import com.garneno.buzzpop.navigation.BuzzPopSettingActivityGroup;
import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.http.Header;

/**
 * Implements OnParseResponseListener and OnNewMessageListener so that it can be passed as the
 * response listener to HttpRequestConnection.init and as the new-message listener to
 * ClaPollingManager.
 */
public class HomeActivity extends BuzzPopActivityBase implements OnParseResponseListener , OnNewMessageListener, View.OnClickListener {

    private static final String TAG = HomeActivity.class.getSimpleName();

    /**
     * Request types passed through the file download helpers so the success handler knows what to
     * do with the downloaded temp file: 1 marks an effect zip to unzip, 2 the avatar image to
     * copy.
     */
    private final int FINAL_REQUEST_DOWONLOAD_EFFECT                = 0x1;
    private final int FINAL_REQUEST_FOR_DOWNLOAD_AVATAR_IMAGE       = 0x2;

    /**
     * Steps for re-downloading one effect, in the fixed order thumb1, thumb2, video, video_alpha;
     * each step's success handler starts the next step's download.
     */
    private final int FINAL_REQUEST_NEWEFFECT_DOWNLOAD_FILE_INDEX_THUMB1        = 0x3;
    private final int FINAL_REQUEST_NEWEFFECT_DOWNLOAD_FILE_INDEX_THUMB2        = 0x4;
    private final int FINAL_REQUEST_NEWEFFECT_DOWNLOAD_FILE_INDEX_VIDEO         = 0x5;
    private final int FINAL_REQUEST_NEWEFFECT_DOWNLOAD_FILE_INDEX_VIDEO_ALPHA   = 0x6;

    private ImageView           m_tvNewMessage;

    private LinearLayout        m_llyMessage;
    private LinearLayout        m_llyCreate;
    private LinearLayout        m_llySent;

    private ImageView           m_ivSetting;

    private TextView            m_tvTitle;
    private TextView            m_tvMessage;
    private TextView            m_tvCreate;
    private TextView            m_tvSent;

    private ArrayList<TextView>         m_arrTv;
    private ArrayList<ImageView>        m_arrImagev;

    /**
     * When false, procRequestForDownloadedEffectList sends nothing; it is set false only when the
     * downloaded-effect list reply carries result code 55.
     */
    private boolean                     m_bDownloadedEffects;
    /**
     * Counts delayed retries of the valid-effect list request; procParseAfterEffect caps it at 5
     * and resets it to 0 when the cap is hit.
     */
    private int                         m_iGetEffectRetryCount;

    private NotificationView    m_viewNotification;
    /**
     * Filled from field index 2 of a status reply whose result code is 101.
     */
    private String              m_strAppStoreUrl;

    /**
     * Set true at each point where effect setup finishes: bundled videos present, nothing to
     * download, all archives unzipped, or retries exhausted.
     */
    private boolean             m_bAbleGetNewMsgState;
    /**
     * Cleared in onPause and onDestroy and set in procInit and onResume; onNewMessage updates the
     * UI only while it is true.
     */
    private boolean             m_bActivityAlive;
    private boolean             m_bHomeKeyDown; // This is for distignuish too many onPause/onResume is called.

    private SharedPreferencesMgr m_prefMgr;


    /**
     * Effect names that procParseAfterEffect never queues for download, whatever the server lists.
     */
    private final String[] FINAL_FIXED_EFFECT_ARRAY = {"Lovely", "Exploed", "Balloon", "Fade", "Repeat"}; // not duplication download effect.

    /**
     * Counts archives unzipped successfully; setup completes once it reaches the size of
     * m_arrEffectInfo. Only procInit resets it.
     */
    private int                 m_iUnZipCompleteCount;
    private String              m_strEffectName;
    private String              m_strEffectFolderPath;
    private String              m_strEffectId;
    private String              m_strVideoAlphaURL;
    /**
     * Index into m_arrEffectInfo of the zip currently downloading; effect zips are fetched one
     * after another, never in parallel.
     */
    private int                 m_defaultDownloadEffectIdx;

    /**
     * Effects from the valid-effect list that passed every filter and still need their zip
     * downloaded.
     */
    private ArrayList<DownloadEffectInfo>       m_arrEffectInfo;

    /**
     * Downloaded effects whose local files are missing, walked one effect at a time by
     * m_iDownloadAgainIdx.
     */
    public ArrayList<DownloadedEffectItemInfo> m_arrDownloadAgainEffect;
    private int                 m_iDownloadAgainIdx;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);


        Log.d("BuzzPop version=", Constant.getPackageVersion());
        generateHashKey();

        m_viewNotification  = (NotificationView)findViewById(R.id.view_notification);
        // The poller is bound before procInit starts the startup request chain, whose later steps
        // pause, start and resume it.
        ClaPollingManager.getInstance().init(this);
        ClaPollingManager.getInstance().setOnNewMessageListener(this);

        procInit();

        // Both tracking calls run on background threads so that whatever Util.track does stays off
        // the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Util.track("357");
                return null;
            }
        }.execute();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Util.track("361");
                return null;
            }
        }.execute();
    }

    /**
     * Resets all startup state, binds the views, then starts the chain. m_prefMgr has to exist
     * before the last two calls, since both initServerCheck and showNewMessageBadge read
     * preferences.
     */
    private void procInit(){

        Util.initAdManager(this);
        Util.sendConversion();

        m_bDownloadedEffects = true;
        m_iGetEffectRetryCount = 0;
        m_iUnZipCompleteCount = 0;
        m_strAppStoreUrl = "";
        m_bActivityAlive = true;
        m_bHomeKeyDown = false;

        m_bAbleGetNewMsgState = false;

        m_prefMgr = new SharedPreferencesMgr(this);

        m_arrTv = new ArrayList<TextView>();
        m_arrImagev = new ArrayList<ImageView>();
        m_arrEffectInfo = new ArrayList<DownloadEffectInfo>();

        m_tvNewMessage  = (ImageView)findViewById(R.id.iv_home_message_new);

        m_llyMessage    = (LinearLayout)findViewById(R.id.lly_home_message);
        m_llyCreate     = (LinearLayout)findViewById(R.id.lly_home_create);
        m_llySent       = (LinearLayout)findViewById(R.id.lly_home_sent);

        m_ivSetting     = (ImageView)findViewById(R.id.iv_home_setting);

        m_tvTitle       = (TextView)findViewById(R.id.tv_home_title);
        m_tvMessage     = (TextView)findViewById(R.id.tv_home_message);
        m_tvCreate      = (TextView)findViewById(R.id.tv_home_create);
        m_tvSent        = (TextView)findViewById(R.id.tv_home_sent);

        m_viewNotification  = (NotificationView)findViewById(R.id.view_notification);

        // Util.touchListener gives the three menu layouts and the settings icon shared touch
        // feedback.
        m_llyMessage.setOnTouchListener(Util.touchListener);
        m_llyCreate.setOnTouchListener(Util.touchListener);
        m_llySent.setOnTouchListener(Util.touchListener);

        m_ivSetting.setOnTouchListener(Util.touchListener);

        for (int i = 0; i < m_arrImagev.size(); i++) {
            procSetOnTouchListener(i);
        }

        procSetFontSize();

        // initServerCheck only sends a request and everything after it continues in
        // onParseResponse; the badge is shown at once from the count stored by the previous run.
        initServerCheck();
        showNewMessageBadge();
    }

    /**
     * The title uses size 8 and the three menu labels size 6, in whatever unit Util.setFontSize
     * applies.
     */
    private void procSetFontSize() {

        Util.setFontSize(m_tvTitle, 8);
        Util.setFontSize(m_tvMessage, 6);
        Util.setFontSize(m_tvCreate, 6);
        Util.setFontSize(m_tvSent, 6);
    }

    /**
     * True when the stored TAB_HID value is empty.
     */
    private boolean checkEmptyRegHID(){
        String w_strhID = m_prefMgr.getStringData("TAB_HID");
        return TextUtils.equals(w_strhID, "");
    }

    /**
     * Returns true when the stored server URL matches the one procParseProvison writes, so a false
     * result sends initServerCheck into provisioning.
     */
    private boolean checkDiscrepancyServer(){
        String strServerURL = m_prefMgr.getStringData("SERVER_URL");
        return TextUtils.equals(strServerURL, "http://server.example/app");
    }

    /**
     * Buttons stay disabled until a path succeeds. Provisioning runs when no HID is stored or the
     * stored server URL differs; otherwise the stored IDs are loaded into AppData and a server
     * status check is sent.
     */
    private void initServerCheck(){
        setButtonState(false);
        if(checkEmptyRegHID() || !checkDiscrepancyServer()){
            startProvisioning();
        }else{
            setButtonState(true);
            String w_strHID             = m_prefMgr.getStringData("TAB_HID");
            String w_strUIDHID          = m_prefMgr.getStringData("AUTO_LOGIN");
            String w_strUserID          = m_prefMgr.getStringData("LOGIN_USER_ID");
            setAppData(w_strHID, w_strUIDHID, w_strUserID);
            showSpinCursor();
            procRequestForCheckServerStatus();
        }
    }

    /**
     * Reached only after a status reply with result 0: it enables the buttons, registers for push,
     * then continues the chain through the avatar download.
     */
    private void procActionWhenServerOK(){

        setButtonState(true);
        registerGCM();
        loadAvatarImage();
    }

    private void procRequestForCheckServerStatus(){
        // When init returns false no request is sent and nothing here reacts to it, so the chain
        // stops at this step.
        if (HttpRequestConnection.getInstance().init(this, this)) {
            showSpinCursor();
            HttpRequestConnection.getInstance().requestForCheckServerStatus();
        }
    }

    /**
     * The status is defaulted to 2 and polling is paused before the result is examined, so any
     * non-zero result leaves polling paused. Each error shows a dialog whose dismissal either
     * stops (status 4) or posts to m_hCheckServerStatus, which resends the check, so the user
     * loops through dialogs until the server answers 0.
     */
    private void procParseCheckServerStatus(String responseString){
        int result = ServerResponse.parseResponseHearder(responseString, "044");
        String[] componentArray = responseString.split("\t");
        AppData.getInstance().serverStatus = 2;
        ClaPollingManager.getInstance().pausePolling();
        if(result != 0){
            // Result codes are mapped only when the reply is not the 7-field form and still
            // carries the 044 header; otherwise the default 2 stays. Example: result 102 gives
            // serverStatus 5, result 101 gives 4 and stores field 2 as the store URL.
            if (componentArray.length != 7 && componentArray[0].equals("044")){
                ClaPollingManager.getInstance().pausePolling();
                if(result == 100){
                    AppData.getInstance().serverStatus = 3;
                }else if(result == 101){
                    AppData.getInstance().serverStatus = 4;
                    m_strAppStoreUrl = componentArray[2];
                }else if(result == 102){
                    AppData.getInstance().serverStatus = 5;
                }else if(result == 1){
                    AppData.getInstance().serverStatus = 2;
                }else {
                    AppData.getInstance().serverStatus = 2;
                }
            }
            hideSpinCursor();
            MessageDialog w_dlgServerCheck = new MessageDialog(this, ServerResponse.getErrorString(this, result), getResources().getString(R.string.MESSAGE_TITLE_ERROR));
            w_dlgServerCheck.show();
            w_dlgServerCheck.setOnDismissListener(m_lsDissmisServerCheckDlg);
        }else{
            // Result 0 sets status 1, resumes polling and continues the startup chain.
            AppData.getInstance().serverStatus = 1;
            ClaPollingManager.getInstance().resumePolling();
            procActionWhenServerOK();
        }
    }

    /**
     * Skips the request once m_bDownloadedEffects has been cleared by a result-55 reply.
     */
    private void procRequestForDownloadedEffectList(){
        if(m_bDownloadedEffects && HttpRequestConnection.getInstance().init(this, this)){
            showSpinCursor();
            HttpRequestConnection.getInstance().requestForDownloadedEffectList();
        }
    }

    /**
     * The reply arrives in onParseResponse under header 021.
     */
    private void getNewMessageCount() {
        if (HttpRequestConnection.getInstance().init(this, this)) {
            HttpRequestConnection.getInstance().requestForGetNewMessae();
        }
    }

    /**
     * Top-level fields are separated by three tabs, room entries inside field 4 by two tabs, and a
     * room's HID and count by one tab. Example: five fields with field 2 = 7 and field 4 =
     * r1<tab>4<two tabs>r2<tab>3 give a total of 7 and store NEWMSG_r1 = 4 and NEWMSG_r2 = 3.
     */
    private void procParseGetNewMessageCount(String strRespon) {
        int result = ServerResponse.parseResponseHearder(strRespon, "\t\t\t", "021");
        String[] componentArray = strRespon.split("\t\t\t");

        boolean isMessageFail = false;

        // isMessageFail becomes true only for a result-0 reply that has five fields, or four
        // fields with field 3 equal to 0; any other reply takes the early-return path.
        if(result == 0){
            if(componentArray.length == 4){
                if(Integer.parseInt(componentArray[3]) == 0){
                    isMessageFail = true;
                }
            }else if(componentArray.length == 5){
                isMessageFail = true;
            }
        }

        // On this path the stored total is set to 0, and the downloaded-effect list is requested
        // if none has been loaded yet.
        if(!isMessageFail){
            if(EffectListData.getInstance().downloadedEffectList.size() == 0){
                procRequestForDownloadedEffectList();
            }
            if(componentArray.length > 0){
                m_prefMgr.putIntData("NEW_MSG_TOTAL_COUNT", 0);
            }
            return;
        }

        // Field 2 holds the total new-message count; a non-numeric value makes Integer.valueOf
        // throw NumberFormatException.
        int w_nNewCount = Integer.valueOf(componentArray[2]);
        // getAllNewMessageCount sets the launcher badge from the count stored so far; the new
        // total is written on the next line.
        getAllNewMessageCount();
        m_prefMgr.putIntData("NEW_MSG_TOTAL_COUNT", w_nNewCount);

        if(componentArray.length == 5){
            String[] w_arrChattingRoomInfo = componentArray[4].split("\t\t");
            for(int nIdx = 0 ; nIdx < w_arrChattingRoomInfo.length ; nIdx++){
                String[] w_arrItem = w_arrChattingRoomInfo[nIdx].split("\t");
                if (w_arrItem.length == 2) {
                    String w_strChattingRoomHID = w_arrItem[0];
                    String w_strNewCount = w_arrItem[1];

                    // A room's count is written only when it differs from the stored one, which
                    // defaults to 0; entries without exactly two tab-separated parts are skipped.
                    int w_nOldCount = m_prefMgr.getIntData("NEWMSG_" + w_strChattingRoomHID , 0);
                    if (Integer.valueOf(w_strNewCount) != w_nOldCount) {
                        m_prefMgr.putIntData( "NEWMSG_"  + w_strChattingRoomHID , Integer.valueOf(w_strNewCount));
                        if (TextUtils.equals(w_strChattingRoomHID, m_prefMgr.getStringData("CUR_CHATROOM_HID"))){

                        }
                    }
                }
            }
        }
        // As on the early-return path, the downloaded-effect list is requested when none is
        // loaded, and then the badge view is refreshed from the new total.
        if(EffectListData.getInstance().downloadedEffectList.size() == 0){
            procRequestForDownloadedEffectList();
        }
        // for icon badge
        showNewMessageBadge();
    }

    /**
     * Reads the stored total, sets the launcher badge when it is positive and clears it otherwise,
     * and returns the count as text; without preferences it returns "0" and leaves the badge
     * alone.
     */
    private String getAllNewMessageCount() {
        if (m_prefMgr == null)
            return String.valueOf(0);
        else {
            int nNewMessageCount = m_prefMgr.getIntData("NEW_MSG_TOTAL_COUNT", 0);
            if (nNewMessageCount > 0)
                BadgeUtils.setBadge(this, nNewMessageCount);
            else
                BadgeUtils.clearBadge(this);
            return "" + nNewMessageCount;
        }
    }

    /**
     * Returns "2" when the UI language is Japanese and "1" for any other language;
     * startProvisioning sends it with the HID registration request.
     */
    private String checkJapanLocale() {
        Locale locale   = getResources().getConfiguration().locale;
        String strLang  = locale.getLanguage();
        if (!TextUtils.equals(strLang, "ja"))
            return "1";
        else
            return "2";
    }

    /**
     * The badge image is shown when the stored total is above 0 or a friend request is pending,
     * and hidden otherwise.
     */
    private void showNewMessageBadge() {
        m_tvNewMessage.setVisibility(View.INVISIBLE);

        int w_nNewMessageCnt = m_prefMgr.getIntData("NEW_MSG_TOTAL_COUNT", 0);
        if (w_nNewMessageCnt > 0)
            m_tvNewMessage.setVisibility(View.VISIBLE);

        boolean w_bRequestForFriend = m_prefMgr.getBooleanData("REQUEST_FRIEND", false);
        if(w_bRequestForFriend){
            m_tvNewMessage.setVisibility(View.VISIBLE);
        }
    }

    //proc_request_for_get_effect
    private void procRequestForGetEffect(){
        // Asks for the list of valid effects; procParseAfterEffect handles the reply under header
        // 040.
        if (HttpRequestConnection.getInstance().init(this, this)) {
            HttpRequestConnection.getInstance().requestForGetValidEffectList();
        }
    }

    /**
     * Linear scan of FINAL_FIXED_EFFECT_ARRAY using case-sensitive equals, so "lovely" would not
     * match "Lovely".
     */
    private boolean isExceptEffect(String strEffectName) {
        boolean bResult = false;
        for (int nIdx = 0; nIdx < FINAL_FIXED_EFFECT_ARRAY.length; nIdx++) {
            if (FINAL_FIXED_EFFECT_ARRAY[nIdx].equals(strEffectName)) {
                bResult = true;
                break;
            }
        }
        return bResult;
    }

    /**
     * True only when all 17 bundled files are present: both the 480 RGB and 240 files for eight
     * effects, but only the 480 RGB file for Horror, matching the rule in isExistEffectFile that
     * Horror needs no 240 file.
     */
    private boolean isExistValidEffectFile() {
        boolean bResult = false;

        // installed effect: HanaP, HanaW, IronBall, IronBallS, GusBottle, FlingMissile, MissileBomb, Shutter, Horror
        if (new File(Constant.EFFECT_HANAP_VIDEOPATH + "_480_rgb.mp4").exists() &&
                new File(Constant.EFFECT_HANAP_VIDEOPATH + "_240.mp4").exists() &&
                new File(Constant.EFFECT_HANAW_VIDEOPATH + "_480_rgb.mp4").exists() &&
                new File(Constant.EFFECT_HANAW_VIDEOPATH + "_240.mp4").exists() &&
                new File(Constant.EFFECT_IRONBALL_VIDEOPATH + "_480_rgb.mp4").exists() &&
                new File(Constant.EFFECT_IRONBALL_VIDEOPATH + "_240.mp4").exists() &&
                new File(Constant.EFFECT_IRONBALLS_VIDEOPATH + "_480_rgb.mp4").exists() &&
                new File(Constant.EFFECT_IRONBALLS_VIDEOPATH + "_240.mp4").exists() &&
                new File(Constant.EFFECT_GUSBOTTLE_VIDEOPATH + "_480_rgb.mp4").exists() &&
                new File(Constant.EFFECT_GUSBOTTLE_VIDEOPATH + "_240.mp4").exists() &&
                new File(Constant.EFFECT_FLINGMISSILE_VIDEOPATH + "_480_rgb.mp4").exists() &&
                new File(Constant.EFFECT_FLINGMISSILE_VIDEOPATH + "_240.mp4").exists() &&
                new File(Constant.EFFECT_MISSILEBOMB_VIDEOPATH + "_480_rgb.mp4").exists() &&
                new File(Constant.EFFECT_MISSILEBOMB_VIDEOPATH + "_240.mp4").exists() &&
                new File(Constant.EFFECT_SHUTTER_VIDEOPATH + "_480_rgb.mp4").exists() &&
                new File(Constant.EFFECT_SHUTTER_VIDEOPATH + "_240.mp4").exists() &&
                new File(Constant.EFFECT_HORROR_VIDEOPATH + "_480_rgb.mp4").exists()) {
            bResult = true;
        }
        return bResult;
    }

    /**
     * Starts re-downloading effect nIdx: its folder under FILE_NEW_EFFECT_DIRECTORY is named by
     * eff_id and is created first, then thumb1 is fetched, and the success handler drives the
     * remaining steps.
     */
    private void downLoadAgainEffect(int nIdx){
        m_iDownloadAgainIdx = nIdx;
        DownloadedEffectItemInfo downloadedEffectInfo = m_arrDownloadAgainEffect.get(nIdx);
        String w_strEffectFolderPath = Constant.FILE_NEW_EFFECT_DIRECTORY + File.separator + downloadedEffectInfo.eff_id;
        String w_strThumb1FilePath = w_strEffectFolderPath + File.separator + Util.getFileName(downloadedEffectInfo.thumb1);
        Util.createDirectory(w_strEffectFolderPath);
        requestForDownLoadAgainFile(downloadedEffectInfo.thumb1, w_strThumb1FilePath, FINAL_REQUEST_NEWEFFECT_DOWNLOAD_FILE_INDEX_THUMB1);
    }

    /**
     * Each download uses a fresh AsyncHttpClient; FileAsyncHttpResponseHandler receives the body
     * as a temporary file, which the handler then copies to dstPath.
     */
    private void requestForDownLoadAgainFile(String strURL, final String dstPath, final int requestType){
        AsyncHttpClient w_asyncHttpClient = new AsyncHttpClient();
        w_asyncHttpClient.get(strURL, fileDownloadAgainHandler(dstPath, requestType));
    }

    private ResponseHandlerInterface fileDownloadAgainHandler(final String dstPath, final int requestType) {
        ResponseHandlerInterface w_responseInterface = new FileAsyncHttpResponseHandler(this) {
            @Override
            public void onStart() {
                super.onStart();
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                // The effect is read again through m_iDownloadAgainIdx rather than captured, which
                // works because only one download of the chain is in flight at a time. Example
                // with two effects: thumb1, thumb2, video and video_alpha of effect 0, then the
                // index becomes 1 and the same four run for effect 1, then the index reaches 2 and
                // the chain ends.
                copyFile(file, dstPath, requestType);
                DownloadedEffectItemInfo downloadedEffectInfo = m_arrDownloadAgainEffect.get(m_iDownloadAgainIdx);
                String w_strEffectFolderPath = Constant.FILE_NEW_EFFECT_DIRECTORY + File.separator + downloadedEffectInfo.eff_id;
                String w_strThumb2FilePath = w_strEffectFolderPath + File.separator + Util.getFileName(downloadedEffectInfo.thumb2);
                String w_strVideoFilePath = w_strEffectFolderPath + File.separator + Util.getFileName(downloadedEffectInfo.video);
                String w_strVideoAlphaFilePath = w_strEffectFolderPath + File.separator + Util.getFileName(downloadedEffectInfo.video_alpha);
                switch (requestType){
                    case FINAL_REQUEST_NEWEFFECT_DOWNLOAD_FILE_INDEX_THUMB1:
                        requestForDownLoadAgainFile(downloadedEffectInfo.thumb2, w_strThumb2FilePath, FINAL_REQUEST_NEWEFFECT_DOWNLOAD_FILE_INDEX_THUMB2);
                        break;
                    case FINAL_REQUEST_NEWEFFECT_DOWNLOAD_FILE_INDEX_THUMB2:
                        requestForDownLoadAgainFile(downloadedEffectInfo.video, w_strVideoFilePath, FINAL_REQUEST_NEWEFFECT_DOWNLOAD_FILE_INDEX_VIDEO);
                        break;
                    case FINAL_REQUEST_NEWEFFECT_DOWNLOAD_FILE_INDEX_VIDEO:
                        requestForDownLoadAgainFile(downloadedEffectInfo.video_alpha, w_strVideoAlphaFilePath, FINAL_REQUEST_NEWEFFECT_DOWNLOAD_FILE_INDEX_VIDEO_ALPHA);
                        break;
                    case FINAL_REQUEST_NEWEFFECT_DOWNLOAD_FILE_INDEX_VIDEO_ALPHA:
                        m_iDownloadAgainIdx++;
                        if(m_iDownloadAgainIdx < m_arrDownloadAgainEffect.size()){
                            downLoadAgainEffect(m_iDownloadAgainIdx);
                        }
                        break;
                    default:break;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                hideSpinCursor();
            }
        };
        return w_responseInterface;
    }

    /**
     * The zip for effect nIdx is unpacked into a folder named after the effect under
     * FILE_EFFECT_REFERENCE_DIRECTORY, which is created before the download starts.
     */
    private void copyEffectData(int nIdx){

        String w_strEffectFolderPath = Constant.FILE_EFFECT_REFERENCE_DIRECTORY + File.separator + m_arrEffectInfo.get(nIdx).effect_name;
        Util.createDirectory(w_strEffectFolderPath);
        requestForDownLoadFile(m_arrEffectInfo.get(nIdx).effect_resource_url, w_strEffectFolderPath, FINAL_REQUEST_DOWONLOAD_EFFECT);
    }

    private void requestForDownLoadFile(String strURL, final String dstPath, final int requestType){
        AsyncHttpClient w_asyncHttpClient = new AsyncHttpClient();
        w_asyncHttpClient.get(strURL, fileDownloadHandler(dstPath, requestType));
    }

    private ResponseHandlerInterface fileDownloadHandler(final String dstPath, final int requestType) {
        ResponseHandlerInterface w_responseInterface = new FileAsyncHttpResponseHandler(this) {
            @Override
            public void onStart() {
                super.onStart();
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                // For effect zips the archive is unzipped into the effect folder and the next
                // queued zip is downloaded; after the last one the downloaded-effect list is
                // requested if none is loaded. The next download starts even if the unzip threw.
                if(requestType == FINAL_REQUEST_DOWONLOAD_EFFECT){
                    unZip(file, dstPath);
                    m_defaultDownloadEffectIdx++;
                    if(m_defaultDownloadEffectIdx < m_arrEffectInfo.size()){
                        copyEffectData(m_defaultDownloadEffectIdx);
                    }else{
                        if (EffectListData.getInstance().downloadedEffectList.size() == 0) {
                            procRequestForDownloadedEffectList();
                        }
                    }
                }else{
                    // For the avatar, copyFile writes the image and continues the chain through
                    // getEffectActionExcute.
                    hideSpinCursor();
                    copyFile(file, dstPath, FINAL_REQUEST_FOR_DOWNLOAD_AVATAR_IMAGE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                hideSpinCursor();
            }
        };
        return w_responseInterface;
    }

    /**
     * Once every queued archive has been unzipped, effect setup is finished: polling resumes and
     * EFFECT_EXIST is stored as 1. A ZipException or IOException skips the count, so that round
     * never reaches the completion branch.
     */
    private void unZip(File srcZipFile, String dstFolderPath){
        try {
            ZipArchive zipFile = new ZipArchive(new ZipFile(srcZipFile));
            zipFile.unzip(dstFolderPath);
            m_iUnZipCompleteCount++;
            if(m_iUnZipCompleteCount >= m_arrEffectInfo.size()){
                // start effect check and polling for new message
                m_bAbleGetNewMsgState = true;
                ClaPollingManager.getInstance().resumePolling();
                hideSpinCursor();
                m_prefMgr.putIntData("EFFECT_EXIST", 1);
            }
        } catch (ZipException e) {
            e.printStackTrace();
            hideSpinCursor();
        } catch (IOException e) {
            e.printStackTrace();
            hideSpinCursor();
        }
    }

    /**
     * m_arrImagev and m_arrTv are parallel lists: the image at index i is enabled or disabled, and
     * its label is dimmed to 0.25 alpha when disabled. The settings icon is looked up by id on
     * each call.
     */
    private void setButtonState(boolean bState){
        for(int btnIdx = 0 ; btnIdx < m_arrImagev.size() ; btnIdx ++){
            Util.setEnableState(m_arrImagev.get(btnIdx), bState);
            Util.setAlpha(m_arrTv.get(btnIdx), bState ? 1.0F : 0.25F);
        }
        ImageView w_ivSetting = (ImageView)findViewById(R.id.iv_home_setting);
        Util.setEnableState(w_ivSetting, bState);
    }

    /**
     * Enables or disables the three menu layouts and the settings icon together.
     */
    private void procSetButtonState(boolean bEnable) {

        Util.setEnableState(m_llyMessage, bEnable);
        Util.setEnableState(m_llyCreate, bEnable);
        Util.setEnableState(m_llySent, bEnable);

        Util.setEnableState(m_ivSetting, bEnable);
    }

    /**
     * Sends the HID registration with the locale code, and the reply comes back under header 001.
     * If init fails, an error dialog is shown and dismissing it tries again, with no limit on
     * attempts.
     */
    private void startProvisioning() {
        if (HttpRequestConnection.getInstance().init(this, this)) {
            showSpinCursor();
            HttpRequestConnection.getInstance().requestForRegisterHID(checkJapanLocale());
        } else {
            MessageDialog w_dlgServerConnectError = new MessageDialog(this, getResources().getString(R.string.MESSAGE_ERROR_SERVER_CONNECTION), null);
            w_dlgServerConnectError.show();
            w_dlgServerConnectError.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    startProvisioning();
                }
            });
        }
    }

    /**
     * An unreadable avatar file is deleted so the existence test below triggers a fresh download.
     * Polling is started here, and the spinner stays up until the avatar step or the effect step
     * hides it.
     */
    private void loadAvatarImage() {
        File w_fAvatarThumbnail = new File(Constant.FILE_AVATAR_IMAGE);
        if (!w_fAvatarThumbnail.canRead()) {
            w_fAvatarThumbnail.delete();
        }

        ClaPollingManager.getInstance().startPolling();
        if (!checkCursorVisivility())
            showSpinCursor();
        String avatarPath = m_prefMgr.getStringData("AVART_IMAGE_PATH");
        avatarPath = avatarPath.trim();

        // The avatar is downloaded only when no local copy exists and a path was stored at
        // provisioning; otherwise the chain moves straight to the effect check.
        if(!w_fAvatarThumbnail.exists() && !TextUtils.isEmpty(avatarPath)){
            requestForDownLoadFile(avatarPath, Constant.FILE_AVATAR_IMAGE, FINAL_REQUEST_FOR_DOWNLOAD_AVATAR_IMAGE);
        }else{
            hideSpinCursor();
            getEffectActionExcute();
        }
    }
    
    /**
     * If every bundled video is present, setup is done: the new-message count is fetched and the
     * poller is rebound and resumed. Otherwise the valid-effect list is requested so that missing
     * effects get downloaded.
     */
    private void getEffectActionExcute(){
        if (isExistValidEffectFile()) {
            // start effect check and polling for new message
            m_bAbleGetNewMsgState = true;
            getNewMessageCount();
            ClaPollingManager.getInstance().init(this);
            ClaPollingManager.getInstance().setOnNewMessageListener(this);
            ClaPollingManager.getInstance().resumePolling();
        } else {
            procRequestForGetEffect();
        }
    }

    /**
     * Copies the downloaded temp file into place. Only the avatar type continues the chain here,
     * since the re-download handler starts its own next step.
     */
    private void copyFile(File srcFile, String dstPath, int requestType) {
        File w_fResult = new File(dstPath);
        Util.copy(srcFile, w_fResult);

        if(requestType == FINAL_REQUEST_FOR_DOWNLOAD_AVATAR_IMAGE){

            getEffectActionExcute();
        }
    }

    /**
     * The touched view's tag is parsed as an index into the parallel lists: on press the label
     * fades to 0.2 and the image to 0.5, on release both return to 1.0. Returning false lets the
     * view still receive its click.
     */
    private void procSetOnTouchListener(int Index) {
        m_arrImagev.get(Index).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Util.setAlpha(m_arrTv.get(Integer.parseInt(v.getTag().toString())), 0.2F);
                    Util.setAlpha(m_arrImagev.get(Integer.parseInt(v.getTag().toString())), 0.5F);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Util.setAlpha(m_arrTv.get(Integer.parseInt(v.getTag().toString())), 1.0F);
                    Util.setAlpha(m_arrImagev.get(Integer.parseInt(v.getTag().toString())), 1.0F);
                }
                return false;
            }
        });
    }

    /**
     * Publishes the identity to the AppData singleton, where registerUserInfo and other code read
     * it.
     */
    private void setAppData(String hid, String uid_hid, String nickname) {
        AppData.getInstance().hid = hid;
        AppData.getInstance().uid_hid = uid_hid;
        AppData.getInstance().nickname = nickname;
    }

    /**
     * "0" maps to true and any other string to false.
     */
    private boolean getModifyState(String bState) {
        return bState.equals("0");
    }

    /**
     * Dismissing the provisioning error dialog calls registerUserInfo, which provisions again only
     * if AppData still has no HID.
     */
    private DialogInterface.OnDismissListener mErrRegisterHIDDismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            registerUserInfo();
        }
    };

    private void onErrorRegisterHID() {
        MessageDialog dlgMessage = new MessageDialog(this, getResources().getString(R.string.MESSAGE_ERROR_SERVER_CONNECTION), null);
        dlgMessage.show();
        dlgMessage.setOnDismissListener(mErrRegisterHIDDismissListener);
    }

    /**
     * A result-0 reply must have exactly 11 tab-separated fields; any other shape shows the error
     * dialog. Preferences are wiped before the new identity is stored, so per-room counts and
     * other keys from an earlier identity are gone. Storing the fixed server URL makes the next
     * launch skip provisioning, and any old avatar file is deleted so loadAvatarImage downloads
     * the new one.
     */
    private void procParseProvison(String responseString) {
        int result = ServerResponse.parseResponseHearder(responseString, "001");
        String[] componentArray = responseString.split("\t");

        if (result == 0) {
            if (componentArray.length == 11) {
                HttpRequestConnection.getInstance().cancelPreviousPerformRequestsWithTarget();
                m_prefMgr.clearSharedPreferences();

                m_prefMgr.putStringData("TAB_HID", componentArray[2]);
                m_prefMgr.putStringData("AUTO_LOGIN", componentArray[3]);
                m_prefMgr.putStringData("LOGIN_USER_ID", componentArray[4]);
                m_prefMgr.putBooleanData("MODIFIABLE_USERID", getModifyState(componentArray[5]));
                m_prefMgr.putStringData("AVART_IMAGE_PATH", componentArray[6]);
                m_prefMgr.putStringData("EMAIL_ADDRESS", componentArray[7]);
                m_prefMgr.putStringData("TWITTER_ID", componentArray[8]);
                m_prefMgr.putStringData("FACEBOOK_ID", componentArray[9]);
                m_prefMgr.putStringData("SERVER_TIME", componentArray[10]);
                m_prefMgr.putStringData("SERVER_URL", "http://server.example/app");

                File w_fAvatarThumbnail = new File(Constant.FILE_AVATAR_IMAGE);
                if(w_fAvatarThumbnail.exists()){
                    w_fAvatarThumbnail.delete();
                }
                setAppData(componentArray[2], componentArray[3], componentArray[4]);
                setButtonState(true);
                registerGCM();
                loadAvatarImage();
            } else
                onErrorRegisterHID();
        } else {
            onErrorRegisterHID();
        }
    }

    /**
     * Fields are split by three tabs, effect entries by two tabs, and each entry's six values by
     * one tab: name, category, subcategory, resource URL, use flag and pay flag. An effect is
     * queued only if it is not in FINAL_FIXED_EFFECT_ARRAY, its video files are not already
     * readable on disk, and a folder named after it stays inside FILE_EFFECT_REFERENCE_DIRECTORY.
     */
    private void procParseAfterEffect(String strRespone) {
        int result = ServerResponse.parseResponseHearder(strRespone, "\t\t\t", "040");
        String[] componentArray = strRespone.split("\t\t\t");

        String[] w_arrEffectItem;
        String[] w_arrDetailInfos;
        // The retry handler is bound to the Looper of the thread running this parse, and each
        // message resends the valid-effect request.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                procRequestForGetEffect();
                super.handleMessage(msg);
            }
        };
        DownloadEffectInfo w_objEffectInfo;
        if (result == 0) {
            if ( componentArray.length == 4) {
                w_arrEffectItem = componentArray[3].split("\t\t");
                if(m_arrEffectInfo.size() > 0){
                    m_arrEffectInfo.clear();
                }
                for (String strEffectItem : w_arrEffectItem) {
                    w_arrDetailInfos = strEffectItem.split("\t");
                    w_objEffectInfo = new DownloadEffectInfo();
                    // An entry with fewer than six fields aborts the whole parse: effects queued
                    // so far stay in m_arrEffectInfo, but no download starts.
                    if (w_arrDetailInfos.length < 6) {
                        return;
                    }
                    w_objEffectInfo.effect_name = w_arrDetailInfos[0];
                    w_objEffectInfo.effect_category = w_arrDetailInfos[1];
                    w_objEffectInfo.effect_subcategory = w_arrDetailInfos[2];
                    w_objEffectInfo.effect_resource_url = w_arrDetailInfos[3];
                    w_objEffectInfo.effect_use_flag = w_arrDetailInfos[4];
                    w_objEffectInfo.effect_pay_flag = w_arrDetailInfos[5];
                    if (isExceptEffect(w_objEffectInfo.effect_name) == false &&
                        isExistEffectFile(w_objEffectInfo.effect_name.trim()) == false &&
                        isInsideDirectory(Constant.FILE_EFFECT_REFERENCE_DIRECTORY,
                                Constant.FILE_EFFECT_REFERENCE_DIRECTORY + File.separator + w_objEffectInfo.effect_name)) {

                        // Not registered effect.
                        m_arrEffectInfo.add(w_objEffectInfo);

                    }
                }

                // Downloads start with the first queued effect, and each success handler starts
                // the next one.
                if(m_arrEffectInfo.size() > 0){
                    m_defaultDownloadEffectIdx = 0;
                    copyEffectData(m_defaultDownloadEffectIdx);
                }else{
                    // start effect check and polling for new message
                    m_bAbleGetNewMsgState = true;
                    // Nothing to download, so setup ends here, and the downloaded-effect list is
                    // fetched if it is not yet loaded.
                    ClaPollingManager.getInstance().resumePolling();
                    if (EffectListData.getInstance().downloadedEffectList.size() == 0) {
                        procRequestForDownloadedEffectList();
                    }
                }

            } else {
                // A result-0 reply of the wrong shape is retried like an error: up to five resends
                // one second apart, then the counter resets, the spinner hides and polling resumes
                // without effects. Example: failures at counts 0 through 4 each schedule a retry,
                // and the sixth failure, at count 5, gives up.
                if (m_iGetEffectRetryCount < 5) {
                    m_iGetEffectRetryCount++;
                    handler.sendEmptyMessageDelayed(0, 1000);
                } else {
                    hideSpinCursor();
                    m_iGetEffectRetryCount = 0;
                    // start effect check and polling for new message
                    m_bAbleGetNewMsgState = true;
                    ClaPollingManager.getInstance().resumePolling();
                }
            }
        } else {

            // Same retry rule for a non-zero result.
            if (m_iGetEffectRetryCount < 5) {
                m_iGetEffectRetryCount++;
                handler.sendEmptyMessageDelayed(0, 1000);
            } else {
                hideSpinCursor();
                m_iGetEffectRetryCount = 0;
                // start effect check and polling for new message
                m_bAbleGetNewMsgState = true;
                ClaPollingManager.getInstance().resumePolling();
            }
        }
    }

    /**
     * Checks the 480 RGB and 240 video files for one effect. IronBallS and Horror use their
     * bundled paths; any other name maps to the reference root plus name/video/af_ plus the
     * lowercased name, so "Balloon" looks for af_balloon_480_rgb.mp4 and af_balloon_240.mp4.
     * Horror passes with the RGB file alone, while all other effects need both files present and
     * readable.
     */
    private boolean isExistEffectFile(String strEffectName) {
        boolean bResult = false;
        String w_strRGBFilePath;
        String w_strAlphaFilePath;

        if(TextUtils.equals(strEffectName, "IronBallS")){
            w_strRGBFilePath   = Constant.EFFECT_IRONBALLS_VIDEOPATH   + "_480_rgb.mp4";
            w_strAlphaFilePath = Constant.EFFECT_IRONBALLS_VIDEOPATH   + "_240.mp4";
        }else if(TextUtils.equals(strEffectName, "Horror")){
            w_strRGBFilePath        = Constant.EFFECT_HORROR_VIDEOPATH   + "_480_rgb.mp4";
            w_strAlphaFilePath      = Constant.EFFECT_HORROR_VIDEOPATH   + "_240.mp4";
        }else{
            w_strRGBFilePath        = Constant.EFFECT_EFFECT_REF_ROOTPAHT       + strEffectName + "/video/af_" + strEffectName.toLowerCase() + "_480_rgb.mp4";
            w_strAlphaFilePath      = Constant.EFFECT_EFFECT_REF_ROOTPAHT       + strEffectName + "/video/af_" + strEffectName.toLowerCase() + "_240.mp4";
        }

        File w_fRGB = new File(w_strRGBFilePath);
        File w_fAlpha = new File(w_strAlphaFilePath);
        if (w_fRGB.exists() && w_fRGB.canRead() && (TextUtils.equals(strEffectName, "Horror") || (w_fAlpha.exists() && w_fAlpha.canRead()))) {
            bResult = true;
        }
        return bResult;
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links, so a name that
     * climbs above the base yields false. The base gets a trailing separator before the prefix
     * test, so /data/eff2 is not counted as inside /data/eff, and a path equal to the base returns
     * false. If canonicalisation throws, the path counts as outside.
     */
    private static boolean isInsideDirectory(String baseDir, String path) {
        try {
            String w_strBase = new File(baseDir).getCanonicalPath();
            String w_strTarget = new File(path).getCanonicalPath();
            return w_strTarget.startsWith(w_strBase.endsWith(File.separator) ? w_strBase : w_strBase + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Accepts a re-download target only if the eff_id folder lies inside FILE_NEW_EFFECT_DIRECTORY
     * and each of the four file names from Util.getFileName lies inside that folder.
     */
    private boolean isDownloadTargetInside(DownloadedEffectItemInfo info) {
        String w_strFolder = Constant.FILE_NEW_EFFECT_DIRECTORY + File.separator + info.eff_id;
        return isInsideDirectory(Constant.FILE_NEW_EFFECT_DIRECTORY, w_strFolder)
                && isInsideDirectory(w_strFolder, w_strFolder + File.separator + Util.getFileName(info.thumb1))
                && isInsideDirectory(w_strFolder, w_strFolder + File.separator + Util.getFileName(info.thumb2))
                && isInsideDirectory(w_strFolder, w_strFolder + File.separator + Util.getFileName(info.video))
                && isInsideDirectory(w_strFolder, w_strFolder + File.separator + Util.getFileName(info.video_alpha));
    }

    /**
     * Parses the 054 reply: fields are split by three tabs, effects by two, and each effect's id,
     * name, thumb1, thumb2, video and video_alpha by one. Entries are appended to the shared
     * EffectListData list, which other steps treat as loaded once it is non-empty.
     */
    private void procParseDownloadedEffectList(String paramResponse){
        int result = ServerResponse.parseResponseHearder(paramResponse, "\t\t\t", "054");
        String[] componentArray = paramResponse.split("\t\t\t");
        DownloadedEffectItemInfo w_objDownloadedEffectInfo;
        if(result == 0){
            if(componentArray.length == 4){
                String[] w_arrDownloadedEffects = componentArray[3].split("\t\t");
                if(w_arrDownloadedEffects.length == 0){
                    hideSpinCursor();
                    return;
                }
                for(String strDownloadedEffectItem:w_arrDownloadedEffects){
                    String[] w_arrDownloadedEffectItem = strDownloadedEffectItem.split("\t");
                    // An entry with fewer than six fields stops the parse: entries before it stay
                    // in the shared list, but no re-download list is built and the spinner is left
                    // as it is.
                    if(w_arrDownloadedEffectItem.length >= 6){
                        w_objDownloadedEffectInfo = new DownloadedEffectItemInfo();
                        w_objDownloadedEffectInfo.eff_id        = w_arrDownloadedEffectItem[0];
                        w_objDownloadedEffectInfo.name          = w_arrDownloadedEffectItem[1];
                        w_objDownloadedEffectInfo.thumb1        = w_arrDownloadedEffectItem[2];
                        w_objDownloadedEffectInfo.thumb2        = w_arrDownloadedEffectItem[3];
                        w_objDownloadedEffectInfo.video         = w_arrDownloadedEffectItem[4];
                        w_objDownloadedEffectInfo.video_alpha   = w_arrDownloadedEffectItem[5];
                        EffectListData.getInstance().downloadedEffectList.add(w_objDownloadedEffectInfo);
                    }else{
                        return;
                    }
                }
                // Rebuilt from the whole shared list: an effect is re-downloaded when
                // isExistDownloadedEffectFiles reports false for its index and all its target
                // paths pass isDownloadTargetInside.
                m_arrDownloadAgainEffect = new ArrayList<DownloadedEffectItemInfo>();
                for(int i = 0 ; i <  EffectListData.getInstance().downloadedEffectList.size() ; i++){
                    DownloadedEffectItemInfo w_objItem = EffectListData.getInstance().downloadedEffectList.get(i);
                    if(!EffectListData.isExistDownloadedEffectFiles(i) && isDownloadTargetInside(w_objItem)){
                        m_arrDownloadAgainEffect.add(w_objItem);
                    }
                }
                m_iDownloadAgainIdx = 0;
                // The spinner is hidden right after the first download starts, while the
                // re-download chain keeps running in the background.
                if(m_arrDownloadAgainEffect.size() > 0){
                    downLoadAgainEffect(m_iDownloadAgainIdx);
                }
                hideSpinCursor();
            }else{
                hideSpinCursor();
            }
        }else{
            // Result 55 disables further downloaded-effect list requests for this activity.
            if(result == 55) m_bDownloadedEffects = false;
            hideSpinCursor();
        }
    }

    /**
     * Dispatches on the header string, and an empty header is treated as a status reply. Headers
     * with no branch here are ignored, apart from the 025 check below, which runs for every reply.
     */
    @Override
    public void onParseResponse(String responseString) {
        String w_strResponseHeader = ServerResponse.parseResponseHearder(responseString);
        if (TextUtils.equals(w_strResponseHeader, "001")) {
            procParseProvison(responseString);
        } else if (TextUtils.equals(w_strResponseHeader, "040")) {
            procParseAfterEffect(responseString);
        } else if (TextUtils.equals(w_strResponseHeader, "021")) {
            procParseGetNewMessageCount(responseString);
        } else if (TextUtils.equals(w_strResponseHeader, "044") || TextUtils.equals(w_strResponseHeader, "")) {
            procParseCheckServerStatus(responseString);
        } else if(TextUtils.equals(w_strResponseHeader, "054")){
            procParseDownloadedEffectList(responseString);
        }
        String[] rgResponse = responseString.split("\t");

        // A reply whose first tab-separated field is 025 and that has at least two fields switches
        // Constant.PUSH_MODE on; nothing here switches it off.
        if (rgResponse.length >= 2 && "025".equals(rgResponse[0]))
            Constant.PUSH_MODE = true;
    }

    /**
     * Provisions again only while AppData has no HID.
     */
    private void registerUserInfo() {

        if (TextUtils.isEmpty(AppData.getInstance().hid)) {
            startProvisioning();
        }
    }

    /**
     * Request code 421 is used for every screen launched from onClick, so returning from any of
     * them rebinds the poller to this activity and resets CUR_CHATROOM_HID to "-1".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 421){
            ClaPollingManager.getInstance().init(this);
            ClaPollingManager.getInstance().setOnNewMessageListener(this);
            if(m_prefMgr != null)
                m_prefMgr.putStringData("CUR_CHATROOM_HID", String.valueOf(-1));
        }
    }

    @Override
    public void onClick(View v) {
        // Clearing m_bHomeKeyDown makes the next onResume, after the launched screen returns,
        // rebind the poller and refresh the badge.
        m_bHomeKeyDown = false;
        switch (v.getId()) {
            case R.id.lly_home_create:
                startActivityForResult(new Intent(HomeActivity.this, MakeActivity.class), 421);
                break;
            case R.id.lly_home_message:
                startActivityForResult(new Intent(HomeActivity.this, MessageMainActivity.class), 421);
                break;
            case R.id.lly_home_sent:
                startActivityForResult(new Intent(HomeActivity.this, VideoHistoryActivity.class), 421);
                break;
            case R.id.iv_home_setting:
                startActivityForResult(new Intent(HomeActivity.this, BuzzPopSettingActivityGroup.class), 421);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Asks before quitting: Yes ends the whole process with System.exit(0), No only closes the
        // dialog, and the dialog cannot be cancelled with Back.
        new AlertDialog.Builder(this).setMessage(getString(R.string.MESSAGE_FINISH_APP)).setCancelable(false)
                .setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                    }
                })
                .setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Resends the server status check when a message is posted from the error dialog's dismissal.
     */
    private Handler m_hCheckServerStatus = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            procRequestForCheckServerStatus();
        }
    };

    private DialogInterface.OnDismissListener m_lsDissmisServerCheckDlg = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Status 4 stops the retry loop, and every other status resends the check.
            if(AppData.getInstance().serverStatus == 4){
                if(m_strAppStoreUrl.length() > 0){
                }
            }else{
                m_hCheckServerStatus.sendEmptyMessage(0);
            }
        }
    };

    /**
     * When GCM has no registration ID yet, the device is marked as not registered on the server
     * and registration starts; otherwise the existing ID is sent to the app server unless that was
     * already done. checkDevice and checkManifest throw when the device or manifest lacks GCM
     * support, and every exception is only logged, so the caller continues without push.
     */
    public void registerGCM(){

        MyLogger.getInstance(TAG).debug("register Google Cloud Message");
        try {

            GCMRegistrar.checkDevice(this);
            GCMRegistrar.checkManifest(this);

            String registrationId = GCMRegistrar.getRegistrationId(this);

            if (TextUtils.isEmpty(registrationId)) {
                GCMRegistrar.setRegisteredOnServer(this, false);
                GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
                hideSpinCursor();
            } else {
                if (!GCMRegistrar.isRegisteredOnServer(this)) {

                    if (HttpRequestConnection.getInstance().init(this, this)) {
                        HttpRequestConnection.getInstance().requestForPushToken(registrationId);
                    }
                }
            }
        } catch (UnsupportedOperationException e) {
            MyLogger.getInstance(TAG).debug(e);
        }catch (Exception e) {
            MyLogger.getInstance(TAG).debug(e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Marks the activity as out of the foreground so onNewMessage stops touching the UI.
        m_bActivityAlive = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // m_bHomeKeyDown is true after the first resume and is cleared only by onClick, so a plain
        // return to this screen skips this block; the flag keeps repeated pause and resume cycles
        // from re-initialising the poller.
        if(!m_bHomeKeyDown) {

            ClaPollingManager.getInstance().init(this);
            ClaPollingManager.getInstance().setOnNewMessageListener(this);

            m_bActivityAlive = true;
            if (m_prefMgr != null)
                showNewMessageBadge();
        }
        m_bHomeKeyDown = true;

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Util.track("361");
                return null;
            }
        }.execute();

        // The ad banner is shown on every resume, whichever path above was taken.
        AdBanner w_banner = (AdBanner)findViewById(R.id.banner);
        w_banner.show();
    }

    @Override
    protected void onDestroy() {
        m_bActivityAlive = false;
        // GCMRegistrar.onDestroy releases the library's receiver for this context; failures are
        // logged so that super.onDestroy always runs.
        try {
            GCMRegistrar.onDestroy(this);
        } catch (Exception e) {
            MyLogger.getInstance(TAG).debug(e);
        }
        super.onDestroy();
    }

    @Override
    public void onNewMessage(String type, String subject, String content, String info, String userId) {
        // Called for each polled message; while the activity is in the foreground it refreshes the
        // badge from the stored counts and shows the subject and content in the notification view.
        if (m_bActivityAlive) {
            showNewMessageBadge();

            if (m_viewNotification != null) {
                m_viewNotification.setContent(content);
                m_viewNotification.setSubject(subject);
                m_viewNotification.notifyMessage();
            }
        }
    }
}
