/*
 * Gathers the device and app fields of an analytics record from system services, build constants
 * and preferences. Each getter falls back to a default such as "" or "NONE" rather than throwing.
 * getCarrier alone reads MobileAgent.appContext, so it depends on fusionInit having run; the other
 * getters take a context. formatField keeps separator characters out of a value so that one field
 * cannot split the record.
 */
package com.chinaMobile.datau.fusion;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * The device fields of an analytics record.
 */
final class DeviceInfo {
	/** The user id that UserIdFetchTask stored, or "". */
	static String getUserId(Context context) {
		// Reads the same preferences file that fusionInit passes to UserIdFetchTask, so both sides
		// must keep the MOBILE_UUID key in step.
		return context.getSharedPreferences(MobileAgent.PREFS, Context.MODE_PRIVATE).getString("MOBILE_UUID", "");
	}

	static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Reached only if the package manager does not know the app's own package name; the
			// version field is then left empty.
			return "";
		}
	}

	static String getBrand() {
		return Build.BRAND;
	}

	static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	/** The network operator's name, or "" before fusionInit. */
	static String getCarrier() {
		// appContext is set only by MobileAgent.fusionInit, which is why this getter needs no
		// context argument.
		if (MobileAgent.appContext == null) {
			return "";
		}
		TelephonyManager telephony = (TelephonyManager) MobileAgent.appContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Both a missing telephony service and a null operator name end as "", so callers never
		// get null.
		String name = telephony == null ? null : telephony.getNetworkOperatorName();
		return name == null ? "" : name;
	}

	/** WIFI, MOBILE and so on, or NONE without a network. */
	static String getNetworkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null ConnectivityManager is treated the same as having no active network.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info == null ? "NONE" : info.getTypeName();
	}

	static String getModel(Context context) {
		return Build.MODEL;
	}

	static int getScreenWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels;
	}

	static int getScreenHeight(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.heightPixels;
	}

	/** The field with the record's separators ('|' and line breaks) turned into spaces; "" for null. */
	static String formatField(String value) {
		// The regex is a character class, so each '|', CR or LF becomes one space. For example,
		// "a|b\r\nc" gives "a b  c", with two spaces for the CR LF pair.
		return value == null ? "" : value.replaceAll("[|\\r\\n]", " ");
	}
}
