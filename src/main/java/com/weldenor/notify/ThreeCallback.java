/*
 * Handles AOE SDK callbacks by logging init results, tokens and the notify and post payloads, and
 * shows those payloads as long toasts once setContext has supplied a context.
 */
package com.weldenor.notify;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.cmcc.aoe.sdk.AoiCallback;

public class ThreeCallback extends AoiCallback {
	/**
	 * Stays null until setContext is called, so until then the callbacks only log and skip the
	 * toasts.
	 */
	private Context mContext;
	private static final String TAG = "notify";

	public ThreeCallback() {
		Log.d(TAG, "ThreeCallback !");
	}

	@Override
	public void onNotifyData(int result, byte[] data) {
		// Decodes the payload bytes with the platform default charset.
		String temp = new String(data);
		Log.d(TAG, "onNotifyData result-->" + result + " data=" + temp);
		if (mContext != null) {
			Toast.makeText(mContext, "notify notify:" + temp,
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onPostData(int result, byte[] data) {
		String temp = new String(data);
		Log.d(TAG, "onPostData result-->" + result + " data=" + temp);
		if (mContext != null) {
			Toast.makeText(mContext, "notify post:" + temp, Toast.LENGTH_LONG)
					.show();

		}
	}

	@Override
	public void onUnregister(int result) {

	}

	@Override
	public void onInit(int result, String token) {
		Log.d(TAG, "onInit result-->" + result + " token=" + token);
		if (mContext != null) {
		}
	}

	@Override
	public void setContext(Context context) {
		this.mContext = context;
	}

}
