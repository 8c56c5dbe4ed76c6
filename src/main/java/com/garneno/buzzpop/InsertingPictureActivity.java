/*
 * Lets the user choose a time span against a picture: the image path and total time come from the
 * launching intent, and the image is scaled to a screen-width square. A strip of five thumbnails
 * sits under a RangeBar whose maximum count is the total time. Every index change from the bar
 * updates the thumb indexes and then the time labels, the remaining-time text and a shaded overlay
 * past the right thumb. Insert returns the span, right index minus left, with result code 502 on
 * the launching intent. New-message banners come from ClaPollingManager, and a failed server check
 * restarts the app.
 */
package com.garneno.buzzpop;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garneno.buzzpop.common.AppActivityManager;
import com.garneno.buzzpop.common.ClaPollingManager;
import com.garneno.buzzpop.common.MessageDialog;
import com.garneno.buzzpop.common.ServerResponse;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.customize.NotificationView;
import com.garneno.buzzpop.customize.rangebar.RangeBar;
import com.garneno.buzzpop.http.HttpRequestConnection;
import com.garneno.buzzpop.listener.OnNewMessageListener;
import com.garneno.buzzpop.listener.OnParseResponseListener;

public class InsertingPictureActivity extends BuzzPopActivityBase implements OnParseResponseListener, OnNewMessageListener, View.OnClickListener{
	private final int LIMIT_THUMB = 5;
	private ImageView m_ivBack;
	private ImageView m_ivInsert;
	private TextView m_tvTitle;
	private TextView m_tvTimeLeft;
	private TextView m_tvTimeRight;
	private TextView m_tvTimeBottom;
	private ImageView m_ivShowImage;
	private ImageView m_ivAlphaImageRight;
	private boolean m_bHomeKeyDown;
	public HorizontalScrollView m_hscrlPictureThumbBar;
	private LinearLayout m_llyThumbs;
	private Bitmap m_Bitmap;
	private RangeBar m_rangebar;
	private int m_iLeftThumbIndex;
	private int m_iRightThumbIndex;
	private int m_nThumbWidth;
	private int m_nThumbHeight;
	private int m_nTotalTime;
	private int m_iInsertingTime;
	private float m_fOriRightThumbX;
	private float m_fOriLeftThumbX;
	private int m_nHscrlThumbBarWidth;
	private NotificationView m_viewNotification;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_insertingpicture);
		m_viewNotification = (NotificationView) findViewById(R.id.view_notification);
		ClaPollingManager.getInstance().setOnNewMessageListener(this);
		// Order matters: the total time must be read before the bar's maximum is set. Thumb sizes
		// must be computed before the thumbnails are built, and the labels are placed last because
		// they read all of that state.
		procInitialize();
	}
	
	private void procInitialize()
	{
		procInitGeneralVariables();
		procInitWidgetVariables();
		procInitWidget();
		procSetFontSize();
		procShowImage();
		procAddThumbs();
		procChangePositionTxt();
	}
	
	private void procInitGeneralVariables()
	{
		m_bHomeKeyDown = false;
		// The photo path and total time are read with keys taken from string resources, so the
		// caller must use the same keys.
		String w_strPhotoPath = getIntent().getStringExtra(getResources().getString(R.string.INTENT_STRING_INSERTING_PICTURE_PATH));
		Bitmap tmpBitmap = (Bitmap) BitmapFactory.decodeFile(w_strPhotoPath);
	    int w_nCropSize = getResources().getDisplayMetrics().widthPixels;
	    // The decoded photo is scaled to a square as wide as the screen.
	    m_Bitmap = Util.getBitmap(tmpBitmap,w_nCropSize, w_nCropSize) ;
		m_nTotalTime = getIntent().getIntExtra(getResources().getString(R.string.INTENT_INT_TIME_LEFT), 0);
	}
	
	private void procInitWidgetVariables() 
	{
		m_ivBack						= (ImageView) 	findViewById(R.id.iv_insertingpicture_back);
		m_ivInsert						= (ImageView) 	findViewById(R.id.iv_insertingpicture_insert);
		m_tvTitle						= (TextView)	findViewById(R.id.tv_insertingpicture_title);
		m_tvTimeLeft					= (TextView)	findViewById(R.id.tv_insertingpicture_left);
		m_tvTimeRight					= (TextView)	findViewById(R.id.tv_insertingpicture_right);
		m_tvTimeBottom					= (TextView)	findViewById(R.id.tv_insertingpicture_rightbottom);
		m_ivShowImage					= (ImageView)	findViewById(R.id.iv_insertingpicture_photo);
		m_ivAlphaImageRight				= (ImageView)	findViewById(R.id.iv_insertingpicture_alphaimageright);
		m_hscrlPictureThumbBar			= (HorizontalScrollView) findViewById(R.id.hscroll_insertingpicture);
		m_llyThumbs						= (LinearLayout) findViewById(R.id.lly_insertingpicture_thumbs);
		m_rangebar						= (RangeBar) 	findViewById(R.id.rangebar_insertingpicture);
	}
	
	private void procInitWidget()
	{
		// Touch feedback for the back and insert buttons
		m_ivBack.setOnTouchListener(Util.touchListener);
		m_ivInsert.setOnTouchListener(Util.touchListener);
		m_rangebar.setOnRangeBarChangeListener(rangeBarChangeListener);
		m_rangebar.setInsetingPictureActivity(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// The strip is inset by the thumb radius on the left, right and bottom so it lines up with
		// the bar's thumb centres.
		params.setMargins(m_rangebar.procGetThumbRadius(), 0, m_rangebar.procGetThumbRadius(), m_rangebar.procGetThumbRadius());
		m_hscrlPictureThumbBar.setLayoutParams(params);
		
		float w_fParentWeightSum = ((LinearLayout) findViewById(R.id.lly_insertingpicture_parent)).getWeightSum();
		float w_fThumbBarWeight = ((LinearLayout.LayoutParams)((FrameLayout) findViewById(R.id.fly_insertingpicture_thumbbar)).getLayoutParams()).weight;
		// Five thumbnails fill the screen width less two thumb radii, e.g. 1080 px wide with
		// radius 20 gives 1040 / 5 = 208 px each.
		m_nThumbWidth = (getResources().getDisplayMetrics().widthPixels - m_rangebar.procGetThumbRadius() * 2) / LIMIT_THUMB;
		// Height is the thumb bar's share of the parent weight times the screen height less two
		// radii, e.g. weight 2 of 10 on 1920 px with radius 20 gives 0.2 * 1880 = 376 px.
		m_nThumbHeight = (int) (w_fThumbBarWeight / w_fParentWeightSum * (getResources().getDisplayMetrics().heightPixels - m_rangebar.procGetThumbRadius() * 2));
		m_nHscrlThumbBarWidth = getResources().getDisplayMetrics().widthPixels - m_rangebar.procGetThumbRadius() * 2;
		m_rangebar.setMaxCount(m_nTotalTime);
		// The range starts covering 0 to the total, and the thumb x positions at this moment
		// become the reference points for placing the labels.
		procSetInitialLeftandRightThumbIndex(0, m_nTotalTime);
	}
	
	private void procShowImage()
	{
		if ( m_Bitmap != null )
		{
			m_ivShowImage.setImageBitmap(m_Bitmap);
		}
	}
	
	private void procSetFontSize()
	{
		Util.setFontSize(m_tvTitle, 8.0f);
		Util.setFontSize(m_tvTimeLeft, 5.0f);
		Util.setFontSize(m_tvTimeRight, 5.0f);
		Util.setFontSize(m_tvTimeBottom, 5.0f);
	}
	
	private void procSetInitialLeftandRightThumbIndex(int leftThumbIndex, int rightThumbIndex)
	{
		m_iLeftThumbIndex 	= leftThumbIndex;
		m_iRightThumbIndex 	= rightThumbIndex;
		
		m_fOriRightThumbX = m_rangebar.getRightThumbX();
		m_fOriLeftThumbX = m_rangebar.getLeftThumbX();
	}
	
    RangeBar.OnRangeBarChangeListener rangeBarChangeListener = new RangeBar.OnRangeBarChangeListener() 
    {
        @Override
        public void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex) 
        {
        	m_iRightThumbIndex 	= rightThumbIndex;
        	m_iLeftThumbIndex 	= leftThumbIndex;        	
        	procChangePositionTxt();
        }
    };
    
    public void procChangePositionTxt()
	{
    	int w_nHScrollThumbBarX = m_hscrlPictureThumbBar.getScrollX();
    	// A negative scroll offset is clamped back to zero.
    	if( w_nHScrollThumbBarX < 0)
    	{
    		m_hscrlPictureThumbBar.scrollTo(0 , m_hscrlPictureThumbBar.getScrollY());
    		w_nHScrollThumbBarX = 0;
    	}
    	
    	float rightThumbPosition = m_rangebar.getRightThumbX() - m_rangebar.procGetThumbRadius();
    	// If the scroll plus the right thumb's position passes the strip width, scrolling is
    	// pulled back, e.g. width 1040, thumb at 900 and scroll 200 gives 1100, so the scroll
    	// becomes 140.
    	if(w_nHScrollThumbBarX + rightThumbPosition > m_nHscrlThumbBarWidth)
    	{
    		w_nHScrollThumbBarX = ( int)(m_nHscrlThumbBarWidth - rightThumbPosition);
    		m_hscrlPictureThumbBar.scrollTo(w_nHScrollThumbBarX , m_hscrlPictureThumbBar.getScrollY());
    	}
    	
    	// This span is the value returned when Insert is pressed.
    	m_iInsertingTime = m_iRightThumbIndex - m_iLeftThumbIndex ;
    	
		m_tvTimeRight.setText(procGetTimeFromIndex(m_iRightThumbIndex, m_hscrlPictureThumbBar.getScrollX() ));
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) m_tvTimeRight.getLayoutParams();
		float w_fDeltaRightThumbX = m_fOriRightThumbX - m_rangebar.getRightThumbX();
		// The delta is how far the right thumb has moved left from its start; within three radii
		// the label sits three radii left of the thumb, and past that it aligns with the thumb.
		if(w_fDeltaRightThumbX < m_rangebar.procGetThumbRadius() * 3)
		{
			params.leftMargin = (int)(m_rangebar.getRightThumbX() - m_rangebar.procGetThumbRadius() * 3);
		}
		else
		{
			params.leftMargin = (int)m_rangebar.getRightThumbX();
		}
		
		m_tvTimeRight.setLayoutParams(params);
		
		m_tvTimeLeft.setText(procGetTimeFromIndex(m_iLeftThumbIndex, m_hscrlPictureThumbBar.getScrollX()));
		// The delta is how far the left thumb has moved right; within five radii the label aligns
		// with the thumb, and past that it is shifted five radii to the left.
		float w_fDeltaLeftThumbX = m_rangebar.getLeftThumbX() - m_fOriLeftThumbX;
		params = (RelativeLayout.LayoutParams) m_tvTimeLeft.getLayoutParams();
		if(w_fDeltaLeftThumbX < m_rangebar.procGetThumbRadius() * 5)
		{
			params.leftMargin = (int)m_rangebar.getLeftThumbX();
		}
		else
		{
			params.leftMargin = (int)m_rangebar.getLeftThumbX() - m_rangebar.procGetThumbRadius() * 5;
		}
		
		m_tvTimeLeft.setLayoutParams(params);
		
		// This must follow the two setText calls above, because the remaining time is parsed back
		// out of those label texts.
		m_tvTimeBottom.setText(procGetRemainTime());
		FrameLayout.LayoutParams paramsAlapha = (FrameLayout.LayoutParams) m_ivAlphaImageRight.getLayoutParams();
		// The shaded overlay covers the part of the bar past the right thumb, e.g. total 500,
		// right index 400, bar 1000 px gives 200 px. A total of 0 gives no overlay.
		paramsAlapha.width = m_nTotalTime == 0 ? 0 : (int)(((m_nHscrlThumbBarWidth) * (m_nTotalTime - m_iRightThumbIndex)) / m_nTotalTime) ;
		paramsAlapha.bottomMargin = m_rangebar.procGetThumbRadius();
		paramsAlapha.rightMargin = m_rangebar.procGetThumbRadius();
		m_ivAlphaImageRight.setLayoutParams(paramsAlapha);
	}
    
    private String procGetRemainTime()
    {
    	// Parses a label such as "3.00" by joining its two parts into 300; a label without a
    	// separator counts as 0.
    	String[] w_arrLeftTime = m_tvTimeLeft.getText().toString().replace(".", ":").split(":");
    	int w_nLeftTime = 0;
    	if(w_arrLeftTime.length > 1)
    	{
        	String tmpLeft = w_arrLeftTime[0] + w_arrLeftTime[1];
        	w_nLeftTime = Integer.valueOf(tmpLeft);
    	}
    	String[] w_arrRightTime = m_tvTimeRight.getText().toString().replace(".", ":").split(":");
    	int w_nRightTime = 0;
    	if(w_arrRightTime.length > 1)
    	{
	    	String tmpRight = w_arrRightTime[0] + w_arrRightTime[1];
	    	w_nRightTime = Integer.valueOf(tmpRight);
    	}
    	
    	int w_nDeltaTime = w_nRightTime - w_nLeftTime ;
    	
    	// E.g. total 500, left "0.50" and right "3.00" give a span of 250, so this returns
    	// "5.00(2.50)".
    	int w_nRemainTime = m_nTotalTime - w_nDeltaTime;
    	
    	return procGetTimeFormat(m_nTotalTime) + "(" + procGetTimeFormat(w_nRemainTime) + ")";
    }
    
    /**
     * Splits the value into whole units of 100 and a two-digit remainder, e.g. 1234 gives "12.34"
     * and 5 gives "0.05".
     */
    private String procGetTimeFormat(int time)
	{
		String w_strTime = "";
		int w_second	= time / 100;
		int w_miliSecond= time % 100;
		w_strTime += w_second + ".";
		if(w_miliSecond < 10)
			w_strTime += "0";
		w_strTime += w_miliSecond;
		return w_strTime;
	}
    
    private String procGetTimeFromIndex(int paramIndex, int paramHScroll)
    {
    	// Adds the strip's scroll, converted into time units, to the index, e.g. total 500, scroll
    	// 104 and width 1040 give 50, so index 100 becomes 150.
    	int w_iTime = paramIndex + ((m_nTotalTime * paramHScroll) / m_nHscrlThumbBarWidth);
    	return procGetTimeFormat(w_iTime);
    }
    
    /**
     * Returns true when the span is 100 units or less, which displays as 1.00.
     */
    public boolean checkLimitTime(int leftThumbIndex, int rightThumbIndex)
    {
    	boolean w_bRet = false;
    	
    	if(rightThumbIndex - leftThumbIndex <= 100)
    	{
    		w_bRet = true;
    	}
    	
    	return w_bRet;
    }
    
    private void procAddThumbs()
    {
    	// Builds six views: five thumbnails scaled from the same bitmap and one blank view as wide
    	// as the strip. This makes the content twice the strip width, so the strip can scroll one
    	// full width.
    	for(int i = 0 ; i < LIMIT_THUMB + 1; i ++)
    	{
    		ImageView w_ivThumb = new ImageView(this);
    		// The view is added before its layout params are read because addView gives it default
    		// LinearLayout params, which the cast below relies on.
    		m_llyThumbs.addView(w_ivThumb);
    		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)w_ivThumb.getLayoutParams();
			if(i < LIMIT_THUMB)
			{
				params.width = m_nThumbWidth;
				w_ivThumb.setImageBitmap(Util.getBitmap(m_Bitmap, m_nThumbWidth, m_nThumbHeight));
			}
			else
			{
				params.width = m_nHscrlThumbBarWidth;
			}
			params.height= m_nThumbHeight;
			Util.setAlpha(w_ivThumb, 1.f);
			w_ivThumb.setLayoutParams(params);
			w_ivThumb.setScaleType(ImageView.ScaleType.FIT_XY);
    	}
    }
    
    
	private void procGoToRollActivity()
	{
		finish();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.iv_insertingpicture_back:
			
			procGoToRollActivity();
			break;
		case R.id.iv_insertingpicture_insert:
			// The span is written into the launching intent, which is handed back as the result.
			getIntent().putExtra(getResources().getString(R.string.INTENT_INT_INSERT_TIME), m_iInsertingTime);
			setResult(502, getIntent());
			System.gc();
        	finish();
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		procGoToRollActivity();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The first resume, which follows onCreate, sets up polling. Every later resume checks the
		// server status instead, because the flag is set true after the first pass.
		if(m_bHomeKeyDown)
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
	public void onNewMessage(String type, String subject, String content, String info, String userId) {
		if(m_viewNotification != null)
		{
			m_viewNotification.setContent(content);
			m_viewNotification.setSubject(subject);
			m_viewNotification.notifyMessage();
		}
	}
	
	private void procRequestForCheckServerStatus()
	{
		if(HttpRequestConnection.getInstance().init(this, this))
		{
			HttpRequestConnection.getInstance().requestForCheckServerStatus();
		}
	}
	
	private void restartApp()
	{
		// Every tracked activity is finished before HomeActivity is started, so the restart begins
		// from a fresh stack.
		AppActivityManager.getInstance().finishAllActivity();
		Intent intent = new Intent(this, HomeActivity.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	public void onParseResponse(String responseString) {
		String w_strResponseHeader = ServerResponse.parseResponseHearder(responseString);
		// An empty response header is reported as a server connection error.
		if(TextUtils.equals(w_strResponseHeader, ""))
		{
			MessageDialog dlgMessage = new MessageDialog(this, getResources().getString(R.string.MESSAGE_ERROR_SERVER_CONNECTION), getResources().getString(R.string.MESSAGE_TITLE_ERROR));
			dlgMessage.show();
		}
		else if(TextUtils.equals(w_strResponseHeader, "044"))
		{
			int result = ServerResponse.parseResponseHearder(responseString, "044");
			String[] componentArray = responseString.split("\t");
			// For a "044" reply, a nonzero result or anything other than seven tab-separated
			// fields shows an error dialog. Dismissing that dialog restarts the app, and any other
			// header is ignored.
			if(result != 0 || componentArray.length != 7)
			{
				MessageDialog w_dlgServerCheck = new MessageDialog(this, ServerResponse.getErrorString(this, result), getResources().getString(R.string.MESSAGE_TITLE_ERROR));
				w_dlgServerCheck.show();
				w_dlgServerCheck.setOnDismissListener(m_lsDissmisServerCheckDlg);
			}
		}
	}
	private DialogInterface.OnDismissListener m_lsDissmisServerCheckDlg = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			restartApp();
		}
	};
}
