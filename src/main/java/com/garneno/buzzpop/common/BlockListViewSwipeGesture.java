package com.garneno.buzzpop.common;

import android.content.Context;
import android.widget.ListView;

import com.garneno.buzzpop.R;

/**
 * Swipe gesture of the block list: a half swipe deletes the entry, a full swipe releases the block.
 */
public class BlockListViewSwipeGesture extends ListViewSwipeGesture {

	public BlockListViewSwipeGesture(ListView p_lvList, TouchCallbacks p_callbacks, Context p_context) {
		super(p_lvList, p_callbacks, p_context);
	}

	@Override
	protected String getActionText(int p_nPosition, boolean p_bFull) {
		// With SwipeType Single the full flag is never true, so only DELETE is shown.
		return m_context.getString(p_bFull ? R.string.RELEASE : R.string.DELETE);
	}
}
