/*
 * Runs the libraries in the order a game would, against the loopback servers. It first registers
 * the app with the UMC server and fakes a SIM and a mobile network. Then it covers config init and
 * updates, SMS codes, logins, proxy calls, push reports, accounts, logout, crash upload and
 * recycle, printing each result. The steps depend on their order: the uuid comes from the OAuth
 * step, accounts are added before tokens are asked for, and recycle runs last.
 */
package com.weldenor.slly;

import android.accounts.Account;
import android.net.ConnectivityManager;

import com.zentezo.fusion.aoe.Aoe;
import com.zentezo.fusion.callback.AoeCallback;
import com.zentezo.fusion.proxy.InvokeProxy;
import com.zentezo.fusion.resource.SDKConfigHelper;
import com.zentezo.fusion.user.UsersManager;
import com.zentezo.fusion.utils.Md5Hex;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import loopback.LoopbackServer;
import mail139.umcsdk.UMCSDK;
import mail139.umcsdk.callback.AuthTokenListener;
import mail139.umcsdk.callback.OauthCallback;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.StreamUtils;

/**
 * The libraries used as a game would use them: the fusion SDK, the UMC SDK and the push client,
 * against the loopback servers, printing each result. The host's part (the push service, the
 * browser of the login dialogs, SMS delivery, another app's accounts) is done by Host.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
	static final String APP_ID = "com.weldenor.slly";
	static final String APP_KEY = "example-key";
	/**
	 * Built before run, by the test instance's field initializer.
	 */
	private final Host host = new Host();

	static void print(String what, Object result) {
		System.out.println("== " + what + ": " + result);
	}

	@Test
	public void run() throws Exception {
		LoopbackServer server = LoopbackServer.start();
		server.umc.addApp(APP_ID, APP_KEY);
		// The phone number set here is the Line1 number that smsRoundTrip later reports to the UMC
		// server.
		host.phone("460001234567890", "867530900000001", "13800138000");
		host.network(ConnectivityManager.TYPE_MOBILE, "cmnet");
		InputStream asset = host.app.getAssets().open("SDKConfig.xml");
		String xml = new String(StreamUtils.readAll(asset), "UTF-8");
		// A copy of the bundled config with sdkVersion raised and apiCode 10001 replaced by 10002.
		// If either text is absent, the replace changes nothing.
		byte[] newer = xml.replace("<sdkVersion>1.0</sdkVersion>", "<sdkVersion>1.1</sdkVersion>")
				.replace("<apiCode>10001</apiCode>", "<apiCode>10002</apiCode>").getBytes("UTF-8");

		SDKConfigHelper sdk = SDKConfigHelper.getInstance(host.app);
		Host.Result init = host.result();
		sdk.UniformInit(APP_ID, APP_KEY, "channel1", init);
		print("UniformInit", init.await());
		// Gives work on other threads time to finish, then runs what they queued, before the push
		// token is read.
		Thread.sleep(1500);
		host.settle();
		print("push token", AoeCallback.AOETOKEN);
		print("getApiInfo 1/10001", sdk.getApiInfo(APP_ID, APP_KEY, "1", "10001"));
		print("getApiInfo 1/99999 (unknown code)", sdk.getApiInfo(APP_ID, APP_KEY, "1", "99999"));
		print("getApiList 2", sdk.getApiList(APP_ID, APP_KEY, "2"));

		// Published with the MD5 of its own bytes, so the download matches its digest.
		server.gateway.publishConfig(newer, Md5Hex.md5Hex(newer));
		Host.Result async = host.result();
		sdk.getApiByAsync(APP_ID, APP_KEY, async);
		print("getApiByAsync", async.await());
		print("getApiInfo 1/10002 (after the update)", sdk.getApiInfo(APP_ID, APP_KEY, "1", "10002"));
		// Every "1.0" is replaced, and the digest sent is not computed from these bytes.
		server.gateway.publishConfig(xml.replace("1.0", "9.9").getBytes("UTF-8"), "0123456789abcdef0123456789abcdef");
		Host.Result mismatch = host.result();
		sdk.getApiByAsync(APP_ID, APP_KEY, mismatch);
		print("getApiByAsync, download whose MD5 does not match (config kept)", mismatch.await());

		UMCSDK umc = UMCSDK.getInstance();
		print("UMCSDK version/name/source/channel", umc.getVersionNo() + " " + umc.getVersionName() + " "
				+ umc.getSourceId() + " " + umc.getChannel());
		// An eleven-digit number and the short "12345". Each waits up to 250 × 20 ms for its
		// callback before printing, with the SMS the server recorded for that number.
		for (final String msisdn : new String[] { "13800138000", "12345" }) {
			// A one-element array because the anonymous callback can only capture final locals.
			final String[] sms = new String[1];
			umc.getSmsCode(msisdn, new OauthCallback() {
				public void onResult(boolean success, String resultCode, String desc) {
					sms[0] = success + " " + resultCode + " " + desc;
				}
			});
			for (int i = 0; i < 250 && sms[0] == null; i++) {
				Thread.sleep(20);
			}
			print("getSmsCode " + msisdn, sms[0] + ", SMS: " + server.umc.lastSmsTo(msisdn));
		}

		UsersManager users = new UsersManager(host.app);
		Host.Result free = host.result();
		users.initAvoidLand(APP_ID, APP_KEY, free);
		// The SDK sends an SMS and waits for the reply, so the round trip must run between
		// starting the call and awaiting it.
		host.smsRoundTrip(server.umc);
		print("initAvoidLand (SMS code)", free.await());
		Host.Result cached = host.result();
		// No round trip this time; the label expects the account cached by the first call.
		users.initAvoidLand(APP_ID, APP_KEY, cached);
		print("initAvoidLand again (cached account)", cached.await());

		Host.Result active = host.result();
		users.initiativeLogin(APP_ID, APP_KEY, active);
		// The browser's part of the login dialog, done after the call has started.
		host.followWebView();
		print("initiativeLogin", active.await());

		Host.Result refused = host.result();
		users.userOAuthrize(APP_ID, "wrong-key", refused);
		print("userOAuthrize with a wrong app key", refused.await());
		Host.Result oauth = host.result();
		users.userOAuthrize(APP_ID, APP_KEY, oauth);
		host.followWebView();
		print("userOAuthrize", oauth.await());
		// optString gives an empty string when uuid is absent; a null or non-JSON value throws
		// here.
		String uuid = new JSONObject(oauth.value).optString("uuid");

		print("getUserList", users.getUserList(APP_ID, APP_KEY));
		Host.Result list = host.result();
		users.getUserList(APP_ID, APP_KEY, list);
		print("getUserList (callback)", list.await());
		Host.Result info = host.result();
		users.getUserInfo(APP_ID, APP_KEY, uuid, info);
		print("getUserInfo " + uuid, info.await());

		InvokeProxy proxy = new InvokeProxy(host.app);
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("x-open-action", "score.submit");
		headers.put("x-open-appid", APP_ID);
		headers.put("x-open-url", "http://game.example/score");
		// Each call gets its own copy of the headers. POST carries a JSON entity, and GET passes a
		// null entity.
		print("invokeProxy POST", proxy.invokeProxy(new HashMap<String, String>(headers),
				new ByteArrayEntity("{\"score\":10}".getBytes())));
		print("invokeProxy GET", proxy.invokeProxy(new HashMap<String, String>(headers), null));

		Aoe aoe = Aoe.getInstance(host.app);
		aoe.dataReport(Aoe.APPTYPE_LAUNCH, null);
		aoe.dataReport(Aoe.APPTYPE_DATA_COST, "2048");
		aoe.postData("level=3".getBytes());
		host.settle();
		print("push service received", host.push.getReceived().size() + " broadcasts");

		// One account expires an hour ahead and another was already expired a second ago.
		Account mail = host.addUmcAccount("13900139000", "pass-1", "ks-1", System.currentTimeMillis() + 3600000);
		Account old = host.addUmcAccount("13700137000", "pass-2", "ks-2", System.currentTimeMillis() - 1000);
		host.addUmcAccount("13633334444", "pass-3", "ks-3", System.currentTimeMillis() + 3600000);
		host.addUmcAccount("13677778888", "pass-4", "ks-4", System.currentTimeMillis() + 3600000);
		print("UMC accounts", umc.getAccountNumber(host.app) + " " + umc.getAccountsWithToken(host.app));
		print("getAccount 13900139000", umc.getAccount(host.app, "13900139000"));
		for (Account account : new Account[] { mail, old }) {
			umc.getAuthToken(host.app, account, new AuthTokenListener() {
				public void onAuthTokenResult(boolean success, String resultCode, String desc, String passId,
						String signature, String randomId, String time, String deviceId) {
					print("getAuthToken", resultCode + " " + desc + " passId=" + passId + " signature=" + signature);
				}
			});
		}
		// The label expects the expired account to be gone after its getAuthToken call.
		print("UMC accounts after getAuthToken (the expired one removed)", Arrays.toString(umc.getAccounts(host.app)));
		umc.logOut(host.app, "13900139000");
		print("after logOut 13900139000", Arrays.toString(umc.getAccounts(host.app)));
		// The no-argument logOut runs after the named one.
		umc.logOut(host.app);
		print("after logOut (the last account)", Arrays.toString(umc.getAccounts(host.app)));

		Host.Result logout = host.result();
		users.LogoutOAuthrize(APP_ID, APP_KEY, logout);
		print("LogoutOAuthrize", logout.await());
		print("logoutOAuthrize (no user left)", users.logoutOAuthrize(APP_ID, APP_KEY));

		Thread crashing = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("example crash");
			}
		});
		// join makes sure the thread has ended, uncaught exception handled, before the gateway's
		// uploads are printed.
		crashing.start();
		crashing.join();
		print("analytics received", server.gateway.uploads());

		Host.Result recycle = host.result();
		sdk.UniformRecycle(APP_ID, APP_KEY, recycle);
		print("UniformRecycle", recycle.await() + ", UMC accounts left: " + Arrays.toString(umc.getAccounts(host.app)));
	}
}
