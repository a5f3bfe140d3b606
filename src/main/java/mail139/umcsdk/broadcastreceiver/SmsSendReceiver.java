/*
 * Receives the sent status of the login SMS. A single shared instance is rebound to the latest
 * listener. On success it hands over to an SmsReceiver that waits for the server's answer;
 * otherwise it reports the result code as a failure.
 */
package mail139.umcsdk.broadcastreceiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import mail139.umcsdk.callback.LoginListener;
import mail139.umcsdk.core.Logger;
import mail139.umcsdk.core.RequestDispatcher;

/**
 * Told whether the login SMS left the phone: once sent, SmsReceiver waits for the answer with the
 * code; otherwise the login fails.
 */
public class SmsSendReceiver extends BroadcastReceiver {
	private static SmsSendReceiver instance;
	private LoginListener listener;

	public static synchronized SmsSendReceiver getInstance(Context context, LoginListener listener) {
		if (instance == null) {
			instance = new SmsSendReceiver();
		}
		// The listener is replaced on every getInstance call, so only the most recent login
		// receives the result.
		instance.listener = listener;
		return instance;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Unregistering before acting means one send status is handled only once.
		RequestDispatcher.unregisterReceivers(context);
		if (getResultCode() == Activity.RESULT_OK) {
			Logger.logInfo("SmsSendReceiver", "login sms sent");
			RequestDispatcher.smsReceiver = new SmsReceiver(listener);
			context.registerReceiver(RequestDispatcher.smsReceiver,
					new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
		} else {
			// The send result code is passed on as its decimal text.
			listener.onFailure(String.valueOf(getResultCode()));
		}
	}
}
