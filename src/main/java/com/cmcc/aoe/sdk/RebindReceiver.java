/*
 * Listens for the two service broadcasts that init registers for. A restart-done broadcast carries
 * the AoeVersion to bind. That version is added to the version table and apk records when unknown,
 * then bound with the SDK's shared connection. An unbind broadcast makes the SDK drop its current
 * binding.
 */
package com.cmcc.aoe.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cmcc.aoe.business.BusinessUtil;
import com.cmcc.aoe.data.AoeVersion;
import com.cmcc.aoe.data.AoeVersionTable;
import com.cmcc.aoe.data.ApkRecord;
import com.cmcc.aoe.util.Log;

final class RebindReceiver extends BroadcastReceiver{
	
	private AoiSDK sdk;
	
	RebindReceiver(AoiSDK sdk){
		this.sdk = sdk;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if("com.cmcc.aoe.service.ServiceRestartDone".equals(action)){
			Log.showTestInfo("AoiSDK", "RebindReceiver rebind package name is:"+BusinessUtil.getUploadPackageName(sdk.context));
				
			try {
				// A missing extra leaves rebindVersion null; the exception that follows is caught
				// below, so no bind happens.
				AoeVersion rebindVersion = (AoeVersion)intent.getSerializableExtra("rebind_aoe_version");
				
				// Only unknown version ids are added and recorded, so a repeated broadcast for the
				// same id just rebinds.
				if(AoeVersionTable.getInstance(sdk.context).find(rebindVersion.getVersionId()) == null){
					//版本表里没有这个版本,就添加进去
					AoeVersionTable.getInstance(sdk.context).add(rebindVersion);
					
					//同时记录该apk
					ApkRecord record = new ApkRecord(rebindVersion.getVersionId(), rebindVersion.getPackageName());
					BusinessUtil.getInstance(sdk.context).addApkRecord(record);
				}
				Intent rebindIntent = new Intent();
				rebindIntent.setClassName(rebindVersion.getPackageName(), rebindVersion.getClassName());
				// Uses sdk.context, not the receiver's context, and reuses the shared
				// serviceConnection, so a successful bind replaces sdk.service in
				// onServiceConnected.
				sdk.context.bindService(rebindIntent, sdk.serviceConnection, Context.BIND_AUTO_CREATE);
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}else if("com.cmcc.aoe.service.ServiceUnbind".equals(action)){
			Log.showTestInfo("AoiSDK", "RebindReceiver unbind package name is:"+BusinessUtil.getUploadPackageName(sdk.context));
			sdk.unbindService();
		}
	}
}
