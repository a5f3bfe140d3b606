/*
 * Takes the "result" string from a posted message's Bundle and passes it to the owning
 * InvokeProxy's callback on the handler's thread.
 */
package com.zentezo.fusion.proxy;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class InvokeProxyHandler extends Handler {
	final InvokeProxy proxy;

	InvokeProxyHandler(InvokeProxy proxy) {
		this.proxy = proxy;
	}

	@Override
	public void handleMessage(Message msg) {
		Bundle bundle = msg.getData();
		String result = bundle.getString("result");
		proxy.callback.postExecute(result);
	}
}
