/*
 * A SeekBar whose track is a strip of thumbnail bitmaps. It also turns a seek position into the
 * index of a thumbnail and a position within that thumbnail. Each ProgressItem holds a bitmap and
 * its width as a percent of the bar. New items take the max width until they no longer fit, and
 * then all items are set to 100/count. initData() must run before images are added, because it
 * creates the list and sets the max width. The add methods size each bitmap from getWidth and
 * getHeight, so the bar needs to be measured first.
 */
package com.garneno.buzzpop.customize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.garneno.buzzpop.R;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.dataclass.ProgressItem;

import java.util.ArrayList;

public class ThumbBar extends SeekBar {
	
	private ArrayList<ProgressItem> mProgressItemsList;

	private int m_nNumberOfThumbs;

	private float m_nMaxThumbWidthInPercentage;

	/**
	 * Sets the default max width of 100/6, about 16.67 %, and the bitmap width of getWidth()/6.
	 */
	private final int NORMAL_NUMBER_THUMBS = 6;

	private int m_nThumbNo; //Number of thumb, on witch the seekbar point to 

	private float m_nPoitionInPercentageOfThumb; //position on thumb in percentage

	public ThumbBar(Context context) {
		super(context);
	}

	public ThumbBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ThumbBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Uses the given list as it is; the max width is not set here.
	 */
	public void initData(ArrayList<ProgressItem> progressItemsList) {
		this.mProgressItemsList = progressItemsList;
	}
	public void initData() {
		m_nMaxThumbWidthInPercentage = 100*1/((float)NORMAL_NUMBER_THUMBS);
		mProgressItemsList = new ArrayList<ProgressItem>();
	}

	public void addBitmapToThumbBar(Bitmap paramBmpSourceImage) {
		ProgressItem mProgressItem = new ProgressItem();
		Bitmap thumbBitmap = Util.getBitmap(paramBmpSourceImage, getWidth() /NORMAL_NUMBER_THUMBS, getHeight());
		mProgressItem.thumbBitmap = thumbBitmap; 
		mProgressItem.progressItemPercentage = m_nMaxThumbWidthInPercentage; 
		mProgressItemsList.add(mProgressItem);
		// With up to 6 items, each stays at 16.67 %; 4 items cover 66.7 %. A 7th item gives 16.67
		// > 14.29, so every item becomes 14.29 %.
		if (m_nMaxThumbWidthInPercentage>100f/mProgressItemsList.size()) {
			float widthInpercentage = 100f/mProgressItemsList.size();
			for (int i = 0; i < mProgressItemsList.size(); i++) {
				mProgressItemsList.get(i).progressItemPercentage = widthInpercentage;
			}
		}
	}

	public float getThumbWidthInPercentage(int paramThumbNo) {

		return mProgressItemsList.get(paramThumbNo).progressItemPercentage;


	}

	public void thumbBarChange(int paramPoitionOfThumbBar) {

		// The value is treated as a percent of the whole bar.
		float mMainBarPrecentage = (float)paramPoitionOfThumbBar;

		m_nThumbNo = 0;

		// Subtracts item widths until the rest fits in the current item or the last item is
		// reached. With four 25 % items, 60 gives 35 on thumb 1, then 10 on thumb 2, where the
		// loop stops.
		while (m_nThumbNo < mProgressItemsList.size()-1 && mMainBarPrecentage - mProgressItemsList.get(m_nThumbNo).progressItemPercentage >0) {
			mMainBarPrecentage = mMainBarPrecentage - mProgressItemsList.get(m_nThumbNo).progressItemPercentage;
			m_nThumbNo ++;
			if (m_nThumbNo == mProgressItemsList.size()-1)
				break;
		}
		// Continuing that example, 10*100/25 puts the position 40 % into thumb 2.
		m_nPoitionInPercentageOfThumb = mMainBarPrecentage*100/mProgressItemsList.get(m_nThumbNo).progressItemPercentage;
		// Positions past the last item's end go above 100. With four 16.67 % items, 90 leaves 40
		// on thumb 3, which is 240 % and is clamped to 100.
		if (m_nPoitionInPercentageOfThumb > 100)
			m_nPoitionInPercentageOfThumb = 100;
	}

	public int getThumbNo() {
		return m_nThumbNo;
	}

	public float getPoitionInPercentageOfThumb() {
		return m_nPoitionInPercentageOfThumb;
	}

	public void addImageFileToThumbBar(String paramPath) {

		ProgressItem mProgressItem = new ProgressItem();
		Bitmap bitmap = BitmapFactory.decodeFile(paramPath);
		Bitmap thumbBitmap = Util.getBitmap(paramPath, getWidth()/NORMAL_NUMBER_THUMBS, getHeight());
		mProgressItem.thumbBitmap = thumbBitmap; 
		mProgressItem.progressItemPercentage = m_nMaxThumbWidthInPercentage; 
		mProgressItemsList.add(mProgressItem); 
		if (m_nMaxThumbWidthInPercentage>100f/mProgressItemsList.size()) {
			float widthInpercentage = 100f/mProgressItemsList.size();
			for (int i = 0; i < mProgressItemsList.size(); i++) {
				mProgressItemsList.get(i).progressItemPercentage = widthInpercentage;
			}
		}
	}


	public int getNumberOfThumbs() {
		return mProgressItemsList.size();
	}

	/**
	 * Only items added after this call take the new value; existing widths stay as they are until
	 * a refit.
	 */
	public void setThumbMaxWidthInPercentage(float percent) {
		m_nMaxThumbWidthInPercentage = percent;
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// An empty list draws nothing, and that includes the SeekBar itself, since super.onDraw is
		// inside this block.
		if(mProgressItemsList.size()!=0) {
			int progressBarWidth = getWidth();
			int progressBarHeight = getHeight();
			// Thumbnails and the background fill are inset 3 px from the top and bottom edges.
			int thumboffset = 3;

			float lastProgressX = 0; 
			float progressItemWidth,progressItemRight; 
			for(int i=0;i<mProgressItemsList.size();i++){

				ProgressItem progressItem = mProgressItemsList.get(i);
				// The last item takes whatever width is left, so the strip reaches the right edge.
				// On a 600 px bar with four 16.67 % items, the first three are 100 px and the last
				// is 300 px.
				progressItemWidth = progressItem.progressItemPercentage*progressBarWidth/100;
				if (i == mProgressItemsList.size()-1)
					progressItemWidth = progressBarWidth-(mProgressItemsList.size()-1)*progressItemWidth;
				progressItemRight = lastProgressX+progressItemWidth;
				Rect ImageRect = new Rect();					 
				ImageRect.set(0, 0, progressItem.thumbBitmap.getWidth(), progressItem.thumbBitmap.getHeight());
				Rect progressRect = new Rect();
				progressRect.set((int)lastProgressX, thumboffset, (int)progressItemRight, (progressBarHeight-thumboffset));

				// Each bitmap is scaled from its full size into its slot.
				canvas.drawBitmap(progressItem.thumbBitmap, ImageRect, progressRect, null);
				lastProgressX = progressItemRight;
			}

			Paint LeftPaint = new Paint();
			LeftPaint.setColor(getResources().getColor(R.color.background));
			Rect LeftRect = new Rect();
			// Fills from the last item's right edge to the end of the bar with the background
			// colour, before the SeekBar draws its own progress and thumb on top.
			LeftRect.set((int)lastProgressX, thumboffset, progressBarWidth, (progressBarHeight-thumboffset));
			canvas.drawRect(LeftRect, LeftPaint);
			super.onDraw(canvas);

		}

	}

}
