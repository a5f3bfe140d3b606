/*
 * An immutable pair of AOE version id and package name for a push service apk. Its two-field JSON
 * form is what BusinessUtil.addApkRecord stores and compares.
 */
package com.cmcc.aoe.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push service apk seen on the device: the AOE version it carries and its package.
 */
public class ApkRecord {
	private final int versionId;
	private final String packageName;

	public ApkRecord(int versionId, String packageName) {
		this.versionId = versionId;
		this.packageName = packageName;
	}

	public int getVersionId() {
		return versionId;
	}

	public String getPackageName() {
		return packageName;
	}

	public JSONObject toJson() throws JSONException {
		return new JSONObject().put("versionId", versionId).put("packageName", packageName);
	}

	public static ApkRecord fromJson(JSONObject o) throws JSONException {
		// Both keys are required: a missing or non-integer versionId throws JSONException, which
		// addApkRecord turns into false.
		return new ApkRecord(o.getInt("versionId"), o.getString("packageName"));
	}
}
