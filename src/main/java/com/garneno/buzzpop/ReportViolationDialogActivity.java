/*
 * Shows a bottom-anchored, dialog-style screen with two full-width buttons: one reports the video
 * whose id came in the launching intent through SNSManager, the other closes the screen. While it
 * is open, it registers itself with ClaPollingManager so that polled messages appear in its
 * NotificationView. The m_bHomeKeyDown flag is false after onCreate and set true at the end of
 * each onResume, so the first resume starts polling and every later resume asks the server for its
 * status. A failed status reply shows an error dialog; dismissing it finishes all activities and
 * reopens HomeActivity.
 */
package com.garneno.buzzpop;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garneno.buzzpop.common.AppActivityManager;
import com.garneno.buzzpop.common.ClaPollingManager;
import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.MessageDialog;
import com.garneno.buzzpop.common.ServerResponse;
import com.garneno.buzzpop.customize.NotificationView;
import com.garneno.buzzpop.http.HttpRequestConnection;
import com.garneno.buzzpop.listener.OnNewMessageListener;
import com.garneno.buzzpop.listener.OnParseResponseListener;
import com.garneno.buzzpop.sns.SNSManager;

public class ReportViolationDialogActivity  extends BuzzPopActivityBase implements OnParseResponseListener, OnNewMessageListener{
    
    /**
     * False from procInitial until the first onResume finishes, and true after that. onResume
     * reads it to choose between starting polling and checking server status.
     */
    private boolean m_bHomeKeyDown;
    /**
     * Id of the video to report, taken from the launching intent.
     */
    private String  m_strVideoHid; 
    
    private Button m_btnReportViolation;
    private Button m_btnCancel;
    
    private Uri m_uriPhotoCapture;
    private NotificationView m_viewNotification;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Color 0 is fully transparent, so the window paints no background of its own behind the
        // layout.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        this.getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Anchors the window to the bottom edge of the screen, where the buttons appear.
        this.getWindow().setGravity(Gravity.BOTTOM);
        setContentView(R.layout.activity_report_violation_dlg); 
        m_viewNotification = (NotificationView) findViewById(R.id.view_notification);
        
        // Registered here before the first onResume, which registers this screen again after
        // calling init.
        ClaPollingManager.getInstance().setOnNewMessageListener(this);
        
        procInitial();
    }
    
    private void procInitial()
    {
        m_bHomeKeyDown = false; 
        m_strVideoHid  = "";
        
        Intent prev_intent = getIntent();
        // Replaces the "" set above; it is null when the caller passed no "video_hid" extra, and
        // that value goes into the report mail as is.
        m_strVideoHid = prev_intent.getStringExtra("video_hid"); 
        
        m_btnReportViolation = (Button) findViewById(R.id.btn_reportviolationdlg_report_violation);
        m_btnCancel = (Button) findViewById(R.id.btn_reportviolationdlg_cancel);
        
        // One LayoutParams object is read from the report button and set on both buttons, so the
        // two share the same instance and size. The height is a whole-number eleventh of
        // Constant.SCREENHEIGHT (1920 / 11 = 174) and the width is the full Constant.SCREENWIDTH.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) m_btnReportViolation.getLayoutParams();
        params.height = Constant.SCREENHEIGHT / 11;
        params.width = Constant.SCREENWIDTH;
        m_btnReportViolation.setLayoutParams(params);
        m_btnCancel.setLayoutParams(params);
    } 
     
    private void goToPreviousPage() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    public void onClick(View v)
    {
        // Dispatches on the clicked view's id; any other id does nothing.
        switch(v.getId())
        {
        case R.id.btn_reportviolationdlg_report_violation:
            // Passes this activity and the stored id to SNSManager; the screen stays open
            // afterwards.
            SNSManager.getInstance().reportVideoViolation(this, m_strVideoHid);
            break;
        case R.id.btn_reportviolationdlg_cancel:
            goToPreviousPage();
            break;
        }
        
    }
    
    @Override
    public void onBackPressed() {
        // Closes through the same path as the cancel button, then lets the default back handling
        // run.
        goToPreviousPage();
        super.onBackPressed();
    }
    //=========================================================================//
    //                          Request for server                             //
    //=========================================================================//
    private void procRequestForCheckServerStatus()
    {
        // The status request is sent only when init, given this activity as both context and
        // response listener, returns true. The reply comes back through onParseResponse.
        if(HttpRequestConnection.getInstance().init(this, this))
        {
            HttpRequestConnection.getInstance().requestForCheckServerStatus();    
        }
    }
    
    /**
     * Attached only to the server-check error dialog in onParseResponse, so however that dialog is
     * dismissed, the app restarts.
     */
    private OnDismissListener m_lsDissmisServerCheckDlg = new OnDismissListener (){
        @Override
        public void onDismiss(DialogInterface dialog) {
            restartApp();
        }
    };
    
    private void restartApp()
    {
        // Asks AppActivityManager to finish all activities, then opens HomeActivity and finishes
        // this one too.
        AppActivityManager.getInstance().finishAllActivity();
        Intent intent = new Intent (this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A true flag means this is not the first resume, for example when the user comes back
        // after leaving the app, so the server status is checked. The first resume instead
        // initializes polling and registers this screen as its listener.
        if(m_bHomeKeyDown)
        {
            procRequestForCheckServerStatus();
        }else{
            ClaPollingManager.getInstance().init(this); 
            ClaPollingManager.getInstance().setOnNewMessageListener(this);
        }
        // Set after either branch, so only the first resume takes the polling path.
        m_bHomeKeyDown = true;
    }
    
    @Override
    public void onParseResponse(String responseString) {
        // An empty header counts as a connection failure and the header "044" marks the
        // status-check reply; any other header is ignored here.
        String w_strResponseHeader = ServerResponse.parseResponseHearder(responseString);
        
        if(TextUtils.equals(w_strResponseHeader, ""))
        {
            MessageDialog dlgMessage = new MessageDialog(this, getResources().getString(R.string.MESSAGE_ERROR_SERVER_CONNECTION), getResources().getString(R.string.MESSAGE_TITLE_ERROR));
            dlgMessage.show();
            
        }else if(TextUtils.equals(w_strResponseHeader, "044")){
            
            // The reply is accepted only when its result code is 0 and it splits on tabs into
            // exactly 7 fields. For example, code 0 with 6 fields still shows the error dialog,
            // with the message text chosen from the code.
            int result = ServerResponse.parseResponseHearder(responseString, "044");
            String [] componentArray = responseString.split("\t");
            if(result != 0 || componentArray.length != 7)
            {
                final MessageDialog w_dlgServerCheck = new MessageDialog (this, ServerResponse.getErrorString(this, result), getResources().getString(R.string.MESSAGE_TITLE_ERROR));
                w_dlgServerCheck.show();
                // Dismissing this dialog runs m_lsDissmisServerCheckDlg, which restarts the app.
                w_dlgServerCheck.setOnDismissListener(m_lsDissmisServerCheckDlg);
            }
        } 
    }
    //=========================================================================//
    //===========  New Message for new Notification during polling  ===========//
    @Override
    public void onNewMessage(String type, String subject, String content, String info, String userId) {
        // Messages are dropped when the layout gave no NotificationView. Otherwise the content and
        // subject are set before notifyMessage shows them.
        if(m_viewNotification != null){
            
            m_viewNotification.setContent(content);
            m_viewNotification.setSubject(subject);
            m_viewNotification.notifyMessage();
        } 
    }
}
