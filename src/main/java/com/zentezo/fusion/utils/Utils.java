/*
 * getImsi and getImei read the subscriber and device ids from a TelephonyManager, giving "" when
 * the value is null or the permission is missing. toByteArray delegates to StreamUtils.readAll.
 */
package com.zentezo.fusion.utils;

import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.InputStream;

import app.util.StreamUtils;

/**
 * Device identities ("" where not available) and stream reading.
 */
public class Utils {
	public static String getImsi(TelephonyManager telephonyManager) {
		try {
			String imsi = telephonyManager.getSubscriberId();
			return imsi == null ? "" : imsi;
		} catch (SecurityException e) {
			// A SecurityException means the phone-state permission is not held; it is treated the
			// same as having no id.
			return "";
		}
	}

	public static String getImei(TelephonyManager telephonyManager) {
		try {
			String imei = telephonyManager.getDeviceId();
			return imei == null ? "" : imei;
		} catch (SecurityException e) {
			// Same fallback as getImsi, so callers can test the length without a null check.
			return "";
		}
	}

	public static byte[] toByteArray(InputStream in) throws IOException {
		return StreamUtils.readAll(in);
	}
}
