// Stand-in for the Unicom WO payment SDK. No billing service is reached: every payment answers
// FLAG_NOT_PAID, unless a test's own call to answerForTest gives another flag.
package com.unicom.dcLoader;

import android.content.Context;
import android.util.Log;

public final class Utils {
	public static final int FLAG_NOT_PAID = 2;
	public static final int FLAG_NOT_INITIALISED = 3;
	private static Utils instance;
	private boolean initialised;
	private int answer = FLAG_NOT_PAID;

	public interface UnipayPayResultListener {
		void PayResult(String paycode, int flag, String desc);
	}

	private Utils() {
	}

	public static synchronized Utils getInstances() {
		if (instance == null) {
			instance = new Utils();
		}
		return instance;
	}

	public void initSDK(Context context, int mode) {
		initialised = true;
		Log.d("Unipay", "initSDK mode " + mode);
	}

	public void pay(Context context, String chargePointId, UnipayPayResultListener listener) {
		Log.d("Unipay", "pay " + chargePointId);
		int flag = initialised ? answer : FLAG_NOT_INITIALISED;
		listener.PayResult(chargePointId, flag, flag == 9 || flag == 15 ? "支付成功" : "支付失败");
	}

	/** For tests only: the flag the next payments answer. */
	public void answerForTest(int flag) {
		answer = flag;
	}
}
