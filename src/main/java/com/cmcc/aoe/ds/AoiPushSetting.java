/*
 * Static helpers over two preference files: aoi_push_setting holds the init mark and aoi_gw_info
 * holds the gateway details, so each can be cleared without touching the other. Every write uses
 * commit and is finished before the method returns.
 */
package com.cmcc.aoe.ds;

import android.content.Context;

/**
 * The push client's settings in the app's preferences: the init mark and the gateway info.
 */
public final class AoiPushSetting {
	private static final String PREFS = "aoi_push_setting";
	private static final String GW_PREFS = "aoi_gw_info";

	private AoiPushSetting() {
	}

	public static void updateAoiInit(int init, Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("aoi_init", init)
				.commit();
	}

	/** Forgets every push setting. */
	public static void delete(Context context) {
		// Clears only aoi_push_setting; the gateway file keeps its data until delAOIGwInfo runs.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
	}

	/** Forgets the gateway address and key. */
	public static void delAOIGwInfo(Context context) {
		context.getSharedPreferences(GW_PREFS, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
