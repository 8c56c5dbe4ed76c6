/*
 * Hosts child activities inside one window as a navigation stack. Each start makes a unique id,
 * pushes it on m_stackId, stores the intent in m_mapData under that id, and adds the child's decor
 * view to a ViewAnimator that shows the stack top. Going back pops the id, destroys the child
 * through the LocalActivityManager, removes its view and restarts the new top through
 * refreshTopContentView. With animation, that teardown waits for BackAnimationListener so the old
 * view can slide out first. Subclasses override showNextActivity to pick screens, and onCreate
 * must run before any start call because it builds the stack, map and animator.
 */
package com.garneno.buzzpop.navigation;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class BuzzPopActivityGroup extends ActivityGroup
{
	/**
	 * Tags that callers pass to showNextActivity; a subclass switches on them to choose which
	 * child to push.
	 */
	public enum
	ACTIVITY_TAG
	{
		ACTIVITY_TAG_SETTING_BASE,
		ACTIVITY_TAG_SETTING_ACCOUNT,
		ACTIVITY_TAG_SETTING_ACCOUNT_IMAGE,
		ACTIVITY_TAG_SETTING_ACCOUNT_DATA,
		ACTIVITY_TAG_SETTING_WEB_PAGE,
	}

	/**
	 * Ids of live children with the root at the bottom; each push also appends one view to
	 * m_Animator, so stack index and animator child index stay in step.
	 */
	public Stack<String>		m_stackId;
	public Map<String, Intent>	m_mapData;

	protected
	LocalActivityManager
	m_localActivityManager;

	private static final
	String	TAG = BuzzPopActivityGroup.class.getSimpleName();

	private
	ViewAnimator
	m_Animator;

	//	アニメーションの表示時間
	private
	int
	m_nLongAnimTime;

	//	ユニークなIDを生成するための連番
	private
	int
	m_nSerial;

	//	アニメーション後に削除するアクティビティ指定するための一時変数
	private
	String
	m_strClassName;

	//	アクティビティのアニメーション指定に使うための宣言
	protected
	Animation
	getAnimation(Intent intent, boolean forward, boolean inAnimation)
	{//	ActivityGroup内のアニメーションを指定する
		// Forward-in slides from one own width right (1.0) to 0, forward-out from 0 to -1.0 (off
		// left); backward mirrors this, in from -1 to 0 and out from 0 to 1. Y stays at 0, and
		// duration is m_nLongAnimTime (260 ms from onCreate).
		Animation	animation;
		if (forward)
		{
			if (inAnimation)
				animation = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF,
						1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f);
			else
				animation = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF,
						0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
						TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f);
		}
		else
		{
			if (inAnimation)
				animation = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF,
						-1, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f);
			else
				animation = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF,
						0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
						TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f);
		}
		animation.setDuration(m_nLongAnimTime);
		return animation;
	}

	public void
	showNextActivity(ACTIVITY_TAG nextTag, Intent intent, boolean isAnimation)
	{
		//	オーバーライドして子クラスで実装する

	}

	@Override
	protected
	void
	onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_stackId = new Stack<String>();
		m_mapData = new HashMap<String, Intent>();
		m_Animator = new ViewAnimator(this);
		setContentView(m_Animator);

		//	LocalActivityManager生成
		m_localActivityManager = getLocalActivityManager();
		//	アニメーション表示時間のセット
		m_nLongAnimTime = 260;
	}

	//	アクティビティを起動してスタックに積む。2つ目以降はアニメーション付きで表示される
	@Override
	public
	void
	startActivity(Intent intent)
	{
		// The serial only grows, so ids are never reused after pops: after "id0", "id1" and a pop,
		// the next start gets "id2".
		String w_strId = "id" + (m_nSerial++);
		m_stackId.push(w_strId);
		m_mapData.put(w_strId, intent);
		View view = m_localActivityManager.startActivity(w_strId, intent).getDecorView();

		//	アニメーションの指定
		int size = m_stackId.size();
		// The root (size 1) appears without animation; later pushes slide in from the right.
		m_Animator.setInAnimation(size > 1 ? getAnimation(intent, true, true) : null);
		m_Animator.setOutAnimation(size > 1 ? getAnimation(intent, true, false) : null);

		m_Animator.addView(view);
		// Showing index size-1 relies on the stack and the animator children matching one to one.
		m_Animator.setDisplayedChild(m_stackId.size() - 1);
	}
	//	startActivityの動作。ただし、アニメーション指定とフォーカスが決定されるようにしている
	public
	void
	startChildActivity(String id, Intent intent, boolean isAnimation)
	{
		// Id is the caller's prefix plus the serial, e.g. "SettingActivity0" for the first
		// settings child.
		String w_strId = id + (m_nSerial++);
		m_stackId.push(w_strId);
		m_mapData.put(w_strId, intent);
		View view = m_localActivityManager.startActivity(w_strId, intent).getDecorView();

		//	フォーカスの指定
		view.setClickable(true);
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();

		//	アニメーションの指定
		if (isAnimation)
		{
			int size = m_stackId.size();
			m_Animator.setInAnimation(size > 1 ? getAnimation(intent, true, true) : null);
			m_Animator.setOutAnimation(size > 1 ? getAnimation(intent, true, false) : null);

			m_Animator.addView(view);
			m_Animator.setDisplayedChild(m_stackId.size() - 1);
		}
		else
		{
			//	アニメーションなしの設定
			m_Animator.addView(view);
			m_Animator.setDisplayedChild(m_stackId.size() - 1);
		}
	}
	public
	void
	finishChildActivity(Intent intent, boolean isAnimation)
	{
		try
		{
			int		size	= m_stackId.size();
			if ( size > 1 )
			{//	最後のスタックを「はずす」
				String	strStackId	= m_stackId.pop();

				//	アニメーションで消すか否かの指定

				Intent	w_intent	= m_mapData.get(strStackId);
				if ( isAnimation )
				{
					// The stack is already popped, so size-1 points at the new top; the outgoing
					// view stays in the animator at the higher index until the listener removes
					// it.
					m_Animator.setInAnimation(getAnimation(w_intent, false, true));
					Animation	w_animationOut	= getAnimation(w_intent, false, false);
					// Destroying the child and removing its view happen in onAnimationEnd, after
					// the slide-out ends.
					w_animationOut.setAnimationListener(new BackAnimationListener(strStackId));
					m_Animator.setOutAnimation(w_animationOut);
					m_Animator.setDisplayedChild(m_stackId.size() - 1);
					m_Animator.invalidate();
				}
				else
				{
					// Without animation the popped child is destroyed and its view removed at
					// once, then the new top is restarted.
					m_strClassName	= m_mapData.get(strStackId).getComponent().getClassName();
					m_mapData.remove(strStackId);
					Window		window		= m_localActivityManager.destroyActivity(strStackId, true);
					View		view		= window.getDecorView();
					m_Animator.removeView(view);
					refreshTopContentView(m_stackId.lastElement());
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	//	スタックしているアクティビティから、一番下まで戻る
	public
	void
	popToRootActivityAnimated()
	{
		try
		{
			int w_nSize = m_stackId.size();
			// Runs size-1 times so only the root is left; on an empty or one-item stack it does
			// nothing.
			for ( int w_nI = 0; w_nI < w_nSize - 1; w_nI ++ )
			{//	スタックされた最後の要素を、一つ手前まで削除して戻る
				String	w_strId	= m_stackId.pop();
				m_mapData.remove(w_strId);
				Window		window		= m_localActivityManager.destroyActivity(w_strId, true);
				View		view		= window.getDecorView();
				m_Animator.removeView(view);
			}
			//	一番初めのアクティビティを再生成する
			if ( m_stackId.size() > 0 )
			{
				refreshTopContentView(m_stackId.lastElement());
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	//	再生成
	void
	refreshTopContentView(String id)
	{
		// Empty or null id means there is nothing to restart.
		if ( TextUtils.isEmpty(id) )
		{
			return;
		}
		String className = m_mapData.get(id).getComponent().getClassName();
		try
		{
			// The rebuilt intent carries only the component class, so extras from the stored
			// intent are not passed again.
			Intent intent = new Intent(this, Class.forName(className));
			m_localActivityManager.startActivity(id, intent);

		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	//	アクティビティを終了しなくても、画面の戻りができるようにするメソッド
	@Override
	public
	boolean
	onKeyDown(int keyCode, KeyEvent event)
	{
		boolean	boolResult = false;
		switch ( keyCode )
		{
		case KeyEvent.KEYCODE_BACK:
			{
				int size = m_stackId.size();
				// With more than one child, Back pops inside the group and consumes the key; at
				// the root it falls to the default handling.
				if ( size > 1 )
				{
					finishChildActivity(null, false);
					boolResult = true;
				}
				else
				{
					boolResult = super.onKeyDown(keyCode, event);
				}
			}
			break;
		default:
			boolResult = super.onKeyDown(keyCode, event);
			break;
		}
		return boolResult;
	}


	/**
	 * Finishes an animated back step once the slide-out ends, using the id captured when the pop
	 * happened.
	 */
	class BackAnimationListener implements Animation.AnimationListener{

		String m_strId;

		public
		BackAnimationListener(String id)
		{
			m_strId = id;
		}

		public
		void
		onAnimationEnd(Animation animation)
		{
			if ( m_strId == null || "".equals(m_strId) )
			{
				return;
			}
			// Skips teardown if the id is no longer mapped, e.g. already removed.
			if ( m_mapData == null
					|| m_mapData.get(m_strId) == null
						|| m_mapData.get(m_strId).getComponent().getClassName() == null )
			{
				return;
			}
			m_strClassName	= m_mapData.get(m_strId).getComponent().getClassName();
			m_mapData.remove(m_strId);
			Window	localWindow = m_localActivityManager.destroyActivity(m_strId, true);
			View	view = localWindow.getDecorView();
			m_Animator.removeView(view);
			// After removal the new stack top is restarted, as in the non-animated path.
			refreshTopContentView(m_stackId.lastElement());
		}

		public void onAnimationRepeat(Animation animation) {}

		public void onAnimationStart(Animation animation) {}
	}

}//	end class BuzzPopActivityGroup
