// Stand-in for the Egame (China Telecom) payment SDK. No billing service is reached: every payment
// fails with FAIL_NOT_PAID, unless a test's own call to answerPaidForTest says otherwise.
package cn.egame.terminal.paysdk;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

public final class EgamePay {
	public static final int FAIL_NOT_PAID = -100;
	public static final int FAIL_NOT_INITIALISED = -101;
	private static Activity activity;
	private static boolean paid;

	private EgamePay() {
	}

	public static void init(Activity context) {
		activity = context;
		Log.d("EgamePay", "init " + context.getClass().getName());
	}

	public static void pay(Activity context, Map<String, String> params, EgamePayListener listener) {
		Log.d("EgamePay", "pay " + params);
		if (activity == null) {
			listener.payFailed(params, FAIL_NOT_INITIALISED);
		} else if (paid) {
			listener.paySuccess(params);
		} else {
			listener.payFailed(params, FAIL_NOT_PAID);
		}
	}

	/** For tests only. */
	public static void answerPaidForTest(boolean answerPaid) {
		paid = answerPaid;
	}
}
