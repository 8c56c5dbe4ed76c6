/*
 * An image view that shows focus states by swapping drawables, and plays a sound through its own
 * SoundPlayer on success or failure.
 */
package com.garneno.buzzpop.customize;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.garneno.buzzpop.R;

public class FocusIndicatorView extends ImageView implements IFocusIndicator
{
	private SoundPlayer m_SoundPlayer = null;

	public FocusIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_SoundPlayer = new SoundPlayer(context);
	}

	private void setDrawable(int resid) {
		this.setImageResource(resid);
	}

	@Override
	public void showStart() {
		setDrawable(R.drawable.cam_focusing);
	}

	@Override
	public void showSuccess() {
		setDrawable(R.drawable.cam_focus_success);
		// The sound id is passed straight to SoundPlayer.
		m_SoundPlayer.playSound(4101);
	}

	@Override
	public void showFail() {
		setDrawable(R.drawable.cam_focus_failed);
		m_SoundPlayer.playSound(4102);
	}

	@Override
	public void clear() {
		this.setBackgroundDrawable(null);
		this.setImageDrawable(null);
	}
	
	/**
	 * Positions the indicator by setting left and top padding, moving the image inside the view
	 * rather than moving the view.
	 */
	public void setPosition( int X, int Y ) {
		setPadding(X, Y, 0, 0);
	}
}
