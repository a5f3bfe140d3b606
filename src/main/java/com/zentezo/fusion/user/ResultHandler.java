package com.zentezo.fusion.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class ResultHandler extends Handler {

	final UsersManager manager;

	ResultHandler(UsersManager manager) {
		this.manager = manager;
	}

	@Override
	public void handleMessage(Message msg) {
		Bundle b = msg.getData();

		String result = b.getString("result");

		switch (msg.what) {
		case 0:
			// 免密登陆
			manager.callback.postExecute(result);
			manager.loggingIn = false;
			break;
		case 1:
			// 主动注册初始化方法
			manager.callback.postExecute(result);
			manager.loggingIn = false;
			break;
		case 2:
			// 获取用户列表
			manager.callback.postExecute(result);
			break;
		case 3:
			// 获取用户信息
			manager.callback.postExecute(result);
			break;
		case 4:
			// 用户免密码授权
			manager.callback.postExecute(result);
			break;
		case 5:
			// 注销
			manager.callback.postExecute(result);

		default:
			break;
		}

	}
}
