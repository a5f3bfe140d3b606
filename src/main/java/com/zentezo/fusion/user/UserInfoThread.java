/*
 * Fetches user info off the main thread. It reads the encrypted access token saved by
 * OAuthTokenListener, calls postUserInfo, and posts the response to the manager's handler as a
 * what=3 message with the request id and callback. The callback is captured when the thread is
 * created, so the thread must be built right after the caller's callback is set.
 */
package com.zentezo.fusion.user;

import android.os.Bundle;
import android.os.Message;

import com.zentezo.fusion.callback.FusionCallBack;
import com.zentezo.fusion.utils.SharedPrefs;

class UserInfoThread extends Thread {

	private final String appId;
	private final String appKey;
	private final int requestId;
	private final String uuid;
	private final FusionCallBack callback;

	final UsersManager manager;

	UserInfoThread(UsersManager manager, String appId, String appKey,
			String uuid, int requestId) {
		this.manager = manager;
		this.appId = appId;
		this.appKey = appKey;
		this.uuid = uuid;
		this.requestId = requestId;
		this.callback = manager.callback;
	}

	@Override
	public void run() {
		try {
			SharedPrefs sharedPrefs = SharedPrefs.getInstance();
			// Without an earlier userOAuthrize, no token has been saved under this key.
			String token = sharedPrefs.getString(manager.context,"accessToken");

			String result = manager.postUserInfo(appId, appKey, uuid, token);

			Message message = Message.obtain();
			message.what = 3;
			Bundle b = new Bundle();
			b.putString("result", result);
			message.setData(b);
			message.arg1 = requestId;
			message.obj = callback;
			manager.handler.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
