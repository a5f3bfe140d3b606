/*
 * Sends the analytics agent's messages to the Android log at info level.
 */
package com.chinaMobile.datau.fusion;

import android.util.Log;

/**
 * The analytics agent's logging.
 */
final class LogUtil {
	static void info(String tag, String msg) {
		Log.i(tag, msg);
	}
}
