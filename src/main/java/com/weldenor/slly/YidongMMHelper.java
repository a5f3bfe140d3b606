/*
 * Wraps the MM purchase SDK for a native game. initYidongMM registers the app with the SDK and
 * builds one shared listener, and yidongMMOnorder places orders that report back through that
 * listener. The activity and the listener are held in static fields, so initYidongMM must run
 * before any order. Only the billing callback reaches native code, through rechargeResultYidongMM;
 * the other callbacks only log.
 */
package com.weldenor.slly;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public class YidongMMHelper {
	private static Activity activity;
	public static final String APPID = "YOUR_MM_APP_ID";
	public static final String APPKEY = "YOUR_MM_APP_KEY";
	public static final String TAG = "yidongmm";
	public static OnPurchaseListener _listenner;

	public static native void rechargeResultYidongMM(int result, String message,
			String orderId);

	/**
	 * Returns true only when the SDK init call does not throw. A failure in setAppInfo is printed
	 * and init still goes ahead.
	 */
	public static boolean initYidongMM(Activity context) {
		activity = context;
		Purchase purchase = Purchase.getInstance();
		try {
			purchase.setAppInfo(APPID, APPKEY);
		} catch (Exception e1) {
			e1.printStackTrace();

		}
		_listenner = new OnPurchaseListener() {
			@Override
			public void onAfterApply() {

				Log.d(TAG, "onAfterApply ");

			}

			@Override
			public void onAfterDownload() {

				Log.d(TAG, "onAfterDownload");
			}

			@Override
			public void onBeforeApply() {

				Log.d(TAG, "onBeforeApply");
			}

			@Override
			public void onBeforeDownload() {

				Log.d(TAG, "onBeforeDownload");
			}

			@Override
			public void onInitFinish(int code) {
				Log.d(TAG, "Init finish, status code = " + code);
			}

			@Override
			public void onBillingFinish(int code, HashMap arg1) {
				Log.d(TAG, "billing finish, status code = " + code);
				// The text built here is only logged; native code gets the fixed message below.
				String result = "订购结果：订购成功";
				String orderID = null;
				// 102, 104 and 1001 are the success codes
				if (code == 102
						|| code == 104
						|| code == 1001) {

					// With a null map the order id stays null, so native code receives null rather
					// than an empty string.
					if (arg1 != null) {
						String leftday = (String) arg1.get("LeftDay");

						if (leftday != null && leftday.trim().length() != 0)
							result = result + ",剩余时间 ： " + leftday;

						orderID = (String) arg1.get("OrderId");
						if (orderID != null && orderID.trim().length() != 0)
							result = result + ",OrderID ： " + orderID;

						String paycode = (String) arg1.get("Paycode");
						if (paycode != null && paycode.trim().length() != 0)
							result = result + ",Paycode:" + paycode;

						String tradeID = (String) arg1.get("TradeID");
						if (tradeID != null && tradeID.trim().length() != 0)
							result = result + ",tradeID:" + tradeID;

						String ordertype = (String) arg1.get("OrderType");
						if (ordertype != null && ordertype.trim().length() != 0)
							result = result + ",ORDERTYPE:" + ordertype;

					}
					// For code 102 with OrderId A1 in the map, native code receives result 1 and
					// order id A1.
					rechargeResultYidongMM(1, "订购成功", orderID);
					
				} else {
					result = "订购结果：" + Purchase.getReason(code);
					// Failures pass an empty order id and put the status code into the message.
					rechargeResultYidongMM(0, "订购失败,错误号:" + code, "");
				}
				Log.d(TAG, result);

			}

			@Override
			public void onQueryFinish(int code, HashMap arg1) {

				Log.d(TAG, "license finish, status code = " + code);

			}

			@Override
			public void onUnsubscribeFinish(int code) {
				String result = "退订结果：" + Purchase.getReason(code);
				System.out.println(result);
			}
		};
		try {
			purchase.init(context, _listenner);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Uses the activity and listener stored by initYidongMM. The outcome arrives later in
	 * onBillingFinish.
	 */
	public static void yidongMMOnorder(String spentPoint) {
		Purchase purchase = Purchase.getInstance();
		purchase.order(activity, spentPoint, _listenner);
	}
}
