/*
 * Forwards an auth SDK token result unchanged. It records the JSON as manager.lastResult, which
 * logoutOAuthrize polls, and posts it to the manager's handler with the operation and callback
 * captured at construction. Capturing them keeps each result tied to its own request even after a
 * newer call overwrites the manager's fields.
 */
package com.zentezo.fusion.user;

import android.os.Bundle;
import android.os.Message;

import com.zentezo.fusion.callback.FusionCallBack;
import com.zentezo.fusion.utils.RequestCounter;

import mail139.umcsdk.auth.TokenListener;

import org.json.JSONObject;

class TokenResultListener implements TokenListener {
	
	final UsersManager manager;
	// the operation and callback of the request this listener was made for
	private final int operation;
	private final FusionCallBack callback;
	
	TokenResultListener(UsersManager manager){
		this.manager=manager;
		this.operation=manager.operation;
		this.callback=manager.callback;
	}

	@Override
	public void onGetTokenComplete(JSONObject obj) {
		String tempResult = obj.toString();
		manager.lastResult = tempResult;

		try {
			Message msg = Message.obtain();
			msg.what = operation;
			msg.obj = callback;
			Bundle b = new Bundle();
			
			b.putString("result", tempResult);
			msg.setData(b);

			msg.arg1 =RequestCounter.getCounter();
			manager.handler.sendMessage(msg);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
