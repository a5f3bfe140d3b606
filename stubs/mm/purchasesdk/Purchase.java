// Stand-in for the MM (China Mobile) payment SDK. No billing service is reached: every order ends
// with BILL_NOT_PAID, unless a test's own call to answerForTest gives another code.
package mm.purchasesdk;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public final class Purchase {
	public static final int INIT_OK = 100;
	public static final int BILL_NOT_PAID = 401;
	public static final int BILL_NOT_INITIALISED = 402;
	private static Purchase instance;
	private String appId;
	private boolean initialised;
	private int answer = BILL_NOT_PAID;

	private Purchase() {
	}

	public static synchronized Purchase getInstance() {
		if (instance == null) {
			instance = new Purchase();
		}
		return instance;
	}

	public void setAppInfo(String appId, String appKey) {
		if (appId == null || appKey == null) {
			throw new IllegalArgumentException("app id and key are required");
		}
		this.appId = appId;
	}

	public void init(Context context, OnPurchaseListener listener) {
		if (appId == null) {
			throw new IllegalStateException("setAppInfo first");
		}
		initialised = true;
		listener.onInitFinish(INIT_OK);
	}

	public String order(Context context, String payCode, OnPurchaseListener listener) {
		Log.d("Purchase", "order " + payCode);
		HashMap<String, String> result = new HashMap<String, String>();
		result.put("Paycode", payCode);
		int code = initialised ? answer : BILL_NOT_INITIALISED;
		if (code == 102 || code == 104 || code == 1001) {
			result.put("OrderId", "order-" + payCode);
			result.put("TradeID", "trade-" + payCode);
		}
		listener.onBillingFinish(code, result);
		return result.get("OrderId");
	}

	public static String getReason(int code) {
		switch (code) {
		case 102:
		case 104:
		case 1001:
			return "订购成功";
		case BILL_NOT_PAID:
			return "未付费";
		case BILL_NOT_INITIALISED:
			return "未初始化";
		default:
			return "错误 " + code;
		}
	}

	/** For tests only: the code the next orders end with. */
	public void answerForTest(int code) {
		answer = code;
	}
}
