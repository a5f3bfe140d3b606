/*
 * Refreshes the SDK configuration at most once every three days. It keeps the millisecond time of
 * the last refresh in SharedPrefs under "apiUpdate", and run() calls updateConfig directly on this
 * thread.
 */
package com.zentezo.fusion.resource;

import com.zentezo.fusion.utils.SharedPrefs;

import java.util.Date;

class ApiUpdateThread extends Thread{
	
	final SDKConfigHelper helper;
	private final String appId;
	private final String appKey;
	
	ApiUpdateThread(SDKConfigHelper helper,String appId,String appKey){
		this.helper=helper;
		this.appId=appId;
		this.appKey=appKey;
	}

	@Override
	public void run() {
		SharedPrefs sh=SharedPrefs.getInstance();
		String apiUpdate=sh.getString(helper.context, "apiUpdate");
	
		// 距上次更新超过三天时重新拉取配置
		if(apiUpdate != null && !"".equals(apiUpdate)){
			// 3*24*60*60*1000 = 259,200,000 ms, which fits in an int. A timestamp 260,000,000 ms
			// old triggers a refresh; one 100,000,000 ms old does not.
			if(new Date().getTime()-Long.parseLong(apiUpdate) > 3*24*60*60*1000){
				helper.updateConfig(appId,appKey);
				sh.putValue(helper.context, "apiUpdate", new Date().getTime());
			}
		}else{
			// A missing or empty timestamp, as on the first run, always refreshes and then records
			// the current time.
			helper.updateConfig(appId,appKey);
			sh.putValue(helper.context, "apiUpdate", new Date().getTime());
		}
	}
}
