/*
 * A horizontal scroll view whose scrolling can be switched off. When it is disabled, the view
 * skips its own drawing and ignores touches.
 */
package com.garneno.buzzpop.customize;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class HScroll extends HorizontalScrollView
{
	boolean scrollEnable = true;

	public HScroll(Context context) {
		super(context);
	}

	public HScroll(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public HScroll(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setScrollEnable(boolean paramScrollEnable) {
		scrollEnable = paramScrollEnable;
	}

	public boolean isScrollEnable() {
		return scrollEnable;
	}

	/**
	 * Only this view's own drawing is skipped; its children are still drawn through dispatchDraw.
	 */
	protected void onDraw(Canvas canvas) {
		if (scrollEnable)
			super.onDraw(canvas);
	}

	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false leaves touches unconsumed, so the view does not scroll.
		if (!scrollEnable)
			return false;
		return super.onTouchEvent(ev);
	}
}
