/*
 * Keeps the SDK's service configuration in a process-wide singleton and runs service init, recycle
 * and configuration refresh. The constructor parses the SDKConfig XML, using the downloaded copy
 * under the files directory when it exists and the bundled asset otherwise, into dataEntity and
 * serviceEntities. UniformInit and UniformRecycle walk serviceEntities and call each flagged
 * service's init or recycle function through invokeService. The boolean outcome is posted to
 * SDKConfigHandler together with a counter value that is also returned to the caller. updateConfig
 * asks the gateway whether a newer config exists, then downloads it, checks its MD5, saves it and
 * reparses it. getApiList and getApiInfo read API entries from whatever serviceEntities currently
 * holds.
 */
package com.zentezo.fusion.resource;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Xml;

import com.zentezo.fusion.aoe.Aoe;
import com.zentezo.fusion.callback.AoeCallback;
import com.zentezo.fusion.callback.FusionCallBack;
import com.zentezo.fusion.domain.sdkconfig.ApiEntity;
import com.zentezo.fusion.domain.sdkconfig.DataEntity;
import com.zentezo.fusion.domain.sdkconfig.ServiceEntity;
import com.zentezo.fusion.http.HttpClient;
import com.zentezo.fusion.utils.AesCipher;
import com.zentezo.fusion.utils.Constant;
import com.zentezo.fusion.utils.Utils;
import com.zentezo.fusion.utils.RequestCounter;
import com.zentezo.fusion.utils.DebugLog;
import com.zentezo.fusion.utils.Md5Hex;
import com.zentezo.fusion.utils.SharedPrefs;
import com.zentezo.fusion.youshu.UMCAgent;
import com.cmcc.aoe.ds.AoiPushSetting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mail139.umcsdk.UMCSDK;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Function Description:开放平台单例
 */
public class SDKConfigHelper {
	private static SDKConfigHelper instance = null;

	Context context;

	private Aoe aoe;
	/**
	 * MD5 of the config currently in use, mirrored in SharedPrefs under "currMD5" and sent by
	 * requestUpdate so the gateway can compare versions.
	 */
	private String currMd5;
	/**
	 * Public and replaced wholesale by updateConfig. InvokeProxy reads dataEntity for the SDK
	 * version it signs.
	 */
	public DataEntity dataEntity;
	public List serviceEntities;
	/**
	 * Created during field initialisation, so the first getInstance call must come from a thread
	 * with a Looper; every result callback runs on that thread.
	 */
	Handler handler = new SDKConfigHandler(this);
	/**
	 * Holds the most recent caller's callback; each UniformInit, UniformRecycle or getApiByAsync
	 * call overwrites it.
	 */
	FusionCallBack callback;

