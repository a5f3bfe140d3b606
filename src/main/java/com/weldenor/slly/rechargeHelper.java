/*
 * Posts a PAY_WO payment request, with its charge point id, to the handler stored by init, which
 * must run first.
 */
package com.weldenor.slly;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class rechargeHelper {
	private static Handler mHandler;

	public static void init(Handler handler) {
		mHandler = handler;
	}

	private static void payWO(String chargePointId) {
		Message msg = mHandler.obtainMessage();
		msg.what = slly.PAY_WO;
		Bundle b = new Bundle();
		b.putString("chargePointId", chargePointId);
		msg.setData(b);
		msg.sendToTarget();
	}

}
