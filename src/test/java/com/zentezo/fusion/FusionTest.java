/*
 * Exercises the SDK facade end to end under Robolectric, against an in-process loopback server
 * that stands in for both the config/analytics gateway and the account service. Every test starts
 * from reset singletons and a fake phone on a mobile data network. Most tests then run the
 * blocking uniformInit helper before driving config updates, user login, the signing proxy, crash
 * upload, analytics and push. Results of asynchronous calls are collected in Host.Result objects
 * and read with await. host.settle is called when work started after a callback must finish before
 * the assertions run.
 */
package com.zentezo.fusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import com.chinaMobile.datau.fusion.CrashHandler;
import com.chinaMobile.datau.fusion.MobileAgent;
import com.zentezo.fusion.aoe.Aoe;
import com.zentezo.fusion.callback.AoeCallback;
import com.zentezo.fusion.domain.sdkconfig.ApiEntity;
import com.zentezo.fusion.http.HttpClient;
import com.zentezo.fusion.proxy.InvokeProxy;
import com.zentezo.fusion.resource.SDKConfigHelper;
import com.zentezo.fusion.user.UsersManager;
import com.zentezo.fusion.utils.AesCipher;
import com.zentezo.fusion.utils.Constant;
import com.zentezo.fusion.utils.Md5Hex;
import com.zentezo.fusion.utils.SharedPrefs;
import com.weldenor.slly.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import loopback.LoopbackServer;
import mail139.umcsdk.core.AccountStorage;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.StreamUtils;

/**
 * Robolectric supplies the Android framework, so the files, preferences and accounts used below
 * all live inside the test process.
 */
@RunWith(RobolectricTestRunner.class)
public class FusionTest {
	/**
	 * The app id and key registered with the loopback server in start. The same pair is passed to
	 * every SDK call, and init is expected to copy the id into Constant.APP_ID.
	 */
	static final String APP_ID = "com.weldenor.slly";
	static final String APP_KEY = "fusion-key";
	private Host host;
	private LoopbackServer server;
	private SDKConfigHelper sdk;
	/**
	 * Text of the bundled SDKConfig.xml asset, kept so tests can write altered copies by string
	 * replacement.
	 */
	private String assetXml;