	private SDKConfigHelper(Context context) {
		this.context = context;
		// If parsing fails, dataEntity and serviceEntities stay null. Later initServices or
		// recycleServices then throw, which the Uniform methods turn into a "false" result, and
		// getApiList returns an empty list.
		try {
			dataEntity = loadDataEntity();
			serviceEntities = dataEntity.getServiceList();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * SDKConfig解析
	 */
	private DataEntity loadDataEntity() throws IOException,
			XmlPullParserException {
		// Builds entities on START_TAG and attaches them to their parents on END_TAG, reading leaf
		// values with nextText; unknown tags are ignored. For example, a service element
		// containing serviceID 1, initFlag true and initFunc init() becomes a ServiceEntity that
		// is added to the list when its closing tag arrives.
		ServiceEntity serviceEntity = null;
		DataEntity dataEntity = null;
		ApiEntity apiEntity = null;
		XmlPullParser parser = Xml.newPullParser();// 创建一个解析器
		List serviceEntities = null;
		List apiEntities = null;
		// 准备输入流，将想要解析的xml文档加载进来
		InputStream inputStream=null;
		// This is the same path updateConfig writes to, so once an update is saved it takes
		// precedence over the asset on every later parse.
		File file = new File(context.getFilesDir(),"SDKConfig/new_SDKConfig.xml");
		if (file.exists()) {
			//解析文件下载到本地的xml文档
		    inputStream = new FileInputStream(file);

		} else {
			//解析asset文件下的xml文档
			AssetManager assetManager = context.getResources().getAssets();
			inputStream = assetManager.open("SDKConfig.xml");

		}
		parser.setInput(inputStream, "UTF-8");// 解析
		int eventType = parser.getEventType();// 获取当前文档中的解析标签的类型
		while (eventType != XmlPullParser.END_DOCUMENT) {
			// 循环解析文档，判断当前标签是什么类型的，做出相应操作
			switch (eventType) {
			// START_DOCUMENT always comes first, so dataEntity exists before any field tag. A
			// service or api field tag that appears outside its parent element hits a null entity
			// and the exception propagates to the caller.
			case XmlPullParser.START_DOCUMENT:
				dataEntity = new DataEntity();
				break;
			case XmlPullParser.START_TAG:
				DebugLog.logVerbose(":::::::::::::", parser.getName());
				if ("data".equals(parser.getName())) {
					serviceEntities = new ArrayList();
				} else if ("sdkVersion".equals(parser.getName())) {
					String nextText = parser.nextText();
					dataEntity.setSdkVersion(nextText);
				} else if ("updateUrl".equals(parser.getName())) {
					String nextText = parser.nextText();
					dataEntity.setUpdateUrl(nextText);
				} else if ("service".equals(parser.getName())) {
					serviceEntity = new ServiceEntity();
				} else if ("serviceID".equals(parser.getName())) {
					String nextText = parser.nextText();
					serviceEntity.setServiceID(nextText);
				} else if ("serviceName".equals(parser.getName())) {
					String nextText = parser.nextText();
					serviceEntity.setServiceName(nextText);
				} else if ("serviceSdkVer".equals(parser.getName())) {
					String nextText = parser.nextText();
					serviceEntity.setServiceSdkVer(nextText);
				} else if ("initFlag".equals(parser.getName())) {
					String nextText = parser.nextText();
					// Boolean.parseBoolean yields true only for "true" in any case; every other
					// text, including an empty one, gives false.
					serviceEntity.setInitFlag(Boolean.parseBoolean(nextText));
				} else if ("initFunc".equals(parser.getName())) {
					String nextText = parser.nextText();
					serviceEntity.setInitFunc(nextText);
				} else if ("recycleFlag".equals(parser.getName())) {
					String nextText = parser.nextText();
					serviceEntity.setRecycleFlag(Boolean.parseBoolean(nextText));
				} else if ("recycleFunc".equals(parser.getName())) {
					String nextText = parser.nextText();
					serviceEntity.setRecycleFunc(nextText);
				} else if ("apiList".equals(parser.getName())) {
					apiEntities = new ArrayList();
				} else if ("api".equals(parser.getName())) {
					apiEntity = new ApiEntity();
				} else if ("apiCode".equals(parser.getName())) {
					String nextText = parser.nextText();
					apiEntity.setApiCode(nextText);
				} else if ("apiVer".equals(parser.getName())) {
					String nextText = parser.nextText();
					apiEntity.setApiVer(nextText);
				} else if ("proxyMode".equals(parser.getName())) {
					String nextText = parser.nextText();
					apiEntity.setProxyMode(Boolean.parseBoolean(nextText));
				} else if ("addr".equals(parser.getName())) {
					String nextText = parser.nextText();
					apiEntity.setAddr(nextText);
				} else if ("oauthFlag".equals(parser.getName())) {
					String nextText = parser.nextText();
					apiEntity.setOauthFlag(Boolean.parseBoolean(nextText));
				}
				break;
			case XmlPullParser.END_TAG:
				if ("data".equals(parser.getName())) {
					dataEntity.setServiceList(serviceEntities);
				} else if ("service".equals(parser.getName())) {
					serviceEntities.add(serviceEntity);
				} else if ("apiList".equals(parser.getName())) {
					// The API list is attached when apiList closes and the service is added when
					// service closes, so an api element must sit inside apiList inside service to
					// be kept.
					serviceEntity.setApiList(apiEntities);
				} else if ("api".equals(parser.getName())) {
					apiEntities.add(apiEntity);
				}
				break;
			}
			eventType = parser.next();
		}
		if (inputStream != null) {
			inputStream.close();
		}

		return dataEntity;
	}

	/**
	 * 服务回收
	 */
	private Boolean recycleServices(String appid, String appkey) {

		// Unlike initServices, this keeps going after a failure. The result is the outcome of the
		// last recycle call made, or false when no flagged service has a recycle function.
		Boolean isSuccess = false;
		for (Object obj : serviceEntities) {
			ServiceEntity serviceEntity = (ServiceEntity) obj;
			if (serviceEntity.getRecycleFlag()) {
				String recycleFunc = serviceEntity.getRecycleFunc();
				if (recycleFunc != null && !"".equals(recycleFunc)) {
					isSuccess = invokeService(serviceEntity.getServiceID(),
							serviceEntity.getRecycleFunc(), appid, appkey);
				}
			}
		}
		return isSuccess;

	}

	/**
	 * 服务初始化
	 */
	private Boolean initServices(String appid, String appkey, String channel) {
		// Stops at the first init that returns false and skips the config update in that case. If
		// no flagged service has an init function, it returns false but still starts the update
		// thread.
		Boolean isSuccess = false;
		for (Object obj : serviceEntities) {
			ServiceEntity serviceEntity = (ServiceEntity) obj;
			if (!serviceEntity.getInitFlag())
				continue;
			String initFunc = serviceEntity.getInitFunc();
			if (initFunc != null && !"".equals(initFunc)) {
				// The channel travels in invokeService's fourth parameter; recycleServices passes
				// appkey in that position instead.
				isSuccess = invokeService(serviceEntity.getServiceID(),
						serviceEntity.getInitFunc(), appid, channel);
				if (!isSuccess) {
					return isSuccess;
				}
			}

		}
		// 异步更新配置文件
		new ApiUpdateThread(this, appid, appkey).start();
		return isSuccess;
	}

	/**
	 * 调用单个服务的初始化/回收接口
	 */
	private Boolean invokeService(String serviceId, String serviceFunc,
			String appid, String channel) {
		// Dispatches on exact service ID strings and exact function strings. Any unmatched pair
		// returns false; for example ("2", "recycle()") is false because service 2 only accepts
		// "recycleXXX()" for recycling.
		Boolean isSuccess = false;
		UMCSDK umcsdk = UMCSDK.getInstance();
		// 调用初始化/回收接口
		if (serviceId.equals("1")) {
			if (serviceFunc.equals("init()")) {
				umcsdk.init(context);
				DebugLog.logInfo("初始化成功", "初始化成功");
				isSuccess = true;
			} else if (serviceFunc.equals("recycle()")) {
				umcsdk.logOut(context);
				isSuccess = true;
			}
		} else if (serviceId.equals("2")) {
			if (serviceFunc.equals("init()")) {
				UMCAgent.fusionInit(context, appid, channel,
						Constant.APP_KEY);
				isSuccess = true;
			} else if (serviceFunc.equals("recycleXXX()")) {
				// 留存回收接口
				isSuccess = true;
			}
		} else if (serviceId.equals("3")) {
			if (serviceFunc.equals("init()")) {
				AoeCallback callback = new AoeCallback();
				callback.setContext(context);
				// aoe is assigned in UniformInit before initServices runs, so it is set on this
				// path.
				aoe.init(context.getApplicationContext(), appid, callback);
				isSuccess = true;
			} else if (serviceFunc.equals("recycle()")) {
				// aoe is only set by UniformInit, so a recycle before any init leaves the push
				// settings in place but still reports success.
				if (aoe != null) {
					AoiPushSetting.delete(context);
					AoiPushSetting.delAOIGwInfo(context);
				}
				isSuccess = true;
			}
		}
		return isSuccess;

	}

	/**
	 * 更新SDKConfig文件
	 */
	final void updateConfig(String appid, String appkey) {

		// The response must be JSON with resultCode, newMd5 and downUrl; a missing key throws and
		// leaves everything unchanged. An update happens only when resultCode is "0" and newMd5
		// differs from the stored MD5.
		try {
			Log.e("appid===",appid);
			String apiUpdate = requestUpdate(appid, appkey);
			if (apiUpdate == null || "".equals(apiUpdate)) {
				return;
			}
			DebugLog.logDebug("-apiUpdate-", apiUpdate);
			JSONObject jsonObject = new JSONObject(apiUpdate);
			String resultCode = jsonObject.getString("resultCode");
			String newMd5 = jsonObject.getString("newMd5");
			String downUrl = jsonObject.getString("downUrl");
			SharedPrefs mSharedPrefs = SharedPrefs.getInstance();
			currMd5 = mSharedPrefs.getString(context, "currMD5");
			if ("0".equals(resultCode)) {
				if (!currMd5.equals(newMd5)) {
					DebugLog.logInfo("--------", "更新成功");
					// 成功则下载网络xml
					// 在应用私有目录下创建文件夹SDKConfig
					File configDir = new File(context.getFilesDir(), "SDKConfig");
					if (!configDir.exists()) {
						configDir.mkdir();
					}
					// 用于解密的key
					String sdkKey = AesCipher
							.makeSdkKey("SDK_SECRET_PLACEHOLDER");
					// downUrl arrives AES-encrypted and must decrypt to a full URL for new URL to
					// accept it.
					String decryptAes = AesCipher.decryptAes(sdkKey, downUrl);
					URL url = new URL(decryptAes);
					URLConnection conn = url.openConnection();
					int contentLength = conn.getContentLength();
					System.out.println("长度 :" + contentLength);
					InputStream in = conn.getInputStream();
					byte[] data;
					try {
						// The whole download is buffered in memory so it can be checked before
						// anything is written to disk.
						data = Utils.toByteArray(in);
					} finally {
						in.close();
					}
					// 下载内容的MD5须与更新接口返回的newMd5一致
					if (newMd5 == null
							|| !newMd5.equalsIgnoreCase(Md5Hex.md5Hex(data))) {
						DebugLog.logInfo("--------", "配置文件校验失败");
						return;
					}
					OutputStream os = new FileOutputStream(new File(context
							.getFilesDir(), "SDKConfig/new_SDKConfig.xml"));
					try {
						os.write(data);
					} finally {
						os.close();
					}
					// If the saved file fails to parse, the exception skips saving currMD5. The
					// file stays on disk, however, and the next construction of this helper will
					// try to parse it.
					dataEntity = loadDataEntity();
					serviceEntities = dataEntity.getServiceList();
					currMd5 = newMd5;
					// 将更新之后的newMD5存储起来，下次请求更新服务使用
					mSharedPrefs.putValue(context, "currMD5", currMd5);
				} else {
					DebugLog.logInfo("--------", "版本一致，无需更新");
				}
			} else {
				DebugLog.logInfo("--------", "无需更新");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 更新接口
	 */
	private String requestUpdate(String appid, String appkey) throws Exception {
		// Posts a hand-built JSON-like body describing this install and its current config MD5,
		// and returns the gateway's raw response.
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String result = "";
		Map params = new HashMap();
		Map headers = new HashMap();
		headers.put(HTTP.CONTENT_TYPE, "text/xml; charset=UTF-8");
		headers.put(HTTP.TARGET_HOST, "gateway.example:8080");
		headers.put("Connection", "Keep-Alive");
		headers.put("User-Agent", "Apache-HttpClient/4.3.2 (java 1.5)");
		headers.put("Accept-Encoding", "gzip,deflate");
		// 获取IMSI
		String imsi = Utils.getImsi(telephonyManager);
		// 获取IMEI
		String imei = Utils.getImei(telephonyManager);
		// timestamp
		Long timestamp = (System.currentTimeMillis() / 1000);
		// The signature is the MD5 of the AES encryption of
		// "appid:sdkVersion:imei:imsi:timestamp", keyed by makeSdkKey(Constant.APP_ID).
		// UniformInit must therefore have set APP_ID first.
		String sign = appid + ":" + dataEntity.getSdkVersion() + ":" + imei
				+ ":" + imsi + ":" + timestamp;
		// 生成签名
		String encryptedSign = AesCipher.encryptAes(
				AesCipher.makeSdkKey(Constant.APP_ID), sign);
		// The pattern "\\s*" removes every whitespace character, such as line breaks in the cipher
		// text, before the digest is taken.
		String compactSign = encryptedSign.replaceAll("\\s*", "");
		String signature = Md5Hex.md5Hex(compactSign);

		params.put("appId", appid);
		params.put("sdkVersion", dataEntity.getSdkVersion());
		params.put("imei", imei);
		params.put("imsi", imsi);
		params.put("timestamp", String.valueOf(timestamp));
		// 获取保存在本地的currMD5
		SharedPrefs mSharedPrefs = SharedPrefs.getInstance();
		String curMd5 = "";
		// Before any successful update has stored a value, the bundled asset's MD5 is reported.
		if ("".equals(mSharedPrefs.getString(context, "currMD5"))) {
			InputStream open = context.getAssets().open("SDKConfig.xml");
			curMd5 = Md5Hex.md5Hex(Utils.toByteArray(open));
			open.close();
		} else {
			curMd5 = mSharedPrefs.getString(context, "currMD5");

		}
		params.put("currMd5", curMd5);
		params.put("signature", signature);
		// Keys are unquoted and timestamp is a bare number; this exact text is the POST body.
		String sb = "{appId:\"" + appid + "\"," + "sdkVersion:\""
				+ dataEntity.getSdkVersion() + "\"," + "imei:\"" + imei + "\","
				+ "imsi:\"" + imsi + "\"," + "timestamp:" + timestamp + ","
				+ "currMd5:\"" + curMd5 + "\"," + "signature:\"" + signature
				+ "\"}";
		ByteArrayEntity entity = new ByteArrayEntity(sb.getBytes());
		Log.i("xml===", sb);
		String updateApi = "http://gateway.example:8080/uas/SdkAction/updateApi.service";
		result = HttpClient.sendPost(updateApi, headers, entity);

		DebugLog.logDebug("--------", "update返回:" + result);

		return result;

	}

	/**
	 * Synchronized lazy creation; only the Context from the very first call is kept, and later
	 * callers' contexts are ignored.
	 */
	public static synchronized SDKConfigHelper getInstance(Context context) {
		if (instance == null) {
			instance = new SDKConfigHelper(context);
		}
		return instance;

	}

	/**
	 * 初始化各项业务
	 */
	public int UniformInit(String appId, String appKey, String channel,
			FusionCallBack callback) {
		// These globals must be set before the work below, because requestUpdate and InvokeProxy
		// derive keys and tokens from them.
		Constant.APP_ID = appId;
		Constant.APP_KEY = appKey;
		this.callback = callback;
		aoe = Aoe.getInstance(context);
		// record request id
		int currCntSeq = RequestCounter.incrementCounter();
		try {

			String isSuccess = String.valueOf(initServices(appId, appKey,
					channel));
			Message message = Message.obtain();
			message.what = 1;
			Bundle bundle = new Bundle();
			bundle.putString("result", isSuccess);
			message.setData(bundle);
			// send request id
			message.arg1 = currCntSeq;
			message.obj = callback;
			handler.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
			// fire callback
			Message message = Message.obtain();
			message.what = 1;
			Bundle bundle = new Bundle();
			bundle.putString("result", "false");
			message.setData(bundle);
			message.arg1 = currCntSeq;
			message.obj = callback;
			handler.sendMessage(message);
		}

		return currCntSeq;
	}

	/**
	 * 回收各项业务
	 */

	public int UniformRecycle(String appId, String appKey, FusionCallBack callback) {
		// Unlike UniformInit, this leaves Constant.APP_ID and Constant.APP_KEY and aoe untouched.
		this.callback = callback;
		// record request id
		int currCntSeq = RequestCounter.incrementCounter();
		try {

			String isSuccess = String
					.valueOf(recycleServices(appId, appKey));
			Message message = Message.obtain();
			message.what = 2;
			Bundle bundle = new Bundle();
			bundle.putString("result", isSuccess);
			message.setData(bundle);
			// send request id
			message.arg1 = currCntSeq;
			message.obj = callback;
			handler.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
			Message message = Message.obtain();
			message.what = 2;
			Bundle bundle = new Bundle();
			bundle.putString("result", "false");
			message.setData(bundle);
			message.arg1 = currCntSeq;
			message.obj = callback;
			handler.sendMessage(message);
		}

		return currCntSeq;
	}

	/**
	 * 获取接口信息
	 */
	public int getApiByAsync(String appId, String appKey, FusionCallBack callBack) {
		this.callback = callBack;
		// The work happens in ConfigLoadThread; this method returns the sequence number
		// immediately, before any result exists.
		int currCntSeq = RequestCounter.incrementCounter();
		new ConfigLoadThread(this,appId,appKey,currCntSeq).start();
		return currCntSeq;
	}

	/**
	 * 获取接口信息
	 */
	public ApiEntity getApiInfo(String appId, String appKey, String serviceCode, String apiCode) {
		// If several entries share apiCode, the last one wins. The method returns null when
		// serviceCode or apiCode has no match.
		ApiEntity apiEntity = null;
		try {
			List<ApiEntity> list = getApiList(appId, appKey, serviceCode);
			if (list != null) {
				DebugLog.logDebug("--------",
						"apiEntities size is " + list.size());
				for (ApiEntity entity : list) {
					if (entity.getApiCode() != null
							&& entity.getApiCode().equals(apiCode)) {
						apiEntity = entity;
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return apiEntity;
	}

	/**
	 * 获取接口信息列表
	 */

	public List getApiList(String appId, String appKey, String serviceCode) {
		// Returns a new list that holds the shared ApiEntity objects from every service whose ID
		// equals serviceCode. A null serviceEntities or serviceID throws inside the try, and the
		// method returns whatever was collected so far, possibly an empty list.
		List<ApiEntity> listApi = null;
		try {
			listApi = new ArrayList<ApiEntity>();
			for (Object obj : serviceEntities) {
				ServiceEntity serviceEntity = (ServiceEntity) obj;
				DebugLog.logDebug("--------",
						"serviceEntity.getServiceID()="
								+ serviceEntity.getServiceID());
				if (serviceEntity.getServiceID().equals(serviceCode)) {
					if (serviceEntity.getApiList() != null) {
						for (Object obj2 : serviceEntity.getApiList()) {
							ApiEntity apiEntity = (ApiEntity) obj2;
							listApi.add(apiEntity);
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return listApi;
	}

}
