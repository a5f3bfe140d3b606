/*
 * Starts BindAoeService whenever a broadcast reaches this receiver, without checking the intent's
 * action, so every delivered broadcast triggers the same start.
 */
package com.weldenor.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cmcc.aoe.util.Log;

public class RebindReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("notify", "on Receiver start BindAoeService");
		Intent intentAoeService = new Intent(context, BindAoeService.class);
		context.startService(intentAoeService);
	}

}
