package com.garneno.buzzpop.common;

import android.content.Context;
import android.widget.ListView;

import com.garneno.buzzpop.R;
import com.garneno.buzzpop.dataclass.FriendRequestTwitterFacebookItemInfo;

import java.util.List;

/**
 * Swipe gesture of the friend list, whose first rows are the sent friend requests: swiping one of
 * them deletes the request, swiping a friend row blocks the friend.
 */
public class FriendMainListViewSwipeGesture extends ListViewSwipeGesture {

	private final List<FriendRequestTwitterFacebookItemInfo> m_arrRequestList;

	/** p_arrRequestList is the sent request list shown at the top; it is read at each swipe. */
	public FriendMainListViewSwipeGesture(ListView p_lvList, TouchCallbacks p_callbacks, Context p_context,
			List<FriendRequestTwitterFacebookItemInfo> p_arrRequestList) {
		super(p_lvList, p_callbacks, p_context);
		m_arrRequestList = p_arrRequestList;
	}

	@Override
	protected String getActionText(int p_nPosition, boolean p_bFull) {
		// Friends follow the requests, so a position equal to the request count is the first
		// friend. The full flag is ignored, so half and full swipes show the same label.
		return m_context.getString(p_nPosition < m_arrRequestList.size() ? R.string.DELETE : R.string.BLOCK);
	}
}
