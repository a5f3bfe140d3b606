/*
 * Connects an app to a push service in another package through Messenger IPC and sends report
 * broadcasts. init registers RebindReceiver, binds the service named by the first row of the
 * version table, and may load a second callback by reflection. AoiServiceConnection then stores
 * the service messenger and registers, after which postData can send. Replies flow back through
 * replyMessenger to AoiMessageHandler. destroy undoes the receiver registration and the binding,
 * and a non-null callback marks that init has already run.
 */
package com.cmcc.aoe.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.cmcc.aoe.business.BusinessUtil;
import com.cmcc.aoe.data.AoeVersion;
import com.cmcc.aoe.data.AoeVersionTable;
import com.cmcc.aoe.ds.AoiPushSetting;
import com.cmcc.aoe.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AoiSDK {
	Context context;
	AoiCallback callback;
	AoiSecondCallback secondCallback;
	private RebindReceiver receiver = new RebindReceiver(this);
	String appId;
	Messenger service = null;
	/**
	 * The handler is built with the no-argument Handler constructor, so the thread that constructs
	 * AoiSDK must have a Looper, and replies are handled on that thread.
	 */
	Messenger replyMessenger = new Messenger(new AoiMessageHandler(this));
	ServiceConnection serviceConnection = new AoiServiceConnection(this);
	
	//开始上报
	public static final String APPTYPE_LAUNCH = "01";
	//停止上报
	public static final String APPTYPE_EXIT = "02";
	//流量点
	public static final String APPTYPE_DATA_COST = "03";
	
	/**
	 * Shared by all dataReport calls; it yields 14-digit timestamps running from year down to
	 * second.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	public void init(Context context, String appId, AoiCallback callback){
		//未初始化过，且appId和上传包名一致时才初始化
		if((this.callback != null) || (!appId.equals(BusinessUtil.getUploadPackageName(context)))){
			return;
		}
		
		//标记AoiSDK已经init了
		AoiPushSetting.updateAoiInit(1, context);
		
		this.callback = callback;
		this.context = context;
		this.appId = appId;
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.cmcc.aoe.service.ServiceRestartDone");
		filter.addAction("com.cmcc.aoe.service.ServiceUnbind");
		// Registered here and unregistered in destroy, which relies on context being set only by a
		// completed init.
		context.registerReceiver(receiver, filter);
		
		BusinessUtil.launchMainApk(context);
		
		//查找版本表，绑定第一个版本的service
		List<AoeVersion> aoeArray = AoeVersionTable.getInstance(context).getAll();
		// With an empty version table nothing is bound and service stays null, so postData sends
		// nothing until a rebind broadcast leads to a connection.
		if(aoeArray.size() != 0){
			String packageName = aoeArray.get(0).getPackageName();
			String className = aoeArray.get(0).getClassName();
			
			//尚未保存时，记录要绑定的service
			if(!BusinessUtil.isServiceSaved(context)){
				BusinessUtil.saveService(context, packageName, className);
			}
			
			Intent intent = new Intent();
			intent.setClassName(packageName, className);
			context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	
		//反射获取回调
		try{
			// The class named by BusinessUtil is created through its no-argument constructor. An
			// object that is not an AoiSecondCallback is discarded, and any failure only prints a
			// stack trace, leaving secondCallback null.
			String className = BusinessUtil.getSecondCallbackClassName(context);
			if(className != null){
				Class pushClass = Class.forName(className);
				Object obj = pushClass.newInstance();
				if(obj instanceof AoiSecondCallback){
					this.secondCallback = (AoiSecondCallback) obj;
					this.secondCallback.setContext(context);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void postData(byte[] pushData){
		try{
		Bundle bundle = new Bundle();
		bundle.putString("appid", this.appId);
		bundle.putByteArray("postData", pushData);
		// The message is dropped silently when no service is connected, and the catch swallows
		// send failures.
		Message message = Message.obtain(null, 7, 0, 0);
		message.replyTo = replyMessenger;
		message.setData(bundle);
		
		if(service != null){
			service.send(message);
		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	final void unbindService(){
		// Clearing service first makes a repeated call a no-op. Unbinding happens only once
		// onServiceConnected has set service.
		if(service!= null){
			service = null;
			if(serviceConnection!=null && context!=null){
				context.unbindService(serviceConnection);
				Log.showTestInfo("AoiSDK", "unBind older version AoeService");
			}
		}
	}
	
	public void destroy(){
		// init returned early: nothing was registered or bound
		if(context == null){
			return;
		}
		context.unregisterReceiver(receiver);
		unbindService();
	}
	
	/*
	 * 按上报类型发送上报广播
	 */
	public int dataReport(String type, String extra){
		// Input types map to report keys. Exit 02 sends 02 with the current time, launch 01 sends
		// 06 with the current time, and data cost 03 sends 03 with extra. Any other type sends
		// nothing, yet 0 is still returned.
		if (APPTYPE_EXIT.equals(type)) {
			String endTime = dateFormat.format(new Date(System.currentTimeMillis()));
			
			sendReport("02", endTime);
		} else if (APPTYPE_LAUNCH.equals(type)) {
			String startTime = dateFormat.format(new Date(System.currentTimeMillis()));
			
			sendReport("06", startTime);
		} else if (APPTYPE_DATA_COST.equals(type)) {
			sendReport("03", extra);
		}
		
		return 0;
	}
	
	private void sendReport(String key, String value) {
		Intent intent = new Intent("com.cmcc.aoe.business.report");
		
		intent.putExtra("key", key);
		intent.putExtra("appId", this.appId);
		
		// A null value leaves the extra out rather than storing null.
		if(value != null){
			intent.putExtra("value", value);
		}
		
		context.sendBroadcast(intent);
	}
	
	/**
	 * 发送主动数据上报的广播
	 */
	public void reportData(Context context) {
		// Uses the caller's context, so it works without init, and the broadcast carries no appId.
		Intent intent = new Intent("com.cmcc.aoe.business.report");
		intent.putExtra("key", "report");
		
		context.sendBroadcast(intent);
	}
}
