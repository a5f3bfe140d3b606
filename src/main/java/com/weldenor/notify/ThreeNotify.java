/*
 * Pairs an app id with its own AoiSDK. create builds a ThreeCallback, gives it the context and
 * starts the SDK's init; destroy releases the SDK.
 */
package com.weldenor.notify;

import android.content.Context;

import com.cmcc.aoe.sdk.AoiSDK;

/**
 * The game's push client: one AoiSDK for the app id that the app declares, reporting to a
 * ThreeCallback.
 */
public class ThreeNotify {
	private final String appId;
	/**
	 * Each ThreeNotify owns a separate AoiSDK, so destroy affects only this one.
	 */
	private final AoiSDK sdk = new AoiSDK();

	private ThreeNotify(String appId) {
		this.appId = appId;
	}

	public static ThreeNotify create(String appId) {
		return new ThreeNotify(appId);
	}

	/**
	 * Starts the push for this app id; the callback shows its results in the given context.
	 */
	public void create(Context context) {
		ThreeCallback callback = new ThreeCallback();
		callback.setContext(context);
		// The callback must already hold its context here, since init may report through it.
		sdk.init(context, appId, callback);
	}

	public void destroy() {
		sdk.destroy();
	}
}
