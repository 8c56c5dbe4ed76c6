/*
 * Lists the image folders on external storage, headed by one entry that covers every matching
 * image, and opens the tapped folder in CameraRollActivity, passing the chosen media path back to
 * this screen's own caller. onCreate calls init, which wires the list and starts a background
 * thread. That thread fills m_lstPhotoFolderInfo from MediaStore queries, then posts resetAdapter
 * to the UI thread, where FolderThumbAdapter reads the same list and loads thumbnails through a
 * memory cache keyed by path. The screen also registers with the polling manager so incoming
 * messages show in the notification view. When it resumes other than on return from an album, it
 * asks the server for its status, and a failed check restarts the app.
 */
package com.garneno.buzzpop;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Video;
import android.provider.MediaStore.Video.VideoColumns;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garneno.buzzpop.album.bitmap.BitmapMemoryCache;
import com.garneno.buzzpop.album.data.AlbumInfo;
import com.garneno.buzzpop.common.AppActivityManager;
import com.garneno.buzzpop.common.ClaPollingManager;
import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.MessageDialog;
import com.garneno.buzzpop.common.ServerResponse;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.customize.AdBanner;
import com.garneno.buzzpop.customize.NotificationView;
import com.garneno.buzzpop.http.HttpRequestConnection;
import com.garneno.buzzpop.listener.OnNewMessageListener;
import com.garneno.buzzpop.listener.OnParseResponseListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AlbumActivity extends Activity implements OnNewMessageListener, OnParseResponseListener, OnClickListener{
	
	// Closes the selection's parentheses so the query groups rows by bucket
	protected static final String ALBUM_WHERE_CLAUSE = "1) GROUP BY (1";
	/**
	 * The bucket id is appended unquoted after this prefix, so it must be the numeric id read from
	 * the album cursor.
	 */
	protected static final String IMAGE_WHERE_CLAUSE = "bucket_id = ";
	protected static final Uri IMAGE_MEDIA_URI = Images.Media.EXTERNAL_CONTENT_URI;
	protected static final String[] IMAGE_ALBUM_PROJECTION = new String[] { Images.ImageColumns.BUCKET_ID, Images.ImageColumns.BUCKET_DISPLAY_NAME, Images.ImageColumns.DATA };
	protected static final String[] IMAGE_PROJECTION = new String[] { Images.ImageColumns._ID, Images.ImageColumns.DATA };
	protected static final String VIDEO_WHERE_CLAUSE = "bucket_id = ";
	protected static final Uri VIDEO_MEDIA_URI = Video.Media.EXTERNAL_CONTENT_URI;
	protected static final String[] VIDEO_ALBUM_PROJECTION = new String[] {
		VideoColumns.BUCKET_ID, VideoColumns.BUCKET_DISPLAY_NAME, VideoColumns.DATA };
	protected static final String[] VIDEO_PROJECTION = new String[]{
		BaseColumns._ID, VideoColumns.DATA};
	
	private ArrayList<AlbumInfo>	   m_lstPhotoFolderInfo;
	private FolderThumbAdapter		   m_adapterPhotoFolderInfo;
	private ListView		   		   m_lvPhotoFolderList;
	/**
	 * Row height in units of a 1136-high reference screen; getView scales it by the real screen
	 * height.
	 */
	private final int FINAL_LISTCELL_H_WEIGHT = 170;
	private List<WeakReference<View>>	m_lstWeak	= new ArrayList<WeakReference<View>>();
	private Thread			   m_InitialLoadingThread;
	private BitmapMemoryCache  m_BitmapMemoryCache;
	protected Handler			m_hLoading	= new Handler();
	
  
	/**
	 * Returns null for a negative or too-large position, and before loading has produced the list,
	 * so callers must check the result.
	 */
	protected AlbumInfo getAlbumInfo(final int p_nPos) 
	{
		if (m_lstPhotoFolderInfo != null && p_nPos >= 0 && p_nPos < m_lstPhotoFolderInfo.size()) {
			return m_lstPhotoFolderInfo.get(p_nPos);
		} else {
			return null;
		}
	}
	protected OnItemClickListener m_OnLvItemClickListener = 
						new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								procGoToCameraRoll(position);
							}
						};
		/**
		 * Opens the folder at the tapped position; a position with no entry is ignored.
		 */
		protected void procGoToCameraRoll(final int p_nPos) 
		{
			AlbumInfo item = getAlbumInfo(p_nPos);
			
			if (item != null) {
				Intent w_iGotoMediaList = new Intent(AlbumActivity.this, CameraRollActivity.class);
				// The whole AlbumInfo travels as an extra, so the child screen gets its folder id,
				// count and paths without querying again.
				w_iGotoMediaList .putExtra("selected_album_info", item);
				
				startActivityForResult(w_iGotoMediaList, 419);
				
				// Clearing the flag here makes the onResume that follows the child's return skip
				// the server status check.
				m_bHomeKeyDown = false;
			}
		}
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) 
		{
			super.onActivityResult(requestCode, resultCode, data);
			
			// Result 511 carries the selected path under "album_media_path"; it is copied onto
			// this activity's launch intent and returned with the same code, so the path reaches
			// whoever opened this screen.
			if(requestCode == 419 && resultCode == 511){
		    	
		    	String w_strAlbumSeletedMediaPath = data.getStringExtra("album_media_path");
		    	Intent intent = getIntent().putExtra("album_media_path", w_strAlbumSeletedMediaPath);
		    	setResult(511, intent);
		    	finish();
		    }
		    
		    // Result 517 closes this screen too, but sets no result of its own.
		    if(requestCode == 419 && resultCode == 517)
		      finish();
		}
		
		/**
		 * Interrupts the loader, detaches the adapter before the list is cleared so no row is
		 * drawn from emptied data, and drops every cached bitmap.
		 */
		protected void recycle() 
		{
			if (m_InitialLoadingThread != null && m_InitialLoadingThread.isAlive()) {
				try {
					m_InitialLoadingThread.interrupt();
					m_InitialLoadingThread = null;
				} catch (Exception e) {}
			}
			m_lvPhotoFolderList.setAdapter(null);
			if (m_lstPhotoFolderInfo != null) {
				m_lstPhotoFolderInfo.clear();
				m_lstPhotoFolderInfo = null;
			}
			deleteBitmapMemoryCache();
		}
		
		@Override
		protected void onDestroy() 
		{
			recycle();
			super.onDestroy();
		  
		}
		 
		@Override
		protected void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_album);
			m_viewNotification = (NotificationView)findViewById(R.id.view_notification);
			ClaPollingManager.getInstance().setOnNewMessageListener(this);
			init();
			
		}
	  
		/**
		 * Writes nothing to the bundle and does not call super, so no state is saved for
		 * recreation.
		 */
		@Override
		protected void onSaveInstanceState(Bundle outState) 
		{
			
		}
		
		@Override
		protected void onPause() 
		{
			super.onPause();
		}
		
		/**
		 * Must run after setContentView, since every view it looks up comes from that layout.
		 */
		protected void init() 
		{
			
			
			m_lvPhotoFolderList = (ListView) findViewById(R.id.lv_albums);
			m_lvPhotoFolderList.setOnItemClickListener(m_OnLvItemClickListener);
			  
			Util.setFontSize((TextView)findViewById(R.id.btn_album_cancel), 8);
			
			// The cache has to exist before loading starts, because getView uses it without a null
			// check once the adapter is set.
			initBitmapMemoryCache();
			startInitialLoadingDataProgress();
		}
		
		public void initBitmapMemoryCache()
		{
			if(m_BitmapMemoryCache == null) {
				m_BitmapMemoryCache = new BitmapMemoryCache();
			}
		}
		
		public void deleteBitmapMemoryCache()
		{
			if(m_BitmapMemoryCache != null) {
				m_BitmapMemoryCache.clear();
				m_BitmapMemoryCache = null;
			}
		}
		
		/**
		 * Set on a Back key-down; the loading thread reads it so it won't attach an adapter to a
		 * screen that is closing.
		 */
		protected boolean m_bBackPressed	= false;
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) 
		{
			if(keyCode == KeyEvent.KEYCODE_BACK) {
				m_bBackPressed = true;
			}
			return super.onKeyDown(keyCode, event);
		}
		
		/**
		 * Querying MediaStore happens off the UI thread; only the adapter swap is posted back
		 * through m_hLoading, because views may be touched only on the thread that made them.
		 */
		protected void startInitialLoadingDataProgress() 
		{
			Runnable w_unInitialLoadingDataProg = new Runnable() {
				public void run() {
					try {
						// A failure inside loading is printed and swallowed, and the adapter is
						// still set, showing whatever list exists (possibly none).
						loadContents();
					} catch (Exception e) {
						e.printStackTrace();
					}
					m_hLoading.post(new Runnable() {
									public void run() {
										if(!m_bBackPressed){
											resetAdapter();
										}
									}
								});
				}
			};
			m_InitialLoadingThread = new Thread(w_unInitialLoadingDataProg);
			m_InitialLoadingThread.setName("loading");
			m_InitialLoadingThread.start();
		}
		/**
		 * With storage not mounted, the list keeps its previous value, which is null on first
		 * load, so the adapter then shows zero rows.
		 */
		protected void loadContents() 
		{
			boolean rs = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			if (rs) {
				if (m_lstPhotoFolderInfo != null) {
					m_lstPhotoFolderInfo.clear();
				}
				m_lstPhotoFolderInfo = getFolderListFromSdcard();
			}
		}
		/**
		 * Produces a selection keeping mp4 or 3gpp videos with a positive size: "((mime_type like
		 * 'video/mp4') OR (mime_type like 'video/3gpp')) and (_size > 0)".
		 */
		private String buildFilterVideo() 
		{
			String mediaFilferType = "";

			mediaFilferType += "((" + VideoColumns.MIME_TYPE
					+ " like 'video/mp4') OR " + "(" + VideoColumns.MIME_TYPE
					+ " like 'video/3gpp'))";

			mediaFilferType += " and ";

			mediaFilferType += "(" + VideoColumns.SIZE + " > 0)";

			return mediaFilferType;
		}
		
		 /**
		  * Produces one parenthesised selection keeping jpg, jpeg, png and bmp images of positive
		  * size, e.g. "(((mime_type like 'image/jpg') or ... or (mime_type like 'image/bmp')) and
		  * (_size > 0))", so callers can AND more terms onto it safely.
		  */
		 private String buildFilterPhoto() 
		 {
			 String mediaFilterType = "";

			 mediaFilterType += "(";

			 mediaFilterType += "(";

			 mediaFilterType += "(" + ImageColumns.MIME_TYPE
			 			+ " like 'image/jpg') or ";
			 mediaFilterType += "(" + ImageColumns.MIME_TYPE
			 			+ " like 'image/jpeg') or ";
			 mediaFilterType += "(" + ImageColumns.MIME_TYPE
			 			+ " like 'image/png') or ";
			 mediaFilterType += "(" + ImageColumns.MIME_TYPE
			 			+ " like 'image/bmp')";

			 mediaFilterType += ") and ";

			 mediaFilterType += "(" + ImageColumns.SIZE + " > 0)";

			 mediaFilterType += ")";

			 return mediaFilterType;
		 }
		 
		/**
		 * Builds the folder list in two passes: one query over all filtered images for the leading
		 * entry, then one grouped query that yields a row per bucket, each re-queried with the
		 * image filter for its count and first image.
		 */
		protected ArrayList<AlbumInfo> getFolderListFromSdcard() 
		{
			Cursor w_cursor = null;
			ArrayList<AlbumInfo> w_lstFolderInfo = new ArrayList<AlbumInfo>();
			
			int w_nCount = 0;
			
			Cursor w_cursorAll = null;
			String w_strMediaId = "";
			String w_strMediaPath = "";
			int w_nMediaType = 0;
			// All images on the sd card form the camera roll entry.
			try {
				w_cursorAll = getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
										 new String[] { ImageColumns._ID, ImageColumns.DATA }, buildFilterPhoto(), null, null);
				if(w_cursorAll!=null && !w_cursorAll.isClosed()){
					// On an empty result the count is 0 and moving to row 0 fails when reading it;
					// the catch leaves the id and path empty, so the first entry gets count 0 and
					// thumbnail id -1.
					w_nCount = w_cursorAll.getCount();
					w_cursorAll.moveToPosition(0);

					w_strMediaId = w_cursorAll.getString(w_cursorAll.getColumnIndex(ImageColumns._ID));
					w_strMediaPath = w_cursorAll.getString(w_cursorAll.getColumnIndex(ImageColumns.DATA));
					w_nMediaType = 0;
				}
			} catch (Exception e) {
				 e.printStackTrace();
			} finally {
				if(w_cursorAll!=null && !w_cursorAll.isClosed()){
					w_cursorAll.close();
				}
			}
			

			// Id -1 marks the all-images entry; getView shows it as "CameraRoll" instead of a
			// bucket name, and it is always first in the list.
			w_lstFolderInfo.add(new AlbumInfo(-1, null, w_nCount, null, w_strMediaPath,
					TextUtils.isEmpty(w_strMediaId) ? -1L : Long.parseLong(w_strMediaId), w_nMediaType, -1));

			try {
				w_cursor = getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
										 IMAGE_ALBUM_PROJECTION, ALBUM_WHERE_CLAUSE, null, null);

				// Buckets are listed from every image row, but the count comes from the filtered
				// sub-query, so a bucket holding only other image types gives 0 rows and is left
				// out.
				for (int i = 0; i < w_cursor.getCount(); i++) {
					 w_cursor.moveToPosition(i);
					 String w_strFolderId = w_cursor.getString(w_cursor.getColumnIndex(Images.ImageColumns.BUCKET_ID));
					 String w_strWhere = buildFilterPhoto() + " AND (" + IMAGE_WHERE_CLAUSE + w_strFolderId + ")";
					 Cursor w_cursorImage = getContentResolver().query(IMAGE_MEDIA_URI,
							 IMAGE_PROJECTION, w_strWhere, null, null);
					 int w_nRowCount = w_cursorImage.getCount();
					 if (w_nRowCount > 0) {
						 w_cursorImage.moveToFirst();
						 // The first matching image's id is stored with the folder and later used
						 // to fetch its MediaStore micro thumbnail.
						 long w_id = w_cursorImage.getLong(w_cursorImage.getColumnIndex(Images.ImageColumns._ID));
						 w_cursorImage.close();
	
						 String w_strName = w_cursor.getString(w_cursor.getColumnIndex(Images.ImageColumns.BUCKET_DISPLAY_NAME));
						 String w_strPath = w_cursor.getString(w_cursor.getColumnIndex(Images.ImageColumns.DATA));
						 
						 w_lstFolderInfo.add(new AlbumInfo(
								  Integer.parseInt(w_strFolderId), w_strName, w_nRowCount, 
								  w_strPath.substring(0, w_strPath.lastIndexOf("/")), w_strPath, w_id, 0, -1));
						}
				}
				
				} catch (Exception e) {
					 e.printStackTrace();
				}finally{
					 // A failure partway through keeps the entries already added; the list built
					 // so far is still returned.
					 w_cursor.close();
				}

			 return w_lstFolderInfo;
		}
		
		/**
		 * Runs on the UI thread after loading; a new adapter is made instead of notifying the old
		 * one, so the list view rebuilds all rows.
		 */
		protected void resetAdapter() 
		{
			m_adapterPhotoFolderInfo = new FolderThumbAdapter(false);
			m_lvPhotoFolderList.setAdapter(m_adapterPhotoFolderInfo);
		}
		
		/**
		 * Videos take the path-based lookup in getVideoBitmap; images ask MediaStore for the micro
		 * thumbnail of idThumb, and url is ignored.
		 */
		public Bitmap getBitmap(Context context, String url, int idThumb, boolean isVideo){

			Bitmap bm;
			if(isVideo)
				bm = getVideoBitmap(context, url, idThumb);
			else
				bm = Images.Thumbnails.getThumbnail(context.getContentResolver(), idThumb, Images.Thumbnails.MICRO_KIND, null);

			return bm;
		}
		
		/**
		 * Looks up a stored thumbnail file for the video; when the lookup finds none the path
		 * stays empty, the File does not exist, and MediaStore is asked for a micro thumbnail.
		 */
		public Bitmap getVideoBitmap(final Context context, final String path, final int thumbId){
			Bitmap bm;
			
			Uri thumbnail = Video.Thumbnails.EXTERNAL_CONTENT_URI;
		    String[] projection = {Video.Thumbnails.DATA};

		    String where = Video.Thumbnails.VIDEO_ID + "=?";
		    String[] whereArgs = new String[] {String.valueOf(thumbId)};
		    String w_strImagePath = "";
		    Cursor thumb = context.getContentResolver().query(
		        thumbnail,
		        projection,
		        where,
		        whereArgs,
		        null);
		    
		    if(thumb!=null && thumb.moveToFirst()){
		    	w_strImagePath = thumb.getString(0);
		    }
		    if(thumb!=null){
		    	thumb.close();
		    }
		    
		    File w_file = new File(w_strImagePath);
		    if(w_file!=null && w_file.exists()){
		    	
		    	// Decodes the stored thumbnail file directly, using the activity as context rather
		    	// than the one passed in.
		    	bm = getBitmapThumbnail(this, w_strImagePath, 50, 50);
		    	
		    }else{
		    	bm = Video.Thumbnails.getThumbnail(context.getContentResolver(), thumbId, Video.Thumbnails.MICRO_KIND, null);
		    }

			return bm;
		}
		
		/**
		 * Decodes the whole file at full resolution, since inSampleSize is 1; an empty path, a
		 * decode exception or running out of memory all yield null.
		 */
		public Bitmap getBitmapThumbnail(Context p_Context, String p_strImagePath, int w, int h) 
		{
			Bitmap bitmap = null;
			if(TextUtils.isEmpty(p_strImagePath))
				return null;

			try {
				BitmapFactory.Options w_options1 = new BitmapFactory.Options();
				w_options1.inSampleSize = 1;
				w_options1.inJustDecodeBounds = false;

				bitmap = BitmapFactory.decodeFile(p_strImagePath, w_options1);
				
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}

			return bitmap;
		}
		
		/**
		 * Built once per inflated row and stored as its tag, so reused rows skip the findViewById
		 * lookups.
		 */
		public class ViewHolder 
		{
			AlbumInfo info;
			ImageView gallery;
			ImageView thumb;
			TextView title;
			TextView downCount;
			TextView date;
			TextView point;
			int id;
	  	}
	  
	  /**
	   * Reads the activity's folder list directly, so it must only be set after loading has
	   * replaced that list.
	   */
	  public class FolderThumbAdapter extends BaseAdapter 
	  {
		private LayoutInflater mInflater;
		
		public FolderThumbAdapter(boolean flag) 
		{
			mInflater = (LayoutInflater) AlbumActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() 
		{
			return m_lstPhotoFolderInfo != null ? m_lstPhotoFolderInfo.size() : 0;
		}
		
		@Override
		public Object getItem(int position) 
		{
			// Returns the position itself, not the AlbumInfo; callers wanting the folder use
			// getAlbumInfo.
			return position;
		}
		
		@Override
		public long getItemId(int position) 
		{
			return position;
		}
		
		/**
		 * Passes the call to BaseAdapter only for a non-null observer; a null one is dropped
		 * without effect.
		 */
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) 
		{
			// Ignore null observers.
			if (observer != null) 
		    {
		    	super.unregisterDataSetObserver(observer);
		    }
		}
		
		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) 
		  {
			  ViewHolder holder;
			  
			  AlbumInfo w_info = null;
			
			  // A position outside the list leaves w_info null and the row is returned unfilled.
			  if (m_lstPhotoFolderInfo != null && position >= 0 && position < m_lstPhotoFolderInfo.size()) {
					w_info = m_lstPhotoFolderInfo .get(position);
			  }
			  if (convertView == null) {
				  holder = new ViewHolder();
				
				  convertView = mInflater.inflate(R.layout.layout_folder_info_item, null);
				  
				  LinearLayout w_llyCell = (LinearLayout)convertView.findViewById(R.id.lly_folder_info_cell);
				  LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)w_llyCell.getLayoutParams();
				  // Scales the reference height to the device, e.g. a 1920-pixel screen gives 1920
				  // * 170 / 1136 = 287 pixels.
				  params.height = Constant.SCREENHEIGHT * FINAL_LISTCELL_H_WEIGHT / 1136;
				  w_llyCell.setLayoutParams(params);
				  
				  holder.thumb = (ImageView) convertView.findViewById(R.id.img_folder_info_thumb);
				  
				  holder.title = (TextView) convertView.findViewById(R.id.txt_folder_info_title);
				  Util.setFontSize(holder.title, 8);
				  
				  holder.downCount = (TextView) convertView.findViewById(R.id.txt_folder_info_downcount);
				  Util.setFontSize(holder.downCount, 6);
				  
				  holder.gallery = (ImageView) convertView.findViewById(R.id.btn_detail_folder_info);
				  // Only set when the row is first inflated; the binding below reads w_info, not
				  // this field.
				  holder.info = w_info;
				  convertView.setTag(holder);
			  } else {
				  holder = (ViewHolder) convertView.getTag();
			  }
			  if (holder != null && w_info != null) {
				  String w_strCount = w_info.getCount() + "";
				  String w_strName;
				  if(w_info.getId() == -1)
					  w_strName = "CameraRoll";
				  else
					  w_strName = w_info.getName();

				  holder.title.setText(w_strName);
				  holder.downCount.setText(w_strCount);

				  // The cache is keyed by thumbnail path, so folders sharing a first image share
				  // one bitmap; a recycled entry is treated as a miss and reloaded.
				  Bitmap w_bitmap = m_BitmapMemoryCache.get(w_info.getThumb());
				  if (w_bitmap == null || w_bitmap.isRecycled()) {
					  
					  // Thumb type 1 selects the video path; anything else loads an image
					  // thumbnail.
					  w_bitmap = getBitmap(AlbumActivity.this, w_info.getThumb(), (int)w_info.getThumbId(), w_info.getThumbType() == 1);
					  if(w_bitmap != null){
						  m_BitmapMemoryCache.put(w_info.getThumb(), w_bitmap);
					  }
				  }

		            // If no bitmap can be made, a reused row keeps the image left by the folder it
		            // showed before.
		            if (w_bitmap != null) {
		              holder.thumb.setImageBitmap(w_bitmap);
		            }

		            m_lstWeak.add(new WeakReference<View>(convertView));
			    }
		        return convertView;
		    }
	  }
	  
	  @Override
	  public void onClick(View p_v) 
	  {
		  finish();
	  }
	  
	@Override
	public void onBackPressed() 
	{
		finish();
	}
	
	private boolean 			m_bHomeKeyDown;
	/**
	 * Dismissing the server-check error dialog restarts the app from HomeActivity.
	 */
	private DialogInterface.OnDismissListener m_lsDissmisServerCheckDlg = new DialogInterface.OnDismissListener() {
	
		@Override
		public void onDismiss(DialogInterface p_dialog) {
			restartApp();
		}
	};
	
	private void procRequestForCheckServerStatus()
	{
		// The status request is sent only if the shared connection accepts this activity; the
		// reply comes back through onParseResponse.
		if(HttpRequestConnection.getInstance().init(AlbumActivity.this, this)){
			HttpRequestConnection.getInstance().requestForCheckServerStatus();
		}
	}
	
	/**
	 * Finishes every activity known to the manager before starting HomeActivity, so the user lands
	 * on a fresh stack.
	 */
	private void restartApp()
	{
		AppActivityManager.getInstance().finishAllActivity();
		
		Intent w_iGotoHome = new Intent(this, HomeActivity.class);
		startActivity(w_iGotoHome);
		finish();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// The flag is false on first resume and after opening an album, which sets up polling; any
		// other resume, such as after returning from the background, checks server status.
		if(m_bHomeKeyDown){
			procRequestForCheckServerStatus();
		}
		else
		{
			ClaPollingManager.getInstance().init(this);
			ClaPollingManager.getInstance().setOnNewMessageListener(this);
		}
		// Set after each resume so that only procGoToCameraRoll can suppress the next check.
		m_bHomeKeyDown = true;
		
		AdBanner adBanner = (AdBanner)findViewById(R.id.banner);
		adBanner.show();
	}
	
	
	@Override
  	public void onParseResponse(String p_strResponse) {
		String w_strResponseHeader = ServerResponse.parseResponseHearder(p_strResponse);
		// An empty header means no usable reply; an error dialog shows, without a restart.
		if(TextUtils.equals(w_strResponseHeader, "")){// server didn't respond
    		MessageDialog	dlgMessage = new MessageDialog(this, 
    				getResources().getString(R.string.MESSAGE_ERROR_SERVER_CONNECTION),
    				getResources().getString(R.string.MESSAGE_TITLE_ERROR));
    		dlgMessage.show();
    	}
    	else if(TextUtils.equals(w_strResponseHeader, "044")){
    		int result = ServerResponse.parseResponseHearder(p_strResponse, "044");
    		String[] componentArray = p_strResponse.split("\t");
    		// A non-zero result code or a reply not split into exactly 7 tab-separated fields
    		// counts as a failed check; that dialog's dismissal restarts the app.
    		if(result != 0 || componentArray.length != 7){
    			MessageDialog	w_dlgServerCheck = new MessageDialog(this, 
    					ServerResponse.getErrorString(this, result),
    					getResources().getString(R.string.MESSAGE_TITLE_ERROR));
    			w_dlgServerCheck .show();
        		w_dlgServerCheck.setOnDismissListener(m_lsDissmisServerCheckDlg);
    		}
    	}
  	}
	
	private NotificationView	m_viewNotification;
	
	@Override
  	public void onNewMessage(String type, String subject, String content,
  			String info, String p_strUserId) {
    	// Messages arriving before onCreate finds the view are dropped.
    	if(m_viewNotification != null){
    		m_viewNotification.setContent(content);
    		m_viewNotification.setSubject(subject);
    		m_viewNotification.notifyMessage();
    	}
  	}
	
	
}
