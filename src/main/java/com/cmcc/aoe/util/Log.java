/*
 * Thin static wrappers: showTestInfo logs at info level and d logs at debug level, both through
 * android.util.Log.
 */
package com.cmcc.aoe.util;

/**
 * The push client's logging, on android.util.Log.
 */
public final class Log {
	private Log() {
	}

	public static void showTestInfo(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}
}
