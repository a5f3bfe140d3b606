/*
 * Fetches the user list for an app id and key from UsersManager, takes the userid of the first
 * entry under "userinfo" and stores it in the given preferences under MOBILE_UUID, then logs it.
 */
package com.chinaMobile.datau.fusion;

import android.content.SharedPreferences;
import android.util.Log;

import com.zentezo.fusion.user.UsersManager;

import org.json.JSONObject;

/**
 * 用户ID获取服务线程
 */
final class UserIdFetchTask implements Runnable {
	
	private final String           appId;
	private final String           appKey;
	private final UsersManager     usersManager;
	private final SharedPreferences		preferences;
	
	UserIdFetchTask(UsersManager usersManager, String appId, String appKey, 
											SharedPreferences preferences) {
		this.usersManager   = usersManager;
		this.appId  = appId;
		this.appKey = appKey;
		this.preferences = preferences;
	}
	
	@Override
	public final void run() {
		try {
			String mobileUUID = usersManager.getUserList(appId, appKey);
			JSONObject json   = new JSONObject(mobileUUID);
			mobileUUID        = json.getJSONArray("userinfo").getJSONObject(0).get("userid").toString();
			preferences.edit().putString("MOBILE_UUID", mobileUUID).commit();
			Log.i("MobileAgent", "fusion : " + mobileUUID);
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
	}
}
