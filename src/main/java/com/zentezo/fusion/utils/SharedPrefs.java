/*
 * One shared instance reads and writes the fusion_sdk preferences, storing every value as text
 * through String.valueOf.
 */
package com.zentezo.fusion.utils;

import android.content.Context;

/**
 * The fusion SDK's preferences; values are kept as text, and a missing key reads as "".
 */
public class SharedPrefs {
	private static final String NAME = "fusion_sdk";
	private static final SharedPrefs INSTANCE = new SharedPrefs();

	public static SharedPrefs getInstance() {
		return INSTANCE;
	}

	public String getString(Context context, String key) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, "");
	}

	public void putValue(Context context, String key, Object value) {
		// String.valueOf turns any object into text, so 5 is kept as "5" and null as "null".
		// commit writes before returning.
		context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit()
				.putString(key, String.valueOf(value)).commit();
	}
}
