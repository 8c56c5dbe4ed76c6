/*
 * Lets the user reorder or delete recorded clips, pick an after-effect and preview it, then pass
 * the rendered movie on to the upload or messenger screen. procInit builds the clip list from
 * AppData's progress items, and the index/tag maps stay in step with the ClipView list during
 * drags and deletes. A long press starts a drag, and the scroll view's touch listener handles
 * moves: it reorders the maps and animates neighbours through m_hClipMove, driven by a background
 * thread. Before an effect is shown, CheckClipRearranged decides whether MergeClips must rebuild
 * the merged movie. AddAfterEffect then renders the final movie on a worker thread and hands
 * control back through handlers. Going back renames the clip files into the new order and returns
 * a result to the caller.
 */
package com.garneno.buzzpop;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.torvemex.buzzpop.videoprocess.FileMover;
import com.torvemex.buzzpop.videoprocess.VideoEncoder;
import com.garneno.buzzpop.common.AppActivityManager;
import com.garneno.buzzpop.common.ClaPollingManager;
import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.MessageDialog;
import com.garneno.buzzpop.common.ServerResponse;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.customize.CircleButtonView;
import com.garneno.buzzpop.customize.ClipView;
import com.garneno.buzzpop.customize.MovieBar;
import com.garneno.buzzpop.customize.NotificationView;
import com.garneno.buzzpop.dataclass.AppData;
import com.garneno.buzzpop.dataclass.DownloadedEffectItemInfo;
import com.garneno.buzzpop.dataclass.EffectListData;
import com.garneno.buzzpop.dataclass.ProgressItem;
import com.garneno.buzzpop.http.HttpRequestConnection;
import com.garneno.buzzpop.listener.OnMicRecordFinishListener;
import com.garneno.buzzpop.listener.OnNewMessageListener;
import com.garneno.buzzpop.listener.OnParseResponseListener;
import com.garneno.buzzpop.listener.OnPlayFinishListener;
import com.garneno.buzzpop.listener.OnRecordFinishListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.ArrayList;

/**
 * AfterEffectActivity
 * 
 */
