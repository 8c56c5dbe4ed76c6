/*
 * Screen where the user picks a play time from a set of images and hands it back to the activity
 * that launched it. A click on a time image turns the view's tag into a number, stores it in the
 * launching intent and finishes with result code 500, while back and cancel just finish. Every
 * create and resume fires Util.track on a background thread. The first resume registers for
 * new-message banners from the polling manager, and later resumes ask the server for its status,
 * where a bad reply shows a dialog whose dismissal restarts the app.
 */
package com.garneno.buzzpop;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garneno.buzzpop.common.AppActivityManager;
import com.garneno.buzzpop.common.ClaPollingManager;
import com.garneno.buzzpop.common.MessageDialog;
import com.garneno.buzzpop.common.ServerResponse;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.customize.NotificationView;
import com.garneno.buzzpop.http.HttpRequestConnection;
import com.garneno.buzzpop.listener.OnNewMessageListener;
import com.garneno.buzzpop.listener.OnParseResponseListener;

public class PlayTimeActivity extends BuzzPopActivityBase implements OnParseResponseListener, OnNewMessageListener {

    private ImageView m_ivCancel;
    private TextView m_tvTitle;

    private NotificationView m_viewNotification;
    private boolean m_bHomeKeyDown; // set after the first resume so that later resumes check the server status

