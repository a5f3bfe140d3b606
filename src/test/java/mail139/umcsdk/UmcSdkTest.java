/*
 * Tests the account SDK on its own: init, SMS codes, account storage and listing, auth-token
 * signing, result JSON, login retries, response receivers, and the free, active and authorization
 * logins. Before each test, singletons are reset, app1/key1 is registered with the loopback
 * server, a phone on a mobile data network is faked, and UMCSDK is initialised before the
 * AuthnHelper is built. AuthnHelper calls report through one TokenListener that appends to a
 * shared list, and awaitResult pumps the main looper until the oldest entry can be taken.
 * Lower-level callbacks record into local lists that are polled the same way.
 */
package mail139.umcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.KeyEvent;

import com.weldenor.slly.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import loopback.LoopbackServer;
import mail139.umcsdk.auth.AuthResultJson;
import mail139.umcsdk.auth.AuthnHelper;
import mail139.umcsdk.auth.TokenListener;
import mail139.umcsdk.callback.AuthCallback;
import mail139.umcsdk.callback.AuthTokenListener;
import mail139.umcsdk.callback.OauthCallback;
import mail139.umcsdk.callback.OauthrizeCallback;
import mail139.umcsdk.core.AccountStorage;
import mail139.umcsdk.core.CryptoHelper;
import mail139.umcsdk.core.RequestDispatcher;
import mail139.umcsdk.net.SmsCodeRequest;
import mail139.umcsdk.net.receiver.ActiveLoginReceiver;
import mail139.umcsdk.net.receiver.GetUserOauthReceiver;
import mail139.umcsdk.net.receiver.MessageReceiver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UmcSdkTest {
	/**
	 * IMSI and number of the fake phone. Masked results show this number as 138XXXX8000.
	 */
	static final String IMSI = "460001234567890";
	static final String PHONE = "13800138000";
	private Host host;
	private LoopbackServer server;
	private AuthnHelper authn;
	/**
	 * Results arrive in completion order. awaitResult takes from the front, so tests read them in
	 * the order their calls finished.
	 */
	private final List<JSONObject> results = new ArrayList<JSONObject>();
	private final TokenListener listener = new TokenListener() {
		public void onGetTokenComplete(JSONObject result) {
			results.add(result);
		}
	};

	/**
	 * The subscriber is not registered here. Tests that need the server to recognise this phone
	 * call addSubscriber themselves.
	 */
	@Before
	public void start() throws Exception {
		Host.resetSingletons();
		host = new Host();
		server = LoopbackServer.start();
		server.umc.addApp("app1", "key1");
		host.phone(IMSI, "867530900000001", PHONE);
		host.network(ConnectivityManager.TYPE_MOBILE, "cmnet");
		UMCSDK.getInstance().init(host.app);
		authn = new AuthnHelper(host.app);
	}

	/**
	 * Settles the looper and sleeps 10 ms, up to 500 times (about 5 s). If nothing has arrived by
	 * then, remove(0) throws IndexOutOfBoundsException and the test fails at that point.
	 */
	private JSONObject awaitResult() throws Exception {
		for (int i = 0; i < 500 && results.isEmpty(); i++) {
			host.settle();
			Thread.sleep(10);
		}
		return results.remove(0);
	}

	@Test
	public void initNeedsAContextAndGivesTheSdkInfo() {
		try {
			UMCSDK.getInstance().init(null);
			fail();
		} catch (RuntimeException expected) {
			assertEquals("parameter error", expected.getMessage());
		}
		UMCSDK umc = UMCSDK.getInstance();
		// The expected list follows the getter order: version number, version name, source id,
		// channel.
		assertEquals(Arrays.asList("2.0", "1.0", "8888", "5"),
				Arrays.asList(umc.getVersionNo(), umc.getVersionName(), umc.getSourceId(), umc.getChannel()));
	}

	@Test
	public void smsCodeIsSentOrRefused() throws Exception {
		final List<String> answers = new ArrayList<String>();
		OauthCallback callback = new OauthCallback() {
			public void onResult(boolean success, String resultCode, String desc) {
				answers.add(success + " " + resultCode);
			}
		};
		UMCSDK.getInstance().getSmsCode("13900139000", callback);
		UMCSDK.getInstance().getSmsCode("139", callback);
		for (int i = 0; i < 500 && answers.size() < 2; i++) {
			Thread.sleep(10);
		}
		assertTrue(answers.containsAll(Arrays.asList("true 000", "false 103")));
		assertTrue(server.umc.lastSmsTo("13900139000").matches("验证码\\d{6}"));
	}

	@Test
	public void accountsAreListedFoundAndLoggedOut() {
		UMCSDK umc = UMCSDK.getInstance();
		host.addUmcAccount("13900139000", "p1", "ks", Long.MAX_VALUE);
		host.addUmcAccount("13633334444", "p2", "ks", Long.MAX_VALUE);
		host.addUmcAccount("13677778888", "p3", "ks", Long.MAX_VALUE);
		assertEquals(3, umc.getAllAccounts(host.app).length);
		assertEquals(3, umc.getAccounts(host.app).length);
		assertEquals("token-13900139000", umc.getAccountsWithToken(host.app).get(new Account("13900139000", "mail139.umcsdk")));
		assertEquals("13633334444", umc.getAccount(host.app, "1363333").name);
		assertNull(umc.getAccount(host.app, "186"));
		umc.logOut(host.app, "13900139000");
		assertEquals(2, umc.getAccountNumber(host.app));
		// logOut without a number removes 13677778888, the last added of the two remaining
		// accounts, leaving 13633334444.
		umc.logOut(host.app);
		assertEquals("13633334444", umc.getAccounts(host.app)[0].name);
		assertEquals(1, umc.getAccountNumber(host.app));
	}

	@Test
	public void authTokenIsSignedOrRefusedWhenTheKeyIsMissingOrExpired() {
		Account valid = host.addUmcAccount("13900139000", "pass-a", "ks-a", Long.MAX_VALUE);
		Account expired = host.addUmcAccount("13700137000", "pass-b", "ks-b", 1L);
		Account noKey = new Account("c@139.com", "mail139.umcsdk");
		android.accounts.AccountManager.get(host.app).addAccountExplicitly(noKey, null, null);
		final List<String[]> answers = new ArrayList<String[]>();
		AuthTokenListener recorder = new AuthTokenListener() {
			public void onAuthTokenResult(boolean success, String resultCode, String desc, String passId,
					String signature, String randomId, String time, String deviceId) {
				answers.add(new String[] { resultCode, passId, signature, randomId, time, deviceId });
			}
		};
		for (Account account : new Account[] { valid, expired, noKey }) {
			UMCSDK.getInstance().getAuthToken(host.app, account, recorder);
		}
		String[] ok = answers.get(0);
		assertEquals("000", ok[0]);
		assertEquals("pass-a", ok[1]);
		// The expected signature takes "ks-a" encrypted by CryptoHelper with the fixed string as
		// the key, then HMAC-SHA256 over passId + randomId + time, Base64-encoded without line
		// wraps. The device id must be the phone's IMEI.
		String key = CryptoHelper.encrypt("12345678", "ks-a");
		String expected = Base64.encodeToString(CryptoHelper.hmacSha256(key.getBytes(), (ok[1] + ok[3] + ok[4]).getBytes()),
				Base64.NO_WRAP);
		assertEquals(expected, ok[2]);
		assertEquals("867530900000001", ok[5]);
		// The expired account and the one with no key both answer "802", the expired one with no
		// signature, and two accounts are counted afterwards.
		assertEquals("802", answers.get(1)[0]);
		assertNull(answers.get(1)[2]);
		assertEquals("802", answers.get(2)[0]);
		assertEquals(2, UMCSDK.getInstance().getAccountNumber(host.app));
	}

	@Test
	public void storageKeepsAccountsBySimTypeAndExpiry() {
		// The expiry cases show saveAccount takes a time in ms and then a lifetime in hours. An
		// entry 1,000 ms old with "24" is valid; one 30 h (108,000,000 ms) old with "24" is not.
		// Saved entries begin with the phone number encrypted by CryptoHelper.
		AccountStorage store = AccountStorage.getInstance(host.app);
		long now = System.currentTimeMillis();
		store.saveAccount("13900139000", "u1", "1", String.valueOf(now - 1000), "24");
		store.saveAccount("13700137000", "u2", "2", String.valueOf(now - 1000), "24");
		store.saveAccount("13600136000", "u3", "1", String.valueOf(now - 30 * 3600 * 1000L), "24");
		// Valid accounts are filtered by IMSI and by the third argument: one of type "1", one of
		// type "2", and none for another IMSI.
		assertEquals(1, store.findValidAccounts(IMSI, "1").size());
		assertTrue(store.findValidAccounts(IMSI, "1").get(0).startsWith(CryptoHelper.encrypt("12345678", "13900139000")));
		assertEquals(1, store.findValidAccounts(IMSI, "2").size());
		assertEquals(0, store.findValidAccounts("460009999999999", "1").size());
		// The latest account is the last one saved, even when it has expired. Re-saving
		// 13900139000 replaces its entry (three entries, not four) and makes it the latest.
		assertTrue(store.getLatestAccount().startsWith(CryptoHelper.encrypt("12345678", "13600136000")));
		store.saveAccount("13900139000", "u1b", "1", String.valueOf(now), "24");
		assertEquals(3, store.findAccounts(IMSI).size());
		assertTrue(store.getLatestAccount().startsWith(CryptoHelper.encrypt("12345678", "13900139000")));
		// After the removal and a new SIM serial, 13600136000 is the latest of the accounts that
		// remain.
		store.removeAccount("13900139000");
		assertEquals(2, store.findAccounts(IMSI).size());
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("other");
		assertTrue(store.getLatestAccount().startsWith(CryptoHelper.encrypt("12345678", "13600136000")));
		// A "720"-hour lifetime keeps this new type "2" account valid alongside the older one.
		store.saveAccount("13500135000", "u4", "2", String.valueOf(now - 1000), "720");
		assertEquals(2, store.findValidAccounts(IMSI, "2").size());
	}

	@Test
	public void resultJsonShowsMaskedPhonesAndClearUserIds() throws Exception {
		AccountStorage store = AccountStorage.getInstance(host.app);
		store.saveAccount("13900139000", "u1", "1", "100", "24");
		store.saveAccount("13700137000", "u2", "2", "200", "24");
		JSONObject list = AuthResultJson.buildUserInfo(store.findAccounts(IMSI));
		assertEquals("000", list.getString("resultcode"));
		JSONObject first = list.getJSONArray("userinfo").getJSONObject(0);
		assertEquals("139XXXX9000", first.getString("username"));
		assertEquals("u1", first.getString("userid"));
		assertEquals(0, first.getInt("isnew"));
		assertEquals(1, list.getJSONArray("userinfo").getJSONObject(1).getInt("isnew"));
		// An empty list gives resultcode "900" rather than an empty userinfo array.
		assertEquals("900", AuthResultJson.buildUserInfo(new ArrayList<String>()).getString("resultcode"));
		Map<String, String> map = new java.util.HashMap<String, String>();
		map.put("mobilenumber", "13900139000");
		map.put("userid", "13900139000");
		// buildResultMap masks by key, not by value: the same number is masked under mobilenumber
		// and left clear under userid.
		JSONObject result = AuthResultJson.buildResultMap("000", "ok", map);
		assertEquals("139XXXX9000", result.getString("mobilenumber"));
		assertEquals("13900139000", result.getString("userid"));
		assertEquals(-1, AuthResultJson.errorResult("888", "x").getInt("result"));
	}

	@Test
	public void loginIsRetriedOnBusyUpToTwice() throws Exception {
		server.umc.addSubscriber(IMSI, PHONE);
		final List<String> codes = new ArrayList<String>();
		AuthCallback callback = new AuthCallback() {
			public void onResult(boolean success, String resultCode, String desc, Map<String, String> resultMap) {
				codes.add(resultCode);
			}
		};
		// With busyFor(2) the first attempt and two retries reach a free server, and the result is
		// "000". With busyFor(3) every attempt is refused, and "212" is passed on. Each login is
		// awaited before the next starts, so the order in codes is fixed.
		server.umc.busyFor(2);
		RequestDispatcher.login("1", "000", IMSI, "imei", "app1", "key1", "http://dev.example", callback);
		for (int i = 0; i < 500 && codes.size() < 1; i++) {
			Thread.sleep(10);
		}
		server.umc.busyFor(3);
		RequestDispatcher.login("1", "000", IMSI, "imei", "app1", "key1", "http://dev.example", callback);
		for (int i = 0; i < 500 && codes.size() < 2; i++) {
			Thread.sleep(10);
		}
		assertEquals(Arrays.asList("000", "212"), codes);
	}

	/**
	 * Builds a request whose response body is set directly, so notifyListener hands that text to
	 * the receiver without involving the server.
	 */
	private static SmsCodeRequest answered(String body, app.upload.UploadListener receiver) {
		SmsCodeRequest response = new SmsCodeRequest("13900139000", receiver);
		response.receiverData = body;
		return response;
	}

	@Test
	public void receiversReadSuccessFailureAndMissingFields() {
		final List<String> calls = new ArrayList<String>();
		AuthCallback auth = new AuthCallback() {
			public void onResult(boolean success, String resultCode, String desc, Map<String, String> resultMap) {
				calls.add(success + " " + resultCode + " " + resultMap);
			}
		};
		// A full success body yields true, with a map in which identid appears as userid. A "000"
		// body missing the other fields is reported as a failure with a null map, as is a "104"
		// body.
		answered("{\"resultcode\":\"000\",\"rnd\":\"r\",\"identid\":\"u\",\"mobilenumber\":\"1\",\"expiretime\":\"24\",\"logintime\":\"t\"}",
				new ActiveLoginReceiver(auth)).notifyListener();
		answered("{\"resultcode\":\"000\",\"rnd\":\"r\"}", new ActiveLoginReceiver(auth)).notifyListener();
		answered("{\"resultcode\":\"104\",\"desc\":\"no\"}", new ActiveLoginReceiver(auth)).notifyListener();
		assertTrue(calls.get(0).startsWith("true 000 {"));
		assertTrue(calls.get(0).contains("userid=u"));
		assertEquals(Arrays.asList("false 000 null", "false 104 null"), calls.subList(1, 3));
		// The authorization receiver needs only rnd: it reports success with authlist null. A null
		// body gives the SMS message receiver false and a null code.
		answered("{\"resultcode\":\"000\",\"rnd\":\"r\"}", new GetUserOauthReceiver(new OauthrizeCallback() {
			public void onResult(boolean success, String resultCode, String desc, String rnd, String relaystate,
					String authlist, String appchname, String expandparams) {
				calls.add(success + " " + rnd + " " + authlist);
			}
		})).notifyListener();
		answered(null, new MessageReceiver(new OauthCallback() {
			public void onResult(boolean success, String resultCode, String desc) {
				calls.add(success + " " + resultCode);
			}
		})).notifyListener();
		assertEquals(Arrays.asList("true r null", "false null"), calls.subList(3, 5));
	}

	@Test
	public void freeLoginBySmsCodeThenFromTheCache() throws Exception {
		// The first free login completes only after the SMS round trip. The number comes back
		// masked, and no SMS_RECEIVED receiver is left registered.
		authn.FreeLogin("app1", "key1", listener);
		host.smsRoundTrip(server.umc);
		JSONObject result = awaitResult();
		assertEquals("000", result.getString("resultcode"));
		assertEquals("138XXXX8000", result.getString("mobilenumber"));
		assertFalse(shadowOf(host.app).hasReceiverForIntent(new Intent("android.provider.Telephony.SMS_RECEIVED")));
		// The second call is answered from the stored account, with no SMS round trip, as a
		// userinfo list holding the same userid.
		authn.FreeLogin("app1", "key1", listener);
		JSONObject cached = awaitResult();
		assertEquals(result.getString("userid"), cached.getJSONArray("userinfo").getJSONObject(0).getString("userid"));
	}

	@Test
	public void freeLoginByWapFallsBackToSmsWhenRefused() throws Exception {
		// On cmwap, with the subscriber known, the login completes without SMS.
		host.network(ConnectivityManager.TYPE_MOBILE, "cmwap");
		server.umc.addSubscriber(IMSI, PHONE);
		authn.FreeLogin("app1", "key1", listener);
		assertEquals("000", awaitResult().getString("resultcode"));
		// After the reset, a phone whose IMSI the server does not know completes only through the
		// SMS round trip and is reported as 136XXXX6000.
		Host.resetSingletons();
		host.phone("460007777777777", "867530900000002", "13600136000");
		authn.FreeLogin("app1", "key1", listener);
		host.smsRoundTrip(server.umc);
		JSONObject result = awaitResult();
		assertEquals("000", result.getString("resultcode"));
		assertEquals("136XXXX6000", result.getString("mobilenumber"));
	}

	@Test
	public void freeLoginWithoutNetworkOrSim() throws Exception {
		// With no network the code "888" comes under errorCode rather than resultcode. An absent
		// SIM gives resultcode "805".
		host.network(-1, null);
		authn.FreeLogin("app1", "key1", listener);
		assertEquals("888", awaitResult().getString("errorCode"));
		host.network(ConnectivityManager.TYPE_MOBILE, "cmnet");
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
				.setSimState(TelephonyManager.SIM_STATE_ABSENT);
		authn.FreeLogin("app1", "key1", listener);
		assertEquals("805", awaitResult().getString("resultcode"));
	}

	@Test
	public void activeLoginThroughTheLoginPage() throws Exception {
		// A null app id is refused with "103". An unknown subscriber's page redirects with
		// error=unknown_subscriber, which is reported as "102199".
		authn.activeLogin(null, "key1", listener);
		assertEquals("103", awaitResult().getString("resultcode"));
		host.phone("460005555555555", "867530900000005", "13500135000");
		authn.activeLogin("app1", "key1", listener);
		assertTrue(host.followWebView().endsWith("?error=unknown_subscriber"));
		assertEquals("102199", awaitResult().getString("resultcode"));
		host.phone(IMSI, "867530900000001", PHONE);
		server.umc.addSubscriber(IMSI, PHONE);
		// For the known subscriber the page redirects with an identid and the progress dialog is
		// closed. The number comes back masked, and one valid type "1" account is stored.
		authn.activeLogin("app1", "key1", listener);
		String redirect = host.followWebView();
		assertTrue(redirect.startsWith("http://dev.example?identid="));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		JSONObject result = awaitResult();
		assertEquals("000", result.getString("resultcode"));
		assertEquals("138XXXX8000", result.getString("mobilenumber"));
		assertEquals(1, AccountStorage.getInstance(host.app).findValidAccounts(IMSI, "1").size());
	}

	@Test
	public void loginPageIsCancelledOnceByBackOnly() throws Exception {
		authn.activeLogin("app1", "key1", listener);
		host.startPage();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Volume-down is sent first and must be ignored, then back cancels the page. Exactly one
		// result, "102121", shows the cancel is reported once.
		for (int key : new int[] { KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_BACK }) {
			progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		host.settle();
		assertEquals(1, results.size());
		assertEquals("102121", results.get(0).getString("resultcode"));
	}

	@Test
	public void latestServiceMayHaveNoMetaData() {
		ComponentName sso = new ComponentName("com.cmcc.sso", "com.cmcc.sso.service.SsoService");
		shadowOf(host.app.getPackageManager()).addServiceIfNotPresent(sso);
		shadowOf(host.app.getPackageManager()).addIntentFilterForService(sso, new IntentFilter("com.cmcc.sso.service.SsoService"));
		assertEquals(sso.getClassName(), authn.getLatestService(host.app).serviceInfo.name);
	}

	@Test
	public void authorizationGivesATokenForTheLoggedAccountAndLogOffRemovesIt() throws Exception {
		server.umc.addSubscriber(IMSI, PHONE);
		// A wrong key is refused with "105" and a null redirect with "102". With both valid, the
		// redirect carries a uuid, the dialog is closed, and the result has code "0" and echoes
		// "seq" as clientseq.
		authn.getUserOauthrize("app1", "wrong", "http://dev.example", "", "seq", listener);
		assertEquals("105", awaitResult().getString("resultcode"));
		authn.getUserOauthrize("app1", "key1", null, "", "seq", listener);
		assertEquals("102", awaitResult().getString("resultcode"));
		authn.getUserOauthrize("app1", "key1", "http://dev.example", "", "seq", listener);
		assertTrue(host.followWebView().contains("&uuid="));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		JSONObject token = awaitResult();
		assertEquals("0", token.getString("resultcode"));
		assertEquals("seq", token.getString("clientseq"));

		authn.activeLogin("app1", "key1", listener);
		host.followWebView();
		String userId = awaitResult().getString("userid");
		// Log-off needs a user id: null gives "103". The real id logs off with "000", after which
		// no accounts are logged in ("900"), and repeating the log-off gives "106".
		authn.LogOffOauthrize("app1", null, listener);
		assertEquals("103", awaitResult().getString("resultcode"));
		authn.LogOffOauthrize("app1", userId, listener);
		assertEquals("000", awaitResult().getString("resultcode"));
		assertEquals("900", authn.getLoggedAccounts("app1", "key1").getString("resultcode"));
		authn.LogOffOauthrize("app1", userId, listener);
		assertEquals("106", awaitResult().getString("resultcode"));
	}

	@Test
	public void clientSeqIsSignedBase64() {
		// The Base64 text decodes to ";"-separated fields. Field 1 is the IMSI, and field 3 is the
		// upper-case MD5 of the app id, field 0, the IMSI, the fixed "012345" and the app key,
		// concatenated. The decoded text must contain no newline.
		String seq = new String(Base64.decode(authn.getClientSeqByBase64("app1", "key1"), Base64.DEFAULT));
		String[] parts = seq.split(";");
		assertEquals(IMSI, parts[1]);
		assertEquals(app.crypto.Md5Utils.md5Upper("app1" + parts[0] + IMSI + "012345" + "key1"), parts[3]);
		assertFalse(seq.contains("\n"));
	}
}
