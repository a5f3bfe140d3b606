/*
 * Persists a list of AOE versions as one JSON array under the key versions in the aoe_versions
 * preferences. Every read parses the whole array afresh and add rewrites it, so instances hold no
 * cache and any two see the same data. find is a linear scan over getAll and returns the first
 * match, so a duplicate id added later is never found.
 */
package com.cmcc.aoe.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The AOE service versions known to this app, in the order they were added, kept in the app's
 * preferences.
 */
public class AoeVersionTable {
	private final SharedPreferences prefs;

	private AoeVersionTable(Context context) {
		prefs = context.getSharedPreferences("aoe_versions", Context.MODE_PRIVATE);
	}

	/** The table of the app that the context belongs to. */
	public static AoeVersionTable getInstance(Context context) {
		return new AoeVersionTable(context);
	}

	public List<AoeVersion> getAll() {
		List<AoeVersion> versions = new ArrayList<AoeVersion>();
		try {
			JSONArray array = new JSONArray(prefs.getString("versions", "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				versions.add(new AoeVersion(o.getInt("versionId"), o.getString("packageName"),
						o.getString("className")));
			}
		} catch (JSONException e) {
			// One damaged entry discards the whole list, so callers get an empty list rather than
			// a partial one.
			versions.clear();
		}
		return versions;
	}

	/**
	 * The version with this id, or null.
	 */
	public AoeVersion find(int versionId) {
		for (AoeVersion version : getAll()) {
			if (version.getVersionId() == versionId) {
				return version;
			}
		}
		return null;
	}

	public void add(AoeVersion version) {
		try {
			// add appends without checking whether the id is already present.
			JSONArray array = new JSONArray(prefs.getString("versions", "[]"));
			array.put(new JSONObject().put("versionId", version.getVersionId())
					.put("packageName", version.getPackageName())
					.put("className", version.getClassName()));
			prefs.edit().putString("versions", array.toString()).commit();
		} catch (JSONException e) {
			// Also reached when the stored array cannot be parsed. A corrupt table therefore makes
			// add throw, while getAll returns an empty list.
			throw new IllegalStateException(e);
		}
	}
}
