package com.zentezo.fusion.callback;

import android.content.Context;
import android.util.Log;

import com.cmcc.aoe.sdk.AoiCallback;

/**
 * AOE回调类
 * 
 *
 */
public class AoeCallback extends AoiCallback {
	private Context context;

	/**
	 * Holds the token from the latest onInit, but only after setContext has been called.
	 */
	public static String AOETOKEN = "";

	public AoeCallback() {
		Log.d("AoeDemo3", "ThreeCallback !");
	}

	@Override
	public void setContext(Context con) {
		context = con;
	}

	/**
	 * @param code 初始化执行结果
	 * @param token 初始化产生的token，设置了context时保存到AOETOKEN
	 */
	@Override
	public void onInit(int code, String token) {
		Log.d("AoeDemo3", "onInit result-->" + code + " token=" + token);
		// Without a context the token is only logged, never stored.
		if (context != null) {
			AOETOKEN = token;
		}
	}

	/**
	 * @param code 取消注册执行结果
	 */
	@Override
	public void onUnregister(int code) {

	}

	/**
	 * @param code 上报数据处理结果
	 * @param reportBack 上报数据回执
	 */
	@Override
	public void onPostData(int code, byte[] reportBack) {
		// new String decodes with the default charset, and a null reportBack makes it throw.
		Log.d("AoeDemo3", "onPostData result-->" + code + " data="
				+ new String(reportBack));
	}

	/**
	 * @param code 响应数据处理结果
	 * @param resBack 响应数据回执
	 */
	@Override
	public void onNotifyData(int code, byte[] resBack) {
		Log.d("AoeDemo3", "onNotifyData result-->" + code + " data="
				+ new String(resBack));
	}
}
