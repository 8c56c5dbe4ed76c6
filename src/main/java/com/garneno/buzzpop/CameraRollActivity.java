/*
 * An activity that lists device images from the media store in a four-column thumbnail grid,
 * either all images matching a MIME and size filter or only those in one bucket. When the user
 * taps one, it copies that file to a new temp file on external storage and starts
 * PhotoVerifyActivity with the copy's path. If the expected result comes back, it passes the path
 * to its own caller and finishes. Loading runs on a background thread that fills m_lstThumbs, then
 * posts inflateDataToView to a main-thread handler, which binds an adapter that loads thumbnails
 * lazily through a path-keyed BitmapMemoryCache. Later resumes trigger a server status check, and
 * polling messages are shown in a notification view.
 */
package com.garneno.buzzpop;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.StaleDataException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garneno.buzzpop.album.bitmap.BitmapMemoryCache;
import com.garneno.buzzpop.album.data.AlbumInfo;
import com.garneno.buzzpop.album.data.MediaInfo;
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
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class  CameraRollActivity extends Activity
implements OnNewMessageListener, OnParseResponseListener, View.OnClickListener{

	/**
	 * Column count for the grid; with FINAL_SPACING_SCALE it sets each cell's side. Example:
	 * SCREENWIDTH 1080 gives 1080/4 - 1080/50 = 270 - 21 = 249 pixels, using integer division.
	 */
	private final int FINAL_COLUM_COUNT = 4;
	private final int FINAL_SPACING_SCALE = 50;

	/**
	 * False after onCreate and after launching the verify screen; every onResume sets it true, so
	 * the next resume runs the server status check instead of re-initialising polling.
	 */
	private boolean m_bHomeKeyDown;
	/*
	 *  Album info for selected album
	 *  When album id is '-1', select all album
	 */
	private AlbumInfo m_FolderInfo;

	private GridView m_vGridThumbs;
	private ImageAdapter m_adapterThumb;
	private TextView m_tvMediaCount;	// show selected gallery media count

	/**
	 * Set by recycle; inflateDataToView reads it.
	 */
	private boolean m_bActivityDestroyed;

	/**
	 * Set when the back key goes down; the posted view inflation and the adapter's getView both
	 * stop early once it is true.
	 */
	protected boolean m_bBackPressed;

	// Loading thread 
	private Thread m_InitialLoadingThread;
	/**
	 * Created on the main thread when the activity is constructed, so runnables posted to it from
	 * the loading thread run on the UI thread.
	 */
	protected Handler m_hLoading = new Handler();

	// Loading Wating view
	private LinearLayout m_vLoadingWaiting;

	/**
	 * Tears down in this order: interrupts a loader that is still running, detaches the grid from
	 * its adapter, then empties and drops the list, because the adapter's getCount reads
	 * m_lstThumbs directly.
	 */
	protected void recycle(){

		// Stop the loading thread
		if (m_InitialLoadingThread!=null && m_InitialLoadingThread.isAlive()){
			try{
				m_InitialLoadingThread.interrupt();
				m_InitialLoadingThread = null;
			}catch(Exception e){
			}
		}

		m_vGridThumbs.setAdapter(null); // Need to do this before nulling thumbs

		if(m_lstThumbs != null){
			m_lstThumbs.clear();
			m_lstThumbs = null;
		}

		m_bActivityDestroyed = true;
	}

	/**
	 * Returns BaseAdapter's areAllItemsEnabled, which ImageAdapter does not override; the adapter
	 * exists only after inflateDataToView has run.
	 */
	public boolean isImageLoadingFinished(){
		return m_adapterThumb.areAllItemsEnabled();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		recycle();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cameraroll);

		Intent w_intent = getIntent();
		if(w_intent != null){
			m_FolderInfo = w_intent.getParcelableExtra("selected_album_info");
		}
		m_viewNotification = (NotificationView) findViewById(R.id.view_notification);

		// Registers for new-message callbacks before the views are set up; onResume registers
		// again on the first resume.
		ClaPollingManager.getInstance ().setOnNewMessageListener(this);

		init();

		// Replaces the list from the field initializer with a fresh one, which the loading thread
		// then fills.
		m_lstThumbs = new  ArrayList<MediaInfo>();

		// The cache has to exist before any grid row is bound, because getView calls get on it
		// without a null check.
		initBitmapMemoryCache();

		m_nTotalPhotoSize = 0;
		m_bHomeKeyDown = false;
		// Started last, after the views and cache exist, because the thread's posted
		// inflateDataToView uses the grid, the count label and the cache.
		startInitialLoadingDataProgress(m_vLoadingWaiting);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// On the first resume after onCreate, and on the resume after returning from the verify
		// screen, the flag is false and polling is re-initialised; every other resume checks
		// server status.
		if (m_bHomeKeyDown)
		{
			procRequestForCheckServerStatus();
		}
		else
		{
			ClaPollingManager.getInstance().init(this);
			ClaPollingManager.getInstance().setOnNewMessageListener(this);
		}
		m_bHomeKeyDown = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Builds a file Uri in the external storage root named "tmp_" plus the current milliseconds
	 * plus ".jpg", e.g. tmp_12345.jpg. Two calls in the same millisecond produce the same name.
	 */
	private Uri createSaveCropFile() {
		String url = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
		Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), url));
		return uri;
	}

	protected void init() {

		m_vGridThumbs = (GridView)findViewById(R.id.grid_cameraroll_image_thumbnails);
		m_tvMediaCount = (TextView)findViewById(R.id.tv_cameraroll_count);

		findViewById(R.id.iv_cameraroll_back).setOnTouchListener(Util.touchListener);
		findViewById(R.id.btn_cameraroll_cancel).setOnTouchListener(Util.touchListener);

		Util.setFontSize((TextView)findViewById(R.id.tv_cameraroll_count), 6);
		Util.setFontSize((Button)findViewById(R.id.btn_cameraroll_cancel), 8);

		Util.setFontSize(m_tvMediaCount, 6);

		// A tap copies the tapped file to a new temp file and hands only the copy's path onward.
		// The position indexes m_lstThumbs, the same list the adapter counts.
		m_vGridThumbs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				String w_strSelectedFromAlbum = m_lstThumbs.get(position).getPath();
				File original_file = new File(w_strSelectedFromAlbum);

				m_uriPhotoCapture = createSaveCropFile();
				File copy_file = new File(m_uriPhotoCapture.getPath());

				// The copy runs on the UI thread, before the verify screen starts.
				Util.copy(original_file, copy_file);

				procGoToPhotoVerify();
			}
		});

		//------------------- setting grid view properties -----------------------

		m_vGridThumbs.setColumnWidth(Constant.SCREENWIDTH / FINAL_COLUM_COUNT - Constant.SCREENWIDTH/FINAL_SPACING_SCALE);
		m_vGridThumbs.setPadding(0, 0, 0, 0);

		m_vLoadingWaiting = (LinearLayout)findViewById(R.id.ll_cameraroll_panel_waiting);
		// Shown again by startInitialLoadingDataProgress and set to GONE by inflateDataToView.
		m_vLoadingWaiting.setVisibility(View.INVISIBLE);

	}

	/**
	 * Path of the latest temp copy, set on each tap; onActivityResult returns it to this
	 * activity's caller.
	 */
	private Uri m_uriPhotoCapture;
	private void procGoToPhotoVerify() {
		Intent intent = new Intent(this, PhotoVerifyActivity.class);
		intent.putExtra("album_media_path", m_uriPhotoCapture.getPath());
		// onActivityResult matches this request code. Clearing m_bHomeKeyDown makes the next
		// onResume re-initialise polling rather than check server status.
		startActivityForResult(intent, 420);
		m_bHomeKeyDown = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only this request and result pair forwards; any other result leaves the activity open.
		// The temp copy's path is put on the launch intent under the same extra key and returned
		// with code 511.
		if (requestCode == 420 && resultCode == 512) {
			Intent intent = getIntent().putExtra("album_media_path", m_uriPhotoCapture.getPath());
			this.setResult(511, intent);
			finish();
		}
	}

	private ArrayList<MediaInfo> m_lstThumbs = new  ArrayList<MediaInfo>();

	private List<WeakReference<View>> m_lstWeak = new ArrayList<WeakReference<View>>();

	/*
	 * Get loading Bitmap
	 */
	private BitmapMemoryCache m_BitmapMemoryCache;

	private int m_nTotalPhotoSize = 0;

	// Run loading thread
	protected void startInitialLoadingDataProgress(final View vWating){


		vWating.setVisibility(View.VISIBLE);

		Runnable runnable = new Runnable(){

			public void run() {
				try{

					boolean w_bLoadData = true;

					if(m_FolderInfo.getId() == -1){
						w_bLoadData = initialLoadData ();
					}
					else{
						w_bLoadData = initialLoadFolderData ();
					}

					if (w_bLoadData)
					{
						runOnUiThread (new Runnable ()
						{
							@Override
							public void run ()
							{
							}

						});
					}
				}
				catch (Exception e)
				{
				}

				// Posted after the try and catch, so the grid is bound and the waiting view hidden
				// even when loading throws; the post does nothing once back has been pressed.
				m_hLoading.post (new Runnable (){
					@Override
					public void run(){
						if (m_bBackPressed) return;
						inflateDataToView ();
					}
				});


			}

		}; // runnable

		// Kept in a field so recycle can interrupt it.
		m_InitialLoadingThread = new Thread(runnable);
		m_InitialLoadingThread.setName("loading");

		m_InitialLoadingThread.start();

	}

	@Override
	public boolean onKeyDown(final  int keyCode, KeyEvent event) {

		// The flag is set before super handles the key, so rows bound during finishing already see
		// it.
		if(keyCode == KeyEvent.KEYCODE_BACK){

			m_bBackPressed = true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Creates a new adapter only when external storage is mounted, then hides the waiting view
	 * either way. It shows the count as the number followed by the localized label, e.g. 12 items
	 * gives "12" plus the label text.
	 */
	protected void inflateDataToView(){

		if (m_lstThumbs == null) {

			m_lstThumbs = new ArrayList<MediaInfo>();
		}

		int w_nCount = m_lstThumbs.size();

		// When storage is not mounted, no new adapter is set, but the count label is still
		// written.
		boolean rs = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

		if (rs == false) {

		} else {

			if (w_nCount <= 0 && m_bActivityDestroyed == false) {

			}

			m_adapterThumb = new ImageAdapter();
			m_vGridThumbs.setAdapter(m_adapterThumb);

		}

		// hide loading wating view
		if(m_vLoadingWaiting != null)
			m_vLoadingWaiting.setVisibility(View.GONE);

		String w_strCountLabel = getString(R.string.ROLL_PICTURE_COUNT_LABEL);

		m_tvMediaCount.setText(w_nCount+w_strCountLabel);
	}

	/**
	 * Returns a WHERE fragment for media store queries that matches MP4 or 3GPP video with a size
	 * above zero.
	 */
	private String buildFilterVideo(){
		String mediaFilferType = "";
		mediaFilferType += "((mime_type like 'video/mp4') OR (mime_type like 'video/3gpp'))";
		mediaFilferType += " and ";
		mediaFilferType += "(_size > 0)";
		return mediaFilferType;
	}

	/**
	 * WHERE fragment for JPG, JPEG, PNG or BMP images with a size above zero. A LIKE pattern
	 * without wildcards has to match the whole mime_type value.
	 */
	private String buildFilterPhoto() {
		String mediaFilterType = "";
		mediaFilterType += "(";
		mediaFilterType += "(";
		mediaFilterType += "(mime_type like 'image/jpg') or ";
		mediaFilterType += "(mime_type like 'image/jpeg') or ";
		mediaFilterType += "(mime_type like 'image/png') or ";
		mediaFilterType += "(mime_type like 'image/bmp')";
		mediaFilterType += ") and ";
		mediaFilterType += "(_size > 0)";
		mediaFilterType += ")";
		return mediaFilterType;
	}

	// Initial data loaded
	protected boolean initialLoadData () throws StaleDataException
	{
		ArrayList<MediaInfo> lstCheckedMedia = new ArrayList<MediaInfo> ();

		int w_nCount;

		if (m_lstThumbs == null)
			m_lstThumbs = new ArrayList<MediaInfo> ();
		else
			m_lstThumbs.clear ();

		// Get photo

		Cursor w_cursorImage = null;
		try
		{
			w_cursorImage = getContentResolver ().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String [] {"_id", "_size", "_data", "title", "mime_type" }, buildFilterPhoto (), null,"_id");

			// The do-while(false) lets break leave early on a null or closed cursor while still
			// reaching finally.
			do
			{
				if (w_cursorImage == null ) break;
				if (w_cursorImage.isClosed ()) break;

				w_nCount = w_cursorImage.getCount ();
				for (int i = 0; i < w_nCount; i++){

					boolean isMoving = w_cursorImage.moveToPosition (i);
					if(!isMoving)
						break;

					// The checked flag becomes 1 only when an entry of lstCheckedMedia has the
					// same id and mime type as the current row.
					int w_nChecked = 0;
					if(lstCheckedMedia != null){

						for (int w_nI = 0; w_nI < lstCheckedMedia.size (); w_nI++)
						{
							MediaInfo w_info = lstCheckedMedia.get (w_nI);
							if(w_info.getId () == w_cursorImage.getLong (0) && w_info.getMime ().equals (w_cursorImage.getString (4)))
							{
								w_nChecked = 1;
								break;
							}
						}

					}

					//------------ Dont't add picture file that is not exist. ---------------
					File w_file = new File(w_cursorImage.getString (2));
					if(w_file == null) continue;

					// Media store rows can outlive their files; such rows are skipped, so both the
					// grid and the count label include only files that exist.
					if(!w_file.exists()) continue;
					//----------------------------------------------------------------------------------

					m_lstThumbs.add (new MediaInfo (w_cursorImage.getLong (0), 0, w_cursorImage.getLong (1), w_cursorImage.getString (2), w_cursorImage.getString (3), 0, 0, w_cursorImage.getString (4), "", w_nChecked));
				}
			} while (false);


		}
		catch (Exception e)
		{
			return true;
		}
		finally
		{
			// The cursor is closed on every exit, including the return from the catch block.
			if (w_cursorImage != null)
			{
				if (w_cursorImage.isClosed () == false)
					w_cursorImage.close ();
			}

		}

		return true;
	}
	
	/**
	 * Same row handling as initialLoadData, but it selects rows whose bucket_id equals the album
	 * id, with no MIME or size filter. It queries only when the album's thumb type is 0; any other
	 * type leaves the list empty.
	 */
	protected boolean initialLoadFolderData () throws StaleDataException
	{
		ArrayList<MediaInfo> lstCheckedMedia = new ArrayList<MediaInfo> ();

		int w_nCount;

		if (m_lstThumbs == null)
			m_lstThumbs = new ArrayList<MediaInfo> ();
		else
			m_lstThumbs.clear ();

		int w_nType = m_FolderInfo.getThumbType ();
		long w_lFolderId = m_FolderInfo.getId ();
		m_FolderInfo.getChildId ();

		// Get photo
		if (w_nType == 0)
		{
			Cursor w_cursorImage = null;
			try
			{
				// The bucket id is passed as a string selection argument for the "?" placeholder.
				w_cursorImage = getContentResolver ().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String [] {"_id", "_size", "_data", "title", "mime_type" }, "bucket_id = ?",new String [] {String.valueOf (w_lFolderId)},"_id");

				do
				{
					if (w_cursorImage == null ) break;
					if (w_cursorImage.isClosed ()) break;

					w_nCount = w_cursorImage.getCount ();
					for (int i = 0; i < w_nCount;i++)
					{

						boolean isMoving = w_cursorImage.moveToPosition (i);
						if(!isMoving)
							break;

						int w_nChecked = 0;

						if(lstCheckedMedia != null){

							for (int w_nI = 0; w_nI < lstCheckedMedia.size (); w_nI++)
							{
								MediaInfo w_info = lstCheckedMedia.get (w_nI);
								if(w_info.getId () == w_cursorImage.getLong (0) && w_info.getMime ().equals (w_cursorImage.getString (4)))
								{
									w_nChecked = 1;
									break;
								}
							}

						}

						//------------ Dont't add picture file that is not exist. ---------------
						File w_file = new File(w_cursorImage.getString (2));
						if(w_file == null) continue;

						if(!w_file.exists()) continue;
						//----------------------------------------------------------------------------------

						m_lstThumbs.add (new MediaInfo (w_cursorImage.getLong (0), 0, w_cursorImage.getLong (1), w_cursorImage.getString (2), w_cursorImage.getString (3), 0, 0, w_cursorImage.getString (4), "", w_nChecked));
					}
				} while (false);


			}
			catch (Exception e)
			{
				return true;
			}
			finally
			{
				if (w_cursorImage != null)
				{
					if (w_cursorImage.isClosed () == false)
						w_cursorImage.close ();
				}

			}
		}

		return true;
	}
	
	/**
	 * Backed directly by m_lstThumbs; getItem and getItemId return the position itself, not the
	 * MediaInfo.
	 */
	public class ImageAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		
		public ImageAdapter() {
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {

			return m_lstThumbs.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			
			// New rows are inflated once and get their child views through a ViewHolder stored as
			// the tag. The thumbnail is sized square, using the same formula as the grid column
			// width.
			if (convertView == null) {
				holder = new ViewHolder();
				
				convertView = mInflater.inflate(R.layout.layout_image_thumb_item, null);
				
				holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail_image);
				
				FrameLayout.LayoutParams paramThumb = (FrameLayout.LayoutParams)holder.thumbnail.getLayoutParams();
				paramThumb.width = Constant.SCREENWIDTH / FINAL_COLUM_COUNT - Constant.SCREENWIDTH/FINAL_SPACING_SCALE;
				paramThumb.height = Constant.SCREENWIDTH / FINAL_COLUM_COUNT - Constant.SCREENWIDTH/FINAL_SPACING_SCALE;
				holder.thumbnail.setLayoutParams(paramThumb);
				
				holder.checked = (ImageView) convertView.findViewById(R.id.thumbnail_check);
				holder.play = (ImageView) convertView.findViewById(R.id.thumbnail_video_mark);
				holder.duration = (TextView) convertView.findViewById(R.id.thumbnail_video_duration);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			if (holder == null) return convertView;
			// After back is pressed, a row is returned as it is, without rebinding.
			if (m_bBackPressed) return convertView;

			MediaInfo photo = null;
			if (m_lstThumbs != null && m_lstThumbs.size() > 0){

				if (position >= 0 && position < m_lstThumbs.size()) {
					photo = (MediaInfo)m_lstThumbs.get(position);
				}
				
				// Both image views get the position as their view id; the holder keeps direct
				// references, so later binds do not look up views by layout id.
				holder.checked.setId(position);
				holder.thumbnail.setId(position);

				holder.id = position;

				holder.play.setVisibility (View.GONE);
				holder.duration.setVisibility (View.GONE);

				// Any non-image mime type shows the play mark. A positive width also shows a
				// duration of width/1000, e.g. 65000 shows "65".
				if (photo != null && !photo.getMime ().contains ("image")){
					holder.play.setVisibility (View.VISIBLE);

					if (photo.getWidth () > 0){
						holder.duration.setVisibility (View.VISIBLE);
						holder.duration.setText (photo.getWidth () / 1000 +"");
					}

				}

				holder.checked.setVisibility(View.INVISIBLE);
				// The cache is keyed by file path. On a miss or a recycled bitmap, getBitmap loads
				// the thumbnail using the media store id cast to int, and only a non-null result
				// is cached and shown.
				Bitmap w_bitmap = m_BitmapMemoryCache.get (photo.getPath ());

				if (w_bitmap == null || w_bitmap.isRecycled ())
				{
					w_bitmap = getBitmap (CameraRollActivity.this, photo.getPath (), (int)photo.getId (), !photo.getMime ().contains ("image"));
					if(w_bitmap != null)
					{
						m_BitmapMemoryCache.put(photo.getPath(), w_bitmap);
						holder.thumbnail.setImageBitmap(w_bitmap);
					}
				}
				else holder.thumbnail.setImageBitmap(w_bitmap);

				m_lstWeak.add (new WeakReference<View> (convertView));
			}

			return convertView;
		}

	}
	
	/**
	 * Creates the cache once; later calls keep the existing instance.
	 */
	public void initBitmapMemoryCache(){
		
		if(m_BitmapMemoryCache == null){
			
			m_BitmapMemoryCache = new BitmapMemoryCache();
		}
	}
	
	/**
	 * After this, getView would fail on the null cache until initBitmapMemoryCache runs again.
	 */
	public void deleteBitmapMemoryCache(){
		
		if(m_BitmapMemoryCache != null){
			
			m_BitmapMemoryCache.clear();
			m_BitmapMemoryCache = null;
		}
	}
	
	/**
	 * Videos go through getVideoBitmap; images get the media store's MICRO_KIND thumbnail for that
	 * id.
	 */
	public Bitmap getBitmap(final Context context, final String url, final int idThumb, final boolean isVideo)
	{
		Bitmap bm = null;
		
		if (isVideo == true) {
		
			bm = getVideoBitmap (context, url, idThumb);
		} else {

			bm = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), idThumb, MediaStore.Images.Thumbnails.MICRO_KIND, null);
		}

		return bm;
	}

	/**
	 * Looks up the stored video thumbnail file by VIDEO_ID. If that file exists it is decoded,
	 * otherwise the media store supplies a MICRO_KIND thumbnail. The path stays empty when no row
	 * matches.
	 */
	public Bitmap getVideoBitmap (Context context, String url, int idThumb)
	{
		Uri thumbnail = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
		// show the thumbnail Image corresponding to the Media...through its id
		String[] projection = { MediaStore.Video.Thumbnails.DATA };
		String where = MediaStore.Video.Thumbnails.VIDEO_ID + "=?";
		String[] whereArgs = new String[] {String.valueOf(idThumb)};

		String path = "";

		Cursor thumb = context.getContentResolver().query(
				thumbnail, projection, where, whereArgs, null);

		if (thumb != null && thumb.moveToFirst()) {

			path = thumb.getString(0);
		}
		thumb.close ();

		Bitmap bm = null;

		// Use the stored thumbnail file if it exists, otherwise ask the media store
		File w_file = new File(path);
		if(w_file != null && w_file.exists()) {
			bm = getBitmapThumbnail (this, path, 50, 50);
		}
		else {
			bm = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), idThumb, MediaStore.Video.Thumbnails.MICRO_KIND, null);
		}

		return bm;
	}

	/**
	 * Returns null for a null or empty path. Otherwise it decodes the file at full size
	 * (inSampleSize 1); an exception or OutOfMemoryError is printed and gives null.
	 */
	public Bitmap getBitmapThumbnail (Context context, String path, int width, int height){
		Bitmap bitmap = null;
		if (TextUtils.isEmpty(path)) return bitmap;

		try {
			BitmapFactory.Options w_options1 = new BitmapFactory.Options();
			w_options1.inSampleSize = 1;
			w_options1.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile (path, w_options1);

		} catch (Exception e) {
			e.printStackTrace();
		}catch(OutOfMemoryError e){
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * Holder stored as each grid cell's tag; id records the position last bound to that cell.
	 */
	public class ViewHolder{

		int id;
		ImageView checked;
		ImageView thumbnail;
		ImageView play;
		TextView duration;
	}

	/**
	 * The cancel button sets result 517 before finishing; any other clicked view finishes without
	 * setting a result.
	 */
	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btn_cameraroll_cancel) {
			setResult(517);
		}
		finish ();
	}

	/**
	 * Finishes directly, without setting a result.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * The request is sent only when init succeeds. Passing this activity as the listener routes
	 * the reply to onParseResponse.
	 */
	private void procRequestForCheckServerStatus()
	{
		if (HttpRequestConnection.getInstance ().init (this, this))
		{
			HttpRequestConnection.getInstance ().requestForCheckServerStatus ();
		}
	}

	/**
	 * Dismissing the failed server-check dialog restarts the app through restartApp.
	 */
	private DialogInterface.OnDismissListener m_lsDissmisServerCheckDlg = new DialogInterface.OnDismissListener()
	{
		@Override
		public void onDismiss(DialogInterface dialog)
		{
			restartApp();
		}
	};

	/**
	 * Finishes every activity that AppActivityManager tracks, then starts HomeActivity and
	 * finishes this one.
	 */
	private void restartApp()
	{
		AppActivityManager.getInstance ().finishAllActivity ();
		Intent intent = new Intent(this, HomeActivity.class);
		startActivity(intent);
		finish();
	}

	/*
	 * OnParseResponseListener
	 */
	@Override
	public void onParseResponse(String responseString) {

		// An empty header counts as a connection failure and shows a plain error dialog with no
		// restart. Headers other than "044" are ignored.
		String w_strResponseHeader = ServerResponse.parseResponseHearder (responseString);
		if (TextUtils.equals(w_strResponseHeader, ""))
		{
			// when can not connect server
			MessageDialog dlgMessage = new MessageDialog (this, getResources ().getString (R.string.MESSAGE_ERROR_SERVER_CONNECTION), getResources ().getString (R.string.MESSAGE_TITLE_ERROR));
			dlgMessage.show ();
		}
		else
		{
			if(TextUtils.equals(w_strResponseHeader, "044"))
			{
				int result = ServerResponse.parseResponseHearder(responseString, "044");
				// Fields are tab-separated. A reply with a nonzero parse result, or one that does
				// not split into exactly 7 parts, shows an error dialog whose dismissal restarts
				// the app.
				String[] componentArray = responseString.split ("\t");

				if(result != 0 || componentArray.length != 7)
				{
					MessageDialog w_dlgServerCheck = new MessageDialog(this, ServerResponse.getErrorString(this, result),
							getResources().getString(R.string.MESSAGE_TITLE_ERROR));
					w_dlgServerCheck.show();
					w_dlgServerCheck.setOnDismissListener(m_lsDissmisServerCheckDlg);
				}
			}
		}
	}

	/*
	 * OnNewMessageListener
	 */
	@Override
	public void onNewMessage(String type, String subject, String content, String info, String userId) {

		if (m_viewNotification != null)
		{
			// Content and subject are set before notifyMessage, so the view shows the new values.
			m_viewNotification.setContent(content);
			m_viewNotification.setSubject(subject);
			m_viewNotification.notifyMessage();
		}
	}

	/**
	 * Found in onCreate; onNewMessage checks it for null before use.
	 */
	private NotificationView m_viewNotification;
}
