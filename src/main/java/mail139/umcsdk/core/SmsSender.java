/*
 * Sends the device IMSI as an SMS to a fixed number, attaching sent and delivered PendingIntents;
 * RequestDispatcher.freeLogin listens for the sent action. The singleton reads the IMSI once, at
 * construction, into the static sourceId.
 */
package mail139.umcsdk.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.text.TextUtils;

import java.util.List;

public class SmsSender {

	public static String sourceId;
	private static SmsSender instance;

	private String targetNumber;
	private Context context;

	public SmsSender(Context context) {
		this.context = context;
		// Static, so constructing another SmsSender overwrites the value that every instance
		// reads.
		sourceId = PhoneInfo.getInstance(context).getImsi();
		targetNumber = "106581021";
	}

	public static final SmsSender getInstance(Context context) {

		if (instance == null) {

			instance = new SmsSender(context);
		}
		return instance;
	}

	public void sendSms() {
		// A missing IMSI ends the send here with only a log entry, so no sent broadcast reaches
		// the registered receiver.
		if (TextUtils.isEmpty(sourceId) || TextUtils.isEmpty(targetNumber)) {
			Logger.logError("Send Messages is Error：", "isEmpty");
			return;
		}
		SmsManager smsManager = SmsManager.getDefault();
		Intent sentSMS = new Intent("umc_sent_sms_action");
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, sentSMS,
				0);
		Intent deliveredSMS = new Intent("umc_delivered_sms_action");
		PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0,
				deliveredSMS, 0);
		Logger.logError("Send Messages is ：", "number ="+ targetNumber +" ," +
				"phonenume="+PhoneInfo.getInstance(context).getPhoneNumber());
		// 70 characters is the single-part limit for UCS-2 text; longer bodies are split by
		// divideMessage, and every part fires the same sent PendingIntent.
		if (sourceId.length() > 70) {
			List<String> messages = smsManager.divideMessage(sourceId);

			for (String txt : messages) {

				smsManager.sendTextMessage(targetNumber, null, txt, sentPI,
						deliveredPI);
			}
		} else {

			smsManager.sendTextMessage(targetNumber, null, sourceId, sentPI,
					deliveredPI);

		}

	}
}
