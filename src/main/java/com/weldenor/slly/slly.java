/*
 * Runs a cocos2d-x game activity that sets up several payment SDKs and carries payment and exit
 * requests from native code to them. Static entry points post messages to rechargeHandler, which
 * switches on msg.what to start a Utils pay, an MM order, an EgamePay purchase or the exit dialog.
 * Each payment result goes back to native code through a rechargeResult method, with 1 for success
 * and 0 otherwise. init creates mNotify, which onCreate and onDestroy then use.
 */
package com.weldenor.slly;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;
import cn.egame.terminal.sdk.log.EgameAgent;
import cn.play.dserv.CheckTool;
import cn.play.dserv.ExitCallBack;

import com.weldenor.notify.ThreeNotify;
import com.unicom.dcLoader.Utils;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * Native code asks for payments through static methods. These post to rechargeHandler, so the SDK calls
 * run on the thread that created the activity.
 */
public class slly extends DataCollect {
	private ThreeNotify mNotify;
	private static final String HOCKEYAPP_ID = "YOUR_HOCKEYAPP_ID";
	/**
	 * Public so rechargeHelper can tag its messages with the same code that rechargeHandler
	 * checks.
	 */
	public static final int PAY_WO = 1;
	
	/**
	 * Message codes for rechargeHandler. Each must stay distinct from PAY_WO and from the others
	 * so the switch picks the right branch.
	 */
	static final int YIDONGMM_RECHARGE = 2;
	static final int AIYOUXI_RECHARGE = 3;
	static final int REQUIRE_GAME_EXIT = 4;
	
	
	
	static {
		// Loaded when the class is first used, before any of its native methods can be called.
		System.loadLibrary("sfunityoffline");
		System.loadLibrary("cocos2dcpp");
		
	}
	@Override
	public void init() {
		super.init();
		
		EgamePay.init(this);
		YidongMMHelper.initYidongMM(this);
		// onCreate calls mNotify.create, so this must have run before onCreate reaches that call.
		mNotify = ThreeNotify.create(getAppMetaValue("appid_with_aoe"));
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Utils.getInstances().initSDK(this, 1);
		// rechargeHandler is set by a field initializer, so it is already non-null when handed over here.
		rechargeHelper.init(rechargeHandler);
		mNotify.create(this);
	}

