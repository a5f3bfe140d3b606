/*
 * Handles the token result of a password-free authorization. It stores the raw JSON as the
 * manager's lastResult, converts the returned access token and saves it, strips the token from the
 * JSON, and posts the result to the manager's handler. The message uses the operation and callback
 * captured when the listener was built. The saved token is what UserInfoThread later reads from
 * SharedPrefs as "accessToken".
 */
package com.zentezo.fusion.user;

import android.os.Bundle;
import android.os.Message;

import com.zentezo.fusion.callback.FusionCallBack;
import com.zentezo.fusion.utils.AesCipher;
import com.zentezo.fusion.utils.Constant;
import com.zentezo.fusion.utils.DebugLog;
import com.zentezo.fusion.utils.RequestCounter;
import com.zentezo.fusion.utils.SharedPrefs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mail139.umcsdk.auth.TokenListener;

import org.json.JSONObject;

class OAuthTokenListener implements TokenListener {
	
	final UsersManager manager;
	// the operation and callback of the request this listener was made for
	private final int operation;
	private final FusionCallBack callback;
	
	OAuthTokenListener(UsersManager manager){
		this.manager=manager;
		this.operation=manager.operation;
		this.callback=manager.callback;
	}

	@Override
	public void onGetTokenComplete(JSONObject obj) {
		String tempResult = obj.toString();
		manager.lastResult = tempResult;
		try {

			JSONObject jsonobj = new JSONObject(tempResult);
			// 删除token
			String accessToken = jsonobj.getString("accesstoken");
			DebugLog.logDebug("-----", "-----appid----" + Constant.APP_ID);
			RequestCounter.setLabel(accessToken);
			
			DebugLog.logError("-----", Constant.APP_ID);
			accessToken = AesCipher.decryptAes(AesCipher.makeOmpKey(Constant.APP_ID).replaceAll("\\s*", ""),
					accessToken);
			// Only the part before the first ':' is kept, so "tok:123" becomes "tok".
			String returnInfo[] = accessToken.split(":");
			accessToken = returnInfo[0];
			
			SharedPrefs sh=SharedPrefs.getInstance();
			// Re-encrypted under the SDK key so that postUserInfo can decrypt it with
			// makeSdkKey(appId). That only works if Constant.APP_ID matches the appId passed there
			// later.
			accessToken=AesCipher.encryptAes(AesCipher.makeSdkKey(Constant.APP_ID), accessToken).replaceAll("\\s*", "");
			sh.putValue(manager.context, "accessToken", accessToken);
			
			// Removes the token field from the result given to the caller, so
			// {"x":1,"accesstoken":"T","uuid":"u"} becomes {"x":1,"uuid":"u"}. It matches only
			// when the token field is directly followed by a "uuid" field.
			Pattern pattern = Pattern.compile("(,\"accesstoken\":\".*\")," + "\"uuid\"",Pattern.MULTILINE);
			
			Matcher matcher = pattern.matcher(tempResult);
				while (matcher.find()) {
					String content = matcher.group(1);
					tempResult = tempResult.replace(content, "");
				}
			} catch (Exception e) {
				// 出错时仍回传原始结果
		}
			
		// Reached whether or not the steps above failed; after a failure the caller gets the
		// unmodified JSON, token included.
		Message msg = Message.obtain();
		msg.what = operation;
		msg.obj = callback;
		Bundle b = new Bundle();
		
		b.putString("result", tempResult);
		msg.setData(b);
		// arg1 is the counter value when the token arrives, not a value fixed when the request
		// started.
		msg.arg1 = RequestCounter.getCounter();
		manager.handler.sendMessage(msg);	
	}
}
