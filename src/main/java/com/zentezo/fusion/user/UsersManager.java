/*
 * Front end for the user operations. Each public method records the caller's callback and
 * operation code in shared fields, starts an auth SDK call or a worker thread, and returns a
 * request id from RequestCounter. Listeners and threads copy operation and callback when they are
 * built, so each must be created after those fields are set; results then reach callers through
 * ResultHandler. loggingIn blocks a second password-free login until ResultHandler sees its
 * result.
 */
package com.zentezo.fusion.user;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zentezo.fusion.callback.FusionCallBack;
import com.zentezo.fusion.http.HttpClient;
import com.zentezo.fusion.utils.AesCipher;
import com.zentezo.fusion.utils.Constant;
import com.zentezo.fusion.utils.DebugLog;
import com.zentezo.fusion.utils.Md5Hex;
import com.zentezo.fusion.utils.RequestCounter;

import java.util.HashMap;
import java.util.Map;

import mail139.umcsdk.auth.AuthnHelper;
import mail139.umcsdk.auth.TokenListener;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;

public class UsersManager {

	Context context;
	/**
	 * Written by the token listeners and polled in a loop by logoutOAuthrize; volatile makes each
	 * write visible to that loop.
	 */
	volatile String lastResult;
	/**
	 * Copied into each listener's message as what, matching ResultHandler's cases 0 to 5; it is -1
	 * until the first request.
	 */
	int operation = -1;
	FusionCallBack callback;
	/**
	 * True from the start of initAvoidLand until ResultHandler handles a what 0 or 1 result, or
	 * until the SDK call throws.
	 */
	boolean loggingIn;

	private AuthnHelper authHelper;
	Handler handler;
	private TokenListener tokenListener;

	public UsersManager(Context context) {
		this.context = context;
		try {
			authHelper = new AuthnHelper(this.context);
		} catch (Exception e) {
			Looper.prepare();
			authHelper = new AuthnHelper(this.context);
			Looper.loop();
		}
		// Created in the constructor because every listener and thread posts to it.
		handler = new ResultHandler(this);
		initTokenListener();
	}

	final String postUserInfo(String appId,String appKey,String uuid,String token){
		Map<String, String> params = new HashMap<String, String>();
		Map<String, String> headers = new HashMap<String, String>();

		headers.put("Content-Type", "text/xml; charset=UTF-8");
		headers.put("Host", "sdk.example:8080");
		headers.put("Connection", "Keep-Alive");
		headers.put("User-Agent", "Mozilla/5.0 (Windows NT 5.1; rv:22.0) Gecko/20100101 Firefox/22.0");
		headers.put("Accept-Encoding","gzip,deflate"); 
		headers.put("Accept", "text/plain, */*; q=0.01");
		headers.put("Accept-Language" ,"zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3"); 
		headers.put("X-Requested-With" , "XMLHttpRequest");	  

		// token is the SharedPrefs value written by OAuthTokenListener, encrypted with makeSdkKey.
		// Decrypting works only if this appId matches the Constant.APP_ID used at that time.
		String sdkToken = AesCipher.decryptAes(AesCipher.makeSdkKey(appId), token);
		// The signature is the MD5 hex of appId, appKey, uuid, the plain token and apptype 1
		// joined by ':'. For appId "a", key "k", uuid "u" and token "t", the input is "a:k:u:t:1".
		String style = "{appId:\""+appId+"\",uuid:\""+uuid+"\",accessToken:\""+sdkToken+"\",apptype:1,signature:\""+Md5Hex.md5Hex(appId+":"+appKey+":"+uuid+":"+sdkToken+":"+"1")+"\"}";
		HttpEntity dataEntity = new ByteArrayEntity(style.getBytes());
		String url = "http://sdk.example:8080/uas/SdkAction/getUserInfo.service";
		return HttpClient.sendPost(url, headers, dataEntity);
	}

	private void initTokenListener() {

		// Used only by the blocking logoutOAuthrize. It captures operation -1 and a null callback,
		// so its message falls to ResultHandler's default case and only lastResult matters.
		tokenListener = new TokenResultListener(this);
	}

