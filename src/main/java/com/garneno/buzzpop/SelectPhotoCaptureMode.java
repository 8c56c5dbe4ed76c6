/*
 * Lets the user take a photo with the camera or pick one from the gallery, crops it square at 480
 * by 480, and returns the crop's file path to the caller. It reuses the
 * activity_selectavatarcapturemode layout and its button ids. The camera writes into a new temp
 * file and the album path copies the picked image into one; both then pass that URI to the crop
 * activity, which overwrites the same file. m_uriPhotoCapture links these steps, and code 503 with
 * the "capture_image_path" extra returns the path. m_bHomeKeyDown, cleared before each outside
 * activity, decides whether a resume starts polling or checks server status.
 */
package com.garneno.buzzpop;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.customize.NotificationView;
import com.garneno.buzzpop.http.HttpRequestConnection;
import com.garneno.buzzpop.listener.OnNewMessageListener;
import com.garneno.buzzpop.listener.OnParseResponseListener;

import java.io.File;

public class SelectPhotoCaptureMode extends BuzzPopActivityBase implements OnParseResponseListener, OnNewMessageListener{
    /**
     * Request codes for the picker, camera and crop activities, matched in onActivityResult.
     */
    private final static int PHOTO_FROM_ALBUM_CODE      = 406;
    private final static int PHOTO_FROM_CAMERA_CODE     = 407;
    private final static int PHOTO_CROP_PHOTO_CODE      = 408;
    
    /**
     * False after procInitial and after each outside activity is launched, and true at the end of
     * each onResume. It is read at resume time to choose between polling setup and the server
     * check.
     */
    private boolean m_bHomeKeyDown;
    private Button m_btnCamera;
    private Button m_btnAlbum;
    private Button m_btnCancel;
    
    /**
     * Temp file URI that the camera, the album copy and the crop all work on; the returned path is
     * taken from it.
     */
    private Uri m_uriPhotoCapture;
    private NotificationView m_viewNotification;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // The flag OR-ed with itself is still the single keep-screen-on flag, passed as both value
        // and mask.
        this.getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON | LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON | LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().setGravity(Gravity.BOTTOM);
        setContentView(R.layout.activity_selectavatarcapturemode); 
        m_viewNotification = (NotificationView) findViewById(R.id.view_notification);
        
        // Registered before the first onResume, which registers this screen again after polling
        // init.
        ClaPollingManager.getInstance().setOnNewMessageListener(this);
        
