/*
 * Lets the user pick a video or photo from the device's MediaStore, shown as a four-column
 * thumbnail grid with one tab per media type. Choosing a tab sets m_bVideoType and schedules a
 * background thread that queries the MediaStore, filters and reverses the rows, then posts back to
 * the main thread to build a fresh adapter and count label. Tapping a thumbnail opens a clipping
 * or picture-insertion screen with the chosen path and the remaining time. When that screen
 * returns its success code, the path and times are passed back to this activity's caller and the
 * activity finishes. onResume alternates between message polling and a server status check, and
 * onDestroy releases the loader thread, views, thumbnail cache and lists.
 */
package com.garneno.buzzpop;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.StaleDataException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garneno.buzzpop.common.AppActivityManager;
import com.garneno.buzzpop.common.ClaPollingManager;
import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.ImageThumbLoaderUtils;
import com.garneno.buzzpop.common.MessageDialog;
import com.garneno.buzzpop.common.ServerResponse;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.customize.NotificationView;
import com.garneno.buzzpop.http.HttpRequestConnection;
import com.garneno.buzzpop.listener.OnNewMessageListener;
import com.garneno.buzzpop.listener.OnParseResponseListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RollActivity extends BuzzPopActivityBase implements
		OnParseResponseListener, OnNewMessageListener, View.OnClickListener {
	private final int NUM_COLUMNS = 4;

	private String m_strMediaPath;
	private boolean m_bVideoType;

	/**
	 * Time passed in by the launching intent (0 when absent); it is forwarded unchanged to both
	 * child screens.
	 */
	private int m_nTimeLeft;

	private TextView m_tvTitle, m_tvMediaCount;
	private Button m_btnVideoTab, m_btnPhotoTab;
	private GridView m_vGridThumbs;
	private ImageView m_ivBack;
	private LinearLayout m_llyTabs;

	/**
	 * Created in procInit and released by deleteThumbLoaderUtils; the adapter reads it through
	 * getThumbLoaderUtils, so it must exist before any grid cell is bound.
	 */
	private ImageThumbLoaderUtils m_ThumbLoaderUtils; // gallery

	private int m_nThumbSize;

	private CameraRollAdapter m_adMediaThumbs;
	private ArrayList<MediaInfo> m_arrVideoThumbsList = new ArrayList<RollActivity.MediaInfo>();
	private ArrayList<MediaInfo> m_arrImageThumbsList = new ArrayList<RollActivity.MediaInfo>();
	/**
	 * Weak references to every grid cell view that getView binds, so recycle can release cells
	 * still alive without keeping dead ones in memory.
	 */
	private List<WeakReference<View>> m_lstWeak = new ArrayList<WeakReference<View>>();

	/**
	 * Starting a child screen sets this to false, and the end of each onResume sets it to true. A
	 * true value on resume therefore means the activity came back from somewhere other than its
	 * own child screens.
	 */
	private boolean m_bHomeKeyDown;

	private NotificationView m_viewNotification;

	AdapterView.OnItemClickListener m_thumbItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			procGotoTheEditAcitivity(arg2);
		};
	};

	AbsListView.OnScrollListener m_scrollRollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view,
				int scrollState) {
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		};
	};

	protected Handler m_hLoading = new Handler() {
		public void handleMessage(android.os.Message msg) {
		}
	};

	/**
	 * Calls procInitialLoadingData on the thread whose Looper this handler was created with.
	 */
	protected Handler m_hInitialLoadingData = new Handler() {
		public void handleMessage(android.os.Message msg) {
			procInitialLoadingData();
		}
	};

	CountDownTimer mTimer = new CountDownTimer(1000, 500) {
		public void onTick(long millisUntilFinished) {
		}

		public void onFinish() {
			m_thInitialLoading.start();
		}
	};

	/**
	 * Finishing through a posted message lets onActivityResult return before finish() runs.
	 */
	private Handler m_handlerFinish = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			finish();
		}
	};

	/**
	 * When the server-check error dialog is closed, the whole app restarts at the home screen.
	 */
	private DialogInterface.OnDismissListener m_lsDissmisServerCheckDlg = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			restartApp();
		}
	};

	private Thread m_thInitialLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_roll);
		procInit();
	}

	/**
	 * The order matters: views must be looked up before procSetChangeTabState recolours the tabs
	 * and starts the first load, and m_nThumbSize must be set before the loader is built with it.
	 */
	private void procInit() {
		procInitGeneralVariables();
		procInitWidgetVariables();
		procInitWidget();
		procSetChangeTabState(true);
		procSetFontSize();
		procInitThumbLoaderUtils();
	}

	private void procInitGeneralVariables() {
		m_bHomeKeyDown = false;
		m_bVideoType = true;
		m_adMediaThumbs = null;

		m_nTimeLeft = getIntent().getIntExtra(
				getResources().getString(R.string.INTENT_INT_TIME_LEFT), 0);

		m_arrVideoThumbsList = new ArrayList<MediaInfo>();
		m_arrImageThumbsList = new ArrayList<MediaInfo>();

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The 4 matches NUM_COLUMNS, and 25 px is reserved for spacing; for example, a 1080 px
		// wide screen gives (1080 - 25) / 4 = 263 px per cell.
		m_nThumbSize = (dm.widthPixels - 25) / 4;
	}

	private void procInitWidgetVariables() {
		m_tvTitle = (TextView) findViewById(R.id.tv_roll_title);

		m_btnVideoTab = (Button) findViewById(R.id.btn_roll_video);
		m_btnPhotoTab = (Button) findViewById(R.id.btn_roll_photo);

		m_vGridThumbs = (GridView) findViewById(R.id.gridview_roll);

		m_ivBack = (ImageView) findViewById(R.id.iv_roll_back);
		m_llyTabs = (LinearLayout) findViewById(R.id.lly_roll_tab);

		m_tvMediaCount = (TextView) findViewById(R.id.tv_roll_count);
	}

	private void procInitWidget() {
		m_vGridThumbs.setOnItemClickListener(m_thumbItemClickListener);
		m_vGridThumbs.setNumColumns(NUM_COLUMNS);
		m_vGridThumbs.setOnScrollListener(m_scrollRollListener);

		m_ivBack.setOnTouchListener(Util.touchListener);
	}

	private void procSetFontSize() {
		Util.setFontSize(m_tvTitle, 8.0F);
		Util.setFontSize(m_tvMediaCount, 6.0F);
		Util.setFontSize(m_btnVideoTab, 6.0F);
		Util.setFontSize(m_btnPhotoTab, 6.0F);
	}

	/**
	 * Only creates a loader when none exists, so calling this again keeps the current cache.
	 */
	public void procInitThumbLoaderUtils() {
		if (m_ThumbLoaderUtils == null) {
			m_ThumbLoaderUtils = new ImageThumbLoaderUtils(
					getApplicationContext(), m_nThumbSize, m_nThumbSize);
		}
	}

	public void deleteThumbLoaderUtils() {
		if (m_ThumbLoaderUtils != null) {
			m_ThumbLoaderUtils.recycleAll();
			m_ThumbLoaderUtils = null;
		}
	}

	public ImageThumbLoaderUtils getThumbLoaderUtils() {
		return m_ThumbLoaderUtils;
	}
	
	/**
	 * The position indexes the copy held by the adapter that the grid currently shows.
	 */
	private String getSelectedMediaPath(int position) {
		String w_strMediaPath = "";

		// A position out of range for that copy throws IndexOutOfBoundsException.
		w_strMediaPath = m_adMediaThumbs.m_arrThumbsData.get(position).getPath();

		return w_strMediaPath;
	}

	/**
	 * The tab flag is read at tap time, so the same index opens the clipping screen in the video
	 * tab and the picture screen in the photo tab.
	 */
	private void procGotoTheEditAcitivity(int paramIndex) {
		m_strMediaPath = getSelectedMediaPath(paramIndex);

		if(isSelectVideoTab()) {
			procGoToClippingActivity();
		}
		else {
			procGoToInsertingPictureActivity();
		}
	}

	/**
	 * Shows the spinner, then builds a worker that loads the current tab's list off the UI thread
	 * and posts procInflateDataToView back through m_hLoading. The thread is started
	 * FINAL_START_INFLATING_DELAY ms later.
	 */
	protected void procInitialLoadingData() {
		showSpinCursor();

		Runnable runnable = new Runnable() {
			public void run() {
				try {
					// Exceptions here are printed, not rethrown, so the view is still rebuilt from
					// whatever part of the list was filled.
					procGetThumbsFromMediaStore();
				} catch (Exception e) {
					e.printStackTrace();
				}

				m_hLoading.post(new Runnable() {
					public void run() {

						procInflateDataToView();
					}
				});
			}
		};

		m_thInitialLoading = new Thread(runnable);
		m_thInitialLoading.setName("loading");

		Handler w_handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				// Only a thread that was never started is started, because calling start twice on
				// a Thread throws IllegalThreadStateException.
				if (m_thInitialLoading.getState() == Thread.State.NEW)
					m_thInitialLoading.start();
			}
		};

		w_handler.sendEmptyMessageDelayed(0, FINAL_START_INFLATING_DELAY);
	}

	private final int FINAL_START_INFLATING_DELAY = 200;

	protected void procInflateDataToView() {
		// Detaching the old adapter first stops the grid from binding cells against a list that is
		// about to be replaced.
		m_vGridThumbs.setAdapter(null);

		// After recycle has nulled the lists, this returns before building an adapter or touching
		// the count label.
		if (m_bVideoType) {
			if (m_arrVideoThumbsList != null) {
				m_adMediaThumbs = new CameraRollAdapter();
				m_vGridThumbs.setAdapter(m_adMediaThumbs);
			} else
				return;
		} else {
			if (m_arrImageThumbsList != null) {
				m_adMediaThumbs = new CameraRollAdapter();
				m_vGridThumbs.setAdapter(m_adMediaThumbs);
			}else
				return;
		}

		int w_nThumbCnt = 0;	
		String w_strCountLabel = "";
		
		if(m_bVideoType) {
			w_nThumbCnt = m_arrVideoThumbsList.size();
			w_strCountLabel = getString(R.string.ROLL_VIDEO_COUNT_LABEL);
		}
		else {
			w_nThumbCnt = m_arrImageThumbsList.size();
			w_strCountLabel = getString(R.string.ROLL_PHOTO_COUNT_LABEL);
		}
		
		// The count is the list size followed directly by the tab's label string; for example, 12
		// videos gives "12" plus the video label.
		m_tvMediaCount.setText("" + w_nThumbCnt + w_strCountLabel);
		
		hideSpinCursor();
	}

	/**
	 * Only the list for the current tab is cleared and refilled; the other tab's list keeps its
	 * last contents.
	 */
	private void procGetThumbsFromMediaStore() throws StaleDataException {
		if (m_bVideoType) {
			if (m_arrVideoThumbsList == null)
				m_arrVideoThumbsList = new ArrayList<MediaInfo>();
			else
				m_arrVideoThumbsList.clear();

			Cursor w_cursorVideo = null;

			try {

				// Projection indexes used below: 0 is _ID and 2 is DATA (the file path). Rows are
				// sorted by DATE_MODIFIED in ascending order.
				w_cursorVideo = getContentResolver().query(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.SIZE,
								MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE,
								MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DURATION },
						buildFilterVideo(), null, MediaStore.Video.Media.DATE_MODIFIED);

				if (w_cursorVideo != null && !w_cursorVideo.isClosed()) {
					int w_nSize = w_cursorVideo.getCount();

					// stops at the first row that can't be reached
					for (int i = 0; i < w_nSize && w_cursorVideo.moveToPosition(i); i++) {
						// Videos whose parent directory equals the app's temp directory are left
						// out of the list.
						if (!checkPathWithWorkTempPath(w_cursorVideo
								.getString(2))) {
							m_arrVideoThumbsList.add(new MediaInfo(
									w_cursorVideo.getLong(0), w_cursorVideo
											.getString(2)));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The cursor is closed on both success and failure, unless it is already closed.
				if (w_cursorVideo != null && !w_cursorVideo.isClosed())
					w_cursorVideo.close();
			}

			// Reversing the ascending query puts the most recently modified file first in the
			// grid.
			procInverseList(m_arrVideoThumbsList);
		} else {
			if (m_arrImageThumbsList == null)
				m_arrImageThumbsList = new ArrayList<MediaInfo>();
			else
				m_arrImageThumbsList.clear();

			Cursor w_cursorImage = null;

			try {

				w_cursorImage = getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.SIZE,
								MediaStore.Images.Media.DATA, MediaStore.Images.Media.TITLE,
								MediaStore.Images.Media.MIME_TYPE },
						buildFilterPhoto(), null, MediaStore.Images.Media.DATE_MODIFIED);

				if (w_cursorImage != null && !w_cursorImage.isClosed()) {
					int w_nCount = w_cursorImage.getCount();

					for (int i = 0; i < w_nCount && w_cursorImage.moveToPosition(i); i++) {
						m_arrImageThumbsList.add(new MediaInfo(w_cursorImage
								.getLong(0), w_cursorImage.getString(2)));
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (w_cursorImage != null && !w_cursorImage.isClosed())
					w_cursorImage.close();
			}

			procInverseList(m_arrImageThumbsList);
		}
	}

	/**
	 * Reverses the list in place through a copy; for example, [a, b, c] becomes [c, b, a]. An
	 * empty list stays empty.
	 */
	private void procInverseList(ArrayList<MediaInfo> mediaInfoList) {
		ArrayList<MediaInfo> tempList = new ArrayList<MediaInfo>();

		tempList.addAll(mediaInfoList);

		mediaInfoList.clear();

		for (int i = 0; i < tempList.size(); i++) {
			mediaInfoList.add(tempList.get(tempList.size() - 1 - i));
		}

		tempList.clear();
	}

	private boolean checkPathWithWorkTempPath(String path) {
		File f = new File(path);

		// This is an exact string comparison of the parent path, so a different spelling of the
		// same directory does not match.
		if (f.getParent().equals(Constant.FILE_TEMP_DIRECTORY))
			return true;
		else
			return false;
	}

	private void procGoToClippingActivity() {
		Intent intent = new Intent(this, VideoCutActivity.class);
		intent.putExtra(getResources().getString(R.string.INTENT_STRING_CLIPPING_VIDEO_PATH),
				m_strMediaPath);
		intent.putExtra(getResources().getString(R.string.INTENT_INT_TIME_LEFT),
				m_nTimeLeft);
		// Request code 402 is matched in onActivityResult together with result code 501.
		startActivityForResult(intent, 402);
		m_bHomeKeyDown = false;
	}

	private void procGoToInsertingPictureActivity() {
		Intent intent = new Intent(this, InsertingPictureActivity.class);
		intent.putExtra(
				getResources().getString(R.string.INTENT_STRING_INSERTING_PICTURE_PATH),
				m_strMediaPath);
		intent.putExtra(getResources().getString(R.string.INTENT_INT_TIME_LEFT),
				m_nTimeLeft);
		// Request code 403 pairs with result code 502 in onActivityResult.
		startActivityForResult(intent, 403);
		m_bHomeKeyDown = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A clip was chosen: the selected path and the child's start and end times (each 0 if
		// missing) are returned as result 501.
		if (requestCode == 402
				&& resultCode == 501 && data != null) {
			m_bHomeKeyDown = false;
			Intent intent = new Intent();
			intent.putExtra(
					getResources().getString(R.string.INTENT_STRING_CLIPPING_VIDEO_PATH),
					m_strMediaPath);

			intent.putExtra(
					getResources().getString(R.string.INTENT_INT_CLIP_START_TIME),
					data.getIntExtra(getResources().getString(R.string.INTENT_INT_CLIP_START_TIME), 0));
			intent.putExtra(
					getResources().getString(R.string.INTENT_INT_CLIP_END_TIME),
					data.getIntExtra(getResources().getString(R.string.INTENT_INT_CLIP_END_TIME), 0));
			setResult(501, intent);
			m_handlerFinish.sendEmptyMessage(0);
		}

		// An insertion was chosen: the path and insert time are added to this activity's own
		// launch intent, which is then returned as result 502.
		if (requestCode == 403
				&& resultCode == 502 && data != null) {
			getIntent().putExtra(
					getResources().getString(R.string.INTENT_STRING_INSERTING_PICTURE_PATH),
					m_strMediaPath);

			getIntent().putExtra(
					getResources().getString(R.string.INTENT_INT_INSERT_TIME),
					data.getIntExtra(getResources().getString(R.string.INTENT_INT_INSERT_TIME), 0));
			setResult(502, getIntent());
			m_handlerFinish.sendEmptyMessage(0);
		}
	}

	/**
	 * Builds "((mime_type like 'video/mp4') OR (mime_type like 'video/avi')) and (_size > 0)".
	 * LIKE without wildcards matches the whole type, and files of zero size are excluded.
	 */
	private String buildFilterVideo() {
		String mediaFilferType = "";

		mediaFilferType = "(";
		mediaFilferType += "(mime_type like 'video/mp4') OR (mime_type like 'video/avi')";

		mediaFilferType += ")";

		mediaFilferType += " and ";
		mediaFilferType += "(_size > 0)";

		return mediaFilferType;
	}

	/**
	 * Builds the same kind of clause for jpg, jpeg, png and bmp images with a non-zero size, all
	 * wrapped in one extra pair of brackets.
	 */
	private String buildFilterPhoto() {
		String mediaFilterType = "";

		mediaFilterType += "(";
		mediaFilterType += "(";
		mediaFilterType += "(mime_type like 'image/jpg') or ";
		mediaFilterType += "(mime_type like 'image/jpeg') or ";
		mediaFilterType += "(mime_type like 'image/png') or ";
		mediaFilterType += "(mime_type like 'image/bmp')";
		mediaFilterType += ")";

		mediaFilterType += " and ";
		mediaFilterType += "(_size > 0)";

		mediaFilterType += ")";

		return mediaFilterType;
	}

	public boolean isSelectVideoTab() {
		return m_bVideoType;
	}

	/**
	 * Recolours the tab labels and the tab background for the chosen type, then always reloads,
	 * even when the same tab is chosen again.
	 */
	private void procSetChangeTabState(boolean paramVideoType) {
		m_bVideoType = paramVideoType;

		if (m_bVideoType) {
			m_btnVideoTab.setTextColor(getResources().getColor(R.color.topbar_color));
			m_btnPhotoTab.setTextColor(getResources().getColor(R.color.white));

			m_llyTabs.setBackgroundResource(R.drawable.roll_back_select_btns_movie);
		} else {
			m_btnVideoTab.setTextColor(getResources().getColor(R.color.white));
			m_btnPhotoTab.setTextColor(getResources().getColor(R.color.topbar_color));

			m_llyTabs.setBackgroundResource(R.drawable.roll_back_select_btns_picture);
		}

		procInitialLoadingData();
	}

	/**
	 * Each instance snapshots the current tab's list when it is constructed. Later changes to the
	 * activity's lists do not reach the grid until a new adapter is set.
	 */
	public class CameraRollAdapter extends BaseAdapter {
		private ArrayList<MediaInfo> m_arrThumbsData;

		private LayoutInflater m_inflater;

		public CameraRollAdapter() {
			super();
			m_arrThumbsData = new ArrayList<MediaInfo>();

			if (m_bVideoType) {
				m_arrThumbsData.addAll(m_arrVideoThumbsList);
			} else {
				m_arrThumbsData.addAll(m_arrImageThumbsList);
			}

			m_inflater = (LayoutInflater) m_Context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return m_arrThumbsData.size();
		}

		@Override
		public Object getItem(int position) {
			// Items are not exposed through getItem or getItemId; callers read m_arrThumbsData
			// directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			FrameLayout layout;
			MediaInfo photo = null;

			// A new cell is a FrameLayout with the thumbnail at child 0 and the duration label at
			// child 1. The reuse branch and the binding code below rely on that order.
			if (convertView == null) {
				view = layout = new FrameLayout(m_Context);

				layout.setLayoutParams(new AbsListView.LayoutParams(m_nThumbSize,
						m_nThumbSize));

				ImageView w_ivThumbnail = new ImageView(m_Context);
				w_ivThumbnail.setAdjustViewBounds(false);
				w_ivThumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
				w_ivThumbnail.setLayoutParams(new AbsListView.LayoutParams(m_nThumbSize,
						m_nThumbSize));

				FrameLayout.LayoutParams frParams = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						Gravity.BOTTOM | Gravity.RIGHT);

				// 8 dp is converted to pixels for the current density; for example, a density of
				// 3.0 gives 24 px.
				frParams.bottomMargin = (int) TypedValue
						.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
								m_Context.getResources().getDisplayMetrics());
				frParams.rightMargin = (int) TypedValue
						.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
								m_Context.getResources().getDisplayMetrics());

				TextView w_tvDuration = new TextView(m_Context);
				Util.setFontSize(w_tvDuration, -1.0F);
				w_tvDuration.setTextColor(Color.WHITE);
				w_tvDuration.setTypeface(Typeface.DEFAULT_BOLD);
				w_tvDuration.setLayoutParams(frParams);

				layout.addView(w_ivThumbnail, 0);
				layout.addView(w_tvDuration, 1);
			} else {
				view = convertView;
				layout = (FrameLayout) view;
			}

			// With an empty snapshot, no content is bound and the recycled view, which may be
			// null, is returned.
			if (m_arrThumbsData != null && m_arrThumbsData.size() > 0) {
				if (position >= 0 && position < m_arrThumbsData.size())
					photo = (MediaInfo) m_arrThumbsData.get(position);

				ImageView imageView = (ImageView) layout.getChildAt(0);

				// displayImage reports whether the thumbnail was already cached. When it was not,
				// the placeholder is shown in its place.
				boolean isInCache = getThumbLoaderUtils().displayImage(
						imageView, photo.getPath(), (int) photo.getId(),
						m_bVideoType);

				if (!isInCache) {
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.default_photo));
				}

				TextView w_tvDuration = (TextView) layout.getChildAt(1);

				if (m_bVideoType) {
					w_tvDuration.setVisibility(View.VISIBLE);
					w_tvDuration.setText(Util.getDuration(photo.getPath()));
				} else {
					// INVISIBLE rather than GONE keeps the label's space, and photos need no
					// duration.
					w_tvDuration.setVisibility(View.INVISIBLE);
				}

				// A reference is added on every bind, so a reused cell can appear in the list more
				// than once.
				m_lstWeak.add(new WeakReference<View>(view));
			} else {
				view = convertView;
			}
			return view;
		}

		/**
		 * Recursively recycles each cell view that has not been garbage-collected yet.
		 */
		public void recycle() {
			for (WeakReference<View> ref : m_lstWeak) {
				if (ref.get() != null) {
					Util.recursiveRecycle(ref.get());
				}
			}
		}

	}

	/**
	 * Called from onDestroy. It interrupts a running loader thread, detaches and recycles the
	 * adapter, frees the thumbnail cache and drops both lists.
	 */
	protected void recycle() {
		if (m_thInitialLoading != null && m_thInitialLoading.isAlive()) {
			try {
				m_thInitialLoading.interrupt();
				m_thInitialLoading = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		m_vGridThumbs.setAdapter(null);

		if (m_adMediaThumbs != null) {
			m_adMediaThumbs.recycle();
			m_adMediaThumbs = null;
		}

		deleteThumbLoaderUtils();

		if (m_arrImageThumbsList != null) {
			m_arrImageThumbsList.clear();
			m_arrImageThumbsList = null;
		}

		if (m_arrVideoThumbsList != null) {
			m_arrVideoThumbsList.clear();
			m_arrVideoThumbsList = null;
		}
	}

	/**
	 * Holds a MediaStore row id and its file path. The id is passed to the thumbnail loader, and
	 * the path is used for display and for the child screens.
	 */
	public class MediaInfo implements Parcelable {
		long id;
		String path;

		public MediaInfo(long lId, String strPath) {
			super();
			id = lId;
			path = strPath;
		}

		public long getId() {
			return id;
		}

		public String getPath() {
			return path;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Writes the id first and then the path; createFromParcel must read them back in the
			// same order.
			dest.writeLong(id);
			dest.writeString(path);
		}

		public final Parcelable.Creator<MediaInfo> CREATOR = new Parcelable.Creator<MediaInfo>() {
			public MediaInfo createFromParcel(Parcel source) {
				long lId = source.readLong();
				String strPath = source.readString();
				return new MediaInfo(lId, strPath);
			}

			public MediaInfo[] newArray(int size) {
				return new MediaInfo[size];
			}
		};
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.iv_roll_back:
				finish();
				break;
			case R.id.btn_roll_video:
				procSetChangeTabState(true);
				break;
			case R.id.btn_roll_photo:
				procSetChangeTabState(false);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onStop() {		
		super.onStop();	
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		recycle();
	}

	private void procRequestForCheckServerStatus() {
		if (HttpRequestConnection.getInstance().init(this, this))
			HttpRequestConnection.getInstance().requestForCheckServerStatus();
	}

	private void restartApp() {
		AppActivityManager.getInstance().finishAllActivity();
		Intent intent = new Intent(RollActivity.this, HomeActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * After returning from a child screen, or on first start, this registers for message polling.
	 * After returning from elsewhere, it asks the server for its status instead.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (m_bHomeKeyDown)
			procRequestForCheckServerStatus();
		else {
			ClaPollingManager.getInstance().init(this);
			ClaPollingManager.getInstance().setOnNewMessageListener(this);
		}
		m_bHomeKeyDown = true;
	}

	@Override
	public void onParseResponse(String responseString) {
		// An empty header shows a connection error. For header "044", a non-zero result code or a
		// reply that does not split into exactly 7 tab-separated fields shows an error dialog, and
		// closing that dialog restarts the app.
		String w_strResponseHeader = ServerResponse
				.parseResponseHearder(responseString);
		if (TextUtils.equals(w_strResponseHeader, "")) {
			MessageDialog dlgMessage = new MessageDialog(this, getResources()
					.getString(R.string.MESSAGE_ERROR_SERVER_CONNECTION),
					getResources().getString(R.string.MESSAGE_TITLE_ERROR));
			dlgMessage.show();
		} else {
			if (TextUtils.equals(w_strResponseHeader, "044")) {
				int result = ServerResponse.parseResponseHearder(responseString,
						"044");
				String[] componentArray = responseString.split("\t");
				if (result != 0 || componentArray.length != 7) {
					MessageDialog w_dlgServerCheck = new MessageDialog(this,
							ServerResponse.getErrorString(this, result),
							getResources().getString(R.string.MESSAGE_TITLE_ERROR));
					w_dlgServerCheck.show();
					w_dlgServerCheck
							.setOnDismissListener(m_lsDissmisServerCheckDlg);
				}
			}
		}
	}

	@Override
	public void onNewMessage(String type, String subject, String content,
			String info, String userId) {
		// The subject and content are shown only when a notification view is attached.
		if (m_viewNotification != null) {
			m_viewNotification.setContent(content);
			m_viewNotification.setSubject(subject);
			m_viewNotification.notifyMessage();
		}
	}
}
