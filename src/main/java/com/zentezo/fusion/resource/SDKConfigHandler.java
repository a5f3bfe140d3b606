package com.zentezo.fusion.resource;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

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

		switch (msg.what) {
		case 1:
			helper.callback.postExecute(result);
			break;
		case 2:
			helper.callback.postExecute(result);
			break;
		case 0:
			helper.callback.postExecute(helper.dataEntity.toString());
			break;
		}
	}
}