        procInitial();
    }
    
    private void procInitial()
    {
        m_bHomeKeyDown = false;
        
        m_btnCamera = (Button) findViewById(R.id.btn_selavatarmode_camera);
        m_btnAlbum = (Button) findViewById(R.id.btn_selavatarmode_album);
        m_btnCancel = (Button) findViewById(R.id.btn_selavatarmode_cancel);
        
        // The three buttons share one LayoutParams object, so all get the same size. The height is
        // Constant.SCREENHEIGHT / 11 in integer math (1280 / 11 = 116) and the width is
        // Constant.SCREENWIDTH.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) m_btnCamera.getLayoutParams();
        params.height = Constant.SCREENHEIGHT / 11;
        params.width = Constant.SCREENWIDTH;
        m_btnCamera.setLayoutParams(params);
        m_btnAlbum.setLayoutParams(params);
        m_btnCancel.setLayoutParams(params);
    }
    
    private void doTakeAlbumAction() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Picks from the image directory; the selected item's URI returns in data.getData().
        intent.setType("vnd.android.cursor.dir/image");
        startActivityForResult(intent, PHOTO_FROM_ALBUM_CODE);
        // Cleared after launching; on return, onActivityResult then onResume run, and a false flag
        // sends that resume down the polling path rather than the server check.
        m_bHomeKeyDown = false;
    }
    
    private void doTakeCameraAction() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        
        // EXTRA_OUTPUT makes the camera app save the full-size photo into this file.
        m_uriPhotoCapture = createSaveCropFile();           
        intent.putExtra(MediaStore.EXTRA_OUTPUT, m_uriPhotoCapture);
        
        startActivityForResult(intent, PHOTO_FROM_CAMERA_CODE);
        m_bHomeKeyDown = false; 
    }
     
    private Uri createSaveCropFile() {
        // The name comes from the current millisecond time, so 12345 gives "tmp_12345.jpg" in the
        // external storage root. Calls within the same millisecond produce the same name.
        String url = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
        // A file URI, so getPath() later yields the plain file path.
        Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), url));
        return uri;
    }
    
    private void goToPreviousPage() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result, such as cancelling the picker, camera or crop, finishes this screen
        // without setting a result here.
        if (resultCode != Activity.RESULT_OK) {
            finish();
        } else {
            switch (requestCode) {
            case PHOTO_FROM_ALBUM_CODE:
                // Resolves the picked content URI to a file and copies it into a fresh temp file,
                // so cropping overwrites the copy and never the source image.
                m_uriPhotoCapture = data.getData();
                File original_file = getImageFile(m_uriPhotoCapture);

                m_uriPhotoCapture = createSaveCropFile();
                File copy_file = new File(m_uriPhotoCapture.getPath());
                Util.copy(original_file, copy_file);
            // With no break above, the album case falls into this one, so both sources crop the
            // temp file now held in m_uriPhotoCapture.
            case PHOTO_FROM_CAMERA_CODE:
                Intent intentCrop = new Intent("com.android.camera.action.CROP");
                
                intentCrop.setDataAndType(m_uriPhotoCapture, "image/*");
                // Requests a 480 by 480, 1:1, scaled crop saved into the same temp file; with
                // return-data false, no bitmap comes back in the intent.
                intentCrop.putExtra("outputX", 480);
                intentCrop.putExtra("outputY", 480);
                intentCrop.putExtra("aspectX", 1);
                intentCrop.putExtra("aspectY", 1);
                intentCrop.putExtra("scale", true);
                intentCrop.putExtra("return-data", false);
                intentCrop.putExtra(MediaStore.EXTRA_OUTPUT, m_uriPhotoCapture);
                startActivityForResult(intentCrop, PHOTO_CROP_PHOTO_CODE);
                // Cleared so the resume after the crop returns also skips the server check.
                m_bHomeKeyDown = false; 
                break;
            case PHOTO_CROP_PHOTO_CODE:
                // Read from the temp file URI, not from the crop's result intent.
                String full_path = m_uriPhotoCapture.getPath();
                if(full_path != null)
                {
                    // Adds the path to this activity's own starting intent and returns that intent
                    // with code 503. A null path sets no result, but the screen still finishes.
                    Intent intent = this.getIntent().putExtra("capture_image_path", full_path); //pass result to last activity
                    setResult(503, intent);           
                }
                finish();
            }
        }
    }
    
    /**
     * Looks up the MediaStore DATA column for the URI. A null URI queries all external images,
     * newest modification first. Returns the first row's path as a File, or null when the cursor
     * is null or empty.
     */
    private File getImageFile(Uri uri) {
        File file = null;
        String[] projection = { MediaStore.Images.Media.DATA };

        Uri uri1;
        
        if (uri == null)
        {
            uri1 = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        else
        {
            uri1 = uri;
        }
        
        Cursor mCursor = getContentResolver().query(uri1, projection, null, null,
               MediaStore.Images.Media.DATE_MODIFIED + " desc");


        if(mCursor != null && mCursor.getCount() >= 1) { 
            // getColumnIndexOrThrow throws if DATA is absent from the cursor.
            int column_index=mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            mCursor.moveToFirst();

            String path =mCursor.getString(column_index);

            if(mCursor != null) {
                mCursor.close(); 
            }

            file = new File(path);
        }

        return file;

    }
    
    public void onClick(View v)
    {
        // Dispatches on the clicked view's id; unmatched ids are ignored.
        switch(v.getId())
        {
        case R.id.btn_selavatarmode_camera:
            doTakeCameraAction();
            break;
        case R.id.btn_selavatarmode_album:
            doTakeAlbumAction();
            break;
        case R.id.btn_selavatarmode_cancel:
            goToPreviousPage();
            break;
        }
        
    }
    
    @Override
    public void onBackPressed() {
        // Uses the cancel path, then the default back handling.
        goToPreviousPage();
        super.onBackPressed();
    } 
    //=========================================================================//
    //                          Request for server                             //
    //=========================================================================//
    private void procRequestForCheckServerStatus()
    {
        // The status request goes out only when init, with this activity as context and response
        // listener, returns true; the answer arrives in onParseResponse.
        if(HttpRequestConnection.getInstance().init(this, this))
        {
            HttpRequestConnection.getInstance().requestForCheckServerStatus();    
        }
    }
    
    /**
     * Only the server-check error dialog uses this listener, so closing that dialog in any way
     * restarts the app.
     */
    private OnDismissListener m_lsDissmisServerCheckDlg = new OnDismissListener (){
        @Override
        public void onDismiss(DialogInterface dialog) {
            restartApp();
        }
    };
    
    private void restartApp()
    {
        // Asks AppActivityManager to finish all activities, then starts HomeActivity and finishes
        // this screen too.
        AppActivityManager.getInstance().finishAllActivity();
        Intent intent = new Intent (this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // True means a later resume not preceded by one of this screen's own outside activities,
        // so the server status is checked. False initializes polling and registers this screen as
        // its listener.
        if(m_bHomeKeyDown)
        {
            procRequestForCheckServerStatus();
        }else{
            ClaPollingManager.getInstance().init(this); 
            ClaPollingManager.getInstance().setOnNewMessageListener(this);
        }
        // Set after either branch, so the next plain resume checks the server.
        m_bHomeKeyDown = true;
    }
    
    @Override
    public void onParseResponse(String responseString) {
        // An empty header is shown as a connection error and "044" marks the status reply; any
        // other header is ignored.
        String w_strResponseHeader = ServerResponse.parseResponseHearder(responseString);
        
        if(TextUtils.equals(w_strResponseHeader, ""))
        {
            MessageDialog dlgMessage = new MessageDialog(this, getResources().getString(R.string.MESSAGE_ERROR_SERVER_CONNECTION), getResources().getString(R.string.MESSAGE_TITLE_ERROR));
            dlgMessage.show();
            
        }else if(TextUtils.equals(w_strResponseHeader, "044")){
            
            // Only result code 0 together with exactly 7 tab-separated fields passes. For example,
            // code 0 with 5 fields still shows the error, whose text comes from the code.
            int result = ServerResponse.parseResponseHearder(responseString, "044");
            String [] componentArray = responseString.split("\t");
            if(result != 0 || componentArray.length != 7)
            {
                final MessageDialog w_dlgServerCheck = new MessageDialog (this, ServerResponse.getErrorString(this, result), getResources().getString(R.string.MESSAGE_TITLE_ERROR));
                w_dlgServerCheck.show();
                w_dlgServerCheck.setOnDismissListener(m_lsDissmisServerCheckDlg);
            }
        } 
    }  
    //=========================================================================//
    //===========  New Message for new Notification during polling  ===========//
    @Override
    public void onNewMessage(String type, String subject, String content, String info, String userId) {
        // Drops the message when no NotificationView exists; otherwise it sets the subject and
        // content, then calls notifyMessage.
        if(m_viewNotification != null){
            
            m_viewNotification.setContent(content);
            m_viewNotification.setSubject(subject);
            m_viewNotification.notifyMessage();
        } 
    }
}
