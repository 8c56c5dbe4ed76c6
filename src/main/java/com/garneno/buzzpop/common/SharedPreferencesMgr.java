package com.garneno.buzzpop.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Wraps the single private preference file "PREF_VIDEOBOMB". Every setter commits synchronously on
 * the calling thread.
 */
public class SharedPreferencesMgr {

	// Preferences
	private SharedPreferences pref = null;

	// デフォルト値
	private final String DEFAULT_STRING_VALUE = "";

	// Preferences Name
	private final String PREF_NAME = "PREF_VIDEOBOMB";
	
	//-- constructor ---------------------------------------------------
	public SharedPreferencesMgr(Context context){
		// share preference
		pref = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);

	}
	
	// SharedPreferences 초기화
	public void clearSharedPreferences(){
		// The null check only matters here; the other methods use pref directly.
		if(pref != null){
			SharedPreferences.Editor w_Editor = pref.edit();
			w_Editor.clear();
			w_Editor.commit();

		}
	}

	// 문자열 데이터 설정
	public void putStringData(String strTag, String strData){
		// commit blocks until the value is written to disk, so a later read in another process or
		// after a restart sees it.
		SharedPreferences.Editor w_Editor = pref.edit();
		w_Editor.putString(strTag, strData);
		// 데이터 반영
		w_Editor.commit();
	}
	
	// 문자열 데이터 획득. 획득에 실패하면 "" 을 반환합니다.
	public String getStringData(String strTag){
		// A missing key reads as "", never null.
		return pref.getString(strTag, DEFAULT_STRING_VALUE);
	}

	// 정수형 데이터 설정
	public void putIntData(String strTag, int intData){
		SharedPreferences.Editor w_Editor = pref.edit();
		w_Editor.putInt(strTag, intData);
		// 데이터 반영
		w_Editor.commit();
	}
	
	// 정수형 데이터 획득
	public int getIntData(String strTag, int default_Val){
		return pref.getInt(strTag, default_Val);
	}
	
	// bool형 데이터 설정
	public void putBooleanData(String strTag, boolean bVal){
		SharedPreferences.Editor w_Editor = pref.edit();
		w_Editor.putBoolean(strTag, bVal);
		w_Editor.commit();
	}

	// 불 값 데이터 획득
	public boolean getBooleanData(String strTag){
		// A missing key reads as true; use the two-argument overload for a false default.
		return pref.getBoolean(strTag, true);
	}
	public boolean getBooleanData(String strTag, boolean bDefault){
		return pref.getBoolean(strTag, bDefault);
	}
	
	// 환경 데이터가 존재하는지 확인
	public boolean existAppData(){

		// All three keys must be non-empty. Clearing any one of them makes the app treat stored
		// data as absent.
		return !TextUtils.isEmpty( getStringData("TAB_HID").toString())
				&&	!TextUtils.isEmpty(getStringData("AUTO_LOGIN").toString())
				&& !TextUtils.isEmpty(getStringData("LOGIN_USER_ID").toString() );

	}
	

}
