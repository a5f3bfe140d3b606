/*
 * Plays the Android system's part, and that of the network and browser, for code under
 * Robolectric. The constructor registers the AoeService's binder so that binds to the AOE package
 * and service reach the single push instance. settle is the core: it idles the main looper and
 * starts each queued started service until none is left. The polling helpers settle and sleep 10
 * ms up to 500 times, about five seconds, while waiting for work done on other threads. startId is
 * shared by every started service, and followed makes each startPage wait for a newer dialog.
 */
package com.weldenor.slly;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import loopback.UmcServer;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.cmcc.aoe.business.BusinessUtil;
import com.cmcc.aoe.service.AoeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the Android system's part for the app under Robolectric: the AOE push service app is
 * installed (its service can be bound), started services are started, and queued messages and
 * broadcasts are delivered.
 */
public final class Host {
	/**
	 * The application Robolectric built for the current test; everything this Host fakes is
	 * attached to it.
	 */
	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Created once, so the same AoeService instance serves binds and every start for AOE_SERVICE,
	 * and its received intents and registrations last for the whole test.
	 */
	private final ServiceController<AoeService> pushController = Robolectric
			.buildService(AoeService.class).create();
	public final AoeService push = pushController.get();
	/**
	 * Counts starts across all services, AOE or not; the first start gets id 1.
	 */
	private int startId;
	/**
	 * The dialog the last startPage used, so the next call waits for a different one.
	 */
	private Dialog followed;

