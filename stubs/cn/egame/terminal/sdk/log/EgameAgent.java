// Stand-in for the Egame analytics agent: it logs the pauses and resumes it is told of.
package cn.egame.terminal.sdk.log;

import android.content.Context;
import android.util.Log;

public final class EgameAgent {
	private EgameAgent() {
	}

	public static void onPause(Context context) {
		Log.d("EgameAgent", "onPause " + context.getClass().getName());
	}

	public static void onResume(Context context) {
		Log.d("EgameAgent", "onResume " + context.getClass().getName());
	}
}
