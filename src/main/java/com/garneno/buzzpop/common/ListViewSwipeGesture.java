package com.garneno.buzzpop.common;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.garneno.buzzpop.R;

/**
 * Touch listener of a ListView that tells its rows' swipes from taps. A horizontal swipe slides
 * the row and shows its action in the space it leaves. On release, a swipe past a quarter of the
 * row width is a half swipe; with SwipeType Double, one past half the width is a full swipe (with
 * Single every swipe counts as a half swipe). A touch that does not move is a click. The position
 * is -1 when the touch started outside any row. A vertical drag that ends with the last row in view
 * asks for more data. Touches that are not swipes pass on to the list.
 */
public class ListViewSwipeGesture implements View.OnTouchListener {

	public static final int Single = 1;
	public static final int Double = 2;

	public int SwipeType = Single;

	public interface TouchCallbacks {
		void FullSwipeListView(int position);

		void HalfSwipeListView(int position);

		/** The list was scrolled to its last row; count is the number of rows it holds. */
		void LoadDataForScroll(int count);

		/** The swiped row has slid back into place. */
		void onDismiss(int position);

		void OnClickListView(int position);
	}

	protected final Context m_context;
	private final ListView m_lvList;
	private final TouchCallbacks m_callbacks;
	private final int m_nTouchSlop;

	private float m_fDownX;
	private float m_fDownY;
	private int m_nPosition = ListView.INVALID_POSITION;
	private View m_vRow;
	private boolean m_bTracking;
	private boolean m_bMoved;
	private boolean m_bSwiping;
	private TextView m_tvAction;

	public ListViewSwipeGesture(ListView p_lvList, TouchCallbacks p_callbacks, Context p_context) {
		m_lvList = p_lvList;
		m_callbacks = p_callbacks;
		m_context = p_context;
		m_nTouchSlop = ViewConfiguration.get(p_context).getScaledTouchSlop();
	}

	/** Whether the row at p_nPosition may be swiped. */
	protected boolean canSwipe(int p_nPosition) {
		return true;
	}

	/** Label of the action shown behind the row while it is swiped. */
	protected String getActionText(int p_nPosition, boolean p_bFull) {
		return m_context.getString(R.string.DELETE);
	}

	@Override
	public boolean onTouch(View p_view, MotionEvent p_event) {
		switch (p_event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			m_fDownX = p_event.getX();
			m_fDownY = p_event.getY();
			// pointToPosition gives INVALID_POSITION (-1) outside any row; that value is passed on
			// to the click callback.
			m_nPosition = m_lvList.pointToPosition((int) m_fDownX, (int) m_fDownY);
			// getChildAt takes an index among the visible children, hence the offset by the first
			// visible position.
			m_vRow = m_nPosition == ListView.INVALID_POSITION ? null
					: m_lvList.getChildAt(m_nPosition - m_lvList.getFirstVisiblePosition());
			m_bTracking = true;
			m_bMoved = false;
			m_bSwiping = false;
			// Returning false lets the list handle the down as usual, for scrolling and pressing.
			return false;
		case MotionEvent.ACTION_MOVE: {
			if (!m_bTracking)
				return false;
			float w_fDx = p_event.getX() - m_fDownX;
			float w_fDy = p_event.getY() - m_fDownY;
			// Any move past the slop in either direction stops this touch from counting as a
			// click.
			if (Math.abs(w_fDx) > m_nTouchSlop || Math.abs(w_fDy) > m_nTouchSlop)
				m_bMoved = true;
			// A swipe starts only once horizontal movement passes the slop and outweighs vertical;
			// from then on it lasts to the end of the touch, even if the finger turns vertical.
			if (!m_bSwiping && m_vRow != null && Math.abs(w_fDx) > m_nTouchSlop
					&& Math.abs(w_fDx) > Math.abs(w_fDy) && canSwipe(m_nPosition)) {
				m_bSwiping = true;
				// Keeps the list from taking the rest of the gesture as a scroll.
				m_lvList.requestDisallowInterceptTouchEvent(true);
				// The list drops its pressed row and pending click.
				MotionEvent w_cancel = MotionEvent.obtain(p_event);
				w_cancel.setAction(MotionEvent.ACTION_CANCEL);
				m_lvList.onTouchEvent(w_cancel);
				w_cancel.recycle();
			}
			if (!m_bSwiping)
				return false;
			showAction(w_fDx);
			// Consumed so the list does not scroll while the row slides.
			return true;
		}
		case MotionEvent.ACTION_UP:
			if (!m_bTracking)
				return false;
			m_bTracking = false;
			if (m_bSwiping) {
				endSwipe(p_event.getX() - m_fDownX);
				return true;
			}
			if (!m_bMoved)
				m_callbacks.OnClickListView(m_nPosition);
			else if (Math.abs(p_event.getY() - m_fDownY) > Math.abs(p_event.getX() - m_fDownX)
					&& m_lvList.getCount() > 0 && m_lvList.getLastVisiblePosition() == m_lvList.getCount() - 1)
				// A vertical drag that leaves the last row in view.
				m_callbacks.LoadDataForScroll(m_lvList.getCount());
			return false;
		case MotionEvent.ACTION_CANCEL:
			m_bTracking = false;
			// A cancelled swipe slides the row back without any swipe callback and without
			// onDismiss.
			if (m_bSwiping)
				closeRow();
			return false;
		}
		return false;
	}