public class AfterEffectActivity extends BuzzPopActivityBase implements
		OnParseResponseListener, OnNewMessageListener, View.OnClickListener,
		OnRecordFinishListener, OnPlayFinishListener,
		OnMicRecordFinishListener {

	/**
	 * Playback states held in m_iPlayState; procPlay, procPause, initVideoProcess and onPlayFinish
	 * move between them.
	 */
	private final int FINAL_STATE_PlAY_IDLE = 0;
	private final int FINAL_STATE_PLAYING = 1;
	private final int FINAL_STATE_PLAY_PAUSE = 2;

	/**
	 * Built-in effect numbers, each equal to the effect's position in FINAL_EFFECT_THUMBS and
	 * m_arrEffectList. Downloaded effects follow from FINAL_EFFECT_THUMBS.length (15) upward, so
	 * any m_iEffectNo of 15 or more refers to downloadedEffectList entry m_iEffectNo - 15.
	 */
	private final int FINAL_EFFECT_INDEX_NONE = 0;
	private final int FINAL_EFFECT_INDEX_EXPLODE = 1;
	private final int FINAL_EFFECT_INDEX_LOVELY = 2;
	private final int FINAL_EFFECT_INDEX_FADE = 3;
	private final int FINAL_EFFECT_INDEX_REPEAT3 = 4;
	private final int FINAL_EFFECT_INDEX_HANAP = 5;
	private final int FINAL_EFFECT_INDEX_HANAW = 6;
	private final int FINAL_EFFECT_INDEX_BALLOON = 7;
	private final int FINAL_EFFECT_INDEX_IRONBALL1 = 8;
	private final int FINAL_EFFECT_INDEX_IRONBALL2 = 9;
	private final int FINAL_EFFECT_INDEX_GAS = 10;
	private final int FINAL_EFFECT_INDEX_MIRV = 11;
	private final int FINAL_EFFECT_INDEX_MISSILE = 12;
	private final int FINAL_EFFECT_INDEX_SHUTTER = 13;
	private final int FINAL_EFFECT_INDEX_HORROR = 14;

	/**
	 * Passed to Util.track on a background task in both onCreate and onResume.
	 */
	private String adTrackId = "365";
	
	/**
	 * Effect buttons are tagged with their index plus 10, so their tags stay clear of the small
	 * tab tags that onClick sends to procSelectTabs.
	 */
	private final int FINAL_EFFECT_START_TAG = 10;
	
	/**
	 * Tab numbers index the parallel lists m_llys and m_arrTabNames and the arrays
	 * FINAL_SENTENCE_IDS and the tab on/off images.
	 */
	private final int FINAL_TAB_EDIT = 0;
	private final int FINAL_TAB_EFFECT = 1;
	private final int FINAL_TAB_AUDIO = 2;

	/**
	 * Effect button width as a share of a 640-unit screen width; on a 1080 px wide screen each
	 * button is 1080 * 125 / 640 = 210 px wide.
	 */
	private final int FINAL_EFFECT_VIEW_WIDTH_WEIGHT = 125;
	/**
	 * Play times are in hundredths of a second, so this default of 600 shows as "6.00" in
	 * procDisplayPlayTime.
	 */
	private final int FINAL_DEFAULT_PLAY_TIME = 600;

	private final boolean FINAL_DIRECTION_RIGHT = true;
	private final boolean FINAL_DIRECTION_LEFT = false;

	/**
	 * Interval for the clip-move thread's messages and also for re-polling effect files in
	 * m_hCheckEffectFilesExist.
	 */
	private final int FINAL_CLIP_SCROLL_DELAY = 30; // ms

	/**
	 * Each neighbour shift is split into steps of a quarter slot pitch. m_hClipMove stops after
	 * its third step and snaps the clips to their slots with procResetClipPosition.
	 */
	private final int FINAL_MAX_CLIP_MOVE_STEP = 4;

	/**
	 * One thumbnail per built-in effect, in FINAL_EFFECT_INDEX order. The array's length is the
	 * number of built-in effects and the offset at which downloaded effects begin.
	 */
	private final int FINAL_EFFECT_THUMBS[] = { R.drawable.aftereffect_effect_none,
			R.drawable.aftereffect_effect_explode, R.drawable.aftereffect_effect_lovely,
			R.drawable.aftereffect_effect_fadeout, R.drawable.aftereffect_effect_repeat,
			R.drawable.aftereffect_effect_hanap,//5
			R.drawable.aftereffect_effect_hanaw,//6
			R.drawable.aftereffect_effect_balloon, //7
			R.drawable.aftereffect_effect_ironball,//8
			R.drawable.aftereffect_effect_ironball2,//9
			R.drawable.aftereffect_effect_smoke,
			R.drawable.aftereffect_effect_marv,
			R.drawable.aftereffect_effect_missile,
			R.drawable.aftereffect_effect_shutter,
			R.drawable.aftereffect_effect_horror };

	/**
	 * File selectors for procGetDownloadedEffectFilePath, each choosing one field of a
	 * DownloadedEffectItemInfo.
	 */
	private final int FINAL_EFFECT_FILE_INDEX_THUMB1 = 0;
	private final int FINAL_EFFECT_FILE_INDEX_THUMB2 = 1;
	private final int FINAL_EFFECT_FILE_INDEX_VIDEO = 2;
	private final int FINAL_EFFECT_FILE_INDEX_VIDEO_ALPHA = 3;

	private final int FINAL_ADD_EFFECT_THUMB = R.drawable.aftereffect_effect_add;

	private final int FINAL_EFFECT_LOADING_THUMB = R.drawable.aftereffect_effect_loading;

	/**
	 * Caption image shown in m_ivSentence for each tab, indexed by tab number.
	 */
	private final int FINAL_SENTENCE_IDS[] = { R.drawable.aftereffect_edit_sentence,
			R.drawable.aftereffect_effect_sentence, R.drawable.aftereffect_audio_sentence, };

	/**
	 * Thumbnails for the three audio buttons, in the same order procInitWidgetVariables adds them
	 * to m_arrAudioBtnList.
	 */
	private final int FINAL_AUDIO_BUTTON_IMAGE_IDS[] = {
			R.drawable.aftereffect_audio_bgm, R.drawable.aftereffect_audio_dubbing,
			R.drawable.aftereffect_audio_adr };

	/**
	 * The clips' top bars cycle through these four images by clip number modulo 4.
	 */
	private final int FINAL_CLIP_TOPBAR_IDS[] = { R.drawable.aftereffect_clip_topbar1,
			R.drawable.aftereffect_clip_topbar2, R.drawable.aftereffect_clip_topbar3,
			R.drawable.aftereffect_clip_topbar4 };

	/**
	 * Base paths of the built-in effects that must be on disk before their buttons are enabled:
	 * effect numbers 5 to 14 with 7 (balloon) left out. procCheckDefaultEffectFilesExist maps
	 * effect number 5 to entry 0, 8 to entry 2, and 14 to entry 8.
	 */
	private String m_arrExceptEffectPath[] = { Constant.EFFECT_HANAP_VIDEOPATH,
			Constant.EFFECT_HANAW_VIDEOPATH, Constant.EFFECT_IRONBALL_VIDEOPATH,
			Constant.EFFECT_IRONBALLS_VIDEOPATH, Constant.EFFECT_GUSBOTTLE_VIDEOPATH,
			Constant.EFFECT_FLINGMISSILE_VIDEOPATH, Constant.EFFECT_MISSILEBOMB_VIDEOPATH,
			Constant.EFFECT_SHUTTER_VIDEOPATH,Constant.EFFECT_HORROR_VIDEOPATH };

	private LinearLayout m_llyEffects;
	private LinearLayout m_llyMore;
	private FrameLayout m_flySentence;
	private FrameLayout m_flyBottom;
	private FrameLayout m_flyCamera;

	private final int FINAL_TAB_ON_BUTTON_IMAGE_IDS[] = { R.drawable.aftereffect_btn_edit_on,
			R.drawable.aftereffect_btn_effect_on, R.drawable.aftereffect_btn_sound_on, };

	private final int FINAL_TAB_OFF_BUTTON_IMAGE_IDS[] = { R.drawable.aftereffect_btn_edit_off,
			R.drawable.aftereffect_btn_effect_off, R.drawable.aftereffect_btn_sound_off, };

	private final int FINAL_EFFECT_LOADING_CHECK_DELAY = 100;

	/**
	 * Minimum play times in hundredths of a second for some effects. getLimitTime returns the same
	 * figures for the matching effect numbers.
	 */
	private final int FINAL_EFFECT_LIMIT_LOVELY = 600;
	private final int FINAL_EFFECT_LIMIT_BIGIRONBALL = 600;
	private final int FINAL_EFFECT_LIMIT_SMALLLIRONBALL = 600;
	private final int FINAL_EFFECT_LIMIT_GAS = 900;
	private final int FINAL_EFFECT_LIMIT_MIRV = 900;
	private final int FINAL_EFFECT_LIMIT_MISSILE = 800;

	// Widget Variables
	private ImageView m_ivPlay;
	private ImageView m_ivBack;
	private ImageView m_ivNext;
	private MovieBar m_seekbar;
	private TextView m_tvPlayTime;
	private TextView m_tvPlayTime0;
	private TextView m_tvTitle;
	private VideoView m_videoView;
	private ImageView m_ivSentence;

	private ArrayList<CircleButtonView> m_arrAudioBtnList;
	private HorizontalScrollView m_hscroll;
	private TextView m_tvDelete;

	private ClipView m_shadow;
	private ArrayList<CircleButtonView> m_arrEffectList;
	private FrameLayout m_fly_edit;

	/**
	 * Tab panels, parallel to m_arrTabNames, both ordered edit, effect, audio.
	 */
	private ArrayList<LinearLayout> m_llys;
	private ArrayList<ImageView> m_arrTabNames;

	// General Variables
	private boolean m_bClipDragState = false;
	private int m_iPlayState;
	private int m_iTabIndex;
	private int m_iEffectNo;
	private int m_nNumberOfEditImages;
	private int m_nEditImagemarginTop;
	private int m_nEditImagemarginLeft;
	private int m_nEditImageWidth;
	private int m_nEditImageHeight;
	private int m_iTouchPositonDx;
	private int m_iTouchPositonDy;

	/**
	 * Auto-scroll step while dragging past the visible edge: one seventh of the screen width.
	 */
	private int m_nClipScrollDx;

	/**
	 * Last touch point from the scroll listener. X is in scroll-content coordinates (event x plus
	 * scrollX) and Y is relative to the scroll view.
	 */
	private int positionX;
	private int positionY;

	/**
	 * Drag-animation state. m_iImageIndex is the slot the dragged clip now occupies.
	 * m_iMoveIndexStart to m_iMoveIndexEnd is the slot range whose clips slide one place in
	 * direction m_bMoveDirection, and m_iMoveStep counts animation steps.
	 */
	private boolean m_bMovingClips;
	private int m_iImageIndex;
	private int m_iMoveStep;
	private int m_iMoveIndexStart;
	private int m_iMoveIndexEnd;
	private boolean m_bMoveDirection;

	/**
	 * BGM chosen in the audio BGM screen; handed to the fade effect and null until one is chosen.
	 */
	private String m_strSelectedBgmPath;
	private int m_iBgmSelectedIndex;

	private int m_nPlayTime;
	/**
	 * Set true at the end of each onResume and cleared before this screen starts its own child
	 * screens. A resume with it still true therefore came from leaving some other way, and
	 * triggers a server status check.
	 */
	private boolean m_bHomeKeyDown;

	private String m_strChattingRoomID;
	private String m_strChatRoomTitle;
	private String m_strChatRoomMemHids;
	private int m_iFromIdx;

	/**
	 * Effect id passed to the upload screen: "20000 + effect number" for built-ins, so this
	 * default "20001" matches the default explode effect, or the eff_id of a downloaded effect.
	 */
	private String m_strEffectId;
	/**
	 * m_arrIndexToTag maps a slot position to a tag, which is the clip's index in m_arrEditImages,
	 * and m_arrTagToIndex is its inverse. For example, after the clip with tag 2 is dragged to
	 * slot 0 of three, m_arrIndexToTag is [2,0,1] and m_arrTagToIndex is [1,2,0].
	 */
	private int[] m_arrIndexToTag;
	private int[] m_arrTagToIndex;
	/**
	 * Play time received at start; procUpdateTopSeekBar always rebuilds the seek bar with this
	 * value.
	 */
	private int m_nInitialPlayTime;
	private NotificationView m_viewNotification;

	/**
	 * Path currently loaded in the video view. procPause compares it with the merged movie path to
	 * tell a preview from the merged movie.
	 */
	private String m_strSetVideoPath;

	/**
	 * Clip views indexed by tag. Each view's id stays its original clip number, which names its
	 * file and picks its progress item.
	 */
	private ArrayList<ClipView> m_arrEditImages;
	/**
	 * Copy of the progress items at start, indexed by original clip number, so the seek bar can be
	 * rebuilt in any order after deletions.
	 */
	private ArrayList<ProgressItem> m_tempMoviebarItemList;
	/**
	 * Clip ids in the order last compared by CheckClipRearranged, its count, and the clip count at
	 * start, which repalceClips uses to rename every original file.
	 */
	private int[] m_pnClipLayoutState = null;
	private int m_nClipCountState = 0;
	private int m_nClipCountOrg = 0;
	/**
	 * initVideoProcess
	 */
	private void initVideoProcess() {
		// Resets to idle with the play button visible and reloads the merged movie at 5 ms. It
		// runs when playback completes, when an audio screen or effect dialog closes, and on
		// resume.
		m_ivPlay.setVisibility(View.VISIBLE);
		m_seekbar.procShowThumb(false);
		m_iPlayState = FINAL_STATE_PlAY_IDLE;
		m_strSetVideoPath = Constant.FILE_MOVIE_FILTER_PATH;
		m_videoView.setVideoPath(m_strSetVideoPath);
		m_videoView.seekTo(5);
	}

	/**
	 * Listener when video playback completes
	 */
	private MediaPlayer.OnCompletionListener m_listenerVideoviewCompletion = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			initVideoProcess();
		}
	};

	/**
	 * Handler for Waiting Effect Download Process
	 */
	private Handler m_hCheckEffectFilesExist = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!procCheckEffectFilesExist())
				m_hCheckEffectFilesExist.sendEmptyMessageDelayed(0, FINAL_CLIP_SCROLL_DELAY);
		}
	};

	/**
	 * Shown after the last clip is deleted; closing that dialog returns to the recording screen.
	 */
	private DialogInterface.OnDismissListener mRecordRestartDlgListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			procGotoTheMakeVideo();
		}
	};

	/**
	 * Callback Listener when user finishes the server check error Dialog
	 */
	private DialogInterface.OnDismissListener m_lsDissmisServerCheckDlg = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			restartApp();
		}
	};

	/**
	 * Resize bitmap
	 * 
	 * @param f
	 *            input file
	 * @return decoded bitmap, or null if the file is not found
	 */
	private Bitmap decodeFile(File f) {
		// Two passes over the file: the first, with inJustDecodeBounds, only reads the size; the
		// second decodes at a power-of-two sample size. The scale doubles while both halved
		// dimensions are still at least 800. For 3200x2400, scale becomes 2 (1600 and 1200
		// qualify, but 600 does not at scale 2), giving a 1600x1200 bitmap. A missing file yields
		// null.
		Bitmap b = null;
		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(new FileInputStream(f), null, o);
			int IMAGE_MAX_SIZE = 800;
			int scale = 1;
			while (o.outWidth / scale / 2 >= IMAGE_MAX_SIZE
					&& o.outHeight / scale / 2 >= IMAGE_MAX_SIZE)
				scale *= 2;

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			b = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);

		} catch (FileNotFoundException e) {

		}
		return b;
	}

	/**
	 * Set font size
	 */
	private void procSetFontSize() {
		Util.setFontSize(m_tvTitle, 8);
		Util.setFontSize(m_tvDelete, 6);
		Util.setFontSize(m_tvPlayTime, 5);
		Util.setFontSize(m_tvPlayTime0, 5);
	}

	/**
	 * Display the play time
	 */
	private void procDisplayPlayTime() {
		// Formats hundredths as seconds with two decimals: 605 becomes "6" + "." + "0" + "5" =
		// "6.05", and 1234 becomes "12.34".
		String w_strPlayTime = m_nPlayTime / 100 + ".";
		if (m_nPlayTime % 100 < 10)
			w_strPlayTime += "0";
		w_strPlayTime += m_nPlayTime % 100;

		m_tvPlayTime.setText(w_strPlayTime);
	}

	/**
	 * procInitGeneralVariables
	 */
	private void procInitGeneralVariables() {
		// Must run before any widget setup, because it sizes the maps from AppData's progress item
		// count and reads the caller's extras. It starts every map as the identity, so the first
		// CheckClipRearranged finds nothing changed.
		m_bHomeKeyDown = false;
		m_strEffectId = "20001";
		m_iPlayState = FINAL_STATE_PlAY_IDLE;
		m_iTabIndex = FINAL_TAB_EFFECT;
		m_iEffectNo = FINAL_EFFECT_INDEX_EXPLODE;
		m_nNumberOfEditImages = 0;
		m_iBgmSelectedIndex = 0;
		m_bMovingClips = false;
		m_nClipScrollDx = Constant.SCREENWIDTH / 7;

		m_strSelectedBgmPath = null;
		m_strSetVideoPath = Constant.FILE_MOVIE_FILTER_PATH;

		m_strChattingRoomID = "";
		m_strChatRoomTitle = "";
		m_strChatRoomMemHids = "";

		m_iFromIdx = getIntent().getIntExtra("from_idx", -1);
		m_nPlayTime = getIntent().getIntExtra("playtime", FINAL_DEFAULT_PLAY_TIME);
		m_strChattingRoomID = getIntent().getStringExtra("chatroom_id");
		m_strChatRoomTitle = getIntent().getStringExtra("chat_title");
		m_strChatRoomMemHids = getIntent().getStringExtra("chattingroom_hids");
		m_nInitialPlayTime = m_nPlayTime;

		m_tempMoviebarItemList = new ArrayList<ProgressItem>();

		m_tempMoviebarItemList.addAll(AppData.getInstance().progressItemsList);

		m_nNumberOfEditImages = AppData.getInstance().progressItemsList.size();

		m_nClipCountState = m_nNumberOfEditImages;
		m_nClipCountOrg = m_nClipCountState;

		m_arrEditImages = new ArrayList<ClipView>();

		int i;
		m_arrTagToIndex = new int[m_nNumberOfEditImages];
		m_arrIndexToTag = new int[m_nNumberOfEditImages];
		
		m_pnClipLayoutState = new int[m_nNumberOfEditImages];
		
		for (i = 0; i < m_nNumberOfEditImages; i++) {
			m_arrTagToIndex[i] = i;
			m_arrIndexToTag[i] = i;
		}
		
		for (i = 0; i < m_nClipCountState; i++) {
			m_pnClipLayoutState[i] = i;
		}
	}

	@Override
	protected void onDestroy() {
		// Pending messages are removed because their handlers touch views and lists that were just
		// set to null.
		super.onDestroy();

		m_viewNotification = null;

		m_seekbar = null;
		m_arrTabNames = null;
		m_llys = null;
		m_arrEffectList = null;
		m_arrEditImages = null;
		m_tempMoviebarItemList = null;
		m_videoView = null;
		m_hscroll = null;
		m_shadow = null;
		m_thread = null;
		m_hscroll = null;
		m_fly_edit = null;
		m_flyBottom = null;
		m_flyCamera = null;

		m_handlerUpdateTopSeekBar.removeMessages(0);
		m_hClipMove.removeMessages(0);
		m_hCheckEffectFilesExist.removeMessages(0);

		System.gc();
	}

	/**
	 * procInitWidgetVariables
	 */
	private void procInitWidgetVariables() {
		// Looks up every widget from activity_aftereffect. The three lists are filled in edit,
		// effect, audio order, or BGM, dubbing, ADR for the audio buttons, which the tab and image
		// arrays rely on.
		m_ivPlay = (ImageView) findViewById(R.id.iv_aftereffect_play);
		m_ivBack = (ImageView) findViewById(R.id.iv_aftereffect_back);
		m_ivNext = (ImageView) findViewById(R.id.iv_aftereffect_next);

		m_seekbar = (MovieBar) findViewById(R.id.timebar_aftereffect);
		m_tvPlayTime = (TextView) findViewById(R.id.tv_aftereffect_time);
		m_tvPlayTime0 = (TextView) findViewById(R.id.tv_aftereffect_time0);
		m_videoView = (VideoView) findViewById(R.id.videoview_aftereffect);
		m_flyBottom = (FrameLayout) findViewById(R.id.fly_aftereffect_bottom);
		m_fly_edit = (FrameLayout) findViewById(R.id.fly_aftereffect_edit);
		m_flyCamera = (FrameLayout) findViewById(R.id.fly_aftereffect_camera);
		m_hscroll = (HorizontalScrollView) findViewById(R.id.hscroll_aftereffect_edit);
		m_shadow = (ClipView) findViewById(R.id.iv_aftereffect_editshadow);
		m_ivSentence = (ImageView) findViewById(R.id.iv_aftereffect_sentence);
		m_tvTitle = (TextView) findViewById(R.id.tv_aftereffect_title);
		m_llyEffects = (LinearLayout) findViewById(R.id.lly_aftereffect_effects);
		m_tvDelete = (TextView) findViewById(R.id.tv_aftereffect_delete);

		m_flySentence = (FrameLayout) findViewById(R.id.fly_aftereffect_sentence);

		m_arrAudioBtnList = new ArrayList<CircleButtonView>();

		m_arrAudioBtnList.add((CircleButtonView) findViewById(R.id.cbv_aftereffect_audio_formulabgm));
		m_arrAudioBtnList.add((CircleButtonView) findViewById(R.id.cbv_aftereffect_audio_dubbing));
		m_arrAudioBtnList.add((CircleButtonView) findViewById(R.id.cbv_aftereffect_audio_adr));

		m_llys = new ArrayList<LinearLayout>();
		m_llys.add((LinearLayout) findViewById(R.id.lly_aftereffect_edit));
		m_llys.add((LinearLayout) findViewById(R.id.lly_aftereffect_effect));
		m_llys.add((LinearLayout) findViewById(R.id.lly_aftereffect_audio));

		m_arrTabNames = new ArrayList<ImageView>();
		m_arrTabNames.add((ImageView) findViewById(R.id.iv_aftereffect_edit));
		m_arrTabNames.add((ImageView) findViewById(R.id.iv_aftereffect_effect));
		m_arrTabNames.add((ImageView) findViewById(R.id.iv_aftereffect_audio));
	}

	/**
	 * procInitWidgets
	 */
	private void procInitWidgets() {
		// Seek bar starts with the full play time and all progress items in recorded order.
		m_seekbar.setPlayTime(m_nPlayTime);
		m_seekbar.updateMovieBar(AppData.getInstance().progressItemsList);

		m_videoView.setOnCompletionListener(m_listenerVideoviewCompletion);
		m_hscroll.setOnTouchListener(scrollTouchListner);

		m_ivBack.setOnTouchListener(Util.touchListener);
		m_ivNext.setOnTouchListener(Util.touchListener);

		m_videoView.setVideoPath(m_strSetVideoPath);
		m_videoView.seekTo(5);

		for (int i = 0; i < m_arrAudioBtnList.size(); i++) {
			m_arrAudioBtnList.get(i).setThumbNailResource(FINAL_AUDIO_BUTTON_IMAGE_IDS[i]);
			m_arrAudioBtnList.get(i).setOnTouchListener(Util.touchListener);
		}
	}

	/**
	 * procAddEffectButtons
	 */
	private void procAddEffectButtons() {
		// Rebuilds every effect button: built-ins with their thumbnails, then one per downloaded
		// effect, with no thumbnail until procCheckDownloadedEffectFilesExist sets one, and last
		// the add button. With 2 downloaded effects, tags are 10 to 24, then 25 and 26, and 27 for
		// the add button. Button 1 (explode) is checked to match the default effect.
		if (m_arrEffectList == null)
			m_arrEffectList = new ArrayList<CircleButtonView>();

		m_arrEffectList.clear();
		m_llyEffects.removeAllViews();

		int w_nEffectWidth = Constant.SCREENWIDTH * FINAL_EFFECT_VIEW_WIDTH_WEIGHT / 640;

		int i;
		CircleButtonView w_cbvEffect;
		FrameLayout.LayoutParams w_effectThumbParams = new FrameLayout.LayoutParams(w_nEffectWidth, FrameLayout.LayoutParams.MATCH_PARENT);
		for (i = 0; i < FINAL_EFFECT_THUMBS.length; i++) {
			w_cbvEffect = new CircleButtonView(this);
			w_cbvEffect.setThumbNailResource(FINAL_EFFECT_THUMBS[i]);
			w_cbvEffect.setTag(i + FINAL_EFFECT_START_TAG);
			w_cbvEffect.setCheck(false);
			w_cbvEffect.setOnClickListener(this);
			m_llyEffects.addView(w_cbvEffect, w_effectThumbParams);
			m_arrEffectList.add(w_cbvEffect);
		}

		for (i = 0; i < EffectListData.getInstance().downloadedEffectList.size(); i++) {
			w_cbvEffect = new CircleButtonView(this);
			w_cbvEffect.setTag(FINAL_EFFECT_THUMBS.length + i + FINAL_EFFECT_START_TAG);
			w_cbvEffect.setCheck(false);
			w_cbvEffect.setOnClickListener(this);
			m_llyEffects.addView(w_cbvEffect, w_effectThumbParams);
			m_arrEffectList.add(w_cbvEffect);
		}

		w_cbvEffect = new CircleButtonView(this);
		w_cbvEffect.setThumbNailResource(FINAL_ADD_EFFECT_THUMB);
		w_cbvEffect.setTag(FINAL_EFFECT_THUMBS.length
				+ EffectListData.getInstance().downloadedEffectList.size() + FINAL_EFFECT_START_TAG);
		w_cbvEffect.setCheck(false);
		w_cbvEffect.setOnClickListener(this);
		m_llyEffects.addView(w_cbvEffect, w_effectThumbParams);
		m_arrEffectList.add(w_cbvEffect);

		m_arrEffectList.get(1).setCheck(true);

		m_shadow.setBackgroundResource(R.drawable.aftereffect_clip_background);
	}

	/**
	 * procAddEditImages
	 */
	private void procAddEditImages() {
		// Clip size comes from the bottom panel's weighted share of an 1136-unit screen height. At
		// 1920 px and weight 200: panel 338, clip height 304, width 258, top margin 16, side
		// margin 8. The slot pitch is then 274, so clip i sits at left 274*i + 8. Each clip's id
		// and tag start as its clip number.
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) m_flyBottom.getLayoutParams();
		float llyHeight = getResources().getDisplayMetrics().heightPixels * param.weight
				/ 1136.0F;

		m_nEditImageHeight = (int) llyHeight * 9 / 10;
		m_nEditImageWidth = m_nEditImageHeight * 17 / 20;
		m_nEditImagemarginTop = (int) llyHeight / 20;
		m_nEditImagemarginLeft = (int) llyHeight / 40;

		for (int i = 0; i < m_nNumberOfEditImages; i++) {
			ClipView cv = new ClipView(this);
			m_fly_edit.addView(cv);
			m_arrEditImages.add(cv);
			android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) cv
					.getLayoutParams();
			params.leftMargin = (m_nEditImagemarginLeft * 2 + m_nEditImageWidth) * i
					+ m_nEditImagemarginLeft;
			params.topMargin = m_nEditImagemarginTop;
			params.width = m_nEditImageWidth;
			params.height = m_nEditImageHeight;
			cv.setLayoutParams(params);
			cv.setId(i);
			cv.setTag(i);
			cv.setOnLongClickListener(mLongClickListener);
			Bitmap bm = PeekImageThumb(i);
			cv.setClipImage(bm);
			cv.setTopbarImageFromResource(FINAL_CLIP_TOPBAR_IDS[i % FINAL_CLIP_TOPBAR_IDS.length]);
			Util.setAlpha(cv, (float) 1.0);
			cv.setOnTouchListener(mImageTouchListener);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setContentView must come before any findViewById, and procInit reads the views it
		// creates.
		super.onCreate(savedInstanceState);
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... voids) {
				Util.track(adTrackId);
				return null;
			}
		}.execute();

		setContentView(R.layout.activity_aftereffect);
		
		m_viewNotification = (NotificationView) findViewById(R.id.view_notification);
		
		ClaPollingManager.getInstance().init(this);
		ClaPollingManager.getInstance().setOnNewMessageListener(this);

		procInit();
	}

	/**
	 * procInit
	 */
	private void procInit() {
		// Order matters: counts and maps come first, then widget references, then the views that
		// use them. procSelectTabs runs after the clips exist because it calls
		// CheckClipRearranged, and the effect-file polling needs the effect buttons.
		procInitGeneralVariables();
		procInitWidgetVariables();
		procInitWidgets();
		procSetFontSize();
		procAddEffectButtons();
		procAddEditImages();
		procSelectTabs(m_iTabIndex);

		m_hCheckEffectFilesExist.sendEmptyMessage(0);

		procDisplayPlayTime();
	}

	/**
	 * procClipActionDown
	 */
	private void procClipActionDown() {
		// Starts a drag of the clip in slot m_iImageIndex. Long clicks are disabled so a second
		// drag cannot start, the other clips dim to 0.25, and the shadow copy gets the clip's
		// image and top bar. The grab point is taken as half the clip width from both the left and
		// the top.
		m_bMovingClips = false;
		m_bClipDragState = true;
		m_hscroll.setBackgroundResource(R.color.clip_del_back);
		m_arrEditImages.get(m_arrIndexToTag[m_iImageIndex]).setBackgroundResource(
				R.drawable.aftereffect_clip_background);
		m_arrEditImages.get(m_arrIndexToTag[m_iImageIndex]).bringToFront();

		m_iTouchPositonDy = m_nEditImageWidth / 2;
		m_iTouchPositonDx = m_nEditImageWidth / 2;

		for (int i = 0; i < m_nNumberOfEditImages; i++) {
			m_arrEditImages.get(m_arrIndexToTag[i]).setLongClickable(false);

			if (i != m_iImageIndex)
				Util.setAlpha(m_arrEditImages.get(m_arrIndexToTag[i]), (float) 0.25);
		}

		Util.setAlpha(m_shadow, (float) 1.0);
		m_shadow.setClipImage(m_arrEditImages.get(m_arrIndexToTag[m_iImageIndex]).getClipImage());
		m_shadow.setTopbarImageFromResource(m_arrEditImages
				.get(m_arrIndexToTag[m_iImageIndex]).getTopbarImageId());

		procShowDeleteText(true);
		procSetEnableTab(false);
	}
	
	/**
	 * procClipActionUp
	 */
	private void procClipActionUp() {
		// Ends a drag: every clip snaps to the slot its index gives and regains long clicks and
		// full opacity. The size check skips the highlight reset when the slot's tag no longer
		// names a list entry, as after a deletion. The seek bar is rebuilt in the new order.
		m_bClipDragState = false;
		for (int i = 0; i < m_nNumberOfEditImages; i++) {
			procResetClipPosition(i);
			Util.setAlpha(m_arrEditImages.get(m_arrIndexToTag[i]), (float) 1.0);
			m_arrEditImages.get(m_arrIndexToTag[i]).setLongClickable(true);
		}
		
		if (m_arrEditImages.size() > m_arrIndexToTag[m_iImageIndex]) {
			m_arrEditImages.get(m_arrIndexToTag[m_iImageIndex])
					.setBackgroundResource(R.color.transparent);
		}
		
		m_hscroll.setBackgroundResource(R.color.thumbnail_back);
		
		procShowDeleteText(false);
		procHideShadow();
		procUpdateTopSeekBar();
		procSetEnableTab(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 425
				&& resultCode == 513) {
			procAddEffectButtons();
			if (m_hCheckEffectFilesExist != null)
				m_hCheckEffectFilesExist.sendEmptyMessage(0);
		}

		if (requestCode == 424
				&& resultCode == 516) {
			if (m_hCheckEffectFilesExist != null)
				m_hCheckEffectFilesExist.sendEmptyMessage(0);
		}

		if (requestCode == 410
				&& resultCode == 506) {
			procGotoTheMakeVideo();
		}
		if (requestCode == 412) {
			if (resultCode == 508) {
				if (data != null) {
					m_strSelectedBgmPath = data.getStringExtra("bgm path");
					m_iBgmSelectedIndex = data.getIntExtra("bgm_index", 0);
				}
			}
			initVideoProcess();
		}
		if (requestCode == 413)
			initVideoProcess();
		if (requestCode == 414)
			initVideoProcess();
	}

	/**
	 * Reads the frame at time 0 of clip file "<clip path><n>.mp4" through the native encoder into
	 * a 480x480 int buffer, then copies those pixels into an ARGB_8888 bitmap.
	 */
	private Bitmap PeekImageThumb(int p_nClipNo) {
		long pVideoContext = VideoEncoder.CreateMuxer();

		String movFilePath = Constant.FILE_MOVIE_FILTER_CLIP_PATH + p_nClipNo + ".mp4";

		IntBuffer tmpBuf = IntBuffer.allocate(480 * 480);
		VideoEncoder.Open(pVideoContext, movFilePath, 0, 0);
		VideoEncoder.PeekImage(pVideoContext, (double) 0, tmpBuf.array());
		VideoEncoder.Close(pVideoContext);

		Bitmap bmp = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
		tmpBuf.position(0);
		bmp.copyPixelsFromBuffer(tmpBuf);

		return bmp;
	}

	private long MergeClips() {
		// Joins clip files with "|" in current slot order by original id; with slot order ids
		// 2,0,1 the list is "…2.mp4|…0.mp4|…1.mp4". It reads slot 0 unconditionally, so at least
		// one clip must remain. This variant runs on the UI thread and updates the seek bar
		// directly.
		int i;
		int idx = m_arrEditImages.get(m_arrIndexToTag[0]).getId();
		String files = Constant.FILE_MOVIE_FILTER_CLIP_PATH + idx + ".mp4";

		for (i = 1; i < m_nNumberOfEditImages; i++) {
			idx = m_arrEditImages.get(m_arrIndexToTag[i]).getId();
			files += "|" + Constant.FILE_MOVIE_FILTER_CLIP_PATH + idx + ".mp4";
		}

		VideoEncoder.MergeVideoFiles(files, Constant.FILE_MOVIE_FILTER_PATH);
		procUpdateTopSeekBar();
		return 0;
	}
	
	/**
	 * Same merge for the worker thread in procApplyAfterAffect; the seek bar update is posted to a
	 * handler so the view is touched only on the UI thread.
	 */
	private long MergeClipsForThread() {
		int i;
		int idx = m_arrEditImages.get(m_arrIndexToTag[0]).getId();
		String files = Constant.FILE_MOVIE_FILTER_CLIP_PATH + idx + ".mp4";

		for (i = 1; i < m_nNumberOfEditImages; i++) {
			idx = m_arrEditImages.get(m_arrIndexToTag[i]).getId();
			files += "|" + Constant.FILE_MOVIE_FILTER_CLIP_PATH + idx + ".mp4";
		}

		VideoEncoder.MergeVideoFiles(files, Constant.FILE_MOVIE_FILTER_PATH);
		
		m_handlerUpdateTopSeekBar.sendEmptyMessage(0);
		return 0;
	}

	private void procUpdateTopSeekBar() {
		// Rebuilds the seek bar items in slot order, taking each clip's progress item from the
		// start-time copy by its original id.
		m_seekbar.initData();
		m_seekbar.setPlayTime(m_nInitialPlayTime);

		for (int i = 0; i < m_nNumberOfEditImages; i++) {
			m_seekbar.getData().add(
					m_tempMoviebarItemList
							.get(m_arrEditImages.get(m_arrIndexToTag[i]).getId()));
		}

		m_seekbar.invalidate();
	}

	private boolean CheckClipRearranged() {
		// Compares the current slot order of clip ids with the last remembered one, stores the new
		// order, and reports whether anything differed. From [0,1,2] to [1,0,2] it returns true
		// once; the next call returns false until another change. A count change from deletion
		// always counts as changed.
		boolean w_bRet = false;

		if ((m_pnClipLayoutState != null) && (m_arrIndexToTag != null)) {
			if (m_nClipCountState != m_nNumberOfEditImages) {
				m_nClipCountState = m_nNumberOfEditImages;
				for (int i = 0; i < m_nClipCountState; i++) {
					int idx = m_arrEditImages.get(m_arrIndexToTag[i]).getId();
					m_pnClipLayoutState[i] = idx;
				}
	
				w_bRet = true;
			}else {
				for (int i = 0; i < m_nClipCountState; i++) {
					int idx = m_arrEditImages.get(m_arrIndexToTag[i]).getId();
					if (m_pnClipLayoutState[i] != idx) {
						m_pnClipLayoutState[i] = idx;
						w_bRet = true;
					}
				}
			}
		}else {
			w_bRet = false;
		}

		return w_bRet;
	}
	
	private void addFadeEffect() {
		// Renders the fade version of the merged movie, with the chosen BGM, into the final movie
		// path.
		VideoEncoder.MakeFadeEffectVideo(Constant.FILE_MOVIE_FILTER_PATH, m_strSelectedBgmPath,
				Constant.FILE_MOVIE_FINAL_PATH, Constant.FILE_TEMP_PATH);
	}

	private void repalceClips() {
		// Two-phase rename so that file numbers follow the new slot order. First every original
		// clip i becomes "_tmp i", then each slot i takes "_tmp<id>". For ids [2,0] out of three:
		// _tmp2 becomes 0, _tmp0 becomes 1, and _tmp1 (deleted) is left. Renaming directly would
		// overwrite files still needed, e.g. 2 onto 0 before 0 has moved.
		File fileOrg;
		File fileNew;
		
		int i;
		
		for (i = 0; i < m_nClipCountOrg; i++) {
			fileOrg = new File(Constant.FILE_MOVIE_FILTER_CLIP_PATH + i + ".mp4");
			fileNew = new File(Constant.FILE_MOVIE_FILTER_CLIP_PATH + "_tmp" + i + ".mp4");
			
			if (fileNew.exists()){
				fileNew.delete();
			}
			
			fileOrg.renameTo(fileNew);
		}
		
		if ((m_arrEditImages.size() < m_nNumberOfEditImages) || (m_arrIndexToTag.length < m_nNumberOfEditImages)){
			return;
		}
		
		for (i = 0; i < m_nNumberOfEditImages; i++) {
			int idx = m_arrEditImages.get(m_arrIndexToTag[i]).getId();
			fileNew = new File(Constant.FILE_MOVIE_FILTER_CLIP_PATH + i + ".mp4");
			fileOrg = new File(Constant.FILE_MOVIE_FILTER_CLIP_PATH + "_tmp" + idx + ".mp4");
			
			if (fileNew.exists()){
				fileNew.delete();
				}
				fileOrg.renameTo(fileNew);
		
		}
	}

	private void addExplodeEffect(String p_szMovPath) {
		// Appends the effect clip after the merged movie; also used for the horror effect.
		String files;
		files = Constant.FILE_MOVIE_FILTER_PATH  + "|" + p_szMovPath;
		VideoEncoder.MergeVideoFiles(files, Constant.FILE_MOVIE_FINAL_PATH);
	}
	
	private void addShutterEffect(String p_szMovPath) {
		VideoEncoder.MakeShutEffectVideo(Constant.FILE_MOVIE_FILTER_PATH,
		p_szMovPath,		
		Constant.FILE_MOVIE_FINAL_PATH, Constant.FILE_TEMP_PATH);
}

	private void addAlphaEffect(String p_szMovPath) {
		// Renders only when the effect file exists and is readable; otherwise this call writes no
		// final movie.
		File w_fEffect = new File(p_szMovPath);
		if(w_fEffect.exists() && w_fEffect.canRead())
			VideoEncoder.MakeAlphaEffectVideo240(Constant.FILE_MOVIE_FILTER_PATH, p_szMovPath, Constant.FILE_MOVIE_FINAL_PATH, Constant.FILE_TEMP_PATH);		
}

	private void addRepeatEffect() {
		// Final movie is the merged movie played three times in a row.
		String files;
		files = Constant.FILE_MOVIE_FILTER_PATH + "|" + Constant.FILE_MOVIE_FILTER_PATH
				+ "|" + Constant.FILE_MOVIE_FILTER_PATH;
		VideoEncoder.MergeVideoFiles(files, Constant.FILE_MOVIE_FINAL_PATH);
	}
	
	/**
	 * Native check that the merged movie suits the balloon effect; procSelectEffect refuses
	 * balloon when it returns false.
	 */
	private boolean EnableBalloonEffect() {
		return VideoEncoder.CheckValidBalloonEffect(Constant.FILE_MOVIE_FILTER_PATH,
				Constant.FILE_EFFECT_DEFAULT_DIRECTORY + File.separator + "leaf.dat");
	}
	
	private void addBalloonEffect() {
		VideoEncoder.MakeBalloonEffectVideo(Constant.FILE_MOVIE_FILTER_PATH,
				Constant.FILE_EFFECT_DEFAULT_DIRECTORY + File.separator + "ae_explode_preview.mp4",
				Constant.FILE_EFFECT_DEFAULT_DIRECTORY + File.separator + "leaf.dat",
				Constant.FILE_EFFECT_DEFAULT_DIRECTORY + File.separator + "sound4balloon.mp3",
				Constant.FILE_MOVIE_FINAL_PATH, Constant.FILE_TEMP_PATH);
	}

	/**
	 * moves a clip one animation step to the left or right
	 * 
	 * @param paramImageTag
	 * @param rightDirection
	 */
	private void MoveAnimation(int paramImageTag, boolean rightDirection) {
		// Shifts a clip by a quarter of the slot pitch; with pitch 274 that is 68 px per step.
		android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) m_arrEditImages
				.get(paramImageTag).getLayoutParams();
		if (rightDirection)
			params.leftMargin += (m_nEditImageWidth + m_nEditImagemarginLeft * 2) / FINAL_MAX_CLIP_MOVE_STEP;
		else
			params.leftMargin -= (m_nEditImageWidth + m_nEditImagemarginLeft * 2) / FINAL_MAX_CLIP_MOVE_STEP;
		params.topMargin = m_nEditImagemarginTop;
		m_arrEditImages.get(paramImageTag).setLayoutParams(params);
	}

	private boolean isInClipRegion(int paramX, int paramY, int paramIndex) {
		// True when the point lies inside slot paramIndex without its side margins, and below the
		// top margin by less than the clip width. With pitch 274 and margin 8, slot 1 spans x from
		// 282 to 540 exclusive.
		return (paramY > m_nEditImagemarginTop && paramY < m_nEditImagemarginTop + m_nEditImageWidth)
				&& (paramX > (m_nEditImagemarginLeft * 2 + m_nEditImageWidth) * paramIndex
						+ m_nEditImagemarginLeft && paramX < (m_nEditImagemarginLeft * 2 + m_nEditImageWidth)
						* (paramIndex + 1) - m_nEditImagemarginLeft);
	}

	/**
	 * drag image
	 * 
	 * @param event
	 */
	private void procDragImage(MotionEvent event) {
		// Keeps the grab point under the finger, adding scrollX because the margin is in content
		// coordinates. When the clip leaves the scroll view's height, the shadow copy is drawn in
		// its place.
		android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) m_arrEditImages
				.get(m_arrIndexToTag[m_iImageIndex]).getLayoutParams();
		params.leftMargin = (int) event.getX() - m_iTouchPositonDx + m_hscroll.getScrollX();
		params.topMargin = (int) event.getY() - m_iTouchPositonDy;
		m_arrEditImages.get(m_arrIndexToTag[m_iImageIndex]).setLayoutParams(params);

		if ((params.topMargin >= 0) && (params.topMargin + params.height <= m_hscroll.getHeight()))
			procHideShadow();
		else
			procDrawShadow();
	}

	/**
	 * procDrawShadow
	 */
	private void procDrawShadow() {
		android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) m_shadow
				.getLayoutParams();
		// positionX is in content coordinates, so scrollX is subtracted; the bottom panel's top
		// turns the scroll-relative Y into the shadow's coordinates.
		params.leftMargin = positionX - m_hscroll.getScrollX() - m_iTouchPositonDx;
		params.topMargin = m_flyBottom.getTop() + positionY - m_iTouchPositonDy;
		params.width = m_nEditImageWidth;
		params.height = m_nEditImageHeight;
		m_shadow.setLayoutParams(params);

		if (!m_shadow.isShown()) {
			m_shadow.setVisibility(View.VISIBLE);
			m_arrEditImages.get(m_arrIndexToTag[m_iImageIndex]).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * procHideShadow
	 */
	private void procHideShadow() {
		// The guard skips the clip when its tag is past the end of the list, as after a deletion.
		m_shadow.setVisibility(View.INVISIBLE);
		if (m_arrEditImages.size() > m_arrIndexToTag[m_iImageIndex])
			m_arrEditImages.get(m_arrIndexToTag[m_iImageIndex]).setVisibility(View.VISIBLE);
	}

	/**
	 * procPushMove
	 * 
	 * @param startIndex
	 * @param endIndex
	 */
	private void procPushMove(int startIndex, int endIndex) {
		// Rotates the dragged tag from startIndex to endIndex and records the slots that must
		// slide. With [a,b,c,d], moving 3 to 1 gives [a,d,b,c] and slots 2 and 3 move right.
		// Moving 1 to 3 gives [a,c,d,b] and slots 1 and 2 move left. The inverse map is rebuilt
		// after either case.
		m_iImageIndex = endIndex;
		int i;
		if (startIndex > endIndex) {
			int tagOfendIndex = m_arrIndexToTag[startIndex];
			for (i = startIndex; i > endIndex; i--) {
				m_arrIndexToTag[i] = m_arrIndexToTag[i - 1];
			}
			m_arrIndexToTag[endIndex] = tagOfendIndex;
			m_iMoveIndexStart = endIndex + 1;
			m_iMoveIndexEnd = startIndex;

			m_bMoveDirection = FINAL_DIRECTION_RIGHT;
		} else {
			int tagOfendIndex = m_arrIndexToTag[startIndex];
			for (i = startIndex; i < endIndex; i++) {
				m_arrIndexToTag[i] = m_arrIndexToTag[i + 1];
			}
			m_arrIndexToTag[endIndex] = tagOfendIndex;
			m_iMoveIndexStart = startIndex;
			m_iMoveIndexEnd = endIndex - 1;

			m_bMoveDirection = FINAL_DIRECTION_LEFT;
		}

		for (i = 0; i < m_nNumberOfEditImages; i++) {
			m_arrTagToIndex[m_arrIndexToTag[i]] = i;
		}
	}

	/**
	 * procResetClipPosition
	 * 
	 * @param index
	 */
	private void procResetClipPosition(int index) {
		// Same slot formula as procAddEditImages: left = pitch * slot + side margin.
		android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) m_arrEditImages
				.get(m_arrIndexToTag[index]).getLayoutParams();
		params.leftMargin = (m_nEditImagemarginLeft * 2 + m_nEditImageWidth) * index
				+ m_nEditImagemarginLeft;
		params.topMargin = m_nEditImagemarginTop;
		m_arrEditImages.get(m_arrIndexToTag[index]).setLayoutParams(params);
	}

	/**
	 * procGotoTheMakeVideo
	 */
	private void procGotoTheMakeVideo() {
		// Renames clip files into the current order and then returns result 505 with the play
		// time, keyed by a string resource. It is reached from the back key, the back button, the
		// empty-clips dialog and result 410/506.
		repalceClips();
		
		Intent data = getIntent().putExtra(
				getResources().getString(R.string.INTENT_INTEGER_PLAYTIME), m_nPlayTime);
		setResult(505, data);
		finish();
	}

	/**
	 * procShowDeleteText
	 * 
	 * @param show
	 */
	private void procShowDeleteText(boolean show) {
		if (show) {
			m_tvDelete.setVisibility(View.VISIBLE);
			m_ivSentence.setVisibility(View.INVISIBLE);
		} else {
			m_tvDelete.setVisibility(View.INVISIBLE);
			m_ivSentence.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * procDeleteClipImage
	 * 
	 * @param paramImageIndex
	 */
	private void procDeleteClipImage(int paramImageIndex) {
		// Pushes the clip to the last slot, removes its view and list entry, and renumbers the
		// rest. Removing from the list shifts higher tags down by one, so each tag above the
		// removed one is decremented. For [0,2,1] deleting slot 0 gives [2,1,0], tag 0 is removed,
		// and the slots become [1,0]. View ids keep their original clip numbers, so merging still
		// finds the right files.
		procPushMove(paramImageIndex, m_nNumberOfEditImages - 1);
		int w_iSelectedClipTag = m_arrIndexToTag[m_nNumberOfEditImages - 1];
		ClipView w_cvSeletedClip = m_arrEditImages.get(w_iSelectedClipTag);

		m_fly_edit.removeView(w_cvSeletedClip);
		m_arrEditImages.remove(w_iSelectedClipTag);
		m_nNumberOfEditImages--;
		if (m_nNumberOfEditImages == 0)
			Util.setEnableState(m_ivNext, false);

		for (int i = 0; i < m_nNumberOfEditImages; i++) {
			if (m_arrIndexToTag[i] > m_arrIndexToTag[m_nNumberOfEditImages])
				m_arrIndexToTag[i]--;
			m_arrTagToIndex[m_arrIndexToTag[i]] = i;
			m_arrEditImages.get(m_arrIndexToTag[i]).setTag(m_arrIndexToTag[i]);
		}

		procUpdateTopSeekBar();
		if (m_nNumberOfEditImages == 0) {
			MessageDialog dlgRecordRestart = new MessageDialog(AfterEffectActivity.this,
					getResources().getString(R.string.MESSAGE_RECORD_RESTART), null);
			dlgRecordRestart.show();
			dlgRecordRestart.setOnDismissListener(mRecordRestartDlgListener);
		}
	}

	/**
	 * drives clip move steps while clips are moving
	 */
	private Runnable runnableClipMove = new Runnable() {
		// Posts a step message every 30 ms until m_bMovingClips is cleared, either by m_hClipMove
		// after its third step or on touch release.
		@Override
		public void run() {
			while (m_bMovingClips) {
				try {
					m_hClipMove.sendEmptyMessage(0);
					Thread.sleep(FINAL_CLIP_SCROLL_DELAY);
				} catch (Exception e) {
				}
			}
		}
	};

	Thread m_thread = null;

	/**
	 * procSetNextandBackBtnState
	 */
	private void procSetNextandBackBtnState(boolean paramEnable) {
		if (paramEnable) {
			Util.setEnableState(m_ivBack, true);
			Util.setEnableState(m_ivNext, true);
		} else {
			Util.setEnableState(m_ivBack, false);
			Util.setEnableState(m_ivNext, false);
		}
	}

	/**
	 * procCheckScrollingState
	 * 
	 * @return true if the scroll view was scrolled
	 */
	private boolean procCheckScrollingState() {
		// Scrolls one step left when the dragged clip's left edge is left of the visible area and
		// the view is not at 0. It scrolls right when the right edge passes the visible width,
		// unless the clip is in the last slot. The caller repeats while this returns true.
		boolean result = true;

		ClipView w_cvSelected = m_arrEditImages.get(m_arrIndexToTag[m_iImageIndex]);

		if (w_cvSelected.getLeft() < m_hscroll.getScrollX() && m_hscroll.getScrollX() > 0) {
			m_hscroll.smoothScrollTo(m_hscroll.getScrollX() - m_nClipScrollDx,
					m_hscroll.getScrollY());
		} else if (w_cvSelected.getRight() > m_hscroll.getScrollX() + m_hscroll.getWidth()
				&& m_iImageIndex != m_nNumberOfEditImages - 1) {
			m_hscroll
					.smoothScrollTo(m_hscroll.getScrollX() + m_nClipScrollDx, m_hscroll.getScrollY());
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * module for moving clip
	 */
	Handler m_hClipMove = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the UI thread for each thread tick, sliding the recorded slot range one
			// step. On step 3 it snaps all clips except the dragged one to their slots and ends
			// the animation.
			m_iMoveStep++;

			for (int i = m_iMoveIndexStart; i <= m_iMoveIndexEnd; i++)
				MoveAnimation(m_arrIndexToTag[i], m_bMoveDirection);

			if (m_iMoveStep == 3) {
				m_hClipMove.removeMessages(0);

				for (int i = 0; i < m_nNumberOfEditImages; i++) {
					if (i != m_iImageIndex)
						procResetClipPosition(i);
				}

				m_bMovingClips = false;
			}
		}
	};

	/**
	 * scrollTouchListner
	 */
	View.OnTouchListener scrollTouchListner = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Receives moves during a drag, since the drag starts from a long press on a clip. A
			// move drags the clip and auto-scrolls. When no animation is running, it reorders into
			// the first other slot under the touch point and starts the step thread. Release or
			// cancel stops the animation and deletes the clip if it overlaps the delete area.
			boolean result = false;

			positionX = (int) event.getX() + m_hscroll.getScrollX();
			positionY = (int) event.getY();

			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (m_bClipDragState) {
					procDragImage(event);
					while (procCheckScrollingState())
						;
					if (!m_bMovingClips) {
						for (int i = 0; i < m_nNumberOfEditImages; i++) {
							if (i != m_iImageIndex && isInClipRegion(positionX, positionY, i)) {
								procPushMove(m_iImageIndex, i);

								m_iMoveStep = 0;
								m_bMovingClips = true;
								new Thread(runnableClipMove).start();
								break;
							}
						}
						return true;
					}

					result = true;
				}
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL
					|| event.getAction() == MotionEvent.ACTION_UP) {
				if (m_bClipDragState) {
					m_bMovingClips = false;
					m_hClipMove.removeMessages(0);
					Log.d("Touch UP", "OK");

					if (isInDeleteRegion(positionX, positionY))
						procDeleteClipImage(m_iImageIndex);
					procClipActionUp();
				}
			}

			return result;
		}
	};

	/**
	 * ends the clip drag when the clip itself is released
	 */
	View.OnTouchListener mImageTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Ends the drag when the clip itself gets the release. Returning false leaves the
			// event to the view's own handling, so long clicks still fire.
			if (event.getAction() == MotionEvent.ACTION_UP)
				procClipActionUp();
			return false;
		}
	};

	/**
	 * starts dragging the long-pressed clip
	 */
	View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// Tag is the clip's list index; the inverse map turns it into the slot the drag starts
			// from.
			m_iImageIndex = m_arrTagToIndex[Integer.parseInt(v.getTag().toString())];
			procClipActionDown();
			return false;
		}
	};

	private boolean isInDeleteRegion(int x, int y) {
		// Only the vertical span is tested. It is true when either edge of the caption area lies
		// strictly inside the clip's span, so an area that fully encloses the clip gives false.
		// Example: panel top 1200, y -300, offset 129 give clip 771 to 1075; an area from 900 to
		// 1000 has its bottom edge inside.
		int imageTop = m_flyBottom.getTop() + y - m_iTouchPositonDy;
		int imageBottom = imageTop + m_nEditImageHeight;
		int deleteRegionTop = m_flySentence.getTop();
		int deleteRegionBottom = m_flySentence.getBottom();

		return (deleteRegionBottom < imageBottom && deleteRegionBottom > imageTop)
				|| (deleteRegionTop < imageBottom && deleteRegionTop > imageTop);
	}

	/**
	 * procSetEnableTab
	 * 
	 * @param enable
	 */
	private void procSetEnableTab(boolean enable) {
		for (int i = 0; i < m_arrTabNames.size(); i++)
			Util.setEnableState(m_arrTabNames.get(i), enable);
	}

	/**
	 * procSelectTabs
	 * 
	 * @param tabIndex
	 */
	private void procSelectTabs(int tabIndex) {
		// Shows one panel and swaps tab images; the loop's count of 3 matches the three tab lists.
		// Leaving the edit tab remerges the clips if their order changed. The play button shows
		// play1 on the edit tab, or with no effect selected on the effect tab, and play2
		// otherwise.
		m_ivSentence.setImageResource(FINAL_SENTENCE_IDS[tabIndex]);
		for (int i = 0; i < 3; i++) {
			m_llys.get(i).setVisibility(View.INVISIBLE);
			m_arrTabNames.get(i).setImageResource(FINAL_TAB_OFF_BUTTON_IMAGE_IDS[i]);
		}
		m_llys.get(tabIndex).setVisibility(View.VISIBLE);
		m_arrTabNames.get(tabIndex).setImageResource(FINAL_TAB_ON_BUTTON_IMAGE_IDS[tabIndex]);
		m_iTabIndex = tabIndex;
		m_ivPlay.setImageResource(R.drawable.aftereffect_btn_play2);
		if (tabIndex != FINAL_TAB_EDIT) {
			if (CheckClipRearranged()) {
				MergeClips();
			}
			if (m_iEffectNo == FINAL_EFFECT_INDEX_NONE && tabIndex == FINAL_TAB_EFFECT)
				m_ivPlay.setImageResource(R.drawable.aftereffect_btn_play1);
		} else {
			m_ivPlay.setImageResource(R.drawable.aftereffect_btn_play1);
		}
	}

	/**
	 * procPlay
	 */
	public void procPlay() {
		// From idle, the edit tab plays the merged movie directly and other tabs render the effect
		// on a worker thread, which later plays the final movie. A pause resumes playback. In
		// every case the play button is hidden and the state becomes playing.
		if (m_iPlayState == FINAL_STATE_PlAY_IDLE) {
			if (m_iTabIndex == FINAL_TAB_EDIT) {
				if (CheckClipRearranged()) {
					MergeClips();
				}
				m_strSetVideoPath = Constant.FILE_MOVIE_FILTER_PATH;
				
				m_videoView.setVideoPath(m_strSetVideoPath);
				m_videoView.start();
				m_seekbar.procPlayStart();
			} else {
				procApplyAfterAffect(false);
			}
		} else if (m_iPlayState == FINAL_STATE_PLAY_PAUSE) {
			m_videoView.start();
			m_seekbar.procPlayResume();
		}


		m_ivPlay.setVisibility(View.INVISIBLE);
		m_iPlayState = FINAL_STATE_PLAYING;
	}

	/**
	 * procPause
	 */
	public void procPause() {
		// While a preview or final movie is loaded, a tap switches to the merged movie and
		// restarts it instead of pausing. Only the merged movie is actually paused.
		if (m_iPlayState == FINAL_STATE_PLAYING) {
			if (!m_strSetVideoPath.equals(Constant.FILE_MOVIE_FILTER_PATH)) {
				m_strSetVideoPath = Constant.FILE_MOVIE_FILTER_PATH;

				m_videoView.setVideoPath(m_strSetVideoPath);
				m_ivPlay.setVisibility(View.INVISIBLE);
				m_videoView.start();
				m_seekbar.procPlayStart();
				m_iPlayState = FINAL_STATE_PLAYING;
			} else{
				m_seekbar.procPlayPause();
				m_videoView.pause();
				m_ivPlay.setVisibility(View.VISIBLE);
				m_iPlayState = FINAL_STATE_PLAY_PAUSE;
			}
		}
	}

	/**
	 * procApplyAfterAffect
	 */
	private void procApplyAfterAffect(final boolean gotoUpload) {
		// Shows the wait cursor, then merges if needed and renders the effect off the UI thread.
		// The result is posted to a handler that either opens the upload screen or plays the final
		// movie, and both paths hide the cursor.
		m_videoView.pause();
		showWaitCursor();

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (CheckClipRearranged()) {
						MergeClipsForThread();
					}
					AddAfterEffect();
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (gotoUpload) {
					mHandlerFinishAftereffectActivity.sendEmptyMessage(0);
				} else {
					mHandlerAddeffectPlay.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	/**
	 * procGotoTheUpload
	 */
	Handler mHandlerFinishAftereffectActivity = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			procGotoTheUpload();
		}
	};

	private void procGotoTheUpload() {
		// Stops effect polling and clears the home flag before leaving. from_idx 2 picks the
		// messenger screen and forwards the chat extras; any other value picks the upload screen.
		// Request code 424 is answered in onActivityResult.
		m_hCheckEffectFilesExist.removeMessages(0);
		m_bHomeKeyDown = false;
		Intent intent = new Intent(this, m_iFromIdx == 2 ? MessengerSendActivity.class : UploadActivity.class);
		intent.putExtra("playtime", m_nPlayTime);
		intent.putExtra("effect_id", m_strEffectId);
		if (m_iFromIdx == 2) {
			intent.putExtra("from_idx", m_iFromIdx);
			intent.putExtra("chatroom_id", m_strChattingRoomID);
			intent.putExtra("chat_title", m_strChatRoomTitle);
			intent.putExtra("chattingroom_hids", m_strChatRoomMemHids);
		}

		startActivityForResult(intent, 424);
		hideWaitCursor();
	}

	@Override
	public void onClick(View v) {
		// Tagged views are tabs or effect buttons; tags up to the audio tab's layout tag select a
		// tab. The last effect tag opens the effect-add screen. A rejected effect shows its
		// minimum time in seconds, or the balloon message, and stops playback. Untagged views are
		// dispatched by id.
		if (v.getTag() != null) {
			int tag = Integer.parseInt(v.getTag().toString());
			ImageView w_ivMenuAudio = (ImageView) findViewById(R.id.iv_aftereffect_audio);
			int w_nBtnMenuAudioTag = Integer.valueOf(w_ivMenuAudio.getTag().toString());

			if (tag < w_nBtnMenuAudioTag + 1) {
				procSelectTabs(tag);
			} else if (tag >= FINAL_EFFECT_START_TAG
					&& tag <= m_arrEffectList.size() + FINAL_EFFECT_START_TAG) {
				if (tag == m_arrEffectList.size() + FINAL_EFFECT_START_TAG - 1) {
					procGoToEffectAdd();
				} else if (!procSelectEffect(tag - FINAL_EFFECT_START_TAG)) {
					m_arrEffectList.get(tag - FINAL_EFFECT_START_TAG).setCheck(false);

					String mes;
					MessageDialog dlg;
					if (tag - FINAL_EFFECT_START_TAG != FINAL_EFFECT_INDEX_BALLOON) {
						// With GAS and a play time of 700, the limit 900 gives "9" followed by the
						// message text.
						mes = (getLimitTime(tag - FINAL_EFFECT_START_TAG) / 100)
								+ getResources().getString(R.string.MESSAGE_EFFECT_TIME_SHORT2);

						dlg = new MessageDialog(AfterEffectActivity.this, mes, null);
						dlg.show();
						dlg.setOnDismissListener(m_lsDissmisEffectCheckDlg);
					} else {
						mes = getResources().getString(R.string.MESSAGE_EFFECT_INVALID_BALLOON);

						dlg = new MessageDialog(AfterEffectActivity.this, mes, null);
						dlg.show();
						dlg.setOnDismissListener(m_lsDissmisEffectCheckDlg);
					}

					m_videoView.stopPlayback();
					Util.setEnableState(m_ivBack, true);
					Util.setEnableState(m_ivNext, true);
				} else {
					procUnCheckAllEffect();
					m_arrEffectList.get(tag - FINAL_EFFECT_START_TAG).setCheck(true);
				}
			}
		} else {
			switch (v.getId()) {
			case R.id.iv_aftereffect_back:
				procGotoTheMakeVideo();
				break;
			case R.id.iv_aftereffect_next:
				procApplyAfterAffect(true);
				break;
			case R.id.fly_aftereffect_camera:
				procPause();
				break;
			case R.id.iv_aftereffect_play:
				procPlay();
				break;
			case R.id.cbv_aftereffect_audio_formulabgm:
				procAudioBGM();
				break;
			case R.id.cbv_aftereffect_audio_dubbing:
				procAudioDubbing();
				break;
			case R.id.cbv_aftereffect_audio_adr:
				procAudioADR();
				break;
			}
		}
	}

	private int getLimitTime(int effectNo) {
		// Minimum play time for an effect in hundredths of a second; effects without a case return
		// 0 and always pass.
		int iTimeLimit = 0;
		switch (effectNo) {
		case FINAL_EFFECT_INDEX_IRONBALL1: {
			iTimeLimit = 600;
			break;
		}
		case FINAL_EFFECT_INDEX_LOVELY: {
			iTimeLimit = 600;
			break;
		}
		case FINAL_EFFECT_INDEX_MIRV:
		case FINAL_EFFECT_INDEX_GAS: {
			iTimeLimit = 900;
			break;
		}
		case FINAL_EFFECT_INDEX_MISSILE: {
			iTimeLimit = 800;
			break;
		}
		case FINAL_EFFECT_INDEX_IRONBALL2: {
			iTimeLimit = 600;
			break;
		}
		default: {
			break;
		}
		}

		return iTimeLimit;
	}

	private long AddAfterEffect() {
		// Renders the chosen effect into the final movie path. Built-in overlays use their "_240"
		// files, the horror effect appends its "_480_rgb" clip, and downloaded effects use the
		// alpha video from their folder. The returned 100 is fixed and ignored by the caller.
		String resMov;
		switch (m_iEffectNo) {
		case FINAL_EFFECT_INDEX_NONE:
			addNoneEffect();
			break;
		case FINAL_EFFECT_INDEX_EXPLODE:
			resMov = Constant.FILE_EFFECT_DEFAULT_DIRECTORY + File.separator + "ae_explode_preview.mp4";
			addExplodeEffect(resMov);
			break;
		case FINAL_EFFECT_INDEX_LOVELY:
			resMov = Constant.FILE_EFFECT_DEFAULT_DIRECTORY + File.separator + "ae_heart_alpha.mp4";
			addAlphaEffect(resMov);
			break;
		case FINAL_EFFECT_INDEX_FADE:
			addFadeEffect();
			break;
		case FINAL_EFFECT_INDEX_REPEAT3:
			addRepeatEffect();
			break;
		case FINAL_EFFECT_INDEX_HANAP:
			resMov = Constant.EFFECT_HANAP_VIDEOPATH + "_240.mp4";
			addAlphaEffect(resMov);
			break;
		case FINAL_EFFECT_INDEX_HANAW:
			resMov = Constant.EFFECT_HANAW_VIDEOPATH + "_240.mp4";
			addAlphaEffect(resMov);
			break;
		case FINAL_EFFECT_INDEX_IRONBALL1:
			resMov = Constant.EFFECT_IRONBALL_VIDEOPATH + "_240.mp4";
			addAlphaEffect(resMov);
			break;
		case FINAL_EFFECT_INDEX_IRONBALL2:
			resMov = Constant.EFFECT_IRONBALLS_VIDEOPATH + "_240.mp4";
			addAlphaEffect(resMov);
			break;
		case FINAL_EFFECT_INDEX_GAS:
			resMov = Constant.EFFECT_GUSBOTTLE_VIDEOPATH + "_240.mp4";
			addAlphaEffect(resMov);
			break;

		case FINAL_EFFECT_INDEX_MIRV:
			resMov = Constant.EFFECT_FLINGMISSILE_VIDEOPATH + "_240.mp4";
			addAlphaEffect(resMov);
			break;
		case FINAL_EFFECT_INDEX_MISSILE:
			resMov = Constant.EFFECT_MISSILEBOMB_VIDEOPATH + "_240.mp4";
			addAlphaEffect(resMov);
			break;
		case FINAL_EFFECT_INDEX_SHUTTER:
			resMov = Constant.EFFECT_SHUTTER_VIDEOPATH + "_240.mp4";
			addShutterEffect(resMov);
			break;
			
		case FINAL_EFFECT_INDEX_HORROR:
			resMov = Constant.EFFECT_HORROR_VIDEOPATH + "_480_rgb.mp4";
			addExplodeEffect(resMov);
			break;
			
		case FINAL_EFFECT_INDEX_BALLOON:
			addBalloonEffect();
			break;
		}

		if (m_iEffectNo >= FINAL_EFFECT_THUMBS.length) {
			resMov = procGetDownloadedEffectFilePath(
					m_iEffectNo - FINAL_EFFECT_THUMBS.length,
					FINAL_EFFECT_FILE_INDEX_VIDEO_ALPHA);
			addAlphaEffect(resMov);
		}

		return 100;
	}

	@Override
	public void onBackPressed() {
		procGotoTheMakeVideo();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void procGoToEffectAdd() {
		// Stops effect polling while the add screen is open; request code 425 rebuilds the buttons
		// on return.
		m_bHomeKeyDown = false;
		m_hCheckEffectFilesExist.removeMessages(0);
		Intent intent = new Intent(this, EffectAddActivity.class);

		startActivityForResult(intent, 425);
	}

	private void procRequestForCheckServerStatus() {
		// Sends the request only when the connection initialises; the reply arrives in
		// onParseResponse.
		if (HttpRequestConnection.getInstance().init(this, this)) {
			HttpRequestConnection.getInstance().requestForCheckServerStatus();
		}
	}

	@Override
	public void onParseResponse(String responseString) {
		// An empty header shows a connection error. A "044" reply with result 0 and exactly seven
		// tab-separated fields needs no action, and any other "044" reply shows an error whose
		// dismissal restarts the app. Other headers are ignored.
		String w_strResponseHeader = ServerResponse.parseResponseHearder(responseString);

		if (TextUtils.equals(w_strResponseHeader, "")) {
			MessageDialog dlgMessage = new MessageDialog(this, getResources().getString(
					R.string.MESSAGE_ERROR_SERVER_CONNECTION), getResources().getString(
					R.string.MESSAGE_TITLE_ERROR));
			dlgMessage.show();
		} else if (TextUtils.equals(w_strResponseHeader, "044")) {
			int result = ServerResponse.parseResponseHearder(responseString, "044");

			String[] componentArray = responseString.split("\t");

			if (result == 0 && componentArray.length == 7) {

			} else {
				MessageDialog w_dlgServerCheck = new MessageDialog(this,
						ServerResponse.getErrorString(this, result), getResources().getString(
								R.string.MESSAGE_TITLE_ERROR));
				w_dlgServerCheck.show();
				w_dlgServerCheck.setOnDismissListener(m_lsDissmisServerCheckDlg);
			}
		}

	}

	private void restartApp() {
		// Finishes every activity tracked by AppActivityManager and starts the home screen fresh.
		AppActivityManager.getInstance().finishAllActivity();

		Intent intent = new Intent(this, HomeActivity.class);
		startActivity(intent);

		finish();
	}

	@Override
	protected void onResume() {
		// The null check skips the reset once onDestroy has released the view. The home flag is
		// false on the first resume and after this screen's own child screens, which re-register
		// the polling listener. Any other resume checks server status.
		if(m_videoView != null){
			initVideoProcess();			
		}
		super.onResume();
		if (m_bHomeKeyDown) {
			procRequestForCheckServerStatus();
		} else {
			ClaPollingManager.getInstance().init(this);
			ClaPollingManager.getInstance().setOnNewMessageListener(this);
		}
		m_bHomeKeyDown = true;
		
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... voids) {
				Util.track(adTrackId);
				return null;
			}
		}.execute();
	}

	@Override
	public void onNewMessage(String type, String subject, String content, String info,
			String userId) {
		// Shows the incoming message in the notification view, unless onDestroy has released it.
		if (m_viewNotification != null) {
			m_viewNotification.setContent(content);
			m_viewNotification.setSubject(subject);
			m_viewNotification.notifyMessage();
		}
	}

	@Override
	public void onMiceRecordFinish() {
	}

	@Override
	public void onRecordFinish() {
	}

	@Override
	public void onPlayFinish() {
		m_iPlayState = FINAL_STATE_PlAY_IDLE;
	}

	private void addNoneEffect() {
		// With no effect, the merged movie is passed through to the final path: any old final file
		// is deleted and an input stream of the merged movie goes to FileMover. An IOException is
		// only logged.
		try {
			File file = new File(Constant.FILE_MOVIE_FILTER_PATH);

			FileInputStream fos = new FileInputStream(file);

			File newfile = new File(Constant.FILE_MOVIE_FINAL_PATH);

			if (newfile.exists()) {
				newfile.delete();
			}
			FileMover fm = new FileMover(fos, Constant.FILE_MOVIE_FINAL_PATH);

			fm.moveIt();

		} catch (IOException e) {
			Log.d("VBomb", "Error File");
		}
	}

	private String procGetDownloadedEffectFilePath(int effectIndex, int fileIndex) {
		DownloadedEffectItemInfo downloadedEffectInfo = EffectListData.getInstance().downloadedEffectList
				.get(effectIndex);

		String w_strEffectFolderPath = Constant.FILE_NEW_EFFECT_DIRECTORY + File.separator
				+ downloadedEffectInfo.eff_id;
		String path = "";

		switch (fileIndex) {
		case FINAL_EFFECT_FILE_INDEX_THUMB1:
			path = w_strEffectFolderPath + File.separator
					+ Util.getFileName(downloadedEffectInfo.thumb1);
			break;
		case FINAL_EFFECT_FILE_INDEX_THUMB2:
			path = w_strEffectFolderPath + File.separator
					+ Util.getFileName(downloadedEffectInfo.thumb2);
			break;
		case FINAL_EFFECT_FILE_INDEX_VIDEO:
			path = w_strEffectFolderPath + File.separator
					+ Util.getFileName(downloadedEffectInfo.video);
			break;
		case FINAL_EFFECT_FILE_INDEX_VIDEO_ALPHA:
			path = w_strEffectFolderPath + File.separator
					+ Util.getFileName(downloadedEffectInfo.video_alpha);
			break;
		}

		return path;
	}

	Handler mHandlerAddeffectPlay =  new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// Runs on the UI thread after the render; returns early if the activity has been
        	// destroyed.
        	if (m_videoView == null)
        		return;
        	m_strSetVideoPath = Constant.FILE_MOVIE_FINAL_PATH;
			
			m_videoView.setVideoPath(m_strSetVideoPath);
			m_videoView.start();
			m_seekbar.procPlayStart();
			hideWaitCursor();
		}
	};
	
	Handler m_handlerUpdateTopSeekBar = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			procUpdateTopSeekBar();
		}
	};
	
	public boolean procSelectEffect(int paramEffectDownIndex) {
		// Rejects effects whose minimum time exceeds the play time. Otherwise it records the
		// effect, sets its upload id (20003 for fade) and plays its preview. The none effect has
		// no preview and only enables the back and next buttons. Balloon also needs
		// EnableBalloonEffect, or false is returned after m_iEffectNo is already set.
		boolean result = false;
		m_ivPlay.setImageResource(R.drawable.aftereffect_btn_play2);
		if (getLimitTime(paramEffectDownIndex) <= m_nPlayTime) {
			m_iEffectNo = paramEffectDownIndex;
			String path = new String();
			switch (paramEffectDownIndex) {
			case FINAL_EFFECT_INDEX_NONE:
				m_ivPlay.setImageResource(R.drawable.aftereffect_btn_play1);
				BuzzPopApplication.sendEventLog("None Effect", "procSelectEffect", "", null);
				break;
			case FINAL_EFFECT_INDEX_EXPLODE: {
				path = Constant.FILE_EFFECT_DEFAULT_DIRECTORY + File.separator + "ae_explode_preview.mp4";
				BuzzPopApplication.sendEventLog("Explosion Effect", "procSelectEffect", "", null);
				break;
			}
			case FINAL_EFFECT_INDEX_LOVELY: {
				path = Constant.FILE_EFFECT_DEFAULT_DIRECTORY + File.separator + "ae_heart_preview.mp4";
				BuzzPopApplication.sendEventLog("Heart Effect", "procSelectEffect", "", null);
				break;
			}
			case FINAL_EFFECT_INDEX_FADE: {
				path = Constant.FILE_EFFECT_DEFAULT_DIRECTORY + File.separator + "ae_fadeout_preview.mp4";
				BuzzPopApplication.sendEventLog("Fadeout Effect", "procSelectEffect", "", null);
				break;
			}
			case FINAL_EFFECT_INDEX_REPEAT3: {
				path = Constant.FILE_EFFECT_DEFAULT_DIRECTORY + File.separator + "ae_repeat3_preview.mp4";
				BuzzPopApplication.sendEventLog("Repeat3 Effect", "procSelectEffect", "", null);
				break;
			}
			case FINAL_EFFECT_INDEX_HANAP: {
				path = Constant.EFFECT_HANAP_VIDEOPATH + "_480_rgb.mp4";
				BuzzPopApplication.sendEventLog("HanaP Effect", "procSelectEffect", "", null);
				break;
			}
			case FINAL_EFFECT_INDEX_HANAW: {
				path = Constant.EFFECT_HANAW_VIDEOPATH + "_480_rgb.mp4";
				BuzzPopApplication.sendEventLog("HanaW Effect", "procSelectEffect", "", null);
				break;
			}
			case FINAL_EFFECT_INDEX_IRONBALL1: {
				path = Constant.EFFECT_IRONBALL_VIDEOPATH + "_480_rgb.mp4";
				BuzzPopApplication.sendEventLog("IronBall Effect", "procSelectEffect", "", null);
				break;
			}
			case FINAL_EFFECT_INDEX_IRONBALL2: {
				path = Constant.EFFECT_IRONBALLS_VIDEOPATH + "_480_rgb.mp4";
				BuzzPopApplication.sendEventLog("IronBallS Effect", "procSelectEffect", "", null);
				break;
			}
			case FINAL_EFFECT_INDEX_GAS: {
				path = Constant.EFFECT_GUSBOTTLE_VIDEOPATH + "_480_rgb.mp4";
				BuzzPopApplication.sendEventLog("GusBottle Effect", "procSelectEffect", "", null);
				break;
			}
			case FINAL_EFFECT_INDEX_MIRV: {
				path = Constant.EFFECT_FLINGMISSILE_VIDEOPATH + "_480_rgb.mp4";
				BuzzPopApplication.sendEventLog("FlingMissile Effect", "procSelectEffect", "", null);
				break;
			}
			case FINAL_EFFECT_INDEX_MISSILE: {
				path = Constant.EFFECT_MISSILEBOMB_VIDEOPATH + "_480_rgb.mp4";
				BuzzPopApplication.sendEventLog("MissileBomb Effect", "procSelectEffect", "", null);
				break;
			}
			case FINAL_EFFECT_INDEX_SHUTTER: {
				path = Constant.EFFECT_SHUTTER_VIDEOPATH + "_480_rgb.mp4";
				BuzzPopApplication.sendEventLog("Shutter Effect", "procSelectEffect", "", null);
				break;
			}
			case FINAL_EFFECT_INDEX_HORROR: {
				path = Constant.EFFECT_HORROR_VIDEOPATH + "_480_rgb.mp4";
				BuzzPopApplication.sendEventLog("Horror Effect", "procSelectEffect", "", null);
				break;
			}
			case FINAL_EFFECT_INDEX_BALLOON: {
				if (EnableBalloonEffect()) {
					path = Constant.FILE_EFFECT_DEFAULT_DIRECTORY + File.separator + "ae_balloon_preview.mp4";
					BuzzPopApplication.sendEventLog("Balloon Effect", "procSelectEffect", "", null);
				} else
					return result;
			}
			}

			if (paramEffectDownIndex >= FINAL_EFFECT_THUMBS.length) {
				path = procGetDownloadedEffectFilePath(paramEffectDownIndex
						- FINAL_EFFECT_THUMBS.length, FINAL_EFFECT_FILE_INDEX_VIDEO);

				m_strEffectId = EffectListData.getInstance().downloadedEffectList
						.get(paramEffectDownIndex - FINAL_EFFECT_THUMBS.length).eff_id;
			} else
				m_strEffectId = (20000 + paramEffectDownIndex) + "";

			if (path.equals(""))
				procSetNextandBackBtnState(true);
			else {
				m_seekbar.procPlayStop();
				m_strSetVideoPath = path;
				m_videoView.setVideoPath(m_strSetVideoPath);
				m_videoView.start();
				m_ivPlay.setVisibility(View.INVISIBLE);
				m_iPlayState = FINAL_STATE_PLAYING;
			}

			result = true;
		}
		return result;
	}

	/**
	 * Callback Listener When User finished Effect Length Error Dialog
	 */
	private DialogInterface.OnDismissListener m_lsDissmisEffectCheckDlg = new DialogInterface.OnDismissListener() {
		// Closing the too-short dialog reloads the merged movie in the idle state.
		@Override
		public void onDismiss(DialogInterface dialog) {
			initVideoProcess();
		}
	};

	/**
	 * procUnCheckAllEffect
	 */
	private void procUnCheckAllEffect() {
		for (int i = 0; i < m_arrEffectList.size(); i++) {
			m_arrEffectList.get(i).setCheck(false);
		}
	}

	/**
	 * procAudioBGM
	 */
	private void procAudioBGM() {
		// Each audio button stops playback and starts its screen with request codes 412 to 414,
		// clearing the home flag so the return does not trigger a server check.
		m_videoView.stopPlayback();

		Intent intent = new Intent(this, AudioFormulaBGMActivity.class);
		intent.putExtra("bgm_index", m_iBgmSelectedIndex);
		startActivityForResult(intent, 412);
		m_bHomeKeyDown = false;
	}

	/**
	 * procAudioDubbing
	 */
	private void procAudioDubbing() {
		m_videoView.stopPlayback();
		Intent intent = new Intent(this, AudioDubbingActivity.class);
		intent.putExtra("playtime", m_nPlayTime);
		startActivityForResult(intent, 413);
		m_bHomeKeyDown = false;
	}

	/**
	 * procAudioADR
	 */
	private void procAudioADR() {
		m_videoView.stopPlayback();
		Intent intent = new Intent(this, AudioADRActivity.class);
		intent.putExtra("playtime", m_nPlayTime);
		startActivityForResult(intent, 414);
		m_bHomeKeyDown = false;
	}

	private void showWaitCursor() {
		FrameLayout w_flyProgress = (FrameLayout) findViewById(R.id.fly_aftereffect_progressbar);
		w_flyProgress.setVisibility(View.VISIBLE);
	}

	private void hideWaitCursor() {
		FrameLayout w_flyProgress = (FrameLayout) findViewById(R.id.fly_aftereffect_progressbar);
		w_flyProgress.setVisibility(View.INVISIBLE);
	}

	private boolean checkExistEffectFile(String path) {
		File f = new File(path);
		return f.exists();
	}

	private boolean procCheckEffectFilesExist() {
		// Refreshes every effect button and reports true only when all are ready: built-ins 5 to
		// 14 except balloon (7), plus every downloaded effect. Nothing short-circuits, so each
		// button's enabled state, thumbnail and progress bar are updated on every poll.
		boolean w_bAllFileExist = true;
		for (int index = 5; index <= 14; index++) {
			if(index != 7)
				if (!procCheckDefaultEffectFilesExist(index))
					w_bAllFileExist = false;
		}

		for (int i = 0; i < EffectListData.getInstance().downloadedEffectList.size(); i++) {
			if (procCheckDownloadedEffectFilesExist(i))
				w_bAllFileExist = false;
		}

		return w_bAllFileExist;
	}

	/**
	 * @param index
	 * @return true if the effect's video files exist
	 */
	private boolean procCheckDefaultEffectFilesExist(int index) {
		// False before the buttons exist. Otherwise the button is enabled with its thumbnail when
		// the "_480_rgb" file exists and, except for horror, the "_240" file too; if not, it shows
		// the loading thumbnail and progress bar.
		boolean z;
		if (m_arrEffectList.size() <= index)
			z = false;
		else {
			int exceptEffectIndex = index - 5;
			if (index > 7)
				exceptEffectIndex--;

			if (checkExistEffectFile(m_arrExceptEffectPath[exceptEffectIndex] + "_480_rgb.mp4") &&
					(checkExistEffectFile(m_arrExceptEffectPath[exceptEffectIndex] + "_240.mp4") ||  index == FINAL_EFFECT_INDEX_HORROR)) {
				Util.setEnableState(m_arrEffectList.get(index), true);
				m_arrEffectList.get(index).setThumbNailResource(FINAL_EFFECT_THUMBS[index]);
				m_arrEffectList.get(index).hideProgressBar();
				z = true;
			} else {
				Util.setEnableState(m_arrEffectList.get(index), false);
				m_arrEffectList.get(index).setThumbNailResource(FINAL_EFFECT_LOADING_THUMB);
				m_arrEffectList.get(index).showProgressBar();
				z = false;
			}
		}
		return z;
	}

	/**
	 * @param effectIndex
	 * @return false if the downloaded effect files are readable
	 */
	private boolean procCheckDownloadedEffectFilesExist(int effectIndex) {

		// Inverted sense: returns false only when the files are readable, after loading the first
		// thumbnail through decodeFile and enabling the button. A missing button or unreadable
		// files return true, which procCheckEffectFilesExist counts as not ready.
		boolean z = true;

		if (m_arrEffectList.size() > FINAL_EFFECT_THUMBS.length + effectIndex) {
			CircleButtonView w_cbvEffect = m_arrEffectList.get(FINAL_EFFECT_THUMBS.length
					+ effectIndex);

			if (EffectListData.canReadDownloadedEffectFiles(effectIndex)) {
				String w_strThumbPath = procGetDownloadedEffectFilePath(effectIndex,
						FINAL_EFFECT_FILE_INDEX_THUMB1);
				Bitmap w_bmThumb = decodeFile(new File(w_strThumbPath));
				w_cbvEffect.setThumbNail(w_bmThumb);
				w_cbvEffect.hideProgressBar();
				Util.setEnableState(w_cbvEffect, true);

				z = false;
			} else {
				w_cbvEffect.setThumbNailResource(FINAL_EFFECT_LOADING_THUMB);
				w_cbvEffect.showProgressBar();
				Util.setEnableState(w_cbvEffect, false);
			}
		}

		return z;
	}
}
