/*
 * Settings navigation group: onCreate puts SettingActivity at the root without animation and
 * publishes this instance in a static field. showNextActivity maps tags to pushes of
 * ProfileActivity or WebPageActivity.
 */
package com.garneno.buzzpop.navigation;

import android.content.Intent;
import android.os.Bundle;

import com.garneno.buzzpop.ProfileActivity;
import com.garneno.buzzpop.SettingActivity;
import com.garneno.buzzpop.WebPageActivity;

public class BuzzPopSettingActivityGroup extends BuzzPopActivityGroup
{

	private static final
	String
	TAG = BuzzPopSettingActivityGroup.class.getSimpleName();

	public static BuzzPopSettingActivityGroup SettingGroupStack = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Static handle so child screens can reach this group to push or pop.
		SettingGroupStack = this;
		//	設定画面の一番始めのアクティビティ
		Intent intent = new Intent(this, SettingActivity.class);
		startChildActivity("SettingActivity", intent, false);
	}//	end onCreate()

	@Override
	public
	void
	showNextActivity(ACTIVITY_TAG enumTag, Intent intent, boolean isAnimation)
	{
		switch ( enumTag )
		{
		case ACTIVITY_TAG_SETTING_ACCOUNT:
			// The passed intent is ignored; a fresh ProfileActivity intent is pushed without
			// animation.
			startChildActivity("AccountActivity", new Intent(this, ProfileActivity.class), false);
			break;
		case ACTIVITY_TAG_SETTING_WEB_PAGE:
			gotoWebPage(intent);
		default:
			break;
		}
	}

	//	次のウェブページへ飛ぶメソッド
	//	アクティビティはスタックする。アニメーションはかからない
	public void gotoWebPage(Intent intent){
		int w_nWebPageType = 0;

		if ( intent != null )
		{
			// An int extra "web_page_type" is forwarded to WebPageActivity; a null intent sends 0.
			w_nWebPageType = intent.getExtras().getInt("web_page_type");
		}
		//	次の画面の生成
		Intent w_intent = new Intent(this, WebPageActivity.class);
		//	画面のタイプを次のActivityに送る
		w_intent.putExtra("web_page_type", w_nWebPageType);
		startChildActivity("WebPageActivity", w_intent, false);
	}

}//	end class BuzzPopSettingActivityGroup
