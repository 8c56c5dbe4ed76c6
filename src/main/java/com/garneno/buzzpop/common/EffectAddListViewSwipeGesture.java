package com.garneno.buzzpop.common;

import android.content.Context;
import android.widget.ListView;

import com.garneno.buzzpop.dataclass.EffectItemInfo;

import java.util.List;

/**
 * Swipe gesture of the effect store list: only rows of downloaded (added) effects can be swiped,
 * to delete them.
 */
public class EffectAddListViewSwipeGesture extends ListViewSwipeGesture {

	private final List<EffectItemInfo> m_arrEffectList;

	/** p_arrEffectList is the list the adapter shows; it is read at each swipe. */
	public EffectAddListViewSwipeGesture(ListView p_lvList, TouchCallbacks p_callbacks, Context p_context,
			List<EffectItemInfo> p_arrEffectList) {
		super(p_lvList, p_callbacks, p_context);
		m_arrEffectList = p_arrEffectList;
	}

	@Override
	protected boolean canSwipe(int p_nPosition) {
		// A position at or past the list size cannot be swiped, so get() never goes out of bounds.
		return p_nPosition < m_arrEffectList.size() && m_arrEffectList.get(p_nPosition).added;
	}
}
