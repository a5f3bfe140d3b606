/*
 * Builds message receipts as broadcasts carrying the receipt action and extras that name the app,
 * message, task, push type and property. parseTaskId pulls the task id out of the push property
 * JSON, and sendReceipt posts the broadcast. The type constants mark the verify and partner
 * pushes.
 */
package com.cmcc.aoe.receipt;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message receipts: the push service is told by broadcast that a message reached the app. Verify
 * and partner pushes get none.
 */
public final class PushReceipt {
	public static final Integer PUSH_TYPE_VERIFY = 2;
	public static final Integer PUSH_TYPE_PARTNER = 3;
	public static final String ACTION_RECEIPT = "com.cmcc.aoe.business.receipt";

	private PushReceipt() {
	}

	/**
	 * The "taskId" of a push property in JSON, or null when there is none.
	 */
	public static String parseTaskId(String pushProperty) {
		// Null or empty text skips parsing and gives null, the same result as JSON without the
		// key.
		if (pushProperty == null || pushProperty.length() == 0) {
			return null;
		}
		try {
			JSONObject property = new JSONObject(pushProperty);
			// getString returns a numeric taskId as text, so {"taskId":7} gives "7".
			return property.has("taskId") ? property.getString("taskId") : null;
		} catch (JSONException e) {
			return null;
		}
	}

	public static boolean sendReceipt(Context context, int pushType, String pushProperty,
			String msgId, String taskId, String appid) {
		Intent intent = new Intent(ACTION_RECEIPT);
		intent.putExtra("appId", appid);
		intent.putExtra("msgId", msgId);
		intent.putExtra("taskId", taskId);
		intent.putExtra("pushType", pushType);
		intent.putExtra("pushProperty", pushProperty);
		context.sendBroadcast(intent);
		// Always returns true, because sendBroadcast gives no delivery result to report.
		return true;
	}
}
