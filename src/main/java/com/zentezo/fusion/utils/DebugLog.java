package com.zentezo.fusion.utils;

import android.util.Log;

/**
 * The fusion SDK's logging, on android.util.Log.
 */
public class DebugLog {
	public static boolean enabled = true;

	public static void logDebug(String tag, String msg) {
		if (enabled) {
			Log.d(tag, msg);
		}
	}

	public static void logInfo(String tag, String msg) {
		if (enabled) {
			Log.i(tag, msg);
		}
	}

	public static void logError(String tag, String msg) {
		if (enabled) {
			Log.e(tag, msg);
		}
	}

	public static void logVerbose(String tag, String msg) {
		if (enabled) {
			Log.v(tag, msg);
		}
	}
}