	public void recharge_yidongmm(String spentPoint) {
		Log.d("recharge_yidongmm", "->" + spentPoint);
		// Runs on the handler's thread when reached through YIDONGMM_RECHARGE. The result reaches
		// native code through YidongMMHelper's listener.
		YidongMMHelper.yidongMMOnorder(spentPoint);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mNotify.destroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		EgameAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		EgameAgent.onResume(this);
	}
	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// The arguments are red 5, green 6, blue 5 bits (RGB565), alpha 0, a 16-bit depth buffer
		// and an 8-bit stencil buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return glSurfaceView;
	}

	@Override
	 public void exitGame()
	 {
	  // Either answer ends in GameExit, with 1 when the player confirms and 0 when they cancel.
	  CheckTool.exit(this, new ExitCallBack()
	  {
	   public void exit() { //exit 退出游戏回调
	    GameExit(1);
	   }
	   public void cancel() {//cancel 取消退出游戏
	    Toast.makeText(slly.this, "取消退出", Toast.LENGTH_SHORT).show();
	    GameExit(0);
	   }
	  });
	 
	 
	 
	 }
	
	public void recharge_aixyouxi(String spentPoint) {
		Map<String, String> payParams = new HashMap<String, String>();
		payParams.put("toolsAlias", spentPoint);
		// All three outcomes report to native code with an empty order id, and a failure message
		// carries the SDK error code.
		EgamePay.pay(this, payParams, new EgamePayListener() {
			public void paySuccess(Map<String, String> params) {
				Log.d("cocos2d", "道具" + params.get("toolsAlias") + "支付成功");
				rechargeResultAiyouxi(1, "支付成功", "");
			}

			public void payFailed(Map<String, String> params, int errorInt) {
				Log.d("cocos2d", "道具" + params.get("toolsAlias") + "支付失败：错误代码：" + errorInt);
				rechargeResultAiyouxi(0, "支付失败:"+errorInt, "");
			}

			public void payCancel(Map<String, String> params) {
				Log.d("cocos2d", "道具" + params.get("toolsAlias") + "支付已取消");
				rechargeResultAiyouxi(0, "支付已取消", "");
			}
		});
	}
	private  Handler rechargeHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PAY_WO:
				Log.e("chargePointId:", msg.getData().getString("chargePointId"));
				// The charge point id comes from the Bundle that rechargeHelper filled under the
				// same key.
				Utils.getInstances().pay(slly.this, msg.getData().getString("chargePointId"), new Utils.UnipayPayResultListener() {

					@Override
					public void PayResult(String paycode, int flag, String desc)
					{
						// Flags 9 and 15 count as success, while 2, 3, 6 and any other flag leave
						// result at 0. For flag 9 the later chain matches nothing, so result stays
						// 1.
						int result = 0;
						if (flag == 9)
						{
							result = 1;

						}
						if (flag == 15)
						{
							result = 1;
							
						} else if (flag == 2)
						{
							result = 0;

						} else if (flag == 3)
						{
							result = 0;

						} else if (flag == 6)
						{
							result = 0;
							
						} 
						Log.e("PayResult:","PAY_WO");
						// The pay code is passed in the order id slot.
						rechargeResultWO(result, desc, paycode);

					}
				});

				break;
			case YIDONGMM_RECHARGE:
				// obj was set to the charge point String by rechargeResultYidongMM.
				String rechargePoint = (String) msg.obj;
				recharge_yidongmm(rechargePoint);
				break;
			case AIYOUXI_RECHARGE:
				String rechargePoint2 = (String) msg.obj;
				recharge_aixyouxi(rechargePoint2);
				break;
				
				
			case REQUIRE_GAME_EXIT:
				// Shows the exit dialog from the handler's thread.
				slly.this.exitGame();
				break;
			default:
				break;
			}

		}

	};
	
	private Handler getRechargeHandler()
	{
		return rechargeHandler;
	}
	
	/**
	 * Posts to rechargeHandler instead of paying directly. Any exception, such as a context that is not a
	 * slly, is only logged and the request is dropped.
	 */
	static void recharge_aiyouxiBuySpendPoint(String chargePoint)
	{
		Log.d("cocos2d", "jni java aiyouxi + :" + chargePoint);

		try {
			slly main = (slly) Cocos2dxActivity.getContext();
			Handler mHandler = main.getRechargeHandler();
			Message msg = new Message();
			msg.what = slly.AIYOUXI_RECHARGE;
			msg.obj = chargePoint;
			mHandler.sendMessage(msg);

		} catch (Exception e) {
			Log.e("cocos2d", "exception" + e.getMessage());
		}
		Log.d("cocos2d", "jni java aiyouxi -");

	}


	/**
	 * This starts an MM order by posting YIDONGMM_RECHARGE, and does not report a result.
	 */
	static void rechargeResultYidongMM(String chargePoint)
	{
		Log.d("cocos2d", "jni java YidongMM + :" + chargePoint);

		try {
			// As in the aiyouxi entry point, a null or non-slly context is caught and logged, and
			// the order is dropped.
			slly main = (slly) Cocos2dxActivity.getContext();
			Handler mHandler = main.getRechargeHandler();
			Message msg = new Message();
			msg.what = slly.YIDONGMM_RECHARGE;
			msg.obj = chargePoint;
			mHandler.sendMessage(msg);

		} catch (Exception e) {
			Log.e("cocos2d", "exception" + e.getMessage());
		}
		Log.d("cocos2d", "jni java YidongMM -");

	}



	/**
	 * Native result callbacks take 1 for success or 0 for failure or cancel, a message, and an
	 * order id or pay code.
	 */
	private native void rechargeResultAiyouxi(int result, String message,
			String orderId);
	private native void rechargeResultWO(int result, String message,
			String orderId);
	private native void rechargeResultLenovo(int result, String message,
			String orderId);
	private native void rechargeResultUPay(int result, String message,
			String orderId);

	
	/**
	 * Native crash method These methods cause this app to crash.
	 */
	private native void nativeCrash();

	/**
	 * Native JNI breakpad setup method
	 */
	private native void setUpBreakpad(String path);
	
}
