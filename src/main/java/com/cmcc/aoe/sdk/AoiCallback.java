/*
 * Extends the second callback's interface with results for unregistering and for posting data, so
 * one object handles every push outcome.
 */
package com.cmcc.aoe.sdk;

/**
 * The app's push callback: AoiSecondCallback's calls, and the unregister and post results. Codes
 * are 0 for success and -1 for failure.
 */
public abstract class AoiCallback implements AoiSecondCallback {
	public abstract void onUnregister(int code);

	public abstract void onPostData(int code, byte[] data);
}
