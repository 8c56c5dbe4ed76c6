/*
 * Lets the user take an avatar photo with the camera or pick one from the gallery, crops it square
 * at 200 by 200, and returns the crop's file path to the caller. The camera path writes straight
 * into a new temp file, while the album path copies the picked image into one. Both then hand that
 * URI to the crop activity, which writes its output back over the same file. m_uriPhotoCapture
 * carries the file between these steps, and result code 503 with the "capture_image_path" extra
 * delivers it. m_bHomeKeyDown is cleared before each outside activity, so returning from it starts
 * polling instead of the server status check that later resumes run.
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

public class SelectAvatarCaptureMode extends BuzzPopActivityBase implements OnParseResponseListener, OnNewMessageListener{
    /**
     * Request codes for the three outside activities; onActivityResult branches on them.
     */
    private final static int PHOTO_FROM_ALBUM_CODE = 406;
    private final static int PHOTO_FROM_CAMERA_CODE = 407;
    private final static int PHOTO_CROP_PHOTO_CODE = 408;
    
    /**
     * Set false by procInitial and right after each startActivityForResult, and true at the end of
     * each onResume. A true value at resume time triggers the server status check.
     */
    private boolean m_bHomeKeyDown;
    private Button m_btnCamera;
    private Button m_btnAlbum;
    private Button m_btnCancel;
    
    /**
     * Temp file URI shared by the camera, album-copy and crop steps; the final path is read from
     * it once cropping ends.
     */
    private Uri m_uriPhotoCapture;
    private NotificationView m_viewNotification;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // OR-ing the flag with itself gives the same single keep-screen-on flag, used here as both
        // value and mask.
        this.getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON | LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON | LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().setGravity(Gravity.BOTTOM);
        setContentView(R.layout.activity_selectavatarcapturemode); 
        m_viewNotification = (NotificationView) findViewById(R.id.view_notification);
        
        // Set here before the first onResume, which sets it again after initializing polling.
        ClaPollingManager.getInstance().setOnNewMessageListener(this);
        
        procInitial();
    }
    
    private void procInitial()
    {
        m_bHomeKeyDown = false;
        
        m_btnCamera = (Button) findViewById(R.id.btn_selavatarmode_camera);
        m_btnAlbum = (Button) findViewById(R.id.btn_selavatarmode_album);
        m_btnCancel = (Button) findViewById(R.id.btn_selavatarmode_cancel);
        
        // One LayoutParams instance is set on all three buttons, so they share it and get the same
        // size. The height is a whole-number eleventh of Constant.SCREENHEIGHT (1920 / 11 = 174)
        // and the width is the full Constant.SCREENWIDTH.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) m_btnCamera.getLayoutParams();
        params.height = Constant.SCREENHEIGHT / 11;
        params.width = Constant.SCREENWIDTH;
        m_btnCamera.setLayoutParams(params);
        m_btnAlbum.setLayoutParams(params);
        m_btnCancel.setLayoutParams(params);
    }
    
    private void doTakeAlbumAction() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Asks for a pick from the image directory; the chosen item's URI comes back through
        // data.getData().
        intent.setType("vnd.android.cursor.dir/image");
        startActivityForResult(intent, PHOTO_FROM_ALBUM_CODE);
        // Cleared after launching, because onActivityResult and then onResume run on return. With
        // the flag false, that resume takes the polling path instead of checking the server.
        m_bHomeKeyDown = false;
    }
    
    private void doTakeCameraAction() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        
        // With EXTRA_OUTPUT set, the camera app writes the full photo to this file instead of
        // returning a thumbnail.
        m_uriPhotoCapture = createSaveCropFile();           
        intent.putExtra(MediaStore.EXTRA_OUTPUT, m_uriPhotoCapture);
        
        startActivityForResult(intent, PHOTO_FROM_CAMERA_CODE);
        m_bHomeKeyDown = false; 
    }
     
    private Uri createSaveCropFile() {
        // The name comes from the current time in milliseconds: 12345 gives "tmp_12345.jpg" in the
        // external storage root. Two calls in the same millisecond would get the same name.
        String url = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
        // Uri.fromFile gives a file URI whose getPath() is the plain file path used for copying
        // and for the result.
        Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), url));
        return uri;
    }
    
    private void goToPreviousPage() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK closes this screen without setting a result here; this
        // includes backing out of the picker, the camera or the crop.
        if (resultCode != Activity.RESULT_OK) {
            finish();
        } else {
            switch (requestCode) {
            case PHOTO_FROM_ALBUM_CODE:
                // The picked content URI is resolved to a file path. That file is then copied into
                // a new temp file, so the crop writes over the copy and not over the original.
                m_uriPhotoCapture = data.getData();
                File original_file = getImageFile(m_uriPhotoCapture);
                m_uriPhotoCapture = createSaveCropFile();
                File copy_file = new File(m_uriPhotoCapture.getPath());
                Util.copy(original_file, copy_file);
            // The album case has no break and falls into this one, so both sources reach the crop
            // with m_uriPhotoCapture pointing at the temp file.
            case PHOTO_FROM_CAMERA_CODE:
                Intent intentCrop = new Intent("com.android.camera.action.CROP");
                
                intentCrop.setDataAndType(m_uriPhotoCapture, "image/*");
                // Requests a 200 by 200, 1:1, scaled output written to the same temp file; because
                // return-data is false, no bitmap comes back in the intent.
                intentCrop.putExtra("outputX", 200);
                intentCrop.putExtra("outputY", 200);
                intentCrop.putExtra("aspectX", 1);
                intentCrop.putExtra("aspectY", 1);
                intentCrop.putExtra("scale", true);
                intentCrop.putExtra("return-data", false);
                intentCrop.putExtra(MediaStore.EXTRA_OUTPUT, m_uriPhotoCapture);
                startActivityForResult(intentCrop, PHOTO_CROP_PHOTO_CODE);
                // Cleared again so that returning from the crop also skips the server check.
                m_bHomeKeyDown = false; 
                break;
            case PHOTO_CROP_PHOTO_CODE:
                // The path comes from the temp file URI set before cropping, not from the crop's
                // result intent.
                String full_path = m_uriPhotoCapture.getPath();
                if(full_path != null)
                {
                    // The extra is added to the intent that started this activity, and that intent
                    // is returned with code 503. When the path is null, no result is set, but the
                    // screen still finishes.
                    Intent intent = this.getIntent().putExtra("capture_image_path", full_path); //pass result to last activity
                    setResult(503, intent);           
                }
                finish();
            }
        }
    }
   
    /**
     * Looks up the MediaStore DATA column for the given URI. A null URI queries every external
     * image, and the descending date-modified order puts the most recently modified one first.
     * Returns the first row's path as a File, or null when the query gives no cursor or no rows.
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
            // getColumnIndexOrThrow throws if the cursor lacks the DATA column.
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
        // Dispatches on the clicked view's id; other ids do nothing.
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
        // The request is sent only when init, given this activity as both context and response
        // listener, returns true. The reply arrives in onParseResponse.
        if(HttpRequestConnection.getInstance().init(this, this))
        {
            HttpRequestConnection.getInstance().requestForCheckServerStatus();    
        }
    }
    
    /**
     * Used only by the server-check error dialog, so any dismissal of that dialog restarts the
     * app.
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
        // this screen as well.
        AppActivityManager.getInstance().finishAllActivity();
        Intent intent = new Intent (this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A true flag means a later resume that did not follow one of this screen's own outside
        // activities, so the server status is checked. Otherwise polling is initialized and this
        // screen becomes its listener.
        if(m_bHomeKeyDown)
        {
            procRequestForCheckServerStatus();
        }else{
            ClaPollingManager.getInstance().init(this); 
            ClaPollingManager.getInstance().setOnNewMessageListener(this);
        }
        // Set after either branch, so the next resume checks the server unless an outside activity
        // clears the flag first.
        m_bHomeKeyDown = true;
    }
    
    @Override
    public void onParseResponse(String responseString) {
        // An empty header counts as a connection failure and "044" marks the status-check reply;
        // other headers are ignored.
        String w_strResponseHeader = ServerResponse.parseResponseHearder(responseString);
        
        if(TextUtils.equals(w_strResponseHeader, ""))
        {
            MessageDialog dlgMessage = new MessageDialog(this, getResources().getString(R.string.MESSAGE_ERROR_SERVER_CONNECTION), getResources().getString(R.string.MESSAGE_TITLE_ERROR));
            dlgMessage.show();
            
        }else if(TextUtils.equals(w_strResponseHeader, "044")){
            
            // The reply passes only with result code 0 and exactly 7 tab-separated fields. For
            // example, code 0 with 8 fields still shows the error, worded from the code.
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
        // Messages are dropped when no NotificationView was found. Otherwise the subject and
        // content are set before notifyMessage shows them.
        if(m_viewNotification != null){
            
            m_viewNotification.setContent(content);
            m_viewNotification.setSubject(subject);
            m_viewNotification.notifyMessage();
        } 
    }
}
