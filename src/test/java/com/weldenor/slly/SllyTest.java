package com.weldenor.slly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import cn.egame.terminal.paysdk.EgamePay;
import com.unicom.dcLoader.Utils;
import mm.purchasesdk.Purchase;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SllyTest {
	private Host host;
	private ActivityController<slly> controller;

	@Before
	public void launch() {
		host = new Host();
		Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		// The launcher activity must be slly.
		assertEquals(slly.class.getName(), launch.getComponent().getClassName());
		controller = Robolectric.buildActivity(slly.class, launch).setup();
		host.settle();
	}

	/**
	 * Runs after every test, so each starts from the unpaid answers.
	 */
	@After
	public void answerUnpaid() {
		EgamePay.answerPaidForTest(false);
		Purchase.getInstance().answerForTest(Purchase.BILL_NOT_PAID);
		Utils.getInstances().answerForTest(Utils.FLAG_NOT_PAID);
	}

	/**
	 * Null when nothing was logged under the tag.
	 */
	static String lastLog(String tag) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
	}

	@Test
	public void startShowsTheGameViewAndRegistersThePush() {
		assertTrue(controller.get().findViewById(android.R.id.content) != null);
		assertTrue(((android.view.ViewGroup) controller.get().findViewById(android.R.id.content))
				.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		// The push registration made at start logs onInit with code 0.
		assertTrue(lastLog("notify").startsWith("onInit result-->0 token="));
		assertEquals("Init finish, status code = 100", ShadowLog.getLogsForTag("yidongmm").get(0).msg);
	}

	@Test
	public void woPaymentReportsToNative() throws Exception {
		host.payWO("001");
		// Under the default unpaid answer, native gets result 0 with the charge point passed in.
		assertEquals("rechargeResultWO(0, 支付失败, 001)", lastLog("native"));
	}

	@Test
	public void woFlagsNineAndFifteenAloneArePaid() throws Exception {
		// Parallel arrays: answering flags[i] must give results[i]; only 9 and 15 pay.
		int[] flags = { 9, 15, 2, 3, 6, 7 };
		int[] results = { 1, 1, 0, 0, 0, 0 };
		for (int i = 0; i < flags.length; i++) {
			Utils.getInstances().answerForTest(flags[i]);
			host.payWO("p" + flags[i]);
			assertTrue(lastLog("native"), lastLog("native").startsWith("rechargeResultWO(" + results[i] + ","));
		}
	}

	@Test
	public void mmOrderReportsToNative() {
		// The default answer BILL_NOT_PAID reports 0 with error 401 and an empty order id.
		slly.rechargeResultYidongMM("30000");
		host.settle();
		assertEquals("rechargeResultYidongMM(0, 订购失败,错误号:401, )", lastLog("native"));
		assertEquals("订购结果：未付费", lastLog("yidongmm"));
	}

	@Test
	public void mmSuccessCodesPayAndListTheOrderFields() {
		// Each of the codes 102, 104 and 1001 must pay. The order and trade ids are derived from
		// the paycode: 30000 gives order-30000 and trade-30000.
		for (int code : new int[] { 102, 104, 1001 }) {
			Purchase.getInstance().answerForTest(code);
			slly.rechargeResultYidongMM("30000");
			host.settle();
			assertEquals("rechargeResultYidongMM(1, 订购成功, order-30000)", lastLog("native"));
			assertEquals("订购结果：订购成功,OrderID ： order-30000,Paycode:30000,tradeID:trade-30000",
					lastLog("yidongmm"));
		}
	}

	@Test
	public void egamePaymentReportsFailureThenSuccess() {
		// The unpaid default reports 0 with -100; after answerPaidForTest(true) the same call
		// reports 1.
		slly.recharge_aiyouxiBuySpendPoint("alias1");
		host.settle();
		assertEquals("rechargeResultAiyouxi(0, 支付失败:-100, )", lastLog("native"));
		EgamePay.answerPaidForTest(true);
		slly.recharge_aiyouxiBuySpendPoint("alias1");
		host.settle();
		assertEquals("rechargeResultAiyouxi(1, 支付成功, )", lastLog("native"));
	}

	/**
	 * Fails unless the back key leaves a dialog showing.
	 */
	private AlertDialog pressBack() {
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.settle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void backAsksAndHandsTheChoiceToNative() {
		// The negative button hands GameExit(0) to native and shows a toast. The second back must
		// bring up a dialog again, whose positive button gives GameExit(1).
		pressBack().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.settle();
		assertEquals("GameExit(0)", lastLog("native"));
		assertEquals("取消退出", ShadowToast.getTextOfLatestToast());
		pressBack().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals("GameExit(1)", lastLog("native"));
	}

	@Test
	public void pauseAndResumeAreReported() {
		// Logged synchronously with the activity's class name, so no settle is needed.
		controller.pause();
		assertEquals("onPause com.weldenor.slly.slly", lastLog("EgameAgent"));
		controller.resume();
		assertEquals("onResume com.weldenor.slly.slly", lastLog("EgameAgent"));
	}

	@Test
	public void pushMessageIsShownAndDestroyUnbinds() {
		// push returns true for this message, and the app shows its text in a toast.
		assertTrue(host.push.push("com.weldenor.slly", null, 1, "hello"));
		host.settle();
		assertEquals("notify notify:hello", ShadowToast.getTextOfLatestToast());
		// Destroying the activity must unbind and leave no bound service connection.
		controller.pause().stop().destroy();
		assertEquals("unBind older version AoeService", lastLog("AoiSDK"));
		assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void bootStartsBindAoeServiceWhichBringsThePushBack() {
		// The activity is destroyed and the log cleared first, so the first notify line comes from
		// the boot receiver and the rebind is its doing.
		controller.pause().stop().destroy();
		ShadowLog.clear();
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.settle();
		assertEquals("on Receiver start BindAoeService", ShadowLog.getLogsForTag("notify").get(0).msg);
		assertNotNull(lastLog("notify"));
		assertTrue(lastLog("notify").startsWith("onInit result-->0 token="));
		assertFalse(shadowOf(host.app).getBoundServiceConnections().isEmpty());
	}
}
