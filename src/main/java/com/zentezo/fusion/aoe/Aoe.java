/*
 * Lazily created, synchronized singleton wrapping one AoiSDK; its methods forward data reports,
 * initialization and raw posts to that SDK.
 */
package com.zentezo.fusion.aoe;

import android.content.Context;

import com.zentezo.fusion.callback.AoeCallback;
import com.cmcc.aoe.sdk.AoiSDK;

public class Aoe {

	private static Aoe instance = null;
	private static AoiSDK sdk = null;
	private Context context;

	public static final String APPTYPE_LAUNCH = "01";
	public static final String APPTYPE_EXIT = "02";
	public static final String APPTYPE_DATA_COST = "03";

	private Aoe(Context con) {
		context = con;
		sdk = new AoiSDK();
	}

	public static synchronized Aoe getInstance(Context con) {
		if (instance == null) {
			// Only the first caller's context is kept; later context arguments are ignored.
			instance = new Aoe(con);
		}
		return instance;
	}

	public void dataReport(String apptype, String param) {
		sdk.dataReport(apptype, param);
	}

	/**
	 * The SDK receives the context passed here, not the stored one.
	 */
	public void init(Context con, String synctoken, AoeCallback call) {
		sdk.init(con, synctoken, call);
	}

	public void postData(byte[] bytes) {
		sdk.postData(bytes);
	}

}
