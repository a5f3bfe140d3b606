/*
 * The calls the push client makes on an app-supplied callback: a context, the init result with its
 * token, and each notified data payload. ThreeNotify sets the context before handing the callback
 * to init.
 */
package com.cmcc.aoe.sdk;

import android.content.Context;

/**
 * The callback that the app names for messages of another task id; AoiSDK loads it by reflection,
 * so an implementation needs a public no-argument constructor.
 */
public interface AoiSecondCallback {
	void setContext(Context context);

	void onInit(int code, String token);

	void onNotifyData(int code, byte[] data);
}