	/** Slides the row by p_fDx and fills the uncovered strip with the action label. */
	private void showAction(float p_fDx) {
		int w_nWidth = m_vRow.getWidth();
		// Clamped to the row width in either direction.
		int w_nDx = (int) Math.max(-w_nWidth, Math.min(w_nWidth, p_fDx));
		m_vRow.setTranslationX(w_nDx);
		if (m_tvAction == null) {
			m_tvAction = new TextView(m_context);
			m_tvAction.setGravity(Gravity.CENTER);
			m_tvAction.setTextColor(Color.WHITE);
			// One label view per swipe, added to the list's overlay; closeRow removes it.
			m_tvAction.setBackgroundColor(m_context.getResources().getColor(R.color.videohistory_delete_back));
			m_lvList.getOverlay().add(m_tvAction);
		}
		m_tvAction.setText(getActionText(m_nPosition, SwipeType == Double && Math.abs(w_nDx) > w_nWidth / 2));
		// A right swipe fills from the row's left edge, a left swipe up to its right edge.
		// Example: a row 0..400 slid by -150 gets the label over 250..400.
		int w_nLeft = w_nDx > 0 ? m_vRow.getLeft() : m_vRow.getRight() + w_nDx;
		int w_nRight = w_nDx > 0 ? m_vRow.getLeft() + w_nDx : m_vRow.getRight();
		// Overlay views are not laid out by the list, so measure and layout happen here.
		m_tvAction.measure(View.MeasureSpec.makeMeasureSpec(w_nRight - w_nLeft, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(m_vRow.getHeight(), View.MeasureSpec.EXACTLY));
		m_tvAction.layout(w_nLeft, m_vRow.getTop(), w_nRight, m_vRow.getBottom());
	}

	private void endSwipe(float p_fDx) {
		int w_nWidth = m_vRow.getWidth();
		int w_nPosition = m_nPosition;
		// The row is back in place before any callback runs.
		closeRow();
		// Example: on a 400 px row, a release at 150 px is a half swipe, at 250 px a full swipe
		// with Double (a half swipe with Single), at 100 px or less neither; onDismiss follows in
		// every case.
		if (SwipeType == Double && Math.abs(p_fDx) > w_nWidth / 2)
			m_callbacks.FullSwipeListView(w_nPosition);
		else if (Math.abs(p_fDx) > w_nWidth / 4)
			m_callbacks.HalfSwipeListView(w_nPosition);
		m_callbacks.onDismiss(w_nPosition);
	}

	private void closeRow() {
		m_bSwiping = false;
		m_vRow.setTranslationX(0);
		if (m_tvAction != null) {
			m_lvList.getOverlay().remove(m_tvAction);
			m_tvAction = null;
		}
	}
}
