/*
 * Delivers results on the main thread. Every message must carry a "result" string in its Bundle
 * and a FusionCallBack in obj, and msg.what selects the operation. Operations 0 and 1, the two
 * login flows, also clear manager.loggingIn, which lets initAvoidLand start another login.
 */
package com.zentezo.fusion.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zentezo.fusion.callback.FusionCallBack;

class ResultHandler extends Handler {

	final UsersManager manager;

	ResultHandler(UsersManager manager) {
		super(Looper.getMainLooper());
		this.manager = manager;
	}

	@Override
	public void handleMessage(Message msg) {
		Bundle b = msg.getData();

		String result = b.getString("result");
		// each result carries the callback of its own request
		FusionCallBack callback = (FusionCallBack) msg.obj;

		// Codes outside 0 to 5, such as the -1 from the shared logout listener, reach no callback.
		switch (msg.what) {
		case 0:
			// 免密登陆
			callback.postExecute(result);
			manager.loggingIn = false;
			break;
		case 1:
			// 主动注册初始化方法
			callback.postExecute(result);
			manager.loggingIn = false;
			break;
		case 2:
			// 获取用户列表
			callback.postExecute(result);
			break;
		case 3:
			// 获取用户信息
			callback.postExecute(result);
			break;
		case 4:
			// 用户免密码授权
			callback.postExecute(result);
			break;
		case 5:
			// 注销
			callback.postExecute(result);

		default:
			break;
		}

	}
}
