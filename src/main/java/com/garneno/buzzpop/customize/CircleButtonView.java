/*
 * A composite button that inflates a layout holding a thumbnail, a check overlay and a progress
 * bar. The checked state is stored separately and kept in step with the overlay's visibility by
 * setCheck.
 */
package com.garneno.buzzpop.customize;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.garneno.buzzpop.R;

public class CircleButtonView extends LinearLayout
{
	private ImageView m_ivThumbnail;
	private ImageView m_ivAlpha;
	private ProgressBar m_progressBar;
	/**
	 * Mirrors whether m_ivAlpha is visible; it changes only through setCheck.
	 */
	private boolean m_bChecked;

	public CircleButtonView(Context context) {
		super(context);
		procInit(context);
	}

	public CircleButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		procInit(context);
	}

	public CircleButtonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		procInit(context);
	}

	private void procInit( Context context )
	{
		m_bChecked = false;
		// With a non-null root, inflate attaches the layout to this view and returns this, so the
		// child lookups search this view.
		LinearLayout m_lly = (LinearLayout)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_circlebutton, this);

		m_ivThumbnail = (ImageView)m_lly.findViewById(R.id.iv_circlebuttonview_thumbnail);
		m_ivAlpha = (ImageView)m_lly.findViewById(R.id.iv_circlebuttonview_alpha);
		m_progressBar = (ProgressBar)m_lly.findViewById(R.id.progressbar_circlebuttonview);
	}

	public void showProgressBar() {
		m_progressBar.setVisibility(View.VISIBLE);
	}

	public void hideProgressBar() {
		// INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift when it
		// toggles.
		m_progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Shows the overlay for checked and hides it for unchecked, recording the state for isChecked.
	 */
	public void setCheck( boolean bCheck )
	{
		m_bChecked = bCheck;
		if ( bCheck ) {
			m_ivAlpha.setVisibility(View.VISIBLE);
		} else {
			m_ivAlpha.setVisibility(View.INVISIBLE);
		}
	}

	public boolean isChecked() {
		return m_bChecked;
	}

	public void setThumbNail( Bitmap bm )
	{
		m_ivThumbnail.setImageBitmap(bm);
	}

	public void setThumbNailResource( int resId )
	{
		m_ivThumbnail.setImageResource( resId );
	}
}
