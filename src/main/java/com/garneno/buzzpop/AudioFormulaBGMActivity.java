/*
 * Lets the user pick a background music track from a list, previews it on a looping MediaPlayer,
 * and on confirmation merges that track into the filtered movie. The merge runs on a worker thread
 * that writes to a temp movie path and then signals m_handlerDisplayThumbanil, which swaps the
 * temp file over the filtered movie and returns the chosen path and index to the caller. The
 * current index, the selected path and the check array are shared by the list click, preview and
 * confirm steps, so a selection must be made before confirming. Each resume after the first also
 * asks the server for its status and restarts the app if the check fails.
 */
package com.garneno.buzzpop;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvemex.buzzpop.videoprocess.VideoEncoder;
import com.garneno.buzzpop.adapter.FormulaBgmAdapter;
import com.garneno.buzzpop.common.AppActivityManager;
import com.garneno.buzzpop.common.ClaPollingManager;
import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.MessageDialog;
import com.garneno.buzzpop.common.ServerResponse;
import com.garneno.buzzpop.common.SharedPreferencesMgr;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.customize.NotificationView;
import com.garneno.buzzpop.http.HttpRequestConnection;
import com.garneno.buzzpop.listener.OnNewMessageListener;
import com.garneno.buzzpop.listener.OnParseResponseListener;

import java.io.File;

