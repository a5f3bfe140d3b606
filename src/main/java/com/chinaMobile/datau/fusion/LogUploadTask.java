/*
 * Builds one upload record from a log string plus device and app details and sends it through
 * MobileAgent.uploadLog, as a Runnable meant to run off the caller's thread. The device fields are
 * joined with "@@" into one string. That string is URL-encoded again as a whole and placed with
 * the encoded log, a fixed 0 and the current time in a "|"-separated line ending in a newline. The
 * line is wrapped in JSON with the session id.
 */
package com.chinaMobile.datau.fusion;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志上传服务线程
 */
final class LogUploadTask implements Runnable {
	
	private final String             logData;
	private final String             appKey;
	private final Context       context;
	
	LogUploadTask(Context context, String appKey, String logData) {
		this.context = context;
		this.appKey  = appKey;
		this.logData = logData;
	}
	
	@Override
	public final void run() {
		StringBuffer buffer = new StringBuffer();
		
		try {
			buffer.append(URLEncoder.encode(DeviceInfo.getUserId(context), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			buffer.append("");
		}
		
		buffer.append("@@");
		buffer.append(DeviceInfo.getAppVersion(context));
		
		buffer.append("@@");
		buffer.append(DeviceInfo.getBrand());
		
		buffer.append("@@");
		buffer.append(DeviceInfo.getOsVersion());

		buffer.append("@@");
		try {
			buffer.append(URLEncoder.encode(DeviceInfo.getCarrier(), "UTF-8")); 
		} catch (UnsupportedEncodingException e) {
			buffer.append("");
		}
		
		buffer.append("@@");
		buffer.append(DeviceInfo.getNetworkType(context));
		
		buffer.append("@@");
		buffer.append(DeviceInfo.getModel(context));
		
		buffer.append("@@");
		// Screen size goes in as width*height, for example 1080*1920.
		buffer.append(DeviceInfo.getScreenWidth(context) + "*" + DeviceInfo.getScreenHeight(context));
		
		buffer.append("@@");
		try {
			buffer.append(URLEncoder.encode(DeviceInfo.formatField(appKey), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			buffer.append("");
		}

		StringBuffer jsonbuffer = new StringBuffer();
		try {
			jsonbuffer.append(URLEncoder.encode(DeviceInfo.formatField(logData), "UTF-8"));
			jsonbuffer.append("|");
			// Encoding the whole buffer turns each "@@" into "%40%40", and fields encoded above
			// are encoded twice, so a space becomes "+" and then "%2B".
			jsonbuffer.append(URLEncoder.encode(buffer.toString(),"UTF-8"));
			jsonbuffer.append("|");
			jsonbuffer.append(0);
			jsonbuffer.append("|");
			jsonbuffer.append(System.currentTimeMillis());
			jsonbuffer.append("\n");
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("sid", MobileAgent.sessionId);
			jsonObject.put("logJsonAry", jsonbuffer.toString());
			
			MobileAgent.uploadLog(context, null, jsonObject.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
