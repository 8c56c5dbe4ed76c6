/*
 * Shows a banner that slides down, holds, and slides back up. Callers fill its mark image, subject
 * and content text from the inflated layout. notifyMessage builds two translate animations, and
 * the open animation's end listener starts the close one. The close end listener moves the view up
 * by a negative top margin and hides it. The listeners cast and rewrite FrameLayout.LayoutParams,
 * so the view must sit in a FrameLayout.
 */
package com.garneno.buzzpop.customize;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garneno.buzzpop.R;

public class NotificationView extends LinearLayout {

	/**
	 * Length in milliseconds of each slide, both opening and closing.
	 */
	private final long NOTIFY_MESSAGE_DURATION = 2000;
	/**
	 * Used as the close animation's start offset, so the banner holds still this long before
	 * sliding up again.
	 */
	private final long NOTIFY_MESSAGE_KEEPTIME = 2000;
	/**
	 * In dp. init converts it to pixels; at density 2.0 that is 200 px.
	 */
	private final int ORIGINAL_MARGIN_TOP = 100;

	private LinearLayout m_llyParent;
	private float m_fMarginTop;

	private Animation m_aniOpenView;
	private Animation m_aniCloseView;
	private FrameLayout.LayoutParams m_paramSelfLayout;

	public NotificationView(Context context) {
		super(context);
		init(context);
	}

	public NotificationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public NotificationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context a_contextActivity) {
		LayoutInflater w_inflateLayout = (LayoutInflater) a_contextActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a non-null root, inflate attaches the layout to this view and returns the root, so
		// m_llyParent is this view itself.
		m_llyParent = (LinearLayout) w_inflateLayout.inflate(R.layout.view_notification, this);
		m_fMarginTop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) ORIGINAL_MARGIN_TOP, getResources().getDisplayMetrics());
		// Each listener reads the layout params again, so it does not rely on this value.
		m_paramSelfLayout = (FrameLayout.LayoutParams) this.getLayoutParams();
	}

	public void setMark(int a_nResID) {
		ImageView w_ivNotifyMark = (ImageView) m_llyParent.findViewById(R.id.iv_notification_mark);
		w_ivNotifyMark.setBackgroundResource(a_nResID);
	}

	public void setSubject(String a_strSubject) {
		TextView w_tvSubjec = (TextView) m_llyParent.findViewById(R.id.tv_notification_subject);
		w_tvSubjec.setText(a_strSubject);
	}

	public void setContent(String a_strContent) {
		TextView w_tvNotifyContent = (BackEventEditText) m_llyParent.findViewById(R.id.tv_notification_content);
		w_tvNotifyContent.setText(a_strContent);
	}

	public void notifyMessage() {
		this.setVisibility(View.VISIBLE);
		// Relative to its own height, the view starts one full height above its place and moves
		// down to 0.
		m_aniOpenView = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		m_aniOpenView.setDuration(NOTIFY_MESSAGE_DURATION);
		// Fill-after is off, so the view does not keep the translated position; the listeners set
		// the final placement through margins.
		m_aniOpenView.setFillAfter(false);
		m_aniOpenView.setAnimationListener(m_listnerOpenViewAnimation);

		// The reverse move, from its resting place to one full height above.
		m_aniCloseView = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
		// The full cycle is 2000 ms open, 2000 ms hold and 2000 ms close, 6000 ms in all.
		m_aniCloseView.setStartOffset(NOTIFY_MESSAGE_KEEPTIME);
		m_aniCloseView.setDuration(NOTIFY_MESSAGE_DURATION);
		m_aniCloseView.setFillAfter(false);
		m_aniCloseView.setAnimationListener(m_listnerCloseViewAnimation);
		this.startAnimation(m_aniOpenView);
	}

	Animation.AnimationListener m_listnerOpenViewAnimation = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation arg0) {
			m_paramSelfLayout = (FrameLayout.LayoutParams) NotificationView.this.getLayoutParams();
			// The margin is cleared first, so the slide ends at the resting place on screen.
			m_paramSelfLayout.topMargin = 0;
			NotificationView.this.setLayoutParams(m_paramSelfLayout);
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {
		}

		@Override
		public void onAnimationEnd(Animation arg0) {
			m_paramSelfLayout = (FrameLayout.LayoutParams) NotificationView.this.getLayoutParams();
			m_paramSelfLayout.topMargin = 0;
			NotificationView.this.setLayoutParams(m_paramSelfLayout);
			// The close animation is only started here, so it always follows a finished open.
			NotificationView.this.startAnimation(m_aniCloseView);
		}
	};

	Animation.AnimationListener m_listnerCloseViewAnimation = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation arg0) {
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {
		}

		@Override
		public void onAnimationEnd(Animation arg0) {
			m_paramSelfLayout = (FrameLayout.LayoutParams) NotificationView.this.getLayoutParams();
			// The cast applies before the negation, so 200.0f gives a top margin of -200, lifting
			// the view by the converted margin before it turns invisible.
			m_paramSelfLayout.topMargin = (int) m_fMarginTop * -1;
			NotificationView.this.setLayoutParams(m_paramSelfLayout);
			NotificationView.this.setVisibility(View.INVISIBLE);
		}
	};
}
