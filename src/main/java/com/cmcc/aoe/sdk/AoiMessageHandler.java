/*
 * Receives the push service's replies on the SDK's reply messenger and turns them into callbacks,
 * choosing the callback by the message's what value. Init and notify replies go to the primary
 * callback when the reply's taskId is null or equals the upload package name. Otherwise they go to
 * the optional second callback that AoiSDK.init may load by reflection. Before its callback, a
 * notify reply sends a receipt through PushReceipt for most push types. Unknown what values fall
 * through to the default Handler behaviour.
 */
package com.cmcc.aoe.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cmcc.aoe.business.BusinessUtil;
import com.cmcc.aoe.receipt.PushReceipt;
import com.cmcc.aoe.util.Log;

final class AoiMessageHandler extends Handler{
	private AoiSDK sdk;
	
	AoiMessageHandler(AoiSDK sdk){
		this.sdk = sdk;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		int errorCode;
		Bundle data;
		switch(msg.what){
		case 2:
			data = msg.getData();
			errorCode = data.getInt("errorCode");
			// Only 200 counts as success, and then the token is passed with code 0; any other code
			// gives -1 and a null token.
			if(errorCode == 200){
				String token = data.getString("token");
				
				//消息区分
				String taskIdentity = data.getString("taskId");
				//如果taskIdentity没有东西
				if((taskIdentity == null) || taskIdentity.equals(BusinessUtil.getUploadPackageName(sdk.context))){
					sdk.callback.onInit(0, token);
				}else{
					// With no second callback installed, replies for other task ids are dropped
					// without notice.
					if(sdk.secondCallback != null){
						sdk.secondCallback.onInit(0, token);
					}
				}

			}else{
				//消息区分
				String taskIdentity = data.getString("taskId");
				//如果taskIdentity没有东西
				if((taskIdentity == null) || taskIdentity.equals(BusinessUtil.getUploadPackageName(sdk.context))){
					sdk.callback.onInit(-1, null);
				}else{
					if(sdk.secondCallback != null){
						sdk.secondCallback.onInit(-1, null);
					}
				}
			}
			break;
		case 5:
			data = msg.getData();
			// The code is mapped, not passed through: 200 becomes 0 and anything else, e.g. 404,
			// becomes -1.
			errorCode = data.getInt("errorCode") == 200?0:-1;
			
			String appid = data.getString("appid");
			int pushType = data.getInt("PushType");
			String pushProperty = data.getString("PushProperty");
			String msgId = data.getString("msgId");
			
			//处理消息回执的逻辑
			Log.showTestInfo("AoiSDK", "============pushtype==============" + pushType);
			// Verify and partner types get no receipt, and their parsed task id is discarded;
			// every other type sends one with the parsed id.
			if (PushReceipt.PUSH_TYPE_VERIFY.equals(pushType) ||  
			    PushReceipt.PUSH_TYPE_PARTNER.equals(pushType)) {
				PushReceipt.parseTaskId(pushProperty);
			} else {
				//得到taskId
				String taskId = PushReceipt.parseTaskId(pushProperty);
				
				//发送消息回执
				PushReceipt.sendReceipt(sdk.context, pushType, pushProperty, msgId, taskId, appid);
			}
			
			String taskIdentity;
			
			String notifyData = data.getString("notifyData");
			// The receipt above is sent even when no payload follows; a null or empty notifyData
			// only skips the callback.
			if(notifyData != null && notifyData.length() >0){
				//消息区分
				taskIdentity = data.getString("taskId");
				//如果taskId没有东西
				if((taskIdentity == null) || taskIdentity.equals(BusinessUtil.getUploadPackageName(sdk.context))){
					sdk.callback.onNotifyData(errorCode, notifyData.getBytes());
					Log.showTestInfo("AoiSDK", "msgid:" + msgId);
				}else{
					if(sdk.secondCallback != null){
						sdk.secondCallback.onNotifyData(errorCode, notifyData.getBytes());
						Log.showTestInfo("AoiSDK", "msgid:" + msgId);
					}
				}
			}
			break;
		case 25:
			data = msg.getData();
			errorCode = data.getInt("errorCode");
			// Unlike the other cases, the raw error code reaches the callback unmapped, and it
			// always goes to the primary callback.
			sdk.callback.onUnregister(errorCode);
			break;
		case 8:
			data = msg.getData();
			errorCode = data.getInt("errorCode")==200?0:-1;
			byte[] postData = data.getByteArray("postData");
			sdk.callback.onPostData(errorCode, postData);
			break;
		default:
			super.handleMessage(msg);
		}
	}
}
