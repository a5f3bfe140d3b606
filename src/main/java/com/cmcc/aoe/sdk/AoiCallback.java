package com.cmcc.aoe.sdk;

import android.content.Context;

/**
 * The app's push callback. Codes are 0 for success and -1 for failure.
 */
public abstract class AoiCallback implements AoiSecondCallback {
	public abstract void setContext(Context context);

	public abstract void onInit(int code, String token);

	public abstract void onUnregister(int code);

	public abstract void onPostData(int code, byte[] data);

	public abstract void onNotifyData(int code, byte[] data);
}