	public Host() {
		Intent bind = new Intent();
		bind.setClassName(BusinessUtil.AOE_PACKAGE, BusinessUtil.AOE_SERVICE);
		// The bind intent names the package and class directly, and the binder comes from
		// push.onBind, so binding needs no installed package.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(BusinessUtil.AOE_PACKAGE, BusinessUtil.AOE_SERVICE),
				push.onBind(bind));
	}

	/** Native code asks for a Unicom WO payment (rechargeHelper.payWO is private: JNI calls it). */
	public void payWO(String chargePoint) throws Exception {
		// invoke with a null target needs payWO to be static; exceptions it throws arrive wrapped
		// in InvocationTargetException.
		java.lang.reflect.Method payWO = rechargeHelper.class.getDeclaredMethod("payWO", String.class);
		payWO.setAccessible(true);
		payWO.invoke(null, chargePoint);
		// Lets the payment result flow through queued work before the caller checks the logs.
		settle();
	}

	/** The device's SIM, ready, with its IMSI, IMEI and mobile number. */
	public void phone(String imsi, String imei, String msisdn) {
		// Granted first so that the app's reads of phone state are allowed.
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSubscriberId(imsi);
		shadowOf(telephony).setDeviceId(imei);
		shadowOf(telephony).setLine1Number(msisdn);
		// The SIM serial is derived from the IMSI: 460001234567890 gives 8986460001234567890.
		shadowOf(telephony).setSimSerialNumber("8986" + imsi);
		shadowOf(telephony).setNetworkOperatorName("CMCC");
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
	}

	/** The active network: a ConnectivityManager type with its access point name, or none for -1. */
	public void network(int type, String apn) {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = null;
		// Any negative type, not only -1, leaves the active network null.
		if (type >= 0) {
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
					NetworkInfo.State.CONNECTED);
			shadowOf(info).setExtraInfo(apn);
		}
		shadowOf(manager).setActiveNetworkInfo(info);
	}

	/** An account of the UMC SDK's type, as the app that owns these accounts adds them: its name is its alias. */
	public Account addUmcAccount(String name, String passId, String ks, long ksExpire) {
		Account account = new Account(name, "mail139.umcsdk");
		AccountManager manager = AccountManager.get(app);
		manager.addAccountExplicitly(account, null, null);
		manager.setUserData(account, "mail139.umcsdk.account.alias", name);
		// The token is derived from the name: an account named 13900139000 gets token-13900139000.
		// The expiry is stored as decimal milliseconds.
		manager.setUserData(account, "mail139.umcsdk.token", "token-" + name);
		manager.setUserData(account, "mail139.umcsdk.account.passid", passId);
		manager.setUserData(account, "mail139.umcsdk.account.ks", ks);
		manager.setUserData(account, "mail139.umcsdk.account.ks.expire.time", String.valueOf(ksExpire));
		return account;
	}

	/**
	 * The network's part of an SMS login: the last SMS the app sent reaches the UMC server, the
	 * app is told it left, and the server's answer arrives on the phone.
	 */
	public void smsRoundTrip(UmcServer umc) throws Exception {
		SmsManager sms = SmsManager.getDefault();
		org.robolectric.shadows.ShadowSmsManager.TextSmsParams sent = null;
		// If nothing is sent within the 500 rounds, sent stays null and the getText call below
		// throws.
		for (int i = 0; i < 500 && sent == null; i++) {
			settle();
			Thread.sleep(10);
			sent = shadowOf(sms).getLastSentTextMessageParams();
		}
		// Cleared so that a later round trip waits for a new message instead of reusing this one.
		shadowOf(sms).clearLastSentTextMessageParams();
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		String answer = umc.receiveSms(telephony.getLine1Number(), sent.getText());
		// The ordered broadcast starts with RESULT_OK, telling the app its SMS left. The settle
		// lets that be handled before the answer arrives.
		app.sendOrderedBroadcast(new Intent("umc_sent_sms_action"), null, null, null, Activity.RESULT_OK, null, null);
		settle();
		Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// The answer comes from the number the app sent to, packed as one PDU.
		received.putExtra("pdus", new Object[] { deliverPdu(sent.getDestinationAddress(), answer) });
		received.putExtra("format", "3gpp");
		app.sendBroadcast(received);
		settle();
	}

	/** A GSM SMS-DELIVER PDU with a UCS-2 text. */
	static byte[] deliverPdu(String from, String text) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// The sender length byte counts digits, not bytes.
		pdu.write(new byte[] { 0x00, 0x04, (byte) from.length(), (byte) 0x81 });
		// Digits are packed two to a byte with the first in the low nibble, and an odd count is
		// padded with F: "13579" gives 0x31, 0x75, 0xF9. Only ASCII digits give valid nibbles.
		for (int i = 0; i < from.length(); i += 2) {
			int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
			pdu.write((high << 4) | (from.charAt(i) - '0'));
		}
		pdu.write(new byte[] { 0x00, 0x08, 0x62, 0x21, 0x61, 0x00, 0x00, 0x00, 0x00 });
		// Two bytes per char, and the length byte counts bytes: "OK" gives 4. write keeps only the
		// low eight bits, so the text must fit in 255 bytes.
		byte[] body = text.getBytes("UTF-16BE");
		pdu.write(body.length);
		pdu.write(body);
		return pdu.toByteArray();
	}

	/** The browser starts loading the page of the login dialog just shown; its WebView. */
	public WebView startPage() throws Exception {
		Dialog dialog = null;
		// Waits for a dialog that is showing and is not the one followed last. If none appears,
		// dialog is null or stale, and the calls below fail.
		for (int i = 0; i < 500 && (dialog == null || dialog == followed || !dialog.isShowing()); i++) {
			settle();
			Thread.sleep(10);
			dialog = ShadowDialog.getLatestDialog();
		}
		followed = dialog;
		WebView web = findWebView(dialog.getWindow().getDecorView());
		// Reports the last loaded URL as started, as a browser would before the page is fetched.
		shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
		return web;
	}

	/**
	 * The browser's part of a login dialog: the page its WebView loads is fetched, and the page's
	 * redirect is handed to the WebView's client.
	 */
	public String followWebView() throws Exception {
		WebView web = startPage();
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// Redirects are not followed, so that the Location header can go to the client;
		// getResponseCode sends the request. Without that header, null is passed on.
		page.setInstanceFollowRedirects(false);
		page.getResponseCode();
		String location = page.getHeaderField("Location");
		// The client's return value is ignored; the settle runs whatever it queued.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location);
		settle();
		return location;
	}

	/**
	 * Depth first, children in index order; returns the first WebView found, or null.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Forgets the SDKs' singletons, which outlive the application of one test. */
	public static void resetSingletons() throws Exception {
		// Each listed static field is set to null. A missing class or field throws and stops the
		// loop, leaving the later fields as they were.
		loopback.LoopbackServer.pointUmcHere();
		String[][] fields = { { "mail139.umcsdk.account.AccountTokenStore", "instance" },
				{ "mail139.umcsdk.core.AccountStorage", "instance" }, { "mail139.umcsdk.core.SmsSender", "instance" },
				{ "mail139.umcsdk.core.PackageInfoHelper", "instance" }, { "mail139.umcsdk.auth.AuthDialog", "instance" },
				{ "com.zentezo.fusion.resource.SDKConfigHelper", "instance" }, { "com.zentezo.fusion.aoe.Aoe", "instance" } };
		for (String[] field : fields) {
			Field f = Class.forName(field[0]).getDeclaredField(field[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Collects the result of one FusionCallBack, while the host runs what is queued. */
	public class Result implements com.zentezo.fusion.callback.FusionCallBack {
		/**
		 * Volatile because postExecute may run on another thread while await polls on the test
		 * thread.
		 */
		public volatile String value;

		public void postExecute(String result) {
			value = result;
		}

		/**
		 * Settles on each round so main-thread work can progress. It returns null after about 500
		 * rounds, so a callback that delivers null looks the same as a timeout.
		 */
		public String await() throws InterruptedException {
			for (int i = 0; i < 500 && value == null; i++) {
				settle();
				Thread.sleep(10);
			}
			return value;
		}
	}

	/**
	 * Result is an inner class, so its await settles this Host.
	 */
	public Result result() {
		return new Result();
	}

	/** Runs what is queued, starting each service asked for, until nothing is left. */
	public void settle() {
		// Starting a service can queue more messages and more starts, so the looper is idled again
		// after each start. The loop ends only when no started service is pending.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next;
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			start(next);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		String className = intent.getComponent().getClassName();
		// AOE intents reuse the shared controller instead of building a new instance, so pushes
		// and registrations keep their state.
		if (className.equals(BusinessUtil.AOE_SERVICE)) {
			pushController.withIntent(intent).startCommand(0, ++startId);
			return;
		}
		try {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(className);
			// Other services get a new instance for each start, created and started once; an
			// unknown class prints a line instead of failing.
			Robolectric.buildService(cls, intent).create().startCommand(0, ++startId);
		} catch (ClassNotFoundException e) {
			System.out.println("no service " + className);
		}
	}
}
