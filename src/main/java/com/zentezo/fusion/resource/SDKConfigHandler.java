/*
 * Runs on the Looper thread of SDKConfigHelper's handler and hands each result to the callback
 * carried in msg.obj. For what 1 and 2 it passes the bundled "result" string.
 */
package com.zentezo.fusion.resource;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zentezo.fusion.callback.FusionCallBack;

class SDKConfigHandler extends Handler {
	final SDKConfigHelper helper;

	SDKConfigHandler(SDKConfigHelper helper) {
		this.helper = helper;
	}

	@Override
	public void handleMessage(Message msg) {
		Bundle bundle = msg.getData();
		String result = bundle.getString("result");
		int currCntSeq = msg.arg1;
		// each result carries the callback of its own request
		FusionCallBack callback = (FusionCallBack) msg.obj;

		switch (msg.what) {
		case 1:
			callback.postExecute(result);
			break;
		case 2:
			callback.postExecute(result);
			break;
		case 0:
			// For what 0 the bundle is ignored and the helper's current dataEntity text is
			// delivered instead.
			callback.postExecute(helper.dataEntity.toString());
			break;
		}
	}
}
