/*
 * Loads the logged-in account list on a worker thread through manager.getUserList. It posts the
 * list as a what=2 message to the manager's main-thread handler, with the request id and the
 * callback captured at construction.
 */
package com.zentezo.fusion.user;

import android.os.Bundle;
import android.os.Message;

import com.zentezo.fusion.callback.FusionCallBack;

class UserListThread extends Thread {

	private final String appId;
	private final String appKey;
	private final int requestId;
	private final FusionCallBack callback;

	final UsersManager manager;

	UserListThread(UsersManager manager, String appId, String appKey,
			int requestId) {
		this.manager = manager;
		this.appId = appId;
		this.appKey = appKey;
		this.requestId = requestId;
		this.callback = manager.callback;
	}

	@Override
	public void run() {

		try {
			// getUserList catches its own errors and then returns "", so the callback receives an
			// empty string instead of never being called.
			String result=manager.getUserList(appId,appKey);
			
			Message message = Message.obtain();
			message.what = 2;
			Bundle b = new Bundle();
			b.putString("result", result);
			message.setData(b);
			message.arg1=requestId;
			message.obj = callback;
			manager.handler.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
