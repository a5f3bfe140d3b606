/*
 * Static wrappers that pass a tag and a message to android.util.Log at debug, info, error or
 * verbose level.
 */
package com.zentezo.fusion.utils;

import android.util.Log;

/**
 * The fusion SDK's logging, on android.util.Log.
 */
public class DebugLog {
	public static void logDebug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void logInfo(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void logError(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void logVerbose(String tag, String msg) {
		Log.v(tag, msg);
	}
}
