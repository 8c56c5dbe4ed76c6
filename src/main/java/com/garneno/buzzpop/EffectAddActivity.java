/*
 * Shows the server's effect catalog as a keyword-filtered list, downloads a chosen effect's four
 * files into a per-effect folder, and deletes downloaded effects after a half swipe and
 * confirmation. Every server call goes through the shared HttpRequestConnection singleton with
 * this activity passed as listener, and onParseResponse routes each reply by its header code to a
 * parser, which may start the next request. A download runs as a chain: the 052 reply yields the
 * file URLs, each saved file requests the next, and the last one sends the 053 notify request,
 * whose reply records the effect in the shared downloaded list. m_bDownloadingState is set by
 * showWaitCursor and cleared by hideWaitCursor or procCancelDownloading, and the download and
 * notify steps check it, so leaving the screen mid-download stops the chain and removes partial
 * files. The full sorted list and the filtered list shown by the adapter hold the same item
 * objects, so a flag set through one is seen through the other.
 */
package com.garneno.buzzpop;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garneno.buzzpop.adapter.EffectAddAdapter;
import com.garneno.buzzpop.common.AppActivityManager;
import com.garneno.buzzpop.common.ClaPollingManager;
import com.garneno.buzzpop.common.ConfirmDialog;
import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.EffectAddListViewSwipeGesture;
import com.garneno.buzzpop.common.ListViewSwipeGesture;
import com.garneno.buzzpop.common.MessageDialog;
import com.garneno.buzzpop.common.ServerResponse;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.customize.AdBanner;
import com.garneno.buzzpop.customize.BackEventEditText;
import com.garneno.buzzpop.customize.NotificationView;
import com.garneno.buzzpop.dataclass.DownloadedEffectItemInfo;
import com.garneno.buzzpop.dataclass.EffectItemInfo;
import com.garneno.buzzpop.dataclass.EffectListData;
import com.garneno.buzzpop.http.HttpRequestConnection;
import com.garneno.buzzpop.listener.OnNewMessageListener;
import com.garneno.buzzpop.listener.OnParseResponseListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.Header;

/**
 * Registers itself as the polling manager's message listener and passes itself to every
 * HttpRequestConnection.init call, so all server replies for this screen arrive in
 * onParseResponse.
 */
