/*
 * Wraps the push client's stored records and manifest lookups for the AOE push service. Static
 * helpers read the application's meta-data and start the push service by explicit component.
 * Instance methods work on the aoe_business preferences. getInstance builds a fresh object on each
 * call, so all state lives in the preferences file rather than in the object. saveService and
 * isServiceSaved record the service to bind, and addApkRecord keeps a JSON array of apk records
 * without duplicates.
 */
package com.cmcc.aoe.business;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.cmcc.aoe.data.ApkRecord;
import com.cmcc.aoe.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * What the push client keeps about the app and the AOE push service: the app id that the app
 * declares, the service to bind and the push service apks seen.
 */
public class BusinessUtil {
	/** The push service app and its service. */
	public static final String AOE_PACKAGE = "com.cmcc.aoe";
	public static final String AOE_SERVICE = "com.cmcc.aoe.service.AoeService";

	private static final String PREFS = "aoe_business";
	private final SharedPreferences prefs;

	private BusinessUtil(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** The records of the app that the context belongs to. */
	public static BusinessUtil getInstance(Context context) {
		// There is no caching: each call re-opens the same preferences, so separate instances see
		// the same stored values.
		return new BusinessUtil(context);
	}

	/**
	 * The app id the app declares in its manifest meta-data "appid_with_aoe"; null without one.
	 */
	public static String getUploadPackageName(Context context) {
		return getMetaValue(context, "appid_with_aoe");
	}

	/**
	 * The class the app names in its meta-data "aoe_second_callback"; null without one.
	 */
	public static String getSecondCallbackClassName(Context context) {
		return getMetaValue(context, "aoe_second_callback");
	}

	/**
	 * A meta-data value of the context's application, as text; null when it is missing.
	 */
	public static String getMetaValue(Context context, String key) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			// Bundle.get returns any type, so an integer meta-data value comes back through
			// toString; for example, 300 becomes "300".
			Object value = metaData == null ? null : metaData.get(key);
			return value == null ? null : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			// Raised only if the app's own package is unknown; it is treated like missing
			// meta-data.
			return null;
		}
	}

	/**
	 * Starts the push service app; it announces its service with a ServiceRestartDone broadcast.
	 */
	public static void launchMainApk(Context context) {
		Intent intent = new Intent();
		// An explicit component in the AOE package, so only that app's service is started.
		intent.setClassName(AOE_PACKAGE, AOE_SERVICE);
		try {
			context.startService(intent);
		} catch (RuntimeException e) {
			// startService can throw at runtime, for example with a SecurityException. The error
			// is logged and the call returns normally.
			Log.showTestInfo("AoiSDK", "cannot launch the push service: " + e);
		}
	}

	public static boolean isServiceSaved(Context context) {
		// Only the class key is tested. saveService always writes both keys together, so its
		// presence implies the package is stored too.
		return getInstance(context).prefs.contains("service_class");
	}

	public static void saveService(Context context, String packageName, String className) {
		// commit writes to disk before returning, so an isServiceSaved check right after sees the
		// saved service.
		getInstance(context).prefs.edit().putString("service_package", packageName)
				.putString("service_class", className).commit();
	}

	/**
	 * Records a push service apk once; returns false when it was recorded already.
	 */
	public boolean addApkRecord(ApkRecord record) {
		try {
			// The whole list is parsed from the stored JSON text on each call; a missing key
			// starts from an empty array.
			JSONArray records = new JSONArray(prefs.getString("apk_records", "[]"));
			for (int i = 0; i < records.length(); i++) {
				ApkRecord known = ApkRecord.fromJson(records.getJSONObject(i));
				// A record matches only when both the version id and the package name are equal.
				// The same package with a new version id is added as a new record.
				if (known.getVersionId() == record.getVersionId()
						&& known.getPackageName().equals(record.getPackageName())) {
					return false;
				}
			}
			// New records go to the end, so the array keeps the order in which records were first
			// seen.
			records.put(record.toJson());
			prefs.edit().putString("apk_records", records.toString()).commit();
			return true;
		} catch (JSONException e) {
			// Unreadable stored JSON makes every add return false, the same result as for a record
			// already known.
			return false;
		}
	}
}