	/**
	 * Runs before each test. The static fields cleared at the end are the ones tests check after
	 * init, so clearing them keeps a value left by an earlier test from passing a later assertion.
	 */
	@Before
	public void start() throws Exception {
		Host.resetSingletons();
		host = new Host();
		server = LoopbackServer.start();
		server.umc.addApp(APP_ID, APP_KEY);
		// Pairs the fake phone's IMSI with its number, so logins from this device resolve to
		// 13800138000.
		server.umc.addSubscriber("460001234567890", "13800138000");
		// Starts the gateway with no config bytes and no digest; the update test publishes real
		// ones later.
		server.gateway.publishConfig(null, null);
		host.phone("460001234567890", "867530900000001", "13800138000");
		host.network(ConnectivityManager.TYPE_MOBILE, "cmnet");
		assetXml = new String(StreamUtils.readAll(host.app.getAssets().open("SDKConfig.xml")), "UTF-8");
		MobileAgent.sessionId = null;
		AoeCallback.AOETOKEN = "";
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/**
	 * Returns the string the init callback received: "true" on success, "false" when a service
	 * fails to start. The helper is kept in sdk for later calls. The 300 ms sleep and settle let
	 * work that continues after the callback finish before callers assert on it.
	 */
	private String uniformInit() throws Exception {
		sdk = SDKConfigHelper.getInstance(host.app);
		Host.Result init = host.result();
		sdk.UniformInit(APP_ID, APP_KEY, "ch1", init);
		String result = init.await();
		Thread.sleep(300);
		host.settle();
		return result;
	}

	/**
	 * Reads through the SDK's own SharedPrefs wrapper; for a key never written, tests compare
	 * against "".
	 */
	private String prefs(String key) {
		return SharedPrefs.getInstance().getString(host.app, key);
	}

	@Test
	public void uniformInitReadsTheConfigAndStartsEachService() throws Exception {
		assertEquals("true", uniformInit());
		assertEquals(3, sdk.serviceEntities.size());
		assertEquals("10001", ((ApiEntity) sdk.getApiList(APP_ID, APP_KEY, "1").get(0)).getApiCode());
		assertEquals(0, sdk.getApiList(APP_ID, APP_KEY, "3").size());
		// An unknown API code gives null rather than an exception, and the token is expected to be
		// exactly 36 characters.
		assertNull(sdk.getApiInfo(APP_ID, APP_KEY, "1", "99999"));
		assertEquals(36, AoeCallback.AOETOKEN.length());
		assertTrue(MobileAgent.sessionId != null);
		assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
		assertEquals(APP_ID, Constant.APP_ID);
	}

	@Test
	public void initStopsAtTheFirstFailedService() throws Exception {
		// A new_SDKConfig.xml under files/SDKConfig is read in place of the asset, as the "false"
		// result shows. Here its first initFunc is changed from init() to start().
		File dir = new File(host.app.getFilesDir(), "SDKConfig");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, "new_SDKConfig.xml"));
		out.write(assetXml.replaceFirst("<initFunc>init\\(\\)</initFunc>", "<initFunc>start()</initFunc>").getBytes("UTF-8"));
		out.close();
		// The failed start must also stop what follows it: no session id, no AOE token and no
		// apiUpdate stamp are left behind.
		assertEquals("false", uniformInit());
		assertNull(MobileAgent.sessionId);
		assertEquals("", AoeCallback.AOETOKEN);
		assertEquals("", prefs("apiUpdate"));
	}

	@Test
	public void configIsCheckedForUpdatesEveryThreeDays() throws Exception {
		// One day is 86,400,000 ms, inside the three-day window, so the stored stamp must come
		// back unchanged.
		long oneDayAgo = System.currentTimeMillis() - 24 * 3600 * 1000L;
		SharedPrefs.getInstance().putValue(host.app, "apiUpdate", oneDayAgo);
		uniformInit();
		Thread.sleep(300);
		assertEquals(String.valueOf(oneDayAgo), prefs("apiUpdate"));
		// Singletons are reset so the second init builds a fresh helper that rereads the stamp.
		Host.resetSingletons();
		// Four days is 345,600,000 ms, past the window, so a background check writes a newer
		// stamp. The loop polls every 10 ms, for up to 3 s, until the value changes.
		long fourDaysAgo = System.currentTimeMillis() - 4 * 24 * 3600 * 1000L;
		SharedPrefs.getInstance().putValue(host.app, "apiUpdate", fourDaysAgo);
		uniformInit();
		for (int i = 0; i < 300 && prefs("apiUpdate").equals(String.valueOf(fourDaysAgo)); i++) {
			Thread.sleep(10);
		}
		assertTrue(Long.parseLong(prefs("apiUpdate")) > fourDaysAgo);
	}

	@Test
	public void downloadedConfigReplacesTheOldOnlyWhenItsMd5Matches() throws Exception {
		uniformInit();
		// The altered config differs from the asset only in its first API code, so the callback
		// text shows which file is active.
		byte[] newer = assetXml.replace("<apiCode>10001</apiCode>", "<apiCode>10002</apiCode>").getBytes("UTF-8");
		// With a digest of other bytes the download is refused: the callback still lists 10001 and
		// no new_SDKConfig.xml is written.
		server.gateway.publishConfig(newer, Md5Hex.md5Hex("something else"));
		Host.Result refused = host.result();
		sdk.getApiByAsync(APP_ID, APP_KEY, refused);
		assertTrue(refused.await().contains("apiCode=10001"));
		assertFalse(new File(host.app.getFilesDir(), "SDKConfig/new_SDKConfig.xml").exists());
		// With the true MD5 the file is replaced, the digest is saved as currMD5, and code 10002
		// becomes queryable.
		server.gateway.publishConfig(newer, Md5Hex.md5Hex(newer));
		Host.Result updated = host.result();
		sdk.getApiByAsync(APP_ID, APP_KEY, updated);
		assertTrue(updated.await().contains("apiCode=10002"));
		assertEquals(Md5Hex.md5Hex(newer), prefs("currMD5"));
		assertEquals("10002", sdk.getApiInfo(APP_ID, APP_KEY, "1", "10002").getApiCode());
	}

	@Test
	public void eachRequestIsAnsweredOnItsOwnCallback() throws Exception {
		// Init and the config query are started back to back without waiting, so both are pending
		// at once, and each Result must receive its own answer.
		sdk = SDKConfigHelper.getInstance(host.app);
		Host.Result init = host.result();
		Host.Result config = host.result();
		sdk.UniformInit(APP_ID, APP_KEY, "ch1", init);
		sdk.getApiByAsync(APP_ID, APP_KEY, config);
		assertEquals("true", init.await());
		assertTrue(config.await().contains("apiCode=10001"));
		Thread.sleep(300);
		host.settle();
		// made on a thread without a looper, as a game's loading thread would
		final UsersManager[] made = new UsersManager[1];
		// The thread is joined for at most 2 s. If the constructor throws or has not returned by
		// then, made[0] stays null.
		Thread maker = new Thread(new Runnable() {
			public void run() {
				made[0] = new UsersManager(host.app);
			}
		});
		maker.start();
		maker.join(2000);
		assertNotNull(made[0]);
		Host.Result list = host.result();
		Host.Result info = host.result();
		made[0].getUserList(APP_ID, APP_KEY, list);
		made[0].getUserInfo(APP_ID, APP_KEY, "nobody", info);
		// The list and info requests are also issued together. "nobody" is an unknown user, so
		// only a resultCode is checked for it.
		assertTrue(new JSONObject(list.await()).has("userinfo"));
		assertTrue(new JSONObject(info.await()).has("resultCode"));
	}

	@Test
	public void formPostSendsItsValuesAsUtf8() throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		// The two CJK characters take three UTF-8 bytes each, giving the six percent-escapes E6 B8
		// B8 and E6 88 8F expected in the body.
		form.put("name", "游戏");
		HttpClient.sendPost("http://sdk.example:8080/analytics/upload.service", null, form);
		// The gateway keeps uploads in arrival order, so this post is the last entry.
		java.util.List<String> uploads = server.gateway.uploads();
		assertEquals("name=%E6%B8%B8%E6%88%8F", uploads.get(uploads.size() - 1));
	}

	@Test
	public void invokeProxySignsItsRequests() throws Exception {
		uniformInit();
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("x-open-action", "score");
		headers.put("x-open-appid", APP_ID);
		InvokeProxy proxy = new InvokeProxy(host.app);
		JSONObject post = new JSONObject(proxy.invokeProxy(new HashMap<String, String>(headers), new ByteArrayEntity("s=1".getBytes())));
		assertEquals("0", post.getString("resultCode"));
		assertEquals("s=1", post.getString("body"));
		JSONObject get = new JSONObject(proxy.invokeProxy(new HashMap<String, String>(headers), null));
		assertEquals("GET", get.getString("method"));
		// Changing the static key after init makes the request no longer match the app's
		// registered key, and the server answers "402".
		Constant.APP_KEY = "not the app's key";
		assertEquals("402", new JSONObject(proxy.invokeProxy(headers, null)).getString("resultCode"));
	}

	@Test
	public void usersLogInListAndLogOut() throws Exception {
		uniformInit();
		UsersManager users = new UsersManager(host.app);
		Host.Result free = host.result();
		users.initAvoidLand(APP_ID, APP_KEY, free);
		host.smsRoundTrip(server.umc);
		assertEquals("000", new JSONObject(free.await()).getString("resultcode"));
		Host.Result active = host.result();
		users.initiativeLogin(APP_ID, APP_KEY, active);
		host.followWebView();
		String userId = new JSONObject(active.await()).getString("userid");
		Host.Result list = host.result();
		users.getUserList(APP_ID, APP_KEY, list);
		// The user id from the active login must be the first entry in the list.
		assertEquals(userId, new JSONObject(list.await()).getJSONArray("userinfo").getJSONObject(0).getString("userid"));
		Host.Result logout = host.result();
		users.LogoutOAuthrize(APP_ID, APP_KEY, logout);
		assertEquals("000", new JSONObject(logout.await()).getString("resultcode"));
		// The blocking overloads return their JSON directly. After logout the list answers "900",
		// and a second logout answers "103".
		assertEquals("900", new JSONObject(users.getUserList(APP_ID, APP_KEY)).getString("resultcode"));
		assertEquals("103", new JSONObject(users.logoutOAuthrize(APP_ID, APP_KEY)).getString("resultcode"));
	}

	@Test
	public void blockingLogoutAnswersNoCallback() throws Exception {
		uniformInit();
		// On the cmwap APN the free login completes without any SMS round trip.
		host.network(ConnectivityManager.TYPE_MOBILE, "cmwap");
		UsersManager users = new UsersManager(host.app);
		Host.Result login = host.result();
		users.initAvoidLand(APP_ID, APP_KEY, login);
		String own = login.await();
		// The blocking logout returns its own JSON. After settle the earlier Result must still
		// hold its first value, so the logout did not call that callback again.
		assertEquals("000", new JSONObject(users.logoutOAuthrize(APP_ID, APP_KEY)).getString("resultcode"));
		host.settle();
		assertEquals(own, login.value);
		Host.Result next = host.result();
		// A new free login after logout still succeeds and reports a mobile number.
		users.initAvoidLand(APP_ID, APP_KEY, next);
		assertTrue(new JSONObject(next.await()).has("mobilenumber"));
	}

	@Test
	public void authorizationKeepsTheTokenEncryptedAndHandsBackNone() throws Exception {
		uniformInit();
		UsersManager users = new UsersManager(host.app);
		Host.Result oauth = host.result();
		users.userOAuthrize(APP_ID, APP_KEY, oauth);
		host.followWebView();
		JSONObject result = new JSONObject(oauth.await());
		assertFalse(result.has("accesstoken"));
		String uuid = result.getString("uuid");
		String token = AesCipher.decryptAes(AesCipher.makeSdkKey(APP_ID), prefs("accessToken"));
		assertTrue(token.matches("[0-9a-f]{32}"));
		Host.Result info = host.result();
		// The uuid from the result unlocks the subscriber's full number, while an unknown uuid
		// gets "403".
		users.getUserInfo(APP_ID, APP_KEY, uuid, info);
		assertEquals("13800138000", new JSONObject(info.await()).getString("mobilenumber"));
		Host.Result other = host.result();
		users.getUserInfo(APP_ID, APP_KEY, "someone-else", other);
		assertEquals("403", new JSONObject(other.await()).getString("resultCode"));
	}

	@Test
	public void crashIsUploadedAsOneRecord() throws Exception {
		uniformInit();
		// Uploads are counted before the crash, so the crash record is read by index rather than
		// assumed to be last.
		int before = server.gateway.uploads().size();
		// The exception reaches the default handler installed by init, which uploads it. The
		// handler runs on the dying thread, so join returns only after the upload call finishes.
		Thread crashing = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("boom|1");
			}
		});
		crashing.start();
		crashing.join();
		JSONObject upload = new JSONObject(server.gateway.uploads().get(before));
		assertEquals(MobileAgent.sessionId, upload.getString("sid"));
		String record = upload.getString("logJsonAry");
		assertTrue(record.endsWith("\n"));
		// The record is one newline-terminated line of four fields separated by "|". The "|"
		// inside "boom|1" is not kept as a separator: it appears as the space in "boom 1", so the
		// count stays four.
		String[] parts = record.trim().split("\\|");
		assertEquals(4, parts.length);
		assertTrue(URLDecoder.decode(parts[0], "UTF-8").startsWith("java.lang.IllegalStateException: boom 1"));
		// Field two is URL-encoded device data: nine values joined by "@@". The -1 limit keeps
		// trailing empty values so the count is exact. Value 7 has the shape 480*800, and value 8
		// is the app key.
		String[] device = URLDecoder.decode(parts[1], "UTF-8").split("@@", -1);
		assertEquals(9, device.length);
		assertTrue(device[7].matches("\\d+\\*\\d+"));
		assertEquals(APP_KEY, device[8]);
		assertEquals("0", parts[2]);
	}

	@Test
	public void analyticsStoresTheFirstLoggedUserId() throws Exception {
		// Two accounts are saved before init. Analytics must store the first saved user id under
		// MOBILE_UUID in the "MobileAgent" preferences; the loop polls for up to 3 s.
		AccountStorage store = AccountStorage.getInstance(host.app);
		store.saveAccount("13900139000", "first-user", "1", "1", "24");
		store.saveAccount("13700137000", "second-user", "1", "1", "24");
		uniformInit();
		Context context = host.app;
		String stored = "";
		for (int i = 0; i < 300 && stored.isEmpty(); i++) {
			Thread.sleep(10);
			stored = context.getSharedPreferences("MobileAgent", Context.MODE_PRIVATE).getString("MOBILE_UUID", "");
		}
		assertEquals("first-user", stored);
	}

	@Test
	public void aoeReportsAndPostsThroughThePushClient() throws Exception {
		uniformInit();
		Aoe aoe = Aoe.getInstance(host.app);
		// The exit report must reach the push client as an intent whose "key" extra is "02". The
		// posted single byte is acknowledged in the last onPostData log line.
		aoe.dataReport(Aoe.APPTYPE_EXIT, null);
		aoe.postData("x".getBytes());
		host.settle();
		assertEquals("02", host.push.getReceived().get(0).getStringExtra("key"));
		java.util.List<org.robolectric.shadows.ShadowLog.LogItem> logs = org.robolectric.shadows.ShadowLog.getLogsForTag("AoeDemo3");
		assertEquals("onPostData result-->0 data=received 1 bytes", logs.get(logs.size() - 1).msg);
	}

	@Test
	public void recycleLogsOutAndForgetsThePushSettings() throws Exception {
		uniformInit();
		// Two accounts and the "aoi_init" push setting exist before recycle.
		host.addUmcAccount("13633334444", "p", "k", Long.MAX_VALUE);
		host.addUmcAccount("13677778888", "p", "k", Long.MAX_VALUE);
		assertTrue(host.app.getSharedPreferences("aoi_push_setting", Context.MODE_PRIVATE).contains("aoi_init"));
		Host.Result recycle = host.result();
		sdk.UniformRecycle(APP_ID, APP_KEY, recycle);
		// Recycle logs out one account, leaving 13633334444, removes the push setting and leaves
		// dataEntity set.
		assertEquals("true", recycle.await());
		assertEquals("13633334444", mail139.umcsdk.UMCSDK.getInstance().getAccounts(host.app)[0].name);
		assertEquals(1, mail139.umcsdk.UMCSDK.getInstance().getAccountNumber(host.app));
		assertFalse(host.app.getSharedPreferences("aoi_push_setting", Context.MODE_PRIVATE).contains("aoi_init"));
		assertNotEquals(null, sdk.dataEntity);
	}
}