public class EffectAddActivity extends BuzzPopActivityBase implements OnNewMessageListener,
        View.OnClickListener, OnParseResponseListener {

    private TextView m_tvTitle;
    private ImageView m_ivBack;
    private BackEventEditText m_edtKeyWord;
    private ListView m_lvEffects;

    private EffectAddAdapter m_adEffectAddAdapter;

    /**
     * Every parsed effect, sorted by id, with index set to its position; the filtered list is only
     * ever rebuilt from this one.
     */
    private ArrayList<EffectItemInfo> m_arrTotalEffectList;
    /**
     * The filtered list bound to the adapter and the swipe gesture; it is cleared and refilled in
     * place and never reassigned after procInitGeneralVariables, so both keep reading the same
     * object.
     */
    private ArrayList<EffectItemInfo> m_arrSearchResultEffectList;

    /**
     * Both delete paths send the same request and get the same 055 reply, so m_iRequestNo, set
     * just before sending, tells onParseResponse which parser to run.
     */
    private final int REQUEST_FOR_DELETE_DOWNLOADED_EFFECT = 4;
    private final int REQUEST_FOR_CANCEL_DOWNLOADED_EFFECT = 5;
    private int m_iRequestNo;

    private NotificationView m_viewNotification;
    private boolean m_bHomeKeyDown;

    private FrameLayout m_flyProgressBar;

    /**
     * True while the progress overlay is shown, that is while a request is pending, and cleared on
     * hide or cancel; the download and notify handlers check it to learn whether the user has left
     * the screen.
     */
    private boolean m_bDownloadingState;

    /**
     * Steps of the download chain in the order the files are fetched; onSuccess uses the step to
     * pick the next file.
     */
    private final int FINAL_DOWNLOAD_FILE_INDEX_THUMB1 = 0;
    private final int FINAL_DOWNLOAD_FILE_INDEX_THUMB2 = 1;
    private final int FINAL_DOWNLOAD_FILE_INDEX_VIDEO = 2;
    private final int FINAL_DOWNLOAD_FILE_INDEX_VIDEO_ALPHA = 3;

    private final int FINAL_DOWNLOAD_EFFECT_MAX_COUNT = 20;

    private int m_iDownloadFileIndex;
    private String m_strThumb1URL;
    private String m_strThumb2URL;
    private String m_strVideoURL;
    private String m_strVideoAlphaURL;
    /**
     * Empty until a 052 reply is accepted and again after the download is recorded, so
     * procCancelDownloading deletes files only for an unfinished download.
     */
    private String m_strEffectFolderPath;
    private String m_strEffectName;
    private String m_strEffectId;
    /**
     * Id captured when the delete is confirmed and read back when the 055 reply arrives.
     */
    private String m_strDeleteEffectId;

    private ImageView m_ivSearchSentence;
    private final int ORIGINAL_PAGE_INDEX = 1;
    /**
     * Retry count for the catalog request; it starts at zero and is never reset, so at most five
     * retries happen during the activity's lifetime.
     */
    private int m_iRequestCount;

    ConfirmDialog m_dlgDelConfirm;

    /**
     * Orders effects numerically by id: adding 10000000 gives ids from 0 to 89999999 the same
     * eight digits, so collating the strings matches numeric order, e.g. 7 and 12 become 10000007
     * and 10000012 and 7 sorts first, where the raw strings would put 12 first. A non-numeric id
     * makes parseInt throw NumberFormatException.
     */
    private static final Comparator<EffectItemInfo> m_cpEffectSortComparator = new Comparator<EffectItemInfo>() {

        private final Collator w_collator = Collator.getInstance();

        @Override
        public int compare(EffectItemInfo lhs, EffectItemInfo rhs) {
            return w_collator.compare(getValue(lhs.id), getValue(rhs.id));
        }

        public String getValue(String paramString) {
            return "" + (Integer.parseInt(paramString) + 10000000);
        }
    };

    /**
     * Only the half swipe acts: it opens the delete confirmation for the row at that position of
     * the filtered list, and a negative position is ignored.
     */
    EffectAddListViewSwipeGesture.TouchCallbacks swipeListenerEffectList = new EffectAddListViewSwipeGesture.TouchCallbacks() {

        @Override
        public void FullSwipeListView(int position) {
        }

        @Override
        public void HalfSwipeListView(int position) {
            if (position >= 0) {
                procDeleteDownloadedEffect(position);
            }
        }

        @Override
        public void LoadDataForScroll(int count) {
        }

        @Override
        public void onDismiss(int position) {
        }

        @Override
        public void OnClickListView(int position) {
        }

    };

    /**
     * Hides the keyboard when the list area is touched; returning false lets the touch continue to
     * the view's normal handling.
     */
    private View.OnTouchListener m_listenerListViewTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View arg0, MotionEvent arg1) {
            hideKeyPad();
            return false;
        }
    };

    /**
     * Shows the keyboard when the keyword field is touched, again without consuming the event, so
     * the field still takes focus.
     */
    private View.OnTouchListener m_listenerKeywordEditTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View arg0, MotionEvent arg1) {
            showKeyPad();
            return false;
        }
    };

    private BackEventEditText.EditTextImeBackListener m_listenerEditTextImeBack = new BackEventEditText.EditTextImeBackListener() {
        @Override
        public void onImeBack(BackEventEditText ctrl, String text) {
        }
    };

    private TextWatcher m_keywordChangeListener = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        // Runs after every edit: the search-hint image is visible only while the field is empty,
        // and the list is refiltered on each keystroke.
        @Override
        public void afterTextChanged(Editable s) {
            if (m_edtKeyWord.getText().toString().length() == 0) {
                m_ivSearchSentence.setVisibility(View.VISIBLE);
            } else {
                m_ivSearchSentence.setVisibility(View.INVISIBLE);
            }
            procSearchEffect(String.valueOf(m_edtKeyWord.getText().toString()));
        }
    };

    /**
     * Restarts the application when the server check dialog is dismissed
     */
    private DialogInterface.OnDismissListener m_lsDissmisServerCheckDlg = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface arg0) {
            restartApp();
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_effectadd);
        procInit();
    }

    /**
     * The lists must exist before setListAdapter and the swipe gesture take them, and the widgets
     * must be found before procInitWidgets wires them; the catalog request goes last so its reply
     * finds everything ready.
     */
    private void procInit() {
        ClaPollingManager.getInstance().setOnNewMessageListener(this);
        procInitGeneralVariables();
        procInitWidgetVariables();
        procInitWidgets();
        setListAdapter();
        procSetFontSize();

        procSetEffectListSwipeTouchListener();
        hideKeyPad();
        procRequestForSearchEffectList();
    }

    private void procInitGeneralVariables() {
        m_Context = this;
        m_bHomeKeyDown = false;
        m_bDownloadingState = false;
        m_strThumb1URL = "";
        m_strThumb2URL = "";
        m_strVideoURL = "";
        m_strVideoAlphaURL = "";
        m_strEffectFolderPath = "";
        m_strEffectId = "";
        m_arrSearchResultEffectList = new ArrayList<EffectItemInfo>();
        m_arrTotalEffectList = new ArrayList<EffectItemInfo>();
    }

    private void procInitWidgetVariables() {
        m_viewNotification = (NotificationView) findViewById(R.id.view_notification);

        m_edtKeyWord = ((BackEventEditText) findViewById(R.id.edt_effectadd_keyword));
        m_lvEffects = ((ListView) findViewById(R.id.lv_effectadd));
        m_ivBack = ((ImageView) findViewById(R.id.iv_effectadd_back));
        m_tvTitle = ((TextView) findViewById(R.id.tv_effectadd_title));
        m_flyProgressBar = ((FrameLayout) findViewById(R.id.fly_effectadd_progressbar));
        m_ivSearchSentence = (ImageView) findViewById(R.id.iv_effectadd_search_sentence);
    }

    /**
     * The gesture gets the filtered list itself, so the positions it reports match the rows on
     * screen.
     */
    private void procSetEffectListSwipeTouchListener() {
        EffectAddListViewSwipeGesture touchListener = new EffectAddListViewSwipeGesture(
                m_lvEffects,
                swipeListenerEffectList,
                this,
                m_arrSearchResultEffectList);
        touchListener.SwipeType = ListViewSwipeGesture.Single;
        m_lvEffects.setOnTouchListener(touchListener);
    }

    /**
     * The position is captured at swipe time but the id is read from the filtered list only when
     * the dialog closes with OK; closing any other way sends nothing.
     */
    private void procDeleteDownloadedEffect(final int position) {
        String w_strDlgTitle = getResources().getString(R.string.MESSAGE_TITLE_CONFIRM);
        String w_strDlgMsg = getResources().getString(
                R.string.MESSAGE_EFFECTADD_CONFIRM_DELETE_EFFECT);

        m_dlgDelConfirm = new ConfirmDialog(EffectAddActivity.this, w_strDlgTitle, w_strDlgMsg);
        m_dlgDelConfirm.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {

                if (m_dlgDelConfirm.isOk()) {
                    m_strDeleteEffectId = m_arrSearchResultEffectList.get(position).id;
                    m_iRequestNo = REQUEST_FOR_DELETE_DOWNLOADED_EFFECT;
                    procRequestForDeleteDownloadedEffect(m_strDeleteEffectId);
                }
            }
        });
        m_dlgDelConfirm.show();
    }

    private void showKeyPad() {
        m_edtKeyWord.setCursorVisible(true);
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInputFromInputMethod(m_edtKeyWord.getWindowToken(), 0);
    }

    /**
     * Also called during init, so the screen opens with the cursor hidden and no keyboard.
     */
    public void hideKeyPad() {
        m_edtKeyWord.setCursorVisible(false);
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(m_edtKeyWord.getWindowToken(), 0);
    }

    /**
     * Besides the overlay, this pair sets and clears m_bDownloadingState, so any request that
     * shows the overlay counts as busy.
     */
    private void showWaitCursor() {
        m_flyProgressBar.setVisibility(View.VISIBLE);
        m_bDownloadingState = true;
    }

    private void hideWaitCursor() {
        m_flyProgressBar.setVisibility(View.INVISIBLE);
        m_bDownloadingState = false;
    }

    private void procInitWidgets() {
        m_ivBack.setOnTouchListener(Util.touchListener);
        m_edtKeyWord.addTextChangedListener(m_keywordChangeListener);
        m_edtKeyWord.setOnTouchListener(m_listenerKeywordEditTouch);
        m_edtKeyWord.setOnEditTextImeBackListener(m_listenerEditTextImeBack);

        findViewById(R.id.lly_effectadd_list).setOnTouchListener(m_listenerListViewTouch);

    }

    private void procSetFontSize() {
        Util.setFontSize(m_tvTitle, 8);
        Util.setFontSize(m_edtKeyWord, 6);
    }

    /**
     * Starts a download of the effect at the given position in the filtered list. The URL and
     * folder fields are cleared first so that a cancel before the 052 reply deletes nothing; once
     * the shared downloaded list holds 20 or more entries a message is shown instead.
     */
    public void procDownloadEffect(int effectIndex) {
        // Downloaded Effect Max Count should be less than 20

        if (EffectListData.getInstance().downloadedEffectList.size() < FINAL_DOWNLOAD_EFFECT_MAX_COUNT) {
            m_strThumb1URL = "";
            m_strThumb2URL = "";
            m_strVideoURL = "";
            m_strVideoAlphaURL = "";
            m_strEffectFolderPath = "";
            m_strEffectId = m_arrSearchResultEffectList.get(effectIndex).id;

            procRequestForDownloadEffect(m_strEffectId);
        } else {
            String w_strTitle = getString(R.string.MESSAGE_TITLE_NOTIFICATION);
            String w_strContent = getString(R.string.MESSAGE_EFFECTADD_NOTIFICATION_DOWNLOAD_MAX_COUNT);
            showMsgDialog(w_strContent, w_strTitle);
        }
    }

    /**
     * Request for Search Effect List
     */
    private void procRequestForSearchEffectList() {
        // Each request is sent only when init succeeds with this activity as listener; otherwise
        // no overlay is shown and nothing is sent.
        if (HttpRequestConnection.getInstance().init(this, this) == true) {
            showWaitCursor();
            HttpRequestConnection.getInstance().requestForSearchEffectList("");
        }
    }

    /**
     * Request for Downloading the effect
     * 
     */
    private void procRequestForDownloadEffect(String eff_id) {
        if (HttpRequestConnection.getInstance().init(this, this) == true) {
            showWaitCursor();
            HttpRequestConnection.getInstance().requestForDownloadEffect(eff_id);
        }
    }

    /**
     * After the effect download is completed, the system sends this request to notify to server.
     * 
     * @param eff_id
     */
    private void procRequestForNotifyEffectDownloadFinish(String eff_id) {
        if (HttpRequestConnection.getInstance().init(this, this) == true) {
            showWaitCursor();
            HttpRequestConnection.getInstance().requestForNotifyEffectDownloadFinish(eff_id);
        }
    }

    /**
     * Request for Deleting the Downloaded effect
     * 
     * @param effectId
     */
    private void procRequestForDeleteDownloadedEffect(String effectId) {
        if (HttpRequestConnection.getInstance().init(this, this) == true) {
            showWaitCursor();
            HttpRequestConnection.getInstance().requestForDeleteDownloadedEffect(effectId);
        }
    }

    /**
     * Set EffectAddAdapter to List View
     */
    private void setListAdapter() {
        m_adEffectAddAdapter = new EffectAddAdapter(this, m_arrSearchResultEffectList);
        m_lvEffects.setAdapter(m_adEffectAddAdapter);
    }

    /**
     * Search Effect with Keyword
     * 
     * @param keyword
     */
    private void procSearchEffect(String keyword) {
        // An empty keyword copies the whole list; otherwise an effect matches if its name contains
        // the keyword ignoring case, or if the keyword equals its 1-based position, e.g. typing 3
        // also lists the effect with index 2. The else-if adds each effect at most once.
        m_arrSearchResultEffectList.clear();
        if (TextUtils.equals(keyword, "")) {
            m_arrSearchResultEffectList.addAll(m_arrTotalEffectList);
        } else {
            for (int i = 0; i < m_arrTotalEffectList.size(); i++) {
                if (m_arrTotalEffectList.get(i).name.toLowerCase().contains(
                        keyword.toLowerCase())) {
                    m_arrSearchResultEffectList.add(m_arrTotalEffectList.get(i));
                } else if (TextUtils.equals(keyword, String.valueOf(m_arrTotalEffectList.get(i).index + 1))) {
                    m_arrSearchResultEffectList.add(m_arrTotalEffectList.get(i));
                }
            }
        }
        m_adEffectAddAdapter.notifyDataSetChanged();
    }

    /**
     * Index is reassigned after each sort so it always equals the position in the sorted full
     * list, which the number search relies on.
     */
    private void procSortEffects() {
        Collections.sort(m_arrTotalEffectList, m_cpEffectSortComparator);

        for (int i = 0; i < m_arrTotalEffectList.size(); i++) {
            m_arrTotalEffectList.get(i).index = i;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_effectadd_back:
                procGoToAfterEffect();
                break;
        }
    }

    /**
     * Clearing the flag first makes any file or 052/053 reply still in flight stop the chain. Each
     * path is rebuilt from the folder plus the URL's file name, the same way it was saved, and
     * only files that exist are deleted.
     */
    private void procCancelDownloading() {

        m_bDownloadingState = false;

        if (TextUtils.equals(m_strEffectFolderPath, "") == false) {
            if (TextUtils.equals(m_strThumb1URL, "") == false) {
                File w_fThumb1 = new File(m_strEffectFolderPath + File.separator
                        + Util.getFileName(m_strThumb1URL));

                if (w_fThumb1.exists()) {
                    w_fThumb1.delete();
                }
            }

            if (TextUtils.equals(m_strThumb2URL, "") == false) {
                File w_fThumb2 = new File(m_strEffectFolderPath + File.separator
                        + Util.getFileName(m_strThumb2URL));

                if (w_fThumb2.exists()) {
                    w_fThumb2.delete();
                }
            }

            if (TextUtils.equals(m_strVideoURL, "") == false) {
                File w_fVideo = new File(m_strEffectFolderPath + File.separator
                        + Util.getFileName(m_strVideoURL));

                if (w_fVideo.exists()) {
                    w_fVideo.delete();
                }
            }

            if (TextUtils.equals(m_strVideoAlphaURL, "") == false) {
                File w_fVideoAlpha = new File(m_strEffectFolderPath + File.separator
                        + Util.getFileName(m_strVideoAlphaURL));

                if (w_fVideoAlpha.exists()) {
                    w_fVideoAlpha.delete();
                }
            }

            // File.delete removes a directory only when it is empty, so this runs after the four
            // files; any other file inside keeps the folder in place.
            File w_fDirectory = new File(m_strEffectFolderPath);
            if (w_fDirectory.exists()) {
                w_fDirectory.delete();
            }
        }
    }

    /**
     * The back key and the back image both end here; a pending request is treated as a download to
     * cancel before result 513 is returned to the caller.
     */
    private void procGoToAfterEffect() {
        if (m_bDownloadingState) {
            procCancelDownloading();
        }

        setResult(513);
        finish();
    }

    @Override
    public void onBackPressed() {
        procGoToAfterEffect();
    }

    private void procParseDownloadEffect(String paramResponse) {

        // A 052 reply that arrives after a cancel is ignored.
        if (m_bDownloadingState == true) {

            int result = ServerResponse.parseResponseHearder(paramResponse, "052");
            if (result != 0) {
                showMsgDialog(ServerResponse.getErrorString(this, result), null);
                hideWaitCursor();
            } else {
                // Fields are tab-separated: 2 is the id, 3 the name, and 4 to 7 the first and
                // second thumbnail, video and alpha-video URLs; a reply with fewer than eight
                // fields starts no download.
                String[] w_arrEffectInfo = paramResponse.split("\t");
                if (w_arrEffectInfo.length >= 8) {
                    String w_strFolderPath = Constant.FILE_NEW_EFFECT_DIRECTORY + File.separator
                            + w_arrEffectInfo[2];
                    // The folder must lie strictly under the new-effect directory and each file
                    // must resolve inside that folder, or the reply is dropped with nothing
                    // written; e.g. an id of .. makes the folder resolve to the parent of the
                    // base, which fails the first check.
                    if (!isPathInside(Constant.FILE_NEW_EFFECT_DIRECTORY, w_strFolderPath)
                            || !isPathInside(w_strFolderPath, w_strFolderPath + File.separator
                                    + Util.getFileName(w_arrEffectInfo[4]))
                            || !isPathInside(w_strFolderPath, w_strFolderPath + File.separator
                                    + Util.getFileName(w_arrEffectInfo[5]))
                            || !isPathInside(w_strFolderPath, w_strFolderPath + File.separator
                                    + Util.getFileName(w_arrEffectInfo[6]))
                            || !isPathInside(w_strFolderPath, w_strFolderPath + File.separator
                                    + Util.getFileName(w_arrEffectInfo[7]))) {
                        hideWaitCursor();
                        return;
                    }

                    m_strEffectId = w_arrEffectInfo[2];
                    m_strEffectName = w_arrEffectInfo[3];
                    m_strThumb1URL = w_arrEffectInfo[4];
                    m_strThumb2URL = w_arrEffectInfo[5];
                    m_strVideoURL = w_arrEffectInfo[6];
                    m_strVideoAlphaURL = w_arrEffectInfo[7];

                    // Recorded before any file is fetched so a cancel at any later step can find
                    // and remove the folder.
                    m_strEffectFolderPath = Constant.FILE_NEW_EFFECT_DIRECTORY + File.separator
                            + m_strEffectId;

                    Util.createDirectory(m_strEffectFolderPath);

                    // Only the first file is requested here; each success in fileDownloadHandler
                    // requests the next one.
                    requestForDownLoadFile(m_strThumb1URL, m_strEffectFolderPath + File.separator
                            + Util.getFileName(m_strThumb1URL), FINAL_DOWNLOAD_FILE_INDEX_THUMB1);
                }
            }
        }
    }

    private void copyFile(File srcFile, String dstPath) {
        File w_fResult = new File(dstPath);
        Util.copy(srcFile, w_fResult);
    }

    /**
     * Searches the full list, so a match is found whatever keyword is in the field; returns null
     * when no effect has the id.
     */
    private EffectItemInfo findEffectById(String eff_id) {
        for (EffectItemInfo w_objEffect : m_arrTotalEffectList) {
            if (TextUtils.equals(w_objEffect.id, eff_id)) {
                return w_objEffect;
            }
        }
        return null;
    }

    /**
     * Compares canonical paths, so .. segments and links are resolved first. The base gets a
     * trailing separator so a sibling such as /a/bc is not taken as inside /a/b, and the base
     * itself is rejected; e.g. base /a/b with /a/b/../c gives /a/c, which fails. An IOException
     * while resolving returns false.
     */
    private boolean isPathInside(String baseDir, String path) {
        try {
            String w_strBase = new File(baseDir).getCanonicalPath();
            String w_strPath = new File(path).getCanonicalPath();
            return w_strPath.startsWith(w_strBase.endsWith(File.separator) ? w_strBase
                    : w_strBase + File.separator)
                    && !w_strPath.equals(w_strBase);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Each file gets its own client, so these settings apply to that one request only, and
     * redirects are not followed.
     */
    private void requestForDownLoadFile(String url, String dstPath, int fileIndex) {

        showWaitCursor();

        // User should send the request with Async HTTP Client to download the file
        AsyncHttpClient w_asyncHttpClient = new AsyncHttpClient();

        // Sets the Time Out to 10 Secs
        w_asyncHttpClient.setTimeout(10000);
        w_asyncHttpClient.setEnableRedirects(false);
        w_asyncHttpClient.setMaxConnections(10);

        // Set Max Number of retries to 5, and a 10000 ms/10 seconds delay between retries
        w_asyncHttpClient.setMaxRetriesAndTimeout(5, 10000);

        w_asyncHttpClient.get(url, fileDownloadHandler(dstPath, fileIndex));

    }

    private ResponseHandlerInterface fileDownloadHandler(final String dstPath, final int type) {

        // The library downloads into a temporary file handed to onSuccess; it is copied to dstPath
        // only if the user has not cancelled meanwhile, and after a cancel the chain simply stops.
        FileAsyncHttpResponseHandler fileHandler = new FileAsyncHttpResponseHandler(this) {

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int arg0, Header[] arg1, File arg2) {
                if (m_bDownloadingState) {
                    copyFile(arg2, dstPath);

                    // Advances the chain: first thumbnail, second thumbnail, video, alpha video,
                    // and after the last file the 053 notify request.
                    switch (type) {
                        case FINAL_DOWNLOAD_FILE_INDEX_THUMB1: {
                            requestForDownLoadFile(m_strThumb2URL, m_strEffectFolderPath
                                    + File.separator + Util.getFileName(m_strThumb2URL),
                                    FINAL_DOWNLOAD_FILE_INDEX_THUMB2);
                        }

                            break;
                        case FINAL_DOWNLOAD_FILE_INDEX_THUMB2: {
                            requestForDownLoadFile(m_strVideoURL, m_strEffectFolderPath
                                    + File.separator + Util.getFileName(m_strVideoURL),
                                    FINAL_DOWNLOAD_FILE_INDEX_VIDEO);
                        }

                            break;
                        case FINAL_DOWNLOAD_FILE_INDEX_VIDEO: {
                            requestForDownLoadFile(m_strVideoAlphaURL, m_strEffectFolderPath
                                    + File.separator + Util.getFileName(m_strVideoAlphaURL),
                                    FINAL_DOWNLOAD_FILE_INDEX_VIDEO_ALPHA);
                        }

                            break;
                        case FINAL_DOWNLOAD_FILE_INDEX_VIDEO_ALPHA: {
                            procRequestForNotifyEffectDownloadFinish(m_strEffectId);
                        }
                            break;
                    }
                }
            }

            // A failed file hides the overlay and ends the chain; no later file and no notify
            // request is sent.
            @Override
            public void onFailure(int arg0, Header[] arg1, Throwable arg2, File arg3) {
                hideWaitCursor();
            }
        };

        return fileHandler;
    }

    private void procParseNotifyEffectDownloadFinish(String paramResponse) {
        int result = ServerResponse.parseResponseHearder(paramResponse, "053");
        if (result != 0) {
            showMsgDialog(ServerResponse.getErrorString(this, result), null);
            hideWaitCursor();
        } else {
            // The flag is false here only if the screen was left while the notify was pending, so
            // the server is asked to drop the effect again under the cancel request number.
            if (m_bDownloadingState == false) {
                m_iRequestNo = REQUEST_FOR_CANCEL_DOWNLOADED_EFFECT;
                procRequestForDeleteDownloadedEffect(m_strEffectId);
            } else {
                // Stores the server URLs, not local paths, in the shared downloaded list that
                // procDownloadEffect counts against the limit.
                DownloadedEffectItemInfo w_objDownloadedEffect = new DownloadedEffectItemInfo();
                w_objDownloadedEffect.eff_id = m_strEffectId;
                w_objDownloadedEffect.name = m_strEffectName;
                w_objDownloadedEffect.thumb1 = m_strThumb1URL;
                w_objDownloadedEffect.thumb2 = m_strThumb2URL;
                w_objDownloadedEffect.video = m_strVideoURL;
                w_objDownloadedEffect.video_alpha = m_strVideoAlphaURL;

                EffectListData.getInstance().downloadedEffectList.add(w_objDownloadedEffect);

                // The effect is found by its id, since the filtered search list may have changed
                // since the download started.
                EffectItemInfo w_objEffect = findEffectById(m_strEffectId);
                if (w_objEffect != null) {
                    w_objEffect.added = true;
                }
                // Cleared so a later cancel does not delete the finished effect's files.
                m_strEffectFolderPath = "";
                m_adEffectAddAdapter.notifyDataSetChanged();

                hideWaitCursor();
            }
        }
    }

    private void procParseDeleteDownloadedEffect(String paramResponse) {
        // Hidden before parsing so the overlay goes away on error as well as on success.
        hideWaitCursor();

        int result = ServerResponse.parseResponseHearder(paramResponse, "055");
        if (result != 0) {
            showMsgDialog(ServerResponse.getErrorString(this, result), null);
        } else {
            // m_strDeleteEffectId is the id of the effect, saved when the delete was confirmed.
            EffectItemInfo w_objEffect = findEffectById(m_strDeleteEffectId);
            if (w_objEffect != null) {
                w_objEffect.added = false;
            }
            // Local files and the shared list entry are removed only after the server confirms the
            // delete.
            procDeleteDownloadedEffectFiles(m_strDeleteEffectId);
            m_adEffectAddAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A cancel needs no local update because the effect was never recorded, so only an error is
     * reported.
     */
    private void procParseCancelDownloadedEffect(String paramResponse) {
        hideWaitCursor();

        int result = ServerResponse.parseResponseHearder(paramResponse, "055");
        if (result != 0) {
            showMsgDialog(ServerResponse.getErrorString(this, result), null);
        }
    }

    /**
     * Files are deleted by the entry's index before the entry is removed, since removal shifts
     * later indexes; only the first entry with the id is handled.
     */
    private void procDeleteDownloadedEffectFiles(String eff_id) {
        for (int i = 0; i < EffectListData.getInstance().downloadedEffectList.size(); i++) {
            if (TextUtils.equals(EffectListData.getInstance().downloadedEffectList.get(i).eff_id,
                    eff_id)) {
                EffectListData.getInstance();
                EffectListData.procDeleteDownloadedEffectFiles(i);
                EffectListData.getInstance().downloadedEffectList.remove(i);
                break;
            }
        }
    }

    private void procParseSearchEffectList(String paramResponse) {
        // The reply has four sections split by three tabs; section 3 lists effects separated by
        // two tabs, each with tab-separated id, name, thumbnail URL and status.
        int result = ServerResponse.parseResponseHearder(paramResponse, "\t\t\t", "051");

        String[] componentArray = paramResponse.split("\t\t\t");
        if (result == 0 && componentArray.length == 4) {
            hideWaitCursor();

            String[] w_arrEffects = componentArray[3].split("\t\t");
            if (w_arrEffects.length != 0) {
                m_arrTotalEffectList.clear();
                for (String w_strEffectList : w_arrEffects) {
                    String[] w_arrEffectItem = w_strEffectList.split("\t");
                    EffectItemInfo w_objEffectInfo = new EffectItemInfo();
                    // Items with fewer than four fields are skipped, and a status of 1 marks an
                    // effect as already added.
                    if (w_arrEffectItem.length >= 4) {
                        w_objEffectInfo.id = w_arrEffectItem[0];
                        w_objEffectInfo.name = w_arrEffectItem[1];
                        w_objEffectInfo.thumb_url = w_arrEffectItem[2];
                        w_objEffectInfo.status = w_arrEffectItem[3];

                        if (TextUtils.equals(w_objEffectInfo.status, "1")) {
                            w_objEffectInfo.added = true;
                        }
                        m_arrTotalEffectList.add(w_objEffectInfo);
                    }
                }

                // Sorting first sets the index values; the empty keyword then shows every effect,
                // even if text is already in the keyword field.
                procSortEffects();
                procSearchEffect("");
            }
        } else {
            // A reply with fewer than four sections is requested again while fewer than five
            // retries have been used; an error code with four sections, or running out of retries,
            // only hides the overlay.
            if (componentArray.length < 4 && m_iRequestCount < 5) {
                m_iRequestCount++;
                procRequestForSearchEffectList();
            } else {
                hideWaitCursor();
            }
        }
    }

    /**
     * When has the OnParseResponse the call back to this method is fired
     */
    @Override
    public void onParseResponse(String paramResponse) {

        // To get the response header
        String w_strResponseHeader = ServerResponse.parseResponseHearder(paramResponse);

        // An empty header means no usable reply and is shown as a connection error; a header not
        // listed below is ignored.
        if (TextUtils.equals(w_strResponseHeader, "") == true) {
            MessageDialog w_dlgMessage = new MessageDialog(this, getResources().getString(
                    R.string.MESSAGE_ERROR_SERVER_CONNECTION), getResources().getString(
                    R.string.MESSAGE_TITLE_ERROR));
            w_dlgMessage.show();
            hideWaitCursor();
        } else if (TextUtils.equals(w_strResponseHeader, "044") == true) {
            procParseCheckServerStatus(paramResponse);
        } else if (TextUtils.equals(w_strResponseHeader, "052") == true) {
            procParseDownloadEffect(paramResponse);
        } else if (TextUtils.equals(w_strResponseHeader, "053") == true) {
            procParseNotifyEffectDownloadFinish(paramResponse);
        } else if (TextUtils.equals(w_strResponseHeader, "055") == true) {
            // 055 answers both delete and cancel, so the request number saved when sending picks
            // the parser.
            if (m_iRequestNo == REQUEST_FOR_DELETE_DOWNLOADED_EFFECT) {
                procParseDeleteDownloadedEffect(paramResponse);
            } else if (m_iRequestNo == REQUEST_FOR_CANCEL_DOWNLOADED_EFFECT) {
                procParseCancelDownloadedEffect(paramResponse);
            }
        } else if (TextUtils.equals(w_strResponseHeader, "051") == true) {
            procParseSearchEffectList(paramResponse);
        }
    }

    /**
     * To set the check server status request
     */
    private void procRequestForCheckServerStatus() {
        // Unlike the other requests this shows no overlay and leaves m_bDownloadingState
        // unchanged.
        if (HttpRequestConnection.getInstance().init(this, this) == true) {
            HttpRequestConnection.getInstance().requestForCheckServerStatus();
        }
    }

    /**
     * To kill all Activities and restart the application
     */
    private void restartApp() {
        // Finishes every activity the manager tracks, then starts HomeActivity fresh and finishes
        // this one as well.
        AppActivityManager.getInstance().finishAllActivity();
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * To set the result of check server status
     * 
     * @param responseString
     */
    private void procParseCheckServerStatus(String responseString) {
        int result = ServerResponse.parseResponseHearder(responseString, "044");

        String[] componentArray = responseString.split("\t");

        // Anything but a success code with exactly seven tab-separated fields shows an error whose
        // dismissal restarts the app.
        if (result != 0 || componentArray.length != 7) {
            MessageDialog w_dlgServerCheck = new MessageDialog(this, ServerResponse
                    .getErrorString(this, result), getResources().getString(
                    R.string.MESSAGE_TITLE_ERROR));
            w_dlgServerCheck.show();
            w_dlgServerCheck.setOnDismissListener(m_lsDissmisServerCheckDlg);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // m_bHomeKeyDown is false only on the first resume after onCreate, which sets up polling;
        // every later resume, such as a return from the background, checks server status instead.
        if (m_bHomeKeyDown) {
            procRequestForCheckServerStatus();
        } else {
            ClaPollingManager.getInstance().init(this);
            ClaPollingManager.getInstance().setOnNewMessageListener(this);
        }

        m_bHomeKeyDown = true;

        ((AdBanner) findViewById(R.id.banner)).show();
    }

    @Override
    public void onNewMessage(String type, String subject, String content, String info, String userId) {

        // Shows the message's subject and content in the notification view when that view was
        // found in the layout.
        if (m_viewNotification != null) {
            m_viewNotification.setContent(content);
            m_viewNotification.setSubject(subject);
            m_viewNotification.notifyMessage();
        }

    }
}
