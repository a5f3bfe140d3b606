/*
 * Reloads the SDK configuration in the background, then posts a what=0 message to helper.handler
 * with the request id and the helper's callback, so completion is reported on that handler's
 * thread. The callback is captured at construction, so a later change to helper.callback does not
 * redirect this request.
 */
package com.zentezo.fusion.resource;

import android.os.Message;

import com.zentezo.fusion.callback.FusionCallBack;

class ConfigLoadThread extends Thread {

	final SDKConfigHelper helper;
	private final String appId;
	private final String appKey;
	private final int requestId;
	private final FusionCallBack callback;

	ConfigLoadThread(SDKConfigHelper helper, String appId, String appKey, int requestId) {
		this.helper = helper;
		this.appId = appId;
		this.appKey = appKey;
		this.requestId = requestId;
		this.callback = helper.callback;
	}

	@Override
	public void run() {
		try {
			// If updateConfig throws, no message is posted and the callback is never notified.
			helper.updateConfig(appId, appKey);
			Message message = Message.obtain();
			message.what = 0;
			message.arg1 =requestId;
			message.obj = callback;
			helper.handler.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