	/**
	 * 用户免密码授权
	 * */
	public int userOAuthrize(String appId, String appKey,
			FusionCallBack callBack) {
		// The id is returned even if the SDK call below throws, and then no result is ever
		// delivered.
		int requestId = RequestCounter.incrementCounter();
		callback = callBack;
		operation = 4;
		try {
			// Sets process-wide values: OAuthTokenListener reads Constant.APP_ID to build keys,
			// and other methods fall back to Constant.APP_KEY when given no key.
			Constant.APP_ID = appId;
			Constant.APP_KEY = appKey;		

			String clientSeq = authHelper.getClientSeqByBase64(Constant.APP_ID,
					Constant.APP_KEY);

			authHelper.getUserOauthrize(Constant.APP_ID, Constant.APP_KEY,
					"http://dev.10086.cn", "", clientSeq,
					new OAuthTokenListener(this));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return requestId;
	}

	public String getClientSeqByBase64(String appId, String appKey) {
		return authHelper.getClientSeqByBase64(appId, appKey);

	}

	/**
	 * 获取登陆的用户信息
	 */
	public int getUserInfo(final String appId, final String appKey,
			final String uuid, FusionCallBack callBack) {

		this.callback = callBack;

		int requestId = RequestCounter.incrementCounter();

		Thread thread = new UserInfoThread(this, appId, appKey, uuid, requestId);

		thread.start();

		return requestId;
	}
	
	/**
	 * 获取用户列表
	 */
	public int getUserList(final String appId,final String appKey,FusionCallBack callBack){
		
		this.callback = callBack;
	
		int requestId=RequestCounter.incrementCounter();
		
		Thread thread=new UserListThread(this,appId,appKey,requestId);
		thread.start();
		
		return requestId;
	}

	/***
	 * 获取已经登陆的用户列表
	 */
	public String getUserList(String appId, String appKey) {
		String userList = "";
		// A null or empty appKey falls back to Constant.APP_KEY, which userOAuthrize sets.
		if (appKey == null || "".equals(appKey)) {
			appKey = Constant.APP_KEY;
		}
		try {
			userList = authHelper.getLoggedAccounts(appId,
					appKey).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		DebugLog.logDebug("--------", userList);
		return userList;
	}

	/***
	 * 初始化免密登陆
	 */
	public int initAvoidLand(String appId, String appKey,
			FusionCallBack callBack) {

		// 0 is returned when a login is already running and nothing new is started; real ids come
		// from incrementCounter.
		int requestId = 0;

		if (loggingIn) {
			Log.i("initAvoidLand", "正在登陆中。。。");
		} else {

			this.callback = callBack;
			operation = 0;

			requestId = RequestCounter.incrementCounter();

			loggingIn = true;

			try {
				if (appKey == null || "".equals(appKey)) {
					appKey = Constant.APP_KEY;
				}
				authHelper.FreeLogin(appId, appKey, new TokenResultListener(this));
			} catch (Exception e) {
				e.printStackTrace();
				// Reset so that a login which never started does not block later calls.
				loggingIn = false;
			}
		}
		return requestId;
	}

	/**
	 * 主动注册初始化方法
	 */
	public int initiativeLogin(String appid, String appkey,
			FusionCallBack callBack) {

		int requestId = RequestCounter.incrementCounter();

		try {
			this.callback = callBack;
			operation = 1;
			authHelper.activeLogin(appid, appkey, new TokenResultListener(this));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return requestId;

	}

	/**
	 * 免密码注销
	 * */
	public String logoutOAuthrize(String appId, String appKey) {
		try {
			// Cleared first so the loop below waits for this logout's result, not an earlier one.
			lastResult = null;
			authHelper.LogOffOauthrize(appId, loggedUserId(appId, appKey), tokenListener);

			// Blocks the calling thread, polling every 10 ms, until a listener writes lastResult.
			// There is no timeout, so it returns only once a result arrives or the call above
			// throws.
			while (lastResult == null || lastResult == "") {
				Thread.sleep(10);
			}
			DebugLog.logDebug("--------", lastResult);
		} catch (Exception e) {

			e.printStackTrace();
		}
		return lastResult;

	}

	/**
	 * The id of the user who logged in last on this SIM, or null.
	 */
	private String loggedUserId(String appId, String appKey) throws JSONException {
		JSONArray users = authHelper.getLoggedAccounts(appId, appKey).getJSONArray("userinfo");
		// The last entry of "userinfo" is taken as the logged-in user; an empty array gives null,
		// which is passed to LogOffOauthrize as is.
		return users.length() == 0 ? null : users.getJSONObject(users.length() - 1).getString("userid");
	}

	public int LogoutOAuthrize(String appId, String appKey,
			FusionCallBack callBack) {
		// Unlike initAvoidLand, this logout leaves loggingIn alone, and ResultHandler case 5 only
		// calls the callback.
		int requestId = RequestCounter.incrementCounter();

		this.callback = callBack;
		operation = 5;
		try {
			authHelper.LogOffOauthrize(appId, loggedUserId(appId, appKey), new TokenResultListener(this));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return requestId;
	}

}
