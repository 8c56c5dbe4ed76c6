/*
 * Splash screen that prepares shared app state before opening HomeActivity. onCreate stores the
 * display metrics in static Constant fields, then checks that external storage is mounted; if it
 * is not, only a message dialog is shown. If it is, procInitial fills DeviceInfo and AppData,
 * creates the storage directories, starts a worker thread that checks the camera and copies
 * bundled assets, and schedules a delayed message. The thread and the timer are independent:
 * HomeActivity opens after FINAL_SPLASH_TIME milliseconds whether or not the copy has finished.
 */
package com.garneno.buzzpop;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;

import com.torvemex.buzzpop.videoprocess.VideoParam;
import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.dataclass.AppData;
import com.garneno.buzzpop.dataclass.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.Random;

public class IntroActivity extends BuzzPopActivityBase {

    /**
     * Delay in milliseconds between procInitial and the switch to the home screen.
     */
    private final int FINAL_SPLASH_TIME = 2000;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * handleMessage runs there; any message, whatever its what value, leads to the home screen.
     */
    Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            procGotoTheHome();
        }
    };

    /**
     * Runs on the worker thread started in procInitial and is never joined, so it may still be
     * copying after this activity has finished.
     */
    Runnable m_runnable = new Runnable() {
        @Override
        public void run() {
            VideoParam.checkCamera();
            copyAssetResource();
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        // Runs before the storage check, so the screen size fields are set even when the
        // no-storage dialog is shown.
        procGetScreenInfo();

        // Without mounted external storage, nothing else is initialized and the handler never
        // fires. The activity stays on the dialog.
        if ( !existExternalCard() ) {
            alertNoFindSDCard();
        } else {
            procInitial();
        }
    }

    /**
     * Initialize the components and variables
     */

    private void procInitial() {
        procGetDeviceInfo();

        // Directories are created before the copy thread starts, so copyAssetFiles always has its
        // destination folders in place.
        procCreateDirectories();
        procGetAppVersion();
        new Thread(m_runnable).start();
        // Message 0 is posted 2000 ms after the thread starts; it does not wait for the copy to
        // finish.
        m_handler.sendEmptyMessageDelayed(0, FINAL_SPLASH_TIME);
    }

    private void procGetAppVersion() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            AppData.getInstance().version = pi.versionName;
        } catch (Exception e) {

        }
    }

    private void procGetDeviceInfo() {
        // Device identity is stored in the DeviceInfo singleton for later use; on failure getUUID
        // leaves it as an empty string.
        DeviceInfo.getInstance().uuid = getUUID();
        DeviceInfo.getInstance().device_model = Build.MODEL;
    }

    /**
     * Gets the screen information
     */
    private void procGetScreenInfo() {
        Constant.SCREENWIDTH = getResources().getDisplayMetrics().widthPixels;
        Constant.SCREENHEIGHT = getResources().getDisplayMetrics().heightPixels;
        Constant.SCREENDENSITYDPI = getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Builds the id as "<Build.SERIAL>:<ANDROID_ID>". If an exception is thrown, it is printed and
     * "" is returned.
     */
    private String getUUID() {
        String w_strUUID = "";
        try {
            w_strUUID = Build.SERIAL + ":" + Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return w_strUUID;
    }
    private String createRandomIntString() {
        String w_strRnd = "";
        try {
            Random rdm = new Random(System.currentTimeMillis());
            w_strRnd = "" + (Math.abs(rdm.nextInt()) % 1000000);
        } catch (Exception e) {
            w_strRnd = "" + (System.currentTimeMillis()%1000000);
        }
        return w_strRnd;
    }
    private String getMD5String(final String s) {
        Formatter formatter = new Formatter();

        try {
            final String MD5 = "SHA-1";
            // Create SHA-1 hash
            MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            for (byte b : messageDigest) {
                formatter.format("%02x", b);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return formatter.toString();
    }
    /**
     * Creates the default directory
     */
    private void procCreateDirectories(){
        Util.createDirectory(Constant.FILE_OUTPUT_DIRECTORY);
        Util.createDirectory(Constant.FILE_DOWNLOAD_PHOTO_DIRECTORY);
        Util.createDirectory(Constant.FILE_DOWNLOAD_VIDEO_DIRECTORY);
        Util.createDirectory(Constant.FILE_AVATAR_IMAGE_DIRECTORY);
        Util.createDirectory(Constant.FILE_AVATAR_TEMP_DIRECTORY);
        Util.createDirectory(Constant.FILE_TEMP_DIRECTORY);

        Util.createDirectory(Constant.FILE_UPLOAD_DIRECTORY_ROOT);
        Util.createDirectory(Constant.FILE_UPLOAD_DIRECTORY_VIDEO);
        Util.createDirectory(Constant.FILE_UPLOAD_DIRECTORY_THUMB_IMAGE);
        Util.createDirectory(Constant.FILE_BGM_SOUND_DIRECTORY);
        Util.createDirectory(Constant.FILE_ALARM_SOUND_DIRECTORY);
        Util.createDirectory(Constant.FILE_EFFECT_DEFAULT_DIRECTORY);
        Util.createDirectory(Constant.FILE_FILTER_DEFAULT_DIRECTORY);
        Util.createDirectory(Constant.FILE_PHOTO_TEMP_DIRECTORY);
        Util.createDirectory(Constant.EFFECT_DEFAULT_THUMB_DIRECTORY);
    }

    /**
     * Copies each asset folder in turn and returns the elapsed milliseconds. An IOException in one
     * folder ends the whole batch, so a failure in "filter" also skips "effect" and
     * "default_effect_thumbs".
     */
    private long copyAssetResource() {
        final long tmStart = SystemClock.elapsedRealtime();
        try {
            copyAssetFiles("bgm", Constant.FILE_BGM_SOUND_DIRECTORY );
            copyAssetFiles("alarm", Constant.FILE_ALARM_SOUND_DIRECTORY );
            copyAssetFiles("filter", Constant.FILE_FILTER_DEFAULT_DIRECTORY );
            copyAssetFiles("effect", Constant.FILE_EFFECT_DEFAULT_DIRECTORY );
            copyAssetFiles("default_effect_thumbs", Constant.EFFECT_DEFAULT_THUMB_DIRECTORY );
        } catch (IOException e) {
            e.printStackTrace();
        }
        final long tmEnd = SystemClock.elapsedRealtime();
        return tmEnd - tmStart;
    }

    /**
     * Copies only the top-level entries named by AssetManager.list, without recursion. A file
     * already at the destination is kept, except a name containing "SendMessage.mp3", which is
     * deleted and copied again on every run. Example: for "bgm" with entries a.mp3 and
     * SendMessage.mp3, where both already exist, only SendMessage.mp3 is rewritten.
     */
    private void copyAssetFiles(String srcFolder, String dstFolder ) throws IOException {
        String[] w_arrAssetFiles = getAssets().list( srcFolder );
        for ( int i=0; i<w_arrAssetFiles.length; i++ ) {
            File dstFile = new File(dstFolder+File.separator+w_arrAssetFiles[i]);
            if ( !dstFile.exists() ){
                InputStream ins = (InputStream)getAssets().open( srcFolder + File.separator + w_arrAssetFiles[i] );
                Util.copy( ins, dstFile );
            } else {
                if(w_arrAssetFiles[i].contains("SendMessage.mp3")) {
                    dstFile.delete();
                    InputStream ins = (InputStream)getAssets().open( srcFolder + File.separator + w_arrAssetFiles[i] );
                    Util.copy( ins, dstFile );
                }
            }
        }
    }

    /**
     * Alert that there is no external card
     */
    private void alertNoFindSDCard(){
        showMsgDialog( getResources().getString( R.string.MESSAGE_COMMON_NOFINDSDCARD ), null );
    }


    /**
     * Go to the home screen
     */
    private void procGotoTheHome() {
        // finish removes the splash from the back stack, so Back on the home screen does not
        // return here.
        Intent intent = new Intent( this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Check if the external card exist
     * @return - Returns true if the card is exist
     */
    private boolean existExternalCard() {
        // True only for the MEDIA_MOUNTED state; a read-only mount reports MEDIA_MOUNTED_READ_ONLY
        // and counts as no card.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
}
