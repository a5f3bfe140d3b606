/*
 * Static front for network and SMS actions: each request object gets a receiver that wraps the
 * caller's callback, and it runs on a fresh thread. freeLogin registers a send-status receiver
 * before sending the IMSI SMS, and unregisterReceivers releases it along with smsReceiver. These
 * receivers and pendingRequest are static fields shared across calls. login wraps its callback so
 * that response code 212 re-runs the same request before the caller sees a result.
 */
package mail139.umcsdk.core;

import android.accounts.Account;
import android.content.Context;
import android.content.IntentFilter;

import java.util.Map;

import app.upload.UploadEntity;
import mail139.umcsdk.account.AccountHelper;
import mail139.umcsdk.broadcastreceiver.SmsReceiver;
import mail139.umcsdk.broadcastreceiver.SmsSendReceiver;
import mail139.umcsdk.callback.AuthCallback;
import mail139.umcsdk.callback.AuthTokenListener;
import mail139.umcsdk.callback.LoginListener;
import mail139.umcsdk.callback.OauthCallback;
import mail139.umcsdk.callback.OauthrizeCallback;
import mail139.umcsdk.net.LoginRequest;
import mail139.umcsdk.net.QueryRequest;
import mail139.umcsdk.net.RequestTask;
import mail139.umcsdk.net.SmsCodeRequest;
import mail139.umcsdk.net.VerifyRequest;
import mail139.umcsdk.net.receiver.ActiveLoginReceiver;
import mail139.umcsdk.net.receiver.GetUserOauthReceiver;
import mail139.umcsdk.net.receiver.LogOffOauthReceiver;
import mail139.umcsdk.net.receiver.MessageReceiver;

public class RequestDispatcher {

	static UploadEntity pendingRequest;
	static UploadEntity lastRequest = null;
	/**
	 * Holds the receiver registered by freeLogin until unregisterReceivers releases it and sets it
	 * back to null.
	 */
	private static SmsSendReceiver sendReceiver;
	public static SmsReceiver smsReceiver;

	public static void requestSmsCode(String mobile, OauthCallback callback) {
		UploadEntity request = new SmsCodeRequest(mobile, new MessageReceiver(
				callback));
		RequestDispatcher.execute(request);
	}

	public static void freeLogin(Context context, LoginListener listener) {
		Logger.logInfo("doFreeLogin IMSI:test", PhoneInfo.getInstance(context)
				.getImsi() + "");

		sendReceiver = SmsSendReceiver.getInstance(context, listener);
		// Registered before sendSms, so the broadcast that the sent PendingIntent fires for this
		// action is not missed.
		context.registerReceiver(sendReceiver,
				new IntentFilter("umc_sent_sms_action"));
		SmsSender.getInstance(context).sendSms();

	}

	public static void unregisterReceivers(Context context) {
		// Exceptions, such as unregistering a receiver the context no longer has, are swallowed,
		// so the call can be repeated.
		try {
			if (sendReceiver != null) {
				context.unregisterReceiver(sendReceiver);
				sendReceiver = null;
			}
			if (smsReceiver != null) {
				context.unregisterReceiver(smsReceiver);
				smsReceiver = null;
			}
		} catch (Exception e) {

		}

	}

	private static void execute(UploadEntity taskEntity) {
		executeAsync(taskEntity);
	}

	private static void executeAsync(UploadEntity taskEntity) {

		// Each request runs task.execute on its own new thread, so every public method here
		// returns before the request completes.
		final RequestTask task = new RequestTask(taskEntity);

		new Thread(new Runnable() {
			@Override
			public void run() {
				task.execute();
			}
		}).start();
	}

	public static Account[] getAllAccounts(Context context) {
		AccountHelper helper = new AccountHelper(context);
		return helper.getAccounts();
	}
	public static void requestAuthToken(Context context, Account account, AuthTokenListener listener){
		new AccountHelper(context).getAuthToken(account, listener);
	}
	public static void login(String loginType, String authCode,
			String imsi, String imei, String appId,
			String appKey, String redirectUrl, final AuthCallback callback) {

		// the request that a retry repeats: this login's, not a later one's
		final UploadEntity[] request = new UploadEntity[1];
		pendingRequest = new LoginRequest(appId, loginType, authCode,
				imsi, imei, new ActiveLoginReceiver(new AuthCallback() {
					// One counter per login call, because each call builds its own receiver: a 212
					// on the first or second result re-runs the request, and the third result,
					// whatever its code, goes to callback.
					private int repeatCount = 0;

					@Override
					public void onResult(boolean success, String respCode,
							String msg, Map<String, String> extMap) {
						repeatCount++;
						// retry the same request up to twice on response code 212
						if ("212".equals(respCode) && repeatCount < 3) {
							Logger.logInfo("", "Repeat count:" + repeatCount);
							RequestDispatcher.execute(request[0]);
						} else {
							callback.onResult(success, respCode, msg, extMap);
						}

					}
				}));
		// The receiver is built before the request exists, so the array acts as a final holder
		// that is filled in once the LoginRequest is constructed.
		request[0] = pendingRequest;
		execute(pendingRequest);
	}

	public static void verify(String appId, String appKey,
			String rnd, String applyId,
			OauthrizeCallback callback) {
		GetUserOauthReceiver receiver = new GetUserOauthReceiver(callback);
		UploadEntity request = new VerifyRequest(appId, appKey, rnd,
				applyId, receiver);
		RequestDispatcher.execute(request);
	}

	public static void query(String appId, String userId,
			AuthCallback callback) {
		UploadEntity request = new QueryRequest(appId, userId,
				new LogOffOauthReceiver(callback));
		RequestDispatcher.execute(request);
	}
}
