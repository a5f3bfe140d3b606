/*
 * Robolectric tests of AoiSDK against the AoeService that Host installs and binds. Each test gets
 * a fresh Host, SDK and Recorder, calls init and settles, then drives pushes or broadcasts and
 * settles again. Results are checked through the recorded callback strings, the version table, the
 * push service's received intents and ShadowLog. Every asynchronous step needs a settle before its
 * assertions, or nothing has run yet.
 */
package com.cmcc.aoe.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.cmcc.aoe.business.BusinessUtil;
import com.cmcc.aoe.data.AoeVersion;
import com.cmcc.aoe.data.AoeVersionTable;
import com.cmcc.aoe.data.ApkRecord;
import com.cmcc.aoe.receipt.PushReceipt;
import com.weldenor.slly.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AoiSDKTest {
	/**
	 * The app's own package name; init with any other id registers nothing, as the first test
	 * shows.
	 */
	static final String APP_ID = "com.weldenor.slly";

	/**
	 * Records each callback as "kind code payload" text, so a whole sequence can be compared
	 * through the list's toString, for example "[init -1 null]". Data bytes are decoded with the
	 * platform default charset.
	 */
	static class Recorder extends AoiCallback {
		final List<String> calls = new ArrayList<String>();

		public void setContext(Context context) {
		}

		public void onInit(int code, String token) {
			calls.add("init " + code + " " + token);
		}

		public void onUnregister(int code) {
			calls.add("unregister " + code);
		}

		public void onPostData(int code, byte[] data) {
			calls.add("post " + code + " " + new String(data));
		}

		public void onNotifyData(int code, byte[] data) {
			calls.add("notify " + code + " " + new String(data));
		}
	}

	private Host host;
	private AoiSDK sdk;
	private Recorder callback;

	@Before
	public void start() {
		host = new Host();
		sdk = new AoiSDK();
		callback = new Recorder();
	}

	/**
	 * Registration finishes through queued messages and started services, so without the settle
	 * the callback list would still be empty.
	 */
	private void init(String appId) {
		sdk.init(host.app, appId, callback);
		host.settle();
	}

	@Test
	public void initRegistersOnlyForTheDeclaredAppIdAndOnlyOnce() {
		init("another.app");
		assertTrue(callback.calls.isEmpty());
		assertTrue(AoeVersionTable.getInstance(host.app).getAll().isEmpty());
		// The SDK is destroyed so that the same instance can be initialized again with the right
		// id.
		sdk.destroy();
		init(APP_ID);
		assertEquals(1, callback.calls.size());
		// Exactly one init with code 0 and a 36-character token made of lowercase hex digits and
		// dashes.
		assertTrue(callback.calls.get(0).matches("init 0 [0-9a-f-]{36}"));
		Recorder second = new Recorder();
		// A second init on an SDK that is already registered must give the new recorder no
		// callback at all.
		sdk.init(host.app, APP_ID, second);
		host.settle();
		assertTrue(second.calls.isEmpty());
	}

	@Test
	public void refusedRegistrationGivesMinusOne() {
		// With registrations refused, the callback gets code -1 and a null token.
		host.push.refuseRegistrations(503);
		init(APP_ID);
		assertEquals("[init -1 null]", callback.calls.toString());
	}

	@Test
	public void rebindAddsANewVersionOnceAndUnbindDropsTheService() {
		init(APP_ID);
		Intent restart = new Intent("com.cmcc.aoe.service.ServiceRestartDone");
		restart.putExtra("rebind_aoe_version", new AoeVersion(2, BusinessUtil.AOE_PACKAGE, BusinessUtil.AOE_SERVICE));
		host.app.sendBroadcast(restart);
		host.settle();
		// The same restart broadcast is sent twice, yet the table ends with two entries in all and
		// version 2 is found once; adding the record for version 2 again returns false.
		host.app.sendBroadcast(restart);
		host.settle();
		assertEquals(2, AoeVersionTable.getInstance(host.app).getAll().size());
		assertEquals(2, AoeVersionTable.getInstance(host.app).find(2).getVersionId());
		assertEquals(false, BusinessUtil.getInstance(host.app).addApkRecord(new ApkRecord(2, BusinessUtil.AOE_PACKAGE)));
		assertEquals(3, callback.calls.size());
		host.app.sendBroadcast(new Intent("com.cmcc.aoe.service.ServiceUnbind"));
		host.settle();
		// The unbind broadcast must clear the SDK's service field.
		assertNull(sdk.service);
	}

	@Test
	public void notifyGoesToTheCallbackOfItsTaskIdWithReceiptsButForVerifyAndPartner() {
		init(APP_ID);
		// Arguments are app id, task id, push type and text. Task ids null or equal to the app id
		// reach the recorder; "other" does not, and is only logged under the "notify" tag.
		host.push.push(APP_ID, null, 1, "plain");
		host.push.push(APP_ID, APP_ID, 1, "own task");
		host.push.push(APP_ID, "other", 1, "other task");
		host.push.push(APP_ID, null, PushReceipt.PUSH_TYPE_VERIFY, "verify");
		host.push.push(APP_ID, null, PushReceipt.PUSH_TYPE_PARTNER, "partner");
		host.settle();
		// subList starts at 1 to skip the init call.
		assertEquals("[notify 0 plain, notify 0 own task, notify 0 verify, notify 0 partner]",
				callback.calls.subList(1, callback.calls.size()).toString());
		List<ShadowLog.LogItem> second = ShadowLog.getLogsForTag("notify");
		assertEquals("onNotifyData result-->0 data=other task", second.get(second.size() - 1).msg);
		List<String> receipts = new ArrayList<String>();
		for (Intent received : host.push.getReceived()) {
			receipts.add(received.getStringExtra("msgId") + " " + received.getStringExtra("taskId"));
		}
		// Receipts are numbered msg1 to msg3 in push order; the verify and partner pushes add
		// none.
		assertEquals("[msg1 null, msg2 " + APP_ID + ", msg3 other]", receipts.toString());
	}

	@Test
	public void postDataGetsTheServiceReply() {
		init(APP_ID);
		sdk.postData("score=10".getBytes());
		host.settle();
		// The service's reply counts the posted bytes: "score=10" is 8.
		assertEquals("post 0 received 8 bytes", callback.calls.get(1));
	}

	@Test
	public void reportsAreBroadcastWithTheirKeys() {
		init(APP_ID);
		sdk.dataReport(AoiSDK.APPTYPE_LAUNCH, null);
		sdk.dataReport(AoiSDK.APPTYPE_EXIT, null);
		sdk.dataReport(AoiSDK.APPTYPE_DATA_COST, "1024");
		// Type "99" sends nothing. The launch, exit and data-cost reports are broadcast with keys
		// 06, 02 and 03 in that order, followed by reportData's "report" broadcast, which has no
		// appId.
		sdk.dataReport("99", "ignored");
		sdk.reportData(host.app);
		host.settle();
		List<String> keys = new ArrayList<String>();
		for (Intent received : host.push.getReceived()) {
			keys.add(received.getStringExtra("key") + " " + received.getStringExtra("appId"));
		}
		assertEquals("[06 " + APP_ID + ", 02 " + APP_ID + ", 03 " + APP_ID + ", report null]", keys.toString());
		// The first report's value must be exactly fourteen digits.
		assertTrue(host.push.getReceived().get(0).getStringExtra("value").matches("\\d{14}"));
	}

	@Test
	public void unregisterIsReported() {
		init(APP_ID);
		// An unregister done on the service side must reach the callback as onUnregister(0).
		host.push.unregister(APP_ID);
		host.settle();
		assertEquals("unregister 0", callback.calls.get(1));
	}
}