    /**
     * Id passed to Util.track on each create and resume.
     */
    private String adTrackId = "375";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs Util.track in doInBackground so it stays off the UI thread, and the setup below
        // does not wait for it to finish.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Util.track(adTrackId);
                return null;
            }
        }.execute();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playtime);

        procInit();
    }

    private void procInit() {

        procInitWidgetVariables();
        procSetFontSizes();
        procSetTimeImageTouchListener();
    }

    private void procInitWidgetVariables() {

        // Starts false so the first onResume sets up polling instead of checking server status.
        m_bHomeKeyDown = false;
        m_tvTitle = (TextView) findViewById(R.id.tv_playtime_title);
        m_ivCancel = (ImageView) findViewById(R.id.iv_playtime_cancel);
    }

    private void procSetFontSizes() {

        Util.setFontSize(m_tvTitle, 8.0F);
    }

    private void procSetTimeImageTouchListener() {
        m_viewNotification = (NotificationView) findViewById(R.id.view_notification);
        // Registering here means a message arriving before onResume can still reach the banner.
        ClaPollingManager.getInstance().setOnNewMessageListener(this);
        findViewById(R.id.iv_playtime_time3).setOnTouchListener(Util.touchListener);
        findViewById(R.id.iv_playtime_time4).setOnTouchListener(Util.touchListener);
        findViewById(R.id.iv_playtime_time5).setOnTouchListener(Util.touchListener);
        findViewById(R.id.iv_playtime_time6).setOnTouchListener(Util.touchListener);
        findViewById(R.id.iv_playtime_time7).setOnTouchListener(Util.touchListener);
        findViewById(R.id.iv_playtime_time8).setOnTouchListener(Util.touchListener);
        findViewById(R.id.iv_playtime_time9).setOnTouchListener(Util.touchListener);
        findViewById(R.id.iv_playtime_time10).setOnTouchListener(Util.touchListener);
        findViewById(R.id.iv_playtime_time12).setOnTouchListener(Util.touchListener);
        findViewById(R.id.iv_playtime_back).setOnTouchListener(Util.touchListener);

        m_ivCancel.setOnTouchListener(Util.touchListener);

    }

    public void onClick(View v){

        switch (v.getId()){

            case R.id.iv_playtime_back :
                procGoToPreviousPage();
                break;

            case R.id.iv_playtime_time3:
            case R.id.iv_playtime_time4:
            case R.id.iv_playtime_time5:
            case R.id.iv_playtime_time6:
            case R.id.iv_playtime_time7:
            case R.id.iv_playtime_time8:
            case R.id.iv_playtime_time9:
            case R.id.iv_playtime_time10:
            case R.id.iv_playtime_time12:
                // The tag must hold an integer string: a missing tag throws NullPointerException
                // and non-numeric text throws NumberFormatException.
                procSettingPlayTime(v.getTag().toString());
                break;

            case R.id.iv_playtime_cancel :
                procGoToPreviousPage();
                break;

            default :
                break;
        }

    }

    private void procSettingPlayTime(String paramValueString) {

        // Scales the tag by 100, so a tag of "5" yields 500.
        int w_nSettingPlayTime = Integer.parseInt(paramValueString) * 100;
        // putExtra modifies and returns the launching intent, so the result carries the caller's
        // own extras plus the play time.
        Intent data = getIntent().putExtra(getResources().getString(R.string.INTENT_INTEGER_PLAYTIME), w_nSettingPlayTime);
        // The caller must match code 500 rather than RESULT_OK to read the play time.
        setResult(500, data);
        finish();
    }

    private void procGoToPreviousPage() {

        finish();
    }

    @Override
    public void onBackPressed() {

        procGoToPreviousPage();

        super.onBackPressed();
    }

    private void procRequestForCheckServerStatus() {

        // The request goes out only if init succeeds, and its reply comes back through
        // onParseResponse because this activity is passed as the listener.
        if( HttpRequestConnection.getInstance().init(this, this) )
            HttpRequestConnection.getInstance().requestForCheckServerStatus();
    }


    private void restartApp() {

        // Closes the whole activity stack first so the home screen starts as a fresh app.
        AppActivityManager.getInstance().finishAllActivity();
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    private void procParseCheckServerStatus(String responseString) {

        // A result of 0 means the reply is a successful "044" response, and a valid reply must
        // also split into exactly 7 tab-separated fields.
        int result = ServerResponse.parseResponseHearder(responseString, "044");

        String []componentArray = responseString.split("\t");

        if( result != 0 || componentArray.length != 7 ) {
            MessageDialog w_dlgServerCheck = new MessageDialog(this, ServerResponse.getErrorString(this, result), getResources().getString(R.string.MESSAGE_TITLE_ERROR));
            w_dlgServerCheck.show();
            // Attached after show, and dismissing the dialog calls restartApp.
            w_dlgServerCheck.setOnDismissListener(m_lsDissmisServerCheckDlg);
        }
    }

    private DialogInterface.OnDismissListener m_lsDissmisServerCheckDlg = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            restartApp();
        }
    };

    @Override
    protected void onResume() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Util.track(adTrackId);
                return null;
            }
        }.execute();
        super.onResume();
        // Only the first resume after creation takes the else branch, so returning from the
        // background checks the server, while the first appearance starts polling.
        if( m_bHomeKeyDown == true )
            procRequestForCheckServerStatus();
        else {
            ClaPollingManager.getInstance().init(this);
            ClaPollingManager.getInstance().setOnNewMessageListener(this);
        }

        m_bHomeKeyDown = true;
    }

    @Override
    public void onParseResponse(String responseString) {

        String w_strResponseHeader = ServerResponse.parseResponseHearder(responseString);

        // An empty header is treated as a connection failure; this dialog has no dismiss listener,
        // so the app is not restarted. Headers other than "044" are ignored.
        if( TextUtils.equals(w_strResponseHeader, "") ) {
            MessageDialog dlgMessage = new MessageDialog(this, getResources().getString(R.string.MESSAGE_ERROR_SERVER_CONNECTION), getResources().getString(R.string.MESSAGE_TITLE_ERROR));
            dlgMessage.show();

        }
        else if( TextUtils.equals(w_strResponseHeader, "044") ) {
            procParseCheckServerStatus(responseString);
        }
    }

    @Override
    public void onNewMessage(String type, String subject, String content, String info, String userId) {
        // findViewById returns null if the layout lacks this view, and in that case incoming
        // messages are dropped.
        if(m_viewNotification != null) {
            m_viewNotification.setContent(content);
            m_viewNotification.setSubject(subject);
            m_viewNotification.notifyMessage();
        }
    }
}
