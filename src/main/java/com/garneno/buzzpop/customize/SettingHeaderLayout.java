/*
 * Wraps an existing header FrameLayout. Its first child must be a LinearLayout with the left
 * ImageView at index 1 and the title TextView at index 2. After every global layout pass, the left
 * button is laid out again with margins that are fixed fractions of the header height.
 * setVisibility and setTitle need a non-null header at construction, since a null header leaves
 * the fields unset.
 */
package com.garneno.buzzpop.customize;

import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garneno.buzzpop.common.Util;

public class SettingHeaderLayout {

	private static final String TAG = SettingHeaderLayout.class.getSimpleName();
	
	private FrameLayout m_flHeaderLine;

	
	private TextView m_vTextTitle;

	private LinearLayout m_llButtons;

	private ImageView m_btnLeft;

	ViewTreeObserver.OnGlobalLayoutListener m_listenerOnGlobalLayout = null;
	
	public SettingHeaderLayout(FrameLayout flHeader) {
		// Nothing to set up without a header view
		if ( flHeader == null ) {
			return;
		}
		
		m_flHeaderLine = flHeader;
		//Header view setting
		m_llButtons = (LinearLayout)m_flHeaderLine.getChildAt(0);
		m_vTextTitle = (TextView)((LinearLayout)m_flHeaderLine.getChildAt(0)).getChildAt(2);
		m_btnLeft = (ImageView)((LinearLayout)m_flHeaderLine.getChildAt(0)).getChildAt(1);
		Util.setFontSize(m_vTextTitle, 8.0f);
		
		
		m_listenerOnGlobalLayout = new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// For a 100 px header: side margin 17.2, top margin 18.8 and target height 100 -
				// 2*17.2 = 65.6.
				float w_flHeight = m_flHeaderLine.getHeight();
				float w_fMargin = (float)(w_flHeight * 0.172);
				float w_fMarginTop = (float)(w_flHeight*0.188);
				float w_fBottomMargin = (float) (w_flHeight * 0.162);
				float w_fTargetButtonHeight = w_flHeight - 2*w_fMargin;

				float w_fLeftButtonWidth = m_btnLeft.getWidth();
				float w_fLeftButtonHeight = m_btnLeft.getHeight();
				float w_fScaledLeftButtonWidth = w_fLeftButtonWidth * (w_fTargetButtonHeight/w_fLeftButtonHeight);
				// The button keeps its current width and takes the target height; the 100 px
				// example places it 17 px from the header's left and 18 px from its top, 65 px
				// tall.
				m_btnLeft.layout(m_flHeaderLine.getLeft()+(int)w_fMargin, m_flHeaderLine.getTop()+(int)w_fMarginTop, m_flHeaderLine.getLeft()+(int)w_fLeftButtonWidth+(int)w_fMargin, m_flHeaderLine.getTop()+(int)w_fTargetButtonHeight+(int)w_fMarginTop);
			}
		};
		
		// Registered once and never removed, so it runs after every layout pass of the header's
		// view tree.
		m_flHeaderLine.getViewTreeObserver().addOnGlobalLayoutListener(m_listenerOnGlobalLayout);
	}
	
	public void setVisibility(int visibility) {
		m_flHeaderLine.setVisibility(visibility);
	}
	
	public void setTitle(String title) {
		m_vTextTitle.setText(title);
	}
}
