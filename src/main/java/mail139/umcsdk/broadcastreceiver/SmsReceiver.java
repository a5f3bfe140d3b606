/*
 * Handles incoming SMS during the free login. It looks through the messages of one broadcast for
 * the first one from SERVER_NUMBER, unregisters the login receivers and reports the result to the
 * LoginListener once. Messages from other senders are skipped.
 */
package mail139.umcsdk.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mail139.umcsdk.callback.LoginListener;
import mail139.umcsdk.core.RequestDispatcher;

/**
 * Waits for the server's answer to the login SMS: a message from 106581021 with the user's mobile
 * number and a six-digit code.
 */
public class SmsReceiver extends BroadcastReceiver {
	static final String SERVER_NUMBER = "106581021";
	/**
	 * Group 1 is an 11-digit number starting with 1, and group 2 is the six digits after the first
	 * run of non-digits. For example, "10000000000 code 654321" gives those two values.
	 */
	private static final Pattern CODE = Pattern.compile("(1\\d{10})\\D+(\\d{6})");
	private final LoginListener listener;

	public SmsReceiver(LoginListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
			if (message == null || !SERVER_NUMBER.equals(message.getOriginatingAddress())) {
				continue;
			}
			// Unregistering first makes this the only answer handled, even when the body holds no
			// code.
			RequestDispatcher.unregisterReceivers(context);
			Matcher matcher = CODE.matcher(message.getMessageBody());
			if (matcher.find()) {
				// The result code "000" marks success here, as in the other callbacks.
				listener.onSuccess(true, "000", matcher.group(1), matcher.group(2));
			} else {
				listener.onFailure("no code");
			}
			// Only the first server message in a broadcast is used.
			return;
		}
	}
}