public class AudioFormulaBGMActivity extends BuzzPopActivityBase implements
        OnParseResponseListener, OnNewMessageListener, View.OnClickListener {

    // widget variables
    private ImageView m_ivBack;
    private ImageView m_ivDecision;
    private TextView m_tvTitle;
    private ListView m_lvBgms;

    // general variables
    private boolean[] m_arrCheck;
    /**
     * Each name is the base name of an ".mp3" file under the BGM sound directory; index i here
     * matches row i in the list and slot i in m_arrCheck.
     */
    private String[] m_arrNames;
    /**
     * Index of the current selection, restored from the "BGM_INDEX" preference (default 0) and
     * saved back on both the cancel and the confirm path.
     */
    private int m_iMusicNumber;
    private int m_iMergedNumber;
    /**
     * Full file path built from m_iMusicNumber in procSelectMusic; it is both the preview source
     * and the audio input to the merge.
     */
    private String m_strSelBgmPath;

    private SharedPreferencesMgr m_prefMgr;
    /**
     * One player is reused for every preview, so each new selection must stop and reset it before
     * loading a new source.
     */
    private MediaPlayer m_mediaPlayer;

    // adapters
    private FormulaBgmAdapter m_adFormulBgm;

    private NotificationView m_viewNotification;
    /**
     * Starts false, so the first onResume only sets up polling; every later resume runs the server
     * status check instead.
     */
    private boolean m_bHomeKeyDown;

    private AdapterView.OnItemClickListener m_listenerListItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            procSelectMusic(position);
        }
    };

    /**
     * Replace the filtered movie with the merged one and return the selected music.
     */
    Handler m_handlerDisplayThumbanil = new Handler() {
        // Runs on the main thread once the worker in MakeTmpMov has finished merging, so the file
        // swap, preference write and finish() all happen in UI order after the merge.
        @Override
        public void handleMessage(Message msg) {
            // Stop the music.
            procStopMusic();
            AddBGM();
            // Save the index of selected music.
            m_prefMgr.putIntData("BGM_INDEX", m_iMusicNumber);
            Intent data = new Intent();
            data.putExtra("bgm path", m_strSelBgmPath);
            data.putExtra("bgm_index", m_iMusicNumber);
            // The cancel path also uses 508 but sends no extras, so only a confirmed result
            // carries "bgm path" and "bgm_index".
            setResult(508, data);
            finish();
        }
    };

    private DialogInterface.OnDismissListener m_lsDissmisServerCheckDlg = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // A failed server check ends the whole task stack and starts again from HomeActivity.
            restartApp();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_formula_bgm);

        procInitialize();
    }

    /**
     * Initialize the operational environment.
     */
    private void procInitialize() {
        ClaPollingManager.getInstance().setOnNewMessageListener(this);
        procInitGeneralVariables();
        procInitWidgetVariables();
        procInitWidgets();
        procSetAdapter();
        // Must run after procSetAdapter, because it calls notifyDataSetChanged on m_adFormulBgm;
        // it also starts previewing the restored track as soon as the screen opens. The stored
        // index must lie within m_arrNames.
        procSelectMusic(m_iMusicNumber);
    }

    /**
     * Initialize general variables.
     */
    private void procInitGeneralVariables() {
        m_prefMgr = new SharedPreferencesMgr(this);
        m_iMusicNumber = m_prefMgr.getIntData("BGM_INDEX", 0);
        m_iMergedNumber = -1;
        m_arrNames = getResources().getStringArray(R.array.formulabgm_names);
        // The same array is handed to the adapter in procSetAdapter, and procSelectMusic updates
        // it in place, so the list's check marks follow the selection.
        m_arrCheck = new boolean[m_arrNames.length];
        m_viewNotification = (NotificationView) findViewById(R.id.view_notification);
        m_mediaPlayer = new MediaPlayer();
    }

    /**
     * Initialize widget variables.
     */
    private void procInitWidgetVariables() {
        m_ivBack = (ImageView) findViewById(R.id.iv_formula_bgm_back);
        m_ivDecision = (ImageView) findViewById(R.id.iv_formula_bgm_decision);
        m_tvTitle = (TextView) findViewById(R.id.tv_formula_bgm_title);
        m_lvBgms = (ListView) findViewById(R.id.lv_formula_bgm);
    }

    /**
     * Initialize widgets.
     */
    private void procInitWidgets() {
        m_ivBack.setOnTouchListener(Util.touchListener);
        m_ivDecision.setOnTouchListener(Util.touchListener);
        Util.setFontSize(m_tvTitle, 8);
        m_lvBgms.setOnItemClickListener(m_listenerListItemClick);
    }

    /**
     * Set adapters.
     */
    private void procSetAdapter() {
        m_adFormulBgm = new FormulaBgmAdapter(this, m_arrCheck);
        m_lvBgms.setAdapter(m_adFormulBgm);
    }

    /**
     * Press the button for going to previous activity.
     */
    private void procGoToAfterEffectActivity() {
        procStopMusic();
        Intent data = new Intent();
        // The previewed index is saved even on cancel; for example, if the user previews row 3 and
        // backs out, the next opening starts on row 3.
        m_prefMgr.putIntData("BGM_INDEX", m_iMusicNumber);
        setResult(508, data);
        finish();
    }

    /**
     * Select background music followed by position.
     * 
     * @param iIndex
     *            The position of selected background music.
     */
    public void procSelectMusic(int iIndex) {
        procStopMusic();
        m_iMusicNumber = iIndex;
        // For example, a name "x" at the chosen index gives the path FILE_BGM_SOUND_DIRECTORY +
        // "/" + "x.mp3".
        m_strSelBgmPath = Constant.FILE_BGM_SOUND_DIRECTORY + File.separator
                + m_arrNames[m_iMusicNumber] + ".mp3";
        try {
            // reset() returns the stopped player to its idle state, which MediaPlayer requires
            // before setDataSource can be called again.
            m_mediaPlayer.reset();
            m_mediaPlayer.setDataSource(m_strSelBgmPath);
            // prepare() is synchronous, so the file is loaded on the UI thread before start(); any
            // failure in these steps is only printed.
            m_mediaPlayer.prepare();
            m_mediaPlayer.setLooping(true);
            m_mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clearing every slot before setting one keeps exactly one row checked. This happens even
        // when playback failed, so the list still shows the choice.
        for (int i = 0; i < m_arrCheck.length; i++) {
            m_arrCheck[i] = false;
        }
        m_arrCheck[m_iMusicNumber] = true;
        m_adFormulBgm.notifyDataSetChanged();
    }

    /**
     * Stop the background music which is being played.
     */
    private void procStopMusic() {
        m_mediaPlayer.stop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_formula_bgm_back: // cancel
            procGoToAfterEffectActivity();
            break;
        case R.id.iv_formula_bgm_decision: // OK
                MakeTmpMov();
            break;
        default:
            break;
        }
    }

    @Override
    public void onBackPressed() {
        procGoToAfterEffectActivity();
    }
    
    /**
     * Moves the merged temp movie onto the filtered movie path. If the temp file is missing or
     * empty, the existing filtered movie is kept untouched. Any old target is deleted first so the
     * rename has a free destination.
     */
    private void AddBGM() {
    	File file = new File(Constant.FILE_MOVIE_TEMP_PATH);
    	File newfile = new File(Constant.FILE_MOVIE_FILTER_PATH);
    	
    	if(!file.exists() || file.length() == 0) {
    		return;
    	}
    	if(newfile.exists()) {
    		newfile.delete();
    	}
    	file.renameTo(newfile);
    }
    
	/**
	 * The merge runs off the UI thread with the spin cursor shown. It reads the filtered movie and
	 * m_strSelBgmPath and writes to FILE_MOVIE_TEMP_PATH. AddBGM later expects to find the result
	 * there.
	 */
	private void MakeTmpMov()
	{
		showSpinCursor();
		Thread w_thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					VideoEncoder.MergeAudio(Constant.FILE_MOVIE_FILTER_PATH,
							m_strSelBgmPath, Constant.FILE_MOVIE_TEMP_PATH, Constant.FILE_TEMP_PATH, false);
					// A 100 ms pause comes after the merge returns and before the handler is
					// signalled.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Only an empty message is sent; the handler reads its data from the activity's
				// fields, not from the message.
				m_handlerDisplayThumbanil.sendEmptyMessage(0);
				hideSpinCursor();
			}
		});
		w_thread.start();
	}

    @Override
    protected void onResume() {
        super.onResume();
        if (m_bHomeKeyDown) {
            // Reaching here means the activity has been resumed before, for example after
            // returning from the home screen.
            procRequestForCheckServerStatus();
        } else {
            ClaPollingManager.getInstance().init(this);
            ClaPollingManager.getInstance().setOnNewMessageListener(this);
        }
        m_bHomeKeyDown = true;

    }

    @Override
    public void onNewMessage(String type, String subject, String content, String info,
            String userId) {
        if (m_viewNotification != null) {
            m_viewNotification.setContent(content);
            m_viewNotification.setSubject(subject);
            m_viewNotification.notifyMessage();
        }
    }

    private void procRequestForCheckServerStatus() {
        // The status request is only sent when the connection reports a successful init; otherwise
        // nothing happens.
        if (HttpRequestConnection.getInstance().init(this, this)) {
            HttpRequestConnection.getInstance().requestForCheckServerStatus();
        }
    }

    private void restartApp() {
        // Every tracked activity is finished before HomeActivity is started, so the user lands on
        // a fresh task root.
        AppActivityManager.getInstance().finishAllActivity();

        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onParseResponse(String responseString) {
        String w_strResponseHeader = ServerResponse.parseResponseHearder(responseString);
        // An empty header is treated as a connection failure and only shows an error dialog.
        if (TextUtils.equals(w_strResponseHeader, "")) {
            MessageDialog dlgMessage = new MessageDialog(this, getResources().getString(
                    R.string.MESSAGE_ERROR_SERVER_CONNECTION),
                    getResources().getString(R.string.MESSAGE_TITLE_ERROR));
            dlgMessage.show();
        } else if (TextUtils.equals(w_strResponseHeader, "044")) {
            int result = ServerResponse.parseResponseHearder(responseString, "044");
            String[] componentArray = responseString.split("\t");
            // Both conditions are needed: a result of 0 with, say, 6 tab-separated fields still
            // counts as a failure. Dismissing the dialog restarts the app.
            if (result != 0 || componentArray.length != 7) {
                MessageDialog w_dlgServerCheck = new MessageDialog(this,
                        ServerResponse.getErrorString(this, result),
                        getResources().getString(R.string.MESSAGE_TITLE_ERROR));
                w_dlgServerCheck.show();
                w_dlgServerCheck.setOnDismissListener(m_lsDissmisServerCheckDlg);
            }
        }
    }
}
